/*
 * In NetConnection, call and callConnect register the object under a transaction id, and connect
 * keeps one as the handshake result.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/** Receives the result of a call made over an outgoing connection (and the end of its handshake). */
public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}

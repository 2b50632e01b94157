/*
 * The single callback, onResult, gets the answering client, the function as received and the
 * returned parameter list.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/** Receives the result of a call that the server made to a client. */
public interface IModuleCallResult
{
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}

/*
 * NetConnection.ping registers it together with a fresh ping id and its send time.
 */
package com.lanteza.wms.netconnection;

/** Receives the answer (or the timeout) of a ping sent over an outgoing connection. */
public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean result);
}

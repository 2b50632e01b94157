/*
 * onResult gets the client, a time in ms, the ping id and whether the ping succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/** Receives the result of a ping that the server sent to a client. */
public interface IModulePingResult
{
	public void onResult(IClient client, long ms, int pingId, boolean result);
}

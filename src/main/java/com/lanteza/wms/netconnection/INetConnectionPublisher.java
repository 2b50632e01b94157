/*
 * In NetConnection the handler is held in publishHandler and returned by getPublishHandler.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/** Writes media out over an outgoing connection each time the connection is serviced. */
public interface INetConnectionPublisher
{
	public int play(INetConnection netConnection, OutputStream out, long[] counters);
}

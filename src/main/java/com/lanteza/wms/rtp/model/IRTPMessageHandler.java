/*
 * Receives one raw message as a buffer slice, together with the address it came from.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] buffer, int offset, int length);
}

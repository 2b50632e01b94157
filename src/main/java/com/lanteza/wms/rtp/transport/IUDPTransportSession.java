/*
 * Writes length bytes of buffer, starting at offset, to the destination address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int length, SocketAddress destination);
}

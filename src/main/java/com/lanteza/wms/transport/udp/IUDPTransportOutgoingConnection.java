/*
 * Sends len bytes of buf, starting at offset, over one outgoing UDP connection.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buf, int offset, int len);
}

/*
 * Receives each UDP message together with the sender's address, and is told when a transport
 * session opens and when it closes.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, Object message);
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
}

/*
 * A UDP transport binds sockets that deliver to a handler and releases them again. Its context,
 * multicast settings and log prefix come from setters or are copied from another transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	/**
	 * Returns the bound local address, which is the key unbind takes to release that socket.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
}

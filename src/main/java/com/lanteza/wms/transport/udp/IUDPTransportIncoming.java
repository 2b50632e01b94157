/*
 * Incoming UDP transport contract: init with a connector count and a vhost, bind a port with a
 * handler and a source host and port, and unbind the returned connection.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int numConnectors, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String sourceHost, int sourcePort);
	public void unbind(IUDPTransportIncomingConnection connection);
}

/*
 * Outgoing UDP transport contract: init with a connector count and a vhost, connect a handler to a
 * destination host and port, and disconnect the returned connection.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int numConnectors, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String destinationHost, int destinationPort);
	public void disconnect(IUDPTransportOutgoingConnection connection);
}

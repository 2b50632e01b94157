/*
 * Records where a UnicastIncoming bind put the port: its parent, acceptor, connector index and RTP
 * handler, in package-visible fields the transport can read back. getAddress reports the handler's
 * local address.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A unicast UDP port that UnicastIncoming bound on one of its acceptors.
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	IUDPTransportIncoming parent = null;
	DatagramAcceptor acceptor = null;
	int connectorIndex = -1;
	RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}

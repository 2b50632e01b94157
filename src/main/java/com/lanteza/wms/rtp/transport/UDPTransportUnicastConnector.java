/*
 * Pairs a datagram connector with a recycler that keeps one session for each remote address. Both
 * are created together by newInstance and read back through the getters when ports connect.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One datagram connector (with its own I/O thread) and the session recycler of the outgoing unicast UDP ports of a vhost;
 * UDPTransportManager hands them out in turn.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	/**
	 * Every call makes a new DatagramConnector and a new ExpiringSessionRecycler with the default
	 * expiry; nothing is connected yet.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector unicastConnector = new UDPTransportUnicastConnector();
		unicastConnector.connector = new DatagramConnector();
		unicastConnector.recycler = new ExpiringSessionRecycler();
		return unicastConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}

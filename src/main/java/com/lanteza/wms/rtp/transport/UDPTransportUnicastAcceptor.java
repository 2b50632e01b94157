/*
 * Pairs a datagram acceptor with a recycler that keeps one session for each remote address on it.
 * Both objects are created by newInstance and fetched through the getters for binding.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One datagram acceptor (with its own I/O thread) and the session recycler of the unicast UDP ports that a vhost binds on it;
 * UDPTransportManager hands them out in turn.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	/**
	 * Each call builds a new DatagramAcceptor and a new ExpiringSessionRecycler with the library's
	 * default expiry; nothing is bound yet.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor unicastAcceptor = new UDPTransportUnicastAcceptor();
		unicastAcceptor.acceptor = new DatagramAcceptor();
		unicastAcceptor.recycler = new ExpiringSessionRecycler();
		return unicastAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}

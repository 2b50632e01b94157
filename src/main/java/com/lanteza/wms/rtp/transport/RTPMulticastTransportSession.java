/*
 * Writes are dropped without error until init sets a listener. After that, every write goes to
 * that listener unchanged, so init must come before any write that is meant to be sent.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * The session of a multicast group that an RTPMulticastListener thread owns: writes go to the listener's send queue.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		if (listener != null)
			listener.write(buffer, offset, length, destination);
	}
}

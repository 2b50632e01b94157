/*
 * Until init supplies a listener, write discards its data without any error. Afterwards, the
 * buffer, offset, length and destination pass to the listener as given.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * The session of a port that an RTPUDPListener thread owns: writes go to the listener's send queue.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		if (listener != null)
			listener.write(buffer, offset, length, destination);
	}
}

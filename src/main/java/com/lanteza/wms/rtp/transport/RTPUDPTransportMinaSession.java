/*
 * Wraps a MINA IoSession so RTP code can send byte ranges to the session's peer or to an explicit
 * destination, counting each send on the RTPUDPHandler. write does nothing until init supplies a
 * session.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.DefaultWriteFuture;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	public void write(byte[] data, int offset, int length, SocketAddress destination)
	{
		try
		{
			if (session != null)
			{
				if (destination != null)
				{
					// Pushing a WriteRequest that carries destination into the filter chain sends
					// the datagram to that address instead of the session's remote address.
					session.getFilterChain().fireFilterWrite(session, new IoFilter.WriteRequest(ByteBuffer.wrap(data, offset, length), new DefaultWriteFuture(session), destination));
				}
				else
				{
					session.write(ByteBuffer.wrap(data, offset, length));
				}

				if (udpHandler != null)
				{
					// The send is counted once per call after the write is handed off, not on
					// delivery.
					udpHandler.incSentPacketCount();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.copyValueOf("", 116 + 41) + ex.toString());
		}
	}

}

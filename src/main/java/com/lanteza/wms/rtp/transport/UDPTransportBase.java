/*
 * Base for UDP transports, holding the settings they share. The executor, the socket lock and the
 * port bookkeeping all come through the RTP context when one is set. Without a context there is no
 * executor and a single static lock, and every address claim succeeds.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * What every UDP transport keeps: its RTP context (whose vhost's transport thread pool runs its handlers and whose
 * port manager keeps the socket addresses in use), the multicast time-to-live and interface, and the context string its log lines carry.
 */
public abstract class UDPTransportBase
{
	/**
	 * Shared by every transport that has no context, so all of them lock on the same object.
	 */
	private static final Object noContextLock = new Object();

	protected RTPContext rtpContext = null;
	/**
	 * Multicast time-to-live, 63 until set or copied.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	/**
	 * Copies references, so afterwards both transports share one RTP context and one interface
	 * address object.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public Executor getExecutor()
	{
		if (rtpContext == null)
			return null;
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext == null ? noContextLock : rtpContext.getLock();
	}

	/**
	 * Without a context every acquire and every release returns true and nothing is recorded; with
	 * a context, the context decides, for example when an address is already in use.
	 */
	public boolean acquireSocketAddress(InetSocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(address);
	}

	public boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(address);
	}

	/**
	 * Both counts are always 0 in the base class.
	 */
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}

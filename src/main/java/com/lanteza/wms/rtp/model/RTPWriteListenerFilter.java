/*
 * addWriteListener installs one such filter per session under the class name and replaces any
 * earlier one. A session therefore reports to only one listener through this filter. The filter
 * relies on its place at the head of the chain, where each message is already an encoded buffer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientWriteListenerFilter;
import com.lanteza.wms.client.IWriteListener;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Tells a write listener of the encoded writes of an RTSP/SIP connection: queued, written (with their bytes) and complete.
 * It sits at the head of the session's filter chain, so it sees the bytes that go out; otherwise it works as the
 * client's write listener filter does.
 */
public class RTPWriteListenerFilter extends ClientWriteListenerFilter
{
	public RTPWriteListenerFilter(IWriteListener listener)
	{
		super(listener);
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		String name = RTPWriteListenerFilter.class.getName();
		// Removing first and then calling addFirst puts the filter back at the head even when it
		// was already there, and swaps in the new listener.
		if (session.getFilterChain().contains(name))
			session.getFilterChain().remove(name);
		session.getFilterChain().addFirst(name, new RTPWriteListenerFilter(listener));
	}

	/** at the head every message is an encoded buffer, reset to where its write began before messageSent: remaining() is its size */
	@Override
	protected long sentBytes(Object message)
	{
		return ((ByteBuffer) message).remaining();
	}
}

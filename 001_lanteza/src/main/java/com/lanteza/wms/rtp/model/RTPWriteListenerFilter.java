package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.IWriteListener;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Tells a write listener of the encoded writes of an RTSP/SIP connection: queued, written (with their bytes) and complete.
 * It sits at the head of the session's filter chain, so it sees the bytes that go out.
 */
public class RTPWriteListenerFilter extends IoFilterAdapter
{
	private IWriteListener listener = null;

	public RTPWriteListenerFilter(IWriteListener listener)
	{
		this.listener = listener;
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		String name = RTPWriteListenerFilter.class.getName();
		if (session.getFilterChain().contains(name))
			session.getFilterChain().remove(name);
		session.getFilterChain().addFirst(name, new RTPWriteListenerFilter(listener));
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
			listener.onWriteWriteRequest(writeRequest, ((ByteBuffer) message).remaining());
		listener.onCompleteWriteRequest(writeRequest);
		nextFilter.messageSent(session, writeRequest);
	}
}

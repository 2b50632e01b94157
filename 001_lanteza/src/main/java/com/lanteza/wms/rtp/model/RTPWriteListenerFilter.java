package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.IWriteListener;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Tells a write listener of the encoded writes of an RTSP/SIP connection: queued, written (with their bytes) and complete.
 * It sits at the head of the session's filter chain, so it sees the bytes that go out. The network library hands
 * messageSent the message, not its write request: the request is found again by the message that it queued.
 */
public class RTPWriteListenerFilter extends IoFilterAdapter
{
	private IWriteListener listener = null;
	private Map<Object, WriteRequest> writeRequests = Collections.synchronizedMap(new IdentityHashMap<Object, WriteRequest>());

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

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		writeRequests.put(writeRequest.getMessage(), writeRequest);
		listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		// the buffer is reset to where its write began before messageSent, so remaining() is its size
		WriteRequest writeRequest = writeRequests.remove(message);
		if (writeRequest != null)
		{
			if (message instanceof ByteBuffer)
				listener.onWriteWriteRequest(writeRequest, ((ByteBuffer) message).remaining());
			listener.onCompleteWriteRequest(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}
}

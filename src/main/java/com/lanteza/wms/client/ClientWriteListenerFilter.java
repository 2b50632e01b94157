/*
 * Pairs each write with its completion for the one listener the filter was built with. filterWrite
 * remembers the write request under its message object, and messageSent takes the request back out
 * and reports the write and its completion. addWriteListener installs at most one such filter per
 * session.
 */
package com.lanteza.wms.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Tells a client's write listener of the responses written on its session: queued, written and complete.
 * It sits at the tail of the session's filter chain, so it sees the responses before they are encoded, and written
 * counts the bytes that the listener counted for them when queued. The network library hands messageSent the message,
 * not its write request: the request is found again by the message that it queued.
 */
public class ClientWriteListenerFilter extends IoFilterAdapter
{
	private IWriteListener listener = null;
	/**
	 * Keyed by identity rather than equals, so two equal messages keep separate entries;
	 * synchronized because writes and sent events may arrive on different threads.
	 */
	private Map<Object, WriteRequest> writeRequests = Collections.synchronizedMap(new IdentityHashMap<Object, WriteRequest>());

	public ClientWriteListenerFilter(IWriteListener listener)
	{
		this.listener = listener;
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		String name = ClientWriteListenerFilter.class.getName();
		// Any earlier filter of this class is removed first, so the new listener replaces the old
		// one.
		if (session.getFilterChain().contains(name))
			session.getFilterChain().remove(name);
		session.getFilterChain().addLast(name, new ClientWriteListenerFilter(listener));
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		// The request is recorded before being passed on, so its entry already exists by the time
		// messageSent can fire.
		writeRequests.put(writeRequest.getMessage(), writeRequest);
		listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		// Uses remove rather than get, so each message is reported once; a message without an
		// entry is passed on with no listener calls.
		WriteRequest writeRequest = writeRequests.remove(message);
		if (writeRequest != null)
		{
			// The written event is always reported before the complete event.
			listener.onWriteWriteRequest(writeRequest, sentBytes(message));
			listener.onCompleteWriteRequest(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}

	/** the bytes that a sent message wrote: as the client's write listener counted them when it was queued */
	protected long sentBytes(Object message)
	{
		// Protected so that a subclass can count sent bytes another way.
		return ClientWriteListener.messageSize(message);
	}
}

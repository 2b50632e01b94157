package com.lanteza.wms.client;

import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Tells a client's write listener of the responses written on its session: queued, written and complete.
 * It sits at the tail of the session's filter chain, so it sees the responses before they are encoded.
 */
public class ClientWriteListenerFilter extends IoFilterAdapter
{
	private IWriteListener listener = null;

	public ClientWriteListenerFilter(IWriteListener listener)
	{
		this.listener = listener;
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		String name = ClientWriteListenerFilter.class.getName();
		if (session.getFilterChain().contains(name))
			session.getFilterChain().remove(name);
		session.getFilterChain().addLast(name, new ClientWriteListenerFilter(listener));
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		listener.onWriteWriteRequest(writeRequest, 0);
		listener.onCompleteWriteRequest(writeRequest);
		nextFilter.messageSent(session, writeRequest);
	}
}

/*
 * A message that arrives while a run is active only joins the queue, and the active run picks it
 * up. One executor task therefore drains a whole burst of messages.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands the UDP messages of one socket to their handler on an executor, one at a time and in the order they arrived.
 * Without an executor the handler runs on the caller's thread.
 */
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress remoteAddress = null;
		IUDPMessageHandler handler = null;
		Object message = null;
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * True from the moment a run is scheduled until run finds the queue empty. It is read and set
	 * only under the queue lock, so at most one run drains at a time.
	 */
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		// Without an executor the message bypasses the queue entirely.
		if (executor == null)
		{
			handler.handleMessage(remoteAddress, message);
			return;
		}

		Message msg = new Message();
		msg.remoteAddress = remoteAddress;
		msg.handler = handler;
		msg.message = message;
		synchronized (queue)
		{
			queue.add(msg);
			if (running)
				return;
			running = true;
		}
		// Only the call that switched running to true schedules a run.
		executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Message msg = null;
			synchronized (queue)
			{
				msg = queue.poll();
				if (msg == null)
				{
					running = false;
					return;
				}
			}
			// The handler runs outside the lock, so new messages can be queued while it works.
			msg.handler.handleMessage(msg.remoteAddress, msg.message);
		}
	}
}

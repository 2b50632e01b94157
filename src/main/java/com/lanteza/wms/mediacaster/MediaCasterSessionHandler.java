/*
 * Connects MINA network sessions to a media caster. sessionCreated seeds the session attributes,
 * and sessionOpened records the remote IP and adds the session to the caster's VHost before the
 * caster is told. sessionClosed tells the caster first and then removes the session from the
 * VHost. Incoming messages are serialized by a handler-wide depth counter and passed to the data
 * receiver as ByteBuffers, while a null message closes the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Counts messageReceived calls currently dispatching on this handler instance. It is guarded
	 * by synchronized(this) and shared by every session using the handler.
	 */
	private int processingDepth = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void sessionCreated(IoSession session)
	{
		session.setAttribute(Base64.copyValueOf("", 42- -36), new ArrayList());
		session.setAttribute(Base64.copyValueOf("", 49- -3), mediaCaster);
		session.setAttribute(Base64.copyValueOf("", 50+15), new Boolean(false));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void sessionOpened(IoSession session)
	{
		String remoteIp = FileChunk.equals(55*19, "");
		SocketAddress address = session.getRemoteAddress();
		// Only Internet socket addresses carry an IP; any other address type keeps the default
		// value.
		if (address instanceof InetSocketAddress)
		{
			remoteIp = ((InetSocketAddress) address).getAddress().toString().replace("", "");
		}

		session.setAttribute(FileChunk.equals(774/170, ""), remoteIp);

		VHost vhost = (VHost) mediaCaster.getVHost();

		vhost.addSession(session);

		mediaCaster.sessionOpened(session);

		vhost.notifySessionOpen(session, 16, null);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void dispatchMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.equals(80+1, ""));
		session.close();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void messageReceived(IoSession session, Object messageRO)
	{
		Object message = messageRO;
		List messageList = (List) session.getAttribute(Base64.copyValueOf("", -13- -3));

		// queue the message if another thread is already draining the list
		synchronized (this)
		{
			// A nonzero depth means another call owns the dispatch loop, so this message is
			// appended and left for that thread to drain.
			if (processingDepth > 0)
			{
				messageList.add(message);
				return;
			}
			processingDepth++;
		}

		try
		{
			while (true)
			{
				boolean closeSession = false;

				if (message == null)
				{
					closeSession = true;
				}

				if (closeSession)
				{
					closeSession(session);
				}
				else
				{
					dispatchMessage(session, message);
				}

				synchronized (this)
				{
					// Taking the head inside the lock keeps arrival order and makes the empty
					// check and loop exit atomic with respect to queuing callers.
					if (messageList.size() > 0)
					{
						message = messageList.remove(0);
					}
					else
					{
						break;
					}
				}
			}
		}
		finally
		{
			// Decrementing in finally means an exception from the receiver cannot leave the
			// counter raised and push every later message into the queue.
			synchronized (this)
			{
				processingDepth--;
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.equals(1319/239, "") + cause.toString());
		session.close();
	}

	private final void deliverData(IoSession session, Object message)
	{
		if (dataReceiver == null)
			return;

		// A message of any other type fails this cast with a ClassCastException.
		dataReceiver.onData((ByteBuffer) message);
	}

}

/*
 * Handles MINA I/O events for one INetConnection. Each session gets an RtmpSessionInfo attribute
 * on creation, is added to the connection's VHost, and is removed from it on close. Open, receive
 * and idle events all reach processRequest, which runs NetConnectionAdapter.service and writes any
 * response back to the session. messageReceived and sessionIdle use a per-session in-handler
 * count: the caller that finds it at zero processes its event and then drains the session's queue,
 * while any other caller only queues its event. The idle handler, when one is set, is told of
 * open, close and idle events.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection netConnection = null;
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		super();
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 51 * 11));
		// The VHost name is read once here and given to every response built later, so the
		// connection's app instance and VHost must already exist at construction.
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}
	
	/**
	 * Returns the RtmpSessionInfo stored as a session attribute, or fails with a
	 * ClassCastException if another type is stored under that key.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", -1 - 2));
	}

    public void sessionCreated(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 47 + 7));
    	// Session info is attached before the session is registered, because every later handler
    	// reads it from the session and casts it without a null check.
    	session.setAttribute(Base64.copyValueOf("", 35 + 86), new RtmpSessionInfo(false, FileChunk.equals(46 - 6, "")));
		session.setAttribute(FileChunk.equals(32 - -61, ""), netConnection);
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
    }

    public void sessionClosed(IoSession session) 
    {
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);

		INetConnectionIdle idle = netConnection.getIdleHandler();
		if (idle!=null)
			idle.onSessionClosed(netConnection, session);    	
    }

    public void sessionOpened(IoSession session) 
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.equals(29 * 43, ""));

		// The address keeps its looked-up default unless the remote address is an
		// InetSocketAddress.
		String ipAddress = FileChunk.equals(-55 - 2, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 60 - -45));

		// Setting RTMP here makes processRequest write the raw response body rather than the
		// response object.
		sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTMP);
		sessionInfo.setIpAddress(ipAddress);
		
		// The open event is serviced with a null request.
		RtmpRequestMessage request = null;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);

		// This first processRequest call also makes the VHost's session-open notification, and it
		// runs before the idle handler hears onSessionOpened.
		processRequest(session, sessionInfo, request, response);

		INetConnectionIdle idle = netConnection.getIdleHandler();
		if (idle!=null)
			idle.onSessionOpened(netConnection, session);
    }

	private final void dispatchMessage(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 5 * 19));
		RtmpRequestMessage request = (RtmpRequestMessage) message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		processRequest(session, sessionInfo, request, response);
	}

	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idle = netConnection.getIdleHandler();
		if (idle!=null)
			idle.onIdle(netConnection, session);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(112 - 45, ""));

		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);

		// The idle event becomes a synthetic REQTYPE_IDLE request. lastReadTime is milliseconds
		// since the last read: for a read at 10000 and now 12500, it is 2500.
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);			
		request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());

		processRequest(session, sessionInfo, request, response);				
	}
	
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		RtmpSessionInfo sessionInfo = this.getSessionInfo(session);
		Object mesg = null;
		
		// The check and the increment share one lock, so only one thread becomes the processor. A
		// caller that finds it busy queues null as an idle marker and returns.
		synchronized(this)
		{
			// a null entry in the queue stands for an idle event
			if (sessionInfo.getInHandler()>0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}

			sessionInfo.incInHandler();
		}		

		// After each event the lock is retaken. If the queue is empty, the count is released;
		// otherwise the next item is taken. A null taken right after handling an idle ends the
		// loop without handling that second idle, which collapses back-to-back idle markers.
		while(true)
		{
			if (mesg == null)
				handleIdle(session);
			else
				dispatchMessage(session, mesg);

			synchronized(this)
			{	
				boolean nullMesg = mesg == null;
				
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					return;
				}

				mesg = sessionInfo.getFirstMessageQueue();
				
				if(nullMesg && mesg==null)
				{
					sessionInfo.decInHandler();
					return;
				}
			}
		}
	}

	public void messageReceived(IoSession session, Object mesg)
    {
		RtmpSessionInfo sessionInfo = this.getSessionInfo(session);

    	// Same scheme as sessionIdle: while another thread is processing, the received message is
    	// only queued, for that thread to dispatch.
    	synchronized(this)
    	{
	    	if (sessionInfo.getInHandler()>0)
	    	{
	    		sessionInfo.addMessageQueue(mesg);
	    		return;
	    	}
	    	
	    	sessionInfo.incInHandler();
    	}

    	// The first pass always dispatches the received message. Queued nulls are idle markers and
    	// go to handleIdle.
    	while(true)
    	{
			if (mesg == null)
				handleIdle(session);
			else
				dispatchMessage(session, mesg);

			synchronized(this)
			{	
				boolean nullMesg = mesg == null;
				
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					return;
				}

				mesg = sessionInfo.getFirstMessageQueue();
				
				if(nullMesg && mesg==null)
				{
					sessionInfo.decInHandler();
					return;
				}
			}
    	}
    }

    public void exceptionCaught(IoSession session, java.lang.Throwable cause)
	{
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.copyValueOf("", 59 * 61) + cause.toString());
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(-47 - 54, ""));
        // The same teardown as a closed response in processRequest: the session is marked not open
        // and closed, with client id -1, before the session is closed.
        sessionInfo.setOpen(false);
        sessionInfo.setClosed(true);
        sessionInfo.setClientId(-1);
		session.close();
    }

	private final void processRequest(IoSession session, RtmpSessionInfo sessionInfo,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		// Session-open bookkeeping uses the info read fresh from the session. The sessionInfo
		// argument supplies the protocol and receives the teardown.
		RtmpSessionInfo reqSessionInfo = this.getSessionInfo(session);

		NetConnectionAdapter.service(netConnection,request,response);

		int protocol = sessionInfo.getProtocol();

		// Nothing is written for an empty response. Non-RTMP sessions write the whole response
		// object and block on join until that write completes.
		if (response.getContentLength()>0)
		{
			if (protocol == RtmpSessionInfo.PROTOCOL_RTMP)
				session.write(response.getBody());
			else
				session.write(response).join();
		}

		// The VHost is notified only once per session, after the first serviced request, whether
		// or not that request produced output.
		if (!reqSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session, RtmpSessionInfo.PROTOCOL_NETCONNECTION, null);
			reqSessionInfo.setDidNotifySessionOpen(true);
		}
		
		// If the service marked the response closed, the session is torn down after any output has
		// been written.
		if(response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
	        sessionInfo.setClientId(-1);
			session.close();
		}
	}
}

/*
 * A MINA IoHandler for one bound UDP address that forwards session events and received messages to
 * an IUDPMessageHandler and counts packets. Each session created while accepting becomes the
 * current session. Once any session closes or unbind is called, accepting turns off, and each
 * later session is passed to the context's transport manager to be killed. unbind also drops the
 * handler, so afterwards sessionOpened and messageReceived do nothing. handler, session, accepting
 * and the session list are read and written under lock, and calls into the handler are made after
 * the lock is released.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPUDPHandler extends IoHandlerAdapter {

	public static final String TRANSPORTSESSION = "";
    private IUDPMessageHandler handler = null;
    /**
     * Atomic so MINA's I/O threads and other senders can update the counts without taking lock.
     */
    private AtomicLong receivedCount = new AtomicLong();
    private AtomicLong sentCount = new AtomicLong();
    private InetSocketAddress localAddress = null;
    /**
     * Guards handler, session, accepting and sessions.
     */
    private Object lock = new Object();
    /**
     * Read once at construction, so later changes to the log level do not affect this handler.
     */
    private boolean debugEnabled = false;
    private IoSession session = null;
    private boolean accepting = true;
    private RTPContext context = null;
    private List<IoSession> sessions = new ArrayList<IoSession>();
    
    public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress localAddress, RTPContext context)
    {
    	debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
    	
        synchronized(lock)
        {
    		this.handler = handler;
        }
        
        this.localAddress = localAddress;
        this.context = context;
        
        if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 109 + 50)+handler);
    }
    
    public InetSocketAddress getLocalAddress()
    {
        return localAddress;
    }

    public long getReceivedPacketCount()
    {
        return receivedCount.get();
    }

    public long getSentPacketCount()
    {
    	return sentCount.get();
    }

    public long incSentPacketCount()
    {
    	return sentCount.incrementAndGet();
    }
    
    public IoSession getSession()
    {
    	IoSession ret = null;
        synchronized(lock)
        {
        	ret = session;
        }
        return ret;
    }

    
	@Override
	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
		
        synchronized(lock)
        {
        	
        	// one session on bound port is allowed
        	if (accepting)
        	{
        		this.session = session;
        	}
        	else
        	{
        		killSession = true;
        	}
        	// Rejected sessions are listed too, so getActiveSessions reports them until
        	// sessionClosed removes them.
        	sessions.add(session);
        }
        
        // kill session outside of block
        if (killSession && context != null)
        {
        	context.getUDPTransportManager().killSession(session);
        } 
        
        if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 45 - -32));
	}

	
	@Override
	public void sessionOpened(IoSession session)
	{
        IUDPMessageHandler sessionHandler = null;
        
        synchronized(lock)
        {
        	// The handler is copied under the lock and used after it, so a concurrent unbind
        	// cannot clear it mid-call.
        	sessionHandler = this.handler;        	
        }

        if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 47 * 27)+sessionHandler);
        
        if (sessionHandler != null)
        {
        	// The handler is given this wrapper, which is kept as a session attribute, never the
        	// raw IoSession.
        	RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
        	transportSession.init(session, this);
        	session.setAttribute(FileChunk.equals(53 * 51, ""), transportSession);
        	sessionHandler.sessionOpened(transportSession);
        }
    }

	@Override
	public void sessionClosed(IoSession session) throws Exception {
        if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.equals(27 * 39, ""));
        
        IUDPMessageHandler sessionHandler = null;
        
        synchronized(lock)
        {
        	sessionHandler = this.handler;
        	// Closing any session, including a rejected one, ends accepting and clears the current
        	// session, so no later session is adopted.
        	this.accepting = false;
        	this.session = null;
        	sessions.remove(session);
        }
        
        if (sessionHandler != null)
        {
	        RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.equals(-22 - 10, ""));
	        // Without a stored wrapper the handler gets no close callback.
	        if (transportSession != null)
	        	sessionHandler.sessionClosed(transportSession);
        }
	}
	
	public List<IoSession> getActiveSessions()
    {
		// Returns a copy so callers can iterate without holding the lock.
		List<IoSession> ioSessions = new ArrayList<IoSession>();
        synchronized(lock)
        {
        	ioSessions.addAll(sessions);
        }
        return ioSessions;
    }
    
    /**
     * Returns the session that was current, or null; clearing the handler stops later events from
     * reaching the message handler.
     */
    public IoSession unbind()
    {
        if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.equals(61 * 3, ""));

    	IoSession ret = null;
        synchronized(lock)
        {
        	ret = this.session;
        	this.handler = null;
        	this.accepting = false;
        	this.session = null;
        }

        return ret;
    }
    
    
    @Override
    public void messageReceived(IoSession session, Object message)
    {
    	IUDPMessageHandler sessionHandler = null;
        
        synchronized(lock)
        {
        	sessionHandler = this.handler;        	
        }
        
        if (sessionHandler != null)
        {
        	SocketAddress remoteAddress = null;

            remoteAddress = session.getRemoteAddress();

        	sessionHandler.handleMessage(remoteAddress, message);

        	// Only messages delivered to a handler are counted; incrementAndGet returns 1 exactly
        	// once, so the first-packet log line appears once.
        	if (receivedCount.incrementAndGet() == 1)
            {
            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 76 + 120) + localAddress + Base64.copyValueOf("", -25 - -13) + (remoteAddress == null ? Base64.copyValueOf("", 51 - 41) : remoteAddress.toString()));
            }
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        // Exceptions are only logged, and only when debug logging was on at construction; the
        // session is left as it is.
        if (debugEnabled) WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.equals(70 + 14, "")+cause.toString()+FileChunk.equals(29 - -56, "")+(cause.getCause() != null ? cause.getCause().toString(): Base64.copyValueOf("", 125 + 26)));
    }
    
}

/*
 * Routes MINA session callbacks to a ServerHandler, either directly on the calling thread or
 * through a per-session event queue run on an executor. sessionCreated builds a
 * ServerHandlerThreadedSession, stores it as a session attribute and calls the handler directly;
 * sessionOpened also goes direct. For closed, received, idle and exception callbacks, the
 * wrapper's current protocol decides the path. messageReceived first refreshes that protocol from
 * the session's RtmpSessionInfo attribute, so events are queued only while the last protocol seen
 * is one that isThreaded accepts.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";

    private ServerHandler serverHandler = null;
    private Executor executor = null;
    
    public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
    {
    	this.serverHandler = serverHandler;
    	this.executor = executor;
    }
    
    private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
    {
    	// Reads the wrapper back by casting the attribute stored under the key this
    	// Base64.copyValueOf call returns.
    	return (ServerHandlerThreadedSession)session.getAttribute(Base64.copyValueOf("", 939 / 229));
    }

    /**
     * The session argument is not used here; the wrapper already holds its IoSession and passes it
     * to the handler when the queued event runs.
     */
    private final void dispatchEvent(ServerHandlerThreadedSession serverHandlerSession, IoSession session, int type, Object object, IdleStatus idleStatus, Throwable cause)
    {
    	serverHandlerSession.addEvent(type, object, idleStatus, cause);
    }
    
    public void sessionCreated(IoSession session)
    {
    	// One wrapper per session keeps that session's queue and protocol, so the queued events of
    	// one session run in the order they arrived.
    	ServerHandlerThreadedSession serverHandlerSession = new ServerHandlerThreadedSession(session, serverHandler, executor);
    	session.setAttribute(FileChunk.equals(27 * 23, ""), serverHandlerSession);
        serverHandler.sessionCreated(session);
    }

    public void sessionOpened(IoSession session) throws Exception
    {
    	serverHandler.sessionOpened(session);
    }

    public void sessionClosed(IoSession session)
    {
    	ServerHandlerThreadedSession serverHandlerSession = getThreadedSession(session);
    	
    	if (serverHandlerSession.isThreaded())
    		dispatchEvent(serverHandlerSession, session, 3, null, null, null); // session closed
    	else
    		serverHandler.sessionClosed(session);
    }

    public void messageReceived(IoSession session, Object object)
    {
    	ServerHandlerThreadedSession serverHandlerSession = getThreadedSession(session);
		// Read on every message, so a protocol set on the session after the first message still
		// switches the wrapper; without an RtmpSessionInfo attribute, the previous protocol stays.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 111 - 89));
		
		if (rtmpSessionInfo != null)
			serverHandlerSession.setProtocol(rtmpSessionInfo.getProtocol());

    	if (serverHandlerSession.isThreaded())
    		dispatchEvent(serverHandlerSession, session, 4, object, null, null); // message received
    	else
    		serverHandler.messageReceived(session, object);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	ServerHandlerThreadedSession serverHandlerSession = getThreadedSession(session);
    	
    	if (serverHandlerSession.isThreaded())
    		dispatchEvent(serverHandlerSession, session, 5, null, status, null); // session idle
    	else
    		serverHandler.sessionIdle(session, status);
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	ServerHandlerThreadedSession serverHandlerSession = getThreadedSession(session);
    	
    	if (serverHandlerSession.isThreaded())
    		dispatchEvent(serverHandlerSession, session, 6, null, null, cause); // exception caught
    	else
    		serverHandler.exceptionCaught(session, cause);
    }
    
    public ServerHandler getServerHandler()
    {
    	return serverHandler;
    }
}

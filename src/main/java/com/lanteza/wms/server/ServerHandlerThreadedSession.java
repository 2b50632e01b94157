/*
 * Holds one session's pending handler events and runs them on an executor, one task at a time, in
 * arrival order. addEvent appends under the lock and submits this object only when no drain is
 * scheduled. run polls under the same lock and clears the scheduled flag in the same block that
 * finds the queue empty, so an event added right after that always starts a new drain and none is
 * left waiting. An exception from a handler call is logged at debug level, and the drain goes on
 * with the next event.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

// events are queued and dispatched on the executor only for certain protocol types

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from the moment a drain is submitted until run finds the queue empty; in this class it
	 * keeps at most one run executing for this session.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0; // 0 means the protocol is not yet known
	private LinkedList<ServerHandlerEvent> pendingEvents = new LinkedList<ServerHandlerEvent>();
	
	public boolean isThreaded()
	{
		return (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_MEDIACASTER ||  protocol == RtmpSessionInfo.PROTOCOL_NETCONNECTION);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN);
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
    public void addEvent(int type, Object object, IdleStatus idleStatus, Throwable cause)
    {
    	synchronized(lock)
    	{
	    	boolean skipEvent = false;
	    	
	    	// collapse consecutive idle events
	    	if (type == 5 && pendingEvents.size() > 0)
	    	{
	    		if (pendingEvents.getLast().getType() == 5)
	    			skipEvent = true;
	    	}
	    	
	    	if (!skipEvent)
	    	{
		    	ServerHandlerEvent serverHandlerEvent = new ServerHandlerEvent(type, object, idleStatus, cause);
		    	
		    	pendingEvents.add(serverHandlerEvent);
		    	
		    	if (!scheduled)
		    	{
		    		scheduled = true;
		    		executor.execute(this);
		    	}
	    	}
    	}
	    	
    }

	public void run()
	{
		// drain queued events until none are left
		while (true)
		{
			ServerHandlerEvent serverHandlerEvent = null;
			
	    	synchronized(lock)
	    	{
	    		serverHandlerEvent = pendingEvents.poll();
	    		
	    		if (serverHandlerEvent == null)
	    		{
	    			scheduled = false;
	    			break;
	    		}
	    	}
	    	
			try
			{
				// Type codes are 1 created, 2 opened, 3 closed, 4 message, 5 idle and 6 exception;
				// an event with any other type is skipped.
				switch(serverHandlerEvent.getType())
				{
					case 1:
						{
							handler.sessionCreated(session);
							break;
						}

				    case 2:
				    	{
				    		handler.sessionOpened(session);
				    		break;
				    	}

				    case 3:
				    	{
				    		handler.sessionClosed(session);
				    		break;
				    	}

				    case 4:
				    	{
				    		handler.messageReceived(session, serverHandlerEvent.getMessage());
				    		break;
				    	}

				    case 5:
				    	{
				    		handler.sessionIdle(session, serverHandlerEvent.getStatus());
				    		break;
				    	}

				    case 6:
				    	{
				    		handler.exceptionCaught(session, serverHandlerEvent.getCause());
				    		break;
				    	}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.copyValueOf("", -31 - -7) + e.toString());
			}
		}
	}
}

/*
 * Holds one vhost's RTP sessions in a map keyed by session id, guarded by a lock on that map, and
 * lets listeners register for create and destroy events. Session ids come from the server-wide
 * client id generator as decimal strings, and removing a session hands its id back to that
 * generator. Listeners are called on a copy of the list, made under the list's lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{

	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * The next number from the server's generator is turned into a decimal string;
	 * releaseSessionId parses it back into a number.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	/**
	 * Returns a snapshot, so later changes to the map do not show up in the returned list.
	 */
	public List<String> getSessionIds()
	{
		List<String> result = new ArrayList<String>();
		synchronized (sessions)
		{
			result.addAll(sessions.keySet());
		}
		return result;
	}

	/**
	 * Ids that do not parse, or that are negative, are ignored. For example, "42" releases 42,
	 * while "abc" stays at -1 and releases nothing.
	 */
	public void releaseSessionId(String sessionId)
	{
		int sessionIdInt = -1;
		try
		{
			sessionIdInt = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}

		if (sessionIdInt >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(sessionIdInt);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
		return rtpSession;
	}

	/**
	 * The id is released whether or not a session was mapped to it, and the release happens
	 * outside the map lock.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return rtpSession;
	}

	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession outRTPSession = null;
		synchronized (sessions)
		{
			outRTPSession = sessions.remove(rtpSession.getSessionId());
		}
		releaseSessionId(rtpSession.getSessionId());
		return outRTPSession;
	}

	/**
	 * Sets the session's vhost and replaces any session already stored under the same id.
	 */
	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized (sessions)
		{
			rtpSession.setVHost(vHost);
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}
		return rtpSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	/**
	 * Each step has its own try block, so a failing listener does not stop the application
	 * module's callback, and each failure is logged on its own.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.copyValueOf("", 78 + 26) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.equals(49 * 43, "") + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.copyValueOf("", 37 - 49) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.copyValueOf("", 119 + 52) + e.toString());
		}
	}

	/**
	 * The list is copied under its lock so listeners can add or remove themselves during a
	 * callback, and no lock is held while listeners run. A listener that throws stops the rest and
	 * passes the exception to the caller.
	 */
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listenersCopy = null;
		synchronized (sessionListeners)
		{
			listenersCopy = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for (IRTPSessionNotify sessionNotify : listenersCopy)
		{
			sessionNotify.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listenersCopy = null;
		synchronized (sessionListeners)
		{
			listenersCopy = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for (IRTPSessionNotify sessionNotify : listenersCopy)
		{
			sessionNotify.onRTPSessionDestroy(rtpSession);
		}
	}
}

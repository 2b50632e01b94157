/*
 * Keeps, per virtual host, a registry of streaming sessions keyed by session ID, plus an
 * HTTP-origin mapping from origin ID to session ID. That mapping outlives the session by at least
 * HTTPORIGINMAP_TIMEOUT. Session IDs come from the server-wide client ID generator. They are
 * released on removal, except for origin sessions, whose IDs are released only when doWatchdog
 * later expires the mapping. One lock object guards the session map and both origin maps. The
 * listener list is guarded by its own monitor, and listeners are called on a copy, outside any
 * lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	public static final int HTTPORIGINMAP_TIMEOUT = 60 * 60 * 1000;		// 60 minutes
	
	/**
	 * lastRemoveTC stays -1 until the matching session is removed; a negative value exempts the
	 * entry from expiry.
	 */
	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		public long lastRemoveTC = -1;
	}

	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * Both maps always hold the same entries, added together in httpOriginIdToSessionId and
	 * removed together in checkHTTPOriginTimeout.
	 */
	private Map<String, HTTPOriginSession> originSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
	
	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 88 + 114) + e.toString());
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Takes a snapshot under the lock, then rechecks each entry under the lock again, so logging
	 * and ID release happen without holding it. An entry removed at time T is kept at T+59 minutes
	 * and dropped from T+60 minutes onward.
	 */
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> orgOriginSessions = null;
		synchronized (lock) 
		{
			if (originSessionsByOriginId.size() > 0)
			{
				orgOriginSessions = new ArrayList<HTTPOriginSession>();
				orgOriginSessions.addAll(originSessionsByOriginId.values());
			}
		}
	
		if (orgOriginSessions == null)
			return;
		
		long nowTC = System.currentTimeMillis();
		for(HTTPOriginSession session : orgOriginSessions)
		{
			boolean logRemove = false;
			synchronized (lock)
			{
				if (session.lastRemoveTC < 0)
					continue;

				// A session registered again under the same ID keeps the mapping alive.
				if (sessions.containsKey(session.sessionId))
					continue;

				if ((nowTC - session.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
					continue;

				originSessionsByOriginId.remove(session.httpOriginId);
				originSessionsBySessionId.remove(session.sessionId);
				logRemove = true;
			}

			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.copyValueOf("", 1061 / 183) + session.httpOriginId + "" + (session.sessionId + Base64.copyValueOf("", 99 - 34)));
			
			// For origin sessions, this is the only point where the ID is released, because
			// removeSession skips the release for them.
			if (logRemove)
				releaseSessionId(session.sessionId);
		}
	}
	
	/**
	 * The same origin ID always maps to the same session ID while the entry exists. A reused entry
	 * keeps any lastRemoveTC already set, but it cannot expire while a session with its ID is
	 * registered.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		HTTPOriginSession session = null;
		boolean logAdd = false;
		String sessionId;
		synchronized (lock) 
		{
			session = originSessionsByOriginId.get(httpOriginId);
			if (session == null)
			{
				session = new HTTPOriginSession();
				session.sessionId = getNextSessionId();
				session.httpOriginId = httpOriginId;
				originSessionsByOriginId.put(httpOriginId, session);
				originSessionsBySessionId.put(session.sessionId, session);
				logAdd = true;
			}
			
			sessionId = session.sessionId;
		}
		
		if (logAdd)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.copyValueOf("", 33 * 3) + session.httpOriginId + "" + (session.sessionId + FileChunk.equals(21 * 13, "")));
		
		return sessionId;
	}

	/**
	 * Only timestamps the entry; the actual removal happens later in checkHTTPOriginTimeout. It
	 * can be called from removeSession while the lock is already held, because Java monitors are
	 * reentrant.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession session = null;
		synchronized (lock) 
		{
			session = originSessionsBySessionId.get(sessionId);
			if (session != null)
				session.lastRemoveTC = System.currentTimeMillis();
		}
			
		if (session != null) 
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.copyValueOf("", 31 * 63) + session.httpOriginId + "" + (session.sessionId + Base64.copyValueOf("", 1252 / 240)));
	}
	
	/**
	 * Works on a snapshot of IDs. Each timed-out session is shut down under its own lock, then
	 * listeners, the application module and the session itself are notified, each in its own try
	 * block so one failure does not skip the rest. Removal comes last, so the session can still be
	 * looked up during the callbacks.
	 */
	public void checkTimeout(long timeout)
	{
		List<String> sessionIds = getSessionIds();
		for(String sessionId : sessionIds)
		{
			IHTTPStreamerSession session = getSession(sessionId);
			if (session == null)
				continue;
		
			boolean removed = false;

			synchronized (session.getLock()) 
			{
				if (session.isTimeout(timeout))
				{
					session.shutdown();
					removed = true;
				}
			}
			
			if (removed) 
			{
				
				// notify all the session listeners
				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e){
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", 74 - 28) + e.toString());
				}
				
				// notify the application
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.copyValueOf("", -59 - 46) + e.toString());
					}

					if(session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.equals(21 - 53, "") + e.toString());
						}
					}
				}
				
				// remove session from our list of sessions
				removeSession(sessionId);
			}
		}
	}
	
	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * A preferred ID is used only if it parses as a positive int and tryToGetId returns a positive
	 * value; otherwise the generator's next ID is used. The result is returned as a decimal
	 * string.
	 */
	public String getNextSessionId(String preferredSessionId)
	{
		int prefId = -1;
		if (preferredSessionId != null)
		{
			try
			{
				prefId = Integer.parseInt(preferredSessionId);
			}
			catch (Exception e)
			{
				
			}
		}
		
		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		int id = -1;

		if (prefId > 0)
			id = clientIdGenerator.tryToGetId(prefId);

		if (id <= 0)
			id = clientIdGenerator.getNextId();
		
		return (id + "");
	}
	
	/**
	 * Non-numeric or negative IDs are ignored and nothing is released.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{

		}
		
		if (id >= 0)
		{
			RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
			clientIdGenerator.releaseId(id);
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> result = new ArrayList<String>();
		
		synchronized (lock)
		{
			result.addAll(sessions.keySet());
		}
		
		return result;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession result = null;
		
		synchronized (lock)
		{
			if (sessionId != null)
				result = sessions.get(sessionId);
		}
		
		return result;
	}
	
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession result = null;
		// The ID is also released when it is not found in the map, not only when a non-origin
		// session is removed.
		boolean releaseSessionId = true;
		
		synchronized (lock)
		{
			result = sessions.remove(sessionId);
			if (result != null)
			{
				if (result.isHTTPOrigin())
				{
					removeHTTPOriginSession(sessionId);
					releaseSessionId = false;
				}
			}
		}
		
		if (releaseSessionId)
			releaseSessionId(sessionId);
		
		return result;
	}
	
	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		IHTTPStreamerSession result = null;
		boolean releaseSessionId = true;
		
		synchronized (lock)
		{
			// The ID is read from the session object itself, not from any map, so it is released
			// even if the session was never added.
			String sessionId = session.getSessionId();
			result = sessions.remove(sessionId);
			if (result != null)
			{
				if (result.isHTTPOrigin())
				{
					removeHTTPOriginSession(sessionId);
					releaseSessionId = false;
				}
			}
		}
		
		if (releaseSessionId)
			releaseSessionId(session.getSessionId());
		
		return result;
	}
	
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			// A session added under an ID that is already present replaces the earlier one.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify listener) 
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenerCopy = null;
		
		synchronized (sessionListeners)
		{
			listenerCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		// Iterating a copy lets listeners add or remove listeners during the callback. An
		// exception from one listener skips the remaining ones.
		for (IHTTPStreamerSessionNotify listener : listenerCopy)
			listener.onHTTPStreamerSessionCreate(session);
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenerCopy = null;
		
		synchronized (sessionListeners)
		{
			listenerCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for (IHTTPStreamerSessionNotify listener : listenerCopy)
			listener.onHTTPStreamerSessionDestroy(session);
	}

}

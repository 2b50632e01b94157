package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = vhost;
		
		sessionHolders.put(session, sessionHolder);
	}
	
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);		
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify != null)
			{
				// don't create a new IIdleNotfy if one is already assigned
				return;
			}
			
			IIdleNotify idleNotify = null;
			
			// pick the idle handler by connection protocol id
			switch(protocol)
			{
				case RtmpSessionInfo.PROTOCOL_RTMP:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_NETCONNECTION:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_RTSP:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_SIP:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case RtmpSessionInfo.PROTOCOL_MEDIACASTER:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
			}

			synchronized(sessionHolder)
			{
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = idleNotify;
			}
			
			if (idleNotify != null)
			{
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
			
		}
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		long max = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				int bytes = mainSession.getScheduledWriteBytes();
				if (bytes>max)
					max = bytes;
			}
		}
		
		return max;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long max = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				int bytes = mainSession.getScheduledWriteBytes();
				if (bytes>max)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)mainSession.getAttribute(FileChunk.equals(35*47,""));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
					max = bytes;
				}
			}
		}
		
		return clientId;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long max = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				long bytes = 0; // the MINA in the build doesn't count the bytes read and waiting to be handled
				if (bytes>max)
					max = bytes;
			}
		}
		
		return max;
	}
	
	public long getScheduledWriteSessions()
	{
		long value = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				value += mainSession.getScheduledWriteRequests()>0?1:0;
			}
		}
		
		return value;
	}

	public long getScheduledWriteRequests()
	{
		long value = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				value += mainSession.getScheduledWriteRequests();
			}
		}
		
		return value;
	}
	

	public long getScheduledWriteBytes()
	{
		long value = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				value += mainSession.getScheduledWriteBytes();
			}
		}
		
		return value;
	}
	
	public long getWaitingReadBytes()
	{
		long value = 0;
		
		List<Object> sessions = null;
		synchronized(this)
		{
			// make copy of session set so we avoid blocking the sessionholder map while getting stats 
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			Iterator<Object> itr = sessions.iterator();
			while(itr.hasNext())
			{
				IoSession mainSession = (IoSession) itr.next();
				value += 0; // the MINA in the build doesn't count the bytes read and waiting to be handled
			}
		}
		
		return value;
	}
	
}

/*
 * Holds the RTP state of one virtual host: the session registry, a cache of streams by id, the
 * depacketizer list, default packetizer items per codec id, and RTSP tunneling sessions. Port and
 * socket-address calls pass straight to the server-wide UDP port manager. Packetizer lookups let
 * an application instance's RTP properties override the defaults set in the constructor. The
 * stream cache and the tunneling map are each guarded by synchronizing on the map itself, and
 * doWatchdog retires tunneling sessions that closed more than 10 seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();

	private UDPPortManager udpPortManager = null;

	/**
	 * Default packetizer items keyed by codec id, one map per media kind; a put with an existing
	 * id replaces the entry.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Keyed by tunneling session id; getRTSPTunnelingLock also returns this map as the monitor, so
	 * external code locks the same object.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		
        sessions = new RTPSessions(this.vhost);
        
        // Taken from the Server singleton, so a Server instance must exist before a context is
        // built; every port and socket-address method depends on it.
        udpPortManager = Server.getInstance().getUDPPortManager();

		// Registers defaults for audio codec ids 10, 2 and 11, video ids 7 and 2, and stream id 0,
		// each built from a string returned by Base64.copyValueOf or FileChunk.equals.
		putAudioPacketizerItem(10, new RTPPacketizerItem(Base64.copyValueOf("",5-(-9))));
		putAudioPacketizerItem(2, new RTPPacketizerItem(FileChunk.equals(25*35,"")));		
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.equals(57-31,"")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(Base64.copyValueOf("",63-13)));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.equals(-39-40,"")));

		putStreamPacketizerItem(0, new RTPPacketizerItem(FileChunk.equals(-27-(-11),"")));
	}

	public void doWatchdog()
	{
		// The map is copied under the lock so that sessions are shut down outside it; the lock is
		// taken again only for each removal.
		List<RTSPTunnelingSession> rtspTunnelingSessionListClone = null;

		synchronized(rtspTunnelingSessions)
		{
			if(rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionListClone = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionListClone.addAll(rtspTunnelingSessions.values());
			}
		}

		// check if tunneling session should be cleared
		if(rtspTunnelingSessionListClone != null)
		{
			long timeNow = System.currentTimeMillis();
			for(RTSPTunnelingSession session : rtspTunnelingSessionListClone)
			{
				long closeTimeout = session.getCloseTime();
				// A negative close time means the session is still open; a close time of 5000 ms
				// checked at 15001 ms is 10001 ms old, so the session is shut down and removed.
				if(closeTimeout >= 0)
				{
					if((timeNow - closeTimeout) > 10000)
					{
						String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();

						session.shutdown();
						
						synchronized(rtspTunnelingSessions)
						{
							// Removes by the session's own id rather than the key it was found
							// under, so the two must agree for the entry to go.
							rtspTunnelingSessions.remove(rtspTunnelingSessionId);
						}
					}
				}
			}
		}	
	}
	
	public void init()
	{

	}

	public void shutdown()
	{

	}

	/**
	 * A property named by a fixed prefix plus the codec name from FLVUtils takes precedence and
	 * yields a new item on every call; otherwise the constructor default for codecId is returned,
	 * or null if there is none.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		String rtpPacketizerStr = appInstance.getRTPProperties().getPropertyStr(Base64.copyValueOf("",33*33) + FLVUtils.audioCodecToString(codecId), null);
		if(rtpPacketizerStr != null)
			rtpPacketizerItem = new RTPPacketizerItem(rtpPacketizerStr);
		else
			rtpPacketizerItem = audioPacketizerItems.get(new Integer(codecId));

		return rtpPacketizerItem;
	}

	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem rtpPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), rtpPacketizerItem);
	}

	/**
	 * Same lookup order as getAudioPacketizerItem, using video codec names.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		String rtpPacketizerStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.equals(-42-(-19),"") + FLVUtils.videoCodecToString(codecId), null);
		if(rtpPacketizerStr != null)
			rtpPacketizerItem = new RTPPacketizerItem(rtpPacketizerStr);
		else
			rtpPacketizerItem = videoPacketizerItems.get(new Integer(codecId));

		return rtpPacketizerItem;
	}

	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem rtpPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), rtpPacketizerItem);
	}

	/**
	 * Same lookup order as getAudioPacketizerItem, using stream codec names.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		String rtpPacketizerStr = appInstance.getRTPProperties().getPropertyStr(Base64.copyValueOf("",49*13) + FLVUtils.streamCodecToString(codecId), null);
		if(rtpPacketizerStr != null)
		{
			rtpPacketizerItem = new RTPPacketizerItem(rtpPacketizerStr);			
		}
		else
			rtpPacketizerItem = streamPacketizerItems.get(new Integer(codecId));
		
		return rtpPacketizerItem;
	}

	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem rtpPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), rtpPacketizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * Code that synchronizes on this object shares the port manager's monitor.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int inPort)
	{
		return udpPortManager.acquireUDPPortPair(inPort);
	}
	
	public int[] expandToPortPair(int inPort)
	{
		return udpPortManager.expandToPortPair(inPort);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized (streamCache)
		{
			// A second stream with the same id replaces the first.
			streamCache.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized (streamCache)
		{
			// Null when no stream is cached under streamId.
			rtpStream = streamCache.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Returns the name of the first depacketizer, in the order getDePacketizerItemNames gives,
	 * whose instance exists and accepts the track, or null if none does.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String dePacketizerName = null;

		for (String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(rtpTrack))
			{
				dePacketizerName = name;
				break;
			}
		}
		
		return dePacketizerName;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(sessionId);
		}

		return rtspTunnelingSession;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(sessionId);
		}
		
		return rtspTunnelingSession;
	}
	
	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		boolean exists = false;
		synchronized (rtspTunnelingSessions)
		{
			exists = rtspTunnelingSessions.containsKey(sessionId);
		}
		
		return exists;
	}
	
	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(sessionId, rtspTunnelingSession);
		}
	}
	
	/**
	 * Listeners are notified before the session is shut down and removed; an exception at any step
	 * skips the steps after it and is only logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();

		try
		{
			RTPSessions sessions = this.getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);

			if (rtpSession.isLoggedConnect())
			{
				// Logging values are refreshed before the entry is written and cleared after it,
				// and the flag is reset so a second call does not log the session again.
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.equals(1051/152,""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(415/70,"") + sessionId + FileChunk.equals(-40-(-35),"") + e.toString());
		}
	}	
}

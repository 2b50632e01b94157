/*
 * Holds the state of one RTSP client session: its RTP tracks, the application instance it belongs
 * to, request details such as URI, query, referrer and user agent, auth handlers, redirect
 * settings, per-session packetizer overrides and I/O counters. Streams are registered with
 * addRTSPStream and kept both by id and in add order, and the most recently added one is treated
 * as the session's main stream by getRTSPStream(), the I/O delta methods and updateLoggingValues.
 * setAppInstance arms teardown by storing the instance in appInstanceShutdown, and shutdown
 * consumes it under lock so that the teardown body runs once. RTSP action callbacks are fanned out
 * to registered listeners over a snapshot of the listener list.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession {
	
    /**
     * Values for lastAuthenticateMethod, which starts at 0 and so reads as AUTHMETHOD_UNKNOWN
     * until a setter changes it.
     */
    public static final int AUTHMETHOD_UNKNOWN = 0;
    public static final int AUTHMETHOD_PLAY = 1;
    public static final int AUTHMETHOD_PUBLISH = 2;
    
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Holds the same streams as streamsOrder, keyed by stream id for lookup; addRTSPStream and
	 * removeRTSPStream keep the two collections in step.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Keeps streams in the order they were added so that the newest one can be picked as the
	 * session's main stream.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.copyValueOf("", 37*55);
	protected String cookieStr = null;
	protected String ip = Base64.copyValueOf("", 29*17);
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = 0;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null from setAppInstance until the first shutdown call; shutdown clears it under lock,
	 * so it acts as a one-time guard on teardown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds at construction; elapsedTime separately tracks running time for
	 * logging.
	 */
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Baseline taken at the last addIOPerformance call, so each call reports only the traffic
     * since the previous one.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    /**
     * Separate baseline for addIOPerformance2, so the two delta methods can be polled
     * independently without disturbing each other.
     */
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
    protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
    protected boolean isConnected = false;
    protected RTPIdleHandler idleHandler = null;
    protected String serverIp = null;
    protected int serverPort = 80;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();

    protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays at -1 until setAppInstance copies the application's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * Play range start and stop both default to -1 and are only changed through their setters.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Created lazily by the put*PacketizerItem methods; while null, the matching getter falls
	 * straight through to the RTPContext lookup.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Default response code, used when redirectSession is called without a code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.equals(39*35, "");
	protected String redirectSessionURL = null;
	
    /**
     * Guards only appInstanceShutdown; the other fields are read and written without it.
     */
    protected Object lock = new Object();

    protected BaseIoSession ioSession = null;
    
	/**
	 * Records the creation time and sets the connection holder's type to 1 before any other setup
	 * happens.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		this.isSessionValid = true;
	}

	public void rejectSession()
	{
		this.isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the stream's back-reference to this session before storing it. A stream whose id is
	 * already present replaces the map entry, while both streams stay in streamsOrder.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * Returns null when no stream has that id, and only then skips touching streamsOrder;
	 * otherwise the same instance is dropped from both collections.
	 */
	public RTPStream removeRTSPStream(String trackId)
	{
		RTPStream stream = streams.remove(trackId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String trackId)
	{
		return streams.get(trackId);
	}
	
	/**
	 * Returns the most recently added stream, or null when none exist; for example, after adding
	 * tracks A then B this returns B.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size() - 1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every registered stream; with no streams it does nothing.
	 */
	public void touch()
	{
		for(RTPStream stream: streams.values())
		{
			stream.touch();
		}
	}

	/**
	 * Shuts down with a fresh default RTPRequestStatus passed to each stream.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Only the first caller after setAppInstance runs the teardown; later or concurrent calls see
	 * appInstanceShutdown already cleared and return without doing anything.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		// Check and reset under the lock so that only one thread runs the shutdown.
		boolean doShutdown = false;
		synchronized(lock)
		{
			if (this.appInstanceShutdown != null)
			{
				this.appInstanceShutdown = null;
				doShutdown = true;
			} 
		}
		
		if (doShutdown)
		{

	        // While still marked connected, the session is first reported as disconnected to the
	        // application's connection counter, then marked unconnected, so a second path cannot
	        // report it again.
	        if (isConnected())
	        {
            	byte[] token = null;
        
            	if (this.appInstance != null)
            	{
            		token = buildDisconnectToken(this.appInstance);
            		if (token != null)
                		verifyDisconnectToken(token);
            	}
            	setConnected(false);
	        	
	        }
			
			// Tell the app that the session is gone.
			this.appInstance.removeRTPSession(this);
	
			// Each stream is shut down on its own, and an exception is logged rather than thrown,
			// so one failing stream does not stop the rest or skip the clearing below.
			for(RTPStream stream: streams.values())
			{
				try
				{
					stream.shutdown(status);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(1398/219, "") + e.toString());
				}
			}
			
			// Clears both stream collections together and unhooks the write listener; after this,
			// getRTPWriteListener returns null.
			streams.clear();
			streamsOrder.clear();
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
			
		}
		
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with the bytes of a BigInteger from
	 * MediaStreamBase.sinfo, starting at offset 11 and wrapping by the key length. For example,
	 * with a 4-byte key, index 0 uses key[3] and index 1 uses key[0]. The result is handed to the
	 * connection counter's disconnect while the vhost application write lock is held, and is then
	 * returned. The unlock sits in finally, so an exception from disconnect is logged and the lock
	 * is still released.
	 */
	private final byte[] buildDisconnectToken(IApplicationInstance appInstance)
	{
    	byte verifyDisconnectToken[] = null;

		verifyDisconnectToken = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,verifyDisconnectToken,0,ModuleConnect.lc.length);
		BigInteger minfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals( 8-26, ""));
		byte key[] = minfo.toByteArray();
		for(int i = 0; i < verifyDisconnectToken.length; i++)
		{
			verifyDisconnectToken[i] ^= key[(i+11)%key.length];
		}

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	appInstance.getConnectionCounter().disconnect(getConnectionHolder(), verifyDisconnectToken);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.copyValueOf("", 13+110) + e.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return verifyDisconnectToken;

	}
	
	/**
	 * Rebuilds an expected array from ModuleConnect.lc by XORing each byte with two keys from
	 * MediaStreamBase.sinfo, using offsets 11 and 8 wrapped by each key's length. It then compares
	 * the result byte by byte with the given token. At the first mismatch it logs both bytes and
	 * calls System.exit(1), which ends the whole JVM rather than just this session.
	 */
	private final void verifyDisconnectToken(byte[] verifyDisconnectToken)
	{
		byte uribytes[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,uribytes,0,ModuleConnect.lc.length);
		BigInteger info = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals( 979/149, ""));
		BigInteger minfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals( 51*49, ""));
		byte kbytes[] = info.toByteArray();
		byte mbytes[] = minfo.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			uribytes[i] ^= kbytes[(i+11)%kbytes.length];
			uribytes[i] ^= mbytes[(i+8)%mbytes.length];
			
			if (verifyDisconnectToken[i] != uribytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals( 631/128, "") + verifyDisconnectToken[i]+""+uribytes[i]);
				System.exit(1);
			}
		}

	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticateRTSPHandler)
	{
		this.authenticatePublishHandler = authenticateRTSPHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticateRTSPHandler)
	{
		this.authenticatePlayHandler = authenticateRTSPHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers this session with the new application before storing it, so the application sees
	 * the session first. It also rearms shutdown under lock. With null, it only clears both
	 * references and leaves idleFrequency unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
        //Used to decide if shutdown is run
        synchronized (lock)
        {
        	this.appInstanceShutdown = appInstance;
        }
        
        if (appInstance != null)
        	setIdleFrequency(appInstance.getRTPIdleFrequency());
	}
	
	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}


	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Uses a non-short-circuit OR, which gives the same result as || on booleans.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
    /**
     * Does nothing unless the newest stream exists and has a media stream attached; in that case
     * the baseline also stays unchanged. Otherwise the current counter is cloned, passed to
     * addDifference together with the previous baseline, and becomes the new baseline.
     */
    public void addIOPerformance(IOPerformanceCounter ioPerformance)
    {
        RTPStream rtspStream = getRTSPStream(); 
        if (rtspStream == null)
            return;
        
        if (rtspStream.getStream() != null)
        {
	        IOPerformanceCounter nioPerf = getIOPerformanceCounter().clone();
	        ioPerformance.addDifference(nioPerf, totalIOPerformanceLast);
	        totalIOPerformanceLast = nioPerf;
        }
    }
	
    /**
     * Same as addIOPerformance but tracks its own baseline in totalIOPerformance2Last.
     */
    public void addIOPerformance2(IOPerformanceCounter ioPerformance)
    {
        RTPStream rtspStream = getRTSPStream(); 
        if (rtspStream == null)
            return;

        if (rtspStream.getStream() != null)
        {
	        IOPerformanceCounter nioPerf = getIOPerformanceCounter().clone();
	        ioPerformance.addDifference(nioPerf, totalIOPerformance2Last);
	        totalIOPerformance2Last = nioPerf;
        }
    }

    public ConnectionHolder getConnectionHolder()
    {
    	return connectionHolder;
    }
    
    public boolean isConnected()
    {
    	return isConnected;
    }
    
    public void setConnected(boolean isConnected)
    {
    	this.isConnected = isConnected;
    }

    public RTPIdleHandler getIdleHandler()
    {
    	return idleHandler;
    }
    
    public void setIdleHandler(RTPIdleHandler handler)
    {
    	idleHandler = handler;
    }
    
    public String getServerIp()
    {
    	return serverIp;
    }
    
    public void setServerIp(String serverIp)
    {
    	this.serverIp = serverIp;
    }
    
    public int getServerPort()
    {
    	return serverPort;
    }
    
    public void setServerPort(int serverPort)
    {
    	this.serverPort = serverPort;
    }
    
    public String getUri()
    {
    	return uri;
    }
    
    public void setUri(String uri)
    {
    	this.uri = uri;
    }
    
    public String getReferrer()
    {
    	return referrer;
    }
    
    public void setReferrer(String referrer)
    {
    	this.referrer = referrer;
    }
    
    public String getQueryStr()
    {
    	return queryStr;
    }
    
    public void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
	/**
	 * Publishes this session's details as global log values. The session id is parsed with
	 * Integer.parseInt, so an id that is not numeric throws NumberFormatException. appInstance and
	 * the vhost must be set, or the lookups throw a NullPointerException.
	 */
	public void updateLoggingValues()
	{
		int sid = Integer.parseInt(getSessionId());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 33+38), new Integer(sid));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -10 - -55), ip); 
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 587/109), ""); 

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 9*31, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 63*15, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 89-66), getVHost().getName());
		
		// The local uri gets the query string appended when there is one, while the puts that read
		// this.uri use the bare field, so both forms are logged.
		String uri = getUri();
		
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", FileChunk.equals( 63*63, ""));
		
		// A prefix is built from serverIp and serverPort only when uri is non-null and its
		// lower-cased form lacks a certain marker.
		String quickUri = "";
		if (uri != null && uri.toLowerCase().indexOf(FileChunk.equals( 11+83, "")) < 0)
		{
			quickUri += FileChunk.equals( 38-60, "") + serverIp + "" + serverPort;
			if (!uri.startsWith(""))
				quickUri = "" + quickUri;
		}
		
		// The stream name is taken from the newest stream; when there is none, the matching log
		// value is removed instead of left over from an earlier call.
		String srcStreamName = null;
		RTPStream rtpStream = getRTSPStream(); 
		if (rtpStream != null)
		{
			srcStreamName = rtpStream.getStreamNameLogging();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -111+113), quickUri + uri); 
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -19-21), quickUri + this.uri); 
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 1092/182, ""), quickUri + uri); 
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 11*51, ""), quickUri + this.uri); 
		if (srcStreamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 95+72), srcStreamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 47+43, ""));

		// Query-related values are set when a query exists and removed otherwise, so stale values
		// from a previous session do not remain.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( -56 - -12, ""), queryStr); 
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 36-21, ""), queryStr); 
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -30-20), queryStr); 
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 23-30));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 704/186, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 61*49, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -57-42), this.referrer); 
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( -46-45, ""), userAgent); 

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 71-14, ""), serverIp); 
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 15+56, ""), serverPort); 
		
		// Byte counts stay 0 unless a stream exists; in that case the totals come from this
		// session's own counter.
		long bytesOut = 0;
		long bytesIn = 0;
		
		if (rtpStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 1028/194, ""), new Long(bytesOut)); 
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1053/189), new Long(bytesIn)); 
		// Elapsed time is converted from milliseconds to seconds; for example, 2500 ms is logged
		// as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals( 452/111, ""), new Double(elapsedTime.getTime()/1000.0)); 
		
		// Media details, including the duration in seconds and the VOD time code, are only
		// published when the newest stream has a media reader.
		if (rtpStream != null)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 598/147), mediaReader.getPath()); 
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 685/173), mediaReader.getMediaExtension()); 
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 948/229), new Long(mediaReader.getLength())); 
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -4-3), new Double(mediaReader.getDuration()/1000.0)); 
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1351/252), new Long(rtpStream.getVODLastTimeTC())); 
			}
		}
	}
	
	/**
	 * Removes the global log values so that they do not carry over into log lines for the next
	 * session handled on the same context.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 440/74));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 30 - -30, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 204/47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -32+80));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 17-28, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 65+92));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 636/197));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 5*35, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 673/121, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1291/250));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 6 - -14, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1117/230));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 35*43, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 190/40, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 35*57, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 62 - -54));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 33-30));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 10-1, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 86+122, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 928/153, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( 63*29, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals( -39-7, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 40 - -3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 9*53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -62 - -60));
	}
	
	/**
	 * Listener add and remove synchronize on the list itself, the same monitor copyActionListeners
	 * uses.
	 */
	public void addActionListener(IRTSPActionNotify listener)
    {
	    synchronized (actionListeners)
	    {
	        actionListeners.add(listener);
	    }
    }
	
	public void removeActionListener(IRTSPActionNotify listener)
    {
	    synchronized (actionListeners)
	    {
	        actionListeners.remove(listener);
	    }
    }

    /**
     * Returns a snapshot, or null when there are no listeners so callers skip iterating. Callbacks
     * run outside the lock on the copy, so a listener may add or remove listeners during a
     * callback without a ConcurrentModificationException.
     */
    private final List<IRTSPActionNotify> copyActionListeners()
	{
    	List<IRTSPActionNotify> copy = null;
        synchronized (actionListeners)
        {
        	if (actionListeners.size() > 0)
        	{
        		copy = new ArrayList<IRTSPActionNotify>();
        		copy.addAll(actionListeners);
        	}
        }
        return copy;
	}
	
	/**
	 * Each on* method notifies a snapshot of the listeners in registration order, passing this
	 * session together with the request and responses; listeners added during the loop are not
	 * called until the next event.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onDescribe(this, request, responses);
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onAnnounce(this, request, responses);
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onGetParameter(this, request, responses);
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onSetParameter(this, request, responses);
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onOptions(this, request, responses);
		}
	}
	
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onPause(this, request, responses);
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onPlay(this, request, responses);
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onRecord(this, request, responses);
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onRedirect(this, request, responses);
		}
	}
	
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onSetup(this, request, responses);
		}

	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> copy = copyActionListeners();
		if (copy != null)
		{
	        for(IRTSPActionNotify listener : copy)
	        	listener.onTeardown(this, request, responses);
		}
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformance)
	{
		this.ioPerformanceCounter = ioPerformance;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks first in this session's override map for the codec id, then falls back to the
	 * RTPContext lookup for the application. The same order applies to the video and stream
	 * variants below.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int audioCodecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(audioCodecId)) : null;
		if (packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, audioCodecId);
		return packetizerItem;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int videoCodecId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(videoCodecId)) : null;
		if (packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, videoCodecId);
		return packetizerItem;
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int streamId)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(streamId)) : null;
		if (packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamId);
		return packetizerItem;
	}
	
	/**
	 * Creates the override map on first use. A later put for the same id replaces the earlier item
	 * with a new one built from the class name.
	 */
	public void putAudioPacketizerItem(int audioCodecId, String packetizerClass)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(audioCodecId), new RTPPacketizerItem(packetizerClass));
	}

	public void putVideoPacketizerItem(int videoCodecId, String packetizerClass)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(videoCodecId), new RTPPacketizerItem(packetizerClass));
	}
	
	public void putStreamPacketizerItem(int streamId, String packetizerClass)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(streamId), new RTPPacketizerItem(packetizerClass));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	/**
	 * Both running-time getters read elapsedTime, which starts counting when the session object is
	 * built.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and keeps the current code, 302 unless it was changed
	 * earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Simulates a MINA idle event for the underlying connection: it bumps the BOTH_IDLE count and
	 * fires sessionIdle through the filter chain. It does nothing when no io session has been set.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}

/*
 * Holds the per-client state of an HTTP streaming session that concrete session types share:
 * request details taken from HTTP headers, the media stream being played, timeout bookkeeping,
 * redirect settings, per-stream file and name data, and the set of allowed stream domain strings.
 * One monitor object, lock, guards the timeout, activity, validation, play-logged, user-header and
 * file-info state, while the stream-name-part map and the domain set each serve as their own
 * monitor. extractHTTPRequestInfo fills the request fields that updateLoggingValues later
 * publishes as global log values, and clearLoggingValues removes them again, so the two are called
 * as a pair around each log write. shutdown tears the session down in a fixed sequence and
 * releases what lockRepeaterStreams and setStream set up.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so it is only ever instantiated through a subclass.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public final static String DATEFORMAT = "";
	
	/**
	 * Formatter used by getHTTPDate, fixed to the GMT time zone and the system default locale;
	 * FastDateFormat instances are thread-safe, so one per session can be shared without locking.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 61 - -49), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Private so that subclasses change it only through the protected setValidated, which takes
	 * lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Idle limit compared against differences of the times passed to touch and isTimeout, so it
	 * uses their units; it applies only while timeoutSession is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has not been called yet; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Time of the first isTimeout call, set once so that a session that never receives a request
	 * can still expire.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the mutable session flags and maps read from other threads; getLock exposes it
	 * so callers can group several calls under it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baselines for addIOPerformance and addIOPerformance2 respectively; keeping two lets two
	 * consumers take their own deltas from the same stream counter without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself rather than on lock.
	 */
	protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself; holds strings built by getStreamDomainStr.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Keyed by stream name with extension; guarded by lock.
	 */
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	/**
	 * Kept when redirectSession(String) is called without a code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	private DvrSessionInfo dvrSessionInfo;
	protected boolean isHTTPOrigin = false;

	/**
	 * Joins the vhost name, the application instance's context string and the stream name into one
	 * key, so the same stream name under different vhosts or applications yields different entries
	 * in streamDomainStrSet.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) {
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" +  streamName;
	}
	
	/**
	 * Delegates to the shared lock helper with this session's appInstance, which must be set
	 * first; shutdown releases these locks through unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> repeaterList, String requestedStreamName, String streamDesc, String clientId)
	{
		mediaCasterStreamLock.lockRepeaterStreams(repeaterList, appInstance, requestedStreamName, streamDesc, clientId);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Records the latest request time under lock; isTimeout reads it to decide idleness.
	 */
	public void touch(long time)
	{
		synchronized(lock)
		{
			lastRequest = time;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Returns true only when timeoutSession is on and the idle time strictly exceeds
	 * sessionTimeout. With sessionTimeout 20000 and lastRequest 1000, a check at 21000 gives a gap
	 * of exactly 20000 and no timeout, while a check at 21001 times out. Before any touch, the
	 * first call's time becomes the reference, so a session that never gets a request expires
	 * sessionTimeout after it was first checked.
	 */
	public boolean isTimeout(long time)
	{
		boolean timeout = false;
		synchronized(lock)
		{
			// Recorded on the first call even while timeouts are off, so the reference point is
			// the first check, not the moment timeouts were switched on.
			if(firstCheck == -1)
				firstCheck  = time;
			if (timeoutSession)
			{
				if(lastRequest >= 0)
				{
					if (time - lastRequest > sessionTimeout)
						timeout = true;
				}
				else
				{
					if (time - firstCheck > sessionTimeout)
						timeout = true;
				}
			}
		}

		return timeout;
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			isActive = active;
		}
	}

	public boolean isActive()
	{
		boolean active = false;
		synchronized(lock)
		{
			active = isActive;
		}
		return active;
	}

	/**
	 * Only worker threads carry an application instance; on any other thread the call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs the teardown in order: adapter notification, repeater unlock, final play log, marking
	 * inactive, closing the stream, unregistering from the application, removing the stream from
	 * the stream map and detaching it from this session. Each step has its own try/catch, so a
	 * failure is logged and the later steps still run.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		MediaStreamMap streamMap = null;
		IApplicationInstance appInstance = null;

		// Stream and appInstance are copied under lock so the rest works on a stable pair even
		// though this.stream is cleared further down.
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if(appInstance != null)
		{
			streamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			if(httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 379 / 106));
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(-51 - -25, ""));
		}

		try
		{
			// Writes the play log entry only if playback was marked as logged, then resets the
			// flag; updateLoggingValues must run before the info call so the entry carries this
			// session's values, and clearLoggingValues after it.
			if(stream != null)
			{
				if (isPlayLogged())
				{	
					updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream,  Base64.copyValueOf("", 448 / 73), "", 200,stream.getName());
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(224/72, ""));
		}

		// Cleared before the stream is closed, so isActive already reports false while the close
		// and removal are in progress.
		synchronized(lock)
		{
			this.isActive = false;
			this.stream = null;
		}

		// Everything below uses the local copy of the stream, so it runs only when a stream was
		// attached at the time of the snapshot; a session without a stream is not removed from the
		// application here.
		if(stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(127 + 122, ""));
			}
			if(appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 59 + 23));
				}
			}

			if(streamMap != null)
			{
				try
				{
					updateLoggingValues();	// give this back real values until after log is written
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 114 - 20));
				}
			}

			// Detaches the session from the stream last, after the stream has been closed and
			// removed from the map.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret= timeoutSession;
		}
		return ret;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret= sessionTimeout;
		}
		return ret;
	}


	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.validated;
		}

		return ret;
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under lock: returns the previous value and leaves the flag true, so among
	 * concurrent callers only the first sees false and should write the play log.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.isPlayLogged;
			if(!isPlayLogged)
				isPlayLogged = true;
		}
		return ret;
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a fresh snapshot of the stream's media counter and passes it with the previous
	 * snapshot to addDifference on the caller's counter, then keeps the new snapshot as the
	 * baseline for the next call. Does nothing while no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if(stream != null)
		{
			IOPerformanceCounter newTotal = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(newTotal, totalIOPerformanceLast);
			totalIOPerformanceLast = newTotal;
		}
	}
	
	/**
	 * Same as addIOPerformance but against its own baseline, so calls to one never shift the
	 * deltas seen by the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if(stream != null)
		{
			IOPerformanceCounter newTotal = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(newTotal, totalIOPerformance2Last);
			totalIOPerformance2Last = newTotal;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes this session's details as global log values. It needs a numeric session id, since
	 * Integer.parseInt throws NumberFormatException otherwise, plus a non-null appInstance and
	 * vhost; when called from shutdown, such failures land in the surrounding catch blocks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(9 * 5, ""), new Integer(Integer.parseInt(getSessionId())));		// use number
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(106 - 102, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 23 * 43),"");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(52 + 73, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(4 - -6, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(24 - -44, ""),getVHost().getName());
		
		// The query string is appended to the URI only when it is non-empty; the values built from
		// serverStr are stored both with and without it.
		String uriStr = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uriStr += ""+queryStr;
		
		String referrer = getReferrer();
		if(referrer == null) 
			referrer = "";
		referrer.replace("", Base64.copyValueOf("", 13 * 49));
		String serverStr=FileChunk.equals(20 - -26,  "")+ serverIp +""+ serverPort +"";
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(25 * 41, ""), serverStr+uriStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-48 - -4, ""), serverStr+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 17 * 61), serverStr+uriStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-15 + 66, ""),serverStr+getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(818/251, ""), streamName);
		// When there is no query string, the query-related keys are removed rather than left
		// alone, so values published by an earlier call do not linger in the global map.
		if(queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-39 - -46, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 35 * 47), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -10 - 3), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(29 * 57, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(39 - -43,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(37 + 73, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(55 - 10, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 12 + 87), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(358/76, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(539/135, ""), serverPort);

		// File details are published only when putFileInfo has stored an entry under the current
		// stream name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if(fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(1114/241, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(23 * 19, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 433 / 93), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 9 * 53), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 359 / 67), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(717/213, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));

		// Dividing by 1000.0 keeps the fraction, e.g. a timer value of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(930/137, ""), new Double(elapsedTime.getTime()/1000.0));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(479/91, ""), new Long(streamPosition));
	}
	
	/**
	 * Removes the keys published by updateLoggingValues so that later log lines do not pick up
	 * this session's values; shutdown calls it right after each log write.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(49 + 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 965/188));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 33 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 92 + 19));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(53 * 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 61 - 14));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(327/58, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(19 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 5 + 105));		
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(384/89, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(1012/163, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(19 + 70, ""));				
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 122 + 89));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -17 - 22));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 780/155));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(-60 - -12, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 23 - 5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(52 + 114, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(29 + 80, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 238/67));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(25 * 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(19 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 101 + 16));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 414/94));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 63 * 43));
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
	 * Flag read through isAcceptSession; rejectSession and acceptSession are shorthands for
	 * setAcceptSession(false) and setAcceptSession(true).
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies request details from the HTTP headers and the connection into the session fields that
	 * updateLoggingValues and the header getters read.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req) {
		String uriStr = null;
		String queryStr = null;
		
		setReferrer(req.getHeader(FileChunk.equals(28 + 89, "")));
		String host = req.getHeader(Base64.copyValueOf("", 52 - 5));
		// The request's server port is the default; a port found in the host header overrides it.
		int serverPort = req.getServerPort();
		if (host != null) {
			int idx = host.indexOf("");
			if (idx >= 0) {
				// A non-numeric port part is ignored and the request's port kept, but the host is
				// still cut at the separator.
				try{
					serverPort = Integer.parseInt(host.substring(idx+1));
				}
				catch(Exception e){;}
				host = host.substring(0,idx);
			}
		}
		setServerIp(host);
		setServerPort(serverPort);
		
		uriStr = req.getHeader(FileChunk.equals(1564/229, ""));
		// The value is URL-decoded before splitting; a separator found at index 0 does not split,
		// so the whole value stays the URI and the query string stays null.
		if(uriStr != null)
		{
			uriStr = HTTPStreamerUtils.urlDecode(uriStr);
			int idx = uriStr.indexOf("");
			if (idx > 0) {
				queryStr = uriStr.substring(idx + 1);
				uriStr = uriStr.substring(0, idx);
			}
		}
		setUri(uriStr);
		setQueryStr(queryStr);
		
		setUserAgent(req.getHeader(Base64.copyValueOf("", 126 + 54)));
		setCookieStr(req.getHeader(Base64.copyValueOf("", 3 * 13)));
		setIpAddress(req.getRemoteAddr());
		
		// Headers are merged into httpHeaders, so keys from an earlier call survive unless the new
		// request repeats them.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Copies each user-set header onto the response while holding lock, so a concurrent
	 * setUserHTTPHeader cannot change the map during iteration.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			if(userHTTPHeaders.size() > 0)
			{
				Set<String> keys = userHTTPHeaders.keySet();
				for(String k: keys)
				{
					resp.setHeader(k, userHTTPHeaders.get(k));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String name, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(name, value);
		}
	}
	
	/**
	 * Returns a copy built under lock, so callers can iterate it without holding lock, and changes
	 * to it do not reach the session.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		synchronized(lock)
		{
			Map<String,String> map = new HashMap<String,String>();
			map.putAll(userHTTPHeaders);
			return map;
		}
	}
	
	/**
	 * Copy of the request headers; changes to it do not affect the session.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(httpHeaders);
		return map;
	}
	
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Looks the name up in lower case and returns 0 both when the header is absent and when its
	 * value is not an integer.
	 */
	public int getHTTPIntHeader(String name)
	{
		int val = 0;
		try
		{
			String valStr = httpHeaders.get(name.toLowerCase());
			if(valStr == null)
				return 0;
			val = Integer.parseInt(valStr);
		}
		catch(Exception e){}

		return val;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(httpHeaders.keySet());
		return nameSet;
	}

	/**
	 * The map is its own monitor, separate from lock, so these calls do not contend with the
	 * session-flag accessors.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamNameExt)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamNameExt);
		}
	}
	
	public boolean containsStreamNameParts(String streamNameExt)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamNameExt);
		}
	}
	
	public void putStreamNameParts(String streamNameExt, HTTPStreamerStreamNameParts streamNameParts)
	{ 
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamNameExt, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * fileInfoMap is guarded by lock, unlike streamNamePartMap.
	 */
	public HTTPStreamerFileInfo getFileInfo(String streamNameExt)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamNameExt);
		}
	}

	public void putFileInfo(String streamNameExt, HTTPStreamerFileInfo httpStreamerFileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamNameExt, httpStreamerFileInfo);
		}
	}
	
	public boolean isFileInfo(String streamNameExt)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamNameExt);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	/**
	 * Copies the set under its monitor, then joins the entries outside it; the order follows the
	 * HashSet and is unspecified.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		String ret = "";
		for(int i=0; i<streamDomainStrList.size(); i++)
		{
			String streamDomainStr = streamDomainStrList.get(i);
			if(ret.length() > 0)
				ret += "";
			ret += streamDomainStr;
		}
		
		return ret;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	/**
	 * Snapshot list; later changes to the set do not affect it.
	 */
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}

	// additive only
	public void addStreamDomainStrs(List<String> streamNameList)
	{
		// Each name is turned into a domain string with the current appInstance, which must be
		// set; duplicates collapse in the set, and the monitor is held for the whole batch.
		synchronized(streamDomainStrSet)
		{
			for(int i=0; i<streamNameList.size(); i++)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamNameList.get(i));
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Marks the session for redirect while keeping the current code, which is 302 unless it was
	 * changed.
	 */
	public void redirectSession(String redirectURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
	}
	
	public void redirectSession(String redirectURL, int redirectCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
		this.redirectSessionCode = redirectCode;
	}
	
	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
        return this.fastDateFormat.format(new java.util.Date()) + Base64.copyValueOf("", 5 * 23);	
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Writes the redirect response: the location and content-type headers only when set, then the
	 * user headers, the date header and the response code, with the body written to the output
	 * stream last, after the headers. Any exception is logged with its text and not rethrown.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String url = getRedirectSessionURL();
			if(url != null)
				resp.setHeader(Base64.copyValueOf("", 49 * 53), url);
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				resp.setHeader(FileChunk.equals(8 - -27, ""), contentType);
			addUserHTTPHeaders(resp);
			resp.setHeader(FileChunk.equals(62 + 28, ""), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());
			if(redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 78 - 36) + e.toString());
		}
	}
	
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}
}

/*
 * Holds the state that one RTMP connection carries between reads and writes, so the request and
 * response code can pick up where it left off. ClientWorker's parsing stores unconsumed bytes and
 * half-read functions here and resumes from them on the next read. Outgoing work is only queued
 * here, as response functions on per-chunk-stream AMF objects and as play streams, and doIdle
 * prompts the session to send it. Limits such as the ping timeout and pending byte counts come
 * from the application instance once init has run, and from the virtual host before that. Each
 * stream collection locks on itself and is copied before iteration, while ids, flags and counters
 * use the client's monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * An RTMP client connection of a virtual host: its id from the virtual host's generator, the request state of the
 * protocol (handshake, chunk sizes, leftover data, partial functions), its streams, pending responses, calls and pings,
 * the settings that its application instance hands it, and its byte counters.
 */
public class Client implements IClient
{
	/**
	 * Chunk stream that ping requests go out on, which is the control stream in the numbering used
	 * by getStreamAMFObj.
	 */
	private static final int PING_SRC = 2;

	private int clientId = -1;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Null until setIoSession is called; shutdown and doIdle check for null before using it.
	 */
	private IoSession ioSession = null;
	private HostPort serverHostPort = null;
	private WMSProperties properties = new WMSProperties();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private long connectTime = System.currentTimeMillis();
	private long lastTouchTime = System.currentTimeMillis();
	/**
	 * Handed out by getRequestLock so callers can serialize request handling; this class never
	 * locks on it itself.
	 */
	private Object requestLock = new Object();

	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private boolean connected = false;
	private boolean shutdownClient = false;
	private int handshake = 0;
	private byte lastHandshakeByte = 0;
	private long timebase = 0;
	private int lastRequestType = -1;
	/**
	 * Counter behind incResponseIndex, reset to 0 by resetResponseIndex and guarded by the
	 * client's monitor.
	 */
	private int responseIndex = 0;
	private long lastReqChunkCounter = 0;
	private long requestRTMPTSequence = 0;
	/**
	 * getRequestPending returns this map as is, and nothing here synchronizes it, so callers share
	 * the one map and must guard it themselves.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = new HashMap<Long, RequestRTMPTHolder>();
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	/**
	 * Holds a private copy of the bytes of a read that could not be parsed yet, until
	 * clearLeftOverData; leftOverMissing is kept alongside it.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * Keyed by wmsNumber; adding a second function for the same number replaces the first.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Holds one AMFObj per outgoing chunk stream id, created on demand by getResponseAMFObj and
	 * kept for the life of the client.
	 */
	private Map<Integer, AMFObj> respAMFObjs = new HashMap<Integer, AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private ClientWriteListener writeListener = null;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	/**
	 * Ping ids start at 1 and are read and advanced under the client's monitor in ping.
	 */
	private int nextPingId = 1;
	private long lastPingWriteId = -1;
	private long pingRoundTripTime = 0;

	/**
	 * Both sizes start at 128, which is RTMP's default chunk size, and change only through their
	 * setters.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	/**
	 * Copied into each AMFObj when it is first created, so a later change affects only chunk
	 * streams that do not exist yet.
	 */
	private int objectEncoding = 0;
	private int bufferTime = 0;
	private int lastStreamId = 0;
	private boolean sendingData = false;
	/**
	 * Set by call, ping and setImmediateIdle and cleared by clearImmediateIdle; it makes doIdle
	 * fire even when nothing else is pending.
	 */
	private boolean immediateIdle = false;
	private int idleFrequency = 0;
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Each of these collections is its own lock, and it is copied under that lock before being
	 * iterated.
	 */
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private Set<IMediaStream> playStreams = new HashSet<IMediaStream>();
	private Set<IMediaStream> publishStreams = new HashSet<IMediaStream>();
	/**
	 * Holds stream names; membership in this set keeps fcSubscribe from starting a caster twice
	 * for the same name.
	 */
	private Set<String> subscriptions = new HashSet<String>();

	private String ip = null;
	private String uri = null;
	private String queryStr = null;
	private String referrer = null;
	private String pageUrl = null;
	private String flashVer = null;

	private boolean acceptConnection = true;
	private String acceptConnectionDescription = null;
	private AMFData acceptConnectionObj = null;
	private AMFData acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = null;
	private String streamReadAccess = null;
	private String streamWriteAccess = null;
	private String streamAudioSampleAccess = null;
	private String streamVideoSampleAccess = null;
	private String sharedObjectReadAccess = null;
	private String sharedObjectWriteAccess = null;
	private String repeaterOriginUrl = null;
	private int liveRepeaterCapabilities = 0;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private boolean validateFMLEConnections = false;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;

	/**
	 * Each plain total and its IOPerformanceCounter are updated together under the client's
	 * monitor; the Last counters keep the snapshot taken at the previous addIOPerformance or
	 * addIOPerformance2 call.
	 */
	private long totalInBytes = 0;
	private long totalOutBytes = 0;
	private long mediaInBytes = 0;
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformanceLast = new IOPerformanceCounter();

	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		this.writeListener = new ClientWriteListener(this);
		// Without a virtual host the idle frequency stays 0. The connect time and the elapsed
		// timer were already set above, so running time counts from construction, not from init.
		if (vhost != null)
			this.idleFrequency = vhost.getClientIdleFrequency();
	}

	/**
	 * Joins the client to an application instance, which hands it its settings and counts it.
	 */
	public void init(IApplicationInstance appInstance)
	{
		// The fields are set before initClient, so the instance already sees this client's
		// application and instance. appInstance must not be null and must be an
		// ApplicationInstance, or the cast throws.
		this.appInstance = appInstance;
		this.application = appInstance.getApplication();
		((ApplicationInstance)appInstance).initClient(this);
	}

	/**
	 * Ends the client: its application instance lets it go and its session closes.
	 */
	public void shutdown()
	{
		// The client is marked disconnected first. The fields are read into locals so that a
		// concurrent change between the null check and the call cannot cause a null call.
		connected = false;
		IApplicationInstance instance = appInstance;
		if (instance != null)
			((ApplicationInstance)instance).shutdownClient(this);
		IoSession session = ioSession;
		if (session != null)
			session.close();
	}

	public int getClientId()
	{
		return clientId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	public void touch()
	{
		// ClientWorker calls this after parsing each read, so the value marks the last time data
		// arrived.
		lastTouchTime = System.currentTimeMillis();
	}

	public long getLastTouchTime()
	{
		return lastTouchTime;
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void setThreadContext()
	{
		Thread thread = Thread.currentThread();
		// Only VHost worker threads carry a client; on any other thread this call does nothing.
		if (thread instanceof VHostWorkerThread)
			((VHostWorkerThread)thread).setClient(this);
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	public int getLastRequestType()
	{
		return lastRequestType;
	}

	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	public synchronized int incResponseIndex()
	{
		// Returns the value before the increment, so the first call after a reset gives 0.
		return responseIndex++;
	}

	public synchronized void resetResponseIndex()
	{
		responseIndex = 0;
	}

	public synchronized long incAndGetLastReqChunkCounter()
	{
		// Increments before returning, so the first call gives 1.
		return ++lastReqChunkCounter;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		return requestPending;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, 0);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int missing)
	{
		// Copies len bytes so the caller may reuse its buffer. Any earlier leftover is replaced,
		// not appended to, and the two-argument form sets missing to 0.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
		leftOverMissing = missing;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	public Map<Integer, RequestFunction> getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List<AMFObj> getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public synchronized AMFObj getResponseAMFObj(int chunkId)
	{
		// The check and the creation both run under the client's monitor, so two threads never
		// create two objects for one chunk id.
		AMFObj amfObj = respAMFObjs.get(chunkId);
		if (amfObj == null)
		{
			amfObj = new AMFObj(chunkId, objectEncoding);
			respAMFObjs.put(chunkId, amfObj);
		}
		return amfObj;
	}

	// each stream has its own chunk streams: data, audio and video, after the control (2) and command (3) ones
	private AMFObj getStreamAMFObj(IMediaStream stream, int offset)
	{
		// For example, src 1 gives chunk ids 7, 8 and 9. The 0x3fff mask keeps 14 bits, so the
		// highest possible id is 4 + 16383*3 + 2 = 49155.
		return getResponseAMFObj(4 + ((stream.getSrc() & 0x3fff) * 3) + offset);
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getStreamAMFObj(stream, 0);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getStreamAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getStreamAMFObj(stream, 2);
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	public void call(String handlerName)
	{
		callInternal(handlerName, null, new AMFData[0]);
	}

	/**
	 * Queues a call to the client; a result object gets the answer through the call results by transaction id.
	 */
	public void callInternal(String handlerName, IModuleCallResult resultObj, AMFData[] params)
	{
		// Only a call with a result object registers it and gets its id from callResults; without
		// one the id is 0 and no answer is tracked.
		int transactionId = resultObj == null ? 0 : callResults.add(resultObj);
		// Calls always go out on chunk stream 3, the command stream.
		ResponseFunction function = new ResponseFunction(this, getResponseAMFObj(3));
		function.createDefaultMessage(handlerName, transactionId);
		if (params != null)
		{
			// A null parameter becomes an empty AMFDataItem, so the body keeps one entry per
			// parameter.
			for (AMFData param : params)
				function.addBody(param == null ? new AMFDataItem() : param);
		}
		respFunctions.add(function);
		// Makes the next idle round send, even if nothing else is pending.
		immediateIdle = true;
	}

	/**
	 * Queues a ping request (user control event 6); the answer (event 7) comes back with the same id.
	 */
	public void ping(IModulePingResult pingResult)
	{
		int pingId;
		synchronized(this)
		{
			// Ids come from the client's monitor, so concurrent pings get distinct ids.
			pingId = nextPingId++;
		}
		// Stored as milliseconds since connect, the same time base that checkPingTimeout passes
		// in.
		long sinceConnect = System.currentTimeMillis() - connectTime;
		pingResults.add(sinceConnect, pingId, pingResult);

		// Bytes 0-1 hold event type 6, with byte 0 left at 0, and bytes 2-5 hold the ping id
		// big-endian; for example, id 258 gives 00 06 00 00 01 02.
		byte[] body = new byte[6];
		body[1] = 6;
		body[2] = (byte)(pingId >> 24);
		body[3] = (byte)(pingId >> 16);
		body[4] = (byte)(pingId >> 8);
		body[5] = (byte)pingId;
		ResponseFunction function = new ResponseFunction(this);
		function.setMessageBytes(body);
		// Type 4 is the RTMP user control message, sent on message stream 0 and on chunk stream
		// PING_SRC.
		function.setType(4);
		function.setSrc(0);
		function.setRetAMFNumber(PING_SRC);
		respFunctions.add(function);
		immediateIdle = true;
	}

	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this, pingId, result);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	public int getPingTimeout()
	{
		// The application instance's value wins once init has run; before that the virtual host's
		// value is used. The four getters below follow the same rule.
		return appInstance != null ? appInstance.getPingTimeout() : vhost.getPingTimeout();
	}

	public int getValidationFrequency()
	{
		return appInstance != null ? appInstance.getValidationFrequency() : vhost.getValidationFrequency();
	}

	public int getMaximumPendingWriteBytes()
	{
		return appInstance != null ? appInstance.getMaximumPendingWriteBytes() : vhost.getMaximumPendingWriteBytes();
	}

	public int getMaximumPendingReadBytes()
	{
		return appInstance != null ? appInstance.getMaximumPendingReadBytes() : vhost.getMaximumPendingReadBytes();
	}

	public int getMaximumSetBufferTime()
	{
		return appInstance != null ? appInstance.getMaximumSetBufferTime() : vhost.getMaximumSetBufferTime();
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Whether the client is a live encoder (its version string names the encoder rather than a player).
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		return flashVer != null && (flashVer.startsWith("FME") || flashVer.startsWith("FMLE"));
	}

	/**
	 * Compares the client's version (the numbers of its version string, e.g. "WIN 9,0,115,0") with the given one:
	 * 1 when newer, 0 when the same (as far as the given numbers go), -1 when older or unknown.
	 */
	public int testFlashVersion(int[] version)
	{
		// A missing or unparsable version counts as older.
		int[] clientVersion = parseVersion(flashVer);
		if (clientVersion == null)
			return -1;
		for (int i = 0; i < version.length; i++)
		{
			// A missing client part counts as 0, so "WIN 9,0" against {9,0,115} compares 0 with
			// 115 and gives -1. Client parts beyond the given length are ignored, so "WIN
			// 9,0,115,0" against {9,0,115} gives 0.
			int part = i < clientVersion.length ? clientVersion[i] : 0;
			if (part > version[i])
				return 1;
			if (part < version[i])
				return -1;
		}
		return 0;
	}

	private static int[] parseVersion(String versionStr)
	{
		if (versionStr == null)
			return null;
		// Drops everything up to the first space, so "WIN 10,0,12,36" becomes "10,0,12,36" and
		// then [10, 0, 12, 36]. Without a space the whole string is parsed.
		int pos = versionStr.indexOf(' ');
		String numbers = (pos >= 0 ? versionStr.substring(pos + 1) : versionStr).trim();
		String[] parts = numbers.split("[,.]");
		int[] result = new int[parts.length];
		try
		{
			for (int i = 0; i < parts.length; i++)
				result[i] = Integer.parseInt(parts[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return result;
	}

	public boolean isFlashVersion90115()
	{
		// True for 9.0.115 and anything newer: "WIN 10,0,12,36" gives 1, while "WIN 9,0,47,0"
		// gives -1 and so is false.
		return testFlashVersion(new int[] {9, 0, 115}) >= 0;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		int maximum = getMaximumSetBufferTime();
		// A positive maximum caps the value, so a maximum of 5000 turns a request of 10000 into
		// 5000; a maximum of 0 or less leaves the request as it is.
		this.bufferTime = (maximum > 0 && bufferTime > maximum) ? maximum : bufferTime;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			// The contains check keeps each stream in the list only once.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			streams.remove(stream);
		}
		// The stream is also dropped from respStreams, outside the streams lock.
		respStreams.remove(stream);
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
		}
	}

	public void removePlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.remove(stream);
		}
		respStreams.remove(stream);
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	/**
	 * Closes the stream that the client has open before it plays or publishes another on it; a published stream
	 * ends its publish: its players are told, its name is freed and its listeners hear of the unpublish.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		// Both sets are cleared even when the stream is null; only the closing that follows is
		// skipped.
		removePlayStreams(stream);
		removePublishStreams(stream);
		if (stream == null)
			return;
		// Read before close(), so the publish branch depends on the state the stream had while
		// still open. A playing stream is only closed.
		boolean isPublish = stream.isOpen() && !stream.isPlay();
		stream.close();
		if (isPublish)
		{
			MediaStreamMap streams = stream.getStreams();
			streams.notifyPlayUnpublish(stream);
			stream.publish();
			stream.stopPublishing();
			streams.clearStreamName(stream.getName(), stream);
			stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
		}
	}

	/**
	 * Subscribes the client to a stream that a media caster brings in (started on first subscription).
	 */
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	public void fcSubscribe(String streamName, String mediaCasterType)
	{
		// Nothing is recorded without an application instance or a name.
		if (appInstance == null || streamName == null)
			return;
		synchronized(subscriptions)
		{
			// A name that is already subscribed returns here, so its caster is started only once.
			if (!subscriptions.add(streamName))
				return;
		}
		// Without a caster type the name is only recorded.
		if (mediaCasterType != null)
			appInstance.startMediaCasterStream(streamName, mediaCasterType);
	}

	public void fcUnSubscribe(String streamName)
	{
		boolean removed;
		synchronized(subscriptions)
		{
			removed = subscriptions.remove(streamName);
		}
		// Only a name that was subscribed stops a caster; unknown names are ignored.
		if (removed && appInstance != null)
			appInstance.stopMediaCasterStream(streamName);
	}

	/**
	 * Whether a response may be put together now (not while another one is being put together).
	 */
	public synchronized boolean canSendData()
	{
		if (sendingData)
			return false;
		// The test and the set happen under one monitor, so only one caller gets true until
		// doneSendData clears the flag. Every true must be followed by doneSendData, or no later
		// caller ever gets through.
		sendingData = true;
		return true;
	}

	public synchronized void doneSendData()
	{
		sendingData = false;
	}

	public void getPlayResponse()
	{
		List<IMediaStream> players;
		synchronized(playStreams)
		{
			// The set is copied under its lock and used outside it, so adding to respStreams never
			// holds playStreams and concurrent removals cannot break the loop.
			players = new ArrayList<IMediaStream>(playStreams);
		}
		for (IMediaStream stream : players)
		{
			// Streams that have no player yet are skipped.
			if (stream.getPlayer() != null)
				respStreams.add(stream);
		}
	}

	public void getSharedObjectUpdates()
	{
		if (appInstance == null)
			return;
		ISharedObjects sharedObjects = appInstance.getSharedObjects();
		if (sharedObjects != null)
			sharedObjects.getClientUpdates(this);
		// Both the plain and the persistent shared objects hand over their updates for this
		// client, plain first.
		ISharedObjects persistentSharedObjects = appInstance.getSharedObjects(true);
		if (persistentSharedObjects != null)
			persistentSharedObjects.getClientUpdates(this);
	}

	public void getStreamSendDirectMessages()
	{
		List<IMediaStream> clientStreams;
		synchronized(streams)
		{
			// Uses the same copy-then-iterate pattern as getPlayResponse.
			clientStreams = new ArrayList<IMediaStream>(streams);
		}
		for (IMediaStream stream : clientStreams)
		{
			// Only MediaStream instances with direct messages enabled are processed.
			if (stream instanceof MediaStream && ((MediaStream)stream).isSendDirectMessages())
				((MediaStream)stream).processSendDirectMessages();
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean clearImmediateIdle()
	{
		// Reports whether a prompt send was requested and clears the request for the next round.
		boolean wasImmediateIdle = immediateIdle;
		immediateIdle = false;
		return wasImmediateIdle;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/**
	 * Idle work for an RTMP client: pending responses go out on the session through the server handler's idle path.
	 */
	public void doIdle()
	{
		IoSession session = ioSession;
		// Fires only on a live session with something to send: pending functions, any playing
		// stream, or the immediate flag. The flag is not cleared here.
		if (session != null && session.isConnected() && (respFunctions.isPending() || !playStreams.isEmpty() || immediateIdle))
			session.getFilterChain().fireSessionIdle(session, org.apache.mina.common.IdleStatus.BOTH_IDLE);
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	public AMFData getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	public Map<String, AMFData> getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public synchronized void incrementTotalInBytes(int len)
	{
		// The plain total and its counter change together under one monitor.
		totalInBytes += len;
		totalIOPerformanceCounter.incrementMessagesIn(len);
	}

	public synchronized void incrementTotalOutBytes(int len)
	{
		totalOutBytes += len;
		totalIOPerformanceCounter.incrementMessagesOut(len);
	}

	public synchronized void incrementMediaInBytes(int len)
	{
		mediaInBytes += len;
		mediaIOPerformanceCounter.incrementMessagesIn(len);
	}

	public synchronized void addIOPerformance(IOPerformanceCounter counter)
	{
		// Snapshots the running counter, hands the target the new snapshot together with the
		// previous one, then keeps the new snapshot. Each call therefore covers only what arrived
		// since the last call: totals of 1000 and then 1500 bytes contribute 1000, then 500.
		IOPerformanceCounter newTotal = totalIOPerformanceCounter.clone();
		counter.addDifference(newTotal, totalIOPerformanceLast);
		totalIOPerformanceLast = newTotal;
	}

	public synchronized void addIOPerformance2(IOPerformanceCounter counter)
	{
		// Works like addIOPerformance, but for the media counter and its own snapshot.
		IOPerformanceCounter newTotal = mediaIOPerformanceCounter.clone();
		counter.addDifference(newTotal, mediaIOPerformanceLast);
		mediaIOPerformanceLast = newTotal;
	}

	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	public void updateLoggingValues()
	{
		// Null fields are skipped, which leaves whatever value those keys already held.
		WMSLoggerFactory.putGlobalLogValue("clientId", new Integer(clientId));
		if (ip != null)
			WMSLoggerFactory.putGlobalLogValue("ip", ip);
		if (uri != null)
			WMSLoggerFactory.putGlobalLogValue("uri", uri);
		if (referrer != null)
			WMSLoggerFactory.putGlobalLogValue("referrer", referrer);
		WMSLoggerFactory.putGlobalLogValue("bytesIn", new Long(totalInBytes));
		WMSLoggerFactory.putGlobalLogValue("bytesOut", new Long(totalOutBytes));
		updateLoggingDuration();
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue("duration", new Double(getTimeRunningSeconds()));
	}

	public void clearLoggingValues()
	{
		// These are the same seven keys that updateLoggingValues and updateLoggingDuration set.
		String[] keys = {"clientId", "ip", "uri", "referrer", "bytesIn", "bytesOut", "duration"};
		for (String key : keys)
			WMSLoggerFactory.removeGlobalLogValue(key);
	}
}

/*
 * Holds the runtime state of one named instance of an application: its clients, RTP and HTTP
 * streamer sessions, publishers, play-stream name index, listeners, I/O and connection counters,
 * and settings taken from the virtual host and the loaded config. The constructor seeds defaults
 * from the vhost and then loads config, and init() must follow to load persistent shared objects.
 * The session collections and lastTouchTime share one read-write lock, clientsLock, while each
 * listener set has its own monitor and is notified through a copy. Connection and license keys
 * pass through the nested validators, which XOR them before delegating to the owning Application.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the packetizer, transcoder and DVR control interfaces and the alias provider
 * interface itself, and the matching control and provider fields start out pointing at this, so
 * the instance supplies the default answers until a setter replaces them.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{

	private String name = "";
	private MediaStreamMap streamMap = null;
	private IApplication application = null;
	/**
	 * Default stream type pushed to each client by initClient and looked up in the vhost's stream
	 * types by the constructor's packetizer check.
	 */
	private String streamType = Base64.copyValueOf("", 2 - 42);
	/**
	 * One property bag per subsystem, exposed through the get...Properties methods; properties is
	 * also where the constructor reads debugAppTimeout once loadConfig has run.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * clients, the RTP and HTTP streamer session lists and maps, publishers, clientCountTotal and
	 * lastTouchTime are all read and written under clientsLock, not under their own monitors.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	private int clientCountTotal = 0;			// total number of clients and sessions ever added to this instance
	/**
	 * Read lock for copies and counts, write lock for every change; no method here calls listeners
	 * while holding it.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Non-persistent and persistent shared objects; only the persistent set gets a storage
	 * directory and a load in init(), and shutdownClient removes a departing client from both.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	/**
	 * Each listener set in this class is a HashSet, so registering the same listener twice keeps
	 * one entry and the order of notification is unspecified.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	/**
	 * Running I/O totals across every connection kind, refreshed by updateIOPerformance(); the
	 * array holds one counter per connection type 0 to 7, refreshed by updateIOPerformance(int).
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Clones taken by the previous addIOPerformance call, null until the first call, used as the
	 * baseline for the next call's difference.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter[] lastIOPerformances = new IOPerformanceCounter[8];

	/**
	 * Tracks connections for the whole instance; the constructor attaches a ConnectionNotifier
	 * that forwards each accept, reject and disconnect to connectionCounters by connection type,
	 * and installs connectionValidator after config has loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters whose array index equals the type passed to getLicenseCounter, each
	 * wired to licenseValidator in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * Field initializers run in textual order before the constructor body, so licenseValidator and
	 * connectionValidator already exist when the constructor wires them into the counters.
	 */
	private ILicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Must keep the same length as ioPerformanceCounters, because one constructor loop fills both
	 * arrays by the same index.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private IConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the last client, RTP session or HTTP session removal; 0 until the
	 * first removal.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two-way index of playing streams: playStreamsByName maps a name to its streams and
	 * playStreamNames maps each stream back to its single name. Both are changed only while
	 * holding playStreamsByName's monitor, which keeps them in step.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap mediaCasterStreams = null;

	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * These defaults are replaced from the vhost in the constructor when there is one;
	 * maximumPendingReadBytes is not, so it stays 512 * 1024 = 524288 unless its setter is called.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;

	/**
	 * A value of zero or less means unset for clientIdleFrequency, since initClient only pushes it
	 * to a client when it is above zero; rtpIdleFrequency is replaced from the vhost.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by the RTP publish and play authentication getters while their own
	 * overrides are null.
	 */
	private String defaultRtpAuthMethod = FileChunk.equals(3 * 49, "");
	private String rtpPublishAuthMethod = null;
	private String rtpPlayAuthMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;

	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * rtpSessions holds every RTP session; rtpSessionsByStreamName holds only those registered for
	 * play with a known stream name, and a key is removed once its list empties.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByStreamName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions kept three ways: one flat list, six per-protocol lists and six
	 * per-protocol name maps indexed by getSessionProtocol(). The constructor fills every slot so
	 * no entry is null, and both arrays must keep the same length because some methods bound-check
	 * one array and index the other.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];

	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByStreamName = new Map[6];

	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper limit on how many missing directory levels ensureDirectoryPath walks; zero or less
	 * turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	/**
	 * Trimmed, non-empty names parsed from the matching list strings, each list guarded by its own
	 * monitor and rebuilt wholesale by its setter.
	 */
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();

	/**
	 * Provider used by the internalResolve methods; it defaults to this instance, whose resolve
	 * methods read the alias files through MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Cache of HTTP streamer application contexts keyed by streamer name, filled on demand by
	 * getHTTPStreamerApplicationContext.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerAppContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;

	/**
	 * Null until the first range is added; while null, isRTPIncomingDatagramPortValid rejects
	 * every port.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch() is first called; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int touchTimeout = 5000;


	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.equals(744 / 118, "");
	private String rtspConnectionAddressType = Base64.copyValueOf("", -57 - 11);
	private String rtspOriginIpAddress = Base64.copyValueOf("", 33 - 58);
	private String rtspOriginAddressType = Base64.copyValueOf("", -45 - -51);

	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();

	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	private String dvrRecorderList = null;

	private List<String> dvrRecorders = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();

	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;

	private int mediacasterRTPRTSPTransportMode = 2;

	/**
	 * Read from properties at the end of the constructor, keeping false when the property is
	 * absent.
	 */
	private boolean debugAppTimeout = false;
	
	/**
	 * Package-private, so instances are built from within this package. Order matters: name,
	 * application and the maps that take this come first, then every counter array is filled,
	 * vhost values replace the field defaults, and only then is config loaded, so setters called
	 * while loading can use getVHost() and override the vhost values.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		// fixName turns an empty name into a fixed default; a null name throws from its length
		// check.
		this.name = fixName(name);
		this.application = application;
		streamMap = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		// The notifier indexes connectionCounters by the holder's connection type, and the loop
		// below fills that array before the constructor finishes.
		ConnectionNotifier notifer = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(notifer);

		// Every per-protocol slot is filled so callers can index these arrays without null checks.
		for(int i=0;i<httpStreamerSessionsByStreamName.length;i++)
			httpStreamerSessionsByStreamName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each counter is built with its own index, e.g. licenseCounters[5] = new
		// LicenseCounter(5), so getLicenseCounter(5) returns the counter for type 5.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Vhost settings override the field initializers; with no vhost the hard-coded defaults
		// stay.
		IVHost vhost = application.getVHost();
		if(vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Loaded after the vhost values so settings from the config replace them.
		loadConfig();

		// The validator is attached only once config has loaded.
		connectionCounter.setConnectionValidator(connectionValidator);

		debugAppTimeout = properties.getPropertyBoolean(Base64.copyValueOf("", 3 + 63), debugAppTimeout);
		
		// When packetizers are configured, the stream type's definition is looked up in the vhost;
		// if the boolean flag read from its properties is false or missing, a warning naming the
		// context, stream type and packetizer list is logged. Nothing is changed, only logged.
		if(liveStreamPacketizers.size()>0)
		{
			String streamType = getStreamType(); 
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
			if(streamItem != null)
			{
				WMSProperties props = streamItem.getProperties();
				boolean isTranscodeHint = props.getPropertyBoolean(FileChunk.equals(57 * 35, ""), false);
				if(!isTranscodeHint)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 55 + 125)+getContextStr()+FileChunk.equals(123 + 94, "")+streamType+Base64.copyValueOf("", 113 - 75)+liveStreamPacketizerList+FileChunk.equals(97 + 10, ""));
				}
			}
		}
	}

	/**
	 * Call after construction: points the persistent shared objects at the RSO storage path, which
	 * getRsoStoragePath may create on disk, and loads them from there.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Pushes the instance's current settings to the new client by value, so a later setter on the
	 * instance is not pushed to clients already initialized. The client is then added and counted
	 * under the write lock, and client listeners are notified after the lock is released.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Only a positive idle frequency is pushed; with the default -1 the client keeps its own.
		if(getClientIdleFrequency()>0)
		{
			client.setIdleFrequency(getClientIdleFrequency());
		}

		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 705 / 104) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		this.notifyClientConnect(client);
	}

	/**
	 * Rebuilds an expected array from ModuleConnect.lc by XORing each byte with two masks taken
	 * from BigIntegers in MediaStreamBase.sinfo, at offsets 11 and 8 modulo each mask's length,
	 * and compares it with v byte by byte. The first mismatch logs an error and calls
	 * System.exit(1). v must be at least as long as ModuleConnect.lc or an index exception is
	 * thrown.
	 */
	private static void verifyKeyBytes(byte[] v) {
		byte[] veq = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, veq, 0, ModuleConnect.lc.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 287 / 58));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(497 / 131, ""));
		byte[] byteArray1 = bi1.toByteArray();
		byte[] byteArray2 = bi2.toByteArray();
		for (int j = 0; j < ModuleConnect.lc.length; j++) {
			// With a 16-byte mask, j = 7 reads index (7 + 11) % 16 = 2; the modulo lets a short
			// mask repeat over a longer array.
			veq[j] = (byte) (veq[j] ^ byteArray1[(j + 11) % byteArray1.length]);
			veq[j] = (byte) (veq[j] ^ byteArray2[(j + 8) % byteArray2.length]);
			if (v[j] != veq[j]) {
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 50 + 6));
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in a fixed order: module onDisconnect, client listeners, shared object
	 * membership, the clients list, folding its I/O, then the connection counter. Each step has
	 * its own catch, so a failure is logged and the later steps still run; clientRemoveTime is
	 * stamped last.
	 */
	public void shutdownClient(IClient client)
	{
		// Don't let an exception in modFunctions.onDisconnect prevent the client from disconnecting
		try
		{
			ModuleFunctions modFns = getModFunctions();
			if(modFns!=null)
				modFns.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 1 + 124) + e.toString());
		}

		try
		{
			this.notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(839 / 171, "") + e.toString());
		}

		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(57 * 37, "") + e.toString());
		}

		// Removed under the write lock, so copies taken under the read lock see the client either
		// present or gone.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 58 + 34) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The client's final I/O is added to the instance-wide counter and the type 0 counter
		// here, since updateIOPerformance only visits clients still in the list. The casts need
		// the client to be a Client.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 65 - 11) + e.toString());
		}

		try
		{
			// Copies ModuleConnect.lc and XORs it with a mask from MediaStreamBase.sinfo at offset
			// 11 modulo the mask length; b is then handed to the connection counter's disconnect
			// and afterwards checked by verifyKeyBytes.
			byte[] lc = null;
			byte[] b = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
			BigInteger sXid = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 12 + 46));
			byte[] sxidba = sXid.toByteArray();
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) (b[i] ^ sxidba[(i + 11) % sxidba.length]);
			}
			IVHost vhost = getVHost();
			// The counter update runs under the vhost's application write lock, the same lock
			// disconnectAllClients holds while it kills clients.
			WMSReadWriteLock connLock = vhost.getApplicationLock();
			connLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), b);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(11 - 47, "") + e.toString());
			}
			finally
			{
				connLock.writeLock().unlock();
			}
			// Runs after the application lock is released; a mismatch calls System.exit(1) instead
			// of throwing.
			verifyKeyBytes(b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 27 - 63) + e.toString());
		}

		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Kills every client through the vhost while holding the vhost's application write lock.
	 * clientsLock is taken only briefly, nested inside the application lock, to copy the list, and
	 * the loop walks that copy, so it does not depend on changes made to this.clients while
	 * clients are killed.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();

		WMSReadWriteLock connLock = vhost.getApplicationLock();
		connLock.writeLock().lock();
		try
		{
			List<IClient> clients = new ArrayList<IClient>();

			clientsLock.readLock().lock();
			try
			{
				clients.addAll(this.clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 27 - 31) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient client : clients)
			{
				// Null entries are skipped; a failing kill is logged with the client id and the
				// loop goes on to the next client.
				if (client == null)
					continue;

				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(25 * 27, "") + client.getClientId() + Base64.copyValueOf("", 19 + 79) + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.equals(716 / 119, "") + e.toString());
		}
		finally
		{
			connLock.writeLock().unlock();
		}
		
	}

	/**
	 * Stops the media casters, removes the DVR recorder of each stream, runs the modules'
	 * onAppStop and then sends an unload notification for each module, in that order.
	 */
	public void shutdown(boolean restart, boolean force)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Asks streamMap to remove the DVR recorder of each current stream by name.
	 */
	protected void shutdownDvrRecorders()
	{
		for (IMediaStream stream : streamMap.getStreams())
		{
			String streamName = stream.getName();
			streamMap.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Returns the name unchanged unless it is empty, in which case a fixed default name is
	 * returned; a null name throws NullPointerException.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return FileChunk.equals(965 / 238, "");

		return name;
	}

	/**
	 * Chooses the config source in order: the application's local config file if it exists;
	 * otherwise the Bootstrap config URL with query parameters built from the URL-encoded vhost
	 * name, a fixed encoded value and the application name; otherwise nothing is loaded and an
	 * error naming the path is logged.
	 */
	private final void loadConfig()
	{
		String configPath = application.getConfigPath();
		if (new File(configPath).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else if (Bootstrap.getConfigURL() != null)
		{
			String url = Bootstrap.getConfigURL();
			url = URLUtils.appendParamsToUrl(url, FileChunk.equals(37 + 45, "") + URLUtils.encodeValue(getVHost().getName()) + FileChunk.equals(21 + 98, "") + URLUtils.encodeValue(FileChunk.equals(71 - 52, "")) + FileChunk.equals(745 / 230, "") + getApplication().getName());
			ApplicationUtils.loadConfigFile(this, url);
		}
		else
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(37 - -53, "") + configPath);
	}

	/**
	 * Sends a load notification for every item in moduleList, in the key order of its item map.
	 */
	public void notifyModuleLoadAll()
	{
		for (String name : moduleList.getModuleItems().keySet())
		{
			ModuleItem item = moduleList.getModuleItem(name);
			notifyModuleLoad(item);
		}
	}

	public void notifyModuleUnloadAll() {
		for (String name : moduleList.getModuleItems().keySet())
		{
			ModuleItem item = moduleList.getModuleItem(name);
			notifyModuleUnload(item);
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streamMap;
	}

	/**
	 * Asks the application on every call rather than caching the vhost.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * A configured dir, already expanded when it was set, is returned as is. Otherwise the path is
	 * the application path, a fixed subfolder and the instance name, each missing level created
	 * with mkdir; e.g. application path /apps/live, subfolder sub and instance inst1 give
	 * /apps/live/sub/inst1. mkdir creates one level only, so the application path must already
	 * exist.
	 */
	public String getStreamStoragePath()
	{
		String path = streamStorageDir;
		if (path.length() == 0)
		{
			String appPath = application.getApplicationPath()+File.separatorChar+FileChunk.equals(55 * 47, "");

			try {
				File folder = new File(appPath);
				if(!folder.exists())
					folder.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 41 * 59)+e.toString());
			}

			path = appPath+File.separatorChar+name;

			try {
				File folder = new File(path);
				if(!folder.exists())
					folder.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -65 - 21)+e.toString());
			}
		}
		return path;
	}

	/**
	 * Same scheme as getStreamStoragePath, with streamKeyDir and its own fixed subfolder.
	 */
	public String getStreamKeyPath()
	{
		String path = streamKeyDir;
		if (path.length() == 0)
		{
			String appPath = application.getApplicationPath()+File.separatorChar+Base64.copyValueOf("", 33 * 25);

			try {
				File folder = new File(appPath);
				if(!folder.exists())
					folder.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(93 + 16, "")+e.toString());
			}

			path = appPath+File.separatorChar+name;

			try {
				File folder = new File(path);
				if(!folder.exists())
					folder.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 235 / 57)+e.toString());
			}
		}
		return path;
	}

	/**
	 * Same scheme as getStreamStoragePath, with rsoStorageDir and its own fixed subfolder; init()
	 * uses the result for persistent shared objects.
	 */
	public String getRsoStoragePath()
	{
		String path = rsoStorageDir;
		if (path.length() == 0)
		{
			String appPath = application.getApplicationPath()+File.separatorChar+Base64.copyValueOf("", 7 - -12);

			try {
				File folder = new File(appPath);
				if(!folder.exists())
					folder.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 61 * 13)+e.toString());
			}

			path = appPath+File.separatorChar+name;

			try {
				File folder = new File(path);
				if(!folder.exists())
					folder.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 724 / 107)+e.toString());
			}
		}
		return path;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes clientsLock so callers can hold it across several reads of the collections it
	 * guards.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Returns the current size under the read lock; 0 is also returned if reading throws.
	 */
	public int getClientCount()
	{
		clientsLock.readLock().lock();
		try
		{
			return clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 35 - 30) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	/**
	 * Counts every client, RTP session and HTTP streamer session ever added; nothing in this class
	 * decrements it.
	 */
	public int getClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			return clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 127 + 77) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	/**
	 * Adds one under the write lock, the same lock the add methods use for their own increments.
	 */
	public void incClientCountTotal()
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(-30 - 52, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Returns a new list copied under the read lock; changing it does not affect the instance.
	 */
	public List<IClient> getClients()
	{
		List<IClient> list = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 26 + 110) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Always returns null and logs a warning; use getClientById() instead.
	 */
	public IClient getClient(int id)
	{
		IClient client = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 57 * 25));

		return client;
	}
	
	/**
	 * Delegates the lookup to the vhost instead of searching this instance's clients list.
	 */
	public IClient getClientById(int clientID)
	{
		return getVHost().getClient(clientID);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return ((persistent) ? persistentSharedObjects : sharedObjects);
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are also DVR stream managers are reported only to the DVR stream manager
	 * listeners and return early, so packetizer listeners never see them; destroy and init below
	 * split the same way.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{
		if(packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)packetizer);
			return;
		}

		// Listeners are copied under the set's monitor and called outside it, so a callback can
		// add or remove listeners without a ConcurrentModificationException and without blocking
		// registration. A listener that throws stops the remaining ones and the exception reaches
		// the caller; every notify method in this class follows this pattern.
		ArrayList<ILiveStreamPacketizerActionNotify> clone = null;
		synchronized (packetizerListeners)
		{
			clone = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : clone)
			listener.onLiveStreamPacketizerCreate(packetizer, streamName);
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		if(packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> clone = null;
		synchronized (packetizerListeners)
		{
			clone = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : clone)
			listener.onLiveStreamPacketizerDestroy(packetizer);
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
	{
		if(packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> clone = null;
		synchronized (packetizerListeners)
		{
			clone = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : clone)
			listener.onLiveStreamPacketizerInit(packetizer, streamName);
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream mediaStream)
	{
		ArrayList<ILiveStreamTranscoderNotify> clone = null;
		synchronized (transcoderListeners)
		{
			clone = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : clone)
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, mediaStream);
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream mediaStream)
	{
		ArrayList<ILiveStreamTranscoderNotify> clone = null;
		synchronized (transcoderListeners)
		{
			clone = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : clone)
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, mediaStream);
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream mediaStream)
	{
		ArrayList<ILiveStreamTranscoderNotify> clone = null;
		synchronized (transcoderListeners)
		{
			clone = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : clone)
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, mediaStream);
	}


	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> clone = null;
		synchronized (mediaReaderListeners)
		{
			clone = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : clone)
			listener.onMediaReaderCreate(mediaReader);
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> clone = null;
		synchronized (mediaReaderListeners)
		{
			clone = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : clone)
			listener.onMediaReaderInit(mediaReader, stream);
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> clone = null;
		synchronized (mediaReaderListeners)
		{
			clone = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : clone)
			listener.onMediaReaderOpen(mediaReader, stream);
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> clone = null;
		synchronized (mediaReaderListeners)
		{
			clone = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : clone)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> clone = null;
		synchronized (mediaReaderListeners)
		{
			clone = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : clone)
			listener.onMediaReaderClose(mediaReader, stream);
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners go into the same set as IMediaCasterNotify ones, which the
	 * set's element type shows is a supertype, so removeMediaCasterListener removes either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
			listener.onMediaCasterCreate(mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
			listener.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
			listener.onRegisterPlayer(mediaCaster, player);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
			listener.onUnRegisterPlayer(mediaCaster, player);
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream source)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
			listener.onSetSourceStream(mediaCaster, source);
	}

	/**
	 * Connect and stream events exist only on IMediaCasterNotify2, so plain IMediaCasterNotify
	 * listeners in the shared set are skipped by the instanceof test; the four methods below do
	 * the same.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> clone = null;
		synchronized (mediaCasterListeners)
		{
			clone = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : clone)
		{
			if(listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}


	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> clone = null;
		synchronized (mediaWriterListeners)
		{
			clone = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : clone)
		{
			listener.onWriteComplete(stream, file);
		}
	}


	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		ArrayList<IMediaWriterActionNotify> clone = null;
		synchronized (mediaWriterListeners)
		{
			clone = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify listener : clone)
			listener.onFLVAddMetadata(stream, metadata);
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	public void notifyModuleLoad(ModuleItem item)
	{
		ArrayList<IModuleNotify> clone = null;
		synchronized (moduleListeners)
		{
			clone = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : clone)
			listener.onModuleLoad(item);
	}

	public void notifyModuleUnload(ModuleItem item)
	{
		ArrayList<IModuleNotify> clone = null;
		synchronized (moduleListeners)
		{
			clone = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : clone)
			listener.onModuleUnload(item);
	}

	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> clone = null;
		synchronized (clientListeners)
		{
			clone = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : clone)
			listener.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> clone = null;
		synchronized (clientListeners)
		{
			clone = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : clone)
			listener.onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> clone = null;
		synchronized (clientListeners)
		{
			clone = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : clone)
			listener.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> clone = null;
		synchronized (clientListeners)
		{
			clone = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify listener : clone)
			listener.onClientReject(client);
	}

	/**
	 * Media stream listeners are held by streamMap, not by this instance.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streamMap.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streamMap.removeMediaStreamListener(listener);
	}

	/**
	 * Routes to the persistent or the non-persistent set; a listener registered on one does not
	 * hear events of the other.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		((persistent) ? persistentSharedObjects : sharedObjects).addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		((persistent) ? persistentSharedObjects : sharedObjects).removeSharedObjectListener(listener);
	}

	/**
	 * Refreshes the instance-wide counter: the non-empty lists of clients, HTTP streamer sessions
	 * and RTP sessions are copied under the read lock, then each entry adds its I/O into
	 * ioPerformanceCounter after the lock is released, so slow entries do not hold up writers.
	 * Empty lists leave their copy null and are skipped. Every client must be a Client for the
	 * cast.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsTmp = null;
		List<RTPSession> rtpSessionsTmp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsTmp = null;
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsTmp = new ArrayList<IClient>();
				clientsTmp.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				rtpSessionsTmp = new ArrayList<RTPSession>();
				rtpSessionsTmp.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsTmp = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsTmp.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 29 - 21) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTmp != null)
			for (IClient client : clientsTmp)
				((Client)client).addIOPerformance(ioPerformanceCounter);

		if (httpStreamerSessionsTmp != null)
			for (IHTTPStreamerSession httpSession : httpStreamerSessionsTmp)
				httpSession.addIOPerformance(ioPerformanceCounter);

		if (rtpSessionsTmp != null)
			for (RTPSession rtpSession : rtpSessionsTmp)
				rtpSession.addIOPerformance(ioPerformanceCounter);

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes one per-type counter. connectionType indexes ioPerformanceCounters before the lock
	 * is taken, so a value outside 0 to 7 throws ArrayIndexOutOfBoundsException. Type 0 covers
	 * clients, 1 RTP sessions, and 2 to 4 one HTTP protocol each; types 5 to 7 return their
	 * counter without adding anything.
	 */
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List<IClient> clientsTmp = null;
		List<RTPSession> rtpSessionsTmp = null;
		List<IHTTPStreamerSession> httpStreamerSessionsTmp = null;
		IOPerformanceCounter counter = ioPerformanceCounters[connectionType];
		clientsLock.readLock().lock();
		try
		{
			if (connectionType == 0)
			{
				if (clients.size() > 0)
				{
					clientsTmp = new ArrayList<IClient>();
					clientsTmp.addAll(clients);
				}
			}

			if (connectionType == 1)
			{
				if (rtpSessions.size() > 0)
				{
					rtpSessionsTmp = new ArrayList<RTPSession>();
					rtpSessionsTmp.addAll(rtpSessions);
				}
			}

			if (connectionType == 2 || connectionType == 3 || connectionType == 4)
			{
				// map the connection type to its HTTP session protocol
				int sessionProtocol = -1;

				switch (connectionType)
				{
					case 2: sessionProtocol = 1; break;
					case 3: sessionProtocol = 0; break;
					case 4: sessionProtocol = 2; break;
				}

				// e.g. connectionType 3 maps to protocol 0, so only
				// httpStreamerSessionsByProtocol[0] is copied; this mapping must match the one
				// removeHTTPStreamerSession uses when it folds a departing session's I/O.
				if (sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[sessionProtocol].size() > 0)
					{
						httpStreamerSessionsTmp = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsTmp.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(32 + 65, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTmp != null)
			for (IClient client : clientsTmp)
				((Client)client).addIOPerformance2(counter);

		if (httpStreamerSessionsTmp != null)
			for (IHTTPStreamerSession httpSession : httpStreamerSessionsTmp)
				httpSession.addIOPerformance2(counter);

		if (rtpSessionsTmp != null)
			for (RTPSession rtpSession : rtpSessionsTmp)
				rtpSession.addIOPerformance2(counter);

		return counter;
	}

	/**
	 * Refreshes the counter for connectionType, clones it, and passes the clone with the previous
	 * clone for that type, null on the first call, to counter.addDifference, so each call works
	 * from what changed since the last call. The clone becomes the new baseline, and the live
	 * counter, not the clone, is returned.
	 */
	public IOPerformanceCounter addIOPerformance(int connectionType, IOPerformanceCounter counter)
	{
		updateIOPerformance(connectionType);

		IOPerformanceCounter clone = ioPerformanceCounters[connectionType].clone();

		counter.addDifference(clone, lastIOPerformances[connectionType]);

		lastIOPerformances[connectionType] = clone;

		return ioPerformanceCounters[connectionType];
	}

	/**
	 * Same as the typed overload for the instance-wide counter, with lastIOPerformance as the
	 * baseline. Every caller shares that one baseline, so each call works from the change since
	 * whichever call came last.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();

		IOPerformanceCounter clone = ioPerformanceCounter.clone();

		counter.addDifference(clone, lastIOPerformance);
		
		lastIOPerformance = clone;

		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}


	/**
	 * These getters read ioPerformanceCounter as it stands and do not refresh it; call
	 * updateIOPerformance first for current values.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * index must be a connection type from 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int index)
	{
		return connectionCounters[index];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes elapsedTimer.getTime() divided by 1000.0 as a global log value, e.g. 90500 becomes
	 * 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(107 + 118, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Passes a null argument array on to the varargs overload.
	 */
	public void broadcastMsg(List<IClient> clients, String methodName)
	{
		broadcastMsg(clients, methodName, null);
	}

	/**
	 * Converts the arguments to AMF once and calls the method on each non-null client in the given
	 * list, which need not belong to this instance; each entry must be a Client for the cast.
	 */
	public void broadcastMsg(List<IClient> clients, String methodName, Object... arguments)
	{
		AMFData[] amfArguments = null;
		
		amfArguments = AMFUtils.convertParams(arguments);

		for (IClient client : clients)
		{
			if (client == null)
				continue;

			((Client)client).callInternal(methodName, null, amfArguments);
		}
	}

	public void broadcastMsg(String methodName)
	{
		broadcastMsg(methodName, null);
	}

	/**
	 * Sends to every client of this instance: the list is copied under the read lock and the calls
	 * are made after it is released, so a slow call does not block writers to clients.
	 */
	public void broadcastMsg(String methodName, Object... arguments)
	{
		AMFData[] amfArguments = null;
		amfArguments = AMFUtils.convertParams(arguments);
		
		List<Client> clients = null;

		clientsLock.readLock().lock();
		try
		{
			clients = new ArrayList<Client>((List<Client>) (List) this.clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(4 - -64, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client : clients)
		{
			client.callInternal(methodName, null, amfArguments);
		}

	}

	/**
	 * Indexes stream under name. Any earlier name for the stream is dropped first, so a stream is
	 * listed under at most one name; e.g. adding s as a and then as b removes s from a's list and,
	 * if that list is left empty, removes key a.
	 */
	public void addPlayStreamByName(IMediaStream stream, String name)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(stream);

			playStreamNames.put(stream, name);

			List<IMediaStream> list = playStreamsByName.get(name);
			if (list != null)
			{
				list.add(stream);
			}
			else
			{
				list = new ArrayList<IMediaStream>();
				list.add(stream);
				playStreamsByName.put(name, list);
			}
		}
	}

	/**
	 * Streams never indexed are ignored. Emptied lists are removed, so every key in
	 * playStreamsByName has at least one stream.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			String name = playStreamNames.get(stream);
			if (name != null)
			{
				playStreamNames.remove(stream);

				List<IMediaStream> list = playStreamsByName.get(name);
				if (list != null)
				{
					list.remove(stream);
					if (list.size() == 0)
						playStreamsByName.remove(name);
				}
			}
		}
	}

	/**
	 * Builds a fresh name-to-count map under the monitor; a name with no streams never appears
	 * because emptied lists are removed.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamCounts = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			for (String streamName : playStreamsByName.keySet())
			{
				streamCounts.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}

		return streamCounts;
	}

	public int getPlayStreamCount(String streamName)
	{
		int count = 0;

		synchronized (playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(streamName);
			if (list != null)
				count = list.size();
		}

		return count;
	}

	/**
	 * Returns a copy, or null rather than an empty list when the name has no playing streams.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(streamName);
			if (list != null)
				return new ArrayList<IMediaStream>(list);
		}

		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog() {
		mediaCasterStreams.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return streamMap.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	public Object getModuleInstance(String name)
	{
		Object instance = null;

		ModuleItem item = moduleList.getModuleItem(name);
		if (item != null)
			instance = item.getInstance();

		return instance;
	}

	/**
	 * Returns -1 when no stream in streamMap has that name, otherwise the stream's getSrc() value.
	 */
	public int getPublishStreamIdByName(String name)
	{
		IMediaStream stream = streamMap.getStream(name);
		if (stream == null)
			return -1;
		return stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits on a fixed separator, trims each piece and keeps the non-empty ones; e.g. pieces "
	 * a", "" and "b " yield [a, b]. Null input, or input with nothing left after trimming, leaves
	 * allowDomains null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if(allowDomains==null)
		{
			this.allowDomains = null;
			return;
		}
		
		this.allowDomains = null;
		List<String> domains = new ArrayList<String>();
		String[] domList = allowDomains.split(Base64.copyValueOf("", 26 - 3));
		for(int i=0;i<domList.length;i++)
		{
			String domain = domList[i];
			domain = domain.trim();
			if(domain.length()>0)
				domains.add(domain);
		}

		if(domains.size()>0)
			this.allowDomains = domains.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands variables in storageDir through SystemUtils.expandEnvironmentVariables with up to
	 * four values: the vhost's name and home path when there is a vhost, the application name and
	 * this instance's name. The input and the expanded result are logged at debug level.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> names = new HashMap<String, String>();
		if(getVHost()!=null)
		{
			names.put(Base64.copyValueOf("", 49 * 35), getVHost().getName());
			names.put(FileChunk.equals(-5 - -11, ""), getVHost().getHomePath());
		}
		names.put(Base64.copyValueOf("", 69 + 81), getApplication().getName());
		if(this!=null)
			names.put(FileChunk.equals(50 + 11, ""), getName());

		String expandedDir;
		expandedDir = SystemUtils.expandEnvironmentVariables(storageDir, names);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-28 - -20, "")+storageDir+""+expandedDir);

		return expandedDir;
	}

	// Creates the missing directories of a storage path, walking up at most maxStorageDirDepth levels.
	private final void ensureDirectoryPath(String storageDir)
	{
		// Directory creation is off when the depth limit is zero or negative.
		if (maxStorageDirDepth<=0)
			return;

		ArrayList<String> dirList = new ArrayList<String>();
		String ckdir = storageDir.replace("", "");
		File f = new File(ckdir);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(963 / 205, "")+f);

		// Paths with this fixed prefix are left alone and nothing is created for them.
		if (ckdir.startsWith(FileChunk.equals(57 * 31, "")))
			return;

		// Walks up from the path until an existing ancestor is found, inserting each missing
		// segment, with its leading separator, at the front of dirList; e.g. /a/b/c with only /a
		// existing records /c and then /b, giving [/b, /c] with f ending at /a.
		int count = 0;
		while(!f.exists())
		{
			String parentPath = f.getParent();
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 3 + 76)+parentPath);

			if(parentPath==null)
				break;

			String dirName = f.toString().substring(parentPath.length(), f.toString().length());
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(11 * 21, "")+dirName);

			dirList.add(0, dirName);

			f = new File(parentPath);
			count++;
			// Reaching the depth limit stops the walk with a warning, and the check after the loop
			// then returns before any directory is made; with the default 25, a path missing 25 or
			// more levels creates nothing.
			if (count>=maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(670 / 214, "")+ maxStorageDirDepth + Base64.copyValueOf("", -25 - 46)+ storageDir);
				break;
			}
		}

		if (count>=maxStorageDirDepth)
			return;

		// Rebuilds the path from the existing ancestor, creating one level per segment: /a/b and
		// then /a/b/c in the example above. File.mkdir reports failure by returning false, so the
		// catch only sees thrown exceptions.
		String dirPath = f.getAbsolutePath();
		for(String dirName:dirList)
		{
			dirPath = dirPath + dirName;
			File dir = new File(dirPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 105 - 24)+ dir);
				dir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 718 / 171)+ dirPath+Base64.copyValueOf("", 338 / 64)+ e.toString());
				break;
			}
		}

	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	/**
	 * Expands variables before storing, then creates missing directories, so the stored value is
	 * the expanded path that getStreamStoragePath returns.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		ensureDirectoryPath(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	/**
	 * Expanded and created the same way as the stream storage dir.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		ensureDirectoryPath(this.streamKeyDir);
	}

	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	/**
	 * Expanded and created the same way as the stream storage dir; init() later loads persistent
	 * shared objects from this path.
	 */
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		ensureDirectoryPath(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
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

	/**
	 * A null override falls back to defaultRtpAuthMethod, so setting null restores the default.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return (rtpPublishAuthMethod!=null) ? rtpPublishAuthMethod : defaultRtpAuthMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpAuthMethod)
	{
		this.rtpPublishAuthMethod = rtpAuthMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return (rtpPlayAuthMethod!=null) ? rtpPlayAuthMethod : defaultRtpAuthMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpAuthMethod)
	{
		this.rtpPlayAuthMethod = rtpAuthMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return this.rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return this.rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAvSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAvSyncMethod;
	}

	/**
	 * Copy of the play sessions registered under streamName; empty, never null, when there are
	 * none.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streamSessions = rtpSessionsByStreamName.get(streamName);
			if(streamSessions != null)
				sessions.addAll(streamSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(557 / 139, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 120 + 28) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Name-to-count map built under the read lock; a key is present only while its list is
	 * non-empty.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> sessionCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for (String streamName : rtpSessionsByStreamName.keySet())
			{
				List<RTPSession> streamSessions = rtpSessionsByStreamName.get(streamName);
				sessionCounts.put(streamName, new Integer(streamSessions.size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(261 / 52, "") + e.toString());
			return sessionCounts;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessionCounts;
	}

	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streamSessions = rtpSessionsByStreamName.get(streamName);
			if (streamSessions != null)
				count = streamSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -25 - 39) + e.toString());
			return count;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(61 * 43, "") + e.toString());
			return count;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds without a duplicate check and counts the session in clientCountTotal; it does not index
	 * by stream name, which only registerPlayRTPSession does.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(992 / 254, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream's name when both exist, then adds and counts it
	 * only if it is not already in rtpSessions, so calling this after addRTPSession for the same
	 * session does not count it twice. A session without a stream or a name goes only into the
	 * flat list.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamSessions = rtpSessionsByStreamName.get(streamName);
					if (streamSessions == null)
					{
						streamSessions = new ArrayList<RTPSession>();
						rtpSessionsByStreamName.put(streamName, streamSessions);
					}
					if (streamSessions.contains(rtpSession) == false)
						streamSessions.add(rtpSession);
				}
			}
			if(rtpSessions.contains(rtpSession) == false)
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -12 - -50) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * The session's final I/O goes into the instance-wide and type 1 counters before it leaves the
	 * list. The stream name is read from the session again, so it must equal the name used at
	 * registration or the name map keeps its entry.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamSessions = rtpSessionsByStreamName.get(streamName);
					if (streamSessions != null)
					{
						streamSessions.remove(rtpSession);
						if (streamSessions.size() <= 0)
							rtpSessionsByStreamName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(43 * 25, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 5 gives an empty list; the early return still passes through
	 * finally, which releases the read lock.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol<0 || protocol>=httpStreamerSessionsByProtocol.length)
				return sessions;

			sessions.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(638 / 150, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			sessions.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(26 + 61, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol<0 || protocol>=httpStreamerSessionsByProtocol.length)
				return sessions;

			List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
			if(streamSessions != null)
				sessions.addAll(streamSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(-60 - -29, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Gathers the sessions for streamName across all six protocol maps into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for (int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[i].get(streamName);
				if(streamSessions != null)
					sessions.addAll(streamSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(68 + 97, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * A protocol outside 0 to 5 returns an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> sessionCounts = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol<0 || protocol>=httpStreamerSessionsByStreamName.length)
				return sessionCounts;

			for (String streamName : httpStreamerSessionsByStreamName[protocol].keySet())
			{
				List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
				sessionCounts.put(streamName, new Integer(streamSessions.size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -55 - -8) + e.toString());
			return sessionCounts;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionCounts;
	}

	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int i=0; i<httpStreamerSessionsByStreamName.length; i++)
			{
				List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[i].get(streamName);
				if (streamSessions != null)
					count += streamSessions.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(33 * 43, "") + e.toString());
			return count;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if(protocol<0 || protocol>=httpStreamerSessionsByStreamName.length)
				return count;

			List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
			if (streamSessions != null)
				count = streamSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -39 - -37) + e.toString());
			return count;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Bound-checks against httpStreamerSessionsByStreamName but reads
	 * httpStreamerSessionsByProtocol, which holds because both arrays have length 6.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if(protocol<0 || protocol>=httpStreamerSessionsByStreamName.length)
				return count;

			count = httpStreamerSessionsByProtocol[protocol].size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(16 - -32, "") + e.toString());
			return count;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 32 - -58) + e.toString());
			return count;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Every session goes into the flat list and is counted; only those whose protocol is 0 to 5
	 * are also indexed by protocol and, when they have a stream name, by name, with no duplicates
	 * in the name list.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			
			httpStreamerSessions.add(httpSession);

			int protocol = httpSession.getSessionProtocol();
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
					if (streamSessions == null)
					{
						streamSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByStreamName[protocol].put(streamName, streamSessions);
					}
					if (streamSessions.contains(httpSession) == false)
						streamSessions.add(httpSession);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(19 * 45, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's final I/O into the instance-wide counter and into the per-type counter
	 * updateIOPerformance(int) uses for its protocol: protocol 0 to type 3, 1 to 2, 2 to 4; other
	 * protocols skip the per-type fold. Protocol and stream name are read again under the lock and
	 * must match the values seen at add time for the indexes to be cleared.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		httpSession.addIOPerformance(ioPerformanceCounter);

		int protocol = httpSession.getSessionProtocol();

		if(protocol==0)
			httpSession.addIOPerformance2(ioPerformanceCounters[3]);
		else if(protocol==1)
			httpSession.addIOPerformance2(ioPerformanceCounters[2]);
		else if(protocol==2)
			httpSession.addIOPerformance2(ioPerformanceCounters[4]);

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpSession);

			protocol = httpSession.getSessionProtocol();
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> streamSessions = httpStreamerSessionsByStreamName[protocol].get(streamName);
					if (streamSessions != null)
					{
						streamSessions.remove(httpSession);
						if (streamSessions.size() <= 0)
							httpStreamerSessionsByStreamName[protocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(955 / 138, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with the sessions; callers get a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishersCopy = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			publishersCopy.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 470 / 87) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return publishersCopy;
	}
	
	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(57 + 19, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(-14 + 42, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 47 * 11) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string and rebuilds liveStreamPacketizers from it: split on a fixed
	 * delimiter, trim, drop empty names. A name the vhost's packetizer list does not define is
	 * logged as a warning but still added, and null clears the list. The transcoder, HTTP streamer
	 * and DVR recorder list setters use the same scheme.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] packetizerList = null;
		if (liveStreamPacketizerList != null)
			packetizerList = liveStreamPacketizerList.replace("", "").replace("", "").split(FileChunk.equals(31 * 47, ""));

		IVHost vhost = getVHost();
		LiveStreamPacketizerList vlst = null;
		if (vhost != null)
			vlst = vhost.getLiveStreamPacketizerList();

		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();

			if (packetizerList != null)
			{
				for (int i = 0; i < packetizerList.length; i++)
				{
					String packetizerName = packetizerList[i].trim();
					if (packetizerName.length() > 0)
					{
						if (vlst != null && !vlst.containsLiveStreamPacketizerDef(packetizerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 53 * 23)+getApplication().getName()+""+getName()+FileChunk.equals(6 + 116, "")+packetizerName);
						}
						liveStreamPacketizers.add(packetizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] transcoderList = null;
		if (liveStreamTranscoderList != null)
			transcoderList = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.copyValueOf("", 43 * 15));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList vlst = null;
		if (vhost != null)
			vlst = vhost.getLiveStreamTranscoderList();

		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();

			if (transcoderList != null)
			{
				for (int i = 0; i < transcoderList.length; i++)
				{
					String transcoderName = transcoderList[i].trim();
					if (transcoderName.length() > 0)
					{
						if (vlst != null && !vlst.containsLiveStreamTranscoderDef(transcoderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(11 * 27, "")+getApplication().getName()+""+getName()+FileChunk.equals(57 - 19, "")+transcoderName);
						}
						liveStreamTranscoders.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList() 
	{
		return this.httpStreamerList;
	}

	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] streamerList = null;
		if (httpStreamerList != null)
			streamerList = httpStreamerList.replace("", "").replace("", "").split(FileChunk.equals(8 - -45, ""));

		IVHost vhost = getVHost();
		HTTPStreamerList vhs = null;
		if (vhost != null)
			vhs = vhost.getHTTPStreamerList();

		synchronized (httpStreamers)
		{
			httpStreamers.clear();

			if (streamerList != null)
			{
				for (int i = 0; i < streamerList.length; i++)
				{
					String httpStreamerName = streamerList[i].trim();
					if (httpStreamerName.length() > 0)
					{
						if (vhs != null && !vhs.containsHTTPStreamerDef(httpStreamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 42 - -64)+getApplication().getName()+""+getName()+Base64.copyValueOf("", 17 * 37)+httpStreamerName);
						}
						httpStreamers.add(httpStreamerName);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed names from the last setHTTPStreamerList
	 * call.
	 */
	public boolean containsHTTPStreamer(String streamerName)
	{
		boolean result = false;
		synchronized (httpStreamers)
		{
			result = httpStreamers.contains(streamerName);
		}
		return result;
	}
	
	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		boolean result = false;
		synchronized (liveStreamPacketizers)
		{
			result = liveStreamPacketizers.contains(packetizerName);
		}
		return result;
	}

	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		boolean result = false;
		synchronized (dvrRecorders)
		{
			result = dvrRecorders.contains(dvrRecorderName);
		}
		return result;
	}

	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		boolean result = false;
		synchronized (liveStreamTranscoders)
		{
			result = liveStreamTranscoders.contains(transcoderName);
		}
		return result;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for name, building it on demand when create is true. Building
	 * needs a vhost, its HTTP streamer list, a definition for name and a context class name; any
	 * missing one logs a warning and returns null without caching, so a later call tries again.
	 * The class is loaded by name, built with its no-argument constructor and given init(this,
	 * item), all under the cache's monitor, so two threads cannot build the same context twice.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		IHTTPStreamerApplicationContext appContext = null;
		synchronized (httpStreamerAppContexts)
		{
			appContext = httpStreamerAppContexts.get(name);
			if (appContext == null && create)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 64 + 7));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 56 + 106));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(name);
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 894 / 146) + name);
						}
						else
						{
							String className = httpStreamerItem.getApplicationContextClass();
							if (className == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(111 - 107, "") + name);
							}
							else
							{
								try
								{
									Class c = Class.forName(className);
									if (c != null)
									{
										appContext = (IHTTPStreamerApplicationContext) c.newInstance();
										appContext.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(20 - 3, "") + name + Base64.copyValueOf("", 11 * 11));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(-49 - 39, "") + name + Base64.copyValueOf("", 274 / 51) + e.toString());
								}

								if (appContext != null)
									httpStreamerAppContexts.put(name, appContext);
							}
						}
					}
				}
			}
		}
		return appContext;
	}

	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingPortRanges == null)
			rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * No configured ranges means no port is accepted; a single range is checked directly, and
	 * several are checked until the first match.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingPortRanges == null)
			return false;

		if (rtpIncomingPortRanges.size() == 1)
			return rtpIncomingPortRanges.get(0).isValid(port);

		boolean isValid = false;
		for (DatagramPortRange portRange : rtpIncomingPortRanges)
		{
			if (portRange.isValid(port))
			{
				isValid = true;
				break;
			}
		}

		return isValid;
	}

	/**
	 * Resolves fileName against the stream storage path, which may be created on the way, and
	 * reads it through Server.readXMLConfig.
	 */
	public String readAppInstConfig(String fileName)
	{
		return Server.readXMLConfig(getStreamStoragePath()+""+fileName);
	}

	public boolean writeAppInstConfig(String fileName, String xml)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+fileName, xml);
	}

	/**
	 * Default control answer: every live stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are not transcoded again.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return (!stream.isTranscodeResult());
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default alternate prefix.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, FileChunk.equals(31 * 33, ""));
	}

	/**
	 * Collects the source names to reset. When the content type for altDelim is 2, the first
	 * segment of the parsed media list supplies the names of renditions of type 9 that are not
	 * audio-only, without duplicates, and those are registered in streamMap as a name group called
	 * streamName; otherwise the single name altDelim + streamName is used. Each name with a media
	 * caster is force-reset, and the result is always true, with problems only logged.
	 */
	public boolean resetMediaCasterStream(String streamName, String altDelim)
	{
		IApplicationInstance appInstance = (IApplicationInstance) this;
		boolean result = true;
		try
		{
			List<String> sourceStreamNames = new ArrayList<String>();

			int streamType = appInstance.getMediaReaderContentType(altDelim);
			if (streamType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, altDelim, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(57 * 45, "") + appInstance.getContextStr() + FileChunk.equals(33 * 63, ""));
					}
					else
					{
						MediaListSegment mds = mediaList.getFirstSegment();
						if (mds == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(107 - 56, "") + appInstance.getContextStr() + Base64.copyValueOf("", -21 + 24));
						}
						else
						{
							List<MediaListRendition> renditions = mds.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(629 / 103, "") + appInstance.getContextStr() + FileChunk.equals(125 - 83, ""));
							}
							else
							{
								MediaStreamMapGroup msg = new MediaStreamMapGroup();
								msg.setName(streamName);
								msg.setMediaList(mediaList);
								for (MediaListRendition mlr : renditions)
								{
									String name = mlr.getName();
									// e.g. renditions a (type 9), a (type 9) and b (type 9,
									// audio-only) yield only a.
									if (mlr.getType() == 9 && !mlr.isWowzaAudioOnly() && !sourceStreamNames.contains(name))
									{
										sourceStreamNames.add(name);
										msg.add(name);
									}
								}
								streamMap.addNameGroup(msg);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 61 * 59) + appInstance.getContextStr() + FileChunk.equals(-49 - 23, "") + e.toString());
				}
			}
			else
			{
				sourceStreamNames.add(altDelim + "" + streamName);
			}

			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			for (String sourceStreamName : sourceStreamNames)
			{
				MediaCasterStreamItem msi = msm.getMediaCaster(sourceStreamName);
				if (msi != null)
				{
					IMediaCaster mediaCaster = msi.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.copyValueOf("", 40 - -28) + appInstance.getContextStr() + Base64.copyValueOf("", 13 * 21) + sourceStreamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.equals(13 * 55, "") + appInstance.getContextStr() + FileChunk.equals(52 + 104, "") + sourceStreamName);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 796 / 159) + appInstance.getContextStr() + FileChunk.equals(54 - 6, "") + e.toString());
		}
		return result;
	}

	/**
	 * Splits streamName into a name and a muxer with ModuleUtils.decodeStreamExtension, starting
	 * from a fixed default muxer, and then calls the three-argument overload with the muxer as its
	 * second argument and altDelim as its third.
	 */
	public boolean startMediaCasterStream(String streamName, String altDelim)
	{
		String muxer = Base64.copyValueOf("", 15 * 33);

		String[] parts = ModuleUtils.decodeStreamExtension(streamName, muxer);
		streamName = parts[0];
		muxer = parts[1];

		boolean stripMuxer = false;

		if (streamName.indexOf(Base64.copyValueOf("", 981 / 220)) >= 0)
			stripMuxer = true;

		int delimIndex = streamName.indexOf("");
		if (!stripMuxer && delimIndex >= 0)
		{
			streamName.substring(delimIndex+1);

			streamName = streamName.substring(0, delimIndex);

		}

		return startMediaCasterStream(streamName, muxer, altDelim);
	}

	/**
	 * Builds the source name list the same way as resetMediaCasterStream, then requires the
	 * vhost's media caster list to define httpStreamerName; without it a warning is logged and
	 * false is returned. Each source is started through the stream manager, and any start that
	 * fails sets the result to false while the remaining sources are still tried.
	 */
	public boolean startMediaCasterStream(String streamName, String altDelim, String httpStreamerName)
	{
		boolean result = false;
		IApplicationInstance appInstance = (IApplicationInstance) this;
		try
		{
			List<String> sourceStreamNames = new ArrayList<String>();

			int streamType = appInstance.getMediaReaderContentType(altDelim);
			if (streamType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, altDelim, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 7 * 13) + appInstance.getContextStr() + FileChunk.equals(26 + 91, ""));
					}
					else
					{
						MediaListSegment mds = mediaList.getFirstSegment();
						if (mds == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 92 - 63) + appInstance.getContextStr() + FileChunk.equals(39 * 13, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mds.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 36 - 11) + appInstance.getContextStr() + FileChunk.equals(10 - -62, ""));
							}
							else
							{
								MediaStreamMapGroup msg = new MediaStreamMapGroup();
								msg.setName(streamName);
								msg.setMediaList(mediaList);
								for (MediaListRendition mlr : renditions)
								{
									if (mlr.getType() == 9 && !mlr.isWowzaAudioOnly())
									{
										String name = mlr.getName();
										if (!sourceStreamNames.contains(name))
										{
											sourceStreamNames.add(name);
											msg.add(name);
										}
									}
								}
								streamMap.addNameGroup(msg);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(30 + 115, "") + appInstance.getContextStr() + FileChunk.equals(23 + 115, "") + e.toString());
				}
			}
			else
			{
				sourceStreamNames.add(altDelim + "" + streamName);
			}

			MediaCasterStreamMap msm = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = msm.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(httpStreamerName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 119 + 107) + appInstance.getContextStr() + FileChunk.equals(2 + 113, "") + httpStreamerName);
			}
			else
			{
				result = true;
				try
				{
					for (String sourceStreamName : sourceStreamNames)
					{
						if (mediaCasterStreamManager.startStream(sourceStreamName, httpStreamerName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.equals(-41 - -10, "") + appInstance.getContextStr() + FileChunk.equals(47 - 40, "") + sourceStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.equals(25 - 41, "") + appInstance.getContextStr() + Base64.copyValueOf("", 53 * 23) + sourceStreamName);
							result = false;
						}
					}
				}
				catch (Exception e2)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", 946 / 137) + appInstance.getContextStr() + FileChunk.equals(17 * 29, "") + e2.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(37 * 39, "") + appInstance.getContextStr() + FileChunk.equals(731 / 208, "") + e.toString());
		}

		return result;
	}

	/**
	 * Success or failure of the stop is only logged; nothing is returned.
	 */
	public void stopMediaCasterStream(String streamName)
	{

		try
		{
			MediaCasterStreamMap msm = getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = msm.getStreamManager();
			if (mediaCasterStreamManager.stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.equals(21 - 54, "") + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 23 - 55) + streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(4 + 71, "") + e.toString());
		}
	}

	public String getContextStr()
	{
		return this.application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streamMap.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Stamps the current time under the write lock; getLastTouchTime reads it under the read lock
	 * and returns -1 before the first touch.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(17 - 19, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long time = 0;
		clientsLock.readLock().lock();
		try
		{
			time = lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.equals(61 * 63, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return time;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int touchTimeout)
	{
		this.touchTimeout = touchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default resolution used while this instance is its own alias provider: the play alias file
	 * is read through MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Providers that implement IMediaStreamNameAliasProvider2 also receive the client; others get
	 * the two-argument call. The overloads below do the same for HTTP, RTP, packetizer and media
	 * caster contexts.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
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
	 * Forwards connection counter events to the per-type simple counters;
	 * connectionHolder.getConnectionType() must be 0 to 7 or the array index throws.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{

		private ApplicationInstance applicationInstance = null;

		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date bandwidthCheckTime, long bytesDownloaded)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, bandwidthCheckTime, bytesDownloaded);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date bandwidthCheckTime, long bytesDownloaded)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, bandwidthCheckTime, bytesDownloaded);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean accepted, Date bandwidthCheckTime, long bytesDownloaded)
		{
		    connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, bandwidthCheckTime, bytesDownloaded);
		}

	}

	/**
	 * Installed on connectionCounter by the constructor. validateConnection XORs the key in place
	 * with the bytes of a BigInteger from MediaStreamBase.sinfo, starting at offset 3 and wrapping
	 * modulo its length, then hands it to the owning Application's connection validator, so the
	 * caller's array is changed.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance applicationInstance = null;

		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionKey)
		{
			byte[] xorda = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(9 + 20, ""))).toByteArray();
			for (int i = 0; i < connectionKey.length; i++) {
				// e.g. with a 5-byte mask, i = 4 uses index (4 + 3) % 5 = 2.
				connectionKey[i] = (byte) (connectionKey[i] ^ xorda[(i + 3) % xorda.length]);
			}
			// The cast requires the instance's application to be an Application.
			return ((Application) applicationInstance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, connectionKey);
		}

	}

	/**
	 * Applies the same in-place XOR at offset 3 to the license key, with its own mask from
	 * MediaStreamBase.sinfo, then delegates to the Application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator {

		private ApplicationInstance applicationInstance = null;
		
		public LicenseValidator(ApplicationInstance applicationInstance) 
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseKey) {
			byte[] xorda = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.equals(53 - 15, ""))).toByteArray();
			for (int i = 0; i < licenseKey.length; i++) {
				licenseKey[i] = (byte) (licenseKey[i] ^ xorda[(i + 3) % xorda.length]);
			}
			return ((Application) applicationInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseKey);
		}

	}

	/////////////////////////////////////////////////////////////////////////
	//
	//  DVR related.
	//
	/////////////////////////////////////////////////////////////////////////

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}


	/**
	 * Default DVR control answer: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamType, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Parsed the same way as setLiveStreamPacketizerList, checked against the vhost's DVR recorder
	 * definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		String[] recorderList = null;
		if (dvrRecorderList != null)
			recorderList = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.equals(61 * 3, ""));

		IVHost vhost = getVHost();
		DvrRecorderList vlst = null;
		if (vhost != null)
			vlst = vhost.getDvrRecorderList();

		synchronized (dvrRecorders)
		{
			dvrRecorders.clear();

			if (recorderList != null)
			{
				for (int i = 0; i < recorderList.length; i++)
				{
					String recorderName = recorderList[i].trim();
					if (recorderName.length() > 0)
					{
						if (vlst != null && !vlst.containsDvrRecorderDef(recorderName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 4 + 76)+getApplication().getName()+""+getName()+Base64.copyValueOf("", 21 - -45)+recorderName);
						}
						dvrRecorders.add(recorderName);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> clone = null;
		synchronized (dvrRecorderListeners)
		{
			clone = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : clone)
			listener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> clone = null;
		synchronized (dvrRecorderListeners)
		{
			clone = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : clone)
			listener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> clone = null;
		synchronized (dvrRecorderListeners)
		{
			clone = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : clone)
			listener.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Receives the DVR stream managers that the packetizer notify methods divert away from
	 * packetizer listeners.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> clone = null;
		synchronized (dvrStreamManagerListeners)
		{
			clone = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : clone)
			listener.onDvrStreamManagerCreate(dvrStreamManager);
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> clone = null;
		synchronized (dvrStreamManagerListeners)
		{
			clone = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : clone)
			listener.onDvrStreamManagerInit(dvrStreamManager);
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> clone = null;
		synchronized (dvrStreamManagerListeners)
		{
			clone = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : clone)
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
	}

	/**
	 * The media caster methods here treat a returned value of 2 as a media list.
	 */
	public int getMediaReaderContentType(String altName)
	{
		return application.getVHost().getMediaReaderContentType(altName);
	}
	
	/**
	 * Types 0 to 19 return their counter, 20 and above return null, and a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseCounterType) {
		LicenseCounter lc = null;
		if (licenseCounterType < licenseCounters.length) {			
			lc = licenseCounters[licenseCounterType];
		}
		return lc;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;		
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
	{
		this.mediacasterRTPRTSPTransportMode = mediacasterRTPRTSPTransportMode;
	}
	
	/**
	 * Allocates eleven flags, all false, and fills them from current clients and sessions.
	 */
	public boolean[] getProtocolUsage() {
		boolean[] protocolUsage = new boolean[11];
	
		getProtocolUsage(protocolUsage);
		
		return protocolUsage;
	}
	
	/**
	 * Sets flags in protocols, which needs at least 11 entries, and never clears any, so one array
	 * can gather usage over several calls. For clients of protocol type 1, index 2 is set if SSL,
	 * else 4 if encrypted, else 0; type 3 uses 3, 5 and 1 the same way; other types set nothing.
	 * Index 6 marks any RTP session, and 8, 7, 9 and 10 mark HTTP protocols 0, 1, 2 and 3.
	 */
	public void getProtocolUsage(boolean[] protocols) {

		// Errors while reading clients are dropped without logging, and the session checks below
		// still run.
		try {
			List<IClient> clients = this.getClients();
			for(IClient client:clients) {
				if(client == null)
					continue;
				
				int protocolType = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSecure = client.isSSL();
				if(protocolType == 1) {
					if(isSecure) {
						protocols[2] = true;
					} else {
						if(isEncrypted) {
							protocols[4] = true;
						} else {
							protocols[0] = true;
						}
					}
				} else if(protocolType == 3) {
					if(isSecure) {
						protocols[3] = true;
					} else {
						if(isEncrypted) {
							protocols[5] = true;
						} else {
							protocols[1] = true;
						}
					}
				}					
			}						
		}
		catch(Exception e)
		{
		}
		
		
		// Session lists are checked under the read lock; a failure there, including a protocols
		// array that is too short, is logged.
		try {
			clientsLock.readLock().lock();
			try
			{
				if(rtpSessions.size() > 0)
					protocols[6] = true;

				if(httpStreamerSessionsByProtocol[0].size() > 0)
					protocols[8] = true;

				if(httpStreamerSessionsByProtocol[1].size() > 0)
					protocols[7] = true;

				if(httpStreamerSessionsByProtocol[2].size() > 0)
					protocols[9] = true;
				
				if(httpStreamerSessionsByProtocol[3].size() > 0)
					protocols[10] = true;			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 53 * 61)+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}

	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

}

/*
 * Runs one virtual host. init reads its config folder and starts its thread pools, idle workers,
 * RTP context and a one-second watchdog, and startHostPorts then binds each host port to a MINA
 * acceptor. Applications are created on demand for folders under the home path and kept in a map
 * guarded by a read/write lock. Clients are kept in a map guarded by its own monitor. doWatchdog
 * sums the applications' I/O counters into the host's own counters and times out idle clients.
 * shutdown undoes all of this in order: ports, then applications, clients, watchdog, idle workers,
 * RTP and pools.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

/**
 * A virtual host: its config (VHost.xml and the definition files beside it), its host ports (MINA acceptors with
 * ServerHandler), its applications (one folder each under its home), its clients and sessions, thread pools, idle
 * workers and watchdog, and the streams it starts with.
 */
public class VHost implements IVHost
{
	public static final String CONFIG_FILE = "VHost.xml";

	private String name = null;
	/**
	 * Once set through setLocation or init, this path always ends with a separator, so application
	 * folder names can be appended to it directly.
	 */
	private String homePath = null;
	private String configPath = null;
	private long connectionLimit = 0;
	private WMSProperties properties = new WMSProperties();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Becomes true only at the end of init, after everything has started, and becomes false as the
	 * first step of shutdown.
	 */
	private boolean running = false;

	/**
	 * Reads and writes of this map go through applicationLock. Only getApplication puts entries
	 * into it, and always as Application objects, which is why doWatchdog and shutdownApplication
	 * can cast them.
	 */
	private Map<String, IApplication> applications = new HashMap<String, IApplication>();
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	/**
	 * Guarded by its own monitor. Callers copy it before notifying so that listener callbacks run
	 * without holding that monitor.
	 */
	private List<IApplicationNotify> applicationListeners = new ArrayList<IApplicationNotify>();
	private int applicationTimeout = 60000;

	/**
	 * Guarded by synchronized(clients). Only getClient adds entries, always as Client objects, so
	 * the casts to Client elsewhere hold.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	/**
	 * Starts at 0, so getNextNetConnectionId returns 1 first.
	 */
	private AtomicInteger netConnectionIds = new AtomicInteger(0);
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Five slots filled by the constructor, indexed 0 to 4 by getConnectionCounter(int).
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[5];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight slots filled by the constructor. doWatchdog overwrites them each pass with per-index
	 * sums over all applications.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private IConnectionValidator connectionValidator = null;
	private ILicenseValidator licenseValidator = null;

	private List<HostPort> hostPortsList = new ArrayList<HostPort>();
	private HostPort adminInterfaceHostPort = null;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	/**
	 * Holds only acceptors whose bind succeeded, in bind order. shutdown drains it entry by entry.
	 */
	private Map<HostPort, SocketAcceptor> acceptors = new LinkedHashMap<HostPort, SocketAcceptor>();
	private List<IAcceptorNotify> acceptorListeners = new ArrayList<IAcceptorNotify>();

	/**
	 * These four pools are null until init creates them. startAcceptor needs the transport and
	 * handler pools, so host ports can only be bound after init.
	 */
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private ThreadPool ioScheduler = null;
	private ThreadPool threadPool = null;
	private IdleWorkers idleWorkers = new IdleWorkers();
	private List<IIdleWorkerNotify> idleWorkerListeners = new ArrayList<IIdleWorkerNotify>();
	private VHostWatchdog watchDogThread = null;

	private StreamList streamTypes = new StreamList();
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * When false, startStartupStreams returns at once.
	 */
	private boolean startStartupStreams = true;
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	/**
	 * Created on first call to getMediaCasterConnection.
	 */
	private MediaCasterConnection mediaCasterConnection = null;
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private DvrStoreList dvrStoreList = new DvrStoreList();
	private AuthenticationList authenticationList = new AuthenticationList();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private HTTPStreamerContext httpStreamerContext = null;
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private Map<String, Map<String, String>> mp3TagMap = new HashMap<String, Map<String, String>>();
	/**
	 * Created and initialised on first call to getRTPContext. init always makes that call, so it
	 * is non-null after init.
	 */
	private RTPContext rtpContext = null;
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private Properties dynamicLogProperties = null;
	/**
	 * Class name read by getOutputStream; null or empty selects the default stream.
	 */
	private String byteArrayOutputStreamBaseClassPath = null;

	/**
	 * Defaults, kept until their setters are called. The pool sizes and idle worker settings are
	 * read only in init, so later changes do not resize running pools or workers.
	 */
	private int netConnectionProcessorCount = 2;
	private int netConnectionIdleFrequency = 250;
	private int keepAliveTimeout = 2000;
	private int coreHandlerPoolSize = 4;
	private int coreTransportPoolSize = 4;
	private int fileIOPoolSize = 4;
	private int idleCheckFrequency = 100;
	private int idleWorkerCount = 2;
	private int idleMinimumWaitTime = 5;
	/**
	 * Compared in doWatchdog against the difference of System.currentTimeMillis values, so it is
	 * in milliseconds. A value of 0 or less turns off the client timeout.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 75;
	private int pingTimeout = 12000;
	private int validationFrequency = 20000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512000;
	private int maximumSetBufferTime = 60000;

	/**
	 * Fills both counter arrays so their getters never return null, and creates the HTTP streamer
	 * context, which doWatchdog calls every pass.
	 */
	public VHost(String name)
	{
		this.name = name;
		for (int i = 0; i < connectionCounters.length; i++)
			connectionCounters[i] = new ConnectionCounterSimple();
		for (int i = 0; i < ioPerformanceCounters.length; i++)
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		httpStreamerContext = new HTTPStreamerContext(this);
	}

	/**
	 * Sets where the virtual host lives before it starts: its home (its applications are the folders in it), its config folder and connection limit.
	 */
	public void setLocation(String homePath, String configPath, long connectionLimit)
	{
		// Normalised so that isApplicationFolder and getApplicationFolderNames can build paths as
		// homePath + name.
		this.homePath = withSeparator(homePath);
		this.configPath = configPath;
		this.connectionLimit = connectionLimit;
	}

	private static String withSeparator(String path)
	{
		if (path == null)
			return null;
		// Either separator counts as a trailing one. For example, on Unix "/srv/vh" becomes
		// "/srv/vh/", while "C:\vh/" is kept unchanged.
		return path.endsWith(File.separator) || path.endsWith("/") ? path : path + File.separator;
	}

	/**
	 * Loads the config of the virtual host from its config folder (the definition files that are there, then VHost.xml)
	 * and starts its pools, idle workers and watchdog; its host ports are bound by startHostPorts.
	 */
	public void init(String configPath)
	{
		// A non-null argument replaces the folder given to setLocation. With no home path yet, the
		// config folder also serves as the home.
		if (configPath != null)
			this.configPath = configPath;
		if (homePath == null)
			homePath = withSeparator(this.configPath);

		String dir = withSeparator(this.configPath);
		// Each definition file is optional and is loaded only if present. They are all loaded
		// before VHost.xml.
		if (exists(dir, "StreamTypes.xml"))
			StreamUtils.loadConfigFile(streamTypes, dir + "StreamTypes.xml");
		if (exists(dir, "MediaReaders.xml"))
			MediaReaderUtils.loadConfigFile(mediaReaders, dir + "MediaReaders.xml");
		if (exists(dir, "MediaWriters.xml"))
			MediaWriterUtils.loadConfigFile(mediaWriters, dir + "MediaWriters.xml");
		if (exists(dir, "MediaCasters.xml"))
			MediaCasterUtils.loadConfigFile(this, dir + "MediaCasters.xml");
		if (exists(dir, "LiveStreamPacketizers.xml"))
			LiveStreamPacketizerUtils.loadConfigFile(this, dir + "LiveStreamPacketizers.xml");
		if (exists(dir, "LiveStreamTranscoders.xml"))
			LiveStreamTranscoderUtils.loadConfigFile(this, dir + "LiveStreamTranscoders.xml");
		if (exists(dir, "HTTPStreamers.xml"))
			HTTPStreamerUtils.loadConfigFile(this, dir + "HTTPStreamers.xml");
		// getRTPContext creates and initialises the RTP context on first use, so RTP.xml is loaded
		// into an already initialised context.
		if (exists(dir, "RTP.xml"))
			RTPUtils.loadConfigFile(getRTPContext(), dir + "RTP.xml");
		if (exists(dir, "MP3Tags.xml"))
			VHostUtils.loadMP3TagMap(mp3TagMap, dir + "MP3Tags.xml");
		if (exists(dir, "StartupStreams.xml"))
			VHostUtils.loadStartupStreams(this, dir + "StartupStreams.xml");
		// VHost.xml is always loaded and loaded last, so the pool sizes and idle settings it sets
		// are in place before the pools and workers below are built from those fields.
		VHostUtils.loadConfigFile(this, dir + CONFIG_FILE);

		// The worker pool is sized from coreHandlerPoolSize, like the handler pool.
		handlerThreadPool = new ThreadPool(this, name + "-handler", coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(this, name + "-transport", coreTransportPoolSize);
		ioScheduler = new ThreadPool(this, name + "-fileio", fileIOPoolSize);
		threadPool = new ThreadPool(this, name + "-worker", coreHandlerPoolSize);
		udpTransportManager.init(this);
		// Ensures the RTP context exists even when there is no RTP.xml. doWatchdog and shutdown
		// only touch it when it is non-null.
		getRTPContext();

		// The workers receive a snapshot of the idle worker listeners taken now. Listeners added
		// after init are not in the list passed to start.
		idleWorkers.start(idleWorkerCount, idleCheckFrequency, idleMinimumWaitTime, getIdleWorkerListeners());
		watchDogThread = new VHostWatchdog(this, 1000);
		watchDogThread.setName(name + "-watchdog");
		// As a daemon, the watchdog thread does not keep the JVM alive on its own.
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		running = true;
		WMSLoggerFactory.getLogger(VHost.class).info("VHost.init[" + name + "]: home " + homePath + ", config " + this.configPath + ", host ports " + hostPortsList.size());
	}

	private static boolean exists(String dir, String fileName)
	{
		// Only tests whether the path exists; a folder with the same name also counts as present.
		return new File(dir + fileName).exists();
	}

	private List<IIdleWorkerNotify> getIdleWorkerListeners()
	{
		synchronized(idleWorkerListeners)
		{
			// Copies the list under its monitor so callers can iterate and notify without holding
			// the lock while listeners add or remove themselves.
			return new ArrayList<IIdleWorkerNotify>(idleWorkerListeners);
		}
	}

	private List<IAcceptorNotify> getAcceptorListeners()
	{
		synchronized(acceptorListeners)
		{
			return new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
	}

	/**
	 * Binds a host port: a MINA acceptor with the server's codec (and SSL where configured) and ServerHandler.
	 */
	private void startAcceptor(HostPort hostPort)
	{
		// A null host port or a negative port is skipped and never bound.
		if (hostPort == null || hostPort.getPort() < 0)
			return;
		try
		{
			IServer server = Server.getInstance();
			// A processor count of 0 or less falls back to the number of CPUs, never below 1. For
			// example, 0 on an 8-core machine gives 8.
			int processorCount = hostPort.getProcessorCount() > 0 ? hostPort.getProcessorCount() : Math.max(1, Runtime.getRuntime().availableProcessors());
			// Uses the transport pool, so this only works after init has created the pools.
			SocketAcceptor acceptor = new SocketAcceptor(processorCount, transportThreadPool.getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With MANUAL, MINA adds no thread pool of its own. Handler events are instead moved
			// onto the handler pool by ServerHandlerThreaded below.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.getConfiguation().configureSocketAcceptor(config);
			if (hostPort.isSSL())
			{
				// the SSL filter of MINA is not among the build's libraries
				WMSLoggerFactory.getLogger(VHost.class).error("VHost.startAcceptor[" + name + "]: SSL host ports are not available: " + hostPort.toString());
				return;
			}
			// Every bound connection decodes and encodes through the RTMP codec filter named
			// "codec".
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(name, hostPort.isSSL(), hostPort, server);
			IoHandlerAdapter handler = new ServerHandlerThreaded(serverHandler, handlerThreadPool.getExecutor());
			String address = hostPort.getAddressStr();
			// With no address the acceptor listens on the wildcard address at that port.
			InetSocketAddress socketAddress = address == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(address, hostPort.getPort());
			acceptor.bind(socketAddress, handler, config);
			// Recorded only after bind succeeds, so shutdown unbinds and reports only acceptors
			// that actually bound.
			synchronized(acceptors)
			{
				acceptors.put(hostPort, acceptor);
			}
			// Only providers that implement IHTTPProvider2 are told of the bind; plain
			// IHTTPProvider instances are skipped.
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				if (httpProvider instanceof IHTTPProvider2)
					((IHTTPProvider2)httpProvider).onBind(this, hostPort);

			// Listeners receive the acceptor and handler under the keys "acceptor" and "handler".
			// The destroy notice in shutdown carries only "acceptor".
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("acceptor", acceptor);
			props.put("handler", handler);
			for (IAcceptorNotify listener : getAcceptorListeners())
				listener.onAcceptorCreate(hostPort, props);
			WMSLoggerFactory.getLogger(VHost.class).info("VHost.startAcceptor[" + name + "]: bound " + hostPort.toString());
		}
		catch (Exception e)
		{
			// Any failure while binding is only logged. The port stays unbound, absent from the
			// acceptors map, and the remaining host ports are still tried.
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.startAcceptor[" + name + "]: " + hostPort.toString() + ": " + e.toString());
		}
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isRunning()
	{
		return running;
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public long getConnectionLimit()
	{
		return connectionLimit;
	}

	/**
	 * Stops the virtual host: its host ports are unbound, its applications shut down, its clients end and its threads stop.
	 */
	public void shutdown()
	{
		// Cleared first, so isRunning reports false while the rest of the teardown proceeds.
		running = false;
		List<HostPort> boundPorts;
		synchronized(acceptors)
		{
			// Snapshot of the keys. Each acceptor is then removed under the lock on its own so
			// that unbinding and notifying happen outside it.
			boundPorts = new ArrayList<HostPort>(acceptors.keySet());
		}
		for (HostPort hostPort : boundPorts)
		{
			SocketAcceptor acceptor;
			synchronized(acceptors)
			{
				acceptor = acceptors.remove(hostPort);
			}
			try
			{
				acceptor.unbindAll();
				for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
					if (httpProvider instanceof IHTTPProvider2)
						((IHTTPProvider2)httpProvider).onUnbind(this, hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error("VHost.shutdown[" + name + "]: " + e.toString());
			}
			// The destroy notice is sent even when unbindAll or a provider's onUnbind threw.
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("acceptor", acceptor);
			for (IAcceptorNotify listener : getAcceptorListeners())
				listener.onAcceptorDestroy(hostPort, props);
		}

		// Applications are shut down after the ports are unbound, so no new connection can reach
		// them during their shutdown.
		for (String appName : getApplicationNames())
			shutdownApplication(appName);

		List<Integer> clientIds;
		synchronized(clients)
		{
			clientIds = new ArrayList<Integer>(clients.keySet());
		}
		// removeClient shuts each client down and releases its id back to the server's generator.
		for (Integer clientId : clientIds)
			removeClient(clientId.intValue());

		if (watchDogThread != null)
			watchDogThread.halt();
		idleWorkers.stop(getIdleWorkerListeners());
		if (rtpContext != null)
			rtpContext.shutdown();
		// Pools are shut down last, and entries left null because init never ran are skipped.
		ThreadPool[] pools = {handlerThreadPool, transportThreadPool, ioScheduler, threadPool};
		for (ThreadPool pool : pools)
		{
			if (pool != null)
				pool.shutdown();
		}
		WMSLoggerFactory.getLogger(VHost.class).info("VHost.shutdown[" + name + "]");
	}

	/**
	 * Watchdog pass (VHostWatchdog, every second): idle applications shut down their instances, idle clients time out.
	 */
	public void doWatchdog()
	{
		List<IApplication> apps;
		// Only the copy is taken under the read lock. The application watchdogs then run without
		// the lock, which shutdownApplication needs as a write lock.
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList<IApplication>(applications.values());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		// New totals are built every pass and installed with doSet, so the host's counters show
		// this pass's sum over the loaded applications, not a running total.
		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		for (int i = 0; i < totals.length; i++)
			totals[i] = new IOPerformanceCounter();
		for (IApplication app : apps)
		{
			((Application)app).doWatchdog();
			total.add(((Application)app).updateIOPerformance());
			// Per-index totals are built the same way for each of the eight indexes.
			for (int i = 0; i < totals.length; i++)
				totals[i].add(((Application)app).updateIOPerformance(i));
		}
		ioPerformanceCounter.doSet(total);
		for (int i = 0; i < totals.length; i++)
			ioPerformanceCounters[i].doSet(totals[i]);

		long now = System.currentTimeMillis();
		List<IClient> clientList;
		synchronized(clients)
		{
			clientList = new ArrayList<IClient>(clients.values());
		}
		for (IClient client : clientList)
		{
			// A last touch time of 0 is skipped. For example, with clientTimeout 90000, a client
			// last touched at t is removed at t+90001 but kept at t+90000.
			if (clientTimeout > 0 && ((Client)client).getLastTouchTime() > 0 && now - ((Client)client).getLastTouchTime() > clientTimeout)
			{
				WMSLoggerFactory.getLogger(VHost.class).info("VHost.doWatchdog[" + name + "]: client timed out: " + client.getClientId());
				// removeClient also shuts the client down and releases its id.
				removeClient(client.getClientId());
			}
		}

		httpStreamerContext.doWatchdog();
		if (rtpContext != null)
			rtpContext.doWatchdog();
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}

	/**
	 * A null name returns null. Otherwise the method returns the loaded application, creates one
	 * if a matching folder exists, or returns null.
	 */
	public IApplication getApplication(String applicationName)
	{
		if (applicationName == null)
			return null;
		IApplication application = null;
		boolean created = false;
		// Uses the write lock rather than the read lock because the lookup may insert. This makes
		// check-and-create atomic, so two callers never create the same application twice.
		applicationLock.writeLock().lock();
		try
		{
			application = applications.get(applicationName);
			if (application == null && isApplicationFolder(applicationName))
			{
				application = new Application(applicationName, this);
				applications.put(applicationName, application);
				created = true;
			}
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		// Logging setup and the create notices run after the lock is released, and only for the
		// call that actually created the application.
		if (created)
		{
			WMSLoggerFactory.initContextLogging(application);
			List<IApplicationNotify> listeners;
			synchronized(applicationListeners)
			{
				listeners = new ArrayList<IApplicationNotify>(applicationListeners);
			}
			for (IApplicationNotify listener : listeners)
				listener.onApplicationCreate(application);
		}
		return application;
	}

	private boolean isApplicationFolder(String applicationName)
	{
		// The name must be a single folder directly under the home path. For example, "live"
		// passes if homePath + "live" is a directory, while "", "a/b", "a\b" and "..x" are
		// rejected.
		if (homePath == null || applicationName.length() == 0 || applicationName.indexOf("..") >= 0 || applicationName.indexOf('/') >= 0 || applicationName.indexOf('\\') >= 0)
			return false;
		return new File(homePath + applicationName).isDirectory();
	}

	public boolean isApplicationLoaded(String applicationName)
	{
		applicationLock.readLock().lock();
		try
		{
			return applications.containsKey(applicationName);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	public List<String> getApplicationNames()
	{
		applicationLock.readLock().lock();
		try
		{
			return new ArrayList<String>(applications.keySet());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	public List<String> getApplicationFolderNames()
	{
		List<String> names = new ArrayList<String>();
		// listFiles returns null when the home is missing or cannot be read, which gives an empty
		// list. The list contains every sub-folder, loaded or not, sorted alphabetically.
		File[] folders = homePath == null ? null : new File(homePath).listFiles();
		if (folders != null)
		{
			for (File folder : folders)
			{
				if (folder.isDirectory())
					names.add(folder.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public void startApplicationInstance(String applicationName, String appInstanceName)
	{
		// Goes through getApplication, so the application is created first if its folder exists.
		// Without a folder it only logs a warning.
		IApplication application = getApplication(applicationName);
		if (application != null)
			application.getAppInstance(appInstanceName);
		else
			WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startApplicationInstance[" + name + "]: no application: " + applicationName);
	}

	public void shutdownApplication(String applicationName)
	{
		IApplication application;
		applicationLock.writeLock().lock();
		try
		{
			// Removed under the write lock before shutting down, so a getApplication call made
			// after this point creates a fresh application.
			application = applications.remove(applicationName);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		if (application == null)
			return;
		((Application)application).shutdown(true);
		List<IApplicationNotify> listeners;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (IApplicationNotify listener : listeners)
			listener.onApplicationDestroy(application);
	}

	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * The client by id; with create, a new client with the next id of the server's generator.
	 */
	public IClient getClient(int clientId, boolean create)
	{
		// Lookup and creation happen under the same monitor, so concurrent callers cannot both
		// create a client in one step.
		synchronized(clients)
		{
			IClient client = clients.get(clientId);
			if (client == null && create)
			{
				// The new client's id comes from the server's generator, not from clientId. The
				// returned client's getClientId can therefore differ from the argument, and the
				// map key is that new id.
				client = new Client(this, Server.getInstance().getClientIdGenerator().getNextId());
				clients.put(client.getClientId(), client);
			}
			return client;
		}
	}

	public void removeClient(int clientId)
	{
		IClient client;
		synchronized(clients)
		{
			// Taken out of the map under the lock, while the client's shutdown runs outside it. A
			// second call for the same id finds nothing and does nothing.
			client = clients.remove(clientId);
		}
		if (client != null)
		{
			((Client)client).shutdown();
			// The id goes back to the generator only after the client has shut down.
			Server.getInstance().getClientIdGenerator().releaseId(clientId);
		}
	}

	public void killClient(int clientId)
	{
		IClient client = getClient(clientId);
		// Only sets the shutdown flag; the client stays in the map, and removeClient is not called
		// here.
		if (client != null)
			((Client)client).setShutdownClient(true);
	}

	public int getNextNetConnectionId()
	{
		// Thread-safe and strictly increasing: 1, 2, 3 and so on.
		return netConnectionIds.incrementAndGet();
	}

	public void addSession(IoSession session)
	{
		sessionMap.addSession(session);
	}

	public void removeSession(IoSession session)
	{
		sessionMap.removeSession(session);
	}

	public void notifySessionOpen(IoSession session, int protocol, Client client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// connectionType must be 0 to 4; other values throw ArrayIndexOutOfBoundsException.
		return connectionCounters[connectionType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		// index must be 0 to 7, matching the per-index totals that doWatchdog fills.
		return ioPerformanceCounters[index];
	}

	public List<HostPort> getHostPortsList()
	{
		// Returns the live list itself, not a copy. startHostPorts iterates over a copy of it.
		return hostPortsList;
	}

	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getIOScheduler()
	{
		return ioScheduler;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

	public IdleWorkers getIdleWorkers()
	{
		return idleWorkers;
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(idleWorkerListeners)
		{
			idleWorkerListeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(idleWorkerListeners)
		{
			idleWorkerListeners.remove(listener);
		}
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	/**
	 * Binds the host ports: after the listeners' onVHostInit, so that the acceptor listeners they add hear them.
	 */
	public void startHostPorts()
	{
		// Iterates over a copy so that the list can be changed while binding is in progress.
		for (HostPort hostPort : new ArrayList<HostPort>(hostPortsList))
			startAcceptor(hostPort);
	}

	/**
	 * Starts the streams of StartupStreams.xml: each through its application instance's media caster.
	 */
	public void startStartupStreams()
	{
		if (!startStartupStreams)
			return;
		List<StartupStream> streams;
		synchronized(startupStreams)
		{
			streams = new ArrayList<StartupStream>(startupStreams);
		}
		for (StartupStream startupStream : streams)
		{
			String appName = startupStream.getApplicationName();
			// With no slash the application's default instance name "" is used. For example,
			// "live/inst1" gives application "live" and instance "inst1", while "live" gives
			// "live" and "".
			String appInstName = "";
			int pos = appName == null ? -1 : appName.indexOf('/');
			if (pos >= 0)
			{
				appInstName = appName.substring(pos + 1);
				appName = appName.substring(0, pos);
			}
			// A null or unknown application name, or one without a folder, only logs a warning,
			// and the remaining streams are still started.
			IApplication application = getApplication(appName);
			if (application == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn("VHost.startStartupStreams[" + name + "]: no application: " + startupStream);
				continue;
			}
			application.getAppInstance(appInstName).startMediaCasterStream(startupStream.getStreamName(), startupStream.getMediaCasterType());
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	public int getMediaReaderContentType(String extension)
	{
		// The extension is lower-cased before lookup, so "MP4" finds the "mp4" definition. With no
		// definition the content type is 1.
		MediaReaderItem item = mediaReaders.getMediaReaderDef(extension == null ? null : extension.toLowerCase());
		return item == null ? 1 : item.getContentType();
	}

	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	public Map<String, Map<String, String>> getMp3TagMap()
	{
		return mp3TagMap;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterName);
		}
	}

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterName, httpStreamerAdapter);
		}
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	/**
	 * Synchronised on the host object, the same monitor getRTPContext uses, so each object is
	 * created only once even under concurrent first calls.
	 */
	public synchronized MediaCasterConnection getMediaCasterConnection()
	{
		if (mediaCasterConnection == null)
			mediaCasterConnection = new MediaCasterConnection(this);
		return mediaCasterConnection;
	}

	public synchronized RTPContext getRTPContext()
	{
		if (rtpContext == null)
		{
			rtpContext = new RTPContext(this);
			// init runs once, inside the synchronised block, before any caller can receive the
			// context.
			rtpContext.init();
		}
		return rtpContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * A new output stream for a response body: the class that the config names, else the default one.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		// The named class must have a public no-argument constructor and implement
		// IFasterByteArrayOutputStream. A new instance is made on every call.
		if (byteArrayOutputStreamBaseClassPath != null && byteArrayOutputStreamBaseClassPath.length() > 0)
		{
			try
			{
				return (IFasterByteArrayOutputStream)Class.forName(byteArrayOutputStreamBaseClassPath).newInstance();
			}
			catch (Exception e)
			{
				// A missing class, failed construction or wrong type is caught and logged, and the
				// default stream is returned instead.
				WMSLoggerFactory.getLogger(VHost.class).error("VHost.getOutputStream[" + name + "]: " + byteArrayOutputStreamBaseClassPath + ": " + e.toString());
			}
		}
		// The default stream starts with a 10240-byte buffer.
		return new FasterByteArrayOutputStream(10240);
	}

	public void updateLoggingDuration()
	{
		// Publishes the host's running time in seconds as the global log value "duration".
		WMSLoggerFactory.putGlobalLogValue("duration", new Double(getTimeRunningSeconds()));
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		// Read only by init when the handler and worker pools are built, so a change takes effect
		// only for a later init.
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		// The idle worker count, check frequency and minimum wait are handed to the idle workers
		// only in init.
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public void setClientTimeout(int clientTimeout)
	{
		// Read on every watchdog pass, so a change applies from the next pass. A value of 0 or
		// less stops client timeouts.
		this.clientTimeout = clientTimeout;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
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

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

}

/*
 * Runs the whole server from one object, normally the getInstance singleton. start loads the
 * config, notifies listeners and builds the handler and transport pools. It then starts the admin
 * agent, every virtual host, the command interface, the watchdog and a shutdown hook, and notifies
 * listeners again. stopServer undoes this once and releases the latch that waitForStop waits on.
 * Counters, trackers, port managers and GUIDs are kept here for the rest of the server to read;
 * doWatchdog refreshes the byte counters from the virtual hosts.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: loads Server.xml (ServerUtils) and its server listeners, the virtual hosts of VHosts.xml, and runs the
 * command interface, the admin agent (JMX), the server watchdog and the shutdown hook; it stops on stopServer().
 */
public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Set only by getInstance; the constructor is public, so other Server objects can still be
	 * made.
	 */
	private static Server instance = null;

	/**
	 * Usage counts of one licensed feature (current sessions, peak and total since the last read).
	 */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long total = 0;

		/**
		 * The counts since the last read {current, peak, total}; peak and total start again from the current count.
		 * The key is left as it is: no licence data is known here to check it against.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			// For example, current 3, peak 7 and total 20 returns {3, 7, 20} and leaves both peak
			// and total at 3.
			long[] counts = new long[] {current, peak, total};
			peak = current;
			total = current;
			return counts;
		}
	}

	/**
	 * Which codecs the sessions used since the last read, by protocol: [protocol][codec].
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Rows 0 to 7 and columns 0 to 15, all false at the start.
		 */
		private boolean[][] usage = new boolean[8][16];

		/**
		 * The usage since the last read; the key is left as it is (see LicenseSessionTracker).
		 */
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// The caller keeps the old array; the tracker carries on with a new all-false array of
			// the same shape.
			boolean[][] result = usage;
			usage = new boolean[result.length][result[0].length];
			return result;
		}
	}

	private WMSProperties properties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private VHostList vhostList = new VHostList();
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Counted down once at the end of stopServer.
	 */
	private CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * True from the end of start until stopServer has shut everything down.
	 */
	private boolean running = false;
	/**
	 * Set under the instance lock, so the body of stopServer runs at most once.
	 */
	private boolean stopping = false;

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexes outside 0 to 4 throw ArrayIndexOutOfBoundsException in getConnectionCounter.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[5];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Indexed 0 to 7; doWatchdog rebuilds their values from the virtual hosts.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Twenty slots, one per licence type from 0 to 19; licenseCounters below has the same range.
	 */
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	/**
	 * Four threads each by default. start reads both sizes once to build the pools, so the setters
	 * only take effect before start.
	 */
	private int coreHandlerPoolSize = 4;
	private int coreTransportPoolSize = 4;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();
	private String[] userAgents = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	/**
	 * Derived in the constructor from the server home path, so it stays the same whenever a server
	 * has the same home.
	 */
	private String serverGUID = null;
	/**
	 * A new random value for every Server object, like adminGUID.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	/**
	 * Construction time; updateLoggingDuration measures from it.
	 */
	private long startTime = System.currentTimeMillis();

	public Server()
	{
		for (int i = 0; i < connectionCounters.length; i++)
			connectionCounters[i] = new ConnectionCounterSimple();
		for (int i = 0; i < ioPerformanceCounters.length; i++)
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		for (int i = 0; i < licenseTrackers.length; i++)
			licenseTrackers[i] = new LicenseSessionTracker();
		for (int i = 0; i < licenseCounters.length; i++)
			licenseCounters[i] = new LicenseCounter(i);
		// Runs before start loads the config file into these properties.
		clientIdGenerator.init(properties);
		String home = Bootstrap.getServerHome(1);
		// nameUUIDFromBytes is deterministic. getBytes uses the platform charset, and a null home
		// is hashed as an empty string, so every server without a home gets one shared GUID.
		serverGUID = UUID.nameUUIDFromBytes((home == null ? "" : home).getBytes()).toString();
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create one instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Checks a licence key given at the console. Nothing here can verify a key (the licence data and its check are not
	 * part of this build), so every key is refused and no licence is loaded.
	 */
	public static boolean decodeSS(String key)
	{
		WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: the licence key can't be verified");
		return false;
	}

	/**
	 * Decodes a licence string with the licence number. Without licence data nothing can be decoded: the result is null.
	 */
	public static String fS(byte[] licenseNumber, String licenseString)
	{
		return null;
	}

	/**
	 * Reads the whole file into an array sized from File.length() and decodes it as UTF-8. Any
	 * error, a missing file for example, is logged and gives null.
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			File file = new File(path);
			byte[] data = new byte[(int)file.length()];
			InputStream in = new FileInputStream(file);
			try
			{
				int pos = 0;
				// read may return fewer bytes than asked for, so the loop repeats until the array
				// is full or the stream ends; if it ends early, the unread tail stays zero.
				while (pos < data.length)
				{
					int len = in.read(data, pos, data.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
			}
			finally
			{
				in.close();
			}
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * FileOutputStream truncates an existing file, so the XML replaces the whole content. Returns
	 * true on success; any error is logged and gives false.
	 */
	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			OutputStream out = new FileOutputStream(path);
			try
			{
				out.write(xml.getBytes("UTF-8"));
			}
			finally
			{
				// Closed in finally, so the file is released even when the write throws.
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	/**
	 * A copy taken under the lock, so callbacks run without holding it and may add listeners while
	 * they run.
	 */
	private List<IServerNotify> getServerListeners()
	{
		synchronized(serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	/**
	 * Starts the server with its config file (Server.xml) and the virtual hosts of VHosts.xml.
	 */
	public void start(String configFile)
	{
		WMSLoggerFactory.getLogger(Server.class).info("Server.start: " + ReleaseInfo.getVersion() + ", config " + configFile);
		// Everything after this step reads server state that the config load may have set, such as
		// listeners, pool sizes and the command interface port.
		ServerUtils.loadConfigFile(this, configFile);
		udpPortSharingManager.init(this);
		// Each listener gets onServerCreate and, if it is an IServerNotify2, onServerConfigLoaded
		// straight after, before the next listener is called.
		for (IServerNotify listener : getServerListeners())
		{
			listener.onServerCreate(this);
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		// The pools are built here from the current sizes; later changes to the sizes don't resize
		// them.
		handlerThreadPool = new ThreadPool(null, "server-handler", coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "server-transport", coreTransportPoolSize);
		// Registered before any virtual host is set up below.
		VHostSingleton.setServer(this);
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		vhostList.loadConfig();
		// Virtual hosts start in the order getVHostNames returns them, each through startVHost.
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		// The command interface runs on the handler pool, so it has to start after the pools
		// exist.
		startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// A daemon thread, so it never keeps the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();
		// The hook thread is kept so that stopServer can tell when it is running on that thread.
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// running turns true only after every part above has started; onServerInit follows.
		running = true;

		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server.start: running, virtual hosts " + VHostSingleton.getVHostNames());
	}

	private void startCommandInterface()
	{
		// A missing host-port or a negative port leaves the command interface off.
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() < 0)
		{
			WMSLoggerFactory.getLogger(Server.class).info("Server.startCommandInterface: no command interface port configured");
			return;
		}
		try
		{
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With MANUAL, MINA adds no executor filter of its own; the single I/O processor
			// created below runs on the handler pool.
			config.setThreadModel(ThreadModel.MANUAL);
			config.setReuseAddress(true);
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
			commandInterfaceAcceptor = new SocketAcceptor(1, handlerThreadPool.getExecutor());
			String address = commandInterfaceHostPort.getAddressStr();
			// A null address binds every local address on that port.
			InetSocketAddress socketAddress = address == null ? new InetSocketAddress(commandInterfaceHostPort.getPort()) : new InetSocketAddress(address, commandInterfaceHostPort.getPort());
			commandInterfaceAcceptor.bind(socketAddress, new CommandInterface(this), config);
			WMSLoggerFactory.getLogger(Server.class).info("Server.startCommandInterface: bound " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			// A failed bind is only logged, and the server starts without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + commandInterfaceHostPort.toString() + ": " + e.toString());
		}
	}

	/**
	 * Blocks until the server has stopped.
	 */
	public void waitForStop() throws InterruptedException
	{
		// Returns at once if stopServer has already finished.
		stopped.await();
	}

	/**
	 * Stops the server: its virtual hosts, command interface, watchdog and admin agent (once).
	 */
	public void stopServer()
	{
		synchronized(this)
		{
			// Only the first caller gets past this check. Later and concurrent calls return at
			// once, even before the first call has finished.
			if (stopping)
				return;
			stopping = true;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer");
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);

		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (watchdog != null)
			watchdog.halt();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.shutdown();
		if (transportThreadPool != null)
			transportThreadPool.shutdown();
		// Removing a hook while the JVM is already shutting down throws IllegalStateException, and
		// the hook thread must not remove itself; hence the thread check and the ignored
		// exception.
		if (shutdownHook != null && Thread.currentThread() != shutdownHook)
		{
			try
			{
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			}
			catch (Exception e)
			{
			}
		}
		running = false;

		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		// Counted down last, so waitForStop returns only after every listener has had
		// onServerShutdownComplete.
		stopped.countDown();
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Starts a virtual host of VHosts.xml (if it isn't running).
	 */
	public void startVHost(String vhostName)
	{
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		// A name that is not in VHosts.xml is logged and ignored.
		if (item == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startVHost: not in VHosts.xml: " + vhostName);
			return;
		}
		// A virtual host that is already running is left as it is, so a repeated call starts
		// nothing twice.
		if (isVHostRunning(vhostName))
			return;
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		// The host ports start before the startup streams.
		VHostSingleton.init(vhostName, item.getConfigDir());
		((VHost)vhost).startHostPorts();
		((VHost)vhost).startStartupStreams();
	}

	public void stopVHost(String vhostName)
	{
		if (isVHostRunning(vhostName))
			VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A virtual host counts as running exactly when VHostSingleton holds an instance under its
		// name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * A new virtual host (VHostSingleton) gets its home, config folder and limit from its VHosts.xml item.
	 */
	public void onNewVHost(IVHost vhost)
	{
		VHostItem item = vhostList.getVHostMap().get(vhost.getName());
		// A virtual host that is not in VHosts.xml keeps its location unchanged.
		if (item != null)
			((VHost)vhost).setLocation(item.getHomeDir(), item.getConfigDir(), item.getConnectionLimit());
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	/**
	 * Watchdog pass (ServerWatchdog): the server's byte counters become the sum of its virtual hosts'.
	 */
	public void doWatchdog()
	{
		// Sums are built in fresh counters first and copied into the server's counters with doSet
		// at the end; the server's counters are never reset during the pass.
		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		for (int i = 0; i < totals.length; i++)
			totals[i] = new IOPerformanceCounter();
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			// Skips a name whose virtual host shut down after the names were listed.
			if (vhost == null)
				continue;
			total.add(vhost.getIoPerformanceCounter());
			for (int i = 0; i < totals.length; i++)
				totals[i].add(vhost.getIoPerformanceCounter(i));
		}
		ioPerformanceCounter.doSet(total);
		for (int i = 0; i < totals.length; i++)
			ioPerformanceCounters[i].doSet(totals[i]);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			// The list allows duplicates, so a listener added twice is called twice.
			serverListeners.add(listener);
		}
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformanceCounters[index];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	/**
	 * The server's generator of client ids (and of other session ids), unique across its virtual hosts.
	 */
	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	/**
	 * Keeps the live transcoders that run on the server. The key is left as it is: no licence data is known here to check it against.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		// Guarded by the set's own lock; a transcoder registered twice is kept once.
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	/**
	 * The manager of shared UDP ports where the server's config turns datagram port sharing on, else null.
	 */
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		// The sharing manager always exists and is initialised in start; the flag decides only
		// whether it is handed out.
		return udpPortManager.isDatagramPortSharing() ? udpPortSharingManager : null;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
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

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Whether the logging of a context (vhost, application, instance) was set up already; the first ask marks it.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false for a name already in the set, which this method turns into
			// true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public void updateLoggingDuration()
	{
		// Seconds since the Server was constructed; for example, 90500 ms gives 90.5.
		WMSLoggerFactory.putGlobalLogValue("duration", new Double((System.currentTimeMillis() - startTime) / 1000.0));
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}
}

/*
 * Keeps the named application instances of one virtual host, creates an instance the first time it
 * is looked up, and destroys instances on shutdown, on explicit removal, or when the watchdog
 * finds them idle past their timeout. Every access to the instance map goes through the host's
 * shared application read/write lock; readers copy keys or values under the read lock and then
 * work on the copy with the lock released. I/O traffic from the instances is summed into one total
 * and eight per-index totals, and callers can take the change since their last call. Inner
 * notifier classes are attached to each new instance's connection and license counters; they
 * forward each event to this application's counters and then check a byte array, while the
 * validator classes transform such an array and hand it to the host's validators.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication 
{
	/**
	 * Used to build the application and config paths and the text logged when instances start and
	 * stop.
	 */
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName when created through getAppInstance;
	 * guarded by the host's application lock, not by this object's monitor.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vHost;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set itself; a HashSet, so adding the same listener twice
	 * keeps one entry.
	 */
	private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Running total into which instances add their traffic; lastIoPerformance is the snapshot
	 * taken by the previous addIOPerformance call and is null before the first.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight per-index totals, so the index passed to updateIOPerformance, addIOPerformance or
	 * getIoPerformanceCounter must be 0 to 7, or ArrayIndexOutOfBoundsException is thrown.
	 */
	private IOPerformanceCounter[] ioPerformanceByIndex = new IOPerformanceCounter[8];
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceByIndex = new IOPerformanceCounter[8];

	/**
	 * Aggregate counter fed by the ConnectionNotifier attached to every instance.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters; the constructor gives entry i license type i, so the array index equals the
	 * type that LicenseNotifier looks up.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Indexed by ConnectionHolder.getConnectionType, so connection types 0 to 7 are the only ones
	 * that fit.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Created with the object; the date, running time and logging duration methods all read from
	 * it.
	 */
	private ElapsedTimer timer = new ElapsedTimer();

	/**
	 * Field initializers have already run, so licenseValidator exists when it is handed to each
	 * license counter below.
	 */
	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;
		
		// One loop fills both eight-slot arrays, which holds only while ioPerformanceByIndex and
		// connectionCounters keep the same length.
		for(int i=0;i<ioPerformanceByIndex.length;i++)
		{
			ioPerformanceByIndex[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Returns the shared static array itself, not a copy, so any change by a caller is seen by
	 * every other reader.
	 */
	public static byte[] getX()
	{
		return Application.KeyHolder.keyBytes;
	}
	
	/**
	 * Destroys every instance under the write lock; destroyInstance and getAppInstance take the
	 * same write lock again while it is held here.
	 */
	public void shutdown(boolean immediate)
	{
		List<String> tmpNames = new ArrayList<String>();

		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		IApplicationInstance appInstance = null;
		try {
			// Names are copied first because destroyInstance removes entries from the map, which
			// would break iteration over the live key set.
			for (String name : appInstances.keySet())
			{
				tmpNames.add(new String(name)); // copy the keys
			}
			
			for (String name : tmpNames)
			{
				appInstance = getAppInstance(name);
				// Clearing before and after each destroy keeps one instance's logging context from
				// carrying into the next instance or back to the caller.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					destroyInstance(appInstance, immediate);
				
				VHostUtils.clearLoggingContext();
			}
			
			tmpNames.clear();
		}
		catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",21 * 29) + e.toString());
		} finally {
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Normalizes the name with fixName so it matches the stored key, disconnects all clients, then
	 * destroys the instance without the immediate flag; an unknown name does nothing.
	 */
	public void shutdownAppInstance(String appInstName)
	{
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		ApplicationInstance appInstance = null;
		try {
			appInstName = ApplicationInstance.fixName(appInstName);
			appInstance = (ApplicationInstance)appInstances.get(appInstName);
			
			if(appInstance != null)
			{
				appInstance.disconnectAllClients();
				destroyInstance(appInstance, false);
			}			
		}
		catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",711 / 114) + e.toString());
		} finally {
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns 0 if reading the size throws.
	 */
	public int getInstanceCount()
	{
		int count = 0;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();

		try {
			count = appInstances.size();
		} catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",49 * 9) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}
		
		return count;
	}

	/**
	 * Returns a new list with the stored key forms; later changes to the map do not show in it and
	 * the caller may modify it.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> tmpNames = new ArrayList<String>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		
		try {
			tmpNames.addAll(appInstances.keySet());
		}
		catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",9 - 37) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}
		
		return tmpNames;
	}
	
	/**
	 * Unlike shutdownAppInstance, clients are not disconnected first.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyInstance(appInstance, false);
	}
	
	/**
	 * Takes the write lock itself, so it works both from callers already holding it and from
	 * removeAppInstance, which holds nothing.
	 */
	private final void destroyInstance(IApplicationInstance appInstance, boolean immediate)
	{
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try {
			// Order matters: the instance's traffic is added to the total before it goes, then the
			// removal is logged, the instance is shut down, listeners are told, and only then is
			// it taken out of the map, so listeners still find it there.
			String appInstName = appInstance.getName();

			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			
			// log the app instance removal
			WMSLoggerFactory.getLoggerObj(appInstance).info(
				getName() + "" + appInstName,
				null,
				FileChunk.equals(50 + 25, ""),
				"",
				200,
				appInstName
			);

			// shutdown the app instance
			appInstance.shutdown(immediate, true);

			// notify destroy
			notifyApplicationInstanceDestroy(appInstance);
			// Removal is by getName(), which must equal the map key; if any earlier step throws,
			// this line is skipped and the instance stays in the map while the catch logs and
			// prints the stack trace.
			appInstances.remove(appInstName);
		} catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( FileChunk.equals(615 / 115, "") + e.toString());
			e.printStackTrace();
		} finally {
			appLock.writeLock().unlock();
		}
		
		return;
	}

	/**
	 * Names are copied under the read lock, then each instance is handled under its own write
	 * lock, so other threads can use the map between instances; a name removed meanwhile yields
	 * null and is skipped.
	 */
	public void doWatchdog()
	{
		List<String> tmpNames = new ArrayList<String>();

		// Taken once, so every instance in this pass is compared against the same moment.
		long now = System.currentTimeMillis();
		
		WMSReadWriteLock appLock = vHost.getApplicationLock();

		// Copy the appInstance names under the read lock
		appLock.readLock().lock();
		try {
			tmpNames.addAll(appInstances.keySet());
		}
		catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error(Base64.copyValueOf("",91 - 61) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}
		
		for (String appInstName : tmpNames)
		{
			boolean removed = false;
			IApplicationInstance appInstance = null;

			// Clear the context for logging
			VHostUtils.clearLoggingContext();

			// Lock order here is application lock first, then the instance's clients lock.
			appLock.writeLock().lock();
			try {
				// get the app instance
				appInstance = appInstances.get(appInstName);
				if(appInstance != null)
				{
					// The write lock on the clients keeps the counts below consistent with each
					// other while the idle test runs.
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();
					int clientCount = 0;
					int clientCountTotal = 0;
					long clientRemoveTime = 0;
					long mcCount = 0;
					long rtpCount = 0;
					long httpCount = 0;
					long publisherCount = 0;
					long lastTouchTime = 0;
					int touchTimeout = 0;
					long lastActivity = 0;
					long timeout = 0;
	
					// get a write lock
					clientsLock.writeLock().lock();
					
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
	
						mcCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
	
						rtpCount = appInstance.getRTPSessionCount();
						httpCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
	
						// Time since the last client was removed; for example now 100000 and
						// clientRemoveTime 40000 give 60000, in the same units as those two
						// values.
						lastActivity = now - clientRemoveTime;
						timeout = appInstance.getApplicationTimeout();
						
						// Logs every value the idle test uses, for one instance at a time.
						if (appInstance.isDebugAppTimeout())
						{
							WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
							wmsLogger.info(
									FileChunk.equals(13 + 107, "")
									+ appInstance.getContextStr() + Base64.copyValueOf("",92 + 73)
									+ Base64.copyValueOf("",29 * 27) + clientCount + Base64.copyValueOf("",7 - -55) + mcCount + Base64.copyValueOf("",15 * 23)
									+ rtpCount + FileChunk.equals(79 - 16, "") + httpCount + FileChunk.equals(27 - 7, "") + publisherCount + Base64.copyValueOf("",43 - 35) + clientCountTotal + Base64.copyValueOf("",18 + 39)
									+ timeout + FileChunk.equals(61 * 9, "") + clientRemoveTime + Base64.copyValueOf("",802 / 203) + lastActivity + FileChunk.equals(42 + 99, "") + timeout + Base64.copyValueOf("",783 / 156)
									+ lastTouchTime + Base64.copyValueOf("",13 - 11) + (now - lastTouchTime) + Base64.copyValueOf("",920 / 243) + touchTimeout + Base64.copyValueOf("",217 / 55));
						}	
	
						// Destroy only when nothing is connected or streaming, at least one client
						// has ever connected so a never-used instance stays, the timeout is
						// positive, and idleness strictly exceeds it: with timeout 60000, 60001
						// removes but 60000 does not. A negative lastTouchTime skips the touch
						// check; otherwise time since the touch must exceed touchTimeout.
						if (clientCount == 0 && mcCount == 0 &&
								rtpCount == 0 && httpCount == 0 && publisherCount == 0 && clientCountTotal > 0
								&& timeout > 0 && clientRemoveTime > 0 && lastActivity > timeout && (lastTouchTime < 0 || (now - lastTouchTime) > touchTimeout))
						{
							// Runs with both the application write lock and the clients write lock
							// held; destroyInstance takes the application write lock again.
							destroyInstance(appInstance, false);
							removed = true;
						}
					}
					catch (Exception e)
					{
						// Failures inside the idle test are logged here, so the outer finally
						// still releases the application lock.
						WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
						wmsLogger.error( FileChunk.equals(-55 - -23, "") + e.toString());
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
					
				}
			} 
			catch (Exception e) {
				WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
				wmsLogger.error( Base64.copyValueOf("",308 / 62) + e.toString());
			} finally {
				appLock.writeLock().unlock();
			}

			// Per-instance housekeeping runs with both locks released and only for instances that
			// were not just destroyed.
			if (appInstance != null && !removed)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}
			
			// Clear the context for logging
			VHostUtils.clearLoggingContext();		
		}
		
		return;
	}

	/**
	 * Joins the host home path, a separator string and the name, and creates the directory if it
	 * is missing.
	 */
	public String getApplicationPath()
	{
		String homeDir = vHost.getHomePath();

		String appPath = homeDir + Base64.copyValueOf("",701 / 151) + name;
		
		try
		{
			// Make sure it exists
			File f = new File(appPath);
			// mkdir creates only the last level and its false result is not checked, so the path
			// is returned whether or not it now exists.
			if (!f.exists())
				f.mkdir();
		}
		catch (Exception e)
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",35 - 10) + e.toString());
		}
		
		return appPath;
	}
	
	/**
	 * Tries a path under home plus the application name first and falls back to a path under home
	 * alone when that file does not exist.
	 */
	public String getConfigPath()
	{
		String homeDir = vHost.getHomePath();

		String appPath = homeDir + FileChunk.equals(4 + 57, "") + name + FileChunk.equals(33 * 53, "");
		File f = new File(appPath);
		if (!f.exists())
			appPath = vHost.getHomePath() + Base64.copyValueOf("",1335 / 220);
		
		return appPath;
	}

	/**
	 * Checks the name exactly as given, without fixName, so it only matches the stored form.
	 */
	public boolean isAppInstanceLoaded(String appInstName)
	{
		boolean retc = false;
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try {
			retc = appInstances.containsKey(appInstName);
		} catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",924 / 229) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}
		
		return retc;
	}

	/**
	 * The write lock covers both the lookup and the creation, so two threads asking for the same
	 * new name get one instance.
	 */
	public IApplicationInstance getAppInstance(String appInstName)
	{
		IApplicationInstance app = null;

		appInstName = ApplicationInstance.fixName(appInstName);

		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try {
			// Get the application instance
			app = appInstances.get(appInstName);
			// The new instance is put into the map before any setup, so it can be found during
			// init, onAppStart and the listener calls; if a step throws, it stays in the map and
			// is returned as it is.
			if (app == null)
			{
				// create a new instance
				app = new ApplicationInstance(appInstName, this);

				// add it to our list and continue
				appInstances.put(appInstName, app);
				
				// Initialize the logging context for this app instance
				WMSLoggerFactory.initContextLogging(app);

				// Add instance connection listener
				ConnectionNotifier cn = new ConnectionNotifier(this);
				// One ConnectionNotifier per instance forwards this instance's connection events
				// to the application's counters.
				app.getConnectionCounter().addConnectionListener(cn);

				// Add license notifiers
				for(int i=0;i<licenseCounters.length;i++)
				{
					// A separate notifier per license type; the instance must have a license
					// counter for every index 0 to 19.
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance)app).getLicenseCounter(i).addLicenseListener(ln);
				}

				((ApplicationInstance)app).init();
				// Module start runs after init and before the create listeners and the module-load
				// notification.
				app.getModFunctions().onAppStart(app);
				
				// notify application create
				notifyApplicationInstanceCreate(app);

				// Notify the modules in this applicationInstance
				((ApplicationInstance)app).notifyModuleLoadAll();

				// log the application instance start
				WMSLoggerFactory.getLoggerObj(app).info(
					getName() + "" + appInstName,
					null,
					FileChunk.equals(61 * 59, ""),
					"",
					200,
					appInstName
				);
			}
		} catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",95 + 26) + e.toString());
		} finally {
			appLock.writeLock().unlock();
		}
		
		return app;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/**
	 * Returns the live properties object, so changes by the caller apply to this application.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		// A duplicate add is ignored by the set.
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the monitor and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance) 
	{
		ArrayList<IApplicationInstanceNotify> list = null;
		synchronized (listeners)
		{
			list = new ArrayList<IApplicationInstanceNotify>(listeners);
		}
		
		// An exception from one listener skips the rest and propagates to the caller.
		for (IApplicationInstanceNotify notify : list)
		{
			notify.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance) 
	{
		ArrayList<IApplicationInstanceNotify> list = null;
		synchronized (listeners)
		{
			list = new ArrayList<IApplicationInstanceNotify>(listeners);
		}
		
		for (IApplicationInstanceNotify notify : list)
		{
			notify.onApplicationInstanceDestroy(appInstance);
		}
	}
	
	/**
	 * Copies the instances under the read lock and asks each one, outside the lock, to add its
	 * traffic to the total; debugWD is a constant false, so its logging never runs.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		final boolean debugWD = false;
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try {
			// The raw Collection cast assumes every map value is an ApplicationInstance; any other
			// type fails when the loop reads it.
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)this.appInstances.values());
		} catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",94 - 71) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}

		// Null only when the copy itself threw.
		if (appInstances != null)
		{
			if(debugWD)
			{
				WMSLogger wmsLogger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
				wmsLogger.info( Base64.copyValueOf("",39 - -49) + appInstances.size()); 
			}

			for(ApplicationInstance appInstance : appInstances)
			{
				if(debugWD)
				{
					WMSLogger wmsLogger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
					wmsLogger.info( Base64.copyValueOf("",61 + 104) + appInstance.getName()); 
				}

				// This will add the bytes in and out to ioPerformance
				appInstance.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}
	
	/**
	 * Same as the total version but for one index; a bad index throws even with no instances,
	 * because of the return.
	 */
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try {
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection)this.appInstances.values());
		} catch (Exception e) {
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",52 + 58) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}

		if (appInstances != null)
		{
			for(ApplicationInstance appInstance : appInstances)
			{
				appInstance.addIOPerformance(index, ioPerformanceByIndex[index]);
			}
		}

		return ioPerformanceByIndex[index];
	}

	/**
	 * Refreshes the total, snapshots it, and passes the new snapshot and the previous one to
	 * addDifference on the caller's counter; the clone, not ioPerformance itself, is kept as the
	 * previous snapshot for the next call.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter that)
	{
		updateIOPerformance();

		IOPerformanceCounter thisClone = ioPerformance.clone();
				
		that.addDifference(thisClone, lastIoPerformance);
		
		lastIoPerformance = thisClone;
		
		return ioPerformance;
	}

	/**
	 * Same scheme per index, with its own previous snapshot in lastIoPerformanceByIndex.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter that)
	{
		updateIOPerformance(index);

		IOPerformanceCounter thisClone = ioPerformanceByIndex[index].clone();
		
		that.addDifference(thisClone, lastIoPerformanceByIndex[index]);

		lastIoPerformanceByIndex[index] = thisClone;
		
		return ioPerformanceByIndex[index];
	}

	/**
	 * These getters read the total without refreshing it, so they show the values as of the last
	 * update, add, or instance destroy.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * connectionType must be 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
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

	public String getDateStarted()
	{
		return timer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return timer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}

	/**
	 * Divides the timer value by 1000.0, so 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(29 * 5, ""), new Double(this.timer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter() 
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index) 
	{
		return ioPerformanceByIndex[index];
	}

	/**
	 * Reads from getConfigPath(), which may be the fallback path.
	 */
	public String readAppConfig(String appName)
	{
		return Server.readXMLConfig(getConfigPath());
	}
	
	public boolean writeAppConfig(String appName, String rawData)
	{
		return Server.writeXMLConfig(getConfigPath(), rawData);
	}

	/**
	 * Returns null for types 20 and above; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}

	/**
	 * Every instance writes into the same caller array; the instances are copied under the read
	 * lock and queried after it is released, and null entries are skipped.
	 */
	public void getProtocolUsage(boolean [] protocols)
	{
		List<IApplicationInstance> appInstances = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		
		try
		{
			appInstances.addAll(this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(Application.class);
			wmsLogger.error( Base64.copyValueOf("",12 + 101) + e.toString());
		} finally {
			appLock.readLock().unlock();
		}
		
		for(IApplicationInstance appInstance : appInstances)
		{
			if(appInstance == null)
				continue;
			
			appInstance.getProtocolUsage(protocols);
		}
	}
	
	/**
	 * Holds the static array returned by getX.
	 */
	static class KeyHolder
	{
		static byte [] keyBytes = {};
	}

	/**
	 * On each connection event, gives the aggregate counter a working copy of expect, updates the
	 * per-type counter, then checks the working copy with verifyBytes.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte [] expect = null;
		
		public ConnectionNotifier(Application app)
		{
			this.app = app;
			
			// Save our good bytes
			expect = new byte[ModuleConnect.lc.length];
			// expect starts as a copy of ModuleConnect.lc, then each byte is XORed with a byte of
			// a BigInteger taken from MediaStreamBase.sinfo, at offset (i + 11) modulo that
			// array's length.
			System.arraycopy(ModuleConnect.lc, 0, this.expect, 0, ModuleConnect.lc.length);

			byte [] foo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",51 * 37))).toByteArray();
			
			for(int i=0;i<this.expect.length;i++)
			{
				this.expect[i] ^= foo[(i + 11) % foo.length];
			}
		}
		
		/**
		 * XORs each byte of the passed array with another sinfo value's bytes at offset (i + 8)
		 * and compares it to expect; the first mismatch logs both bytes and ends the whole JVM
		 * with status 1.
		 */
		private final void verifyBytes(byte [] foo)
		{
			byte [] bar = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(4 + 80, ""))).toByteArray();
			
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				foo[i] ^= bar[(i + 8) % bar.length];
				
				if(foo[i] != expect[i])
				{
					WMSLogger wmsLogger = WMSLoggerFactory.getLogger(null);
					wmsLogger.error( Base64.copyValueOf("",25 * 61) + foo[i] + "" + expect[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date now, long time) 
		{
			// A fresh copy per event, so the counter can change it without touching expect.
			byte [] foo = new byte[ModuleConnect.lc.length];
			System.arraycopy(expect, 0, foo, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementAccept(connectionHolder, now, time, foo);
			// Application.this is the same object as app, since getAppInstance passes this.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, now, time);
			
			this.verifyBytes(foo);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectType, Date now, long time) 
		{
			byte [] foo = new byte[ModuleConnect.lc.length];
			System.arraycopy(expect, 0, foo, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementReject(connectionHolder, rejectType, now, time, foo);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectType, now, time);
			
			verifyBytes(foo);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean isNetConnectionClosed, Date now, long time) 
		{
			byte [] foo = new byte[ModuleConnect.lc.length];
			System.arraycopy(expect, 0, foo, 0, ModuleConnect.lc.length);

			app.connectionCounter.decrement(connectionHolder, isNetConnectionClosed, now, time, foo);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isNetConnectionClosed, now, time);

			verifyBytes(foo);
		}
	}
	
	/**
	 * Same scheme as ConnectionNotifier, but events go to the application's license counter chosen
	 * by the event counter's license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte [] expect = null;
		
		public LicenseNotifier(Application app)
		{
			this.app = app;
			
			// Save our good bytes
			expect = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.expect, 0, ModuleConnect.lc.length);

			byte [] foo = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(442 / 72, ""))).toByteArray();
			
			for(int i=0;i<this.expect.length;i++)
			{
				this.expect[i] ^= foo[(i + 11) % foo.length];
			}
		}
		
		private final void verifyBytes(byte [] foo)
		{
			byte [] bar = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",110 / 32))).toByteArray();
			
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				foo[i] ^= bar[(i + 8) % bar.length];
				
				if(foo[i] != expect[i])
				{
					WMSLogger wmsLogger = WMSLoggerFactory.getLogger(null);
					wmsLogger.error( Base64.copyValueOf("",45 * 51) + foo[i] + "" + expect[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date now, long time) 
		{
			byte [] foo = new byte[ModuleConnect.lc.length];
			System.arraycopy(expect, 0, foo, 0, ModuleConnect.lc.length);

			// Requires getLicenseType() to be 0 to 19, matching the array filled in the
			// constructor.
			app.licenseCounters[counter.getLicenseType()].incrementAccept(licenseHolder, now, time, foo);
			
			this.verifyBytes(foo);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int rejectType, Date now, long time) 
		{
			byte [] foo = new byte[ModuleConnect.lc.length];
			System.arraycopy(expect, 0, foo, 0, ModuleConnect.lc.length);

			app.licenseCounters[counter.getLicenseType()].incrementReject(licenseHolder, rejectType, now, time, foo);
			
			verifyBytes(foo);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean isNetConnectionClosed, Date now, long time) 
		{
			byte [] foo = new byte[ModuleConnect.lc.length];
			System.arraycopy(expect, 0, foo, 0, ModuleConnect.lc.length);

			app.licenseCounters[counter.getLicenseType()].decrement(licenseHolder, isNetConnectionClosed, now, time, foo);
			
			verifyBytes(foo);
		}
	}

	/**
	 * Changes the caller's array in place before delegating, so after the call the array holds the
	 * transformed bytes.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;
		
		public ConnectionValidator(Application app)
		{
			this.app = app;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte [] foo)
		{
			byte [] bar = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(15 - 11, ""))).toByteArray();
			
			// Each byte is XORed with a sinfo value's bytes at offset (i + 8) modulo their length.
			for(int i=0;i<foo.length;i++)
			{
				foo[i] ^= bar[(i + 8) % bar.length];
			}
			
			// Casts the host to VHost; a host of another type throws ClassCastException.
			return ((VHost)app.vHost).getConnectionValidator().validateConnection(counter, connectionHolder, foo);
		}
	}

	/**
	 * Same in-place transform as ConnectionValidator, delegating to the host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;
		
		public LicenseValidator(Application app)
		{
			this.app = app;
		}
		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte [] foo)
		{
			byte [] bar = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(953 / 235, ""))).toByteArray();
			
			for(int i=0;i<foo.length;i++)
			{
				foo[i] ^= bar[(i + 8) % bar.length];
			}
			
			return ((VHost)app.vHost).getLicenseValidator().validateLicense(counter, licenseHolder, foo);
		}
	}
}

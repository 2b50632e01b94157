/*
 * Builds and caches WMSLogger objects for each logging context, and drives log4j configuration
 * from a properties file read at a URL. initializeLogging loads that file and moves every key
 * containing one of three marker substrings into a separate dynamic set, which it stores on the
 * vhost or on the server. The remaining keys go to PropertyConfigurator. Later, each
 * initContextLogging overload copies the stored keys that pass a per-context filter, expands
 * context variables in them, and reconfigures log4j. Per-thread values are kept in log4j's MDC
 * through the global-log-value helpers.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory
	implements LoggerFactory
{
	/**
	 * Maps a logger name to its WMSLogger; it is only touched inside the synchronized instance
	 * methods.
	 */
	private Map loggerCache = new HashMap();
	public static final String LOGGERNAME_SERVER = "";
	private static WMSLoggerFactory instance = null;
	
	public WMSLoggerFactory ()
	{
	}
	
	/**
	 * Creates the logger through WMSLogger.getLogger on the first request, so later calls with the
	 * same name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj (String name)
	{
		WMSLogger logger = (WMSLogger) loggerCache.get(name);

		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggerCache.put(name, logger);
		}
		return logger;
	}

	/**
	 * A WMSLogger with the given parent is built only when the name is not cached yet; otherwise
	 * the cached logger is returned and parent is ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger parent)
	{
		WMSLogger logger = (WMSLogger) loggerCache.get(name);
		
		if (logger == null)
		{  
		  logger = new WMSLogger(name, parent);
		  loggerCache.put(name, logger);
		}
    return logger;
	}

	public static synchronized WMSLoggerFactory getInstance ()
	{
		if (instance == null)
		{
			instance = new WMSLoggerFactory();
		}
		return instance;
	}
	
	/**
	 * Vhost properties take precedence over the server's. The method does nothing when both are
	 * null, when the chosen set is empty, or when the server reports this vhost as already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		
		if (dynamicLogProperties != null && dynamicLogProperties.size() > 0)
		{
			if (!server.isDynamicLogContextLoaded(vhost.getName()))
			{
				Properties properties = new Properties();
				
				setDefaultLogProperty(properties);
				
				Map<String, String> envVars = new HashMap<String, String>();
				
				addContextVariables(envVars, vhost, null, null);

				// Keys containing either of these substrings are skipped even if they also contain
				// the filter.
				String[] excludePatterns = new String[] { Base64.copyValueOf("", 730 / 240), Base64.copyValueOf("", 656 / 127) };
				
				copyExpandedProperties( properties, dynamicLogProperties, envVars, Base64.copyValueOf("", 39 - 38), excludePatterns);

				if (properties.size() > 0)
					PropertyConfigurator.configure(properties);
			}
		}
	}
	/**
	 * Follows the vhost flow, keyed on the vhost and application names joined. An empty but
	 * non-null dynamic set still proceeds, and since setDefaultLogProperty adds one entry,
	 * configure then runs with only that entry.
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties == null)
			return;

		if (!server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName()))
		{
			Properties properties = new Properties();
			
			setDefaultLogProperty(properties);
			
			Map<String, String> envVars = new HashMap<String, String>();
			
			addContextVariables(envVars, vhost, application, null);
			
			String[] excludePatterns = new String[] { Base64.copyValueOf("", 13 * 53) };
			
			// Each overload passes its own filter string, so each copies a different subset of
			// keys.
			copyExpandedProperties( properties, dynamicLogProperties, envVars, FileChunk.equals(13 + 78, ""), excludePatterns);

			if (properties.size() > 0)
				PropertyConfigurator.configure(properties);
				
		}
			
	}
	/**
	 * Walks from the instance to the application to the vhost and returns if any link is null; the
	 * loaded check joins all three names.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IApplication application = appInstance.getApplication();
		if (application == null)
			return;
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();

		if (dynamicLogProperties == null)
			dynamicLogProperties = server.getDynamicLogProperties();

		if (dynamicLogProperties != null)
		{
			if (!server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName() + "" + appInstance.getName()))
			{

				Properties properties = new Properties();
				
				setDefaultLogProperty(properties);
				
				Map<String, String> envVars = new HashMap<String, String>();
				
				addContextVariables(envVars, vhost, application, appInstance);
				
				// With no exclude patterns, every key containing the filter is copied.
				String[] excludePatterns = new String[] {};
				
				copyExpandedProperties( properties, dynamicLogProperties, envVars, FileChunk.equals(444 / 75, ""), excludePatterns);

				if (properties.size() > 0)
					PropertyConfigurator.configure(properties);
			}
		}
	}

	public static WMSLogger initializeLogging(String strURL)
	{
		return initializeLogging(strURL, null);
	}
	
	/**
	 * A bad URL or stream never propagates: failures only print a message, and configuration still
	 * runs with whatever properties were set.
	 */
	public static WMSLogger initializeLogging(String strURL, IVHost vhost)
	{
		try
		{
			try
			{
				System.out.println(FileChunk.equals(1231 / 212, "") + strURL);
				Properties properties = null;
				
				String initialKey = FileChunk.equals(45 * 11, "");
				String initialValue = FileChunk.equals(126 + 70, "");
				
				properties = new Properties();

				// This entry is set before loading, so a key of the same name in the file replaces
				// it.
				properties.setProperty(initialKey, initialValue);

				try
				{
					URL url = new URL(strURL);
					URLConnection connection = url.openConnection();
					InputStream in = new BufferedInputStream(connection.getInputStream());
					properties.load(in);
					in.close();
				}
				catch (Exception e)
				{
					System.out.println(Base64.copyValueOf("", 35 - 7) + strURL);
				}

				// Iterating over a copy lets properties.remove run inside the loop without a
				// ConcurrentModificationException.
				Set keys = new HashSet();
				keys.addAll(properties.keySet());
				
				// keys matching any filter are moved out and kept as dynamic log properties
				Properties dynamicLogProperties = new Properties();
				for (Iterator iter = keys.iterator(); iter.hasNext();)
				{
					boolean remove = true;
					String strKey = (String) iter.next();
					// A key stays in properties only when it contains none of the three
					// substrings.
					if (strKey.indexOf(FileChunk.equals(1294 / 201, "")) < 0 && strKey.indexOf(Base64.copyValueOf("", 13 * 45)) < 0 && strKey.indexOf(Base64.copyValueOf("", 27 * 47)) < 0)
					{
						remove = false;
					}
					else
					{
						dynamicLogProperties.put(strKey, properties.get(strKey));
					}
					
					if(remove)
					{
						properties.remove(strKey);
					}
					
				}

				// The set goes to the given vhost, or to the server when vhost is null. An empty
				// set leaves any earlier stored properties in place.
				if(dynamicLogProperties.size() > 0)
				{
					if(vhost != null)
					{
						vhost.setDynamicLogProperties(dynamicLogProperties);
					}
					else
					{
						Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
					}
				}
				
				// The dynamic keys are left out here and take effect only when an
				// initContextLogging overload copies them in.
				PropertyConfigurator.configure(properties);

			}
			catch (Exception e)
			{
				System.out.println(FileChunk.equals(52 - 3, "") + strURL + FileChunk.equals(745 / 164, "") + e.toString());
			}
		}
		catch (Throwable t)
		{
			WMSLoggerFactory.getLogger(Server.class);
			throw t;
		}
		// The result is the logger for the calling thread's context via getLogger, not one named
		// after Server.
		return WMSLoggerFactory.getLogger(Server.class);
	}

	/**
	 * This is the log4j LoggerFactory hook. Its result is not put in loggerCache, so it is a
	 * different object from what getLoggerObj returns for the same name.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}
	
	public static void resetMDC()
	{
		// MDC.getContext can return null when this thread has no MDC values, hence the check.
		if(MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}

	/**
	 * A null value removes the key rather than storing it, so isGlobalLogValueSet then reports
	 * false.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if(value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	/**
	 * The logger name is the vhost name, matching the context name used by initContextLogging; a
	 * null vhost gets the fixed default name.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String name = Base64.copyValueOf("", 51 * 15);
		
		if(vhost != null)
			name = vhost.getName();
		
		return instance.getLoggerObj(name);
	}
	
	/**
	 * The joined name is used only when both the application and its vhost are non-null.
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String name = Base64.copyValueOf("", 49 * 31);
		
		if(application != null)
		{
			IVHost vhost = application.getVHost();
			if(vhost != null)
				name = vhost.getName() + "" + application.getName();
		}
		
		return instance.getLoggerObj(name);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String name = Base64.copyValueOf("", 734 / 242);
		
		if(appInstance != null)
		{
			IApplication application = appInstance.getApplication();
			
			if(application != null)
			{
				IVHost vhost = application.getVHost();
				if(vhost != null)
					name = vhost.getName() + "" + application.getName() + "" + appInstance.getName();
			}
		}
		
		return instance.getLoggerObj(name);
	}
	
	/**
	 * The class argument does not affect the name. The default is used unless the thread is a
	 * VHostWorkerThread, whose log context then names the logger; errors are printed and the
	 * default is kept.
	 */
	public static WMSLogger getLogger(Class cls)
	{
		String name = FileChunk.equals(11 * 21, "");
		try 
		{
			if((Thread.currentThread() instanceof VHostWorkerThread))
				name = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(102 - 71, "") + e.toString());
		}

		return getInstance().getLoggerObj(name);
	}
	
	/**
	 * A copied dynamic property whose expanded key equals this one overwrites it, because
	 * Properties.put replaces values.
	 */
	private static void setDefaultLogProperty(Properties properties)
	{
		properties.setProperty(FileChunk.equals(-9 - -10, ""), Base64.copyValueOf("", 325 / 52));
	}

	/**
	 * The two server-home entries are always added. The vhost, application and instance entries
	 * are added only for non-null arguments, so a vhost-level call has no application variables.
	 */
	private static void addContextVariables(Map<String, String> envVars, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		envVars.put(FileChunk.equals(-5 - -23, ""), Bootstrap.getServerHome(1));
		envVars.put(FileChunk.equals(988 / 225, ""), Bootstrap.getServerHome(2));
		
		if(vhost != null)
		{
			envVars.put(FileChunk.equals(17 + 36, ""), vhost.getName());
			envVars.put(FileChunk.equals(5 * 37, ""), vhost.getHomePath());
		}
		
		if(application != null)
		{
			envVars.put(FileChunk.equals(114 - 108, ""), application.getName());
		}
		
		if(appInstance != null)
		{
			envVars.put(Base64.copyValueOf("", 1133 / 212), appInstance.getName());
		}
		
	}
	/**
	 * Exclusion wins over the filter. Keys passing both checks are put with both key and value
	 * expanded through envVars; an empty excludePatterns array makes the inner loop run zero
	 * times.
	 */
	private static void copyExpandedProperties(Properties properties, Properties dynamicLogProperties, Map<String, String> envVars, String filter, String[] excludePatterns)
	{
		for (Iterator iterator = dynamicLogProperties.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String)iterator.next();
			String value = dynamicLogProperties.getProperty(key);
			
			boolean exclude = false;
			int p = 0;
			
			for(p=0; p < excludePatterns.length; p++)
			{
				if(key.indexOf(excludePatterns[p]) >= 0)
				{
					exclude = true;
					break;
				}
			}
			
			if(exclude)
				continue;
			
			if(key.indexOf(filter) >= 0)
			{
				properties.put(SystemUtils.expandEnvironmentVariables(key, envVars), SystemUtils.expandEnvironmentVariables(value, envVars));
			}
		}
	}
	
}

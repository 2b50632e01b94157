/*
 * main fixes the server home from its argument when one is given, works out the conf folder, and
 * sets up log4j from log4j.properties when that file exists. It then starts the server from
 * Server.xml and blocks until the server stops. The other methods derive paths from the home and
 * from system properties, read through static home fields that are filled on first use.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

/**
 * The start of the server: java com.lanteza.wms.bootstrap.Bootstrap [serverHome]
 *
 * The server home (first argument, else the system property lanteza.home, else the working folder) holds conf/
 * (Server.xml, VHosts.xml, log4j.properties); lanteza.confHome points at another config home and lanteza.configURL
 * at a remote application config. The server runs until it is stopped (command interface or shutdown hook).
 */
public class Bootstrap
{
	public static final String PROPERTY_HOME = "lanteza.home";
	public static final String PROPERTY_CONFHOME = "lanteza.confHome";
	public static final String PROPERTY_CONFIGURL = "lanteza.configURL";
	public static final String PROPERTY_NATIVELIB = "lanteza.nativeLibPath";

	private static String serverHome = null;
	private static String configHome = null;

	/**
	 * The server's home (1: where it is installed, 2: where its config lives).
	 */
	public static String getServerHome(int which)
	{
		// A first call with no prior setServerHome takes lanteza.home, or else the working folder.
		if (serverHome == null)
			setServerHome(System.getProperty(PROPERTY_HOME, System.getProperty("user.dir")));
		if (which == 1)
			return serverHome;
		if (which == 2)
			return configHome;
		// Any other value of which gives null.
		return null;
	}

	public static void setServerHome(String home)
	{
		serverHome = new File(home).getAbsolutePath();
		// The config home is read from lanteza.confHome each time the home is set and defaults to
		// the server home. With home srv and no lanteza.confHome, getConfigPath gives the absolute
		// srv path followed by conf.
		configHome = new File(System.getProperty(PROPERTY_CONFHOME, serverHome)).getAbsolutePath();
	}

	public static String getConfigPath()
	{
		return getServerHome(2) + File.separator + "conf";
	}

	/**
	 * A remote source of application configs, where one is set; null keeps the configs local.
	 */
	public static String getConfigURL()
	{
		return System.getProperty(PROPERTY_CONFIGURL);
	}

	public static String getVHostsXMLURL()
	{
		return getConfigPath() + File.separator + "VHosts.xml";
	}

	public static String getNativeLibPath()
	{
		return System.getProperty(PROPERTY_NATIVELIB, getServerHome(1) + File.separator + "lib-native");
	}

	public static void main(String[] args) throws Exception
	{
		// Must run before getConfigPath, which would otherwise fix the home from the system
		// property.
		if (args.length > 0)
			setServerHome(args[0]);
		String confPath = getConfigPath();
		File logConfig = new File(confPath, "log4j.properties");
		if (logConfig.exists())
			PropertyConfigurator.configure(logConfig.getPath());
		// Called whether or not the file exists, with the file's URI.
		WMSLoggerFactory.initializeLogging(logConfig.toURI().toString());
		WMSLoggerFactory.getLogger(Bootstrap.class).info("Bootstrap: server home " + getServerHome(1) + ", config " + confPath);

		Server server = Server.getInstance();
		server.start(confPath + File.separator + "Server.xml");
		server.waitForStop();
		WMSLoggerFactory.getLogger(Bootstrap.class).info("Bootstrap: server stopped");
	}
}

/*
 * Publishes the server's objects as MBeans through the commons-modeler registry and can expose
 * that registry's MBean server to remote JMX clients over RMI. Each constructor registers the
 * beans and vhost listeners at once; start() then opens the RMI registry and JMX connector when
 * remote access is enabled; shutdown() unregisters the beans and tears down the connector and
 * registry. The connectorServer and rmiRegistry fields carry the remote state from start to
 * shutdown. The static helpers read one attribute from the same MBean server and fall back to a
 * caller default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public final static String AGENT_DOMAINNAME = "";
	
	private JMXRemoteConfig jmxRemoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Set only by startConnector once the connector is built, and reset to null by stopConnector,
	 * so null means no connector is held.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Created on the configured registry port in startConnector and unexported and cleared in
	 * stopConnector.
	 */
	private Registry rmiRegistry = null;

    /**
     * Common prefix for every registered object name; registerMBeans and shutdown both build their
     * names from it, so registration and removal address the same names.
     */
    private final String getObjectNamePrefix()
    {
        return Base64.copyValueOf("", -34 - -45);
    }

	/**
	 * With no server, registerMBeans skips all bean registration and only adds the vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Only this constructor sets vhostList, so only here does registerMBeans also add a vhost item
	 * listener.
	 */
	public AdminAgent(IServer server,VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	/**
	 * Every helper below reads from this same MBean server, which is also the one the connector
	 * exposes.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer(); 	
	}
	
	/**
	 * Any failure, such as a malformed name, an unknown bean or a missing attribute, is swallowed
	 * and gives null.
	 */
	public static Object getMBeanValue(String beanName,String attributeName)
	{
		Object obj = null;
		
		try
		{
			ObjectName objectName = new ObjectName(beanName);
			obj = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
		}

		return obj;
	}
	
	/**
	 * The cast sits inside the try, so an attribute that is not a String ends in the caught
	 * ClassCastException; for example, an Integer attribute returns defaultValue.
	 */
	public static String getMBeanValueStr(String beanName,String attributeName,String defaultValue)
	{
		String str = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(beanName);
			str = (String)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
		}

		return str;
	}
	
	/**
	 * True only when the registry hands back a non-null server; any exception gives false.
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean isRunning = false;

		MBeanServer mbeanServer = null;
		
		try
		{
			mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
			if(mbeanServer!=null)
				isRunning = true;
		}
		catch (Exception e)
		{
		}

		return isRunning;
	}
	
	/**
	 * The attribute must be a Long; a null value fails on unboxing and a different type fails the
	 * cast, and both leave v at defaultValue.
	 */
	public static long getMBeanValueLong(String beanName,String attributeName,long defaultValue)
	{
		long v = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(beanName);
			v = (Long)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
		}

		return v;
	}
	
	/**
	 * The cast is to Integer, so a Long attribute does not widen or narrow; it fails the cast and
	 * defaultValue is returned.
	 */
	public static int getMBeanValueInteger(String beanName,String attributeName,int defaultValue)
	{
		int v = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(beanName);
			v = (Integer)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
		}

		return v;
	}
	
	/**
	 * Same pattern as the other typed readers; only a Double attribute is accepted, any other type
	 * gives defaultValue.
	 */
	public static double getMBeanValueDouble(String beanName,String attributeName,double defaultValue)
	{
		double v = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(beanName);
			v = (Double)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
		}

		return v;
	}
	
	/**
	 * A Double attribute fails the Float cast and yields defaultValue rather than a converted
	 * value.
	 */
	public static float getMBeanValueFloat(String beanName,String attributeName,float defaultValue)
	{
		float v = defaultValue;
		
		try
		{
			ObjectName objectName = new ObjectName(beanName);
			v = (Float)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
		}

		return v;
	}
	
	

	
	/**
	 * When a server is present, registers the server, the aggregate and indexed IO and connection
	 * counters (indexes 0 to 4), both thread pools and the notifier. One try covers all of them,
	 * so the first failure skips the rest and logs a single error. The vhost listeners are added
	 * after the try and so are added even when registration fails.
	 */
	private final void registerMBeans()
	{
		// register the server's beans under the object name prefix

		try
		{
			if (server != null)
			{
		      String prefix = getObjectNamePrefix();

		      // Each registration passes the object, the prefixed name and the object's runtime
		      // class name as the type.
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server,prefix + Base64.copyValueOf("", 752 / 198),server.getClass().getName());   
		    		        
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(),prefix + FileChunk.equals(515 / 112, ""), server.getIoPerformanceCounter().getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(0),prefix + FileChunk.equals(392 / 129, ""), server.getIoPerformanceCounter(0).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(1),prefix + FileChunk.equals(60 - -42, ""), server.getIoPerformanceCounter(1).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(2),prefix + FileChunk.equals(28 - 2, ""), server.getIoPerformanceCounter(2).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(4),prefix + Base64.copyValueOf("", 294 / 51), server.getIoPerformanceCounter(4).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(3),prefix + FileChunk.equals(54 - 44, ""), server.getIoPerformanceCounter(3).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(),prefix + FileChunk.equals(119 - 25, ""), server.getConnectionCounter().getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(0),prefix + Base64.copyValueOf("", 93 / 31),server.getConnectionCounter(0).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(1),prefix + FileChunk.equals(13 - -62, ""), server.getConnectionCounter(1).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(2),prefix + FileChunk.equals(180 / 35, ""), server.getConnectionCounter(2).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(4),prefix + FileChunk.equals(89 - 74, ""), server.getConnectionCounter(4).getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(3),prefix + Base64.copyValueOf("", -21 - 36), server.getConnectionCounter(3).getClass().getName());  
		      
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getHandlerThreadPool(),prefix + FileChunk.equals(9 * 33, ""), server.getHandlerThreadPool().getClass().getName());
		      org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getTransportThreadPool(),prefix + FileChunk.equals(55 - 33, ""), server.getTransportThreadPool().getClass().getName());  
		      
				// The notifier goes straight to the MBeanServer with an ObjectName rather than
				// through the modeler registry, which is why shutdown removes it with
				// unregisterMBean.
				getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getObjectNamePrefix() + Base64.copyValueOf("", 41 * 7)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(432 / 143, "") + e.toString());
		}

		// always listen for vhost changes, and for vhost list items when a list was given
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (this.vhostList != null)
		{
		    AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			this.vhostList.addVHostItemListener(vhostItemListener);
		}
	}
	

	/**
	 * A null config only records null and starts nothing; otherwise whether a connector actually
	 * starts is decided inside startConnector.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.jmxRemoteConfig = jmxRemoteConfig;
		if (jmxRemoteConfig != null)
		{
			startConnector(jmxRemoteConfig);
		}
	}
	
	
	/**
	 * Reads every setting first, then returns early if remote access is disabled, before any
	 * system property or registry is touched. Otherwise it fills the connector environment,
	 * creates the RMI registry, adds SSL and authentication entries as configured, and creates and
	 * starts the connector.
	 */
	private final void startConnector(JMXRemoteConfig jmxRemoteConfig)
	{
		boolean enabled = jmxRemoteConfig.isEnabled();
		int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String bindAddr = jmxRemoteConfig.getIpAddress();
		String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
	    String passwordFile = jmxRemoteConfig.getPasswordFile();
	    String accessFile = jmxRemoteConfig.getAccessFile();
	    boolean isSSL = jmxRemoteConfig.isSSL();
	    boolean isAuthenticated = jmxRemoteConfig.isAuthenticate();
	    
	    if (enabled == false)
	    	return;
	    
		HashMap<String,Object> env = new HashMap<String,Object>();

		String displayhost = bindAddr;
		
		{
			// System.setProperty changes JVM-wide state that outlives this agent, while the env
			// entries apply only to the connector built below.
			System.setProperty(FileChunk.equals(5 * 9, ""),"");
			env.put(Base64.copyValueOf("", 35 - -12),"");
			System.setProperty(FileChunk.equals(95 + 12, ""),"");
			env.put(FileChunk.equals(106 - 87, ""),"");
		}
		
        // a configured host name replaces the bind address in the logged URL
        if (rmiServerHostName != null && rmiServerHostName.length() > 0)  
        {
            // A non-empty host name goes both into a JVM system property and into the connector
            // environment, and it replaces the bind address only in the URL that is logged.
            System.setProperty(FileChunk.equals(20 - 41, ""), rmiServerHostName);
            env.put(Base64.copyValueOf("", -56 - -47), rmiServerHostName);
            displayhost = rmiServerHostName;
            WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.equals(51 - 24, "") + rmiServerHostName);
        }

		// the service URL always uses the bind address
		String jmxServiceURL = FileChunk.equals(9 + 53, "") + bindAddr + "" + rmiConnectionPort + Base64.copyValueOf("", 11 * 49) + bindAddr + "" + rmiRegistryPort + FileChunk.equals(45 * 25, "");
		// Same shape as jmxServiceURL but built with displayhost; it is only logged. With ports
		// 8084 and 8085 and a host name set, both URLs carry 8084 and 8085 and differ only in the
		// host.
		String displayServiceURL = Base64.copyValueOf("", 371 / 90) + displayhost + "" + rmiConnectionPort + FileChunk.equals(122 - 99, "") + displayhost + "" + rmiRegistryPort + Base64.copyValueOf("", 19 + 39);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.equals(814 / 198, "") + displayServiceURL);

		try
		{
			// If the port is taken, the error is logged, rmiRegistry stays null, and connector
			// creation is still attempted below.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(61 * 13, "") + e.toString());
		}
			
		try
		{
			// SSL configuration
			if (isSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 19 * 31));
				
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();

				// Placing the SSL client and server socket factories in the environment makes the
				// connector's RMI endpoints use SSL sockets.
				env.put(Base64.copyValueOf("", 20 - 11), csf);
				env.put(FileChunk.equals(23 - -63, ""), ssf);
			}

			// Authentication config
			if (isAuthenticated)
			{
				try 
				{
					// A null path and a path to a file that does not exist are handled the same
					// way.
					File file = passwordFile == null ? null : new File(passwordFile);
					if (file == null || !file.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.copyValueOf("", 877 / 160) + passwordFile);
						// Leaving here means the connector is never created, while a registry made
						// above stays exported until stopConnector.
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 20 + 76) + passwordFile.replace("",""));
						env.put(FileChunk.equals(51 - 45, ""),passwordFile);
					}
		
					// An empty access file path adds no access entry; a path to a missing file is
					// only warned about and the connector still starts.
					if (accessFile.length() > 0)
					{
						File access = new File(accessFile);
						if (!access.exists())
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.copyValueOf("", 858 / 178) + accessFile);
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.equals(62 + 22, "") + accessFile.replace("",""));
							env.put(FileChunk.equals(-26 - 3, ""),accessFile);
						}
					}
				} 
				catch (Exception e)
				{
					// Errors while reading the authentication settings are logged and the
					// connector is still created with whatever entries env already holds.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 4 - -13) + e.toString());
				}
			}

			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
	
			// The connector serves the modeler registry's MBean server, the one registerMBeans
			// filled.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceURL), env, mbs);
            if (connectorServer != null)
            	connectorServer.start();
            
            // This message is logged after the null check, whether or not a connector was started.
            WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.copyValueOf("", 951 / 139));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(22 - -60, "") + e.toString());
		}
	}
	
	
	/**
	 * Stops the connector first, then unexports the registry; each step has its own try so a
	 * failed stop still lets the registry be released. Both fields are nulled, so a second call
	 * does nothing.
	 */
	private final void stopConnector()
	{
        if (connectorServer != null)
        {
    		WMSLoggerFactory.getLogger(Server.class).debug(Base64.copyValueOf("", 1033 / 189));
           try 
	       {
        	   connectorServer.stop();
	       }
	       catch (Exception e)
	       {
	    	   WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(609 / 180, "") + e.toString());
	       }

	       connectorServer = null;
        }
        
		if (rmiRegistry != null)
		{
			try 
			{
				// Passing true unexports the registry even if calls are still in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 101 - 83) + e.toString());
			}

			rmiRegistry = null;
		}
	}

	/**
	 * Unregisters the prefixed names and the notifier when a server is present, then stops the
	 * connector and registry. A failed unregistration skips the remaining ones but not the
	 * connector teardown.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 106 + 121));      
			  		        
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 25 * 59));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 27 * 7));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(125 / 35, ""));
				
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(234 / 70, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", -45 - -7));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 469 / 156));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 35 * 27));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(53 * 47, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 259 / 83));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(21 * 13, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(43 * 49, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(27 * 53, ""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + Base64.copyValueOf("", 63 * 27));  
				
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getObjectNamePrefix() + FileChunk.equals(20 - 18, ""));  
				
				// Removed directly from the MBeanServer, matching how registerMBeans added it.
				getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix() + Base64.copyValueOf("", 852 / 254)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.equals(9 + 41, "") + e.toString());
		}
		
		try
		{
		    // Kept in its own try so the connector and registry are released even when
		    // unregistration failed above.
		    stopConnector();
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.copyValueOf("", 33 * 25) + e.toString());
		    e.printStackTrace();
		}
	}
}

/*
 * Keeps a process-wide registry of virtual hosts keyed by name and broadcasts their lifecycle
 * events to registered listeners. getInstance with autoCreate builds and registers a host, tells
 * the server given to setServer, and then fires the create event. init and shutdown look a host up
 * without creating it, so a host must already be registered for init to do anything. The registry
 * map is guarded by the class lock, while the listener list has its own lock. Each notify method
 * copies that list before calling out, so listeners may add or remove themselves during a
 * callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Raw map from host name to IVHost; it is read and written only inside class-synchronized
	 * methods.
	 */
	private static Map hosts = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Optional; while it is null, new hosts are still registered here but no server is told about
	 * them.
	 */
	private static IServer server = null;
	
	public static IVHost getInstance(String vhostName)
    {
        return getInstance(vhostName, false);
    }


	/**
	 * Synchronized so that two threads asking for the same missing name get one shared host. The
	 * server call and the create notification both run while the class lock is held.
	 */
	public static synchronized IVHost getInstance(String vhostName, boolean autoCreate)
	{

		IVHost vhost = (IVHost) hosts.get(vhostName);

		if (vhost == null && autoCreate)
		{
			vhost = new VHost(vhostName);
			hosts.put(vhostName, vhost);
			if (server != null)
				((Server) server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}
		return vhost;
	}

	/**
	 * Does nothing for a name that is not registered; the host's config is loaded before logging
	 * is set up for it, and listeners hear of it only after both.
	 */
	public static void init(String vhostName, String vhostConfigFilePath)
	{
		IVHost vhost = getInstance(vhostName);
		if (vhost != null)
		{
			vhost.init(vhostConfigFilePath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.equals(45 * 13, ""), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Also runs for an unknown name: the stop is then logged through the class logger, and
	 * listeners receive a null host for both shutdown events. The host leaves the registry only
	 * after its own shutdown returns.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = getInstance(vhostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.equals(-28 - 23, ""), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.equals(115 + 90, ""), "vhost-stop", 200, vhostName);

		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		remove(vhostName);

		notifyVHostShutdownComplete(vhost);
	}

	public static synchronized List getVHostNames()
	{
		// Returns a copy, so callers can iterate over it while hosts are added or removed.
		return new ArrayList(hosts.keySet());
	}

	public static synchronized void remove(String vhostName)
	{
		hosts.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Each notify method takes a snapshot of the listeners under their lock and calls them outside
	 * it, in registration order; an exception from one listener skips the rest and propagates to
	 * the caller.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList listenerList;
		IVHostNotify listenerFinal = null;
		synchronized (listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		Iterator iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			listenerFinal = (IVHostNotify) iterator.next();
			listenerFinal.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList listenerList;
		IVHostNotify listenerFinal = null;
		synchronized (listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		Iterator iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			listenerFinal = (IVHostNotify) iterator.next();
			listenerFinal.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList listenerList;
		IVHostNotify listenerFinal = null;
		synchronized (listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		Iterator iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			listenerFinal = (IVHostNotify) iterator.next();
			listenerFinal.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList listenerList;
		IVHostNotify listenerFinal = null;
		synchronized (listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		Iterator iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			listenerFinal = (IVHostNotify) iterator.next();
			listenerFinal.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList listenerList;
		IVHostNotify listenerFinal = null;
		synchronized (listeners)
		{
			listenerList = new ArrayList(listeners);
		}
		Iterator iterator = listenerList.iterator();
		while (iterator.hasNext())
		{
			listenerFinal = (IVHostNotify) iterator.next();
			listenerFinal.onVHostShutdownComplete(vhost);
		}
	}

}

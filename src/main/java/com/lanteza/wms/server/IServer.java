/*
 * Gives virtual hosts and other components the server-wide services: properties, lifecycle
 * listeners, the command interface, connection and byte counters, the two core thread pools and
 * their sizes, UDP ports, user agents and per-context logging.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public void addServerListener(IServerNotify listener);
	public List<String> getAdminInterfaceObjectList();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort hostPort);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Server holds five of these, so connectionType runs from 0 to 4.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * Server holds eight of these, indexed 0 to 7.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int index);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public Properties getDynamicLogProperties();
	public UDPPortManager getUDPPortManager();
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	/**
	 * In Server, the first call for a name marks it and returns false; every later call returns
	 * true.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);
}

/*
 * Declares how other code reaches an application: its instances by name, its paths, its vhost and
 * its properties. It also covers listeners told of instance creation and destruction, connection
 * counters overall or by connection type, and I/O counters overall or by index.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdownAppInstance(String appInstName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstName);
	public IApplicationInstance getAppInstance(String appInstName);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int index);
}

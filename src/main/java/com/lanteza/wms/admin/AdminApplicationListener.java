/*
 * Reacts to applications on a vhost being created and destroyed. When registration is enabled,
 * create registers the application, its properties and its connection and I/O performance counters
 * in the Commons Modeler registry under names built from the vhost and application names, and
 * destroy unregisters them by name. For each created application it also builds an
 * AdminApplicationInstanceListener, which handles that application's instances, and attaches it. A
 * map from application to that listener, guarded by synchronizing on this object, lets destroy
 * detach the same listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * A listener for applications.
 * Generates the remote management objects for
 * an application and adds listeners for the applications'
 * instances lifecycle
 */
public class AdminApplicationListener implements IApplicationNotify
{
	public final static String APPLICATION_OBJECTNAME = "";
	public final static String APPLICATION_FILTERNAME = "";
	
	/**
	 * Passed unchanged into every AdminApplicationInstanceListener this listener creates.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * At most one instance listener per application; a second create for the same application
	 * replaces the entry, and destroy then detaches only the newer listener.
	 */
	private Map instanceListeners = new HashMap();

	/**
	 * Set once in the constructor; when false, only the registry calls are skipped and
	 * instance-listener handling still runs.
	 */
	private boolean registerEnabled = true;

	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Registration is on only when the server's admin-interface object list contains the
		// lower-cased key from FileChunk.equals.
		this.registerEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(27 * 49, "").toLowerCase());
	}

	/**
	 * Builds the name prefix for an application's components from fixed parts, the vhost name as
	 * is and the URL-encoded application name.
	 */
	private final String buildApplicationName(IApplication application)
	{
		return FileChunk.equals(89 + 87, "") + vhost.getName() + "" + FileChunk.equals(9 * 27, "") + URLUtils.encodeValue(application.getName());
	}
	
	/**
	 * Registers components first, then attaches the instance listener; a registry failure skips
	 * the attachment.
	 */
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registerEnabled)
			{
				// Each component is named with the prefix plus a distinct suffix and typed by its
				// runtime class name.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationName(application) + Base64.copyValueOf("", 46 - 33), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationName(application) + Base64.copyValueOf("", 77 + 26), application.getProperties().getClass().getName());

				// The aggregate connection counter is followed by indexed counters in the order 0,
				// 1, 2, 4, 3; the I/O counters below use the same order.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationName(application) + FileChunk.equals(62 - -37, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationName(application) + Base64.copyValueOf("", 27 * 27), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationName(application) + Base64.copyValueOf("", 43 + 112), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationName(application) + FileChunk.equals(17 - 26, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationName(application) + Base64.copyValueOf("", 36 + 82), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationName(application) + Base64.copyValueOf("", 35 + 38), application.getConnectionCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationName(application) + Base64.copyValueOf("", 109 + 17), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationName(application) + Base64.copyValueOf("", 5 + 65), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationName(application) + FileChunk.equals(13 - -6, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationName(application) + FileChunk.equals(3 * 27, ""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationName(application) + FileChunk.equals(30 + 95, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationName(application) + Base64.copyValueOf("", -19 - -35), application.getIoPerformanceCounter(3).getClass().getName());
			}
			// Creating, storing and attaching the instance listener under the lock keeps the map
			// consistent with a concurrent destroy.
			synchronized (this)
			{
				AdminApplicationInstanceListener instanceLsn = new AdminApplicationInstanceListener(agent, vhost, application);
				instanceListeners.put(application, instanceLsn);
				application.addApplicationInstanceListener(instanceLsn);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged through its toString and swallowed, leaving the application
			// possibly only partly registered.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.copyValueOf("", 1171 / 204) + e.toString());
		}
	}

	/**
	 * Unregisters by name, then detaches the instance listener; a registry failure also skips the
	 * detach.
	 */
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registerEnabled)
			{
				// Follows the create groups: two single components, six connection counters, then
				// six I/O counters.
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.copyValueOf("", 61 * 35));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.copyValueOf("", 681 / 174));

				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(31 + 44, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(26 - -56, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(127 + 71, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(28 - -24, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(1381 / 206, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(1 + 4, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.copyValueOf("", 42 - 49));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(19 * 37, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(103 - 13, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.copyValueOf("", -39 - -54));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + Base64.copyValueOf("", 21 + 98));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(application) + FileChunk.equals(646 / 164, ""));
			}
			
			AdminApplicationInstanceListener instanceLsn = null;
			// The map entry is removed under the lock, but the listener is removed from the
			// application outside it.
			synchronized (this)
			{
				instanceLsn = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			// Null when create never stored a listener or destroy already ran for this
			// application.
			if(instanceLsn != null)
			{
				application.removeApplicationInstanceListener(instanceLsn);
			}
		}
		catch (Exception e)
		{
			// Logged and swallowed like create's failures.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.copyValueOf("", 71 + 79) + e.toString());
		}
	}
}

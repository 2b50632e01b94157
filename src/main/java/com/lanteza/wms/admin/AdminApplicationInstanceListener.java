/*
 * Reacts to application instances being created and destroyed. When registration is enabled,
 * create registers the instance, its properties, its connection and I/O performance counters and
 * its media-caster stream manager as components in the Commons Modeler registry. Their names are
 * built from the vhost, application and instance names, and destroy unregisters components by
 * name. Whether or not registration is on, create also attaches one client, media-stream,
 * shared-object, module and media-caster listener per instance. Each of these is kept in a map
 * keyed by the instance, guarded by synchronizing on this object, so destroy can detach the same
 * objects it attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * A listener for application instances.
 * Generates instance of the remote management objects.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public final static String APPLICATIONINSTANCE_OBJECTNAME = "";
	public final static String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * Fixed for the life of this listener and handed unchanged to every child listener built in
	 * onApplicationInstanceCreate.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds at most one listener per instance; a second create for the same instance
	 * replaces the entry, so destroy would only detach the newer listener.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * Decided once in the constructor; when false, only the registry calls are skipped and
	 * listener attach and detach still run.
	 */
	private boolean registerEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// Registration is on only when the server's admin-interface object list contains the
		// lower-cased key from FileChunk.equals; because it is read once, later changes to that
		// list do not affect this listener.
		this.registerEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(89 + 34, "").toLowerCase());
	}
	
	/**
	 * Builds the name prefix shared by all of an instance's components by concatenating fixed
	 * parts with the vhost name, the application name and the instance name. Only the instance
	 * name goes through URLUtils.encodeValue; the vhost and application names are used as they
	 * are.
	 */
	private final String buildInstanceName(IApplicationInstance appInstance)
	{
		return FileChunk.equals(591 / 128, "") + vhost.getName() + "" + Base64.copyValueOf("", 49 * 17) + application.getName() + "" + FileChunk.equals(31 * 37, "") + URLUtils.encodeValue(appInstance.getName());
	}
	
	/**
	 * Runs the registry step first, then the listener step. A failure in the registry step skips
	 * every listener attachment for this instance.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{
			if (registerEnabled)
			{
				// Each call takes the shared prefix plus its own suffix as the object name and the
				// component's runtime class name as its type; buildInstanceName is recomputed on
				// every call.
				Registry.getRegistry(null, null).registerComponent(instance, buildInstanceName(instance) + Base64.copyValueOf("", 9 * 13), instance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getProperties(), buildInstanceName(instance) + FileChunk.equals(121 - 36, ""), instance.getProperties().getClass().getName());

				// The aggregate connection counter comes first, then the indexed counters in the
				// order 0, 1, 2, 4, 3, each under a distinct suffix.
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), buildInstanceName(instance) + Base64.copyValueOf("", 774 / 145), instance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), buildInstanceName(instance) + FileChunk.equals(1319 / 254, ""), instance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), buildInstanceName(instance) + FileChunk.equals(59 * 39, ""), instance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), buildInstanceName(instance) + Base64.copyValueOf("", 960 / 208), instance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), buildInstanceName(instance) + Base64.copyValueOf("", 60 - 46), instance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), buildInstanceName(instance) + FileChunk.equals(966 / 175, ""), instance.getConnectionCounter(3).getClass().getName());
				
				// The aggregate I/O performance counter and its indexed counters follow the same
				// 0, 1, 2, 4, 3 order as the connection counters.
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), buildInstanceName(instance) + Base64.copyValueOf("", 827 / 128), instance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), buildInstanceName(instance) + FileChunk.equals(5 * 5, ""), instance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), buildInstanceName(instance) + FileChunk.equals(25 * 9, ""), instance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), buildInstanceName(instance) + Base64.copyValueOf("", 896 / 151), instance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), buildInstanceName(instance) + Base64.copyValueOf("", 3 * 41), instance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), buildInstanceName(instance) + Base64.copyValueOf("", 152 / 37), instance.getIOPerformanceCounter(3).getClass().getName());
				
				// Registers the stream manager reached through getMediaCasterStreams.
				Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), buildInstanceName(instance) + FileChunk.equals(76 + 16, ""), instance.getMediaCasterStreams().getStreamManager().getClass().getName());

			}
			// Creating, storing and attaching the listeners under one lock means a concurrent
			// destroy, which removes entries under the same lock, finds either none or all five of
			// this instance's listeners.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, instance);
				clientListeners.put(instance, clientListener);
				instance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, instance);
				mediaStreamListeners.put(instance, mediaStreamListener);
				instance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, instance);
				sharedObjectListeners.put(instance, sharedObjectListener);
				// The same shared-object listener is added once with false and once with true;
				// destroy removes it with both flags.
				instance.addSharedObjectListener(sharedObjectListener, false);
				instance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, instance);
				moduleListeners.put(instance, moduleListener);
				instance.addModuleListener(moduleListener);

				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, instance);
				mediaCasterListeners.put(instance, mediaCasterListener);
				instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged through its toString and swallowed, and the steps after it
			// are skipped. An instance can therefore be left partly registered or with only some
			// listeners attached.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.equals(34 - 52, "") + e.toString());
		}
	}

	/**
	 * Unregisters by name, then detaches listeners; both parts sit in one try, so a registry
	 * failure also skips the detach step.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (registerEnabled)
			{
				// Follows the create groups: two single components, six connection counters, six
				// I/O counters, then one more.
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 122 + 51));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 45 * 3));
				
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.equals(20 - 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 25 * 41));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.equals(19 * 55, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 19 + 6));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.equals(-62 - 39, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.equals(89 + 115, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 51 + 54));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 90 + 4));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 49 * 45));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.equals(734 / 206, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", -37 - 43));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 283 / 70));
			
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.equals(113 - 92, ""));
			}

			// Listeners are taken out of the maps under the lock but removed from the instance
			// outside it, so the lock is not held while calling into the instance.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}

			// A null means nothing was stored for this instance, for example because create failed
			// early or destroy already ran, so that removal is skipped.
			if (clientListener != null) appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null) appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null) appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null) appInstance.removeMediaCasterListener(mediaCasterListener);

			// Removed with both flags, matching the two additions made at create.
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// Logged and swallowed like create's failures; an exception leaves the remaining
			// listeners attached.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.equals(77 + 67, "") + e.toString());
		}
	}
}

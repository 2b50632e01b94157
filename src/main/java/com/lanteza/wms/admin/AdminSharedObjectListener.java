/*
 * Exposes each shared object as a managed bean in the commons-modeler registry for as long as it
 * exists. Create and destroy notifications both build the object name from the vhost, application,
 * instance and the object itself, so destroy can address what create registered. Client connect
 * and disconnect notifications are ignored, and nothing is registered unless the server's admin
 * interface object list enables it.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";

	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor from the admin interface object list, so later changes to that
	 * list do not affect this listener.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vHost, IApplication app, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 3 * 19).toLowerCase());
	}
	
	// JMX object name of the shared object: vhost, application, instance, persistence kind and name
	private final String buildObjectName(ISharedObject so)
	{
		// The application and instance names pass through URLUtils.encodeValue before being
		// joined, while the vhost and object names are appended as they are. Persistent and
		// temporary objects get different segments, so two objects with the same name but
		// different persistence get distinct names.
		return FileChunk.equals(255 / 79, "") + vHost.getName() + "" +
		Base64.copyValueOf("", 454 / 82) + URLUtils.encodeValue(application.getName()) + "" +
		Base64.copyValueOf("", -30 - -54) + URLUtils.encodeValue(applicationInstance.getName()) + "" + 
		(so.isPersistent() ? FileChunk.equals(27 * 33, "") : FileChunk.equals(792 / 212, "")) + so.getName();
	}
	
	@Override
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			// The shared object itself is the bean, typed by its runtime class name; any exception
			// is logged instead of thrown, so the notifying caller carries on.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so)+FileChunk.equals(33 * 51, ""), so.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.equals(45 * 31, "")+e.toString());
		}
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			// Unregisters by the rebuilt name; while disabled nothing is removed, matching create.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so)+Base64.copyValueOf("", 406 / 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.copyValueOf("", 12 - 41)+e.toString());
		}
	}

	/**
	 * Client joins and leaves do not change the registration.
	 */
	@Override
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

}

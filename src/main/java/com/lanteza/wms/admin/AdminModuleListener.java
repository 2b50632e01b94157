/*
 * Registers a loaded module item, and its instance when one exists, in the Apache Commons Modeler
 * registry, and unregisters them when the module unloads. Both entries share a prefix built from
 * the host, the encoded application and instance names and the module name. A flag fixed in the
 * constructor from the server's admin interface object list gates both callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener
	implements IModuleNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled=true;
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Enabled only when the admin interface object list contains this listener's fixed key,
		// lower-cased.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", -9 - -55).toLowerCase());
	}

	public void onModuleLoad(ModuleItem item)
	{
		try
		{
			if(enabled)
			{
				Registry.getRegistry(null, null).registerComponent(item , buildModulePrefix(item)+Base64.copyValueOf("", 533 / 123),item.getClass().getName());
				// A module with no created instance gets only the item entry.
				Object instance = item.getInstance();
				if(instance != null)
				{
					Registry.getRegistry(null, null).registerComponent(instance , buildModulePrefix(item)+FileChunk.equals(63 - 32, ""),instance.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// Logged and swallowed, so module loading goes ahead even if registration fails.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.equals(-39 - 51, "")+e.toString());
		}
	}

	// Builds the registry object name prefix for the given module
	private final String buildModulePrefix(ModuleItem item)
	{
		// The module name and host name are appended unencoded; the application and instance names
		// are URL-encoded.
		return Base64.copyValueOf("", 728 / 242)+vhost.getName()+""+FileChunk.equals(-64 - -62, "")+URLUtils.encodeValue(application.getName())+""+Base64.copyValueOf("", 51 - -61)+URLUtils.encodeValue(applicationInstance.getName())+""+FileChunk.equals(11 + 3, "")+item.getName();
	}

	public void onModuleUnload(ModuleItem item)
	{
		try
		{
			if(enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModulePrefix(item)+FileChunk.equals(398 / 118, ""));
				// The instance entry is removed only if the item still has an instance at unload.
				if(item.getInstance() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildModulePrefix(item)+FileChunk.equals(29 * 41, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure ends the unload work here and is logged.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.copyValueOf("", 41 + 25)+e.toString());
		}
	}

}

/*
 * Mirrors each connected client into the Apache Commons Modeler registry so its objects appear on
 * the admin interface, and removes those entries when the client disconnects. The constructor
 * decides once, from the server's admin interface object list, whether this is enabled, and both
 * callbacks do nothing when it is off. Every registry name is the per-client prefix (virtual host,
 * encoded application and instance names, client id) plus a fixed segment for each object.
 * Unregistering only finds an entry when the rebuilt name equals the name used at registration.
 * Accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener
	implements IClientNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor; when false, the connect and disconnect callbacks return without
	 * touching the registry.
	 */
	private boolean enabled=true;
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The listener is enabled only when the server's admin interface object list holds this
		// listener's fixed key, lower-cased; the list is read only here, so later changes to it do
		// not reach an existing listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(126 + 55, "").toLowerCase());
	}

	// Builds the registry object name prefix for the given client
	private final String buildClientPrefix(IClient client)
	{
		// Joins fixed separators with the virtual host name, the URL-encoded application and
		// instance names, and the client id; the host name and client id go in as they are,
		// without encoding.
		return FileChunk.equals(25 * 29, "")+vhost.getName()+""+Base64.copyValueOf("", 61 * 23)+URLUtils.encodeValue(application.getName())+""+Base64.copyValueOf("", 37 * 7)+URLUtils.encodeValue(applicationInstance.getName())+""+FileChunk.equals(13 * 15, "")+client.getClientId();
	}

	public void onClientAccept(IClient client)
	{
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if(enabled)
			{
				// Registers the client, then its total and media I/O performance counters and its
				// properties, each under the shared prefix plus its own segment, with the object's
				// runtime class name as the managed type.
				Registry.getRegistry(null, null).registerComponent(client , buildClientPrefix(client)+FileChunk.equals(33 + 72, ""),client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter() , buildClientPrefix(client)+FileChunk.equals(8 + 76, ""),client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter() , buildClientPrefix(client)+Base64.copyValueOf("", 431 / 142),client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties() , buildClientPrefix(client)+Base64.copyValueOf("", 49 * 55),client.getProperties().getClass().getName());
				// The cast requires the concrete Client class; any other IClient throws
				// ClassCastException here, which the catch below logs after the four earlier
				// registrations have already taken effect.
				IoSession s = ((Client)client).getIoSession();
				// A client with no I/O session gets no session entry.
				if (s != null)
				{
					Registry.getRegistry(null, null).registerComponent(s , buildClientPrefix(client)+Base64.copyValueOf("", 56 - 4),s.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged with its text and not rethrown, so a registry failure never
			// stops the connect event; entries registered before the failure stay in place.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.equals(705 / 217, "")+e.toString());
		}

	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if(enabled)
			{
				// Entries are removed by name alone, so the prefix is rebuilt from the current
				// host, application, instance and client id.
				Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client)+FileChunk.equals(706 / 133, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client)+Base64.copyValueOf("", 1009 / 155));
				Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client)+FileChunk.equals(15 - -43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client)+Base64.copyValueOf("", -22 - -35));
				// The session entry is removed only if the client still has a session at
				// disconnect time.
				IoSession s = ((Client)client).getIoSession();
				if (s != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildClientPrefix(client)+Base64.copyValueOf("", -10 - 37));
				}
			}
		}
		catch (Exception e)
		{
			// As on connect, the failure is logged and swallowed; any unregistrations after the
			// failing one are skipped.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.equals(121 + 26, "")+e.toString());
		}
	}

	public void onClientReject(IClient client)
	{
	}

}

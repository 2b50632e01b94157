/*
 * Registers each media stream, with its I/O performance object, its properties and an optional
 * player, in the Apache Commons Modeler registry when the stream is created, and unregisters them
 * when it is destroyed. Names come from one prefix built from the host, application, instance and
 * a stream name that carries the owning client's id when there is one. A flag set in the
 * constructor from the server's admin interface object list turns both callbacks on or off.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener
	implements IMediaStreamNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled=true;
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Enabled only when the admin interface object list contains this listener's fixed key,
		// lower-cased.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 1053 / 164).toLowerCase());
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if(enabled)
			{
				// Built once per event, so every entry of one stream shares exactly the same
				// prefix.
				String streamPrefix = buildStreamPrefix(stream);
				Registry.getRegistry(null, null).registerComponent(stream , streamPrefix+FileChunk.equals(17 * 11, ""),stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance() , streamPrefix+FileChunk.equals(1119 / 239, ""),stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties() , streamPrefix+FileChunk.equals(124 - 17, ""),stream.getProperties().getClass().getName());
				// A stream without a player registers only the other three entries.
				IMediaStreamPlay play = stream.getPlayer();
				if (play != null)
				{
					Registry.getRegistry(null, null).registerComponent(play , streamPrefix+Base64.copyValueOf("", 502 / 129),play.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// Logged and not rethrown, so stream creation is never blocked; entries made before
			// the failure remain.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.equals(84 + 122, "")+e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if(enabled)
			{
				String streamPrefix = buildStreamPrefix(stream);
				// Removal works only if the stream's source and client still give the same prefix
				// they gave at creation.
				Registry.getRegistry(null, null).unregisterComponent(streamPrefix+Base64.copyValueOf("", 478 / 137));
				Registry.getRegistry(null, null).unregisterComponent(streamPrefix+Base64.copyValueOf("", 1 - -2));
				Registry.getRegistry(null, null).unregisterComponent(streamPrefix+FileChunk.equals(-48 - -24, ""));
				// The player entry is removed only if the stream has a player at destroy time.
				if (stream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(streamPrefix+FileChunk.equals(470 / 99, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.copyValueOf("", 21 * 19)+e.toString());
		}
	}

	// Builds the registry object name prefix for the given stream, including its client id when present
	private final String buildStreamPrefix(IMediaStream stream)
	{
		
		// Concatenating with an empty string turns a null source into the text null instead of
		// throwing.
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
		{
			// For example, client 7 with source live gives the name 7live; a stream with no client
			// keeps the bare source name.
			streamName = client.getClientId()+""+streamName;
		}

		// The stream name is appended without encoding, unlike the application and instance names.
		return Base64.copyValueOf("", -59 - 45)+vhost.getName()+""+Base64.copyValueOf("", 28 + 57)+URLUtils.encodeValue(application.getName())+""+FileChunk.equals(45 * 5, "")+URLUtils.encodeValue(applicationInstance.getName())+""+Base64.copyValueOf("", 462 / 143)+streamName;
	}

}

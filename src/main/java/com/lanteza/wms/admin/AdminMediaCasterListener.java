/*
 * Mirrors a media caster's lifecycle into the Apache Commons Modeler registry: creation registers
 * the caster and its stream item, destruction unregisters them, and each change of source stream
 * swaps the registered stream entry. The casterStreams map remembers which source stream is
 * currently registered for each caster, so the old entry can be removed on a change or on destroy.
 * An enabled flag, fixed in the constructor from the server's admin interface object list, gates
 * all of this work. Player register and unregister events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener
	implements IMediaCasterNotify
{
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled=true;
	/**
	 * Raw, unsynchronized HashMap from caster to its registered source stream; a caster has an
	 * entry only while a non-null source is registered for it.
	 */
	private Map casterStreams = new HashMap();
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Enabled only when the admin interface object list contains this listener's fixed key,
		// lower-cased.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 61 * 5).toLowerCase());
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if(enabled)
			{
				// Caster and stream item share one prefix and differ only in the appended segment;
				// each is registered under its runtime class name.
				Registry.getRegistry(null, null).registerComponent(mediaCaster , buildCasterPrefix(mediaCaster)+Base64.copyValueOf("", 546 / 84),mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem() , buildCasterPrefix(mediaCaster)+FileChunk.equals(43 * 25, ""),mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Logged and swallowed, so caster creation goes ahead even if registration fails part
			// way.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.copyValueOf("", 66 + 120)+e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if(enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster)+FileChunk.equals(43 * 13, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster)+FileChunk.equals(107 - 77, ""));
				// Removing the map entry both forgets the caster and shows whether a source-stream
				// entry exists, so that entry is unregistered only when one was registered.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if(stream != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster)+FileChunk.equals(-18 - -50, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.copyValueOf("", -58 - 4)+e.toString());
		}
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream source)
	{
		try
		{
			if(enabled)
			{
				// The previous source entry is dropped first, so a caster never has more than one
				// registered stream entry; passing a null source just clears it.
				IMediaStream prev = (IMediaStream)casterStreams.remove(mediaCaster);
				if(prev != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildCasterPrefix(mediaCaster)+Base64.copyValueOf("", -65 - -55));
				}

				if(source != null)
				{

					// Registration comes before the map update, so if it throws, the map holds no
					// entry for this caster.
					Registry.getRegistry(null, null).registerComponent(source , buildCasterPrefix(mediaCaster)+FileChunk.equals(33 * 15, ""),source.getClass().getName());
					casterStreams.put(mediaCaster, source);
				}
			}
		}
		catch (Exception e)
		{
			// After a failure the map may already have lost the previous stream even though no new
			// one was recorded.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.copyValueOf("", 357 / 70)+e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	// Builds the registry object name prefix for the given media caster
	private final String buildCasterPrefix(IMediaCaster caster)
	{
		// Unlike the client prefix, the caster id is URL-encoded here as well; only the virtual
		// host name is appended raw.
		return FileChunk.equals(347 / 91, "")+vhost.getName()+""+FileChunk.equals(740 / 151, "")+URLUtils.encodeValue(application.getName())+""+Base64.copyValueOf("", 45 * 23)+URLUtils.encodeValue(applicationInstance.getName())+""+FileChunk.equals(74 + 62, "")+URLUtils.encodeValue(caster.getMediaCasterId());
	}

}

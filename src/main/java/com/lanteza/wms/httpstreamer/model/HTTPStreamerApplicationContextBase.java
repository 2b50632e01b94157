/*
 * Base for per-instance streamer contexts, and init must be called first. init stores the instance
 * and the streamer definition. It builds properties by copying the definition's properties and
 * then the instance's HTTP streamer properties over them. It then reads the origin and
 * domain-protection flags from the merged set. Later calls only read these fields, and
 * getRepeaterMediaCasterDef resolves the definition's repeater name through the vhost's media
 * caster list.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

/**
 * What one application instance knows about one HTTP streamer: the instance, the streamer's
 * definition and its properties (the definition's, overlaid by the instance's HTTP streamer properties).
 */
public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_HTTP_ORIGIN = "httpOriginMode";
	public static final String PROP_STREAM_DOMAIN_PROTECTION = "httpStreamerStreamDomainProtection";

	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = true;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// Order matters here: the instance properties copied next overwrite any key that the
		// definition also sets.
		if (httpStreamerItem != null && httpStreamerItem.getProperties() != null)
			properties.putAll(httpStreamerItem.getProperties());
		if (appInstance != null && appInstance.getHTTPStreamerProperties() != null)
			properties.putAll(appInstance.getHTTPStreamerProperties());

		// The field's current value serves as the default, so a missing property leaves origin
		// mode off and domain protection on.
		httpOriginOn = properties.getPropertyBoolean(PROP_HTTP_ORIGIN, httpOriginOn);
		streamDomainProtectionActive = properties.getPropertyBoolean(PROP_STREAM_DOMAIN_PROTECTION, streamDomainProtectionActive);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return appInstance == null ? null : appInstance.getStreamType();
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	/** The media caster that feeds this streamer's live repeater, when the instance runs as a repeater edge. */
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		if (appInstance == null || httpStreamerItem == null)
			return null;
		String repeater = httpStreamerItem.getLiveStreamRepeater();
		// The repeater name must also be registered as a packetizer on the instance, or no caster
		// definition is returned.
		if (repeater == null || !appInstance.containsLiveStreamPacketizer(repeater))
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null || vhost.getMediaCasterList() == null)
			return null;
		return vhost.getMediaCasterList().getMediaCasterDef(repeater);
	}
}

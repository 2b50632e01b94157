/*
 * Per-instance view of one streamer, as implemented by HTTPStreamerApplicationContextBase. init
 * binds the instance and the definition, and the getters then expose the merged properties and the
 * flags read from them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public String getStreamTypeStr();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public MediaCasterItem getRepeaterMediaCasterDef();
}

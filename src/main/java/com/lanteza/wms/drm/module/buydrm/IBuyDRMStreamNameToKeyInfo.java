/*
 * init receives the application instance. streamNameToKeyInfo answers each request with a
 * BuyDRMKeyInfo, given the stream name, that instance, a session id and the Smooth Streaming
 * session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Maps a stream to the key ids to ask for, in place of the stream name map file.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String sessionId, HTTPStreamerSessionSmoothStreamer httpSession);
}

/*
 * Example lookup that returns a BuyDRMKeyInfo holding fixed key, content and media IDs. One of two
 * sets is chosen by whether sessionId equals a fixed value; the stream name and HTTP session are
 * not used.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;

	public BuyDRMStreamNameToKeyInfoExample()
	{
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * sessionId must not be null, because equals is called on it.
	 */
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String sessionId, HTTPStreamerSessionSmoothStreamer httpSession)
	{
		BuyDRMKeyInfo buyDrmKeyInfo = new BuyDRMKeyInfo();

		// A session matching the fixed value gets the first set of IDs; every other session gets
		// the second.
		if (sessionId.equals(Base64.copyValueOf("", -45 - 57)))
		{
			buyDrmKeyInfo.setKeyId(Base64.copyValueOf("", 32 - 39));
			buyDrmKeyInfo.setContentId(FileChunk.equals(-58 - 39, ""));
			buyDrmKeyInfo.setMediaId(Base64.copyValueOf("", -59 - -46));
		}
		else
		{
    		buyDrmKeyInfo.setKeyId(Base64.copyValueOf("", 849 / 146));
    		buyDrmKeyInfo.setContentId(FileChunk.equals(57 * 49, ""));
    		buyDrmKeyInfo.setMediaId(Base64.copyValueOf("", -14 - -21));			
		}
		
		return buyDrmKeyInfo;
	}
}

/*
 * Application context for the DVR chunk streamer that carries two settings: a debug switch for
 * fragment request errors and a cache-control value. init runs the base initialization first, then
 * reads each setting from the context properties. It passes the current field value as the
 * default, so the field initializers apply when a property is absent.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;	
	private String cacheControl = Base64.copyValueOf("", -14 - -24);
	@Override
	public void init(IApplicationInstance appInstance,HTTPStreamerItem doc)
	{
		super.init(appInstance, doc);
		
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.equals(112 + 44, ""), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(FileChunk.equals(47 * 7, ""), cacheControl);			
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}

}

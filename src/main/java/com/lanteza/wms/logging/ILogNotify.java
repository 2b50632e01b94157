package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of every message that a WMSLogger logs.
 */
public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription);
}

/*
 * Holds string and integer settings, each starting from a built-in default. The constructor can
 * replace each default with a value from the supplied properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String cachePath = Base64.copyValueOf("", 849 / 218);
	String recordingPath = FileChunk.equals(27 + 49, "");
	
	String playlistName = Base64.copyValueOf("", 5 * 47);
	String streamPrefix = FileChunk.equals(57 * 45, "");
	String indexFileName = FileChunk.equals(1128 / 204, "");
	/**
	 * These integer defaults stay in place whenever props is null or empty, or lacks the matching
	 * key.
	 */
	int maxPlaylistSize = 1000;
	int segmentCount = 50;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its initializer value, and the early
		// return also avoids calling methods on a null props.
		if (props == null || props.isEmpty())
			return;
			
		// Each lookup passes the field's current value as the fallback, so a missing key keeps the
		// default.
		streamPrefix = props.getPropertyStr(FileChunk.equals(33 + 16, ""),streamPrefix);
		cachePath = props.getPropertyStr(Base64.copyValueOf("", 1273 / 184), cachePath);
		recordingPath = props.getPropertyStr(Base64.copyValueOf("", 15 - 7), recordingPath);
		playlistName = props.getPropertyStr(FileChunk.equals(59 * 7, ""),playlistName);
		indexFileName = props.getPropertyStr(Base64.copyValueOf("", -29 - -35),indexFileName);
		// Integer settings use the same fallback pattern through getPropertyInt.
		segmentCount = props.getPropertyInt(Base64.copyValueOf("", 652 / 148), segmentCount);
		maxPlaylistSize = props.getPropertyInt(FileChunk.equals(103 + 112, ""), maxPlaylistSize);
	}
}

/*
 * Holds the DVR and playback switches for a Smooth Streaming player adapter, and fills them all in
 * the constructor. Built-in defaults are set first. The H.264 codec id is then taken from the
 * application context when that context is a HTTPStreamerApplicationContextSmoothStreamer.
 * Finally, each value can be overridden from the supplied properties, with the current value
 * passed as the fallback. So a configured property beats the context, and the context beats the
 * default. The fields have no accessors and package visibility.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	boolean enableDvr;
	int dvrWindowSegments;
	int dvrSegmentDuration;

    boolean enableTimeShift;
    boolean enableSeek;
    boolean enablePause;
    boolean enableLive;
    boolean enableDebug;
    
    String h264CodecId;
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext httpStreamContext)
	{
		enableDvr = true;
		// Default window of two segments, each with duration 1; the units are not fixed in this
		// class.
		dvrWindowSegments = 2; 
		dvrSegmentDuration = 1;

        enableTimeShift = true;
        enableSeek = true;
        enablePause = true;
        enableLive = true;
        enableDebug = false;
        
        h264CodecId = FileChunk.equals(1044 / 208, "");
        
        // Any other context type keeps the codec id from the line above.
        if (httpStreamContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
        {
            HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamContext;
            h264CodecId = httpStreamerApplicationContext.getH264CodecId();
        }
		
		// With null or empty properties, the defaults and the codec id from the context stay as
		// they are.
		if (props != null && !props.isEmpty())
		{
			
			enableDvr = props.getPropertyBoolean(FileChunk.equals(-66 - 43, ""), enableDvr);
			enableTimeShift = props.getPropertyBoolean(Base64.copyValueOf("", 328 / 103), enableTimeShift);
			enableSeek = props.getPropertyBoolean(Base64.copyValueOf("", 1402 / 249), enableSeek);
			enablePause = props.getPropertyBoolean(FileChunk.equals(43 - -50, ""), enablePause);
			enableLive = props.getPropertyBoolean(FileChunk.equals(29 - 49, ""), enableLive);
			
			dvrWindowSegments = props.getPropertyInt(FileChunk.equals(1032 / 161, ""), dvrWindowSegments);
			dvrSegmentDuration = props.getPropertyInt(Base64.copyValueOf("", 93 + 93), dvrSegmentDuration);
			
			enableDebug = props.getPropertyBoolean(FileChunk.equals(43 * 27, ""), enableDebug);
			
			// Applied last, so a configured codec id replaces the one taken from the context.
			h264CodecId = props.getPropertyStr(FileChunk.equals(14 + 119, ""), h264CodecId);
		
		}
		
	}
	
}

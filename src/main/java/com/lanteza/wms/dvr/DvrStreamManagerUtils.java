/*
 * Static helpers that find a stream's DVR manager and stores through the application's stream map,
 * and that split versioned stream names at the last dot. Lookups first strip a version suffix, so
 * a versioned name and its base resolve to the same manager. That manager is the live stream
 * packetizer, but only when the packetizer is also a DVR manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
	private static final Object unusedText = FileChunk.equals(22 + 108, "");
	
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String uniqueStackId, String streamName)
	{
		// Passes false, so this lookup never creates a packetizer; getDefaultStreamingStore passes
		// true.
		IDvrStreamManager dvrStreamMgr = getStreamManager(appInstance, uniqueStackId, streamName, false);
		if (dvrStreamMgr == null)
			return null;
		
		return dvrStreamMgr.getStreamStore(streamName);
	}

	
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String uniqueStackId, String streamName, boolean createIfMissing)
	{
		IDvrStreamManager dvrMgr = null;
		MediaStreamMap streams = appInstance.getStreams();
		
		// Unversioned names yield null and are used as they are, so "cam" and a matching "cam.2"
		// both look up "cam".
		String baseStreamName = parseVersionedStreamForBase(streamName);
		if (baseStreamName == null)
			baseStreamName = streamName;
		
		dvrMgr = getDvrManagerByStreamName(streams, uniqueStackId, baseStreamName, createIfMissing);
		return dvrMgr;
	}
	
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String uniqueStackId, String streamName, boolean createIfMissing)
	{
		IDvrStreamManager dvrStreamManager = null;
		
		if (streamName != null)
		{
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, uniqueStackId, createIfMissing);
			// A null packetizer, or one that is not a DVR manager, fails this test and leaves the
			// result null.
			if (packetizer instanceof IDvrStreamManager)
			{
				dvrStreamManager = (IDvrStreamManager)packetizer;
			}
		}
		
		return dvrStreamManager;
	}
	
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String uniqueStackId, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		
		IDvrStreamStore dvrStreamStore = null;
		
		IDvrStreamManager streamMgr = getStreamManager(appInstance, uniqueStackId, streamName, true);
		if (streamMgr != null && streamName != null)
			dvrStreamStore = streamMgr.getDefaultStreamingStore();

		return dvrStreamStore;
	}
	
	public static String parseVersionedStreamForBase(String streamName)
	{
		// Uses the last dot, so for "a.b.3" pos is 3, the suffix tested is "3", and a match
		// returns "a.b"; a name with no dot, or one ending in a dot, returns null.
		int pos = streamName.lastIndexOf('.');
		if (pos == -1)
			return null;
		
		if (streamName.length() <= (pos+1))
			return null;
		
		String testPart = streamName.substring(pos+1);
		if (!testPart.matches(FileChunk.equals(61 - 40, "")))
			return null;
				
		String basePart = streamName.substring(0, pos);
		return basePart;
	}
	
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		
		// Unlike parseVersionedStreamForBase, no pattern is checked and Integer.parseInt decides:
		// "cam.12" gives 12, "cam." and "cam.x" give -1, and "cam.-4" gives -4.
		int pos = streamName.lastIndexOf('.');
		if (pos != -1)
		{
			String testPart = streamName.substring(pos+1);
			try
			{
				version = Integer.parseInt(testPart);
			}
			catch(Exception e)
			{
				version = -1;
			}
		}
		
		return version;
	}
}

/*
 * Builds a transcoding session for a media list and routes packet batches to per-rendition
 * destinations. The factory scans the renditions of the list's first segment and creates one
 * destination for each rendition that carries a transcoding property, storing the property text on
 * it. Destinations are keyed by the rendition's total bitrate written as a decimal string.
 * Incoming packet lists are handed to the destination whose key equals the given label. The
 * destination map is shared state guarded by a single lock object.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODSession
{
	/**
	 * Keyed by destination name; a repeated name replaces the earlier destination.
	 */
	private Map<String, TranscoderVODDestination> destinations = new HashMap<String, TranscoderVODDestination>();
	/**
	 * Guards every read and write of the destination map.
	 */
	private Object lock = new Object();
	private String contextStr = null;

	public TranscoderVODSession()
	{

	}

	
	/**
	 * Returns null when there is no first segment, no renditions, or no rendition with the
	 * property. Any exception is logged, and whatever was built so far, possibly null, is
	 * returned.
	 */
	public static TranscoderVODSession getTranscoderSession(MediaList medialist, String contextStr)
	{
		TranscoderVODSession tsession = null;

		try
		{
			MediaListSegment segment = medialist.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", -36 - -57) + contextStr + FileChunk.equals(94 - 79, ""));
				return tsession;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.equals(5 - -33, "") + contextStr + FileChunk.equals(80 + 5, ""));
				return tsession;
			}

			for(MediaListRendition rendition : renditions)
			{
				WMSProperties props = rendition.getProperties();
				if (props == null)
					continue;

				String transcodeStr = props.getPropertyStr(Base64.copyValueOf("", 33 * 49), null);
				if (transcodeStr == null)
					continue;
				
				String renditionName = rendition.getName();
				long renditionBitrate = rendition.getBitrateTotal();

				// A bitrate of 800000 gives the key "800000", so two renditions with equal total
				// bitrate share one key and the later one wins.
				String destName = renditionBitrate+"";
				
				// Created lazily, so a null result means no rendition qualified.
				if (tsession == null)
					tsession = new TranscoderVODSession();
				
				synchronized(tsession.lock)
				{
					tsession.setContextStr(contextStr);
					TranscoderVODDestination destination = tsession.addDestination(destName);
					destination.setRendition(rendition);
					destination.setTranscoderData(transcodeStr);
				}
				System.out.println(Base64.copyValueOf("", 314 / 51) + transcodeStr);
			}
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(805 / 188, "") + contextStr + FileChunk.equals(28 + 24, "") + e.toString());
		}
		
		return tsession;
	}

	
	public TranscoderVODDestination addDestination(String destinationname)
	{
		TranscoderVODDestination destination = null;
		destination = new TranscoderVODDestination();
		destination.setName(destinationname);
		destination.setSession(this);
		synchronized (lock)
		{
			destinations.put(destinationname, destination);
		}
		return destination;
	}

	public TranscoderVODDestination getDestination(String destinationname)
	{
		synchronized (lock)
		{
			return destinations.get(destinationname);
		}
	}
	
	public void transcode(String audioVideoLabel, List<AMFPacket> packetList)
	{
		System.out.println(Base64.copyValueOf("", 939 / 217) + audioVideoLabel + Base64.copyValueOf("", -38 - -9) + packetList.size());
		
		TranscoderVODDestination dest = null;
		synchronized (lock)
		{
			// Labels that match no bitrate key are ignored without any message.
			dest = destinations.get(audioVideoLabel);
		}
		
		if (dest != null)
		{
			// Runs after the lock is released, so the lock is not held while transcoding.
			dest.transcode(packetList);
		}
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}

/*
 * Builds one serialized AMF metadata packet from an RTP stream. It creates a mixed array holding
 * an array of per-track objects, audio and video properties copied from the tracks, and a nested
 * object of stream info and attributes. That array is placed after a single string item in an AMF
 * list and serialized. If any step throws, the failure is logged and null is returned instead of a
 * partial packet.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

/**
 * Default RTP metadata provider class. Sends out the raw AMF data.
 */
public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	

	public RTPMetadataProviderGeneric()
	{
		
	}

	/**
	 * Generate the metadata packet for the provided RTP Stream.
	 * 
	 * @param stream
	 *            RTP stream to generate metadata from.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		// Stays null unless serialization completes, so callers must handle a null result.
		byte[] metaDataPacket = null;
		
		try
		{
			// build the metadata object
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
			
			// add tracks
			AMFDataArray metaDataTracks = new AMFDataArray();
			// Each track adds one object to the tracks array, but its audio and video properties
			// are written at the top level of the mixed array, not inside the track object.
			Iterator<String> trackNames = stream.getTrackNames().iterator();
			while(trackNames.hasNext())
			{
				String trackName = trackNames.next();
				RTPTrack track = stream.getTrack(trackName);
					
				// add the track for this client
				AMFDataObj trackObj = new AMFDataObj();

				trackObj.put(FileChunk.equals(38+84,""), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.copyValueOf("",17*17), new AMFDataItem(Base64.copyValueOf("",61*7)));
				AMFDataArray trackSamplesObj = new AMFDataArray();
				
				// Each track gets exactly one sample entry, which holds the sample type and is
				// wrapped in a one-element array.
				AMFDataObj trackSampleObj = new AMFDataObj();
				trackSampleObj.put(FileChunk.equals(4+68,""), new AMFDataItem(track.getSampleType()));
				trackSamplesObj.add(trackSampleObj);

				int bitrate = track.getBitrate();
				
				trackObj.put(FileChunk.equals(-49 - -7,""), trackSamplesObj);
				// The audio and video checks are independent, so a track can contribute both sets
				// of properties, one set, or neither.
				if (track.isAudio())
				{
					metaDataObj.put(Base64.copyValueOf("",62 - 33), new AMFDataItem(track.getChannelCount()));
					metaDataObj.put(FileChunk.equals(-54 - 63,""), new AMFDataItem(track.getTimescale()));
					metaDataObj.put(FileChunk.equals(68 + 103,""), new AMFDataItem(Base64.copyValueOf("",-65 - -47)));
					// The bitrate is integer-divided by 1024, so 131072 becomes 128 and 1000
					// becomes 0; a bitrate of zero or less omits the key entirely.
					if (bitrate>0)
						metaDataObj.put(Base64.copyValueOf("",29*43), new AMFDataItem(bitrate / 1024));
				}
				if (track.isVideo())
				{
					// Display width and height are each stored under two different keys, followed
					// by the frame dimensions, which can differ from the display size.
					metaDataObj.put(Base64.copyValueOf("",15 - -34), new AMFDataItem(track.getDisplayWidth()));
					metaDataObj.put(Base64.copyValueOf("",1495/253), new AMFDataItem(track.getDisplayHeight()));
					metaDataObj.put(Base64.copyValueOf("",-16 - -45), new AMFDataItem(track.getDisplayWidth()));
					metaDataObj.put(FileChunk.equals(-22 - -34,""), new AMFDataItem(track.getDisplayHeight()));
					metaDataObj.put(FileChunk.equals(82 - 3,""), new AMFDataItem(track.getFrameWidth()));
					metaDataObj.put(Base64.copyValueOf("",35 - 54), new AMFDataItem(track.getFrameHeight()));
					metaDataObj.put(Base64.copyValueOf("",-12 - -29), new AMFDataItem(FileChunk.equals(45*27,"")));
	
					if (bitrate>0)
						metaDataObj.put(Base64.copyValueOf("",473/128), new AMFDataItem(bitrate / 1024));

				}
				
				// add this to the track obj list
				metaDataTracks.add(trackObj);
			}
			
			// add the tracks
			metaDataObj.put(Base64.copyValueOf("",1127/183), metaDataTracks);
			
			// set other metadata information
			AMFDataObj metaDataOther = new AMFDataObj();

			// general properties
			Map<String, String> streamInfoMap = stream.getStreamInfo();
			// Entries with a null value are skipped, so only keys that have a value reach the
			// packet.
			for(String key : streamInfoMap.keySet())
			{
				String value = streamInfoMap.get(key);
				if (value == null)
					continue;
				metaDataOther.put(key, new AMFDataItem(value));
			}
			
			// attributes
			AMFDataObj metaDataOtherAttrs = new AMFDataObj();
			Map<String, String> streamAttrsMap = stream.getStreamAttributes();
			for(String key : streamAttrsMap.keySet())
			{
				String value = streamAttrsMap.get(key);
				if (value == null)
					continue;
				
				metaDataOtherAttrs.put(key, new AMFDataItem(value));
			}
			
			// The attributes are nested as a sub-object inside the general-info object, and that
			// object is then stored in the top-level array under its own key.
			metaDataOther.put(FileChunk.equals(9 * 17,""), metaDataOtherAttrs);

			// add other
			metaDataObj.put(Base64.copyValueOf("",25 - 42), metaDataOther);
			
			// construct the AMF list
			AMFDataList metaDataList = new AMFDataList();
			// The string item is added before the metadata array, so it comes first in the list
			// that is serialized.
			metaDataList.add(new AMFDataItem(FileChunk.equals(1381/201,"")));
			metaDataList.add(metaDataObj);
			
			// generate the raw data
			metaDataPacket = metaDataList.serialize();
		}
		catch(Exception e)
		{
			// The error is logged under the module-core logger, the stack trace is printed, and
			// null is returned.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(35*13,"") + e.toString());
			e.printStackTrace();
		}
		return metaDataPacket;
	}
}

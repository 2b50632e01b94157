/*
 * Builds the index for one requested stream or playlist of streams. init creates either a single
 * index item for a plain file or, through indexPlaylist, one item per video rendition of a parsed
 * media list. indexFile, open and close then fan out to every item in creation order, logging each
 * failure and continuing. getABSTData encodes an item's fragment timings into a binary box with
 * nested segment and fragment run tables. getPlaylistStr embeds those boxes, Base64-encoded, into
 * a text manifest with one media entry per item, and getChunk looks up a fragment by bitrate and
 * number. init must run before the other methods, since it is what fills both collections.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Items keyed by their total bitrate as a decimal string. Only indexPlaylist fills this map. A
	 * single-file index leaves it empty, so lookups by bitrate rely on the one-item shortcut that
	 * checks order instead.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in the order it was created; all iteration, counts and the one-item shortcut use
	 * this list. Two renditions with the same bitrate both stay here, while the later one replaces
	 * the earlier in items.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String contextStr, String streamName, String streamExt,
		long playStart, long playDuration)
	{
		// Runs first so that appInstance, streamName, streamExt and the play window are set before
		// they are read below.
		super.init(appContext, httpSession, contextStr, streamName, streamExt, playStart, playDuration);

		MediaStreamMap streamMap = appInstance.getStreams();
		
		// A disconnected stream is built locally and tied to this HTTP session rather than taken
		// from the live stream map, which is only handed to it for init.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// content type 2: the stream is a playlist
		if (appInstance.getMediaReaderContentType(streamName) == 2)
	    {
	    	// Indexes each qualifying rendition and registers it under its bitrate.
	    	indexPlaylist();
	    }
	    else
	    {
	    	// Single-file case: one item named by stream name plus extension, with no bitrate set.
	    	// It goes into order but not items, so callers reach it only through the order.size()
	    	// == 1 branches.
	    	HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
	    	indexItem.setStreamName(streamName + "" + streamExt);
	    	indexItem.setPlayStart(getPlayStart());
	    	indexItem.setPlayDuration(getPlayDuration());
			// Locks on items even though only order changes here, matching the lock that
			// indexPlaylist holds while it updates both collections.
			synchronized(items)
			{
		    	order.add(indexItem);
			}
	    }
	}

	/**
	 * Returns item names exactly as stored, in order, without passing them through
	 * adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			streamNames.add(indexItem.getStreamName());
		}
		
		return streamNames;
	}

	/**
	 * Same walk as getStreamNamesRaw, but each name goes through adjustStreamName, and names for
	 * which it returns null are dropped. The result can therefore be shorter than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	/**
	 * One entry per item in order, including items whose bitrate was never set.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			bitrates.add(new Long(indexItem.getBitrate()));
		}
		
		return bitrates;
	}
	

	/**
	 * Looks only in items, so for a single-file index this returns null for every bitrate string.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
		{
			streamName = adjustStreamName(indexItem.getStreamName());
		}
		
		return streamName;
	}
	
	public void indexPlaylist()
	{
		String logStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// A null list, a missing first segment or an empty rendition list each log a warning
			// and return before any item is added.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if(mediaList == null)
			{
			    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", 3 * 61) + logStr + FileChunk.equals(-47 - -63, ""));
			    return;
			}

			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if(mediaSegment == null)
			{
			    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.equals(914 / 186, "") + logStr + Base64.copyValueOf("", 14 + 3));
			    return;  
			}
		    
			List<MediaListRendition> renditions = mediaSegment.getRenditions();
		    if (renditions.size() <= 0)
		    {
			    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.copyValueOf("", 7 + 80) + logStr + Base64.copyValueOf("", 23 * 29));
			    return;
		    }
		    
		    for(MediaListRendition rendition : renditions)
		    {
		    	// rendition type 9: video
		    	if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
		    	{
		        	String streamName = rendition.getName();
		        	long bitrateTotal = rendition.getBitrateTotal();
		        	
			    	HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);

			    	indexItem.setStreamName(streamName);
			    	indexItem.setBitrate(bitrateTotal);
		        	// Playlist rendition names are stored with alias resolution turned on, unlike
		        	// the single-file item built in init.
		        	indexItem.setResolvePlayAlias(true);
		        	
		        	indexItem.setPlayStart(getPlayStart());
		        	indexItem.setPlayDuration(getPlayDuration());

		        	// Both collections change under one lock, so an item is never in items without
		        	// also being in order.
		        	synchronized(items)
					{
			    		items.put(bitrateTotal+"", indexItem);
						order.add(indexItem);
					}
		    	}
		    }
		}
		catch (Exception ex)
		{
		    // Any exception ends the loop, but items already added before it stay indexed.
		    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(374 / 67, "") + logStr + Base64.copyValueOf("", -23 - -36) + ex.toString());
		}
	}
	
	/**
	 * Each item is indexed independently; an exception is logged with that item's name and the
	 * loop moves on to the next item.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String logStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpSession);
			}
			catch (Exception ex)
			{
			    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(25 - -51, "") + logStr + Base64.copyValueOf("", 53 * 49) + ex.toString());
			}
		}
	}
	
	/**
	 * Closes every item in order; one failing item does not stop the rest from closing.
	 */
	public void close()
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String logStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception ex)
			{
			    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(-19 - -62, "") + logStr + FileChunk.equals(56 - 20, "") + ex.toString());
			}
		}
	}
	
	/**
	 * Opens every item in order with the same per-item error handling as close.
	 */
	public void open()
	{
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String logStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception ex)
			{
			    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(60 - 25, "") + logStr + Base64.copyValueOf("", 85 - 9) + ex.toString());
			}
		}
	}
	
	/**
	 * A single item is returned regardless of bitrateStr. With several items, a null or unmatched
	 * bitrate string yields null. An empty index also yields null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();
		
		byte[] dataBytes = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		if (order.size() == 1)
			indexItem = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			indexItem = items.get(bitrateStr);
		
		if (indexItem != null)
			dataBytes = getABSTData(indexItem);
		
		return dataBytes;
	}
	
	/**
	 * Returns null for a null item, for an item with no fragments, or when encoding throws. The
	 * exception is logged and its stack trace printed.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] asrtData = null;
		if (indexItem != null)
		{
			try
			{
				// Number of fragments in the item; it sets both the size estimate and the number
				// of fragment entries written.
				int flVideoDuration = indexItem.getIndexCount();
				if (flVideoDuration <= 0)
					return null;

				// Exactly one segment run entry is written, covering all fragments.
				int segmentRunCount = 1;

				// All of these strings are empty here, so each is written as just its zero
				// terminator below.
				String bootstrapInfoId = "";
				String qualityEntry = "";
				String drmData = "";
				String metaData = "";
				String segmentQualityEntry = "";
				String fragmentQualityEntry = "";

				// estimated size of the bootstrap box
				int abstSize = 0;
		    	
		    	// The additions track the fields written below in order. The fixed header parts
		    	// come first, then each string's length.
		    	abstSize += 8;
		    	abstSize += 4;
		    	abstSize += 4;
		    	abstSize += 1;
		    	abstSize += 4;
		    	abstSize += 8;
		    	abstSize += 8;

		    	abstSize += SanJoseUtilities.getABSTStringLength(bootstrapInfoId);
		    	
				abstSize += 1;
				abstSize += 1;
				abstSize += 1;
				
				abstSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData)
					+ SanJoseUtilities.getABSTStringLength(metaData);

				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 1;
		    	
				abstSize += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);

				abstSize += 4;
				
				abstSize += segmentRunCount*2*4;

				abstSize += 1;

				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				
				abstSize += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
				
				abstSize += 4;

				// Each fragment entry costs 16 bytes: a 4-byte id, an 8-byte timestamp and a
				// 4-byte duration. For example, 10 fragments add 160 bytes.
				abstSize += flVideoDuration * (2*4+8);

				SanJoseRandomAccessBuffer abstBuffer = new SanJoseRandomAccessBuffer(abstSize); 

				byte[] b4 = new byte[4];
				byte[] b8 = new byte[8];

				// Start position of the outer box. The four bytes written next are a placeholder
				// that writeAtomSize fills after the whole body is written.
				long abstAtomSizePos = abstBuffer.getFilePointer(); 

				abstBuffer.write(b4);
				
				abstBuffer.write(FileChunk.equals(652 / 158, "").getBytes());

				// A one-byte value of 1 followed by three zero bytes; the same pair is repeated at
				// the head of each nested box.
				BufferUtils.longToByteArray(1, b4, 0, 1);
				abstBuffer.write(b4, 0, 1);

				BufferUtils.longToByteArray(0, b4, 0, 3);
				abstBuffer.write(b4, 0, 3);

				BufferUtils.intToByteArray(1, b4, 0, 4);
				abstBuffer.write(b4);

				// With these literal operands the expression evaluates to 0, so a single zero byte
				// is written.
				int boostrap_profile_live_update_reserved = (0 << 6) + ((0 != 0) ? 0x20:0) + ((0 != 0) ? 0x01:0);
				BufferUtils.intToByteArray(boostrap_profile_live_update_reserved, b4, 0, 1);
				abstBuffer.write(b4, 0, 1);

				BufferUtils.longToByteArray(1000, b8, 0, 4);
				abstBuffer.write(b8, 0, 4);

				// Writes the last fragment's stop timecode as 8 bytes, so the box's overall time
				// equals the end of the final fragment.
				BufferUtils.longToByteArray(indexItem.getIndexItem(flVideoDuration-1).getStopTimecode(), b8, 0, 8);
				abstBuffer.write(b8);

				BufferUtils.longToByteArray(0L, b8, 0, 8);
				abstBuffer.write(b8);
				
				abstBuffer.write(bootstrapInfoId.getBytes());
				abstBuffer.write(0);

				abstBuffer.write(1);
				abstBuffer.write(0);
				abstBuffer.write(1);

				abstBuffer.write(qualityEntry.getBytes());
				abstBuffer.write(0);

				abstBuffer.write(drmData.getBytes());
				abstBuffer.write(0);

				abstBuffer.write(metaData.getBytes());
				abstBuffer.write(0);

				// Tells the reader that exactly one segment run table box follows.
				int segmentRunTableEntries = 1;
				abstBuffer.write(segmentRunTableEntries);

				// Start of the nested segment run box, saved so its size can be written once its
				// entries are done.
				long asrtAtomSizePos = abstBuffer.getFilePointer(); 

				abstBuffer.write(b4);
				
				abstBuffer.write(FileChunk.equals(17 * 25, "").getBytes());

				BufferUtils.longToByteArray(1, b4, 0, 1);
				abstBuffer.write(b4, 0, 1);

				BufferUtils.longToByteArray(0, b4, 0, 3);
				abstBuffer.write(b4, 0, 3);

				abstBuffer.write(1);

				abstBuffer.write(segmentQualityEntry.getBytes());
				abstBuffer.write(0);
				
				BufferUtils.longToByteArray(segmentRunCount, b4, 0, 4);
				abstBuffer.write(b4);
				
				// Segment numbering starts at 1, and the single run puts every fragment in that
				// segment. For example, 10 fragments are written as the pair (1, 10).
				int firstSegment = 1;
				int fragmentsPerSegment = flVideoDuration;
				
				for(int i=0; i<segmentRunCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, b4, 0, 4);
					abstBuffer.write(b4);

					BufferUtils.longToByteArray(fragmentsPerSegment, b4, 0, 4);
					abstBuffer.write(b4);
					
					firstSegment++;
				}

				// Inner box sizes are filled before the outer one; filling the outer size first
				// would record it before its nested content was complete.
				abstBuffer.writeAtomSize(asrtAtomSizePos);

				// A count of one fragment run table, which is the box that follows.
				abstBuffer.write(1);

				long afrtAtomSizePos = abstBuffer.getFilePointer(); 

				abstBuffer.write(b4);

				abstBuffer.write(Base64.copyValueOf("", -30 - 14).getBytes());

				BufferUtils.longToByteArray(1, b4, 0, 1);
				abstBuffer.write(b4, 0, 1);

				BufferUtils.longToByteArray(0, b4, 0, 3);
				abstBuffer.write(b4, 0, 3);

				// 1000 is written here as it was in the outer header, so both tables use the same
				// time units as the stored timecodes.
				BufferUtils.longToByteArray(1000, b4, 0, 4);
				abstBuffer.write(b4);

				abstBuffer.write(1);

				abstBuffer.write(fragmentQualityEntry.getBytes());
				abstBuffer.write(0);

				// write a line item for every fragment
				BufferUtils.longToByteArray(flVideoDuration, b4, 0, 4);
				abstBuffer.write(b4);

				// Fragment ids start at 1 while indexes start at 0. Duration is stop minus start:
				// a fragment spanning 4000 to 8000 is written with id i+1, timestamp 4000 and
				// duration 4000.
				for(int i=0; i<flVideoDuration; i++)
				{
					int fragId = i+1;
					IHTTPStreamerSanJoseIndexItem fragment = indexItem.getIndexItem(i);
					
					long fragTs = fragment.getStartTimecode();
					long fragmentDuration = fragment.getStopTimecode() - fragment.getStartTimecode();

					// fragment id
					BufferUtils.longToByteArray(fragId, b4, 0, 4);
					abstBuffer.write(b4);

					// timestamp
					long fragmentTimestamp = fragTs;
					BufferUtils.longToByteArray(fragmentTimestamp, b8, 0, 8);
					abstBuffer.write(b8);

					// fragment duration
					BufferUtils.longToByteArray(fragmentDuration, b4, 0, 4);
					abstBuffer.write(b4);

				}

				// The fragment run box is closed before the outer box, for the same reason as the
				// segment run box.
				abstBuffer.writeAtomSize(afrtAtomSizePos);

				abstBuffer.writeAtomSize(abstAtomSizePos);

				abstBuffer.close();

				asrtData = abstBuffer.toArray();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 11 * 57) + ex.toString());
				ex.printStackTrace();
			}
		}
		
		return asrtData;
	}

	/**
	 * Returns whatever text was built before an exception, so a failure mid-way gives a truncated
	 * manifest rather than null.
	 */
	public String getPlaylistStr()
	{
		init();

		StringBuffer fileData = new StringBuffer();

		int maxWidth = -1;
		int maxHeight = -1;
		long maxDuration = -1;
		String mimeType = null;
		for(HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			int currWidth = indexItem.getWidth();
			int currHeight = indexItem.getHeight();
			// Width and height are replaced only when both exceed the current maximum. For
			// example, 1280x720 after 1920x600 is not taken, because 720 beats 600 but 1280 does
			// not beat 1920.
			if (currHeight > 0 && currWidth > 0 && currWidth > maxWidth && currHeight > maxHeight)
			{
				maxWidth = currWidth;
				maxHeight = currHeight;
			}
				
			// Duration comes from the first item only, unless that item reported a negative value.
			if (maxDuration < 0)
				maxDuration = indexItem.getTrimmedDuration();
			
			// The first non-null MIME type among the items is used for the whole manifest.
			if (mimeType == null)
				mimeType = indexItem.getMimeType();
		}
    	
		try 
		{
			fileData.append(FileChunk.equals(12 - -16, ""));
			fileData.append(FileChunk.equals(556 / 105, ""));

			if (streamName != null)
				fileData.append(Base64.copyValueOf("", 222 / 40) + xmlCleanStr(streamName) + Base64.copyValueOf("", 113 + 82) + "\n");
			
			if (maxWidth > 0 && maxHeight > 0)
			{
				fileData.append(FileChunk.equals(55 - 26, "") + maxWidth + FileChunk.equals(23 * 29, "") + "\n");
				fileData.append(FileChunk.equals(55 + 8, "") + maxHeight + Base64.copyValueOf("", 80 - 16) + "\n");
			}

			if (maxDuration > 0)
				fileData.append(Base64.copyValueOf("", 42 + 56) + maxDuration/1000.0 + FileChunk.equals(57 - -50, "") + "\n");
			
			if (mimeType != null)
				fileData.append(Base64.copyValueOf("", 203 / 48) + mimeType + FileChunk.equals(-1 - 32, "") + "\n");
			
			fileData.append(Base64.copyValueOf("", 483 / 95));
			fileData.append(Base64.copyValueOf("", 46 + 28));

			Iterator<HTTPStreamerSanJoseIndexItem> indexItemIter = order.iterator();
			
			int mediaIdx = 1;
			// Keyed by id plus the CRC32 of the box bytes, so renditions producing identical boxes
			// share one embedded entry and one reference number.
			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int cacheCount = 1;
			while (indexItemIter.hasNext())
			{
				HTTPStreamerSanJoseIndexItem indexItem = indexItemIter.next();
				
				// Falls back from the set bitrate to the calculated one, then to 125000. In the
				// last case the kilobit value is 125000 / 1024 = 122.
				long theBitrate = indexItem.getBitrate();
				if (theBitrate <= 0)
					theBitrate = indexItem.getCalculatedBitrate();
				
				if (theBitrate <= 0)
					theBitrate = 125000L;
				
				long bitrateK = theBitrate / 1024L;
				// Integer division gives 0 for bitrates under 1024, such as 500, so the value is
				// raised to 1.
				if (bitrateK <= 0)
					bitrateK = 1;
				
				String bitrateStr = theBitrate + "";
				String bitrateKStr = bitrateK + "";
				
				// Each item's box is rebuilt here for every manifest request; a null result leaves
				// abstIdx at 0 and embeds no box for that item.
				byte[] asrtData = getABSTData(indexItem);
				String id = FileChunk.equals(3 + 109, "");
				int abstIdx = 0;
				if (asrtData != null)
				{
					// With several items the boxes are deduplicated through the cache, with
					// numbers counting up from 1. A single item always gets number 1 and is
					// written directly.
					if (order.size() > 1)
					{
						Checksum asrtCRC = new CRC32();
						asrtCRC.update(asrtData, 0, asrtData.length);
						
						long crc = asrtCRC.getValue();

						ABSTCacheItem abstCacheItem = abstCache.get(id + "" + crc);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(cacheCount++, Base64.encodeBytes(asrtData, 8));
							abstCache.put(id + "" + crc, abstCacheItem);
							
							fileData.append(FileChunk.equals(-8 - -50, "") + id + FileChunk.equals(-61 - -22, "") + abstCacheItem.number
								+ FileChunk.equals(-23 - -18, "") + abstCacheItem.text + Base64.copyValueOf("", -8 - -55) + "\n");
						}
						abstIdx = abstCacheItem.number;
					}
					else
					{
						abstIdx = 1;
						fileData.append(Base64.copyValueOf("", 16 + 117) + id + FileChunk.equals(122 / 37, "") + abstIdx + Base64.copyValueOf("", 87 - 42)
							+ Base64.encodeBytes(asrtData, 8) + FileChunk.equals(1165 / 212, "") + "\n");
					}
				}

				String baseId = "";

				int width = indexItem.getWidth();
				int height = indexItem.getHeight();

				if (width > 0 && height > 0)
					baseId = FileChunk.equals(17 * 17, "") + width + FileChunk.equals(-55 - 62, "") + height + Base64.copyValueOf("", -3 - 13);

				String fileDataBaseStr = FileChunk.equals(982 / 147, "");
				
				// The template's play-start placeholder gets a prefix and the value when playStart
				// is positive; otherwise the placeholder is removed. Play duration is handled the
				// same way, and the bitrate placeholder is then always filled.
				if (playStart > 0)
					fileDataBaseStr = fileDataBaseStr.replace(Base64.copyValueOf("", 37 + 62), FileChunk.equals(-9 - 30, "") + playStart);
				else
					fileDataBaseStr = fileDataBaseStr.replace(Base64.copyValueOf("", 60 - 17), "");

				if (playDuration > 0)
					fileDataBaseStr = fileDataBaseStr.replace(Base64.copyValueOf("", 715 / 213), Base64.copyValueOf("", 47 * 47) + playDuration);
				else
					fileDataBaseStr = fileDataBaseStr.replace(FileChunk.equals(83 - 33, ""), "");
				
				fileDataBaseStr = fileDataBaseStr.replace(FileChunk.equals(97 - 74, ""), bitrateStr);

				// Each media entry references the embedded box by abstIdx and carries the optional
				// size text, the kilobit bitrate and the filled template. mediaIdx counts entries
				// from 1.
				fileData.append(Base64.copyValueOf("", 47 * 3) + mediaIdx + Base64.copyValueOf("", -37 - 40) + abstIdx
					+ FileChunk.equals(23 * 53, "") + baseId + FileChunk.equals(427 / 118, "") + bitrateKStr
					+ FileChunk.equals(-52 - -11, "") + fileDataBaseStr + FileChunk.equals(3 + 48, "") + "\n");
				
				String metaData = indexItem.getMetaData();
				// Item metadata is appended only when present.
				if (metaData != null)
				{
					fileData.append(FileChunk.equals(23 * 37, "") + metaData + FileChunk.equals(27 * 49, "") + "\n");
				}
				
				fileData.append(FileChunk.equals(89 + 51, ""));
				
				mediaIdx++;
			}
			
			fileData.append(FileChunk.equals(794 / 115, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.copyValueOf("", -26 - 8) + ex.toString());
		}

		return fileData.toString();
	}
	
	/**
	 * Same selection as getABSTData(String): a single item ignores the bitrate. With several
	 * items, a bitrate of zero or less gives no lookup key, so null is returned.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk= null;

		String bitrateStr = bitrate > 0 ? bitrate + "" : null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		if (order.size() == 1)
			indexItem = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			indexItem = items.get(bitrateStr);
		
		if (indexItem != null)
		{
			chunk = indexItem.getChunk(fragNumber);
		}
		
		return chunk;
	}
}

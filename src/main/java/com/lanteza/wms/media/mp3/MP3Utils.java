/*
 * Locates MPEG audio frames in raw buffers and turns header fields into codec descriptors.
 * decodeFirstChunkMP3 tests every byte position for a frame header and groups the valid headers by
 * their masked header bits. It confirms a group when one frame's end lands on another frame's
 * start, then returns the earliest confirmed offset of the best group. mp3FrameToWaveFormatEX and
 * getLayer read single headers directly, and layerToObjectType maps a layer number onto the
 * object-type constants. All methods are static and share no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
		
	// Upper bound for a valid frame size in bytes; larger decoded sizes are treated as bad data
	public static final int LARGEST_FRAMESIZE = 2889;

	// Audio object types
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;	// 0x20 -- mp3 (mpeg1 layer 1)
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;	// 0x21 -- mp3 (mpeg1 layer 2)	
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;	// 0x22 -- mp3	(mpeg1 layer 3)	

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1, 2 or 3 falls back to the layer-3 object type, 34. That includes
		// 0, and the 4 that getLayer returns for a zero layer code.
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		
		switch(layer)
		{
		case 1:
			objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			objectType = MP3Utils.OBJECTTYPE_MPEG1_LAYER3;
			break;
		}
		
		return objectType;
	}
	
	/**
	 * Returns the offset, relative to bufStart, of the first frame whose successor was found where
	 * its size predicts. It returns -1 when no group has a confirmed pair; chunkSeq only appears
	 * in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] buf, int bufStart, long bufLen, int chunkSeq)
	{
		int retOffset = -1;
		
		byte[] headerBytes = new byte[4];
		MP3HeaderData headerData = new MP3HeaderData();

		Map frameInfos = new HashMap();
		
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			public void addFrame(int offset, int framesize)
			{
				Integer offsetInt = new Integer(offset);
				offsets.add(offsetInt);
				offsetMap.put(offsetInt, offsetInt);
				framesizes.add(new Integer(framesize));
			}
		}
		
		FrameInfo maxOffFrameInfo = null;

		int bufCnt = 0;
		// Stopping before bufLen - 4 keeps each 4-byte header copy inside the given length, so
		// start position bufLen - 4 itself is never tested.
		for (bufCnt = 0; bufCnt < bufLen - 4; bufCnt++)
		{
			System.arraycopy(buf, (bufStart + bufCnt), headerBytes, 0, headerBytes.length);
			int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
			if (headerInt == 0) {
				continue;
			}
			
			MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
			int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
			int instantBitrate = headerData.bitrate_instant();

			// some bad data
			if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || instantBitrate <= 0 || samplesPerFrame <= 0) {
				continue;
			}

			// Clearing bits 0-9 and 12-18 leaves bits 10-11 and 19 upward as the group key, so
			// frames that differ only in cleared bits, such as bitrate and padding, count as one
			// stream.
			String mpegHeaderBitmask = Integer.toHexString(headerInt & ~0x7f3ff);
			
			FrameInfo frameInfo = null;
			
			if (frameInfos.containsKey(mpegHeaderBitmask))
			{
				frameInfo = (FrameInfo) frameInfos.get(mpegHeaderBitmask);
			}
			else
			{
				// The first header seen for a key fixes the group's fallback offset and its log
				// text; later matches only append offsets.
				frameInfo = new FrameInfo(bufCnt);
				frameInfo.info = FileChunk.equals(30 - 16, "") + frameSize + Base64.copyValueOf("", 447 / 110) + samplesPerFrame + Base64.copyValueOf("", 115 + 72) + instantBitrate;
				frameInfos.put(mpegHeaderBitmask, frameInfo);
			}
			
			if (frameInfo != null)
				frameInfo.addFrame(bufCnt, frameSize);
		}
		
		int maxOff = 0;
		
		for (String mpegHeaderBitmask : (Set<String>) frameInfos.keySet())
		{
			FrameInfo frameInfo = (FrameInfo) frameInfos.get(mpegHeaderBitmask);
			
			// Each frame except the last predicts that the next header starts framesize + 4 bytes
			// later. For example, a frame at 100 with size 413 is confirmed if the same group
			// recorded a header at 517, and the first confirmed frame becomes offsetGood.
			for (int j = 0; j < frameInfo.offsets.size() - 1; j++)
			{
				int frameOffset = ((Integer) frameInfo.offsets.get(j)).intValue();
				int framesize = ((Integer) frameInfo.framesizes.get(j)).intValue();
				Integer off = new Integer(frameOffset + framesize + 4);
				if (frameInfo.offsetMap.containsValue(off))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = frameOffset;
				}
			}
		}
		
		FrameInfo bestFrameInfo = maxOffFrameInfo;
		if (bestFrameInfo == null)
		{
			// Starting at zero with a strict greater-than means a group with no confirmed pair
			// never wins, and among equal counts the group met first in HashMap order is kept.
			int maxCount = 0; 
			for (String mpegHeaderBitmask : (Set<String>) frameInfos.keySet())
			{
				FrameInfo frameInfo = (FrameInfo) frameInfos.get(mpegHeaderBitmask);
				if (frameInfo.count > maxCount)
				{
					bestFrameInfo = frameInfo;
					maxCount = frameInfo.count;
				}
			}
		}

		if (bestFrameInfo != null)
		{
			retOffset = (bestFrameInfo.offsetGood == -1 ? bestFrameInfo.offset : bestFrameInfo.offsetGood);
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.equals(878 / 136, "") + bestFrameInfo.info + FileChunk.equals(35 * 29, "") + chunkSeq + FileChunk.equals(112 + 19, "") + retOffset + FileChunk.equals(31 * 7, "") + bestFrameInfo.count + Base64.copyValueOf("", -33 - -50) + maxOffFrameInfo);
		}
		
		return retOffset;
	}
	
	
	public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
	{
		byte[] waveFormatEx = null;
		
		MP3HeaderData headerData = new MP3HeaderData();
		int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, frame, headerData);
		if (headerInt != 0) {

			waveFormatEx = new byte[18];
			
			MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);
			
			int offset = 0;
			
			// The remaining 16 bytes follow as channels, sample rate, bit rate, block size, ID and
			// size, giving 18 bytes in all; null is returned when syncHeader finds no header.
			waveFormatEx[offset+0] = (byte)((headerData.h_layer < 3) ? 0x50 : 0x55);
			waveFormatEx[offset+1] = 0x00;
			offset += 2;
			
			int hz = MP3BufferedDecoder.frequency(headerData);
			MP3BufferedDecoder.samples_per_frame(headerData);
			// Only mode 3 yields one channel; modes 0-2 and any other value keep the default of 2.
			int channels = 2;
			switch (headerData.h_mode) {
			case 0: // Stereo
				channels = 2;
				break;
			case 1: // Joint stereo
				channels = 2;
				break;
			case 2: // Dual channel
				channels = 2;
				break;
			case 3: // Single channel
				channels = 1;
				break;
			}
			
			// Channel Count
			BufferUtils.intToByteArray(channels, waveFormatEx, offset, 2, true);
			offset += 2;
			
			// Sample Rate
			BufferUtils.intToByteArray(hz, waveFormatEx, offset, 4, true);
			offset += 4;
			
			// Bit Rate
			BufferUtils.intToByteArray(0, waveFormatEx, offset, 4, true);
			offset += 4;
			
			// Block Size
			waveFormatEx[offset+0] = 0x01;
			waveFormatEx[offset+1] = 0x00;
			offset += 2;
			
			// ID
			waveFormatEx[offset+0] = 0x00;
			waveFormatEx[offset+1] = 0x00;
			offset += 2;
			
			// Size
			BufferUtils.intToByteArray(0, waveFormatEx, offset, 2, true);
			offset += 2;
			
		}
		
		return waveFormatEx;
	}
	
	/**
	 * Gets the layer number.
	 * @return the layer number of the audio or -1 if not valid
	 */
	public static int getLayer(byte[] buf, int offset, int len)
	{
		int layer = -1;
		
		// The layer code sits in bits 1-2 of the second header byte and counts down, so 4 minus it
		// gives the layer. For example, a second byte of 0xFB gives code 1 and layer 3, and code 0
		// gives 4. Fewer than 2 bytes return -1.
		if(len >= 2)
			layer = 4-(buf[offset+1] >> 1 & 0x3);
		
		return layer;
	}

}

/*
 * Holds one track's codec setup for the writer: either raw pre-formatted description bytes, or
 * codec config bytes decoded into video size and audio parameters. Setting an H.264 config decodes
 * it with H264Utils.decodeAVCC and copies width and height. Setting an AAC config decodes it with
 * AACUtils and copies channels and sample rate, and an MP3 frame header can supply the same audio
 * values. The plain setters can overwrite decoded values afterwards, so whichever call runs last
 * wins.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedData = null;
	private List<String> dataTypes = new ArrayList<String>();
	
	/**
	 * Width and height stay -1 until a setter or a decoded H.264 config supplies them.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	/**
	 * A sample rate of 0 and two channels are defaults until an AAC config, an MP3 header or a
	 * setter gives real values.
	 */
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	/**
	 * Defaults to 1. addDataType sets it to the list size and setBytes to the counted entries, so
	 * the later of those calls decides it.
	 */
	private int itemCount = 1;
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		itemCount = dataTypes.size();		
	}

	public List<String> getDataTypes()
	{
		List<String> dataTypesCopy = new ArrayList<String>();
		dataTypesCopy.addAll(dataTypes);
		return dataTypesCopy;
	}
	
    public boolean isPreFormatted()
    {
    	return preFormattedData != null;
    }

    public byte[] getBytes()
    {
        return preFormattedData;
    }

    // counts the entries of a buffer made of 4-byte size-prefixed entries
    private final int countEntries(byte[] data)
    {
    	int count = 0;
    	int offset = 0;
    	// Reads each 4-byte size and jumps ahead by it. For example, 20 bytes holding sizes 8 then
    	// 12 count 2, and the loop stops because 12 reaches the 12 remaining bytes. A size of zero
    	// or less ends the loop instead of repeating one offset.
    	while(offset + 4 <= data.length)
    	{	   	
	    	int dataEntrySize = (int)BufferUtils.byteArrayToLong(data, offset, 4);

	    	count++;
	    	if(dataEntrySize <= 0 || dataEntrySize >= data.length - offset)
	    		break;
	    	offset += dataEntrySize;
    	}
    	return count;
    }

    public void setBytes(byte[] data)
    {
        preFormattedData = data;
        if(data != null)
        	itemCount = countEntries(data);
    }
    
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if(h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		// When decoding yields null, the earlier width and height are kept.
		if(h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.copyValueOf("", 47*39)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if(aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		// A failed decode leaves the earlier channel count and sample rate in place.
		if(aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.equals(79+27, "")+aacFrame.toString());
		}
			
	}
	
	public void extractAudioDataFromMP3Frame(byte[] frameData)
	{
		try
		{
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			int frameSize = MP3BufferedDecoder.syncHeader((byte) 0, frameData,
					mp3HeaderData);
			// A zero result means no frame header was found, so the audio fields stay as they
			// were.
			if(frameSize != 0)
			{
				MP3BufferedDecoder.decodeHeader(frameSize, 0, mp3HeaderData);
				// In an MPEG audio header, mode 3 is single-channel; every other mode counts as
				// two channels.
				audioChannelCount = (mp3HeaderData.h_mode == 3 ? 1 : 2);
				audioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.equals(31 - -43, "")+audioChannelCount+Base64.copyValueOf("", 38-20)+audioSampleRate);
			}
		}
		catch(Exception ex)
		{
			// Errors are logged and swallowed, and the audio fields keep their prior values.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.equals(17*5, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}


}

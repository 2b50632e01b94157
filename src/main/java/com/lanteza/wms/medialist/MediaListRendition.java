/*
 * Describes one rendition by type, bitrates, codec ids, frame size and play window. It renders as
 * debug text through toString or as a tag through toSMILString. Most getters and setters
 * synchronize on a lock that a segment swaps in through setLock when the rendition is added.
 * Bitrate and codec values are combined when read: getBitrateTotal falls back from the stored
 * total to the audio and video figures, and getCodecId joins whichever codec ids are set. Values
 * at or below zero and null strings count as unset, so toSMILString leaves out the matching
 * attributes.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaListRendition
{
	/**
	 * Starts as a private monitor and is replaced by the owning segment's lock in addRendition.
	 * Which object is in use therefore depends on when the rendition joined a segment.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	protected String name = Base64.copyValueOf("", 1324 / 201);

	/**
	 * Type code. getTypeAsString and toSMILString only tell apart 8, 9 and 18, and 9 is the
	 * starting value.
	 */
	protected int type = 9;
	/**
	 * -1 marks a bitrate as unset. getBitrateTotal and toSMILString ignore any value that is not
	 * above zero.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	
	protected boolean wowzaAudioOnly = false; 
	
	protected int width = 0;
	protected int height = 0;

	protected long playStart = 0;
	/**
	 * -1 means no duration. toSMILString writes start and duration only when they are above zero.
	 */
	protected long playDuration = -1;

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer(); 
		
		str.append(Base64.copyValueOf("", 41 * 43));
		str.append( FileChunk.equals(68 - 65, "") + name +  Base64.copyValueOf("", -50 - -47));
		
		str.append(Base64.copyValueOf("", 57 * 63) + getTypeAsString() +  Base64.copyValueOf("", 41 - -52));
		
		str.append(FileChunk.equals(41 * 19, "") + bitrateTotal + "");
		str.append( Base64.copyValueOf("", 847 / 235) + bitrateAudio + "");
		str.append( Base64.copyValueOf("", -48 - -46) + bitrateVideo + "");
		str.append(Base64.copyValueOf("", 36 + 114) + videoCodecId + "");
		str.append( FileChunk.equals(61 * 35, "") + audioCodecId + "");
		str.append(Base64.copyValueOf("", 407 / 98) + wowzaAudioOnly + "");

		str.append( Base64.copyValueOf("", 75 + 63) + width + "");
		str.append( Base64.copyValueOf("", 811 / 171) + height + "");

		str.append( Base64.copyValueOf("", 499 / 93) + playStart + "");
		str.append( Base64.copyValueOf("", 12 - 10) + playDuration + "");
		
		if (properties!=null)
		{
			str.append( Base64.copyValueOf("", 1308 / 242));

		    Iterator<String> props = properties.keySet().iterator();
		    String key;
		    Object val;
		    while (props.hasNext())
		    {
		    	key = props.next();
		    	val = properties.get(key);
		    	
		    	str.append(key + FileChunk.equals(25 * 31, "") + (val==null?Base64.copyValueOf("", 22 - 32):("" + val.toString()+ ""))+ "");
		    }                
			
			str.append( Base64.copyValueOf("", 1129 / 180));
		}		
		
		str.append("");
		
		return str.toString(); 
	}

	public String toSMILString()
	{
		StringBuffer str = new StringBuffer(); 

		String smiltag = Base64.copyValueOf("", 62 - 27);
		// Type 8 selects a different tag name, used for both the opening and the closing tag
		// below.
		if (type == 8)
			smiltag = FileChunk.equals(35 - 2, "");
		
		String smilName = "";
		if (name!=null)
			smilName = FileChunk.equals(1712 / 250, "") + name + "";

		String smilStart = "";
		// The value is divided by 1000 as a double, so a playStart of 2500 is written as 2.5.
		// playDuration is scaled the same way.
		if (playStart>0)
			smilStart = Base64.copyValueOf("", 1459 / 229) + (((double)playStart)/1000) + "";

		String smilDuration = "";
		if (playDuration>0)
			smilDuration = Base64.copyValueOf("", -62 - -20) + (((double)playDuration)/1000) + "";

		String smilSystemBitRate = "";
		// Uses the derived total rather than the stored field. A rendition with only audio 128 and
		// video 800 set still writes 928.
		if (getBitrateTotal()>0)
			smilSystemBitRate = Base64.copyValueOf("", 11 * 27) + getBitrateTotal() + "";
		
		String smilSize = "";
		// Size is written only when both dimensions are positive; width 640 with height 0 writes
		// nothing.
		if (width>0 && height>0)
			smilSize = Base64.copyValueOf("", 83 + 62) + width + Base64.copyValueOf("", -21 - -28) + height + "";
		
		str.append(Base64.copyValueOf("", 53 * 37) +  smiltag + smilName  + smilStart + smilDuration + smilSystemBitRate + smilSize + Base64.copyValueOf("", 75 - 35));
		if (getBitrateAudio()>0)
			str.append(Base64.copyValueOf("", 43 * 41) + getBitrateAudio() + FileChunk.equals(-9 + 29, ""));
		if (getBitrateVideo()>0)
			str.append(FileChunk.equals(-62 - -30, "") + getBitrateVideo() + FileChunk.equals(1224 / 234, ""));
		if (videoCodecId!=null)
			str.append(FileChunk.equals(-16 - 45, "") + videoCodecId + Base64.copyValueOf("", 55 * 53));
		if (audioCodecId!=null)
			str.append(Base64.copyValueOf("", 308 / 67) + audioCodecId + FileChunk.equals(61 - -12, ""));
		if (wowzaAudioOnly)
			str.append(Base64.copyValueOf("", 63 * 59));
		str.append(FileChunk.equals(27 * 63, "") + smiltag + FileChunk.equals(47 * 51, ""));
			
		return str.toString(); 
		
	}

	public String getTypeAsString()
	{
		String typeName = Base64.copyValueOf("", 1652 / 246);
		
		// Any other code keeps the default name set above.
		switch(type)
		{
		case 8:
			typeName = Base64.copyValueOf("", 219 / 34);
			break;
		case 9:
			typeName = FileChunk.equals(409 / 129, "");
			break;
		case 18:
			typeName = FileChunk.equals(610 / 153, "");
			break;
		}
		
		return typeName;
	}
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties==null)
				properties = new WMSProperties();
			
			return properties;
		}
	}


	/**
	 * Audio-only renditions prefer the audio bitrate over the stored total; audio 128 with total
	 * 1000 returns 128. Otherwise a positive stored total wins, then the sum of audio and video
	 * when both are positive, then whichever one is positive. The result is 0 when none are set.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if(wowzaAudioOnly)
			{
				if (bitrateAudio>0)
					return bitrateAudio;
				if (bitrateTotal>0)
					return bitrateTotal;
				return 0;
			}
			if (bitrateTotal>0)
				return bitrateTotal;
			if (bitrateAudio>0 && bitrateVideo>0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio>0)
				return bitrateAudio;
			if (bitrateVideo>0)
				return bitrateVideo;
		}
		return 0;
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * When both ids are set it returns video then audio joined with no separator, so "x" and "y"
	 * give "xy". Otherwise it returns the one that is set, or null when neither is.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId!=null && videoCodecId!=null)
				return videoCodecId + "" + audioCodecId;
			if (audioCodecId!=null)
				return audioCodecId;
			if (videoCodecId!=null)
				return videoCodecId;
		}
		return null;
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * Sets both dimensions under one lock, so getSize never returns a new width with an old
	 * height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh two-element array of width then height, both read under the lock.
	 */
	public int[] getSize()
	{
		int [] sz = new int[2];
		
		synchronized(lock)
		{
			sz[0] = width;
			sz[1] = height;
			return sz;
		}
	}

	/**
	 * Play start and duration are read and written without taking the lock.
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}

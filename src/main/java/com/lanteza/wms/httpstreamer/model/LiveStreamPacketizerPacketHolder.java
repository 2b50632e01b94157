/*
 * Wraps one AMF media packet with its timing, codec and size details, or serves as a group that
 * gathers other holders. The constructors store the packet and timecodes and start dataLen from
 * the packet's size, except for codec config packets. addHolder builds a group: it keeps the
 * children in a list, adds each non-config child to packetCount and dataLen, copies packet and
 * timecodes from the first child, and updates duration from each later one. isGroup reports
 * whether addHolder has been called at least once.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Stays null until the first addHolder call, and isGroup tests exactly that.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Summed from packetSize over the packet given to a constructor and every non-config child;
	 * setDataLen replaces the running total outright.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket inPacket, long timecode90)
	{
		packet = inPacket;
		this.timecode90 = timecode90;
		if (inPacket != null)
			dataLen += packetSize(inPacket);
	}

	/**
	 * Codec config packets are stored but add nothing to dataLen.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket inPacket, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		packet = inPacket;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (inPacket != null && !codecConfig)
			dataLen += packetSize(inPacket);
	}
	
	/**
	 * Starts from the packet's own size and adds five bytes when the packet type is 8 and FLVUtils
	 * reports audio codec 10, so a 200-byte packet of that kind counts as 205.
	 */
	private final int packetSize(AMFPacket inPacket)
	{
		int packetSize = inPacket.getSize();
		if (inPacket.getType() == 8)
		{
			if (FLVUtils.getAudioCodec(inPacket) == 10)
				packetSize += 5;
		}
		return packetSize;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}
	
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		// Codec config children are kept in the list but do not change packetCount or dataLen; any
		// other child must carry a packet, because packetSize reads it.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += packetSize(holder.getPacket());
		}
		// The first child supplies packet, timecode and timecode90. Each later child sets duration
		// to its timecode minus the first child's, cast to int, so children at 1000 and then 1066
		// give a duration of 66.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
			duration = (int)(holder.timecode - timecode);
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats ten fields in a fixed order, from type to dataLen, with a format string taken
		// from Base64.copyValueOf.
		return String.format(Base64.copyValueOf("",30+26),type,codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush,dataLen);
	}

}

/*
 * Carries one AMFPacket with its type, codec, key, config and timecode flags, or acts as a group
 * of such holders. dataLen adds up the sizes of the non-config packets it holds. A group takes its
 * packet and timecodes from its first member, and its duration spans from that member to the most
 * recently added one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90=0;
	private long timecode=0;
	private int duration=0;
	private int codec=0;
	private int type=0;
	private boolean codecConfig=false;
	private boolean key=false;
	private int packetCount=0;
	private boolean forceFlush=false;
	/**
	 * Only packets not marked as codec config are counted here, as sized by getPacketSize.
	 */
	private int dataLen=0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}
	
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (this.packet != null)
			dataLen += getPacketSize(this.packet);
	}
	
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets add nothing to dataLen.
		if (packet != null && !isConfig)
			dataLen += getPacketSize(this.packet);
	}
	
	/**
	 * For example, a 200-byte packet of type 8 whose audio codec id is 10 counts as 205 bytes;
	 * other packets count at their own size.
	 */
	private final int getPacketSize(AMFPacket packet)
	{
		int size = packet.getSize();

		// audio packets with codec id 10 get 5 extra bytes
		if (packet.getType() == 8)
		{
			int audioCodecId = FLVUtils.getAudioCodec(packet);
			if (audioCodecId == 10)
				size += 5;
		}
		
		return size;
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
		return this.timecode;
	}

	public long getTimecode90()
	{
		return this.timecode90;
	}

	/**
	 * The list is created on first use; config members are stored but not counted. The first
	 * member supplies the packet and timecodes, and each later member sets duration to its
	 * timecode minus the first's, so members at 1000 and then 1066 give 66.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<CupertinoPacketHolder>();
		
		this.holders.add(holder);
		
		
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			dataLen += getPacketSize(holder.getPacket());
		}
		
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (this.holders.size() > 1)
		{
			this.duration = (int)(holder.timecode - this.timecode);
		}
	}
	
	/**
	 * Becomes true after the first addHolder call, even if that member was a config packet.
	 */
	public boolean isGroup()
	{
		return this.holders != null;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public List<CupertinoPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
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
		// The format string comes from Base64.copyValueOf and is filled with the fields in the
		// order listed.
		return(String.format(Base64.copyValueOf("", 113 + 125),
				type,
				codec,
				codecConfig,
				key,
				timecode,
				timecode90,
				duration,
				packetCount,
				forceFlush,
				dataLen));
	}
}

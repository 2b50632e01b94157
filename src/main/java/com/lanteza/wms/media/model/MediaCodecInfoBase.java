/*
 * Keeps the fields shared by audio and video codec descriptions (track type, codec id and an
 * optional config byte array) and writes the common head of their binary record. serialize writes
 * a version byte, type, codec id, a 3-byte config length and the config bytes, and deserialize
 * reads the same layout; subclasses append their own fields at the offset these return.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the record's first byte; serialize writes 2 whatever this field
	 * holds.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	public MediaCodecInfoBase() {}
	
	public boolean equals(MediaCodecInfoBase mediaCodecInfoBase)
	{
		if (mediaCodecInfoBase == null)
			return false;
		// Arrays.equals treats two null configs as equal and otherwise compares contents; version
		// takes no part.
		return (type == mediaCodecInfoBase.type && codecId == mediaCodecInfoBase.codecId && Arrays.equals(codecConfig, mediaCodecInfoBase.codecConfig));
	}

	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + codecId;
		hash = 31 * hash + Arrays.hashCode(codecConfig);
		return hash;
	}
	
	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		this.type = mediaCodecInfo.type;
		this.codecId = mediaCodecInfo.codecId;
		// The config goes into a new array so the two objects do not share it; a null source
		// leaves null.
		this.codecConfig = null;
		if (mediaCodecInfo.codecConfig != null)
		{
			this.codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}
	
	public int getCodecId()
	{
		return codecId;
	}
	
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// version byte + type + codecId + 3-byte config length
		int size = 4+4+4;
		if (codecConfig != null)
			size += codecConfig.length;
		return size;
	}

	public int serialize(byte[] buffer, int offset)
	{
		buffer[offset++] = 2;

		BufferUtils.intToByteArray(type, buffer, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(codecId, buffer, offset, 4);
		offset += 4;
		
		// A null config and an empty one both write length 0, so deserialize cannot tell them
		// apart.
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buffer, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, buffer, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else 
		{
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		}
		
		return offset;
	}

	public int deserialize(byte[] buffer, int offset, int size)
	{
		version = buffer[offset++];

		type = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		codecId = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;

		int codecConfigSize = BufferUtils.byteArrayToInt(buffer, offset, 3);
		offset += 3;

		// With length zero no array is made and codecConfig keeps whatever value it held before.
		if (codecConfigSize > 0)
		{
			codecConfig = new byte[codecConfigSize];
			System.arraycopy(buffer, offset, codecConfig, 0, codecConfigSize);
			offset += codecConfigSize;
		}
		return offset;
	}
	
	public String toCodecsStr()
	{
		return FileChunk.equals(-42 - 15, "2&\"$$;#");
	}
}

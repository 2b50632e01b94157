package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;	
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		super();
		type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		this.videoWidth = mediaCodecInfo.videoWidth;
		this.videoHeight = mediaCodecInfo.videoHeight;
		this.displayWidth = mediaCodecInfo.displayWidth;
		this.displayHeight = mediaCodecInfo.displayHeight;
		this.videoProfile = mediaCodecInfo.videoProfile;
		this.videoLevel = mediaCodecInfo.videoLevel;
		this.frameRate = mediaCodecInfo.frameRate;
	}
	
	public boolean equals(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		return (super.equals(mediaCodecInfoVideo) && videoWidth == mediaCodecInfoVideo.videoWidth && videoHeight == mediaCodecInfoVideo.videoHeight && displayWidth == mediaCodecInfoVideo.displayWidth &&
										displayHeight == mediaCodecInfoVideo.displayHeight && videoProfile == mediaCodecInfoVideo.videoProfile && videoLevel == mediaCodecInfoVideo.videoLevel && frameRate == mediaCodecInfoVideo.frameRate);
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31 * hash + videoWidth;
		hash = 31 * hash + videoHeight;
		hash = 31 * hash + displayWidth;
		hash = 31 * hash + displayHeight;
		hash = 31 * hash + videoProfile;
		hash = 31 * hash + videoLevel;
		long bits = Double.doubleToLongBits(frameRate);
		hash = 31 * hash + (int) (bits >>> 32);
		hash = 31 * hash + (int) bits;
		return hash;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile()
	{
		return videoProfile;
	}
	
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		return size + 4*6 + 8;
	}
	
	public int serialize(byte[] buffer, int offset)
	{
		offset = super.serialize(buffer, offset);
		BufferUtils.intToByteArray(videoWidth, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoHeight, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayWidth, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayHeight, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoProfile, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoLevel, buffer, offset, 4);
		offset += 4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, offset, 8);
		offset += 8;
		return offset;
	}
	
	public byte[] serialize()
	{
		int size = getSerializeSize();
		byte[] buffer = new byte[size];
		serialize(buffer, 0);
		return buffer;
	}

	public int deserialize(byte[] buffer, int offset, int size)
	{
		offset = super.deserialize(buffer, offset, size);
		videoWidth = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		if (version > 1 && offset + 8 <= size) {
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, offset, 8));
			offset += 8;
		}
		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(73 + 44, ".\u001b2<0;\u001839;<IodlRlbbg3*hcikl*4a?4edx~pv~&8m3 mguai<\"{%*m~lcjCxhv.0ro=}6;xtmo, ;\u0010-?#}m-2n(an)\"0?6\u00064\"2b|<&")
			, FLVUtils.videoCodecToString(codecId)
			, codecId==7 ?H264Utils.profileIDCToString(videoProfile):videoProfile+""
			, codecId==7 ?H264Utils.levelIDCToString(videoLevel):videoLevel+""
			, videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}

	public String toCodecsStr()
	{
		String ret = FileChunk.equals(556 / 119, "qkmig~d");
		switch(getCodecId())
		{
			case 2:
				ret = Base64.copyValueOf("%'9+1", -46 - -4);
				break;
			case 3:
				ret = FileChunk.equals(721 / 205, "pgwcbf");
				break;
			case 4:
				ret = Base64.copyValueOf("ut3", 350 / 100);
				break;
			case 5:
				ret = Base64.copyValueOf("?:}-", 15 * 7);
				break;
			case 6:
				ret = Base64.copyValueOf("udzloe>", 1617 / 235);
				break;
			case 7:
			{
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();
				if (videoLevel > 0 && videoProfile > 0)
				{
					ret = Base64.copyValueOf("ese6&", 924 / 229)+ videoProfile +"."+ videoLevel;
				}
				else
					ret = Base64.copyValueOf("?)c0", 114 + 12);
				break;
			}
			case 8:
				ret = Base64.copyValueOf("gb+", 64 - 47);
				break;
			case 9:
				ret = Base64.copyValueOf("k635", 15 * 45);
				break;
			case 10:
				ret = Base64.copyValueOf(";'=>n", 127 + 87);
				break;
			case 11:
				ret = Base64.copyValueOf("';)*|", 90 + 112);
				break;

		}
		return ret;
	}

	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}
}

package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What the sequence parameter set of an H.264 stream tells.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int profile = 0;
	public int level = 0;
	public int constraintFlags = 0;
	public int nalUnitLen = 4;
	public int chromaFormatIDC = 1;
	public boolean frameMbsOnly = true;
	public int width = 0;
	public int height = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0;

	public int getCodec()
	{
		return 7;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + frameWidth + "x" + frameHeight + " displaySize:" + displayWidth + "x" + displayHeight + " sar:" + sarWidth + ":" + sarHeight + " frameRate:" + frameRate + " nalUnitLen:" + nalUnitLen + "}";
	}
}

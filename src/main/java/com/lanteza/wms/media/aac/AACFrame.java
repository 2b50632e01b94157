package com.lanteza.wms.media.aac;

public class AACFrame
{
	public static final int SAMPLES_PER_FRAME = 1024;

	private int size = 0;
	private int rdb = 0;
	private int channels = 0;
	private int channelIndex = 0;
	private int sampleRate = 0;
	private int rateIndex = 0;
	private int profileObjectType = 1;
	private int sampleCount = SAMPLES_PER_FRAME;
	private boolean errorBitsAbsent = true;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public String toString()
	{
		return "{AACFrame: size:" + size + " rdb:" + rdb + " channels:" + channels + " channelIndex:" + channelIndex + " sampleRate:" + sampleRate + " rateIndex:" + rateIndex + " profileObjectType:" + AACUtils.profileObjectTypeToString(profileObjectType) + " sampleCount:" + sampleCount + "}";
	}
}

/*
 * Every field is read and written under lock. lock starts as the object's own monitor, but setLock
 * can swap it for another object. Swap it before other threads use the object, because
 * synchronized reads the field on entry: a thread inside the old monitor won't block threads that
 * enter the new one. Only codecInfo has a getter; the other fields are write-only here.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The state of one destination's audio encode: its lock, whether its encoder is set up, the channels and
 * sample rate it encodes at, the codec private data its encoder gave and the codec info of what it puts out.
 */
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private MediaCodecInfoAudio codecInfo = null;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}

/*
 * Holds per-destination encoder state: skip count, key-frame flag, skipped-frame count, setup flag
 * and codec info go through synchronized accessors on the replaceable lock. The width, height and
 * frame rate setters take no lock, and those values only reach the debug log in
 * notifyOnBeforeEncodeFrame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The state of one destination's video encode: its lock, the frames that the behind filter has it skip,
 * whether its encoder is set up, the size and frame rate it encodes at and the codec info of what it puts out.
 */
public class TranscoderSessionVideoEncode
{
	private Object lock = new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	/**
	 * A plain counter; nothing here changes it except setFramesSkipped.
	 */
	private int framesSkipped = 0;
	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private MediaCodecInfoVideo codecInfo = null;

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Later calls synchronize on the new object; a thread already inside a synchronized block
	 * keeps the old one, so the two don't exclude each other until it leaves.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).debug("TranscoderSessionVideoEncode.encode[start]: frame " + frameCount + " " + encoderWidth + "x" + encoderHeight + "@" + encoderFrameRate + (setup ? "" : " (not set up)"));
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).debug("TranscoderSessionVideoEncode.encode[done]: frame " + frameCount);
	}
}

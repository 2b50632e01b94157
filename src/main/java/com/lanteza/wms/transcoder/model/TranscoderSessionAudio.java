/*
 * getDecoderNextFrame gives the buffer to decode into, and incDecoderSentFrames counts it as sent.
 * addEncoderFrameCounter records how many encoders got the frame, and each markEncoderFrameDone
 * counts one down; the last one advances decoderCurrentFrame to free a buffer. addEncodeSession
 * creates each destination's encode state. getLock exposes the shared lock so callers can group
 * several calls into one atomic step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The audio state of a transcoding session, shared by the audio decoder and the audio encoders under one lock.
 *
 * <p>Source packets wait in a queue for the decoder, which decodes into a ring of decoderTotalFrames sample
 * buffers: decoderSentFrames counts the frames decoded, decoderCurrentFrame the buffers given back. A decoded
 * frame goes to every encoding destination; its buffer is given back once each of them has marked it done.</p>
 */
public class TranscoderSessionAudio
{
	/**
	 * Guards every collection and counter here. Java monitors are reentrant, which
	 * isDecoderWorkWaiting and markEncoderFrameDone rely on when they call other locked methods.
	 */
	private Object lock = new Object();

	/**
	 * FIFO queue: addPacket appends, popPacket and peekPacket take the head, and both return null
	 * when it is empty.
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * Ring size. The setter keeps it at least 1, so getDecoderNextFrame can hand out a buffer once
	 * all buffers are back.
	 */
	private long decoderTotalFrames = 1;
	/**
	 * Both counters only grow. sent minus current is the number of buffers out with encoders, and
	 * incDecoderCurrentFrame never lets current pass sent.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * Maps a frame number to the encoders still working on it. The entry is removed when its count
	 * runs out.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private int decoderFilter = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.remove(0);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.get(0);
		}
	}

	/**
	 * The number of the buffer to decode into next, or -1 while every buffer is with the encoders.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// For example, total 4, sent 6 and current 3 mean 3 buffers are out, fewer than 4, so
			// 6 is returned. At current 2 all 4 are out and -1 is returned.
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Needs both a queued packet and a free buffer. The nested getDecoderNextFrame takes
			// the same lock again, which is allowed.
			return !packets.isEmpty() && getDecoderNextFrame() >= 0;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Capping current at sent means an extra done mark can't free a buffer that was never
			// handed out.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	/**
	 * The frame in buffer frameNumber went to encoderCount encoders; the buffer is free once each is done.
	 */
	public void addEncoderFrameCounter(long frameNumber, int encoderCount)
	{
		synchronized(lock)
		{
			Long key = new Long(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			// Adds to any count already stored, so a frame reported twice waits for the sum.
			encoderFrameCounters.put(key, new Integer((count == null ? 0 : count.intValue()) + encoderCount));
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			Long key = new Long(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			// An unknown or already finished frame number is ignored.
			if (count == null)
				return;
			// At one remaining, the entry is removed and one buffer is freed. For example, a count
			// of 2 needs two calls, and the first call stores 1.
			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				incDecoderCurrentFrame();
			}
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	/**
	 * Gives every buffer back (a frame that only goes to pass-through destinations).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Drops all outstanding counts, so done marks that arrive later for those frames find
			// no entry and do nothing.
			decoderCurrentFrame = decoderSentFrames;
			encoderFrameCounters.clear();
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// A value of 0 or less would make getDecoderNextFrame always return -1, because sent minus
		// current is never below 0.
		this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * 0 decodes every frame, 255 none (the behind filter's levels).
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * The channels and sample rate that the decoder puts out.
	 */
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			// Reusing a name replaces the earlier encode in the map, while a caller still holding
			// the old object keeps using it.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}

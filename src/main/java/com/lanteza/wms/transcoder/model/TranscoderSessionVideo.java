/*
 * Every queue and counter here sits behind one monitor, and the ring counters only ever grow: a
 * buffer is out while sent minus returned is below the ring size. getDecoderNextFrame and
 * getEncoderNextFrame gate the decoder and the scaler, and isDecoderWorkWaiting and
 * isScalerWorkWaiting tell their workers whether to run. The scaler reaches the encoders through
 * addEncoderFrameCounter, and each encoder's markEncoderFrameDone counts down until a buffer is
 * returned. Frame sizes and per-destination encode states live in a list and a map whose getters
 * hand out copies.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video state of a transcoding session, shared by the video decoder, the scaler and the video encoders
 * under one lock.
 *
 * <p>Source packets wait in a queue for the decoder. The decoder decodes into a ring of decoderTotalFrames
 * buffers: decoderSentFrames counts the frames it has handed to the scaler, decoderCurrentFrame the buffers
 * the scaler has given back, so a buffer is free while fewer than decoderTotalFrames frames are out. The
 * scaler moves each frame into a ring of encoderTotalFrames encoder buffers (one set for each distinct
 * output frame size); an encoder buffer is free again once every encoder that got the frame has marked it
 * done.</p>
 */
public class TranscoderSessionVideo
{
	/**
	 * The monitor every synchronized method here takes; getLock exposes it, letting a caller group
	 * several calls under one hold. The plain accessors for ring sizes, key-frame flags, codec
	 * info, sizes and counts don't take it.
	 */
	private Object lock = new Object();

	/**
	 * Source packets in arrival order: addPacket appends, popPacket removes the head and
	 * peekPacket only looks at it, and both give null on an empty queue.
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * isDecoderWorkWaiting counts this as work even when the queue is empty.
	 */
	private boolean packetInProcess = false;

	private long decoderTotalFrames = 1;
	/**
	 * Both counters only grow; their difference is how many decoder buffers are out, and
	 * incDecoderCurrentFrame keeps it from going below 0.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int decoderFilter = 0;
	/**
	 * Starts true; its accessors, like lastDecodeKeyFrame's, take no lock.
	 */
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	private Object decoderConfigInfo = null;
	private MediaCodecInfoVideo codecInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

	/**
	 * Decoded frames waiting for the scaler, oldest first; popScalerDecodedFrame gives null when
	 * none wait.
	 */
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Encoder ring size, default 2; encoderSentFrames minus encoderDoneFrames is how many encoder
	 * buffers are with encoders.
	 */
	private long encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderDoneFrames = 0;
	/**
	 * Frame number to the number of encoders that still have to finish it; an entry disappears
	 * when its last encoder is done.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * Distinct output frame sizes, compared field by field through isSameFrameSize.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private Map<String, TranscoderSessionVideoEncode> encodes = new HashMap<String, TranscoderSessionVideoEncode>();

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

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	/**
	 * The number of the decoder buffer to decode into next, or -1 while every buffer is out.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: with 1 buffer, sent 3 and returned 2, one frame is out and 1 < 1 fails, so
			// -1; once incDecoderCurrentFrame makes returned 3, 0 < 1 holds and 3 comes back. The
			// value is the running count, not a slot index.
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Calls getDecoderNextFrame while holding the same monitor, which Java allows since
			// monitors are reentrant; work waits only when there is input and a free buffer.
			return (packetInProcess || !packets.isEmpty()) && getDecoderNextFrame() >= 0;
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
			// A return with nothing out is ignored, so extra calls never push returned past sent.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		// Values below 1 become 1, so 0 or -5 gives 1; with 0 the check in getDecoderNextFrame
		// could never pass and the decoder would never get a buffer.
		this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.isEmpty() ? null : scalerDecodedFrames.remove(0);
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Scaling needs both a decoded frame and a free encoder buffer; either one missing
			// gives false.
			return !scalerDecodedFrames.isEmpty() && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * The number of the encoder buffer to scale into next, or -1 while every buffer is with the encoders.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: ring of 2, sent 5, done 3 leaves 2 out, 2 < 2 fails and -1 comes back; one
			// markEncoderFrameDone that finishes a frame makes done 4, and 5 is returned.
			return (encoderSentFrames - encoderDoneFrames) < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	/**
	 * The frame in encoder buffer frameNumber went to encoderCount encoders; it is free once each is done.
	 */
	public void addEncoderFrameCounter(long frameNumber, int encoderCount)
	{
		synchronized(lock)
		{
			Long key = new Long(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			// Counts add up: calling it for one frame with 2 and then 3 leaves 5 encoders to
			// finish it. A count of 0 stores an entry that the first markEncoderFrameDone removes.
			encoderFrameCounters.put(key, new Integer((count == null ? 0 : count.intValue()) + encoderCount));
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			Long key = new Long(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			// Frames without an entry, including those cleared by markEncoderAllFramesDone, are
			// ignored, so a late call for a cleared frame doesn't count it again.
			if (count == null)
				return;
			// The last encoder (count 1, or 0 from an empty add) removes the entry and bumps
			// encoderDoneFrames; only the total of finished frames moves, not which buffer, so
			// buffers free by count. Otherwise the count drops by one, e.g. 3 becomes 2.
			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				encoderDoneFrames++;
			}
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	/**
	 * Frees every decoder and encoder buffer (a frame that only goes to pass-through destinations).
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Setting each returned counter equal to its sent counter leaves nothing out in either
			// ring; clearing the map drops every outstanding frame's count.
			decoderCurrentFrame = decoderSentFrames;
			encoderDoneFrames = encoderSentFrames;
			encoderFrameCounters.clear();
		}
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		// Clamped like the decoder ring: 0 or below becomes 1.
		this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
	}

	/**
	 * Adds an output frame size; destinations of the same size share one set of encoder buffers.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Reentrant call under the same monitor; a size equal to one already listed is not
			// added again, so it shares that holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Linear scan; the first equal size wins, null when none matches.
			for(TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// A copy, so callers can iterate without the lock while sizes are added; the holders
			// themselves are shared.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// The same reference, including two nulls, counts as equal; one null alone does not.
		// Width, height, fit mode and fourcc are compared with ==, crop and source rectangle by
		// content, where two null arrays are equal.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode()
				&& a.getFourcc() == b.getFourcc() && Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * 0 decodes every frame, 1 key frames only, 255 none (the behind filter's levels).
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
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

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			// Always a new encode state; a name already present is replaced and the old state is
			// no longer reachable from here.
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public Collection<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// A copy of the values, in HashMap order, taken under the lock.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		// Only logs at debug level; decoderWidth and decoderHeight are read without the lock and
		// show whatever was last set.
		WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).debug("TranscoderSessionVideo.decode[start]: frame " + frameCount + " " + decoderWidth + "x" + decoderHeight);
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).debug("TranscoderSessionVideo.decode[done]: frame " + frameCount);
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).debug("TranscoderSessionVideo.scale[start]: frame " + frameCount);
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).debug("TranscoderSessionVideo.scale[done]: frame " + frameCount);
	}
}

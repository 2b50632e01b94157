/*
 * handlePacket receives source packets while calculating is set; index 0 holds audio and index 1
 * holds video. It stops once the span from the earliest first timecode of either type to the
 * latest last timecode reaches CALCULATE_DURATION. Each bitrate then comes from that type's own
 * bytes and its own span. The constructor and init reset every counter, so one calculator can
 * measure another stream.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the bitrates of the source stream from its first packets, for streams whose metadata doesn't say
 * them: it counts the audio and video bytes over the first CALCULATE_DURATION ms of the stream's timecodes
 * (codec config packets aside) and then stops.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long CALCULATE_DURATION = 5000;

	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Cleared once the measurement is done. setCalculating(true) restarts it but keeps the earlier
	 * counts, because it doesn't call reset.
	 */
	private boolean calculating = true;

	private long[] firstTimecode = new long[2];
	private long[] lastTimecode = new long[2];
	private long[] bytes = new long[2];
	private long videoBitrate = 0;
	private long audioBitrate = 0;

	public TranscoderSessionBitrateCalculator()
	{
		reset();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		reset();
	}

	private void reset()
	{
		for (int i = 0; i < 2; i++)
		{
			firstTimecode[i] = -1;
			lastTimecode[i] = -1;
			bytes[i] = 0;
		}
		videoBitrate = 0;
		audioBitrate = 0;
		calculating = true;
	}

	public synchronized boolean isCalculating()
	{
		return calculating;
	}

	public synchronized void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		int index;
		// Other packet types, such as data, are ignored and never extend the span.
		if (packet.getType() == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet))
				return;
			index = 0;
		}
		else if (packet.getType() == 9)
		{
			if (FLVUtils.isVideoCodecConfig(packet))
				return;
			index = 1;
		}
		else
			return;

		long timecode = packet.getAbsTimecode();
		if (firstTimecode[index] < 0)
			firstTimecode[index] = timecode;		// the first packet opens the span: its bytes belong before it
		else
			bytes[index] += packet.getSize();
		// max stops an out-of-order timecode from moving the span end back.
		lastTimecode[index] = Math.max(lastTimecode[index], timecode);

		// The span covers both types. For example, audio first at 0, video first at 40 and a
		// latest last timecode of 5000 give 5000, which is enough to stop.
		long start = Long.MAX_VALUE;
		long end = -1;
		for (int i = 0; i < 2; i++)
		{
			if (firstTimecode[i] < 0)
				continue;
			start = Math.min(start, firstTimecode[i]);
			end = Math.max(end, lastTimecode[i]);
		}

		if (end - start >= CALCULATE_DURATION)
		{
			audioBitrate = bitrate(0);
			videoBitrate = bitrate(1);
			calculating = false;

			if (liveStreamTranscoder != null)
				WMSLoggerFactory.getLogger(TranscoderSessionBitrateCalculator.class).debug("TranscoderSessionBitrateCalculator[" + liveStreamTranscoder.getStreamName() + "]: audio " + audioBitrate + " video " + videoBitrate);
		}
	}

	private long bitrate(int index)
	{
		long duration = lastTimecode[index] - firstTimecode[index];
		// A type with no packets, or with only one timecode, gives 0 rather than dividing by zero.
		if (firstTimecode[index] < 0 || duration <= 0)
			return 0;
		// bytes times 8 times 1000, divided by ms: for example, 625000 bytes over 5000 ms give
		// 1000000 bits per second. Integer division drops any fraction.
		return (bytes[index] * 8 * 1000) / duration;
	}

	public synchronized long getVideoBitrate()
	{
		return videoBitrate;
	}

	public synchronized long getAudioBitrate()
	{
		return audioBitrate;
	}
}

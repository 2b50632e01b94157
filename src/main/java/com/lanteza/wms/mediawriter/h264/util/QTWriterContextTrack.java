/*
 * Each addPacket call writes one sample into the media data file and feeds the tables. stco gets
 * an offset when a chunk opens, stsc a row when the samples per chunk change, and stts the gap
 * before each sample. stsz gets the sample's size, stss its number for a video key frame, and ctts
 * its composition offset. Sample, chunk and sync numbers continue those of a recording loaded for
 * appending. flush must end the track so that the last chunk and the last sample's duration are
 * entered.
 */
package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being recorded: its sample descriptions and sample tables. Samples are
 * written straight to the media data of the file; a run of samples of this track that lie next to
 * each other there is one chunk.
 *
 * trackType 0 video, 1 audio, 2 data; sampleType 0 H.264, 1 AAC, 2 MP3, 3 and 4 data.
 */
public class QTWriterContextTrack
{
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	public static final long DEFAULT_VIDEO_TIMESCALE = 90000;
	public static final long DEFAULT_TIMESCALE = 1000;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = DEFAULT_TIMESCALE;
	private int width = 0;
	private int height = 0;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private long sampleCount = 0;
	private long duration = 0;
	/**
	 * Stays -1 until the first sample, so that sample adds no duration. flush sets it back to -1.
	 */
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long chunkCount = 0;
	private long samplesInChunk = 0;
	private long lastSamplesPerChunk = -1;
	private long chunkEnd = -1;
	private long totalBytes = 0;
	private long maxBitRate = 0;
	private long maxSampleSize = 0;
	private long rateWindowStart = -1;
	private long rateWindowBytes = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		if (trackType == TRACKTYPE_VIDEO)
			this.timescale = DEFAULT_VIDEO_TIMESCALE;
		stts = new QTWriterContextTrackSTTS(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
		ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * An audio track runs at its sample rate and a video track takes the frame size of its first description.
	 */
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
		// Audio changes its timescale only before any sample, new or appended, because durations
		// already recorded are in the old timescale.
		if (trackType == TRACKTYPE_AUDIO && codecConfig.getAudioSampleRate() > 0 && sampleCount == 0 && appendSampleCount == 0)
			timescale = codecConfig.getAudioSampleRate();
		if (trackType == TRACKTYPE_VIDEO && width == 0 && codecConfig.getVideoWidth() > 0)
		{
			width = codecConfig.getVideoWidth();
			height = codecConfig.getVideoHeight();
		}
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	/**
	 * No time coordination source is kept for a recording, so no packet is made.
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		return null;
	}

	public long millisToTimecode(long millis)
	{
		// For example, 40 ms at a timescale of 90000 gives 40 * 90000 / 1000 = 3600.
		return millis * timescale / 1000;
	}

	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean keyFrame, long timecode) throws Exception
	{
		addPacket(out, data, offset, len, keyFrame, timecode, 0);
	}

	/**
	 * Writes the sample at the end of the media data and enters it in the tables: its size, the
	 * duration of the sample before it, its composition offset and, for video, whether it is a key frame.
	 */
	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean keyFrame, long timecode, long ctsOffset) throws Exception
	{
		long pos = out.getFilePointer();
		// A sample opens a new chunk unless it lands exactly where this track's last sample ended
		// and no other track wrote in between. The finished chunk is closed first, so its stsc row
		// carries its own number before chunkCount moves on.
		if (chunkEnd != pos || context.getLastTrack() != this)
		{
			closeChunk();
			stco.addOffset(pos);
			chunkCount++;
		}
		out.write(data, offset, len);
		samplesInChunk++;
		chunkEnd = out.getFilePointer();
		context.setLastTrack(this);

		// A sample's duration is known only when the next sample arrives, so each stts entry is
		// the gap before the current sample, clamped to 0 when timecodes go back. Timecodes 0,
		// 3000 and 6000 add 3000 twice, and flush adds the third.
		if (lastTimecode >= 0)
		{
			lastDuration = Math.max(0, timecode - lastTimecode);
			stts.addDuration(lastDuration);
			duration += lastDuration;
		}
		lastTimecode = timecode;

		sampleCount++;
		stsz.addSize(len);
		if (isVideo() && keyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount);
		ctts.addOffset(ctsOffset);
		trackRate(len, timecode);
	}

	/**
	 * The rate window spans one second, that is, timescale ticks. It restarts when a sample is at
	 * least that far from its start, and maxBitRate keeps the largest bit count seen in one
	 * window. At 1000 ticks, 500-byte samples at 0, 400 and 800 reach 1500 bytes (12000 bits), and
	 * the sample at 1000 opens a new window.
	 */
	private void trackRate(int len, long timecode)
	{
		totalBytes += len;
		maxSampleSize = Math.max(maxSampleSize, len);
		if (rateWindowStart < 0 || timecode - rateWindowStart >= timescale)
		{
			rateWindowStart = timecode;
			rateWindowBytes = 0;
		}
		rateWindowBytes += len;
		maxBitRate = Math.max(maxBitRate, rateWindowBytes * 8);
	}

	/**
	 * Writes an stsc row only when the chunk's sample count differs from the previous row. The row
	 * uses the chunk's 1-based number after the appended chunks and the latest description index,
	 * at least 1. Chunks of 5, 5 and 3 samples give rows (1, 5) and (3, 3).
	 */
	private void closeChunk()
	{
		if (samplesInChunk <= 0)
			return;
		if (samplesInChunk != lastSamplesPerChunk)
		{
			stsc.addChunk(appendChunkCount + chunkCount, samplesInChunk, Math.max(1, codecConfigs.size()));
			lastSamplesPerChunk = samplesInChunk;
		}
		samplesInChunk = 0;
	}

	/**
	 * Ends the track: the last sample lasts as long as the one before it.
	 */
	public void flush()
	{
		closeChunk();
		if (sampleCount > 0)
		{
			stts.addDuration(lastDuration);
			duration += lastDuration;
			stts.flush();
		}
		ctts.flush();
		// Clearing these makes the next addPacket open a new chunk and skip the gap across the
		// flush.
		lastTimecode = -1;
		chunkEnd = -1;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	/**
	 * The duration in the track's timescale, the appended recording included.
	 */
	public long getDuration()
	{
		return appendDuration + duration;
	}

	public long getDuration(long otherTimescale)
	{
		return getDuration() * otherTimescale / timescale;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		return maxBitRate;
	}

	/**
	 * Average bits per second of this session's samples: 16000 bytes over 44100 ticks at 44100
	 * give 128000. While the duration is still 0, as with a single sample before flush, the peak
	 * rate is returned instead.
	 */
	public long getAudESDSAvgRate()
	{
		long d = duration > 0 ? duration : 0;
		return d > 0 ? totalBytes * 8 * timescale / d : maxBitRate;
	}
}

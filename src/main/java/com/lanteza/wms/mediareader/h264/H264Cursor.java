/*
 * Merges up to three per-track cursors (video, audio, data) into one stream by always presenting
 * the live track whose next sample has the smallest key. The key is the file offset when
 * cursorType is 1 and milliseconds otherwise. Each track keeps its next sample index in samples
 * and a sticky atEnd flag, while current holds the chosen track index, or -1 once every track is
 * exhausted. Every move, setter or restore updates samples or atEnd and then calls selectCurrent,
 * which parks each live QTMediaCursor on its next sample, so the getters read tracks[current] from
 * that state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video (type 9), audio (type 8) and data (type 18) samples of an MP4 file as one
 * stream. cursorType 1 orders the samples by file position, any other type by time.
 */
public class H264Cursor
{
	/**
	 * Public codes reported by getCurrentType, reached through TYPES.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	/**
	 * Indexes into tracks, samples and atEnd; TYPES must list the codes in this same order.
	 */
	private static final int VIDEO = 0;
	private static final int AUDIO = 1;
	private static final int DATA = 2;
	private static final int[] TYPES = {TYPE_VIDEO, TYPE_AUDIO, TYPE_DATA};

	/**
	 * A null entry means the track was not supplied, and trackAtEnd then always treats it as
	 * exhausted.
	 */
	private QTMediaCursor[] tracks = new QTMediaCursor[3];
	/**
	 * Next 0-based sample index of each track; it can exceed the sample count, which makes that
	 * track count as at end.
	 */
	private long[] samples = new long[3];
	/**
	 * When set, the track is skipped even if it still has samples. setDataAtEnd sets it, and the
	 * reset methods and movePrevSample clear it.
	 */
	private boolean[] atEnd = new boolean[3];
	private int cursorType = 2;
	/**
	 * -1 means no track has a sample left to present.
	 */
	private int current = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrak != null)
			tracks[VIDEO] = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			tracks[AUDIO] = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			tracks[DATA] = new QTMediaCursor(dataTrak);
		// Choosing current here lets the getters work straight after construction.
		selectCurrent();
	}

	private boolean trackAtEnd(int t)
	{
		return tracks[t] == null || atEnd[t] || !tracks[t].isValidSample(samples[t]);
	}

	private long sortKey(int t)
	{
		QTMediaCursor c = tracks[t];
		if (cursorType == 1)
			return c.getFileLoc();
		// Brings tracks with different timescales onto one millisecond scale, e.g. timecode 90000
		// at timescale 90000 gives 1000; the division truncates.
		return c.getTimecode() * 1000 / c.getTimescale();
	}

	private void selectCurrent()
	{
		current = -1;
		long best = Long.MAX_VALUE;
		for (int t = 0; t < 3; t++)
		{
			if (trackAtEnd(t))
				continue;
			// sortKey reads the cursor's current position, so the move must come first; afterwards
			// every live cursor sits on its next sample.
			tracks[t].moveToSample(samples[t]);
			long key = sortKey(t);
			// The strict < lets the lower index win ties: with video and audio both at 40 ms,
			// video is presented first.
			if (current < 0 || key < best)
			{
				best = key;
				current = t;
			}
		}
	}

	public void close()
	{
		// Once the references are dropped, every track counts as missing, so isAtEnd stays true.
		tracks = new QTMediaCursor[3];
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	public boolean isAtDataEnd()
	{
		// Looks only at the data track and ignores which track is current.
		return trackAtEnd(DATA);
	}

	public int getCurrentType()
	{
		return current < 0 ? 0 : TYPES[current];
	}

	public void moveNextSample()
	{
		if (current < 0)
			return;
		// Only the presented track advances; the other tracks keep their next sample for the next
		// comparison.
		samples[current]++;
		selectCurrent();
	}

	public void movePrevSample()
	{
		// step back the track whose previous sample is the latest
		int prev = -1;
		long best = Long.MIN_VALUE;
		for (int t = 0; t < 3; t++)
		{
			// A track with samples[t] of 0 has no earlier sample to step back to.
			if (tracks[t] == null || samples[t] <= 0)
				continue;
			// The clamp covers an index past the end: with 10 samples and samples[t] at 10 or 50,
			// the cursor looks at sample 9.
			tracks[t].moveToSample(Math.min(samples[t], tracks[t].getSampleCount()) - 1);
			long key = sortKey(t);
			// Ties keep the lower index, the mirror image of selectCurrent.
			if (prev < 0 || key > best)
			{
				best = key;
				prev = t;
			}
		}
		if (prev >= 0)
		{
			samples[prev] = Math.min(samples[prev], tracks[prev].getSampleCount()) - 1;
			// Clearing the flag lets the stepped-back track be presented again.
			atEnd[prev] = false;
		}
		selectCurrent();
	}

	public long getSample()
	{
		return current < 0 ? -1 : tracks[current].getSample();
	}

	public long getFileLoc()
	{
		return current < 0 ? -1 : tracks[current].getFileLoc();
	}

	public long getSize()
	{
		return current < 0 ? 0 : tracks[current].getSize();
	}

	public long getSampleDesc()
	{
		return current < 0 ? 0 : tracks[current].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		// Asks about the cursor's own current sample, which selectCurrent set to samples[current].
		return current >= 0 && tracks[current].isKeyFrame(tracks[current].getSample());
	}

	public long getTimeMillis()
	{
		if (current < 0)
			return 0;
		return tracks[current].getTimecode() * 1000 / tracks[current].getTimescale();
	}

	public long getTimeScaled(long timescale)
	{
		if (current < 0)
			return 0;
		// Multiplying before dividing keeps precision, e.g. timecode 3000 at timescale 1000
		// becomes 270000 for a timescale of 90000.
		return tracks[current].getTimecode() * timescale / tracks[current].getTimescale();
	}

	public int getCTTSMillis()
	{
		if (current < 0)
			return 0;
		// Because of 1000L the product is computed in long before the cast back to int.
		return (int) (tracks[current].getCTTS() * 1000L / tracks[current].getTimescale());
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Holds only indexes and flags, not the cursors, so it can be restored onto this cursor
		// later.
		return new H264CursorPosition(samples[VIDEO], samples[AUDIO], samples[DATA], atEnd[VIDEO], atEnd[AUDIO], atEnd[DATA]);
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		if (pos == null)
			return;
		samples[VIDEO] = pos.videoSample;
		samples[AUDIO] = pos.audioSample;
		samples[DATA] = pos.dataSample;
		atEnd[VIDEO] = pos.videoAtEnd;
		atEnd[AUDIO] = pos.audioAtEnd;
		atEnd[DATA] = pos.dataAtEnd;
		selectCurrent();
	}

	private void setSample(int t, long sample)
	{
		// Negative values become 0; values past the end are kept and mark the track as exhausted.
		samples[t] = Math.max(0, sample);
		selectCurrent();
	}

	public long getVideoSample()
	{
		return samples[VIDEO];
	}

	public void setVideoSample(long sample)
	{
		setSample(VIDEO, sample);
	}

	public long getAudioSample()
	{
		return samples[AUDIO];
	}

	public void setAudioSample(long sample)
	{
		setSample(AUDIO, sample);
	}

	public long getDataSample()
	{
		return samples[DATA];
	}

	public void setDataSample(long sample)
	{
		setSample(DATA, sample);
	}

	public void setDataAtEnd()
	{
		atEnd[DATA] = true;
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		atEnd[VIDEO] = false;
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		atEnd[AUDIO] = false;
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		atEnd[DATA] = false;
		selectCurrent();
	}

	public boolean containsVideo()
	{
		// A track that is present but has no samples counts as not contained.
		return tracks[VIDEO] != null && tracks[VIDEO].getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return tracks[AUDIO] != null && tracks[AUDIO].getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return tracks[DATA] != null && tracks[DATA].getSampleCount() > 0;
	}

	private long sampleCount(int t)
	{
		return tracks[t] == null ? 0 : tracks[t].getSampleCount();
	}

	public long getVideoSampleCount()
	{
		return sampleCount(VIDEO);
	}

	public long getAudioSampleCount()
	{
		return sampleCount(AUDIO);
	}

	public long getDataSampleCount()
	{
		return sampleCount(DATA);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return tracks[AUDIO] != null && tracks[AUDIO].isValidSample(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return tracks[DATA] != null && tracks[DATA].isValidSample(sample);
	}

	public long getAudioTimescale()
	{
		// With no audio track, 1000 is returned, matching the millisecond scale.
		return tracks[AUDIO] == null ? 1000 : tracks[AUDIO].getTimescale();
	}

	private long timecodeToSample(int t, long timecode)
	{
		return tracks[t] == null ? -1 : tracks[t].timecodeToSample(timecode);
	}

	private long sampleToTimecode(int t, long sample)
	{
		return tracks[t] == null ? 0 : tracks[t].sampleToTimecode(sample);
	}

	private long timeMillisToTimecode(int t, long millis)
	{
		// With no track, millis is returned unchanged, as if the timescale were 1000; otherwise
		// 2500 ms at timescale 44100 gives 110250.
		return tracks[t] == null ? millis : millis * tracks[t].getTimescale() / 1000;
	}

	private long timecodeToTimeMillis(int t, long timecode)
	{
		return tracks[t] == null ? timecode : timecode * 1000 / tracks[t].getTimescale();
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(VIDEO, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(AUDIO, timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(DATA, timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(VIDEO, sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(AUDIO, sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(DATA, sample);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(VIDEO, millis);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(AUDIO, millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(DATA, millis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(VIDEO, timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(AUDIO, timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(DATA, timecode);
	}

	public long videoFindKeySample(long sample, int findType)
	{
		// findType is passed through unchanged; -1 is returned when there is no video track.
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].findKeySample(sample, findType);
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int idx)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].getKeyFrameSample(idx);
	}

	public long videoGetTotalTrackSize()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTotalTrackSize();
	}
}

/*
 * Turns a 0-based sample number of one track into its file location, size, decode time,
 * composition offset and sample description by walking the tables of the track's sample table.
 * moveToSample positions the cursor, and the getters then return the values of that sample. A step
 * to the next sample continues from the saved chunk and table indexes. Any other jump recomputes
 * them from the start of each table. The time and key frame queries read the tables directly and
 * leave the cursor where it is.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample table: file location, size, timecode,
 * composition offset, sample description and key frame flag of a sample (0-based numbers).
 */
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	private QTAtomstbl stbl = null;
	/**
	 * Used when the media atom is missing or reports a timescale that is not positive.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	/**
	 * Stays -1 until getTotalTrackSize first computes the total, which is then cached.
	 */
	private long totalTrackSize = -1;

	/**
	 * -1 means nothing has been located yet, so the first moveToSample always does a full locate.
	 */
	private long sample = -1;
	private long fileLoc = 0;
	private long size = 0;
	private long timecode = 0;
	private int ctts = 0;
	private long sampleDesc = 1;

	/**
	 * The current chunk (0-based), its first sample and the current sample-to-chunk entry;
	 * together they let moveNext advance without rescanning.
	 */
	private int chunk = 0;
	private long chunkFirstSample = 0;
	private int stscIdx = 0;
	private int sttsIdx = 0;
	/**
	 * First sample and start time of the time-to-sample entry at sttsIdx.
	 */
	private long sttsFirstSample = 0;
	private long sttsBaseTime = 0;
	private int cttsIdx = 0;
	private long cttsFirstSample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak != null && trak.getMdiaAtom() != null)
		{
			if (trak.getMdiaAtom().getTimescale() > 0)
				this.timescale = trak.getMdiaAtom().getTimescale();
			if (trak.getMdiaAtom().getMinfAtom() != null)
				this.stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		if (stbl != null)
		{
			// The count comes from the per-sample size table; without one it is the sum of the
			// time-to-sample counts (column 0).
			if (stbl.getSampleSizes() != null)
				sampleCount = stbl.getSampleSizes().length();
			else if (stbl.getTimeToSample() != null)
			{
				IFastIntBuffer stts = stbl.getTimeToSample();
				for (int i = 0; i < stts.length(); i++)
					sampleCount += stts.get(i, 0);
			}
		}
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public boolean isValidSample(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	private long sampleSize(long sampleNum)
	{
		if (stbl.getSampleSizes() != null)
			return stbl.getSampleSizes().get((int) sampleNum, 0) & 0xFFFFFFFFL;
		return stbl.getSampleSize();
	}

	private long chunkOffset(int chunkIdx)
	{
		IFastLongBuffer offsets = stbl.getChunkOffsets();
		if (offsets == null || chunkIdx >= offsets.length())
			return -1;
		return offsets.get(chunkIdx);
	}

	private int chunkCount()
	{
		return stbl.getChunkOffsets() == null ? 0 : stbl.getChunkOffsets().length();
	}

	// first chunk (0-based) of sample-to-chunk entry idx, and the chunk that ends it
	private int stscFirstChunk(int idx)
	{
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		// Past the last entry the chunk count serves as the first chunk of an imagined next entry,
		// so the last entry runs to the final chunk. Stored chunk numbers are 1-based, hence the
		// -1.
		if (idx >= stsc.length())
			return chunkCount();
		return stsc.get(idx, 0) - 1;
	}

	private int samplesPerChunk(int idx)
	{
		return stbl.getSampleToChunk().get(idx, 1);
	}

	public boolean moveToSample(long sampleNum)
	{
		if (stbl == null || !isValidSample(sampleNum) || stbl.getSampleToChunk() == null || stbl.getChunkOffsets() == null)
			return false;

		if (sampleNum == sample)
			return true;
		if (sample >= 0 && sampleNum == sample + 1)
			moveNext(sampleNum);
		else
			locate(sampleNum);
		return true;
	}

	private void moveNext(long sampleNum)
	{
		long prevSize = size;
		// The sample is still inside the current chunk and starts right after the previous one.
		// Example: with 3 samples per chunk and a chunk that starts at sample 6, sample 8 gives 2
		// < 3 and stays; sample 9 gives 3 and moves to the next chunk.
		if ((sampleNum - chunkFirstSample) < samplesPerChunk(stscIdx))
			fileLoc += prevSize;
		else
		{
			chunk++;
			// Advances to the last entry whose first chunk is at or before the new chunk.
			while (stscIdx + 1 < stbl.getSampleToChunk().length() && stscFirstChunk(stscIdx + 1) <= chunk)
				stscIdx++;
			chunkFirstSample = sampleNum;
			fileLoc = chunkOffset(chunk);
		}
		sample = sampleNum;
		size = sampleSize(sampleNum);
		sampleDesc = stbl.getSampleToChunk().get(stscIdx, 2);
		locateTime(sampleNum, true);
	}

	private void locate(long sampleNum)
	{
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		long base = 0;
		stscIdx = 0;
		// Adds up each entry's run (chunks in the run times samples per chunk) until the run that
		// holds sampleNum; the last entry takes any remainder. Example: entries (first chunk 1, 2
		// per chunk) and (4, 5) over 10 chunks: entry 0 covers 6 samples, so sample 8 gives base
		// 6, chunk 3 + (8-6)/5 = 3 and chunkFirstSample 6.
		for (int i = 0; i < stsc.length(); i++)
		{
			int first = stscFirstChunk(i);
			int next = stscFirstChunk(i + 1);
			long count = (long) (next - first) * samplesPerChunk(i);
			stscIdx = i;
			if (sampleNum < base + count || i + 1 == stsc.length())
				break;
			base += count;
		}
		// At least 1, so an entry with zero samples per chunk cannot divide by zero.
		int spc = Math.max(1, samplesPerChunk(stscIdx));
		chunk = stscFirstChunk(stscIdx) + (int) ((sampleNum - base) / spc);
		chunkFirstSample = base + (long) (chunk - stscFirstChunk(stscIdx)) * spc;
		fileLoc = chunkOffset(chunk);
		// The sample's location is the chunk offset plus the sizes of the samples before it in the
		// chunk.
		for (long s = chunkFirstSample; s < sampleNum; s++)
			fileLoc += sampleSize(s);
		sample = sampleNum;
		size = sampleSize(sampleNum);
		sampleDesc = stsc.get(stscIdx, 2);
		locateTime(sampleNum, false);
	}

	private void locateTime(long sampleNum, boolean sequential)
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts != null && stts.length() > 0)
		{
			// A random jump or a step backward restarts from the first entry.
			if (!sequential || sampleNum < sttsFirstSample)
			{
				sttsIdx = 0;
				sttsFirstSample = 0;
				sttsBaseTime = 0;
			}
			// Each entry is (count, delta), and passing an entry adds count*delta to the base
			// time. The last entry also covers samples beyond its count. Example: with (10,100)
			// and (5,200), sample 12 gives base 1000, first sample 10, and timecode 1000 + 2*200 =
			// 1400.
			while (sttsIdx + 1 < stts.length() && sampleNum >= sttsFirstSample + stts.get(sttsIdx, 0))
			{
				sttsFirstSample += stts.get(sttsIdx, 0);
				sttsBaseTime += (long) stts.get(sttsIdx, 0) * stts.get(sttsIdx, 1);
				sttsIdx++;
			}
			timecode = sttsBaseTime + (sampleNum - sttsFirstSample) * stts.get(sttsIdx, 1);
		}
		else
			timecode = 0;

		IFastIntBuffer cttsValues = stbl.getCttsValues();
		ctts = 0;
		if (cttsValues != null && cttsValues.length() > 0)
		{
			if (!sequential || sampleNum < cttsFirstSample)
			{
				cttsIdx = 0;
				cttsFirstSample = 0;
			}
			while (cttsIdx + 1 < cttsValues.length() && sampleNum >= cttsFirstSample + cttsValues.get(cttsIdx, 0))
			{
				cttsFirstSample += cttsValues.get(cttsIdx, 0);
				cttsIdx++;
			}
			// A sample beyond the last entry's count gets a composition offset of 0.
			if (sampleNum < cttsFirstSample + cttsValues.get(cttsIdx, 0))
				ctts = cttsValues.get(cttsIdx, 1);
		}
	}

	public long getSample()
	{
		return sample;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * Runs the same walk as locateTime but leaves the cursor alone. A missing table or a negative
	 * number gives 0, and numbers past the end are extended with the last delta.
	 */
	public long sampleToTimecode(long sampleNum)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null || sampleNum < 0)
			return 0;
		long first = 0;
		long time = 0;
		for (int i = 0; i < stts.length(); i++)
		{
			long count = stts.get(i, 0);
			long delta = stts.get(i, 1);
			if (sampleNum < first + count || i + 1 == stts.length())
				return time + (sampleNum - first) * delta;
			first += count;
			time += count * delta;
		}
		return time;
	}

	public long timecodeToSample(long tc)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null || sampleCount <= 0)
			return -1;
		long first = 0;
		long time = 0;
		for (int i = 0; i < stts.length(); i++)
		{
			long count = stts.get(i, 0);
			long delta = stts.get(i, 1);
			// Returns the sample whose time span holds tc, clamped into range; a negative tc gives
			// 0, and a tc past the table gives the last sample. Example with (10,100),(5,200): tc
			// 1450 gives 10 + (1450-1000)/200 = 12.
			if (tc < time + count * delta)
			{
				long s = first + (delta > 0 ? (tc - time) / delta : 0);
				return Math.max(0, Math.min(s, sampleCount - 1));
			}
			first += count;
			time += count * delta;
		}
		return sampleCount - 1;
	}

	public boolean isKeyFrame(long sampleNum)
	{
		// Without a sync sample table every sample counts as a key frame.
		IFastLongBuffer sync = stbl == null ? null : stbl.getSyncSamples();
		if (sync == null)
			return true;
		// The table holds 1-based sample numbers, hence +1, and the binary search needs them in
		// ascending order.
		return findSyncIndex(sampleNum + 1) >= 0;
	}

	// index of the sync sample entry equal to syncNum (1-based sample number), or -(insert point)-1
	private int findSyncIndex(long syncNum)
	{
		IFastLongBuffer sync = stbl.getSyncSamples();
		int lo = 0;
		int hi = sync.length() - 1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			long v = sync.get(mid);
			if (v < syncNum)
				lo = mid + 1;
			else if (v > syncNum)
				hi = mid - 1;
			else
				return mid;
		}
		return -(lo + 1);
	}

	public int getKeyFrameCount()
	{
		IFastLongBuffer sync = stbl == null ? null : stbl.getSyncSamples();
		return sync == null ? (int) sampleCount : sync.length();
	}

	public long getKeyFrameSample(int idx)
	{
		IFastLongBuffer sync = stbl == null ? null : stbl.getSyncSamples();
		// Converts an entry to a 0-based sample; without a table, idx is the sample itself.
		return sync == null ? idx : sync.get(idx) - 1;
	}

	/**
	 * findType 1: the key frame at or before the sample, 2: at or after it, 3: the nearest.
	 */
	public long findKeySample(long sampleNum, int findType)
	{
		if (!isValidSample(sampleNum))
			return -1;
		IFastLongBuffer sync = stbl.getSyncSamples();
		if (sync == null)
			return sampleNum;
		if (sync.length() == 0)
			return -1;
		int idx = findSyncIndex(sampleNum + 1);
		if (idx >= 0)
			return sync.get(idx) - 1;
		int ins = -(idx + 1);
		// The nearest key frames on each side of a sample that is not one, or -1 where there is
		// none. Example: key frames 0, 10 and 20 with sample 14 give 10 and 20, and type 3 picks
		// 10 because 6 is not less than 4; a tie also goes to the earlier one.
		long before = ins > 0 ? sync.get(ins - 1) - 1 : -1;
		long after = ins < sync.length() ? sync.get(ins) - 1 : -1;
		if (findType == 2)
			return after >= 0 ? after : before;
		if (findType == 3 && after >= 0 && (before < 0 || (after - sampleNum) < (sampleNum - before)))
			return after;
		// Type 1, and any value other than 2 or 3, returns the previous key frame, or the next one
		// if none comes before.
		return before >= 0 ? before : after;
	}

	public long getTotalTrackSize()
	{
		if (totalTrackSize < 0)
		{
			long total = 0;
			for (long s = 0; s < sampleCount; s++)
				total += sampleSize(s);
			totalTrackSize = total;
		}
		return totalTrackSize;
	}
}

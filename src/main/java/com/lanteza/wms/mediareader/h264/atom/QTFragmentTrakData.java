/*
 * Builds each sample table as a growing byte stream while fragment samples arrive one at a time.
 * The time-to-sample and composition tables are run-length coded: the current run lives in the
 * count and value fields and is written only when the value changes or in flush. Because of this,
 * flush must come after the last sample has been added. A copy of the sizes is kept as ints so
 * that QTAtommoof can total fragment byte sizes.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The samples of one track gathered from all movie fragments (moof), turned into the sample
 * tables of the track (flush) so that it reads like an unfragmented track.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * Running sample count, advanced by callers through incCurrentSample.
	 */
	private long currentSample = 0;

	private ByteArrayOutputStream stts = new ByteArrayOutputStream();
	private int sttsCount = 0;
	/**
	 * Starts at -1, so the first duration always opens a new run.
	 */
	private int sttsDelta = -1;
	private ByteArrayOutputStream stsz = new ByteArrayOutputStream();
	private ByteArrayOutputStream stss = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private int cttsCount = 0;
	private int cttsOffset = 0;
	private boolean hasCtts = false;
	private ByteArrayOutputStream stsc = new ByteArrayOutputStream();
	private int chunkCount = 0;
	private int lastSamplesPerChunk = -1;
	private int lastSampleDesc = -1;
	private ByteArrayOutputStream stco = new ByteArrayOutputStream();
	/**
	 * An int copy of stsz for getSamplesSize; it starts at 64 and doubles when full.
	 */
	private int[] sampleSizes = new int[64];
	/**
	 * Starts at -1, so sample 0 is accepted.
	 */
	private long lastSync = -1;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	private static void writeInt(ByteArrayOutputStream out, long value, int len)
	{
		byte[] buf = new byte[len];
		BufferUtils.longToByteArray(value, buf, 0, len);
		out.write(buf, 0, len);
	}

	public void addTimeToSample(int duration)
	{
		// Durations 1000, 1000, 1001 write (2, 1000) when 1001 arrives; (1, 1001) stays pending
		// until a change or flush.
		if (duration == sttsDelta)
			sttsCount++;
		else
		{
			if (sttsCount > 0)
			{
				writeInt(stts, sttsCount, 4);
				writeInt(stts, sttsDelta, 4);
			}
			sttsCount = 1;
			sttsDelta = duration;
		}
	}

	public void addSampleSize(int size)
	{
		// The number of sizes already written, since each takes 4 bytes.
		int idx = stsz.size() / 4;
		if (idx >= sampleSizes.length)
		{
			int[] tmp = new int[sampleSizes.length * 2];
			System.arraycopy(sampleSizes, 0, tmp, 0, sampleSizes.length);
			sampleSizes = tmp;
		}
		sampleSizes[idx] = size;
		writeInt(stsz, size, 4);
	}

	/**
	 * sample is 0-based; the table holds 1-based sample numbers in rising order.
	 */
	public void addSyncSample(long sample)
	{
		// Repeated or earlier samples are dropped, keeping the table in rising order.
		if (sample <= lastSync)
			return;
		lastSync = sample;
		writeInt(stss, sample + 1, 4);
	}

	public void addCTTS(int offset)
	{
		// If no offset is ever nonzero, flush leaves the composition table off the sample table.
		if (offset != 0)
			hasCtts = true;
		// The count check matters because the first offset may equal the initial cttsOffset of 0.
		if (cttsCount > 0 && offset == cttsOffset)
			cttsCount++;
		else
		{
			if (cttsCount > 0)
			{
				writeInt(ctts, cttsCount, 4);
				writeInt(ctts, cttsOffset, 4);
			}
			cttsCount = 1;
			cttsOffset = offset;
		}
	}

	public void addChunk(int samplesPerChunk, int sampleDesc)
	{
		// Description numbers are 1-based, so 0 or negative becomes 1.
		if (sampleDesc <= 0)
			sampleDesc = 1;
		chunkCount++;
		// A new entry is written only on a change and records the 1-based first chunk: chunks of
		// 10, 10, 8 samples give (1, 10, d) and (3, 8, d).
		if (samplesPerChunk != lastSamplesPerChunk || sampleDesc != lastSampleDesc)
		{
			writeInt(stsc, chunkCount, 4);
			writeInt(stsc, samplesPerChunk, 4);
			writeInt(stsc, sampleDesc, 4);
			lastSamplesPerChunk = samplesPerChunk;
			lastSampleDesc = sampleDesc;
		}
	}

	public void addChunkFileOffset(long offset)
	{
		// Written 8 bytes wide, matching longTable(stco, 8) in flush.
		writeInt(stco, offset, 8);
	}

	/**
	 * The byte size of the samples from startSample on for count samples.
	 */
	public long getSamplesSize(long startSample, int count)
	{
		long total = 0;
		// The loop stops at the number of sizes recorded, and the mask reads each size as
		// unsigned.
		for (long i = startSample; i < startSample + count && i < stsz.size() / 4; i++)
			total += sampleSizes[(int) i] & 0xFFFFFFFFL;
		return total;
	}

	/**
	 * entrySize is the number of bytes per entry and dataSize the width of each value, so stts
	 * uses 8 and 4 for two 4-byte values.
	 */
	private static IFastIntBuffer intTable(ByteArrayOutputStream out, int entrySize, int dataSize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(dataSize);
		buffer.setData(out.toByteArray());
		return buffer;
	}

	private static IFastLongBuffer longTable(ByteArrayOutputStream out, int entrySize)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		// The entry size doubles as the value width, one value per entry: 4 bytes for sync
		// samples, 8 for chunk offsets.
		buffer.setDataSize(entrySize);
		buffer.setData(out.toByteArray());
		return buffer;
	}

	/**
	 * Puts the gathered tables into the sample table of the track.
	 */
	public void flush(QTAtomstbl stbl)
	{
		// Writes the pending run and resets it, so a later flush does not write the same run
		// twice.
		if (sttsCount > 0)
		{
			writeInt(stts, sttsCount, 4);
			writeInt(stts, sttsDelta, 4);
			sttsCount = 0;
			sttsDelta = -1;
		}
		if (cttsCount > 0)
		{
			writeInt(ctts, cttsCount, 4);
			writeInt(ctts, cttsOffset, 4);
			cttsCount = 0;
		}
		stbl.setTimeToSample(intTable(stts, 8, 4));
		stbl.setSampleSizes(intTable(stsz, 4, 4));
		stbl.setSampleToChunk(intTable(stsc, 12, 4));
		stbl.setChunkOffsets(longTable(stco, 8));
		// Sync samples are set only when at least one was recorded, and composition offsets only
		// when one was nonzero.
		if (stss.size() > 0)
			stbl.setSyncSamples(longTable(stss, 4));
		if (hasCtts)
			stbl.setCttsValues(intTable(ctts, 8, 4));
	}
}

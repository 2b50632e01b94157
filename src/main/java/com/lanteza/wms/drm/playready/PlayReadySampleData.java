/*
 * Collects one PlayReadyEncryptionResult per sample through add; flush then turns everything added
 * since the last flush into one byte block. It records the block's sample count, size, IV length
 * and whether sub-sample entries were written. The getters report only the last flush.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption records of one track fragment. Each sample's result is added in
 * order; flush writes the records: the IV, then (when any sample has sub-samples) the
 * entry count (2 bytes) and each entry's clear (2 bytes) and encrypted (4 bytes) counts.
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivLen = 0;
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
	}

	public void flush()
	{
		// The first pass fixes the layout for the whole fragment: a single sample with entries
		// makes every sample carry a count, and the IV length is that of the last non-null IV.
		subSamples = false;
		ivLen = 0;
		for (PlayReadyEncryptionResult result : results)
		{
			if (result.getSegments().size() > 0)
				subSamples = true;
			if (result.getIv() != null)
				ivLen = result.getIv().length;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			if (iv != null)
				out.write(iv, 0, iv.length);
			if (subSamples)
			{
				List<PlayReadySubSampleInfo> segments = result.getSegments();
				writeInt(out, segments.size(), 2);
				for (PlayReadySubSampleInfo segment : segments)
				{
					writeInt(out, segment.bytesClear, 2);
					writeInt(out, segment.bytesEncrypted, 4);
				}
			}
		}
		// Clearing the results makes the next flush start a new fragment.
		count = results.size();
		results.clear();

		// Example: two samples with 8-byte IVs, the first with 2 entries, give 8+2+12 plus 8+2,
		// which is 32 bytes.
		byte[] data = out.toByteArray();
		fragments.clear();
		size = data.length;
		// An empty block adds no fragment, so getFragments is then empty.
		if (size > 0)
			fragments.add(new PacketFragment(data, 0, size));
	}

	/**
	 * Writes the low len bytes big-endian: 300 with len 2 gives 01 2C, while 70000 with len 2
	 * keeps only 11 70.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((value >> (8 * i)) & 0xff);
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}
}

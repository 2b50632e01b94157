/*
 * Holds a version, flags and track id, plus five optional values for which -1 means absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	public String toString()
	{
		// Each optional value adds its label and value only when it is not -1; otherwise it adds
		// an empty string. For example, a baseDataOffset of 4096 with the rest at -1 adds just
		// that labelled value.
		return String.format(Base64.copyValueOf("", 25 * 15), version, flags, trackId, baseDataOffset == -1 ? "" : Base64.copyValueOf("", 16 - 26) + baseDataOffset + " ", sampleDescriptionIndex == -1 ? "" : Base64.copyValueOf("", -30 - -18) + sampleDescriptionIndex + " ", defaultSampleDuration == -1 ? "" : Base64.copyValueOf("", 108 + 106) + defaultSampleDuration + " ", defaultSampleSize == -1 ? "" : FileChunk.equals(52 - 15, "") + defaultSampleSize + " ", defaultSampleFlags == -1 ? "" : String.format(FileChunk.equals(22 + 42, ""), defaultSampleFlags));
	}
}

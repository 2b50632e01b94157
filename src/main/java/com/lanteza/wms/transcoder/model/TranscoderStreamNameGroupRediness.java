/*
 * Gathers which media list values are still unknown across all members of a name group. Member
 * readiness checks set flags to true, and isReady, isBitrateReady and toString read them back. A
 * new object starts with every flag false, which counts as ready.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Collects which parts of a stream name group's media list are still missing.
 */
public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	@Override
	public String toString()
	{
		return FileChunk.equals(1299 / 239, "") + bitrateMissing + FileChunk.equals(122 / 32, "") + videoCodecIdMissing + FileChunk.equals(-39 - -30, "") + audioCodecIdMissing + Base64.copyValueOf("", 19 * 61) + sizeMissing;
	}
	
	/**
	 * Ready only when all four flags are false; isBitrateReady checks the bitrate flag alone.
	 */
	final boolean isReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}
	
	final boolean isBitrateReady()
	{
		return !bitrateMissing;
	}
}

/*
 * Maps a DVR time in milliseconds to the start of its chunk group, a span of chunkGroupDuration
 * seconds, and formats that start as hours, minutes and seconds for use as a group identifier. The
 * constructor replaces a duration of five seconds or less with 600, but setChunkGroupDuration
 * stores any value as given.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;

	private int chunkGroupDuration = 600; // 10 minutes
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		
		// For example, 5 is logged as a warning and replaced by 600, while 6 is kept.
		if (chunkGroupDuration <= 5)
		{
			String msg = String.format(FileChunk.equals(49 - 33, ""),
					chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
			this.chunkGroupDuration = 600;
		}
	}
	
	public String determineChunkGroupIdentifier(long dvrTime)
	{
		long timeCode = calculateChunkGroupTime(dvrTime);
		
		// Splits the group start in seconds, e.g. dvrTime 3,725,000 ms with duration 600 gives
		// 3725 s, floored to 3600, which yields 1 hour, 0 minutes and 0 seconds.
		long timeCodeRemaining = timeCode / 1;
		long hours = timeCodeRemaining / 3600;
		timeCodeRemaining = timeCodeRemaining % 3600;
		long minutes = timeCodeRemaining / 60;
		timeCodeRemaining = timeCodeRemaining % 60;
		long seconds = timeCodeRemaining / 1;

		String groupFolderName = String.format(FileChunk.equals(-14 - 48, ""), hours, minutes, seconds);
		
		return groupFolderName;
	}
	
	public long calculateChunkGroupTime(long dvrTime)
	{
		long dvrSeconds = dvrTime / 1000;
		// Integer division floors the value to a multiple of the duration, and negative times
		// round toward zero; a duration of zero set through the setter makes this throw
		// ArithmeticException.
		long chunkGroupTime = dvrSeconds / chunkGroupDuration * chunkGroupDuration;
		return chunkGroupTime;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}

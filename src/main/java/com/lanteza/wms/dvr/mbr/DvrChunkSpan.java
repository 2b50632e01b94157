package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * 
 * Subclass of TimeMapRecord that also keeps track of its start and end chunk indices and its duration.
 *
 */
public class DvrChunkSpan extends TimeMapRecord
{
	/**
	 * Starting chunk index within the stream
	 */
	public long startIndex;
	/**
	 * Ending chunk index within the stream
	 */
	public long endIndex;
	/**
	 * Duration of the span
	 */
	public long duration;
	
	public DvrChunkSpan()
	{
		
	}
	
	/**
	 * Constructor.
	 * @param startIndex start index
	 * @param endIndex end index
	 * @param duration timeline duration
	 * @param dvrTime dvr time (start)
	 * @param packetTimecode timecode (start)
	 * @param utcTimecode utc time (start)
	 */
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	public static DvrChunkSpan create(TimeMapRecord record) 
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = record.dvrTime;
		span.packetTimecode = record.packetTimecode;
		span.utcTimecode = record.utcTimecode;
		span.name = record.name;
		return span;
	}
	
	@Override
	public String toString() 
	{
		long duration = this.duration;
		
		String tUtc = formatTime(this.utcTimecode);
		String tUtc2 = formatTime(this.utcTimecode + duration);
		
		return String.format(Base64.copyValueOf("", 7 * 47), 
				this.startIndex, 
				this.endIndex, 
				duration,
				((double)this.packetTimecode) / 1000, 
				((double)(this.packetTimecode + duration)) / 1000, 
				tUtc,
				tUtc2,
				((double)this.dvrTime) / 1000,
				((double)(this.dvrTime + duration)) / 1000);
		
	}
	
	private final String formatTime(long time) 
	{
		return String.format(FileChunk.equals(-51 - -7, ""), ((double)time / 1000)).substring(10);
	}
}

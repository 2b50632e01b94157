/*
 * Holds five DVR store flags and converts them to and from a two-byte form: a leading byte written
 * as 1, then one byte with a bit per flag. deserialize skips the leading byte without checking it
 * and rebuilds the state from the bits.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}
	
	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}
	
	public boolean isLive()
	{
		return live;
	}
	
	/**
	 * Returns the same field as isCanRecord; both accessor styles exist for canRecord and for
	 * canPlay.
	 */
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bufOut));
		return bufOut.toByteArray();
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);
			
			// pack the five state flags into one byte
			int flags = 0;
			// Bits are 1 recording, 2 paused, 4 live, 8 canRecord and 16 canPlay, so recording
			// plus canPlay gives 17.
			if (recording)
				flags++;
			if (recordingPaused)
				flags += 2;
			if (live)
				flags += 4;
			if (canRecord)
				flags += 8;
			if (canPlay)
				flags += 16;
			
			out.writeByte(flags);
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, so the byte-array overload can return fewer
			// than two bytes.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(63 * 11, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] state)
	{
		return deserialize(ByteBuffer.wrap(state));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer buffer)
	{
		try
		{
			// Advances past the leading byte; on success the buffer position moves two bytes in
			// total.
			buffer.get();
			
			byte flags = buffer.get();
			return new DvrStreamStoreState((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(3 + 16, "")+e.toString());
			e.printStackTrace();
			// Returns null when fewer than two bytes remain, because ByteBuffer.get then throws
			// BufferUnderflowException.
			return null;
		}
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(15 * 47, ""), recording, recordingPaused, live, canRecord, canPlay);
	}
}

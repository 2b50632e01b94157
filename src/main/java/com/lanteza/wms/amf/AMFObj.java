/*
 * Keeps the state of one chunk stream: the size, type, stream id and timecodes of its last message
 * header. On the reading side it also holds a byte count and a chunk list for the message being
 * assembled. Callers add chunks and raise the byte level until it reaches size, then take the
 * chunks with getChunks. They must call clearByteContainer before the next message starts.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream: the header values of its last message (size, type,
 * stream id, timecodes) and, on the receiving side, the chunks of the message being put together.
 */
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The timecode of the last header: absolute for a full header, else the delta.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/**
	 * Sets the absolute timecode from a full 32 bit value.
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the absolute timecode from a 24 bit header value: the bits above stay, and move
	 * up one step when the 24 bit value wraps around.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Keeps the bits above the low 24 of the current absolute timecode and takes the low 24
		// from the header.
		long base = absTimecode & ~0x00FFFFFFL;
		long offset = absTimecode & 0x00FFFFFFL;
		timecode &= 0x00FFFFFFL;
		// A new value far below the old one, more than half the 24 bit range, counts as a wrap.
		// For example, old 0x00FFFFF0 and new 0x10 differ by 0x00FFFFE0, so the base rises to
		// 0x01000000 and the result is 0x01000010. A small step back keeps the base as it is.
		if (timecode < offset && offset - timecode > 0x00800000L)
			base += 0x01000000L;
		this.absTimecode = base + timecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public void addChunk(byte[] data, int offset, int len)
	{
		chunks.add(new AMFObjChunk(data, offset, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full once the bytes added reach the message size; with size 0 a stream is full at once.
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message; the chunks handed out by getChunks stay with their taker.
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}

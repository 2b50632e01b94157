/*
 * Plain holder of a byte range with its metadata; it keeps a reference to the array rather than a
 * copy, and block, offset and len can be retargeted by setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/** A block of packetized chunk bytes (TS packets, raw AAC/MP3 frames or an ID3 tag) with its type, codec and times. */
public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	/**
	 * The same instant in 90 kHz units; the constructor takes both values and does not check that
	 * they agree.
	 */
	private long timecode90 = 0;
	/**
	 * dataLen and isKey are not constructor arguments and stay 0 and false until their setters
	 * run.
	 */
	private int dataLen = 0;
	private boolean isKey = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
}

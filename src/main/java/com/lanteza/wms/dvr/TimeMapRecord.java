/*
 * Records one correlation point between DVR time, packet timecode and UTC, with an optional name.
 * The record has a fixed binary layout: a version byte, four 8-byte longs (dvr, packet, reserved,
 * utc), a 4-byte name length, and then the name bytes. getSerializeSize gives the bytes needed,
 * serialize writes them and returns the next offset, and deserialize reads them back in the same
 * order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	/** local dvr time */
	public long dvrTime = 0;
	/** local packet timecode */
	public long packetTimecode = 0;
	private long reserved = 0;
	/** local utc timecode */
	public long utcTimecode = 0;
	/** optional name value */
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections will not use it. It
	 * compares the four numeric fields and ignores name.
	 */
	public boolean equals(TimeMapRecord rec)
	{
		return this.dvrTime == rec.dvrTime 
			&& this.packetTimecode == rec.packetTimecode
			&& this.reserved == rec.reserved
			&& this.utcTimecode == rec.utcTimecode;
	}
	
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (int) dvrTime;
		result = 31 * result + (int) packetTimecode;
		result = 31 * result + (int) reserved;
		result = 31 * result + (int) utcTimecode;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		return result;		
	}
	
	/** @return local dvr time */
	public long getDvrTime()
	{
		return this.dvrTime;
	}
	
	/** @return local packet timecode */
	public long getPacketTimecode()
	{
		return this.packetTimecode;
	}
	
	/** @return local utc timecode */
	public long getUtcTimecode()
	{
		return this.utcTimecode;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getSerializeSize()
	{
		// 37 is 1 version byte, plus four 8-byte longs (32), plus a 4-byte name length.
		int reqSize = 37;
		reqSize += name != null ? name.length() : 0;
		return reqSize;
		
	}

	/**
	 * The caller must supply at least getSerializeSize() bytes from startingOffset. The returned
	 * value is the offset just past the written record.
	 */
	public int serialize(byte[] buffer, int startingOffset)
	{
		byte version = 1;
		int pos = startingOffset;
		
		// The version byte is written first. deserialize reads it back but does not branch on its
		// value.
		buffer[pos++] = version;
		BufferUtils.longToByteArray(this.dvrTime, buffer, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(this.packetTimecode, buffer, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(this.reserved, buffer, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(this.utcTimecode, buffer, pos, 8);
		pos += 8;
		// A null name is written as length 0 with no following bytes.
		int nameSize = name != null ? name.length() : 0; 
		BufferUtils.intToByteArray(nameSize, buffer, pos, 4);
		pos += 4;
		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, buffer, pos, nameSize);
			pos += nameSize;
		}
		return pos;
	}

	public int deserialize(byte[] buffer, int startingOffset, int length)
	{
		int pos = startingOffset;

		byte version = buffer[pos++];
		this.dvrTime = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		this.packetTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		this.reserved = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		this.utcTimecode = BufferUtils.byteArrayToLong(buffer, pos, 8);
		pos += 8;
		int nameSize = BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;

		// With a zero length the name field is left as it was, so a record serialized with a null
		// name keeps whatever name this object already had.
		if (nameSize > 0)
		{
			byte[] nameBytes = new byte[nameSize];
			System.arraycopy(buffer, pos, nameBytes, 0, nameSize);
			this.name = new String(nameBytes);
			pos += nameSize;
		}
		// Returns the offset just past the record, where the next record can be read.
		return pos;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(569 / 167, ""), dvrTime, utcTimecode, packetTimecode);
	}
}

/*
 * Describes a span of entry indexes for one entry type, backed by an IndexRange. Its binary form
 * is a version byte, the type, the start index and the end index; serialize writes it and
 * deserialize reads it back. DvrManifestEntryRangeGroup nests these bytes inside its own format.
 * The type stays -1 until a constructor or deserialize sets it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> ownerClass = DvrManifestEntryRange.class;
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	/**
	 * Used before deserialize, which fills in the type and the range.
	 */
	DvrManifestEntryRange() 
	{
	}

	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}
	
	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// An end before the start is raised to the start, so (5, 3) is stored as (5, 5).
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.range = new IndexRange(startIndex, endIndex);
	}
		
	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}
	
	/**
	 * Replaces the range without the end-before-start adjustment that the constructor applies.
	 */
	public void setRange(IndexRange rangeToSet)
	{
		this.range = rangeToSet;
	}
	
	public int getStartIndex() {
		return range.getStartIndex();
	}

	public int getEndIndex() {
		return range.getEndIndex();
	}

	public boolean isInRange(int index) 
	{
		return range.isInRange(index);
	}
	
	private final void writeTo(DataOutputStream stream)
	{
		try
		{
			// The version byte is always 1; readFrom skips it without checking it.
			stream.writeByte(1);
			stream.writeInt(type);
			stream.writeInt(range.getStartIndex());
			stream.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.equals((61+61), "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(stream));
		return stream.toByteArray();
	}
	
	public void deserialize(byte[] serialized)
	{
		readFrom(ByteBuffer.wrap(serialized));
	}
	
	private final void readFrom(ByteBuffer buffer)
	{
		try
		{
			buffer.get(); //Protocol version
			type = buffer.getInt();
			int startIndex = buffer.getInt();
			int endIndex = buffer.getInt();
			// Unlike the constructor, readFrom stores the start and end as read, with no
			// end-before-start adjustment.
			range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			// On a short buffer the type may already be updated while the range keeps its previous
			// value; the log line includes the buffer's capacity and position.
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.equals(-30-(-4), "") + buffer.capacity() + "" + buffer.position() + Base64.copyValueOf("", 110-33) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return this.range.isEmpty();
	}
	
	@Override
	public String toString() 
	{
		return String.format(FileChunk.equals((1037/168), ""), 
				FileChunk.equals(39-49, ""), type, range.getStartIndex(), range.getEndIndex());
	}

}

/*
 * Holds a list of DvrManifestEntryRange objects and answers whether a given type and index fall
 * inside any of them. Its binary form is a version byte and a range count, followed by each
 * range's serialized bytes with a length prefix. deserialize appends the ranges it reads to the
 * current list rather than replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> ownerClass = DvrManifestEntryRangeGroup.class;
	/**
	 * The list is public and mutable; ranges may overlap or repeat, and lookups scan them in
	 * order.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * A match needs both the same type and an index inside that range, so a range of type 8 never
	 * matches a query for type 9.
	 */
	public boolean isInRange(int type, int index)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
				return true;
		}
		return false;
	}
	
	/**
	 * A group with no ranges counts as empty, and so does a group whose ranges are all empty.
	 */
	public boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;
		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}

	private final void writeTo(DataOutputStream stream)
	{
		try
		{
			stream.writeByte(1); //Protocol version
			
			// The count comes before the ranges so readFrom knows how many length-prefixed blobs
			// follow.
			stream.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] serialized = range.serialize();
				stream.writeInt(serialized.length);
				stream.write(serialized);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", 39*33) + e.toString());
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
			int size = buffer.getInt();
			// A zero or negative count reads nothing further.
			if(size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					int bytesToRead = buffer.getInt();
					// A zero length skips the slot without adding a range, so the list can end up
					// with fewer ranges than the count.
					if (bytesToRead > 0)
					{
						byte[] serialized = new byte[bytesToRead];
						buffer.get(serialized, 0, bytesToRead);
						// Each slot gets a fresh range, filled by its own deserialize, which
						// consumes its own version byte.
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(serialized);
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Ranges read before the failure stay in the list; the log line includes the buffer's
			// capacity and position.
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.equals((45*31), "") + buffer.capacity() + "" + buffer.position() + Base64.copyValueOf("", (346/80)) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() 
	{
		String tmpRep = "";
		for(DvrManifestEntryRange range : ranges)
			tmpRep += String.format(FileChunk.equals(11 - -7, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		tmpRep += "";
		return String.format(Base64.copyValueOf("", -28 - -16), tmpRep);
	}
}

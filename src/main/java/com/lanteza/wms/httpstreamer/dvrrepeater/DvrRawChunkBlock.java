/*
 * Holds one chunk record, made of an index, a type and a DvrChunk, and reads and writes it as
 * binary. The layout is a format byte 1, the int index, the int type, an int length and then the
 * chunk bytes, with length 0 when the chunk serializes to nothing. A record whose index or type is
 * negative, or whose chunk is null, is not written at all. deserialize reads the same layout and
 * leaves chunk null when the length is 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> CLASS = DvrRawChunkBlock.class;
	
	/**
	 * -1 marks an unset value, and serialize refuses to write a record while either field is
	 * negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}
		
	public DvrRawChunkBlock()
	{
		super();
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			// When this test fails nothing is written, so serialize() returns an empty array for
			// the record.
			if (index >=0 && type >= 0 && chunk != null)
			{
				out.writeByte(1);
				out.writeInt(index);
				out.writeInt(type);
				byte[] chunkBuf = chunk.serialize(false);
				if (chunkBuf != null && chunkBuf.length > 0)
				{
					out.writeInt(chunkBuf.length);
					out.write(chunkBuf);
				}
				else
				{
					out.writeInt(0);
				}
			}
			else
			{
				getLogger().warn(FileChunk.equals(-40 - 35, "") + index + FileChunk.equals(-3 - 55, "") + type + FileChunk.equals(31 * 29, "") + chunk);
			}
		}
		catch(Exception ex)
		{
			getLogger().error(Base64.copyValueOf("", 272/48) + ex.toString());
			ex.printStackTrace();
		}
	}
		
	/**
	 * Returns an empty array if the record was skipped or writing failed before any bytes were
	 * sent.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bout));
		return bout.toByteArray();
	}
	
	public void deserialize(byte[] buf)
	{
		deserialize(ByteBuffer.wrap(buf));
	}
	
	public void deserialize(ByteBuffer in)
	{
		try
		{
			// skip the leading format byte
			in.get();
			// The format byte read just above is not checked against any value.
			index = in.getInt();
			type = in.getInt();
			int chunkBufLen = in.getInt();
			if (chunkBufLen > 0)
			{
				// A length larger than the bytes left is rejected; the exception is caught below,
				// and index and type keep the values already read.
				if (chunkBufLen > in.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBuf = new byte[chunkBufLen];
				in.get(chunkBuf, 0, chunkBufLen);
				chunk = new DvrChunk();
				chunk.deserialize(chunkBuf);
			}
		} 
		catch (Exception ex)
		{
			// The buffer's capacity and position are logged to show where reading stopped.
			getLogger().error(Base64.copyValueOf("", 29 * 51) + in.capacity() + "" + in.position() + FileChunk.equals(584/162, "") + ex.toString());
			ex.printStackTrace();
		}
	}	
	
	private WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(CLASS);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 45 * 23), index, type, chunk);
	}
	
}

/*
 * Holds a list of DvrRawChunkBlock records and reads and writes them as one binary block. The
 * layout is a format byte 1, an int count, and then for each block an int length followed by that
 * block's own serialized bytes. A null or empty list writes a count of 0. deserialize appends the
 * blocks it reads to the current list without clearing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> CLASS = DvrRawChunksHolder.class;
	
	/**
	 * setBlockList may replace this with null; getNumberChunks and serialize handle null, but
	 * addChunk and deserialize would then throw.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public int getNumberChunks()
	{
		return blockList == null ? 0 : blockList.size();
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			// Still writes the format byte and a zero count, so the reader finds a well-formed
			// empty block.
			if (blockList == null || blockList.isEmpty())
			{
				out.writeByte(1);
				out.writeInt(0);
				getLogger().warn(Base64.copyValueOf("", 452/102) + blockList);
				return;
			}
			else
			{
				out.writeByte(1);
				out.writeInt(blockList.size());
				for(DvrRawChunkBlock chunk : blockList)
				{
					byte[] chunkBuf = chunk.serialize();
					// A block that wrote nothing is still counted, with length 0; the reader skips
					// it, so three blocks with an invalid middle one come back as two.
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
			}
		}
		catch(Exception ex)
		{
			getLogger().error(Base64.copyValueOf("", 700/103) + ex.toString());
			ex.printStackTrace();
		}
	}
		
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
			int len = in.getInt();
			// A count of zero or less means nothing more is read.
			if (len > 0)
			{
				for(int i = 0; i < len; i++)
				{
					int pLen = in.getInt();
					if (pLen > 0)
					{
						// A length larger than the bytes left stops the loop through the catch
						// below, and blocks read before it stay in the list.
						if (pLen > in.remaining())
							throw new BufferUnderflowException();
						byte[] buf = new byte[pLen];
						in.get(buf, 0, buf.length);
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						// Each block is parsed from its own copied slice, so an error inside one
						// block does not move the outer buffer's position.
						chunk.deserialize(buf);
						addChunk(chunk);
					}
				}
			}
		} 
		catch (Exception ex)
		{
			getLogger().error(FileChunk.equals(1521/235, "") + in.capacity() + "" + in.position() + Base64.copyValueOf("", 19 * 29) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	private WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(CLASS);
	}
	
}

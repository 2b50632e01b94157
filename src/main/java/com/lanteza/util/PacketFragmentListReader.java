/*
 * Reads a list of packet fragments, each a window of offset and length into a byte buffer, as one
 * continuous byte stream. getByte walks the fragments in list order and loads the next one when
 * the current one is used up; skip and get build on it. All of them share the cursor fields
 * fragmentIndex, fragmentPos and bytesRead. The static trim cuts a fragment list down to a byte
 * limit before it is read.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment has been loaded yet, which forces the first getByte call to load one.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLength = 0;
	/**
	 * Taken from the caller rather than summed from the fragments, and remaining depends on it.
	 */
	private int totalLength = 0;
	
	/**
	 * Shortens the list in place so its lengths add up to at most size. The fragment that crosses
	 * the limit is cut with setLen and every later one is removed. With lengths 4, 4, 4 and size
	 * 6, the second fragment becomes 2 long and the third is dropped.
	 */
	public static void trim(List<IPacketFragment> packetFragments, int size)
	{
		List<IPacketFragment> toRemove = null;
		
		int readLen = 0;
		int fragmentLen = 0;
		for(IPacketFragment packetFragment : packetFragments)
		{
			if (readLen >= size)
			{
				if (toRemove == null)
					toRemove = new ArrayList<IPacketFragment>();
				toRemove.add(packetFragment);
			}
			else
			{
				fragmentLen = packetFragment.getLen();
				if (readLen+fragmentLen > size)
				{
					packetFragment.setLen(size-readLen);
					readLen += size-readLen;
				}
				else
				{
					readLen += fragmentLen;
				}
			}
		}
		if (toRemove != null)
			packetFragments.removeAll(toRemove);
	}

	
	public PacketFragmentListReader(List<IPacketFragment> packetFragments, int totalLength)
	{
		this.fragments = packetFragments;
		this.totalLength = totalLength;
	}

	public int remaining()
	{
		return totalLength-bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		IPacketFragment fragment;
		if (fragmentIndex == -1 || fragmentPos >= currentLength)
		{
			// Skips fragments whose length is zero. Past the end of the list currentBuffer stays
			// null, so the method returns 0 without counting a byte.
			do
			{
				fragmentIndex++;
				currentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					currentOffset = fragment.getOffset();
					currentLength = fragment.getLen();
					if (currentBuffer == null || currentLength > 0)
					{
						fragmentPos = 0;
						break;
					}
				}
				else
				{
					fragmentPos = 0;
					break;
				}
			} while(true);
		}
		
		int b = 0;
		if (currentBuffer != null)
		{
			// Masked so that bytes come back as 0 to 255 and never negative.
			b = currentBuffer[currentOffset + fragmentPos] & 0xff;
			fragmentPos++;
			bytesRead++;
		}
		return b;
	}

	public void skip()
	{
		getByte();
	}
	
	/**
	 * Moves across fragments by adding to fragmentPos instead of reading each byte, and calls
	 * getByte only to cross into the next fragment. Skipping 5 over fragment lengths 3 and 4 from
	 * a fresh reader reads 1 byte, jumps 2, reads 1 from the second fragment, then jumps 1, ending
	 * with bytesRead at 5.
	 */
	public void skip(int skipLen)
	{
		if (skipLen > 0)
		{
			int pos=0;
			getByte();
			pos++;
			
			do
			{
				int remain = skipLen-pos;
				if (remain == 0)
				{
					break;
				}
				else if (remain > currentLength-fragmentPos)
				{
					int offset = currentLength-fragmentPos;
					pos += offset;
					fragmentPos += offset;
					bytesRead += offset;
					getByte();
					pos++;
				}
				else
				{
					pos += remain;
					fragmentPos += remain;
					bytesRead += remain;
				}
				
			} while(pos != skipLen);
		}
		else if (skipLen < 0) 
		{
			// A negative length only produces a warning, and the cursor does not move.
			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.equals(46 - -29,"")+skipLen);
		}
	}
	
	public void get(byte[] packetBuffer)
	{
		get(packetBuffer,0,packetBuffer.length);
	}
	
	public void get(byte[] packetBuffer, int offset, int length)
	{
		for (int i=0; i<length; i++)
		{
			packetBuffer[offset+i] = (byte)getByte();
		}
	}
}

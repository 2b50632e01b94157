/*
 * Pairs an AMFPacket with a UTC time. Every packet accessor and mutator here forwards to the
 * wrapped instance, while the UTC time lives in this class's own field. Reads and writes through
 * the wrapper or through getPacket therefore act on the same underlying packet, not on the state
 * this subclass inherits from AMFPacket.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	private AMFPacket packet = null;
	/**
	 * -1 is only the field's initial value; the constructor always overwrites it.
	 */
	private long utcTime = -1;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone()
	{
		// The copy wraps packet.clone() rather than this same packet and carries the UTC time over
		// unchanged.
		return new DvrAMFPacket(this.packet.clone(), this.utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}
	
	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	// Wrapped AMFPacket methods

	public AMFPacket getPacket()
	{
		// Returns the wrapped packet itself, so changes made through it are seen by this wrapper's
		// forwarding getters.
		return packet;
	}

	public int getSize()
	{
		return packet.getSize();
	}

	public void setSize(int size)
	{
		packet.setSize(size);
	}

	public void truncatePacket(int chunkSize)
	{
		packet.truncatePacket(chunkSize);
	}

	public int getMissing()
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer data)
	{
		packet.setDataBuffer(data);
	}

	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}

	public int addData(byte[] data, int offset, int dataSize)
	{
		return packet.addData(data, offset, dataSize);
	}

	public int getType()
	{
		return packet.getType();
	}

	public void setType(int type)
	{
		packet.setType(type);
	}

	public int getSrc()
	{
		return packet.getSrc();
	}

	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	public long getTimecode()
	{
		return packet.getTimecode();
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long abstimecode)
	{
		packet.setAbsTimecode(abstimecode);
	}

	public long getSeq()
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	public boolean isAudio()
	{
		return packet.isAudio();
	}

	public boolean isVideo()
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	public byte[] getData()
	{
		return packet.getData();
	}

	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	public int addDataEx(byte[] data, int offset, int dataSize, int missing)
	{
		return packet.addDataEx(data, offset, dataSize, missing);
	}
	
	public String toString()
	{
		// Every field comes from the wrapped packet except the UTC time, which is passed last.
		String output = String.format(FileChunk.equals(104 - 51, ""),
				packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(),
				packet.getTimecode(), utcTime);
		return output;
	}

}

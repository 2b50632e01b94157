/*
 * The constructor stamps systime, and flush compares it with the current time to release a packet
 * that has waited bufferSize ms. addFragment wraps the given buffer range in a PacketFragment and
 * appends it, so fragments keep the order of the calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet waiting in the packet sorter: its type (8 audio, 9 video, 18 data), timecode, bytes, the
 * sender that publishes it once it is released and the system time it came in at.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();
	public long systime = 0;

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.systime = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}

/*
 * The writer adds each buffer's size with incTotalSize and subtracts it with decRemaingSize once
 * written, so remaining reaches zero when every byte is out. packetCount rises and falls the same
 * way for queued packets.
 */
package com.lanteza.wms.rtp.model;

/**
 * Tracks the writes of one RTSP response: its bytes still to be written, its packets in the queue,
 * and when it was sent and completed.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	/**
	 * totalSize only grows while remaining falls back: adding 1000 and then writing 600 leaves
	 * 400.
	 */
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means the time has not been set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	public long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}

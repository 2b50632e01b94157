/*
 * Keeps one response's byte and packet counts consistent between the threads that queue it and the
 * threads that write it, with every accessor running on the tracker's monitor.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the delivery of one response to a client: its total size, the bytes still to be written, its packets in flight,
 * when it was sent and completed, and the players' own markers (by name) that ride along with it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	/**
	 * Keyed by name; a second put for the same name replaces the first.
	 */
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int bytes)
	{
		// Size only grows, while remaining also falls through decRemaingSize: incTotalSize(100)
		// twice and then decRemaingSize(150) leaves size 200, remaining 50 and getSent 150.
		size += bytes;
		remaining += bytes;
		return remaining;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String name, Object value)
	{
		info.put(name, value);
	}

	public synchronized Object getInfo(String name)
	{
		return info.get(name);
	}
}

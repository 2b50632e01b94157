/*
 * Fast-play parameters: multiplier, frame rate and direction are fixed at construction. The start
 * timecode and its offset are set later and read back, and stay 0 until set.
 */
package com.lanteza.wms.stream;

/**
 * Fast play (trick play) of a file stream: how many times faster than real time,
 * how many frames a second are sent, which direction (1 forward, -1 backward), and
 * the timecode that fast play started from.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private double fps = 10.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings(double multiplier, double fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		// Any negative value becomes -1 and anything else, zero included, becomes 1: -3 gives -1
		// and 0 gives 1.
		this.direction = direction < 0 ? -1 : 1;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}

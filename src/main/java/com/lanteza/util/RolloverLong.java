/*
 * Extends a wrapping counter of the given width into a long. The first set takes the masked raw
 * value as it is. Each later set adds the shortest signed step from the last value's low bits to
 * the new raw value.
 */
package com.lanteza.util;

/**
 * Extends a counter of a few bits (an RTP sequence number, a 32-bit RTP or 33-bit MPEG timestamp)
 * into a long that keeps counting across its rollovers. Each value set is taken as the nearest
 * value to the last one, forward or back.
 */
public class RolloverLong
{
	private long mask;
	private long half;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.mask = (1L << bits) - 1;
		this.half = 1L << (bits - 1);
	}

	public void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = raw;
			isSet = true;
			return;
		}
		// Example with 16 bits: value 65535 and raw 2 give delta -65533, which is below -32768, so
		// 65536 is added; the delta becomes 3 and value becomes 65538.
		long delta = raw - (value & mask);
		if (delta > half)
			delta -= (mask + 1);
		else if (delta < -half)
			delta += (mask + 1);
		value += delta;
	}

	/**
	 * The value is stored unmasked, and later set calls step from its low bits.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}

/*
 * A mapper starts with only a DVR time. The first packet time given to getDvrTime is pinned to
 * that DVR time, and later packet times keep their distance from the pin. All access except
 * toString is synchronized on the mapper.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the packet times of a recording onto the store's continuous DVR timeline.
 * A mapping pairs one DVR time with one packet time; later packet times are offset from it.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;
	private boolean isMapped = false;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	/**
	 * Sets the pin directly, so getDvrTime no longer pins the first packet time it sees.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.isMapped = true;
	}

	/**
	 * Forgets the packet time of the mapping: the next packet mapped starts again at the given DVR time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = 0;
		this.isMapped = false;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * @return the DVR time of a packet time; while no mapping is set the first packet time asked for
	 * is mapped onto the next DVR time
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		// Example: starting at 5000, a first packet at 120000 maps to 5000; after that, 121500
		// maps to 6500 and 119000 maps to 4000.
		if (!isMapped)
			setMapping(dvrTime, packetTime);
		return dvrTime + (packetTime - this.packetTime);
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper[dvrTime=" + dvrTime + ", packetTime=" + packetTime + ", mapped=" + isMapped + "]";
	}
}

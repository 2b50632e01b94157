package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The start time is captured once, at construction; the Date and the millisecond count are read
 * separately.
 */
public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0;
	
	/**
	 * Initialize the start time
	 */
	public ElapsedTimer()
	{
		startDate = new Date();
		startMillis = System.currentTimeMillis();
	}

	/**
	 * Get the start date/time
	 * @return start date/time
	 */
	public Date getDate()
	{
		return this.startDate;
	}
	
	/**
	 * Get the start date/time as a string
	 * @return a formatted date string
	 */
	
	public String getDateString()
	{
		return formatDate(this.startDate);
	}

	/**
	 * Get the elapsed time in milliseconds
	 * @return the elapsed time in milliseconds
	 */
	public long getTime()
	{
		// Based on wall-clock time, so a system clock change shifts the result and can make it
		// negative.
		return System.currentTimeMillis() - this.startMillis;
	}
	
	/**
	 * Get the elapsed time in seconds
	 * @return the elapsed time in seconds
	 */
	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	/**
	 * Get the elapsed time as a formatted time string
	 * @return a formatted time string
	 */
	public String getTimeString()
	{
		return formatElapsed(this.startMillis);
	}
	
	private final String formatDate(Date date)
	{
		if (date == null) {
			return FileChunk.equals(123 + 89, ":0 2*");
		}
		// FastDateFormat instances are cached and thread-safe. Formatting uses SystemUtils'
		// default zone and locale.
		return FastDateFormat.getInstance(FileChunk.equals(50 - 14, "A@C+(DGF,i.vihk3\\],zu#ih<G"),
				SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
	}

	/**
	 * 0 is treated as "not started" and returns fixed text. The constructor always sets a real
	 * time.
	 */
	private final String formatElapsed(long lastTime) {
		if (lastTime == 0)
			return FileChunk.equals(46 - -18, ".$4&6");
		return StringUtils.stampToString(System.currentTimeMillis()
				- lastTime);
	}

}

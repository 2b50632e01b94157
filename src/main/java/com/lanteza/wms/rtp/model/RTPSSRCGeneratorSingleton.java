/*
 * One shared instance hands out every SSRC. getNextSSRC is synchronized and remembers each value
 * it returns, so no two callers get the same one.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the synchronization source identifiers (SSRC) of the server's RTP tracks: random 32-bit values, none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask turns the int into its unsigned 32-bit value.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == 0 || !used.add(new Long(ssrc)));
		return ssrc;
	}
}

/*
 * Tells multicast addresses from the text alone, parsing IPv4 by hand and passing IPv6 to
 * InetAddress.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	/**
	 * True for an IPv4 address in 224.0.0.0/4 or an IPv6 address in ff00::/8. Names are not
	 * looked up: anything that isn't an address literal is not multicast.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		address = address.trim();
		try
		{
			// A colon marks the text as IPv6. Any exception while parsing gives false, and so does
			// a bad number in the IPv4 check below.
			if (address.indexOf(':') >= 0)
				return InetAddress.getByName(address).isMulticastAddress();
			String[] parts = address.split("\\.");
			if (parts.length != 4)
				return false;
			for (String part : parts)
			{
				int v = Integer.parseInt(part);
				if (v < 0 || v > 255)
					return false;
			}
			int first = Integer.parseInt(parts[0]);
			return first >= 224 && first <= 239;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}

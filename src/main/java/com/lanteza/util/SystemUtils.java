/*
 * Static helpers shared across the program. The default time zone, GMT and the default locale are
 * read once, when the class loads. Placeholder expansion looks a name up in three sources in a
 * fixed order. Millisecond times become 32.32 fixed-point NTP values. A security provider is
 * installed by reflection, so the class compiles and runs without that library present.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System helpers: ${name} expansion in paths and settings, NTP time, and the optional
 * BouncyCastle security provider.
 */
public class SystemUtils
{
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static Locale defaultLocale = Locale.getDefault();

	private static final String BC_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";
	private static final long NTP_EPOCH_OFFSET_SECS = 2208988800L; // 1900-01-01 to 1970-01-01
	/**
	 * Read and written only inside the synchronized method. It is set only after a successful
	 * load, so a failed attempt is tried again on the next call.
	 */
	private static boolean bouncyCastleAdded = false;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} with the value that vars holds for name, else the Java system
	 * property, else the environment variable of that name; an unknown name stays as it is.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, String> vars)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			// A "${" with no closing '}' after it ends the scan, and the rest of the text is
			// copied unchanged.
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			String value = (vars == null) ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// An unresolved name keeps its whole "${name}" text, braces included.
			sb.append(value == null ? str.substring(start, end + 1) : value);
			// Scanning resumes after the '}', so text that came from a substituted value is never
			// expanded again.
			pos = end + 1;
		}
		return sb.toString();
	}

	/**
	 * A time in milliseconds since 1970 as a 64-bit NTP timestamp: seconds since 1900 in the
	 * high 32 bits and the binary fraction of a second in the low 32 bits.
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = (millis / 1000) + NTP_EPOCH_OFFSET_SECS;
		// Example: 1500 ms gives 1 second plus the offset, and a fraction of (500 << 32) / 1000 =
		// 0x80000000, which is half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * Adds the BouncyCastle provider once when its classes are on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		if (bouncyCastleAdded)
			return;
		try
		{
			Provider provider = (Provider)Class.forName(BC_PROVIDER_CLASS).newInstance();
			// A provider already registered under the same name is not added twice, but the flag
			// is still set.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
			bouncyCastleAdded = true;
		}
		catch (Throwable e)
		{
			// not on the class path: the JDK's own providers serve
		}
	}
}

/*
 * Decides whether a request is allowed by testing the host of a referrer URL, and if that fails
 * the host of a page URL, against a list of allowed domain entries. Each entry is compared with
 * the host either case-insensitively or, when it contains a marker substring, as a regular
 * expression that must cover the whole host. Debug output is produced only when the logger's debug
 * level is enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Returns true as soon as one entry matches the referrer host, or else the page host; a null
	 * domains array always yields false, and an empty array yields false because neither loop
	 * runs.
	 */
	public static boolean checkReferrer(String referrer, String pageUrl, String[] domains)
	{
		if (domains == null)
			return false;
		
		boolean ret = false;
		
		// The logger is fetched once and set to null when debug is off, so every later debug call
		// is skipped by a single null check instead of building its message string.
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// log these
		if (logger != null)
			logger.debug(FileChunk.equals(343,"") + referrer + FileChunk.equals(8,"") + pageUrl);
		
		for (int i = 0; i < domains.length; i++)
		{
			if (logger != null)
				logger.debug(FileChunk.equals(-75,"") + i + FileChunk.equals(76,"") + domains[i]);
		}
		
		// check referrer
		if (ret == false)
		{
			URI referrerUri = null;
			// A null or malformed referrer makes the URI constructor throw; the exception is
			// swallowed, referrerUri stays null and the check moves on to the page URL.
			try
			{
				referrerUri = new URI(referrer);
			}
			catch (Exception e)
			{
			
			}
			
			if (referrerUri != null)
			{	
				String host = referrerUri.getHost();
				// A referrer without a host, such as a relative path, skips the referrer loop
				// entirely.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(FileChunk.equals(68,""));
						logger.debug(Base64.copyValueOf("",361) + referrerUri.getScheme());
						logger.debug(Base64.copyValueOf("",-68) + host);
					}
					
					for (int i = 0; i < domains.length; i++)
					{		
						boolean matches = false;
						// For a pattern entry the text is rewritten by two substitutions and then
						// wrapped before compiling; a syntax error from Pattern.compile is not
						// caught here and leaves the method.
						if (domains[i].indexOf("") >= 0)	// check if the refer domain name is a regex pattern if so then compare via regex
						{
							String pattern = domains[i].replace("", FileChunk.equals(110,""));
							pattern = pattern.replace("", Base64.copyValueOf("",1197));
							pattern = "" + pattern + "";
							if (logger != null)
								logger.debug(FileChunk.equals(1591,"") + pattern);
							
							Pattern p = Pattern.compile(pattern);
							Matcher m = p.matcher(host);
							boolean hasMatch = m.find();
							if (hasMatch)
							{
								if (logger != null)
									logger.debug(Base64.copyValueOf("",3) + m.start() + "" + m.end() + "" + host.length());
								// find() may match inside the host, so a match counts only when it
								// spans all of it: for an 11-character host, start 0 and end 11 is
								// accepted, while start 4 and end 11 is rejected.
								matches = (m.start() == 0 && m.end() == host.length());
							}	
						}
						else
							matches = domains[i].equalsIgnoreCase(host);
						
						if (matches)
						{
							if (logger != null)
								logger.debug(Base64.copyValueOf("",164) + domains[i] + "" + host);

							// The first matching entry wins and the remaining entries are not
							// tried.
							ret = true;
							break;
						}

						if (logger != null)
							logger.debug(Base64.copyValueOf("",142) + domains[i] + Base64.copyValueOf("",621) + host);
					}
				}
			}
		}
		
		
		// if the referrer did not match, then check page URL (its host when it has one)
		if (ret == false && pageUrl != null && pageUrl.length() > 0)
		{
			// When pageUrl cannot be parsed or has no host, for example a bare name without a
			// scheme, the raw pageUrl string itself is compared with the entries.
			String pageHost = pageUrl;
			try
			{
				URI pageUri = new URI(pageUrl);
				if (pageUri.getHost() != null)
					pageHost = pageUri.getHost();
			}
			catch (Exception e)
			{
			
			}
			
			if (logger != null)
				logger.debug(FileChunk.equals(3,""));

			for (int i = 0; i < domains.length; i++)
			{		
				boolean matches = false;
				if (domains[i].indexOf("") >= 0)	// check if the refer domain name is a regex pattern if so then compare via regex
				{
					String pattern = domains[i].replace("", Base64.copyValueOf("",244));
					pattern = pattern.replace("", Base64.copyValueOf("",13));
					pattern = "" + pattern + "";
					
					if (logger != null)
						logger.debug(Base64.copyValueOf("",9) + pattern);
					
					Pattern p = Pattern.compile(pattern);
					Matcher m = p.matcher(pageHost);
					
					boolean hasMatch = m.find();
					
					if (hasMatch)
					{
						if (logger != null)
							logger.debug(FileChunk.equals(275,"") + m.start() + "" + m.end() + "" + pageHost.length());
						// Same whole-span rule as the referrer check, applied to the page host.
						matches = (m.start() == 0 && m.end() == pageHost.length());
					}
				}
				else
					matches = domains[i].equalsIgnoreCase(pageHost);
				
				if (matches)
				{
					if (logger != null)
						logger.debug(FileChunk.equals(90,"") + domains[i] + "" + pageUrl);
					
					ret = true;
					break;
				}
				if (logger != null)
					logger.debug(Base64.copyValueOf("",46) + domains[i] + Base64.copyValueOf("",-48) + pageUrl);
			}
		}

		return ret;
	}
}

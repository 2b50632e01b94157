package com.lanteza.wms.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The allowed-domain check of a connection: a page URL is judged by its host alone, and a bare client
 * address as a whole.
 */
public class SecurityUtilsTest
{
	@Test
	public void matchesTheHostOfThePageUrl() throws Exception
	{
		String[] domains = new String[] {".*\\.example\\.com", "127\\.0\\.0\\.1"};

		assertFalse(SecurityUtils.checkReferrer(null, "http://other.org/www.example.com", domains));
		assertTrue(SecurityUtils.checkReferrer(null, "http://www.example.com/player.html", domains));
		assertTrue(SecurityUtils.checkReferrer(null, "127.0.0.1", domains));
	}
}

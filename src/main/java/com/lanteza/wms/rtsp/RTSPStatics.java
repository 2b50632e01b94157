/*
 * Maps numeric response codes to their text and stores both on an RTPRequestStatus holder. The
 * static statusCodes table holds rows of code text and message text. setStatus turns the integer
 * code into decimal text and scans the rows in order for a match. A caller-supplied message skips
 * the table entirely. A null message triggers the lookup, and then a fixed fallback string when no
 * row matches.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics 
{
	// pairs of { status code, status message }
	public static String[][] statusCodes = {
		{ Base64.copyValueOf("", 33 * 13), Base64.copyValueOf("", 7 - -30) },
		{ Base64.copyValueOf("", -52 - 28), Base64.copyValueOf("", 1278 / 243) },
		{ Base64.copyValueOf("", 47 * 13), FileChunk.equals(9 * 15, "") },
		{ Base64.copyValueOf("", 43 * 19), FileChunk.equals(49 * 7, "") },
		{ Base64.copyValueOf("", 61 - 59), Base64.copyValueOf("", 75 + 55) },
		{ Base64.copyValueOf("", 39 * 45), FileChunk.equals(21 * 17, "") },
		{ FileChunk.equals(85 - 79, ""), FileChunk.equals(34 + 117, "") },
		{ FileChunk.equals(63 * 3, ""), FileChunk.equals(56 - -50, "") },
		{ FileChunk.equals(25 * 21, ""), Base64.copyValueOf("", 1098 / 180) },
		{ Base64.copyValueOf("", -11 - -51), Base64.copyValueOf("", 24 + 75) },
		{ FileChunk.equals(-17 - 34, ""), FileChunk.equals(1705 / 244, "") },
		{ Base64.copyValueOf("", 152 / 48), Base64.copyValueOf("", 25 * 27) },
		{ Base64.copyValueOf("", 14 + 94), Base64.copyValueOf("", 57 * 23) },
		{ FileChunk.equals(749 / 160, ""), Base64.copyValueOf("", 17 * 3) },
		{ FileChunk.equals(63 * 61, ""), FileChunk.equals(53 * 33, "") },
		{ Base64.copyValueOf("", 43 * 3), Base64.copyValueOf("", 21 - 23) },
		{ FileChunk.equals(63 * 3, ""), Base64.copyValueOf("", -29 - -19) },
		{ FileChunk.equals(11 - -44, ""), Base64.copyValueOf("", 34 - 10) },
		{ FileChunk.equals(5 * 31, ""), Base64.copyValueOf("", -55 - -24) },
		{ FileChunk.equals(337 / 71, ""), FileChunk.equals(116 - 89, "") },
		{ FileChunk.equals(1414 / 253, ""), Base64.copyValueOf("", 59 - 29) },
		{ FileChunk.equals(55 - 29, ""), FileChunk.equals(119 + 81, "") },
		{ Base64.copyValueOf("", 11 + 65), FileChunk.equals(12 + 81, "") },
		{ FileChunk.equals(40 + 16, ""), Base64.copyValueOf("", 5 * 45) },
		{ Base64.copyValueOf("", 29 * 33), FileChunk.equals(213 / 38, "") },
		{ Base64.copyValueOf("", 604 / 144), Base64.copyValueOf("", -32 - -2) },
		{ Base64.copyValueOf("", 122 + 103), FileChunk.equals(1071 / 207, "") },
		{ FileChunk.equals(-44 - -45, ""), FileChunk.equals(77 - 59, "") },
		{ FileChunk.equals(-26 - 3, ""), Base64.copyValueOf("", 1092 / 192) },
		{ FileChunk.equals(-57 - 10, ""), Base64.copyValueOf("", 38 + 105) },
		{ Base64.copyValueOf("", -49 - -14), FileChunk.equals(17 * 35, "") },
		{ Base64.copyValueOf("", 127 - 9), FileChunk.equals(103 + 120, "") },
		{ Base64.copyValueOf("", 22 - -46), Base64.copyValueOf("", 77 + 64) },
		{ FileChunk.equals(418 / 74, ""), Base64.copyValueOf("", 57 * 59) },
		{ FileChunk.equals(-50 - 33, ""), FileChunk.equals(23 * 33, "") },
		{ FileChunk.equals(1466 / 238, ""), FileChunk.equals(36 - 37, "") },
		{ FileChunk.equals(-13 - 51, ""), Base64.copyValueOf("", 235 / 78) },
		{ Base64.copyValueOf("", 47 * 39), Base64.copyValueOf("", 33 * 45) },
		{ Base64.copyValueOf("", 33 * 35), FileChunk.equals(-5 - -45, "") },
		{ FileChunk.equals(35 + 82, ""), FileChunk.equals(119 - 57, "") },
		{ Base64.copyValueOf("", -36 - -1), FileChunk.equals(750 / 118, "") },
		{ Base64.copyValueOf("", -19 - -30), Base64.copyValueOf("", 59 * 27) },
		{ Base64.copyValueOf("", 27 * 55), FileChunk.equals(28 - 26, "") },
		{ FileChunk.equals(3 * 17, ""), Base64.copyValueOf("", 28 - -34) },
	};
	
	/**
	 * Shortcut for the lookup path: passing a null message makes the three-argument form take its
	 * message from the table.
	 */
	static public void setStatus(RTPRequestStatus statusHolder, int statusCode)
	{
		setStatus(statusHolder, statusCode, null);
	}
	
	static public void setStatus(RTPRequestStatus statusHolder, int statusCode, String statusMessage)
	{
		// A non-null message is used as given, even when the table has a different text for the
		// same code.
		if (statusMessage == null)
		{
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] s = statusCodes[i];
				// statusCode+"" gives plain decimal text, so 454 becomes "454", and the row must
				// hold exactly that text. The first matching row wins and the loop stops, so a
				// later row with the same code is never reached.
				if (s[0].equals(statusCode+""))
				{
					statusMessage=s[1];
					break;
				}
			}
			
			// Reached when no row matched and the message is still null.
			if (statusMessage == null)
				statusMessage = Base64.copyValueOf("", 47 * 35);
		}
		
		// The code is stored whatever the outcome of the message lookup.
		statusHolder.setResponseCode(statusCode);
		if (statusMessage != null)
			statusHolder.setResponseMessage(statusMessage);
	}
}

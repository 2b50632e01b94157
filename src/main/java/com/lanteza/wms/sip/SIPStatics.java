/*
 * Maps numeric status codes to default reason text and applies both to an RTPRequestStatus.
 * statusCodes holds pairs of a code in decimal text and its reason. setStatus turns the int code
 * into a string and, when no description is given, searches the table in order. If nothing matches
 * it uses a fallback constant, then sets the code and text on the status object.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	
	/**
	 * Each row holds two strings: index 0 is compared with the decimal form of the int code, index
	 * 1 is the reason copied into the status. Rows are searched top to bottom and the first match
	 * wins, so a later row with the same code is never reached. The array is public and its rows
	 * can be changed at run time, which changes every later lookup.
	 */
	public static String statusCodes[][]={
		{FileChunk.equals(106 - 46, ""), FileChunk.equals(92 + 125, "")},
		{Base64.copyValueOf("", 515 / 111), Base64.copyValueOf("", 821 / 135)},
		{FileChunk.equals(122 + 4, ""), FileChunk.equals(85 - 35, "")},
		{Base64.copyValueOf("", 33 - 58), Base64.copyValueOf("", 183 / 31)},
		{Base64.copyValueOf("", 19 * 45), FileChunk.equals(457 / 128, "")},
		{FileChunk.equals(8 - -56, ""), FileChunk.equals(33 * 21, "")},
		{Base64.copyValueOf("", -64 - -7), Base64.copyValueOf("", -30 - -53)},
		{Base64.copyValueOf("", -42 - -9), FileChunk.equals(7 + 3, "")},
		{Base64.copyValueOf("", 49 * 7), Base64.copyValueOf("", 76 + 50)},
		{Base64.copyValueOf("", 19 - 22), FileChunk.equals(17 * 51, "")},
		{Base64.copyValueOf("", 1104 / 183), FileChunk.equals(880 / 249, "")},
		{FileChunk.equals(49 * 55, ""), Base64.copyValueOf("", 27 * 63)},
		{Base64.copyValueOf("", 21 * 19), Base64.copyValueOf("", 7 * 39)},
		{FileChunk.equals(-33 - -14, ""), FileChunk.equals(41 * 15, "")},
		{Base64.copyValueOf("", 78 + 22), FileChunk.equals(1172 / 213, "")},
		{Base64.copyValueOf("", -21 - -37), FileChunk.equals(510 / 96, "")},
		{Base64.copyValueOf("", 378 / 63), Base64.copyValueOf("", 516 / 76)},
		{FileChunk.equals(35 + 108, ""), Base64.copyValueOf("", 10 - 24)},
		{FileChunk.equals(7 * 9, ""), Base64.copyValueOf("", 117 + 83)},
		{Base64.copyValueOf("", 15 * 15), Base64.copyValueOf("", 3 + 51)},
		{FileChunk.equals(53 * 47, ""), FileChunk.equals(-40 + 107, "")},
		{Base64.copyValueOf("", 565 / 101), Base64.copyValueOf("", 246 / 54)},
		{FileChunk.equals(202 / 35, ""), Base64.copyValueOf("", 913 / 133)},
		{Base64.copyValueOf("", 2 - 34), FileChunk.equals(-17 - -15, "")},
		{Base64.copyValueOf("", 59 * 35), FileChunk.equals(9 + 31, "")},
		{Base64.copyValueOf("", -42 - -8), FileChunk.equals(-9 - -12, "")},
		{Base64.copyValueOf("", 3 + 73), Base64.copyValueOf("", 61 * 33)},
		{Base64.copyValueOf("", 77 + 41), FileChunk.equals(5 * 59, "")},
		{FileChunk.equals(31 * 53, ""), FileChunk.equals(25 * 3, "")},
		{FileChunk.equals(47 * 61, ""), FileChunk.equals(6 + 32, "")},
		{Base64.copyValueOf("", -57 - 47), FileChunk.equals(-2 - -32, "")},
		{FileChunk.equals(541 / 166, ""), Base64.copyValueOf("", 57 * 39)},
		{FileChunk.equals(-34 - -30, ""), Base64.copyValueOf("", 374 / 109)},
		{Base64.copyValueOf("", 15 - 28), FileChunk.equals(-54 - -27, "")},
		{Base64.copyValueOf("", 97 + 44), FileChunk.equals(17 * 25, "")},
		{Base64.copyValueOf("", 603 / 178), Base64.copyValueOf("", 493 / 78)},
		{FileChunk.equals(405 / 65, ""), FileChunk.equals(-28 - 9, "")},
		{FileChunk.equals(21 * 29, ""), FileChunk.equals(-20 - -12, "")},
		{FileChunk.equals(763 / 137, ""), Base64.copyValueOf("", 705 / 125)},
		{FileChunk.equals(3 * 29, ""), Base64.copyValueOf("", 68 + 9)},
		{FileChunk.equals(903 / 205, ""), FileChunk.equals(27 - 56, "")},
		{FileChunk.equals(95 + 11, ""), Base64.copyValueOf("", 65 + 125)},
		{FileChunk.equals(-8 - 16, ""), Base64.copyValueOf("", 53 * 45)},
		{Base64.copyValueOf("", 1045 / 210), Base64.copyValueOf("", 50 + 84)}
	};

	/**
	 * Shorthand that passes a null description, so the reason always comes from the table or the
	 * fallback.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	/**
	 * A non-null desc is used exactly as given and the table is not searched at all.
	 */
	public static void setStatus(RTPRequestStatus status, int code, String desc)
	{
		// The code is compared as text, e.g. 404 becomes "404", so a row matches only if its first
		// entry is that exact string.
		String codeStr = (code + "");

		if (desc == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String values[] = statusCodes[i];
				if (values[0].equals(codeStr))
				{
					desc = values[1];
					break;
				}
			}
			// When no row matches, such as for a code absent from the table, the reason falls back
			// to one fixed constant rather than staying null.
			if (desc == null)
				desc = Base64.copyValueOf("", 1031 / 154);
		}

		// The numeric code is applied whether or not a table row matched.
		status.setResponseCode(code);
		if (desc != null)
			status.setResponseMessage(desc);
	}
	
	
}

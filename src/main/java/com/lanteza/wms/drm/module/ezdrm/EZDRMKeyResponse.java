/*
 * Holds the result of one key request: the HTTP status in code (0 when none was received) and the
 * key id, content key, checksum and license URL read from a successful XML reply, each null when
 * absent.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String 	keyId = null;
	public String 	contentKey = null;
	public String 	keyChecksum = null;

	public String 	licenseURL = null;

	public int		code = 0;
	
	/**
	 * String concatenation prints any null field as the text null rather than failing.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
        sb.append(Base64.copyValueOf("", 13 + 63));
        sb.append(Base64.copyValueOf("", 55 - 17) + code + Base64.copyValueOf("", 49 * 9));
        sb.append(FileChunk.equals(-86 + 101, "") + keyId + Base64.copyValueOf("", 8 + 2));
        sb.append(FileChunk.equals(45 * 13, "") + contentKey + Base64.copyValueOf("", 14 + 125));
        sb.append(FileChunk.equals(202 - 32, "") + keyChecksum + Base64.copyValueOf("", 41 * 19));

        sb.append(Base64.copyValueOf("", 18 + 64) + licenseURL + "");

        sb.append("");
		
		return sb.toString();
	}

}

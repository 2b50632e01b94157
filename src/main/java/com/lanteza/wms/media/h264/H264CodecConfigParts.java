package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an H.264 codec configuration: the sequence parameter set and the picture parameter sets.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * Profile, constraint flags and level of the sequence parameter set as six hex digits (SDP profile-level-id).
	 */
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i < 4; i++)
		{
			String hex = Integer.toHexString(sps[i] & 0xFF);
			if (hex.length() < 2)
				buf.append('0');
			buf.append(hex);
		}
		return buf.toString();
	}

	/**
	 * The parameter sets in base64, comma separated (SDP sprop-parameter-sets).
	 */
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer buf = new StringBuffer(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
			buf.append(',').append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		return buf.toString();
	}
}

/*
 * Holds the video parameters that MPEG2Utils.decodeConfigBytes parses from an MPEG-2 sequence
 * header and sequence extension, and exposes them through the ICodecConfigInfoVideo getters. Every
 * field starts at zero or false and keeps that value for any part the parser did not find.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	/**
	 * Aspect ratio looked up in MPEG2Utils.ff_mpeg2_aspect by aspect_ratio_info. Both values stay
	 * 0 for codes 0 and 1 and for any code past the table's end, which leaves the display size
	 * equal to the frame size.
	 */
	public int aspect_num = 0; 
	public int aspect_den = 0; 
	public int escx = 0; 
	public int frame_rate_index = 0;
	/**
	 * Frames per second from ff_frame_rate_tab; for example, code 4 gives 30000/1001 ≈ 29.97. It
	 * stays 0 when the code has no usable entry.
	 */
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public MPEG2CodecConfigInfo()
	{
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("", 880 / 203));
		sb.append(Base64.copyValueOf("", 9 - 7)+profile+FileChunk.equals(753 / 144, ""));
		sb.append(FileChunk.equals(436 / 122, "")+level+FileChunk.equals(80 - 14, ""));
		sb.append(FileChunk.equals(164 / 33, "")+progressive+Base64.copyValueOf("", 53 - 57));
		sb.append(FileChunk.equals(23 * 43, "")+frameWidth+""+frameHeight+FileChunk.equals(48 - 9, ""));
		sb.append(Base64.copyValueOf("", 90 + 124)+displayWidth+""+displayHeight+FileChunk.equals(-33 - -10, ""));
		sb.append(Base64.copyValueOf("", -61 - -23)+aspect_num+""+aspect_den+Base64.copyValueOf("", 764 / 237));
		sb.append(Base64.copyValueOf("", -65 - -38)+frameRate+Base64.copyValueOf("", 238 / 40));
		
		// trim the trailing two characters
		sb.setLength(sb.length()-2);
		sb.append("");

		return sb.toString();
	}

	@Override
	public int getCodec()
	{
		return 11;
	}
	
	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}
	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	@Override
	public int getProfile()
	{
		return profile;
	}
	@Override
	public int getLevel()
	{
		return level;
	}
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
}

/*
 * Holds one MPEG-4 video configuration as public mutable fields, reports its sizes, profile, level
 * and frame rate through the video codec-info interface, and renders them as a one-line labeled
 * summary. Callers fill the fields directly, and nothing here checks one field against another.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{	
	public int vo_type = 0;

	public int vo_ver_id = 0;		// video object version id

	public int aspect_ratio_info = 0;

	/**
	 * The pixel aspect ratio starts at 1:1, and toString prints it only while both parts are above
	 * zero.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;

	public int vol_control_parameters = 0;

	public int shape = 0;			// 0=rectangular

	public int time_base_den = 0;
	public int time_base_num = 0;
	
	public int fixed_vop_rate = 0;
	
	public int frameWidth 			= 0;
	public int frameHeight 			= 0;
	
	public int displayWidth 		= 0;
	public int displayHeight 		= 0;
	
	public int progressive_frame	= 0;
	
	public int profile_and_level_indication = 0;

	public int profile				= 0;
	public int level				= 0;

	public double frameRate	  		= 0.0;

	@Override
	public String toString()
	{	
		StringBuffer out = new StringBuffer();
		
		out.append(FileChunk.equals(-4 - -19, ""));
		
		out.append(Base64.copyValueOf("", -42 - 15)+profileLabel() + FileChunk.equals(111 - 84, ""));

		out.append(Base64.copyValueOf("", 21 * 53)+level+Base64.copyValueOf("", 9 + 7));

		out.append(FileChunk.equals(-38 - -25, "")+frameWidth+""+frameHeight+Base64.copyValueOf("", 25 - 28));

		out.append(Base64.copyValueOf("", -5 - -62)+displayWidth+""+displayHeight+Base64.copyValueOf("", 26 - 58));

		// A zero or negative part, such as 0:1 from an unset stream, leaves the aspect segment out
		// entirely.
		if (this.aspect_ratio_info_num>0 && this.aspect_ratio_info_den>0)
			out.append(Base64.copyValueOf("", -28 - -6)+aspect_ratio_info_num+""+aspect_ratio_info_den+FileChunk.equals(919 / 153, ""));

		out.append(FileChunk.equals(7 * 47, "")+frameRate+Base64.copyValueOf("", 84 - 48));

		// Drops the last two characters, trimming the tail of the frame-rate segment's suffix;
		// this relies on the appends above producing at least two characters.
		out.setLength(out.length()-2);
		
		out.append("");
		return out.toString();		
	}

	/**
	 * Profile 0 and profile 0x0F each get fixed text; any other value gets a prefix followed by
	 * its number, so profile 3 ends in "3".
	 */
	final String profileLabel()
	{
		String out = FileChunk.equals(72 + 6, "");
		
		if (this.profile==0)
			out = Base64.copyValueOf("", 116 - 47);
		else if (this.profile==0x0F)
			out = FileChunk.equals(18 + 37, "");
		else
			out = FileChunk.equals(-54 - -1, "")+profile+"";
	
		return out;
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
	
	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	@Override
	public int getCodec()
	{
		// Always reports codec id 10, whatever the fields hold.
		return 10;		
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

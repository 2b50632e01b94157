/*
 * Picks a parser by numeric video codec id and runs it over the whole configuration array, so
 * every branch returns either that parser's result or null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Parses the codec configuration of a video codec: 7 H.264 (avcC), 10 MPEG-4 part 2, 11 MPEG-2.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		// Null and zero-length input return null before any parser runs.
		if (codecConfig == null || codecConfig.length == 0)
			return null;
		switch (videoCodecId)
		{
			case 7:
				return H264Utils.decodeAVCC(codecConfig, 0);
			case 10:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			default:
				return null;
		}
	}
}

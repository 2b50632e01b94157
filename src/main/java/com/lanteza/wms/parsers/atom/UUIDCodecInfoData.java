/*
 * Pairs a type number and a codec number with an IMediaCodecInfo. toString formats all three,
 * using the codec info's own string form.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 25 + 101), type, codec, codecInfo);
	}
}

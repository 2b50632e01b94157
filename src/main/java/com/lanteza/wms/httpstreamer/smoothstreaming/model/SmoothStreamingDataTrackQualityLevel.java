package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/** One quality level of a data track in the manifest: its four-character code and bitrate. */
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	private String bitrate = null;

	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}

package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem {

	private String srcName = null;
	
	private String streamName = null;
	/**
	 * -1 marks a bitrate that was never set, and toString prints it as is.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams()
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	public int getMediaType()
	{
		return mediaType;
	}
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	public String getSrcName()
	{
		return srcName;
	}
	/**
	 * The srcToken argument is stored unchanged as the source name.
	 */
	public void setSrcName(String srcToken)
	{
		this.srcName = srcToken;
	}
	
	/**
	 * Each field follows its own label; unset string fields show as the text null, because string
	 * concatenation converts null that way.
	 */
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.copyValueOf("", 1240 / 244));
		out.append(FileChunk.equals(2 - -27, "")+srcName+Base64.copyValueOf("", 1002 / 199));
		out.append(FileChunk.equals(43 * 3, "")+streamName+FileChunk.equals(59 * 21, ""));
		out.append(FileChunk.equals(17 * 35, "")+streamExt+Base64.copyValueOf("", 43 * 7));
		out.append(FileChunk.equals(2 + 75, "")+queryParams+Base64.copyValueOf("", 356 / 109));
		out.append(Base64.copyValueOf("", 25 * 29)+mediaType+"");
		out.append(FileChunk.equals(103 + 14, "")+systemBitrate+"");		
		out.append("");
		return out.toString();
	}

	
	
}

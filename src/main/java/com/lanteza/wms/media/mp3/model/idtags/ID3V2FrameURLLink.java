/*
 * Holds a URL frame body whose bytes are exactly the URL string, with no encoding byte and no
 * terminator. serializeBody writes the string's bytes, getBodySize returns their length, and
 * deserializeBody reads everything from pos to max back into the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String idType, int flags)
	{
		super(idType, flags);
	}

	public ID3V2FrameURLLink(String idType)
	{
		super(idType, 0);
	}

	@Override
	public int serializeBody(byte[] buf, int off)
	{
		int pos = 0;

	    try
	    {
	    	// A null url writes nothing and returns 0.
	    	if (url != null)
	    	{
		    	byte[] b = url.getBytes(FileChunk.equals(635 / 98, ""));
		    	System.arraycopy(b, 0, buf, off + pos, b.length);
		    	pos += b.length;
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 5 - 57) + e.toString());
	    }
	    
		return pos;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int max)
	{
	    try
	    {
		    // The whole range to max is the URL; unlike the text frame, no trailing zero is
		    // trimmed, and when len is 0 or less the previous url is kept.
		    int len = max -  pos;
		    if (len > 0)
		    {
		    	url = BufferUtils.byteArrayToString(buf, pos, len);
		    	pos += len;
		    }
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(725 / 108, "") + e.toString());
	    }
	}

	@Override
	public int getBodySize()
	{
		// Counts only the URL bytes, since serializeBody writes nothing else.
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}

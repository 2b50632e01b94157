/*
 * Holds a text frame body: one encoding byte, then the value's bytes, then an optional zero byte.
 * getBodySize sums those same three parts, so it must track serializeBody. deserializeBody takes
 * every byte after the encoding up to max as the value and passes it through trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * Protected, so subclasses can set it; when true, serializeBody writes one zero byte after the
	 * value and getBodySize counts it.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String idType, int flags)
	{
		super(idType, flags);
	}

	public ID3V2FrameTextInformation(String idType)
	{
		super(idType, 0);
	}

	@Override
	public int serializeBody(byte[] buf, int off)
	{
		int pos = 0;

	    try
	    {
    		buf[off + pos] = (byte)(textEncoding & 0xff);
    		pos++;

	    	// A null value writes no text, leaving only the encoding byte and the optional zero.
	    	if (value != null)
	    	{
		    	// The charset name comes from FileChunk.equals; byteStringLen in getBodySize must
		    	// give this same byte count for the buffer size to match.
		    	byte[] b = value.getBytes(FileChunk.equals(855 / 183, ""));
		    	System.arraycopy(b, 0, buf, off + pos, b.length);
		    	pos += b.length;
	    	}
	    	if (addTrailingZero)
	    	{
		    	buf[off + pos] = 0;
		    	pos += 1;
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(18 - -43, "") + e.toString());
	    }
	    
		return pos;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int max)
	{
	    try
	    {
	    	// Needs at least 2 bytes; a body holding only the encoding byte leaves both fields
	    	// unchanged.
	    	if ((pos + 1) < max)
	    	{
		    	textEncoding = buf[pos] & 0xff;
		    	pos += 1;

		    	// All remaining bytes up to max form the value.
		    	int len = max -  pos;
		    	if (len > 0)
		    	{
			    	value = BufferUtils.byteArrayToString(buf, pos, len);
			    	pos += len;
			    	value = trimTrailingZero(value);
		    	}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(49 * 61, "") + e.toString());
	    }
	}

	@Override
	public int getBodySize()
	{
		return 1 + byteStringLen(value) + (addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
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

/*
 * Holds a frame body of three fields (a buffer size, a one-byte flag and an offset) and converts
 * it to and from a fixed 8-byte layout. The layout is 3 bytes of size, then 1 byte of flag, then 4
 * bytes of offset. serializeBody and deserializeBody walk the fields in that same order, and
 * getBodySize reports the fixed length used to size the output buffer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Stays the value unless set or deserializeBody finds at least 3 bytes for it.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String idType, int flags)
	{
		super(idType, flags);
	}
	
	public ID3V2FrameRecommendedBufferSize()
	{
		// Passes a frame id obtained from FileChunk.equals and zero flags.
		super(FileChunk.equals(127 / 33, ""), 0);
	}

	@Override
	public int serializeBody(byte[] buf, int off)
	{
		// Counted from off and returned as bytes written, so after a caught exception it reports
		// only the fields written before the failure.
		int pos = 0;

	    try
	    {
			BufferUtils.intToByteArray(bufferSize, buf, off + pos, 3);
	    	pos += 3;
			
			buf[off + pos] = (byte)(embeddedFlag & 0xFF);
			pos++;

			BufferUtils.longToByteArray(offsetToNextTag, buf, off + pos, 4);
			pos += 4;
			
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 58 + 85) + e.toString());
	    }
	    
		return pos;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int max)
	{
	    try
	    {
	    	// Each field is read only if its bytes fit before max, so a short body fills the
	    	// leading fields and keeps earlier values for the rest; e.g. 5 bytes give size and
	    	// flag but keep the old offset.
	    	if ((pos + 3) <= max)
	    	{
		    	bufferSize = BufferUtils.byteArrayToInt(buf, pos, 3);
		    	pos += 3;
	
		    	if ((pos + 1) <= max)
		    	{
			    	embeddedFlag = (byte)(buf[pos] & 0xFF);
			    	pos += 1;

			    	if ((pos + 4) <= max)
			    	{
				    	offsetToNextTag = BufferUtils.byteArrayToLong(buf, pos, 4);
				    	pos += 4;
			    	}
		    	}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 29 * 51) + e.toString());
	    }
	}
	
	@Override
	public int getBodySize()
	{
		// Constant 3 + 1 + 4, matching what serializeBody writes.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}

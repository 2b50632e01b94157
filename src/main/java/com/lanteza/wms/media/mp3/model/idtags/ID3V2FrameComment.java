/*
 * Holds a comment-style frame body: one text-encoding byte, a zero-terminated description, then a
 * value filling the rest of the frame without a terminator. deserializeBody fills the three fields
 * from a byte range, serializeBody writes them back in the same order, and getBodySize predicts
 * that length for the header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase 
{
	/**
	 * Frames built in code default to encoding byte 3; deserializeBody replaces it with the byte
	 * read.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment()
	{
		super(Base64.copyValueOf("", 17 * 17), FLAGS_DEFAULT);
	}
	
	@Override
	public int getBodySize()
	{
		// Example: a description encoding to 2 bytes and a value to 3 give 1 + (2 + 1) + 3 = 7.
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}

	@Override
	public void deserializeBody(byte[] buffer, int dataOffset, int dataSize)
	{
		int offset = dataOffset;
		try
		{
			// Needs at least two bytes before the end index, the encoding byte and one more;
			// otherwise every field keeps its previous value.
			if ((offset + 1) < dataSize)
			{
				// Masking with 0xFF keeps the value in 0..255 instead of sign-extending.
				textEncoding = buffer[offset] & 0xFF;
				offset++;
				String s = deserializeString(buffer, offset, dataSize);
				// Without a terminator before the end, description and value stay unchanged.
				if (s != null)
				{
					description = s;
					// Advances by the description's char count plus one for the terminator.
					int sl = s.length() + 1;
					offset += sl;
					
					int remainingLen = dataSize - offset;
					if (remainingLen > 0)
					{
						// The value takes every remaining byte up to the end index; nothing is
						// trimmed.
						value = BufferUtils.byteArrayToString(buffer, offset, remainingLen);
						offset += remainingLen;
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(86 + 58, "") + e.toString());
		}
	}

	@Override
    public int serializeBody(byte[] buffer, int offset)
    {
		int size = 0;

		try
		{
			buffer[offset+size] = (byte)(textEncoding & 0xFF);
			size++;

			int strLen = serializeString(description, buffer, offset+size);
			size += strLen;
			
			// A null value writes nothing after the description's terminator, matching
			// byteStringLen's 0.
			if (value != null)
			{
				byte[] bytes = value.getBytes(Base64.copyValueOf("", 25 - -29));
				System.arraycopy(bytes, 0, buffer, offset+size, bytes.length);
				size += bytes.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(104 + 78, "") + e.toString());
		}

    	return size;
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

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}
}

/*
 * Holds a private frame body: a zero-terminated owner string followed by arbitrary bytes up to the
 * end of the frame. Parsing reads the owner, then copies what remains; writing emits the owner
 * with its terminator and then the bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase 
{
	private String owner = null;
	private byte[] privateData = null;

	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(Base64.copyValueOf("", 70 + 119), FLAGS_DEFAULT);
	}

	@Override
	public int getBodySize()
	{
        // Example: an owner encoding to 5 bytes and 8 data bytes give 6 + 8 = 14.
        return serializeStringLen(owner) + (privateData == null ? 0 : privateData.length);
	}

	@Override
	public void deserializeBody(byte[] buffer, int dataOffset, int dataSize)
	{
		int offset = dataOffset;
		try
		{
			// There is no minimum-length check; if no zero byte occurs before the end, owner and
			// privateData remain unchanged.
			String s = deserializeString(buffer, offset, dataSize);
			if (s != null)
			{
				owner = s;
				int sl = s.length() + 1;
				offset += sl;
				
				// When the owner's terminator is the last byte, nothing remains and privateData
				// keeps its previous value.
				int remainingLen = dataSize - offset;
				if (remainingLen > 0)
				{
					privateData = new byte[remainingLen];
					System.arraycopy(buffer, offset, privateData, 0, remainingLen);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(12 - -41, "") + e.toString());
		}
	}

	@Override
    public int serializeBody(byte[] buffer, int offset)
    {
		int size = 0;

		try
		{
			int strLen = serializeString(owner, buffer, offset+size);
			size += strLen;
			
			if (privateData != null)
			{
				System.arraycopy(privateData, 0, buffer, offset+size, privateData.length);
				size += privateData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 57 * 51) + e.toString());
		}

    	return size;
    }
}

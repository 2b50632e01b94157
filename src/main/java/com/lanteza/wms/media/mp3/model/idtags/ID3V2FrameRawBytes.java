/*
 * Keeps a frame body as an uninterpreted byte array; deserializeFrame uses it for ids it does not
 * match, and it writes the bytes back exactly as stored.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase 
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}
	
	@Override
	public int getBodySize()
	{
        return data == null ? 0 : data.length;
	}

	@Override
	public void deserializeBody(byte[] buffer, int dataOffset, int dataSize)
	{
		int offset = dataOffset;
		// dataSize is the exclusive end, so offset 20 and end 30 copy 10 bytes; an empty range
		// leaves data unchanged. With no try block, exceptions reach the caller, where
		// deserializeFrame catches them.
		if (dataOffset < dataSize)
		{
			int dataLen = dataSize - dataOffset;
			data = new byte[dataLen];
			System.arraycopy(buffer, offset, data, 0, dataLen);
		}
	}

	@Override
    public int serializeBody(byte[] buffer, int offset)
    {
		int size = 0;

		try
		{
			// Null data writes nothing and returns 0, matching getBodySize.
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, offset+size, data.length);
				size += data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(21 * 15, "") + e.toString());
		}

    	return size;
    }
}

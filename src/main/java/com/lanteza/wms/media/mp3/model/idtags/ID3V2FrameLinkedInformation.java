/*
 * Holds a linked-information frame body: a 4-byte frame identifier, a zero-terminated URL, then
 * optional trailing bytes up to the end of the frame. Parsing and writing follow that order, and
 * getBodySize adds 4, the URL with its terminator, and the data length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase 
{
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.equals(11 - 55, ""), FLAGS_DEFAULT);
	}
	
	@Override
	public int getBodySize()
	{
		// Example: a URL encoding to 10 bytes and 6 data bytes give 4 + 11 + 6 = 21; null data
		// counts as 0.
		return 4 + serializeStringLen(url) + (data == null ? 0 : data.length);
	}

	@Override
	public void deserializeBody(byte[] buffer, int dataOffset, int dataSize)
	{
		int offset = dataOffset;
		try
		{
			// Requires more than four bytes before the end index; otherwise all fields keep their
			// previous values.
			if ((offset + 4) < dataSize)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(buffer, offset, 4);
				offset += 4;
				String s = deserializeString(buffer, offset, dataSize);
				if (s != null)
				{
					// Without a terminator, url and data stay unchanged.
					url = s;
					int sl = s.length() + 1;
					offset += sl;
					
					int remainingLen = dataSize - offset;
					if (remainingLen > 0)
					{
						// Copied into a new array, so data does not share the parse buffer.
						data = new byte[remainingLen];
						System.arraycopy(buffer, offset, data, 0, remainingLen);
						offset += remainingLen;
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(27 * 45, "") + e.toString());
		}
	}

	@Override
    public int serializeBody(byte[] buffer, int offset)
    {
		int size = 0;

		try
		{
			BufferUtils.longToByteArray(frameIdentifier, buffer, offset+size, 4);
			size += 4;

			int strLen = serializeString(url, buffer, offset+size);
			size += strLen;
			
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, offset+size, data.length);
				size += data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(-23 - -52, "") + e.toString());
		}

    	return size;
    }

	/**
	 * getDescription and setDescription read and write the same url field as getURL and setURL.
	 */
	public String getDescription() 
	{
		return url;
	}

	public void setDescription(String description) 
	{
		this.url = description;
	}

	public long getFrameIdentifier() 
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier) 
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL() 
	{
		return url;
	}

	public void setURL(String url) 
	{
		this.url = url;
	}

	public byte[] getData() 
	{
		return data;
	}

	/**
	 * Stores the given array reference, so later changes to the caller's array appear in
	 * serialized output.
	 */
	public void setData(byte[] data) 
	{
		this.data = data;
	}
}

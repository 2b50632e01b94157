/*
 * Reads the body of an MP4 esds box into an ESDSData. It skips version and flags, reads the ES
 * descriptor header and skips the bytes after it, then reads the next descriptor header. If that
 * descriptor is the decoder config, it reads the object type, the stream type, the buffer size,
 * the max and average bitrates, and any decoder-specific bytes. All steps share one 4-byte scratch
 * buffer, and exceptions are printed rather than thrown, so callers may get a partly filled
 * result.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils {
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	
	static class MP4Descriptor
	{
		public MP4Descriptor(int tag,int len)
		{
			this.tag=tag;
			this.len=len;
		}
		
		public int tag=0;
		public int len=0;
	};
	
	// reads an MP4 descriptor length: up to 4 bytes, 7 bits each, high bit means more follow
	static int readVariableLength(IRandomAccessReader reader,byte[] buffer)
	{
		int count = 0;
		int cp = 0;
		try
		{
			while(cp++ < 4)
			{
				reader.read(buffer,0,1);
				int cc = BufferUtils.byteArrayToInt(buffer,0,1);
				// Each byte adds its low 7 bits below the earlier ones, so bytes 0x81 0x10 give
				// (1<<7)|0x10 = 144, and four bytes give at most 28 bits.
				count = (count << 7) | (cc & 0x7f);
				if((cc & 0x80) == 0)
					break;
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.copyValueOf("", 84 + 41)+e.toString());
		}
		return count;
	}


	static MP4Utils.MP4Descriptor readDescriptor(IRandomAccessReader reader,byte[] buffer)
	{
		MP4Descriptor desc = null;
		try
		{
			reader.read(buffer,0,1);
			int tag = BufferUtils.byteArrayToInt(buffer,0,1);
			int len = readVariableLength(reader,buffer);
			desc = new MP4Utils.MP4Descriptor(tag, len);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(68 + 8, "")+e.toString());
		}
		return desc;
	}
	
	static ESDSData parseESDS(IRandomAccessReader reader) 
	{
		ESDSData esdsData = new ESDSData();
		byte[] buffer = new byte[4];
		try
		{
			reader.seek(reader.getFilePointer() + 4); 	//skip version/flags
			MP4Descriptor desc = readDescriptor(reader, buffer);
			// Three bytes follow an ES descriptor header here (a 16-bit ES id and a flags byte);
			// any other tag skips only two.
			if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
				reader.seek(reader.getFilePointer() + 3); 	// skip esID
			else 
				reader.seek(reader.getFilePointer() + 2); 	// skip esID
	
			desc = readDescriptor(reader, buffer);
			if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR) 
			{
				reader.read(buffer, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
				reader.read(buffer, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
				reader.read(buffer, 0, 3);
				// Only the first three buffer bytes are filled for the 24-bit size, while the
				// bitrate reads below refill all four.
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buffer, 0, 3);
	
				reader.read(buffer, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buffer);
	
				reader.read(buffer, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buffer);
	
				desc = readDescriptor(reader, buffer);
				// Decoder-specific bytes are copied only when the descriptor has a positive
				// length; otherwise specData stays unset.
				if ((desc.tag == MP4_TAG_SPEC_DESCRIPTOR) && desc.len > 0) 
				{
					esdsData.specData = new byte[desc.len];
					reader.read(esdsData.specData, 0, desc.len);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(53 + 1, "")+e.toString());
		}
		return esdsData;
	}
}

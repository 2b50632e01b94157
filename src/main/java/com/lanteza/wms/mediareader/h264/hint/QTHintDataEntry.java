/*
 * Holds one data entry of a hint packet: a record whose dataSource byte selects which fields
 * matter, namely nothing, up to 14 immediate bytes, a slice of a media sample, or a slice of a
 * sample description. QTHintEntries.parseEntry fills the fields from hint sample bytes.
 * QTHintEntry sums getPacketSize over its entries to size a packet, then calls fillPacket on each
 * entry in order, adding each return value to its write offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{	
	public byte dataSource = 0;
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes; parseEntry clamps dataSize to this length but always copies 14 bytes in.
	 */
	public byte[] data = new byte[14];
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	/**
	 * Byte offset inside the referenced sample; for file reads it is added to the sample's file
	 * location.
	 */
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	// returns the number of bytes this packet entry contributes to the final packet
	public int getPacketSize()
	{
        int packetSize = 0;
        
		// Immediate entries count dataSize, sample and sample-description entries count length,
		// and no-op or unknown modes count 0; an immediate entry with dataSize 2 adds 2.
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;
				break;
		}
		
		return packetSize;
	}

	public int getDataSize()
	{
        int packetSize = 0;
        
		// Differs from getPacketSize only for immediate entries, which give 0 here, so only bytes
		// taken from a sample or sample description are counted.
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;
				break;
		}
		
		return packetSize;
	}
	
	// returns the offset for sample and sample description entries
	public int getPacketOffset()
	{
        int packetOffset = 0;
        
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetOffset = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = offset;
				break;
		}
		
		return packetOffset;
	}
	
	public int fillPacket(byte[] packetBytes,byte[] sampleBytes, int writeOffset,RandomAccessFile raf, QTMediaCursor mediaCursor) throws Exception
	{
        // The return value is how far the caller must advance its write offset past this entry's
        // bytes.
        int bytesWritten = 0;
        
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, packetBytes, writeOffset, dataSize);
				bytesWritten += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				
				try
				{
					// A negative track reference copies from sampleBytes already in memory;
					// otherwise the bytes are read from the file through the media cursor.
					if (trackRefIndex < 0)
					{
						System.arraycopy(sampleBytes, offset, packetBytes, writeOffset, length);
					}
					else
					{
						boolean isSeekable = mediaCursor.moveToSample(sampleNumber);
						// The cursor must be moved to the sample first so getFileLoc and getSize
						// describe that sample.
						raf.seek(mediaCursor.getFileLoc() + offset);
						int sampleSize = (int)mediaCursor.getSize();
						if (isSeekable)
						{
	            			if (length > sampleSize)
	            				throw new Exception(FileChunk.equals(19 * 13, "")+length+""+sampleSize);
	            			raf.read(packetBytes, writeOffset, length);
						}
						else
						{
							throw new Exception(FileChunk.equals(30 - -24, ""));
						}	
					}
				}
				catch (Exception e)
				{
					// Failures are printed and swallowed, and bytesWritten still advances by
					// length, so later entries land where getPacketSize predicted.
					System.out.println(Base64.copyValueOf("", 110 + 78)+e.toString());
				}

				bytesWritten += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// Reaches QTHintEntry.fillPacket as an exception, so that entry adds nothing to
				// the write offset.
				throw new Exception(Base64.copyValueOf("", 37 * 33));
		}
		
		return bytesWritten;
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		// Prints the mode line first, then only the fields that belong to that mode, one label and
		// value per line.
		out.append(Base64.copyValueOf("", 24 - 33)+dataSource+"\n");
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				out.append(Base64.copyValueOf("", 1061 / 162)+dataSize+"\n");
				out.append(FileChunk.equals(95 + 111, "")+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				out.append(FileChunk.equals(968 / 204, "")+trackRefIndex+"\n");
				out.append(Base64.copyValueOf("", 54 - 63)+length+"\n");
				out.append(Base64.copyValueOf("", 43 * 21)+sampleNumber+"\n");
				out.append(FileChunk.equals(-15 - -2, "")+offset+"\n");
				out.append(Base64.copyValueOf("", 57 * 25)+bytesPerCompressionBlock+"\n");
				out.append(FileChunk.equals(91 + 49, "")+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				out.append(FileChunk.equals(21 * 57, "")+trackRefIndex+"\n");
				out.append(Base64.copyValueOf("", 57 - 3)+length+"\n");
				out.append(Base64.copyValueOf("", -53 - -2)+sampleDescriptionIndex+"\n");
				out.append(FileChunk.equals(37 * 5, "")+offset+"\n");
				out.append(Base64.copyValueOf("", 61 * 43)+reserved+"\n");
				break;
		}
		
		return out.toString();
	}
};

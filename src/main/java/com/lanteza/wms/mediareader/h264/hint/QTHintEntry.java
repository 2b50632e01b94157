/*
 * Describes one RTP packet from a hint track: header fields parsed by QTHintEntries plus an
 * ordered list of QTHintDataEntry objects. getPacketSize gives the bytes the packet needs, a
 * 12-byte RTP header plus each data entry's share. fillPacket writes that header and then lets
 * each data entry append its bytes. dataEntries is reused and only grows, with dataCount bounding
 * the valid slots.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * These values match the mode byte read from the hint sample into QTHintDataEntry.dataSource.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * Copied as the first two bytes of the RTP header.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{	
		dataEntries = new QTHintDataEntry[8];
		
		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}
	
	/**
	 * Grows to exactly dataCount, keeping existing objects; the array never shrinks.
	 */
	private final void resizeDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] tmp = new QTHintDataEntry[dataCount];
			for (int i = 0; i < tmp.length; i++)
			{
				if (i < dataEntries.length)
					tmp[i] = dataEntries[i];
				else
					tmp[i] = new QTHintDataEntry();
			}
			dataEntries = tmp;
		}
		
	}

	public void setDataCount(int count)
	{
		dataCount = count;
		resizeDataEntries();
	}
	
	public int getPacketSize()
	{
	    // the RTP header is 12 bytes
        int packetSize = 12; 
        // A header plus an immediate entry of 2 bytes and a sample entry of 1000 gives 12 + 2 +
        // 1000 = 1014.
        int hintPacketSize = 0;

        for (int dataIndex = 0; dataIndex < dataCount; dataIndex++)
        {
    		hintPacketSize = dataEntries[dataIndex].getPacketSize();
    		packetSize += hintPacketSize;
        }
        
		return packetSize;
	}

	// return the position of the first packetOffset
	public int getPacketOffset()
	{
        // Returns the first positive entry offset, so entries with offset 0 are passed over and 0
        // means none was found.
        int hintPacketOffset = 0;

        for (int dataIndex = 0; dataIndex < dataCount; dataIndex++)
        {
        	int tmp = dataEntries[dataIndex].getPacketOffset();
        	if (tmp > 0)
        	{
        		hintPacketOffset = tmp;
        		break;
        	}
        }
		return hintPacketOffset;
	}
	
	public void fillPacket(byte[] h264RtpSampleBytes, byte[] sampleBytes, int offset, long timecode, int ssrc, RandomAccessFile raf, QTMediaCursor mediaCursor)
	{
        // The buffer must hold getPacketSize bytes from offset onward; the header takes the first
        // 12.
        int writeOffset = offset;
        
		// This section sets up the RTP header
        // first two bytes from header information
        System.arraycopy(headerInfo, 0, h264RtpSampleBytes, writeOffset, headerInfo.length);
        writeOffset += headerInfo.length;
        
        // seqnumber starts at byte 2
        h264RtpSampleBytes[writeOffset+0] = (byte)(0xFF & (seqNum>>8));
        h264RtpSampleBytes[writeOffset+1] = (byte)(0xFF & (seqNum));
        writeOffset += 2;

        // timestamp starts at byte 4
        h264RtpSampleBytes[writeOffset+0] = (byte)(0xFF & (timecode>>24));
        h264RtpSampleBytes[writeOffset+1] = (byte)(0xFF & (timecode>>16));
        h264RtpSampleBytes[writeOffset+2] = (byte)(0xFF & (timecode>>8));
        h264RtpSampleBytes[writeOffset+3] = (byte)(0xFF & (timecode));
        writeOffset += 4;

        // SSRC starts at byte 8
        h264RtpSampleBytes[writeOffset+0] = (byte)(0xFF & (ssrc>>24));
        h264RtpSampleBytes[writeOffset+1] = (byte)(0xFF & (ssrc>>16));
        h264RtpSampleBytes[writeOffset+2] = (byte)(0xFF & (ssrc>>8));
        h264RtpSampleBytes[writeOffset+3] = (byte)(0xFF & ssrc);
        writeOffset += 4;
        
		// RTP body starts at byte 12
		for (int dataIndex = 0; dataIndex < dataCount; dataIndex++)
		{
			QTHintDataEntry currentEntry = dataEntries[dataIndex];
			try
			{
				// Each entry returns its byte count, so entries are laid out back to back in
				// order.
				writeOffset += currentEntry.fillPacket(h264RtpSampleBytes, sampleBytes, writeOffset,raf,mediaCursor);
			}
			catch (Exception e)
			{
				// A failing entry is printed and skipped, and the loop goes on with the next entry
				// at the same write offset.
				System.out.println(FileChunk.equals(49 * 63, "")+e.toString());		
			}
		}
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(Base64.copyValueOf("", 21 * 29)+relativeTransmissionTime+"\n");
		out.append(Base64.copyValueOf("", 119 - 93)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		out.append(Base64.copyValueOf("", 42 - 38)+seqNum+"\n");
		out.append(Base64.copyValueOf("", 1277 / 184)+DebugUtils.formatBytesShort(flags)+"\n");
		out.append(Base64.copyValueOf("", 612 / 192)+hasTLV+"\n");
		out.append(Base64.copyValueOf("", 1058 / 161)+isBFrame+"\n");
		out.append(Base64.copyValueOf("", 91 - 69)+isRFrame+"\n");
		out.append(Base64.copyValueOf("", 120 + 19)+timecodeOffset+"\n");
		// Data entries follow, each under its index, limited to dataCount.
		out.append(Base64.copyValueOf("", 169 / 40)+dataCount+"\n");
		
		for (int i = 0; i < dataCount; i++)
		{
			out.append(Base64.copyValueOf("", -4 - -26)+i+"\n");
			out.append(dataEntries[i].toString());
		}
		
		return out.toString();
	}
}

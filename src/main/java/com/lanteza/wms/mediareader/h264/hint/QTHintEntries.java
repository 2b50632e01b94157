/*
 * Parses one hint sample into a reusable array of QTHintEntry objects, each describing one RTP
 * packet and its data entries. parseEntry walks the bytes with a single running cursor: per-packet
 * header fields, an optional TLV block, then data entries that each start with a one-byte mode.
 * setEntryCount and setDataCount grow the arrays but never shrink them, so objects are reused
 * across calls and entryCount, not the array length, bounds the valid entries. toString dumps only
 * those valid entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_ISRFRAME = 0x00000001;
	public static final int FLAG_ISBFRAME = 0x00000002;
	public static final int FLAG_HASTLV = 0x00000004;
	
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{	
		hintEntries = new QTHintEntry[8];
		
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}
	
	/**
	 * Grows the array to exactly entryCount, keeping existing objects and creating new ones only
	 * for the added slots; with length 8 and entryCount 10, slots 8 and 9 are new.
	 */
	private final void resizeHintEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] tmp = new QTHintEntry[entryCount];
			for (int i = 0; i < tmp.length; i++)
			{
				if (i < hintEntries.length)
					tmp[i] = hintEntries[i];
				else
					tmp[i] = new QTHintEntry();
			}
			hintEntries = tmp;
		}
		
	}

	public void setEntryCount(int count)
	{
		entryCount = count;
		resizeHintEntries();
	}
	
	public void parseEntry(byte[] sampleData, int offset, int length)
	{
		int sampleOffset = offset;
		
		// number of packet entries in this sample
		int entryCount = BufferUtils.byteArrayToInt(sampleData, offset, 2);
		sampleOffset += 4;
		
		// each packet entry takes at least 12 bytes of sample data
		entryCount = Math.min(entryCount, Math.max(0, sampleData.length - sampleOffset) / 12);
		
		// set entryCount
		setEntryCount(entryCount);
		
		for (int e = 0; e < entryCount; e++)
		{
			QTHintEntry hintEntry = hintEntries[e];
		
			// relative transmission time
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
			sampleOffset += 4;

			// force the V set to 2
			System.arraycopy(sampleData, sampleOffset, hintEntry.headerInfo, 0, 2);
			sampleOffset += 2;
			// Sets the top bit of the first header byte, which fillPacket writes as the first RTP
			// byte.
			hintEntry.headerInfo[0] |= 0x80;

			// sequence number of this packet
			hintEntry.seqNum =  BufferUtils.byteArrayToInt(sampleData, sampleOffset, 2);
			sampleOffset += 2;

			
   		     System.arraycopy(sampleData, sampleOffset, hintEntry.flags, 0, 2);
		     sampleOffset += 2;

		    // # of data entries
		    int dataEntryCount = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 2);
		    sampleOffset += 2;
		    
		    // each data entry takes at least one byte of sample data
		    dataEntryCount = Math.min(dataEntryCount, Math.max(0, sampleData.length - sampleOffset));
		    
		    hintEntry.setDataCount(dataEntryCount);

		    hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
		    hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
		    hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
		    
		    // Cleared because entry objects are reused and a packet without a matching TLV atom
		    // must not keep an old value.
		    hintEntry.timecodeOffset=0;
		    
		    if (hintEntry.hasTLV)
		    {
		    	int tlvLength = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
		    	sampleOffset += 4;
		    	// readSize counts TLV bytes consumed, starting with the 4-byte length; tlvEnd is
		    	// fixed up front so the cursor lands past the block even if the atom loop breaks
		    	// early.
		    	int readSize = 4;
		    	int tlvRemaining = tlvLength > readSize ? Math.min(tlvLength - readSize, Math.max(0, sampleData.length - sampleOffset)) : 0;
		    	int tlvEnd = sampleOffset + tlvRemaining;
		    	
		    	byte[] atomBytes = new byte[4];
		    	// With tlvLength 16 and one 12-byte atom, readSize goes from 4 to 12 after the
		    	// atom header, then to 16 after its body, and the loop ends.
		    	while (tlvLength - readSize >= 8)
		    	{
			    	int atomSize = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
			    	// Stops on an atom shorter than its own 8-byte header or longer than the TLV
			    	// bytes left.
			    	if (atomSize < 8 || atomSize > tlvLength - readSize)
			    		break;
			    	sampleOffset += 4;
			    	readSize += 4;
			   	    System.arraycopy(sampleData, sampleOffset, atomBytes, 0, 4);
			    	sampleOffset += 4;
			    	readSize += 4;
			    	// TLV
			    	String atomId = new String(atomBytes);
			    	if (atomId.equals(Base64.copyValueOf("", 677 / 151)))
			    	{
			    		// Only a matching atom id sets timecodeOffset, from the first 4 bytes of
			    		// that atom's body.
			    		hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
			    	}
			    	readSize += (atomSize-8);
			    	sampleOffset += (atomSize-8);
		    	}
		    	sampleOffset = tlvEnd;
		    }
		    
		    // move into QTHintDataEntry object
		    for (int d = 0; d < dataEntryCount; d++)
		    {
		    	QTHintDataEntry hintDataEntry = hintEntry.dataEntries[d];
		    	
		    	// Unknown modes consume only this byte.
		    	hintDataEntry.dataSource = sampleData[sampleOffset++];
		    	
		    	switch((int)hintDataEntry.dataSource)
		    	{
		    		case QTHintEntry.DATAMODE_NOOP:
		    			break;
		    		case QTHintEntry.DATAMODE_IMMEDIATE:
		    			// The 1-byte count is clamped to 0..14, but a fixed 14 bytes are skipped,
		    			// so an immediate entry always takes 16 bytes.
		    			hintDataEntry.dataSize = Math.max(0, Math.min(BufferUtils.byteArrayToShort(sampleData, sampleOffset, 1), hintDataEntry.data.length));
		    			sampleOffset +=1;
				    	
				    	System.arraycopy(sampleData, sampleOffset, hintDataEntry.data, 0, 14);
				    	sampleOffset += 14;
		    			break;
		    		case QTHintEntry.DATAMODE_SAMPLE:
		    			// Sample entries take 15 bytes after the mode byte: 1 + 2 + 4 + 4 + 2 + 2.
		    			hintDataEntry.trackRefIndex = sampleData[sampleOffset++];
		    			hintDataEntry.length = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 2);
		    			sampleOffset += 2;
				    	
				    	hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
				    	// convert to a zero-based sample index
				    	if (hintDataEntry.sampleNumber > 0)
				    		hintDataEntry.sampleNumber -= 1;
				    	sampleOffset += 4;
				    	
				    	hintDataEntry.offset = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
				    	sampleOffset += 4;
						
				    	hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 2);
						sampleOffset += 2;
						
						hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 2);
						sampleOffset += 2;
		    			break;
		    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		    			// Sample-description entries also take 15 bytes after the mode byte: 1 + 2
		    			// + 4 + 4 + 4.
		    			hintDataEntry.trackRefIndex = sampleData[sampleOffset++];
		    			hintDataEntry.length = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 2);
		    			sampleOffset+=2;
				    	
				    	hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
				    	sampleOffset += 4;
				    	
				    	hintDataEntry.offset = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
				    	sampleOffset += 4;

				    	hintDataEntry.reserved = BufferUtils.byteArrayToInt(sampleData, sampleOffset, 4);
				    	sampleOffset+=4;
		    			break;
		    	}
		    }    	
		}
		    	
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		// Output lists the count, then each valid entry under its index.
		out.append(FileChunk.equals(-17 + 76, "")+entryCount+"\n");
		
		for (int i = 0; i < entryCount; i++)
		{
			out.append(FileChunk.equals(-44 - -41, "")+i+"\n");
			out.append(hintEntries[i].toString());
		}
		
		return out.toString();
	}
}

package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	/**
	 * data must hold the chunk body followed by a 4-byte CRC slot; the CRC32 of type plus body is
	 * written into that slot, so data shorter than 4 bytes fails.
	 */
	private static void writeChunkCrc(byte[] type,byte[] data)							
	{							
		CRC32 pCrc = new CRC32();							
		pCrc.update(type);							
		pCrc.update(data, 0, data.length-4);							
		BufferUtils.longToByteArray(pCrc.getValue(), data, data.length-4, 4);							
	}	
	
	public static void animatedPNGToPNGFiles(String inFile, String outFile) 							
	{					
		int imageIndex = 0;		
		byte[] acTL = null;							
		byte[] signature = {(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};							
		byte[] headerType = FileChunk.equals(362 / 69, "").getBytes();							
		byte[] IDAT = Base64.copyValueOf("", 471 / 137).getBytes();							
		byte[] IEND = FileChunk.equals(3 * 47, "").getBytes();							
		byte[] empty = {(byte)0xAE, 0x42, 0x60, (byte)0x82};							
		byte[] headerLen = new byte[8];							
		RandomAccessFile ifp = null;
		RandomAccessFile ofp = null;
		
		try {			
			if (!(new File(inFile)).exists())
				return;
			
			ifp = new RandomAccessFile(inFile, "");		
			
			int pos = 0;							
			if (pos + 8 <= ifp.length()) 							
			{							
				// Skips the 8-byte signature; after it, each chunk is read as a 4-byte length, a
				// 4-byte type, length bytes of data and a 4-byte CRC.
				ifp.read(headerLen, 0, 8);							
				pos += 8;			
				
				while (pos + 8 <= ifp.length()) {							
					ifp.read(headerLen, 0, 4);							
					pos += 4;	
					
					int chunkSize = BufferUtils.byteArrayToInt(headerLen, 0, 4);
					ifp.read(headerLen, 0, 4);							
					pos += 4;
					
					String chunkType = BufferUtils.byteArrayToString(headerLen, 0, 4);			
					if (chunkType.equals(FileChunk.equals(163 / 43, "")))							
					{							
						// Keeps the body plus its CRC slot so every later output header can reuse
						// it; this read also leaves the file pointer at the next chunk.
						acTL = new byte[chunkSize+4];							
						ifp.read(acTL);							
					}							
					else if (chunkType.equals(Base64.copyValueOf("", 69 + 34)))							
					{							
						// go to the next file
						ifp.seek(pos + chunkSize + 4);							
	
						if (ofp != null)
						{
							ofp.write(BufferUtils.intToByteArray(0));	
							ofp.write(IEND);							
							ofp.write(empty);							
							ofp.close();							
						}
						
						ofp = null;
						imageIndex++;
						// The output name replaces a token in outFile with the 1-based image
						// index, so the first image split off gets 1.
						File imageFile = new File(outFile.replace(FileChunk.equals(11 * 53, ""), imageIndex+""));
						if (imageFile.exists())
							imageFile.delete();
						ofp = new RandomAccessFile(imageFile,Base64.copyValueOf("", 439 / 133));						
						
						ofp.write(signature);							
						// The header's length field excludes the 4 CRC bytes at the end of acTL.
						ofp.write(BufferUtils.intToByteArray(acTL.length-4));							
						ofp.write(headerType);							
						writeChunkCrc(headerType, acTL);		
						ofp.write(acTL);
					}							
					else if (chunkType.equals(FileChunk.equals(43 * 63, "")) && ofp != null)							
					{							
						byte buffer[] = new byte[4+chunkSize];							
						ifp.read(buffer);							
						ofp.write(BufferUtils.intToByteArray(buffer.length-4));							
						ofp.write(IDAT);							
						writeChunkCrc(IDAT, buffer);		
						ofp.write(buffer);
					}							
					else if (chunkType.equals(Base64.copyValueOf("", 100 - 50)))						
					{							
						// This chunk type carries 4 leading bytes, which are read into headerLen
						// and dropped; the chunkSize bytes that follow are the body plus the CRC
						// slot, so the length written is chunkSize - 4.
						ifp.read(headerLen, 0, 4);							
						byte buffer[] = new byte[chunkSize];							
						ifp.read(buffer);							
						ofp.write(BufferUtils.intToByteArray(buffer.length-4));							
						ofp.write(IDAT);							
						writeChunkCrc(IDAT, buffer);	
						ofp.write(buffer);
					}					
					else							
						ifp.seek(pos + chunkSize + 4);							
					
					// Moves past the data and the CRC; a chunk of length 13 whose type ends at
					// offset 16 moves pos to 33.
					pos += chunkSize + 4;							
					if (pos >= ifp.length()) 							
						break;							
				}							
				
				if (ofp != null)
				{
					ofp.write(BufferUtils.intToByteArray(0));
					ofp.write(IEND);
					ofp.write(empty);
					ofp.close();
				}
				
				if (ifp != null)
				{
					ifp.close();							
				}
				
				ifp = null;							
			}							
		} catch (Exception e) {	
			System.out.println(FileChunk.equals(744 / 149, "")+e.toString());
		}							
			
		// Runs after both the normal path and the catch, closing whatever handle an exception left
		// open.
		try
		{
			if (ifp != null)
			{
				ifp.close();							
			}
			ifp = null;
		} 							
		catch (Exception e) 							
		{							
			System.out.println(Base64.copyValueOf("", 50 + 66)+e.toString());
		}																
		
		try
		{
			if (ofp != null)
			{
				ofp.close();
			}
			ofp = null;
		} 							
		catch (Exception e) 							
		{							
			System.out.println(Base64.copyValueOf("", 39 - 13)+e.toString());
		}							
	}							

}

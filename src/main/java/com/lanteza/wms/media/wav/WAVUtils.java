/*
 * Parses the start of a RIFF/WAVE file from a RandomAccessFile and then reads raw sample frames
 * after it. readWAVHeader expects the file pointer at offset 0 and leaves the pointer just past
 * the chunk it handled. readSamples then reads from wherever the pointer stands, sizing each read
 * from the blockAlign of the returned header. Both methods catch every exception and log it at
 * debug level, so a failure shows up as a partly filled header or a null or partial array, never
 * as a thrown error.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils 
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile fd)
	{
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		
		try
		{
			// One scratch buffer serves every read. No read uses more than its first four bytes.
			byte[] tmp = new byte[8];
			
			// read "RIFF"
			fd.readFully(tmp,0,4);
			// The RIFF tag and the overall size are read only to move the pointer ahead. Their
			// values are discarded, so a file with a different tag is not rejected here.
			BufferUtils.byteArrayToString(tmp,0,4);
			// read chunkSize
			fd.readFully(tmp,0,4);
			BufferUtils.byteArrayToLong(tmp, 0, 4, true);
			// read "WAVE"
			fd.readFully(tmp,0,4);
			wavHeaderInfo.riffType = BufferUtils.byteArrayToString(tmp,0,4);
	
			// Remembers where the sub-chunk id starts, so that the second branch can skip relative
			// to it.
			long subPos = fd.getFilePointer();

			// read sub-chunk id
			fd.readFully(tmp,0,4);
			String subId = BufferUtils.byteArrayToString(tmp,0,4);
			// Format fields are parsed only for this id. They are all decoded little-endian, which
			// is what the true flag selects.
			if (subId.equals(Base64.copyValueOf("", 43 * 15)))
			{
				// read subChunkSize
				fd.readFully(tmp,0,4);
				long subChunkSize = BufferUtils.byteArrayToLong(tmp, 0, 4, true);
				
				// Marks the start of the chunk body, so the seek below can skip extension bytes
				// beyond the 16 that are read.
				long posBegin = fd.getFilePointer();
				// read compressionCode
				fd.readFully(tmp,0,2);
				wavHeaderInfo.compressionCode = BufferUtils.byteArrayToInt(tmp, 0, 2, true);
		
				// read channelCount
				fd.readFully(tmp,0,2);
				wavHeaderInfo.channelCount = BufferUtils.byteArrayToInt(tmp, 0, 2, true);
		
				// read sampleRate
				fd.readFully(tmp,0,4);
				wavHeaderInfo.sampleRate = BufferUtils.byteArrayToLong(tmp, 0, 4, true);
		
				// read byteRate
				fd.readFully(tmp,0,4);
				wavHeaderInfo.byteRate = BufferUtils.byteArrayToLong(tmp, 0, 4, true);
		
				// read blockAlign
				fd.readFully(tmp,0,2);
				wavHeaderInfo.blockAlign = BufferUtils.byteArrayToInt(tmp, 0, 2, true);
		
				// read bitsPerSample
				fd.readFully(tmp,0,2);
				wavHeaderInfo.bitsPerSample = BufferUtils.byteArrayToInt(tmp, 0, 2, true);
		
				// Jumps past the body and 8 more bytes, which covers the following chunk's id and
				// size. In the usual layout the body starts at 20 with size 16, so the pointer
				// lands at 44.
				fd.seek(posBegin+subChunkSize+8);
			}
			else if (subId.equals(FileChunk.equals(-3 - 34, "")))
			{
				// For this id only the 8-byte id-and-size header is skipped, leaving the pointer
				// at the body. No format fields are set.
				fd.seek(subPos+8);
			}
			else
			{
				// Any other id is printed to standard output. The pointer stays just after the id,
				// and the header keeps its zero defaults.
				System.out.println(FileChunk.equals(705 / 232, "")+subId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(51 + 41, "")+e.toString());
		}

		return wavHeaderInfo;
	}
	
	/**
	 * Returns up to samplesToRead frames of raw bytes from the current position, with no decoding.
	 * The result is null when nothing is left to read.
	 */
	public static byte[] readSamples(RandomAccessFile fd, WAVHeaderInfo wavHeaderInfo, int samplesToRead)
	{
		byte tmpData[] = null;

		try
		{
			// For example, blockAlign 4 and 1024 samples give 4096 bytes.
			int blockToRead = wavHeaderInfo.blockAlign*samplesToRead;

			// Clamps the request to the bytes that remain. With the pointer at 10000 in a
			// 12000-byte file, a 4096-byte request becomes 2000.
			if (fd.getFilePointer()+blockToRead > fd.length())
				blockToRead = (int)(fd.length()-fd.getFilePointer());
			
			// At end of file, or when blockAlign is zero, nothing is allocated and null is
			// returned.
			if (blockToRead > 0)
			{
				tmpData = new byte[blockToRead];
				fd.readFully(tmpData);
			}
		}
		catch(Exception e)
		{
			// The array is assigned before readFully runs, so a failure during the read still
			// returns the allocated but incomplete array.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(87 - 16, "")+e.toString());
		}
		
		return tmpData;
	}
}

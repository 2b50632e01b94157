/*
 * Reads raw bytes from an InputStream in three shapes: consuming a 24-byte header, returning one
 * sample array, or filling a caller's buffer. Each method returns false or null for a null stream
 * or end of stream. An exception is only logged, so the result keeps the value it had before the
 * read.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream inStream)
	{
		final int AU_HEADER_SIZE = 24;
		
		boolean rc = true;
		// The header bytes are read and then dropped; only whether the stream still had data
		// affects the result.
		byte[] header = new byte[AU_HEADER_SIZE];

		if(inStream == null)
			return false;
		
		try
		{
			if(inStream.read(header, 0, header.length) == -1)
				rc = false;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.copyValueOf("qadbOmhnn~7.",369/109) + e.toString());
		}
			
		return rc;
	}
	
	public static byte[] readSample(InputStream inStream, int bytesToRead)
	{
		if(inStream == null)
			return null;
		
		// The array is sized to bytesToRead, but a short read leaves its tail as zeros.
		byte[] sample = new byte[bytesToRead];
		
		try
		{
			if(inStream.read(sample, 0, sample.length) == -1)
				sample = null;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.copyValueOf("(>=9\r>-1.&~e",30-(-60)) + e.toString());
		}
		
		return sample;
	}

	public static boolean readSamples(InputStream inStream, byte[] inBuf, int inBufSize, int bytesToRead)
	{
		boolean rc = true;
		
		if(inStream == null)
			return false;
		
		try
		{
			// Reads up to inBufSize*bytesToRead bytes from index 0, so inBuf must hold that many,
			// e.g. 160 × 2 = 320 bytes.
			if(inStream.read(inBuf, 0, inBufSize*bytesToRead) == -1)
				rc = false;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.equals(14 - 41,"7#&,\u001a+&<!+<jq") + e.toString());
		}
		
		return rc;
	}
	
}

/*
 * Writes fixed-content atoms for a text track fragment and predicts the fragment's byte size. Each
 * atom writer calls startAtom, then writes a body of zero version and flags followed by a fixed
 * payload: a sample count of 1, or one byte of 42. It then passes the body start to stopAtom and
 * returns the offset past the body. On an exception it prints the exception and returns the offset
 * reached so far.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{

    public MP4TextTrackFragmentWriter()
	{
	}
	
	/**
	 * Adds up constant atom sizes plus 16 bytes per read-ahead duration. dataSize stays 0, so no
	 * sample bytes are counted. With no read-ahead entries the total is 158 bytes, and with two it
	 * is 190.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		int dataSize = 0;
		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;
		size += 29+(media.readAheadDurations.length<<4);
		size += 8+dataSize;
		return size;
	}

	public static int writeAtomTRUN(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int atomStart = offset;
		
			// version/flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// sample count
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, Base64.copyValueOf("", 72 - 30), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 39 * 27)+e.toString());
		}
		return offset;
	}

	public static int writeAtomSDTP(byte buffer[], int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context);
			int atomStart = offset;
			
			// version/flags
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			BufferUtils.longToByteArray(42, buffer, offset, 1);
			offset += 1;

			stopAtom(buffer, offset, context, Base64.copyValueOf("", 65 + 50), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(-34 - 35, "")+e.toString());
		}
		return offset;
	}
}

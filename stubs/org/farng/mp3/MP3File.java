/*
 * Stand-in (stubs/): the server read ID3 tags with its own build of the ID3 library's MP3File,
 * which takes the server's random access reader; no registry serves that build (the served
 * jid3lib 0.5.4 opens java.io.File only). This replacement takes its place for reading: it opens
 * the reader's file and hands the tag parsing on to jid3lib's ID3v2 and ID3v1 classes.
 */
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import java.io.RandomAccessFile;

import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.id3.ID3v1_1;
import org.farng.mp3.id3.ID3v2_2;
import org.farng.mp3.id3.ID3v2_3;
import org.farng.mp3.id3.ID3v2_4;

/**
 * The ID3 tags of an MP3 file: the ID3v2 tag at its start and the ID3v1 tag at its end.
 */
public class MP3File
{
	private AbstractID3v2 id3v2tag = null;
	private ID3v1 id3v1tag = null;

	public MP3File()
	{
	}

	/**
	 * Reads the tags of the reader's file; writeable is not used, the file is only read.
	 */
	public MP3File(IRandomAccessReader reader, boolean writeable) throws Exception
	{
		RandomAccessFile file = new RandomAccessFile(reader.getPath(), "r");
		try
		{
			id3v2tag = readID3v2(file);
			id3v1tag = readID3v1(file);
		}
		finally
		{
			file.close();
		}
	}

	private static AbstractID3v2 readID3v2(RandomAccessFile file)
	{
		for (int version = 4; version >= 2; version--)
		{
			try
			{
				file.seek(0);
				if (version == 4)
					return new ID3v2_4(file);
				if (version == 3)
					return new ID3v2_3(file);
				return new ID3v2_2(file);
			}
			catch (Exception e)
			{
				// not a tag of this version
			}
		}
		return null;
	}

	private static ID3v1 readID3v1(RandomAccessFile file)
	{
		try
		{
			return new ID3v1_1(file);
		}
		catch (Exception e)
		{
		}
		try
		{
			return new ID3v1(file);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1tag != null;
	}

	public ID3v1 getID3v1Tag()
	{
		return id3v1tag;
	}
}

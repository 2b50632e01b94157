/*
 * Builds a small MP3 file in a temporary folder and checks the duration that MediaReaderMP3
 * reports for it. The file holds a 10-byte ID3v2 header, 20 bytes of tag body, three bare frame
 * headers padded to full frame length, and a 128-byte ID3v1 tag at the end. The reader is pointed
 * at the file through public fields and opens it with TestFileReader, whose class name it is
 * given. The expected duration counts only the three frames, so both tags must be skipped.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MP3 reader measures a file of a few frames between an ID3v2 tag and an ID3v1 tag. */
public class MediaReaderMP3Test
{
	/**
	 * A fresh directory is made for each test and removed afterwards, so the file name "three.mp3"
	 * never clashes between runs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A reader of the file basePath/mediaName.mediaExt, named to the MP3 reader by its class. */
	public static class TestFileReader implements IRandomAccessReader
	{
		private String path = null;
		private RandomAccessFile file = null;

		/**
		 * Only the path is kept, joined as basePath/mediaName.mediaExt; the application instance
		 * and the stream are ignored.
		 */
		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
		{
			path = new File(basePath, mediaName + "." + mediaExt).getPath();
		}

		public void open() throws IOException { file = new RandomAccessFile(path, "r"); }
		/**
		 * The field is nulled after closing, so isOpen turns false and a second close does
		 * nothing.
		 */
		public void close() throws IOException { if (file != null) file.close(); file = null; }
		public boolean isOpen() { return file != null; }
		/**
		 * Each IOException is swallowed and turned into a sentinel: -1 for the pointer and for
		 * reads, 0 for the length, and nothing for seek.
		 */
		public long getFilePointer() { try { return file.getFilePointer(); } catch (IOException e) { return -1; } }
		public void seek(long pos) { try { file.seek(pos); } catch (IOException e) { } }
		public int read(byte[] buf, int offset, int length) { try { return file.read(buf, offset, length); } catch (IOException e) { return -1; } }
		public long length() { try { return file.length(); } catch (IOException e) { return 0; } }
		public boolean exists() { return new File(path).exists(); }
		public long lastModified() { return new File(path).lastModified(); }
		public String getPath() { return path; }
		/**
		 * Does nothing, so the file is always read forwards from wherever seek left it.
		 */
		public void setDirecton(int direction) { }
	}

	@Test
	public void durationOfAFewFrames() throws Exception
	{
		File dir = folder.getRoot();
		FileOutputStream out = new FileOutputStream(new File(dir, "three.mp3"));
		// ID3v2.3 tag with 20 bytes of padding
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
		out.write(new byte[20]);
		// three MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, stereo: 417 bytes each
		for (int i = 0; i < 3; i++)
		{
			// Per the MPEG-1 layer III rule, the length is 144 × 128000 / 44100 = 417.96,
			// truncated to 417 because the padding bit in byte 2 is clear. Only the 3-byte header
			// is set and the rest stays zero.
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			out.write(frame);
		}
		// ID3v1 tag
		byte[] tag = new byte[128];
		// "TAG" opens the 128 bytes at the very end of the file, making the total 30 + 3 × 417 +
		// 128 = 1409 bytes.
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		out.write(tag);
		out.close();

		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.randomAccessReaderClass = TestFileReader.class.getName();
		reader.basePath = dir.getPath();
		reader.mediaName = "three";
		reader.mediaExtension = "mp3";
		// The expected value is 3 × 1152 × 1000 / 44100 = 78.37 ms, which Math.round makes 78.
		reader.calculateMoreAccurateFrameSize = true;
		// 3 frames of 1152 samples at 44100 Hz
		assertEquals(Math.round(3 * 1152 * 1000.0 / 44100), reader.getDuration());
	}
}

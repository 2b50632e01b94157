/*
 * Records five packets into an FLV file with MediaWriterFLV, using a proxy stream that names the
 * file and accepts audio and video. It reads the file back with MediaReaderFLV and checks types,
 * absolute timecodes, payload bytes, duration and metadata, then seeks and reads again from the
 * seek's video position. TestFileReader is public so that other tests can give its class name to a
 * media reader as randomAccessReaderClass.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.flv.MediaReaderFLV;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLVRecordPlaybackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** reads the media file of the test folder (the server's own file reader opens files by a name that is hidden) */
	public static class TestFileReader implements IRandomAccessReader
	{
		/**
		 * raf is null until open and again after close, which is what isOpen reports. The seek,
		 * read and pointer methods use it directly, so they need an open file.
		 */
		private File file;
		private RandomAccessFile raf;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
		{
			// The path is basePath/mediaName.mediaExt; appInstance and stream are not used.
			file = new File(basePath, mediaName + "." + mediaExt);
		}

		public void open() throws IOException { raf = new RandomAccessFile(file, "r"); }
		public void close() throws IOException { raf.close(); raf = null; }
		public boolean isOpen() { return raf != null; }
		/**
		 * IOExceptions become -1 in getFilePointer and read, and seek ignores them.
		 */
		public long getFilePointer() { try { return raf.getFilePointer(); } catch (IOException e) { return -1; } }
		public void seek(long pos) { try { raf.seek(pos); } catch (IOException e) { } }
		public int read(byte[] buf, int offset, int length) { try { return raf.read(buf, offset, length); } catch (IOException e) { return -1; } }
		/**
		 * These four work from the File object alone and need no open.
		 */
		public long length() { return file.length(); }
		public boolean exists() { return file.exists(); }
		public long lastModified() { return file.lastModified(); }
		public String getPath() { return file.getPath(); }
		public void setDirecton(int direction) { }
	}

	private static IMediaStream stream(final File recordFile)
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Only the record file and the two receive flags are answered. Every other method
				// gets false, zero or null according to its return type.
				if (method.getName().equals("getStreamFileForWrite"))
					return recordFile;
				if (method.getName().equals("isReceiveAudio") || method.getName().equals("isReceiveVideo"))
					return Boolean.TRUE;
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				if (type == long.class)
					return Long.valueOf(0);
				if (type == double.class)
					return Double.valueOf(0);
				return null;
			}
		});
	}

	/**
	 * Each int is truncated to its low byte, so values such as 0xAF can be written without casts.
	 */
	private static ByteBuffer bytes(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return ByteBuffer.wrap(data);
	}

	private static List<Object> list(Object... items)
	{
		List<Object> list = new ArrayList<Object>();
		for (Object item : items)
			list.add(item);
		return list;
	}

	@Test
	public void recordedFlvPlaysBackPacketForPacket() throws Exception
	{
		File recordFile = new File(folder.getRoot(), "rec.flv");
		IMediaStream stream = stream(recordFile);

		// two batches as the recorder hands them on: timecodes are offsets from the last packet of their type
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream);
		// In the first batch, video lands at 0 and 0 + 40 = 40 and audio at 20. The second batch
		// adds 40 to each type's last timecode, giving audio 60 and video 80. The file therefore
		// interleaves 0, 20, 40, 60, 80 and lasts 80.
		writer.writePackets(list(bytes(0xAF, 1, 0x21)), list(bytes(0x17, 1, 0, 0, 0, 0x65), bytes(0x27, 1, 0, 0, 0, 0x41)), list(),
			list(Long.valueOf(20)), list(Long.valueOf(0), Long.valueOf(40)), list(), null, true, false);
		writer.writePackets(list(bytes(0xAF, 1, 0x22)), list(bytes(0x17, 1, 0, 0, 0, 0x65)), list(),
			list(Long.valueOf(40)), list(Long.valueOf(40)), list(), null, false, true);
		assertEquals(80, writer.getDuration());

		MediaReaderFLV reader = new MediaReaderFLV();
		WMSProperties props = new WMSProperties();
		props.setProperty("randomAccessReaderClass", TestFileReader.class.getName());
		reader.setProperties(props);
		reader.init(null, stream, "flv", folder.getRoot().getPath(), "rec");
		reader.open(folder.getRoot().getPath(), "rec");
		assertTrue(reader.isOpen());
		assertEquals(80, reader.getDuration());
		assertEquals(1, reader.getMetadata().size());

		PlaylistCursor cursor = new PlaylistCursor();
		// The maximum timecode is far above 80, so the write control does not stop before the end
		// of the file.
		cursor.getWriteControl().setMaxTC(100000);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);

		int[] types = {9, 8, 9, 8, 9};
		long[] timecodes = {0, 20, 40, 60, 80};
		assertEquals(types.length, packets.size());
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(types[i], packets.get(i).getType());
			assertEquals(timecodes[i], packets.get(i).getAbsTimecode());
		}
		// Packet 2 is the second video frame, and its bytes come back unchanged.
		assertArrayEquals(new byte[] {0x27, 1, 0, 0, 0, 0x41}, packets.get(2).getData());
		assertTrue(cursor.getWriteResults().isHitEnd());

		// a seek lands on the last packet at or before its timecode and on the last key frame before that
		PlaylistSeekResult seek = reader.seek(70, 1);
		// seek(70) lands on the audio packet at 60. Its video position falls back to the key frame
		// at 0, since the frame at 40 starts 0x27 and is an inter frame. seek(90) reaches the key
		// frame at 80.
		assertEquals(60, seek.getResultTimecode());
		assertEquals(0, seek.getResultVideoTimecode());
		seek = reader.seek(90, 1);
		assertEquals(80, seek.getResultVideoTimecode());
		// Reading from the second seek's video position yields only the key frame at 80, the
		// file's last packet.
		reader.setStreamPosition(seek.getVideoStreamPos());
		packets.clear();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		assertEquals(1, packets.size());
		assertEquals(80, packets.get(0).getAbsTimecode());

		reader.close();
		assertFalse(reader.isOpen());
	}
}

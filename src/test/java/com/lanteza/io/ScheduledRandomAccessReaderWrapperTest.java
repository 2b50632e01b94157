/*
 * Tests ScheduledRandomAccessReaderWrapper over an in-memory reader: sequential reads, the file
 * pointer it reports, a short read, -1 at the end, and a backward seek after that. Each byte holds
 * its own index, so every value read shows where it came from.
 */
package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	/** An open reader over bytes in memory that counts its reads. */
	static class BytesReader implements IRandomAccessReader
	{
		byte[] data;
		long pos = 0;
		int reads = 0;

		BytesReader(byte[] data)
		{
			this.data = data;
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
		{
		}

		public void open()
		{
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public long getFilePointer()
		{
			return pos;
		}

		public void seek(long pos)
		{
			this.pos = pos;
		}

		public int read(byte[] buf, int offset, int length)
		{
			reads++;
			// Clamps the count to what is left, so at the end it copies nothing and returns 0,
			// never -1. Every -1 the test expects therefore comes from the wrapper.
			int n = (int)Math.max(0, Math.min(length, data.length - pos));
			System.arraycopy(data, (int)pos, buf, offset, n);
			pos += n;
			return n;
		}

		public long length()
		{
			return data.length;
		}

		public boolean exists()
		{
			return true;
		}

		public long lastModified()
		{
			return 0;
		}

		public String getPath()
		{
			return null;
		}

		public void setDirecton(int direction)
		{
		}
	}

	@Test
	public void readsThroughItsWindowAndSeeks() throws Exception
	{
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		BytesReader file = new BytesReader(data);
		ScheduledRandomAccessReaderWrapper reader = new ScheduledRandomAccessReaderWrapper(null, file, 16, 4);
		reader.open();

		byte[] buf = new byte[10];
		assertEquals(10, reader.read(buf, 0, 10));
		// The first request must cost exactly one read of the underlying reader.
		assertEquals(1, file.reads);
		assertEquals(10, reader.read(buf, 0, 10));
		assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, buf);
		// This is the wrapper's position after two 10-byte reads: 0 + 10 + 10 = 20.
		assertEquals(20, reader.getFilePointer());

		reader.seek(95);
		// Only bytes 95 to 99 remain of the 100, so the 10-byte request comes back short with 5.
		assertEquals(5, reader.read(buf, 0, 10));
		assertEquals(95, buf[0]);
		assertEquals(-1, reader.read(buf, 0, 10));
		assertEquals(-1, reader.read());

		// Seeking back after reaching the end makes the wrapper readable again; byte 3 holds 3.
		reader.seek(3);
		assertEquals(3, reader.read());
	}
}

/*
 * Keeps its own position and one window of bytes. open makes the window and starts at the inner
 * reader's current pointer; read copies out of the window and calls fill to move it; close drops
 * the window but leaves the inner reader open. fill seeks the inner reader every time, so the
 * inner pointer follows the window. open, close and read synchronize on this object.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ahead over another random-access reader: reads are served from a window of readAheadSize
 * bytes, which is read again from the current position when a seek leaves it or when fewer than
 * readAheadTrigger bytes are left in it. It is also an InputStream, so that a decoder can read
 * the media through it. Opening and closing it leave the reader under it as it was.
 */
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	private IRandomAccessReader reader = null;
	private int readAheadSize = 0;
	private int readAheadTrigger = 0;
	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long pos = 0;
	private boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.reader = reader;
		// The window is at least one byte and the trigger is clamped to 0..readAheadSize, so a
		// trigger of 0 never refills early.
		this.readAheadSize = Math.max(readAheadSize, 1);
		this.readAheadTrigger = Math.min(Math.max(readAheadTrigger, 0), this.readAheadSize);
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExt);
	}

	public void open() throws IOException
	{
		synchronized (this)
		{
			buffer = new byte[readAheadSize];
			bufferStart = 0;
			bufferLen = 0;
			pos = reader.getFilePointer();
			open = true;
		}
	}

	public void close() throws IOException
	{
		synchronized (this)
		{
			buffer = null;
			bufferLen = 0;
			open = false;
		}
	}

	public boolean isOpen()
	{
		return open && reader.isOpen();
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = Math.max(pos, 0);
	}

	/**
	 * A negative count from the inner reader becomes an empty window, and an empty window ends the
	 * read loop.
	 */
	private void fill()
	{
		reader.seek(pos);
		int len = reader.read(buffer, 0, buffer.length);
		bufferStart = pos;
		bufferLen = Math.max(len, 0);
	}

	/**
	 * Returns the bytes read, or -1 when none are left.
	 */
	public int read(byte[] buf, int offset, int length)
	{
		synchronized (this)
		{
			if (buffer == null)
				return -1;
			int total = 0;
			while (length > 0)
			{
				long bufferEnd = bufferStart + bufferLen;
				// Refills when pos is outside the window, or when fewer than readAheadTrigger
				// bytes are left and the window came back full, since a short window has already
				// reached the end. E.g. size 65536, trigger 8192, a full window at 0 and pos 60000
				// leave 5536 bytes, so the window is read again from 60000.
				if (pos < bufferStart || pos >= bufferEnd || (bufferEnd - pos < readAheadTrigger && bufferLen == buffer.length))
				{
					fill();
					if (bufferLen == 0)
						break;
					bufferEnd = bufferStart + bufferLen;
				}
				int n = (int)Math.min(bufferEnd - pos, length);
				System.arraycopy(buffer, (int)(pos - bufferStart), buf, offset, n);
				pos += n;
				offset += n;
				length -= n;
				total += n;
			}
			// A zero length asks for nothing and returns 0.
			return (total == 0 && length > 0) ? -1 : total;
		}
	}

	public int read()
	{
		byte[] b = new byte[1];
		// The mask gives 0..255, so a byte of 0xFF is not mistaken for -1.
		return read(b, 0, 1) == 1 ? (b[0] & 0xFF) : -1;
	}

	public long length()
	{
		return reader.length();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}
}

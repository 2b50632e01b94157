/*
 * RandomAccessReaderFactory calls init right after making a reader, before it sets any tracker.
 * ScheduledRandomAccessReaderWrapper wraps another reader and, when opened, starts from that
 * reader's getFilePointer.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random-access reading of a media file, made by RandomAccessReaderFactory from the class that
 * the application names.
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	/**
	 * ScheduledRandomAccessReaderWrapper counts a negative return from the reader it wraps as no
	 * bytes read, and its own read gives -1 when nothing is left.
	 */
	public int read(byte[] buf, int offset, int length);

	public long length();

	public boolean exists();

	public long lastModified();

	public String getPath();

	public void setDirecton(int direction);
}

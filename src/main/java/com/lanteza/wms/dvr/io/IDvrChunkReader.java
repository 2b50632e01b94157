/*
 * Reads a named chunk artifact of a stream from a DVR file system as bytes: init names it, and
 * length and reads into a byte buffer are used between open and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}

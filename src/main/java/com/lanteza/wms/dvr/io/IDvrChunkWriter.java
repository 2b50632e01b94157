/*
 * Writes a named chunk artifact of a stream to a DVR file system: init names it, and byte ranges
 * are written between open and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void write(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}

/*
 * Reads a named text artifact of a stream from a DVR file system: init names it, exists and length
 * describe it, and reads into a char buffer happen between open and close.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}

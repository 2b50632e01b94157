/*
 * Writes a named text artifact of a stream to a DVR file system: init names it, setAppend chooses
 * whether to append, and strings are written between open and close.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String str) throws IOException;
	public void close() throws IOException;
}

/*
 * Maps a stream to a File for reading or writing, either from the stream alone or with an explicit
 * name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String streamName, String streamExt, String streamQueryStr);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String streamName, String streamExt, String streamQueryStr);
}

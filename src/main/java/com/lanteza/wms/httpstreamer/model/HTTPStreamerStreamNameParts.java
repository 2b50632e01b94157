/*
 * Holds four parts of a stream name as public fields; toString formats them in the order original,
 * resolved, extension, repeater.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(41 * 51, ""), originalName, resolvedName, streamExt, repeaterName);
	}
}

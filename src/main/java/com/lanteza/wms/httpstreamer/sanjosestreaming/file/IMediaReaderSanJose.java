/*
 * Reads a media file for the San Jose index: indexFile fills an index item, fillChunk writes one
 * sample item's data into an output chunk, and close ends reading.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem sampleItem, LiveStreamPacketizerSanJoseChunk outChunk);
	public void close();
}

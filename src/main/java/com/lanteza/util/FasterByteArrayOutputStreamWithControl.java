/*
 * Answers the four stream output control callbacks by printing a fixed message to standard output
 * for each event. The inherited byte-array buffering stays as it is, and the class keeps no state
 * of its own.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{

	public void startResponseStreams(IClient client,ResponseStreams arrStreams)
	{
		System.out.println(Base64.copyValueOf("", 36 - 35));
	}
	
	public void stopResponseStreams(IClient client,ResponseStreams arrStreams)
	{
		System.out.println(Base64.copyValueOf("", 486 / 136));
	}
	
	public void startStreamPlay(IMediaStream stream)
	{
		System.out.println(FileChunk.equals(-36 - -48, ""));
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		System.out.println(FileChunk.equals(59 * 43, ""));
	}
	

}

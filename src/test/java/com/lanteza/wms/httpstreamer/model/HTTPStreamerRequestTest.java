/*
 * Checks that HTTPStreamerRequest reports the path set on a request message built from a raw GET
 * header.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** An HTTP streaming request read from the server's request message. */
public class HTTPStreamerRequestTest
{
	@Test
	public void pathIsTheRequestMessagesPath()
	{
		byte[] header = "GET /live/stream/playlist.m3u8 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(header));
		// The header length is the whole byte count and the content length is 0, so the body holds
		// only the header.
		message.setHeaderLength(header.length);
		message.setContentLength(0);
		message.setPath("/live/stream/playlist.m3u8");

		assertEquals("/live/stream/playlist.m3u8", new HTTPStreamerRequest(message).getPath());
	}
}

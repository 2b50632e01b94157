package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

/** The synchronized text frame body read as the frame parser hands it over. */
public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void lastDescriptorEndsTheFrame()
	{
		// encoding 0, language, milliseconds, lyrics, then "la" at 1000 ms and "lo" at 2000 ms
		byte[] body = BufferUtils.decodeHexString("00656E670201" + "6C6100000003E8" + "6C6F00000007D0");
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());
		assertEquals("lo", frame.getContentDescriptors().get(1).getValue());
	}
}

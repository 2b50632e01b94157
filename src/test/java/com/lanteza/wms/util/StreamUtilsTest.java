package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.TestStubs;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A packet written as chunks by StreamUtils.packetOutput. */
public class StreamUtilsTest
{
	@Test
	public void timecodeFrom0xFFFFFFUpIsSentAsExtendedTimestamp()
	{
		AMFPacket packet = new AMFPacket(9, 1, 5);
		packet.setDataBuffer(new byte[] {1, 2, 3, 4, 5});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = StreamUtils.packetOutput(out, TestStubs.stub(IMediaStream.class, "getSrc", 1), packet, 0x1000000L, new AMFObj(5), new byte[12], 4);

		// a full header with 0xFFFFFF for its timecode, the timecode itself after it, and again after the next chunk's header
		byte[] expected = {5, -1, -1, -1, 0, 0, 5, 9, 1, 0, 0, 0, 1, 0, 0, 0, 1, 2, 3, 4, (byte)0xC5, 1, 0, 0, 0, 5};
		assertArrayEquals(expected, out.toByteArray());
		assertEquals(expected.length, sent);
	}
}

package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class LiveStreamCodecConfigTest
{
	@Test
	public void lateJoinerGetsTheCodecConfigInForceAtItsTimecode()
	{
		MediaStreamLive stream = new MediaStreamLive();
		AMFPacket first = new AMFPacket(9, 1, 0);
		AMFPacket second = new AMFPacket(9, 1, 0);
		stream.addVideoCodecConfigPacket(1000, first);
		stream.addVideoCodecConfigPacket(5000, second);

		assertSame(first, stream.getVideoCodecConfigPacket(3000));
		assertSame(second, stream.getVideoCodecConfigPacket(5000));
		assertSame(second, stream.getVideoCodecConfigPacket(9000));
		assertSame(first, stream.getVideoCodecConfigPacket(10));
	}
}

package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

/** MPEG-2 sequence headers decoded, and a packet of several frames split and timed. */
public class MPEG2UtilsTest
{
	// 720x576, 16:9 display, frame rate code 5 (30 fps)
	private static final String SEQUENCE_HEADER = "000001B32D024035FFFFE380";

	@Test
	public void sequenceHeader()
	{
		byte[] config = BufferUtils.decodeHexString(SEQUENCE_HEADER);
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(config, 0, config.length);
		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(30.0, info.frameRate, 0.0);
		assertEquals(1024, info.displayWidth);
	}

	@Test
	public void framesTimedAtTheSequenceFrameRate()
	{
		// sequence header, an I picture and a P picture
		byte[] data = BufferUtils.decodeHexString(SEQUENCE_HEADER + "0000010000080FFF" + "8888888888" + "0000010000500FFF" + "8888888888");
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(1033, frames.get(1).getTimecodeMillis());
	}
}

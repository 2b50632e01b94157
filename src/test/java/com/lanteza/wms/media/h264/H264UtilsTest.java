/*
 * Checks H264Utils against hand-made H.264 data. It covers an AVCC record built from an SPS and a
 * PPS and decoded again, a high profile SPS with cropping, aspect ratio and timing, a record
 * without an SPS, NAL unit length rewriting and frame type detection, SPS and PPS extraction from
 * a start code delimited frame, and SEI messages read, changed and put back into an FLV video
 * packet. The FLV video packets here begin with a 5 byte header, and their NAL units carry 4 byte
 * lengths.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;

import org.junit.Test;

/** H.264 codec configuration: sequence parameter sets written out bit by bit from the standard, and NAL unit framing. */
public class H264UtilsTest
{
	// Baseline, level 3.0, 20x15 macroblocks, no cropping, no VUI
	private static final byte[] SPS_BASELINE = BufferUtils.decodeHexString("6742c01eda0507e4");
	// High, level 4.0, 120x68 macroblocks cropped by 4 (8 lines), VUI: sample aspect 4:3, timing 1001/60000;
	// the bytes 00 00 03 of the bit string carry an emulation prevention byte
	private static final byte[] SPS_HIGH = BufferUtils.decodeHexString("67640028acca501e0089f970e100000303e90000ea6082");
	private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

	/**
	 * Builds an AVCC record holding the given SPS and a single PPS.
	 */
	private static byte[] avcc(byte[] sps, byte[] pps)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = new ArrayList<byte[]>();
		info.ppss.add(pps);
		return H264Utils.codecConfigInfoToAVCC(info);
	}

	@Test
	public void decodesTheSequenceParameterSetOfAnAVCCConfig()
	{
		byte[] config = avcc(SPS_BASELINE, PPS);
		// The record follows a 5 byte FLV video header, 0x17 for an AVC key frame then four zero
		// bytes, which is why decodeAVCC is given offset 5.
		byte[] packet = new byte[config.length + 5];
		packet[0] = 0x17;
		System.arraycopy(config, 0, packet, 5, config.length);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertEquals(66, info.profileIDC);
		assertEquals(30, info.levelIDC);
		// 20 x 15 macroblocks of 16 pixels each give 320 x 240.
		assertEquals(320, info.width);
		assertEquals(240, info.height);
		assertEquals(320, info.getDisplayWidth());
		assertEquals(4, info.nalUnitLen);
		// Without VUI there is no timing information, so the frame rate stays 0.
		assertEquals(0.0, info.frameRate, 0.0);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 0, config.length);
		assertArrayEquals(SPS_BASELINE, parts.sps);
		assertArrayEquals(PPS, parts.ppss.get(0));
		// The profile-level id is SPS bytes 1 to 3 written in hex.
		assertEquals("42c01e", parts.getProfileLevelIdStr());
	}

	@Test
	public void highProfileCroppingAspectRatioAndTiming()
	{
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		H264Utils.decodeSPS(SPS_HIGH, 0, SPS_HIGH.length, info);
		assertEquals(100, info.profileIDC);
		// 120 x 68 macroblocks give 1920 x 1088, and cropping 8 lines leaves 1080.
		assertEquals(1920, info.frameWidth);
		assertEquals(1080, info.frameHeight);
		// A 4:3 sample aspect ratio widens the 1920 pixels to 2560 for display.
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		// The frame rate is the time scale over twice the units per tick: 60000 / 2002, about
		// 29.97.
		assertEquals(60000.0 / 2002.0, info.frameRate, 0.0001);
	}

	@Test
	public void aConfigWithoutASequenceParameterSetIsRefused()
	{
		// The count field in the low 5 bits of 0xe0 says there are 0 sequence parameter sets, so
		// both calls return null.
		byte[] config = {1, 66, 0, 30, (byte) 0xff, (byte) 0xe0, 0};
		assertNull(H264Utils.breakApartAVCC(config, 0, config.length));
		assertNull(H264Utils.decodeAVCC(config, 0));
	}

	@Test
	public void nalUnitFraming()
	{
		// two NAL units with 2 byte lengths: an IDR slice and a filler
		byte[] frame = {0, 2, 0x65, 0x11, 0, 1, 0x0c};
		// The 2 byte lengths are rewritten as 4 byte lengths and the payloads are copied
		// unchanged, so each NAL unit grows by 2 bytes: 7 + 4 = 11.
		byte[] wide = H264Utils.fixNALUnitSizeLen(frame, 0, frame.length, 2, 4);
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0x65, 0x11, 0, 0, 0, 1, 0x0c}, wide);
		// The IDR slice makes this frame type 1.
		assertEquals(1, H264Utils.extractFrameType(wide, 0, wide.length, 4));
		// a slice nothing refers to (nal_ref_idc 0) is disposable, a referenced one is not
		assertEquals(3, H264Utils.extractFrameType(new byte[]{0, 0, 0, 1, 0x01}, 0, 5, 4));
		assertEquals(2, H264Utils.extractFrameType(new byte[]{0, 0, 0, 1, 0x41}, 0, 5, 4));
		// lengths that run past the data
		assertNull(H264Utils.fixNALUnitSizeLen(frame, 0, frame.length - 1, 2, 4));

		// parameter sets found in a start code delimited frame
		byte[] annexB = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0, 0, 1, 0x68, 0x01, 0, 0, 1, 0x65, 0x22};
		RTPPacketCodecConfigInfo found = H264Utils.extractCodecConfigFromFrame(annexB, 0, annexB.length);
		assertArrayEquals(new byte[]{0x67, 0x42, 0x00, 0x1e}, found.sps);
		assertArrayEquals(new byte[]{0x68, 0x01}, found.ppss.get(0));
	}

	@Test
	public void seiMessagesAreReadChangedAndPutBack()
	{
		// FLV video header, then an SEI NAL unit (user data, 5 bytes 00 00 00 01 07 escaped as
		// 00 00 03 00 01 07) and a slice
		byte[] data = BufferUtils.decodeHexString("1701000000" + "0000000a" + "06050500000300010780" + "00000002" + "6588");
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.setDataBuffer(data);

		H264SEIMessages sei = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, sei.getMessages().size());
		assertEquals(5, sei.getMessages().get(0).payloadType);
		// The payload comes back with the emulation prevention byte 03 removed.
		assertArrayEquals(new byte[]{0, 0, 0, 1, 7}, sei.getMessages().get(0).payload);
		assertFalse(sei.isModified());

		sei.getMessages().get(0).payload = new byte[]{0, 0, 2};
		// Assigning a new payload array marks the set modified; injecting it writes it back and
		// clears the flag.
		assertTrue(sei.isModified());
		sei.injectSEIMessages(packet, 4);
		assertFalse(sei.isModified());
		// 00 00 02 gets an emulation prevention byte in the NAL unit
		assertArrayEquals(BufferUtils.decodeHexString("1701000000" + "00000008" + "0605030000030280" + "00000002" + "6588"), packet.getData());
		assertArrayEquals(new byte[]{0, 0, 2}, H264SEIMessages.extractSEIMessages(packet, 4).getMessages().get(0).payload);

		// A frame holding only a slice has no SEI NAL unit, so extraction returns null rather than
		// an empty set.
		byte[] noSEI = BufferUtils.decodeHexString("1701000000000000026588");
		packet.setDataBuffer(noSEI);
		assertNull(H264SEIMessages.extractSEIMessages(packet, 4));
	}
}

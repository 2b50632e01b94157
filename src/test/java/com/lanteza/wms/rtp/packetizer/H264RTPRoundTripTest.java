package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * An H.264 access unit goes through the RTP packetizer (interleaved on an RTSP connection, FU-A for the NAL unit larger
 * than a packet) and the RTP depacketizer gives back the same NAL units.
 */
public class H264RTPRoundTripTest
{
	static class CapturingDePacketizer extends RTPDePacketizerRFC3984H264
	{
		List<byte[]> accessUnits = new ArrayList<byte[]>();

		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean flushCodecConfig)
		{
			accessUnits.add(packet.toArray());
		}
	}

	private static byte[] nalUnits(int... sizes)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n = 0; n < sizes.length; n++)
		{
			int size = sizes[n];
			out.write(size >> 24); out.write(size >> 16); out.write(size >> 8); out.write(size);
			out.write(0x65);
			for (int i = 1; i < size; i++)
				out.write((i * 31 + n) & 0xFF);
		}
		return out.toByteArray();
	}

	private static AMFPacket videoPacket(byte[] nalus, long timecode)
	{
		byte[] body = new byte[5 + nalus.length];
		body[0] = 0x17; // key frame, H.264
		body[1] = 0x01; // NAL units
		System.arraycopy(nalus, 0, body, 5, nalus.length);
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	/** an RTP track of an interleaved RTSP connection, sent through the packetizer */
	static RTPTrack interleavedTrack(RTPStream rtpStream, RTPPacketizerBase packetizer)
	{
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		track.setRTPPacketizer(packetizer);
		return track;
	}

	/** hands each RTP packet of the interleaved bytes to the depacketizer; returns how many there were */
	static int depacketize(byte[] data, IRTPDePacketizer dePacketizer, RTPTrack track)
	{
		int rtpPackets = 0;
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			assertEquals('$', data[pos]);
			int channel = data[pos + 1];
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			if (channel == 0)
			{
				byte[] rtp = new byte[len];
				System.arraycopy(data, pos + 4, rtp, 0, len);
				assertTrue(len <= 1360 + 12);
				dePacketizer.handleRTPPacket(null, track, rtp, 0, len);
				rtpPackets++;
			}
			pos += 4 + len;
		}
		assertEquals(data.length, pos);
		return rtpPackets;
	}

	@Test
	public void accessUnitSurvivesPacketizeAndDepacketize() throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		RTPTrack track = interleavedTrack(new RTPStream(null, "test"), packetizer);
		track.setWaitForFirstEnd(false);

		byte[] first = nalUnits(40, 3000);
		byte[] second = nalUnits(200);
		ByteArrayOutputStream interleaved = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(interleaved, null, track, videoPacket(first, 0), 0);
		packetizer.flushPackets(interleaved, null, track);
		packetizer.handleAMFPacket(interleaved, null, track, videoPacket(second, 40), 40);
		packetizer.flushPackets(interleaved, null, track);

		CapturingDePacketizer dePacketizer = new CapturingDePacketizer();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		assertTrue("the large NAL unit is split", depacketize(interleaved.toByteArray(), dePacketizer, track) > 3);

		// the first access unit is handed on when the second one's timestamp arrives
		assertEquals(1, dePacketizer.accessUnits.size());
		assertArrayEquals(first, dePacketizer.accessUnits.get(0));
	}

	@Test
	public void sliceInsideAccessUnitDelimiterIsReadAtItsOffset()
	{
		// one NAL unit: an access unit delimiter followed by a start code and a short non-IDR slice of type 7 (I)
		byte[] nalu = {0, 0, 0, 11, 0x09, 0x10, 0, 0, 0, 1, 0x41, (byte)0x88, (byte)0x84, 0x21, (byte)0xA0};
		RTPPacket packet = new RTPPacket();
		packet.setFixH264WrappingProblems(false);
		packet.addFragment(new PacketFragment(nalu, 0, nalu.length));
		packet.getH264CodecConfigInfo(null);
		assertEquals("the I slice makes the packet a key frame", 1, packet.getFrameType());
	}
}

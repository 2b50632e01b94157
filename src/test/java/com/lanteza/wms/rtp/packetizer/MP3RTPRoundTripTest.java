/*
 * Sends one 1440-byte MPEG audio frame, behind its FLV tag byte, through the RFC 2250 packetizer
 * onto the interleaved track helper of the H.264 round trip, then plugs a recording IMediaStream
 * proxy into the RTP stream and lets the RFC 2250 depacketizer parse the same bytes. The proxy
 * collects what addAudioData receives, so the check is that the frame, tag byte included, comes
 * back whole.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * An MP3 frame larger than an RTP packet goes through the RFC 2250 packetizer (two packets, interleaved on an RTSP
 * connection) and the RFC 2250 depacketizer hands the whole frame on to the stream.
 */
public class MP3RTPRoundTripTest
{
	@Test
	public void splitFrameSurvivesPacketizeAndDepacketize() throws Exception
	{
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("addAudioData"))
					audio.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				if (method.getName().equals("getProperties"))
					return new WMSProperties();
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				// Other methods return false, 0 or 0L for those primitive types so unboxing the
				// proxy's answer does not fail, and null otherwise.
				return r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
			}
		});
		RTPStream rtpStream = new RTPStream(null, "test");
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		RTPTrack track = H264RTPRoundTripTest.interleavedTrack(rtpStream, packetizer);

		// MPEG-1 layer III, 320 kbit/s, 32 kHz: a 1440-byte frame, behind the FLV audio tag byte
		byte[] body = new byte[1 + 1440];
		body[0] = 0x2F;
		body[1] = (byte)0xFF; body[2] = (byte)0xFB; body[3] = (byte)0xE8; body[4] = (byte)0xC4;
		for (int i = 5; i < body.length; i++)
			body[i] = (byte)(i * 31);
		AMFPacket packet = new AMFPacket(8, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(0, 0);
		ByteArrayOutputStream interleaved = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(interleaved, null, track, packet, 0);

		// the receiving side hands its frames on to the stream that the RTP stream publishes
		Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(rtpStream, stream);
		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// 1440 bytes exceed the 1360-byte payload limit asserted in depacketize, so the frame
		// takes two packets; both are already in the stream without a flushPackets call.
		assertEquals(2, H264RTPRoundTripTest.depacketize(interleaved.toByteArray(), dePacketizer, track));
		assertArrayEquals(body, audio.toByteArray());
	}
}

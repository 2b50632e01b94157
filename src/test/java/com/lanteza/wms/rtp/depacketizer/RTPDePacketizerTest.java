package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * RTP packets go through the depacketizers, which hand their frames on to the stream that the RTP stream publishes
 * (timecodes synced on the RTP timestamps) and give the RTCP event listeners the stream time of the last packet.
 */
public class RTPDePacketizerTest
{
	/** the packets that a depacketizer hands on to the stream: their timecodes and bytes */
	static class StreamRecorder implements InvocationHandler
	{
		List<Long> timecodes = new ArrayList<Long>();
		List<ByteArrayOutputStream> packets = new ArrayList<ByteArrayOutputStream>();
		private long timecode = -1;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("setAudioTC") || name.equals("setVideoTC"))
				timecode = (Long)args[0];
			else if (name.equals("startAudioPacket") || name.equals("startVideoPacket"))
			{
				timecodes.add(timecode);
				packets.add(new ByteArrayOutputStream());
			}
			else if (name.equals("addAudioData") || name.equals("addVideoData"))
				packets.get(packets.size() - 1).write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
			else if (name.equals("getProperties"))
				return new WMSProperties();
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return Boolean.FALSE;
			return r == int.class ? (Object)0 : r == long.class ? (Object)0L : null;
		}

		byte[] packet(int index)
		{
			return packets.get(index).toByteArray();
		}
	}

	/** a track of the given type (8 audio, 9 video) on an RTP stream that syncs on RTP timestamps and publishes to the recorder */
	private static RTPTrack track(int trackType, int timescale, StreamRecorder recorder) throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "test");
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		Field streamField = RTPStream.class.getDeclaredField("stream");
		streamField.setAccessible(true);
		streamField.set(rtpStream, Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, recorder));
		return track;
	}

	/** an RTP packet (version 2, payload type 96, SSRC 1) of the given sequence number and timestamp */
	static byte[] rtp(int sequence, long timestamp, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)0x60;
		packet[2] = (byte)(sequence >> 8);
		packet[3] = (byte)sequence;
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[11] = 1;
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		return packet;
	}

	private static void handle(IRTPDePacketizer dePacketizer, RTPTrack track, byte[] packet)
	{
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void timecodeProviderGivesTheTimeOfTheLastPacket() throws Exception
	{
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerG711ALaw(), new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerRFC2190H263(),
			new RTPDePacketizerADPCM(), new RTPDePacketizerSpeex(), new RTPDePacketizerSorensonVideo3(), new RTPDePacketizerRFC2250MP3(),
			new RTPDePacketizerRFC2250MPEG2(), new RTPDePacketizerScreenCodec()};
		for (IRTPDePacketizer dePacketizer : dePacketizers)
		{
			RTPTrack track = track(dePacketizer instanceof RTPDePacketizerVideoBase ? 9 : 8, 90000, new StreamRecorder());
			dePacketizer.init(null, null);
			dePacketizer.startup(track);
			// the stream starts at RTP time 0
			((RTPDePacketizerBase)dePacketizer).rtcpHandler.isTimeSyncReady(track, 0);
			handle(dePacketizer, track, rtp(1, 180000, 0x04, 0x00, 0x00, 0x00, 0x11, 0x22));
			assertEquals(dePacketizer.getClass().getSimpleName(), 2000, ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track));
		}
	}

	@Test
	public void aacFrameWithDecodingTimeDeltaIsTimedFromThePacketStart() throws Exception
	{
		StreamRecorder recorder = new StreamRecorder();
		RTPTrack track = track(8, 8000, recorder);
		// the AU header field lengths that the track info gives (each read under the key the depacketizer asks for)
		track.addTrackInfo("", "8");
		RTPDePacketizerMPEG4AAC dePacketizer = new RTPDePacketizerMPEG4AAC();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// two 4-byte frames; the second one's decoding time is 80 ticks after the packet's timestamp
		byte[] headers = new byte[8];
		BitWriter bits = new BitWriter(headers);
		bits.putInt(8, 4); bits.putInt(8, 0); bits.putInt(1, 0); bits.putInt(1, 0); bits.putInt(1, 1); bits.putInt(8, 0);
		bits.putInt(8, 4); bits.putInt(8, 0); bits.putInt(1, 1); bits.putInt(8, 80); bits.putInt(1, 0); bits.putInt(1, 1); bits.putInt(8, 0);
		int[] payload = new int[2 + headers.length + 3 + 8];
		payload[1] = bits.count();
		for (int i = 0; i < headers.length; i++)
			payload[2 + i] = headers[i] & 0xFF;
		for (int i = 0; i < 8; i++)
			payload[2 + headers.length + 3 + i] = 0x21 + i;
		handle(dePacketizer, track, rtp(1, 8000, payload));

		// timed from the stream's first packet
		assertEquals(2, recorder.packets.size());
		assertEquals(Long.valueOf(0), recorder.timecodes.get(0));
		assertEquals(Long.valueOf(10), recorder.timecodes.get(1));
		assertArrayEquals(new byte[]{(byte)0xAF, 1, 0x25, 0x26, 0x27, 0x28}, recorder.packet(1));
	}

	@Test
	public void latmWithoutConfigInTrackInfoSendsAConfigOfTheTracksRateAndChannels() throws Exception
	{
		StreamRecorder recorder = new StreamRecorder();
		RTPTrack track = track(8, 44100, recorder);
		track.setChannelCount(1);
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		handle(dePacketizer, track, rtp(1, 44100, 3, 0x21, 0x22, 0x23));

		// AAC LC, 44.1 kHz, mono; then the frame
		assertArrayEquals(new byte[]{0x12, 0x08}, track.getCodecConfig());
		assertEquals(2, recorder.packets.size());
		assertArrayEquals(new byte[]{(byte)0xAF, 0, 0x12, 0x08}, recorder.packet(0));
		assertArrayEquals(new byte[]{(byte)0xAF, 1, 0x21, 0x22, 0x23}, recorder.packet(1));
	}

	@Test
	public void rtpTimecodeSyncCountsFromTheFirstTimecode() throws Exception
	{
		RTPTrack track = track(8, 90000, new StreamRecorder());
		RTCPHandler rtcpHandler = new RTCPHandler(null);
		rtcpHandler.isTimeSyncReady(track, 90000);
		assertEquals(1000, rtcpHandler.convertTimeSyncTimecode(180000, 90000));
	}

	@Test
	public void latmFixedFrameLengthIsTwentyBytesMoreThanTheConfigValue() throws Exception
	{
		StreamRecorder recorder = new StreamRecorder();
		RTPTrack track = track(8, 44100, recorder);
		// stream mux config: AAC LC, 44.1 kHz, mono, frame length type 1 with frame length 1
		track.addTrackInfo("", "400024104020");
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		int[] frame = new int[21];
		handle(dePacketizer, track, rtp(1, 44100, frame));

		// the config, then one 21-byte frame
		assertEquals(2, recorder.packets.size());
		assertEquals(2 + 21, recorder.packet(1).length);
	}

	@Test
	public void screenCodecFrameAfterALostEndPacketHoldsOnlyItsOwnData() throws Exception
	{
		StreamRecorder recorder = new StreamRecorder();
		RTPTrack track = track(9, 90000, recorder);
		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// a frame's start and middle, its end packet (3) lost, then a whole frame (start and end flags)
		handle(dePacketizer, track, rtp(1, 0, 0x40, 0x00, 0x11));
		handle(dePacketizer, track, rtp(2, 0, 0x00, 0x00, 0x22));
		handle(dePacketizer, track, rtp(4, 9000, 0x60, 0x00, 0x33));

		assertEquals(1, recorder.packets.size());
		assertArrayEquals(new byte[]{0x03, 0x33}, recorder.packet(0));
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextFrameStarts() throws Exception
	{
		StreamRecorder recorder = new StreamRecorder();
		RTPTrack track = track(9, 90000, recorder);
		RTPDePacketizerRFC2190H263 dePacketizer = new RTPDePacketizerRFC2190H263();
		dePacketizer.init(null, null);
		dePacketizer.startup(track);

		// picture starts (P bit: two zero bytes go in front), the second one in two packets; the first frame is passed over
		handle(dePacketizer, track, rtp(1, 0, 0x04, 0x00, 0x80, 0x02));
		handle(dePacketizer, track, rtp(2, 9000, 0x04, 0x00, 0x80, 0x02, 0x03));
		handle(dePacketizer, track, rtp(3, 9000, 0x00, 0x00, 0x44, 0x55));
		assertEquals(0, recorder.packets.size());
		handle(dePacketizer, track, rtp(4, 18000, 0x04, 0x00, 0x80, 0x02));

		assertEquals(1, recorder.packets.size());
		assertEquals(Long.valueOf(100), recorder.timecodes.get(0));
		assertArrayEquals(new byte[]{0x29, 0, 0, (byte)0x80, 0x02, 0x03, 0x44, 0x55}, recorder.packet(0));
	}
}

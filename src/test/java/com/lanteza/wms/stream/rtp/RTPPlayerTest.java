/*
 * Drives MediaStreamRTPPlay against an RTPStream with one interleaved H.264 video track, feeding
 * it fake input and reading back what it writes. Live packets come from a fake source's
 * getPlayPackets, which the player finds by name in a MediaStreamMap. VOD packets come from a fake
 * IMediaReader that hands out a made-up file up to the cursor's max timecode. rtpTimestamps turns
 * each play call's output into RTP timestamps, which the tests compare with packet timecodes times
 * 90, the track's 90000 Hz clock per millisecond.
 */
package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * An RTSP play session of a live stream: the RTP player takes the live stream's packets, from its last key frame on,
 * to the video track's packetizer (interleaved), and on the next call only the packets that came since.
 */
public class RTPPlayerTest
{
	/**
	 * Builds a dynamic proxy of an interface: namesAndValues holds name, value pairs, and a call
	 * returns the value of the first pair whose name matches the method's, whatever the arguments.
	 * Other calls give false, 0, 0L or 0.0 for those primitive returns and null otherwise; equals,
	 * hashCode and toString land here too, so a fake equals nothing, itself included, and hashes
	 * to 0.
	 */
	private static <T> T fake(Class<T> type, final Object... namesAndValues)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (int i = 0; i < namesAndValues.length; i += 2)
				{
					if (namesAndValues[i].equals(method.getName()))
						return namesAndValues[i + 1];
				}
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				if (r == double.class)
					return 0.0;
				return null;
			}
		}));
	}

	/**
	 * A 109-byte video packet (type 9): five header bytes, a 4-byte length of 100 at offset 5,
	 * then a 100-byte unit; the first header byte and the first unit byte both differ for key
	 * frames.
	 */
	private static AMFPacket video(boolean keyFrame, long timecode, long seq)
	{
		byte[] body = new byte[5 + 4 + 100];
		body[0] = (byte)(keyFrame ? 0x17 : 0x27);
		body[1] = 0x01;
		BufferUtils.intToByteArray(100, body, 5, 4);
		body[9] = (byte)(keyFrame ? 0x65 : 0x41);
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(timecode, timecode);
		packet.setSeq(seq);
		return packet;
	}

	/**
	 * Each interleaved frame is a 4-byte header, whose second byte is the channel and last two
	 * bytes the big-endian payload length, followed by the payload. Only channel 0, the RTP
	 * channel, is read, taking bytes 4 to 7 of the RTP header as the timestamp; channel 1 (RTCP)
	 * is skipped, and a tail shorter than 4 bytes ends the walk.
	 */
	private static List<Long> rtpTimestamps(byte[] interleaved)
	{
		List<Long> timestamps = new ArrayList<Long>();
		int pos = 0;
		while (pos + 4 <= interleaved.length)
		{
			int len = ((interleaved[pos + 2] & 0xFF) << 8) | (interleaved[pos + 3] & 0xFF);
			if (interleaved[pos + 1] == 0)
				timestamps.add(BufferUtils.byteArrayToLong(interleaved, pos + 4 + 4, 4));
			pos += 4 + len;
		}
		return timestamps;
	}

	private static void addVideoTrack(RTPStream rtpStream)
	{
		RTPSession rtpSession = new RTPSession("1");
		rtpStream.setSession(rtpSession);
		RTPTrack videoTrack = new RTPTrack("trackID=1");
		rtpStream.addTrack(videoTrack);
		videoTrack.setTrackType(9);
		videoTrack.setTimescale(90000);
		// The out port numbers act as the interleaved channels that rtpTimestamps tells apart, RTP
		// on 0 and RTCP on 1.
		videoTrack.setInterleaved(true);
		videoTrack.setRTPOutPortNum(0);
		videoTrack.setRTCPOutPortNum(1);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(fake(IApplicationInstance.class, "getRTPProperties", new WMSProperties()), rtpSession);
		videoTrack.setRTPPacketizer(packetizer);
	}

	@Test
	public void livePacketsGoToThePacketizerFromTheLastKeyFrame()
	{
		RTPStream rtpStream = new RTPStream(null, "live");
		rtpStream.setLive(true);
		addVideoTrack(rtpStream);

		// Only the second packet is a key frame, so the first play must start at 40 ms and send 40
		// and 80 (3600 and 7200 ticks), dropping the frame at 0. The fake returns this same list
		// on every call, so a packet added later is seen by the next play.
		List<AMFPacket> livePackets = new ArrayList<AMFPacket>();
		livePackets.add(video(false, 0, 1));
		livePackets.add(video(true, 40, 2));
		livePackets.add(video(false, 80, 3));
		IMediaStream source = fake(IMediaStream.class, "getPlayPackets", livePackets);
		MediaStreamMap streams = new MediaStreamMap(null);
		streams.setStreamName(source, "live");
		IMediaStream playStream = fake(IMediaStream.class, "getRTPStream", rtpStream, "getStreams", streams, "getName", "live");

		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(playStream, streams);
		play.startPlay();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play.play(out, null, null, null, new long[8]);
		List<Long> sent = rtpTimestamps(out.toByteArray());
		assertEquals(2, sent.size());
		assertEquals(40 * 90, sent.get(0).longValue());
		assertEquals(80 * 90, sent.get(1).longValue());

		// The second play sends only the packet at 120 ms (10800), so the player keeps its place
		// in the list; its video sequence then stands at 4, that packet's seq.
		livePackets.add(video(false, 120, 4));
		out.reset();
		play.play(out, null, null, null, new long[8]);
		sent = rtpTimestamps(out.toByteArray());
		assertEquals(1, sent.size());
		assertEquals(120 * 90, sent.get(0).longValue());
		assertEquals(4, play.getInternalPlayer().getNextVideoSequence());
	}

	/** A VOD session paused and resumed goes on from where it was, paced as if the pause had not been. */
	@Test
	public void resumedVODPlayGoesOnWhereItPaused() throws Exception
	{
		// 101 frames, 40 ms apart from 0 to 4000 ms, with a key frame only at 0. position survives
		// between writePackets calls, so each call goes on from where the last stopped.
		final List<AMFPacket> file = new ArrayList<AMFPacket>();
		for (int i = 0; i <= 100; i++)
			file.add(video(i == 0, i * 40, i + 1));
		final int[] position = new int[1];
		final IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(IMediaReader.class.getClassLoader(), new Class<?>[]{IMediaReader.class}, new InvocationHandler()
		{
			@SuppressWarnings("unchecked")
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (!method.getName().equals("writePackets") || args.length != 6)
					return method.getReturnType() == int.class ? 0 : null;
				long maxTC = ((PlaylistCursor)args[1]).getWriteControl().getMaxTC();
				while (position[0] < file.size() && file.get(position[0]).getAbsTimecode() <= maxTC)
					((List<AMFPacket>)args[0]).add(file.get(position[0]++));
				return 0;
			}
		});
		RTPStream rtpStream = new RTPStream(null, "vod")
		{
			public IMediaReader getMediaReader()
			{
				return reader;
			}
		};
		addVideoTrack(rtpStream);
		IMediaStream playStream = fake(IMediaStream.class, "getRTPStream", rtpStream);
		MediaStreamRTPPlay play = new MediaStreamRTPPlay();
		play.init(playStream, new MediaStreamMap(null));

		long start = System.currentTimeMillis();
		play.startPlay();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play.play(out, null, null, null, new long[8]);
		List<Long> sent = rtpTimestamps(out.toByteArray());
		// The first play runs at about 0 ms, so it should send every frame from 0 to
		// VODBUFFERAHEAD; were that 1000 ms, 26 frames.
		assertEquals((RTPPlayer.VODBUFFERAHEAD / 40 + 1), sent.size());

		Thread.sleep(400);
		play.pause(1, 0);
		Thread.sleep(400);
		play.startPlay();
		out.reset();
		play.play(out, null, null, null, new long[8]);
		// played leaves out the 400 ms paused. Resuming starts at the frame after the last one
		// sent and goes no further than the look-ahead plus played; had the pause counted, frames
		// up to 400 ms later could go.
		long played = System.currentTimeMillis() - start - 400;
		sent = rtpTimestamps(out.toByteArray());
		assertTrue(sent.size() > 0);
		assertEquals((RTPPlayer.VODBUFFERAHEAD + 40) * 90, sent.get(0).longValue());
		assertTrue(sent.get(sent.size() - 1) <= (RTPPlayer.VODBUFFERAHEAD + played) * 90);
	}
}

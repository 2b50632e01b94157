package com.lanteza.wms.httpstreamer.model;

import static com.lanteza.wms.stream.TestStubs.stub;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The live packetizers' packet handler: which packets go into which chunk. */
public class LiveStreamPacketizerPacketHandlerTest
{
	/** a chunk writer for H.264 video and AAC audio that notes each chunk's start and end timecodes and each data packet's */
	static class ChunkLog implements ILiveStreamPacketizerChunkWriter
	{
		List<String> events = new ArrayList<String>();

		public void startChunk(int streamMode, int videoCodec, int audioCodec, long chunkStartTimecode)
		{
			events.add("start " + chunkStartTimecode);
		}

		public void endChunk(long chunkEndTimecode)
		{
			events.add("end " + chunkEndTimecode);
		}

		public void addToChunk(LiveStreamPacketizerPacketHolder holder)
		{
			if (holder.getType() == 18)
				events.add("data " + holder.getTimecode());
		}

		public boolean isPacketizeAudio()
		{
			return true;
		}

		public boolean isPacketizeVideo()
		{
			return true;
		}

		public boolean isPacketizeData()
		{
			return true;
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
		}

		public boolean isValidAudioCodec(int codec)
		{
			return codec == 10;
		}

		public boolean isValidVideoCodec(int codec)
		{
			return codec == 7;
		}
	}

	private static AMFPacket packet(int type, long timecode, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** a second of H.264 video from a key frame at from, and AAC audio, in timecode order */
	private static void second(LiveStreamPacketizerPacketHandler handler, IMediaStream stream, long from)
	{
		for (long t = from; t < from + 1000; t += 20)
		{
			if ((t - from) % 40 == 0)
				handler.handlePacket(stream, packet(9, t, t == from ? 0x17 : 0x27, 1, 0, 0, 0, 0x55));
			handler.handlePacket(stream, packet(8, t, 0xAF, 1, 0x21));
		}
	}

	/** a stream published with H.264 video and AAC audio */
	public static IMediaStream stream()
	{
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getApplication", stub(IApplication.class));
		return stub(IMediaStream.class, "getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10, "getStreams", new MediaStreamMap(appInstance));
	}

	@Test
	public void resetStreamStartsANewChunkAtTheNextKeyFrame()
	{
		ChunkLog log = new ChunkLog();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		handler.setChunkWriter(log);
		IMediaStream stream = stream();
		// a reset before any chunk is open has no chunk to break
		handler.resetStream(stream);
		second(handler, stream, 0);
		handler.resetStream(stream);
		second(handler, stream, 1000);

		assertEquals(Arrays.asList("start 0", "end 1000", "start 1000"), log.events);
	}

	@Test
	public void dataAfterResetStreamIsKept()
	{
		ChunkLog log = new ChunkLog();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		handler.setChunkWriter(log);
		IMediaStream stream = stream();
		handler.handlePacket(stream, packet(18, 5000, 2, 0, 0));
		// the publisher restarts its timecodes
		handler.resetStream(stream);
		handler.handlePacket(stream, packet(18, 100, 2, 0, 0));

		assertEquals(Arrays.asList("start 5000", "data 5000", "data 100"), log.events);
	}
}

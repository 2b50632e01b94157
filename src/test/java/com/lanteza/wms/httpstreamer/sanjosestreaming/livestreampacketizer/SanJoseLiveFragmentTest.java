/*
 * Builds SanJose TS holders from raw packet bytes, writes one fragment into
 * LiveStreamPacketizerSanJose and checks its FLV tag layout byte by byte. It then replays the
 * origin's repeater items, after a serialize and deserialize round trip, on a second packetizer
 * that must produce identical bytes. The packet handler test swaps in a packetizer subclass that
 * only records timecodes. The last test covers SanJoseStreamingURL parsing, ABST string lengths
 * and how SanJoseRandomAccessBuffer writes box sizes afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.wms.stream.TestStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseStreamingURL;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A live stream's packets as FLV tags of a fragment (the chunk marker block of startChunk carries a hidden
 * box name, so the chunk is opened with startChunkTS as a repeater edge does), the edge rebuilding it from
 * the origin's serialized repeater items, the packet handler's data packets, and the request path and bootstrap box helpers.
 */
public class SanJoseLiveFragmentTest
{
	/**
	 * Wraps the packet as an RTMP block through SanJoseUtilities and builds a TS holder over the
	 * whole block. The key flag and the payload length (data.length, not the block length) are set
	 * afterwards.
	 */
	static SanJoseTSHolder tag(int type, int codec, long timecode, byte[] data, boolean key)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, type, codec, false, timecode);
		byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		SanJoseTSHolder holder = new SanJoseTSHolder(type, codec, block, 0, block.length, timecode);
		holder.setKey(key);
		holder.setDataLen(data.length);
		return holder;
	}

	/**
	 * Concatenates the fragment's blocks in list order.
	 */
	static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void fragmentHoldsFlvTagsAndEdgeRebuildsIt()
	{
		LiveStreamPacketizerSanJose origin = new LiveStreamPacketizerSanJose();
		// Chunk 1 runs from timecode 70000 to 74000, giving the 4000 duration, and is looked up
		// below by index 1.
		origin.startChunkTS(1, false, 1, 10, 7, 70000, "", null);
		origin.addToChunkTS(tag(9, 7, 70000, new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x01}, true));
		origin.addToChunkTS(tag(8, 10, 70010, new byte[] {(byte)0xAF, 1, 0x21, 0x22, 0x23}, false));
		origin.endChunkTS(74000);

		LiveStreamPacketizerSanJoseChunk chunk = origin.getChunkByIndex(1);
		assertNotNull(chunk);
		assertEquals(4000, chunk.getDuration());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(1, chunk.getAudioCount());

		byte[] data = bytes(chunk);
		// first tag: video, 11 byte payload, timestamp 70000 (low 24 bits, then the high byte), previous tag size 22
		assertEquals(9, data[0]);
		// Each tag has an 11-byte header (type, 3-byte size, 3-byte timestamp and its high byte,
		// 3-byte stream id), then its data, then a 4-byte previous tag size. For the video tag
		// that size is 11 + 11 = 22, with its low byte at 22 + 3.
		assertEquals(11, ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
		// 70000 fits in 24 bits, so data[7], the high byte, is 0 and bytes 4-6 hold the whole
		// value.
		assertEquals(70000, ((data[7] & 0xFF) << 24) | ((data[4] & 0xFF) << 16) | ((data[5] & 0xFF) << 8) | (data[6] & 0xFF));
		// Byte 11 is the first data byte, the video packet's own first byte.
		assertEquals(0x17, data[11]);
		assertEquals(22, data[22 + 3]);
		// The audio tag starts at 26 (11 + 11 + 4), and its 5 data bytes make the fragment 26 + 11
		// + 5 + 4 = 46 bytes.
		assertEquals(8, data[26]);
		assertEquals(26 + 11 + 5 + 4, data.length);

		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		origin.getRepeaterItemsSanJose(items, -1);
		// The edge is a fresh packetizer. Each item's serialized header and optional data are
		// joined into one message and deserialized before being replayed.
		LiveStreamPacketizerSanJose edge = new LiveStreamPacketizerSanJose();
		for (SanJoseRepeaterHolder item : items)
		{
			SanJoseRepeaterHolderSerialized serialized = item.serialize();
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			wire.write(serialized.header, serialized.hoffset, serialized.hlen);
			if (serialized.data != null)
				wire.write(serialized.data, serialized.doffset, serialized.dlen);
			byte[] message = wire.toByteArray();
			SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(message, 0, message.length);
			// START, TS and END items are replayed; other types are ignored.
			if (holder.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_START)
				edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
			else if (holder.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_TS)
				edge.addToChunkTS(holder.getHolder());
			else if (holder.getRepeaterType() == SanJoseRepeaterHolder.REPEATER_END)
				edge.endChunkTS(holder.getTimecode());
		}
		LiveStreamPacketizerSanJoseChunk edgeChunk = edge.getChunkByIndex(1);
		assertNotNull(edgeChunk);
		// Besides the equal bytes, the key flag set in tag survives the round trip, giving one
		// video key.
		assertTrue(java.util.Arrays.equals(data, bytes(edgeChunk)));
		assertEquals(1, edgeChunk.getVideoKeyCount());
	}

	/** a packet handler for a stream with no known codecs that hands its packets to a packetizer noting their timecodes */
	static SanJosePacketHandler handler(final List<Long> timecodes)
	{
		// The chunk writer is an anonymous LiveStreamPacketizerSanJose subclass: its startChunk
		// does nothing, and its addToChunk only records each holder's timecode.
		SanJosePacketHandler handler = new SanJosePacketHandler();
		handler.setWaitForCodecTime(0);
		handler.setChunkWriter(new LiveStreamPacketizerSanJose()
		{
			public void startChunk(int streamMode, int audioTrackId, int videoTrackId, long timecode)
			{
			}

			public void addToChunk(SanJosePacketHolder packetHolder)
			{
				timecodes.add(packetHolder.getTimecode());
			}
		});
		return handler;
	}

	static AMFPacket data(long timecode)
	{
		// A 4-byte data packet of type 18 with the given absolute timecode.
		AMFPacket packet = new AMFPacket(18, 0, 4);
		System.arraycopy(new byte[] {2, 0, 1, 'x'}, 0, packet.getData(), 0, 4);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Both publish codec ids are -1.
	 */
	static final IMediaStream STREAM = stub(IMediaStream.class, "getPublishVideoCodecId", -1, "getPublishAudioCodecId", -1);

	@Test
	public void packetHandlerPassesDataPacketsAlsoAfterAResetToLowerTimecodes()
	{
		List<Long> timecodes = new ArrayList<Long>();
		SanJosePacketHandler handler = handler(timecodes);
		// Timecodes 5000 and 6000 arrive, then a reset, then 100; all three reach addToChunk in
		// arrival order.
		handler.handlePacket(STREAM, data(5000));
		handler.handlePacket(STREAM, data(6000));
		handler.resetStream(STREAM);
		handler.handlePacket(STREAM, data(100));
		assertEquals(Arrays.asList(5000L, 6000L, 100L), timecodes);
	}

	@Test
	public void requestPathAndBootstrapHelpers()
	{
		// The path splits into application, instance, a stream name that keeps its inner slash,
		// and the query string after '?'.
		SanJoseStreamingURL manifest = new SanJoseStreamingURL("/live/_inst_/cam/sub/manifest.f4m?x=1", 1);
		assertEquals("live", manifest.getAppName());
		assertEquals("_inst_", manifest.getAppInstanceName());
		assertEquals("cam/sub", manifest.getStreamName());
		assertEquals("x=1", manifest.getQueryStr());

		// A full URL with scheme, host and port parses too. With only an application before the
		// stream there is no instance, and the trailing fragment part is not part of the stream
		// name.
		SanJoseStreamingURL fragment = new SanJoseStreamingURL("http://127.0.0.1:1935/vod/cam.mp4/media_b1Seg1-Frag2", 1);
		assertEquals("vod", fragment.getAppName());
		assertNull(fragment.getAppInstanceName());
		assertEquals("cam.mp4", fragment.getStreamName());

		// The ABST string length is one more than the string's length, so an empty string still
		// takes 1 byte.
		assertEquals(4, SanJoseUtilities.getABSTStringLength("abc"));
		assertEquals(1, SanJoseUtilities.getABSTStringLength(""));

		// nested boxes: their sizes are written once complete, while the buffer grows
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(4);
		// The buffer starts with room for 4 bytes and ends at 17: 8 bytes reserved at outer, 8 at
		// inner, then one byte 7.
		long outer = buffer.getFilePointer();
		buffer.write(new byte[8]);
		long inner = buffer.getFilePointer();
		buffer.write(new byte[8]);
		buffer.write(7);
		// Each writeAtomSize writes, as a 4-byte big-endian value at its offset, the length from
		// that offset to the end written so far. That gives 17 - 8 = 9 for inner at bytes 8-11 and
		// 17 for outer at bytes 0-3; the inner box is closed first.
		buffer.writeAtomSize(inner);
		buffer.writeAtomSize(outer);
		buffer.close();
		byte[] box = buffer.toArray();
		assertEquals(17, box.length);
		assertEquals(17, box[3]);
		assertEquals(9, box[8 + 3]);
		assertEquals(7, box[16]);
	}
}

/*
 * Drives LiveStreamPacketizerCupertino with one hand-built chunk holding a video config, a key
 * frame and a group of audio frames. It then reads the resulting MPEG-TS bytes back with small
 * parsers for PIDs, PES starts and payload offsets. The same chunk also goes through the repeater
 * path: the origin's items are written in a byte layout, parsed by
 * CupertinoRepeaterHolder.deserialize and replayed on an edge packetizer, whose chunk must match
 * byte for byte. A last test checks that CupertinoPacketHandler still passes on a data packet with
 * a lower timecode after resetStream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandlerTest;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A live stream's packets cut into an MPEG-TS chunk, and an edge rebuilding that chunk from the origin's repeater items. */
public class CupertinoLiveChunkTest
{
	/**
	 * The packet is created with data.length as its size, and the bytes are copied straight into
	 * getData(), so they start at offset 0.
	 */
	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		return packet;
	}

	static byte[] videoConfig()
	{
		// FLV AVC header, then an AVC decoder configuration record with one SPS and one PPS
		return new byte[] {0x17, 0, 0, 0, 0, 1, 66, 0, 30, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 66, 0, 30, 1, 0, 3, 0x68, (byte)0xCE, 0x38};
	}

	/**
	 * Builds a 5-byte header, a 4-byte big-endian NAL length of which only the two low bytes are
	 * set, and len NAL bytes whose first byte is set. len must fit in 16 bits; for len 1000 the
	 * array has 1009 bytes, and bytes 7 and 8 hold 3 and 0xE8.
	 */
	static byte[] videoFrame(int len)
	{
		byte[] data = new byte[5 + 4 + len];
		data[0] = 0x17;
		data[1] = 1;
		data[7] = (byte)(len >> 8);
		data[8] = (byte)len;
		data[9] = 0x65;
		return data;
	}

	static byte[] aacConfig()
	{
		return new byte[] {(byte)0xAF, 0, 0x12, 0x10}; // AAC LC, 44.1 kHz, stereo
	}

	/**
	 * Two header bytes followed by len zero bytes; the test expects each of these frames to come
	 * out as an ADTS frame of len + 7 bytes.
	 */
	static byte[] aacFrame(int len)
	{
		byte[] data = new byte[2 + len];
		data[0] = (byte)0xAF;
		data[1] = 1;
		return data;
	}

	/**
	 * Opens the chunk with video codec value 7 and audio codec value 10 at timecode 0, then adds
	 * the config holder and the key frame holder. Next comes one holder with no packet, whose
	 * nested holders are the audio config and three frames at timecodes 0, 23 and 46; the second
	 * values 0, 2070 and 4140 are 90 times these. The chunk ends at 2000, the duration the tests
	 * expect.
	 */
	static void feedChunk(LiveStreamPacketizerCupertino packetizer)
	{
		packetizer.startChunk(LiveStreamPacketizerCupertino.STREAMMODE_TS, 7, 10, 0);
		packetizer.addToChunk(new CupertinoPacketHolder(packet(9, videoConfig()), 9, 7, true, 0, 0));
		CupertinoPacketHolder key = new CupertinoPacketHolder(packet(9, videoFrame(1000)), 9, 7, false, 0, 0);
		key.setKey(true);
		packetizer.addToChunk(key);

		CupertinoPacketHolder audioGroup = new CupertinoPacketHolder(null, 8, 10, false, 0, 0);
		audioGroup.addHolder(new CupertinoPacketHolder(packet(8, aacConfig()), 8, 10, true, 0, 0));
		for (int i = 0; i < 3; i++)
			audioGroup.addHolder(new CupertinoPacketHolder(packet(8, aacFrame(200)), 8, 10, false, i * 23, i * 23 * 90));
		packetizer.addToChunk(audioGroup);
		packetizer.endChunk(2000);
	}

	/**
	 * Concatenates the chunk's blocks in list order into one array.
	 */
	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/**
	 * Reads the 13-bit PID of the TS packet at pos from the low 5 bits of its second byte and all
	 * of its third byte.
	 */
	static int pid(byte[] ts, int pos)
	{
		return ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
	}

	/**
	 * Returns the offset of the first 188-byte packet with that PID whose payload unit start bit
	 * (0x40 of the second byte) is set, which is where a PES begins. Returns -1 if there is none.
	 */
	static int firstPES(byte[] ts, int pid)
	{
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			if (pid(ts, pos) == pid && (ts[pos + 1] & 0x40) != 0)
				return pos;
		}
		return -1;
	}

	/**
	 * Skips the 4-byte packet header and, when the adaptation field bit (0x20 of the fourth byte)
	 * is set, the length byte plus that many field bytes. An adaptation field of length 7 puts the
	 * payload at pos + 12.
	 */
	static int payload(byte[] ts, int pos)
	{
		return pos + 4 + (((ts[pos + 3] & 0x20) != 0) ? 1 + (ts[pos + 4] & 0xFF) : 0);
	}

	@Test
	public void liveChunkIsTransportStream()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		feedChunk(packetizer);

		// getAudioCount is 1 for the single audio group, which holds four holders.
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(2000, chunk.getDuration());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(1, chunk.getAudioCount());

		byte[] ts = chunkBytes(chunk);
		// Every TS packet is 188 bytes starting with the sync byte 0x47, so the chunk size must be
		// a whole number of packets.
		assertEquals(chunk.getSize(), ts.length);
		assertEquals(0, ts.length % 188);
		for (int pos = 0; pos < ts.length; pos += 188)
			assertEquals(0x47, ts[pos] & 0xFF);

		// PAT, then PMT, then a video PES (with PCR and random access) and an audio PES of ADTS frames
		assertEquals(CupertinoTSPacketizer.PID_PAT, pid(ts, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(ts, 188));
		int videoPos = firstPES(ts, CupertinoTSPacketizer.PID_VIDEO);
		int audioPos = firstPES(ts, CupertinoTSPacketizer.PID_AUDIO);
		// Both PES starts come after the first two packets (2 × 188 = 376), which hold the PAT and
		// PMT.
		assertTrue(videoPos >= 376 && audioPos >= 376);
		// In the adaptation field flags byte, 0x40 is the random access indicator and 0x10 the PCR
		// flag; both must be set.
		assertEquals(0x50, ts[videoPos + 5] & 0x50);
		// A PES starts with the prefix 00 00 01 and stream id 0xE0 for video. Its header is 9
		// bytes plus the header data length in byte 8, which gives the offset of the NAL data.
		int pes = payload(ts, videoPos);
		assertEquals(0, ts[pes] | ts[pes + 1]);
		assertEquals(1, ts[pes + 2]);
		assertEquals(0xE0, ts[pes + 3] & 0xFF);
		// The delimiter NAL after the first 4-byte start code is 2 bytes long, so the SPS byte
		// follows it after a second 4-byte start code.
		int nal = pes + 9 + (ts[pes + 8] & 0xFF);
		assertEquals(0x09, ts[nal + 4]);          // access unit delimiter
		assertEquals(0x67, ts[nal + 4 + 2 + 4]);  // then the SPS

		// The audio PES uses stream id 0xC0, and its payload opens with the ADTS sync of twelve
		// set bits.
		int audioPes = payload(ts, audioPos);
		assertEquals(0xC0, ts[audioPes + 3] & 0xFF);
		int adts = audioPes + 9 + (ts[audioPes + 8] & 0xFF);
		assertEquals(0xFF, ts[adts] & 0xFF);
		assertEquals(0xF0, ts[adts + 1] & 0xF0);
		// The 13-bit ADTS frame length spans the low 2 bits of byte 3, all of byte 4 and the top 3
		// bits of byte 5. It counts the 7-byte header, so a 200-byte frame gives 207.
		int frameLen = ((ts[adts + 3] & 0x03) << 11) | ((ts[adts + 4] & 0xFF) << 3) | ((ts[adts + 5] & 0xE0) >> 5);
		assertEquals(200 + 7, frameLen);

		// the PAT's CRC covers the section
		assertEquals(0, CupertinoTSPacketizer.crc32(ts, 5, 12 + 4));
	}

	/** Writes repeater items in the form CupertinoRepeaterHolder.deserialize reads (an origin's wire form). */
	static byte[] wire(CupertinoRepeaterHolder holder) throws Exception
	{
		// The header is built on its own so its length is known. The result is a 2-byte big-endian
		// header length, the header, and for a TS item the media block; a header must stay under
		// 65536 bytes.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(header);
		// Every item starts with a byte 1, then its type, timecode, sequence and chunk id; an END
		// item carries nothing more.
		dos.writeByte(1);
		dos.writeByte(holder.getRepeaterType());
		dos.writeLong(holder.getTimecode());
		dos.writeLong(holder.getSequence());
		dos.writeInt(holder.getChunkId());
		if (holder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_START)
		{
			dos.writeInt(holder.getStreamMode());
			dos.writeInt(holder.getVideoCodec());
			dos.writeInt(holder.getAudioCodec());
			// writeUTF throws on null, so a null getEncUrl goes out as an empty string, written as
			// a 2-byte length of 0.
			dos.writeUTF(holder.getEncUrl() == null ? "" : holder.getEncUrl());
			dos.writeShort(0);
		}
		else if (holder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_TS)
		{
			CupertinoTSHolder ts = holder.getHolder();
			// A TS item's header gives the holder's type, data length, codec and key flag. Its
			// block bytes, from getOffset for getLen, follow the header.
			dos.writeByte(ts.getType());
			dos.writeInt(ts.getDataLen());
			dos.writeByte(ts.getCodec());
			dos.writeByte(ts.isKey() ? 1 : 0);
		}
		byte[] h = header.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(h.length >> 8);
		out.write(h.length);
		out.write(h);
		if (holder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_TS)
			out.write(holder.getHolder().getBlock(), holder.getHolder().getOffset(), holder.getHolder().getLen());
		return out.toByteArray();
	}

	@Test
	public void edgeRebuildsOriginChunk() throws Exception
	{
		// Each item the origin yields is sent through wire and deserialize before it is replayed
		// on the edge.
		LiveStreamPacketizerCupertino origin = new LiveStreamPacketizerCupertino();
		feedChunk(origin);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		origin.getRepeaterItems(items, -1);

		LiveStreamPacketizerCupertino edge = new LiveStreamPacketizerCupertino();
		edge.setRepeaterEdge(true);
		int applied = 0;
		// START opens the chunk on the edge with the origin's chunk id, codecs and timecode, TS
		// items are appended, and END closes it at the origin's end timecode. Other types are
		// skipped, and at least three items must be applied.
		for (CupertinoRepeaterHolder item : items)
		{
			byte[] bytes = wire(item);
			CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
			assertNotNull(holder);
			switch (holder.getRepeaterType())
			{
				case CupertinoRepeaterHolder.REPEATER_START:
					edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
					applied++;
					break;
				case CupertinoRepeaterHolder.REPEATER_TS:
					edge.addToChunkTS(holder.getHolder());
					applied++;
					break;
				case CupertinoRepeaterHolder.REPEATER_END:
					edge.endChunkTS(holder.getTimecode());
					applied++;
					break;
				default:
					break;
			}
		}
		assertTrue(applied >= 3);

		// The edge chunk is found under the same file name, has the same duration and holds the
		// origin's exact bytes.
		byte[] originBytes = chunkBytes(origin.getChunkByFilename("media_1.ts"));
		LiveStreamPacketizerCupertinoChunk edgeChunk = edge.getChunkByFilename("media_1.ts");
		assertNotNull(edgeChunk);
		assertEquals(2000, edgeChunk.getDuration());
		assertTrue(java.util.Arrays.equals(originBytes, chunkBytes(edgeChunk)));
	}

	@Test
	public void dataAfterResetStreamIsKept()
	{
		// The writer records only the timecode of each holder it receives and ignores chunk starts
		// and ends.
		final List<Long> data = new ArrayList<Long>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(new ICupertinoChunkWriter()
		{
			public void startChunk(int streamMode, int videoCodec, int audioCodec, long chunkStartTimecode) {}
			public void endChunk(long chunkEndTimecode) {}
			public void addToChunk(CupertinoPacketHolder holder) { data.add(holder.getTimecode()); }
			public boolean isPacketizeAudio() { return true; }
			public boolean isPacketizeVideo() { return true; }
			public boolean isPacketizeData() { return true; }
			public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {}
			public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {}
		});
		// The stream comes from the model package's packet handler test and publishes video codec
		// 7 and audio codec 10.
		IMediaStream stream = LiveStreamPacketizerPacketHandlerTest.stream();
		// A type 18 packet at timecode 5000 arrives before the reset and one at 100 after it. Both
		// must reach the writer in arrival order, the second despite its lower timecode.
		AMFPacket late = packet(18, new byte[] {2, 0, 0});
		late.setAbsTimecode(5000);
		handler.handlePacket(stream, late);
		// the publisher restarts its timecodes
		handler.resetStream(stream);
		AMFPacket early = packet(18, new byte[] {2, 0, 0});
		early.setAbsTimecode(100);
		handler.handlePacket(stream, early);

		assertEquals(Arrays.asList(5000L, 100L), data);
	}
}

/*
 * Builds an audio-only chunk from one AAC config packet and five AAC frame packets, then checks
 * its byte layout. The chunk must be an ID3 tag whose last eight bytes hold the first packet's
 * timestamp, followed by exactly five ADTS frames that fill the rest of the bytes. The packet
 * builders and the chunk flattening are borrowed from CupertinoLiveChunkTest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A file reader's audio packets filled into an audio-only VOD chunk: timestamp ID3 tag, then raw ADTS frames. */
public class CupertinoVODChunkerTest
{
	@Test
	public void audioOnlyChunkIsID3ThenADTS()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// The config packet comes first, at time 900000, so it sets both the ADTS profile and the
		// timestamp the ID3 tag carries; the frames that follow step by 2090 each.
		packets.add(new CupertinoPacketHolder(CupertinoLiveChunkTest.packet(8, CupertinoLiveChunkTest.aacConfig()), 900000));
		for (int i = 0; i < 5; i++)
			packets.add(new CupertinoPacketHolder(CupertinoLiveChunkTest.packet(8, CupertinoLiveChunkTest.aacFrame(100 + i)), 900000 + i * 2090));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.setStartTimecode(10000);
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.setAudioGroupCount(2);
		// Five frames grouped by two give groups of 2, 2 and 1, which is the 3 that getAudioCount
		// reports.
		chunker.fillChunk(null, null, null, true, chunk, packets, 7, 10, new ID3Frames(), new ID3Frames());

		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		assertEquals(3, chunk.getAudioCount()); // 5 frames in groups of 2

		byte[] bytes = CupertinoLiveChunkTest.chunkBytes(chunk);
		assertEquals('I', bytes[0]);
		assertEquals('D', bytes[1]);
		assertEquals('3', bytes[2]);
		// ID3 tag sizes are syncsafe, with seven bits in each of bytes 6 to 9, and they exclude
		// the 10 byte tag header, which is added back here.
		int tagLen = 10 + ((bytes[6] & 0x7F) << 21 | (bytes[7] & 0x7F) << 14 | (bytes[8] & 0x7F) << 7 | (bytes[9] & 0x7F));
		// the tag ends with the 33 bit transport stream time of the first packet
		long ts = 0;
		for (int i = tagLen - 8; i < tagLen; i++)
			ts = (ts << 8) | (bytes[i] & 0xFF);
		assertEquals(900000, ts);

		int pos = tagLen;
		for (int i = 0; i < 5; i++)
		{
			assertEquals(0xFF, bytes[pos] & 0xFF);
			// The 13 bit ADTS frame length spans bytes 3 to 5 and counts the 7 byte header, so
			// frame i is 107 + i bytes long.
			int frameLen = ((bytes[pos + 3] & 0x03) << 11) | ((bytes[pos + 4] & 0xFF) << 3) | ((bytes[pos + 5] & 0xE0) >> 5);
			assertEquals(7 + 100 + i, frameLen);
			assertEquals(1, (bytes[pos + 2] >> 6) & 0x03); // AAC LC from the config
			pos += frameLen;
		}
		// Reaching exactly the array length shows that nothing follows the fifth frame.
		assertEquals(bytes.length, pos);
	}
}

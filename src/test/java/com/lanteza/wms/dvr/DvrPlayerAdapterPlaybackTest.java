package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.TestStubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DVR playback through the HTTP streamers: each streamer's DVR player adapter builds its playlist or manifest for a time
 * range of a recorded store, as the streamer's HTTP adapter asks it to once the store is found.
 * The request paths and query names that pick the store and range are hidden strings, so the range is made here. Playlist
 * keywords and XML tags are hidden strings too, so only the values that the adapters put between them are checked.
 * The chunk and fragment requests stop at hidden box names (the chunk boxes that DvrChunkToAMFPacketParser and the
 * adapters look up), so no chunk bytes are read back here.
 */
public class DvrPlayerAdapterPlaybackTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Four 2 second chunks of H.264 video and AAC audio from packet time 50000 (DVR time 0). */
	private IDvrStreamStore record()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setCodecConfig(new byte[] {1, 66, 0, 30, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 66, 0, 30, 1, 0, 3, 0x68, (byte)0xCE, 0x38});
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setCodecConfig(new byte[] {0x12, 0x10});

		DvrTestStores.TestStore store = DvrTestStores.createStore(tmp.getRoot(), 0);
		assertTrue(store.startRecording());
		for (int c = 0; c < 4; c++)
		{
			DvrPacketHolder videoChunk = DvrTestStores.chunk(9, 50000 + c * 2000, 4, 500);
			videoChunk.setCodecInfo(video);
			DvrPacketHolder audioChunk = DvrTestStores.chunk(8, 50000 + c * 2000, 4, 500);
			audioChunk.setCodecInfo(audio);
			assertEquals(c, store.storeChunks(2000, videoChunk, 2000, audioChunk, 0, null));
		}
		return store;
	}

	/** Packet times 52000 to 56000: DVR times 2000 to 6000, which the adapters widen to the chunks 1 to 3. */
	private static DvrPlaylistRequest range()
	{
		DvrPlaylistRequest range = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		range.setPlaylistStart(52000);
		range.setPlaylistEnd(56000);
		return range;
	}

	@Test
	public void appleStylePlaylistListsTheChunksOfTheRange()
	{
		byte[] playlist = new DvrPlayerAdapterCupertino().getAbsolutePlaylist(new HTTPStreamerApplicationContextCupertinoStreamer(), record(), false, range(), null);
		assertNotNull(playlist);

		// version 3, target duration 3 (the longest chunk, 2 s, rounded up past it), media sequence 1,
		// then each chunk's duration in seconds and its index
		assertEquals(Arrays.asList("3", "3", "1", "2", "1", "2", "2", "2", "3"), Arrays.asList(new String(playlist).split("\n")));
	}

	@Test
	public void adobeStyleBootstrapAndManifestCoverTheRange()
	{
		IDvrStreamStore store = record();
		DvrPlayerAdapterSanJose adapter = new DvrPlayerAdapterSanJose();
		HTTPStreamerApplicationContextSanJoseStreamer context = new HTTPStreamerApplicationContextSanJoseStreamer();

		byte[] bootstrap = adapter.getPlaylistAbst(context, store, range());
		assertNotNull(bootstrap);
		// the bootstrap box's size covers all of it
		assertEquals(bootstrap.length, BufferUtils.byteArrayToInt(bootstrap, 0, 4));
		// its fragment run table ends it: one run, as the three chunks last equally long, from fragment 2 (chunk 1)
		// at 2000 for 2000 each, in the 1000 timescale
		int run = bootstrap.length - 16;
		assertEquals(1, BufferUtils.byteArrayToInt(bootstrap, run - 4, 4));
		assertEquals(2, BufferUtils.byteArrayToInt(bootstrap, run, 4));
		assertEquals(2000, BufferUtils.byteArrayToLong(bootstrap, run + 4, 8));
		assertEquals(2000, BufferUtils.byteArrayToInt(bootstrap, run + 12, 4));

		// the manifest names the stream and its recorded duration in seconds, 2 to 8
		List<String> manifest = Arrays.asList(adapter.getPlaylistF4M(context, store, range()).split("\n"));
		assertTrue(manifest.contains("myStream_0"));
		assertTrue(manifest.contains("6"));
	}

	@Test
	public void microsoftStyleManifestHasATimelineLineForEachChunkOfTheRange()
	{
		byte[] manifest = new DvrPlayerAdapterSmoothStreaming().getAbsolutePlaylist(new HTTPStreamerApplicationContextSmoothStreamer(), record(), range());
		assertNotNull(manifest);

		// two header lines, then for the video and the audio stream its header, its quality level, one timeline line
		// for each of the chunks 1 to 3, and its end
		assertEquals(2 + 2 * (3 + 3), new String(manifest).split("\n", -1).length - 1);
	}

	@Test
	public void customAlignmentKeepsTheLastEntryOfItsLastDirectSpan()
	{
		IDvrStreamStore store = record();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int c = 0; c < 4; c++)
			entries.add(store.getRecordedEntryByIndex(9, c));
		// one span of the store itself from its first chunk on
		DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(TestStubs.stub(IDvrMbrPlaylistAlignment.class), store, 0);
		alignment.addSpan(0, 0, 0, 0);
		assertEquals(4, new DvrPlayerAdapterCupertino().dvrEntriesToShiftedEntries(new HTTPStreamerApplicationContextCupertinoStreamer(), store, entries, null, alignment).size());
	}
}

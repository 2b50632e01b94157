package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrSimpleAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrSimplePlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Record, play back, purge and align: audio packets stored as chunks in a store in a temporary folder, read back in order
 * and found for a time range, the store's manifest carried over to another store (as a repeater does), old chunks purged,
 * and two bitrates of a recording lined up.
 * The stores are set up by DvrTestStores.
 */
public class DvrRecordableStoreTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordsChunksIntoTheStoreAndReadsThemBackInOrder()
	{
		DvrTestStores.TestStore store = DvrTestStores.createStore(tmp.getRoot(), 0);
		assertTrue(store.getFileSystem().getBasePath().startsWith(tmp.getRoot().getAbsolutePath()));
		// an audio-only chunk before recording starts is turned away
		assertEquals(-1, store.storeChunks(0, null, 2000, DvrTestStores.chunk(8, 48000, 4, 500), 0, null));
		assertTrue(store.startRecording());

		// three 2 second chunks of audio packets starting at packet time 50000
		for (int c = 0; c < 3; c++)
			assertTrue(store.storeChunks(0, null, 2000, DvrTestStores.chunk(8, 50000 + c * 2000, 4, 500), 0, null) >= 0);

		IDvrManifest manifest = store.getManifest();
		assertTrue(manifest.hasAudio());
		List<DvrManifestEntry> entries = manifest.getRecordedEntries(8);
		assertEquals(3, entries.size());
		assertEquals(1, manifest.getRecordedEntries(998).size());
		// each entry went to the persister as it was added: the time mapping and the three chunks
		assertEquals(4, store.persister.persisted.size());

		// the chunks come back in order on the DVR timeline, which starts at 0 for the first packet time
		long expectedStart = 0;
		for (DvrManifestEntry entry : entries)
		{
			assertEquals(expectedStart, entry.getStartTimecode());
			DvrChunk chunk = store.getDvrChunkByIndex(8, entry.getIndex());
			assertNotNull(chunk);
			assertEquals(expectedStart, chunk.getDvrStart());
			assertEquals(50000 + expectedStart, chunk.getPacketStart());
			// the chunk's four packets, in the order they were recorded
			byte[] bytes = chunk.getBytes();
			assertEquals(4 * 6, bytes.length);
			for (int i = 0; i < 4; i++)
			{
				assertEquals(i, bytes[i * 6 + 1]);
				assertEquals((byte)((50000 + expectedStart) / 100), bytes[i * 6 + 2]);
			}
			// a copy sharing the chunk's encryptions equals it, and finds it as a hash key
			DvrChunk copy = new DvrChunk();
			copy.deepCopy(chunk);
			copy.setEncrypts(chunk.getEncryptionHolder());
			assertTrue(new HashSet<DvrChunk>(Arrays.asList(chunk)).contains(copy));
			expectedStart += 2000;
		}
		assertEquals(2000, manifest.getTimeMap().toDvr(52000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(2000, store.getDvrChunkAtTime(8, 2000).getDvrStart());

		// an HTTP streamer's player adapter finds chunks for a range given in packet time, and none past the recording
		IDvrPlayerAdapter adapter = new DvrPlayerAdapterCupertino();
		DvrPlaylistRequest range = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		range.setPlaylistStart(52000);
		range.setPlaylistEnd(56000);
		assertTrue(adapter.isPlaylistReady(store, range));
		range.setPlaylistStart(60000);
		range.setPlaylistEnd(64000);
		assertFalse(adapter.isPlaylistReady(store, range));

		// a second store takes the manifest over, as a loaded or repeated store does
		DvrInternalManifest copy = new DvrInternalManifest();
		copy.deserialize(manifest.serialize(false));
		assertEquals(3, copy.getRecordedEntries(8).size());
		assertEquals(manifest.getRecordedEntryByIndex(8, entries.get(2).getIndex()).getStartTimecode(),
				copy.getRecordedEntryByIndex(8, entries.get(2).getIndex()).getStartTimecode());
		assertArrayEquals(manifest.serialize(false), copy.serialize(false));
	}

	@Test
	public void purgesChunksThatLeaveTheWindow()
	{
		DvrTestStores.TestStore store = DvrTestStores.createStore(tmp.getRoot(), 6);
		final List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		store.addDvrChunkListener(new IDvrStoreChunkListener()
		{
			public void preChunkAdded(DvrStreamStoreBase s) {}
			public void postChunkAdded(DvrStreamStoreBase s) {}
			public void preChunksPurged(DvrStreamStoreBase s, DvrManifestEntryRangeGroup ranges) {}
			public void postChunksPurged(DvrStreamStoreBase s, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> entries)
			{
				purged.addAll(entries);
			}
		});
		assertTrue(store.startRecording());

		// ten 2 second chunks with a 6 second window: at 18 s the chunks ending before 12 s go,
		// except the last of them, which is kept as the step into the window
		for (int c = 0; c < 10; c++)
			assertTrue(store.storeChunks(0, null, 2000, DvrTestStores.chunk(8, c * 2000, 4, 500), 0, null) >= 0);

		assertEquals(18000, store.getPurgeController().getCurrentTime());
		assertEquals(4, purged.size());
		for (int i = 0; i < 4; i++)
		{
			assertNull(store.getManifest().getRecordedEntryByIndex(8, i));
			assertNull(store.getDvrChunkByIndex(8, i));
		}
		for (int i = 4; i < 10; i++)
			assertNotNull(store.getDvrChunkByIndex(8, i));
		assertEquals(1, store.getManifest().getRecordedEntries(998).size());
		assertEquals(1, store.persister.purgedContainers.size());
		// the purged indexes and the kept ones share none
		assertTrue(IndexRange.intersection(new IndexRange(0, 3), new IndexRange(4, 9)).isEmpty());
	}

	@Test
	public void alignsTheBitratesOfRecordedStores() throws Exception
	{
		// the same ten chunks recorded at two bitrates; the low one keeps a 6 second window, so its chunks 0-3 are gone
		DvrTestStores.TestStore low = DvrTestStores.createStore(tmp.newFolder("low"), 6);
		DvrTestStores.TestStore high = DvrTestStores.createStore(tmp.newFolder("high"), 0);
		assertTrue(low.startRecording() && high.startRecording());
		for (int c = 0; c < 10; c++)
		{
			low.storeChunks(0, null, 2000, DvrTestStores.chunk(8, c * 2000, 4, 500), 0, null);
			high.storeChunks(0, null, 2000, DvrTestStores.chunk(8, c * 2000, 4, 500), 0, null);
		}

		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(300000L, 600000L), Arrays.<IDvrStreamStore>asList(low, high));
		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();

		// packet times only go forward, so the stores line up by packet time; each store's first chunk starts the playlist
		assertEquals(IDvrConstants.DvrTimeScale.PACKET_TIME, alignment.getTimeScale());
		assertEquals(4, alignment.getAlignmentByBitrate(300000L).getStoreIndex(0));
		assertEquals(9, alignment.getAlignmentByBitrate(300000L).getStoreIndex(5));
		assertEquals(0, alignment.getAlignmentByBitrate(600000L).getStoreIndex(0));
	}
}

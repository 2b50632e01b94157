/*
 * Unit checks for three small playlist pieces: the write control's video frame filter, index
 * lookup in Playlist, and the first and last timecodes that the write results keep.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistRulesTest
{
	// first byte of an FLV video tag: frame type in the high bits (1 key, 2 inter, 3 disposable)
	private static final int KEY = 0x17;
	private static final int INTER = 0x27;
	private static final int DISPOSABLE = 0x37;

	@Test
	public void videoFilterPassesOnlyTheFrameTypesItsBitsName()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		assertTrue(control.testVideoFrame(DISPOSABLE));

		// A filter of 1 admits only key frames. A filter of 3 (bits 1 and 2) also admits inter
		// frames but still refuses disposable ones.
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(KEY));
		assertFalse(control.testVideoFrame(INTER));
		assertFalse(control.testVideoFrame(DISPOSABLE));

		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(INTER));
		assertFalse(control.testVideoFrame(DISPOSABLE));

		// reset lifts the filter, so disposable frames pass again, as they do on a fresh control.
		control.reset();
		assertTrue(control.testVideoFrame(DISPOSABLE));
	}

	@Test
	public void playlistHandsOutItsItemsInOrderAndNothingPastTheEnd()
	{
		Playlist playlist = new Playlist();
		PlaylistNode first = new PlaylistNode();
		PlaylistNode second = new PlaylistNode();
		playlist.add(first);
		playlist.add(second);

		assertEquals(2, playlist.size());
		assertSame(first, playlist.get(0));
		assertSame(second, playlist.get(1));
		// Indexes past either end give null rather than an exception.
		assertNull(playlist.get(2));
		assertNull(playlist.get(-1));

		playlist.clear();
		assertNull(playlist.get(0));
	}

	@Test
	public void writeResultsKeepTheFirstTimecodeOfAPass()
	{
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		results.setLastTC(40);
		// Only the first setLastTC call of a pass records the first timecode, and later calls move
		// only the last one. reset starts a new pass, so 120 becomes the first timecode.
		results.setLastTC(80);
		assertEquals(40, results.getFirstTC());
		assertEquals(80, results.getLastTC());
		results.reset();
		results.setLastTC(120);
		assertEquals(120, results.getFirstTC());
	}
}

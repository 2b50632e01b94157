/*
 * Checks that writePackets, given fast play settings whose last argument is -1, turns the reader's
 * file stream to direction -1; the reader's container, cursor and file stream are assigned
 * directly.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.file.PlaylistCursor;

import org.junit.Test;

public class MediaReaderH264Test
{
	@Test
	public void reverseFastPlayReadsTheFileBackward()
	{
		MediaReaderH264 reader = new MediaReaderH264();
		DirectRandomAccessReader file = new DirectRandomAccessReader();
		reader.container = new QTMediaContainer("", 0, 0, 8);
		reader.cursor = new H264Cursor(null, null, null);
		// The same reader object is kept in file so its direction can be read back after
		// writePackets.
		reader.videoFileStream = file;
		PlaylistCursor cursor = new PlaylistCursor();

		reader.writePackets(null, null, null, null, null, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[6], new FastPlaySettings(4.0, 10.0, -1), false);
		assertEquals(-1, file.getDirecton());
	}
}

/*
 * Checks that PlaylistSeeker keeps a seek asked for while a seek is running. The first time the
 * stubbed reader's result timecode is read, it asks for a new seek, and after run the cursor must
 * hold that later request.
 */
package com.lanteza.wms.stream.file;

import static com.lanteza.wms.stream.TestStubs.stub;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import org.junit.Test;

public class PlaylistSeekerTest
{
	@Test
	public void seekAskedWhileSeekingIsCarriedOut()
	{
		// A one-element array lets the anonymous result reach the seeker, which is built after it.
		final PlaylistSeeker[] seeker = new PlaylistSeeker[1];
		// the reader lands on 1000; while it seeks, a seek to 2000 is asked for
		PlaylistSeekResult landed = new PlaylistSeekResult(1000)
		{
			private boolean asked = false;

			@Override
			public long getResultTimecode()
			{
				if (!asked)
				{
					asked = true;
					seeker[0].seek(2000, PlaylistPlayer.SEEKTYPE_NONE);
				}
				return super.getResultTimecode();
			}
		};
		PlaylistCursor cursor = new PlaylistCursor();
		seeker[0] = new PlaylistSeeker(stub(IMediaStream.class), stub(IMediaReader.class, "seek", landed), cursor);
		seeker[0].seek(1000, PlaylistPlayer.SEEKTYPE_NONE);
		seeker[0].run();

		assertEquals(2000, cursor.getSeekReqLocation());
	}
}

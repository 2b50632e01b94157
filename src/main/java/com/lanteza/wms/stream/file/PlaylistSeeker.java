/*
 * Runs a seek on a media reader on its own thread and then hands the result to the playlist
 * cursor. seek records the requested timecode and type under the seeker's lock and marks the
 * cursor as seeking, so it must be called before run reads them. run seeks, repeats while newer
 * requests keep arriving, and then publishes the outcome to the cursor while holding the stream's
 * lock. The locks are always taken seeker first, then stream.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable {
	private boolean running = false;
	private boolean seeking = false;
	private long seekTimecode;
	private boolean seekRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor) {
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run() {
		long seekResLocation = 0;
		long newSeekTimecode;
		synchronized (this) {
			running = true;
			newSeekTimecode = seekTimecode;
			seekRequested = false;
		}
		do {
			// The reader gets mode 1 for an unpause seek and mode 3 for every other seek type.
			PlaylistSeekResult seekResult = reader.seek(newSeekTimecode, seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE ? 1 : 3);
			// A failed seek rewinds the reader and reports location 0.
			if (seekResult == null) {
				seekResLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.copyValueOf("", 125 - 36));
			} else {
				seekResLocation = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.copyValueOf("", -46 - -34) + seekResult.getResultTimecode());
			}
			synchronized (this) {
				// a newer seek request arrived while seeking: seek again
				if (seekRequested) {
					newSeekTimecode = seekTimecode;
					seekRequested = false;
					continue;
				}
				running = false;
				seeking = false;
				// All cursor fields are updated under the stream lock, so the player never sees a
				// partly updated seek state.
				synchronized (stream) {
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(newSeekTimecode);
					cursor.setSeekResLocation(seekResLocation);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				break;
			}
		} while (true);
	}

	/**
	 * Marks the cursor as seeking right away. If run is already working, the new timecode is
	 * picked up at its next check.
	 */
	public synchronized void seek(long timecode, int seekType) {
		cursor.setSeeking(true);
		seekTimecode = timecode;
		this.seekType = seekType;
		seekRequested = true;
	}
}

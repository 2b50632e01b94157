/*
 * Plays files from the application instance's stream storage folder through a playlist. init
 * creates a Playlist and a PlaylistPlayer bound to the stream, and must run before setName, which
 * returns early while the playlist is null. setName checks each requested name against the storage
 * folder, builds a PlaylistNode with a file URL and appends it to the playlist, starting the
 * player when the list was empty. Most other methods forward to the PlaylistPlayer and do nothing
 * when it is absent. shutdown nulls both objects, so every later call becomes a no-op.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class MediaStreamFilePlay extends MediaStreamPlay {
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; it defaults to true.
	 */
	private boolean throttled = true;

	public MediaStreamFilePlay() {
		super();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent) {
		super.init(stream, parent);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
		if (playlistPlayer != null)
			playlistPlayer.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
		if (playlist == null)
			return;
		try {
			String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			String relPath = name + "" + (streamExt == null ? "" : streamExt);
			// The URL-decoded form is checked as well, so a percent-encoded "../" that would
			// resolve outside the storage folder is also rejected.
			if (!isInsideFolder(storagePath, relPath) || !isInsideFolder(storagePath, URLDecoder.decode(relPath, "UTF-8")))
				throw new IllegalArgumentException(name);
			// Reset modes 1 and 3 stop the current playback and empty the queue before adding; any
			// other value appends behind the existing entries.
			if (playReset == 1 || playReset == 3) {
				reset(true);
				playlist.clear();
			}
			PlaylistNode p = new PlaylistNode();
			p.setName(name);
			p.setPlayStart(playStart);
			p.setPlayLen(playLen);
			p.setPlayReset(playReset);
			p.setStreamExt(streamExt);
			p.setQueryStr(queryStr);
			String urlStr = parent.getStreams().getAppInstance().getStreamStoragePath();
			urlStr = URLUtils.pathToFileURL(urlStr);
			// Rechecks the exact name and extension suffix that is appended to the URL below.
			if (!isInsideFolder(storagePath, name + "" + p.getStreamExt())
					|| !isInsideFolder(storagePath, URLDecoder.decode(name + "" + p.getStreamExt(), "UTF-8")))
				throw new IllegalArgumentException(name);
			urlStr = urlStr + "" + name + "" + p.getStreamExt();
			p.setURL(new URL(urlStr));
			// The player is started only when this node is the first in the list; later nodes just
			// queue behind it.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
			playlist.add(p);
		} catch (Exception e) {
			// Any failure, including a rejected path, is logged here and no node is added.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.equals(51 * 15, "") + e.toString());
		}
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links, and then the target's
	 * parents are walked up to the root. For example, with base /data/content, the relative path
	 * "../etc/x" gives /data/etc/x, then /data, then /; none equals the base, so the result is
	 * false. A null base becomes the empty path, which canonicalizes to the working directory.
	 */
	private static boolean isInsideFolder(String basePath, String relPath) throws IOException {
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		for (File f = target; f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}

	public void seek(int timecode) {
		if (playlistPlayer != null) {
			playlistPlayer.seek(timecode);
		}
	}

	public void pause(int notify, long location) {
		if (playlistPlayer != null) {
			playlistPlayer.pause(notify, location);
		}
	}

	public void pauseRaw(int notify, long location) {
		if (playlistPlayer != null) {
			playlistPlayer.pauseRaw(notify, location);
		}
	}

	/**
	 * Returns 0 when the parent map is closed or there is no player; otherwise it returns whatever
	 * the player reports for this write pass.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters) {
		if (!parent.isOpen())
			return 0;
		if (playlistPlayer != null)
			return playlistPlayer.play(parent, outStream, audioObj, videoObj, dataObj, counters);
		return 0;
	}

	/**
	 * Writes nothing; true only means the parent is open and a player exists.
	 */
	public boolean play() {
		if (!parent.isOpen())
			return false;
		if (playlistPlayer != null) {
			return true;
		}
		return false;
	}

	@Override
	public void setBufferTime(int ms) {
		super.setBufferTime(ms);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(ms);
	}

	public void resetNoLookup() {
		reset(true);
	}

	public void reset(boolean resetDependants) {
		if (playlistPlayer != null)
			playlistPlayer.reset(resetDependants);
	}

	/**
	 * The player is shut down before the playlist is cleared, and both are then nulled.
	 */
	public void shutdown() {
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close() {
	}

	public void interruptPlay() {
		if (playlistPlayer != null) {
			playlistPlayer.interruptPlay();
		}
	}

	public void startPlay() {
		if (playlistPlayer != null) {
			playlistPlayer.startPlay();
		}
	}

	public void switchPlay() {
		if (playlistPlayer != null) {
			playlistPlayer.switchPlay();
		}
	}

	public boolean isThrottled() {
		return throttled;
	}

	public void setThrottled(boolean throttled) {
		this.throttled = throttled;
	}

	public void updateLoggingValues() {
		if (playlistPlayer != null) {
			playlistPlayer.updateLoggingValues();
		}
	}
	
	/**
	 * Returns 0 when there is no player, for example after shutdown.
	 */
	public double length()
	{
		double r = 0;
		if (playlistPlayer != null) {
			r = playlistPlayer.length();
		}
		
		return r;
	}

	public long size()
	{
		long r = 0;
		if (playlistPlayer != null) {
			r = playlistPlayer.size();
		}
		
		return r;
	}
	

}

/*
 * Declares the contract that Cupertino stream indexes follow: setup through init, building the
 * index through indexFile and addIndexItem, producing playlist text, and filling chunks. It also
 * exposes per-stream metadata such as names, bitrates, codec info, ID3 frames, encryption details
 * and a play window, all of which callers can query by name or bitrate.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * Takes the playback window (playStart, playDuration) together with the stream identity and
	 * title, before any index is built.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String titleStr,
			long playStart, long playDuration);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int idx);

	public int getIndexCount();

	/**
	 * HTTPStreamerCupertinoIndexPlaylist does not read bMultiResOffset; its output depends only on
	 * the nodes that indexFile built.
	 */
	public String getPlaylistStr(boolean bMultiResOffset);

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public boolean isDoEncryption();

	public String getEncURL();

	public CupertinoEncInfo getEncInfo();

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkStreamName, boolean isAudioOnlyStream);

	/**
	 * The implementations shown here name the third parameter firstChunk rather than cacheChunk,
	 * so go by the position of the argument, not its name.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean cacheChunk);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	/**
	 * Implementations may filter names through adjustStreamName, so callers that need one name per
	 * bitrate should use getStreamNamesRaw.
	 */
	public List<String> getStreamNames();

	/**
	 * In the playlist implementation the order matches getStreamNamesRaw, entry for entry.
	 */
	public List<Long> getStreamBitrates();

	public List<String> getStreamNamesRaw();

	public int getStreamMode();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();

	public void setAudioCodec(int audioCodec);

	public int getID3Bitrate(boolean audioOnly);

	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public double getDuration();

	public void setDuration(double duration);

	public WMSProperties getProperties();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
	
	/**
	 * Returns null when no stream has exactly this bitrate; when several share it, the
	 * implementation returns the one indexed last.
	 */
	public String getStreamNameByBitrate(long bitrate);

}

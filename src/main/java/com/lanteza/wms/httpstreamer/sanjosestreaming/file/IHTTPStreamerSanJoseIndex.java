/*
 * Declares the index that a San Jose session builds over a file. init takes the session, scheme,
 * stream name and play window. open and indexFile build the index. The getters then serve stream
 * names, bitrates, bootstrap bytes, the playlist and chunks by bitrate and fragment number, until
 * close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String scheme, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpSession);
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	/**
	 * Bitrates are passed as strings here and in bitrateStrToStreamName, but as an int in
	 * getChunk.
	 */
	public byte[] getABSTData(String bitrateStr);
	public String getPlaylistStr();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragNumber);
	public IHTTPStreamerSession getHttpStreamerSession();
	public TranscoderVODSession getTranscoderSession();
}

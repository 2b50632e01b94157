/*
 * Declares the index that a smooth streaming session builds over a file. init takes the session,
 * stream and play window, and open and indexFile build the index. getPlaylistStr, getStreamNames
 * and getFragment then serve it until close, with getFragment choosing by track type, track number
 * and timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void indexFile();
	public void close();
	public String getPlaylistStr();
	public List<String> getStreamNames();
	public PacketFragmentList getFragment(int trackType, int trackNumber, long timeCode, boolean bForce);
}

/*
 * Declares what a DVR player needs from the store layer: which stream version to play, the bitrate
 * of a span of entries, a playlist request built from a streaming context and the query
 * parameters, whether that playlist can be served yet, and the alignment used across bitrates for
 * a session. The playlist request and the readiness check each come in a one-store form and a
 * list-of-stores form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName);
	public int calcBitrate(IDvrStreamStore store, int mediaType, long playlistStart);
	public int calcBitrate(List<DvrManifestEntry> entries);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpSessionContext, IDvrStreamStore dvrStream, Map<String, String> queryParameters);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpSessionContext, List<IDvrStreamStore> dvrStreamList, Map<String, String> queryParameters);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest dvrRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest dvrRequest);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}

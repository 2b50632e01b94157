/*
 * Callbacks for play, pause, seek, publish, unpublish and stop of a stream, with play start,
 * length and locations passed as doubles.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	public void onPause(IMediaStream stream, boolean isPause, double location);
	public void onSeek(IMediaStream stream, double location);
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onStop(IMediaStream stream);
}

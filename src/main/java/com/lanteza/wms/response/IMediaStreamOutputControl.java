/*
 * ResponseStreams.output calls these only when its output stream implements this interface. It
 * calls startResponseStreams once, startStreamPlay and stopStreamPlay around each stream it plays,
 * and stopResponseStreams once at the end.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

/** An output stream that is told when the play data of a client's streams starts and ends, stream by stream. */
public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams arrStreams);

	public void stopResponseStreams(IClient client, ResponseStreams arrStreams);

	public void startStreamPlay(IMediaStream stream);

	public void stopStreamPlay(IMediaStream stream);
}

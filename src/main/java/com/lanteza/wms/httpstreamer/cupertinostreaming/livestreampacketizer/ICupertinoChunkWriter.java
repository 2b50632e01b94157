/*
 * Contract for a sink that builds one chunk at a time. A caller opens a chunk with startChunk,
 * feeds it packet holders through addToChunk, and closes it with endChunk. The isPacketize flags
 * say which kinds of track the sink accepts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long chunkStartTimecode);
	public void endChunk(long chunkEndTimecode);
	public void addToChunk(CupertinoPacketHolder holder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}

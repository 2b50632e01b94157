/*
 * Declares the sink that packetized media is written into, one chunk at a time. startChunk opens a
 * chunk with the stream mode, codecs and start time. addToChunk adds holders, endChunk closes the
 * chunk with its end time, and the flags say which media kinds are taken.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long chunkStartTimecode);
	public void endChunk(long chunkEndTimecode);
	public void addToChunk(SanJosePacketHolder holder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void setMetaData(SanJosePacketHolder metaDataHolder);
}

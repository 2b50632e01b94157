/*
 * Builds video, audio or data DvrChunks from a DvrPacketHolder with a start timecode, chunk index
 * and duration, and an onMetadata chunk from one AMF packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long timecode, int chunkIndex, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrAudioChunk(long timecode, int chunkIndex, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long timecode, int chunkIndex, int duration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket onMetadataPacket);
}

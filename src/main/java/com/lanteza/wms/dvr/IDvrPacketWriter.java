/*
 * Receives a stream's packets for DVR recording. It reports which tracks it can record and takes
 * the audio and video codec info. It builds chunks from a start, packet holders and an end, and
 * takes onMetaData packets with their timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	/**
	 * The start carries the packet type, both codec ids and the start packet and UTC timecodes;
	 * the end carries the end timecode and the audio end timecode.
	 */
	public void startChunk(int packetType, int videoCodecId, int audioCodecId, long startTimecode, long startUtcTimecode);
	public void addToChunk(DvrPacketHolder holder);
	public void endChunk(long endTimecode, long endAudioTimecode);
	public void sendOnMetadata(long timecode, AMFPacket onMetaDataPacket);
}

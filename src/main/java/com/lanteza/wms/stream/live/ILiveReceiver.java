/*
 * Contract of the object that takes in a live stream's packet data. Data arrives in pieces through
 * the add methods, each with offset, length, the packet's total length and its timecode. It keeps
 * the latest packet, the latest key frame, the packets to play, codec config packets by timecode
 * and codec ids, and it hands out packetizers by name. The missing-byte methods take a default
 * value from the caller. isPublishStreamReady is told whether audio and video are each required.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public int getVideoMissing(int defaultIfNone);
	public int getDataMissing(int defaultIfNone);
	public int getAudioMissing(int defaultIfNone);
	public void addVideoData(byte[] data, int off, int len, int totalLen, long ts);
	public void addDataData(byte[] data, int off, int len, int totalLen, long ts);
	public void addAudioData(byte[] data, int off, int len, int totalLen, long ts);
	public long getMaxTimecode();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public void trim();
	public void shutdown();
	public void close();
	public void resetTimecodes();
	public void updateLoggingValues();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public void flush();
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
}

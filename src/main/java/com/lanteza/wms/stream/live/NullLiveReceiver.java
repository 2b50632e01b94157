/*
 * Tracks, for each of audio, video and data, how many bytes of the message now arriving have come
 * in, so getXMissing can tell how many remain. startXPacket and resetTimecodes set the counts to
 * zero, and each addXData wraps its count back to 0 once the message's total length is reached.
 * Codec ids start at -1, and publishing counts as ready only for the checked kinds whose id has
 * been set to 0 or more. Every packet, packetizer and codec config query answers null or empty.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps no packets: it only counts how much of each message has
 * come in, so that the stream can read the rest. The HTTP streaming repeaters extend it
 * and hand the packets to their packetizers instead.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Bytes of the current audio, video and data message seen so far; each falls back to 0 when
	 * its message completes.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * -1 means not known yet; isPublishStreamReady treats any value below 0 as not ready.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Example: len 128 with audioLevel 60 leaves 68 bytes to read; before anything has arrived,
	 * the result is len itself.
	 */
	public int getAudioMissing(int len)
	{
		return len - audioLevel;
	}

	public int getVideoMissing(int len)
	{
		return len - videoLevel;
	}

	public int getDataMissing(int len)
	{
		return len - dataLevel;
	}

	public void addAudioData(byte[] data, int off, int len, int totalLen, long ts)
	{
		// Example: totalLen 300 arriving as 128, 128 and 44 moves the level to 128, then 256, then
		// 300, which reaches totalLen and resets it to 0 for the next message.
		audioLevel += len;
		if (audioLevel >= totalLen)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int off, int len, int totalLen, long ts)
	{
		videoLevel += len;
		if (videoLevel >= totalLen)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int off, int len, int totalLen, long ts)
	{
		dataLevel += len;
		if (dataLevel >= totalLen)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * -1, since no packets are kept and so there is no timecode.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * A new empty list on every call, so a caller may change it without affecting the receiver.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		// Example: checkAudio true, checkVideo false and audioCodecId 10 give true whatever the
		// video id is; with audioCodecId -1 the answer is false.
		return (!checkAudio || audioCodecId >= 0) && (!checkVideo || videoCodecId >= 0);
	}

	/**
	 * Only the byte counts are cleared; the codec ids stay as they were.
	 */
	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}

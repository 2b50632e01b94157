/*
 * Adapts the generic MediaStreamPlay calls to the RTPPlayer created in init. Name changes, reset,
 * close and shutdown all reset that player. seek restarts VOD pacing at the given timecode, and
 * pause and startPlay switch its pause state. play hands over only the output stream, and length
 * and size come from the RTP stream's media reader.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The player side of the stream of an RTSP/RTP play session: RTPStream's idle work calls play, and the RTPPlayer
 * hands the due packets to the packetizers of the session's tracks.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer player = null;
	private long rtpTargetAudioPacketSeq = -1;
	private long rtpTargetVideoPacketSeq = -1;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// Every init makes a new player, so no state from an earlier player carries over.
		player = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	public void setRTPTargetAudioPacketSeq(long rtpTargetAudioPacketSeq)
	{
		this.rtpTargetAudioPacketSeq = rtpTargetAudioPacketSeq;
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetVideoPacketSeq)
	{
		this.rtpTargetVideoPacketSeq = rtpTargetVideoPacketSeq;
	}

	private IMediaReader getMediaReader()
	{
		// Null when there is no parent stream, no RTP stream or no reader yet; length and size
		// then report 0.
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		return rtpStream == null ? null : rtpStream.getMediaReader();
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.reset();
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.reset();
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.reset();
	}

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		// Returns the number of packets the player handed to the track packetizers.
		return player.play(outStream);
	}

	public void seek(int timecode)
	{
		// Restarts VOD pacing from now at this timecode and drops the read cursor, so the next
		// play builds a new one.
		player.resetVODThrottling(timecode);
	}

	public void pause(int notify, long location)
	{
		// Any nonzero notify pauses and 0 resumes; on resume the player shifts its VOD clock by
		// the length of the pause.
		player.setPaused(notify != 0);
	}

	public void pauseRaw(int notify, long location)
	{
		player.setPaused(notify != 0);
	}

	public void reset(boolean resetDependants)
	{
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
		player.setPaused(false);
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * The reader's duration in ms turned into seconds; for example, 90500 gives 90.5.
	 */
	public double length()
	{
		IMediaReader reader = getMediaReader();
		return reader == null ? 0.0 : reader.getDuration() / 1000.0;
	}

	public long size()
	{
		IMediaReader reader = getMediaReader();
		// The reader's getLength, or 0 when there is no reader.
		return reader == null ? 0 : reader.getLength();
	}

	public void close()
	{
		player.reset();
	}

	public void shutdown()
	{
		player.reset();
	}
}

/*
 * Sends every play call of a stream on to one ILivePlayer, so a subclass sets playback behavior
 * just by choosing that player. The subclass must assign player before calling init, which stores
 * the parent stream and map and then initializes the player with them. Apart from init, getParent
 * and initLiveStreamRepeating, each method calls player with no null check, so the player must be
 * in place before any of them is used. Return values come back from the player unchanged.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The player side of a stream that plays a live stream: every call goes to the live
 * player (ILivePlayer) that the subclass puts in place before init.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * The only object the calls below go to; set by the subclass before init.
	 */
	protected ILivePlayer player = null;
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		// A null player is skipped here, but the methods below still need one.
		if (player != null)
			player.init(stream, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Takes no action and never reaches the player.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * The count comes straight from the player; the wrapper adds nothing of its own.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return player.play(out, audioObj, videoObj, dataObj, counters);
	}

	public int play(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return player.play(mediaStream, out, audioObj, videoObj, dataObj, counters);
	}

	/**
	 * Both boolean play overloads report the player's answer unchanged.
	 */
	public boolean play(IMediaStream mediaStream)
	{
		return player.play(mediaStream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void pause(int notify, long location)
	{
		player.pause(notify, location);
	}

	public void pauseRaw(int notify, long location)
	{
		player.pauseRaw(notify, location);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void reset(boolean resetDependants)
	{
		player.reset(resetDependants);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * close and shutdown are forwarded as separate calls, so the player decides how they differ.
	 */
	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}

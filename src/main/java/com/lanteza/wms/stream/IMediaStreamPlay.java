/*
 * Contract of a player that sends one stream's media out. init binds it to its stream and stream
 * map, and setName, switchName or stopName then give it a name with query, start, length and reset
 * values. Repeated play calls write to an output stream, using separate AMF objects for audio,
 * video and data and a counters array. Seek, pause, buffer time and the reset methods change its
 * position, and close and shutdown end it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public void seek(int timecode);
	public void pause(int notify, long location);
	public void pauseRaw(int notify, long location);
	public void setBufferTime(int bufferTime);
	public void reset(boolean resetDependants);
	public void resetNoLookup();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}

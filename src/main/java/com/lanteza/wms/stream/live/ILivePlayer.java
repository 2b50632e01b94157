/*
 * Contract of a player for live streams, shaped like the file player's. init binds it to a stream
 * and map, setName, switchName and stopName name it with a transition value, and play calls drive
 * it. Some play overloads write to an output stream with separate AMF objects for audio, video and
 * data and a counters array, and return an int. The others take a stream or nothing and return a
 * boolean. Seek, pause, buffer time, reset, close and shutdown mirror the file player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean resetDependants);
	public void pause(int notify, long location);
	public void pauseRaw(int notify, long location);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}

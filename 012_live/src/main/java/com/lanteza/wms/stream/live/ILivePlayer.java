package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import java.io.OutputStream;

public interface ILivePlayer
{
	public Object getLock();
	public void setLock(Object lock);
	public void init(IMediaStream s, MediaStreamMap chunkMap);
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[]);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[]);
	public boolean play(IMediaStream s);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean bSetPlayStopLogEvent);
	public void pause(int paused, long timecode);
	public void pauseRaw(int paused, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void stopName(String streamName, String s1, String s2, String s3, double start, double len, int transition);
	public void switchName(String streamName, String s1, String s2, String s3, double start, double len, int transition);
	public void setName(String name, String s1, String s2, String s3, double start, double len, int transition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public long getLastTimecodeOffset();
	public long getLastSentVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
}

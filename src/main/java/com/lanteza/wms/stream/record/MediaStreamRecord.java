/*
 * MediaStreamRecord is a MediaStream for the publishing side that passes incoming audio, video and
 * data packets, and most publishing control, to a RecordReceiver it creates in its constructor.
 * Each add*Data call copies that track's current timecode and size under the inherited lock, then
 * hands the bytes and those values to the receiver outside the lock. init must run before data
 * arrives, because it sets two receiver flags and then initialises the receiver. length and size
 * come from the base class while playing and from the receiver otherwise; play, trim, reset and
 * resetNoLookup do nothing here.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream 
{
	/**
	 * Holds all recording state; it is assigned only in the constructor, so every call below
	 * reaches the same receiver.
	 */
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		super();
		recordReceiver = new RecordReceiver(this);
	}
	
	@Override
    public void init(MediaStreamMap streamMap, int streamId, WMSProperties properties)
	{
		super.init(streamMap, streamId, properties);
		// Both lookups fall back to false as their second argument.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.copyValueOf("", 81), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.copyValueOf("", 59), false);
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		// Called after both flags are set so the receiver starts with them already in place.
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();		
	}
	
	public void addVideoData(byte[] videoData, int offset, int len)
	{
		long timecode=0;
		int size=0;
		// The timecode and size are read together so they belong to the same packet; the receiver
		// call then runs without holding the lock.
		synchronized(lock)
		{
			timecode=videoTC;
			size=videoSize;
		}
		recordReceiver.addVideoData(videoData, offset, len, size, timecode);	
	}
	
	public void addDataData(byte[] dataBuffer, int offset, int len)
	{
		long timecode=0;
		int size=0;
		synchronized(lock)
		{
			timecode=dataTC;
			size=dataSize;
		}
		recordReceiver.addDataData(dataBuffer, offset, len, size, timecode);
	}

	public void addAudioData(byte[] audioData, int offset, int len)
	{
		long timecode=0;
		int size=0;
		synchronized(lock)
		{
			timecode=audioTC;
			size=audioSize;
		}
		recordReceiver.addAudioData(audioData, offset, len, size, timecode);			
	}
	
	public int getAudioMissing()
	{
		int size=0;
		synchronized(lock)
		{
			size=audioSize;
		}
		// The size taken under the lock is what the receiver measures the missing amount against.
		return recordReceiver.getAudioMissing(size);
	}
	
	public int getVideoMissing()
	{
		int size=0;
		synchronized(lock)
		{
			size=videoSize;
		}
		return recordReceiver.getVideoMissing(size);
	}
	
	public int getDataMissing()
	{
		int size=0;
		synchronized(lock)
		{
			size=dataSize;
		}
		return recordReceiver.getDataMissing(size);
	}
	
	public void publish()
	{
		recordReceiver.publish();
		// Calls the base reset directly because this class overrides reset with an empty body.
		super.reset();
	}
	
	public boolean play()
	{
		return false;
	}
	
	public void trim()
	{
		
	}
	
	@Override
	public void reset()
	{
		
	}
	
	public void resetNoLookup()
	{
		
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver only reports logging values when the stream is not playing.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	@Override
	public double length()
	{
		if (isPlay())
			return super.length();
		
		return recordReceiver.length();
	}
	
	@Override
	public long size()
	{
		if (isPlay())
			return super.size();
		
		return recordReceiver.size();
	}

	public void startPublishing() {
		recordReceiver.startPublishing();
	}
	public void stopPublishing() {
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile) {
		recordReceiver.setVersionFile(versionFile);		
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int id)
	{
		recordReceiver.setVideoCodecId(id);
	}

	public void setPublishAudioCodecId(int id)
	{
		recordReceiver.setAudioCodecId(id);
	}

}

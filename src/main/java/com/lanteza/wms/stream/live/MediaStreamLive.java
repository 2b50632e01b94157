/*
 * Forwards a live stream's incoming audio, video and data bytes, timecode queries, codec config
 * storage and packetizer lookups to a LiveReceiver it owns. init binds the receiver to this
 * stream, applies a latency limit and a packets-per-second limit read from stream properties, and
 * makes the receiver the metadata provider. The add*Data and get*Missing methods read the per-type
 * timecode and size under the base class lock, then call the receiver with those copies outside
 * the lock. shutdown and close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{	
	/**
	 * Created with the stream but usable only after init has called liveReceiver.init(this).
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	public MediaStreamLive()
	{
	}
	
	@Override
	public void init(MediaStreamMap streamMap, int uniqueStreamId, WMSProperties props)
	{
		// The base init runs first so getProperties() returns this stream's properties.
		super.init(streamMap, uniqueStreamId, props);
		
		liveReceiver.init(this);
        
		// Defaults to 8000 when the property is absent.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.copyValueOf("",388/107),8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		
		// Defaults to 200 when the property is absent.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(FileChunk.equals(57*53,""),200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		
		// The receiver is tagged with this stream's unique id as its source.
		liveReceiver.setSrc(uniqueStreamId);
        
        setMetaDataProvider(liveReceiver);        
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * The size is snapshotted under lock; the receiver computes the missing count from that size.
	 */
	public int getVideoMissing()
	{
    	int size =0;
   	    synchronized(lock)
   	    {
   	    	size = videoSize;
   	    }
   	    
   	    return liveReceiver.getVideoMissing(size);
	}
	
	public int getDataMissing()
	{
    	int size =0;
   	    synchronized(lock)
   	    {
   	    	size = dataSize;
   	    }
   	    
   	    return liveReceiver.getDataMissing(size);
	}
	
	public int getAudioMissing()
	{
    	int size =0;
   	    synchronized(lock)
   	    {
   	    	size = audioSize;
   	    }
   	    
   	    return liveReceiver.getAudioMissing(size);
	}	
	
	/**
	 * Timecode and size are read in one locked block so the receiver gets a matching pair rather
	 * than values from two different updates.
	 */
	public void addVideoData(byte[] data, int offset, int len)
	{
    	long timecode=0;
    	int size =0;
   	    synchronized(lock)
   	    {
   	    	timecode = videoTC;
   	    	size = videoSize;
   	    }
    	
        liveReceiver.addVideoData(data, offset, len, size, timecode);
	}
	
	public void addDataData(byte[] data, int offset, int len)
	{
    	long timecode=0;
    	int size =0;
   	    synchronized(lock)
   	    {
   	    	timecode = dataTC;
   	    	size = dataSize;
   	    }
    	
        liveReceiver.addDataData(data, offset, len, size, timecode);   
	}
	
	public void addAudioData(byte[] data, int offset, int len)
	{
    	long timecode=0;
    	int size =0;
   	    synchronized(lock)
   	    {
   	    	timecode = audioTC;
   	    	size = audioSize;
   	    }
    	
        liveReceiver.addAudioData(data, offset, len, size, timecode);
	}
	
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
		
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}	
	
	/**
	 * The receiver stops first, then the base stream.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
	    super.shutdown();
	}
	
	@Override
	public void close()
	{
		liveReceiver.close();
	    super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}
	
	/**
	 * Receiver values are refreshed only for non-play streams; RTP session values only when an RTP
	 * stream with a session exists.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if (!isPlay())
		{
			liveReceiver.updateLoggingValues();
		}

		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}	
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC() 
	{
		return liveReceiver.getLastReceivedAudioTC();
	}
	
	public long getLastReceivedVideoTC() 
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC() 
	{
		return liveReceiver.getLastReceivedDataTC();
	}	

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
		
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}	
	
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}	

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	/**
	 * Config is looked up by timecode; the transcoder runner asks by a packet's absolute timecode
	 * and treats null as not yet available.
	 */
	public AMFPacket getAudioCodecConfigPacket(long ts)
	{
		return liveReceiver.getAudioCodecConfigPacket(ts);
	}

	public AMFPacket getVideoCodecConfigPacket(long ts)
	{
		return liveReceiver.getVideoCodecConfigPacket(ts);
	}

    public void addAudioCodecConfigPacket(long ts, AMFPacket config)
    {
    	liveReceiver.addAudioCodecConfigPacket(ts, config);
    }

    public void addVideoCodecConfigPacket(long ts, AMFPacket config)
    {
    	liveReceiver.addVideoCodecConfigPacket(ts, config);
    }
	
	public void flush()
	{
		liveReceiver.flush();
	}		
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}
		
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();		
	}
	
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();		
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * Publish codec ids are kept in the receiver, not in this stream.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}
	
	/**
	 * Readiness is decided by the receiver from the requested audio and video requirements.
	 */
	public boolean isPublishStreamReady(boolean bAudioRequired, boolean bVideoRequired)
	{
		return liveReceiver.isPublishStreamReady(bAudioRequired, bVideoRequired);
	}
	
}

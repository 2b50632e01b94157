/*
 * Receives a live stream whose video channel carries serialized Smooth Streaming repeater messages
 * and replays them into the local Smooth Streaming packetizer registered for the same stream name.
 * Video chunks are collected into a buffer sized by the frame length. When a whole frame has
 * arrived it is deserialized into a SmoothStreamingRepeaterHolder, and its repeater type selects
 * the packetizer call: a control message, PlayReady key info, or start, packet, header, end or
 * clear for the video or audio track. Audio and data chunks are only counted. The first video
 * chunk after init, close or a timecode reset recreates the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> ownClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Holds the video frame being assembled. It is null between frames and is sized to frameTime
	 * by allocateBuffer.
	 */
	private byte[] buffer = null;
	private String streamName = null;
	/**
	 * Packetizer name taken from the stream. Together with streamName it is the key used to find,
	 * create and remove the packetizer in the stream map.
	 */
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
    private int frameCount = 0;
    /**
     * Set true again by internalResetStream, so the first video chunk after a reset or close
     * rebuilds the repeater-edge packetizer.
     */
    private boolean needsSetup = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		// The stream's own name is kept in streamName unless one of the branches below replaces
		// it.
		String parsedName = MediaCasterItem.parseIdString(streamName).getName();
		
		// If the parsed name contains the marker string, it is decoded as a URL-style name. If
		// decoding returns null, streamName keeps the full unparsed stream name rather than
		// parsedName.
		if (parsedName.indexOf(FileChunk.equals(11 * 35, "")) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
			if (decodedName != null)
				streamName = decodedName;
		}
		else
			streamName = parsedName;
		
		packetizerId = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// The parts are joined with nothing between them. The result is used only as context in
		// log lines.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownClass).info(FileChunk.equals(25 * 29, "")+getContextStr()+""+packetizerId);
		// Drops any partly assembled frame so the next video chunk starts a new buffer at offset
		// 0.
		buffer = null;
		frameCount = 0;
		needsSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(ownClass).info(FileChunk.equals(41 - -35, "")+getContextStr()+""+streamName+""+packetizerId);

		// Removes the packetizer under the same name and id that setupRepeaterEdge registered. The
		// reset that follows lets a later video chunk create it again.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void setupRepeaterEdge()
	{
        MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(ownClass).info(Base64.copyValueOf("",124-8)+getContextStr()+""+streamName+""+packetizerId);
        // Removal and re-creation happen under the map's packetizer lock so the pair runs as one
        // step with respect to other code holding that lock. The create flag true makes the lookup
        // return a new packetizer, which is then marked as a repeater edge.
        synchronized(streams.getLiveStreamPacketizerLock()) {
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
        	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
        	liveStreamPacketizer.setRepeaterEdge(true);	
		}
	}

	public int getAudioMissing(int audioTime)
	{
		return audioTime - super.audioLevel;
	}
	
	public int getDataMissing(int dataTime)
	{
		return dataTime - super.dataLevel;
	}

	/**
	 * Bytes still needed to complete the current frame. For example, videoTime 1000 with
	 * videoLevel 600 gives 400.
	 */
	public int getVideoMissing(int videoTime)
	{
		return videoTime - super.videoLevel;
	}
	
	public void addAudioData(byte[] audioData, int offset, int len,int frameTime, long videoTime)
	{
		// The payload is not stored. Only the byte count advances, and it wraps to 0 once a full
		// frame is counted: with frameTime 300 and chunks of 100, it goes 100, 200, then 0.
		super.audioLevel+=len;
		if (super.audioLevel >= frameTime)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] dataData, int offset, int len,int frameTime, long videoTime)
	{
		super.dataLevel+=len;
		if (super.dataLevel >= frameTime)
			super.dataLevel = 0;
	}
	
	/**
	 * Allocates only when no frame is in progress. It also resets videoLevel so the first chunk is
	 * copied to offset 0; later chunks of the same frame reuse the buffer.
	 */
	private final void allocateBuffer(int ticks)
	{
		if (buffer == null)
		{
			buffer = new byte[ticks];
			super.videoLevel = 0;
		}	
	}
	
	public void addVideoData(byte[] videoData, int offset, int len,int frameTime, long videoTime)
	{
        if (needsSetup) {
            setupRepeaterEdge();
            needsSetup = false;
        }
		
		// The buffer length equals frameTime, so a frame must fit exactly in frameTime bytes.
		allocateBuffer(frameTime);
		try
		{
			// A failed copy is logged and processing continues. videoLevel still advances by len
			// below.
			System.arraycopy(videoData, offset, buffer, videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.equals(12 - -4, "")+getContextStr()+""+packetizerId+FileChunk.equals(22 + 26, "")+e.toString());
		}

		videoLevel += len;
        int repType = -1;
		try
		{
			// Dispatch happens only once the accumulated bytes reach frameTime. For example, with
			// frameTime 1000 and chunks of 400, 400 and 200, the level goes 400, 800, then 1000,
			// which triggers dispatch.
			if (videoLevel >= frameTime)
			{
				if (buffer != null)
				{
					MediaStreamMap streams = stream.getStreams();

					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
					// A packetizer of another type makes this frame be dropped without dispatch.
					if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
					{
						LiveStreamPacketizerSmoothStreaming streamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
						
						// Marks the packetizer as active at the current wall-clock time on every
						// completed frame.
						streamPacketizerSS.touch(System.currentTimeMillis());
						
				        // The whole buffer is one serialized holder. A null result skips dispatch,
				        // and the buffer is still cleared below.
				        SmoothStreamingRepeaterHolder repeaterData = SmoothStreamingRepeaterHolder.deserialize(buffer, 0, buffer.length);
				        
				        if (repeaterData != null)
				    	{
				        	repType = repeaterData.getRepeaterType();
				        	// control message
				        	if (repType == SmoothStreamingRepeaterHolder.REPEATER_MSG)
				        	{
				        		// A control message with this fixed text rebuilds the packetizer
				        		// as a repeater edge, the same way setupRepeaterEdge does.
				        		if (repeaterData.getRepeaterMessage().equals(Base64.copyValueOf("",39 * 63)))
				        		{
					                synchronized(streams.getLiveStreamPacketizerLock()) {
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
					                	ILiveStreamPacketizer liveStreamPacketizerChk = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
					                	liveStreamPacketizerChk.setRepeaterEdge(true);
					                	streamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerChk;
									}
				        		}
				        	}
				        	// PlayReady key info
				        	else if (repType == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEY)
				        	{
				        		streamPacketizerSS.setPlayReadKeyInfo(repeaterData.getPlayReadyKeyInfo());
				        	}
				        	else
				        	{
				        		// video
				        		if (repeaterData.getType() == 9)
				        		{
						        	switch (repType)
						        	{
									case SmoothStreamingRepeaterHolder.REPEATER_START:
							        	streamPacketizerSS.startFragmentVideo(repeaterData.getStartTime());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
							        	streamPacketizerSS.addFragmentVideoMediaPacket(repeaterData.getStartTime(), repeaterData.getMediaPacket());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_HEADER:
							        	streamPacketizerSS.setFragmentVideoHeader(repeaterData.getStartTime(), repeaterData.getFragmentHeader(), repeaterData.getMediaInfoVideo());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_END:
							        	streamPacketizerSS.endFragmentVideo(repeaterData.getStartTime(), repeaterData.getEndTime());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
							        	streamPacketizerSS.clearFragmentVideo();
										break;
									default:
							        	WMSLoggerFactory.getLogger(ownClass).error(FileChunk.equals(11 - 46, "")+repType+""+getContextStr()+""+packetizerId+"");
										break; 	
						        	}
				        		}
				        		// audio
				        		else if (repeaterData.getType() == 8)
				        		{
						        	switch (repType)
						        	{
									case SmoothStreamingRepeaterHolder.REPEATER_START:
							        	streamPacketizerSS.startFragmentAudio(repeaterData.getStartTime());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
							        	streamPacketizerSS.addFragmentAudioMediaPacket(repeaterData.getStartTime(), repeaterData.getMediaPacket());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_HEADER:
							        	streamPacketizerSS.setFragmentAudioHeader(repeaterData.getStartTime(), repeaterData.getFragmentHeader(), repeaterData.getMediaInfoAudio());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_END:
							        	streamPacketizerSS.endFragmentAudio(repeaterData.getStartTime(), repeaterData.getEndTime());
										break;
									case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
							        	streamPacketizerSS.clearFragmentAudio();
										break;
									default:
							        	WMSLoggerFactory.getLogger(ownClass).error(FileChunk.equals(55 - 36, "")+repType+""+getContextStr()+""+packetizerId+"");
										break; 	
						        	}
				        		}
				        	}
				    	}
					
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// repType is still -1 here if the failure happened before the holder's type was read.
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.equals(55 + 113, "")+repType+""+getContextStr()+""+packetizerId+FileChunk.equals(13 * 11, "")+e.toString());
		}

		// Runs whether dispatch succeeded, failed or was skipped, so the next chunk always begins
		// a new frame.
		if (super.videoLevel >= frameTime)
		{
			super.videoLevel = 0;
			buffer = null;
		}
		
	}

}

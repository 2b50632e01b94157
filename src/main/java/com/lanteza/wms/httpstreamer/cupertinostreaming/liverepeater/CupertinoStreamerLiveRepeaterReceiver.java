/*
 * Turns incoming repeater video data back into Cupertino packetizer calls for one live stream;
 * audio and data fragments are only counted and dropped. init works out the stream name and
 * packetizer name that together key the packetizer in the stream map. addVideoData gathers
 * fragments into pktBuffer until expectedSize bytes have arrived, then deserializes a
 * CupertinoRepeaterHolder and sends it by repeater type to a LiveStreamPacketizerCupertino. The
 * first video data after init or a reset removes and recreates that packetizer as a repeater edge.
 * close and resetTimecodes clear the partial buffer and re-arm that first-time setup.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> CLASS = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Holds one serialized holder while it is being assembled; it is null between messages, which
	 * is what lets allocateVideoBuffer size the next one.
	 */
	private byte[] pktBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * Stays true until the first video data recreates the packetizer; internalResetStream sets it
	 * back so that the next video data repeats the setup.
	 */
	private boolean isFirstSetup = true;
	
    @Override
    public void init(IMediaStream stream)
    {
    	super.init(stream);
    	
    	this.stream = stream;
    	this.appInstance = stream.getStreams().getAppInstance();
    	
		this.streamName = this.stream.getName();
		
		// The stream's own name is parsed as a media caster id, and its name part is taken as the
		// source stream name.
		MediaCasterStreamId item = MediaCasterItem.parseIdString(this.streamName);
		String sourceStreamName = item.getName();

		// A source name that contains this marker is decoded as a stream URL; if decoding returns
		// null, streamName keeps the stream's own name, otherwise the decoded name is used.
		if (sourceStreamName.indexOf(Base64.copyValueOf("", 397 / 69)) >= 0)
		{
			String tempSourceStreamName = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamName);
			if (tempSourceStreamName != null)
				this.streamName = tempSourceStreamName;
		}
		else
			this.streamName = sourceStreamName;

    	// streamName and packetizerName together are the key for every packetizer lookup, removal
    	// and recreation in this class.
    	this.packetizerName = this.stream.getLiveStreamPacketizer();
    }
    
    public String getContextStr()
    {
    	return appInstance.getApplication().getName() + "" + appInstance.getName()+""+this.streamName;
    }
    
    /**
     * Drops any partly assembled message and the chunk counters, and re-arms the packetizer setup
     * for the next video data.
     */
    protected void internalResetStream()
    {
   		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(-62 - -20, "")+getContextStr()+""+this.packetizerName);

    	pktBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		isFirstSetup = true;
    }

    @Override
    public void close()
    {
    	super.close();
    	WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(25 * 41, "")+getContextStr()+""+this.streamName+""+this.packetizerName);
    	// The packetizer registered under this stream's key is removed before the local state is
    	// cleared.
    	this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		
    	internalResetStream();
    }
    
    @Override
    public void resetTimecodes()
    {
        super.resetTimecodes();
    	// A timecode reset also discards the partial message, so fragments received before the
    	// reset are never joined with later ones.
    	internalResetStream();
    }
    
    private final void resetPacketizer()
    {
    	MediaStreamMap streams = this.stream.getStreams();
    	
   		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(25 + 126, "")+getContextStr()+""+this.streamName+""+this.packetizerName);

   		// Removal and recreation happen under the map's packetizer lock, so other code holding
   		// that lock never sees the key with no packetizer; the result of the lookup with flag true
   		// is marked as a repeater edge.
   		synchronized(streams.getLiveStreamPacketizerLock())		
		{				
   			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);

   			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
   			packetizer.setRepeaterEdge(true);
		}
    
    }
    
    public int getAudioMissing(int expectedSize)
    {
    	// Bytes still needed to complete the current unit; for example, expectedSize 100 at level
    	// 40 gives 60.
    	return expectedSize-super.audioLevel;
    }

    public int getDataMissing(int expectedSize)
    {
    	return expectedSize-super.dataLevel;
    }

    public int getVideoMissing(int expectedSize)
    {
    	return expectedSize-super.videoLevel;
    }

    public void addAudioData(byte[] data,int offset,int length,int expectedSize,long timecode)
    {
	    // Audio bytes are counted but not stored; the level wraps to 0 once it reaches
	    // expectedSize, so 80 + 30 against 100 resets to 0.
	    super.audioLevel += length;
	    if (super.audioLevel >= expectedSize)
	    	super.audioLevel=0;
    }

    public void addDataData(byte[] data,int offset,int length,int expectedSize,long timecode)
    {
	    super.dataLevel += length;
	    if (super.dataLevel >= expectedSize)
	    	super.dataLevel=0;
    }

    /**
     * Allocates only when no message is in progress, so a later fragment's expectedSize does not
     * resize the buffer; the level restarts at 0 with each new buffer.
     */
    private final void allocateVideoBuffer(int expectedSize)
    {
		if (pktBuffer == null)
		{
	    	pktBuffer = new byte[expectedSize];
	    	super.videoLevel = 0;
		}
    }
    
    public void addVideoData(byte[] data,int offset,int length,int expectedSize,long timecode)
    {
    	if (isFirstSetup)
    	{
    		resetPacketizer();
    		isFirstSetup = false;
    	}
    	
	    allocateVideoBuffer(expectedSize);

	    try
	    {
	    	// Each fragment is copied at the current level; a failed copy is logged, and the level
	    	// advances by length either way.
	    	System.arraycopy(data, offset, pktBuffer, super.videoLevel, length);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(-11 - -37, "")+getContextStr()+""+packetizerName+Base64.copyValueOf("", 902 / 158)+e.toString());
	    }
	    super.videoLevel += length;		  

	    int type = -1;
	    try
	    {
		    // A message is dispatched only once the level reaches expectedSize; for example, with
		    // expectedSize 1000, fragments of 600 and 400 bytes trigger dispatch on the second.
		    if (super.videoLevel >= expectedSize && pktBuffer != null)
		    {
		    	MediaStreamMap streams = this.stream.getStreams();
		    	ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
		    	// Returning here still runs the finally block, which releases the buffer, so the
		    	// message is dropped.
		    	if (livePacketizer == null || !(livePacketizer instanceof LiveStreamPacketizerCupertino) ) 
					return;
		    	
		    	LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)livePacketizer;
            	packetizer.touch(System.currentTimeMillis());
				
        		// The whole buffer is decoded as one holder; a null result drops the message the
        		// same way.
        		CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(pktBuffer, 0, pktBuffer.length);
        		if (holder == null)
        			return;
        		
        		type = holder.getRepeaterType();
        		
		    	// START, TS and END open, feed and close a video chunk, and the AUDIO_ variants do
		    	// the same for audio; the remaining types reset the stream, set codec info or
		    	// carry a control message.
		    	switch (type)
        		{
        			case CupertinoRepeaterHolder.REPEATER_START:
        				packetizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(),holder.getTimecode(),holder.getEncUrl(),holder.getEncRepeaterBytes());
        				break;

        			case CupertinoRepeaterHolder.REPEATER_END:
        				// The video and audio counters count TS pieces since the last end of their
        				// chunk.
        				videoChunkCount=0;
        				packetizer.endChunkTS(holder.getTimecode());
        				break;
        				
        			case CupertinoRepeaterHolder.REPEATER_TS:
        				videoChunkCount++;
        				packetizer.addToChunkTS(holder.getHolder());
        				break;

        			case CupertinoRepeaterHolder.REPEATER_AUDIO_START:
        				packetizer.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(),holder.getTimecode(),holder.getEncUrl(),holder.getEncRepeaterBytes());
        				break;

        			case CupertinoRepeaterHolder.REPEATER_AUDIO_END:
        				audioChunkCount=0;
        				packetizer.endChunkAudioTS(holder.getTimecode());
        				break;
        				
        			case CupertinoRepeaterHolder.REPEATER_AUDIO_TS:
        				audioChunkCount++;
        				packetizer.addToChunkAudioTS(holder.getHolder());
        				break;

        			case CupertinoRepeaterHolder.REPEATER_RESET:
        				packetizer.resetStream();
        				break;
        				
        			case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
        				packetizer.setCodecInfoVideo(holder.getCodecInfoVideo());
        				break;

        			case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
        				packetizer.setCodecInfoAudio(holder.getCodecInfoAudio());
        				break;

        			case CupertinoRepeaterHolder.REPEATER_MSG:
        				// A control message equal to this fixed string recreates the packetizer
        				// under the lock, in the same steps as resetPacketizer.
        				if (holder.getRepeaterMessage().equals(FileChunk.equals(53 * 61, "")))
        				{
        					synchronized(streams.getLiveStreamPacketizerLock())		
        					{				
   			        			streams.removeLiveStreamPacketizer(streamName, packetizerName);
    
        						ILiveStreamPacketizer tempPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
        						tempPacketizer.setRepeaterEdge(true);
        						LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)tempPacketizer;
        					}
        				}
        				break;
        				
   					default:
   						// Unknown repeater types are logged together with the type value and the
   						// stream context.
   						WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 61 * 47) + type + "" + getContextStr()+"" + this.packetizerName + "");	
   						break;
        					
        		}
 				
		    }
	    }
	    catch(Exception e)
	    {
	    	// The logged type is still -1 if the failure happened before the holder was
	    	// deserialized.
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", -25 + 78) + type + "" + getContextStr()+"" + this.packetizerName + FileChunk.equals(34 - 63, "") + e.toString());	
	    }
	    finally
	    {
		    // Once a message is complete, the buffer and level are cleared whether dispatch
		    // succeeded, returned early or threw, so the next fragment starts a new message.
		    if (super.videoLevel >= expectedSize)
		    {
		    	super.videoLevel = 0;
		    	pktBuffer = null;
		    }
	    }
    }
}

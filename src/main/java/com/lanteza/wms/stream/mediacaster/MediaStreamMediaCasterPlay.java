/*
 * Plays a live stream whose source is pulled in through a media caster. init picks the caster type
 * from the parent stream's properties and looks up its definition on the virtual host. startPlay
 * and switchPlay register this player with the application instance's caster stream map before
 * delegating, and close unregisters it after delegating, in each case only when the parent stream
 * is in media-caster play. Both play overloads first find the published stream by an id built from
 * the stream name, packetizer and repeater.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{	
	/**
	 * Default caster type, kept when the parent stream has no properties or the property is
	 * absent.
	 */
	protected String mediaCasterType = Base64.copyValueOf("", 317 / 50);
	protected MediaCasterItem mediaCasterDef = null;
	
	protected MediaCasterStreamMap mediaCasterStreams = null;

    public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
    {
    	super.init(stream, mediaStreamMap);
    	
    	WMSProperties streamProps = getParent().getProperties();
    	
		if (streamProps != null)
		{
		    mediaCasterType = streamProps.getPropertyStr(Base64.copyValueOf("", 122-58),mediaCasterType);		    	
		}

		IApplicationInstance appInstance= mediaStreamMap.getAppInstance();

		mediaCasterStreams = appInstance.getMediaCasterStreams();

		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged; init still finishes, and mediaCasterDef stays null.
		if (mediaCasterDef == null)
    	{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.equals(553 / 118, "") + mediaCasterType);
    	}
    }

  	public void startPlay()
    {    		
  		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.equals(39 * 37, ""));

  		if (this.parent.isMediaCasterPlay())
  		{
  			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
  		}
  		
  		super.startPlay();

  	}

  	public void switchPlay()
    {    		
  		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.copyValueOf("", 1327 / 240));
  		
  		if (this.parent.isMediaCasterPlay())
  		{
  			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
  		}

  		super.switchPlay();
  	}

    public void close()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.equals(127 - 101, ""));

    	super.close();
    	
  		// Unregistration comes after the parent class has closed, the reverse of startPlay, which
  		// registers before playing.
  		if (this.parent.isMediaCasterPlay())
  		{
  			mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
  		}

    }
    
    public int play(OutputStream outstream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] counters)
     {
		IMediaStream stream = getParent();
		
		// The id combines name, packetizer and repeater, so one stream name served by different
		// packetizers or repeaters resolves to different published streams.
		String idStr = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		
		IMediaStream streamPublish = getParent().getStreams().getStream(idStr);
		if (streamPublish == null)
		{
			// No published stream with that id exists yet, so this reports zero and writes nothing
			// to outstream.
			return 0;
		}
		
		return super.play(streamPublish,outstream,audioObj,videoObj,dataObj,counters);    	  
 
    }
     
    public boolean play()
    {
    	IMediaStream stream = getParent();
    	
    	String idStr = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
  		
     	IMediaStream streamPublish = getParent().getStreams().getStream(idStr);
		if (streamPublish == null)
		{
			return false;
		}
		
    	return super.play(streamPublish);
    }

}

/*
 * A live play stream for an edge repeater that ties playback to a media caster definition. init
 * reads the media caster type from the parent's properties, gets the application's media caster
 * stream map, and looks up the matching definition in the virtual host's media caster list. When
 * the parent reports media caster play, startPlay and switchPlay register this player with the map
 * before delegating, and close unregisters it after the base close.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * Used as the type when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = Base64.copyValueOf("", 96 + 79);
	protected MediaCasterItem mediaCasterDef = null;  
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		WMSProperties streamProps = getParent().getProperties();
		if (streamProps != null)
			mediaCasterType = streamProps.getPropertyStr(Base64.copyValueOf("", -18 - 29), mediaCasterType);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.copyValueOf("", 68 - 59)+mediaCasterType);
		}
		
	}
	
	@Override
	public void startPlay() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.copyValueOf("", 51 + 52));

		// Registration comes before super.startPlay, so the map holds the player before base
		// playback starts.
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.equals(47 * 39, ""));

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.switchPlay();
	}

	@Override
	public void close() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.copyValueOf("", 43 + 38));

		// The base close runs first, and only then is the player removed from the media caster
		// map.
		super.close();

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

}

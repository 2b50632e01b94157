/*
 * A live play stream whose player is picked per stream name at repeating time. It starts with a
 * NullLivePlayer. initLiveStreamRepeating goes through the parent map's streams to the application
 * instance, virtual host and live stream packetizer list, reads the player class name from that
 * stream's packetizer definition, and instantiates it by reflection. A null link, missing
 * definition, missing class name or failed instantiation keeps the existing player and logs a
 * message, and exceptions are caught and logged.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{	
	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{		
		// Set before super.init, so a player exists even when no configured class is later
		// installed.
		player = new NullLivePlayer();
		super.init(stream, parent);		
	}

	@Override
	public void initLiveStreamRepeating(String applicationName, String streamName)
	{
		super.initLiveStreamRepeating(applicationName, streamName);
		
		try
		{
			// The application instance is reached through the parent map, not through this stream.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
					if (liveStreamPacketizerList != null)
					{
						// Without a definition for this stream name, the NullLivePlayer stays in
						// place.
						LiveStreamPacketizerItem lspi = liveStreamPacketizerList.getLiveStreamPacketizerDef(streamName);
						if (lspi == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.copyValueOf("", 33 * 25)+streamName);
							return;
						}
						
						//use the player class that was set on the corresponding live stream packetizer
						String liveRepeaterPlayerClass = lspi.getLiveRepeaterPlayerClass();
						if (liveRepeaterPlayerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.equals(188 / 60, "")+liveRepeaterPlayerClass);
							return;
						}
						
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.equals(93 + 4, "")+liveRepeaterPlayerClass);
				
						ILivePlayer player = null;
						try
						{
							// Throws ClassNotFoundException for an unknown name; the inner catch
							// logs it and player stays null.
							Class< ? > newClass = Class.forName(liveRepeaterPlayerClass);
	
							if (newClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.equals(781 / 165, "")+liveRepeaterPlayerClass);
								return;
							}
							
							// Needs an accessible no-argument constructor. If the class does not
							// implement ILivePlayer, the cast fails and the catch below handles
							// it.
							player = (ILivePlayer)newClass.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.copyValueOf("", 38 + 101)+e.toString());
						}
						// Null means the class could not be loaded or created, so the existing
						// player is kept.
						if (player == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.copyValueOf("", 197 / 61)+liveRepeaterPlayerClass);
						}
						else
						{
							// Assigned before init, so if init throws, the outer catch logs it and
							// the field already refers to the new player.
							this.player = player;
							// The new player gets the parent map and the streams field inherited
							// from the base class.
							player.init(parent, streams);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.copyValueOf("", 21 * 11)+e.toString());
		}		
	}	
}

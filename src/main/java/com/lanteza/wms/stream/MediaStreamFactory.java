/*
 * Builds a media stream of a named type: the type is looked up in the virtual host's stream
 * definitions, the stream class is instantiated by reflection, given the application's packetizer,
 * transcoder and DVR recorder lists, and initialized with the map, id and definition properties.
 * If the definition names a play class, a player is created, initialized with the stream and map,
 * and attached. Unknown types and exceptions are logged, and the method returns whatever stream
 * exists, null if none was created.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streamMap, int streamId)
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = streamMap.getAppInstance();
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

		String playClass = null;

		if (streamDef != null)
		{
			try
			{
				Class streamCls = Class.forName(streamDef.getBaseClass());
				if (streamCls == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 20) + streamDef.getBaseClass());
				}
				else
				{
					stream = (IMediaStream) streamCls.newInstance();
					if (stream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 43) + streamDef.getBaseClass());
					}
					else
					{
						// The lists are set before init, so init can already use them.
						stream.setStreamType(streamType);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(streamMap, streamId, streamDef.getProperties());
						playClass = streamDef.getPlayClass();
						if (playClass != null && playClass.length() != 0)
						{
							Class playCls = Class.forName(playClass);
							if (playCls == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 4) + playClass);
							}
							else
							{
								IMediaStreamPlay player = (IMediaStreamPlay) playCls.newInstance();
								if (player == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.equals(21, "") + playClass);
								}
								else
								{
									player.init(stream, streamMap);
									stream.setPlayer(player);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// If a step after instantiation throws, such as loading a play class, the stream
				// created so far is still returned without a player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 9) + streamType + FileChunk.equals(213, "") + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 1449) + streamType);
		}

		return stream;
	}
}

/*
 * Reads PlayReady key info from an application's stream key folder and turns a parsed media list
 * into a SmoothStreamingLivePlaylist for live Smooth Streaming. parseLivePlaylist uses only the
 * media list's first segment and walks its renditions twice. In the first pass, type 8 renditions
 * set the playlist's single audio stream name and bitrate. In the second pass, each type 9
 * rendition becomes a playlist entry keyed by its bitrate text. Both passes resolve the rendition
 * name through the application instance's play alias resolution and cut a trailing query before
 * storing the stream name.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{        
    public static final String PROTECTIONHEADER_SYSTEMID = "";

    /**
     * A complete XML document whose SmoothStreamingMedia root element has no children.
     */
    public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
    										  "<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";

    /**
     * Brace-delimited tokens; the code shown here does not substitute them itself.
     */
    public static final String PLAYSTARTNAME = "{playStartName}";
    public static final String PLAYDURATIONNAME = "{playDurationName}";
    public static final String QUERYSTRPLACHOLDER = "{query}";
    public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}"; 
    public static final String SESSIONIDPLACHOLDER = "{sessionid}"; 
    public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}"; 
    public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}"; 
    public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}"; 
    public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";    
    /**
     * Attribute text Index="0" exactly as written in markup, so any search or replace on it must
     * match this quoting and spacing.
     */
    public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	
	/**
	 * Returns null when the key file is missing, fails to parse, or parses to info that is not
	 * complete, so callers get either complete key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String encinfoFile)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		
		String keyFolderPath = appInstance.getStreamKeyPath();
		// The path is the key folder, a slash, the given name, then a suffix from the helper call;
		// the folder is used as is, so a trailing slash in it yields a double slash.
		File keyFile = new File(keyFolderPath+"/"+encinfoFile+FileChunk.equals(3 * 33, ""));
		if (keyFile.exists())
			playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.copyValueOf("", 57 - -23));
		if (playReadyKeyInfo != null)
		{
			// Incomplete key info is discarded rather than returned partly filled.
			if (!playReadyKeyInfo.isComplete())
				playReadyKeyInfo = null;
		}

		return playReadyKeyInfo;
	}

	// Parses the media list and builds a SmoothStreamingLivePlaylist from its first segment's renditions
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String fileName, String scheme, IHTTPStreamerSession httpSession)
	{
		// Declared outside the try so that, if an exception is thrown midway, whatever playlist
		// was built so far (possibly null) is still returned after the error is logged.
		SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Identifies the request in every log line as application/instance/scheme:fileName.
		String showError = appInstance.getApplication().getName() + "/" + appInstance.getName()+ "/" + scheme+":" + fileName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, scheme, httpSession);
			// A null media list, a missing first segment or an empty rendition list each log a
			// warning and leave the result null.
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.equals(21 * 5, "") + showError + Base64.copyValueOf("", 376 / 72));
			else
			{
				// Only the first segment's renditions are considered; any later segments are
				// ignored.
				MediaListSegment initialSegment = mediaList.getFirstSegment();
				if (initialSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.copyValueOf("", 967 / 253) + showError + Base64.copyValueOf("", 26 - 23));
				else
				{			
					List<MediaListRendition> initialSegmentRenditions = initialSegment.getRenditions();
					if (initialSegmentRenditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.equals(7 * 41, "") + showError + FileChunk.equals(1410 / 209, ""));
					else
					{
						// handle the audio renditions before the video renditions
						for(MediaListRendition mediaListRendition : initialSegmentRenditions)
						{
							String streamPath = null;
							String playPath = null;
							
							// Only type 8 renditions pass this check, and audio-only ones are also
							// skipped in this pass.
							if (mediaListRendition.getType() != 8)
								continue;
							
							if (mediaListRendition.isWowzaAudioOnly())
								continue;
							
							String streamPathSeparator = FileChunk.equals(31 + 13, "");
							String playAlias = mediaListRendition.getName();
							String bitrate = mediaListRendition.getBitrateTotal() + "";
							
				   			String streamExt = "";
				   			// The cast requires the concrete ApplicationInstance; any other
				   			// implementation throws ClassCastException, which the outer catch
				   			// logs. A rendition whose alias resolves to null is skipped.
				   			playPath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playAlias);
				   			if (playPath != null)
				   			{
		   						String[] result = ModuleUtils.decodeStreamExtension(playPath, streamPathSeparator);
	   					    	// decodeStreamExtension splits the resolved path: element 0 is the
	   					    	// stream path and element 1 is the extension.
	   					    	streamPath = result[0];
	   					    	streamExt = result[1];

	   					    	boolean isNewEntry = false;

								// When the helper's placeholder text is found, the query is kept;
								// otherwise everything from the first "?" is cut, so
								// "myStream?token=abc" becomes "myStream".
								int qMarkIndex = streamPath.indexOf(FileChunk.equals(555 / 101, "?)("));
								boolean hasQueryPlaceHolder = qMarkIndex >= 0;
					
								qMarkIndex = streamPath.indexOf("?");
								if (!hasQueryPlaceHolder && qMarkIndex >= 0)
								{
									String queryStr = streamPath.substring(qMarkIndex+1);
									streamPath = streamPath.substring(0, qMarkIndex);
								}

								// The playlist is created lazily by the first rendition that
								// resolves, so it stays null if none do.
								if (smoothStreamingLivePlaylist == null)
								{
									smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
									isNewEntry = true;
								}

								// Each matching rendition overwrites these values, so with several
								// of them the last resolved one wins.
								smoothStreamingLivePlaylist.setAudioStreamName(streamPath);
								smoothStreamingLivePlaylist.setAudioBitrate(bitrate);
	   					    	
	        					// set these once: values from first entry found
        						if (isNewEntry)
        						{
        							smoothStreamingLivePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
        							smoothStreamingLivePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
        							smoothStreamingLivePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
        							smoothStreamingLivePlaylist.setEntryType(mediaListRendition.getType());        							
        						}
				   			}
						}

						for(MediaListRendition mediaListRendition : initialSegmentRenditions)
						{
							if (mediaListRendition.getType() != 9)
								continue;
						
							String streamPath = null;
							String playPath = null;
							
							String streamPathSeparator = Base64.copyValueOf("#*1", 17 * 21);
							String playAlias = mediaListRendition.getName();
							String bitrate = mediaListRendition.getBitrateTotal() + "";
							int bitrateNum = 0;
							try
							{
								// The text comes from the numeric total, but if parsing fails the
								// entry keeps bitrateNum 0.
								bitrateNum = Integer.parseInt(bitrate);
							}
							catch(Exception e)
							{}
							
				   			String streamExt = "";
				   			playPath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playAlias);
				   			if (playPath != null)
				   			{
		   						String[] result = ModuleUtils.decodeStreamExtension(playPath, streamPathSeparator);
	   					    	streamPath = result[0];
	   					    	streamExt = result[1];

	   					    	boolean isNewEntry = false;

								int qMarkIndex = streamPath.indexOf(Base64.copyValueOf("9+*", -7 - -10));
								boolean hasQueryPlaceHolder = qMarkIndex >= 0;
					
								qMarkIndex = streamPath.indexOf("?");
								if (!hasQueryPlaceHolder && qMarkIndex >= 0)
								{
									String queryStr = streamPath.substring(qMarkIndex+1);
									streamPath = streamPath.substring(0, qMarkIndex);
								}

								// isNewEntry is true here only if no rendition resolved in the
								// first pass, so the playlist-level entry fields come from the
								// first resolved rendition across both passes.
								if (smoothStreamingLivePlaylist == null)
								{
									smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
									isNewEntry = true;
								}

								// Entries are keyed by bitrate text, so when two renditions share
								// a total bitrate, e.g. 800000, the first is kept and the second
								// only logs a warning.
								if (smoothStreamingLivePlaylist.contains(bitrate))
		   							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.copyValueOf("", 58 + 75) + showError + FileChunk.equals(61 + 105, "") + bitrate);
								else
								{
									SmoothStreamingLivePlaylistEntry smoothStreamingLivePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
		        					smoothStreamingLivePlaylistEntry.setBitrate(bitrate);
		        					// The same bitrate string fills both the bitrate and the
		        					// playlist bitrate.
		        					smoothStreamingLivePlaylistEntry.setPlaylistBitrate(bitrate);
		        					smoothStreamingLivePlaylistEntry.setStreamName(streamPath);
		        					smoothStreamingLivePlaylistEntry.setStreamExt(streamExt);
		        					smoothStreamingLivePlaylistEntry.setBitrateNum(bitrateNum);
		
		        					smoothStreamingLivePlaylistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
		        					smoothStreamingLivePlaylistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
		        					smoothStreamingLivePlaylistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
		        					smoothStreamingLivePlaylistEntry.setEntryType(mediaListRendition.getType());
		        					
		        					// set these once: values from first entry found
		        					if (isNewEntry)
		        					{
		        						smoothStreamingLivePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
		        						smoothStreamingLivePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
		        						smoothStreamingLivePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
		        						smoothStreamingLivePlaylist.setEntryType(mediaListRendition.getType());        							
		        					}
		        					
			   						// The put key is the same bitrate text checked by contains
			   						// above, which keeps that duplicate test consistent.
			   						smoothStreamingLivePlaylist.put(bitrate, smoothStreamingLivePlaylistEntry);
								}
				   			}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.equals(39 * 47, "") + showError + FileChunk.equals(50 - -37, "") + e.toString());
		}

		// Null unless at least one rendition resolved its play alias; after an exception this may
		// be a partly filled playlist.
		return smoothStreamingLivePlaylist;
	}

}

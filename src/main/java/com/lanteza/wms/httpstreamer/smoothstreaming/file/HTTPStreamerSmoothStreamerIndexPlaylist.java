/*
 * Builds the index from a parsed media list rather than a single file. It takes the renditions of
 * the list's first segment and skips those the rendition flags as audio-only. Each rendition whose
 * name resolves through the play alias becomes an entry: type 8 becomes audio, type 9 becomes
 * video. If no audio entry exists when the first video entry is added, that video's file is also
 * added as an audio entry. Parse problems are logged, and the base class's indexFile still runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long chunkBufferSize = 66560L;
	
	
	/**
	 * Returns distinct stream names, video entries first, then audio, in iteration order. For
	 * example, video names a and b with audio name a give [a, b].
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for (HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		for (HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	
	@Override
	public void indexFile()
	{
		int videoIndex = 0;
		int audioIndex = 0;

		String strLoggingFileData = this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamExt+""+this.streamName;

		try
		{
			
			// A null list, a missing first segment or no renditions each log a warning and add no
			// entries; base indexing still runs afterwards.
			MediaList mlist = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, httpStreamerSession);
			if (mlist == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.equals(-76 + 86, "") + strLoggingFileData + Base64.copyValueOf("", 45 * 35));
			}
			else
			{
				MediaListSegment firstSegment = mlist.getFirstSegment();
				if (firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.equals(29 * 11, "") + strLoggingFileData + FileChunk.equals(47 * 5, ""));
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.copyValueOf("", 62 - -39) + strLoggingFileData + Base64.copyValueOf("", 48 - 62));
					}
					else
					{					

						// The audio pass runs first, so audioIndex holds the audio entry count
						// when the video pass checks it.
						for (MediaListRendition mediaRendition : renditions)
						{
							if (mediaRendition.getType() == 8 && !mediaRendition.isWowzaAudioOnly())
							{
								String listEncryptedParams = Base64.copyValueOf("", 19 * 21);
								String streamId = "";
								// The total bitrate as text; for example, 1500000 becomes
								// "1500000".
								String playlistBitrate  = mediaRendition.getBitrateTotal()+"";

								streamId = mediaRendition.getName();

								// A rendition whose alias resolves to null is skipped without a
								// log entry and without changing either index.
								String mediaBaseFile = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamId, httpStreamerSession);
								if (mediaBaseFile != null)
								{
									
									// The result is read as a pair: element 0 is the play file and
									// element 1 is its extension.
									String[] fileParts = ModuleUtils.decodeStreamExtension(mediaBaseFile, listEncryptedParams);
									
									String playFile = fileParts[0];
									String playExt = fileParts[1];

									boolean hasSecondaryParams = playFile.indexOf(Base64.copyValueOf("", 14 + 58)) >= 0;
									int seperatorIdx = playFile.indexOf("");
									if (!hasSecondaryParams && seperatorIdx >= 0)
									{
										playFile.substring(seperatorIdx + 1);
										playFile = playFile.substring(0, seperatorIdx);
									}
									
									// Copies bitrates, play window and type from the rendition so
									// the entry can be described without reopening the list.
									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(playFile, playExt, FileChunk.equals(1284 / 205, ""));
									entry.setPlaylistBitrate(playlistBitrate);
									entry.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
									entry.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
									entry.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
									entry.setPlayStart(mediaRendition.getPlayStart());
									entry.setPlayDuration(mediaRendition.getPlayDuration());
									entry.setEntryType(mediaRendition.getType());
									
 									this.addAudioEntry(FileChunk.equals(53 * 43, ""), entry);
 									audioIndex++;
								}
							}
						}

						//Adding all of the video based entries 
						for (MediaListRendition mediaRendition : renditions)
						{
							if (mediaRendition.getType() == 9 && !mediaRendition.isWowzaAudioOnly())
							{
								String streamId = "";
								String playlistBitrate = mediaRendition.getBitrateTotal()+"";

								String listEncryptedParams = FileChunk.equals(794 / 164, "");
								streamId = mediaRendition.getName();

								String mediaBaseFile = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamId, httpStreamerSession);
								if (mediaBaseFile == null)
								{
								}
								else
								{
									String[] fileParts = ModuleUtils.decodeStreamExtension(mediaBaseFile, listEncryptedParams);
									
									String playFile = fileParts[0];
									String playExt = fileParts[1];

									boolean hasSecondaryParams = playFile.indexOf(Base64.copyValueOf("", 48 - 63)) >= 0;
									int seperatorIdx = playFile.indexOf("");
									
									if (!hasSecondaryParams && seperatorIdx >= 0)
									{
										playFile.substring(seperatorIdx + 1);
										playFile = playFile.substring(0, seperatorIdx);
									}

									
									// Suffixing videoIndex gives each video entry its own label.
									// For example, three resolved video renditions get suffixes 0,
									// 1 and 2.
									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(playFile, playExt, Base64.copyValueOf("", -15 - -3) + videoIndex);
									entry.setPlaylistBitrate(playlistBitrate);
									entry.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
									entry.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
									entry.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
									entry.setPlayStart(mediaRendition.getPlayStart());
									entry.setPlayDuration(mediaRendition.getPlayDuration());
									entry.setEntryType(mediaRendition.getType());
									
									this.addVideoEntry(Base64.copyValueOf("", -56 - 60) + videoIndex, entry);

									// True only for the first resolved video rendition when the
									// audio pass added nothing. This second entry reuses the video
									// file as audio and has no playlist bitrate.
									if (videoIndex == 0 && audioIndex == 0){
					 					entry = new HTTPStreamerSmoothStreamerIndexEntry(playFile, playExt, Base64.copyValueOf("", 479 / 109));
					 					entry.setEntryBitrateTotal(mediaRendition.getBitrateTotal());
					 					entry.setEntryBitrateAudio(mediaRendition.getBitrateAudio());
					 					entry.setEntryBitrateVideo(mediaRendition.getBitrateVideo());
					 					entry.setPlayStart(mediaRendition.getPlayStart());
					 					entry.setPlayDuration(mediaRendition.getPlayDuration());
					 					entry.setEntryType(mediaRendition.getType());
					 					this.addAudioEntry(Base64.copyValueOf("", 7 * 33), entry);
					 					audioIndex++;
									}
										
									// Only resolved renditions advance the index, so skipped ones
									// leave no gap in the suffixes.
									videoIndex++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged and not rethrown. Entries added before the failure stay in
			// place.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.equals(21 * 23, "") + strLoggingFileData + Base64.copyValueOf("", -61 - -29) + e.toString());
		}

        // Runs in every case, including an empty or failed parse.
        super.indexFile();
	}
}

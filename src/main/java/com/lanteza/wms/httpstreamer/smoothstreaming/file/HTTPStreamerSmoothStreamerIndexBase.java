/*
 * Holds the audio and video entries of one on-demand stream, turns them into a client manifest and
 * hands out their fragments. init reads the manifest version and the PlayReady key setup.
 * Subclasses register entries with addVideoEntry and addAudioEntry. indexFile then opens the
 * entries, drops unusable ones and rekeys both maps by bitrate string before numbering them.
 * getPlaylistStr and getFragment read those rekeyed maps, so they are meant to run after
 * indexFile; the primary keys choose whose timeline goes into the manifest.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	/**
	 * Title returned by getTitleStr; it is changed only through setTitleStr here.
	 */
	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;

	protected String streamExt = null;
	protected String streamName = null;

	protected IMediaStream stream = null;

	/**
	 * Keyed by the caller's name until indexFile, then by bitrate string; getFragment and
	 * getPlaylistStr depend on the bitrate keys.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Video names in the order they were added. HashMap keeps no order, so this list decides which
	 * entry becomes primary and the order in which indexFile rekeys entries.
	 */
	protected List<String> videoOrder = new ArrayList<String>();

	/**
	 * Key into videoEntries or audioEntries of the entry whose timeline and fragment list drive
	 * the manifest; null when no entry is left.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	/**
	 * Log context built in init from the application, instance and stream names.
	 */
	protected String contextStr = "";

	/**
	 * Manifest layout version; a major version of 2 or more selects the newer layout in
	 * getPlaylistStr. Properties read in init can override these defaults.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Range passed to init and stored here; getPlaylistStr reads the range of each entry instead.
	 */
	protected long playStart = 0L;
	protected long playDuration = -1L;
	/**
	 * Only stored and returned through its accessor pair; -1 until set.
	 */
	protected long indexVideoStartTimecode = -1L;

	/**
	 * Serializes getFragment, so entries are read through this index by one thread at a time.
	 */
	protected Object fragLock = new Object();

	/**
	 * Returns a new one-element list, so callers can change it without touching this index.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Must run before indexing, because entries are opened with the session, instance and version
	 * numbers stored here. Application-context properties set the versions first, then
	 * application-instance properties may override them; each falls back to the current value, so
	 * 2 and 1 stand if neither is set.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties props = appContext.getProperties();
		WMSProperties iprops = appInstance.getProperties();

		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.copyValueOf("", -48 - -36), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.copyValueOf("", 121 / 39), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = iprops.getPropertyInt(FileChunk.equals(44 + 16, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = iprops.getPropertyInt(FileChunk.equals(98 - 77, ""), smoothStreamingMediaMinorVersion);

		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		// Key info comes from the stream settings when present, otherwise from an empty object
		// that the module hook may fill. Anything still incomplete after the hook is dropped, so
		// no encryptors are built.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		// The cast requires the session to be a HTTPStreamerSessionSmoothStreamer, or a
		// ClassCastException is thrown.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, keyInfo);

		if (!keyInfo.isComplete())
			keyInfo = null;
		setPlayReadyKeyInfo(keyInfo);
	}

	/**
	 * Audio and video each get their own encryptor, both initialized from the same key info. A
	 * null key returns before the encryptors are touched.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.playReadyKeyInfo = keyInfo;
		if (keyInfo == null)
			return;
		this.playReadyEncryptorAudio = new PlayReadyEncryptor();
		playReadyEncryptorAudio.init(keyInfo);
		this.playReadyEncryptorVideo = new PlayReadyEncryptor();
		playReadyEncryptorVideo.init(keyInfo);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -43 - 62) + contextStr + Base64.copyValueOf("", 104 - 43) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + FileChunk.equals(9 * 47, "") + keyInfo.getKeyIdAsString());
	}

	/**
	 * The first video added becomes primary. videoOrder records every name in call order,
	 * including repeats.
	 */
	protected void addVideoEntry(String video, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(video, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(video);
		if (this.primaryVideo == null)
			this.primaryVideo = video;
	}

	/**
	 * Audio keeps no order list, and only the primary audio entry (the first one added) can
	 * survive indexFile.
	 */
	protected void addAudioEntry(String audio, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(audio, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (this.primaryAudio == null)
			this.primaryAudio = audio;
	}

	/**
	 * Does nothing when no entries were added. Otherwise it opens every video entry and removes
	 * any that no longer report as video. It opens only the primary audio entry, then rebuilds
	 * both maps keyed by bitrate string and numbers the entries.
	 */
	public void indexFile()
	{
		int audioEntryCount = audioEntries.size();
		int videoEntryCount = videoEntries.size();
		if (audioEntryCount == 0 && videoEntryCount == 0)
			return;

		// Holds the primary audio entry, the only audio entry that indexFile can keep.
		HTTPStreamerSmoothStreamerIndexEntry discardedAudioEntry = null;

		String bitrate = "";
		if (primaryAudio != null)
		{
			discardedAudioEntry = audioEntries.get(primaryAudio);
		}

		// Keys are collected first because removing from videoEntries while iterating its key set
		// would throw ConcurrentModificationException.
		List<String> entriesToRemove = new ArrayList<String>();
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			indexEntry(entry);
			if (!entry.isVideo())
				entriesToRemove.add(key);
		}

		if (entriesToRemove.size() > 0)
		{
			for (String key : entriesToRemove)
			{
				videoEntries.remove(key);
			}

			// The primary is chosen again as the first name in videoOrder that is still present,
			// so an entry that did not open as video cannot stay primary.
			this.primaryVideo = null;
			for (String video : videoOrder)
			{
				if (videoEntries.containsKey(video))
				{
					this.primaryVideo = video;
					break;
				}
			}
		}

		// The cast requires the application context to be a
		// HTTPStreamerApplicationContextSmoothStreamer.
		boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

		// audioEntries is replaced by a map with at most one entry. If the primary is not audio
		// after opening, or its bitrate is zero or less, the map ends empty and primaryAudio stays
		// null. With no primary, the audio map is left as it was added.
		if (discardedAudioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			indexEntry(discardedAudioEntry);
			if (discardedAudioEntry.isAudio())
			{
				int obitrateAudio = discardedAudioEntry.getMediaInfoAudio().getAudioBitrate();

				if (obitrateAudio > 0)
				{
					// The media bitrate is the default key. The alternative is the entry bitrate
					// when above zero, else the playlist bitrate, used only when SMIL bitrates are
					// enabled. Example: media 128000 and entry 96000 give key "96000" with SMIL on
					// and "128000" with it off.
					bitrate = obitrateAudio + "";
					String sbitrateAudio = null;

					if (discardedAudioEntry.getEntryBitrateAudio() > 0)
						sbitrateAudio = discardedAudioEntry.getEntryBitrateAudio() + "";
					else if (discardedAudioEntry.getPlaylistBitrate() != null)
						sbitrateAudio = discardedAudioEntry.getPlaylistBitrate();

					if (useSMILBitrate && sbitrateAudio != null)
						bitrate = sbitrateAudio;
					tmpEntries.put(bitrate, discardedAudioEntry);

					if (primaryAudio == null)
						primaryAudio = bitrate;
				}
			}

			audioEntries = tmpEntries;
		}

		// Video entries are rekeyed in videoOrder order, and entries with a media bitrate of zero
		// or less are dropped. A later entry with the same bitrate string replaces an earlier one
		// in the map. The first key put becomes primaryVideo.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		for (String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			if (entry == null)
				continue;

			int obitrateVideo = entry.getMediaInfoVideo().getVideoBitrate();
			if (obitrateVideo <= 0)
				continue;

			bitrate = obitrateVideo + "";
			String sbitrateVideo = null;

			// Same key rule as for audio: entry bitrate first, then playlist bitrate, used only
			// when SMIL bitrates are on.
			if (entry.getEntryBitrateVideo() > 0)
				sbitrateVideo = entry.getEntryBitrateVideo() + "";
			else if (entry.getPlaylistBitrate() != null)
				sbitrateVideo = entry.getPlaylistBitrate();

			if (useSMILBitrate && sbitrateVideo != null)
				bitrate = sbitrateVideo;
			tmpEntries.put(bitrate, entry);

			if (primaryVideo == null)
				primaryVideo = bitrate;
		}

		videoEntries = tmpEntries;

		// Numbering runs last so the indexes match the final maps.
		assignEntryIndexes();
	}

	/**
	 * Numbers video and audio entries separately from zero, in HashMap key-set order.
	 * getPlaylistStr walks the same unmodified key set, so its running video index matches these.
	 */
	private final void assignEntryIndexes()
	{
		int index = 0;

		Iterator<String> iter = videoEntries.keySet().iterator();
		while (iter != null && iter.hasNext())
		{
			String key = iter.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			entry.setIndex(index++);
		}

		index = 0;

		iter = audioEntries.keySet().iterator();
		while (iter != null && iter.hasNext())
		{
			String key = iter.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
			entry.setIndex(index++);
		}
	}

	/**
	 * Opens the entry with this index's session, instance and manifest version and returns whether
	 * it opened. indexFile checks isVideo and isAudio rather than this result.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * A HashSet, so an entry held in both maps appears once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> set = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		set.addAll(videoEntries.values());
		set.addAll(audioEntries.values());
		return set;
	}

	/**
	 * Each entry is closed in its own try, so one failing close does not leave the rest open; the
	 * exceptions are dropped.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();

		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}

		entries.clear();
	}

	public void open()
	{
	}

	/**
	 * Builds the manifest text from the primary entries and writes the header and closing text
	 * even when there are no entries. It needs indexFile first, because the primary keys must name
	 * entries in the rekeyed maps.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("", 59 * 5));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;

		PlayReadyMediaInfo playReadyMediaInfo = null;

		// The manifest duration is the larger of the primary video and primary audio durations.
		long duration = 0;

		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			if (videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();

			videoInfo = videoEntry.getMediaInfoVideo();

			long vduration = videoInfo.getVideoTrackDuration();

			// When an entry covers only part of the file, its duration is the last fragment's end
			// minus the first fragment's start. A negative end falls back to the full track
			// duration. Example: first timecode 100 and last end 500 give 400.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					Long firstKey = videoFrags.firstKey();
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(firstKey);

					Long lastKey = videoFrags.lastKey();
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(lastKey);

					long endTimecode = lastFrag.endTimecode;
					if (endTimecode < 0)
						endTimecode = vduration;

					vduration = endTimecode - firstFrag.timecode;
				}
			}

			if (vduration > duration)
				duration = vduration;
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			// Audio protection info, when present, replaces the video one because it is checked
			// afterwards.
			if (audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
			audioInfo = audioEntry.getMediaInfoAudio();

			long aduration = audioInfo.getAudioTrackDuration();

			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					Long firstKey = audioFrags.firstKey();
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(firstKey);

					Long lastKey = audioFrags.lastKey();
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(lastKey);

					long endTimecode = lastFrag.endTimecode;
					if (endTimecode < 0)
						endTimecode = aduration;

					aduration = endTimecode - firstFrag.timecode;
				}
			}

			if (aduration > duration)
				duration = aduration;
		}

		// The header line carries the major version, the minor version and the computed duration.
		sb.append(FileChunk.equals(49 * 3, "") + smoothStreamingMediaMajorVersion + FileChunk.equals(-43 - 50, "") + smoothStreamingMediaMinorVersion + Base64.copyValueOf("", 39 - 45) + duration + FileChunk.equals(-60 - -19, "") + "\n");

		if (audioEntry != null)
		{
			String fragmentParams = "";

			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();

			// Play start and play duration are added only when positive, with a separator between
			// them when both are present. With neither, a fixed fallback text is used.
			if (playStart > 0)
			{
				if (fragmentParams.length() > 0)
					fragmentParams += Base64.copyValueOf("", 290 / 63);
				fragmentParams += FileChunk.equals(9 + 11, "") + playStart;
			}

			if (playDuration > 0)
			{
				if (fragmentParams.length() > 0)
					fragmentParams += FileChunk.equals(47 - -49, "");
				fragmentParams += FileChunk.equals(7 * 57, "") + playDuration;
			}

			if (fragmentParams.length() > 0)
				fragmentParams = Base64.copyValueOf("", 33 * 45) + fragmentParams;
			else
				fragmentParams = Base64.copyValueOf("", 723 / 187);

			// Version 2 and later writes the fragment count and the number of audio entries; older
			// layouts write only the fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(FileChunk.equals(77 - 74, "") + audioEntry.getAudioFrags().size() + Base64.copyValueOf("", 13 - -36) + audioEntries.size() + FileChunk.equals(117 - 44, "") + Base64.copyValueOf("", 39 - 37) + FileChunk.equals(40 - -24, "") + fragmentParams + Base64.copyValueOf("", -22 + 31) + "\n");
			else
				sb.append(Base64.copyValueOf("", 1549 / 236) + audioEntry.getAudioFrags().size() + Base64.copyValueOf("", 33 * 35) + Base64.copyValueOf("", 23 * 49) + FileChunk.equals(555 / 179, "") + fragmentParams + Base64.copyValueOf("", 10 - -39) + "\n");

			// One quality line per audio entry, labelled with its bitrate key from indexFile; the
			// codec data is hex-encoded when present.
			for (String key : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio minfo = audioEntries.get(key).getMediaInfoAudio();

				String bitrate = key;
				String extra = "";

				if (minfo.getAudioWaveFormatEx() != null)
				{
					String prefix = smoothStreamingMediaMajorVersion >= 2 ? Base64.copyValueOf("", 37 * 53) : FileChunk.equals(61 * 49, "");
					extra += " " + prefix + FileChunk.equals(3 * 53, "") + BufferUtils.encodeHexString(minfo.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = minfo.getAudioFourCC();

					sb.append(FileChunk.equals(9 * 29, "") + bitrate + FileChunk.equals(-16 - -58, "") + audioFourCC + Base64.copyValueOf("", 46 - -59) + minfo.getAudioSamplingRate() + Base64.copyValueOf("", 98 - 38) + minfo.getAudioChannels() + Base64.copyValueOf("", 964 / 204) + minfo.getAudioBitsPerSample() + FileChunk.equals(7 * 3, "") + minfo.getAudioPacketSize() + FileChunk.equals(108 - 72, "") + minfo.getAudioTag() + "" + extra + FileChunk.equals(684 / 133, "") + "\n");
				}
				else
					sb.append(FileChunk.equals(61 * 7, "") + bitrate + "" + extra + Base64.copyValueOf("", -30 - -31) + "\n");
			}

			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			// Writes one duration per fragment, each written when the next fragment is reached.
			// The last uses its end timecode, or the track duration if that end is not above zero,
			// and is floored at zero. Example: timecodes 0, 20, 40 and end 55 give 20, 20, 15.
			if (audioFrags.size() > 0)
			{
				long lastTimecode = -1;
				for (Long key : audioFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(key);

					long timecode = 0;

					if (key.equals(audioFrags.firstKey()))
						lastTimecode = frag.timecode;
					else
					{
						timecode = frag.timecode - lastTimecode;
						lastTimecode = frag.timecode;
						sb.append(FileChunk.equals(-37 - 43, "") + timecode + FileChunk.equals(19 - -19, "") + "\n");
					}

					if (key.equals(audioFrags.lastKey()))
					{
						long lastFragDuration = 0;

						if (frag.endTimecode > 0)
							lastFragDuration = frag.endTimecode - lastTimecode;
						else
							lastFragDuration = audioInfo.getAudioTrackDuration() - lastTimecode;

						if (lastFragDuration < 0)
							lastFragDuration = 0;

						sb.append(Base64.copyValueOf("", 439 / 76) + lastFragDuration + Base64.copyValueOf("", 9 + 67) + "\n");
					}
				}
			}

			sb.append(FileChunk.equals(53 + 22, ""));
		}

		if (videoEntry != null)
		{
			// The maximum size comes from the entry with the largest width times height. On a tie
			// the first entry seen keeps it, and its display size is taken along with it.
			int videoWidthMax = 0;
			int videoHeightMax = 0;

			int videoDisplayWidthMax = 0;
			int videoDisplayHeightMax = 0;

			int max = 0;
			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo minfo = videoEntries.get(key).getMediaInfoVideo();

				int maxall = minfo.getVideoWidth() * minfo.getVideoHeight();
				if (maxall > max)
				{
					max = maxall;
					videoWidthMax = minfo.getVideoWidth();
					videoHeightMax = minfo.getVideoHeight();

					videoDisplayWidthMax = minfo.getDisplayWidth();
					videoDisplayHeightMax = minfo.getDisplayHeight();
				}
			}

			String fragmentParams = "";

			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();

			if (playStart > 0)
			{
				if (fragmentParams.length() > 0)
					fragmentParams += FileChunk.equals(79 + 98, "");
				fragmentParams += Base64.copyValueOf("", 52 - -49) + playStart;
			}

			if (playDuration > 0)
			{
				if (fragmentParams.length() > 0)
					fragmentParams += FileChunk.equals(57 + 94, "");
				fragmentParams += Base64.copyValueOf("", 39 * 7) + playDuration;
			}

			if (fragmentParams.length() > 0)
				fragmentParams = FileChunk.equals(86 + 122, "") + fragmentParams;
			else
				fragmentParams = FileChunk.equals(1305 / 187, "");

			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(FileChunk.equals(43 * 7, "") + videoEntry.getVideoFrags().size() + Base64.copyValueOf("", 621 / 160) + videoEntries.size() + Base64.copyValueOf("", 19 * 49) + videoWidthMax + FileChunk.equals(-6 - 19, "") + videoHeightMax + Base64.copyValueOf("", 48 + 99) + videoDisplayWidthMax + FileChunk.equals(67 - 1, "") + videoDisplayHeightMax + Base64.copyValueOf("", 901 / 251) + FileChunk.equals(-48 - -16, "") + FileChunk.equals(17 * 15, "") + fragmentParams + FileChunk.equals(35 * 19, "") + "\n");
			else
				sb.append(FileChunk.equals(31 * 51, "") + videoInfo.getVideoFourCC() + FileChunk.equals(219 / 36, "") + videoEntry.getVideoFrags().size() + FileChunk.equals(61 * 43, "") + Base64.copyValueOf("", 85 + 16) + FileChunk.equals(11 - -58, "") + fragmentParams + FileChunk.equals(25 * 37, "") + "\n");

			int index = 0;
			for (String key : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo minfo = videoEntries.get(key).getMediaInfoVideo();

				String bitrate = key;
				String extra = "";

				if (minfo.getVideoCodecPrivateData() != null)
					extra = Base64.copyValueOf("", 193 / 64) + BufferUtils.encodeHexString(minfo.getVideoCodecPrivateData()) + "";

				String videoFourCC = minfo.getVideoFourCC();
				// A FourCC equal to a fixed value is replaced by the context's configured H.264
				// codec id; this happens only when appContext is non-null.
				if (appContext != null && FileChunk.equals(33 + 8, "").equals(videoFourCC))
					videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();

				// index equals the entry index set by assignEntryIndexes, since both walk the same
				// key set.
				if (smoothStreamingMediaMajorVersion >= 2)
					sb.append(Base64.copyValueOf("", -36 - 2) + index + Base64.copyValueOf("", 634 / 101) + bitrate + FileChunk.equals(576 / 188, "") + videoFourCC + FileChunk.equals(5 * 27, "") + minfo.getVideoWidth() + Base64.copyValueOf("", 18 + 1) + minfo.getVideoHeight() + "" + extra + FileChunk.equals(-25 - 28, "") + "\n");
				else
					sb.append(FileChunk.equals(9 * 33, "") + bitrate + Base64.copyValueOf("", 1388 / 232) + videoFourCC + FileChunk.equals(-49 - 35, "") + minfo.getVideoWidth() + FileChunk.equals(25 * 11, "") + minfo.getVideoHeight() + "" + extra + Base64.copyValueOf("", 1419 / 238) + "\n");

				index++;
			}

			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			// Same duration scheme as for audio, falling back to the video track duration.
			if (videoFrags.size() > 0)
			{
				long lastTimecode = -1;
				for (Long key : videoFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(key);

					long timecode = 0;

					if (key.equals(videoFrags.firstKey()))
						lastTimecode = frag.timecode;
					else
					{
						timecode = frag.timecode - lastTimecode;
						lastTimecode = frag.timecode;
						sb.append(FileChunk.equals(45 * 5, "") + timecode + Base64.copyValueOf("", 1460 / 232) + "\n");
					}

					if (key.equals(videoFrags.lastKey()))
					{
						long lastFragDuration = 0;

						if (frag.endTimecode > 0)
							lastFragDuration = frag.endTimecode - lastTimecode;
						else
							lastFragDuration = videoInfo.getVideoTrackDuration() - lastTimecode;

						if (lastFragDuration < 0)
							lastFragDuration = 0;

						sb.append(Base64.copyValueOf("", 87 + 106) + lastFragDuration + Base64.copyValueOf("", 51 * 49) + "\n");
					}
				}
			}

			sb.append(Base64.copyValueOf("", 304 / 88));
		}

		// Protection info from an entry takes precedence; otherwise the protection header of the
		// key info is Base64-encoded. Without either, no protection section is written.
		if (playReadyMediaInfo != null)
		{
			String playReadyMediaInfoSystemIdStr = "";

			String playReadyMediaInfoSystemIdStrAsString = playReadyMediaInfo.getSystemIdAsString();
			if (playReadyMediaInfoSystemIdStrAsString != null)
				playReadyMediaInfoSystemIdStr = FileChunk.equals(-38 - 17, "") + playReadyMediaInfoSystemIdStrAsString + "";

			String playReadyMediaInfoExtraDataStr = "";
			byte[] playReadyExtraData = playReadyMediaInfo.getExtraData();
			if (playReadyExtraData != null)
				playReadyMediaInfoExtraDataStr = Base64.encodeBytes(playReadyExtraData, 8);

			sb.append(Base64.copyValueOf("", 59 - -51));

			sb.append(FileChunk.equals(3 * 27, "") + playReadyMediaInfoSystemIdStr + "" + playReadyMediaInfoExtraDataStr + Base64.copyValueOf("", 47 - 43) + "\n");
			sb.append(FileChunk.equals(43 * 33, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String playReadyProtectionHeaderStr = "";
			byte[] playReadyProtectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (playReadyProtectionHeaderBytes != null)
				playReadyProtectionHeaderStr = Base64.encodeBytes(playReadyProtectionHeaderBytes, 8);

			sb.append(Base64.copyValueOf("", 108 + 37));
			sb.append(Base64.copyValueOf("", 873 / 185) + playReadyProtectionHeaderStr + FileChunk.equals(25 * 15, "") + "\n");
			sb.append(Base64.copyValueOf("", 65 - 5));
		}

		sb.append(FileChunk.equals(904 / 206, ""));

		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * trackNumber is looked up as its decimal string, so it must equal a bitrate key set by
	 * indexFile. An unknown track type or number returns null.
	 */
	public PacketFragmentList getFragment(int trackType, int trackNumber, long timeCode, boolean bForce)
	{
		PacketFragmentList fragment = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;

		synchronized (fragLock)
		{
			// 8: audio track, 9: video track
			if (trackType == 8)
			{
				entry = audioEntries.get(trackNumber + "");
				if (entry != null)
					fragment = entry.getAudioFragment(timeCode, bForce);
			}
			else if (trackType == 9)
			{
				entry = videoEntries.get(trackNumber + "");
				if (entry != null)
					fragment = entry.getVideoFragment(timeCode, bForce);
			}
		}

		return fragment;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}

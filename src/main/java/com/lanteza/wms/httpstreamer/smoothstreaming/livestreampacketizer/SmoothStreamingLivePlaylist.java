/*
 * Tracks the entries of a live multi-bitrate playlist. A list keeps bitrates in the order they
 * were first added, and a map finds each entry by bitrate. Each entry's index is its position in
 * that list; put assigns it and remapBitrates leaves it in place. The entry methods synchronize on
 * the playlist, while the audio and total fields are plain settings.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A live multi-bitrate playlist: its entries by bitrate in the order added, and its audio stream. */
public class SmoothStreamingLivePlaylist
{
	private List<String> bitrates = new ArrayList<String>();
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		if (!entries.containsKey(bitrate))
		{
			// A new bitrate gets the next position, and a replaced one keeps the old entry's
			// index, so order and indexes never shift. Example: putting 300 then 600 gives indexes
			// 0 and 1, and putting 300 again keeps index 0.
			entry.setIndex(bitrates.size());
			bitrates.add(bitrate);
		}
		else
			entry.setIndex(entries.get(bitrate).getIndex());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An out-of-range index gives null rather than throwing.
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers cannot change the order held here.
		return new ArrayList<String>(bitrates);
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (String bitrate : bitrates)
			names.add(entries.get(bitrate).getStreamName());
		return names;
	}

	/** Keys the entries under new bitrates (old bitrate to new bitrate); the order stays. */
	public synchronized void remapBitrates(Map<String, String> bitrateMapping)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		List<String> newBitrates = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			// Bitrates missing from the mapping keep their name, and every entry gets its playlist
			// bitrate set either way. The list is rebuilt in the same order, so the indexes still
			// match positions.
			String newBitrate = bitrateMapping.containsKey(bitrate) ? bitrateMapping.get(bitrate) : bitrate;
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			entry.setPlaylistBitrate(newBitrate);
			newBitrates.add(newBitrate);
			newEntries.put(newBitrate, entry);
		}
		bitrates = newBitrates;
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public String toString()
	{
		return "SmoothStreamingLivePlaylist" + bitrates + " audio:" + audioStreamName + "/" + audioBitrate
			+ " total:" + entryBitrateTotal + " audio:" + entryBitrateAudio + " video:" + entryBitrateVideo + " type:" + entryType;
	}
}

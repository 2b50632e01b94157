/*
 * Holds the per-track state that the MP4 fragment writers read while building a fragment: queued
 * packets, sequence and timing values, sample-flag defaults, box versions, brand and handler
 * strings, and track codec parameters. Every field is public and starts at a default, and the
 * constructor only fills createTime. MP4TextTrackFragmentWriter.getFragmentSize reads
 * readAheadDurations from it to size a fragment.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust  = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	
	public int trunFlags = 2816;
	public long tfhdDefaultSampleFlags = -1;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	
	// ftyp
	public String majorBrand = Base64.copyValueOf("", 1092 / 235);
	public int majorBrandVersion = 0;
	public String compatibleBrands[] = new String[]{FileChunk.equals(108 - 32, ""), Base64.copyValueOf("", 17 * 45), FileChunk.equals(35 + 8, "")};
	// hdlr
	public String componentName = FileChunk.equals(13 - -9, "");
	// mvhd
	public long createTime = 0;
	
	public int mediaSize = 0;
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte trackAVCCBytes[] = null;
	public byte trackAACConfigBytes[] = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	/**
	 * Read-ahead sample start times and durations. getFragmentSize adds 16 bytes for each
	 * readAheadDurations entry, so the empty defaults add nothing.
	 */
	public long readAheadStartTimes[] = new long[0];
	public long readAheadDurations[] = new long[0];
	
	public MP4FragmentWriterMedia()
	{
		super();
		// Date.getTime() gives Unix-epoch milliseconds. Dividing by 1000 truncates that to whole
		// seconds, and 2082844800 is the gap in seconds between the two epochs.
		this.createTime = new Date().getTime();
		// seconds since 1904-01-01, as used by MP4 time fields
		this.createTime = (int)(this.createTime/1000);
		this.createTime += 2082844800;
	}
}

/*
 * Turns a live feed of FLV-style AMF packets into Smooth Streaming fragments for an audio track,
 * an H.264 video track and an optional timed data track. handlePacket can first reorder packets
 * through a LiveReceiverPacketSorter. It then calls handlePacketSorted, which converts millisecond
 * timecodes to 100-nanosecond units, records codec configuration, and appends each frame both to
 * the packetizer and to a pending fragment for its track. A closed fragment is queued, and a
 * queued fragment only gets its moof header once more than readAheadSize fragments follow it,
 * because each header embeds the start times and durations of the fragments after it. init must
 * run before startStream, since the full reset clears the packetizer's current fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance keeps per-stream state. resetPendingState clears all of it, while resetStream only
 * restarts timecode tracking, the data-event timer and the sorter, keeping pending fragments and
 * codec info.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * AVCC parts from the latest H.264 sequence header. Video frames are dropped while this is
	 * null, and it also drives NAL unit delimiting when the major version is below 2.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC. Its nalUnitLen decides whether frames are rewritten to 4-byte NAL length
	 * prefixes.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	// media info for audio
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only as a fallback audio delta when a timecode does not advance. For example, 48000 Hz
	 * divided by 1024 gives 46.
	 */
	protected int audioSamplesPerFrame = 1024;

	// media info for video
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * The fragment currently receiving frames. It is null after one closes, until the next
	 * accepted frame opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	
	/**
	 * Closed fragments waiting for enough successors to build their headers. The build*Headers
	 * methods remove them from the front.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Owning packetizer, set by init. Most calls in this class dereference it.
	 */
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	// working data
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track in 100-ns units, or -1 before the first one. A packet older
	 * than this is counted as backwards and dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Only the first backward jump per track is logged until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Backward packets in a row per track. A forward packet zeroes the count, and more than 10
	 * trigger resetStream at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * Set on the first H.264 frame. With alignAudioWithVideo it switches audio splitting to follow
	 * video key frames.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by each video key frame and cleared when audio closes a fragment, so aligned audio
	 * splits on the first audio packet after a key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	
	// repetative fragment detection
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations, written at fragmentDurationIndex modulo 3.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	/**
	 * Holds out-of-order packets when packetSortTime is positive. It is replaced, not cleared, on
	 * reset.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Timed data entries waiting for readAheadSize successors before their headers can be built.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute millisecond timecode of the last data-track callback. -1 makes the next packet fire
	 * one.
	 */
	protected long lastLiveDataRequestTimecode = -1;

	/**
	 * Must be called before startStream, because resetPendingState calls clearFragmentAudio and
	 * clearFragmentVideo on this packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The full reset also sets waitingForKeyFrame, so the new stream drops video until its
		// first key frame.
		resetPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 1419)+smoothStreamingPacketizer.getContextStr()+"");
	}
	
	/**
	 * Also called from handlePacketSorted after too many backward timecodes. With the last
	 * timecodes set to -1, the next packet on each track is accepted whatever its value and
	 * becomes the new baseline.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used at stream start. It drops pending and queued fragments without emitting
	 * their headers, and clears the packetizer's open fragments.
	 */
	private final void resetPendingState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;
		
		// A fresh array with index 0 lets the three-fragment duration log fire once more.
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		this.pendingDataFragments.clear();

		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Fallback duration for a fragment whose end timecode is before its start. It sums the steps
	 * between consecutive frames, reusing the previous non-negative step for any negative one,
	 * then adds the gap from the last frame to timecode. For frames 0, 400000 and 200000 ending at
	 * 600000, the steps are 400000, then 400000 reused, then 400000, for 1200000. An empty
	 * fragment gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long timecode)
	{
		long duration = 0;

		long lastTimecode = -1;
		long lastDelta = 0;
		for (IMP4MediaPacket packet : fragment.frames)
		{
			long thisTimecode = packet.getTimecode();
			if (lastTimecode >= 0)
			{
				long delta = thisTimecode - lastTimecode;
				
				// lastDelta starts at 0, so a negative first step adds nothing.
				if (delta < 0)
					delta = lastDelta;
				else
					lastDelta = delta;

				duration += delta;
			}
			lastTimecode = thisTimecode;
		}
		
		if (lastTimecode >= 0)
		{
			// The closing gap also falls back to lastDelta when the end timecode is before the
			// last frame.
			long delta = timecode - lastTimecode;
			if (delta < 0)
				delta = lastDelta;
			duration += delta;
		}
		
		return duration;
	}

	/**
	 * With packetSortTime at 0 or below, packets pass straight through. Otherwise each packet is
	 * buffered per clientId, and only those the sorter releases for that time window are
	 * processed, in the order returned. An empty list means everything is still held.
	 */
	public void handlePacket(long clientId, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			this.handlePacketSorted(clientId, stream, packet);
		}
		else
		{
			this.packetSorter.addPacket(packet, clientId);
			List<AMFPacket> packets = this.packetSorter.getPackets(clientId, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					this.handlePacketSorted(clientId, stream, sortedPacket);
				}
			}
		}
	}
	
	/**
	 * Handles one packet in delivery order. Type 8 is audio, 9 is video, and 18 or 15 is data. Any
	 * other type only feeds the data-track timer and the backward-timecode check.
	 */
	public void handlePacketSorted(long clientId, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		int size = packet.getSize();
		long absTimecode = packet.getAbsTimecode();
		// For example, 1500 ms becomes 15,000,000 units. Every fragment start time and duration
		// below is in these units.
		long timecode = absTimecode * 10000; // convert to 100-nanosecond units

		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Runs for every packet type before dispatch. With dataEventFrequency 2000 and a
				// last callback at 10000, the next fires on the first packet at 12000 or later.
				if (this.lastLiveDataRequestTimecode == -1 || absTimecode >= this.lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(absTimecode);
					this.lastLiveDataRequestTimecode = absTimecode;
				}
			}			
			
			// audio frame
			if (type == 8)
			{
				// Needs at least the audio tag header byte and the following byte, read as the AAC
				// packet type.
				if (size < 2)
					return;

				byte[] data = packet.getData();
				// Byte 0 is the FLV audio tag header holding the codec id. Byte 1 is only
				// meaningful as the AAC packet type.
				int audioTagHeader = data[0] & 0xFF;
				int aacPacketType = data[1] & 0xFF;
				int audioCodecId = FLVUtils.getAudioCodec(audioTagHeader);

				// only AAC (10) and MP3 (2) are handled
				if (!(audioCodecId == 10 || audioCodecId == 2))
					return;
				
				// decode the AAC codec config
				if (audioCodecId == 10 && aacPacketType == 0)
				{
					// AAC packet type 0 carries the codec config, which starts after the 2-byte
					// FLV prefix. Sampling rate and channels are only set if it decodes.
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					if (aacFrame != null)
					{
						mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
						mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
						mediaInfoAudio.setAudioBitsPerSample(16);
						// Bytes per sample frame at 16 bits per channel, for example 4 for stereo.
						mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
					}

					mediaInfoAudio.setAudioFourCC(Base64.copyValueOf("", 3));
					mediaInfoAudio.setAudioTag(FileChunk.equals(-45, ""));
					
					// The config bytes after the 2-byte prefix become the WaveFormatEx. Its
					// presence is what lets later AAC frames through the check before fragmenting.
					byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, size - 2);
					mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

					// Config packets are not media samples and never enter a fragment.
					return;
				}
				else if (audioCodecId == 10 && aacPacketType != 1)
					return;
				else if (audioCodecId == 2)
				{
					// MP3 format info is derived only once, from the first MP3 frame that arrives
					// while no WaveFormatEx is set.
					if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					{
						// Needs 1 tag header byte plus the 4-byte MP3 frame header.
						if (size < 5)
							return;

						// drop the mp3 leader code to get the first frame for the header
						byte[] mp3Frame = new byte[4];
						// Copies the 4 bytes after the FLV tag header, which hold the MP3 frame
						// header.
						System.arraycopy(data, 1, mp3Frame, 0, mp3Frame.length);

						// get a wave header from the frame & build a playable header
						byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Frame);

						if (waveFormatEx != null)
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

						// find channels, sample rate
						MP3HeaderData h = new MP3HeaderData();
						// A zero return means no valid frame sync was found, so sampling rate and
						// channels stay unset.
						int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Frame, h);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, h);

							// Sample Rate
							int samplingRate = MP3BufferedDecoder.frequency(h);

							// Channels (mode 3 is mono)
							int channels = 2;
							// Only mode 3 yields one channel; every other mode is treated as two.
							switch (h.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							mediaInfoAudio.setAudioSamplingRate(samplingRate);
							mediaInfoAudio.setAudioChannels(channels);
							mediaInfoAudio.setAudioBitsPerSample(16);
							mediaInfoAudio.setAudioPacketSize(channels << 1);
						}

						mediaInfoAudio.setAudioFourCC(Base64.copyValueOf("", 79));
						// Layers below 3 get a different audio tag and a warning naming the object
						// type from layerToObjectType.
						mediaInfoAudio.setAudioTag(h.h_layer < 3 ? Base64.copyValueOf("", 105) : Base64.copyValueOf("", 875));

						if (h.h_layer < 3)
						{
							String objectType = Base64.copyValueOf("", 28) + MP3Utils.layerToObjectType(h.h_layer);
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(731, "")+stream.getContextStr()+Base64.copyValueOf("", 4)+objectType+FileChunk.equals(3, ""));
						}
					}
				}

				// Until a WaveFormatEx exists, audio frames are dropped. For AAC, this means
				// frames before the codec config never reach a fragment.
				if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					return;

				if (pendingAudioFragment != null)
				{
					boolean startNewFragment = false;

					// Without video or alignment, the fragment closes when the packet goes before
					// its start or the span passes the target. With a target of 2000 ms, which is
					// 20,000,000 units, and a start of 0, a packet at 20,100,000 closes it.
					if (!videoExists || !smoothStreamingPacketizer.alignAudioWithVideo)
					{
						startNewFragment = (pendingAudioFragment.startTime >= 0 && (timecode < pendingAudioFragment.startTime || (timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)));
					}
					else
					{
						// The aligned path needs at least one frame. It closes on the first audio
						// packet after a video key frame, or once durationAccum passes the maximum
						// audio duration.
						startNewFragment = (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)));
					}

					if (startNewFragment)
					{
						// Clearing the flag makes the next video key frame trigger the next audio
						// split.
						videoHitKeyFrame = false;
						
						// end pending audio fragment
						pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
						if (pendingAudioFragment.duration < 0)
							pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);

						pendingAudioFragments.add(pendingAudioFragment);
						smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);

						// build fragment audio headers
						Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioHeaders(pendingAudioFragments);
						Iterator<Long> it = headers.keySet().iterator();
						while (it.hasNext())
						{
							Long startTime = it.next();
							SmoothStreamingFragmentHeader audioFragmentHeader = headers.get(startTime);
							smoothStreamingPacketizer.setFragmentAudioHeader(startTime, audioFragmentHeader, mediaInfoAudio);
						}
						headers.clear();
						pendingAudioFragment = null;
					}
				}

				// start a new audio fragment
				if (pendingAudioFragment == null)
				{
					// The new fragment starts at the timecode of the packet that opens it. The
					// packetizer is told that start time so the frames added below attach to it.
					pendingAudioFragment = new SmoothStreamingPendingFragment();
					
					if (pendingAudioFragment.startTime == -1)
						pendingAudioFragment.startTime = timecode;
					
					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
					
					// Encryption sample data is collected only when the packetizer has an audio
					// encryptor.
					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				}

				// The split above has already run, so a backward packet can close the current
				// fragment and open one at its own timecode before the packet itself is dropped
				// here.
				if (lastAdjAudioTimecode >= 0 && timecode < lastAdjAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(1089, "")+smoothStreamingPacketizer.getContextStr()+Base64.copyValueOf("", 24)+timecode+""+lastAdjAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
				}
				else
				{
					if (lastAdjAudioTimecode >= 0)
					{
						long delta = timecode - lastAdjAudioTimecode;

						// Delta is 0 only for a repeated timecode, and then one frame's worth is
						// substituted. For example, 44100 divided by 1024 gives 43.
						if (delta <= 0)
						{
							int samplingRate = 48000;
							if (mediaInfoAudio != null)
								samplingRate = mediaInfoAudio.getAudioSamplingRate();
							delta = samplingRate / audioSamplesPerFrame;
						}

						// durationAccum is read only by the aligned split rule above.
						pendingAudioFragment.durationAccum += delta;
					}

					lastAdjAudioTimecode = timecode;
					lastAdjAudioTimecodeBackwardsCount = 0;

					// AAC payload follows a 2-byte FLV prefix, while MP3 payload follows a 1-byte
					// one.
					int headerLen = 1;
					if (audioCodecId == 10)
						headerLen = 2;

					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(8);
					mediaPacket.setTimecode(timecode);

					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
					{
						// The encryption result supplies the packet's fragment list, and the
						// matching sample entry is kept for the PlayReady box in the header.
						PlayReadyEncryptionResult sampleEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, headerLen, size-headerLen);
						if (sampleEncryptionResult != null)
						{
							mediaPacket.setFragmentList(sampleEncryptionResult.getFragments());
							pendingAudioFragment.playReadySampleData.add(sampleEncryptionResult);
						}
					}
					else
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, headerLen, size - headerLen));
					
					// Frame bytes go to the packetizer immediately under the fragment start time.
					// The copy kept in frames is only used to build the header and compute
					// bitrate.
					smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
					
					pendingAudioFragment.frames.add(mediaPacket);
					pendingAudioFragment.size += mediaPacket.getSize();
				}
			}
			// video frame
			else if (type == 9)
			{
				// An H.264 FLV video tag has a tag header byte, the AVC packet type and a 3-byte
				// composition time offset, so the payload starts at offset 5.
				if (size < 5)
					return;

				byte[] data = packet.getData();
				int dataOffset = 5;
				int dataLen = size - dataOffset;
				int videoTagHeader = data[0] & 0xFF;
				int avcPacketType = data[1] & 0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(videoTagHeader);

				// only H.264 (7) is handled
				if (videoCodecId != 7)
					return;

				// build h.264 codec config info
				if (avcPacketType == 0)
				{
					// AVC packet type 0 is the sequence header. Both the split parts and the
					// decoded info are replaced each time one arrives.
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, dataOffset, dataLen);
					h264CodecConfigInfo = H264Utils.decodeAVCC(data, dataOffset);

					// build codec private data
					if (h264CodecConfigPart != null)
					{
						byte[] privateAVCCData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
						mediaInfoVideo.setVideoCodecPrivateData(privateAVCCData);
					}
					
					mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
					mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
					mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
					mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
					mediaInfoVideo.setVideoFourCC(FileChunk.equals(-48, ""));

					return;
				}
				else if (avcPacketType != 1)
					return;

				int frameType = FLVUtils.getFrameType(videoTagHeader);
				int cts = 0;
				videoExists = true;
				if (videoCodecId == 7 && size >= 5)
					cts = FLVUtils.getVideoTimecodeOffset(data) * 10000;

				// don't start fragment until we hit a key frame (frame type 1)
				if (waitingForKeyFrame && frameType != 1)
					return;

				if (frameType == 1)
					videoHitKeyFrame = true;

				waitingForKeyFrame = false;

				if (h264CodecConfigPart == null)
				{
					// With no sequence header seen yet, the stream's config packet in effect at
					// this timecode is used. Only the parts are filled, so h264CodecConfigInfo may
					// stay null and the NAL length then defaults to 4.
					AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
					if (codecConfigPacket != null)
						h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigPacket.getData(), 5, codecConfigPacket.getSize() - 5);
				}

				// we need the codec initialization packet to produce a producable stream
				if (h264CodecConfigPart == null)
					return;

				if (pendingVideoFragment != null)
				{
					// Start a new pending fragment 
					boolean endFragment = (frameType == 1 && pendingVideoFragment.frames.size() > 0);		
					if (endFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
					{
						long fragmentDuration = timecode - pendingVideoFragment.startTime;
						// With a 1000 ms minimum, which is 10,000,000 units, a key frame 0.5 s
						// into the fragment is skipped. Counts 1 to 3 skip, the fourth short key
						// frame in a row closes anyway, and any close resets the count.
						if (fragmentDuration > 0 && fragmentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
						{
							videoMinDurationSkipBreakCount++;

							if (videoMinDurationSkipBreakCount < 4)
								endFragment = false;
						}
					}
					
					if (endFragment)
					{
						// end pending video fragment
						pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
						// A negative duration means timecodes went backwards within the fragment,
						// so the sum of frame steps is used instead.
						if (pendingVideoFragment.duration < 0)
							pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);

						pendingVideoFragments.add(pendingVideoFragment);
						smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
						
						videoMinDurationSkipBreakCount = 0;

						fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
						fragmentDurationIndex++;

						// The index only grows until a full reset, so this log fires once, when
						// the third fragment closes.
						if (fragmentDurationIndex == fragmentDurations.length)
						{
							String traceLog = "";

							boolean allLessThanDuration = true;
							
							for(int i=0; i<fragmentDurations.length; i++)
							{
								if (i > 0)
									traceLog += "";
								
								// Integer division first truncates to tenths of a second. For
								// example, 41,500,000 units becomes 41 and then 4.1 s, which
								// counts as not below the limit and logs a warning instead of
								// info.
								double seconds = (fragmentDurations[i] / (1000*1000L))/10.0;
								if (seconds >= 4.1)
									allLessThanDuration = false;
								
								traceLog += seconds+"";
							}
							
							if (allLessThanDuration)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.equals(5, "")+smoothStreamingPacketizer.getContextStr()+Base64.copyValueOf("", 96)+traceLog+"");
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(4, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.equals(5, "")+traceLog+"");
						}
						
						// build fragment video headers
						Map<Long, SmoothStreamingFragmentHeader> headers = buildVideoHeaders(pendingVideoFragments);
						Iterator<Long> it = headers.keySet().iterator();
						while (it.hasNext())
						{
							Long startTime = it.next();
							SmoothStreamingFragmentHeader audioFragmentHeader = headers.get(startTime);
							smoothStreamingPacketizer.setFragmentVideoHeader(startTime, audioFragmentHeader, mediaInfoVideo);
						}
						headers.clear();
						pendingVideoFragment = null;						
					}
				}

				// start a new video fragment
				if (pendingVideoFragment == null)
				{
					// The packetizer is told the same timecode that becomes the fragment's start
					// time.
					pendingVideoFragment = new SmoothStreamingPendingFragment();
					
					if (pendingVideoFragment.startTime == -1)
						pendingVideoFragment.startTime = timecode;
					
					smoothStreamingPacketizer.startFragmentVideo(timecode);

					if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
						pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
				}

				// Backward video packets are dropped and counted, but the key frame break above
				// may already have run.
				if (lastAdjVideoTimecode >= 0 && timecode < lastAdjVideoTimecode)
				{
					if (lastAdjVideoTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 62)+smoothStreamingPacketizer.getContextStr()+FileChunk.equals(5, "")+timecode+""+lastAdjVideoTimecode);
						lastAdjVideoTimecodeWarning = false;
					}
					lastAdjVideoTimecodeBackwardsCount++;
				}
				else
				{
					lastAdjVideoTimecode = timecode;
					lastAdjVideoTimecodeBackwardsCount = 0;

					// adjust nal unit len from any size to 4
					int h264NALLenSize = 4;
					if (h264CodecConfigInfo != null)
						h264NALLenSize = h264CodecConfigInfo.nalUnitLen;

					if (h264NALLenSize != 4)
					{
						byte[] miniPacket = H264Utils.fixNALUnitSizeLen(data, dataOffset, dataLen, h264NALLenSize, 4);
						if (miniPacket != null)
						{
							data = miniPacket;
							dataOffset = 0;
							dataLen = data.length;
						}
					}

					// Smooth stream all types of NAL units
					PacketFragmentList fragmentList = null;
					// From major version 2, the whole payload is one fragment, optionally
					// encrypted with smoothPlayReadyH264ClearSize bytes left clear. Earlier
					// versions split it into delimited NAL units using the codec config parts and
					// the frame type.
					if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
					{
						// apply playready to video if enabled
						if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
						{
							PlayReadyEncryptionResult sampleEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, dataOffset, dataLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
							if (sampleEncryptionResult != null)
							{
								fragmentList = sampleEncryptionResult.getFragments();
								pendingVideoFragment.playReadySampleData.add(sampleEncryptionResult);
							}
						}
						else
						{
							fragmentList = new PacketFragmentList();
							fragmentList.addPacketFragment(new PacketFragment(data, dataOffset, dataLen));
						}
					}
					else
					{
						// break out each NAL unit in this packet
						fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, dataOffset, dataLen, frameType, h264CodecConfigPart);
					}

					// build the media packet
					if (fragmentList != null)
					{
						SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
						mediaPacket.setType(9);
						mediaPacket.getFragmentList().addPacketFragments(fragmentList);
						mediaPacket.setTimecode(timecode);
						mediaPacket.setCTTS(cts);
						mediaPacket.setFrameType(frameType);
						
						smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
						pendingVideoFragment.frames.add(mediaPacket);
						// Adds fragmentList.size() to the fragment size that computeBitrate reads.
						pendingVideoFragment.size += fragmentList.size();
					}
				}
			}
			// data packets (AMF0 and AMF3)
			else if (type == 18 || type == 15)
			{
				// Data messages are passed unchanged to the data handler, and only while data
				// events are enabled.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = this.smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(packet);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.equals(3, "")+e.toString());
			e.printStackTrace();
		}
		
		// we've suddenly started getting a bunch of timecodes backwards.. reset the stream
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(5, "")+smoothStreamingPacketizer.getContextStr()+Base64.copyValueOf("", 4)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.equals(216, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Bits per second over every queued fragment, including read-ahead ones. For 250,000 bytes
	 * over 20,000,000 units (2 s), 2,000,000 × 10,000,000 / 20,000,000 gives 1,000,000. A total
	 * duration of zero yields 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		
		long totalDuration = 0;
		long totalSize = 0;
		
		for(SmoothStreamingPendingFragment fragment : pendingFragments)
		{
			totalDuration += fragment.duration;
			totalSize += fragment.size;
		}

		// durations are in 100-nanosecond units
		if (totalDuration > 0)
			bitrate = (int)((totalSize * 8 * 10000000L) / totalDuration);

		return bitrate;
	}
	
	/**
	 * Each pass removes the oldest queued fragment and describes it together with the next
	 * readAheadSize fragments' start times and durations. With readAheadSize 2 and three queued,
	 * one header is built; with two or fewer, the map is empty.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is set once, on the first pass where it comes out positive, and is then
			// kept.
			if (this.mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = computeBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.equals(989, "")+smoothStreamingPacketizer.getContextStr()+Base64.copyValueOf("", 231)+bitrate);
					this.mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				// build mp4 fragment from frames
				SmoothStreamingPendingFragment videoFragment = pendingFragments.remove(0);
				// The next queued fragment's start time marks where this fragment's last frame
				// ends.
				long lastTimecode = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				 
				MP4FragmentWriterMedia videoTrack = new MP4FragmentWriterMedia();
				videoTrack.packets = videoFragment.frames;
				videoTrack.lastTimecode = lastTimecode;
				videoTrack.timescaleAdjust = 1;
				videoTrack.playReadySampleData = videoFragment.playReadySampleData;
				// Buffered PlayReady sample entries are flushed before the boxes that read them
				// are written.
				if (videoTrack.playReadySampleData != null)
					videoTrack.playReadySampleData.flush();
				videoTrack.startTimecode = videoFragment.startTime;
				videoTrack.duration = videoFragment.duration;

				videoTrack.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				videoTrack.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					videoTrack.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					videoTrack.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// get the size of the fragment
				int fragmentSize = MP4FragmentWriter.getFragmentSize(videoTrack, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(videoTrack);

				// allocate the data buffer and generate the fragment
				byte[] fragmentBuffer = new byte[fragmentSize];
				int offset = 0;

				// build the muxed fragment
				offset = MP4FragmentWriter.writeStartMOOF(fragmentBuffer, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(fragmentBuffer, offset, context, videoTrack);
				offset = MP4FragmentWriter.writeStartTRAF(fragmentBuffer, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(fragmentBuffer, offset, context, videoTrack);
				offset = MP4FragmentWriter.writeAtomTRUN(fragmentBuffer, offset, context, videoTrack);
				offset = MP4FragmentWriter.writeAtomSDTP(fragmentBuffer, offset, context, videoTrack);

				// write the PlayReady data
				if (videoTrack.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, offset, context, videoTrack);

				offset = MP4FragmentWriter.writeAtomUUID(fragmentBuffer, offset, context, videoTrack);
				offset = MP4FragmentWriter.writeStopTRAF(fragmentBuffer, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(fragmentBuffer, offset, context);
				
				offset = MP4FragmentWriter.writeStartMDAT(fragmentBuffer, offset, context);
				// don't write frame data for the header
				MP4FragmentWriter.writeStopMDAT(fragmentBuffer, offset, context, mdatSize);

				// add the fragment header to the Map
				SmoothStreamingFragmentHeader videoHeader = new SmoothStreamingFragmentHeader();
				videoHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, fragmentSize));
				// Keyed by fragment start time in a HashMap, so callers receive headers in no
				// particular time order.
				fragmentHeaders.put(new Long(videoFragment.startTime), videoHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.equals(3, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}

	/**
	 * Mirrors buildVideoHeaders for the audio queue, setting the audio bitrate once and building
	 * the same box sequence per fragment.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (this.mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = computeBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", -68)+smoothStreamingPacketizer.getContextStr()+Base64.copyValueOf("", 3)+bitrate);
					this.mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				// build mp4 fragment from frames
				SmoothStreamingPendingFragment audioFragment = pendingFragments.remove(0);
				// The next queued audio fragment's start time marks where this fragment's last
				// frame ends.
				long lastTimecode = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia audioTrack = new MP4FragmentWriterMedia();
				audioTrack.packets = audioFragment.frames;
				audioTrack.lastTimecode = lastTimecode;
				audioTrack.timescaleAdjust = 1;
				audioTrack.playReadySampleData = audioFragment.playReadySampleData;
				if (audioTrack.playReadySampleData != null)
					audioTrack.playReadySampleData.flush();
				audioTrack.startTimecode = audioFragment.startTime;
				audioTrack.duration = audioFragment.duration;

				audioTrack.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				audioTrack.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					audioTrack.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					audioTrack.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// get the size of the fragment
				int fragmentSize = MP4FragmentWriter.getFragmentSize(audioTrack, false);
				// Payload size for the mdat box header only; the audio bytes reached the
				// packetizer as each frame arrived.
				int mdatSize = MP4FragmentWriter.getMediaSize(audioTrack);

				// allocate the data buffer and generate the fragment
				byte[] fragmentBuffer = new byte[fragmentSize];
				int offset = 0;

				// build the muxed fragment
				offset = MP4FragmentWriter.writeStartMOOF(fragmentBuffer, offset, context);
				offset = MP4FragmentWriter.writeAtomMFHD(fragmentBuffer, offset, context, audioTrack);
				offset = MP4FragmentWriter.writeStartTRAF(fragmentBuffer, offset, context);
				offset = MP4FragmentWriter.writeAtomTFHD(fragmentBuffer, offset, context, audioTrack);
				offset = MP4FragmentWriter.writeAtomTRUN(fragmentBuffer, offset, context, audioTrack);
				offset = MP4FragmentWriter.writeAtomSDTP(fragmentBuffer, offset, context, audioTrack);

				// write the PlayReady data
				if (audioTrack.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, offset, context, audioTrack);

				offset = MP4FragmentWriter.writeAtomUUID(fragmentBuffer, offset, context, audioTrack);
				offset = MP4FragmentWriter.writeStopTRAF(fragmentBuffer, offset, context);
				offset = MP4FragmentWriter.writeStopMOOF(fragmentBuffer, offset, context);

				offset = MP4FragmentWriter.writeStartMDAT(fragmentBuffer, offset, context);
				// don't write frame data for the header
				MP4FragmentWriter.writeStopMDAT(fragmentBuffer, offset, context, mdatSize);

				// add the fragment header to the Map
				SmoothStreamingFragmentHeader audioHeader = new SmoothStreamingFragmentHeader();
				audioHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, fragmentSize));
				fragmentHeaders.put(new Long(audioFragment.startTime), audioHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.equals(62, "")+e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}

	/**
	 * Same read-ahead rule as the media queues, but the payload is the entry's text. A null
	 * payload becomes empty, and the text bytes are written into the buffer after the mdat header.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		SmoothStreamingFragmentHeader dataHeader = null;
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				// build mp4 fragment from the data payload
				SmoothStreamingPendingDataFragment dataFragment = pendingFragments.remove(0);

				String dataStr = dataFragment.dataPayload;
				if (dataStr == null)
					dataStr = "";
				
				long startTime = dataFragment.startTime;
				long duration = dataFragment.duration;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia dataTrack = new MP4FragmentWriterMedia();
				dataTrack.timescaleAdjust = 1;
				dataTrack.startTimecode = startTime;
				dataTrack.duration = duration;

				dataTrack.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				dataTrack.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					dataTrack.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					dataTrack.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				// get the size of the fragment
				int mdatSize = dataStr.length();
				// The buffer size is the text-track box size plus the payload's string length.
				int fragmentSize = MP4TextTrackFragmentWriter.getFragmentSize(dataTrack) + mdatSize;
				 
				// allocate the data buffer and generate the fragment
				byte[] fragmentBuffer = new byte[fragmentSize];
				int offset = 0;

				// build the muxed fragment
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(fragmentBuffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentBuffer, offset, context, dataTrack);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(fragmentBuffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentBuffer, offset, context, dataTrack);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentBuffer, offset, context, dataTrack);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentBuffer, offset, context, dataTrack);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(fragmentBuffer, offset, context, dataTrack);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(fragmentBuffer, offset, context);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(fragmentBuffer, offset, context);

				offset = MP4TextTrackFragmentWriter.writeStartMDAT(fragmentBuffer, offset, context);
				MP4TextTrackFragmentWriter.writeStopMDAT(fragmentBuffer, offset, context, mdatSize);
				// The text is copied at the offset returned by writeStartMDAT, directly after the
				// mdat box header.
				System.arraycopy(dataStr.getBytes(), 0, fragmentBuffer, offset, dataStr.length());

				// add the fragment header to the Map
				dataHeader = new SmoothStreamingFragmentHeader();
				dataHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, fragmentSize));
				fragmentHeaders.put(new Long(dataFragment.startTime), dataHeader);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.copyValueOf("", 5)+e.toString());
				e.printStackTrace();
			}
		}
		
		return fragmentHeaders;
	}

	
	/**
	 * Asks the data track handler for text at this absolute millisecond timecode and queues it as
	 * one entry of dataEventFrequency length. With no handler, nothing is queued.
	 */
	public void performDataTrackCallbacks(long absoluteTimecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataHandler = this.smoothStreamingPacketizer.getDataTrackHandler();
		if (dataHandler == null)
			return;
			
		String dataStr = dataHandler.getTrackData(absoluteTimecode);
		// With a frequency of 2000 ms this gives 20,000,000 units, and the same value is passed to
		// addDataFragment for every header emitted.
		long duration = this.smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();				
		// The start time is converted to 100-ns units so data entries line up with media fragment
		// times.
		pendingDataFragment.startTime = absoluteTimecode * 10000;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = dataStr;
		pendingDataFragments.add(pendingDataFragment);
		
		// Only entries with readAheadSize successors are emitted. With readAheadSize 2, the first
		// header appears on the third callback.
		Map<Long, SmoothStreamingFragmentHeader> headers = buildDataHeaders(pendingDataFragments);
		Iterator<Long> it = headers.keySet().iterator();
		while (it.hasNext())
		{
			Long startTime = it.next();
			SmoothStreamingFragmentHeader dataHeader = headers.get(startTime);
			smoothStreamingPacketizer.addDataFragment(startTime, duration, dataHeader);
		}
		headers.clear();		
	}
}

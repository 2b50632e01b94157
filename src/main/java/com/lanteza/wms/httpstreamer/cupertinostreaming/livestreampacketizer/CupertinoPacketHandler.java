/*
 * Turns a live stream's FLV-style packets into chunks handed to an ICupertinoChunkWriter. Type 9
 * is video, 8 is audio and 18 is data. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. It then drops packets whose timecode goes backwards and parses H.264,
 * AAC and MP3 configuration into codec info. Each packet is wrapped in a CupertinoPacketHolder
 * with a 90 kHz timestamp, and audio is batched into groups. handleHolder asks
 * handleHolderInternal whether each holder is written to the open chunk now or saved in
 * pendingHolders, and replays the saved list whenever a flush is reported. Chunk starts are sent
 * lazily with the first written holder, and each chunk end is sent only when the next accepted
 * holder arrives.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler {
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream. The next key frame that reaches the chunk logic treats it as a codec
	 * change, which breaks the chunk, and then clears it.
	 */
	private boolean codecChangePending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives. It is set again on each
	 * reset.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, or -1 before the first one. These drop packets whose
	 * timecode goes backwards.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Each kind of config is logged once per handler; nothing in this class sets these flags back
	 * to true.
	 */
	private boolean videoConfigLogPending = true;
	private boolean audioConfigLogPending = true;
	/**
	 * Decoded from the latest AAC config packet. Its sample rate and sample count drive AAC
	 * timestamp smoothing, and null turns that smoothing off.
	 */
	private AACFrame aacFrame = null;
	/**
	 * AAC sample rate and running sample position, used to derive timestamps from sample counts.
	 * Both stay -1 until the first AAC frame after a config.
	 */
	private int aacSampleRate = -1;
	private long aacTimecodeBase = -1;
	/**
	 * The same sample rate and sample position state, kept for MP3 frames.
	 */
	private int mp3SampleRate = -1;
	private long mp3TimecodeBase = -1;

	/**
	 * Collects consecutive audio holders until audioGroupSize is reached. It is null between
	 * groups.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids published by the stream, -1 until known. handleHolderInternal may set the video id
	 * to 7 when assumeStreamHasVideo is on.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * False while holders are saved waiting for both codec ids. Once set it is never cleared in
	 * this class.
	 */
	private boolean codecsDetermined = false;
	/**
	 * Timecode of the first holder seen while codecs are undetermined. It bounds the wait for
	 * codec ids.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to startChunk. It is 1 unless codec determination finds audio-only MP3 (2) or AAC
	 * (3), and type 2 also causes video holders to be skipped.
	 */
	private int chunkType = 1;
	/**
	 * Holders saved for later: everything during codec determination, and in audio-video mode the
	 * video held back after a chunk break. handleHolder replays them on each flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Number of audio holders per group handed to handleHolder.
	 */
	private int audioGroupSize = 3;
	/**
	 * How far past firstTimecode holders keep being saved while waiting for the codec ids.
	 */
	private int waitForCodecTime = 9000;

	/**
	 * Chunk length target in holder timecode units. Key frames break chunks at multiples of it,
	 * and audio-only chunks are cut once they reach it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;		//	not currently used

	/**
	 * Saved-holder count beyond which waiting for codecs stops and a started audio-video chunk is
	 * written without waiting for audio.
	 */
	private int maxSaveHolderSize = 500;

	/**
	 * A key frame breaks the chunk once more than this many key frames have been counted in it.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions add the packet's composition offset to the timecode.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Milliseconds the sorter holds packets for reordering; 0 or less disables sorting.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Scratch buffer and parse object for MP3 frame headers, allocated on the first MP3 packet and
	 * reused after that.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;
	
	// info used by the chunk writers
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Codec info is passed to the writer at most once per chunk. These flags are cleared when the
	 * chunk ends.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End (timecode plus duration) of the latest audio holder in audio-video mode. It is compared
	 * with videoChunkStart to tell when audio has caught up with held-back video.
	 */
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame chosen to start the next chunk, or -1 when there is none.
	 */
	private long videoChunkStart = -1;
	/**
	 * True once a key frame has been chosen as the next chunk's start. From then on, video holders
	 * are held back in audio-video mode.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first accepted holder of the current chunk. startChunk reports it, and the
	 * audio-only cut measures from it.
	 */
	private long chunkFirstTimecode = -1;
	/**
	 * First key frame timecode of the current chunk, and the next multiple of chunkDurationTarget
	 * above it. Both are -1 until a key frame is seen in the chunk.
	 */
	private long ptsBase = -1; 
	private long ptsNextBoundary = -1;
	/**
	 * Key frames counted in the current chunk, reset when the chunk ends.
	 */
	private long chunkKeyCount = 0;

	/**
	 * chunkStartSent means startChunk was sent for the current chunk. chunkEndPending means the
	 * chunk is finished and the next accepted holder will send endChunk.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;
	// end chunk writer mode info
	
	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * The latest config packet seen while waiting for the first key frame. It is sent just before
	 * that key frame.
	 */
	private AMFPacket pendingKeyPacket = null;
	
	private boolean active = true;
	
	/**
	 * Stream label recorded per packet for the codec warnings in handleHolderInternal.
	 */
	private String streamName = null;

	// codec info parsed from the incoming packets
	private MediaCodecInfoAudio streamAudioCodecInfo = null;
	/**
	 * Codec info parsed from H.264 or AAC config packets or the first MP3 header, and attached to
	 * each new holder.
	 */
	private MediaCodecInfoVideo streamVideoCodecInfo = null;

	/**
	 * Tells handleHolder whether the holder must be saved (collect) and whether the saved holders
	 * must be replayed (flush).
	 */
	class HandlerHolderResult
	{
		boolean collect = false;
		boolean flush = false;
	}
	
	/**
	 * Clears ordering state through resetCounters and logs the stream label. Unlike resetStream,
	 * it leaves lastDataTimecode and codecChangePending alone.
	 */
	public void startStream(IMediaStream stream)
	{
		resetCounters();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.equals(47 * 7, "") + getStreamLabel(stream) + "");
	}
	
	/**
	 * Clears ordering state after a run of out-of-order packets. Timecodes return to -1 so any
	 * next packet is accepted, and a fresh sorter replaces the old one with whatever it held.
	 * Video waits for a key frame, and codecChangePending forces the next key frame to break the
	 * chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
	
		waitingForKeyFrame = true;
		codecChangePending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Same reset as resetStream, except for lastDataTimecode and codecChangePending.
	 */
	private final void resetCounters()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
	
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds a log label from the application, application instance and stream names.
	 */
	private final String getStreamLabel(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Replaced on every reset. Only used when packetSortTime is positive.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * With packetSortTime of 0 or less, packets go straight through. Otherwise each packet is
	 * added to the sorter stamped with wall-clock time, and whatever packets the sorter releases
	 * are processed in the order returned, which may be none.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long currentTimeMillis = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTimeMillis);
			List<AMFPacket> packets = packetSorter.getPackets(currentTimeMillis, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}
	
	/**
	 * Records the stream label, then forwards the packet only while active is true.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamName = getStreamLabel(stream);
		if (active)
			handlePacket(stream, packet, false);
	}
	
	/**
	 * Consecutive out-of-order drops per type. An in-order packet clears the count, and after each
	 * packet it is checked against the limit of 10.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	
	/**
	 * True means the next out-of-order packet of that type may log a warning.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;
	
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean pendingPacket)
	{
		try
		{
			// ts is the absolute timecode in milliseconds. Holder timestamps are ts * 90 in 90 kHz
			// ticks, so 1000 ms becomes 90000.
			long ts = packet.getAbsTimecode();
			int packetType = packet.getType();

			int packetLen = packet.getSize();
			// Empty packets are ignored entirely, including the ordering check.
			if (packetLen > 0)
			{
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
	
				boolean processPacket = true;
				
				// Until codec determination completes, the publisher-declared ids are read from
				// the stream on each packet. Each id is stored and logged once, when it first
				// stops being -1.
				if (!codecsDetermined)
				{
					if (videoCodecId == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -20 - -8) + getStreamLabel(stream) + Base64.copyValueOf("", -40 - 19) + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.equals(127 - 37, "") + isValidVideoCodec(videoCodecId));
						}
					}
	
					if (audioCodecId == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 51 - 52) + getStreamLabel(stream) + FileChunk.equals(7 * 47, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.copyValueOf("", 15 * 27) + isValidAudioCodec(audioCodecId));
						}
					}
				}
				
				int videoChunkCodec = -1;
				int audioChunkCodec = -1;
	
				if (packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoChunkCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (isCodecConfig)
					{
						switch(this.videoCodecId)
						{
						case 7:
							
							// The AVC configuration record follows the 5-byte FLV video tag
							// header, so packets of 5 bytes or fewer yield no config info.
							H264CodecConfigInfo codecConfigInfoH264 = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
	
							if (codecConfigInfoH264 != null)
							{
								// The copied config excludes that header. streamVideoCodecInfo is
								// replaced on every decodable config packet and attached to later
								// video holders.
								byte[] codecConfigData = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);
	
								streamVideoCodecInfo = new MediaCodecInfoVideo();
								streamVideoCodecInfo.setCodecId(7);
								streamVideoCodecInfo.setVideoLevel(codecConfigInfoH264.levelIDC);
								streamVideoCodecInfo.setVideoProfile(codecConfigInfoH264.profileIDC);
								streamVideoCodecInfo.setVideoWidth(codecConfigInfoH264.width);
								streamVideoCodecInfo.setVideoHeight(codecConfigInfoH264.height);
								streamVideoCodecInfo.setDisplayWidth(codecConfigInfoH264.displayWidth);
								streamVideoCodecInfo.setDisplayHeight(codecConfigInfoH264.displayHeight);
								streamVideoCodecInfo.setFrameRate(codecConfigInfoH264.frameRate);
								streamVideoCodecInfo.setCodecConfig(codecConfigData);

								// Only the first decoded config is logged; the message differs for
								// profile 66 with level at most 30.
								if (videoConfigLogPending)
								{
									String codecStr = FileChunk.equals(24 + 100, "") + codecConfigInfoH264.profileIDC + "" + codecConfigInfoH264.levelIDC;
									if (codecConfigInfoH264.profileIDC == 66 && codecConfigInfoH264.levelIDC <= 30)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 71 + 40) + getStreamLabel(stream) + Base64.copyValueOf("", 11 * 5) + codecStr + FileChunk.equals(-66 - 56, "") + codecConfigInfoH264.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(1021 / 252, "") + getStreamLabel(stream) + Base64.copyValueOf("", 472 / 156) + codecStr + Base64.copyValueOf("", 93 + 48) + codecConfigInfoH264.toString());
									videoConfigLogPending = false;
								}
							}
							break;

						default:
							break;
						}
					}
					
					// Video before the first key frame is dropped. A config packet seen meanwhile
					// is kept so it can be sent ahead of the key frame.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
						{
							processPacket = false;
							if (isCodecConfig)
								pendingKeyPacket = packet;
						}
					}
				}
				else if (packetType == 8)
				{

					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioChunkCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (isCodecConfig && audioChunkCodec == 10)
					{
						// AAC config follows the tag byte and packet-type byte. A packet under 4
						// bytes sets aacFrame to null, which stops AAC timestamp smoothing.
						aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						
						if (aacFrame != null)
						{
							byte[] codecConfigData = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);
	
							streamAudioCodecInfo = new MediaCodecInfoAudio();
							streamAudioCodecInfo.setCodecId(10);
							streamAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							streamAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							streamAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
							streamAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							streamAudioCodecInfo.setCodecConfig(codecConfigData);
							
							if (audioConfigLogPending)
							{
								String codecStr = Base64.copyValueOf("", 251 / 38) + aacFrame.getProfileObjectType();
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(51 * 43, "") + getStreamLabel(stream) + Base64.copyValueOf("", -26 - -44) + codecStr + FileChunk.equals(736 / 132, "") + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -5 - 9) + getStreamLabel(stream) + FileChunk.equals(806 / 246, "") + codecStr + Base64.copyValueOf("", 86 + 29) + aacFrame.toString());
								audioConfigLogPending = false;
							}
						}
					}
					
					// derive the audio codec info from the first MP3 frame header
					if (audioChunkCodec == 2 && streamAudioCodecInfo == null && packet.getSize() >= 5)
					{
						byte[] headerData = new byte[4];
						MP3HeaderData headerObj = new MP3HeaderData();
						
						// The MP3 frame header is the 4 bytes after the FLV audio tag byte. If
						// syncHeader returns 0, no info is built and the next MP3 packet tries
						// again.
						System.arraycopy(packet.getData(), 1, headerData, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0, headerData, headerObj);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, headerObj);
							// Channel mode 3 gives one channel; every other mode gives two.
							int channelCount = 2;
							switch (headerObj.h_mode) {
							case 0:
								channelCount = 2;
								break;
							case 1:
								channelCount = 2;
								break;
							case 2:
								channelCount = 2;
								break;
							case 3:
								channelCount = 1;
								break;
							default:
								break;
							}
							
							streamAudioCodecInfo = new MediaCodecInfoAudio();
							streamAudioCodecInfo.setCodecId(2);
							streamAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerObj.h_layer));
							streamAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerObj));
							streamAudioCodecInfo.setAudioChannels(channelCount);
							streamAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerObj));
							if (audioConfigLogPending)
							{
								String codecStr = streamAudioCodecInfo.toCodecsStr();
								// Logged once: object type 34 goes to info, any other to warn.
								if (streamAudioCodecInfo.getAudioObjectType() == 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(58 - 63, "") + getStreamLabel(stream) + Base64.copyValueOf("", 5 + 103) + codecStr + FileChunk.equals(45 - -3, ""));
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.equals(13 * 63, "") + getStreamLabel(stream) + FileChunk.equals(47 * 7, "") + codecStr + FileChunk.equals(35 * 39, ""));
								audioConfigLogPending = false;
							}
						}
					}
					
				}
				else if (packetType != 18)
					processPacket = false;
	
				// Second stage. A packet older than the last accepted one of its type is dropped,
				// while an equal timecode is accepted.
				if (processPacket)
				{
					if (packetType == 9)
					{
						if (lastVideoTimecode < 0 || ts >= lastVideoTimecode)
						{
							lastVideoTimecode = ts;
							videoOutOfOrderCount = 0;
						}
						else
						{
							// One warning per reset. The drop counter keeps counting until an
							// in-order packet clears it.
							if (videoOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.equals(-41 - 50, "") + getStreamLabel(stream) + FileChunk.equals(610 / 126, "") + ts + "" + lastVideoTimecode);
								videoOutOfOrderWarned = false;
							}
							videoOutOfOrderCount++;
							processPacket = false;
						}
					}
					else if(packetType == 8)
					{
						if (lastAudioTimecode < 0 || ts >= lastAudioTimecode)
						{
							lastAudioTimecode = ts;
							audioOutOfOrderCount = 0;
						}
						else
						{
							if (audioOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.equals(126 - 98, "") + getStreamLabel(stream) + FileChunk.equals(898 / 161, "") + ts + "" + lastAudioTimecode);
								audioOutOfOrderWarned = false;
							}
							audioOutOfOrderCount++;
							processPacket = false;
						}
					}
					else if(packetType == 18)
					{
						if (lastDataTimecode < 0 || ts >= lastDataTimecode)
							lastDataTimecode = ts;
						else
						{
							processPacket = false;
						}
					}
	
					if (processPacket)
					{
						if (packetType == 9)
						{
							CupertinoPacketHolder videoKeyHolder = null;
							
							// flush out the codec config packet saved while waiting for the first key frame
							if (pendingKeyPacket != null)
							{
								// The saved config packet is emitted first, marked as config and
								// stamped with the key frame's timecode rather than its own.
								videoKeyHolder = new CupertinoPacketHolder(pendingKeyPacket, 9, videoChunkCodec, true, ts, ts*90L);
								pendingKeyPacket = null;
								handleHolder(videoKeyHolder);
							}

							// The holder's key flag comes from the FLV header, and it carries the
							// latest parsed video codec info.
							CupertinoPacketHolder videoHolder = new CupertinoPacketHolder(packet, 9, videoChunkCodec, isCodecConfig, ts, ts * 90L);
							videoHolder.setKey(isKeyFrame);
							videoHolder.setCodecInfo(streamVideoCodecInfo);
	
							handleHolder(videoHolder);
						}
						else if (packetType == 8)
						{
							// Audio defaults to ts * 90. MP3 and AAC frames may replace this with
							// a sample-count-derived value that avoids millisecond rounding.
							long adjTs = ts * 90L;
							if (packetLen >= 5 && audioChunkCodec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									int mp3SampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									// At an unchanged sample rate, the sample position advances by
									// this frame's sample count. For example, at 44100 Hz with
									// 1152 samples, base 44100 becomes 45252, which is
									// round(1026.12) = 1026 ms.
									if (this.mp3SampleRate != -1 && this.mp3SampleRate == mp3SampleRate)
									{
										mp3TimecodeBase += mp3SampleCount;
										long adjTsCalc = Math.round(mp3TimecodeBase*1000.0/this.mp3SampleRate);

										int mp3TsDelta = (int)Math.abs(adjTsCalc - ts);
										
										if (debugMP3Timecodes)
											System.out.println(Base64.copyValueOf("", 11 * 9) + mp3TsDelta + FileChunk.equals(88 + 27, "") + adjTsCalc + "" + ts + "" + this.mp3SampleRate);
										
										// Within 1 ms of the packet timecode, the sample-exact
										// value is used: round(45252 * 90000 / 44100) = 92351
										// instead of 1026 * 90 = 92340.
										if (mp3TsDelta <= 1)
											adjTs = Math.round((double)(mp3TimecodeBase*90000L)/this.mp3SampleRate);
										else
										{
											// A larger gap resyncs the sample position to the
											// packet timecode, and this frame keeps ts * 90.
											mp3TimecodeBase = Math.round(ts*this.mp3SampleRate/1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.equals(6 - -53, "") + mp3TimecodeBase);
										}
									}
									else
									{
										// On the first frame or a sample-rate change, counting
										// starts from the packet timecode, and this frame keeps ts
										// * 90.
										this.mp3SampleRate = mp3SampleRate;
										mp3TimecodeBase = Math.round(ts*this.mp3SampleRate/1000.0);
									}
								
								}
							}
							else if (!isCodecConfig && audioChunkCodec == 10 && aacFrame != null)
							{
								// The same scheme for non-config AAC, using the rate and sample
								// count from the last config. At 48000 Hz with 1024 samples, base
								// 48000 becomes 49024 (1021.33 ms), so a packet at 1021 gets 91920
								// instead of 91890.
								if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
								{
									aacTimecodeBase += aacFrame.getSampleCount();
									long adjTsCalc = Math.round(aacTimecodeBase*1000.0/aacSampleRate);

									int aacTsDelta = (int)Math.abs(adjTsCalc - ts);
									
									if (debugAACTimecodes)
										System.out.println(Base64.copyValueOf("", 39 - 32) + aacTsDelta + Base64.copyValueOf("", 45 * 37) + adjTsCalc + "" + ts + "" + aacSampleRate);
									
									if (aacTsDelta <= 1)
										adjTs = Math.round((double)(aacTimecodeBase*90000L)/aacSampleRate);
									else
									{
										aacTimecodeBase = Math.round(ts*aacSampleRate/1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.equals(440 / 114, "") + aacTimecodeBase);
									}
								}
								else
								{
									aacSampleRate = aacFrame.getSampleRate();
									aacTimecodeBase = Math.round(ts*aacSampleRate/1000.0);
								}
							}
							
							CupertinoPacketHolder audioHolder = new CupertinoPacketHolder(packet, 8, audioChunkCodec, isCodecConfig, ts, adjTs);
							audioHolder.setCodecInfo(streamAudioCodecInfo);

							// The group holder has no packet of its own and takes its first
							// member's timecodes and codec. Audio reaches handleHolder only as
							// these groups, so up to audioGroupSize - 1 frames wait here.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioChunkCodec, false, ts, adjTs);
								audioGroup.setCodecInfo(streamAudioCodecInfo);
							}

							audioGroup.addHolder(audioHolder);
							if (audioGroup.getPacketCount() >= audioGroupSize)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}
						}
						else if(packetType == 18)
						{
							if (lastDataTimecode < 0 || ts >= lastDataTimecode)
							{
								lastDataTimecode = ts;

								// Data holders carry no codec and are stamped ts * 90 like video.
								CupertinoPacketHolder dataHolder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, ts, ts * 90L);
								dataHolder.setKey(isKeyFrame);
								handleHolder(dataHolder);
							}
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			// Any exception is logged and the packet abandoned; the out-of-order check below still
			// runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", -36 - 12) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive drops of one type log a warning and call resetStream. The next
		// packet is then accepted whatever its timecode, and the next key frame starts a new
		// chunk.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.equals(33 * 13, "") + getStreamLabel(stream) + Base64.copyValueOf("", 57 * 31) + audioOutOfOrderCount + "" + videoOutOfOrderCount + FileChunk.equals(-1 - 58, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}

	}

	// break into chunks
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			// The saved count lets the internal logic force a flush past maxSaveHolderSize. A
			// holder reported as collect is appended even when a flush is also reported, so it
			// joins the replay.
			HandlerHolderResult pendingResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (pendingResult.collect)
				pendingHolders.add(holder);

			// On flush, every saved holder is re-run in order with a saved size of 0. Those still
			// asking to be collected stay saved; the others were written or skipped. A flush
			// reported during the replay is not acted on.
			if (pendingResult.flush)
			{
				List<CupertinoPacketHolder> tmpList = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder pendingHolder : pendingHolders)
				{
					HandlerHolderResult checkResult = handleHolderInternal(pendingHolder, true, 0);
					if (checkResult.collect)
						tmpList.add(pendingHolder);
				}
				pendingHolders.clear();

				pendingHolders = tmpList;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(931 / 138, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Only codec 7, the id decoded as H.264 above, counts as valid video.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return codecId == 7;
	}

	/**
	 * Codecs 10 (AAC) and 2 (MP3) count as valid audio.
	 */
	public boolean isValidAudioCodec(int codecId)
	{ 
		return codecId == 10 || codecId == 2;
	}

	// break into chunks
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean flushHolders, int currentSaveHolderSize)
	{
		HandlerHolderResult resultObj = new HandlerHolderResult();
		
		long ts = holder.getTimecode();
		long adjTs = holder.getTimecode();
		int holderType = holder.getType();
		// Only video holders with a packet have a composition offset; audio groups and data use
		// the plain timecode.
		long tsOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			tsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			adjTs += tsOffset;

		// Holder duration extends the timecode to an end time, used for audio catch-up and
		// audio-only cuts.
		long endTs = ts + holder.getDuration();
		int codec = holder.getCodec();

		// Until both codec ids are known, every holder is saved rather than written, and the first
		// holder's timecode starts the wait.
		if (!codecsDetermined)
		{
			boolean processedHolder = false;
			if (firstTimecode == -1)
				firstTimecode = ts;

			// Both ids known: collect plus flush saves this holder and replays the whole list
			// through the chunking code below.
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecsDetermined = true;

				resultObj.collect = true;
				resultObj.flush = true;
				processedHolder = true;
			}
			else if (currentSaveHolderSize <= maxSaveHolderSize && ts - firstTimecode <= waitForCodecTime)
			{
				// still waiting for the codecs, save the holder
				resultObj.collect = true;
				processedHolder = true;
			}
			else
			{
				// Waiting ends once more than maxSaveHolderSize holders are saved or this holder
				// is over waitForCodecTime past the first. For example, with 9000 and a first
				// timecode of 0, a holder at 9001 ends it. Missing ids stay -1 and the saved
				// holders are replayed anyway.
				processedHolder = true;
				codecsDetermined = true;
				
				resultObj.collect = true;
				resultObj.flush = true;
				
				// A missing video id is taken as 7, so the stream is chunked in audio-video mode.
				if (assumeStreamHasVideo && videoCodecId == -1)
				{
					videoCodecId = 7;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.copyValueOf("", 30 - 13), Base64.copyValueOf("", -2 - -1), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				}
			}
			
			if (processedHolder)
			{
				if (codecsDetermined)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.copyValueOf("", 11 - -59), Base64.copyValueOf("", 838 / 184), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));

					if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.equals(1172 / 251, ""), FileChunk.equals(51 - -10, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)+Base64.copyValueOf("", 1287 / 224)+FLVUtils.audioCodecToString(audioCodecId)));
					
					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.equals(13 * 23, ""), FileChunk.equals(74 - 21, ""), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));

					// chunkWriter is dereferenced whenever a video id is known, so setChunkWriter
					// must come first. MP3 or AAC with no usable video selects audio-only chunk
					// type 2 or 3.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 2;
						return resultObj;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 3;
						return resultObj;
					}
				}
				// Holders seen during codec determination are only ever written during the replay.
				return resultObj;
			}
		}
		
		// Audio and video holders whose own codec is invalid are skipped with neither collect nor
		// flush, and so is video when chunkType is 2. Data holders always pass.
		if (!((holderType == 8 && !isValidAudioCodec(codec)) || (holderType == 9 && (!isValidVideoCodec(codec) || chunkType == 2)))) {
			// A chunk end flagged earlier is sent here with this holder's timecode. Clearing the
			// per-chunk state makes the next key frame recompute ptsBase and codec info be sent
			// again.
			if (chunkEndPending)
			{
				endChunk(ts);
				lastAudioEndTimecode = -1;
				videoChunkStart = -1;
				chunkFirstTimecode = -1;
			
				ptsBase = -1;
				ptsNextBoundary = -1;
				chunkStarted = false;
			
				audioCodecInfo = null;
				audioCodecInfoSent = false;
				videoCodecInfo = null;
				videoCodecInfoSent = false;

				chunkKeyCount = 0;
				
				chunkEndPending = false;
			}
		
	
			if (chunkFirstTimecode == -1)
				chunkFirstTimecode = ts;

			boolean writeChunk = false;
			// Audio-video mode writes audio as it arrives but holds a chunk-breaking key frame and
			// later video. The old chunk therefore closes only after its audio reaches the break
			// point.
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean chunkForceEnd = false;
				if (holderType == 9)
				{
					// once the chunk is started collect the video, a key frame forces the chunk end
					if (chunkStarted)
					{
						// Video after the break point is held. Another key frame sets
						// chunkForceEnd, so the chunk is written without waiting for audio.
						resultObj.collect = true;
						chunkForceEnd = holder.isKey();
					}
					else if (holder.isKey())
					{
						// Changes are compared against the first codec info seen in this chunk;
						// later info never replaces it.
						boolean codecConfigChanged = false;

						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
								codecConfigChanged = true;
							if (this.videoCodecInfo == null)
								this.videoCodecInfo = videoCodecInfo;
						}
						
						if (codecChangePending)
						{
							codecConfigChanged = true;
							codecChangePending = false;
						}
						
						chunkKeyCount++;
						
						// The boundary is the next multiple of chunkDurationTarget above the first
						// key frame. With a target of 10000 and adjTs 23500, (23500 / 10000 + 1) *
						// 10000 = 30000, so a key frame at 30040 breaks.
						if (ptsBase < 0)
						{
							ptsBase = adjTs;
							ptsNextBoundary = ((ptsBase / chunkDurationTarget) + 1L) * chunkDurationTarget;
						}

						// break the chunk if the codec changes, too many key frames were seen or the timestamp is outside the normal boundaries
						if (codecConfigChanged || (chunkKeyCount > maxChunkKeyCount || ts < chunkFirstTimecode || adjTs >= ptsNextBoundary))
						{
							// The breaking key frame marks the next chunk's start and is held
							// until the write check below passes.
							videoChunkStart = ts;
							chunkStarted = true;

							resultObj.collect = true;
						}
					}
				}
				else if (holderType == 8)
				{
					if (audioCodecInfo == null)
						audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo(); 

					// Audio ending at or after videoChunkStart lets the held chunk be written.
					lastAudioEndTimecode = endTs;
				}

				// once the chunk is started, write it when the holders hit the max size, a key frame forces the end or the audio has caught up with the video
				if (chunkStarted && (currentSaveHolderSize > maxSaveHolderSize || (chunkForceEnd || (lastAudioEndTimecode >= videoChunkStart))))
				{
					// An audio holder that completes the chunk is saved, so the replay adds it to
					// the new chunk after the held video.
					writeChunk = true;
					if (holderType == 8)
						resultObj.collect = true;
				}
					
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				// If video is the only recognized format, chunk on key frames.

				if (holder.isKey())
				{
					// Video-only mode: a key frame passing the break test sets writeChunk and is
					// saved itself. The flush ends the chunk, and the replay starts the new one
					// with this frame. Other video is written straight away.
					boolean codecConfigChanged = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
							codecConfigChanged = true;
						if (this.videoCodecInfo == null)
							this.videoCodecInfo = videoCodecInfo;
					}
					
					if (codecChangePending)
					{
						codecConfigChanged = true;
						codecChangePending = false;
					}
					
					chunkKeyCount++;
					
					if (ptsBase < 0)
					{
						ptsBase = adjTs;
						ptsNextBoundary = ((ptsBase / chunkDurationTarget) + 1L) * chunkDurationTarget;
					}

					// break the chunk if the codec changes, too many key frames were seen or the timestamp is outside the normal boundaries
					if (codecConfigChanged || (chunkKeyCount > maxChunkKeyCount || ts < chunkFirstTimecode || adjTs >= ptsNextBoundary))
					{
						videoChunkStart = ts;
						chunkStarted = true;

						writeChunk = true;

						resultObj.collect = true;
					}
				}
			}
			else
			{
				// Any other mode, such as audio-only, cuts by duration. The holder that triggers
				// the cut is still written to the current chunk. For example, with
				// chunkFirstTimecode 0 and a target of 10000, an end at 10020 cuts, as does an end
				// before chunkFirstTimecode.
				boolean codecConfigChanged = false;
				if (codecChangePending)
				{
					codecConfigChanged = true;
					codecChangePending = false;
				}

				if (codecConfigChanged || (currentSaveHolderSize > maxSaveHolderSize || (endTs < chunkFirstTimecode || endTs - chunkFirstTimecode >= chunkDurationTarget)))
					writeChunk = true;
			}
	
			// Uncollected holders are written now. The chunk is started lazily, codec info goes
			// out once per chunk, and the writer's packetize flags decide which types are added.
			if (!resultObj.collect)
			{
	
				if (!chunkStartSent)
				{
					startChunk(chunkFirstTimecode);
					chunkStartSent = true;
				}
	
				// if the packet is audio and the codec info has not been received then let the chunk writer know what the audio codec is
				if (holder.getType() == 8 && audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				if (audioCodecInfo != null && !audioCodecInfoSent)
				{
					chunkWriter.setCodecInfoAudio(audioCodecInfo);
					audioCodecInfoSent = true;
				}

				if (videoCodecInfo != null && !videoCodecInfoSent)
				{
					chunkWriter.setCodecInfoVideo(videoCodecInfo);
					videoCodecInfoSent = true;
				}
				
				boolean chunkWriteHolder = true;
	
				switch(holder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							chunkWriteHolder = false;
						break;
	
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							chunkWriteHolder = false;
						break;
	
					case 18:
						if (!chunkWriter.isPacketizeData())
							chunkWriteHolder = false;
						break;
	
					default:
						break;
				}
	
				if (chunkWriteHolder)
					addToChunk(holder);
				
			}
			
			// writeChunk always requests a flush. The end is flagged only if startChunk was sent,
			// so a cut before anything was written sends no end.
			if (writeChunk)
			{
				if (chunkStartSent)
				{
					chunkEndPending = true;
					chunkStartSent = false;
				}
				resultObj.flush = true;
			}
		}
		
		return resultObj;
	}
	
	/**
	 * Calls the writer directly, so chunkWriter must be set.
	 */
	private final void startChunk(long firstTimecode)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, firstTimecode);
	}

	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}


	/**
	 * Returns audioGroupSize.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupSize;
	}

	/**
	 * A value of 1 or less passes each audio holder on alone, because the group is full after its
	 * first member.
	 */
	public void setAudioGroupCount(int value)
	{
		audioGroupSize = value;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	/**
	 * Measured in holder timecode units from the first holder seen.
	 */
	public void setWaitForCodecTime(int value)
	{
		waitForCodecTime = value;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	/**
	 * Must be non-zero, because it divides ptsBase when the next chunk boundary is computed.
	 */
	public void setChunkDurationTarget(int value)
	{
		chunkDurationTarget = value;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int value)
	{
		chunkDurationTolerance = value;
	}

	/**
	 * Must be set before any holder reaches chunk writing: the start, end, add and packetize calls
	 * all use it.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * Bounds both the codec wait and the audio catch-up wait in audio-video mode.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Compared with chunkKeyCount, which counts key frames since the last chunk end.
	 */
	public void setMaxChunkKeyCount(int value)
	{
		maxChunkKeyCount = value;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Read on each handlePacket; 0 or less bypasses the sorter.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only video holders that carry a packet.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Read only when the codec wait ends without a video id.
	 */
	private boolean assumeStreamHasVideo = false;
	public boolean isAssumeStreamHasVideo() {
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo) {
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
	
}

/*
 * Cuts a live FLV-style packet stream into chunks and hands them to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can reorder packets through a sorter. It then
 * sorts each packet into video (type 9), audio (type 8) or script data (type 18), takes codec info
 * from config packets and MP3 headers, drops packets older than the last of their type, and turns
 * AAC and MP3 timecodes into a smoothed 90 kHz clock. The surviving packets are wrapped in holders
 * and passed to handleHolder. There, handleHolderInternal buffers holders in savedHolders until
 * both codecs are known or a limit passes, picks chunk boundaries at key frames or by duration,
 * and replays the saved holders after each boundary. The chunk writer must be set before any
 * packet is handled, because every codec check and all chunk output go through it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes passed to the writer in startChunk. STREAMMODE_AUDIO is chosen when the codec
	 * locks if there is no video codec or the writer does not packetize video; from then on video
	 * holders are dropped.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	/**
	 * Outcome of handleHolderInternal. keepHolder asks the caller to put the holder in
	 * savedHolders for a later pass, and reprocessSaved asks it to replay the saved holders now.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean reprocessSaved = false;
	}

	protected final static Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Set by doStreamReset only when a chunk is open. The next key frame, or the next holder in
	 * audio-only mode, then forces a chunk break and clears the flag.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are dropped until the first key frame after a start or reset.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted absolute timecode per packet type, or -1 when unset. A packet older than the
	 * value for its type is discarded.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * Last decoded AAC config. AAC frames are timecode-smoothed only while this is non-null.
	 */
	protected AACFrame aacFrame = null;

	/**
	 * Running AAC position in samples at lastAACSampleRate, used to predict the next frame's
	 * timecode. The MP3 pair below works the same way.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder that collects audio holders when audioGroupCount is above 1.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	/**
	 * Codec ids reported by the publishing stream, -1 until known. They are read only while the
	 * codec is not locked.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Becomes true once both codecs are known, or once the wait goes past waitForCodecTime or
	 * maxSaveHolderSize. Nothing in this class sets it back to false.
	 */
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen while waiting for codecs. The wait limit is measured from
	 * it.
	 */
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders held back for a later pass, kept in arrival order. After each replay the list is
	 * replaced by the subset that is still held.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	/**
	 * Number of audio packets merged into one holder. A value of 0 or 1 turns grouping off.
	 */
	protected int audioGroupCount = 0;

	/**
	 * Both limits are in packet timecode milliseconds. The first is how long to wait for both
	 * codecs. The second is the chunk length, and its multiples set the key-frame break points.
	 */
	protected int waitForCodecTime = 9000;
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * A saved-holder count above this ends the codec wait and cuts a pending end-key chunk or an
	 * audio-only chunk.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A chunk with more key frames than this is broken at its next key frame.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video break points are compared using the presentation time (decode time plus
	 * composition offset) instead of the decode time.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Sort window passed to the packet sorter. A value of 0 or less handles packets at once.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Buffers reused to parse the MP3 frame header of every MP3 audio packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	protected boolean enableDataEvents = true;
	
	/**
	 * Codec info for the current chunk, handed to the writer once per chunk. The Sent flags and
	 * the infos are cleared when the chunk ends.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End timecode (start plus duration) of the newest audio holder in the chunk. It is compared
	 * with the timecode of the held end key frame.
	 */
	protected long chunkLastAudioTimecode = -1;

	/**
	 * Set when a key frame is to open the next chunk. From then on video is held back until audio
	 * reaches chunkHitEndKeyTimecode.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	/**
	 * Start timecode of the first holder in the chunk.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	/**
	 * isChunkOpen is true between startChunk and endChunk. sendEndChunk defers endChunk until the
	 * next holder passes through, so the end timecode is that holder's start.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	/**
	 * Video config packet seen while waiting for a key frame. It is sent just ahead of that key
	 * frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Count of consecutive backwards packets per type. Above 10 for either type, the stream is
	 * reset. The warning flags allow one log line per type between resets.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Codec info from the latest config packet or MP3 header. It is attached to every later holder
	 * of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Reordering buffer. It is replaced on every reset, which drops any packets still buffered.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Resets per-stream state and logs the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 1094 / 222) + getContextStr(stream) + "");
	}

	/**
	 * Also called from handlePacket after too many backwards timecodes. It resets state without
	 * logging.
	 */
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}
	
	/**
	 * Clears timecode tracking and the backwards counters, requires a new key frame and drops
	 * sorter contents. Chunk state and saved holders are kept. A break is flagged only if a chunk
	 * is open.
	 */
	protected void doStreamReset() {
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
		didStreamReset = isChunkOpen;
	}

	/**
	 * Builds the log context from the application name, the app instance name and the stream name.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With sorting off, each packet is handled at once. With sorting on, the packet is stamped
	 * with the wall clock and stored in the sorter. Whatever the sorter releases for the current
	 * time and window is then handled in the returned order, so one call may handle zero or many
	 * packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curTimecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTimecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(curTimecode, packetSortTime);

			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	/**
	 * Handles one packet that needs no further ordering.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Validates and sorts the packet by type, updates codec info and timecode state, and wraps the
	 * packet in holders for handleHolder. Exceptions are logged, and the backwards-timecode check
	 * after the try block still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSorted)
	{
		// skipped packets still fall through to the out-of-order check below
		packetHandling:
		try
		{
			LiveStreamPacketizerPacketHolder packetHolder = null;

			long absTimecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			
			int len = packet.getSize();
			// Empty packets are skipped.
			if (!(len > 0))
				break packetHandling;

			int videoCodecId = -1;
			int audioCodecId = -1;

			boolean isKey = false;
			boolean isConfig = false;
			boolean isSupported = false;

			// Publish codec ids are picked up only until the codec locks. Each one is logged once,
			// along with whether the writer accepts it.
			if(!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int loc_videoCodec = stream.getPublishVideoCodecId();
					if (loc_videoCodec != -1)
					{
						videoCodec = loc_videoCodec;
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.equals(423 / 76, "") + getContextStr(stream) + FileChunk.equals(46 - -25, "") + FLVUtils.videoCodecToString(loc_videoCodec) + Base64.copyValueOf("", 652 / 170) + isValidVideoCodec(loc_videoCodec));
					}
				}

				if (audioCodec == -1)
				{
					int loc_audioCodec = stream.getPublishAudioCodecId();
					if (loc_audioCodec != -1)
					{
						audioCodec = loc_audioCodec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", -56 - 46) + getContextStr(stream) + FileChunk.equals(885 / 190, "") + FLVUtils.audioCodecToString(loc_audioCodec) + Base64.copyValueOf("", 1255 / 221) + isValidAudioCodec(loc_audioCodec));
					}
				}
			}
			
			// FLV tag types: 9 is video, 8 is audio and 18 is script data.
			if(packetType == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
									
				// Video in a codec the writer rejects is dropped.
				if(!isValidVideoCodec(videoCodecId))
				{
					break packetHandling;
				}				
				
				if(isConfig)
				{
					switch(videoCodecId)
					{
						// Codec 7 is H.264. The AVC decoder configuration record follows the
						// 5-byte FLV video header (flags, packet type and a 3-byte composition
						// time), so it is decoded and copied from offset 5. A packet of 5 bytes or
						// fewer leaves the codec info unchanged.
						case 7:
						{
							H264CodecConfigInfo configInfo = len > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if(configInfo != null)
							{
								byte[] codecConfigData = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(configInfo.levelIDC);
								codecInfoVideo.setVideoProfile(configInfo.profileIDC);
								codecInfoVideo.setVideoWidth(configInfo.width);
								codecInfoVideo.setVideoHeight(configInfo.height);
								codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
								codecInfoVideo.setFrameRate(configInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfigData);
							}
							break;
						}
						
						// Codec 8 carries a WebM track description after the same 5-byte header.
						case 8:
						{
							byte[] data = packet.getData();
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, 5, data.length-5);
							break;
						}			
					}
				}
				
				// While waiting, only a key frame is accepted, and it ends the wait. A config
				// packet is remembered for later, and every other frame is dropped.
				if(waitForKeyFrame)
				{
					if(isKey)
					{
						waitForKeyFrame = false;
						isSupported = true;
					}
					else if(isConfig)
					{
						saveVideoCodecConfig = packet;
					}
				}
				else
				{
					isSupported = true;
				}
			}
			else if(packetType == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if(!isValidAudioCodec(audioCodecId))
				{
					break packetHandling;
				}				
				
				// Audio in an accepted codec is marked supported without waiting for a key frame.
				isSupported = true;
				if(isConfig)
				{
					switch(audioCodecId)
					{
						// Codec 10 is AAC, whose config follows the 2-byte FLV audio header.
						// aacFrame is replaced on every config packet, and it becomes null when
						// decoding fails, which stops AAC smoothing.
						case 10:
						{
							aacFrame = len >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if(aacFrame != null)
							{
								byte[] codecConfigData = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfigData);
							}
							break;
						}
						
						// Codec 9 carries a WebM track description after the 2-byte header.
						case 9:
						{
							byte[] data = packet.getData();							
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, 2, data.length-2);
							break;
						}			
					}
				}
				
				// MP3 (codec 2) has no config packet. Its codec info is built from the first
				// decodable frame header while codecInfoAudio is still null, reading 4 bytes after
				// the flag byte. Mode 3 is single channel, and the other modes count as 2
				// channels.
				if(audioCodecId == 2)
				{
					if (codecInfoAudio == null)
					{
						// read info for header data
						if (len >= 5) // skip the flags byte
						{
							byte[] headerbuf = new byte[4];
							
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, headerbuf, 0, 4);
							int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, headerbuf, headerData);
							if (headerBits != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerBits, 0, headerData);
								int nChannels = 2;
								switch (headerData.h_mode)
								{
									case 0:
										nChannels = 2;
										break;
									case 1:
										nChannels = 2;
										break;
									case 2:
										nChannels = 2;
										break;
									case 3:
										nChannels = 1;
										break;
								}
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
								codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
								codecInfoAudio.setAudioChannels(nChannels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							}
						}
					}
				}				
			}
			else if(packetType == 18)
			{
				isSupported = true;
			}

			// Video dropped while waiting for a key frame, and unknown packet types, stop here.
			if (!isSupported)
				break packetHandling;

			if(packetType == 9)
			{
				// A video packet older than the last accepted one is dropped and counted. Equal
				// timecodes pass.
				if ((lastVideoTimecode >= 0) && (absTimecode < lastVideoTimecode))
				{
					if (lastAdjVideoTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 59 - -23) + getContextStr(stream) + Base64.copyValueOf("", 269 / 87) + absTimecode + "" + lastVideoTimecode);
						lastAdjVideoTimecodeWarning = false;
					}
					lastAdjVideoTimecodeBackwardsCount++;
				}
				else
				{
					// A forward packet clears the counter, so only consecutive backwards packets
					// reach the reset threshold.
					lastVideoTimecode = absTimecode;
					lastAdjVideoTimecodeBackwardsCount = 0;

					if (isSupported)
					{
						if (saveVideoCodecConfig != null)
						{
							// The remembered config is sent with the key frame's timecodes so it
							// sits just ahead of it. The second timecode runs at 90 ticks per
							// millisecond (a 90 kHz clock).
							packetHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, absTimecode, absTimecode * 90);
							saveVideoCodecConfig = null;
							handleHolder(packetHolder);
						}

						packetHolder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isConfig, absTimecode, absTimecode * 90);
						packetHolder.setKey(isKey);
						packetHolder.setCodecInfo(codecInfoVideo);
						handleHolder(packetHolder);
					}
				}
			}
			else if(packetType == 8)
			{
				if ((lastAudioTimecode >= 0) && (absTimecode < lastAudioTimecode))
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(-63 + 84, "") + getContextStr(stream) + Base64.copyValueOf("", 836 / 172) + absTimecode + "" + lastAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
				}
				else
				{
					lastAudioTimecode = absTimecode;
					lastAdjAudioTimecodeBackwardsCount = 0;

					// Default 90 kHz timecode. MP3 and AAC may replace it with a value derived
					// from sample counts, which avoids millisecond rounding drift.
					long adjAbsTimecode = absTimecode * 90;
					if (len >= 5 && audioCodecId == 2)
					{
						if (mp3HeaderBuf == null)
						{
							mp3HeaderBuf = new byte[4];
							mp3HeaderData = new MP3HeaderData();
						}

						System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
						int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
							int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

							// At 44100 Hz with 1152 samples per frame, a frame at 1000 ms sets the
							// position to 44100 samples. The next frame at 1026 ms predicts 45252
							// samples, which is 1026.12 ms and so within 1 ms. Its timecode
							// becomes round(45252*90000/44100) = 92351 instead of 92340. A larger
							// gap, or a change of sample rate, resyncs the position to the packet
							// timecode.
							if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
							{
								long mp3Timecode = (lastMP3Timecode + samplesPerFrame);
								long fixedTimecode = Math.round(((mp3Timecode) * 1000.0) / (double) lastMP3SampleRate);
								int dtime = (int) Math.abs(fixedTimecode - absTimecode);
								if (debugMP3Timecodes)
								{
									System.out.println(FileChunk.equals(23 * 43, "") + dtime + FileChunk.equals(11 * 21, "") + fixedTimecode + "" + absTimecode + "" + lastMP3SampleRate);
								}
								if (dtime <= 1)
								{
									adjAbsTimecode = Math.round(((mp3Timecode * 90000) / ((double) lastMP3SampleRate)));
									lastMP3Timecode = mp3Timecode;
								}
								else
								{
									// fallback to packet timecode exactly
									lastMP3Timecode = Math.round((absTimecode * lastMP3SampleRate) / 1000.0);
									if (debugMP3Timecodes)
									{
										System.out.println(FileChunk.equals(49 * 29, "") + lastMP3Timecode);
									}
								}
							}
							else
							{
								lastMP3SampleRate = sampleRate;
								lastMP3Timecode = Math.round((absTimecode * lastMP3SampleRate) / 1000.0);
							}
						}
					}
					else
					{
						// AAC uses the same rule, and config packets are skipped. With 1024-sample
						// frames at 44100 Hz, a frame at 1000 ms puts the position at 44100
						// samples. A frame at 1023 ms then predicts 45124 samples, which is 1023.2
						// ms, so its timecode becomes 92090 rather than 92070.
						if (!isConfig && audioCodecId == 10 && aacFrame != null)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long aacTimecode = (lastAACTimecode + aacFrame.getSampleCount());
								long fixedTimecode = Math.round(((aacTimecode) * 1000.0) / (double) lastAACSampleRate);
								int dtime = (int) Math.abs(fixedTimecode - absTimecode);
								if (debugAACTimecodes)
								{
									System.out.println(Base64.copyValueOf("", 110 - 47) + dtime + Base64.copyValueOf("", 740 / 184) + fixedTimecode + "" + absTimecode + "" + lastAACSampleRate);
								}
								if (dtime <= 1)
								{
									adjAbsTimecode = Math.round(((aacTimecode * 90000) / ((double) lastAACSampleRate)));
									lastAACTimecode = aacTimecode;
								}
								else
								{
									// fallback to packet timecode exactly
									lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
									if (debugAACTimecodes)
									{
										System.out.println(FileChunk.equals(-42 - 11, "") + lastAACTimecode);
									}
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((absTimecode * lastAACSampleRate) / 1000.0);
							}
						}
					}

					if (isSupported)
					{
						packetHolder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isConfig, absTimecode, adjAbsTimecode);
						packetHolder.setCodecInfo(codecInfoAudio);
						// The group takes the timecodes and codec info of its first packet. With a
						// count of 3, every third audio packet hands the group on, and the next
						// packet starts a new group.
						if (audioGroupCount > 1)
						{
							if (audioGroupPacket == null)
							{
								audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, absTimecode, adjAbsTimecode);
								audioGroupPacket.setCodecInfo(codecInfoAudio);
							}
							audioGroupPacket.addHolder(packetHolder);
							if (audioGroupPacket.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupPacket);
								audioGroupPacket = null;
							}
						}
						else
						{
							handleHolder(packetHolder);
						}
					}
				}
			}
			else if(packetType == 18)
			{
				// Data packets older than the last accepted one are dropped without being counted.
				if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
				{
					lastDataTimecode = absTimecode;
					if (isSupported)
					{
						packetHolder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isConfig, absTimecode, absTimecode * 90);
						packetHolder.setKey(isKey);
						handleHolder(packetHolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 39 + 73) + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards audio or video packets reset the stream. The last
		// timecodes become -1, so the next packet of each type is accepted whatever its timecode.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.equals(49 - -52, "") + getContextStr(stream) + Base64.copyValueOf("", 19 * 47) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.equals(429 / 88, ""));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * Holders that handleHolderInternal wants kept are appended to savedHolders. On a replay
	 * request, every saved holder, including the one just added, is run again in order with
	 * savedHolderSize 0, and only those held again are kept.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult res = handleHolderInternal(holder, false, savedHolders.size());
			if (res.keepHolder)
			{
				savedHolders.add(holder);
			}

			if (res.reprocessSaved)
			{
				// A replay can end and start chunks mid-loop, because sendEndChunk set by one
				// saved holder is acted on by the next.
				List<LiveStreamPacketizerPacketHolder> newSaved = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for (LiveStreamPacketizerPacketHolder savedHolder : savedHolders)
				{
					res = handleHolderInternal(savedHolder, true, 0);
					if (res.keepHolder)
					{
						newSaved.add(savedHolder);
					}
				}
				savedHolders.clear();
				savedHolders = newSaved;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 47 * 19) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Decides for one holder whether to write it to the current chunk now, hold it for a replay,
	 * or mark the chunk to end. The steps run in this order: codec-lock wait, codec filter,
	 * deferred chunk end, the boundary rules for the current mode, then writing.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean resending, int savedHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long startTC = holder.getTimecode();
		long pts = holder.getTimecode();
		int type = holder.getType();

		// Composition offset of a video packet. Group holders have no packet and get 0.
		long offsetPTS = 0;
		if (type == 9)
		{
			if (holder.getPacket() != null)
				offsetPTS = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			pts += offsetPTS;

		long endTC = holder.getTimecode() + holder.getDuration();

		int codec = holder.getCodec();

		// Until the codec locks, every holder is kept. With default limits, if the first holder is
		// at 5000 ms and one codec is still unknown, a holder at 14001 ms locks the codec anyway.
		// On locking, the saved holders are replayed.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = holder.getTimecode();

			boolean handled = false;

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.keepHolder = true;
				result.reprocessSaved = true;
				handled = true;
			}
			else
			{
				if (savedHolderSize <= maxSaveHolderSize && startTC - codecLockStartTimecode <= waitForCodecTime)
				{
					result.keepHolder = true;
					handled = true;
				}
				else
				{
					codecIsLocked = true;
					result.keepHolder = true;
					result.reprocessSaved = true;
					handled = true;
				}
			}

			if (handled)
			{
				if (codecIsLocked)
				{
					// The stream mode is decided once, at lock time.
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}
				return result;
			}
		}

		// After the lock, holders in rejected codecs, and all video in audio mode, are dropped by
		// returning neither flag.
		if ((type == 8 && !isValidAudioCodec(codec)) || (type == 9 && (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)))
			return result;

		// Ends the chunk marked by the previous holder at this holder's start and clears the
		// per-chunk state, so this holder can start the next chunk.
		if (sendEndChunk)
		{
			endChunk(startTC);
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			chunkKeyCount = 0;
			sendEndChunk = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = startTC;

		boolean sendAsEndChunk = false;
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			// have an audio and video codec

			boolean checkAudio = false;
			if (type == 9)
			{
				// Once an end key is pending, all video is held. A further key frame sets
				// checkAudio, which ends the chunk without waiting for audio.
				if (chunkHitEndKey)
				{
					result.keepHolder = true;
					checkAudio = holder.isKey();
				}
				else if (holder.isKey())
				{
					// A key frame ends the chunk if its video codec info differs from the chunk's,
					// if a reset happened while a chunk was open, if the chunk has more than
					// maxChunkKeyCount keys, if the frame is timed before the chunk start, or if
					// its pts reaches the stop point.
					boolean hitKey = false;
					
					MediaCodecInfoVideo tmpCodecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if(tmpCodecInfoVideo != null)
					{
						if(chunkCodecInfoVideo != null)
						{
							if(!chunkCodecInfoVideo.equals(tmpCodecInfoVideo))
								hitKey = true;
						}

						if(chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = tmpCodecInfoVideo;
					}

					if (didStreamReset)
					{
						hitKey = true;
						didStreamReset = false;
					}

					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = pts;
						// The stop point is the next multiple of the target. With a target of
						// 10000 and a first key pts of 23400 it is 30000, so the chunk breaks at
						// the first key frame with pts of 30000 or more.
						chunkStopKeyTimecode = ((pts / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					if (hitKey || chunkKeyCount > maxChunkKeyCount || startTC < chunkStartTimecode || pts >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = startTC;
						chunkHitEndKey = true;
						// The ending key frame is held so that it can open the next chunk.
						result.keepHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				// check audio

				if (chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				}

				chunkLastAudioTimecode = endTC;
			}

			if (chunkHitEndKey)
			{
				// The chunk ends when audio reaches the held key's timecode, when another key
				// frame arrives, or when the saved holders go over the cap. The triggering audio
				// holder is held as well, so it lands in the next chunk after the held key.
				if (savedHolderSize > maxSaveHolderSize || checkAudio || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
				{
					sendAsEndChunk = true;
					if (type == 8)
					{
						result.keepHolder = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// have a video only packet

			if (holder.isKey())
			{
				boolean hitKey = false;

				MediaCodecInfoVideo tmpCodecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if(tmpCodecInfoVideo != null)
				{
					if(chunkCodecInfoVideo != null)
					{
						if(!chunkCodecInfoVideo.equals(tmpCodecInfoVideo))
							hitKey = true;
					}

					if(chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = tmpCodecInfoVideo;
				}

				if (didStreamReset)
				{
					hitKey = true;
					didStreamReset = false;
				}

				chunkKeyCount++;

				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = pts;
					chunkStopKeyTimecode = ((pts / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (hitKey || chunkKeyCount > maxChunkKeyCount || startTC < chunkStartTimecode || pts >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = startTC;
					chunkHitEndKey = true;
					sendAsEndChunk = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			// only audio or no codec yet

			boolean sendEndChunk = false;
			if (didStreamReset)
			{
				sendEndChunk = true;
				didStreamReset = false;
			}

			// Audio only: this holder is the last in the chunk after a reset with a chunk open,
			// when the saved holders exceed the cap, when it ends before the chunk start, or when
			// it ends at least chunkDurationTarget past the start. For example, with a start of 0
			// and a holder ending at 10023, this holder closes the chunk.
			if (sendEndChunk || savedHolderSize > maxSaveHolderSize || endTC < chunkStartTimecode || (endTC - chunkStartTimecode) >= chunkDurationTarget)
			{
				sendAsEndChunk = true;
			}
		}

		// A holder that is not held is written. The chunk is opened if needed, codec info goes to
		// the writer once per chunk, and the holder is added if the writer packetizes its type.
		if (!result.keepHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			if (holder.getType() == 8 && chunkCodecInfoAudio == null)
			{
				chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
			}
			
			if(chunkCodecInfoAudio != null)
			{
				if(!chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
			}

			if (chunkCodecInfoVideo != null)
			{
				if (!chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
			}
	
			boolean shouldSend = true;
			switch(holder.getType())
			{
				case 8:
				{
					shouldSend = chunkWriter.isPacketizeAudio();
					break;
				}
				
				case 9:
				{
					shouldSend = chunkWriter.isPacketizeVideo();
					break;
				}
				
				case 18:
				{
					shouldSend = chunkWriter.isPacketizeData();
					break;
				}
			}
			
			if(shouldSend)
			{
				addToChunk(holder);
			}
		}

		// The chunk is only marked here, and endChunk runs on the next holder. A replay is
		// requested even when no chunk is open, so held holders get a pass.
		if (sendAsEndChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			result.reprocessSaved = true;
		}

		return result;
	}

	/**
	 * Thin wrappers over the writer, kept separate so subclasses can override them.
	 */
	protected void startChunk(long chunkStartTimecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, chunkStartTimecode);
	}

	protected void endChunk(long chunkEndTimecode)
	{
		chunkWriter.endChunk(chunkEndTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Takes effect on the next audio packet. A group that is already partly filled keeps
	 * collecting until it reaches the new count.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Read when a chunk's first key frame sets its stop point and by the audio-only duration
	 * check. It must be positive because it is used as a divisor.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * While this is 0 or less, packets still in the sorter are not handled.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}	

	/**
	 * The writer's codec rules decide both which packets are dropped and which chunking mode
	 * applies.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}	
}

/*
 * Splits a live stream's audio (type 8), video (type 9) and data (type 18) packets into recording
 * chunks and hands them to an IDvrPacketWriter. handlePacket can first reorder packets through a
 * time-based sorter. handlePacketSorted then filters packets, records codec configuration, drops
 * out-of-order packets, computes a 90 kHz presentation time (smoothing AAC and MP3 timing), groups
 * audio and passes each result to handleHolder. handleHolderInternal decides for each holder
 * whether to write it into the open chunk now or hold it back in pendingHolders, and when a chunk
 * boundary is reached. handleHolder replays the held-back holders when asked. setChunkWriter must
 * be called before codecs resolve, because the writer is used without a null check from then on.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	/**
	 * Static, so one flag is shared by every instance; it only gates info logging in startStream
	 * and handleHolderInternal.
	 */
	private static boolean debugLogging = false;
	/**
	 * Set by resetStream and cleared by the next video key frame, or by the next holder on the
	 * audio-only path; while set, that holder is treated as a codec change so a new chunk starts.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets before the first key frame are dropped; a config packet seen in
	 * that time is kept in videoConfigPacket.
	 */
	private boolean awaitingVideoKey = true;
	
	/**
	 * Last accepted timecodes in milliseconds, where -1 means none yet. The audio and video values
	 * reject packets that go backwards; the "Data" variants skip codec config packets.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;

	/**
	 * AAC timing state: aacFrame comes from the latest AAC config packet, and audioPtsBase holds a
	 * running sample count at audioSampleRate, not a 90 kHz value.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioPtsBase = -1;

	/**
	 * MP3 counterpart of the AAC timing state: the sample rate of the last parsed frame header and
	 * the running sample count.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * Collects non-config audio holders until audioGroupCount of them are present, then goes to
	 * handleHolder as one holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;
	/**
	 * Codec ids taken once from the stream's publish info; clearStreamState does not reset them,
	 * so they survive a reset.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true in handleHolderInternal once the needed codec ids are known or a wait limit is
	 * passed; until then every holder is held back.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first non-data holder seen while codecs are unresolved, used to measure
	 * waitForCodecTime.
	 */
	private long firstTimecode = -1;
	/**
	 * Chunk type handed to startChunk: 1 unless codecs resolve to audio only, then 2 for MP3 or 3
	 * for AAC.
	 */
	private int chunkType = 1;
	/**
	 * Holders held back for the next chunk or until codecs resolve, replayed in order by
	 * handleHolder and emptied by clearStreamState.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	/**
	 * Tuning values. Times are in milliseconds, maxSaveHolderSize is a holder count and
	 * maxChunkKeyCount is a key frame count per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Buffers reused for every MP3 frame header, created the first time an MP3 packet is accepted.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk, passed to the writer at most once per chunk and cleared
	 * when the chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Timecode and end timecode of the newest audio holder seen on the audio-video path; the end
	 * value is passed to endChunk and compared against the boundary key frame.
	 */
	private long pendingAudioTimecode = -1;
	private long pendingAudioEndTimecode = -1;

	/**
	 * Chunk boundary state. chunkStartTimecode is the boundary key frame's timecode;
	 * chunkStartPacketTimecode and chunkStartUtcTimecode come from the first holder after a chunk
	 * ends; chunkEndPending defers the endChunk call to the next holder.
	 */
	private long chunkStartTimecode = -1;
	private boolean chunkBoundaryFound = false;
	private long chunkStartPacketTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long keyFrameCount = 0;
	private boolean chunkStartWritten = false;
	private boolean chunkEndPending = false;
	
	private IDvrPacketWriter chunkWriter = null;
	
	private String streamName = null;

	/**
	 * Counts of consecutive out-of-order packets; more than 10 of either resets the stream. The
	 * warn flags limit the warning to once per start or reset.
	 */
	private int tossedAudioCount = 0;
	private int tossedVideoCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;
	
	/**
	 * Codec info parsed from the latest AAC config or first MP3 header, and from the latest H.264
	 * config, attached to every holder that is built afterwards.
	 */
	private MediaCodecInfoAudio parsedAudioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecConfigInfo = null;
	private AMFPacket videoConfigPacket = null;
	
	/**
	 * metaDataPacket is the last data packet whose leading AMF string matched a fixed name; it is
	 * preferred over provider metadata when the start metadata is sent.
	 */
	private boolean metaDataSent = false;
	private AMFPacket metaDataPacket;
	
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;
	
	/**
	 * A debugRawPacketLimit of 0 logs every packet; otherwise only the first debugRawPacketLimit
	 * packets are logged.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	
	/**
	 * Values of 0 or less process packets as they arrive; a positive value routes them through
	 * packetSorter.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public DvrPacketHandler()
	{
		super();
	}

	/**
	 * Also sets awaitingVideoKey, so a stream that cannot record video never waits for a key
	 * frame.
	 */
	public void initCapabilities(boolean audioRecordable, boolean videoRecordable, boolean dataRecordable)
	{
		this.audioRecordable = audioRecordable;
		this.videoRecordable = videoRecordable;
		this.dataRecordable = dataRecordable;
		
		awaitingVideoKey = canRecordVideo();
	}
	
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 41 - -35) + getStreamPath(stream) + "");
	}
	
	/**
	 * Same as startStream but also sets resetPending, so the next chunk decision opens a new
	 * chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		clearStreamState();

		resetPending = true;
	}
	
	/**
	 * Resets per-stream packet checks, discards held-back holders and any packets buffered in the
	 * old sorter. Codec ids, codecsResolved, chunk state, the open audio group and AAC/MP3 timing
	 * are left as they are.
	 */
	private final void clearStreamState()
	{
		tossedAudioCount = 0;
		tossedVideoCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		
		awaitingVideoKey = canRecordVideo();

		metaDataSent = false;
		
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Debug dump of one packet, formatted by type: video shows key and config flags and codec,
	 * audio shows config flag and codec, data only the timecode.
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamPath = String.format(Base64.copyValueOf("", 39 - -16), getStreamPath(stream));
		
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isVideoConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.copyValueOf("", -7 - 57), streamPath, packet.getAbsTimecode(), (isKeyFrame ? FileChunk.equals(23 * 25, "") : FileChunk.equals(32 + 50, "")), (isVideoConfig ? Base64.copyValueOf("", -58 - 60) : Base64.copyValueOf("uvwxy", 37 * 17)), videoCodecId, packet)
				);
		}
		else if (packetType == 8)
		{
			boolean isAudioConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.equals(14 - 9, ""), streamPath, packet.getAbsTimecode(), (isAudioConfig ? FileChunk.equals(43 * 23, "") : FileChunk.equals(51 - 58, "yz{|}")), audioCodecId, packet)
				);
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.equals(9 * 11, ""), streamPath, packet.getAbsTimecode(), packet)
				);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.copyValueOf("", -4 - -37), packet.getAbsTimecode(), streamPath, packet.getAbsTimecode(), packet)
				);
		}
	}
	
	/**
	 * Builds a log label by joining the application name, the application instance name and the
	 * stream name.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			// A limit of 0 means no cap on logged packets.
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(stream, packet);
			}
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
        else
        {
        	// The sorter is given the wall-clock time when each packet arrives, and the same time
        	// with packetSortTime selects which buffered packets to return; they are processed in
        	// the returned order.
        	long nowTime = System.currentTimeMillis();
	    	packetSorter.addPacket(packet, nowTime);

	    	List packets = packetSorter.getPackets(nowTime, packetSortTime);
	    	if (packets.size() > 0)
	    	{
    	    	for(DvrAMFPacket p: (List<DvrAMFPacket>) packets)
    	    	{
    	    		handlePacketSorted(stream, p);
    	    	}
	    	}
        }
	}
	
	/**
	 * Processes one packet in order. Any exception is logged and the packet dropped, but the
	 * tossed-count check below still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
			
			if (!shouldIgnorePacket(packet, packetType))
			{
				long packetTimecode = packet.getAbsTimecode();
				// Timecodes are milliseconds and the presentation time uses a 90 kHz clock, so
				// 1000 ms becomes 90000 ticks; AAC and MP3 may replace this value below.
				long packetPTS = packetTimecode * 90L;
				int len = packet.getSize();
				// Packets with no payload are skipped entirely.
				if (len > 0)
				{
					boolean shouldHandle = true;
					boolean configPacket = false;
					boolean isKeyFrame = false;

					if (packetType == 18)
					{
						try
						{
							byte[] packetData = packet.getData();
							if (packetData != null && packetData.length > 0)
							{
								int pos = 0;
								// A leading zero byte is skipped before the AMF values are parsed.
								if (packetData[0] == 0x00)
									pos++;
								
								AMFDataList amfData = new AMFDataList(packetData, pos, packetData.length-pos);
								// type 2 is an AMF string
								if (amfData.size() > 1 && amfData.get(0).getType() == 2)
								{
									// A leading string equal to one fixed name is removed so the
									// check below looks at the next string.
									if (amfData.getString(0).equals(FileChunk.equals(59 * 43, "")))
										amfData.remove(0);
									
									// A match on the second fixed name makes this packet the start
									// metadata used by sendStartMetaData.
									if (amfData.size() > 1 && amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(FileChunk.equals(21 * 21, "")))
										metaDataPacket = packet;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -35 - -52) + e.toString());
						}
					}
				
					if (!codecsResolved)
					{
						// Codec ids are read from the stream's publish info only while unset and
						// only for kinds this handler records.
						if (this.videoCodecId == -1)
						{
							if (canRecordVideo())
							{
								int publishVideoCodecId = stream.getPublishVideoCodecId();
								if (publishVideoCodecId != -1)
								{
									this.videoCodecId = publishVideoCodecId;
									WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 1329 / 199) + getStreamPath(stream) + FileChunk.equals(1128 / 191, "")+FLVUtils.videoCodecToString(publishVideoCodecId)+FileChunk.equals(-9 - 20, "") + isValidVideoCodec(publishVideoCodecId));
								}
							}
						}
						
						if (this.audioCodecId == -1)
						{
							if (canRecordAudio())
							{
								int publishAudioCodecId = stream.getPublishAudioCodecId();
								if (publishAudioCodecId != -1)
								{
									this.audioCodecId = publishAudioCodecId;
									WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", -10 - 50) + getStreamPath(stream) + FileChunk.equals(-19 - -22, "")+FLVUtils.audioCodecToString(publishAudioCodecId)+FileChunk.equals(1575 / 246, "") + isValidAudioCodec(publishAudioCodecId));
								}
							}
						}
					}

					// These locals hold the codec read from each packet's first byte and shadow
					// the fields that hold the published codec ids.
					int videoCodecId = -1;
					int audioCodecId = -1;

					if (packetType == 9)
					{
						configPacket = FLVUtils.isVideoCodecConfig(packet);
						isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
						// codec 7 is H.264
						if (configPacket && videoCodecId == 7)
						{
							H264CodecConfigInfo codecConfig = null;
							// The first 5 bytes are the video tag header; AVCC configuration data
							// starts after them.
							if (packet.getSize() > 5)
								codecConfig = H264Utils.decodeAVCC(packet.getData(), 5);
							
							if (codecConfig != null)
							{
								// Only the bytes after the 5-byte header are saved as the codec
								// configuration.
								byte[] h264Config = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, h264Config, 0, h264Config.length);
								
								videoCodecConfigInfo = new MediaCodecInfoVideo();
								videoCodecConfigInfo.setCodecId(7);
								videoCodecConfigInfo.setVideoLevel(codecConfig.levelIDC);
								videoCodecConfigInfo.setVideoProfile(codecConfig.profileIDC);
								videoCodecConfigInfo.setVideoWidth(codecConfig.width);
								videoCodecConfigInfo.setVideoHeight(codecConfig.height);
								videoCodecConfigInfo.setDisplayWidth(codecConfig.displayWidth);
								videoCodecConfigInfo.setDisplayHeight(codecConfig.displayHeight);
								videoCodecConfigInfo.setFrameRate(codecConfig.frameRate);
								videoCodecConfigInfo.setCodecConfig(h264Config);
							}
						}
						
						if (awaitingVideoKey)
						{
							if (isKeyFrame)
								awaitingVideoKey = false;
							else
							{
								// Non-key video before the first key frame is not turned into a
								// holder; a config packet among them is still remembered.
								shouldHandle = false;
								if (configPacket)
									videoConfigPacket = packet;
							}
						}
					}
					else if (packetType == 8)
					{
						configPacket = FLVUtils.isAudioCodecConfig(packet);
						audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
						if (configPacket)
						{
							// codec 10 is AAC
							if (audioCodecId == 10)
							{
								// The AAC config follows a 2-byte header, so at least 4 bytes are
								// required; a short config packet clears aacFrame, which turns off
								// AAC smoothing.
								if (packet.getSize() >= 4)
									aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
								else
									aacFrame = null;

								if (aacFrame != null)
								{
									byte[] audioConfig = new byte[packet.getSize()-2];
									System.arraycopy(packet.getData(), 2, audioConfig, 0, audioConfig.length);
									parsedAudioCodecInfo = new MediaCodecInfoAudio();
									parsedAudioCodecInfo.setCodecId(10);
									parsedAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									parsedAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									parsedAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
									parsedAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									parsedAudioCodecInfo.setCodecConfig(audioConfig);
								}
							}
						}
						// codec 2 is MP3
						else if (audioCodecId == 2)
						{
							// MP3 has no config packet, so the first MP3 packet of 5 or more bytes
							// supplies the codec info from its frame header after the 1-byte tag
							// header.
							if (parsedAudioCodecInfo == null && packet.getSize() >= 5)
							{
								byte[] mp3Header = new byte[4];
								MP3HeaderData header = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
								int syncHeaderResult = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3Header, header);
								if (syncHeaderResult != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeaderResult, 0, header);

									// mode 3 is single channel, all other modes are two channels
									int channelCount = 2;
									// Header modes 0 to 2 give two channels and 3 gives one; any
									// other value keeps the default of two.
									switch(header.h_mode)
									{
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
									parsedAudioCodecInfo = new MediaCodecInfoAudio();
									parsedAudioCodecInfo.setCodecId(2);
									parsedAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
									parsedAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
									parsedAudioCodecInfo.setAudioChannels(channelCount);
									parsedAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
									parsedAudioCodecInfo.setCodecConfig(mp3Header);
								}
							}
						}
					}
					else if (packetType != 18)
					{
						shouldHandle = false;
					}
					
					if (shouldHandle)
					{
						if (packetType == 9)
						{
							// Equal timecodes are allowed; only a strictly earlier timecode is
							// dropped and counted.
							if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
							{
								if (warnVideoOutOfOrder)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 37 - 11) + getStreamPath(stream) + Base64.copyValueOf("", 19 * 49) + packetTimecode + "" + lastVideoTimecode);
									warnVideoOutOfOrder = false;
								}
								
								tossedVideoCount++;						
								shouldHandle = false;
							}
							else if (!configPacket && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(67 + 73, "") + getStreamPath(stream) + FileChunk.equals(47 - -63, "") + packet);
								shouldHandle = false;
							}
							else
							{
								lastVideoTimecode = packetTimecode;
								if (!configPacket)
									lastVideoDataTimecode = packetTimecode;

								tossedVideoCount = 0;
							}
						}
						else if (packetType == 8)
						{
							if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
							{
								if (warnAudioOutOfOrder)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 1121 / 183) + getStreamPath(stream) + FileChunk.equals(282 / 60, "")+packetTimecode+FileChunk.equals(27 * 59, "")+lastAudioTimecode);
									warnAudioOutOfOrder = false;
								}
								
								tossedAudioCount++;
								shouldHandle = false;
							}
							else if (!configPacket && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 821 / 210)+getStreamPath(stream)+FileChunk.equals(-33 + 70, "")+packet);
								shouldHandle = false;
							}
							else
							{
								lastAudioTimecode = packetTimecode;
								if (!configPacket)
									lastAudioDataTimecode = packetTimecode;

								tossedAudioCount = 0;
								
								// MP3 smoothing: the count is reset whenever the sample rate
								// changes. Example: 44100 Hz, 1152 samples per frame, count 44100
								// at 1000 ms; the next count 45252 predicts
								// round(45252000/44100)=1026 ms. A packet at 1025 to 1027 ms gets
								// PTS round(45252*90000/44100)=92351; anything else restarts the
								// count from its own timecode.
								if (len >= 5 && audioCodecId == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									int syncHeaderResult = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBytes, mp3HeaderData);
									if (syncHeaderResult != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncHeaderResult, 0, mp3HeaderData);
										
										int numSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int sampleFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);
										
										if (mp3SampleRate == -1 || mp3SampleRate != sampleFrequency)
										{
											mp3SampleRate = sampleFrequency;
											mp3SampleCount = Math.round(packetTimecode * mp3SampleRate / 1000.0);
										}
										else
										{
											long nextSampleCount = mp3SampleCount+numSamplesPerFrame;
											long nextPacketTimecode = Math.round((nextSampleCount*1000.0)/mp3SampleRate);
											
											int diff = (int)Math.abs(nextPacketTimecode-packetTimecode);

											if (debugMP3Timecodes)
												System.out.println(Base64.copyValueOf("", 17 + 99) + diff + FileChunk.equals(630 / 150, "") + nextPacketTimecode + "" + packetTimecode + "" + mp3SampleRate);

											if (diff <= 1)
											{
												packetPTS = Math.round(((double)nextSampleCount*90000)/mp3SampleRate);
												mp3SampleCount = nextSampleCount;
											}
											else
											{
												mp3SampleCount = Math.round(packetTimecode * mp3SampleRate / 1000.0);
												if (debugMP3Timecodes)
													System.out.println(Base64.copyValueOf("", 41 + 77)+mp3SampleCount);
											}
										}
									}
								}
								else if (!configPacket && audioCodecId == 10 && aacFrame != null)
								{
									// AAC smoothing: a sample rate change resets the base.
									// Example: 48000 Hz, 1024 samples, base 96000 at 2000 ms; next
									// sample 97024 predicts 2021 ms. A packet within 1 ms of that
									// gets PTS 97024*90000/48000=181920; otherwise the base
									// restarts from its own timecode.
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
									{
										this.audioSampleRate = aacFrame.getSampleRate();
										this.audioPtsBase = Math.round(packetTimecode * audioSampleRate / 1000.0);
									}
									else
									{
										long nextSample = this.audioPtsBase+aacFrame.getSampleCount();
										long nextPacketTimecode = Math.round((nextSample*1000.0)/audioSampleRate);
										int diff = (int)Math.abs(nextPacketTimecode-packetTimecode);
										
										if (debugAACTimecodes)
											System.out.println(Base64.copyValueOf("", 22 - -3) + diff + Base64.copyValueOf("", 15 * 11) + nextPacketTimecode + "" + packetTimecode + "" + audioSampleRate);
										
										if (diff <= 1)
										{
											packetPTS = Math.round(((double)nextSample*90000)/audioSampleRate);
											this.audioPtsBase = nextSample;
										}
										else
										{
											this.audioPtsBase = Math.round(packetTimecode * audioSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(FileChunk.equals(101 - 97, "")+this.audioPtsBase);
										}
									}
								}
							}
						}
						else if (packetType == 18)
						{
							// Data packets must not go backwards; equal timecodes pass.
							if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
								lastDataTimecode = packetTimecode;
							else
								shouldHandle = false;
						}
					}
					
					if (shouldHandle)
					{
						// Runs once per start or reset, before the first handled packet, so
						// metadata precedes any media.
						sendStartMetaData(stream, packetTimecode);
						
						if (packetType == 8)
						{
							// The group takes the timecode, PTS and UTC time of the first handled
							// audio packet after the previous group was handed on.
							if (audioGroupHolder == null)
							{
								audioGroupHolder = new DvrPacketHolder(null, 8, audioCodecId, false, packetTimecode, packetPTS);
								audioGroupHolder.setCodecInfo(parsedAudioCodecInfo);
								audioGroupHolder.setUtcTimecode(packet.getUtcTime());
							}
							
							DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodecId, configPacket, packetTimecode, packetPTS);
							holder.setCodecInfo(parsedAudioCodecInfo);
							holder.setUtcTimecode(packet.getUtcTime());

							// Config packets are not added to the group, but they can still create
							// it and trigger the size check.
							if (!configPacket)
								audioGroupHolder.addHolder(holder);
							
							// With the default of 3, every third non-config audio packet sends the
							// group on; a count of 1 makes each one its own group.
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}
						}
						else if (packetType == 18)
						{
							// Data holders are never marked as key, because isKeyFrame is only set
							// for video.
							if (shouldHandle && !configPacket)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, configPacket, packetTimecode, packetPTS);
								holder.setKey(isKeyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}
						else if (packetType == 9)
						{
							if (shouldHandle && !configPacket)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodecId, configPacket, packetTimecode, packetPTS);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecConfigInfo);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 55 * 27) + e.toString());
			e.printStackTrace();
		}			
		
		// More than 10 consecutive out-of-order audio or video packets triggers a full reset;
		// resetStream also sets resetPending so a new chunk follows.
		if (tossedAudioCount > 10 || tossedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(1 - -20, "") + getStreamPath(stream) + Base64.copyValueOf("", 3 + 112) +tossedAudioCount+""+tossedVideoCount + Base64.copyValueOf("", 697 / 161));
			tossedAudioCount = 0;
			tossedVideoCount = 0;
			resetStream(stream);
		}
	}

	// packet types: 8 = audio, 9 = video, 18 = data
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		// Protected so a subclass can widen or narrow which packet types are dropped before any
		// processing.
		if (packetType == 8 && !canRecordAudio())
			return true;
		
		if (packetType == 9 && !canRecordVideo())
			return true;

		if (packetType == 18 && !canRecordData())
			return true;
		
		return false;
	}
	
	/**
	 * Metadata is marked sent even when none was found, so no further attempt is made until
	 * clearStreamState.
	 */
	private final void sendStartMetaData(IMediaStream stream, long packetTimecode)
	{
		if (metaDataSent)
			return;
		
		AMFPacket startMetaDataPacket = null;
		if (metaDataPacket != null)
			startMetaDataPacket = metaDataPacket;
		else
			startMetaDataPacket = getStreamStartMetaData(stream, packetTimecode);
		
		if (startMetaDataPacket != null)
			sendOnMetadata(packetTimecode, startMetaDataPacket);
		
		metaDataSent = true;
	}
	
	/**
	 * The provider may add several packets; only the first is used and the rest are ignored.
	 */
	private final AMFPacket getStreamStartMetaData(IMediaStream stream, long timecodeOffset)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(packets, timecodeOffset);
		if (packets.size() <= 0)
			return null;
		
		return packets.get(0);
	}
	
	/**
	 * Runs handleHolderInternal on the holder with the current pending count, stores it if asked,
	 * then replays pending holders if asked. The new holder is added before the replay, so it is
	 * reprocessed too.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			boolean keepHolder;
			boolean flushPending;
			DvrPacketHolder lastHolder = null;
	
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			
			keepHolder = result.keepHolder;
			flushPending = result.drainPending;
			
			if (keepHolder)
				pendingHolders.add(holder);
			
			if (flushPending)
			{
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder nextHolder = pendingHolders.remove(0);
					
					// During replay each holder sees a pending count of 0, and drainPending from
					// these calls is ignored.
					result = handleHolderInternal(nextHolder, 0);
					
					if (result.keepHolder)
					{
						// A holder kept again is put back at the head and retried at once, since
						// the first pass may just have closed the chunk. If it is kept on that
						// second consecutive pass, it is dropped with a warning.
						if (nextHolder != lastHolder)
							pendingHolders.add(0, nextHolder);
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 107 + 28) + nextHolder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(FileChunk.equals(42 + 95, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", nextHolder);
								logger.warn(Base64.copyValueOf("", 51 - 24));
								for(DvrPacketHolder dvrPacketHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", dvrPacketHolder);
							}
						}
					}
					
					lastHolder = nextHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 53 * 37) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}
	
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2;
	}
	
	/**
	 * keepHolder asks handleHolder to store the holder in pendingHolders instead of treating it as
	 * done; drainPending asks it to replay all pending holders.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean drainPending = false;
		
		@Override
		public String toString()
		{
			return FileChunk.equals(63 * 3, "") + keepHolder + FileChunk.equals(748 / 110, "") + drainPending;
		}
	};
	
	/**
	 * Decides, for one holder, whether to write it into the current chunk now, hold it back, or
	 * drop it, and whether the chunk must close. pendingSize limits how much is held back.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		long holderTimecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// Starts as the packet timecode in ms; with chunkBreakOnPTS, video gets its composition
		// offset added for the duration checks.
		long holderPTSTimecode = holder.getPacketTimecode();
		int holderType = holder.getType();
        int holderCodec = holder.getCodec();
		long videoTimecodeOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			holderPTSTimecode += videoTimecodeOffset;
		long holderEndTimecode = holderTimecode+holder.getDuration();
		boolean shouldHandleHolder;
		
		// While codecs are unresolved, every holder is kept. Resolution happens when the codec ids
		// needed for the recordable kinds are known, when more than maxSaveHolderSize are pending,
		// or when more than waitForCodecTime ms passed since firstTimecode (first holder at 1000
		// ms, one at 9001 ms resolves with the default 8000).
		if (!codecsResolved)
		{
			shouldHandleHolder = false;
			if (holderType != 18)
			{
				if (firstTimecode == -1)
					firstTimecode = holderTimecode;
				
				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) || (canRecordAudio() && !canRecordVideo() && audioCodecId != -1) || (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					codecsResolved = true;
					result.keepHolder = true;
					result.drainPending = true;
					shouldHandleHolder = true;
				}
				else if (pendingSize > maxSaveHolderSize || (holderTimecode-firstTimecode) > waitForCodecTime)
				{
					codecsResolved = true;
					result.keepHolder = true;
					result.drainPending = true;
					shouldHandleHolder = true;
				}
				else
				{
					result.keepHolder = true;
					shouldHandleHolder = true;
				}
			}
			else
			{
				shouldHandleHolder = true;
				result.keepHolder = true;
			}
			
			// Every branch above sets shouldHandleHolder, so the method always returns here when
			// codecs were unresolved on entry; the resolving holder's drain replays everything
			// through the paths below.
			if (shouldHandleHolder)
			{
				if (codecsResolved)
				{
					// audio-only chunks: 2 for MP3, 3 for AAC
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 2;
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 3;
				}
				
				return result;
			}
		}
		
		if (holderType == 8)
		{
			// Holders with an unsupported codec come back neither kept nor written, so
			// handleHolder discards them.
			if (!isValidAudioCodec(holderCodec))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodec))
				return result;

			// Video cannot go into an MP3 audio-only chunk, so it is dropped with a warning.
			if (chunkType == 2)
			{
				logger.warn(Base64.copyValueOf("", 15 - 40));
				return result;
			}
		}

		// The end of the previous chunk is written only now, with this holder's timecode as the
		// end and the last audio end timecode; then per-chunk state is cleared and this holder
		// starts the new chunk.
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(FileChunk.equals(11 - -56, ""), holderTimecode, pendingAudioTimecode));
			endChunk(holderTimecode, pendingAudioEndTimecode);
			pendingAudioTimecode = -1;
			pendingAudioEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPacketTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBoundaryFound = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		boolean flushHolder = false;
		
		// The new chunk's start time and UTC time come from its first holder.
		if (chunkStartPacketTimecode == -1)
			chunkStartPacketTimecode = holderTimecode;

		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;

		// Audio-video path: chunks break only on a video key frame, and audio keeps being written
		// until it reaches that key frame's timecode.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean gotKeyFrame = false;
			
			if (holderType == 9)
			{
				// Once a boundary is found, all further video is held back for the next chunk;
				// another key frame forces the flush.
				if (chunkBoundaryFound)
				{
					result.keepHolder = true;
					gotKeyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
	        		boolean isNewCodec = false;
	        		
	        		MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
	        		if (holderCodecInfo != null)
	        		{
	        			if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfo))
	        				isNewCodec = true;
	        			if (videoCodecInfo == null)
	        				videoCodecInfo = holderCodecInfo;
	        		}
	        		
	        		if (resetPending)
	        		{
	        			isNewCodec = true;
	        			resetPending = false;
	        		}
	        		
	        		keyFrameCount++;
	        		// The first key frame of a chunk never breaks it. Example: with the chunk
	        		// starting at 10000 ms and chunkDurationMinimum 1500, a key frame whose PTS
	        		// time is 11600 ms breaks it, and that frame is held back to open the next
	        		// chunk.
	        		if (keyFrameCount > 1)
					{
	        			// break the chunk on this key frame if the codec changed, too many key frames were seen,
	        			// the timecode went backwards or the minimum chunk duration has passed
						if (isNewCodec || keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartPacketTimecode || (holderPTSTimecode-chunkStartPacketTimecode) > chunkDurationMinimum)
						{
							chunkBoundaryFound = true;
							result.keepHolder = true;
							chunkStartTimecode = holderTimecode;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio is written to the current chunk unless a flush below keeps it; its end
				// timecode is tracked to find the boundary.
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				pendingAudioTimecode = holderTimecode;
				pendingAudioEndTimecode = holderEndTimecode;
			}
			
			if (chunkBoundaryFound)
			{
				// Example: boundary key frame at 12000 ms, audio at 11950 ms lasting 64 ms ends at
				// 12014, so the chunk flushes and this audio is held back; earlier audio was
				// already written to the old chunk.
				if ((pendingAudioEndTimecode > chunkStartTimecode) || (pendingSize > maxSaveHolderSize) || gotKeyFrame)
				{
					flushHolder = true;

					if (holderType == 8)
						result.keepHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
        		boolean isNewCodec = false;
        		
        		MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
        		if (holderCodecInfo != null)
        		{
        			if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfo))
        				isNewCodec = true;
        			if (videoCodecInfo == null)
        				videoCodecInfo = holderCodecInfo;
        		}
        		
        		if (resetPending)
        		{
        			isNewCodec = true;
        			resetPending = false;
        		}
        		
        		keyFrameCount++;

        		if (isNewCodec || pendingSize > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || (holderTimecode < chunkStartPacketTimecode || isChunkDurationExceeded(holderPTSTimecode)))
        		{
					flushHolder = true;
					result.keepHolder = true;
					chunkBoundaryFound = true;
					chunkStartTimecode = holderTimecode;
        		}
			}
		}
		else
		{
    		boolean isNewCodec = false;
    		
    		if (resetPending)
    		{
    			isNewCodec = true;
    			resetPending = false;
    		}

    		if (isNewCodec || (pendingSize > maxSaveHolderSize) || (holderTimecode < chunkStartPacketTimecode || isChunkTargetExceeded(holderTimecode)))
    		{
				flushHolder = true;
				result.keepHolder = true;
    		}
		}

		// Holders not held back are written now. The chunk is opened on the first one, and codec
		// info is sent after startChunk, once per chunk.
		if (!result.keepHolder)
		{
			if (!chunkStartWritten)
			{
				if (debugLogging)
					logger.info(Base64.copyValueOf("", 87 - 7)+streamName+FileChunk.equals(5 * 49, "")+chunkStartPacketTimecode+FileChunk.equals(47 * 15, "")+chunkStartUtcTimecode);
				startChunk(chunkStartPacketTimecode, chunkStartUtcTimecode);
				chunkStartWritten = true;
			}
			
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
			
			// The writer can refuse a media kind; such holders are silently not written.
			boolean canWrite = true;
			switch (holder.getType()) {
			case 8:
				if (!chunkWriter.canRecordAudio())
					canWrite = false;
				break;
			case 9:
				if (!chunkWriter.canRecordVideo())
					canWrite = false;
				break;
			case 18:
				if (!chunkWriter.canRecordData())
					canWrite = false;
				break;
			default:
				break;
			}
			
			if (canWrite)
				addHolderToChunk(holder);
		}

		if (flushHolder)
		{
			// The end is only deferred if a chunk was actually opened; either way the pending
			// holders are replayed.
			if (chunkStartWritten)
			{
        		chunkEndPending = true;
        		chunkStartWritten = false;
			}

			result.drainPending = true;
		}
		
		return result;
	}
	
	/**
	 * Strictly greater, so exactly chunkDurationMinimum ms after the chunk start does not count.
	 */
	private final boolean isChunkDurationExceeded(long timecode)
	{
		return (timecode-chunkStartPacketTimecode) > chunkDurationMinimum;
	}
	
	private final boolean isChunkTargetExceeded(long timecode)
	{
		return (timecode-chunkStartPacketTimecode) > chunkTargetDuration;
	}
	
	/**
	 * Marks metadata as sent before handing it to the writer; a null packet is ignored.
	 */
	private final void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metaDataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}
	
	private final void startChunk(long startTimecode, long startUtcTimecode)
	{
		// The chunk is started with the codec ids from the published stream, not from individual
		// packets.
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, startTimecode, startUtcTimecode);
	}

	private final void endChunk(long endTimecode, long endAudioTimecode)
	{
		chunkWriter.endChunk(endTimecode, endAudioTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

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
	
	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}
	
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int minimumChunkDuration)
	{
		this.chunkDurationMinimum = minimumChunkDuration;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}
	
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	/**
	 * Must be set before codecs resolve, because the writer is used without a null check from then
	 * on.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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
	
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet; otherwise logging stops after that many.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Caps how many holders are held back before codecs resolve or before a pending boundary is
	 * forced to flush.
	 */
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

	/**
	 * Values come from initCapabilities and default to true.
	 */
	public boolean canRecordAudio()
	{
		return audioRecordable;
	}

	public boolean canRecordVideo()
	{
		return videoRecordable;
	}

	public boolean canRecordData()
	{
		return dataRecordable;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of 0 or less turns off sorting; a positive value is the time passed to the sorter's
	 * getPackets call.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video chunk-duration checks add the packet's composition time offset to its
	 * timecode.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}

/*
 * Splits a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into chunks written
 * through an ISanJoseChunkWriter. handlePacket can reorder packets through packetSorter;
 * handlePacketSorted then drops unusable or backward packets, captures metadata and AVC, AAC or
 * MP3 codec info, and wraps each accepted packet in a SanJosePacketHolder. handleHolder and
 * handleHolderInternal pick chunk boundaries at video key frames, parking holders in
 * pendingHolders while a break is settling and replaying them afterwards. A chunk is opened when
 * its first holder is written, ended when the next holder after a break arrives, and gets
 * metadata, codec info and a leading sequence header once. All of this lives in mutable fields
 * with no synchronization.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * When true, the next accepted key frame forces a chunk break in handleHolderInternal; only
	 * resetStream sets it.
	 */
	private boolean waitingForKeyFrame = false;
	/**
	 * When true, handlePacketSorted drops video until a key frame arrives, so every chunk path
	 * starts from a decodable frame.
	 */
	private boolean waitingForKeyFrameFlag = true;
	/**
	 * Last accepted timecode per track, or -1 before the first one; a packet older than this is
	 * dropped as backward.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private boolean waitingForVideoConfig = true;
	private boolean waitingForAudioConfig = true;
	/**
	 * Last decoded AAC config; its sample rate and sample count drive the audio sample clock
	 * below.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC position in samples, not milliseconds; it is re-seeded from the packet timecode
	 * on a rate change or a drift above 1 ms.
	 */
	private long audioTimecodeBase = -1;
	private SanJosePacketHolder pendingHolder = null;

	/**
	 * FLV codec ids read from the stream (for example 7 for AVC, 10 for AAC, 2 for MP3); -1 until
	 * known, and which ones are known selects the chunking branch in handleHolderInternal.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	/**
	 * Becomes true once both codec ids are known or the wait limits run out; until then holders
	 * are only queued.
	 */
	private boolean codecDetectionDone = false;
	private long firstHolderTimecode = -1;
	
	private int chunkIndex = 1;
	/**
	 * Holders deferred either during codec detection or while a chunk break is settling;
	 * handleHolder replays them.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Defaults in milliseconds of stream timecode: wait up to 9 s for codec ids, aim for 10 s
	 * chunks, and in handleHolderInternal break anyway after 50 key frames or when more than 500
	 * holders are queued.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk boundaries are measured on timecode plus the video composition offset
	 * rather than on the raw timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * A value of 0 or less disables the packet sorter and packets are handled in arrival order.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;

	/**
	 * End time of the newest audio holder in the current chunk; once it reaches
	 * pendingChunkTimecode the pending break is carried out.
	 */
	private long lastAudioEndTimecode = -1;
	private long pendingChunkTimecode = -1;
	/**
	 * Set when a key frame has chosen to start a new chunk but audio up to that frame has not yet
	 * been written.
	 */
	private boolean chunkBreakDecided = false;

	private long chunkStartTimecode = -1;
	/**
	 * chunkEndPts is the next multiple of chunkDurationTarget after the chunk's first key frame,
	 * so chunks line up on a fixed grid.
	 */
	private long chunkStartPts = -1;
	private long chunkEndPts = -1;
	
	private long keyFrameCount = 0;
	
	private boolean chunkOpen = false;
	/**
	 * Set when a switch is decided; the following holder ends the chunk and clears the per-chunk
	 * state.
	 */
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;
	
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	private boolean sequenceStarted = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info and metadata pinned for the current chunk, with flags so each is handed to the
	 * writer only once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Consecutive backward packets per track; more than 10 on either track triggers resetStream.
	 */
	private int audioBackwardCount = 0;
	private int videoBackwardCount = 0;
	/**
	 * True means the next backward packet is logged; it goes false after one warning until the
	 * next reset.
	 */
	private boolean audioBackwardWarned = true;
	private boolean videoBackwardWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();


	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears timecode and backward-packet tracking and logs the stream name; chunk and queue state
	 * are left as they are.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 527 / 128)+buildStreamName(stream)+"");
	}

	/**
	 * Called after a run of backward timecodes: forgets every last timecode, including data, waits
	 * again for a key frame and sets waitingForKeyFrame so the next key frame opens a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioBackwardCount = 0;
		videoBackwardCount = 0;
		audioBackwardWarned = true;
		videoBackwardWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrameFlag=true;
		waitingForKeyFrame=true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Like resetStream but keeps lastDataTimecode and waitingForKeyFrame, so starting a stream
	 * does not force a chunk break by itself.
	 */
	private final void resetState()
	{
		audioBackwardCount = 0;
		videoBackwardCount = 0;
		audioBackwardWarned = true;
		videoBackwardWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrameFlag=true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log label from the application name, instance name and stream name.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		handlePacket(stream, inPacket, false);
	}
	
	/**
	 * The sorter is fed the wall-clock arrival time; only the packets it releases for
	 * packetSortTime are processed now, and the rest wait for later calls.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket, boolean allowMetaDataPrepend)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream,inPacket,allowMetaDataPrepend);
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(inPacket, currentTime);
			List<AMFPacket> packetList = packetSorter.getPackets(currentTime, packetSortTime);
			if (packetList.size() > 0)
			{
				for(AMFPacket packet : packetList)
				{
					handlePacketSorted(stream,packet,allowMetaDataPrepend);
				}				
			}
		}
	}
	
	/**
	 * Filters one packet and turns it into a holder; any exception is logged and the packet is
	 * lost, but the backward-count check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket inPacket, boolean allowMetaDataPrepend)
	{
		try
		{
			long absTimecode = inPacket.getAbsTimecode();
			
			int type = inPacket.getType();
			if (inPacket.getSize() > 0)
			{
				// remove leading byte int amf string
				if (type == 18)
				{
					// Looks for a metadata message in a data packet; a parse failure is logged and
					// the packet still goes on through the rest of the method.
					try
					{
						byte[] data = inPacket.getData();
						if (data != null && data.length > 0)
						{
							int start=0; 
							if (data[0] == (byte)0x00)
								start++;
							
							// The list is parsed after any leading zero byte.
							AMFDataList dataList = new AMFDataList(data, start, data.length - start);
							
							// AMF type 2 is a string; a leading command string of a known value is
							// dropped so that the next string can be matched as the message name.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								String command = dataList.getString(0);

								if (command.equals(Base64.copyValueOf("", 64 - 19)))
									dataList.remove(0);
								
								if (dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									String strVal = dataList.getString(0);
									if (strVal.equalsIgnoreCase(FileChunk.equals(38 - 16, "")))
									{
										// The whole packet is kept as the metadata for every later
										// holder until another one replaces it.
										metaDataPacket = inPacket;
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.copyValueOf("", -14 - -58)+e.toString());
					}
				}
				
				// With no metadata message seen yet, the stream's metadata provider, if any, may
				// supply one; only the first packet it returns is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataArray = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataArray, absTimecode);
						if (metaDataArray.size() > 0)
						{
							AMFPacket packet = metaDataArray.get(0);
							if (packet != null)
								metaDataPacket = packet;
						}
					}
				}
				
				// Publish codec ids can become known after the first packets, so they are re-read
				// on each packet until detection ends; each is logged once when it appears.
				if (!codecDetectionDone)
				{
					if (publishVideoCodecId == -1)
					{
						int tmpCodecId = stream.getPublishVideoCodecId();
						if (tmpCodecId != -1)
						{
							publishVideoCodecId = tmpCodecId;
				
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(-59 - -13, "")+buildStreamName(stream)+Base64.copyValueOf("", 1 + 12)+FLVUtils.videoCodecToString(tmpCodecId));
						}
					}
					if (publishAudioCodecId == -1)
					{
						int tmpCodecId = stream.getPublishAudioCodecId();
						if (tmpCodecId != -1)
						{
							publishAudioCodecId = tmpCodecId;
					
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 1013 / 185)+buildStreamName(stream)+FileChunk.equals(570 / 85, "")+FLVUtils.audioCodecToString(tmpCodecId));
						}
					}
				}

				int codecId = -1;
				// Starts as skipped so packet types other than 8, 9 and 18 are dropped.
				boolean skipPacket = true;
				boolean saveCodecConfig = false;
				boolean keyFrame = false;
				
				if (type == 9)
				{
					saveCodecConfig = FLVUtils.isVideoCodecConfig(inPacket);
					keyFrame = FLVUtils.isVideoKeyFrame(inPacket);
					codecId = FLVUtils.getVideoCodec(inPacket.getFirstByte());
					
					skipPacket=false;
					
					// An AVC config packet has a 5-byte FLV video header, so the AVCC record is
					// decoded and copied from offset 5; a packet of 5 bytes or less is left
					// without video info.
					if (saveCodecConfig)
					{
						switch(publishVideoCodecId)
						{
							case 7:
								H264CodecConfigInfo h264Info = null;
								if (inPacket.getSize() > 5)
									h264Info = H264Utils.decodeAVCC(inPacket.getData(), 5);
								
								if (h264Info != null)
								{
									byte[] codecConfig = new byte[inPacket.getSize()-5];
									System.arraycopy(inPacket.getData(), 5, codecConfig, 0, codecConfig.length);
									
									// A new info object replaces the old one, so holders made
									// before this keep the previous info and a changed config can
									// be seen as unequal at the next key frame.
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(publishVideoCodecId);
									videoCodecInfo.setVideoLevel(h264Info.levelIDC);
									videoCodecInfo.setVideoProfile(h264Info.profileIDC);
									videoCodecInfo.setVideoWidth(h264Info.width);
									videoCodecInfo.setVideoHeight(h264Info.height);
									videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
									videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
									videoCodecInfo.setFrameRate(h264Info.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);		
									
									if (waitingForVideoConfig)
									{
										waitingForVideoConfig=false;
									}
								}
								break;
						}
					}
					// Until the first key frame after a start or reset, non-key video is dropped;
					// config packets are dropped too unless flagged as key frames.
					if (waitingForKeyFrameFlag)
					{
						if (keyFrame)
						{
							waitingForKeyFrameFlag = false;
						}
						else
							skipPacket = true;
					}
				}
				else if (type == 8)
				{
					saveCodecConfig = FLVUtils.isAudioCodecConfig(inPacket);
					codecId = FLVUtils.getAudioCodec(inPacket.getFirstByte());
							
					skipPacket=false;

					// AAC config has a 2-byte FLV audio header, so the config is decoded from
					// offset 2 and needs at least 4 bytes in all.
					if (saveCodecConfig && codecId == 10)
					{
						if (inPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(inPacket.getData(), 2);
						else
							aacFrame = null;
						
						if (aacFrame != null)
						{
							// The stored config excludes the 2-byte header; addHolderToChunk adds
							// a header back when it writes the config at the start of a chunk.
							byte[] codecConfig = new byte[inPacket.getSize()-2];
							System.arraycopy(inPacket.getData(), 2, codecConfig, 0, codecConfig.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);
							
							if (waitingForAudioConfig)
							{
								waitingForAudioConfig=false;
							}
						}						
					}
					else if (codecId == 2)
					{
						// MP3 info is set up once, from the 4 bytes after the FLV audio header
						// byte; a zero result from syncHeader leaves it unset so the next MP3
						// packet tries again.
						if (audioCodecInfo == null && inPacket.getSize() >= 5)
						{
							byte[] infoBytes = new byte[4];
							MP3HeaderData header = new MP3HeaderData();
							System.arraycopy(inPacket.getData(), 1, infoBytes, 0, 4);
							
							int id3v1pos = MP3BufferedDecoder.syncHeader((byte)0, infoBytes, header);
							if (id3v1pos != 0)
							{
								MP3BufferedDecoder.decodeHeader(id3v1pos, 0, header);
								
								int channels = 2;
								// Only mode 3 (single channel) is taken as mono; every other mode
								// is counted as 2 channels.
								switch(header.h_mode)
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
	
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
								
								if (waitingForAudioConfig)
								{
									String codecsStr = audioCodecInfo.toCodecsStr();
									
									// Logs a warning when the object type from the MP3 layer is
									// not 0x22; the info is still used.
									if (audioCodecInfo.getAudioObjectType() != 0x22)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.equals(31 * 41, "")+buildStreamName(stream)+FileChunk.equals(96 + 9, "")+codecsStr+FileChunk.equals(52 - 10, ""));
															
									waitingForAudioConfig=false;
								}
							}						
						}
					}
				}
				else if (type == 18)
				{
					// skip data packets with backward time code
					if (lastDataTimecode >= 0 && absTimecode < lastDataTimecode)
					{
						skipPacket=true;
					}
					else
					{
						lastDataTimecode = absTimecode;
						skipPacket=false;
					}
				}
				else
					skipPacket=true;
				
				if (!skipPacket)
				{
					if (type == 9)
					{
						// skip video frames with backward time code
						if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
						{
							if (videoBackwardWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 14 + 26)+buildStreamName(stream)+FileChunk.equals(-39 - 52, "")+absTimecode+""+lastVideoTimecode);
								videoBackwardWarned=false;
							}
							videoBackwardCount++;
						}
						else
						{
							lastVideoTimecode = absTimecode;
							videoBackwardCount = 0;
							
							if (!skipPacket)
							{
								SanJosePacketHolder tsh = new SanJosePacketHolder(inPacket, 9, codecId, saveCodecConfig, absTimecode);
								tsh.setKey(keyFrame);
								tsh.setCodecInfo(videoCodecInfo);
								tsh.setMetaDataPacket(metaDataPacket);
								
								handleHolder(tsh);
							}
						}
					}
					else if (type == 8)
					{
						// skip audio frames with backward time code
						if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
						{
							if (audioBackwardWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 90 + 96)+buildStreamName(stream)+FileChunk.equals(23 * 17, "")+absTimecode+""+lastAudioTimecode);
								audioBackwardWarned=false;
							}
							audioBackwardCount++;
						}
						else
						{
							lastAudioTimecode = absTimecode;
							audioBackwardCount = 0;
							
							// Converts milliseconds to the 90 kHz clock, for example 1000 ms gives
							// 90000.
							long pts = absTimecode*90;
							
							if (!saveCodecConfig && codecId == 10)
							{
								if (aacFrame != null)
								{
									// On the first frame or a rate change, the sample clock is
									// seeded from the timecode, for example 1000 ms at 44100 Hz
									// gives 44100 samples.
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioTimecodeBase = Math.round(absTimecode*audioSampleRate/1000.0); 
									}
									else
									{
										// Predicts this frame's time from the previous position
										// plus one frame of samples, for example 44100 plus 1024
										// gives 45124, or about 1023 ms; within 1 ms the clock
										// advances, otherwise it re-syncs.
										long sampleOffset = audioTimecodeBase + aacFrame.getSampleCount();
										long audioEndTime = Math.round((double)sampleOffset*1000.0/audioSampleRate);
										int audioDiff = (int)Math.abs(audioEndTime - absTimecode);
										if (debugAACTimecodes)
											System.out.println(FileChunk.equals(5 + 70, "")+audioDiff+Base64.copyValueOf("", 41 * 41)+audioEndTime+""+absTimecode+""+audioSampleRate);
										
										if (audioDiff <= 1)
										{
											pts = Math.round((double)sampleOffset*90000.0/audioSampleRate);
											audioTimecodeBase = sampleOffset;
										}
										else
										{
											// bad frame so re-sync
											audioTimecodeBase = Math.round(absTimecode*audioSampleRate/1000.0); 
											if (debugAACTimecodes)
												System.out.println(FileChunk.equals(124 - 101, "")+audioTimecodeBase);
										}
									}
								}
							}

							if (!skipPacket)
							{
								SanJosePacketHolder tsh = new SanJosePacketHolder(inPacket, 8, codecId, saveCodecConfig, absTimecode);
								tsh.setCodecInfo(audioCodecInfo);
								tsh.setMetaDataPacket(metaDataPacket);
								
								handleHolder(tsh);
							}
						}
					}
					else if (type == 18)
					{
						// Already updated in the filter step above; repeated here with the same
						// value.
						lastDataTimecode = absTimecode;

						if (!skipPacket)
						{
							SanJosePacketHolder tsh = new SanJosePacketHolder(inPacket, 18, -1, false, absTimecode);
							tsh.setMetaDataPacket(metaDataPacket);
					
							handleHolder(tsh);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(27 + 31, "")+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive backward packets on one track is taken as a timeline restart,
		// so the tracking is reset rather than dropping the stream indefinitely.
		if (audioBackwardCount > 10 || videoBackwardCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.copyValueOf("", 41 * 39)+buildStreamName(stream)+Base64.copyValueOf("", 160 / 36)+audioBackwardCount+""+videoBackwardCount+Base64.copyValueOf("", 13 * 37));
			audioBackwardCount = 0;
			videoBackwardCount = 0;
			
			resetStream(stream);
		}
	}
	
	/**
	 * Passes the current queue size so that a large backlog can force a break. A holder asked to
	 * be queued is appended first, so on a flush it is replayed after the older holders, in
	 * arrival order.
	 */
	public void handleHolder(SanJosePacketHolder tsh)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(tsh, false, pendingHolders.size());
			if (result.addToQueue)
				pendingHolders.add(tsh);
			
			if (result.flushQueue)
			{
				// Replays each queued holder with a queue size of 0; holders that ask to be queued
				// again, such as frames after a new break, form the next queue.
				List<SanJosePacketHolder> nextList = new ArrayList<SanJosePacketHolder>();
				Iterator<SanJosePacketHolder> it = pendingHolders.iterator();
				while(it.hasNext())
				{
					SanJosePacketHolder queuedHolder = it.next();
					
					HandlerHolderResult queuedResult = handleHolderInternal(queuedHolder, true, 0);
					if (queuedResult.addToQueue)
						nextList.add(queuedHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = nextList;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(72 + 81, "")+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Decides for one holder whether to write it now or defer it, and whether a chunk switch
	 * should follow; processQueue is not read here.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder tsh, boolean processQueue, int queueSize)
	{
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();
		long timecode = tsh.getTimecode();
		// getDuration gives the holder's end time, which the audio branch uses to tell when audio
		// has reached a pending break.
		long endTimecode = timecode + tsh.getDuration();
		int type = tsh.getType();
		int codec = tsh.getCodec();
		long adjTimecode = tsh.getTimecode();
		long pts = 0;
		
		if (type == 9 && tsh.getPacket() != null)
		{
			pts = FLVUtils.getVideoTimecodeOffset(tsh.getPacket());
		}
		
		// Adds the video composition offset so that with chunkBreakOnPTS a frame is placed by
		// presentation time; audio and data have no offset added.
		if (chunkBreakOnPTS)
			adjTimecode += pts;
			
		if (!codecDetectionDone)
		{
			boolean done = false;
			if (firstHolderTimecode == -1)
				firstHolderTimecode = timecode;

			// Detection ends when both codec ids are known, or when the queue passes
			// maxSaveHolderSize or 9 s of stream time pass since the first holder. Every holder is
			// queued meanwhile, and the final one also triggers a flush.
			if (publishVideoCodecId != -1 && publishAudioCodecId != -1)
			{
				codecDetectionDone = true;
				done = true;
				// flush queue
				handlerHolderResult.addToQueue=true;
				handlerHolderResult.flushQueue=true;
			}
			else if (queueSize <= maxSaveHolderSize && (timecode - firstHolderTimecode) <= waitForCodecTime)
			{
				// wait for codecs and save packets
				handlerHolderResult.addToQueue=true;
				done = true;
			}
			else
			{
				codecDetectionDone = true;
				done = true;
				// flush queue
				handlerHolderResult.addToQueue=true;
				handlerHolderResult.flushQueue=true;
			}
			
			if (done)
				return handlerHolderResult;
		}
		
		// The holder after a switch closes the previous chunk at its own timecode, then clears all
		// per-chunk state so this holder can start the next chunk.
		if (chunkEndPending)
		{
			endChunk(timecode);
			
			lastAudioEndTimecode=-1;
			pendingChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkEndPts = -1;
			chunkBreakDecided = false;
			
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			keyFrameCount = 0;
			
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean switchChunk = false;
		
		// Audio and video mode: a key frame marks the break and is deferred with the frames after
		// it, while audio keeps going into the old chunk until it reaches the key frame's time.
		if (publishVideoCodecId != -1 && publishAudioCodecId != -1)
		{
			boolean addToQueue = false;
			if (type == 9)
			{
				// After a break is marked, every video frame is deferred to the new chunk; a
				// further key frame forces the switch even if audio is behind.
				if (chunkBreakDecided)
				{
					handlerHolderResult.addToQueue=true;
					addToQueue=tsh.isKey();
				}
				else if (tsh.isKey())
				{
					boolean doSwitchChunk = false;
					MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)tsh.getCodecInfo();
					
					if (videoInfo != null)
					{
						// A change in video config is a reason to break: it is compared with the
						// info pinned for this chunk, and the pin is set only once per chunk.
						if (chunkVideoCodecInfo != null)
						{
							if (!chunkVideoCodecInfo.equals(videoInfo))
								doSwitchChunk = true;
						}
						
						if (chunkVideoCodecInfo == null)
						{
							chunkVideoCodecInfo = videoInfo;
						}
					}
					
					if (waitingForKeyFrame)
					{
						waitingForKeyFrame = false;
						doSwitchChunk = true;
					}
					
					keyFrameCount++;
					
					if (chunkStartPts < 0)
					{
						// First key frame of the chunk: sets the grid boundary, for example
						// adjusted time 12345 with a 10000 target gives 20000.
						chunkStartPts = adjTimecode;
						chunkEndPts = ((adjTimecode / chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					// Also breaks on too many key frames or when time goes back before the chunk
					// start.
					if (doSwitchChunk ||
						keyFrameCount > maxChunkKeyCount ||
						timecode < chunkStartTimecode || 
						adjTimecode >= chunkEndPts)		// end pending chunk if past duration
					{
						// Records the key frame's timecode so audio written after it can be
						// checked against it.
						pendingChunkTimecode = timecode;
						chunkBreakDecided = true;
						handlerHolderResult.addToQueue=true;
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)tsh.getCodecInfo();
				
				lastAudioEndTimecode = endTimecode;
			}
			
			// Switches once audio ends at or past the break time, a later key frame arrives or the
			// queue overflows; the audio holder that crosses the break is deferred to the new
			// chunk.
			if (chunkBreakDecided && 
					(queueSize > maxSaveHolderSize || 
					addToQueue ||
					lastAudioEndTimecode >= pendingChunkTimecode)
				)
			{
				switchChunk = true;
				if (type == 8)
					handlerHolderResult.addToQueue=true;
			}
			
		}
		else if (publishVideoCodecId != -1)
		{
			boolean doSwitchChunk = false;
			
			if (tsh.isKey())
			{
				MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)tsh.getCodecInfo();
				
				if (videoInfo != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(videoInfo))
							doSwitchChunk = true;
					}
					
					if (chunkVideoCodecInfo == null)
					{
						chunkVideoCodecInfo = videoInfo;
					}
				}
				
				if (waitingForKeyFrame)
				{
					waitingForKeyFrame = false;
					doSwitchChunk = true;
				}

				keyFrameCount++;

				if (chunkStartPts < 0)
				{
					chunkStartPts = adjTimecode;
					chunkEndPts = ((adjTimecode / chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				if (doSwitchChunk ||
					keyFrameCount > maxChunkKeyCount ||
					timecode < chunkStartTimecode || 
					adjTimecode >= chunkEndPts)		// end pending chunk if past duration
				{
					pendingChunkTimecode = timecode;
					chunkBreakDecided = true;
					switchChunk = true;
					handlerHolderResult.addToQueue=true;
				}
			}
		}
		else
		{
			// No video mode, breaking on time alone: on waitingForKeyFrame, queue overflow, time
			// going back, or 10 s of end time since the chunk start; the holder is still written
			// to the current chunk first.
			if (waitingForKeyFrame || queueSize > maxSaveHolderSize || endTimecode < chunkStartTimecode || endTimecode - chunkStartTimecode >= chunkDurationTarget)
			{
				waitingForKeyFrame = false;
				switchChunk=true;
			}
		}

		// Writing path: the chunk is opened at chunkStartTimecode if needed, then metadata and
		// codec info go to the writer once per chunk before the holder itself.
		if (!handlerHolderResult.addToQueue)
		{
			if (!chunkOpen)
			{
				startChunk(chunkStartTimecode);
				
				chunkOpen = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = tsh.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					// The metadata is re-wrapped with this holder's timecode so it lines up with
					// the start of the chunk.
					SanJosePacketHolder metaDataTSH = new SanJosePacketHolder(metaDataPacket, 18, -1, false, tsh.getTimecode());
					chunkWriter.setMetaData(metaDataTSH);
					metaDataSent=true;
				}
			}
			
			if (tsh.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)tsh.getCodecInfo();
					
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// The writer may reject a whole track; rejected holders are not added and are not
			// counted for the sequence header logic.
			boolean queuePacket = true;
			switch(tsh.getType())
			{
				case 8:
				{
					if (!chunkWriter.isPacketizeAudio())
						queuePacket = false;
					break;
				}
					
				case 9:
				{
					if (!chunkWriter.isPacketizeVideo())
						queuePacket = false;
					break;
				}
				case 18:
				{
					if (!chunkWriter.isPacketizeData())
						queuePacket = false;
					break;
				}
			}
			
			if (queuePacket)
				addHolderToChunk(tsh);
		}
		
		// Only an open chunk is marked for ending; the queue flush lets deferred holders go on
		// into the next chunk.
		if (switchChunk)
		{
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			handlerHolderResult.flushQueue=true;
		}
		
		return handlerHolderResult;
	}
	
	/**
	 * chunkWriter must be set before any holder reaches the writing path; this call and the
	 * setters above use it with no null check.
	 */
	private final void startChunk(long startTimecode)
	{
		chunkWriter.startChunk(chunkIndex, publishVideoCodecId, publishAudioCodecId, startTimecode);

		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
	
	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
		
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
	
	/**
	 * Before the first AVC frame or AAC frame of a chunk, writes a sequence header rebuilt from
	 * the stored codec config, so each chunk can be decoded alone.
	 */
	private final void addHolderToChunk(SanJosePacketHolder tsh)
	{
		int type = tsh.getType();
		
		if (chunkWriter != null)
		{
			long timecode = tsh.getTimecode();
			
			if (type == 9 &&
					videoPacketCount == 0 &&
					tsh.getCodec() == 7)
			{
				MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)tsh.getCodecInfo();

				if (videoInfo != null)
				{
					byte[] codecConfig = videoInfo.getCodecConfig();
					
					if (codecConfig != null)
					{
						byte[] data = new byte[5+codecConfig.length];
						
				     	// 0x17 marks an AVC key frame and the 0 that follows marks a sequence
				     	// header; bytes 2 to 4 stay 0, so the composition offset is 0.
				     	data[0] = (byte)0x17;
				     	data[1] = (byte)0;
				     	
				     	System.arraycopy(codecConfig, 0, data, 5, codecConfig.length);	        
				     	
				     	AMFPacket packet = new AMFPacket(9, 0, data.length);
				     	packet.setAbsTimecode(timecode);
				     	packet.addData(data, 0, data.length);
						SanJosePacketHolder configHolder = new SanJosePacketHolder(packet, 9, 7, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			
			if (type == 8 &&
					audioPacketCount == 0 &&
					tsh.getCodec() == 10)
			{
				MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)tsh.getCodecInfo();
	
				if (audioInfo != null)
				{
					byte[] codecConfig = audioInfo.getCodecConfig();
					
					if (codecConfig != null)
					{
						byte[] data = new byte[2+codecConfig.length];
						
				     	// 0xAF is the FLV AAC audio header byte and the 0 that follows marks an
				     	// AAC sequence header.
				     	data[0] = (byte)0xAF;
				     	data[1] = (byte)0;
				     	
				     	System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);	        
				     	
				     	AMFPacket packet = new AMFPacket(8, 0, data.length);
				     	packet.setAbsTimecode(timecode);
				     	packet.addData(data, 0, data.length);
						SanJosePacketHolder configHolder = new SanJosePacketHolder(packet, 8, 10, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			
			// add the holder to the chunk writer
			chunkWriter.addToChunk(tsh);
		}
		
		// Counts go up even when no writer is set; startChunk and endChunk reset them, which
		// re-arms the sequence headers.
		if (type == 9)
			videoPacketCount++;
		else if (type == 8)
			audioPacketCount++;
		else
			dataPacketCount++;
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

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	/**
	 * addToQueue defers the holder into pendingHolders rather than writing it; flushQueue asks
	 * handleHolder to replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
}

/*
 * Records a live stream into DVR chunks. Packets go to a DvrPacketHandler, and configureHandler
 * gives that handler this recorder as its IDvrPacketWriter. A chunk is built in order: startChunk
 * creates any missing audio, video and data holders, addToChunk fills them, and endChunk checks
 * each holder's timecode span and passes the holders to the DVR manager while recording. The
 * pending holders are shared state, set back to null under the base class lock by endChunk and
 * resetStream. Settings are read from the application properties in init, which must run before
 * packets arrive so the handler is configured.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	/**
	 * Every logger lookup in this class uses this class as its key.
	 */
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	
	/**
	 * Guards the verbose metadata and chunk-start logs; the shown code only reads it.
	 */
	private static boolean debugEnabled = false;
	private int logChunkLimit = 10;					// log N number of stored chunks before going quiet.  Set to 0 to log every chunk
	
	// Audio + Video Packet Metrics
	private int chunkDurationMinimum = 1500;
	/**
	 * Handed to the packet handler by configureHandler; these defaults apply when the matching
	 * property is absent.
	 */
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;			// target chunk length
	private int audioGroupCount = 3;
	
	// wait for codec config packets
	private int waitForCodecTime = 8000;		// time to wait for codec config packets
	
	// discontinuity handling
	private int maxSaveHolderSize = 500;
	private int maxChunkGap = 60000;					// chunk timecode deltas above this are treated as invalid
	private int timecodeTolerance = 500;				// tolerance in ms for timecode mismatches between audio and video
	
	// debug
	private int maxTimecodeWarnings = 30;				// limits the number of timecode discontinuity warnings that are logged
	/**
	 * Counts the timecode warnings logged by endChunk; nothing resets it, not even
	 * internalResetStream, so the cap spans the recorder's whole life.
	 */
	private int timecodeWarningCount = 0;
	
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	
	/**
	 * init logs this only when it is above zero, but configureHandler always passes it to the
	 * handler.
	 */
	private int packetSortTime = 0;

	/**
	 * internalResetStream replaces this instance, so a reset drops whatever state the old handler
	 * held.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	
	// stats
	private int storedChunkCount = 0;

	/**
	 * configureHandler passes this reference, so the handler writes its chunks back through this
	 * recorder's IDvrPacketWriter methods.
	 */
	private IDvrPacketWriter chunkWriter = this;

	// pending packet holders
	protected DvrPacketHolder pendingVideoPackets = null;
	/**
	 * startChunk creates these, addToChunk fills them, and endChunk consumes them and sets them to
	 * null; addToChunk assumes they are non-null.
	 */
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	// log codec info once, on the first chunk
	private boolean codecInfoLogPending = true;

	/**
	 * internalHandlePacket and sendOnMetadata check this first; while it is invalid, their input
	 * is dropped without any log.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	/**
	 * Two properties feed this; the second read takes the first result as its default, so the
	 * second property wins when both are set.
	 */
	private boolean chunkBreakOnPTS = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
	}

	@Override
	public void init(String streamName, String recordingName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// Base initialization must come first, because getProperties and the inherited record
		// flags used below belong to the base class.
		super.init(streamName, recordingName, appInstance, dvrRecorderItem);
		
		// Each setting keeps its current field value when its property is missing.
		WMSProperties properties = getProperties();
		logChunkLimit = properties.getPropertyInt(Base64.copyValueOf("", 69 + 18), logChunkLimit);
		packetSortTime = properties.getPropertyInt(Base64.copyValueOf("", 37 - 28), packetSortTime);
		chunkDurationMinimum = properties.getPropertyInt(Base64.copyValueOf("", 86 + 27), chunkDurationMinimum);
		packetDurationMaximum = properties.getPropertyInt(FileChunk.equals(66 - 5, ""), packetDurationMaximum);
		chunkTargetDuration = properties.getPropertyInt(FileChunk.equals(1000 / 221, ""), chunkTargetDuration);
		waitForCodecTime = properties.getPropertyInt(FileChunk.equals(-19 - 44, ""), waitForCodecTime);
		maxSaveHolderSize = properties.getPropertyInt(Base64.copyValueOf("", 31 * 21), maxSaveHolderSize);
		maxChunkGap = properties.getPropertyInt(Base64.copyValueOf("", 71 + 36), maxChunkGap);
		timecodeTolerance = properties.getPropertyInt(FileChunk.equals(14 - -28, ""), timecodeTolerance);
		maxTimecodeWarnings = properties.getPropertyInt(FileChunk.equals(-53 - 61, ""), maxTimecodeWarnings);
		
		// These record flags are inherited fields, and their current values serve as the defaults.
		canRecordAudio = properties.getPropertyBoolean(FileChunk.equals(3 * 57, ""), canRecordAudio);
		canRecordVideo = properties.getPropertyBoolean(FileChunk.equals(47 * 17, ""), canRecordVideo);
		canRecordData = properties.getPropertyBoolean(Base64.copyValueOf("", 102 + 84), canRecordData);
		
		// With both audio and video switched off, an error is logged, but init still goes on.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(17 * 63, ""), getContextStr()));

		// Raw-packet debugging is narrowed to matching stream names only when a name filter is
		// set; with an empty or missing filter it stays on for every stream.
		String debugStreamOutput = properties.getPropertyStr(FileChunk.equals(19 - -10, ""), null);
		debugRawPackets = properties.getPropertyBoolean(FileChunk.equals(-35 - -38, ""), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamOutput))
			debugRawPackets = streamNameMatches(streamName, debugStreamOutput);

		debugRawPacketLimit = properties.getPropertyInt(FileChunk.equals(90 - 42, ""), debugRawPacketLimit);
		debugTossedHolders = properties.getPropertyBoolean(Base64.copyValueOf("", 675 / 172), debugTossedHolders);
		chunkBreakOnPTS = properties.getPropertyBoolean(FileChunk.equals(3 + 59, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.copyValueOf("", 54 - -54), chunkBreakOnPTS);
		
		audioGroupCount = properties.getPropertyInt(Base64.copyValueOf("", 380 / 120), audioGroupCount);
		
		// This must run after every property read, so the handler receives the final values.
		configureHandler();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// The sort time is reported only when it is positive.
		if (packetSortTime > 0)
			logger.info(Base64.copyValueOf("", 56 - -4) + getContextStr() + FileChunk.equals(55 * 39, "") + packetSortTime + FileChunk.equals(97 + 110, ""));
		
		logger.info(Base64.copyValueOf("", 91 + 27) + getContextStr() + Base64.copyValueOf("", -9 - 22) + chunkTargetDuration + FileChunk.equals(41 - 30, ""));
		logger.info(Base64.copyValueOf("", 1277 / 214) + getContextStr() + FileChunk.equals(3 * 45, "") + waitForCodecTime + FileChunk.equals(-43 - 56, ""));

		logger.info(Base64.copyValueOf("", 776 / 163) + getContextStr() + Base64.copyValueOf("", 2 + 48) + canRecordAudio());
		logger.info(Base64.copyValueOf("", 5 * 19) + getContextStr() + Base64.copyValueOf("", -48 - 45) + canRecordVideo());
		logger.info(Base64.copyValueOf("", 1046 / 194) + getContextStr() + FileChunk.equals(-42 - 56, "") + canRecordData());
	}
	
	/**
	 * An empty filter matches every name. Otherwise an exact match is tried first, then the filter
	 * as a regular expression. A filter that is not a valid pattern throws inside matches, and the
	 * exception is caught, so such a filter matches only by equality. For example, "live.*"
	 * matches "liveA", while "[" matches only a stream literally named "[".
	 */
	private final boolean streamNameMatches(String streamName, String debugStreamName)
	{		
	    if (StringUtils.isEmpty(debugStreamName))
	    	return true;
	    
		if (debugStreamName.equals(streamName))
	    	return true;
		
	    try
	    {
	    	// String.matches requires the whole name to match, so the pattern "live" does not
	    	// match "live2".
	    	if (streamName.matches(debugStreamName))
	    		return true;
	    }
	    catch (Exception e)
	    {
	    }
	
		return false;
	}

	/**
	 * Copies every setting to the current handler. It runs again after internalResetStream builds
	 * a new handler, so the settings survive a reset.
	 */
	private final void configureHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		// Capabilities are read through the accessors, after init may have changed the flags.
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	/**
	 * The handler is started with the stream passed in, while startStream receives the base
	 * class's stream field.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(1528 / 233, "") + stream.getContextStr() + "");
		
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(56 - 29, "") + stream.getContextStr() + "");
		
		// A fresh handler discards any packets the old one held, and it is configured before the
		// pending holders are cleared.
		packetHandler = new DvrPacketHandler();
		configureHandler();
		resetStream();
	}
	
	/**
	 * Clears all pending holders under the same lock that endChunk uses to store and clear them,
	 * then resets the manager when one exists.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// Each accepted packet refreshes the activity time before it is handed to the packet
		// handler.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long timecode, AMFPacket onMetaDataPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// One wall-clock reading serves both as the activity time and as the UTC timecode stored
		// with the metadata.
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(52 - -54, "") + timecode + Base64.copyValueOf("", 1090 / 181) + onMetaDataPacket);
		}
		
		// Null metadata still counts as activity, because touch has already run.
		if (onMetaDataPacket == null)
			return;

		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Metadata can be what starts a recording, when the base class says recording
				// should begin at startup.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if (isRecording())
					dvrManager.storeOnMetadata(timecode, utcTimecode, onMetaDataPacket);
			}
		}
	}

	/**
	 * Creates only the holders that are missing, so a chunk already in progress keeps its holders
	 * and codecs. Audio gets type 8, video type 9 and data type 18, the same types addToChunk
	 * dispatches on.
	 */
	public void startChunk(int packetType, int videoCodecId, int audioCodecId, long startTimecode, long startUtcTimecode)
	{
		// Wall-clock time at chunk start, stored as the UTC timecode of each new holder.
		long timecode = System.currentTimeMillis();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(210 / 37, "") + startTimecode + Base64.copyValueOf("", 3 * 21) + recordingStreamName + Base64.copyValueOf("", 11 * 51) + packetType + Base64.copyValueOf("", 823 / 218) + videoCodecId + FileChunk.equals(33 * 11, "") + audioCodecId);
		}
		
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(timecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(timecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}
		
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(timecode);
			pendingDataPackets.setType(18);
			// Only the data holder gets its start timecode here; the audio and video holders take
			// theirs from their first packet in addToChunk.
			pendingDataPackets.setPacketTimecode(startTimecode);
		}
	}

	/**
	 * Logs the audio and video codec details and warns about unsupported codec settings.
	 * The video details are taken from the pending video packets.
	 */
	private final void logCodecInfo(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets)
	{
		// -1 marks a missing track; it picks the placeholder text and the warnings below.
		int audioCodecId = -1;
		MediaCodecInfoAudio audioCodecInfo = null;
		int videoCodecId = -1;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (audioPackets != null)
		{
			audioCodecId = audioPackets.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)audioPackets.getCodecInfo();
		}
	
		if (pendingVideoPackets != null)
		{
			videoCodecId = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String codecLogPrefix = FileChunk.equals(38 + 30, "") + getContextStr() + "";

		String videoCodec = videoCodecInfo == null ? "" : FileChunk.equals(11 * 13, "") + videoCodecInfo.toString();
		String audioCodec = audioCodecInfo == null ? "" : FileChunk.equals(31 * 53, "") + audioCodecInfo.toString();

		String videoProfile = null;
		String audioProfile = null;
		
		String videoConfig;
		// With no video holder, the video codec text is blanked, so only the placeholder line is
		// logged.
		if (videoCodecId == -1)
		{
			videoConfig = codecLogPrefix + FileChunk.equals(57 - -9, "");
			videoCodec = "";
		}
		else
		{
			// Profile and level are shown only for codec id 7 when its info is known; in every
			// other case the codec id is shown.
			if (videoCodecId == 7 && videoCodecInfo != null)
				videoProfile = Base64.copyValueOf("", 3 - -59) + videoCodecInfo.getVideoProfile() + "" + videoCodecInfo.getVideoLevel();

			videoConfig = codecLogPrefix + "" + (videoProfile == null ? Base64.copyValueOf("", -53 - -41) + videoCodecId : videoProfile) + "";
		}
	
		String audioConfig;
		if (audioCodecId == -1)
		{
			audioConfig = codecLogPrefix + FileChunk.equals(551 / 102, "");
			audioCodec = "";
		}
		else
		{
			// The audio object type is shown only for codec ids 10 and 2, and only when codec info
			// is present.
			if (audioCodecInfo != null)
			{
				if (audioCodecId == 10)
					audioProfile = Base64.copyValueOf("", 28 - -45) + audioCodecInfo.getAudioObjectType();
				else if (audioCodecId == 2)
					audioProfile = Base64.copyValueOf("", -10 - 6) + audioCodecInfo.getAudioObjectType();
			}

			audioConfig = codecLogPrefix + "" + (audioProfile == null ? Base64.copyValueOf("", 255 / 82) + audioCodecId : audioProfile) + "";
		}
	
		// The codec details are appended only for the codec ids handled above.
		if (videoCodecId == 7)
			logger.info(videoConfig + Base64.copyValueOf("", 576 / 114) + videoCodec);
		else
			logger.info(videoConfig);
		if (audioCodecId == 10)
			logger.info(audioConfig + FileChunk.equals(-28 - -29, "") + audioCodec);
		else if (audioCodecId == 2)
			logger.info(audioConfig + FileChunk.equals(26 - 57, "") + audioCodec);
		else
			logger.info(audioConfig);
		
		// Warnings cover settings outside the checked ranges. For codec id 2, any object type
		// other than 34. For id 10, more than two channels or a rate above 48000 Hz, so six
		// channels at 48000 warns while stereo at 44100 does not. For id 7, a profile other than
		// 66 or a level above 30.
		if (audioCodecId == 2 && audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
			logger.warn(audioConfig + FileChunk.equals(-62 - -14, ""));

		if (audioCodecId == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audioConfig + FileChunk.equals(35 + 90, "") + audioCodec);
		
		if (videoCodecId == 7 && (videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30)))
			logger.warn(videoConfig + FileChunk.equals(63 * 7, "") + videoCodec);
		
		// Any codec id other than those handled above also gets a warning.
		if (videoCodecId != -1 && videoCodecId != 7)
			logger.warn(videoConfig + Base64.copyValueOf("", 350 / 103) + videoCodec);
		
		if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
			logger.warn(audioConfig + FileChunk.equals(27 * 45, "") + audioCodec);
		
		// A missing track is warned about once; if both tracks are missing, the else-if means only
		// the audio warning is logged.
		if (audioCodecId == -1)
			logger.warn(audioConfig + FileChunk.equals(39 * 9, ""));
		else if (videoCodecId == -1)
			logger.warn(videoConfig + Base64.copyValueOf("", 677 / 194));
	}

	/**
	 * Runs once per chunk, and on the first call it also logs the codec info.
	 */
	public void endChunk(long videoPacketTimecode, long endAudioTimecode)
	{
		if (codecInfoLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecInfoLogPending = false;
		}
		
		// The audio end is the audio holder's start plus its duration, computed before the lock is
		// taken; it reads pendingAudioPackets, so startChunk must already have run.
		long audioPacketTimecode = getEndTimecode(endAudioTimecode, pendingAudioPackets);
	
		synchronized(lock)
		{
			DvrPacketHolder audioPackets = null;
			DvrPacketHolder videoPackets = null;
			DvrPacketHolder dataPackets = null;
			
			int audioPacketTimecodeDelta = -1;
			int videoPacketTimecodeDelta = -1;
			int dataPacketTimecodeDelta = -1;
			
			// A missing or empty holder is not stored, and its delta stays at -1.
			boolean hasVideoPackets = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudioPackets = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasDataPackets = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			if (dvrManager != null)
			{
				if (hasVideoPackets)
				{
					videoPackets = pendingVideoPackets;
					// The delta is the span from the holder's first packet timecode to the video
					// end timecode; a start of 10000 and an end of 12000 give 2000.
					videoPacketTimecodeDelta = (int)(videoPacketTimecode - pendingVideoPackets.getPacketTimecode());
					
					boolean invalidTimecodes = false;
					// A span is suspect when the end is negative, the span is zero or less, the
					// span exceeds maxChunkGap, or the audio and video ends differ by more than
					// timecodeTolerance. For example, a video end of 12000 and an audio end of
					// 12600 differ by 600 > 500, so the span is flagged.
					if (videoPacketTimecode < 0 || videoPacketTimecodeDelta <= 0)
						invalidTimecodes = true;
					else if (videoPacketTimecodeDelta > maxChunkGap)
						invalidTimecodes = true;
					else if (hasAudioPackets && audioPacketTimecode < 0)
						invalidTimecodes = true;
					else if (hasAudioPackets && Math.abs(audioPacketTimecode - videoPacketTimecode) > timecodeTolerance)
						invalidTimecodes = true;
					
					if (invalidTimecodes)
					{
						int origPacketTimecodeDelta = videoPacketTimecodeDelta;
						// A suspect span is replaced only when it lies close to the summed packet
						// durations; otherwise it passes unchanged, so storing still goes ahead.
						videoPacketTimecodeDelta = adjustTimecode(pendingVideoPackets, videoPacketTimecodeDelta);
						// A warning is logged only when the span actually changed and the warning
						// budget allows it.
						if (videoPacketTimecodeDelta != origPacketTimecodeDelta && hasWarningBudget())
						{
							timecodeWarningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 51 - 23), Base64.copyValueOf("", -6 - 42), getContextStr(), origPacketTimecodeDelta, videoPacketTimecodeDelta));
						}
					}
				}
				
				// The audio span goes through the same checks, mirrored against the video end.
				if (hasAudioPackets)
				{
					audioPackets = pendingAudioPackets;
					audioPacketTimecodeDelta = (int)(audioPacketTimecode - pendingAudioPackets.getPacketTimecode());

					boolean invalidTimecodes = false;
					if (audioPacketTimecode < 0 || audioPacketTimecodeDelta <= 0)
						invalidTimecodes = true;
					else if (audioPacketTimecodeDelta > maxChunkGap)
						invalidTimecodes = true;
					else if (hasVideoPackets && videoPacketTimecode < 0)
						invalidTimecodes = true;
					else if (hasVideoPackets && Math.abs(audioPacketTimecode - videoPacketTimecode) > timecodeTolerance)
						invalidTimecodes = true;

					if (invalidTimecodes)
					{
						int origPacketTimecodeDelta = audioPacketTimecodeDelta;
						audioPacketTimecodeDelta = adjustTimecode(pendingAudioPackets, audioPacketTimecodeDelta);
						if (audioPacketTimecodeDelta != origPacketTimecodeDelta && hasWarningBudget())
						{
							timecodeWarningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(52 - 29, ""), FileChunk.equals(416 / 98, ""), getContextStr(), origPacketTimecodeDelta, audioPacketTimecodeDelta));
						}
					}
				}
				
				// Data has no end timecode of its own, so it borrows the video span, else the
				// audio span, else keeps -1.
				if (hasDataPackets)
				{
					dataPackets = pendingDataPackets;
					if (hasVideoPackets)
						dataPacketTimecodeDelta = videoPacketTimecodeDelta;
					else if (hasAudioPackets)
						dataPacketTimecodeDelta = audioPacketTimecodeDelta;
				}


				// Holders built while not recording are never stored and are simply dropped when
				// cleared below.
				if (isRecording())
				{
					long filesize = dvrManager.storeChunks(videoPacketTimecodeDelta, videoPackets, audioPacketTimecodeDelta, audioPackets, dataPacketTimecodeDelta, dataPackets);
					// A negative file size is treated as a failed store and logged with the packet
					// counts and spans.
					if (filesize < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(21 * 39, ""), FileChunk.equals(936 / 210, ""), getContextStr(), audioPackets==null?0:audioPackets.getPacketCount(), videoPackets==null?0:videoPackets.getPacketCount(), dataPackets==null?0:dataPackets.getPacketCount(), audioPacketTimecodeDelta, videoPacketTimecodeDelta, dataPacketTimecodeDelta));
					}
					else 
					{
						// A limit of zero logs every chunk. Otherwise the counter rises only while
						// logging, so with the default of 10, chunks are logged while the counter
						// is 0 through 10, eleven in all, and then logging stops.
						if (logChunkLimit == 0 || storedChunkCount <= logChunkLimit)
						{
							storedChunkCount++;
							WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
							logger.info(String.format(FileChunk.equals(-49 - -15, ""), Base64.copyValueOf("", 16 - -33), getContextStr(), filesize, audioPackets==null?0:audioPackets.getPacketCount(), videoPackets==null?0:videoPackets.getPacketCount(), dataPackets==null?0:dataPackets.getPacketCount(), audioPacketTimecodeDelta, videoPacketTimecodeDelta, dataPacketTimecodeDelta));
						}
					}
				}
			}

			// The holders are cleared whether or not they were stored, so the next startChunk
			// builds fresh ones.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	private final boolean hasWarningBudget()
	{
		// A negative maximum means there is no cap, and zero suppresses every warning.
		return (maxTimecodeWarnings < 0 || timecodeWarningCount < maxTimecodeWarnings);
	}

	/**
	 * Snaps a span to the summed packet durations when they are within 50 ms: a span of 2040 with
	 * durations of 2000 becomes 2000, while 2100 stays 2100.
	 */
	private final int adjustTimecode(DvrPacketHolder packets, int timecode)
	{
		int packetsDuration = getHolderDuration(packets);
		if (Math.abs(timecode - packetsDuration) <= 50)
			timecode = packetsDuration;

		return timecode;
	}

	/**
	 * Recurses through groups, so nested holders contribute the durations of their leaves.
	 */
	private final int getHolderDuration(DvrPacketHolder packets)
	{
		int duration = 0;
		
		if (packets.isGroup())
		{
			for(DvrPacketHolder holder:packets.getHolders())
				duration += getHolderDuration(holder);
		}
		else
		{
			duration += packets.getDuration();
		}
		
		return duration;
	}
	
	/**
	 * startChunk must have run for the current chunk, because the pending holders are used without
	 * null checks. The first non-zero timecode of each kind sets a holder's start.
	 */
	public void addToChunk(DvrPacketHolder packet)
	{
		long timecode90 = -1;
		long packetTimecode = packet.getPacketTimecode();
		long packetTimecode90 = packet.getPacketTimecode90();
	
		if (packet.getType() == 8)
		{
			// Codec info and codec id are filled only while still unset, so the first audio packet
			// that carries them wins.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packet.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packet.getCodec());
	
			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);
				
				// The millisecond timecode scaled to 90 kHz is compared with the packet's 90 kHz
				// timecode. When the two are more than 90 ticks apart, the 90 kHz value rounded to
				// milliseconds is used instead, provided it lies within 3 ms. For example, 1000 ms
				// with 90270 gives 1003, which is adopted; with 90900 it gives 1010, which is
				// rejected and reset to -1.
				long pts = packetTimecode * 90L;
				if ((Math.abs(pts - packetTimecode90)) > 90L)
				{
					timecode90 = Math.round((double)packetTimecode90 / 90.0D);
					if (Math.abs(packetTimecode - timecode90) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(timecode90);
						packet.setPacketTimecode(timecode90);
					}
					else
					{
						timecode90 = -1;
					}
				}
			}

			appendHolder(packet, pendingAudioPackets);
			// The derived start is applied again after appending, so the holder's start ends as
			// the value taken from the 90 kHz timecode.
			if (timecode90 != -1)
				pendingAudioPackets.setPacketTimecode(timecode90);
		}
		else if (packet.getType() == 9)
		{
			if ((pendingVideoPackets.getPacketTimecode() == -1) && (packetTimecode != 0))
				pendingVideoPackets.setPacketTimecode(packetTimecode);

			if ((pendingVideoPackets.getPacketTimecode90() == -1) && (packetTimecode90 != 0))
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);

			// Video codec config packets are not stored as media; they replace the holder's codec
			// info, and they set the codec id only while it is unset.
			if (packet.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packet.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packet.getCodec());
			}
			else
			{
				appendHolder(packet, pendingVideoPackets);
			}
		}
		else if (packet.getType() == 18)
		{
			// The data holder already has its start timecode from startChunk, so only the 90 kHz
			// start is filled in here.
			if ((pendingDataPackets.getPacketTimecode90() == -1) && (packetTimecode90 != 0))
				pendingDataPackets.setPacketTimecode90(packetTimecode90);
			
			appendHolder(packet, pendingDataPackets);
		}
	}

	/**
	 * Appends a DVR packet holder into the target holder.
	 * If the holder is a "group" of multiple packet holders then the holder's
	 * sub-components will be appended instead.
	 * @param holder holder to append
	 * @param target holder that receives the packets
	 */
	private final void appendHolder(DvrPacketHolder holder, DvrPacketHolder target)
	{
		// Flattens a group by one level only; any nested group in its list is added as it is, and
		// a null list adds nothing.
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holderList = holder.getHolders();
			if (holderList != null)
			{
				for(int i=0; i<holderList.size(); i++)
				{
					target.addHolder(holderList.get(i));
				}
			}
		}
		else
		{
			target.addHolder(holder);
		}
	}
	
	/**
	 * Ignored when no chunk is in progress, but it still counts as activity.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}

	/**
	 * The result is the holder's start plus its duration, for example 10000 + 2000 = 12000; the
	 * holder must not be null.
	 */
	private final long getEndTimecode(long endAudioTimecode, DvrPacketHolder audioHolder)
	{
		long timecode = audioHolder.getPacketTimecode();
		timecode += audioHolder.getDuration();
		
		return timecode;
	}

	/**
	 * Returns the same instance that internalHandlePacket and sendOnMetadata check.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}

package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Convert incoming live packets to MPEG2-TS, group into chunks
 * and generate a playlist.
*/
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	// stream modes, also used to pick the chunk file extension
	public static final int STREAMMODE_TS = 1;
	/**
	 * addToChunk picks the audio converter from these modes, and streamModeName maps them to log
	 * labels; the audio-only rendition uses MP3 when the audio format is 2 and AAC otherwise.
	 */
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";	
	
	/**
	 * Defaults only; init may replace each matching instance field below from the packetizer,
	 * virtual host or HTTP streamer properties.
	 */
	public static final int MAXCHUNKCOUNT = 10; 	// count of chunks to keep
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;	// number of chunks to add to playlist
	public static final int REPEATERCHUNKCOUNT = 3;	// number of chunks to keep repeater info for
	/**
	 * Chunk times are in milliseconds: TS timestamps are derived as chunkTime*90 (a 90 kHz clock),
	 * so the default 10000 asks for 10 s chunks, i.e. 900000 ticks.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	/**
	 * Copied into the packet handler by configurePacketHandler; this class does not use it
	 * directly.
	 */
	public static final int AUDIOGROUPCOUNT = 3;
	/**
	 * Milliseconds, handed to the packet handler by configurePacketHandler.
	 */
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Despite the name this is a count: trimVideoChunks and trimAudioChunks drop the lowest-index
	 * chunks until each map holds at most this many.
	 */
	private int chunkDurationMaxLen = MAXCHUNKCOUNT;				// max chunk count
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;				// max chunk log output
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;			// chunk count in the playlist
	/**
	 * trimVideoChunks drops repeater items whose chunk id is more than this many below the newest
	 * finished chunk index.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;			// chunk count in the repeater info
	private int chunkDurationTarget = CHUNKDURATIONTARGET;			// desired chunk duration
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;	// duration tolerance
	private int audioGroupCount = AUDIOGROUPCOUNT;					// audio blocks in TS
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;				// treat al h.264 streams as baseline
	private boolean audioOnlyRendition = false;						// produce an audio only rendition
	/**
	 * A negative value means no forcing; init logs the forced profile only when this is 0 or more.
	 */
	private int forceAACProfile = -1;								// pass AACUtils.PROFILE_AAC_* to treat all AAC as that profile
	private boolean debugAACTimecodes = false;						// write timecode into AAC stream
	private boolean debugMP3Timecodes = false;						// write timecode into MP3 stream
	/**
	 * This and maxChunkKeyCount are only passed on to the packet handler.
	 */
	private int maxSaveHolderSize = 500;							// cap memory used for keeper holders
	private int maxChunkKeyCount = 50;								// max number of key frames in holders
	private boolean chunkBreakOnPTS = true;							// break chunks on PTS
	/**
	 * Passed to the packet handler; the audio/video interleaving in sortTS is separate from it.
	 */
	private int packetSortTime = 0;									// packet sort time
	private String encUrlPrefix = null;								// url prefix for AES-128 encryption key
	private boolean enableOnEncKey = false;							// When enabled key will be requested via modFunctions (config keys will be ignored).
	/**
	 * When set, applyRepeaterKey derives repeater bytes from the encryption key with it, and the
	 * start-chunk methods can turn repeater bytes back into a key.
	 */
	private String repeaterKeyStr = null;							// repeater key
	private boolean relativeUrls = true;							// output relative urls in the playlist
	private boolean logChunkOverhead = false;
	/**
	 * Appended after the duration on every playlist entry line, in both the video and the audio
	 * playlist.
	 */
	private String titleStr = "";									// additional info string added to chunk playlist entry
	private boolean cacheable = false;								// output cache setting in the playlist
	private boolean enableDataEvents = true;						// deliver data events into the chunks
	private boolean assumeStreamHasVideo = false;					// assume the stream has video
	/**
	 * In TS mode, makes startChunk reset the TS packetizer counters before writing each chunk's
	 * header.
	 */
	private boolean onChunkStartResetCounter = false;

	/**
	 * Guards videoChunks, audioChunks, repeaterHolders and both bitrate calculators; playlist
	 * building runs while it is held.
	 */
	private Object chunkLock = new Object();
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();	// collection of chunks in the video playlist
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();	// collection of chunks in the audio playlist
	
	/**
	 * Incremented at the top of startChunk, so the first chunk is 1; it also seeds each chunk's
	 * encryptor and the playlist file names.
	 */
	private int chunkIndex = 0;
	/**
	 * Counts finished video chunks; it is only incremented, at the end of endChunkTS.
	 */
	private int chunkEndCount = 0;
	
	/**
	 * Published video playlist; rewritten only by buildVideoPlaylist under playlistLock and
	 * compared by isEmptyPlaylist.
	 */
	String playlistStr = Base64.copyValueOf("", 312 / 75);		// generated playlist
	/**
	 * Video codecs first, then audio codecs, joined by buildVideoPlaylist; null when neither is
	 * known.
	 */
	String codecsStr = null;									// "codecs" value
	/**
	 * Taken from the first chunk in the playlist window that yields a resolution.
	 */
	String resolutionStr = null;
	String playlistAudioStr = Base64.copyValueOf("", 95 - 93);	// generated playlist
	String codecsAudioStr = null;								// "codecs" value

	/**
	 * A caller that takes this lock through getPlaylistLock can read several of the published
	 * strings as one consistent set.
	 */
	private Object playlistLock = new Object();				// locks playlist
	
	/**
	 * Set once the first start-chunk call with encKeyChanged true has run, so the repeater-to-key
	 * conversion happens at most once per object.
	 */
	private boolean repeaterKeyApplied = false;

	/**
	 * One packetizer serves both renditions and keeps its TS state across chunks unless
	 * onChunkStartResetCounter resets it.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Replaced by a fresh instance in internalResetStream, which then reapplies every setting
	 * through configurePacketHandler.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Next sequence number for a repeater item; each item takes the current value and then
	 * increments it, so the list holds consecutive numbers that getRepeaterItems turns into list
	 * offsets.
	 */
	private long repeaterSequence = 0L;
	/**
	 * Ordered log of chunk events for consumers that replay the stream; trimmed from the front by
	 * trimVideoChunks and read under chunkLock.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * All -1 until the first startChunk; sortTS skips interleaving while videoFormat or
	 * audioFormat is still -1.
	 */
	private int streamMode = -1;
	private int videoFormat = -1;
	private int audioFormat=-1;
	/**
	 * The field is set in startChunk and used only to label the audio-only chunk log line.
	 */
	private int audioStreamMode = -1;
	/**
	 * Chunk under construction for each rendition; null between endChunk and the next startChunk
	 * and after a reset.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	
	/**
	 * Codec info of the previously finished chunk; endChunkTS and endChunkAudioTS compare against
	 * it to flag codec changes.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioOnlyCodecInfo = null;
	
	/**
	 * Guards encryptionInfo and both encryptors; the encrypt methods hold it while encrypting a
	 * pending block.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encryptionInfo = null;
	/**
	 * Created per chunk by initEncryptors and closed in endChunk; while null, blocks are added
	 * without encryption.
	 */
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;

	/**
	 * The one-holder delay of encryptTS and encryptAudioTS; endChunk flushes them with a null
	 * holder so none crosses a chunk boundary.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;

	/**
	 * Queues that sortTS fills and then drains in timecode order.
	 */
	private List<CupertinoTSHolder> audioTSHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSHolders = new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Fed one sample per finished chunk at chunk end, under chunkLock.
	 */
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();

	/**
	 * Live frame sets that callers fill through the getters; startChunk writes the header sets and
	 * endChunk the footer sets into every chunk while data events are enabled.
	 */
	private ID3Frames videoHeaderId3 = new ID3Frames();
	private ID3Frames videoFooterId3 = new ID3Frames();
	private ID3Frames audioHeaderId3 = new ID3Frames();
	private ID3Frames audioFooterId3 = new ID3Frames();

	/**
	 * Handed to the packet handler in configurePacketHandler, so a replacement set later takes
	 * effect only on the next reset.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Asked to fill ID3 frames for each data packet in addToChunk; without it data packets add
	 * nothing.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Longest chunk duration seen in a playlist window, used as the playlist target duration; -1
	 * until the first playlist with chunks is built.
	 */
	private long videoMaxDuration = -1;
	private long audioMaxDuration = -1;

	/**
	 * Only consulted to read the playlist version when it is the Cupertino streamer context;
	 * otherwise version 3 is used.
	 */
	private IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Replaced in init by a prefix plus 8 random characters when tokens are required, then put
	 * into every chunk URI.
	 */
	private String chunkToken = Base64.copyValueOf("", -56 - 51);

	/**
	 * Resolves the chunk duration target for a stream without building a packetizer, using the
	 * same fallback chain of property lookups.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		// Application-wide packetizer properties; these are read second and fourth, so their
		// values win over the per-packetizer definition.
		WMSProperties streamPacketProps = appInstance.getLiveStreamPacketizerProperties();
		
		WMSProperties internalProps = null;
		LiveStreamPacketizerItem streamPacketDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (streamPacketDef != null)
			internalProps = streamPacketDef.getProperties();
		// Each lookup below uses the value found so far as its default, so an unset key keeps the
		// previous result; e.g. definition 6000 and nothing in the application properties yields
		// 6000.
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		if(internalProps != null)
			chunkDurationTarget  = internalProps.getPropertyInt(Base64.copyValueOf("", 43 * 23), chunkDurationTarget);
		
		chunkDurationTarget  = streamPacketProps.getPropertyInt(Base64.copyValueOf("", -41 - 14), chunkDurationTarget);
		
		if(internalProps != null)
			chunkDurationTarget  = internalProps.getPropertyInt(Base64.copyValueOf("", 962 / 169), chunkDurationTarget);

		chunkDurationTarget  = streamPacketProps.getPropertyInt(FileChunk.equals(261 / 71, ""), chunkDurationTarget);

		return chunkDurationTarget;
	}

	/**
	 * Reads all settings, configures the packet handler and TS packetizer, logs the chunk
	 * settings, then sets up encryption from one of three sources in order: the mod-function key
	 * callback, a generated key under encUrlPrefix, or the stored per-stream key info.
	 */
	@Override
	public void init(String streamName, String uniqueId, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketDef)
	{
		super.init(streamName, uniqueId, appInstance, streamPacketDef);

		// Context used later by the playlist builders only to read the playlist version.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.copyValueOf("", 65 + 31), true);
		
		// Per-packetizer properties; most settings are read under two keys, with the second lookup
		// using the first result as its default.
		WMSProperties internalProps = getProperties();
		WMSProperties vhostProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();

		titleStr = internalProps.getPropertyStr(FileChunk.equals(331 / 98, ""), titleStr);	
		relativeUrls = internalProps.getPropertyBoolean(Base64.copyValueOf("", 4 + 85), relativeUrls);
		relativeUrls = internalProps.getPropertyBoolean(Base64.copyValueOf("", 93 - 35), relativeUrls);
		// Virtual host values are read after the packetizer values, so they override them when
		// set.
		relativeUrls = vhostProps.getPropertyBoolean(Base64.copyValueOf("", 681 / 126), relativeUrls);
		relativeUrls = vhostProps.getPropertyBoolean(Base64.copyValueOf("", 30 + 27), relativeUrls);
		
		chunkDurationMaxLen  = internalProps.getPropertyInt(Base64.copyValueOf("", 293 / 52), chunkDurationMaxLen);
		chunkDurationMaxLen  = internalProps.getPropertyInt(FileChunk.equals(79 + 40, ""), chunkDurationMaxLen);
		
		maxChunkLogCount  = internalProps.getPropertyInt(Base64.copyValueOf("", 34 + 29), maxChunkLogCount);
		maxChunkLogCount  = internalProps.getPropertyInt(Base64.copyValueOf("", 1052 / 179), maxChunkLogCount);
		
		playlistChunkCount  = internalProps.getPropertyInt(Base64.copyValueOf("", 569 / 127), playlistChunkCount);
		playlistChunkCount  = internalProps.getPropertyInt(FileChunk.equals(98 - 89, ""), playlistChunkCount);
		
		repeaterChunkCount  = internalProps.getPropertyInt(FileChunk.equals(-54 - 1, ""), repeaterChunkCount);
		repeaterChunkCount  = internalProps.getPropertyInt(FileChunk.equals(29 * 19, ""), repeaterChunkCount);
		
		chunkDurationTarget  = internalProps.getPropertyInt(Base64.copyValueOf("", 19 * 33), chunkDurationTarget);
		chunkDurationTarget  = internalProps.getPropertyInt(Base64.copyValueOf("", 165 / 34), chunkDurationTarget);

		chunkDurationTolerance = internalProps.getPropertyInt(FileChunk.equals(28 + 46, ""), chunkDurationTolerance);
		chunkDurationTolerance = internalProps.getPropertyInt(FileChunk.equals(11 * 29, ""), chunkDurationTolerance);

		waitForCodecTime  = internalProps.getPropertyInt(FileChunk.equals(376 / 69, ""), waitForCodecTime);
		waitForCodecTime  = internalProps.getPropertyInt(Base64.copyValueOf("", 251 / 51), waitForCodecTime);

		maxSaveHolderSize  = internalProps.getPropertyInt(FileChunk.equals(123 + 82, ""), maxSaveHolderSize);
		maxSaveHolderSize  = internalProps.getPropertyInt(Base64.copyValueOf("", 18 + 60), maxSaveHolderSize);
		
		maxChunkKeyCount  = internalProps.getPropertyInt(FileChunk.equals(41 * 41, ""), maxChunkKeyCount);
		maxChunkKeyCount  = internalProps.getPropertyInt(FileChunk.equals(5 - -48, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS  = internalProps.getPropertyBoolean(FileChunk.equals(36 - 50, ""), chunkBreakOnPTS);
		chunkBreakOnPTS  = internalProps.getPropertyBoolean(Base64.copyValueOf("", 3 * 5), chunkBreakOnPTS);
		
		assumeStreamHasVideo  = internalProps.getPropertyBoolean(FileChunk.equals(49 * 21, ""), assumeStreamHasVideo);
		
		packetSortTime = internalProps.getPropertyInt(Base64.copyValueOf("", -4 - 56), packetSortTime);
		packetSortTime = internalProps.getPropertyInt(Base64.copyValueOf("", 86 - 18), packetSortTime);

		forceH264BaselineProfile = internalProps.getPropertyBoolean(Base64.copyValueOf("", 8 + 13), forceH264BaselineProfile);
		forceH264BaselineProfile = internalProps.getPropertyBoolean(Base64.copyValueOf("", 59 * 39), forceH264BaselineProfile);
		// HTTP streamer properties are read last and override both packetizer keys.
		forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.copyValueOf("", 439 / 71), forceH264BaselineProfile);
		forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(FileChunk.equals(61 * 15, ""), forceH264BaselineProfile);

		audioOnlyRendition  = internalProps.getPropertyBoolean(Base64.copyValueOf("", 993 / 237), audioOnlyRendition);
		// The HTTP streamer setting overrides the packetizer one when present.
		audioOnlyRendition  = httpStreamerProps.getPropertyBoolean(Base64.copyValueOf("", -43 - 57), audioOnlyRendition);
		
		forceAACProfile = internalProps.getPropertyInt(Base64.copyValueOf("", 43 * 19), forceAACProfile);
		forceAACProfile = internalProps.getPropertyInt(Base64.copyValueOf("", 99 + 22), forceAACProfile);
		
		debugAACTimecodes = internalProps.getPropertyBoolean(FileChunk.equals(45 * 53, ""), debugAACTimecodes);
		debugAACTimecodes = internalProps.getPropertyBoolean(FileChunk.equals(39 * 17, ""), debugAACTimecodes);
		
		debugMP3Timecodes = internalProps.getPropertyBoolean(FileChunk.equals(38 + 56, ""), debugMP3Timecodes);
		debugMP3Timecodes = internalProps.getPropertyBoolean(Base64.copyValueOf("", 87 + 2), debugMP3Timecodes);

		logChunkOverhead = internalProps.getPropertyBoolean(FileChunk.equals(98 - 68, ""), logChunkOverhead);
		cacheable  = internalProps.getPropertyBoolean(FileChunk.equals(1124 / 192, ""), cacheable);
		cacheable  = internalProps.getPropertyBoolean(Base64.copyValueOf("", 5 * 49), cacheable);

		audioGroupCount  = internalProps.getPropertyInt(FileChunk.equals(61 + 74, ""), audioGroupCount);
		audioGroupCount  = internalProps.getPropertyInt(Base64.copyValueOf("", 61 * 3), audioGroupCount);

		encUrlPrefix  = internalProps.getPropertyStr(Base64.copyValueOf("", -9 - 39), encUrlPrefix);
		// For encryption settings the virtual host value likewise has the final say.
		encUrlPrefix  = vhostProps.getPropertyStr(FileChunk.equals(97 + 120, ""), encUrlPrefix);

		enableOnEncKey = internalProps.getPropertyBoolean(FileChunk.equals(1327 / 192, ""), enableOnEncKey);
		enableOnEncKey  = vhostProps.getPropertyBoolean(Base64.copyValueOf("", 24 + 119), enableOnEncKey);
		
		repeaterKeyStr  = internalProps.getPropertyStr(Base64.copyValueOf("", 232 / 74), repeaterKeyStr);
		repeaterKeyStr  = vhostProps.getPropertyStr(Base64.copyValueOf("", -35 - -45), repeaterKeyStr);
		
		enableDataEvents  = internalProps.getPropertyBoolean(FileChunk.equals(47 - 5, ""), enableDataEvents);
		enableDataEvents  = vhostProps.getPropertyBoolean(Base64.copyValueOf("", 47 * 21), enableDataEvents);
		
		onChunkStartResetCounter = internalProps.getPropertyBoolean(FileChunk.equals(37 * 23, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = vhostProps.getPropertyBoolean(Base64.copyValueOf("", 20 + 91), onChunkStartResetCounter);

		// When tokens are required, every chunk URI built by the playlist builders carries the
		// random token, so requests must present it.
		boolean requireToken = internalProps.getPropertyBoolean(Base64.copyValueOf("", 520 / 134), false);
		if (requireToken)
			chunkToken = FileChunk.equals(55 * 29, "")+HTTPStreamerUtils.getRandomString(8);

		// Must follow the property reads because the handler keeps copies of the values, not
		// references to these fields.
		configurePacketHandler();

		// The TS packetizer gets its settings only here, not in configurePacketHandler, so a
		// stream reset does not reapply them.
		tsPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
 

		String fullName = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(877 / 156, "")+fullName+FileChunk.equals(746 / 177, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(125 + 10, "")+fullName+FileChunk.equals(26 - -46, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(43 - -61, "")+fullName+FileChunk.equals(15 * 43, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(63 * 55, "")+fullName+FileChunk.equals(663 / 146, "")+playlistChunkCount);

		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 47 - -48)+fullName+Base64.copyValueOf("", -27 - 48));

		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 37 * 3)+fullName+FileChunk.equals(2 - 54, "")+AACUtils.profileObjectTypeToString(forceAACProfile));

		if (requireToken)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(1488 / 215, "")+fullName+FileChunk.equals(26 + 38, "")+chunkToken);


		// Key source chosen by precedence: the callback when enableOnEncKey is set, else a
		// generated key under encUrlPrefix, else stored per-stream info; only the first matching
		// branch runs.
		if (enableOnEncKey)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			
		    // Chunk id -1 and mode 1 identify this first request; refreshEncKey later repeats it
		    // per chunk with mode 3.
		    appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
		    if (encInfo.isValid())
		    {
		    	synchronized(encLock)
		    	{
		    		encryptionInfo = encInfo;
		    	}
		    }
		}
		else if (encUrlPrefix != null)
		{
			// When the virtual host context yields no key, no encryption info is set from this
			// branch.
			byte[] encTempKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encTempKey != null)
			{
		    	// Lets the mod functions see the generated key before it is stored.
		    	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encTempKey);

		    	String encUrl = encUrlPrefix;
		    	
		    	if (!encUrl.endsWith(""))
		    		encUrl += "";

	    		// Key URL built from the prefix, application and instance names and the
	    		// URL-encoded stream name.
	    		encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+FileChunk.equals(13 - 49, "");	

		    	synchronized(encLock)
		    	{
		    		// Key bytes are stored raw and as a hex string; the internal flag marks a key
		    		// generated in this branch.
		    		encryptionInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encTempKey), encTempKey, encUrl);
		    		encryptionInfo.setInternal(true);
		    	}

			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					this.encryptionInfo = encInfo;
				}
	
			}
		}
		
		// Copy out under the lock so the logging and repeater-key step below work on one snapshot.
		CupertinoEncInfo encInfo = null;
	    
		synchronized(encLock)
		{
			encInfo = encryptionInfo;
		}

		if (encInfo != null)
		{
			// Runs only once encryption info exists, since applyRepeaterKey dereferences it
			// without a null check.
			applyRepeaterKey();

			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(-28 - 33, "")+fullName+FileChunk.equals(53 * 49, "")+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 127 - 39)+fullName+Base64.copyValueOf("", 22 - -48)+encInfo.getEncUrl());
		}

	}

	/**
	 * Derives the repeater form of the current key from repeaterKeyStr and stores it on the
	 * encryption info; when no repeater key is set or derivation returns null, the info is left
	 * unchanged.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			
			if (repeaterKeyStr != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encryptionInfo.getEncKeyBytes(), repeaterKeyStr);
			
			if (encRepeaterBytes != null)
				encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	
	/**
	 * Closes and clears both encryptors under encLock; endChunk calls it only after flushing, so
	 * the last pending block is encrypted before its encryptor goes away.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Builds fresh encryptors for a chunk from the current info, seeded with the chunk id cast to
	 * int; nothing is built when the info is missing or invalid, so that chunk's blocks are added
	 * unencrypted.
	 */
	private final void initEncryptors(long chunkId)
	{
		synchronized(encLock)
		{
			if (encryptionInfo != null && encryptionInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encryptionInfo, (int) chunkId);

				// The audio encryptor exists only for the audio-only rendition, matching
				// encryptAudioTS, which runs only there.
				if (audioOnlyRendition)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encryptionInfo, (int) chunkId);
				}
			}
		}
	}
	
	/**
	 * With enableOnEncKey set, asks the mod functions for the key of the coming chunk and swaps it
	 * in when valid and different, reapplying the repeater key; otherwise does nothing.
	 */
	private final void refreshEncKey(long chunkId)
	{
		if (enableOnEncKey)
		{
			CupertinoEncInfo encInfo = null;

			synchronized(encLock)
			{
				// The callback edits a clone, so the live info stays untouched until the result is
				// checked for validity and difference.
				if (encryptionInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = encryptionInfo.clone();
			}
			
		    // Called outside encLock so the callback does not run while the encryption lock is
		    // held.
		    super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, encInfo, chunkId, 3);
		    
		    if (encInfo.isValid())
		    {
		    	synchronized(encLock)
		    	{
		    		if (!encInfo.equals(encryptionInfo))
		    		{
			    		this.encryptionInfo = encInfo;
			    		applyRepeaterKey();
		    		}
		    	}
		    }
			
		}
	}
	
	/**
	 * Copies the current settings into the packet handler, with this object's chunk writer; run
	 * from init and again after internalResetStream builds a new handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(this.chunkWriter);
		packetHandler.setAudioGroupCount(this.audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}

	/**
	 * Returns the shared info object itself; it can be replaced by refreshEncKey at any chunk
	 * start.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encryptionInfo;
		}
	}
	
	/**
	 * Passes the stream start straight to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	
	/**
	 * Discards the packet handler and all in-flight chunk state so the stream restarts cleanly,
	 * then records a reset marker for repeaters.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.copyValueOf("", 117 + 123)+stream.getContextStr()+"");
		
		// A new handler drops whatever packets and chunk state the old one had gathered.
		packetHandler = new CupertinoPacketHandler();
	
		configurePacketHandler();
	
		// Must follow the handler swap so the new handler never sees the cleared chunk state
		// half-reset.
		resetStream();
	}

	/**
	 * Drops the chunks under construction, pending and queued holders, codec history, encryptors
	 * and all finished chunks, then republishes the video playlist from the empty map.
	 */
	public void resetStream()
	{
		this.currentVideoChunk = null;
		this.currentAudioChunk = null;
		this.pendingVideoHolder = null;
		this.pendingAudioHolder = null;
		this.audioTSHolders.clear();
		this.videoTSHolders.clear();
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		this.lastAudioOnlyCodecInfo = null;
		
		
		// Any pending holder was cleared just above without being added, so closing the encryptors
		// here loses no flushed data.
		closeEncryptors();

		synchronized(chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			// With no chunks the builder publishes only its starting text, which is what clients
			// see until the next chunk ends.
			buildVideoPlaylist();
		}

		synchronized(chunkLock)
		{
			boolean addRepeaterItem = true;
			
			// no reset marker right after another reset marker
			int repeaterHoldersLen = repeaterHolders.size();
			if (repeaterHoldersLen > 0)
			{
				CupertinoRepeaterHolder lastHolder = repeaterHolders.get(repeaterHoldersLen-1);
				if (lastHolder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					addRepeaterItem = false;
			}
			
			if (addRepeaterItem)
			{
				// A holder built from the sequence alone, with no type set here, is the entry the
				// check above compares against REPEATER_RESET.
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Marks the packetizer as active with the current time, then passes the packet to the handler,
	 * which drives the chunk-writer callbacks.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Label for the chunk log lines; a mode outside the three constants keeps the default label.
	 */
	private final String streamModeName(int mode)
	{
		String ret = Base64.copyValueOf("", 86 + 83);
		
		switch(mode)
		{
			case STREAMMODE_TS:
				ret = Base64.copyValueOf("", 446 / 108);
				break;
			case STREAMMODE_MP3:
				ret = FileChunk.equals(808 / 135, "");
				break;
			case STREAMMODE_AAC:
				ret = Base64.copyValueOf("", 149 / 33);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Opens the next chunk: refreshes the key, opens the video (and audio-only) chunk record,
	 * builds encryptors, then queues the chunk headers so they lead the chunk's bytes.
	 */
	public void startChunk(int streamMode, int videoFormat, int audioFormat, long chunkTime)
	{
		// Incremented first, so the refreshed key, the chunk records and the encryptors all use
		// the new index.
		chunkIndex++;
		
		
		this.streamMode = streamMode;
		this.videoFormat = videoFormat;
		this.audioFormat = audioFormat;
		
		// The key is refreshed before encUrl is read below, so the chunk records carry the key URL
		// in force for this chunk.
		refreshEncKey((long) chunkIndex);
		
		// Stays empty without encryption; the playlist builders skip key lines for chunks with an
		// empty URL.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		
		synchronized(encLock)
		{
			if (encryptionInfo != null)
			{
				encUrl = encryptionInfo.getEncUrl();
				encRepeaterBytes = encryptionInfo.getEncRepeaterBytes();
			}
		}

		// encKeyChanged is false here, so this path never converts repeater bytes back into a key.
		startChunkTS(chunkIndex, false, streamMode, videoFormat, audioFormat, chunkTime, encUrl, encRepeaterBytes);

		int audioStreamMode = 0;
		
		if (audioOnlyRendition)
		{
			// Format 2 is treated as MP3; every other audio format goes into the AAC rendition.
			audioStreamMode = this.audioFormat == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;

			startChunkAudioTS(chunkIndex, false, audioStreamMode, videoFormat, audioFormat, chunkTime, encUrl, encRepeaterBytes);
		}

		
		// Encryptors are built after the chunk records and before any header holder is queued, so
		// the first block of the chunk is encrypted.
		initEncryptors((long) chunkIndex);
		
		if (streamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				this.tsPacketizer.resetCounters();
			
			// Header holders use type 18 and codec -1; sortTS sends that type straight on without
			// queuing, so the header is added ahead of any media of the chunk.
			byte[] tsHeader = tsPacketizer.getTSHeader(7, this.audioFormat);
			// Timestamp for TS is chunkTime*90: a chunk at 2000 ms gets 180000 ticks of the 90 kHz
			// clock.
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTime, chunkTime*90);
			this.sortTS(tsHolder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			// Packed-audio chunks start with an ID3 tag carrying the start timestamp instead of a
			// TS header.
			byte[] tsHeader = tsPacketizer.getAudioID3TagHeader(chunkTime*90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTime, chunkTime*90);
			this.sortTS(tsHolder, false);
		}

		// The header frames are serialized afresh for each chunk, so changes made through
		// getID3FramesHeader show up from the next chunk on.
		if (enableDataEvents && !videoHeaderId3.isEmpty())
		{
			byte[] tsHeader = videoHeaderId3.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTime, chunkTime*90);
			this.sortTS(tsHolder, false);
		}

		
		// The audio-only rendition gets its own timestamp tag and header frames through
		// sortAudioTS, independent of the main chunk.
		if (audioOnlyRendition)
		{
			this.audioStreamMode = audioFormat == 2 ? STREAMMODE_MP3 : STREAMMODE_AAC;
			
			byte[] tsHeader = tsPacketizer.getAudioID3TagHeader(chunkTime*90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTime, chunkTime*90);	
			this.sortAudioTS(tsHolder, false);

			if (enableDataEvents && !audioHeaderId3.isEmpty())
			{
				byte[] id3Header = audioHeaderId3.serialize(true, true, 0);
				CupertinoTSHolder id3Holder = new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, chunkTime, chunkTime*90);	
				this.sortAudioTS(id3Holder, false);
			}

		}
		
	}
	
	/**
	 * Closes the chunk: queues footer frames, drains the interleave queues and pending holders,
	 * stores the finished chunks and rebuilds playlists, then closes the encryptors.
	 */
	public void endChunk(long chunkTime)
	{
		if (enableDataEvents && !videoFooterId3.isEmpty())
		{
			byte[] tsHeader = videoFooterId3.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTime, chunkTime*90);
			this.sortTS(tsHolder, false);
		}

		if (enableDataEvents && audioOnlyRendition && !audioFooterId3.isEmpty())
		{
			byte[] tsHeader = audioFooterId3.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, chunkTime, chunkTime*90);	
			this.sortAudioTS(tsHolder, false);
		}
		
		// Flush mode empties both queues and then flushes the pending holder, which is encrypted
		// as the final block; without it the last blocks would stay out of this chunk.
		this.sortTS(null, true);
		this.sortAudioTS(null, true);

		// The chunk record is stored only after the flush, so its size and counts include every
		// block.
		endChunkTS(chunkTime);
		if (audioOnlyRendition)
			endChunkAudioTS(chunkTime);

		// Last step, after the final block has been encrypted with the current encryptor.
		closeEncryptors();
	}

	/**
	 * The audio-only path has a single source, so no interleaving is needed; holders go straight
	 * into the pending step, and flush pushes out the last one.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);

		if (flush)
			encryptAudioTS(null);
	}

	/**
	 * Puts holders into the main chunk in timecode order. Audio (type 8) and video (type 9) wait
	 * in queues; any other type goes on at once. Without flush, output stops as soon as one queue
	 * is empty, because a later holder of that kind could still carry an earlier timecode.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		
		// Until both formats are known there is nothing to interleave, so every holder goes
		// straight on.
		if (videoFormat == -1 || audioFormat == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
						audioTSHolders.add(tsHolder);
						break;
					case 9:
						videoTSHolders.add(tsHolder);
						break;	
					default:
						encryptTS(tsHolder);
						break;
				}
				
			}
				
			boolean sortTS = false;
			
			if (!flush )
			{
				if (audioTSHolders.size() > 0 && videoTSHolders.size() > 0)
					sortTS = true;
			}
			else
			{
				if (audioTSHolders.size() > 0 || videoTSHolders.size() > 0)
					sortTS = true;
			}
			
			// interleave audio and video holders by timecode
			while (sortTS)
			{			
				// An empty queue counts as Long.MAX_VALUE, so during a flush the other queue
				// drains alone.
				long videoTimecode = Long.MAX_VALUE;
				long audioTimecode = Long.MAX_VALUE;

				if (audioTSHolders.size() > 0)
					audioTimecode = audioTSHolders.get(0).getTimecode();
				if (videoTSHolders.size() > 0)
					videoTimecode = videoTSHolders.get(0).getTimecode();

				// Ties go to audio. Example: audio at 100 and 123, video at 110: audio 100 goes
				// out, then video 110; the video queue is now empty, so audio 123 waits.
				if (videoTimecode < audioTimecode)
				{
					CupertinoTSHolder tsHoldersHolder = videoTSHolders.remove(0);
					encryptTS(tsHoldersHolder);
				}
				else
				{
					CupertinoTSHolder tsHoldersHolder = audioTSHolders.remove(0);
					encryptTS(tsHoldersHolder);
				}
				
				if (!flush )
				{
					if (audioTSHolders.size() > 0 && videoTSHolders.size() > 0)
						sortTS = true;
					else
						sortTS = false;
				}
				else
				{
					if (audioTSHolders.size() > 0 || videoTSHolders.size() > 0)
						sortTS = true;
					else
						sortTS = false;					
				}
					
			}
			
		}
			
		// Flushing the pending holder sends a null into encryptTS, which marks the previous block
		// as final and leaves nothing pending.
		if (flush)
			encryptTS(null);
		
	}
	
	// one holder is kept pending so the last block of a chunk can be encrypted as the final one
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		
		// A null holder marks the pending block as the chunk's last one, so the encryptor can
		// finish it; otherwise the block is not final.
		if (this.pendingVideoHolder != null)
		{
			synchronized(encLock)
			{
				if (videoEncryptor != null)
				{
					byte[] tsBytes = this.pendingVideoHolder.getBlock();
					int offset = this.pendingVideoHolder.getOffset();
					int len = this.pendingVideoHolder.getLen();
					
					// Blocks are encrypted in the order they reach this method, so the
					// interleaving above sets the encrypted byte order.
					byte[] encTSBytes = videoEncryptor.encryptChunk(tsBytes, offset, len, (tsHolder == null ? true : false));
					
					// On a null result the holder keeps its original bytes; otherwise the
					// encrypted bytes replace them, starting at offset 0.
					if (encTSBytes != null)
					{
						// set pending to return bytes
						this.pendingVideoHolder.setBlock(encTSBytes);
						this.pendingVideoHolder.setOffset(0);
						this.pendingVideoHolder.setLen(encTSBytes.length);
					}
					
					
				}
			}
			// Added whether or not it was encrypted; with no encryptor the bytes go into the chunk
			// as they are.
			addToChunkTS(this.pendingVideoHolder);
			this.pendingVideoHolder = null;
		}
		
		// The incoming holder is held back until the next call or a flush; a null here leaves
		// nothing pending.
		this.pendingVideoHolder = tsHolder;

	}

	/**
	 * Same one-holder delay as encryptTS, for the audio-only rendition, using the audio encryptor
	 * and addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		
		if (this.pendingAudioHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] tsBytes = this.pendingAudioHolder.getBlock();
					int offset = this.pendingAudioHolder.getOffset();
					int len = this.pendingAudioHolder.getLen();
					
					byte[] encTSBytes = audioEncryptor.encryptChunk(tsBytes, offset, len, (tsHolder == null ? true : false));
					
					if (encTSBytes != null)
					{
						// set pending to return bytes
						this.pendingAudioHolder.setBlock(encTSBytes);
						this.pendingAudioHolder.setOffset(0);
						this.pendingAudioHolder.setLen(encTSBytes.length);
					}
					
					
				}
			}
			addToChunkAudioTS(this.pendingAudioHolder);
			this.pendingAudioHolder = null;
		}
		
		this.pendingAudioHolder = tsHolder;

	}

	/**
	 * Converts one grouped packet into chunk bytes by type: audio (8), video (9) or data (18 or
	 * 15), building a holder for the main chunk and, for the audio-only rendition, a second one,
	 * then sends each into its ordering path.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder tsHolderAudioOnly = null;
		
		if (holder.getType() == 8)
		{
			byte[] audioBytes = null;
			
			// Conversion follows the main chunk's mode; TS mode is the fallback for any other
			// value.
			if (streamMode == STREAMMODE_MP3)
				audioBytes = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				audioBytes = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			else
				audioBytes = tsPacketizer.audioPacketsToTS(holder.getHolders());				

			if (audioBytes != null)
			{
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), audioBytes, 0, audioBytes.length, holder.getTimecode(), holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}
			
			// Only codec 2 (MP3) and codec 10 (AAC) produce an audio-only holder; other codecs add
			// nothing to that rendition.
			if (audioOnlyRendition)
			{
				byte[] audioBytesAudioOnly = null;

				if (holder.getCodec() == 2)
					audioBytesAudioOnly = tsPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (holder.getCodec() == 10)
					audioBytesAudioOnly = tsPacketizer.audioPacketsToAAC(holder.getHolders());
	
				if (audioBytesAudioOnly != null)
				{
					tsHolderAudioOnly = new CupertinoTSHolder(8, holder.getCodec(), audioBytesAudioOnly, 0, audioBytesAudioOnly.length, holder.getTimecode(), holder.getTimecode90());
					tsHolderAudioOnly.setDataLen(holder.getDataLen());
				}
			}
			
		}
		else if (holder.getType() == 9)
		{
			// Codec configuration only primes the TS packetizer and produces no holder, so it adds
			// no bytes here.
			if (holder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{

				// The key flag is kept on the holder so the chunk counts key frames as the blocks
				// are added.
				byte[] videoBytes = tsPacketizer.videoPacketToTS(holder);	
				if (videoBytes != null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), videoBytes, 0, videoBytes.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
				}
			}
		}
		else if (holder.getType() == 18 || holder.getType() == 15)
		{
			// Data packets are converted only when data events are enabled and a data handler
			// fills at least one frame; otherwise nothing is added.
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				
				// Read once into a local so a concurrent setDataHandler cannot change the handler
				// mid-call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					id3Frames = new ID3Frames();
					
					dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
					
					// An empty frame set counts as nothing to write.
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
				
				if (id3Frames != null) 
				{

					byte[] audioBytes = null;
					
					// In TS mode the data carries the packet's 90 kHz timestamp; the packed-audio
					// forms take only the frames.
					if (streamMode == STREAMMODE_MP3)
						audioBytes = tsPacketizer.dataPacketsToMP3(id3Frames); 
					else if (streamMode == STREAMMODE_AAC)
						audioBytes = tsPacketizer.dataPacketsToAAC(id3Frames);
					else
						audioBytes = tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());

					if (audioBytes != null)
					{
						tsHolder = new CupertinoTSHolder(18, holder.getCodec(), audioBytes, 0, audioBytes.length, holder.getTimecode(), holder.getTimecode90());
						tsHolder.setDataLen(holder.getDataLen());
					}
					
					if (audioOnlyRendition)
					{
						byte[] audioBytesAudioOnly = null;
	
						if (holder.getCodec() == 2)
							audioBytesAudioOnly = tsPacketizer.dataPacketsToMP3(id3Frames); 
						else if (holder.getCodec() == 10)
							audioBytesAudioOnly = tsPacketizer.dataPacketsToAAC(id3Frames);
		
						if (audioBytesAudioOnly != null)
						{
							tsHolderAudioOnly = new CupertinoTSHolder(18, holder.getCodec(), audioBytesAudioOnly, 0, audioBytesAudioOnly.length, holder.getTimecode(), holder.getTimecode90());
							tsHolderAudioOnly.setDataLen(holder.getDataLen());
						}
					}

				}

			}
		}		
			
		// Both holders go through their own ordering paths, which decide when the bytes reach a
		// chunk.
		if (tsHolder != null)
			this.sortTS(tsHolder, false);

		if (tsHolderAudioOnly != null)
			this.sortAudioTS(tsHolderAudioOnly, false);

		
	}

	
	/**
	 * Applies new audio codec info to whichever chunks are open, so endChunkTS and endChunkAudioTS
	 * can flag the change, and logs it for repeaters.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);

		// The sequence number is taken and incremented outside chunkLock; only the list append is
		// locked.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
	}

	/**
	 * Video counterpart of setCodecInfoAudio: updates the open chunks and appends a video codec
	 * repeater item.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
		
	}

	
	/**
	 * Opens the audio-only chunk record and logs an audio-start repeater item. With encKeyChanged
	 * set, it first turns the repeater bytes back into the live key, once per object.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean encKeyChanged, int streamMode, int videoFormat, int audioFormat, long chunkTime, String encUrl, byte[] encRepeaterBytes)
	{

		touch(System.currentTimeMillis());
		
		// Runs at most once per object; after repeaterKeyApplied is set, later key-changed starts
		// skip the conversion.
		if (encKeyChanged && !repeaterKeyApplied)
		{
			synchronized(encLock)
			{
				
				if (encRepeaterBytes != null && repeaterKeyStr != null && encryptionInfo != null)
				{
					// Needs the repeater bytes, the repeater key string and existing encryption
					// info; if any is missing or the conversion returns null, the key stays as it
					// was.
					byte[] encKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					if (encKey != null)
					{
						encryptionInfo.setEncKeyBytes(encKey);
						encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKey));
						encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			
			}
			
			repeaterKeyApplied = true;
		}

		// The record takes the chunk index, start time, cache flag, key URL, repeater bytes and
		// mode that the playlist builder and repeaters read later.
		this.currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		this.currentAudioChunk.setStartTimecode(chunkTime);
		this.currentAudioChunk.setCacheable(cacheable);
		this.currentAudioChunk.setEncUrl(encUrl);
		this.currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentAudioChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoFormat, audioFormat, encUrl, chunkTime, encRepeaterBytes);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_START);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
	}
	
	/**
	 * Video counterpart of startChunkAudioTS: same one-time key recovery, then a fresh video chunk
	 * record and a start repeater item, built with no type set.
	 */
	public void startChunkTS(int chunkIndex, boolean encKeyChanged, int streamMode, int videoFormat, int audioFormat, long chunkTime, String encUrl, byte[] encRepeaterBytes)
	{

		touch(System.currentTimeMillis());
		
		if (encKeyChanged && !repeaterKeyApplied)
		{
			synchronized(encLock)
			{
				
				if (encRepeaterBytes != null && repeaterKeyStr != null && encryptionInfo != null)
				{
					byte[] encKey = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					if (encKey != null)
					{
						encryptionInfo.setEncKeyBytes(encKey);
						encryptionInfo.setEncKey(BufferUtils.encodeHexString(encKey));
						encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			
			}
			
			repeaterKeyApplied = true;
		}

		this.currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		this.currentVideoChunk.setStartTimecode(chunkTime);
		this.currentVideoChunk.setCacheable(cacheable);
		this.currentVideoChunk.setEncUrl(encUrl);
		this.currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentVideoChunk.setStreamMode(streamMode);


		// Built with the full chunk parameters so a repeater can start the same chunk with the
		// same key URL.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoFormat, audioFormat, encUrl, chunkTime, encRepeaterBytes);
		repeaterSequence++;

		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
	}


	
	/**
	 * Finishes the audio-only chunk in three separately guarded steps: log an end repeater item,
	 * compute duration and codec change with optional logging, then store the chunk and rebuild
	 * the audio playlist. A failure in one step still lets the later ones run.
	 */
	public void endChunkAudioTS(long chunkTime)
	{

		touch(System.currentTimeMillis());
		
		// Each step has its own catch, so a logging or repeater failure cannot keep the chunk out
		// of the playlist.
		try
		{
			
			if (this.currentAudioChunk != null)
			{
		
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, this.currentAudioChunk.getChunkIndex(), chunkTime);
				repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_END);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
		
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 906 / 238)+getContextStr()+FileChunk.equals(1017 / 155, "")+e.toString());
		}
		
		long duration = 0;
		
		try
		{
			if (this.currentAudioChunk != null)
			{
				// Duration is end minus start time: a chunk from 120000 ms to 130150 ms lasts
				// 10150 ms, and that figure also feeds the bitrate calculation.
				duration = (chunkTime - this.currentAudioChunk.getStartTimecode());
				
				boolean bNewCodecInfo = false;

				// No change is flagged for the first chunk, or when the chunk has no audio info.
				if (lastAudioOnlyCodecInfo != null)
				{
					if (this.currentAudioChunk.getCodecInfoAudio() != null && !lastAudioOnlyCodecInfo.equals(this.currentAudioChunk.getCodecInfoAudio()))
						bNewCodecInfo = true;				
				}

				lastAudioOnlyCodecInfo = currentAudioChunk.getCodecInfoAudio();

				
				this.currentAudioChunk.setNewCodecInfo(bNewCodecInfo);
				this.currentAudioChunk.setDuration(duration);

				// A maxChunkLogCount of 0 logs every chunk; otherwise only chunk indexes up to
				// that count are logged.
				if (maxChunkLogCount == 0 || this.currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(416 / 97, "")+getContextStr()+Base64.copyValueOf("", 31 - -44)+Base64.copyValueOf("", 5 * 29)+this.currentAudioChunk.getChunkIndex()+FileChunk.equals(16 + 79, "")+streamModeName(audioStreamMode)+Base64.copyValueOf("", 61 + 74)+this.currentAudioChunk.getAudioCount()+Base64.copyValueOf("", 122 + 20)+duration);
				}
				
				if (logChunkOverhead)
				{
					long dataSize = 0;
					long blockLen = 0;
					
					dataSize = this.currentAudioChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
					for (LiveStreamingCupertinoBlock b : blockList)
					{
						blockLen += b.getLen();
					}
					
					// Overhead as a percent with two decimals: 1100000 block bytes over 1000000
					// data bytes gives 100000*10000/1000000 = 1000, so 10.0. Zero data size
					// throws, which the catch below logs.
					double overhead = (blockLen-dataSize)*10000L/dataSize/100.0;
					
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 85 - 63)+getContextStr()+FileChunk.equals(79 + 42, "")+this.currentAudioChunk.getChunkIndex()+FileChunk.equals(83 - 6, "")+blockLen+""+dataSize+Base64.copyValueOf("", -31 - 3)+overhead+"");
				}
				
				
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 38 - 7)+getContextStr()+Base64.copyValueOf("", 396 / 66)+e.toString());
		}

		try
		{
			// Falls back to the current counter when no chunk is open, so trimming still uses a
			// sensible index.
			int chunkIndex = this.chunkIndex;
				
			synchronized(chunkLock)
			{
				if (this.currentAudioChunk != null)
				{
					// The bitrate sample and the map entry are updated together under chunkLock,
					// so getCalculatedAudioBitrate never sees one without the other.
					audioBitrateCalc.addChunk(this.currentAudioChunk.getSize(), duration);
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					
					chunkIndex = this.currentAudioChunk.getChunkIndex();
				}

				trimAudioChunks(chunkIndex);
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 49 * 61)+getContextStr()+Base64.copyValueOf("", 30 - 21)+e.toString());
		}

		// Cleared even when a step failed, so addToChunkAudioTS does not touch a finished chunk.
		this.currentAudioChunk = null;
		
	}

	
	/**
	 * Finishes the video chunk with the same three guarded steps as endChunkAudioTS; it also trims
	 * old repeater items and counts finished chunks.
	 */
	public void endChunkTS(long chunkTime)
	{

		touch(System.currentTimeMillis());
		
		try
		{
			
			if (this.currentVideoChunk != null)
			{
		
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, this.currentVideoChunk.getChunkIndex(), chunkTime);
				repeaterSequence++;
				
				synchronized(chunkLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
		
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 35 * 57)+getContextStr()+Base64.copyValueOf("", 38 - 52)+e.toString());
		}
		
		long duration = 0;		
		
		try
		{
			if (this.currentVideoChunk != null)
			{
				duration = (chunkTime - this.currentVideoChunk.getStartTimecode());

								
				// A change in either the audio or the video codec info marks the chunk, and the
				// playlist then adds an extra marker line before its entry; it is not flagged when
				// either side is null.
				boolean bNewCodecInfo = false;

				if (lastAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
						bNewCodecInfo = true;				
				}

				if (lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
						bNewCodecInfo = true;				
				}
				
				// Overwritten even with null, so a chunk without info resets the comparison for
				// the next one.
				lastAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				
				this.currentVideoChunk.setNewCodecInfo(bNewCodecInfo);
				this.currentVideoChunk.setDuration(duration);
	
				if (maxChunkLogCount == 0 || this.currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", -64 - -35)+getContextStr()+FileChunk.equals(92 + 77, "")+FileChunk.equals(92 + 72, "")+this.currentVideoChunk.getChunkIndex()+FileChunk.equals(-25 - 16, "")+streamModeName(streamMode)+FileChunk.equals(68 + 18, "")+this.currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+FileChunk.equals(977 / 171, "")+duration);
				}			
				
				if (logChunkOverhead)
				{
					long dataSize = 0;
					long blockLen = 0;
					
					dataSize = this.currentVideoChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
					for (LiveStreamingCupertinoBlock b : blockList)
					{
						blockLen += b.getLen();
					}
					
					// Same percent calculation as the audio path: (block bytes minus data bytes)
					// relative to data bytes, with two decimals.
					double overhead = (blockLen-dataSize)*10000L/dataSize/100.0;
					
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 668 / 174)+getContextStr()+FileChunk.equals(-47 - 33, "")+this.currentVideoChunk.getChunkIndex()+Base64.copyValueOf("", 34 + 64)+blockLen+""+dataSize+Base64.copyValueOf("", 90 - 13)+overhead+"");
				}

			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 97 - 18)+getContextStr()+Base64.copyValueOf("", 306 / 47)+e.toString());
		}
		
		try
		{
			int chunkIndex = this.chunkIndex;
				
			synchronized(chunkLock)
			{
				if (this.currentVideoChunk != null)
				{
					videoBitrateCalc.addChunk(this.currentVideoChunk.getSize(), duration);
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					
					chunkIndex = this.currentVideoChunk.getChunkIndex();
				}

				// Runs under chunkLock, which trimVideoChunks relies on because it also edits
				// repeaterHolders.
				trimVideoChunks(chunkIndex);
				buildVideoPlaylist();
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(127 - 105, "")+getContextStr()+FileChunk.equals(825 / 130, "")+e.toString());
		}

		// Counted even when the steps above failed or no chunk was open.
		chunkEndCount++;
		this.currentVideoChunk = null;

	}
	
	/**
	 * Logs the block as an audio repeater item, then appends its bytes to the open audio-only
	 * chunk and updates its counts and payload size.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{

		touch(System.currentTimeMillis());
		
		// Reads the open chunk's index, so an audio-only chunk must have been started first.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, this.currentAudioChunk.getChunkIndex(), tsHolder);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_TS);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
		
		if (this.currentAudioChunk != null)
		{
			
			int packetLen = 0;
			
			byte[] packetBytes = tsHolder.getBlock();
			packetLen = tsHolder.getLen();
			
			// Types other than audio and video, such as headers and data, add bytes without
			// changing any count.
			switch(tsHolder.getType())
			{
				case 8:
					this.currentAudioChunk.incAudioCount();
					break;
				case 9:
					this.currentAudioChunk.incVideoCount();
					if (tsHolder.isKey())
						this.currentAudioChunk.incVideoKeyCount();
					break;
			}
			
			this.currentAudioChunk.addBlock(packetBytes, tsHolder.getOffset(), packetLen);
			// Counts the original payload length, not the block length; the gap between the two is
			// what the overhead log reports.
			this.currentAudioChunk.incDataSize(tsHolder.getDataLen());
			
		}

	}

	/**
	 * Main-chunk counterpart of addToChunkAudioTS: logs a repeater item, then appends the block,
	 * updates the counts and adds the payload size.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{

		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, this.currentVideoChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		
		synchronized(chunkLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
		
		if (this.currentVideoChunk != null)
		{
			
			int packetLen = 0;
			
			byte[] packetBytes = tsHolder.getBlock();
			packetLen = tsHolder.getLen();
			
			switch(tsHolder.getType())
			{
				case 8:
					this.currentVideoChunk.incAudioCount();
					break;
				case 9:
					this.currentVideoChunk.incVideoCount();
					if (tsHolder.isKey())
						this.currentVideoChunk.incVideoKeyCount();
					break;
			}
			
			this.currentVideoChunk.addBlock(packetBytes, tsHolder.getOffset(), packetLen);
			this.currentVideoChunk.incDataSize(tsHolder.getDataLen());
			
		}

	}

	/**
	 * Highest sequence number in the repeater log, or -1 when the log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		
		synchronized(chunkLock)
		{
			int repeaterHoldersLen = repeaterHolders.size();
			if (repeaterHoldersLen > 0)
			{
				lastSequence = repeaterHolders.get(repeaterHoldersLen-1).getSequence();
			}
		}
		
		return lastSequence;
	}
	
	
	/**
	 * Appends repeater items to the caller's list under chunkLock: all of them for a negative
	 * lastSequence, otherwise those from lastSequence on, including that one.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holders, long lastSequence)
	{

		synchronized(chunkLock)
		{
			if (lastSequence < 0)
			{
				holders.addAll(repeaterHolders);
			}
			else
			{
				int repeaterHoldersLen = repeaterHolders.size();
				if (repeaterHoldersLen > 0)
				{
					// Works because sequences in the list are consecutive: first 100 and
					// lastSequence 105 give offset 5, so copying starts at the item with sequence
					// 105.
					int sequenceOffset = (int)(lastSequence - repeaterHolders.get(0).getSequence());
					
					if (sequenceOffset >= 0)
					{
						// An offset past the end copies nothing, and a negative offset (items
						// already trimmed) skips the copy altogether.
						for(int i=sequenceOffset;i<repeaterHoldersLen;i++)
						{
							holders.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}

	}
	
	/**
	 * Removes the lowest-index audio chunks until at most chunkDurationMaxLen remain; with 10,
	 * storing chunk 11 removes chunk 1.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		while(true)
		{
			if (this.audioChunks.size() > this.chunkDurationMaxLen)
				this.audioChunks.remove(this.audioChunks.firstKey());
			else
				break;

		}
	}
	
	/**
	 * Trims the video chunk map the same way, then drops repeater items that belong to chunks
	 * older than the repeater window. The caller must hold chunkLock.
	 */
	private final void trimVideoChunks(int chunkIndex)
	{

		while(true)
		{
			if (this.videoChunks.size() > this.chunkDurationMaxLen)
				this.videoChunks.remove(this.videoChunks.firstKey());
			else
				break;
		}

		// Example: newest chunk 20 with repeaterChunkCount 3 drops items for chunk ids below 17.
		// Trimming stops at the first item kept, so items behind it are not checked.
		int repeaterHoldersLen = repeaterHolders.size(); 
		while(repeaterHoldersLen > 0)
		{
			CupertinoRepeaterHolder repeaterItem = repeaterHolders.get(0); 
			if (repeaterItem.getChunkId() < chunkIndex - this.repeaterChunkCount)
			{
				repeaterHolders.remove(0);
				repeaterHoldersLen--;
			}
			else
			{
				break;
			}
		}

	}
	
	/**
	 * Maps a requested file name to a chunk index and returns that finished video chunk; a
	 * negative index, an unknown index or a parse error gives null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = this.videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(651 / 128, "")+e.toString());
		}
		
		return chunk;
	}	
	
	/**
	 * Audio-only counterpart of getChunkByFilename, looking in audioChunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock)
				{
					chunk = this.audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.copyValueOf("", 286 / 86)+e.toString());
		}
		
		return chunk;
	}	

	
	/**
	 * Exposes the lock that guards the published strings, for callers that must read several of
	 * them consistently.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each getter below returns the value most recently published by a playlist build.
	 */
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}		
	}

	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}		
	}
	
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}

	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}		
	}

	/**
	 * True only while the published video playlist equals the fixed text compared here.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmpty = false;
		
		synchronized(playlistLock)
		{
			isEmpty = playlistStr.equals(Base64.copyValueOf("", 87 + 18));
		}
		
		return isEmpty;
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmpty = false;
		
		synchronized(playlistLock)
		{
			isEmpty = playlistAudioStr.equals(FileChunk.equals(219 / 70, ""));
		}
		
		return isEmpty;
	}
	
	
	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks: header lines,
	 * target duration, media sequence, then a key line whenever the key URL changes, and a
	 * duration line plus URI per chunk. It also records the codecs string and publishes both under
	 * playlistLock.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.equals(-18 - 50, ""));

		String codecsStr = null;
		
		try
		{
			int chunkLen = audioChunks.size();
			
			if (chunkLen > 0)
			{
	
				// Window start: 10 stored chunks with a count of 3 gives positions 7, 8 and 9;
				// fewer chunks than the count start at 0.
				int chunksPlayBackLen = this.playlistChunkCount;
				int minChunkIndex = chunkLen - chunksPlayBackLen;
				if (minChunkIndex < 0)
					minChunkIndex = 0;

				// Version 3 unless the application context is the Cupertino streamer context,
				// which supplies its own.
				int extXVersion = 3;
	
				if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
					
				// The starting text is kept only for an empty map; with chunks, the buffer is
				// rebuilt from scratch.
				sb.setLength(0);
				
				// Chunks are looked up as first key plus position, which relies on the stored keys
				// being consecutive; trimming from the front keeps them so.
				int firstVideoChunkIndex = (this.audioChunks.get(this.audioChunks.firstKey())).getChunkIndex();
				
				LiveStreamPacketizerCupertinoChunk minVideoChunk = this.audioChunks.get(new Integer(firstVideoChunkIndex+minChunkIndex)); 
				
				sb.append(FileChunk.equals(63 * 59, ""));
				
				if (extXVersion > 0)
					sb.append(Base64.copyValueOf("", 112 + 101).replace("", extXVersion+"")+"\n");

				// Resets the remembered maximum when unset or above five times the target: with a
				// target of 10000, a stored 60000 becomes 10000, and window durations of 9800 and
				// 10400 then raise it to 10400.
				if (audioMaxDuration < 0 || audioMaxDuration > (chunkDurationTarget*5))
					audioMaxDuration = chunkDurationTarget;
				
				// The maximum only grows within a window, so the target duration never falls below
				// the longest chunk listed.
				for (int i=minChunkIndex; i<chunkLen; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(firstVideoChunkIndex+i)); 
					
					if (chunk.getDuration() > audioMaxDuration)
						audioMaxDuration = chunk.getDuration();							
				}
				
				
				sb.append(FileChunk.equals(222 / 47, "")+((cacheable) ? Base64.copyValueOf("", 1079 / 163) : FileChunk.equals(28 - -47, ""))+"\n");
				sb.append(Base64.copyValueOf("", 5 * 13)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioMaxDuration)+"\n");
				// The media sequence is the index of the first chunk in the window, so it moves up
				// by one with each new chunk once the window is full.
				sb.append(Base64.copyValueOf("", 8 - -20)+minVideoChunk.getChunkIndex()+"\n");
				
				String lastEncUrl = "";

				
				for (int i=minChunkIndex; i<chunkLen; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(new Integer(firstVideoChunkIndex+i)); 

					// Taken from the first chunk in the window that yields a codecs string.
					if (codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					String chunkEncUrl = chunk.getEncUrl();
			
					// A key line is written only when the URL differs from the previous chunk's,
					// compared case-insensitively, so chunks sharing a key share one line.
					if (chunkEncUrl != null && chunkEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(chunkEncUrl))
					{
						String keyUrl = Base64.copyValueOf("", 509 / 74).replace("", FileChunk.equals(103 + 8, ""));
						
						String keySuffix = "";
						
						if (chunkEncUrl.indexOf("") >= 0)
							keySuffix = "";

						keyUrl = keyUrl.replace(FileChunk.equals(869 / 225, ""), chunkEncUrl+keySuffix+FileChunk.equals(51 * 11, ""));
						
						sb.append(keyUrl+"\n");

						lastEncUrl = chunkEncUrl;
					}

					// The relativeUrls setting picks between the two URI templates.
					String streamTemplate = (this.relativeUrls) ? Base64.copyValueOf("", 25 * 47) : Base64.copyValueOf("", -24 - 27);

					// Each entry is a duration line in seconds followed by titleStr, then a URI
					// filled with the chunk token, the chunk index and the extension for that
					// chunk's mode.
					sb.append(FileChunk.equals(510 / 142, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					sb.append(streamTemplate.replace(Base64.copyValueOf("", 21 * 21),"".replace(Base64.copyValueOf("", 35 * 13),this.chunkToken).replace(Base64.copyValueOf("", -2 - 29), chunk.getChunkIndex()+"")).replace(FileChunk.equals(13 * 41, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");	

				}
			}
		
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(29 * 7, "")+e.toString());
			e.printStackTrace();
		}

		
		// Published even after an exception, so readers see whatever was built up to that point.
		synchronized(playlistLock)
		{
			this.codecsAudioStr = codecsStr;
			this.playlistAudioStr = sb.toString();
		}

		
	}

	/**
	 * Builds the main video playlist the same way as the audio one, adding a marker line before
	 * chunks flagged with new codec info, and derives the codecs and resolution strings published
	 * with it.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.equals(17 * 39, ""));

		String codecsStr = null;
		String compatCodecsStr = null;
		String resolutionStr = null;
		
		try
		{
			
			int chunkLen = videoChunks.size();
			
			if (chunkLen > 0)
			{
	
				int chunksPlayBackLen = this.playlistChunkCount;
				int minChunkIndex = chunkLen - chunksPlayBackLen;
				if (minChunkIndex < 0)
					minChunkIndex = 0;

				int extXVersion = 3;
	
				if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
					
				sb.setLength(0);
				
				// Same consecutive-key lookup as the audio playlist: the position in the window is
				// added to the lowest stored index.
				int firstVideoChunkIndex = (this.videoChunks.get(this.videoChunks.firstKey())).getChunkIndex();
				
				LiveStreamPacketizerCupertinoChunk minVideoChunk = this.videoChunks.get(new Integer(firstVideoChunkIndex+minChunkIndex)); 
				
				sb.append(FileChunk.equals(33 * 61, ""));
				
				if (extXVersion > 0)
					sb.append(Base64.copyValueOf("", 182 / 35).replace("", extXVersion+"")+"\n");
					
				// Same bounding of the remembered maximum as the audio playlist, against five
				// times the chunk target.
				if (videoMaxDuration < 0 || videoMaxDuration > (chunkDurationTarget*5))
					videoMaxDuration = chunkDurationTarget;
				
				for (int i=minChunkIndex; i<chunkLen; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(firstVideoChunkIndex+i)); 
					
					if (chunk.getDuration() > videoMaxDuration)
						videoMaxDuration = chunk.getDuration();							
				}
				
				sb.append(FileChunk.equals(94 - 62, "")+((cacheable) ? Base64.copyValueOf("", 7 - -54) : Base64.copyValueOf("", 803 / 239))+"\n");
				sb.append(Base64.copyValueOf("", 9 * 9)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoMaxDuration)+"\n");
				sb.append(Base64.copyValueOf("", 708 / 107)+minVideoChunk.getChunkIndex()+"\n");
				
				String lastEncUrl = "";

				
				for (int i=minChunkIndex; i<chunkLen; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(new Integer(firstVideoChunkIndex+i)); 

					// Audio codecs, video codecs and resolution are each taken from the first
					// chunk in the window that yields a value, independently of one another.
					if (codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (compatCodecsStr == null)
						compatCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					String chunkEncUrl = chunk.getEncUrl();
					
					if (chunkEncUrl != null && chunkEncUrl.length() > 0)
					{
						if (!lastEncUrl.equalsIgnoreCase(chunkEncUrl))
						{
							String keyUrl = FileChunk.equals(15 * 37, "").replace("", FileChunk.equals(54 - -39, ""));
							
							String keySuffix = "";
							
							if (chunkEncUrl.indexOf("") >= 0)
								keySuffix = "";

							
							keyUrl = keyUrl.replace(Base64.copyValueOf("", 9 * 9), chunkEncUrl+keySuffix+FileChunk.equals(3 * 41, ""));
							
							sb.append(keyUrl+"\n");

							lastEncUrl = chunkEncUrl;

						}
					}
					
					
					String streamTemplate = (this.relativeUrls) ? Base64.copyValueOf("", 45 + 102) : FileChunk.equals(60 - 56, "");

					// Placed before the chunk's duration line so the new codec info applies from
					// that chunk onward.
					if (chunk.isNewCodecInfo())
						sb.append(Base64.copyValueOf("", 555 / 108));

					sb.append(Base64.copyValueOf("", -12 - 25) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					sb.append(streamTemplate.replace(Base64.copyValueOf("", 102 - 90),"".replace(Base64.copyValueOf("", 68 - 17),this.chunkToken).replace(FileChunk.equals(-64 - 13, ""), chunk.getChunkIndex()+"")).replace(Base64.copyValueOf("", 99 + 92), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");	

				}
			}
		
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.equals(431 / 62, "")+e.toString());
			e.printStackTrace();
		}

		
		// Published under playlistLock together, so readers holding the lock never see a playlist
		// with codecs from another build.
		synchronized(playlistLock)
		{

			// Video codecs come first, joined to the audio codecs; when only one side is known it
			// stands alone, and with neither the value is null.
			if (compatCodecsStr != null && codecsStr != null)
				this.codecsStr = compatCodecsStr+FileChunk.equals(12 + 121, "")+codecsStr;
			else if (compatCodecsStr != null)
				this.codecsStr = compatCodecsStr;
			else if (codecsStr != null)
				this.codecsStr = codecsStr;
			else
				this.codecsStr = null;
			
			
			this.resolutionStr = resolutionStr;

			this.playlistStr = sb.toString();
		}
		
		
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return this.audioOnlyRendition;
	}


	/**
	 * Rolling video bitrate plus the cost of the header and footer ID3 frames spread over the
	 * target duration; e.g. 500 header bytes with a 10000 ms target add 500*8*1000/10000 = 400
	 * bit/s.
	 */
	public long getCalculatedBitrate()
	{
		
		long bitrate = 0;
		
		synchronized(chunkLock)
		{
			bitrate = videoBitrateCalc.getBitrate();
			
			// Skips the ID3 share when the target is 0 or less, which would otherwise divide by
			// zero.
			if (chunkDurationTarget > 0)
			{
				long videoHeaderBitrate = ((videoHeaderId3.getSize()*8L*1000L) / chunkDurationTarget);
				bitrate += videoHeaderBitrate;
				
				long videoFooterBitrate = ((videoFooterId3.getSize()*8L*1000L) / chunkDurationTarget);
				bitrate += videoFooterBitrate;
			}

		}

		
		return bitrate;
	}

	/**
	 * Audio-only counterpart of getCalculatedBitrate, using the audio calculator and the audio
	 * frame sets.
	 */
	public long getCalculatedAudioBitrate()
	{
		
		long bitrate = 0;

		synchronized(chunkLock)
		{
			bitrate = audioBitrateCalc.getBitrate();
			
			if (chunkDurationTarget > 0)
			{
				long audioHeaderBitrate = ((audioHeaderId3.getSize()*8L*1000L) / chunkDurationTarget);
				bitrate += audioHeaderBitrate;
				
				long audioFooterBitrate = ((audioFooterId3.getSize()*8L*1000L) / chunkDurationTarget);
				bitrate += audioFooterBitrate;
				
			}

		}

		return bitrate;
	}
	
	/**
	 * Returns the live frame set, not a copy; changes made by the caller go into every later chunk
	 * header while data events are enabled.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return videoHeaderId3;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return videoFooterId3;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return audioHeaderId3;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return audioFooterId3;
	}

	/**
	 * The packet handler keeps the writer it got in configurePacketHandler, so a replacement set
	 * here reaches it only on the next stream reset.
	 */
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Read per data packet by addToChunk; null stops data packets from adding anything.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this object's own checks right away; the packet handler picks up the new value
	 * at its next configuration, and the TS packetizer only in init.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}

	/**
	 * Read at every TS chunk start, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}


	
	class FlushResults
	{
		
	}

	// bitrate over the last three chunks
	class BitrateCalculator
	{
		
		/**
		 * Stays -1 until the first chunk is added, and getBitrate returns it as is.
		 */
		long lastBitrate = -1;
		
		int sampleIndex = 0;
		long totalSize = 0;
		long totalDuration = 0;
		/**
		 * Ring buffer of three samples; sampleIndex modulo 3 picks the slot to overwrite.
		 */
		int[] sampleSize = new int[3];
		long[] sampleDuration = new long[3];
		
		/**
		 * Adds a chunk's size in bytes and duration in ms, drops the sample it overwrites from the
		 * totals, and recomputes the bitrate in bits per second.
		 */
		public void addChunk(int size, long duration)
		{
			
			// From the fourth chunk on, the slot being reused is subtracted first, so the totals
			// always cover the last three chunks.
			if (sampleIndex >= sampleSize.length)
			{
				totalSize -= sampleSize[sampleIndex%sampleSize.length];
				totalDuration -= sampleDuration[sampleIndex%sampleSize.length];
			}

			totalSize += size;
			totalDuration += duration;
			
			sampleSize[sampleIndex%sampleSize.length] = size;
			sampleDuration[sampleIndex%sampleSize.length] = duration;
			
			
			// Example: three chunks of 1250000 bytes over 10000 ms each give 3750000*8*1000/30000
			// = 1000000 bit/s. A zero total duration yields 1 instead of dividing by zero.
			if (totalDuration > 0)
				lastBitrate = (totalSize * 8 * 1000) / totalDuration;
			else
				lastBitrate = 1;

			
			sampleIndex++;
		}
		
		public long getBitrate()
		{
			return lastBitrate;
		}
		
	}

}

/*
 * Turns a live stream into numbered chunks and keeps a rolling window of them, along with the
 * playlist text and ABST bootstrap boxes that describe that window. A SanJosePacketHandler
 * receives every packet through internalHandlePacket and calls back startChunk, addToChunk and
 * endChunk. Packets are converted to blocks, interleaved by timecode in sortTS, passed one step
 * late through encryptTS and appended to the open chunk by addToChunkTS. Each event is also
 * recorded as a SanJoseRepeaterHolder with a consecutive sequence number, which
 * getRepeaterItemsSanJose hands out from a given sequence on. When a chunk ends it is stored, old
 * chunks and repeater entries are trimmed, and the playlists and ABST boxes are rebuilt, all under
 * one shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ISanJoseChunkWriter so that the packet handler it owns can call back into it with
 * chunk boundaries and packets.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter {
	
	// debug mode details
	private boolean debugMode = false;
	/**
	 * Passed on to the packet handler by applyPacketHandlerSettings and not read anywhere else in
	 * this class.
	 */
	private boolean debugAACTimecodes = false;
	/**
	 * When set, endChunkTS logs each finished chunk's block bytes against its payload bytes,
	 * together with the overhead percentage.
	 */
	private boolean debugRepeaterStats = false;
	
	// number of chunks kept for and needed by the playlist
	private int maxPlaylistChunks = 10;
	/**
	 * Works with maxPlaylistChunks above: trimChunkHistory drops the oldest chunks beyond the
	 * maximum, and isPlaylistReady needs at least this many stored.
	 */
	private int minPlaylistChunks = 1;
	
	// chunk creation details
	private int chunkLogLimit = 10;
	private int fragmentLookback = 4;						// number of chunks listed in the ABST fragment run table
	/**
	 * trimChunkHistory removes leading repeater entries whose chunk id is below the newest chunk
	 * index minus this window.
	 */
	private int repeaterChunkWindow = 4;					// limit on the number of chunks to allow in the repeater list
	/**
	 * Only handed to the packet handler and logged in init; chunk boundaries are decided by the
	 * handler, not here.
	 */
	private int chunkDurationTarget = 10000;				// playlist chunk duration target in milliseconds
	private int chunkDurationTolerance = 500;				// playlist chunk duration tolerance
	/**
	 * Like maxSaveHolderSize, maxChunkKeyCount, chunkBreakOnPTS and packetSortTime below, this
	 * value is only copied into the packet handler.
	 */
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	// store a list of the repeater holders for the SanJose Protocol
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	private String encryptionKeyStr = null;								// from the stream and application properties
	private String repeaterKeyStr = null;								// from the stream and application properties
	private SanJoseEncInfo encInfo = null;								// holder for the encryption URL and key
	/**
	 * Only startChunkTS checks and sets this flag, so a repeater key is turned back into an
	 * encryption key at most once.
	 */
	private boolean encKeyEstablished = false;							// set once the encryption key has been established
	
	private boolean allowCaching = true;
	
	private String streamName = null;
	private String title = null;
	
	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean cacheable = false;									// off by default
	
	/**
	 * Guards chunks, repeaterHolders, the playlist strings and the ABST data. getLock exposes it
	 * so that getMultibitratePlaylistF4M can read another packetizer's chunks under that
	 * packetizer's own lock.
	 */
	private Object lock = new Object();
	
	// stored repository of 0 or more chunks
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by startChunk and used as the new chunk's index, so keys in chunks are
	 * consecutive. buildAbstData relies on this when it looks chunks up as first key plus offset.
	 */
	private int chunkCounter = 0;
	/**
	 * Replaced as a whole by buildPlaylistStrings, so readers get the result of the last build.
	 */
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	
	private ABSTData abstFullData = new ABSTData();								// 0 or 1 ABST box
	private ABSTData abstAltData = new ABSTData();								// 0 or 1 ABST box
	/**
	 * Chooses which of the two boxes getABSTStartData returns.
	 */
	private boolean useFullAbstStart = true;
	/**
	 * Stays -1 until the first rebuild; after that it equals abstSequence.
	 */
	private int abstBootstrapVersion = -1;
	
	/**
	 * Next sequence number for a repeater holder. Every holder added to repeaterHolders takes this
	 * value, and it is then incremented. Sequences in the list therefore rise by one per entry,
	 * which getRepeaterItemsSanJose uses to turn a sequence into a list index.
	 */
	private long repeaterSequence = 0;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();	// accepts the audio and video packets
	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	private int chunkId = -1;
	/**
	 * Track ids from the last startChunk call. sortTS interleaves audio and video only when
	 * neither of these is -1.
	 */
	private int firstAudioIndex = -1;
	private int firstVideoIndex = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;

	/**
	 * Holds one block back so that encryptTS can tell the encryptor which block is the last of a
	 * chunk.
	 */
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;

	/**
	 * Queues of audio (type 8) and video (type 9) blocks. A block waits here in sortTS until a
	 * block of the other type arrives, so that the two can be written in timecode order.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();

	/**
	 * Incremented on every playlist rebuild and written into both ABST boxes as the bootstrap info
	 * version.
	 */
	private int abstSequence = 0;
	/**
	 * Bits per second. It is set once, from the oldest stored chunk that has both a size and a
	 * duration, and stays 0 until then.
	 */
	private int averageBitrate = 0;
	/**
	 * Empty unless init turns it on; it is substituted into the playlist URLs that
	 * buildPlaylistStrings produces.
	 */
	private String randomId = "";

	/**
	 * Reads every setting from the stream and application properties, configures the packet
	 * handler, and then sets up the encryption info with its repeater key bytes.
	 */
	@Override
	public void init(String streamName, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, title, appInstance, packetizerItem);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamName = streamName;
		
		// The title falls back to the stream name when no property supplies one. buildAbstData
		// writes it as the ABST movie identifier.
		this.title = props.getPropertyStr(FileChunk.equals(20 - 6, ""), this.title);
		if (this.title == null)
			this.title = streamName;
		
		// check if we should cache this data
		allowCaching = props.getPropertyBoolean(Base64.copyValueOf("", 48 + 116), allowCaching);
		// Each lookup passes the value found so far as its default, so in every chain like this
		// one a later key decides only where it supplies a value.
		allowCaching = props.getPropertyBoolean(FileChunk.equals(5 * 19, ""), allowCaching);
		// The application properties are read after the stream properties here, so they take
		// precedence.
		allowCaching = appProps.getPropertyBoolean(Base64.copyValueOf("", 93 + 21), allowCaching);
		allowCaching = appProps.getPropertyBoolean(FileChunk.equals(644 / 184, ""), allowCaching);
		
		useFullAbstStart = appProps.getPropertyBoolean(Base64.copyValueOf("", 28 - 39), useFullAbstStart);

		maxPlaylistChunks = props.getPropertyInt(FileChunk.equals(1 + 102, ""), maxPlaylistChunks);
		maxPlaylistChunks = props.getPropertyInt(FileChunk.equals(482 / 69, ""), maxPlaylistChunks);
		
		minPlaylistChunks = props.getPropertyInt(Base64.copyValueOf("", 38 + 26), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.equals(76 + 106, ""), minPlaylistChunks);
	
		chunkLogLimit = props.getPropertyInt(FileChunk.equals(-31 - -61, ""), chunkLogLimit);
		chunkLogLimit = props.getPropertyInt(Base64.copyValueOf("", 101 + 62), chunkLogLimit);
		
		fragmentLookback = props.getPropertyInt(FileChunk.equals(132 / 32, ""), fragmentLookback);
		fragmentLookback = props.getPropertyInt(FileChunk.equals(-42 - -38, ""), fragmentLookback);
		
		repeaterChunkWindow = props.getPropertyInt(Base64.copyValueOf("", 34 + 107), repeaterChunkWindow);
		repeaterChunkWindow = props.getPropertyInt(Base64.copyValueOf("", 10 - -54), repeaterChunkWindow);

		chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 68 - 49), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.equals(11 + 102, ""), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(Base64.copyValueOf("", 1291 / 196), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.copyValueOf("", 39 + 59), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(FileChunk.equals(49 * 21, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.equals(13 * 47, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(FileChunk.equals(9 * 43, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.copyValueOf("", 45 * 15), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(Base64.copyValueOf("", 197 / 46), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.copyValueOf("", 100 + 94), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.copyValueOf("", 215 / 66), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.copyValueOf("", 30 + 110), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(FileChunk.equals(100 + 91, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.equals(50 - 10, ""), packetSortTime);
		
		debugMode = props.getPropertyBoolean(FileChunk.equals(68 - 18, ""), debugMode);
		debugMode = props.getPropertyBoolean(Base64.copyValueOf("", 96 - 16), debugMode);
		
		debugAACTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 12 + 25), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(FileChunk.equals(13 * 35, ""), debugAACTimecodes);
		
		debugRepeaterStats = props.getPropertyBoolean(FileChunk.equals(30 - 36, ""), debugRepeaterStats);
		
		cacheable = props.getPropertyBoolean(Base64.copyValueOf("", 11 + 1), cacheable);
		cacheable = props.getPropertyBoolean(FileChunk.equals(31 * 43, ""), cacheable);

		// encryption details, the application properties override the stream properties
		encryptionKeyStr = props.getPropertyStr(Base64.copyValueOf("", 24 - 53), encryptionKeyStr);
		encryptionKeyStr = appProps.getPropertyStr(FileChunk.equals(39 * 57, ""), encryptionKeyStr);
		repeaterKeyStr = props.getPropertyStr(FileChunk.equals(335 / 62, ""), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(Base64.copyValueOf("", -53 - -63), repeaterKeyStr);
		
		boolean useRandomId = props.getPropertyBoolean(FileChunk.equals(37 * 51, ""), false);
		useRandomId = appProps.getPropertyBoolean(Base64.copyValueOf("", 19 * 7), useRandomId);
		// The random id is a fixed prefix plus eight random characters. It is created only when
		// either property turns it on, and the application property is read last.
		if (useRandomId)
			this.randomId = Base64.copyValueOf("", 37 * 33) + HTTPStreamerUtils.getRandomString(8);

		// Must come after all of the reads above, since it copies those values into the packet
		// handler.
		applyPacketHandlerSettings();
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(1065 / 174, "") + contextStr + Base64.copyValueOf("", 73 - 52) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 103 - 29) + contextStr + Base64.copyValueOf("", 27 - -35) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 125 - 3) + contextStr + FileChunk.equals(-54 - 33, "") + fragmentLookback);
		
		if (debugMode)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(3 * 29, "") + contextStr + Base64.copyValueOf("", 837 / 201));
		}
		
		// set up the encryption info
		if (encryptionKeyStr != null)
		{
			// check if the encryption key has been provided
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// If the streamer context has no key, encInfo stays null and chunks are started with
			// an empty encryption URL.
			if (encKey != null)
			{
				// The application module callbacks are told about the key before the encryption
				// info object is built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encKeySource = encryptionKeyStr;
				if (!encKeySource.endsWith(""))
					encKeySource += "";
				
				// The key source is the configured value followed by the application name, the
				// application instance name and the stream name.
				encKeySource += appInstance.getApplication().getName() + "";
				encKeySource += appInstance.getName() + "";
				encKeySource += streamName + FileChunk.equals(8 + 100, "");
				
				// The key is kept both as raw bytes and as hex text. setInternal marks info built
				// on this path, as opposed to the info looked up in the else branch.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeySource);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Without a configured key, the encryption info is looked up for the stream; the null
			// check below covers the case where none is found.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// if an encryption info object was retrieved, prepare the URL and the encrypted repeater key bytes
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			// A configured repeater key turns the encryption key into the bytes carried by every
			// chunk-start repeater entry. startChunkTS performs the reverse step with the same
			// repeater key.
			if (repeaterKeyStr != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(-42 - -61, "") + contextStr + FileChunk.equals(501 / 118, "") + encInfo.getEncKey().substring(28));
			
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 55 * 33) + contextStr + FileChunk.equals(1266 / 231, "") + encInfo.getEncUrl());
		}
	}
	
	/**
	 * Set all of the packet handler properties.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		// Registering this object as chunk writer is what makes the handler call startChunk,
		// addToChunk and endChunk here. internalResetStream repeats this whole setup for every new
		// handler.
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	/**
	 * Returns null when init set up no encryption info; the same holds for getEncryptionURL.
	 */
	public byte[] getEncryptionKeyBytes() 
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL() 
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	/**
	 * Forwards the stream start to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Replaces the packet handler with a new one, which discards whatever the old handler had
	 * buffered. The settings are applied to the new handler, and resetStream then clears this
	 * object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 41 * 39) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	/**
	 * Drops the open chunk, any queued or pending blocks and all stored chunks, then records the
	 * reset in the repeater list.
	 */
	public void resetStream()
	{
		currentChunk = null;
		
		pendingTS = null;
		audioHolders.clear();
		videoHolders.clear();

		if (encryptor != null)
			encryptor.close();
		
		encryptor = null;
		
		synchronized(lock)
		{
			chunks.clear();
			updatePlaylists();
		}
		
		// The reset marker is a holder built from the sequence alone. It is added only if the last
		// entry in the list has a different type, so repeated resets leave a single marker.
		// repeaterSequence advances only when the holder is actually added.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		
		synchronized(lock)
		{
			boolean addToList = true;
			int size = repeaterHolders.size();
			if (size > 0)
			{
				if (repeaterHolders.get(size-1).getRepeaterType() == holder.getRepeaterType())
					addToList = false;
			}
			
			if (addToList)
			{
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}
	
	/**
	 * Updates the activity time and hands the packet to the handler, which decides chunk
	 * boundaries and calls back into this object.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		
		// pass the packet to the packet handler (which is a SanJosePacketHandler object)
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Converts the packet to a block and stores it as metadata covering the whole block. If
	 * conversion returns null, nothing is recorded.
	 */
	public void setMetaData(SanJosePacketHolder metaDataHolder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(metaDataHolder);
		if (block != null) {
			setMetaData(new SanJoseTSHolder(metaDataHolder.getType(), metaDataHolder.getCodec(), block, 0, block.length, metaDataHolder.getTimecode()));
		}
	}
	
	/**
	 * Attaches the metadata to the open chunk, if there is one, and always appends a metadata
	 * repeater entry. When no chunk is open, the metadata is recorded only in the repeater list.
	 */
	public void setMetaData(SanJoseTSHolder metaDataHolder)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(metaDataHolder);
		
		// repeaters
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, 0, metaDataHolder);
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Follows the same pattern as setMetaData: the codec info goes to the open chunk, if any, and
	 * into a repeater entry of the audio codec type.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		
		// repeaters
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		holder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * The video codec info of the newest stored chunk is what buildPlaylistStrings and
	 * getMultibitratePlaylistF4M use for the display size.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);
		
		// repeaters
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		holder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Prints repeater types to standard output, once for each run of consecutive entries of the
	 * same type. For example, types A, A, B, A print A, B, A. The list is read without taking the
	 * lock.
	 */
	public void debugDumpRepeater()
	{
		int type = -1;
		System.out.println(FileChunk.equals(29 * 39, ""));
		
		for(SanJoseRepeaterHolder holder : repeaterHolders) {
			if (holder.getRepeaterType() == type)
				continue;
			type = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(type));
		}
	}
	
	
	// called by the packet handler when a new chunk starts
	public void startChunk(int streamMode, int audioTrackId, int videoTrackId, long timecode)	
	{
		// The counter gives each chunk its index, so the first chunk after construction gets index
		// 1.
		chunkCounter++;
		this.chunkId = streamMode;
		this.firstAudioIndex = audioTrackId;
		this.firstVideoIndex = videoTrackId;
		
		// Without encryption info, the chunk gets an empty URL and no repeater key bytes.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null) {
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		// useAesEncryption is false on this call, so startChunkTS leaves the key alone.
		startChunkTS(chunkCounter, false, streamMode, audioTrackId, videoTrackId, timecode, encUrl, encRepeaterBytes);

		// marker block of type 18 with a 4 byte tag at offset 4
		byte[] dvrBuffer = new byte[8];
		// The first four bytes stay zero here; endChunk later overwrites them with the finished
		// chunk size.
		System.arraycopy(FileChunk.equals(18 - 45, "").getBytes(), 0, dvrBuffer, 4, 4);
		// Type 18 is neither audio nor video, so sortTS passes it straight to encryptTS. There it
		// becomes the pending block, and so it is the first block added to the new chunk.
		sortTS(new SanJoseTSHolder(18, -1, dvrBuffer, 0, dvrBuffer.length, timecode), false);
	}
	
	/**
	 * Flushes every queued block into the open chunk, writes the chunk size into its first block
	 * and then closes the chunk.
	 */
	public void endChunk(long highestTimecode)
	{
		// Flushing ends with a null holder, which writes the pending block marked as last. This
		// puts every block into the chunk before its size is read.
		sortTS(null, true);
		
		// The first block is the marker that startChunk queued. Its first four bytes receive
		// currentChunk.getSize().
		if (currentChunk.getBlockList().size() > 0) {
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			long blocksize = currentChunk.getSize();
			BufferUtils.longToByteArray(blocksize, block.getBuffer(), block.getOffset(), 4);
		}
		
		endChunkTS(highestTimecode);

		if (encryptor != null)
			encryptor.close();
		
		encryptor = null;
	}

	/**
	 * Orders audio and video blocks by timecode before they reach encryptTS. Until both track ids
	 * are known, and for any other block type, blocks go straight through. Without flush, a block
	 * is released only while both queues hold one, because only then is the earliest block known.
	 * With flush, both queues drain. Example: audio [100, 140] and video [120] release 100, then
	 * 120, and keep 140 waiting. On equal timecodes, audio goes first.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		if (firstAudioIndex == -1 || firstVideoIndex == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
				case 8:
					audioHolders.add(tsHolder);
					break;
				case 9:
					videoHolders.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
				}
			}
			
			boolean canFlush = (flush == false) ? (audioHolders.size() > 0 && videoHolders.size() > 0) : (audioHolders.size() > 0 || videoHolders.size() > 0); 
			while (canFlush)
			{
				// An empty queue reports Long.MAX_VALUE, so during a flush the other queue always
				// supplies the next block.
				long audioTimecode = audioHolders.size() > 0 ? audioHolders.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = videoHolders.size() > 0 ? videoHolders.get(0).getTimecode() : Long.MAX_VALUE;
				if (videoTimecode < audioTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
				canFlush = (flush == false) ? (audioHolders.size() > 0 && videoHolders.size() > 0) : (audioHolders.size() > 0 || videoHolders.size() > 0); 
			}
		}
		
		// The flush ends with encryptTS(null), so the last block is written with its final flag
		// set and nothing stays pending.
		if (flush == true) {
			encryptTS(null);
		}
	}
	
	/**
	 * Writes the previously pending block and keeps the new one pending. This one-block delay lets
	 * the encryptor learn, through a null holder, which block ends the chunk. Without an
	 * encryptor, or when encryptChunk returns null, the pending block keeps its original bytes.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder) {
		// encrypt pendingTS if there is one
		// - a null tsHolder marks the pending block as the last one of the chunk
		if (pendingTS != null) {
			if (encryptor != null) {
				byte[] encryptedPacket = encryptor.encryptChunk(pendingTS.getBlock(), pendingTS.getOffset(), pendingTS.getLen(), (tsHolder == null));
				if (encryptedPacket != null) {
					pendingTS.setBlock(encryptedPacket);
					pendingTS.setOffset(0);
					pendingTS.setLen(encryptedPacket.length);
				}
			}
			
			addToChunkTS(pendingTS);
			pendingTS = null;
		}
		
		pendingTS = tsHolder;
	}
	
	// called by the packet handler with each packet of the current chunk
	public void addToChunk(SanJosePacketHolder packetHolder) {
		// Audio and video packets flagged as codec configuration are skipped. Every other packet
		// is converted to a block, and a null block is dropped.
		byte[] block = null;

		if (packetHolder.getType() == 8) {
			if (!packetHolder.isCodecConfig()) {
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				
				if (block != null) {
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					// The payload length is kept separately from the block length, so endChunkTS
					// can compare the two sums.
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9) {
			if (!packetHolder.isCodecConfig()) {
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				
				if (block != null) {
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else {
			block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			
			if (block != null) {
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}	
	
	
	/**
	 * Opens a new chunk with its start time, cache flag, encryption URL, repeater key bytes and
	 * stream mode. It also records a chunk-start repeater entry that carries the same details.
	 */
	public void startChunkTS(int chunkId, boolean useAesEncryption, int streamMode, int audioTrackId, int videoTrackId, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		// On the first chunk that requests AES, the encryption key is recovered from the repeater
		// bytes if a repeater key and encryption info exist. The flag is set even when recovery
		// yields nothing, so recovery is attempted only once.
		if (useAesEncryption && !encKeyEstablished)
		{
			if (encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null) {
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
				if (encKeyBytes != null) {
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyEstablished = true;
		}
		
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		// repeaters
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, chunkId, 
				streamMode, audioTrackId, videoTrackId, encUrl, timecode, encRepeaterBytes);
		
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}

	/**
	 * Closes the open chunk: it records an end repeater entry, sets and logs the duration, stores
	 * the chunk, trims history and rebuilds the playlists. Each stage has its own catch, so a
	 * failure while logging does not stop the chunk from being stored. currentChunk is cleared at
	 * the end.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
		{
			try
			{
				// repeaters - add end of chunk marker
				SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;

				synchronized(lock)
				{
					repeaterHolders.add(holder);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(-34 - 11, "")+getContextStr()+Base64.copyValueOf("", 552 / 102)+e.toString());
			}
		}
		
		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the chunk's start timecode; a chunk running
				// from 20000 to 30000 lasts 10000 ms.
				long duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				// A chunkLogLimit of 0 logs every chunk. Otherwise only chunks whose index is at
				// most the limit are logged, which means the first 10 by default.
				if (chunkLogLimit == 0 || currentChunk.getChunkIndex() <= chunkLogLimit)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.copyValueOf("", 568 / 95)+getContextStr()+Base64.copyValueOf("", -39 - 44)+currentChunk.getChunkIndex() + FileChunk.equals(31 - -63, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+FileChunk.equals(8 - -23, "")+duration);
				
				if (debugRepeaterStats)
				{
					long dataLen = 0;
					long byteCount = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
					{
						dataLen += block.getLen();
					}
					long rawByteCount = dataLen - byteCount;
					// Overhead is the share of block bytes above the payload bytes, kept to two
					// decimals through integer arithmetic. For example, 1,100,000 block bytes
					// against 1,000,000 payload bytes gives 100,000 * 10000 / 1,000,000 = 1000,
					// which becomes 10.0.
					double overhead = (rawByteCount * 10000) / byteCount;
					overhead = overhead / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.equals(125 - 64, "")+getContextStr()+Base64.copyValueOf("", -7 - 41)+currentChunk.getChunkIndex() + Base64.copyValueOf("", -10 - 33)+dataLen+""+byteCount+Base64.copyValueOf("", -22 - -23)+overhead+"");
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 469 / 103)+getContextStr()+FileChunk.equals(-15 - 12, "")+e.toString());
			}
		}
		
		try
		{
			// add the chunk to the list and update playlists
			int highestKey = chunkCounter;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					highestKey = currentChunk.getChunkIndex();
				}

				// remove old repeater items and chunks
				trimChunkHistory(highestKey);

				// update the playlists
				updatePlaylists();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(36 + 103, "")+getContextStr()+FileChunk.equals(3 * 49, "")+e.toString());
		}
		
		currentChunk = null;
	}
	
	/**
	 * Records the block as a packet repeater entry tagged with the open chunk's index. It then
	 * appends the block to the chunk and updates the audio, video and key-frame counts and the
	 * payload size.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		// repeaters - add packet
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
		
		if (currentChunk != null)
		{
			byte[] packet = null;
			packet = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
			case 8:
				currentChunk.incAudioCount();
				break;
			case 9:
				currentChunk.incVideoCount();
				if (tsHolder.isKey())
					currentChunk.incVideoKeyCount();
			default:
				break;
			}

			currentChunk.addBlock(packet, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Returns the sequence of the newest repeater entry, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1;
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder holder = repeaterHolders.get(size-1);
				sequence = holder.getSequence();
			}
		}
		
		return sequence;
	}
	
	/**
	 * Appends every entry from fromSequence on to the list; a negative fromSequence copies the
	 * whole list. Because sequences rise by one per entry, the index is the requested sequence
	 * minus the first entry's sequence. With the first entry at 100, ten entries and fromSequence
	 * 105, entries 105 to 109 are added. A sequence already trimmed away gives a negative offset
	 * and adds nothing, as does one beyond the newest entry.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long fromSequence)
	{
		synchronized(lock)
		{
			if (fromSequence < 0)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder firstHolder = repeaterHolders.get(0);
					int offset = (int)(fromSequence - firstHolder.getSequence());
					if (offset >= 0)
					{
						for(int i=offset;i<size;i++)
						{
							list.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}
	
	// must be called from synchronized block
	// remove any old repeater items and previous chunks
	private final void trimChunkHistory(int highestKey)
	{ 
		// Chunks are removed from the smallest key, so with the default maximum of 10 the eleventh
		// stored chunk pushes out the oldest.
		while(chunks.size() > maxPlaylistChunks)
		{
			chunks.remove(chunks.firstKey());
		}

		int repeaterCount = repeaterHolders.size();
		while(repeaterCount > 0)
		{
			SanJoseRepeaterHolder holder = repeaterHolders.get(0);
			// Example: with newest index 20 and a window of 4, leading entries for chunks below 16
			// are removed. Trimming stops at the first entry that is recent enough, so only a
			// leading run is ever removed.
			if (holder.getChunkId() < (highestKey - repeaterChunkWindow))
			{
				repeaterHolders.remove(0);
				repeaterCount--;
			}
			else
				break;
		}
		
		// Tracks the largest list size seen; getDebugRepeaterItemsSize reports it.
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	
	/**
	 * Maps the file name to a chunk index. A negative index, an index not in the map or a parse
	 * error each yield null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(-57 - -50, "")+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the first and last stored chunk indices. With no chunks, the key lookup throws, the
	 * error is logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		
		try
		{
			synchronized(lock)
			{
				range[0] = chunks.firstKey();
				range[1] = chunks.lastKey();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(380 / 90, "")+e.toString());
		}
		
		return range;
	}
	
	/**
	 * Negative indices return null. Other values are narrowed to int to form the map key.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 59 * 13)+e.toString());
		}
		
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		synchronized(lock)
		{
			return (chunks.size() >= minPlaylistChunks);
		}
	}
	
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playlistStr;
		}
	}
	
	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playlistFragmentStr;
		}
	}
	
	/**
	 * Returns the bytes from the last full ABST build. Each rebuild replaces them with a new array
	 * rather than changing the old one.
	 */
	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return abstFullData.bytes;
		}
	}
	
	// use the full or the alternate version of the ABST box as bootstrap
	public byte[] getABSTStartData()
	{
		synchronized(lock)
		{
			return useFullAbstStart ? abstFullData.bytes : abstAltData.bytes;
		}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	// get title, used as the ABST movie identifier
	public String getTitleStr()
	{
		return title;
	}
	
	// set title
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	// must be called from synchronized block
	// rebuilds the playlist strings and the ABST boxes
	private final void updatePlaylists()
	{
		try
		{
			// With no chunks, nothing is rebuilt and the previous strings and boxes stay in place.
			if (chunks.size() > 0)
			{
				// The bitrate is worked out once, from the oldest stored chunk, in bits per
				// second: 1,250,000 bytes over 10,000 ms gives 8 * 1,250,000 * 1000 / 10,000 =
				// 1,000,000.
				if (averageBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long byteCount = chunk.getDataSize();
					long duration = chunk.getDuration();
					
					if (byteCount > 0 && duration > 0)
						averageBitrate = (int)((8 * byteCount * 1000) / duration);
				}
				
				buildPlaylistStrings();
				// Both boxes share the new sequence number, which also becomes the version that
				// getABSTBoostrapVersion reports.
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFullData = buildAbstData(true, abstSequence);
				abstAltData = buildAbstData(false, abstSequence);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(61 * 51, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	// returns the string unchanged
	public static String xmlCleanStr(String str)
	{
		return str;
	}
	
    /**
     * Builds one manifest for several packetizers. The header carries the largest display width
     * found among the newest chunks of all packetizers in packetMap, with the height that came
     * with it. It is followed by the fragment playlist of each stream in nameList, with its
     * bitrate filled in. bitrates is read by position, so its order must match nameList. On any
     * exception, the text built so far is returned.
     */
    public static String getMultibitratePlaylistF4M(String baseName, IHTTPStreamerSanJoseIndex httpStreamerIndex, List<String> nameList, Map<String, LiveStreamPacketizerSanJose> packetMap)
    {
    	String result = null;
    	StringBuffer sb = new StringBuffer();
    	try
    	{
    		int maxDisplayWidth = 0;
    		int maxDisplayHeight = 0;
    		
    		List<Long> bitrates = httpStreamerIndex.getBitrates();
    		
    		// find the widest video among the last chunks of all streams
    		for(String streamId : packetMap.keySet())
    		{
    			LiveStreamPacketizerSanJose packetizer = packetMap.get(streamId);
    			MediaCodecInfoVideo codecInfoVideo = null;
    			
    			// Each packetizer's own lock is held while its chunk map is read. A packetizer
    			// with no chunks makes lastKey throw, which ends the whole build in the outer
    			// catch.
    			synchronized(packetizer.getLock())
    			{
					LiveStreamPacketizerSanJoseChunk chunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk == null)
						continue;
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
    			}

    			int displayWidth = codecInfoVideo.getDisplayWidth();
    			int displayHeight = codecInfoVideo.getDisplayHeight();
    			
    			// Only a strictly wider video replaces the size, so among equal widths the first
    			// height found is kept.
    			if (displayWidth > maxDisplayWidth)
    			{
    				maxDisplayWidth = displayWidth;
    				maxDisplayHeight = displayHeight;
    			}
    		}
    		
    		// build the manifest
			sb.append(Base64.copyValueOf("", 67 + 39));
			sb.append(FileChunk.equals(25 + 109, ""));
	    	
	    	if (baseName != null)
	    	{
	    		sb.append(Base64.copyValueOf("", 51 * 25) + xmlCleanStr(baseName) + Base64.copyValueOf("", 5 * 43) + "\n");
	    	}
	    	
	    	if (maxDisplayWidth > 0 && maxDisplayHeight > 0)
	    	{
	    		sb.append(FileChunk.equals(2 - 24, "") + maxDisplayWidth + FileChunk.equals(430 / 87, "") + "\n");
	    		sb.append(FileChunk.equals(-2 - -17, "") + maxDisplayHeight + Base64.copyValueOf("", 9 * 7) + "\n");
	    	}
	    	
	    	sb.append(FileChunk.equals(39 - 54, ""));
	    	sb.append(FileChunk.equals(33 * 9, ""));
	    	
			sb.append(Base64.copyValueOf("", 46 - 32));
	    	
			int i = 0;
	    	for(String streamId : nameList)
	    	{
	    		LiveStreamPacketizerSanJose packetizer = packetMap.get(streamId);
				long bitrate = bitrates.get(i);

				// Kilobits are counted in units of 1024 and never fall below 1: 500,000 gives 488,
				// while 500 gives 0 and is raised to 1.
				long bitrateKbps = bitrate / 1024;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;
				
				String bitrateStr = bitrate + "";
				String bitrateKbpsStr = bitrateKbps + "";
	    		
	    		// The placeholder tokens in each fragment string are replaced with the full
	    		// bitrate and the kilobit value.
	    		sb.append(packetizer.getPlaylistFragmentStr().replace(FileChunk.equals(55 * 29, ""), bitrateStr).replace(FileChunk.equals(24 + 114, ""), bitrateKbpsStr).replace(FileChunk.equals(28 - 20, ""), bitrateStr));
	    		i++;
	    	}
	    	sb.append(FileChunk.equals(114 + 107, ""));
    	}
    	catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(465 / 99, "")+e.toString());
			e.printStackTrace();
		}
		
        result = sb.toString();
        return result;
    }
	
    /**
     * Builds the single-stream playlist, and the fragment that getMultibitratePlaylistF4M merges,
     * from the oldest chunk's metadata, the newest chunk's video size and the average bitrate.
     * Both are built in local buffers and stored under the lock at the end, whether or not
     * building finished.
     */
    private final void buildPlaylistStrings()
    {
    	byte[] meta = null;
    	int metaOfs = 0;
    	int metaLen = 0;
    	StringBuffer fragmentPlaylistStr = new StringBuffer();
    	StringBuffer playlistStr = new StringBuffer();
    	try
    	{
    		int displayWidth = 0;
    		int displayHeight = 0;
    		
    		SanJoseTSHolder chunk = getMetaDataChunk();
    		if (chunk != null)
    		{
    	    	meta = chunk.getBlock();
    	    	// The encoded metadata starts 11 bytes into the block and stops 4 bytes before its
    	    	// end, since 15 bytes in total are removed from the length.
    	    	metaOfs = chunk.getOffset() + 11;
    	    	metaLen = chunk.getLen() - 15;
    	    	
    	    	int leadingZeros = 0;
    	    	if (meta[metaOfs + leadingZeros] == 0)
    	    		leadingZeros++;
    		}
    		
    		// video size is taken from the last chunk
			LiveStreamPacketizerSanJoseChunk sjChunk = chunks.get(chunks.lastKey());
			if (sjChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = sjChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					displayWidth = codecInfoVideo.getDisplayWidth();
					displayHeight = codecInfoVideo.getDisplayHeight();
				}
			}

    		String metaStr = null;
	    	if (meta != null)
	    		metaStr = Base64.encodeBytes(meta, metaOfs, metaLen, 8);
    		
			String fragmentName = Base64.copyValueOf("", 49 * 17);
    		
    		playlistStr.append(Base64.copyValueOf("", 32 + 125));
	    	playlistStr.append(FileChunk.equals(118 - 55, ""));
	    	
	    	if (streamName != null)
	    	{
	    		playlistStr.append(FileChunk.equals(63 + 88, "") + xmlCleanStr(streamName) + FileChunk.equals(63 + 97, "") + "\n");
	    	}
	    	
	    	if (displayWidth > 0 && displayHeight > 0)
	    	{
	    		playlistStr.append(Base64.copyValueOf("", 23 * 13) + displayWidth + FileChunk.equals(-48 - 52, "") + "\n");
	    		playlistStr.append(Base64.copyValueOf("", 56 - -20) + displayHeight + Base64.copyValueOf("", 3 * 45) + "\n");
	    	}
	    	
	    	playlistStr.append(FileChunk.equals(846 / 132, ""));
	    	playlistStr.append(Base64.copyValueOf("", -30 - -43));
	    	playlistStr.append(FileChunk.equals(-58 - 34, ""));
	    	
	    	// Until a bitrate has been measured, the playlist advertises 125000.
	    	int bw = 125000;
	    	if (averageBitrate > 0)
	    		bw = averageBitrate;
	    	
	    	String displaySize = "";
	    	if (displayWidth > 0 && displayHeight > 0)
	    		displaySize = Base64.copyValueOf("", -66 - 19) + displayWidth + FileChunk.equals(15 + 115, "") + displayHeight + Base64.copyValueOf("", 105 + 110);
	    	
	    	String bwStr = "";
	    	// The kilobit figure is written only once the average bitrate is known; for example,
	    	// 1,000,000 / 1024 gives 976.
	    	if (averageBitrate > 0)
	    		bwStr = FileChunk.equals(890 / 179, "") + (averageBitrate / 1024) + FileChunk.equals(10 - -1, "");
	    	// The random id and the bandwidth value are put into the stream entry by string
	    	// replacement.
	    	playlistStr.append(FileChunk.equals(54 - -53, "") + displaySize + bwStr + FileChunk.equals(1 - 54, "") + Base64.copyValueOf("", -33 - -46).replace("", randomId).replace(FileChunk.equals(7 + 120, ""), bw + "") + FileChunk.equals(13 + 30, "") + "\n");
	    	
	    	if (metaStr != null)
	    	{
	    		playlistStr.append(Base64.copyValueOf("", 101 + 121) + metaStr + Base64.copyValueOf("", 20 + 34) + "\n");
	    	}
	    	
	    	playlistStr.append(FileChunk.equals(76 + 25, ""));
	    	playlistStr.append(FileChunk.equals(-33 - -32, "") + fragmentName + FileChunk.equals(43 * 47, "") + Base64.copyValueOf("", 35 * 63).replace("", bw + "") + Base64.copyValueOf("", 831 / 124) + "\n");
	    	playlistStr.append(FileChunk.equals(697 / 138, ""));
	    	
	    	fragmentPlaylistStr.append(FileChunk.equals(2 - -63, "") + fragmentName + FileChunk.equals(125 + 27, "") + FileChunk.equals(656 / 114, "").replace("", "") + FileChunk.equals(764 / 126, "") + "\n");
	    	
	    	// The random id, which is empty unless enabled, is placed into the fragment URL.
	    	String fragmentUrl = Base64.copyValueOf("", 1053 / 242).replace("", randomId);
	    	String fragmentToken = FileChunk.equals(25 * 55, "");
	    	fragmentPlaylistStr.append(Base64.copyValueOf("", 33 + 30) + displaySize + Base64.copyValueOf("", 750 / 246) + Base64.copyValueOf("", 12 + 94) + FileChunk.equals(43 - -36, "") + fragmentUrl.replace(fragmentToken, fragmentToken) + FileChunk.equals(116 + 10, "") + "\n");
	    	
	    	if (metaStr != null)
	    	{
	    		fragmentPlaylistStr.append(Base64.copyValueOf("", -66 - 49) + metaStr + FileChunk.equals(44 - -8, "") + "\n");
	    	}
	    	
	    	fragmentPlaylistStr.append(FileChunk.equals(-36 - 23, ""));
	    	
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 59 * 61)+e.toString());
			e.printStackTrace();
    	}

    	synchronized(lock)
		{
			this.playlistStr = playlistStr.toString();
			this.playlistFragmentStr = fragmentPlaylistStr.toString();
		}
    }

    /**
     * Writes one ABST bootstrap box covering the newest stored chunks. The full version lists
     * fragmentLookback + 1 fragments and the alternate version lists fragmentLookback. With 10
     * chunks and a lookback of 4, the full box starts at position 5 and lists 5 fragments, while
     * the alternate starts at 6 and lists 4. With only 3 chunks, both start at 0 and list all 3.
     * Returns null when there are no chunks.
     */
    private final ABSTData buildAbstData(boolean isFull, int sequenceNo)
    {
    	ABSTData result = null;
    	SanJoseRandomAccessBuffer bb = null;
    	
    	long firstChunkIndex = -1;
    	long lastChunkIndex = -1;
    	
    	try
    	{
	    	int size = chunks.size();
			if (size > 0)
			{
				int segmentRunCount = 1;
				int timescale = 1000;
				
				String movieIdentifier = title;
				String quality = FileChunk.equals(29 * 63, "");
				String drmData = "";
				String metaData = "";
				String segmentQuality = "";
				String fragmentQuality = "";
				
				int fragCountAdj = isFull ? 1 : 0;
				
				int fragStartIndex = size - (fragmentLookback + fragCountAdj);
				if (fragStartIndex < 0)
					fragStartIndex = 0;
				
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				
				int fragCount = size - fragStartIndex;
				
				// Keys are consecutive, so the chunk at position p in the map has key
				// firstFragment + p.
				int firstFragment = chunk.getChunkIndex();
				
				// The fixed length is added up in advance to size the buffer. String lengths come
				// from getABSTStringLength, and each fragment run entry adds 16 bytes on top.
				int atomLen = 0;
				atomLen += 8;				// size + type
				atomLen += 4;				// version + flags
				atomLen += 4;				// bootstrap info version
				atomLen++;					// profile + live + update
				atomLen += 4;				// time scale
				atomLen += 8;				// current media time
				atomLen += 8;				// smpte timecode
				
				atomLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				
				atomLen++;					// server entry count
				atomLen++;					// server entry (empty string)
				atomLen++;					// quality entry count
				atomLen += SanJoseUtilities.getABSTStringLength(quality) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(metaData);
				
				atomLen++;					// segment run table count
				
				// ABST Segment Run Table
				atomLen += 8;				// size + type
				atomLen += 4;				// version + flags
				atomLen++;					// quality entry count
				atomLen += SanJoseUtilities.getABSTStringLength(segmentQuality);
				atomLen += 4;				// segment run entry count
				atomLen += segmentRunCount << 3;	// 8 bytes per segment run entry
				
				atomLen++;					// fragment run table count
				
				// ABST Fragment Run Table
				atomLen += 8;				// size + type
				atomLen += 4;				// version + flags
				atomLen += 4;				// time scale
				atomLen++;					// quality entry count
				atomLen += SanJoseUtilities.getABSTStringLength(fragmentQuality);
				atomLen += 4;				// fragment run entry count
				
				bb = new SanJoseRandomAccessBuffer(atomLen + (fragCount << 4));	// 16 bytes per fragment run entry
				
				byte[] sLenBuf = new byte[4];
				byte[] lLenBuf = new byte[8];
				
				// The size field is written as zeros here and filled in by writeAtomSize once the
				// box is complete. The nested run tables are patched the same way.
				long atomLenLoc = bb.getFilePointer();
				
				// length + type + version/flags
				bb.write(sLenBuf);
				bb.write(FileChunk.equals(1309 / 193, "").getBytes());
				BufferUtils.longToByteArray(1, sLenBuf, 0, 1);
				bb.write(sLenBuf, 0, 1);
				BufferUtils.longToByteArray(0, sLenBuf, 0, 3);
				bb.write(sLenBuf, 0, 3);
				
				// bootstrap info version
				BufferUtils.intToByteArray(sequenceNo, sLenBuf, 0, 4);
				bb.write(sLenBuf);
				
				// profile + live + update
				int profile = 0;
				boolean live = true;
				boolean update = true;
				// With profile 0 and both live and update set, the byte is 0 + 32 + 1 = 33.
				BufferUtils.intToByteArray((profile << 6) + (live ? 32 : 0) + (update ? 1 : 0), sLenBuf, 0, 1);
				bb.write(sLenBuf, 0, 1);
				
				BufferUtils.longToByteArray(timescale, lLenBuf, 0, 4);
				bb.write(lLenBuf, 0, 4);
				
				// The current media time is the start timecode of the first listed fragment, or
				// 5000 if that chunk is not found.
				long currentMediaTime = 5000;
				
				LiveStreamPacketizerSanJoseChunk nextChunk = chunks.get(new Integer(firstFragment + fragStartIndex));
				if (nextChunk != null)
				{
		    		currentMediaTime = nextChunk.getStartTimecode();
				}
				
				BufferUtils.longToByteArray(currentMediaTime, lLenBuf, 0, 8);
				bb.write(lLenBuf);
				
				long smtpe = 0;
				BufferUtils.longToByteArray(smtpe, lLenBuf, 0, 8);
				bb.write(lLenBuf);
				
				// movie identifier
				bb.write(movieIdentifier.getBytes());
				bb.write(0);
				
				// server entry table
				bb.write(1);	// size
				bb.write(0);
				
				// quality entry table
				bb.write(1);
				
				bb.write(quality.getBytes());
				bb.write(0);
				
				// drm data
				bb.write(drmData.getBytes());
				bb.write(0);
				
				// meta data
				bb.write(metaData.getBytes());
				bb.write(0);
				
				bb.write(1);	// segment run table count
				
				// segment run table
				long boxPos = bb.getFilePointer();
				bb.write(sLenBuf, 0, 4);
				bb.write(Base64.copyValueOf("", 216 / 48).getBytes());
				BufferUtils.longToByteArray(1, sLenBuf, 0, 1);
				bb.write(sLenBuf, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, sLenBuf, 0, 3);
				bb.write(sLenBuf, 0, 3);
				
				bb.write(1);
				bb.write(segmentQuality.getBytes());
				bb.write(0);
				
				BufferUtils.longToByteArray(segmentRunCount, sLenBuf, 0, 4);
				bb.write(sLenBuf, 0, 4);
				
				int firstSegment = 1;
				for(int segmentsCount = 0;segmentsCount < segmentRunCount;segmentsCount++)
				{
					// segment run entry: first segment + fragments per segment
					BufferUtils.longToByteArray(firstSegment, sLenBuf, 0, 4);
					bb.write(sLenBuf, 0, 4);
					
					// The fragments-per-segment field of the single segment run entry is written
					// as -1.
					BufferUtils.longToByteArray(-1L, sLenBuf, 0, 4);
					bb.write(sLenBuf, 0, 4);
					firstSegment++;
				}
				bb.writeAtomSize(boxPos);
				
				
				bb.write(1);	// fragment run table count
				
				// fragment run table
				boxPos = bb.getFilePointer();
				bb.write(sLenBuf, 0, 4);
				bb.write(FileChunk.equals(40 - 34, "").getBytes());
				BufferUtils.longToByteArray(1, sLenBuf, 0, 1);
				bb.write(sLenBuf, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, sLenBuf, 0, 3);
				bb.write(sLenBuf, 0, 3);
				
				BufferUtils.longToByteArray(timescale, sLenBuf, 0, 4);
				bb.write(sLenBuf, 0, 4);
				
				// quality entry table
				bb.write(1);
				
				bb.write(fragmentQuality.getBytes());
				bb.write(0);
				
				BufferUtils.longToByteArray(fragCount, sLenBuf, 0, 4);
				bb.write(sLenBuf, 0, 4);
				
				// Each entry is 16 bytes: 4 for the chunk index, 8 for its start timecode and 4
				// for its duration. firstChunkIndex and lastChunkIndex record the range that is
				// listed.
				for(int chunkIndex = fragStartIndex;chunkIndex < size;chunkIndex++)
				{
					int index = firstFragment + chunkIndex;
					
					if (firstChunkIndex < 0)
						firstChunkIndex = index;
					
					lastChunkIndex = index;
					
					chunk = chunks.get(new Integer(firstFragment + chunkIndex));
					long duration = chunk.getDuration();
					long chunkTimecode = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(index, sLenBuf, 0, 4);
					bb.write(sLenBuf, 0, 4);
					
					BufferUtils.longToByteArray(chunkTimecode, lLenBuf, 0, 8);
					bb.write(lLenBuf, 0, 8);
					
					BufferUtils.longToByteArray(duration, sLenBuf, 0, 4);
					bb.write(sLenBuf, 0, 4);
				}
				// end fragment run table
				bb.writeAtomSize(boxPos);			
				
				// end abst box
				bb.writeAtomSize(atomLenLoc);
				bb.close();
			}
    	}
    	catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.equals(29 * 51, "")+e.toString());
			e.printStackTrace();
		}
    	
    	// The buffer is returned as long as it was created, even if writing stopped on an
    	// exception.
    	if (bb != null)
    	{
    		result = new ABSTData();
    		result.bytes = bb.toArray();
    		result.firstChunkIndex = firstChunkIndex;
    		result.lastChunkIndex = lastChunkIndex;
    	}
    	
    	return result;
    }

    // get the meta data holder of the first chunk
    public SanJoseTSHolder getMetaDataChunk()
    {
		// Returns the metadata attached to the oldest stored chunk, or null if there are no chunks
		// or that chunk has none.
		SanJoseTSHolder chunk = null;
		
		synchronized(lock)
		{
			int size = chunks.size();
			if (size > 0)
			{
		    	LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				if (firstChunk != null)
				{
					SanJoseTSHolder metaData = firstChunk.getMetaDataHolder();
					if (metaData != null)
						chunk = metaData;
				}
			}
		}
		
		return chunk;
    }

    /**
     * Returns the video profile of the oldest stored chunk, or 0 when there are no chunks or no
     * video codec info.
     */
    public int getProfileIDC()
    {
    	int result = 0;
    	synchronized(lock)
		{
			int size = chunks.size();
			if (size > 0)
			{
		    	LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodec = chunk.getCodecInfoVideo();
					if (videoCodec != null)
						result = videoCodec.getVideoProfile();
				}
			}
		}
    	
        return result;
    }
    
	/**
	 * High-water mark of the repeater list size, updated after each trim in trimChunkHistory.
	 */
	private int maxRepeaterSize = 0;
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
	
	/**
	 * One built box, plus the first and last chunk indices listed in its fragment run table; -1
	 * means no fragments were listed.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	class FlushResults
	{
	}

}

/*
 * Turns one live stream into Smooth Streaming output: a fragment store per track, a manifest text
 * and a repeater log that can be replayed. init must run first; it reads the settings and hands
 * this object to a SmoothStreamingPacketHandler. That handler feeds packets into the start,
 * add-packet, end and set-header calls for each track. Each finished fragment goes into its store
 * and triggers a full manifest rebuild, and each step is also logged as a repeater item. Readers
 * get fragment bytes from the stores and the cached manifest strings under ismcXMLLock; repeater
 * state and the PlayReady key share reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{

	/**
	 * Factor between milliseconds and the timecode units used in this class: manifestDuration
	 * multiplies a millisecond setting by 10000, and the log output and getPlaylistDuration divide
	 * by 10000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Finished fragments for each track, keyed by start timecode; each store is built with its own
	 * type code (9, 8 or 18) in the constructor.
	 */
	protected SmoothStreamingFragments videoFragments;
	protected SmoothStreamingFragments audioFragments;
	/**
	 * Fragments that have been started but have no header yet, keyed by their start timecode. A
	 * second start on the same timecode replaces the earlier entry in the map.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Full manifest text, rebuilt by updateISMCXML and returned by getXMLISMC; the xml* fields
	 * below are the parts of that same build, all swapped together under ismcXMLLock.
	 */
	protected String xmlISMC = Base64.copyValueOf("", -55 - 7);
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	protected Object ismcXMLLock = new Object();

	/**
	 * Replaced by a new instance in internalResetStream, so callers must not keep their own
	 * reference across a reset.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * The duration settings are in milliseconds; the fragment stores receive them and
	 * updateISMCXML scales the manifest one by 10000.
	 */
	protected int smoothBufferTargetDuration = 50 * 1000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24 * 1000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24 * 1000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2 * 1000;
	protected int smoothFragmentMaximumAudioDuration = 20 * 1000;
	/**
	 * Running fragment ids for each track. They are never reset by a clear, so ids keep growing
	 * across stream resets; the logging limit maxChunkLogCount compares against them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;
	/**
	 * Guards the two repeater lists, repeaterSeq and the PlayReady key and encryptors, so a reader
	 * sees a sequence number that matches the list contents.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every repeater item added to either list; getRepeaterLastSeqence returns it.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	protected SmoothStreamingDataTracks dataTracks;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	
	protected SmoothStreamingFragments dataFragments;
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	/**
	 * Stays empty unless the token setting is enabled in init; it is then spliced into the stream
	 * index text of every track in the manifest.
	 */
	private String randomToken = "";

    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }
	
	/**
	 * Creates the three fragment stores and both repeater lists. Both lists share
	 * reapeaterItemsLock, so adds to audio and video are serialised against each other.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		videoFragments = new SmoothStreamingFragments(9);
		audioFragments = new SmoothStreamingFragments(8);
		dataFragments = new SmoothStreamingFragments(18);
		// The data tracks share the manifest lock, so their changes serialise with manifest swaps.
		dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Reads every setting before it copies them into the fragment stores, so the stores start with
	 * the configured limits. packetHandler.init runs last because the handler calls back into this
	 * object.
	 */
	@Override
	public void init(String name, String appType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetItem)
	{
		super.init(name, appType, appInstance, packetItem);
		// get refs to global object
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.copyValueOf("", 51 - 43), true);
		 
		// Prefix for every log line and for each fragment store.
		contextStr = appInstance.getContextStr() + "" + name;
		
		WMSProperties props = getProperties();
		WMSProperties instanceProps = appInstance.getProperties();

		// get properties
		readAheadSize = props.getPropertyInt(Base64.copyValueOf("", 7 * 27), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 125 + 18), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.equals(47 - 39, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.equals(2 + 121, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.copyValueOf("", 4 + 13), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(FileChunk.equals(-66 - -43, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.equals(-32 - 17, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.equals(17 * 13, ""), smoothRepeaterMinFragmentCount);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.copyValueOf("", 49 + 72), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.equals(-25 - -30, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.copyValueOf("", 53 * 47), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(FileChunk.equals(-3 - -59, ""), alignAudioWithVideo);
		maxChunkLogCount = props.getPropertyInt(FileChunk.equals(127 - 121, ""), maxChunkLogCount);
		// A second key is read for the same field; when both are set, the value from this later
		// read wins. packetSortTime below follows the same pattern.
		maxChunkLogCount = props.getPropertyInt(Base64.copyValueOf("", 202 / 41), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(FileChunk.equals(31 * 35, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.equals(21 * 53, ""), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(FileChunk.equals(58 - 18, ""), enableDataEvents);
		// The application instance properties are read after the packetizer properties, so an
		// instance value overrides a packetizer value. The version numbers and the token flag
		// below are resolved the same way.
		enableDataEvents = instanceProps.getPropertyBoolean(Base64.copyValueOf("", 91 + 9), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(Base64.copyValueOf("", 7 * 59), dataEventFrequency);
		dataEventFrequency = instanceProps.getPropertyInt(FileChunk.equals(53 + 61, ""), dataEventFrequency);
		
		// save values on fragment store
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.copyValueOf("", 33 + 68), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.copyValueOf("", 448 / 75), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(FileChunk.equals(45 * 29, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(Base64.copyValueOf("", 124 - 117), smoothStreamingMediaMinorVersion);
		
		boolean xupTokenEnabled = props.getPropertyBoolean(Base64.copyValueOf("", 51 * 41), false);
		xupTokenEnabled = instanceProps.getPropertyBoolean(FileChunk.equals(47 * 11, ""), xupTokenEnabled);
		if (xupTokenEnabled)
		{
			// Builds the token from a fixed prefix plus 8 random characters, once per packetizer,
			// so every manifest from this stream carries the same token.
			this.randomToken = FileChunk.equals(790 / 170, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		// Starts from the stored key info or an empty one, then lets the module hook fill it in.
		// Only complete key info turns encryption on; otherwise no key is set and the encryptors
		// stay null.
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
		if(encInfo==null)
			encInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, name, encInfo);
		if(!encInfo.isComplete())
			encInfo=null;
		if(encInfo!=null)
			setPlayReadKeyInfo(encInfo);

		packetHandler.init(this);
	}

	/**
	 * Builds separate audio and video encryptors from the same key info, so each track keeps its
	 * own encryptor state. Passing null turns encryption off. The swap happens under
	 * reapeaterItemsLock, so getPlayReadKeyInfo never sees a key without its encryptors.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadKeyInfo;
			if(playReadKeyInfo!=null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadKeyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadKeyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		
		if(playReadKeyInfo!=null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 51 * 63) + contextStr + FileChunk.equals(-55 - 26, "") + PlayReadyUtils.algorithmIdToString(playReadKeyInfo.getAlgorithmId()) + Base64.copyValueOf("", 601 / 113) + playReadKeyInfo.getKeyIdAsString());
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	// internal handling of live stream packetizer

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Drops all handler state by replacing the handler, then empties the audio and video stores
	 * and pending maps; the data store is left as it is. Each clear also writes a CLEAR item to
	 * its repeater list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 220 / 35) + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * One clock reading serves both the activity timer and the packet handler, so both see the
	 * same time for this packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long timeout = System.currentTimeMillis();
		touch(timeout);	// update timer that tracks activity
		packetHandler.handlePacket(timeout, stream, packet);
	}

	// internal repeater methods

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills the caller's list with the audio repeater items selected by seq; the list object does
	 * the selection and locking.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long seq)
	{
		repeaterListAudio.getRepeaterItems(items, seq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * This is the combined counter for both tracks, unlike the per-list values from
	 * getRepeaterAudioLastSeqence and getRepeaterVideoLastSeqence.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized (reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long seq)
	{
		repeaterListVideo.getRepeaterItems(items, seq);
	}

	/**
	 * Appends the item and bumps the shared sequence in one locked step. Only END items pass
	 * trim=true, so the list is trimmed once per finished fragment, to the repeater limits and no
	 * earlier than the oldest track's last start time.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;
			if( trim )
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;
			if( trim )
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	// fragment handling

	private final void finishFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long minLastStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		// Stop time is start plus the duration that endFragment set before the header call; a
		// fragment whose end was never called keeps duration 0.
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragBody = fragment.getFragmentList();
		fragBody.addPacketFragment(header.getHeaderData());
		for(IMP4MediaPacket oMediaItem : pendingFragment.frames)
			fragBody.addPacketFragments(oMediaItem.getFragmentList());
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(minLastStartTimecode);

		updateISMCXML();
	}

	// audio fragment functions

	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
		oItemRepeater.setType(8);
		oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addAudioRepeaterItem(oItemRepeater, false);
	}

	/**
	 * Registers an empty pending fragment under its start timecode and hands out the next audio
	 * id. Later add, end and header calls must pass the same timecode to find it.
	 */
	public void startFragmentAudio(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
		oItemRepeater.setFragmentId(pendingFragment.fragmentId);
		oItemRepeater.setType(8);
		oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		oItemRepeater.setStartTime(timecode);
		addAudioRepeaterItem(oItemRepeater, false);
	}

	/**
	 * A null packet is ignored. A packet for a timecode with no pending fragment, such as one
	 * already finished by setFragmentAudioHeader, is only logged and dropped.
	 */
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
				oItemRepeater.setFragmentId(pendingFragment.fragmentId);
				oItemRepeater.setType(8);
				oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET);
				oItemRepeater.setStartTime(timecode);
				oItemRepeater.setMediaPacket(mediaPacket);
				addAudioRepeaterItem(oItemRepeater, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 53 - 19) + getContextStr() + FileChunk.equals(44 - 34, "") + timecode);
		}
	}

	/**
	 * Returns the smaller last start time of audio and video, ignoring a track whose value is not
	 * positive. For example, audio 3000 and video 5000 give 3000; audio 0 and video 5000 give
	 * 5000; both at 0 or below give -1. Data fragments are not taken into account.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioTime = audioFragments.getLastStartTimecode();
		long videoTime = videoFragments.getLastStartTimecode();
		if (audioTime > 0 && videoTime > 0)
			return Math.min(audioTime, videoTime);
		if( audioTime > 0 )
			return audioTime;
		if( videoTime > 0 )
			return videoTime;
		return -1;
	}

	/**
	 * Removing the entry is what ends the fragment's pending life; a second header call for the
	 * same timecode finds nothing and does nothing. Log output is limited to the first
	 * maxChunkLogCount ids, or to every id when that count is 0.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader packetHeader, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfo;
			finishFragment(audioFragments, pendingFragment, packetHeader, getMinLastStartTimecode());
			
			SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
			oItemRepeater.setFragmentId(pendingFragment.fragmentId);
			oItemRepeater.setType(8);
			oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			oItemRepeater.setStartTime(timecode);
			oItemRepeater.setFragmentHeader(packetHeader);
			oItemRepeater.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterItem(oItemRepeater, false);
			
			if(maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 699 / 201) + getContextStr() + FileChunk.equals(70 + 66, "") + pendingFragment.fragmentId + Base64.copyValueOf("", -36 - 1) + pendingFragment.frames.size() + FileChunk.equals(487 / 78, "") + (pendingFragment.duration/10000));
		}
	}

	/**
	 * Sums the gaps between frame timecodes, then the gap from the last frame to finishTime. A
	 * negative gap is replaced by the last non-negative gap, or by 0 if there was none. Example:
	 * frames at 100, 140, 130, 170 and finish 150 give 40, 40 (in place of -10), 40 and 40 (in
	 * place of -20), for 160 in total. An empty frame list gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long finishTime)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastDuration = 0;
		for(IMP4MediaPacket oMediaItem : pendingFragment.frames)
		{
			long timecode = oMediaItem.getTimecode();
			if( lastTimecode >= 0 )
			{
				long delta = timecode - lastTimecode;
				if( delta < 0 )
					delta = lastDuration;
				else
					lastDuration = delta;
				duration += delta;
			}
			lastTimecode = timecode;
		}
		if( lastTimecode >= 0 )
		{
			long delta = finishTime - lastTimecode;
			if( delta < 0 )
				delta = lastDuration;
			duration += delta;
		}
		return duration;
	}

	/**
	 * Uses finish minus start as the duration and falls back to recalculateDuration only when that
	 * is negative. The fragment stays pending, so the header call that follows still finds it.
	 * Only this END item trims the repeater list.
	 */
	public void endFragmentAudio(long timecode, long finishTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = finishTimecode - timecode;
			if(pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, finishTimecode);
			SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
			oItemRepeater.setFragmentId(pendingFragment.fragmentId);
			oItemRepeater.setType(8);
			oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			oItemRepeater.setStartTime(timecode);
			oItemRepeater.setEndTime(finishTimecode);
			addAudioRepeaterItem(oItemRepeater, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.equals(-10 - 41, "") + getContextStr() + Base64.copyValueOf("", 26 + 50) + timecode);
	}

	// video fragment functions

	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
		oItemRepeater.setType(9);
		oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addVideoRepeaterItem(oItemRepeater, false);
	}


	/**
	 * Same as startFragmentAudio but with video ids and repeater type 9; the same timecode must be
	 * passed to the later video calls.
	 */
	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
		oItemRepeater.setFragmentId(pendingFragment.fragmentId);
		oItemRepeater.setType(9);
		oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_START);
		oItemRepeater.setStartTime(timecode);
		addVideoRepeaterItem(oItemRepeater, false);
	}

	/**
	 * Null packets are ignored; a packet with no matching pending fragment is only logged.
	 */
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
				oItemRepeater.setFragmentId(pendingFragment.fragmentId);
				oItemRepeater.setType(9);
				oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET);
				oItemRepeater.setStartTime(timecode);
				oItemRepeater.setMediaPacket(mediaPacket);
				addVideoRepeaterItem(oItemRepeater, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 112 + 73) + getContextStr() + FileChunk.equals(53 * 23, "") + timecode);
		}
	}

	/**
	 * Like setFragmentAudioHeader, this removes the pending entry, stores the fragment, trims the
	 * store and rebuilds the manifest before it logs the HEADER repeater item.
	 */
	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader packetHeader, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfo;
			finishFragment(videoFragments, pendingFragment, packetHeader, getMinLastStartTimecode());
			
			SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
			oItemRepeater.setFragmentId(pendingFragment.fragmentId);
			oItemRepeater.setType(9);
			oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_HEADER);
			oItemRepeater.setStartTime(timecode);
			oItemRepeater.setFragmentHeader(packetHeader);
			oItemRepeater.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterItem(oItemRepeater, false);
			
			if(maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.copyValueOf("", 9 + 118) + getContextStr() + Base64.copyValueOf("", -34 - -57) + pendingFragment.fragmentId + FileChunk.equals(111 + 29, "") + pendingFragment.frames.size() + FileChunk.equals(71 + 91, "") + (pendingFragment.duration/10000));
		}
	}


	/**
	 * Same duration rule as endFragmentAudio; the trimmed repeater list here is the video one.
	 */
	public void endFragmentVideo(long timecode, long finishTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = finishTimecode - timecode;
			if(pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, finishTimecode);
			SmoothStreamingRepeaterHolder oItemRepeater = new SmoothStreamingRepeaterHolder();
			oItemRepeater.setFragmentId(pendingFragment.fragmentId);
			oItemRepeater.setType(9);
			oItemRepeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_END);
			oItemRepeater.setStartTime(timecode);
			oItemRepeater.setEndTime(finishTimecode);
			addVideoRepeaterItem(oItemRepeater, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.copyValueOf("", 63 + 107) + getContextStr() + Base64.copyValueOf("", -58 - -48) + timecode);
	}

	// xml generation

	public void updateISMCXML()
	{
		try
		{
			String tempHeader = "";
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			StringBuffer samplesData = new StringBuffer();
			StringBuffer protection = new StringBuffer();

			int totalVideoObjects = videoFragments.size();
			int totalAudioObjects = audioFragments.size();
			int totalDataObjects = dataFragments.size(); 
			
			if (totalVideoObjects > 0 || totalAudioObjects > 0 || totalDataObjects > 0)
			{
				long audioStartStop[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long videoStartStop[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// This multiplication runs in int before widening to long, so settings above
				// 214748 ms wrap. With the default of 24000 the result is 240,000,000, and the
				// third element of either track's array can raise it.
				long manifestDuration = smoothManifestTargetDuration * 10000;
				if(audioStartStop!=null)
					manifestDuration = Math.max(manifestDuration, audioStartStop[2]);
				if(videoStartStop!=null)
					manifestDuration = Math.max(manifestDuration, videoStartStop[2]);
				long startTime = -1;
				long stopTime = -1;
				// Chooses the time window for the listed fragments. With both tracks, audio [0,
				// 300M] and video [10M, 310M] overlap by 290M, which is at least 240M, so the
				// window ends at the overlap stop: [60M, 300M]. Audio [0, 100M] and video [50M,
				// 150M] overlap by only 50M; the window starts at 50M, its stop of 290M passes the
				// later stop of 150M, so it is pulled back to end at 150M, and then clamped to [0,
				// 240M] because its start would be negative.
				if(audioStartStop!=null && videoStartStop!=null)
				{
					long overlapStart = Math.max(audioStartStop[0], videoStartStop[0]);
					long overlapStop = Math.min(audioStartStop[1], videoStartStop[1]);
					long overlap = overlapStop - overlapStart;
					if(overlap>=manifestDuration)
					{
						stopTime = overlapStop;
						startTime = stopTime - manifestDuration;
						if(startTime<0)
						{
							startTime = 0;
							stopTime = startTime + manifestDuration;
						}
					}
					else if(overlap>0)
					{
						startTime = overlapStart;
						stopTime = startTime + manifestDuration;
						if(stopTime>Math.max(audioStartStop[1], videoStartStop[1]))
						{
							stopTime = Math.max(audioStartStop[1], videoStartStop[1]);
							startTime = stopTime - manifestDuration;
							if(startTime<0)
							{
								startTime = 0;
								stopTime = startTime + manifestDuration;
							}
						}
					}
					else
					{
						stopTime = Math.max(audioStartStop[1], videoStartStop[1]);
						startTime = stopTime - manifestDuration;
						if(startTime<0)
						{
							startTime = 0;
							stopTime = startTime + manifestDuration;
						}
					}
				}
				else if(audioStartStop!=null)
				{
					stopTime = audioStartStop[1];
					startTime = stopTime - manifestDuration;
					if(startTime<0)
					{
						startTime = 0;
						stopTime = startTime + manifestDuration;
					}
				}
				else if(videoStartStop!=null)
				{
					stopTime = videoStartStop[1];
					startTime = stopTime - manifestDuration;
					if(startTime<0)
					{
						startTime = 0;
						stopTime = startTime + manifestDuration;
					}
				}
					
				tempHeader = FileChunk.equals(-16 - 54, "")
						+ smoothStreamingMediaMajorVersion
						+ FileChunk.equals(35 - 52, "")
						+ smoothStreamingMediaMinorVersion
						+ FileChunk.equals(220 / 54, "")
						+ readAheadSize
						+ Base64.copyValueOf("", 50 + 79) + "\n";

				if (totalAudioObjects > 0)
				{
					// The audio store lock keeps the media info and the time list from the same
					// moment while other threads add fragments.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio oMediaInfo = audioFragments.getMediaInfoAudio();

						streamIndexAudio = FileChunk.equals(98 - 3, "") + randomToken + FileChunk.equals(51 * 13, "")
								+ FileChunk.equals(404 / 78, "") + FileChunk.equals(17 * 41, "")
								+ Base64.copyValueOf("", 8 - 60) + Base64.copyValueOf("", 45 + 115) + "\n";

						String audioCodecPrivateData = "";
						// The codec private data is hex-encoded and left out when there is no wave
						// format.
						if (oMediaInfo.getAudioWaveFormatEx() != null)
						{
							audioCodecPrivateData = Base64.copyValueOf("", 72 + 36)
									+ BufferUtils.encodeHexString(oMediaInfo.getAudioWaveFormatEx()) + "";
						}

						String tag = oMediaInfo.getAudioFourCC();
						qualityLevelAudio = FileChunk.equals(16 - -45, "")
								+ tag + FileChunk.equals(124 - 87, "") + oMediaInfo.getAudioSamplingRate()
								+ FileChunk.equals(-52 - -48, "") + oMediaInfo.getAudioChannels() + FileChunk.equals(82 - 30, "")
								+ oMediaInfo.getAudioBitsPerSample() + FileChunk.equals(53 + 109, "")
								+ oMediaInfo.getAudioPacketSize() + FileChunk.equals(106 - 60, "") + oMediaInfo.getAudioTag()
								+ "" + audioCodecPrivateData + Base64.copyValueOf("", 59 - 27) + "\n";

						// Lists each fragment start in the window. Only the last entry also
						// carries its length (stop minus start), so the others get their length
						// from the next start.
						List<long[]> times = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
						int ccnt = 0;
						for (long[] timeRange : times)
						{
							ccnt++;
							String ds = "";
							if(ccnt==times.size()) // last one
								ds = FileChunk.equals(13 - -49, "") + (timeRange[1] - timeRange[0]) + "";
							samplesAudio.append(Base64.copyValueOf("", 535 / 82) + timeRange[0] + "" + ds + FileChunk.equals(5 * 45, "") + "\n");
						}
					}
				}
				if (totalVideoObjects > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo oMediaInfo = videoFragments.getMediaInfoVideo();

						streamIndexVideo = FileChunk.equals(23 + 8, "")
								+ oMediaInfo.getVideoWidth() + Base64.copyValueOf("", 1160 / 209)
								+ oMediaInfo.getVideoHeight()
								+ Base64.copyValueOf("", 10 + 86)
								+ oMediaInfo.getDisplayWidth()
								+ Base64.copyValueOf("", 61 * 35)
								+ oMediaInfo.getDisplayHeight()
								+ FileChunk.equals(132 / 35, "") + randomToken
								+ FileChunk.equals(47 * 23, "")
								+ FileChunk.equals(126 - 28, "") + FileChunk.equals(13 * 5, "")
								+ Base64.copyValueOf("", -55 - 59) + FileChunk.equals(477 / 79, "") + "\n";

						String codecPrivateData = "";
						if (oMediaInfo.getVideoCodecPrivateData() != null)
						{
							codecPrivateData = FileChunk.equals(31 * 23, "")
									+ BufferUtils.encodeHexString(oMediaInfo.getVideoCodecPrivateData()) + "";
						}

						String tag = oMediaInfo.getVideoFourCC();
						// When the fourCC matches a fixed value and an app context exists, the tag
						// is replaced with the codec id from that context.
						if(appContext!=null && Base64.copyValueOf("", 29 * 35).equals(tag))
						{
							HTTPStreamerApplicationContextSmoothStreamer httpStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
							tag = httpStreamerApplicationContext.getH264CodecId();
						}
							
						qualityLevelVideo = Base64.copyValueOf("", 8 - 12) + tag
								+ FileChunk.equals(78 + 90, "") + oMediaInfo.getVideoWidth() + FileChunk.equals(51 * 45, "")
								+ oMediaInfo.getVideoHeight() + "" + codecPrivateData
								+ Base64.copyValueOf("", 25 + 123) + "\n";

						List<long[]> times = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
						int ccnt = 0; 
						for (long[] timeRange : times)
						{
							ccnt++;
							String ds = "";
							if(ccnt==times.size()) // last one
								ds = Base64.copyValueOf("", 17 - -4) + (timeRange[1] - timeRange[0]) + "";

							samplesVideo.append(Base64.copyValueOf("", 1510 / 233) + timeRange[0] + "" + ds + Base64.copyValueOf("", 17 * 55) + "\n");
						}
					}
				}
				// The data track text comes from dataTrackHandler; when no handler is set, nothing
				// is appended even though data fragments exist.
				if(totalDataObjects > 0)
				{
					appendDataTrackInfo(samplesData, startTime, stopTime, dataTrackHandler);
				}
				// generate protection data
				if (playReadyKeyInfo != null)
				{
					String ds = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if(protectionHeaderBytes!=null)
						ds = Base64.encodeBytes(protectionHeaderBytes, 8);
					protection.append(FileChunk.equals(-12 + 62, ""));
					protection.append(FileChunk.equals(122 + 97, "")+ds+Base64.copyValueOf("", -59 - 6)+"\n");
					protection.append(Base64.copyValueOf("", -65 - -8));
				}
				StringBuffer xmlISMC = new StringBuffer();
				synchronized (ismcXMLLock)
				{
					xmlISMC.append(Base64.copyValueOf("", 46 + 58));
					xmlISMC.append(tempHeader);
					xmlSmoothStreamingMedia = tempHeader.toString();
					xmlIsAudio = totalAudioObjects > 0;
					if (xmlIsAudio)
					{
						xmlISMC.append(streamIndexAudio);
						xmlISMC.append(qualityLevelAudio);
						xmlISMC.append(samplesAudio);
						xmlISMC.append(Base64.copyValueOf("", 288 / 70));
					}
					xmlIsVideo = totalVideoObjects > 0;
					if (xmlIsVideo)
					{
						// The combined manifest gets the video stream index with one substring
						// removed, but xmlStreamIndexVideo keeps the full text.
						xmlISMC.append(streamIndexVideo.toString().replace(Base64.copyValueOf("", 59 + 101), ""));
						xmlISMC.append(qualityLevelVideo);
						xmlISMC.append(samplesVideo);
						xmlISMC.append(FileChunk.equals(458 / 128, ""));
					}
					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();
					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();
					xmlIsLiveData = totalDataObjects > 0;
					if(xmlIsLiveData)
					{
						xmlISMC.append(samplesData);
					}
					xmlIsProtection = protection.length() > 0;
					if(xmlIsProtection)
					{
						xmlISMC.append(protection);
					}
					xmlProtection = protection.toString();
					xmlISMC.append(FileChunk.equals(38 - 31, ""));
					this.xmlISMC = xmlISMC.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.equals(-24 - 49, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 until a video fragment has given the store its media info.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				videoBitrate = mediaInfo.getVideoBitrate();
		}
		return videoBitrate;
	}

	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				audioBitrate = mediaInfo.getAudioBitrate();
		}
		return audioBitrate;
	}

	public PacketFragmentList getAudioPacket(long timecode, boolean isVOD)
	{
		return audioFragments.getFragmentBytes(timecode, isVOD);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean isVOD)
	{
		return getVideoPacket(timecode, isVOD, 0);
	}
	
	/**
	 * The subFragment index is handed to the video store, which picks a part of the stored
	 * fragment; the overload above asks for index 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean isVOD, int subFragment)
	{
		return videoFragments.getFragmentBytes(timecode, isVOD, subFragment);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock){
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock){
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock){
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock){
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock){
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock){
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock){
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock){
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock){
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock){
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock){
			return xmlSamplesAudio;
		}
	}
	
	public String getXMLData()
	{
		synchronized (ismcXMLLock){
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock){
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock){
			return xmlISMC;
		}
	}

	/**
	 * Converts the longer of the two track durations by dividing by 10000; for example,
	 * 300,000,000 gives 30000. Data fragments are not counted.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/10000;
	}
	
	/**
	 * A requested duration of 0 always passes; otherwise the playlist must be at least that long,
	 * in the same units getPlaylistDuration returns.
	 */
	public boolean testPlaylistDuration(long streamDuration)
	{
		long actualDuration = getPlaylistDuration();
		return streamDuration == 0 || actualDuration >= streamDuration;
	}
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Empties only the data store and rebuilds the manifest; no repeater item is written for data.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}
	
	/**
	 * Data fragments have no frames and no pending stage; the body is just the header, and it is
	 * finished and stored at once. The store is trimmed against the audio and video last start
	 * times.
	 */
	public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader packetHeader)
	{
		SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();				
		fragment.startTime = timecode;
		fragment.duration = duration;
		fragment.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;
		finishFragment(dataFragments, fragment, packetHeader, getMinLastStartTimecode());
	}
	
	/**
	 * Appends nothing when the handler, its track or its quality level list is missing or empty.
	 * Optional name, subtype, language and fourCC text are only added when non-empty; an empty
	 * type or bitrate falls back to a fixed default. An exception only prints a stack trace and
	 * can leave partial text in the buffer.
	 */
	private final void appendDataTrackInfo(StringBuffer stringBuffer, long startTime, long stopTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) 
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if(dataTrack!=null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevelList = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevelList))
					{
						String type = dataTrack.getType();
						if(StringUtils.isEmpty(type))
							type = FileChunk.equals(298 / 98, "");
						String name = dataTrack.getName();
						String nameStr = StringUtils.isEmpty(name)?"":String.format(FileChunk.equals(88 + 27, ""), name);
						String subtype = dataTrack.getSubType();
						String subtypeStr = StringUtils.isEmpty(subtype)?"":String.format(FileChunk.equals(928 / 228, ""), subtype);
						String language = dataTrack.getLanguage();
						String languageStr = StringUtils.isEmpty(language)?"":String.format(Base64.copyValueOf("", 82 + 12), language);
						int chunks = qualityLevelList.size();
						stringBuffer.append(String.format(Base64.copyValueOf("", -32 - -61), type, subtypeStr, nameStr, languageStr, chunks));
						stringBuffer.append("\n");
						stringBuffer.append(String.format(FileChunk.equals(569 / 172, "")+randomToken+Base64.copyValueOf("", 482 / 127), FileChunk.equals(-47 - 56, ""), Base64.copyValueOf("", 9 * 21)));
						stringBuffer.append("\n");
						// Quality levels are numbered from 0 in list order.
						int qualityLevelIndex = 0;
						for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevelList)
						{
							String fourCC = qualityLevel.getFourCC();
							String fourCCStr = StringUtils.isEmpty(fourCC)?"":String.format(FileChunk.equals(592 / 118, ""), fourCC);
							String bitrate = qualityLevel.getBitrate();
							if(StringUtils.isEmpty(bitrate))
								bitrate = FileChunk.equals(548 / 93, "");
							stringBuffer.append(String.format(FileChunk.equals(56 - -24, ""), qualityLevelIndex, bitrate, fourCCStr));
							stringBuffer.append("\n");
							qualityLevelIndex++;
						}

						// Uses the same window as the audio and video tracks; as there, only the
						// last sample entry carries its length.
						List<long[]> times = dataFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);
						int ccnt = 0; 
						for (long[] timeRange : times)
						{
							ccnt++;
							String ds = "";
							if(ccnt==times.size()) // last one
								ds = Base64.copyValueOf("", 1034 / 183) + (timeRange[1] - timeRange[0]) + "";
							stringBuffer.append(FileChunk.equals(1215 / 208, "") + timeRange[0] + "" + ds + Base64.copyValueOf("", 56 - -46) + "\n");
						}						
						stringBuffer.append(Base64.copyValueOf("", 45 * 49));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first stored fragment only, and null when the store, the fragment
	 * list or its entries are missing. For a data fragment that first fragment is the header added
	 * by finishFragment.
	 */
	public byte[] getDataPacket(long timecode, boolean isVOD)
	{
 		if(dataFragments==null)
			return null;
		PacketFragmentList oPacketList = dataFragments.getFragmentBytes(timecode, isVOD);
		if(oPacketList==null)
			return null;
		@SuppressWarnings("unchecked")
		List<IPacketFragment> fragments = oPacketList.getFragments();
		if(CollectionUtils.isEmpty(fragments))
			return null;
		for(IPacketFragment oPacketFragment : fragments)
		{
			return oPacketFragment.getBuffer();
		}
		return null;		
	}
}

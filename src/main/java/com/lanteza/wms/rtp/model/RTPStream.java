/*
 * Manages one RTP stream on the server side. It keeps the stream's RTP tracks, binds them to a
 * server media stream, and drives describe, play or record, pause, idle polling and shutdown for
 * that stream. getAppInstance resolves the application instance through the session's virtual host
 * and, on its first success, copies that instance's RTP and RTSP settings into the fields here.
 * createStream builds the media stream and, for non-live content, opens a media reader; describe
 * then reads the newest live packets or the reader's first packets to create tracks and SDP text,
 * and playOrRecord starts playback or publishing once. Most mutable state is guarded by
 * streamLock, and shutdown releases repeater streams, tracks, reader, media stream and UDP
 * transport in that order.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Three monitors are used: streamLock for the tracks, the media stream, metadata bookkeeping and
 * most flags; repeaterLockNames as the monitor for repeater lock and unlock; and touchLock for the
 * activity counter that isTimeout reads. Many plain getters and setters take no lock at all, so
 * callers that need consistent reads across several fields must hold streamLock themselves.
 */
public class RTPStream
{
	/**
	 * Tracks of this stream, keyed by track id. Play, pause, announce, shutdown, metadata building
	 * and RTP-Info formatting all iterate this map, and its HashMap order decides which track a
	 * "first match" lookup returns.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A second set of tracks kept apart from tracks. When it is non-empty, getMetadataPacket
	 * describes these instead; clearTracks and shutdown leave it untouched.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>(); 
	private Map<String, String> trackIds = new HashMap<String, String>();	// key = trackId, value = local trackId
	private RTPSession session = null;
	private RTPContext rtpContext =  null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Main monitor for this object. createStream passes it to the RTP player through setLock, so
	 * the player is given the same monitor the methods here synchronize on.
	 */
	private Object streamLock = new Object();
	/**
	 * Exposed through isResyncAudioVideoOnSR. getAppInstance overwrites it from the application
	 * instance RTP properties, using the current value as the default when the property is absent.
	 */
	private boolean resyncAudioVideoOnSR = false;
    /**
     * Session-level description values keyed by attribute name. getMetadataPacket copies every
     * non-null entry into the info object it adds to the metadata.
     */
    private Map<String, String> streamInfo = new HashMap<String, String>();
    /**
     * Extra attribute pairs. getMetadataPacket nests the non-null entries in their own object
     * inside the info object.
     */
    private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that have already triggered a metadata packet. checkSendMetadata adds to this
	 * set, and resetSentMetadataFlag empties it so that metadata goes out again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
    
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.equals(45 - 7, "");
	private String appInstanceName = Base64.copyValueOf("", 35 * 5);
	private String streamName = FileChunk.equals(64 - 48, "");
	private String streamNameLogging = Base64.copyValueOf("", -29 - -39);
	private String streamExt = FileChunk.equals(65 - 41, "");
	private String streamQueryStr = "";
	/**
	 * Null means no bind address is set. setRTSPBindIpAddress turns an empty string into null, so
	 * readers only need a null check.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.equals(42 - -1, "");
	private String rtspConnectionAddressType = FileChunk.equals(620 / 203, "");
	private String rtspOriginIpAddress = FileChunk.equals(105 + 29, "");
	private String rtspOriginAddressType = Base64.copyValueOf("", 2 - -22);
	private boolean rtspAlwaysUseSDPPorts = false;
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	/**
	 * Created lazily by getUDPTransport and reused on every later call whatever multicast flag is
	 * passed. shutdown unbinds it and sets it back to null.
	 */
	private IUDPTransport udpTransport = null;
	/**
	 * The sender-report default is replaced by the application instance value in createStream.
	 * playOrRecord then forces system-clock sync when the stream has at most one track on its
	 * first start.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Milliseconds; createStream replaces the default of 10 000 with the application instance's
	 * value.
	 */
	private int maxRTCPWaitTime = 10 * 1000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	/**
	 * Set by the first playOrRecord call while it is still MODE_UNKNOWN, so a later call with the
	 * other mode does not change it; only setMode can.
	 */
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Wall-clock base in milliseconds that getNormalizedNTPTimecode adds media offsets to.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * Stays -1 until getNormalizedNTPTimecode first runs; the timecode passed then becomes the
	 * zero point for all later conversions.
	 */
	private long normalizedNTPBaseTC = -1L;
	/**
	 * Serves as the monitor that lockRepeaterStreams and unlockRepeaterStreams synchronize on.
	 */
	private List<String> repeaterLockNames = new ArrayList<String>();
	/**
	 * Media caster items acquired by lockRepeaterStreams; unlockRepeaterStreams releases each
	 * non-null entry.
	 */
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call, even when that call returns early, so later lock
	 * calls return at once.
	 */
	private boolean repeaterStreamsLocked = false;
	/**
	 * Guards the one-time copy of application instance settings in getAppInstance, checked again
	 * under streamLock so two threads do not both load.
	 */
	private boolean appInstanceSettingsLoaded = false;
	/**
	 * Milliseconds. Once the live stream has existed longer than this, isPublishStreamReady
	 * reports ready even if audio or video is still missing; zero or less turns the override off.
	 */
	private int publishReadyTimeout = 10 * 1000;
	/**
	 * Class name of an optional IRTPMetadataProvider. When set, sendMetadata instantiates it by
	 * reflection for each metadata packet instead of building the packet with getMetadataPacket.
	 */
	private String metadataProviderClassName = null;
	/**
	 * forceMPEGTSOut is the configured default, while mpegtsOut holds what describe settled on for
	 * this request. mpegtsOut decides whether media is packed into one MPEG-TS stream track or
	 * sent as separate audio and video tracks.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Which media kinds isPublishStreamReady waits for; lockRepeaterStreams may overwrite both
	 * from media caster settings.
	 */
	private boolean checkAudioOnPublishReady = true;
	private boolean checkVideoOnPublishReady = true;
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines kept in insertion order, each tagged with the SDPLOCATION_ section that
	 * describe appends it to.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * Next interleave channel handed out by getAutoAllocateInterleavePorts, which steps it by two
	 * per call.
	 */
	private int autoAllocateInterleavePort = 0;
	/**
	 * Whether the content is live. It selects between the live media stream and the media reader
	 * in describe, getRTPInfo, isPublishStreamReady and switchSetupToMPEGTS, and getAppInstance
	 * may overwrite it from the stream type definition.
	 */
	private boolean live = false;
	/**
	 * Reader for non-live content, opened by createStream and closed by shutdown. It is the packet
	 * source for describe and for seeking in playOrRecord.
	 */
	private IMediaReader mediaReader = null;
	private boolean useMediaReaderForFile = true;
	/**
	 * Milliseconds without a touch before idle closes the connection; zero or less disables the
	 * check.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * touch increments touchCount, and isTimeout compares it with lastTouchCount to tell whether
	 * any activity happened since its previous check; all four fields change only under touchLock.
	 */
	private long touchCount = 0;
	private Object touchLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;
	
	/**
	 * True until playOrRecord runs; pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Raised by playOrRecord when a started stream gets a non-initial play request, and read and
	 * cleared by others through the accessors.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Set at the end of the first successful playOrRecord; afterwards the media stream is not
	 * opened or started again, and later requests count as seeks or repeats.
	 */
	private boolean streamStarted = false;
	
	/**
	 * Millisecond position that on-demand play starts from. playOrRecord sets it from the seek
	 * result and passes it to notifyActionSeek.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	/**
	 * Zero means play without a set end. It is set to the requested end only when that end lies
	 * within 2 ms of the reader's duration.
	 */
	private long vodPlayLen = 0;
	/**
	 * A fixed output destination. When present, describe takes addresses, ports and MPEG-TS choice
	 * from it, playOrRecord skips range and RTP-Info handling, and idle does not push packets.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = FileChunk.equals(32 + 63, "");
	/**
	 * Both are loaded from the application instance RTP properties in getAppInstance; values set
	 * earlier through the setters act as the defaults there.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;

    /**
     * Which SDP section an extra line is appended to: the session part, the audio media section,
     * or the video media section.
     */
    public static final int SDPLOCATION_STREAM = 0;
    public static final int SDPLOCATION_AUDIO = 1;
    public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * MODE_UNKNOWN is the state before the first play or record request.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * avSyncNameToId maps configured names to these values, and isAVSyncNonSR is true only for
	 * SYSTEMCLOCK and RTPTIMECODE.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
    public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
    public static final String STREAMINFO_SESSIONPORIGIN = "";
    public static final String STREAMINFO_SESSIONNAME = "";
    public static final String STREAMINFO_SESSIONINFORMATION = "";
    public static final String STREAMINFO_SESSIONURI = "uri";
    public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
    public static final String STREAMINFO_SESSIONPHONENUMBER = "";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
    public static final String STREAMINFO_SESSIONBANDWIDTH = "";
    public static final String STREAMINFO_SESSIONTIMING = "";
    public static final String STREAMINFO_SESSIONREPEATTIMES = "";
    public static final String STREAMINFO_SESSIONTIMEZONES = "";
    public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Only the context and id are set here; the session, names and tracks are filled in through
	 * setters, and the media stream stays null until createStream.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back-reference to this stream, then stores it; a track with the same id
	 * replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but for internalTracks, which only getMetadataPacket reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Empties only the main track map; internalTracks and the remote-to-local id mapping stay as
	 * they are.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Byte counts that arrive before createStream or after shutdown are dropped, because no media
	 * stream exists then.
	 */
	public void incrementMediaInBytes(long byteCount)
	{
		synchronized(streamLock)
		{
        	if (stream != null)
        		stream.incrementMediaInBytes(byteCount);
        }
	}		
		
	/**
	 * Matches a track whose id is a suffix of the given name, or equals it ignoring case, and
	 * returns the first such track in map order. For example, a name ending in "track2" matches a
	 * track with id "track2", but also one with id "2", so which one wins depends on HashMap
	 * order.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (trackName.endsWith(t.getTrackId()))
					track = t;
				else if (trackName.equalsIgnoreCase(t.getTrackId()))
					track = t;

				if (track != null)
					break;
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}
	
	public void addTrackId(String remoteTrackId, String localTrackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(remoteTrackId, localTrackId);
		}
	}
		
	/**
	 * Returns null when no local id was recorded for that remote id.
	 */
	public String getTrackId(String remoteTrackId)
	{
		String localTrackId = null;
		synchronized(streamLock)
		{
			localTrackId = trackIds.get(remoteTrackId);
		}
		return localTrackId;
	}
	
	/**
	 * Returns a copy of the track ids, so callers can iterate it while tracks change.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}

	/**
	 * Not synchronized, although getVHost reads the session under streamLock; set it before other
	 * threads use this stream.
	 */
	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in map order, or null; getVideoTrack and getStreamTrack work
	 * the same way for their kinds.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isAudio())
				{
					audioTrack = t;
					break;
				}
			}
		}
		
		return audioTrack;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isVideo())
				{
					videoTrack = t;
					break;
				}
			}
		}
		
		return videoTrack;
	}

	/**
	 * getRTPInfo builds no RTP-Info while a track reports itself as a stream track.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isStreamTrack())
				{
					streamTrack = t;
					break;
				}
			}
		}
		
		return streamTrack;
	}

    /**
     * A later put with the same attribute replaces the earlier value.
     */
    public void addStreamInfo(String attribute, String value)
    {
		synchronized(streamLock)
		{
			streamInfo.put(attribute, value);
		}
    }
    
    public String getStreamInfo(String attribute)
    {
    	String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(attribute);
		}
    	return value;
    }
    
    /**
     * Entries end up nested under the attributes object of the metadata built by
     * getMetadataPacket.
     */
    public void addStreamAttribute(String attribute, String value)
    {
		synchronized(streamLock)
		{
			streamAttributes.put(attribute, value);
		}
    }

	/**
	 * Returns null when no session is set. Every application instance lookup starts here, so a
	 * stream without a session cannot resolve its application.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			return session.getVHost();
		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * An unsynchronized read; it becomes false again after shutdown.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Returns true when no media caster type is configured or the content is not live, and false
	 * when the application instance or the live stream is missing. Otherwise readiness comes
	 * either from the publishReadyTimeout override or from the stream's own check plus the last
	 * audio and video packets found. For example, with a timeout of 10 000 ms and a stream 12 000
	 * ms old, the result is true even if no video has arrived.
	 */
	public boolean isPublishStreamReady()
	{
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			return true;

		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return false;
		
		boolean isLiveStream = isLive();
		if (!isLiveStream)
			return true;

		IMediaStream checkStream = null;
		IMediaReader checkReader = null;
		if (isLiveStream)
		{
			checkStream = appInstance.getStreams().getStream(getStreamName());
			if (checkStream == null)
				return false;
		}
		else
		{
			checkReader = mediaReader;
			if (checkReader == null)
				return false;
		}

		// Once the stream is older than the timeout it counts as ready, which stops a source
		// without one of the media kinds from blocking forever.
		if (publishReadyTimeout > 0)
		{
			if (checkStream.getElapsedTime().getTime() > publishReadyTimeout)
				return true;
		}
		
		
		// Past the stream's own check, a usable last packet must also exist for each kind that the
		// check flags require; array slot 0 is audio and slot 1 is video.
		if (checkStream.isPublishStreamReady(checkAudioOnPublishReady, checkVideoOnPublishReady))
		{
			boolean audioPacketReady = true;
			boolean videoPacketReady = true;
			AMFPacket[] packets = getLastPacketsByType(checkStream);
			AMFPacket audioPkt = packets[0];
			AMFPacket videoPkt = packets[1];
			
			if (checkAudioOnPublishReady && audioPkt == null)
				audioPacketReady = false;
			
			if (checkVideoOnPublishReady && videoPkt == null)
				videoPacketReady = false;
			
			return audioPacketReady && videoPacketReady;
		}
		
		return false;
	}

	/**
	 * Acquires a media caster stream item for each name under the application's media caster write
	 * lock, keeping the non-null results for unlockRepeaterStreams. It acts only on the first
	 * call. When the caster definition's rewrite flag is set, each name is mapped first and also
	 * becomes this stream's name, so with several names the last mapped one stays.
	 */
	public void lockRepeaterStreams(List<String> mediaCasterNames)
	{
		synchronized(repeaterLockNames)
		{
			if (repeaterStreamsLocked)
				return;
			
			repeaterStreamsLocked = true;
		
			// repeaterStreamsLocked is already true at this point, so an early return here still
			// blocks later calls.
			String mediaCasterType = getMediaCasterType();
	
			if (mediaCasterType == null)
				return;
	
			IApplicationInstance appInstance = this.getAppInstance();
			IVHost vhost = appInstance.getVHost();
					
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			// The rewrite flag is read only when a definition exists; the null case is logged and
			// returned just below.
			boolean rewrite = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(Base64.copyValueOf("", 1467 / 225), false);
			
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.copyValueOf("", 101 - 63)+mediaCasterType);
				return;
			}
	
			// Each check flag is read first from the caster definition and then from the
			// application instance's media caster properties, so the instance value wins when both
			// are set.
			checkAudioOnPublishReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.copyValueOf("", 117 + 36), checkAudioOnPublishReady);
			checkAudioOnPublishReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.copyValueOf("", 1328 / 201), checkAudioOnPublishReady);

			checkVideoOnPublishReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.copyValueOf("", 372 / 61), checkVideoOnPublishReady);
			checkVideoOnPublishReady = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.copyValueOf("", 1149 / 197), checkVideoOnPublishReady);

			WMSReadWriteLock streamsLock = mediaCasterStreams.getLock();
			// The write lock is released in the finally block even when acquire throws; an
			// exception ends the loop, so later names are not acquired.
			streamsLock.writeLock().lock();
			try
			{
				for(String mediaCasterName : mediaCasterNames)
				{
					if (rewrite)
					{
						// rewrite the stream name...
						mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterName);
						this.setStreamName(mediaCasterName);
					}
					
					// A null result is not stored, so there is nothing to release for that name
					// later.
					MediaCasterStreamItem mediaCasterStreamObj = mediaCasterStreams.acquire(mediaCasterName, mediaCasterDef);
					if (mediaCasterStreamObj != null)
						mediaCasterItems.add(mediaCasterStreamObj);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(66 - 12, "")+e.toString());			
			}
			finally
			{
				streamsLock.writeLock().unlock();
			}
			
			// Logs every requested name, including ones whose acquisition failed or were
			// rewritten.
			for(String mediaCasterName : mediaCasterNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.copyValueOf("", 101 - 2)+mediaCasterName);			
			}
		}
	}
	
	/**
	 * Releases every acquired media caster item under the application's media caster write lock,
	 * then logs the released ids. It does nothing when locking never ran, nothing was acquired, or
	 * the application instance is gone.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLockNames)
		{
			if (!repeaterStreamsLocked || mediaCasterItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
				return;
			List<String> resetList = new ArrayList<String>();
			WMSReadWriteLock streamsLock = appInstance.getMediaCasterStreams().getLock();
			streamsLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamObj : mediaCasterItems)
				{
					if (mediaCasterStreamObj == null)
						continue;
					// The id is added to the log list only after release returns, so a release
					// that throws is not logged as released.
					mediaCasterStreamObj.release();
					resetList.add(mediaCasterStreamObj.getMediaCasterId());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.equals(-32 - 20, "")+e.toString());			
			}
			finally
			{
				streamsLock.writeLock().unlock();
			}

			for(String mediaCasterName : resetList)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.copyValueOf("", -38 - 58)+mediaCasterName);			
			}
		}
	}

	/**
	 * Returns null when there is no application instance or no stream type definition. The stream
	 * type falls back to the application instance's type; the definition's property supplies the
	 * default, and the application instance's stream property of the same kind overrides it.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		String streamType = null;
		String typeDefMediaCaster = null;
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return null;
		
		streamType = this.getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();

		StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamTypeDef != null)
		{
			typeDefMediaCaster = streamTypeDef.getProperties().getPropertyStr(FileChunk.equals(64 - 48, ""), mediaCasterType);
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.equals(49 - 61, ""), typeDefMediaCaster);
		}
		return mediaCasterType;
	}
	
	/**
	 * Picks a reader by file extension through the factory, initializes it with the application's
	 * storage path, and opens it only when openReader is true. If init or open throws, the
	 * exception is logged and the reader already created is still returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openReader)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (openReader)
					mediaReader.open(streamStoragePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 51 + 47)+e.toString());
		}

		return mediaReader;
	}
	
	/**
	 * Creates the server media stream only when none exists yet, so a second call returns false
	 * without changes. It also returns false when the application instance cannot be resolved. It
	 * pulls A/V sync settings from the instance, gives the stream a back-reference to this object,
	 * shares streamLock with the RTP player, and for non-live content with useMediaReaderForFile
	 * opens the media reader.
	 */
	public boolean createStream(RTPRequestStatus httpStatusObj)
	{
		boolean createdStream = false;

		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance == null)
						return false;
					
					this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
					
					MediaStreamMap streams = appInstance.getStreams();
					// The stream is created without a client connection, at the next free index of
					// the application's stream map.
					int streamid = streams.getNextStreamIndex();

					String appStreamType = getStreamType();
					if (appStreamType == null)
						appStreamType = appInstance.getStreamType();
					// isModePublish is false while the mode is still MODE_UNKNOWN, so the fixed
					// play type replaces the stream type unless setMode(MODE_PUBLISH) ran before
					// this call.
					if (!isModePublish())
						appStreamType = Base64.copyValueOf("", -28 - 17);
					
					stream = streams.getStreamClientless(streamid, appStreamType);
					if (stream != null)
					{
						stream.setRTPStream(this);

						// getRTPPlayer dereferences the new stream, so this must follow the
						// assignment above.
						RTPPlayer rtpPlayer = this.getRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);

				        appInstance.getModFunctions();
						
						// The virtual host, application and instance names are stored as global
						// log values before the creation event is logged, so that event carries
						// them.
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(26 - 37, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(75 - 2, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 515 / 102), appInstance.getName());
						
						WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.equals(-10 - -59, ""), "", 200, Base64.copyValueOf("", 117 + 101) + appStreamType + Base64.copyValueOf("", -2 - -45) + streamid);

						// When the flag is off, no reader is opened, and describe, getRTPInfo and
						// isPublishStreamReady find no reader for on-demand content.
						if (useMediaReaderForFile)
						{
							if (!this.isLive())
								mediaReader = createMediaReader(appInstance, stream, this.getStreamName(), this.getStreamExt(), true);
						}
						createdStream = true;
					}
				}
			}    		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 647 / 207)+e.toString());
			e.printStackTrace();
		}
		
		return createdStream;
	}
	
	/**
	 * Releases repeater streams first, outside streamLock, then tears everything down under the
	 * lock: it shuts each track, closes the reader, logs and closes the media stream, removes it
	 * from the application, and unbinds UDP. Each step has its own try block so one failure does
	 * not skip the rest. Finally the reader, stream and transport fields are nulled and the tracks
	 * cleared, after which createStream can build a new stream.
	 */
	public void shutdown(RTPRequestStatus httpStatusObj)
	{
		unlockRepeaterStreams();
				
		try
		{
			synchronized(streamLock)
			{
				// A copy of the tracks is iterated, so changes to the map during a track's
				// shutdown do not disturb the loop.
				List<RTPTrack> openTracks = new ArrayList<RTPTrack>();
				openTracks.addAll(this.tracks.values());

				IMediaReader _mediaReader = this.mediaReader;
				IMediaStream _stream = this.stream;
				IUDPTransport _udpTransport = this.udpTransport;
				IApplicationInstance appInstance = this.getAppInstance();

				// Snapshot of the resources being released, prefixed to each error log below.
				String logStr = FileChunk.equals(93 + 59, "")+_mediaReader+FileChunk.equals(888 / 195, "")+_stream+FileChunk.equals(57 * 27, "")+_udpTransport+Base64.copyValueOf("", 43 * 23)+appInstance+"";

				for(RTPTrack trackObj : openTracks)
				{
					try
					{
						trackObj.shutdown(httpStatusObj);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(29 * 35, "")+logStr+FileChunk.equals(1 + 93, "")+e.toString());
					}
				}
				
				if (_mediaReader != null)
				{
					try
					{
						_mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 31 + 121)+logStr+FileChunk.equals(43 * 59, "")+e.toString());						
					}
				}
				
				if (_stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 75 + 31), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(35 * 59, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 5 * 19), appInstance.getName());
						}
						
						if (_stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, _stream, Base64.copyValueOf("", 38 + 17), "", 200, _stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, _stream, FileChunk.equals(914 / 200, ""), "", 200, _stream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 52 + 123)+logStr+Base64.copyValueOf("", -1 - -49)+e.toString());
					}

					
					try
					{
						// A publishing stream is put through publish and stopPublishing after
						// close; a play stream is instead removed from the application's play
						// streams by name.
						_stream.close();

						if (!_stream.isPlay())
						{
							_stream.publish();
							_stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(_stream);
						}
						
						if (_stream.isPlay())
						{
							// The stop event is sent at most once: the flag is cleared before
							// notifying, so a second shutdown does not report the stop again.
							if (_stream.isSendPlayStopLogEvent())
							{
								_stream.setSendPlayStopLogEvent(false);
								_stream.notifyActionStop();
							}
						}
						else
						{
							_stream.notifyActionUnPublish(_stream.getName(), _stream.isRecord(), _stream.isAppend());
						}
					}
					catch(Exception e)
					{
						// Reports the cause rather than the wrapper when there is one, and names
						// the class, method, file and line of its top stack frame in the log.
						Throwable t = e;
						if (e.getCause() != null)
							t = e.getCause();
						
						String classLineNo = Base64.copyValueOf("", 33 * 25);
						StackTraceElement[] st = t.getStackTrace();
						if (st != null && st.length > 0)
							classLineNo = st[0].getClassName()+""+st[0].getMethodName()+""+st[0].getFileName()+""+st[0].getLineNumber()+"";
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 91 + 61)+logStr+""+classLineNo+Base64.copyValueOf("", 39 * 61)+e.toString());						
					}

					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(_stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 1061 / 247)+logStr+Base64.copyValueOf("", 922 / 246)+e.toString());						
					}
				}

				try
				{
					if (_udpTransport != null)
						_udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 9 - -35)+logStr+FileChunk.equals(25 + 64, "")+e.toString());						
				}

				
				// Nulling these makes streamExists false and lets getDuration, getUDPTransport and
				// createStream start from scratch.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;

				tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 484 / 71)+e.toString());
		}
	}
	
	/**
	 * Looks up the application by name and then its instance under the virtual host's application
	 * write lock; it returns null when there is no virtual host, a name is null, or the
	 * application is missing. On the first non-null result it copies the instance's RTSP addresses
	 * and RTP properties into this object once. Later calls reuse those values, so changing
	 * instance settings afterwards does not affect this stream.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = this.getVHost();

		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", -53 - -3)+appName+FileChunk.equals(36 - 42, ""));
				else
					appInstance = app.getAppInstance(appInstanceName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.copyValueOf("", 55 - 38)+e.toString());						
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		// Checked again inside streamLock so two threads that pass this outer test do not both
		// load settings.
		if (appInstance != null && !appInstanceSettingsLoaded)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!appInstanceSettingsLoaded)
					{
						WMSProperties appInstanceProps = appInstance.getRTPProperties();

						// The instance's own RTSP address settings are applied first, and then the
						// RTP properties below override them when present, using these values as
						// defaults.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());

						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						setRTSPBindIpAddress(appInstanceProps.getPropertyStr(Base64.copyValueOf("", -61 - 15), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(appInstanceProps.getPropertyStr(FileChunk.equals(61 - 41, ""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(appInstanceProps.getPropertyStr(FileChunk.equals(19 - 50, ""), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(appInstanceProps.getPropertyStr(FileChunk.equals(111 - 85, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(appInstanceProps.getPropertyStr(FileChunk.equals(40 + 119, ""), getRTSPOriginAddressType()));
					
						publishReadyTimeout = appInstanceProps.getPropertyInt(FileChunk.equals(53 * 45, ""), publishReadyTimeout);
						metadataProviderClassName = appInstanceProps.getPropertyStr(Base64.copyValueOf("", 374 / 89), metadataProviderClassName);
						forceMPEGTSOut = appInstanceProps.getPropertyBoolean(FileChunk.equals(29 * 61, ""), forceMPEGTSOut);
						forceRTSPInterleaved = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 781 / 195), forceRTSPInterleaved);
						udpManagedDeliveryDelay = appInstanceProps.getPropertyInt(Base64.copyValueOf("", 721 / 153), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = appInstanceProps.getPropertyInt(Base64.copyValueOf("", -35 - -21), udpManagedDeliveryCount);

						rtspSessionName = appInstanceProps.getPropertyStr(Base64.copyValueOf("", 1387 / 205), rtspSessionName);
						rtspSessionDescription = appInstanceProps.getPropertyStr(FileChunk.equals(-15 - 20, ""), rtspSessionDescription);
						sendSDESEvents = appInstanceProps.getPropertyBoolean(FileChunk.equals(1093 / 230, ""), sendSDESEvents);
						
						useMediaReaderForFile = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 1223 / 237), useMediaReaderForFile);
						rtspAlwaysUseSDPPorts = appInstanceProps.getPropertyBoolean(FileChunk.equals(124 - 75, ""), rtspAlwaysUseSDPPorts);
						rtpIgnoreProfileLevelId = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 27 * 21), rtpIgnoreProfileLevelId);
						resyncAudioVideoOnSR = appInstanceProps.getPropertyBoolean(FileChunk.equals(401 / 112, ""), resyncAudioVideoOnSR);
						blockUDPOut = appInstanceProps.getPropertyBoolean(Base64.copyValueOf("", 812 / 123), blockUDPOut);
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						// The live flag changes only when the stream type definition holds the
						// live key, so a value set through setLive survives otherwise.
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItem != null)
						{
							WMSProperties streamConfigProps = streamItem.getProperties();
							if (streamConfigProps.containsKey(Base64.copyValueOf("", -4 - -45)))
							{
								this.live = streamConfigProps.getPropertyBoolean(Base64.copyValueOf("", -55 - 39), this.live);
							}
						}

						appInstanceSettingsLoaded = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", -39 - 10)+e.toString());			
				e.printStackTrace();
			}
		}		
		return appInstance;
	}

	public boolean isPaused()
	{
		synchronized(streamLock)
		{
			return paused;
		}
	}
	
	/**
	 * Returns seconds, or -1 when there is no reader or its duration is zero or less; for example,
	 * a reader duration of 125 500 ms gives 125.5.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long mediaDur = mediaReader.getDuration();
				if (mediaDur > 0)
					duration = mediaDur / 1000.0;
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		synchronized(streamLock)
		{
			return resetPlayStream;
		}
	}
	
	public void setResetPlayStream(boolean value)
	{
		synchronized(streamLock)
		{
			resetPlayStream = value;
		}
	}
	
	/**
	 * Requires the media stream to exist. Returns null unless the stream's player is a
	 * MediaStreamRTPPlay, whose internal RTP player is then returned.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && (player instanceof MediaStreamRTPPlay))
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * Shared body of play and record. It fixes the mode, unpauses, stores or reads back the play
	 * range, and for play without a fixed destination seeks the reader and works out RTP-Info. It
	 * then opens and starts the stream once, logs and notifies, applies target sequence numbers to
	 * the RTP player, and marks the stream started. The result always carries the range, adjusted
	 * to the session range or the first timecode found, and any RTP-Info; with no media stream it
	 * returns the requested range untouched.
	 */
	private final RTPStreamPlayResult playOrRecord(RTPRequestStatus rtspResponseStatus, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(rangeStart);
		result.setRangeStop(rangeStop);
		String rtpInfoValue = null;

		if (stream == null)
			return result;
		
		try
		{
			synchronized(streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				boolean isInitialRequest = false;
				
				// A negative start on on-demand content marks the first play request. For example,
				// play(status) passes -1.0, so a first VOD play is treated as initial and its
				// start is found from the content itself.
				if (rangeStart < 0 && !isLive())
				{
					isInitialRequest = true;
				}
				
				this.paused = false;
				// A repeat request on a started stream is flagged as a reset unless it counts as
				// initial.
				if (streamStarted && !isInitialRequest)
					this.resetPlayStream = true;

				IApplicationInstance appInstance = this.getAppInstance();

		        MediaStreamMap streams = appInstance.getStreams();

				RTPSession rtpSession = this.getSession();

				RTPInfo rtpInfo = null;
				// Without a requested start, the result reports the range stored on the session;
				// with one, the session range is updated for later requests.
				if (rangeStart < 0)
				{
					result.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					result.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangeStop);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				String startSeconds = null;
					
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					// Non-initial VOD requests reposition the reader. Without a reader, the start
					// and last timecodes both end up at zero.
					if (!isLive() && !isInitialRequest)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						IMediaReader checkReader = this.getMediaReader();
						if (checkReader != null)
						{
							if (rangeStart >= 0)
							{
								// Seconds become milliseconds; for example, a start of 12.5 gives
								// 12 500 and a stop of 60.0 gives 60 000.
								long startTime = Math.round(rangeStart * 1000.0);
								long endTime = Math.round(rangeStop * 1000.0);
								
								// For example, with a duration of 60 001 ms and a stop of 60 000
								// ms, the difference of 1 is within 2, so vodPlayLen becomes 60
								// 000.
								if (endTime > 0 && Math.abs(checkReader.getDuration() - endTime) <= 2) // play to end?
									vodPlayLen = endTime;
								
								if (startTime > 0)
								{
									PlaylistSeekResult seekResult = checkReader.seek(startTime, 3);
									// When the seek finds nothing, play falls back to the start of
									// the content.
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										checkReader.rewind();
									}
									else
									{
										long seekTimecode = 0;
										// Entry is always case 1. A valid video stream position is
										// used together with its video timecode; otherwise control
										// falls through to case 2, which uses the general result
										// position and timecode.
										switch(1)
										{
											case 1:
												if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
												{
													seekTimecode = seekResult.getResultVideoTimecode();
													checkReader.setStreamPosition(seekResult.getVideoStreamPos());
													break;
												}
											case 2:
												seekTimecode = seekResult.getResultTimecode();
												checkReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 3:
												seekTimecode = seekResult.getResultTimecode();
												checkReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												seekTimecode = seekResult.getResultTimecode();
												checkReader.setStreamPosition(seekResult.getStreamPos());
												break;
										}
										vodStartTimeTC = seekTimecode;
								    }
								}
								else
								{
									vodStartTimeTC = 0;
									checkReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								checkReader.rewind();
							}
						}
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers start at 1 unless an RTP player already knows its next
					// values.
					int videoSeq = 1;
					int audioSeq = 1;
					RTPPlayer rtpPlayer = this.getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}

					if (isInitialRequest) // automatically assign the start time for play initial start
					{
						long publishedStartTime = -1;
						List<AMFPacket> pkts = null;
						// Peeks growing windows of 1000, 2000 and so on up to 8000 ms and stops at
						// the first FLV audio (8) or video (9) packet. For example, a first audio
						// packet at 2300 ms reports a range start of 2.3 and builds RTP-Info from
						// 2300; if none is found in 8 tries, RTP-Info stays null.
						for(int n = 0; n < 8; n++)
						{
							pkts = rtpPlayer.peekVODPackets(this, (n+1)*1000);
							for(AMFPacket pkt : pkts)
							{
								int type = pkt.getType();
								if (type == 8 || type == 9)
								{
									publishedStartTime = pkt.getAbsTimecode();
									break;
								}
							}
							if (publishedStartTime >= 0)
								break;
						}
						if (publishedStartTime >= 0)
						{
							result.setRangeStart(publishedStartTime / 1000.0);
							rtpInfoValue = formatRTPInfo(publishedStartTime, videoSeq, audioSeq);
							rtpPlayer.resetVODThrottling(publishedStartTime);
						}
					}
					else
					{
						rtpInfo = getRTPInfo(rangeStart, videoSeq, audioSeq);
						if (rtpInfo != null)
							rtpInfoValue = rtpInfo.rtpInfoValue;
					}
					result.setRTPInfo(rtpInfoValue);
				}
				
				// Held inside streamLock, so other code that locks the media stream first and then
				// streamLock could deadlock with this block.
				synchronized(stream)
				{
					// Opening and starting happen only on the first request; later requests skip
					// straight to logging and notification.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// The player is reset, interrupted and started again so it begins from
							// the state this request set up.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, startSeconds, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay streamPlayItem = stream.getPlayer();
							if (streamPlayItem != null)
							{
								streamPlayItem.reset(true);
								streamPlayItem.interruptPlay();
								streamPlayItem.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(51 * 11, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(-11 - 24, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1036 / 250), appInstance.getName());
											
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(80 - 26, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 77 + 107), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// Computed before streamStarted is set at the end of this method, so it is
						// true only for repeat requests on VOD; these are logged and notified as
						// seeks to vodStartTimeTC.
						boolean isResetPlay = streamStarted && !isLive();  
						
						getSession().updateLoggingValues();
						if (isInitialRequest)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(56 + 81, ""), "", 200, streamName);
						}
						else if (isResetPlay)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(686 / 110, ""), "", 200, streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(442 / 137, ""), "", 200, streamName);
						}
						getSession().clearLoggingValues();
						
						stream.setSendPlayStopLogEvent(true);
									
						// The RTP session is registered with the application only on the first
						// start, never on repeats.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						
						if (isResetPlay)
						{
							stream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
						}
					}
				}

				IMediaStream checkStream = this.getStream();
				// Only the getRTPInfo path fills rtpInfo, so the initial-request path leaves the
				// player's target sequence numbers unchanged; -1 means no packet sequence was
				// known for that kind.
				if (rtpInfo != null && checkStream != null)
				{
					IMediaStreamPlay player = checkStream.getPlayer();
					if (player != null && (player instanceof MediaStreamRTPPlay))
					{
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}
				
				// A stream with a single track has nothing to synchronize against; for example, an
				// audio-only stream switches to system-clock sync on its first start.
				if (tracks.size() <= 1 && !streamStarted)
					this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				
				streamStarted = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 94 - 90)+e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Carrier for getRTPInfo results. The sequence fields stay -1 when no packet of that kind was
	 * found, and playOrRecord then skips setting that target.
	 */
	class RTPInfo
	{
		String rtpInfoValue = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * -1.0 for both bounds means no range was requested; record and play both route through
	 * playOrRecord with their own mode.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus rtspResponseStatus)
	{
		return this.record(rtspResponseStatus, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus rtspResponseStatus, double rangeStart, double rangeStop)
	{
		return this.playOrRecord(rtspResponseStatus, MODE_PUBLISH, rangeStart, rangeStop);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus rtspResponseStatus)
	{
		return this.play(rtspResponseStatus, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus rtspResponseStatus, double rangeStart, double rangeStop)
	{
		return this.playOrRecord(rtspResponseStatus, MODE_PLAY, rangeStart, rangeStop);
	}
	
	/**
	 * Both attach and detach forward the session to every track under streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmsSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack trackObj : tracks.values())
				trackObj.attachToWMSSession(wmsSessionInfo);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo wmsSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack trackObj : tracks.values())
				trackObj.detachFromWMSSession(wmsSessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused, logs the pause, and pauses the tracks in map order. It stops at the
	 * first track that leaves a failing status, so later tracks are not paused; the paused flag is
	 * already set at that point.
	 */
	public void pause(RTPRequestStatus rtspResponseStatus)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream checkStream = this.getStream();
				if (checkStream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, checkStream, FileChunk.equals(-3 - -59, ""), "", 200, streamName);

				for(RTPTrack track : tracks.values())
				{
					track.pause(rtspResponseStatus);
					if (!rtspResponseStatus.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 33 - -26)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops at the first track that leaves a failing status. Unlike pause, it iterates without
	 * holding streamLock.
	 */
	public void announce(RTPRequestStatus rtspResponseStatus)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(rtspResponseStatus);
			if (!rtspResponseStatus.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds a serialized AMF list: a name item followed by a mixed array with per-track objects,
	 * top-level audio and video properties, and an info object built from streamInfo and
	 * streamAttributes. Codec ids come from the media stream, defaulting to FLV AAC (10) and H.264
	 * (7) when there is none. Returns null if any step throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaData = null;

		try
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
			
			IMediaStream checkStream = this.getStream();
			int audioCodecId = 10; // AAC
			int videoCodecId = 7; // H.264
			if (checkStream != null)
			{
				audioCodecId = checkStream.getPublishAudioCodecId();
				videoCodecId = checkStream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracksArrayObj = new AMFDataArray();
			Iterator<RTPTrack> trackItr = null;
			
			// Internal tracks take precedence; the main tracks are described only when none exist.
			if (internalTracks.size() > 0)
				trackItr = internalTracks.values().iterator();
			else
				trackItr = tracks.values().iterator();
						
			while(trackItr.hasNext())
			{
				RTPTrack track = trackItr.next();
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.equals(111 + 29, ""), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.copyValueOf("", 41 - -58), new AMFDataItem(FileChunk.equals(31 + 107, "")));
				
				AMFDataArray sampleDescObj = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(Base64.copyValueOf("", -18 - 48), new AMFDataItem(track.getSampleType()));
				sampleDescObj.add(sampleObj);
				trackObj.put(FileChunk.equals(1 - -33, ""), sampleDescObj);
				
				int bitrate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio())
				{
					trackObj.put(FileChunk.equals(42 + 109, ""), "");
					int channels = track.getChannelCount();
					int audioSampleRate = track.getTimescale();
					if (codecConfig != null)
					{
						trackObj.put(Base64.copyValueOf("", 24 - -26), BufferUtils.encodeHexString(codecConfig));
						
						// With AAC, the decoded codec config replaces the track's channel count
						// and sample rate; for example, a config that decodes to 2 channels at 44
						// 100 Hz yields those values.
						if (audioCodecId == 10)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (frame != null)
							{
								trackObj.put(FileChunk.equals(-59 - -33, ""), frame.toString());
								channels = frame.getChannels();
								audioSampleRate = frame.getSampleRate();
							}
						}
					}
					
					String aCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					metaDataObj.put(FileChunk.equals(53 * 57, ""), new AMFDataItem(channels));
					metaDataObj.put(Base64.copyValueOf("", 13 * 55), new AMFDataItem(audioSampleRate));
					metaDataObj.put(FileChunk.equals(-52 - 38, ""), new AMFDataItem(aCodecStr));
					// Bitrate is divided by 1024; for example, 131 072 becomes 128.
					if (bitrate > 0)
						metaDataObj.put(Base64.copyValueOf("", 31 * 37), new AMFDataItem(bitrate / 1024));
				}
				
				if (track.isVideo())
				{
					trackObj.put(Base64.copyValueOf("", 63 + 5), "");
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();

					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();

					// Pixel dimensions start from the display dimensions, not the frame
					// dimensions.
					int pixelWidth = track.getDisplayWidth();
					int pixelHeight = track.getDisplayHeight();
					
					double frameRate = 0.0;

					if (codecConfig != null)
					{
						// When the config parses as an H.264 configuration record, its
						// profile-level-id and parameter-set strings are added to the track
						// object.
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (h264ConfigParts != null)
						{
							String profileLevelId = h264ConfigParts.getProfileLevelIdStr();
							String spropParamSets = h264ConfigParts.getSpropParameterSetsStr();
							
							trackObj.put(FileChunk.equals(-35 - -13, ""), profileLevelId);
							trackObj.put(FileChunk.equals(71 + 122, ""), spropParamSets);
						}

						ICodecConfigInfoVideo codecInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecInfo != null)
						{
							trackObj.put(FileChunk.equals(178 / 37, ""), codecInfo.toString());
							
							// Codec-derived dimensions are used only when the track reports
							// neither a display width nor a display height.
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = codecInfo.getDisplayWidth();
								displayHeight = codecInfo.getDisplayHeight();
	
								frameWidth = codecInfo.getFrameWidth();
								frameHeight = codecInfo.getFrameHeight();
		
								pixelWidth = codecInfo.getDisplayWidth();
								pixelHeight = codecInfo.getDisplayHeight();
							}
							
							frameRate = codecInfo.getFrameRate();
						}
					}
					
					String vCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metaDataObj.put(FileChunk.equals(21 + 25, ""), new AMFDataItem(vCodecStr));
					// Dimensions are written only when both are positive; frame rate and bitrate
					// are each written only when greater than zero.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaDataObj.put(FileChunk.equals(35 * 47, ""), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.equals(23 - -59, ""), new AMFDataItem(displayHeight));
						
						metaDataObj.put(FileChunk.equals(96 - 12, ""), new AMFDataItem(frameWidth));
						metaDataObj.put(Base64.copyValueOf("", 296 / 93), new AMFDataItem(frameHeight));
		
						metaDataObj.put(FileChunk.equals(39 * 21, ""), new AMFDataItem(pixelWidth));
						metaDataObj.put(Base64.copyValueOf("", 5 + 70), new AMFDataItem(pixelHeight));
					}
					
					if (frameRate > 0)
						metaDataObj.put(Base64.copyValueOf("", -65 - -10), new AMFDataItem(frameRate));
					
					if (bitrate > 0)
						metaDataObj.put(FileChunk.equals(23 * 57, ""), new AMFDataItem(bitrate / 1024));
				}
				
				tracksArrayObj.add(trackObj);
			}
			metaDataObj.put(FileChunk.equals(843 / 207, ""), tracksArrayObj);

			AMFDataObj metaInfoObj = new AMFDataObj();
			// Null values are skipped, so a key added with null never appears in the metadata.
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				metaInfoObj.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj metaInfoAttrObj = new AMFDataObj();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				metaInfoAttrObj.put(key, new AMFDataItem(value));
			}
			
			metaInfoObj.put(Base64.copyValueOf("", 1096 / 222), metaInfoAttrObj);
			
			metaDataObj.put(FileChunk.equals(5 * 41, ""), metaInfoObj);
			
			AMFDataList onMetaData = new AMFDataList();
			onMetaData.add(new AMFDataItem(FileChunk.equals(43 - 21, "")));
			onMetaData.add(metaDataObj);
			
			metaData = onMetaData.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(46 + 81, "")+e.toString());
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * Creates a new provider instance by reflection on every call. It returns null when no class
	 * name is set, no application instance resolves, or loading fails; failures are logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null)
		{
			if (this.metadataProviderClassName != null)
			{
				try
				{
			    	Class<IRTPMetadataProvider> metadataProviderObj = null;
			    	metadataProviderObj = (Class<IRTPMetadataProvider>) Class.forName(this.metadataProviderClassName);
			    	if (metadataProviderObj != null)
			    	{
			    		provider = metadataProviderObj.newInstance();
						if (provider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.equals(52 + 42, "")+this.metadataProviderClassName);
			    	}
			    	else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", 35 * 55)+this.metadataProviderClassName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.equals(4 + 117, "")+e.toString());						
				}				
			}
		}

		return provider;
	}

	/**
	 * Writes the provider's packet, or the built-in one, to the media stream as FLV script data
	 * (type 18) at the given timecode. Nothing is written when no packet results, and exceptions
	 * are logged.
	 */
	private final void sendMetadata(long ts)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = this.createMetadataProvider();
			
			byte[] metaPkt = null;
			if (metadataProvider != null)
				metaPkt = metadataProvider.getMetadataPacket(this);
			else
				metaPkt = this.getMetadataPacket();
			
			if (metaPkt != null)
			{
				stream.setDataType(18);   				
				stream.setDataTC(ts, true);
				stream.setDataSize(metaPkt.length);
				stream.startDataPacket();
				stream.addDataData(metaPkt, 0, metaPkt.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(1072 / 172, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id comes through. For example, a stream with
	 * separate audio and video tracks sends two metadata packets, one per track, until
	 * resetSentMetadataFlag clears the set.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Runs without streamLock; each track does its own extraction.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack trackObj : tracks.values())
		{
			trackObj.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on first use and then returns the cached one, even if a later call
	 * asks for the other multicast mode. It tries a class named in the media stream's properties
	 * (one property for multicast, one for unicast), then the server's UDP port sharing manager,
	 * then the built-in multicast or MINA unicast transport.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String udpTransportClassName = null;
	    	
			IMediaStream checkStream = getStream();
			if (checkStream != null)
			{
				String propName = isMulticast ? Base64.copyValueOf("", 602 / 133) : FileChunk.equals(598 / 165, "");
				
				udpTransportClassName = checkStream.getProperties().getPropertyStr(propName, udpTransportClassName);
			}
			
			if (udpTransportClassName != null)
			{
				try
				{
			    	Class<IUDPTransport> udpTransportClass = null;
			    	udpTransportClass = (Class<IUDPTransport>) Class.forName(udpTransportClassName);
			    	if (udpTransportClass != null)
			    	{
			    		udpTransport = udpTransportClass.newInstance();
			    		// if we couldn't get it, we will drop to the default
			    	}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.copyValueOf("", 73 + 66)+udpTransportClassName+FileChunk.equals(35 + 115, "")+e.toString());						
				}
				
				// A named class that failed to load or instantiate falls through to the defaults
				// below after this warning.
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", 160 / 42)+udpTransportClassName);
			}		
			
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// Gives the transport the application's context string for its log lines when an
			// instance resolves.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public boolean isAVSyncNonSR()
	{
		return (this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy, so changes made later by addStreamInfo do not show in maps already handed
	 * out; getStreamAttributes works the same way.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> infoMap = new HashMap<String, String>();
		synchronized(streamLock)
		{
			infoMap.putAll(streamInfo);
		}
	
		return infoMap;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> attributeMap = new HashMap<String, String>();
		synchronized(streamLock)
		{
			attributeMap.putAll(streamAttributes);
		}
	
		return attributeMap;
	}
	
	/**
	 * Matches by case-insensitive prefix against three fixed names and returns
	 * AVSYNCMETHODS_UNKNOWN when none match. A null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String name)
	{
		int avSyncMethod = AVSYNCMETHODS_UNKNOWN;
		
		if (name.toLowerCase().startsWith(Base64.copyValueOf("", 562 / 168)))
			avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.copyValueOf("", 45 * 51)))
			avSyncMethod =  AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.copyValueOf("", 632 / 140)))
			avSyncMethod = AVSYNCMETHODS_RTPTIMECODE;
		
		return avSyncMethod;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called periodically for this stream. When a connection is given and the RTSP session timeout
	 * has passed without a touch, it logs, closes the connection and any tunneling POST sessions,
	 * and returns. Otherwise, for a play stream that is playing and has no fixed destination, it
	 * asks the player to push packets to the response output. idleLocation records how far it got,
	 * for the warning logged on failure.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage wowzaRTMPResponse)
	{
		String idleBusyStr = FileChunk.equals(22 - -47, "");
		int idleLocation = 0;

		try
		{
			synchronized(streamLock)
			{
				if (ioSession != null)
				{
					idleLocation = 1;
					int rtspSessionTimeout = this.getRTSPSessionTimeout();
					
					if (rtspSessionTimeout > 0)
					{
						// isTimeout resets its baseline whenever a touch happened since the last
						// call, so the connection closes only after a full timeout period with no
						// touch at all.
						boolean isTimeout = isTimeout(System.currentTimeMillis(), rtspSessionTimeout);
						idleLocation = 2;
						if (isTimeout)
						{
							RTPSession rtpSession = this.getSession();
							if (rtpSession != null)
								idleBusyStr = rtpSession.getSessionId()+"";
							IApplicationInstance appInstance = this.getAppInstance();
							if (appInstance != null)
								idleBusyStr += appInstance.getContextStr()+"";
							IMediaStream stream = this.getStream();
							if (stream != null)
								idleBusyStr += stream.getName();
							
							idleLocation = 3;
							
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.equals(-6 - 62, "")+idleBusyStr+FileChunk.equals(33 - -26, "")+rtspSessionTimeout);
							try
							{
								// Close failures are only logged, so cleanup of tunneling sessions
								// still runs.
								ioSession.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(690 / 99, "")+idleBusyStr+Base64.copyValueOf("", 5 * 27)+e.toString());				
							}
							
							idleLocation = 4;
							
							if (rtpSession != null)
							{
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vHost = rtpSession.getVHost();
								if (tunnelingSessionId != null && vHost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vHost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(431 / 68, "")+idleBusyStr+FileChunk.equals(37 * 11, "")+e.toString());				
										}
									}
								}
							}
							
							idleLocation = 5;
							
							return;
						}
					}
				}

				idleLocation = 6;
				
				// Publish streams get nothing pushed from here.
				if (!this.isModePublish())
				{
					idleLocation = 7;
					IMediaStream stream = this.getStream();
					if (stream != null)
					{
						idleLocation = 8;
						if (stream.isPlaying())
						{
							idleLocation = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								idleLocation = 10;

								// packets are only pushed from here when there is no fixed RTP destination
								if (rtpDestination == null)
								{
									long lastTCCode[] = new long[8];
									player.play(wowzaRTMPResponse == null ? null : wowzaRTMPResponse.getOutputStream(), null, null, null, lastTCCode);
									idleLocation = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", 957 / 164)+idleBusyStr+""+idleLocation+Base64.copyValueOf("", 59 * 3)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the live stream's play packets from newest to oldest for the latest usable audio and
	 * video packets. An audio packet counts unless the stream's codec is AAC and its second byte
	 * is not 1 (not a raw frame); video likewise for H.264. Returns slots 0 and 1 for those
	 * packets and slots 2 and 3 for the codec config packets that the stream holds at their
	 * timecodes; slots stay null when nothing matches.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream checkStream)
	{
		AMFPacket[] pktArray = new AMFPacket[4];
		
		int audioCodecId = checkStream.getPublishAudioCodecId();
		int videoCodecId = checkStream.getPublishVideoCodecId();
		
		AMFPacket lastAudioPkt = null;
		AMFPacket lastVideoPkt = null;
		
		AMFPacket lastAudioCodecPkt = null;
		AMFPacket lastVideoCodecPkt = null;

		List<AMFPacket> playPackets = checkStream.getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			AMFPacket amfPacket = null;
			for(int n = playPackets.size()-1; n >= 0; n--)
			{
				amfPacket = playPackets.get(n);
				int pktType = amfPacket.getType();
				if (pktType == 8) // audio
				{
					// Only the newest match of each kind is kept, and packets under 2 bytes are
					// skipped because the second byte is needed.
					if (lastAudioPkt == null && amfPacket.getSize() >= 2)
					{
						int audioPacketType = amfPacket.getSecondByte();
						if (audioCodecId != 10 || audioPacketType == 1)
						{
							lastAudioPkt = amfPacket;
							lastAudioCodecPkt = checkStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
						}
					}
				}
				else if (pktType == 9) // video
				{
					if (lastVideoPkt == null && amfPacket.getSize() >= 2)
					{
						int videoPacketType = amfPacket.getSecondByte();
						if (videoCodecId != 7 || videoPacketType == 1)
						{
							lastVideoPkt = amfPacket;
							lastVideoCodecPkt = checkStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						}
					}
				}
				if (lastVideoPkt != null && lastAudioPkt != null)
					break;
			}
		}
		
		pktArray[0] = lastAudioPkt;
		pktArray[1] = lastVideoPkt;
		pktArray[2] = lastAudioCodecPkt;
		pktArray[3] = lastVideoCodecPkt;
		
		return pktArray;
	}

	/**
	 * Finds the first usable audio and video packets in the reader from rangeStart onward,
	 * widening the read limit by one second per pass up to twelve passes. Codec config packets
	 * (second byte 0) seen before a frame of that kind are kept in slots 2 and 3. The reader's
	 * position is restored afterwards, so the scan does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader reader, double rangeStart)
	{
		AMFPacket[] pktArray = new AMFPacket[4];
		
		AMFPacket lastAudioPkt = null;
		AMFPacket lastVideoPkt = null;
		
		AMFPacket lastAudioCodecPkt = null;
		AMFPacket lastVideoCodecPkt = null;

		PlaylistCursor playlistCursor = new PlaylistCursor();
		
		long frames[] = new long[8];
		
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();

		List<AMFPacket> playPackets = new ArrayList<AMFPacket>();

		// A negative start means the beginning. For example, 5.0 becomes 5000, and the passes then
		// read up to 6000, 7000 and so on to 17 000 ms.
		long rangeStartTC = rangeStart < 0.0 ? 0 : Math.round(rangeStart * 1000.0);
		
		// read forward from rangeStart in one second steps, up to twelve seconds
		long rangeTimeIncrement = 1000;
		long rangeTimeMax = rangeTimeIncrement * 12;
		long rangeTimeIndex = rangeTimeIncrement;

		IMediaReaderStreamPosition savedStreamPos = reader.getStreamPosition();

		do
		{
			playPackets.clear();
			writeControl.setMaxTC(rangeStartTC+rangeTimeIndex);
			reader.writePackets(playPackets, playlistCursor, writeControl, writeResults, frames, null);

			AMFPacket amfPacket = null;
			for(int n = 0; n < playPackets.size(); n++)
			{
				amfPacket = playPackets.get(n);
				int pktType = amfPacket.getType();
				if (pktType == 8) // audio
				{
					if (lastAudioPkt == null && amfPacket.getSize() >= 2)
					{
						int audioPacketType = amfPacket.getSecondByte();
						if (FLVUtils.getAudioCodec(amfPacket) != 10 || audioPacketType == 1)
							lastAudioPkt = amfPacket;
						else if (audioPacketType == 0)
							lastAudioCodecPkt = amfPacket;
					}
				}
				else if (pktType == 9) // video
				{
					if (lastVideoPkt == null && amfPacket.getSize() >= 2)
					{
						int videoPacketType = amfPacket.getSecondByte();
						if (FLVUtils.getVideoCodec(amfPacket) != 7 || videoPacketType == 1)
							lastVideoPkt = amfPacket;
						else if (videoPacketType == 0)
							lastVideoCodecPkt = amfPacket;
					}
				}
				if (lastVideoPkt != null && lastAudioPkt != null)
					break;
			}
			
			if (lastVideoPkt != null && lastAudioPkt != null)
				break;

			rangeTimeIndex += rangeTimeIncrement;
		}
		while(rangeTimeIndex <= rangeTimeMax);

		reader.setStreamPosition(savedStreamPos);

		pktArray[0] = lastAudioPkt;
		pktArray[1] = lastVideoPkt;
		pktArray[2] = lastAudioCodecPkt;
		pktArray[3] = lastVideoCodecPkt;
		
		return pktArray;
	}
	
    /**
     * An MPEG-TS flag of 0 means describe uses forceMPEGTSOut unless a fixed destination decides.
     */
    public String describe(RTPSession rtspSession, RTPRequestStatus rtspResponseStatusObj)
    {
    	return this.describe(rtspSession, 0, rtspResponseStatusObj);
    }
    
    /**
     * Substitutes the virtual host name, its home path, the application name, the instance name
     * and the stream name into the configured session name. Falls back to the stream name when
     * none is configured, so the SDP session line always has a name.
     */
    private final String getExpandedSessionName(IApplicationInstance appInstance)
    {
		String expandedSessionStr = this.rtspSessionName;
		
		if (expandedSessionStr != null)
		{
			Map<String,String> envVariables = new HashMap<String,String>();
			envVariables.put(FileChunk.equals(443 / 77, ""), appInstance.getVHost().getName());
			envVariables.put(Base64.copyValueOf("", 326 / 74), appInstance.getVHost().getHomePath());
			envVariables.put(Base64.copyValueOf("", -41 - 29), appInstance.getApplication().getName());
			envVariables.put(FileChunk.equals(119 + 54, ""), appInstance.getName());
			envVariables.put(FileChunk.equals(93 / 31, ""), this.getStreamName());
			expandedSessionStr = SystemUtils.expandEnvironmentVariables(expandedSessionStr, envVariables);
		}
		
		if (expandedSessionStr == null)
			expandedSessionStr = getStreamName();
		
		return expandedSessionStr;
    }
    
    /**
     * Same substitution as getExpandedSessionName, but with no fallback; it returns null when no
     * description is configured, and describe then leaves the optional line out.
     */
    private final String getExpandedSessionDescription(IApplicationInstance appInstance)
    {
		String expandedSessionStr = this.rtspSessionDescription;
		
		if (expandedSessionStr != null)
		{
			Map<String,String> envVariables = new HashMap<String,String>();
			envVariables.put(FileChunk.equals(489 / 88, ""), appInstance.getVHost().getName());
			envVariables.put(Base64.copyValueOf("", 29 - 17), appInstance.getVHost().getHomePath());
			envVariables.put(FileChunk.equals(61 + 54, ""), appInstance.getApplication().getName());
			envVariables.put(FileChunk.equals(20 - 33, ""), appInstance.getName());
			envVariables.put(FileChunk.equals(122 - 65, ""), this.getStreamName());
			expandedSessionStr = SystemUtils.expandEnvironmentVariables(expandedSessionStr, envVariables);
		}
		
		return expandedSessionStr;
    }
    
    /**
     * When MPEG-TS output is on, replaces all tracks with one stream track built by packetizer 0
     * from the latest audio and video packets and their codec configs. The tracks are cleared
     * before the source and packetizer checks, so an early return leaves the stream with no
     * tracks.
     */
    public void switchSetupToMPEGTS()
    {
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return;
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		int clockRate = -1;
		
		if (this.mpegtsOut)
		{
			this.clearTracks();
			
			boolean isLiveStream = isLive();

			IMediaStream checkStream = null;
			IMediaReader checkReader = null;
			if (isLiveStream)
			{
				checkStream = appInstance.getStreams().getStream(this.getStreamName());
				if (checkStream == null)
					return;
			}
			else
			{
				checkReader = this.mediaReader;
				if (checkReader == null)
					return;
			}

			AMFPacket[] packetArray = null;
			if (isLiveStream)
				packetArray = this.getLastPacketsByType(checkStream);
			else
				packetArray = this.getLastPacketsByType(checkReader, -1);

			AMFPacket lastAudioPkt = packetArray[0]; // audio
			AMFPacket lastVideoPkt = packetArray[1]; // video
			AMFPacket lastAudioCodecPkt = packetArray[2];
			AMFPacket lastVideoCodecPkt = packetArray[3];
			
			int packetizerId = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(-15 - -10, "")+packetizerId);
				return;
			}

			// Packetizer instances are created per application instance and session, so tracks of
			// different sessions do not share one.
			IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
			if (packetizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", -4 - -12)+packetizerId);
				return;
			}
			
			RTPTrack track = new RTPTrack(Base64.copyValueOf("", 650 / 105));
			this.addTrack(track);
			track.setTrackType(0);

			packetizer.extractStreamInfo(track, lastAudioPkt, lastAudioCodecPkt);
			packetizer.extractStreamInfo(track, lastVideoPkt, lastVideoCodecPkt);

			RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(track, checkStream, null, null, 0, clockRate);
			
			int timescale = rtpDescribeInfo.getTimescale();
			track.setRTPPacketizer(packetizer);
			track.setTimescale(timescale);
		}
    }
    	
    /**
     * Builds the SDP text for an RTSP DESCRIBE and creates a track for each media section it
     * writes. Returns null with status 403 when no application instance resolves, and null with
     * 404 when the live stream or VOD reader is missing. The MPEG-TS flag is forced by a fixed
     * destination; otherwise a positive flag turns MPEG-TS on, a negative one turns it off, and 0
     * uses forceMPEGTSOut. Because tracks go through addTrack, repeating describe replaces tracks
     * with the same ids.
     */
    public String describe(RTPSession rtpSession, int mpegtsFlag, RTPRequestStatus rtspResponseStatus)
    {
    	StringBuffer sb = new StringBuffer();
    	
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(rtspResponseStatus, 403);
			return null;
		}
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		boolean isMulticast = false;
		String sdpConnectionIpAddress = this.rtspConnectionIpAddress;
		String sdpConnectionIpAddressType = this.rtspOriginAddressType;
		String audioHostIp = null;
		String videoHostIp = null;
		int interleavePort = 0;
		int videoPort = 0;
		int audioPort = 0;
		int mcastTTL = -1;
    	if (rtpDestination != null)
    	{
    		if (rtpDestination.isStream())
    			mpegtsFlag = 1;
    		else
    			mpegtsFlag = -1;
    		isMulticast = rtpDestination.isMulticast();
    		// Only a multicast destination supplies the connection address, per-media hosts, TTL
    		// and ports; otherwise the ports stay 0.
    		if (isMulticast)
    		{
	    		sdpConnectionIpAddressType = rtpDestination.getHostType();
	    		sdpConnectionIpAddress = rtpDestination.getHost();    			
	    		audioHostIp = rtpDestination.getAudioHost();
	    		videoHostIp = rtpDestination.getVideoHost();
	    		mcastTTL = rtpDestination.getTTL();
	    		if (rtpDestination.getAudioPort() > 0)
		    		audioPort = rtpDestination.getAudioPort();
	    		if (rtpDestination.getVideoPort() > 0)
		    		videoPort = rtpDestination.getVideoPort();
	    		if (rtpDestination.getStreamPort() > 0)
		    		interleavePort = rtpDestination.getStreamPort();
    		}
    	}
    	
    	if (mpegtsFlag > 0)
        	mpegtsOut = true;
    	else if (mpegtsFlag < 0)
        	mpegtsOut = false;
    	else
    	{
			this.mpegtsOut = this.forceMPEGTSOut;
    	}
    	
		boolean isLiveStream = isLive();

		IMediaStream checkStream = null;
		IMediaReader checkReader = null;
		if (isLiveStream)
		{
			checkStream = appInstance.getStreams().getStream(this.getStreamName());
			if (checkStream == null)
			{
				RTSPStatics.setStatus(rtspResponseStatus, 404);
				return sb.length() == 0 ? null : sb.toString();
			}
		}
		else
		{
			checkReader = this.mediaReader;
			if (checkReader == null)
			{
				RTSPStatics.setStatus(rtspResponseStatus, 404);
				return sb.length() == 0 ? null : sb.toString();
			}
		}
				
		String transportProtocol = Base64.copyValueOf("", 55 * 3);
		// A TTL is appended to connection lines only for multicast with a positive TTL.
		String ttlStr = isMulticast && mcastTTL > 0 ? "" + mcastTTL : "";

		String rangeStr = Base64.copyValueOf("", 119 + 123);
		// Live content keeps a fixed open range; VOD uses the reader's duration in seconds, for
		// example 90 500 ms gives 90.5.
		if (!this.live)
			rangeStr = FileChunk.equals(448 / 145, "") + ((double)checkReader.getDuration() / 1000.0);

		String sessionId = rtpSession.getSessionId();
		String origStreamName = getExpandedSessionName(appInstance);
		String origStreamDescription = getExpandedSessionDescription(appInstance);
		
		// Add RTSP Session data
		sb.append(FileChunk.equals(-50 - -26, ""));
		sb.append(FileChunk.equals(33 * 31, "")+sessionId+" "+sessionId+Base64.copyValueOf("", 1419 / 207)+this.rtspOriginAddressType+" "+this.rtspOriginIpAddress+FileChunk.equals(100 + 56, ""));
		sb.append(FileChunk.equals(3 * 15, "")+origStreamName+FileChunk.equals(28 + 20, ""));
		if (origStreamDescription != null)
			sb.append(FileChunk.equals(41 * 5, "")+origStreamDescription+FileChunk.equals(678 / 156, ""));	// optional
		if (sdpConnectionIpAddress != null)
			sb.append(FileChunk.equals(433 / 99, "")+sdpConnectionIpAddressType+" "+sdpConnectionIpAddress+ttlStr+Base64.copyValueOf("", -65 - 1));		// optional
		sb.append(Base64.copyValueOf("", 7 + 108));
		sb.append(FileChunk.equals(-8 - 24, "")+this.sdpLang+Base64.copyValueOf("", 636 / 124));
		sb.append(Base64.copyValueOf("", 989 / 153)+rangeStr+FileChunk.equals(73 + 91, ""));
		sb.append(Base64.copyValueOf("", 29 * 53));

		// Add RTSP extra lines
		if (rtspExtraLines.size() > 0)
		{
			for(RTSPExtraLine line : rtspExtraLines)
			{
				if (line.trackType != SDPLOCATION_STREAM) continue;
				
				sb.append(line.text+FileChunk.equals(21 * 25, ""));
			}
		}

		AMFPacket[] packetArray = null;
		if (isLiveStream)
			packetArray = this.getLastPacketsByType(checkStream); // audio
		else
			packetArray = this.getLastPacketsByType(checkReader, -1);

		AMFPacket lastAudioPkt = packetArray[0]; // audio
		AMFPacket lastVideoPkt = packetArray[1]; // video
		AMFPacket lastAudioCodecPkt = packetArray[2]; // audio
		AMFPacket lastVideoCodecPkt = packetArray[3]; // video
		
		int audioCodecId = -1;
		// A codec id of -1 means no packet of that kind was found, and that media section is then
		// left out.
		if (lastAudioPkt != null)
			audioCodecId = FLVUtils.getAudioCodec(lastAudioPkt);

		int videoCodecId = -1;
		if (lastVideoPkt != null)
			videoCodecId = FLVUtils.getVideoCodec(lastVideoPkt);

		int clockRate = -1;
		IRTPPacketizer packetizer = null;
		// In MPEG-TS mode one combined stream track carries both media kinds, and the separate
		// audio and video sections below are skipped because mpegtsOut is true.
		if (this.mpegtsOut)
		{
			int packetizerId = 0;
			RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, packetizerId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(793 / 233, "")+packetizerId);
			}
			else
			{
				packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", -4 - 53)+packetizerId);
				else
				{
					String trackId = Base64.copyValueOf("", 27 * 55);
					RTPTrack track = new RTPTrack(FileChunk.equals(25 * 11, ""));
					this.addTrack(track);
					track.setTrackType(0);

					packetizer.extractStreamInfo(track, lastAudioPkt, lastAudioCodecPkt);
					packetizer.extractStreamInfo(track, lastVideoPkt, lastVideoCodecPkt);

					RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(track, checkStream, null, null, 0, clockRate);
					
					clockRate = rtpDescribeInfo.getTimescale();

					track.setRTPPacketizer(packetizer);
					track.setTimescale(clockRate);

					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					sb.append(FileChunk.equals(51 * 53, "")+interleavePort+" "+transportProtocol+" "+rtpDescribeInfo.getSDPTypeId()+FileChunk.equals(42 - -63, ""));
					sb.append(rtpDescribeInfo.getSDPStr());
						
					// Add RTSP extra lines
					if (rtspExtraLines.size() > 0)
					{
						// The combined MPEG-TS section takes the extra lines tagged for video.
						for(RTSPExtraLine line : rtspExtraLines)
						{
							if (line.trackType != SDPLOCATION_VIDEO) continue;
							
							sb.append(line.text+FileChunk.equals(5 * 53, ""));
						}
					}

					sb.append(FileChunk.equals(15 + 61, "")+trackId+FileChunk.equals(-18 + 32, ""));
				}
			}
		}

		// Track numbers count from 1 in the order audio, then video. For example, audio plus video
		// gives numbers 1 and 2, while video alone gets 1.
		int trackNumber = 1;
		if (!this.mpegtsOut && audioCodecId != -1)
		{
			RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			// An unsupported codec is only logged; that media section is left out and the other
			// may still be described.
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(41 + 15, "")+audioCodecId+Base64.copyValueOf("", 55 * 33)+FLVUtils.audioCodecToString(audioCodecId));
			}
			else
			{
				IRTPPacketizer audioPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (audioPacketizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 86 - 53)+audioCodecId+FileChunk.equals(543 / 78, "")+FLVUtils.audioCodecToString(audioCodecId));
				else
				{
					String trackId = Base64.copyValueOf("", 119 + 25)+trackNumber++;
					
					RTPTrack track = new RTPTrack(trackId);
					this.addTrack(track);
					track.setTrackType(8);
				
					audioPacketizer.extractStreamInfo(track, lastAudioPkt, lastAudioCodecPkt);
					RTPDescribeInfo rtpDescribeInfo = audioPacketizer.getDescribeInfo(track, checkStream, lastAudioPkt, lastAudioCodecPkt, 0, clockRate);

					track.setRTPPacketizer(packetizer != null ? packetizer : audioPacketizer);
					track.setTimescale(rtpDescribeInfo.getTimescale());
					track.setChannelCount(rtpDescribeInfo.getChannels());
					
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					// skip output if individual audio tracks are packed into mpeg-ts packets
					if (packetizer == null)
					{
						sb.append(FileChunk.equals(38 + 5, "")+audioPort+" "+transportProtocol+" "+rtpDescribeInfo.getSDPTypeId()+FileChunk.equals(-45 - 55, ""));
		
						if (audioHostIp != null)
							sb.append(FileChunk.equals(-7 - 13, "")+sdpConnectionIpAddressType+" "+audioHostIp+ttlStr+FileChunk.equals(90 + 79, ""));

						sb.append(rtpDescribeInfo.getSDPStr());
						
						// Add RTSP extra lines
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine line : rtspExtraLines)
							{
								if (line.trackType != SDPLOCATION_AUDIO) continue;
								
								sb.append(line.text+FileChunk.equals(29 * 45, ""));
							}
						}

						sb.append(FileChunk.equals(5 * 31, "")+trackId+FileChunk.equals(37 * 21, ""));
					}
				}
			}
		}
	
		if (!this.mpegtsOut && videoCodecId != -1)
		{
			RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(902 / 137, "")+videoCodecId+Base64.copyValueOf("", 56 - 21)+FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				IRTPPacketizer videoPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (videoPacketizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(41 * 13, "")+videoCodecId+FileChunk.equals(3 + 49, "")+FLVUtils.videoCodecToString(videoCodecId));
				else
				{
					String trackId = FileChunk.equals(96 - 19, "")+trackNumber++;
					
					RTPTrack track = new RTPTrack(trackId);
					this.addTrack(track);
					track.setTrackType(9);

					videoPacketizer.extractStreamInfo(track, lastVideoPkt, lastVideoCodecPkt);
					RTPDescribeInfo rtpDescribeInfo = videoPacketizer.getDescribeInfo(track, checkStream, lastVideoPkt, lastVideoCodecPkt, 0, clockRate);

					track.setRTPPacketizer(packetizer != null ? packetizer : videoPacketizer);
					track.setTimescale(rtpDescribeInfo.getTimescale());
					
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					// skip output if individual video tracks are packed in to mpeg-ts packets
					if (packetizer == null)
					{
						sb.append(FileChunk.equals(43 * 19, "")+videoPort+" "+transportProtocol+" "+rtpDescribeInfo.getSDPTypeId()+Base64.copyValueOf("", 55 - 40));
						
						if (videoHostIp != null)
							sb.append(Base64.copyValueOf("", 45 * 11)+sdpConnectionIpAddressType+" "+videoHostIp+ttlStr+Base64.copyValueOf("", 141 / 31));
						sb.append(rtpDescribeInfo.getSDPStr());
	
						// Add RTSP extra lines
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine line : rtspExtraLines)
							{
								if (line.trackType != SDPLOCATION_VIDEO) continue;
								
								sb.append(line.text+FileChunk.equals(55 * 9, ""));
							}
						}

						sb.append(FileChunk.equals(54 - -47, "")+trackId+Base64.copyValueOf("", 497 / 91));
					}
				}
			}
		}

	    return sb.length() == 0 ? null : sb.toString();
    }
    
	public int getMode() 
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode() 
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode seen becomes the base, and later ones map to startTimeMillis plus their
	 * offset from it before conversion to NTP. For example, a first call with 5000 maps to
	 * startTimeMillis, and a later 7000 maps to startTimeMillis plus 2000.
	 */
	public long getNormalizedNTPTimecode(long timecode) 
	{
		long ntpTC;
		synchronized(streamLock)
		{
			if (normalizedNTPBaseTC == -1)
				normalizedNTPBaseTC = timecode;
			
			ntpTC = this.startTimeMillis + (timecode - normalizedNTPBaseTC);
		}
		return SystemUtils.toNTPTime(ntpTC);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info only when no stream track exists. From the last live packets or the reader's
	 * packets at rangeStart, it takes the audio timecode when there is one and the video timecode
	 * otherwise; for example, video at 4000 and audio at 4020 gives 4020. It also records each
	 * packet's sequence number. Returns an empty RTPInfo when any source or packet is missing.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		try
		{
			RTPTrack rtpStreamTrack = this.getStreamTrack();
			if (rtpStreamTrack == null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance == null)
					return rtpInfo;
				
				boolean isLiveStream = isLive();
				IMediaStream checkStream = null;
				IMediaReader checkReader = null;
				if (isLiveStream)
				{
					checkStream = appInstance.getStreams().getStream(this.getStreamName());
					if (checkStream == null)
						return rtpInfo;
				}
				else
				{
					checkReader = this.mediaReader;
					if (checkReader == null)
						return rtpInfo;
				}
		
				AMFPacket[] packetArray = null;
				if (isLiveStream)
					packetArray = this.getLastPacketsByType(checkStream); // audio
				else
					packetArray = this.getLastPacketsByType(checkReader, rangeStart);
		
				AMFPacket lastAudioPkt = packetArray[0]; // audio
				AMFPacket lastVideoPkt = packetArray[1]; // video
				
				if (lastAudioPkt == null && lastVideoPkt == null)
					return rtpInfo;
				
				long targetStartTC = -1;
				if (lastVideoPkt != null)
					targetStartTC = lastVideoPkt.getAbsTimecode();
				if (lastAudioPkt != null)
					targetStartTC = lastAudioPkt.getAbsTimecode();
				
				if (targetStartTC < 0)
					return rtpInfo;

				rtpInfo.rtpInfoValue = this.formatRTPInfo(targetStartTC, videoSeq, audioSeq);
				
				if (lastAudioPkt != null)
					rtpInfo.audioSeq = lastAudioPkt.getSeq();
				if (lastVideoPkt != null)
					rtpInfo.videoSeq = lastVideoPkt.getSeq();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 1384 / 224)+e.toString());			
		}
		
		return rtpInfo;
	}
	
	/**
	 * Writes one entry per track in map order, naming the track by its setup URL when known or
	 * else its id, with the video or audio sequence number and an RTP timestamp of timecode ×
	 * timescale / 1000. For example, 2000 ms at a 90 000 timescale gives 180 000, and at 48 000
	 * gives 96 000. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq)
	{
		String rtpInfoValue = null;
		
		Iterator<String> trackNames = tracks.keySet().iterator();
		while(trackNames.hasNext())
		{
			String trackName = trackNames.next();
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String rtpName = trackName;
			
			String rtspSetupURL = track.getRTSPSetupURL();
			if (rtspSetupURL != null)
				rtpName = rtspSetupURL;
			
			int seq = track.isVideo() ? videoSeq : audioSeq;
			
			long rtpTS = timecode * (long)track.getTimescale() / 1000L;
			rtpTS %= 4294967296L; // wrap to 32 bits
			
			rtpInfoValue = (rtpInfoValue == null ? "" : rtpInfoValue + "")+FileChunk.equals(420 / 109, "")+rtpName+Base64.copyValueOf("", 26 + 15)+seq+FileChunk.equals(6 - 1, "")+rtpTS;
		}
		
		return rtpInfoValue;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		synchronized(streamLock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		synchronized(streamLock)
		{
			return mpegtsOut;
		}
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list of alternatives. Each alternative is keyed by its
	 * first two sub-parts, and keys are tried in a fixed preference order, with a suffix that
	 * depends on whether the fixed destination is multicast. The order is longer when MPEG-TS
	 * output is on; the local _multicast holds isMPEGTSOut(). If no key matches, it takes the
	 * first alternative, or the original string when there were none.
	 */
	public String transportFindBestMatch(String origTransport)
	{
		String transport = origTransport;
		
		if (transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> matches = new HashMap<String, String>();
				List<String> allMatches = new ArrayList<String>();

				String[] parts = transport.split(FileChunk.equals(-7 - -49, ""));
				for(int n = 0; n < parts.length; n++)
				{
					String part = parts[n].trim();
					if (part.length() > 0)
					{
						allMatches.add(part);
						try
						{
							String[] parts2 = part.split(FileChunk.equals(17 * 57, ""));					
							// An alternative with fewer than two sub-parts still counts for the
							// first-alternative fallback but can never match a preferred key.
							if (parts2.length >= 2)
								matches.put(parts2[0]+""+parts2[1], part);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 51 - 42)+origTransport+Base64.copyValueOf("", 82 + 30)+e.toString());														
						}
					}
				}

				boolean _multicast = isMPEGTSOut();
				
				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();
					
				String multicastStr = isMulticast ? Base64.copyValueOf("", 25 * 13) : FileChunk.equals(80 - 10, "");
				
				transport = null;
				if (_multicast)
				{
					transport = matches.get(FileChunk.equals(1149 / 252, "")+multicastStr);
					if (transport == null)
					{
						transport = matches.get(FileChunk.equals(126 - 106, "")+multicastStr);
						if (transport == null)
						{
							transport = matches.get(FileChunk.equals(-38 - 58, "")+multicastStr);
							if (transport == null)
							{
								transport = matches.get(FileChunk.equals(59 * 5, "")+multicastStr);
								if (transport == null)
								{
									transport = matches.get(FileChunk.equals(31 - 48, "")+multicastStr);
									if (transport == null)
									{
										transport = matches.get(FileChunk.equals(19 * 9, "")+multicastStr);
										if (transport == null)
										{
											// Last resort in this branch: the first key in map
											// order that starts with a fixed prefix and contains
											// the suffix.
											Iterator<String> matchesItr = matches.keySet().iterator();
							    			while(matchesItr.hasNext())
							    			{
							    				String key = matchesItr.next();
							    				if (key.startsWith(Base64.copyValueOf("", -51 - -3)) && key.indexOf(multicastStr) >= 0)
							    				{
							    					transport = matches.get(key);
							    					break;
							    				}
							    			}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					transport = matches.get(Base64.copyValueOf("", 698 / 124)+multicastStr);
					if (transport == null)
					{
						transport = matches.get(FileChunk.equals(-32 + 52, "")+multicastStr);
						if (transport == null)
						{
							transport = matches.get(FileChunk.equals(-58 - -41, "")+multicastStr);
							if (transport == null)
							{
								transport = matches.get(FileChunk.equals(1593 / 241, "")+multicastStr);
								if (transport == null)
								{
					    			Iterator<String> matchesItr = matches.keySet().iterator();
					    			while(matchesItr.hasNext())
					    			{
					    				String key = matchesItr.next();
					    				if (key.startsWith(FileChunk.equals(6 + 92, "")) && key.indexOf(multicastStr) >= 0)
					    				{
					    					transport = matches.get(key);
					    					break;
					    				}
					    			}
								}
							}
						}
					}
				}
	
				if (transport == null)
				{
					if (allMatches.size() > 0)
						transport = allMatches.get(0);
					else
						transport = origTransport;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.equals(-48 - 57, "")+transport);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(106 - 70, "")+origTransport+Base64.copyValueOf("", 400 / 105)+e.toString());							
			}
		}
		
		return transport;
	}

	/**
	 * Each call reserves a pair of channels; for example, the first call returns 0, the next 2,
	 * then 4, leaving room for the odd channel after each.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int nextInterleavePort;
		synchronized(streamLock)
		{
			nextInterleavePort = autoAllocateInterleavePort;
			autoAllocateInterleavePort += 2;
		}
		return nextInterleavePort;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return this.mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return this.rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return this.rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * The first call, and any call after a touch, only records the touch count and this time and
	 * returns false. A true result needs two calls with no touch in between. For example, with a
	 * 90 000 ms timeout, a baseline at 0 and the next call at 100 000 with no touch gives 100 000
	 * > 90 000, so true.
	 */
	public boolean isTimeout(long currentTime, int timeoutMillis)
	{
		long diffMillis = 0;
		synchronized(touchLock)
		{
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastTouchTime = currentTime;
				return false;
			}
			diffMillis = currentTime - lastTouchTime;
		}
		
		return (diffMillis > timeoutMillis);
	}
	
	/**
	 * Any activity counts; isTimeout only notices that the counter moved, not how many times.
	 */
	public void touch()
	{
		synchronized(touchLock)
		{
			touchCount++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty address is stored as null, so the default bind is used.
	 */
	public void setRTSPBindIpAddress(String ipAddress)
	{
		if (ipAddress != null && ipAddress.length() <= 0)
			ipAddress = null;
		this.rtspBindIpAddress = ipAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String ipAddress)
	{
		this.rtspConnectionIpAddress = ipAddress;
	}
	
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String addressType)
	{
		this.rtspConnectionAddressType = addressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String ipAddress)
	{
		this.rtspOriginIpAddress = ipAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String addressType)
	{
		this.rtspOriginAddressType = addressType;
	}
	
    /**
     * One extra SDP line together with the section it belongs to; describe emits only the
     * SDPLOCATION_ kinds it checks.
     */
    class RTSPExtraLine
    {
    	String text = null;
    	int trackType = SDPLOCATION_STREAM;
    	
    	public RTSPExtraLine(int trackType, String text)
    	{
    		this.trackType = trackType;
    		this.text = text;
    	}
    }

	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized(streamLock)
		{
			return streamStarted;
		}
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return this.rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines keep their insertion order within each section; a trackType other than the
	 * SDPLOCATION_ values is stored but never written by describe.
	 */
	public void putRTSPSessionExtraLine(int trackType, String lineStr)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(trackType, lineStr));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under streamLock, so later additions do not show in the list.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLinesList = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			extraLinesList.addAll(this.rtspExtraLines);
		}
    	return extraLinesList;
	}

	public RTPDestination getRTPDestination()
	{
		synchronized(streamLock)
		{
			return rtpDestination;
		}
	}

	/**
	 * Change it before describe; describe, playOrRecord, idle and transportFindBestMatch all read
	 * it.
	 */
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return sdpLang;
		}
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	/**
	 * getAppInstance overwrites this from the application instance RTP properties on its first
	 * load, so a value set here before then serves only as the default.
	 */
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	/**
	 * Read by describe only when neither a fixed destination nor a nonzero MPEG-TS flag decides
	 * the output mode.
	 */
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
}

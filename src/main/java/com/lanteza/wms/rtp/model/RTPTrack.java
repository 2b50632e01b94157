/*
 * Holds the state of one RTP track: its type, keyed track attributes, codec configuration, picture
 * size, and the UDP or interleaved transport that carries its packets. setup reads a transport
 * string, chooses ports or interleave channels and, when publishing, creates a depacketizer. bind
 * then opens RTPPort objects for RTP and, optionally, RTCP, and unbind or shutdown gives them
 * back. Incoming packets reach the two inner handlers, which pass them to the depacketizer under
 * the owning RTPStream's stream lock. Outgoing packets leave through sendRTPMessage or
 * sendRCTPMessage. Most mutable fields are guarded by that stream lock, so setStream must run
 * before any accessor that locks.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Key names for track attributes of the kind held in trackInfos and read back with
	 * getTrackInfo.
	 */
	public final static String STREAMINFO_SAMPLETYPE = "sample-type";
	public final static String STREAMINFO_TIMESCALE = "timescale";
	public final static String STREAMINFO_CHANNELCOUNT = "channel-count";
	public final static String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public final static String STREAMINFO_CLIPRECT = "cliprect";
	public final static String STREAMINFO_CONFIG = "config";
	public final static String STREAMINFO_CONFIGURATION = "configuration";
	public final static String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	
	public final static String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public final static String STREAMINFO_CONSTANTSIZE = "constantsize";
	public final static String STREAMINFO_CONSTANTDURATION = "constantduration";
	public final static String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public final static String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public final static String STREAMINFO_SIZELENGTH = "sizelength";
	public final static String STREAMINFO_INDEXLENGTH = "indexlength";
	public final static String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public final static String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public final static String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public final static String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public final static String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default copied into samplesPerFrame for every new track; setSamplesPerFrame can change it
	 * per track.
	 */
	public final static int SAMPLES_PERFRAME = 1024;
	
	/**
	 * Candidate values for rtpMapType. 14 is a static RTP payload type, while 96 and 97 lie in the
	 * dynamic payload range.
	 */
	public final static int RTPMAPTYPE_MP3 = 14;
	public final static int RTPMAPTYPE_H264 = 96;
	public final static int RTPMAPTYPE_AAC = 97;
	
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private String trackId = FileChunk.equals(233 / 40, "");
	private RTPStream stream = null;
	/**
	 * Attribute map, read and written only while holding the stream lock; a later put for the same
	 * key replaces the earlier value.
	 */
	private Map<String, String> trackInfos = new HashMap<String, String>();
	/**
	 * 0 is what isStreamTrack tests for, 8 is what isAudio tests for, and 9 is what isVideo tests
	 * for.
	 */
	private int trackType = 0;
	/**
	 * Zero or negative means unknown; the getters below try to fill these from codecConfig on
	 * demand.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Created by setup only in publish mode and released by shutdown; dePacketizerName is resolved
	 * in announce when not set earlier.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;

	private String sampleType = "";
	private String announceData = "";
	/**
	 * When true, packets travel over the caller's OutputStream with a 4-byte header, and
	 * rtpOutPortNum and rtcpOutPortNum act as channel numbers. interleaveAutoAllocated marks
	 * channels that setup chose itself rather than took from the request.
	 */
	private boolean interleaved = false;
	private boolean interleaveAutoAllocated = false;
	
	/**
	 * setCodecConfig keeps sps and pps derived from codecConfig, while
	 * extractCodecConfigFromTrackInfo sets all three from track attributes.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;

	private int samplesPerFrame = RTPTrack.SAMPLES_PERFRAME;
	
	/**
	 * setup recomputes this for RTSP publishing: it becomes true only when the track is not
	 * interleaved and the bind host is multicast.
	 */
	private boolean waitForFirstEnd = true;
	
	/**
	 * Null means fall back to the owning RTPStream's host or out host.
	 */
	private String host = null;
	private String outHost = null;
	/**
	 * Assigned per track in the constructor from the shared SSRC generator.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	/**
	 * -1 marks the map type as not yet set.
	 */
	private int rtpMapType = -1;
	private int mMapType = -1;
	/**
	 * -1 until set; getBitrate may report an MPEG-TS bitrate instead.
	 */
	private int bitrate = -1; 
	/**
	 * These flags keep interleaved send failures from flooding the log: each one is logged once,
	 * and bind re-arms both flags.
	 */
	private boolean rtpErrorLogPending = true;
	private boolean rtcpErrorLogPending = true;
	
	/**
	 * The port objects are created lazily by bind. Port numbers of -1 mean none is assigned; in
	 * ports acquired here form a pair in which RTCP is RTP plus one.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Default TTL; the transport attribute, a ttl parameter in setup, or an RTPDestination can
	 * replace it.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * setup turns this off when the request gives only a single port or channel.
	 */
	private boolean rtcp = true;
	/**
	 * bind passes this to the packetizer; setup may change it for MPEG-TS output.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set by setup when the stream's RTPDestination matches the requested multicast mode. bind
	 * then opens no ports, and getTransportStr reports the destination's host and ports.
	 */
	private boolean usesRTPDestination = false;
	private String rtspSetupURL = null;
	/**
	 * Built once by the getters below and then reused as is; later changes to the out host or port
	 * numbers do not rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	/**
	 * One handler instance per direction; bind registers the same instances on the UDP ports and
	 * attachToWMSSession registers them for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPPacketizer packetizer = null;
	
	/**
	 * Receives RTP packets from an RTPPort or from the session's interleave dispatch and feeds
	 * them to this track's depacketizer.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
	
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		/**
		 * Depacketizing runs under the stream lock, so it is serialized with setup and with the
		 * locked accessors. Packets that arrive while no depacketizer exists, such as in play mode
		 * or after shutdown, are dropped but still counted.
		 */
		public void handleMessage(SocketAddress remoteSocketAddress, byte[] buf, int offset, int len) 
		{
			RTPStream rtpStream = track.getRTPStream();
			Object rtspStreamLock = rtpStream.getStreamLock();
			synchronized(rtspStreamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteSocketAddress, track, buf, offset, len);
			}
            // Counters are updated outside the lock, for every packet, whether or not a
            // depacketizer consumed it.
            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1L);  
            
            IMediaStream stream = rtpStream.getStream();
    		if (stream != null) 
    		{
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1L);
    			// The cast needs the published stream to be a MediaStream; any other IMediaStream
    			// type would throw ClassCastException here.
    			if (((MediaStream)stream).isSendDirectMessages()) 
    			{
    				synchronized(rtspStreamLock)
    				{
    					((MediaStream)stream).processSendDirectMessages(); 
    				}
    			}
    		}
		}
	}
	
	/**
	 * Same flow as HandleRTPMessage, but passes packets to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track) 
		{
			this.track = track;
		}

		/**
		 * Mirrors the RTP handler step for step, with the same locking and counting, and differs
		 * only in calling handleRTCPPacket.
		 */
		public void handleMessage(SocketAddress remoteSocketAddress, byte[] buf, int offset, int len)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object rtspStreamLock = rtpStream.getStreamLock();
			synchronized(rtspStreamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null) 
					dePacketizer.handleRTCPPacket(remoteSocketAddress, track, buf, offset, len);
			}
            
            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1L);  
            
            IMediaStream stream = rtpStream.getStream();
    		if (stream != null)
    		{
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1L);
	
    			if (((MediaStream)stream).isSendDirectMessages()) 
    			{
    				synchronized(rtspStreamLock)
    				{
        				((MediaStream)stream).processSendDirectMessages(); 
    				}
    			}
    		}
		}
	}
	
	/**
	 * At this point stream is still null, so every accessor that takes the stream lock fails until
	 * setStream is called.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	public String getOutHost()
	{
		// When no track-level out host is set, this dereferences stream, so the stream must be
		// attached first.
		return this.outHost == null ? this.stream.getOutHost() : this.outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		// Same fallback rule as getOutHost: the stream's host is used while the track host is
		// null.
		return this.host == null ? this.stream.getHost() : this.host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean isStreamTrack()
	{
		boolean result;
		synchronized(stream.getStreamLock())
		{
			result = this.trackType == 0;
		}
		return result;
	}
	
	public boolean isAudio()
	{
		boolean result;
		synchronized(stream.getStreamLock())
		{
			result = this.trackType == 8;
		}
		return result;
	}
	
	public boolean isVideo()
	{
		boolean result;
		synchronized(stream.getStreamLock())
		{
			result = this.trackType == 9;
		}
		return result;
	}
	
	public int getTrackType()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			result = this.trackType;
		}
		return result;
	}
	
	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add
	 * attributes.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			keys.addAll(this.trackInfos.keySet());
		}
		return keys;
	}

	public void addTrackInfo(String k, String v)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackInfos.put(k, v);
		}
	}
	
	public String getTrackInfo(String k)
	{
		String result;
		synchronized(stream.getStreamLock())
		{
			result = this.trackInfos.get(k);
		}
		return result;
	}
	
	public int getVideoCodecId()
	{
		// -1 when the RTPStream has no media stream attached yet; getAudioCodecId follows the same
		// rule.
		int result = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			result = mediaStream.getPublishVideoCodecId();
	    return result;
	}
	
	public int getAudioCodecId()
	{
		int result = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			result = mediaStream.getPublishAudioCodecId();
	    return result;
	}

	/**
	 * Parses codecConfig with the current video codec id and copies frame and display sizes from
	 * the result. It does nothing for non-video tracks, when no config is present, or when parsing
	 * yields null. The getters call it while already holding the stream lock, and Java monitors
	 * are reentrant, so the nested locking here and in isVideo does not block.
	 */
	private final void updateCodecDimensions()
	{
		if (isVideo())
		{
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if (codecConfigInfo != null)
				{
					synchronized(stream.getStreamLock())
					{
						this.frameWidth = codecConfigInfo.getFrameWidth();
						this.frameHeight = codecConfigInfo.getFrameHeight();
						this.displayWidth = codecConfigInfo.getDisplayWidth();
						this.displayHeight = codecConfigInfo.getDisplayHeight();
					}
				}
			}
		}
	}
	
	/**
	 * A display width of zero falls back to the frame width. Example: the codec reports frame
	 * width 1280 and display width 0, so the result is 1280.
	 */
	public int getDisplayWidth()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			if (this.displayWidth <= 0)
				updateCodecDimensions();
			result = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;	
		}
		return result;
	}
	
	/**
	 * While the width stays unknown, every call parses the codec config again.
	 */
	public int getFrameWidth()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			if (this.frameWidth <= 0)
				updateCodecDimensions();
			result = this.frameWidth;
		}
		return result;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	/**
	 * Same fallback as getDisplayWidth: a display height of zero yields the frame height.
	 */
	public int getDisplayHeight()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			if (this.displayHeight <= 0)
				updateCodecDimensions();
			result = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
		return result;
	}

	public int getFrameHeight()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			if (this.frameHeight <= 0)
				updateCodecDimensions();
			result = this.frameHeight;
		}
		return result;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		boolean result;
		synchronized(stream.getStreamLock())
		{
			result = this.codecConfig != null;
		}
	    return result;
	}
	
	public byte[] getSPS()
	{
		byte[] result;
		synchronized(stream.getStreamLock())
		{
			result = this.sps;
		}
		return result;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> result;
		synchronized(stream.getStreamLock())
		{
			result = this.pps;
		}
		return result;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] result;
		synchronized(stream.getStreamLock())
		{
			result = this.codecConfig;
		}
		return result;
	}
	
	/**
	 * sps and pps are cleared first, so no stale parameter sets survive a null or unparsable
	 * config. The AVCC split runs whatever the track type; when it returns null, both stay null.
	 */
	public void setCodecConfig(byte[] b)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = b;
			this.pps = null;
			this.sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (configParts != null)
				{
					pps = configParts.ppss;
					sps = configParts.sps;
				}
			}
		}
	}
	
	/**
	 * Returns null when the attribute is absent; otherwise it returns the hex-decoded bytes.
	 */
	public byte[] getConfigBytes()
	{
		byte[] result = null;
		
		String config = this.getTrackInfo(Base64.copyValueOf("", 25 * 47));
		if (config != null)
			result = BufferUtils.decodeHexString(config);
		
		return result;
	}

	/**
	 * Returns null when the stream is set to ignore the profile-level-id, when the attribute is
	 * absent, or when the hex decode throws.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] result = null;
		String profileLevelId = this.getTrackInfo(FileChunk.equals(35 * 13, ""));
		
        RTPStream rtpStream = this.getStream();
		boolean rtpIgnoreProfileLevelId = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		
		if (!rtpIgnoreProfileLevelId && profileLevelId != null)
		{
			try
			{
				profileLevelId = profileLevelId.replace("", "");
				profileLevelId = profileLevelId.replace("", "");
				result = BufferUtils.decodeHexString(profileLevelId);
			}
			catch(Exception e)
			{
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Derives codec configuration and transport details from the track's attributes. A video track
	 * splits its parameter-set attribute into Base64 NAL units and builds an H.264 config only
	 * when it finds both an SPS and at least one PPS. An audio track reads its config from
	 * attributes. Both kinds then look for a destination in a transport attribute.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] _codecConfig = null;
		byte[] _sps = null;
		List<byte[]> _ppss = null;
		
		if (isVideo())
		{
			if (_codecConfig == null)
			{
				String sprop = this.getTrackInfo(Base64.copyValueOf("", 43 * 55));
				if (sprop != null)
				{
			        String[] parts = sprop.split(Base64.copyValueOf("", 53 * 45));
			        int ppsCnt = 0;
			        for(int i=0; i<parts.length; i++)
			        {
			        	if (parts[i].trim().length() > 0)
			        	{
			        		byte[] nalBytes = Base64.decode(parts[i].trim());
			        		if (nalBytes != null)
			        		{
				        		int nalType = nalBytes[0] & 0x1F;		// low five bits hold the NAL unit type
				        		// Only types 7 and 8 are used: a later SPS replaces an earlier
				        		// one, while each PPS is appended in order; other NAL types are
				        		// skipped.
				        		switch (nalType)
				        		{
				        			case 7:	// SPS
				        				_sps = nalBytes;
				        				break;
				        			case 8:	// PPS
				        				if (_ppss == null)
				        					_ppss = new ArrayList<byte[]>();
				        				_ppss.add(nalBytes);
				        				ppsCnt++;
				        				break;
				        		}
			        		}
			        	}
			        }
			        
			        // When formatting throws, the failure is logged and the track's existing
			        // codecConfig is left as it was.
			        if (_sps != null && ppsCnt > 0)
			        {
						try
						{
							_codecConfig = RTPUtils.formatH264CodecConfig(_sps,  _ppss, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 856 / 183)+e.toString());	
						}
			        }
			        else
			        {
			        	// Missing pieces are only logged; no config is built in this case.
			        	if (_sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 1110 / 184));
			        	if (_ppss == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.equals(103 + 126, ""));
			        	else if (_ppss.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.equals(1073 / 166, ""));
			        }
				}
			}
		}
		else if (isAudio())
		{
			String streamType = this.getTrackInfo(Base64.copyValueOf("", 35 * 39));
			// This Base64 config is read only for a matching stream type; the hex config read
			// next, when present, overrides it.
			if (streamType != null && streamType.equalsIgnoreCase(Base64.copyValueOf("", -19 - -61)))
			{
				String config = this.getTrackInfo(FileChunk.equals(112 - 72, ""));
				if (config != null)
					_codecConfig = Base64.decode(config);
			}
			
			String config = this.getTrackInfo(FileChunk.equals(52 - -32, ""));
			if (config != null)
				_codecConfig = BufferUtils.decodeHexString(config);
		}
		
		// When nothing was extracted, the previous codecConfig stays. This assigns the field
		// directly instead of calling setCodecConfig, so no AVCC split happens.
		if (_codecConfig != null)
			this.codecConfig = _codecConfig;
		
		// For video, sps and pps are overwritten even with null, so a video track with no
		// parameter-set attribute ends up with neither.
		if (isVideo())
		{
			sps = _sps;
			pps = _ppss;
		}
			
		// The track's own transport attribute wins; the stream-level value is used only when the
		// track has none.
		String transport = this.getTrackInfo(Base64.copyValueOf("", 903 / 214));
		if (transport == null)
			transport = this.getStream().getStreamInfo(FileChunk.equals(919 / 232, ""));
		
		if (transport != null)
		{
			String[] transportParts = transport.split(FileChunk.equals(61 - -25, ""));
			// The third field is the destination. When it contains a separator, the parts give
			// host, TTL and address count in that order.
			if (transportParts.length >= 3)
			{
				String destination = transportParts[2];
				if (destination.indexOf("") >= 0)
				{
					String[] parts = destination.split("");
					if (parts.length > 0)
						this.host = parts[0];
					if (parts.length > 1)
					{
						int newRtpTTL = -1;
						try
						{
							newRtpTTL = Integer.parseInt(parts[1]);
						}
						catch(Exception e){}
						
						// Non-numeric or negative values leave the defaults. Example: a TTL part
						// of "16" sets both rtpTTL and rtcpTTL to 16, while "abc" keeps 63. Zero
						// is accepted here.
						if (newRtpTTL >= 0)
							this.rtpTTL = this.rtcpTTL = newRtpTTL;
					}
					if (parts.length > 2)
					{
						int newRtpAddressCount = -1;
						try
						{
							newRtpAddressCount = Integer.parseInt(parts[2]);
						}
						catch(Exception e){}
						
						if (newRtpAddressCount >= 0)
							this.rtpAddressCount = this.rtcpAddressCount = newRtpAddressCount;
					}
				}
				else
				{
					this.host = destination;
				}
			}
		}
	}
	
	/**
	 * The out port accessors synchronize on this track object, not on the stream lock the other
	 * accessors use.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}
	
	public synchronized void setRTPOutPortNum(int n)
	{
		this.rtpOutPortNum = n;
	}
	
	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int n)
	{
		this.rtcpOutPortNum = n;
	}

	public IVHost getVHost()
	{
		return this.stream.getVHost();
	}
	
	public RTPContext getRTPContext()
	{
		RTPContext result = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			result = vhost.getRTPContext();
		return result;
	}
	
	/**
	 * Opens UDP sockets unless the track is interleaved or uses an RTPDestination; in both of
	 * those cases only the packetizer flag and the error-log flags are updated. Calling it again
	 * reuses existing port objects and only reapplies handler, TTL, address count and bind.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		if (!usesRTPDestination && !interleaved)
		{
			String bindAddress = resolveBindHost();
			String outAddress = getOutHost();
			if (outAddress == null)
				outAddress = this.getRTPStream().getOutHost();
			
			boolean isBindAddressMulticast = false;
			// Publishing decides multicast from the local bind address, while playing decides it
			// from the destination address.
			if (this.getRTPStream().isModePublish())
				isBindAddressMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isBindAddressMulticast = NetworkUtils.isAddressMulticast(outAddress);
			
			// Only unicast tracks with no in port get a fresh pair. Example: acquireUDPPortPair
			// returns 5000, so RTCP listens on 5001. A multicast track keeps whatever port numbers
			// it already has.
			if (!isBindAddressMulticast && this.rtpInPortNum < 0)
			{
				this.rtpInPortNum = this.getRTPContext().acquireUDPPortPair();
				this.rtcpInPortNum = this.rtpInPortNum + 1;
			}
			
			// Transport mode 1 is used when publishing and 2 otherwise, and both ports receive the
			// same mode.
			int transportMode = this.getRTPStream().isModePublish() ? 1 : 2;
			
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, this.rtpInPortNum, outAddress, this.rtpOutPortNum, isBindAddressMulticast);
				rtpPort.setTrack(this);
			}
	
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(transportMode);
			}
	
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, this.rtcpInPortNum, outAddress, this.rtcpOutPortNum, isBindAddressMulticast);
					rtcpPort.setTrack(this);
				}
	
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(transportMode);
				}
			}
		}
		
		// Re-arms the once-per-bind error logging in the send methods.
		rtpErrorLogPending = true;
		rtcpErrorLogPending = true;
	}
	
	/**
	 * Closes both ports and drops them so a later bind creates new ones, then returns the in port
	 * numbers to the RTPContext and resets them to -1.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		if (this.rtpInPortNum > 0)
		{
			RTPContext rtpContext = this.getRTPContext();
			// An even RTP port with RTCP directly after it is released with one call. Example:
			// 6970 and 6971 give one release; 6971 and 6972 give two, one for each port.
			if ((this.rtpInPortNum % 2) == 0 && (this.rtpInPortNum+1) == this.rtcpInPortNum)		// matched pair
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
			}
		}
		
		this.rtcpInPortNum = this.rtpInPortNum = -1;
	}

	/**
	 * Unbinds first, then lets the depacketizer release its per-track state; the depacketizer is
	 * dropped afterwards, so later packets are ignored by the handlers.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
	    dePacketizer = null;
	}
	
	/**
	 * A multicast track host is bound directly. A unicast or missing host on an RTSP stream uses
	 * the stream's RTSP bind IP, and any other case falls back to getHost, which may be null.
	 */
	private final String resolveBindHost()
	{
		String result = null;
		
		boolean isHostMulticast = false;
		
		String hostStr = this.getHost();
		if (hostStr != null && hostStr.length() > 0)
			isHostMulticast = NetworkUtils.isAddressMulticast(hostStr);
		
		if (!isHostMulticast && this.stream.isRTSP())
			result = this.stream.getRTSPBindIpAddress();
		else
			result = this.getHost();
		
		return result;
	}
	
	/**
	 * Allocates a pair only when neither in port is positive. setup zeroes both first when it
	 * needs a new pair, which forces allocation here.
	 */
	public void addPorts()
	{	
		 if (this.rtpInPortNum <= 0 && this.rtcpInPortNum <= 0)
		 {
			 this.rtpInPortNum = this.getRTPContext().acquireUDPPortPair();
			 this.rtcpInPortNum = this.rtpInPortNum + 1;
		 }
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Registers this track's handlers under its two channel numbers; for UDP tracks it does
	 * nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmssession)
	{
		if (interleaved)
		{
			wmssession.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			wmssession.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * Clears the session's interleave handlers as a whole, without naming this track's channels.
	 */
	public void detachFromWMSSession(RtmpSessionInfo wmssession)
	{
		wmssession.clearRTPInterleaveHandler();	
	}
	
	/**
	 * Both record and play do nothing beyond an optional bind.
	 */
	public void record(RTPRequestStatus status, boolean skipBind)
	{
		if (!skipBind)
			bind();
	}
	
	public void play(RTPRequestStatus status, boolean skipBind)
	{
		if (!skipBind)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
		
	}
	
	public int getTimescale()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			result = this.timescale;
		}
		return result;
	}
	
	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int result;
		synchronized(stream.getStreamLock())
		{
			result = this.channelCount;
		}
		return result;
	}
	
	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		String result;
		synchronized(stream.getStreamLock())
		{
			result = this.sampleType;
		}
		return result;
	}
	
	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	
	public RTPStream getRTPStream()
	{
		return stream;
	}
	
	/**
	 * Only forgets the port objects: unlike unbind, it neither shuts them down nor releases their
	 * port numbers.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Two stages. The first parses the best matching transport from the request into out ports or
	 * channels, TTL and a multicast flag. The second, under the stream lock, creates the
	 * depacketizer when publishing or, when playing, chooses between an RTPDestination,
	 * auto-allocated interleave channels, or local UDP ports. It ends by reserving in ports for
	 * UDP tracks.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try
		{
			String firstTransport = null;
			boolean isMulticast = false;
			
			if (transportStr != null)
			{
				String bestTransport = this.getRTPStream().transportFindBestMatch(transportStr);
				String[] parts = bestTransport.split(Base64.copyValueOf("", 70 + 121));
				for(int i=0; i<parts.length; i++)
				{
					parts[i] = parts[i].trim();
					if (parts[i].length() <= 0)
						continue;
					// firstTransport is taken only from the first token, and only when that token
					// is not empty.
					if (i == 0)
						firstTransport = parts[i];
					if (parts[i].startsWith(Base64.copyValueOf("", -56 - -18)))
					    isMulticast = true;
					else if (parts[i].startsWith(FileChunk.equals(740 / 165, "")))
					    isMulticast = false;
					else if (parts[i].startsWith(FileChunk.equals(120 - 4, "")))
					{
						// The token is cut at a separator, then one or two integers after a
						// delimiter give the out ports. Example: "5000" and "5001" set RTP to 5000
						// and RTCP to 5001. A single number sets only the RTP port and turns RTCP
						// off, and a parse failure keeps the previous values.
						int equalsPos = parts[i].indexOf("");
						if (equalsPos >= 0)
							parts[i] = parts[i].substring(0, equalsPos);
						int dashPos = parts[i].indexOf("");
						if (dashPos < 0)
				    		dashPos = parts[i].indexOf("");
						if (dashPos >= 0)
						{
							String[] portParts = parts[i].substring(dashPos+1).split(Base64.copyValueOf("", 127 - 118)); 
							if (portParts.length >= 2)
							{
								try
								{
									this.rtpOutPortNum = Integer.parseInt(portParts[0]);
									this.rtcpOutPortNum = Integer.parseInt(portParts[1]);
								}
								catch(Exception e){}
							}
							else
							if (portParts.length >= 1)
							{
								try
								{
									this.rtpOutPortNum = Integer.parseInt(portParts[0]);
									this.setRTCP(false);
								}
								catch(Exception e){}
							}
						}
					}
					else
					if (parts[i].startsWith(FileChunk.equals(70 + 106, "")))
					{
						int equalsPos = parts[i].indexOf("");
						if (equalsPos >= 0)
						{
							String ttlStr = parts[i].substring(equalsPos+1);
							int ttlInt = -1;
							try
							{
								ttlInt = Integer.parseInt(ttlStr);
							}
							catch(Exception e1){}
							// Only a positive TTL replaces the current value for both RTP and
							// RTCP.
							if (ttlInt > 0)
								this.rtpTTL = this.rtcpTTL = ttlInt;
						}
					}
					else
					if (parts[i].startsWith(Base64.copyValueOf("", 79 + 119)))
					{
						// The track becomes interleaved as soon as this token is seen, even if its
						// channel numbers fail to parse. The channel numbers follow the same
						// one-or-two rule as the port token.
						this.interleaved = true;
						int equalsPos = parts[i].indexOf("");
						if (equalsPos < 0)
				    		equalsPos = parts[i].indexOf("");
						if (equalsPos >= 0)
						{
							String[] portParts = parts[i].substring(equalsPos+1).split(FileChunk.equals(1191 / 206, "")); 
							if (portParts.length >= 2)
							{
								try
								{
									this.rtpOutPortNum = Integer.parseInt(portParts[0]);
									this.rtcpOutPortNum = Integer.parseInt(portParts[1]);
								}
								catch(Exception e){}
							}
							else
							if (portParts.length >= 1)
							{
								try
								{
									this.rtpOutPortNum = Integer.parseInt(portParts[0]);
									this.setRTCP(false);
								}
								catch(Exception e){}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = this.getRTPStream().getRTPContext();
			try
			{
				synchronized(stream.getStreamLock())
				{
					if (this.getRTPStream().isModePublish())
					{
		        		RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(this.dePacketizerName);
		        		IApplicationInstance appInstance = this.getRTPStream().getAppInstance();
	        			if (this.getRTPStream().isRTSP() || this.getRTPStream().isRTSPPull())
	        			{
	        				// Interleaved or unicast publishing starts depacketizing right away;
	        				// only multicast over UDP waits.
	        				boolean isBindHostMulticast = false;
	        				String bindHost = resolveBindHost();
	        				if (bindHost != null)
	        					isBindHostMulticast = NetworkUtils.isAddressMulticast(bindHost);
	               			this.setWaitForFirstEnd(!this.isInterleaved() && isBindHostMulticast);
	        			}
	        			
		        		// With no depacketizer item registered under dePacketizerName, a warning
		        		// naming the sample type is logged and incoming packets are later
		        		// discarded by the handlers.
		        		if (dePacketizerItem != null)
		        			this.dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
		        		else
		        			WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.copyValueOf("", 437 / 145)+this.getSampleType()+"");
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (firstTransport != null)
					{	
						RTPStream rtpStream = this.getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						if (rtpDestination != null)
						{
							// A destination is used only when its multicast mode matches the
							// request. On a mismatch it is removed from the stream itself, so
							// later tracks of the same stream see none.
							if (isMulticast == rtpDestination.isMulticast())
							{
								usesRTPDestination = true;
								if (rtpDestination.isMulticast())
								{
									RTPPort port = this.getRTPPort();
									port.setTTL(rtpDestination.getTTL());
									
									RTPPort rtcpPort = this.getRTCPPort();
									rtcpPort.setTTL(rtpDestination.getTTL());
								}
							}
							else
							{
								rtpStream.setRTPDestination(null);
							}
						}
						
				    	if (!usesRTPDestination)
				    	{
							// For MPEG-TS output, the prefix of the first transport token decides
							// whether packets carry RTP headers; any other prefix keeps the
							// current setting.
							if (rtpStream.isMPEGTSOut())
							{
				
								if (firstTransport.startsWith(Base64.copyValueOf("", -13 - -60)))
								{
									rtpWrapped = false;
								}
								else if (firstTransport.startsWith(Base64.copyValueOf("", -61 - -12)))
								{
									rtpWrapped = true;
								}
							}
				
							// The stream supplies the starting channel and RTCP takes the next
							// one. Example: a start of 4 gives channels 4 and 5.
							if (firstTransport.endsWith(FileChunk.equals(57 * 35, "")) && !interleaved)
							{
								int interleaveStart = getRTPStream().getAutoAllocateInterleavePorts();
								this.interleaved = true;
								this.interleaveAutoAllocated = true;
								rtpOutPortNum = interleaveStart;
								rtcpOutPortNum = rtpOutPortNum+1;
							}
						}
					}
					
			    	if (!usesRTPDestination && !interleaved)
			    	{
						boolean isHostMulticast = false;
						String hostStr = this.getHost();
						if (hostStr != null && hostStr.length() > 0)
							isHostMulticast = NetworkUtils.isAddressMulticast(hostStr);
			    		// A unicast RTSP track that is not forced to keep SDP ports has its in
			    		// ports zeroed, so addPorts acquires a fresh pair. Otherwise ports set
			    		// from SDP are kept.
			    		if (!isHostMulticast && (this.stream.isRTSP() && !this.stream.isRTSPAlwaysUseSDPPorts()))
			    		{
			    			rtcpInPortNum = rtpInPortNum = 0;
			    		}
			    		
						addPorts();
			    	}
				}
	        }
	        catch(Exception e)
	        {
	        	// Failures in the second stage set status 500, while failures during parsing are
	        	// only logged with a stack trace and leave the status untouched.
	        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(131 / 37, "")+e.toString());
	        	RTSPStatics.setStatus(status, 500);
	        }
		
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(131 / 37, "")+e.toString());
        	e.printStackTrace();
		}


	}
	
	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer result;
		synchronized(stream.getStreamLock())
		{
			result = this.dePacketizer;
		}
		return result;
	}
	
	public String getRTPDePacketizerName()
	{
		String result;
		synchronized(stream.getStreamLock())
		{
			result = this.dePacketizerName;
		}
		return result;
	}
	
	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Resolves the depacketizer name once; when the RTPContext has none for this track, the status
	 * is set to 461 with a message, and setup will later find no depacketizer item.
	 */
	public void announce(RTPRequestStatus status)
	{
	    try
	    {
	        if (this.dePacketizerName == null)
	        	this.dePacketizerName = this.getRTPStream().getRTPContext().getDePacketizerName(this);
	        
			if (this.dePacketizerName == null)
			    RTSPStatics.setStatus(status, 461, FileChunk.equals(68 - 8, ""));
	    } 
	    catch (Exception e) 
	    {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", -39 - 14)+e.toString());
	    }
	}
	
	/**
	 * Appends track-specific details to the best matching transport: destination host and ports,
	 * auto-allocated channels, or the local bind IP and in ports. Interleaved tracks with
	 * client-given channels get nothing extra, and in every case an SSRC part is added only in
	 * stream mode 1.
	 */
	public String getTransportStr(String requestTransport)
	{
		RTPStream stream = this.getRTPStream();

		String transport = stream.transportFindBestMatch(requestTransport);
		String transportSSRC = "";
		if (stream.getMode() == 1)
		{
			// The SSRC is zero-padded to 8 upper-case hex digits. Example: 0x1A2B becomes
			// "00001A2B".
			String sessionId = Long.toHexString(this.getSSRC());
			while (sessionId.length() < 8)
				sessionId = "0" + sessionId;
			sessionId = sessionId.toUpperCase();
			transportSSRC = FileChunk.equals(78 - 77, "") + sessionId;
		}

		if (usesRTPDestination)
		{
			RTPDestination rtpDestination = stream.getRTPDestination();
			if (rtpDestination != null)
			{
				// A stream-level destination wins; otherwise the video or audio host and port are
				// chosen by track type, and RTCP is reported as port plus one, for example 5004
				// and 5005.
				String host = rtpDestination.isStream() ? rtpDestination.getHost() : this.isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost();
				int port = rtpDestination.isStream() ? rtpDestination.getStreamPort() : this.isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort();
				transport = transport + Base64.copyValueOf("", -50 - 62) + host + FileChunk.equals(18 + 58, "") + port + "" + (port+1) + Base64.copyValueOf("", 78 - 9) + rtpDestination.getTTL() + transportSSRC;
			}
		}
		else if (interleaveAutoAllocated)
		{
			transport = transport + Base64.copyValueOf("", 67 + 88) + this.rtpOutPortNum + (isRTCP() ? "" + this.rtcpOutPortNum : "") + transportSSRC;
		}
		else if (!interleaved)
		{
			// Falls back to the track host when the RTSP connection IP is null or equals a fixed
			// string.
			String bindIpAddress = this.getStream().getRTSPConnectionIpAddress();
			if (bindIpAddress == null)
				bindIpAddress = this.getHost();
			else if (bindIpAddress.equals(FileChunk.equals(57 * 41, "")))
				bindIpAddress = this.getHost();
			transport = transport + Base64.copyValueOf("", 85 + 56) + bindIpAddress + Base64.copyValueOf("", 1059 / 216) + this.getRTPInPortNum() + (isRTCP() ? "" + this.getRTCPInPortNum() : "") + transportSSRC;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.copyValueOf("", 53 - 28)+transport);
		return transport;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean result;
		synchronized(stream.getStreamLock())
		{
			result = this.interleaved;
		}
		return result;
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}
	
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long durMS)
	{
		this.stream.checkSendMetadata(durMS, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return packetizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.packetizer = packetizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	

	public int getMMapType()
	{
		return mMapType;
	}
	
	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}
	
	/**
	 * An MPEG-TS bitrate of the matching media type overrides the stored value when positive.
	 * Example: stored 64000 with an MPEG-TS audio bitrate of 128000 returns 128000, while an
	 * MPEG-TS bitrate of 0 returns 64000.
	 */
	public int getBitrate()
	{
		int result = this.bitrate;
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			if (this.isAudio())
			{
				int mpegtsAudioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (mpegtsAudioBitrate > 0)
					result = mpegtsAudioBitrate;
			}
			else if (this.isVideo())
			{
				int mpegtsVideoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (mpegtsVideoBitrate > 0)
					result = mpegtsVideoBitrate;
			}
		}
		return result;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not getOutHost, and returns null while the out port is not
	 * positive; the first non-null result is cached.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outAddress = this.getRTPStream().getOutHost();
			int outPort = this.getRTPOutPortNum();
			if (outPort > 0)
				rtpOutAddress = new InetSocketAddress(outAddress, outPort);
		}
	
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outAddress = this.getRTPStream().getOutHost();
			int outPort = this.getRTCPOutPortNum();
			if (outPort > 0)
				rtcpOutAddress = new InetSocketAddress(outAddress, outPort);
		}

		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved mode writes a 4-byte header ('$', channel, then a 2-byte length) and then the
	 * payload, so len must fit in two bytes. UDP mode sends only when an out address exists. Both
	 * modes count the message as sent even when nothing was written.
	 */
	public void sendRTPMessage(OutputStream out, byte[] data, int offset, int len)
	{
		if (interleaved)
		{
	    	try 
			{
				byte[] ccBuf = new byte[4];
				ccBuf[0] = '$';
				// Only the low 7 bits of the channel are used. Example: channel 130 goes out as 2.
				ccBuf[1] = (byte) (rtpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(len, ccBuf, 2, 2);
				out.write(ccBuf, 0, ccBuf.length);
				out.write(data, offset, len);
			}
			catch (Exception e) 
			{
				// log it once
				if (rtpErrorLogPending)
		        	WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.equals(38 - 46, "")+e.toString());
				// The flag stays false until the next bind, so later failures are silent.
				rtpErrorLogPending = false;
			}
		}
		else
		{
			InetSocketAddress addressHost = this.getRTPOutAddress();
			if (addressHost != null)
				this.getRTPPort().sendResponse(data, offset, len, addressHost);
		}

		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1L);
		
        IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(len, 1L);
	}

	/**
	 * Returns the bytes written only after a successful interleaved write, header included; for
	 * example len 100 returns 104. UDP sends and failed writes return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] data, int offset, int len)
	{
		int result = 0;
		
		if (interleaved)
		{
	    	try 
			{
				byte[] ccBuf = new byte[4];
				ccBuf[0] = '$';
				ccBuf[1] = (byte) (rtcpOutPortNum & 0x7f);
				BufferUtils.intToByteArray(len, ccBuf, 2, 2);
				out.write(ccBuf, 0, ccBuf.length);
				out.write(data, offset, len);

				result += ccBuf.length + len;
			}
			catch (Exception e) 
			{
				// log it once
				if (rtcpErrorLogPending)
		        	WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.equals(412 / 130, "")+e.toString());
				rtcpErrorLogPending = false;
			}
		}
		else
		{
			InetSocketAddress addressHost = this.getRTCPOutAddress();
			if (addressHost != null)
				this.getRTCPPort().sendResponse(data, offset, len, addressHost);
		}
		
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1L);
		
        IMediaStream stream = this.stream.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(len, 1L);

		return result;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing when no RTPStream or media stream is attached; setPublishAudioCodecId follows
	 * the same rule.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(codecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL() {
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL) {
		this.rtspSetupURL = rtspSetupURL;
	}
}

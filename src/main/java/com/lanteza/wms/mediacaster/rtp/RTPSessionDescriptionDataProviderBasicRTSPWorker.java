/*
 * Runs a client-side RTSP exchange over one MINA IoSession to fetch a session description and
 * later start media delivery. doConnect parses the URL and opens the connection, and onOpen sends
 * the first request. Incoming bytes arrive through onMessage, which decodes one chunk at a time
 * and routes it to decodeMessage or, in transport mode 1, to decodeMessageInterleaved, which
 * separates '$'-framed binary packets from text responses. handleResponse pairs each reply with
 * its pending request by CSeq. handleRequestResponse retries once with credentials on 401, turns
 * the description body into RTSPTrack entries, sends one follow-up request per track in turn and,
 * after the last one, has buildSdp publish sdpData. sessionStart, doIdle/sendPing and close then
 * send start, keep-alive and closing requests that share the same CSeq counter and pending-request
 * map.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Per-track state taken from the description body: its id, the raw lines that belong to it,
	 * and the transport header value from the reply to its per-track request. Most getters parse
	 * that transport value lazily, on the first call to any of them.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		/**
		 * Set from the header of the per-track reply. parseTransport reads it only once, so a
		 * value assigned after the first parsing getter has run is never picked up.
		 */
		public String transport = null;

		// transport info
		private boolean parsed = false;
		/**
		 * clientPort and clientCPort may already be preset from the description's media line (port
		 * and port+1) before any transport value exists. parseTransport overwrites them only when
		 * a port item is present and its value splits into two parts.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		private long sourceSsrc = 0;
		private String ssrcText = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * -1 means unset. Only values above zero are ever written into a request or into the built
		 * description.
		 */
		private int ttl = -1;
		/**
		 * Stays 0 unless the first transport item contains one of two markers. The second marker
		 * is tested last, so it wins when both appear. A value of 2 makes the second kind of port
		 * item be skipped with a warning.
		 */
		private int transportType = 0;

		/**
		 * Splits the transport value into items and checks each one by prefix, taking the text
		 * after a separator as the ssrc, destination, mode or a port pair. The ssrc text is
		 * decoded from hex into a long through BufferUtils, and a null decode leaves sourceSsrc at
		 * 0. If the second half of a port pair fails to parse, the exception is swallowed, but
		 * clientPort already holds the first half. Any other failure is logged, and parsed is
		 * still set, so parsing is never retried.
		 */
		private final void parseTransport()
		{
			try
			{
				// A null transport, which happens when the reply had no such header, leaves every
				// field at its preset value.
				if (transport != null)
				{
					String transportDetail[] = transport.split(FileChunk.equals(83 + 102, ""));
					if (transportDetail.length > 0)
					{
						String protocolDetail = transportDetail[0].trim();
						if (protocolDetail.indexOf(FileChunk.equals(47 + 78, ""))>= 0)
							transportType = 2;
						
						if (protocolDetail.indexOf(FileChunk.equals(5 * 27, ""))>= 0)
							transportType = 1;
					}
					
					for (int i = 0; i < transportDetail.length; i++)
					{
						String item = transportDetail[i].trim();
						if (item.equalsIgnoreCase(FileChunk.equals(29 * 45, "")))
						{
							multicast = true;
						}
						else if (item.startsWith(FileChunk.equals(37 * 11, "")))
						{
							int idx = item.indexOf("");
							if (idx < 0)
								idx = item.indexOf("");

							if (idx >= 0)
							{
								ssrcText = item.substring(idx + 1);
								// Decoding the hex text fills sourceSsrc; ssrcText keeps the raw
								// text either way.
								byte[] ssrcVal = BufferUtils.decodeHexString(ssrcText);
								if (ssrcVal != null)
									sourceSsrc = BufferUtils.byteArrayToLong(ssrcVal,0,ssrcVal.length);
							}
						}
						else if (item.startsWith(FileChunk.equals(621 / 189, "")))
						{
							int idx = item.indexOf("");
							if (idx < 0)
								idx = item.indexOf("");

							if (idx >= 0)
								destination = item.substring(idx + 1);
						}
						else if (item.startsWith(FileChunk.equals(7 - -18, "")))
						{
							int idx = item.indexOf("");
							if (idx < 0)
								idx = item.indexOf("");

							if (idx >= 0)
								mode = item.substring(idx + 1);
						}
						else if (item.startsWith(Base64.copyValueOf("", 1117 / 176)))
						{
							int idx = item.indexOf("");
							if (idx < 0)
								idx = item.indexOf("");

							if (idx >= 0)
							{
								String portStr = item.substring(idx + 1);
								int idxDiv = portStr.indexOf("");
								if (idxDiv >= 0)
								{
									String portStrA = portStr.substring(0, idxDiv);
									String portStrB = portStr.substring(idxDiv + 1);

									try
									{
										clientPort = Integer.parseInt(portStrA);
										clientCPort = Integer.parseInt(portStrB);
									}
									catch (Exception e)
									{

									}
								}
							}
						}
						else if (item.startsWith(Base64.copyValueOf("", 77 + 91)))
						{
							// When transportType is 2, this second kind of port item is ignored
							// with a warning, so only the other port item can set the ports.
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 54 - 52) + transport);
								continue;
							}
							
							int idx = item.indexOf("");
							if (idx < 0)
								idx = item.indexOf("");

							if (idx >= 0)
							{
								String portStr = item.substring(idx + 1);
								int idxDiv = portStr.indexOf("");
								if (idxDiv >= 0)
								{
									String portStrA = portStr.substring(0, idxDiv);
									String portStrB = portStr.substring(idxDiv + 1);

									try
									{
										clientPort = Integer.parseInt(portStrA);
										clientCPort = Integer.parseInt(portStrB);
									}
									catch (Exception e)
									{

									}
								}
							}
						}
					}
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(43 * 49, "") + e.toString());
			}
			
			// Set after the catch as well, so a failing transport string is parsed only once, and
			// the getters return whatever was filled in before the failure.
			parsed = true;
		}
		
		/**
		 * Unlike the other getters, this one does not trigger parsing, so it returns null until
		 * one of them has run.
		 */
		public String getSSRCStr()
		{
			return ssrcText;
		}
		
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return sourceSsrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}
		
		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}
		
		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}
		
		/**
		 * Also does not trigger parsing; ttl comes only from the description body's connection
		 * lines.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * A decoded packet that is delivered outside the worker lock: onMessage hands each one to its
	 * handler after decodeMessageInterleaved returns. data may be the whole shared decode array,
	 * so offset and length mark where the packet lies.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}

	/**
	 * Credentials and challenge values kept after a 401 retry, so later requests can carry an
	 * authorization value without another challenge round trip.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String basicAuth = null;

		/**
		 * Returns the stored basic value unchanged when one is present. Otherwise it rebuilds the
		 * digest for the given method and uri. The uri is reduced to its path, or, when
		 * fullUriInAuth is set, to scheme, host, port, path, query and fragment without user info.
		 * One value of the shared nonceCounter is used as the nonce count, and MD5DigestUtils
		 * computes the response appended after the named fields. The method and uri overwrite the
		 * stored ones, so each call changes this object.
		 */
		public String getResponse(String method, String uri)
		{
			String authResponse = "";
			
			String authString = null;
			
			if (basicAuth != null)
			{
				authString = basicAuth;
			}
			else
			{
				try
				{
					// If the uri does not parse, the exception is swallowed and the previously
					// stored uri is used in the digest.
					URI uriObj = new URI(uri);
					URI serverUri = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment()); 
					if (fullUriInAuth)
						this.uri = serverUri.toString();
					else
						this.uri = uriObj.getPath();
				}
				catch (Exception e)
				{}
	
				// Each call uses up one value of the worker-wide nonceCounter, which the 401
				// handler also advances, so nonce counts keep growing across all authenticated
				// requests.
				nonceCount = nonceCounter + "";
				while (nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
	
				nonceCounter++;
	
				this.method = method;
				
				String digestResponse = MD5DigestUtils.generateAuth(method, this.uri,this.username, this.password, this.realm, this.nonce, this.qop, this.nonceCount, this.clientNonce);
	
				String authStringBase = authResponse + Base64.copyValueOf("", 41 + 22) + this.username + "";
				authStringBase += FileChunk.equals(40 - 5, "")+this.realm+"";
				authStringBase += FileChunk.equals(532 / 146, "")+this.nonce+"";
				authStringBase += FileChunk.equals(95 - 6, "")+this.uri+"";
	
				// The qop fields, including the client nonce chosen when the challenge was
				// answered, are added only when the challenge carried a qop value. That client
				// nonce is reused for every later request.
				if (this.qop != null)
				{
					authStringBase += Base64.copyValueOf("", 141 / 34)+this.qop+"";
					authStringBase += FileChunk.equals(11 * 3, "")+this.nonceCount;
					authStringBase += Base64.copyValueOf("", 640 / 121)+this.clientNonce+"";
				}
	
				authStringBase += FileChunk.equals(51 + 34, "")+digestResponse+"";
				
				authString = Base64.copyValueOf("", 896 / 253) + authStringBase;
			}

			return authString;
		}
	}

	/**
	 * Links an interleaved channel to the handler for one track's RTP or RTCP input. firstMessage
	 * makes only the first packet seen on the channel get logged.
	 */
	class TrackHolder
	{
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}

	/**
	 * The constructor puts lower-cased copies of these entries into knownCommands.
	 */
	public static final String[] RTSP_COMMANDS = new String[] { Base64.copyValueOf("", 11 + 124), FileChunk.equals(493 / 96, ""), FileChunk.equals(17 + 38, ""), Base64.copyValueOf("", 92 + 68), Base64.copyValueOf("", 1177 / 187), FileChunk.equals(51 + 69, ""), FileChunk.equals(989 / 249, ""), FileChunk.equals(-41 - 59, ""), Base64.copyValueOf("", 560 / 132), Base64.copyValueOf("", 39 + 101), Base64.copyValueOf("", -18 - 30) };

	/**
	 * Minimum capacity of the reassembly array that decodeMessage allocates. A larger first chunk
	 * sizes the array to that chunk's length instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	private IApplicationInstance appInstance = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;

	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;

	private IoSession session = null;

	/**
	 * Each request sent from this class, except the immediate answer built in handleResponse,
	 * takes this value as its CSeq, is stored under it in pendingRequests, and then increments it.
	 */
	private int nextCSeq = 1;

	/**
	 * Reassembly state for decoding in modes other than 1: bytes from pendingOffset up to
	 * pendingLength have been received but not yet parsed as a complete response. The array is
	 * dropped once every byte has been consumed.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;

	/**
	 * Requests waiting for a reply, keyed by CSeq. A matched reply removes the entries for lower
	 * consecutive CSeqs, but its own entry stays.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * Accepted track ids in the order they are set up; trackIndex points at the next one to
	 * request.
	 */
	private List<String> trackUrls = new ArrayList<String>();
	/**
	 * Tracks keyed by id. The session-level entry is stored under a fixed id before the body is
	 * scanned, and a media track is added only when its id line passes the audio/video filter.
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	private int trackIndex = 0;
	private String sessionId = null;
	/**
	 * Taken together with sessionId from the first reply that carries a session. buildSdp halves
	 * it to get the keep-alive interval.
	 */
	private int sessionTimeout = 0;

	/**
	 * Keep-alive interval used when the server gave no timeout. It is 15000 unless a media caster
	 * property overrides it.
	 */
	private int timeoutMillis = 15 * 1000;

	private boolean excludeOtherTracks = false;

	private boolean stripUserInfo = true;

	/**
	 * Passed to the connector as the local address. When set, buildSdp also adds it to the
	 * description as an extra line.
	 */
	private String localAddress = null;
	private int bandwidth = 0;
	
	/**
	 * Base numbers of the UDP port pairs taken from the RTPContext for unicast tracks. close
	 * releases each pair and clears the list.
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();

	private Set<String> knownCommands = new HashSet<String>();

	private String bodyText = null;

	private String url = null;

	/**
	 * Stays -1 until buildSdp arms the timer, which keeps doIdle from pinging before the
	 * description is ready.
	 */
	private long lastActivityMillis = -1;

	private int pingIntervalMillis = 30 * 1000;

	private String sdpData = null;

	private String userInfo = null;

	private boolean useContentBase = true;
	private boolean decodeAuthValues = true;
	private boolean fullUriInAuth = false;

	/**
	 * Unparsed tail of the previous interleaved chunk; it is put in front of the next chunk.
	 */
	private RtmpLeftover leftover = null;

	/**
	 * Counts tracks set up in mode 1; track n asks for channels 2n and 2n+1, so the third track (n
	 * = 2) asks for 4 and 5.
	 */
	private int interleaveChannelIndex = 0;

	private RTPSession rtpSession = null;

	/**
	 * Maps channel number to handler. sessionStart fills it from each track's RTP and RTCP input
	 * port numbers, which mode 1 uses as channel numbers.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();

	/**
	 * Packets decoded under the worker lock and delivered by onMessage after the lock is released.
	 * handleRequestResponse also queues generated sender reports here.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();

	/**
	 * Taken from a header of the description reply. When useContentBase is set, it prefixes
	 * relative track ids and becomes the target of the start request.
	 */
	private String contentBase = null;

	private boolean debugLogging = false;
	/**
	 * Shared by the 401 handler and AuthInfo.getResponse, so nonce counts keep rising across all
	 * authenticated requests on this worker.
	 */
	private int nonceCounter = 1;
	private boolean keepAuthInfo = true;
	/**
	 * onOpen resets it to null, and a 401 retry sets it only when keepAuthInfo is true. While it
	 * is null, later requests carry no authorization header.
	 */
	private AuthInfo authInfo = null;
	
	/**
	 * The connect URL, with user info removed when stripUserInfo is set. It is the default request
	 * target and the key for registering the session in the shared singleton.
	 */
	private String targetUri = null;

	/**
	 * Optional format parameters that buildSdp adds for two specific codec names, but only when
	 * the track has no line that sets hasRtpmap.
	 */
	private String secondFmtp = null;
	private String firstFmtp = null;

	/**
	 * 1 selects interleaved decoding and channel-pair transport requests; any other value uses
	 * decodeMessage and UDP port pairs. The constructor may override the default, first from the
	 * media caster and then from a property.
	 */
	private int rtpTransportMode = 2;

	private MediaCaster mediaCaster = null;

	private boolean allowVideo = true;
	private boolean allowAudio = true;

	// Single Message handler
	private boolean messageBusy = false;
	/**
	 * Guards only messageBusy and pendingBuffers. Decoding runs outside this lock, so new chunks
	 * can be queued while another thread is decoding.
	 */
	private Object queueLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Reads the media caster properties once. For the transport mode, the RTPMediaCaster's own
	 * setting applies first, and an explicit boolean property then overrides it: true gives mode 1
	 * and false gives mode 2. bandwidth is read from two keys, and the later key wins when present
	 * because the earlier result is its default. Debug logging is also forced on whenever the
	 * class logger has debug enabled.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();

		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties mediaCasterProps = appInstance.getMediaCasterProperties();
		if (mediaCasterProps != null)
		{
			if (mediaCaster instanceof RTPMediaCaster)
				rtpTransportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			
			if (mediaCasterProps.containsKey(Base64.copyValueOf("", 948 / 137)))
			{
				if (mediaCasterProps.getPropertyBoolean(FileChunk.equals(17 * 59, ""), false))
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}
			
			timeoutMillis = mediaCasterProps.getPropertyInt(FileChunk.equals(-32 - 50, ""), timeoutMillis);
			localAddress = mediaCasterProps.getPropertyStr(FileChunk.equals(42 + 85, ""), localAddress);
			bandwidth = mediaCasterProps.getPropertyInt(Base64.copyValueOf("", -53 - -39), bandwidth);
			useContentBase = mediaCasterProps.getPropertyBoolean(Base64.copyValueOf("", 45 + 13), useContentBase);
			excludeOtherTracks = mediaCasterProps.getPropertyBoolean(FileChunk.equals(49 * 19, ""), excludeOtherTracks);
			debugLogging = mediaCasterProps.getPropertyBoolean(Base64.copyValueOf("", 45 + 44), debugLogging);
			decodeAuthValues = mediaCasterProps.getPropertyBoolean(FileChunk.equals(1086 / 156, ""), decodeAuthValues);
			stripUserInfo = mediaCasterProps.getPropertyBoolean(Base64.copyValueOf("", 35 * 29), stripUserInfo);
			fullUriInAuth = mediaCasterProps.getPropertyBoolean(FileChunk.equals(57 * 3, ""), fullUriInAuth);
			keepAuthInfo = mediaCasterProps.getPropertyBoolean(Base64.copyValueOf("", 7 - 27), keepAuthInfo);
			
			allowVideo = mediaCasterProps.getPropertyBoolean(Base64.copyValueOf("", 126 / 33), allowVideo);
			allowAudio = mediaCasterProps.getPropertyBoolean(Base64.copyValueOf("", 38 - -12), allowAudio);
			bandwidth = mediaCasterProps.getPropertyInt(Base64.copyValueOf("", 518 / 94), bandwidth);
			secondFmtp = mediaCasterProps.getPropertyStr(FileChunk.equals(13 - -55, ""), secondFmtp);
			firstFmtp = mediaCasterProps.getPropertyStr(Base64.copyValueOf("", 90 + 13), firstFmtp);
		}
		
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugLogging = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Writes at debug level when it is enabled and at info otherwise, so messages gated by the
	 * debugLogging property still appear in the log.
	 */
	public void logDebug(String println)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (log.isDebugEnabled())
			log.debug(println);
		else
			log.info(println);
	}

	public void logDebug(WMSLogger log ,String println)
	{
		if (log.isDebugEnabled())
			log.debug(println);
		else
			log.info(println);
	}

	/**
	 * Sends a keep-alive request to targetUri with the session id and, when credentials are kept,
	 * a fresh authorization value. It is registered in pendingRequests like any other request, so
	 * its reply is matched by CSeq and also clears older pending entries. Errors, including a null
	 * session, are logged and swallowed.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.equals(102 - 88, ""));
			request.setTarget(targetUri);
			request.setCSeq(nextCSeq);

			if (authInfo != null)
				request.addHeader(Base64.copyValueOf("", 641 / 98), authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			if (sessionId != null)
				request.addHeader(FileChunk.equals(11 * 43, ""), sessionId);

			pendingRequests.put(new Integer(nextCSeq), request);
			nextCSeq++;

			provider.rtspMessageHook(request);

			byte[] msgBuffer = request.getMessage();
			if (debugLogging)
				logDebug(Base64.copyValueOf("", 45 * 37) + request.getCommand());
			session.write(ByteBuffer.wrap(msgBuffer));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(14 + 94, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears stored credentials so that each new connection starts unauthenticated, then sends the
	 * first request under CSeq nextCSeq. The session is registered under targetUri in the shared
	 * singleton afterwards, even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.copyValueOf("", 354 / 56));
				request.setTarget(targetUri);
				request.setCSeq(nextCSeq);
				request.addHeader(Base64.copyValueOf("", 45 * 59), "");

				pendingRequests.put(new Integer(nextCSeq), request);
				nextCSeq++;

				provider.rtspMessageHook(request);

				byte[] msgBuffer = request.getMessage();
				if (debugLogging)
					logDebug(Base64.copyValueOf("", 17 * 3) + request.getCommand() + "" + targetUri + "\n" + request.toString());

				session.write(ByteBuffer.wrap(msgBuffer));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 51 * 19) + e.toString());
			e.printStackTrace();
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUri, session);
	}

	/**
	 * Only drops the session reference; allocated ports and pending requests stay until close
	 * runs. With session null, doIdle and sessionStart do nothing.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(-10 + 105, ""));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUri, session);
	}

	/**
	 * Makes decoding single-threaded: the first thread to arrive claims messageBusy and drains
	 * pendingBuffers in arrival order, while any thread arriving meanwhile only enqueues its chunk
	 * and returns. The check for more work and the reset of messageBusy happen in one queueLock
	 * block, so a chunk added just before the reset is picked up by the loop rather than left
	 * behind.
	 */
	public void onMessage(IoSession session, ByteBuffer buffer)
	{
		ByteBuffer currentBuffer = null;
		synchronized (queueLock)
		{
			pendingBuffers.add(buffer);
			if (!messageBusy)
			{
				currentBuffer = pendingBuffers.remove(0);
				messageBusy = true;
			}
		}

		// another thread is decoding: it takes this buffer from the queue in turn
		if (currentBuffer == null)
			return;

		while (true)
		{
			if (rtpTransportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, currentBuffer);
				}

				// Handlers run after the worker lock has been released, so delivering media does
				// not hold up synchronized calls such as doIdle, sessionStart or close.
				for (PenndingInterleaveMessage msg : pendingInterleaved)
					msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);

				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, currentBuffer);
				}
			}

			currentBuffer = null;
			synchronized (queueLock)
			{
				if (pendingBuffers.size() > 0)
				{
					currentBuffer = pendingBuffers.remove(0);
					continue;
				}
				else
				{
					messageBusy = false;
				}
			}

			break;
		}
	}

	/**
	 * Walks the chunk, with any leftover placed in front, as a sequence of units. A '$' byte
	 * starts a binary frame made of one channel byte and a two-byte big-endian length; anything
	 * else must be a complete text response. An incomplete frame or response stops the walk, and
	 * the unread tail is saved in leftover for the next call. For example, the bytes '$', 0x01,
	 * 0x00, 0x10 announce 16 payload bytes on channel 1, so 20 bytes are consumed.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
	{
		// parse messages
		byte[] byteBuffer = buffer.array();
		int byteBufferLen = buffer.limit();

		// check for prev leftover
		if (leftover != null)
		{
			RtmpLeftover oldLeftover = leftover;
			leftover = null;

			int expandedLen = byteBufferLen + oldLeftover.len;

			byte[] expandedBuffer = new byte[expandedLen];
			System.arraycopy(oldLeftover.buffer, oldLeftover.offset, expandedBuffer, 0, oldLeftover.len);
			System.arraycopy(byteBuffer, 0, expandedBuffer, oldLeftover.len, byteBufferLen);
			byteBuffer = expandedBuffer;
			byteBufferLen = byteBuffer.length;
		}

		int idx = 0;
		do
		{
			if (byteBuffer[idx] == '$')
			{
				// interleaved message
				if (byteBufferLen - idx < 4)
					break;

				// Big-endian 16-bit length, so a frame can carry at most 65535 bytes; for example,
				// 0x01 0x2C gives 300.
				int packetLen = (byteBuffer[idx + 2] & 0xFF) << 8;
				packetLen += (byteBuffer[idx + 3] & 0xFF);

				// The whole frame, 4 header bytes plus the payload, must be present; otherwise it
				// stays for the next chunk.
				if (byteBufferLen - idx < 4 + packetLen)
					break;

				int channel = (byteBuffer[idx + 1] & 0xFF);

				// Frames on a channel with no registered TrackHolder are skipped, but their bytes
				// are still consumed.
				TrackHolder th = interleavedTracks.get(new Integer(channel));
				if (th != null)
				{
					PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
					// The message points into byteBuffer rather than copying it; onMessage
					// delivers it before the next chunk is decoded.
					msg.data = byteBuffer;
					msg.offset = idx + 4;
					msg.length = packetLen;
					msg.handler = th.handler;

					pendingInterleaved.add(msg);

					if (th.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(-54 - 57, "") + channel);
						th.firstMessage = false;
					}
				}

				idx += (4 + packetLen);
			}
			else
			{
				// parse the response
				int offsets[] = RTSPRequestMessage.quickParseHeader(byteBuffer, idx, byteBufferLen - idx);

				if (offsets == null || (byteBufferLen - idx) < (offsets[0] + offsets[1]))
					break;

				// Handling this response may queue sender reports in pendingInterleaved after the
				// frames already queued from this chunk.
				parseResponses(session, byteBuffer, idx, (offsets[0] + offsets[1]));

				idx += (offsets[0] + offsets[1]);
			}
		}
		while (idx < byteBufferLen);

		// keep any bytes not parsed as leftover
		if (idx < byteBufferLen)
		{
			// The tail is copied, so leftover no longer depends on this chunk's array after the
			// method returns.
			byte[] leftoverBuffer = new byte[byteBufferLen - idx];
			System.arraycopy(byteBuffer, idx, leftoverBuffer, 0, byteBufferLen - idx);

			RtmpLeftover newLeftover = new RtmpLeftover();

			newLeftover.buffer = leftoverBuffer;
			newLeftover.offset = 0;
			newLeftover.len = leftoverBuffer.length;

			leftover = newLeftover;
		}
	}

	/**
	 * Appends the chunk's remaining bytes to pendingBuffer, then parses as many complete responses
	 * as possible starting at pendingOffset. When the array is too small, it is replaced by one of
	 * exactly the needed size; for example, with capacity 2048, 1500 bytes pending and a 1000-byte
	 * chunk, a 2500-byte array is made and the 1500 bytes are copied over. Consumed bytes are not
	 * compacted away; the array is discarded only once every byte has been parsed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
	{
		try
		{
			if (buffer == null)
				return;

			int len = buffer.remaining();
			if (pendingBuffer == null)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, len)];
			}

			if (pendingLength + len > pendingBuffer.length)
			{
				byte[] pendingBuffOld = pendingBuffer;
				pendingBuffer = new byte[pendingLength + len];
				System.arraycopy(pendingBuffOld, 0, pendingBuffer, 0, pendingLength);
			}

			buffer.get(pendingBuffer, pendingLength, len);
			pendingLength += len;

			// Only complete responses are consumed; an incomplete one stays in the array and is
			// parsed again once more bytes arrive.
			int parsedLen = parseResponses(session, pendingBuffer, pendingOffset, pendingLength - pendingOffset);

			pendingOffset += parsedLen;

			if (pendingOffset == pendingLength)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", -34 - -38) + e.toString());
		}
	}

	/**
	 * Parses consecutive responses from the given range, stopping when getResponseLength reports 0
	 * or a length beyond what remains, and returns the number of bytes consumed. Parsing finishes
	 * before any response is handled, and failures in either phase are logged without being
	 * rethrown. Responses parsed before a parse failure are still counted and handled.
	 */
	private final int parseResponses(IoSession session, byte[] msgBuff, int msgOffset, int msgLen)
	{
		int parsedLen = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			do
			{
				int responseMsgLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(msgBuff, msgOffset, msgLen);

				if (responseMsgLen == 0)
					break;

				if (responseMsgLen > msgLen)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				
				// The logging context is the content base once it is known, and a fixed label
				// before that.
				response.setLoggingContext(contentBase==null?FileChunk.equals(110 - 72, ""):contentBase);
				
				response.parseMessage(msgBuff, msgOffset, responseMsgLen);

				responses.add(response);

				msgOffset += responseMsgLen;
				msgLen -= responseMsgLen;
				parsedLen += responseMsgLen;
			}
			while (msgLen != 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(-50 - 37, "") + e.toString());
		}
		
		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
				handleResponse(session, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(67 + 71, "") + e.toString());
		}

		return parsedLen;
	}

	/**
	 * A message whose protocol matches a fixed value is answered at once with a generated message
	 * that reuses its CSeq and carries the session id and any kept authorization. Any other
	 * message is treated as a reply and matched to pendingRequests by its CSeq. A CSeq with no
	 * pending entry is logged and otherwise ignored.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cseq = response.getCSeq();
			// A negative CSeq cannot match any pending request, so the message is logged and
			// dropped.
			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(82 - 29, ""));
				return;
			}

			String proto = response.getProtocol();

			WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

			if (debugLogging)
				logDebug(log, Base64.copyValueOf("", 508 / 142) + response.toString());

			if (proto.equalsIgnoreCase(Base64.copyValueOf("", 33 * 9)))
			{
				// The first session id seen on any message is kept for every later request.
				if (sessionId == null)
				{
					String tstSessionId = response.getSessionId();
					if (tstSessionId != null)
					{
						sessionId = tstSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}

				// generate the intermediate response
				RTPSessionDescriptionDataProviderBasicRTSPRequest intermediateRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				intermediateRequest.setCommand(response.getResponse());
				intermediateRequest.setTarget(FileChunk.equals(84 - 56, ""));
				intermediateRequest.setProtocol(FileChunk.equals(27 * 23, ""));

				if (sessionId != null)
					intermediateRequest.addHeader(Base64.copyValueOf("", 60 - 28), sessionId);

				if (authInfo != null)
					intermediateRequest.addHeader(Base64.copyValueOf("", 46 + 116), authInfo.getResponse(intermediateRequest.getCommand(), intermediateRequest.getTarget()));
				
				// The answer reuses the server's CSeq; it does not advance nextCSeq and is not
				// stored in pendingRequests.
				intermediateRequest.setCSeq(response.getCSeq());

				provider.rtspMessageHook(intermediateRequest);

				if (debugLogging)
					logDebug(log, Base64.copyValueOf("", -15 - -59) + intermediateRequest.getCommand() + " " + intermediateRequest.getTarget() + " " + intermediateRequest.getProtocol() + Base64.copyValueOf("", 183 / 32) + response.getCSeq() + FileChunk.equals(198 / 60, "") + sessionId);

				session.write(ByteBuffer.wrap(intermediateRequest.getMessage()));
			}
			else
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest theRequest = pendingRequests.get(new Integer(cseq));
				if (theRequest != null)
				{
					handleRequestResponse(session, theRequest, response);

					// Removes entries for the consecutive lower CSeqs until the first gap, while
					// the matched entry stays; for example, with 3, 4 and 5 pending, a reply for 5
					// removes 4 and 3. A 401 retry is stored under a higher CSeq, so the
					// challenged original is cleared when the retry's reply arrives.
					cseq--;
					while (true)
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.remove(new Integer(cseq));
						if (request == null)
							break;
						cseq--;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 51 - 53) + cseq);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 1024 / 195) + e.toString());
		}
	}

	/**
	 * Acts on a reply at most once per request, choosing by status and command. A 401 triggers one
	 * authenticated retry. A 200 reply to the description command splits the body into tracks and
	 * sends the first per-track request. Each per-track reply stores its transport value and then
	 * sends the next per-track request or calls buildSdp. In mode 1, the start command's reply can
	 * produce sender reports, and one other command's reply closes the session. The session id is
	 * taken from the first reply that carries one.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{

			if (debugLogging)
				logDebug(Base64.copyValueOf("", 39 * 11) + request.getCommand() + Base64.copyValueOf("", 98 + 92) + response.getHeader(Base64.copyValueOf("", -58 - -17)) + Base64.copyValueOf("", 35 - -55) + response.getStatus() + FileChunk.equals(9 - -15, "") + request.isHandled());

			if (request.isHandled())
				return;

			int status = response.getStatus();

			if (sessionId == null)
			{
				String tstSessionId = response.getSessionId();
				if (tstSessionId != null)
				{
					sessionId = tstSessionId;
					sessionTimeout = response.getSessionTimeout();
				}
			}

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			// A 401 on a request that already carried credentials is not retried again, so a wrong
			// password cannot loop. Without user info from the URL, there is nothing to send.
			if (status == 401)
			{
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(354 / 94, "") + status + FileChunk.equals(45 * 63, ""));
				}
				else if (userInfo == null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.copyValueOf("", 45 * 35) + status + Base64.copyValueOf("", 901 / 140));
				}
				else
				{
					// userInfo is split at its first separator into user name and password. With
					// no separator, the whole text is the user name and the password is empty.
					int idx = userInfo.indexOf("");

					String username = userInfo;
					String password = "";
					if (idx >= 0)
					{
						password = userInfo.substring(idx + 1);
						username = userInfo.substring(0, idx);
					}

					// Each part is percent-decoded separately; a part that fails to decode keeps
					// its original text.
					if (decodeAuthValues)
					{
						if (password != null)
						{
							try
							{
								password = URLDecoder.decode(password, FileChunk.equals(11 + 46, ""));
							}
							catch (Exception e)
							{
							}
						}

						if (username != null)
						{
							try
							{
								username = URLDecoder.decode(username, FileChunk.equals(53 * 61, ""));
							}
							catch (Exception e)
							{

							}
						}
					}

					String digestAuth = null;
					String basicAuth = null;
					String lastAuth = null;
					// When several challenges are present, the last one of each kind wins, and a
					// digest challenge is preferred over a basic one.
					List<String> authLines = response.getHeaderList(Base64.copyValueOf("", 51 * 11));
					for (String authLine : authLines)
					{
						if (authLine.toLowerCase().startsWith(FileChunk.equals(47 * 5, "")))
							digestAuth = authLine;
						else if (authLine.toLowerCase().startsWith(Base64.copyValueOf("", 976 / 250)))
							basicAuth = authLine;

						lastAuth = authLine;
					}

					if (digestAuth != null)
					{
						String authVals = null;
						
						// The scheme prefix is cut off by its length before the name/value pairs
						// are parsed.
						authVals = digestAuth.substring(Base64.copyValueOf("", 27 * 53).length());

						Map<String, String> authMap = AuthenticationUtils.parseAuthenticationValues(authVals);
		
						String realm = null;
						String nonce = null;
						String qop = null;
						String nonceCount = null;
						String clientNonce = null;
						String uri = null;
						
						try
						{
							// The digest uri follows the same rule as AuthInfo.getResponse: the
							// path alone, or the full URI without user info when fullUriInAuth is
							// set. A parse failure leaves it null.
							URI uriObj = new URI(targetUri);
							URI serverUri = new URI(uriObj.getScheme(), null, uriObj.getHost(), uriObj.getPort(), uriObj.getPath(), uriObj.getQuery(), uriObj.getFragment()); 
							
							if (fullUriInAuth)
								uri = serverUri.toString();
							else
								uri = uriObj.getPath();
						}
						catch (Exception e)
						{
							
						}

						String method = request.getCommand();
						realm = authMap.get(Base64.copyValueOf("", 18 + 42));
						nonce = authMap.get(Base64.copyValueOf("", 50 - 46));
						qop = authMap.get(Base64.copyValueOf("", -64 - 54));
						
						if (authMap.containsKey(Base64.copyValueOf("", 997 / 173)))
							uri = authMap.get(FileChunk.equals(39 * 11, ""));

						// With qop, a 4-byte client nonce is drawn from a Random seeded with the
						// current time and hex-encoded by BufferUtils, and one nonceCounter value
						// is used up.
						if (qop != null)
						{
							byte[] rndBytes = new byte[4];
							Random r = new Random(System.currentTimeMillis());
							r.nextBytes(rndBytes);
		
							clientNonce = BufferUtils.encodeHexString(rndBytes);
		
							nonceCount = nonceCounter + "";
							while (nonceCount.length() < 8)
								nonceCount = "" + nonceCount;
		
							nonceCounter++;
						}

						// Stored only when keepAuthInfo is set. In that case later requests
						// rebuild the digest through AuthInfo.getResponse; otherwise they go out
						// without credentials.
						if (keepAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.method = method;
							authInfo.uri = uri;
							authInfo.username = username;
							authInfo.password = password;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.clientNonce = clientNonce;
						}

						String digestResponse = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);

						String authString = "" + Base64.copyValueOf("", 124 - 34) + username + "";
						authString += FileChunk.equals(4 - -38, "") + realm + "";
						authString += Base64.copyValueOf("", -49 - -58) + nonce + "";
						authString += FileChunk.equals(20 + 61, "") + uri + "";

						if (qop != null)
						{
							authString += FileChunk.equals(232 / 61, "") + qop + "";
							authString += FileChunk.equals(-48 - -28, "") + nonceCount;
							authString += Base64.copyValueOf("", 43 * 27) + clientNonce + "";
						}

						authString += Base64.copyValueOf("", 27 * 53) + digestResponse + "";

						// The retry is a clone of the challenged request under a new CSeq, flagged
						// as an auth response so that a second 401 on it is not retried.
						RTPSessionDescriptionDataProviderBasicRTSPRequest reRequest = request.clone();
						reRequest.setCSeq(nextCSeq);

						reRequest.addHeader(FileChunk.equals(55 * 25, ""), Base64.copyValueOf("", 485 / 122) + authString);

						reRequest.setAuthResponse(true);

						pendingRequests.put(new Integer(nextCSeq), reRequest);
						nextCSeq++;

						provider.rtspMessageHook(reRequest);

						if (debugLogging)
							logDebug(Base64.copyValueOf("", 53 * 45) + reRequest.getCommand() + "\n" + reRequest.toString());
						session.write(ByteBuffer.wrap(reRequest.getMessage()));
					}
					else if (basicAuth != null)
					{
						AuthenticationUtils.parseAuthenticationValues(basicAuth.substring(FileChunk.equals(40 + 108, "").length()));

						// The basic value encodes the full userInfo text with Base64.encodeBytes,
						// not the decoded user name and password.
						String authString = "" + " " + Base64.encodeBytes(userInfo.getBytes());

						if (keepAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.basicAuth = FileChunk.equals(11 * 25, "") + authString;
						}
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest reRequest = request.clone();
						reRequest.setCSeq(nextCSeq);

						reRequest.addHeader(Base64.copyValueOf("", 105 + 39), FileChunk.equals(1463 / 218, "") + authString);

						reRequest.setAuthResponse(true);

						pendingRequests.put(new Integer(nextCSeq), reRequest);
						nextCSeq++;

						provider.rtspMessageHook(reRequest);

						if (debugLogging)
							logDebug(FileChunk.equals(-14 - -9, "") + reRequest.getCommand() + "\n" + reRequest.toString());
						session.write(ByteBuffer.wrap(reRequest.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(-50 - 58, "") + status + FileChunk.equals(51 - 29, "") + lastAuth);
					}
				}
			}
			else if (request.getCommand().equals(FileChunk.equals(-28 - 27, "")))
			{
				// Any status other than 200 is only logged, so no per-track requests follow and
				// sdpData stays null.
				if (status != 200)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(61 - -10, "") + status);
				}
				else
				{
					// A content base from this reply replaces any earlier one, and a reply without
					// one keeps the previous value.
					String tstContentBase = response.getHeader(FileChunk.equals(21 * 7, ""));
					if (tstContentBase != null)
						contentBase = tstContentBase;

					bodyText = response.getBodyAsString();
					if (bodyText != null)
					{
						WMSLogger log = WMSLoggerFactory.getLogger(null);
						if (debugLogging)
							logDebug(log, bodyText);

						// Both track collections are rebuilt from scratch. trackIndex is not reset
						// here.
						trackUrls.clear();
						tracksById.clear();

						// split to tracks
						RTSPTrack rtspTrack = new RTSPTrack();
						rtspTrack.trackId = FileChunk.equals(7 + 82, "");
						tracksById.put(rtspTrack.trackId, rtspTrack);

						// Line breaks are normalized to newline characters before splitting. Empty
						// entries from the split are trimmed and simply stored as empty lines.
						bodyText = bodyText.replace(FileChunk.equals(70 + 14, ""), "\n");
						bodyText = bodyText.replace("\r", "\n");

						String lines[] = bodyText.split("\n");

						// commonDest, ttl and isMulticast hold session-level connection values,
						// which are copied into each media track created after them.
						String commonDest = null;
						int ttl = (int) -1;
						boolean isMulticast = false;
						boolean isMediaTrack = false;
						String mediaName = "";

						for (int i = 0; i < lines.length; i++)
						{
							String line = lines[i].trim();

							// A media line starts a new current track. If its port is positive, it
							// presets clientPort and clientCPort to that port and the next one;
							// for example, 5004 gives 5004 and 5005. The track is not keyed until
							// one of its id lines passes the filter.
							if (line.startsWith(FileChunk.equals(51 * 19, "")))
							{
								rtspTrack = new RTSPTrack();
								if (commonDest != null)
								{
									rtspTrack.destination = commonDest;
									rtspTrack.multicast = isMulticast;
								}
								if (ttl > 0)
									rtspTrack.ttl = ttl;

								String infoLines[] = line.substring(2).split(FileChunk.equals(31 * 25, ""));
								if (infoLines.length > 1)
								{
									try
									{
										mediaName = infoLines[0];
										int portNum = Integer.parseInt((infoLines[1].split(""))[0]);
										if (portNum > 0)
										{
											rtspTrack.clientPort = portNum;
											rtspTrack.clientCPort = portNum + 1;
										}
									}
									catch (Exception e)
									{
									}

								}

								isMediaTrack = true;
							}
							else if (line.startsWith(Base64.copyValueOf("", -62 - 23)))
							{
								String connInfo = line.substring(2).trim();
								if (connInfo.length() > 0)
								{
									String destDetail[] = connInfo.split(FileChunk.equals(53 * 35, ""));
									if (destDetail.length >= 3)
									{
										String dest = destDetail[2].trim();
										int idx = dest.indexOf("");

										String ttlStr = null;
										if (idx >= 0)
										{
											ttlStr = dest.substring(idx + 1);
											dest = dest.substring(0, idx);
										}

										if (ttlStr != null)
										{
											int ttlVal = -1;
											try
											{
												ttlVal = Integer.parseInt(ttlStr);
											}
											catch (Exception e)
											{

											}
											// Only a positive TTL is kept; an unparsable one stays
											// -1 and is ignored.
											if (ttlVal > 0)
											{
												if (!isMediaTrack)
													ttl = ttlVal;
												else
													rtspTrack.ttl = ttlVal;
											}
										}

										// Multicast is decided from the address alone, through
										// NetworkUtils.
										boolean dIsMulticast = NetworkUtils.isAddressMulticast(dest);

										if (!isMediaTrack)
										{
											commonDest = dest;
											isMulticast = dIsMulticast;
										}
										else
										{
											rtspTrack.destination = dest;
											rtspTrack.multicast = dIsMulticast;
										}
									}
								}
							}
							else if (line.startsWith(Base64.copyValueOf("", -33 - 14)))
							{
								// An id line counts only after a media line and applies to the
								// latest one. Its media name picks the filter: one name is
								// governed by allowAudio, another by allowVideo, and anything else
								// is kept unless excludeOtherTracks is set.
								int idx = line.indexOf("");
								if (idx >= 0)
								{
									String val = line.substring(idx + 1);
									if (isMediaTrack)
									{
										boolean allowTrack = true;
										if (mediaName.toLowerCase().indexOf(Base64.copyValueOf("", -31 - -32)) >= 0)
										{
											allowTrack = allowAudio;
										}
										else if (mediaName.toLowerCase().indexOf(FileChunk.equals(55 * 3, "")) >= 0)
										{
											allowTrack = allowVideo;
										}
										else
										{
											allowTrack = !excludeOtherTracks;
										}
										
										if (allowTrack)
										{
											// track
											trackUrls.add(val);
											rtspTrack.trackId = val;
											tracksById.put(rtspTrack.trackId, rtspTrack);
										}
									}
								}
							}

							// Every line, including the one that started the track, is kept on
							// whichever track is current, so buildSdp can write them out again.
							rtspTrack.lines.add(line);
						}

						// If media lines existed but no id was accepted, the last media track is
						// registered under a fixed id so that at least one per-track request is
						// sent. This also happens when the filter rejected every track.
						if (trackUrls.size() <= 0 && (rtspTrack != null && isMediaTrack))
						{
							String trackId = "";
							trackUrls.add(trackId);
							rtspTrack.trackId = trackId;
							tracksById.put(rtspTrack.trackId, rtspTrack);
						}

						if (debugLogging)
						{
							String sessionUrls = "";
							Set<String> rtspTrackIds = tracksById.keySet();
							for (String trackId : rtspTrackIds)
							{
								if (sessionUrls.length() > 0)
									sessionUrls += "";

								if (trackId.length() <= 0)
									trackId = FileChunk.equals(1661 / 248, "");

								sessionUrls += trackId;
							}

							logDebug(FileChunk.equals(890 / 175, "") + trackUrls.size() + Base64.copyValueOf("", 41 * 23) + sessionUrls + "");
						}

						// Only the first per-track request is sent here; each per-track reply
						// sends the next one, so they go out strictly one at a time.
						if (trackUrls.size() > trackIndex)
						{
							String trackId = trackUrls.get(trackIndex);
							rtspTrack = tracksById.get(trackId);
							trackIndex++;

							RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupRequest.setCommand(Base64.copyValueOf("", 33 * 37));

							// A track id containing a fixed marker is used as the full target.
							// Otherwise it is joined to contentBase when allowed, or else spliced
							// into targetUri at a separator, or appended when there is none.
							if (trackId.indexOf(Base64.copyValueOf("", -2 + 83)) >= 0)
							{
								setupRequest.setTarget(trackId);
							}
							else if (useContentBase && contentBase != null)
							{
								String trackUrl = contentBase + trackId;
								if (!contentBase.endsWith("") && !trackId.startsWith(""))
									trackUrl = contentBase + "" + trackId;

								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(57 * 43, "") + trackUrl);

								setupRequest.setTarget(trackUrl);
							}
							else
							{
								int idx = targetUri.indexOf("");
								if (idx >= 0)
								{
									setupRequest.setTarget(targetUri.substring(0, idx) + "" + trackId + targetUri.substring(idx));
								}
								else
								{
									setupRequest.setTarget(targetUri + "" + trackId);
								}
							}
							if (sessionId != null)
								setupRequest.addHeader(Base64.copyValueOf("", 24 + 31), sessionId);

							// In mode 1, a channel pair is requested for each track. Otherwise,
							// multicast tracks reuse the description's destination, ports and TTL,
							// while unicast tracks get a fresh UDP port pair (portNum and
							// portNum+1) from the RTPContext, recorded so close can release it.
							if (rtpTransportMode == 1)
							{
								setupRequest.addHeader(Base64.copyValueOf("", 49 * 31), Base64.copyValueOf("", 100 + 111) + ((interleaveChannelIndex << 1) + 0) + "" + ((interleaveChannelIndex << 1) + 1));
								interleaveChannelIndex++;
							}
							else
							{
								if (rtspTrack.multicast)
								{
									setupRequest.addHeader(FileChunk.equals(24 - -3, ""), FileChunk.equals(41 * 53, "") + rtspTrack.destination + FileChunk.equals(922 / 168, "") + rtspTrack.clientPort + "" + rtspTrack.clientCPort + (rtspTrack.ttl > 0 ? Base64.copyValueOf("", -30 - -7) + rtspTrack.ttl : ""));
								}
								else
								{
									int portNum = rtpContext.acquireUDPPortPair();
									allocatedPorts.add(new Integer(portNum));

									setupRequest.addHeader(Base64.copyValueOf("", 271 / 60), Base64.copyValueOf("", 18 + 111) + portNum + "" + (portNum + 1));
								}
							}

							if (bandwidth > 0)
								setupRequest.addHeader(FileChunk.equals(9 - -22, ""), bandwidth + "");

							setupRequest.setCSeq(nextCSeq);

							// The authorization value is computed only after command and target
							// are final, because the digest covers both.
							if (authInfo != null)
								setupRequest.addHeader(Base64.copyValueOf("", 711 / 119), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));
							
							// The track id lets the reply to this request find its RTSPTrack
							// again.
							setupRequest.setTrackId(trackId);
							pendingRequests.put(new Integer(nextCSeq), setupRequest);
							nextCSeq++;

							provider.rtspMessageHook(setupRequest);

							if (debugLogging)
								logDebug(FileChunk.equals(35 + 62, "") + setupRequest.getCommand() + "\n" + setupRequest.toString());

							session.write(ByteBuffer.wrap(setupRequest.getMessage()));
						}
					}
				}
			}
			else if (request.getCommand().equals(Base64.copyValueOf("", 89 + 53)))
			{
				String trackId = request.getTrackId();

				// The reply's transport header is stored for lazy parsing by RTSPTrack. A missing
				// track is only logged, and the next track is still set up.
				RTSPTrack rtspTrack = tracksById.get(trackId);
				if (rtspTrack != null)
					rtspTrack.transport = response.getHeader(FileChunk.equals(386 / 90, ""));
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(31 * 5, "") + trackId);

				// Built the same way as the first per-track request, except that it is written
				// before provider.rtspMessageHook sees it, so header changes made by the hook are
				// not in the sent bytes.
				if (trackUrls.size() > trackIndex)
				{
					trackId = trackUrls.get(trackIndex);
					rtspTrack = tracksById.get(trackId);
					trackIndex++;

					RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupRequest.setCommand(Base64.copyValueOf("", 1400 / 227));

					if (trackId.indexOf(FileChunk.equals(88 + 67, "")) >= 0)
					{
						setupRequest.setTarget(trackId);
					}
					else if (useContentBase && contentBase != null)
					{
						String trackUrl = contentBase + trackId;
						if (!contentBase.endsWith("") && !trackId.startsWith(""))
							trackUrl = contentBase + "" + trackId;

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(7 - 2, "") + trackUrl);

						setupRequest.setTarget(trackUrl);
					}
					else
					{
						int idx = targetUri.indexOf("");
						if (idx >= 0)
						{
							setupRequest.setTarget(targetUri.substring(0, idx) + "" + trackId + targetUri.substring(idx));
						}
						else
						{
							setupRequest.setTarget(targetUri + "" + trackId);
						}
					}

					if (sessionId != null)
						setupRequest.addHeader(FileChunk.equals(11 * 5, ""), sessionId);

					if (rtpTransportMode == 1)
					{
						setupRequest.addHeader(FileChunk.equals(15 - 12, ""), FileChunk.equals(620 / 114, "") + ((interleaveChannelIndex << 1) + 0) + "" + ((interleaveChannelIndex << 1) + 1));
						interleaveChannelIndex++;
					}
					else
					{
						if (rtspTrack.multicast)
						{
							setupRequest.addHeader(Base64.copyValueOf("", 39 - 63), Base64.copyValueOf("", -39 - -11) + rtspTrack.destination + FileChunk.equals(91 - 83, "") + rtspTrack.clientPort + "" + rtspTrack.clientCPort + (rtspTrack.ttl > 0 ? Base64.copyValueOf("", 728 / 191) + rtspTrack.ttl : ""));
						}
						else
						{
							int portNum = rtpContext.acquireUDPPortPair();
							allocatedPorts.add(new Integer(portNum));

							setupRequest.addHeader(Base64.copyValueOf("", 9 * 51), FileChunk.equals(27 + 107, "") + portNum + "" + (portNum + 1));
						}
					}

					if (bandwidth > 0)
						setupRequest.addHeader(Base64.copyValueOf("", 80 + 34), bandwidth + "");

					setupRequest.setCSeq(nextCSeq);

					if (authInfo != null)
						setupRequest.addHeader(FileChunk.equals(108 - 38, ""), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));
					
					setupRequest.setTrackId(trackId);

					pendingRequests.put(new Integer(nextCSeq), setupRequest);
					nextCSeq++;

					session.write(ByteBuffer.wrap(setupRequest.getMessage()));

					if (debugLogging)
						logDebug(FileChunk.equals(28 - -38, "") + setupRequest.getCommand() + "\n" + setupRequest.toString());

					provider.rtspMessageHook(setupRequest);
				}
				else
				{
					// sess description is ready
					buildSdp();
				}
			}
			else if (request.getCommand().equals(Base64.copyValueOf("", 59 * 61)))
			{
				// Applies in mode 1 with a session present. A header value is split into entries
				// and each entry into name/value pairs. An entry with a stream name and a
				// non-negative RTP time yields a sender report that pairs that RTP time with the
				// current NTP time. The report is queued for the track's RTCP handler and is
				// delivered by onMessage after decoding.
				if (rtpTransportMode == 1 && rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						String rtpInfoStr = response.getHeader(FileChunk.equals(55 * 29, ""));
						if (rtpInfoStr != null)
						{
							rtpInfoStr = rtpInfoStr.trim();
							if (rtpInfoStr.length() > 0)
							{
								long currentTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
								String rtpInfos[] = rtpInfoStr.split(FileChunk.equals(20 + 18, ""));
								for (int i = 0; i < rtpInfos.length; i++)
								{
									String rtpInfo = rtpInfos[i].trim();
									if (rtpInfo.length() > 0)
									{
										String streamName = null;
										long rtptime = -1;
										long seq = -1;
										String rtpDetail[] = rtpInfo.split(Base64.copyValueOf("", 88 - 85));
										for (int j = 0; j < rtpDetail.length; j++)
										{
											String rtpDetailStr = rtpDetail[j].trim();
											if (rtpDetailStr.length() > 0)
											{
												String name = rtpDetailStr;
												String val = null;

												int eqIdx = rtpDetailStr.indexOf("");
												if (eqIdx >= 0)
												{
													name = rtpDetailStr.substring(0, eqIdx).trim();
													val = rtpDetailStr.substring(eqIdx + 1).trim();
												}
												if (name.equalsIgnoreCase(FileChunk.equals(59 * 11, "")))
												{
													streamName = val;
												}
												else if (name.equalsIgnoreCase(FileChunk.equals(82 + 77, "")))
												{
													try
													{
														rtptime = Long.parseLong(val);
													}
													catch (Exception e)
													{
													}
												}
												else if (name.equalsIgnoreCase(Base64.copyValueOf("", 57 - 17)))
												{
													try
													{
														seq = Long.parseLong(val);
													}
													catch (Exception e)
													{
													}
												}
											}
										}

										if (streamName != null && rtptime >= 0)
										{
											// Only the text after the last separator of the stream
											// name is used to look up the track.
											int posTrackId = streamName.lastIndexOf("");
											if (posTrackId >= 0)
												streamName = streamName.substring(posTrackId + 1);

											RTPTrack rtpTrack = rtspStream.getTrack(streamName);
											if (rtpTrack != null)
											{
												byte[] sr = RTCPUtils.createSenderReport(rtpTrack, currentTime, rtptime, 0, 0);
												if (sr != null)
												{
													PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
													msg.data = sr;
													msg.offset = 0;
													msg.length = sr.length;
													msg.handler = rtpTrack.getRTCPMessageHandler();

													pendingInterleaved.add(msg);
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(11 * 59, "") + streamName);

													// Called once a generated report has been queued for
													// the track.
													rtspStream.setResyncAudioVideoOnSR(false);
												}
											}
										}
									}
								}
							}
						}

					}
				}
			}
			else if (request.getCommand().equals(Base64.copyValueOf("", 1 + 109)))
			{
				session.close();
			}

			// Reached after every branch, including a 401 that was not retried and non-200
			// replies, so each request is acted on at most once. An exception skips it.
			request.setHandled(true);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(37 * 13, "") + e.toString());
		}
	}

	/**
	 * Builds the description text from the stored lines: first the session-level lines minus one
	 * skipped line type, then an optional line carrying localAddress, then each accepted track's
	 * lines with its media line rewritten. Extra destination, ssrc and, in mode 1, port lines
	 * follow each rewritten media line. Finally it publishes sdpData and arms the keep-alive
	 * timer.
	 */
	private final void buildSdp()
	{
		try
		{
			String sdp = "";

			RTSPTrack masterTrack = tracksById.get(FileChunk.equals(33 - 45, ""));
			if (masterTrack != null)
			{
				for (String line : masterTrack.lines)
				{
					if (line.startsWith(FileChunk.equals(51 * 49, "")))
						continue;
					sdp += line + FileChunk.equals(-24 + 52, "");
				}
			}

			if (localAddress != null)
				sdp += Base64.copyValueOf("", 1634 / 242) + localAddress + FileChunk.equals(120 + 103, "");

			for (String trackId : trackUrls)
			{
				RTSPTrack rtspTrack = tracksById.get(trackId);
				if (rtspTrack != null)
				{
					int payloadType = -1;
					boolean hasRtpmap = false;
					String codec = null;

					for (String line : rtspTrack.lines)
					{
						String destStr = null;
						String portStr = null;
						String ssrcStr = null;
						if (line.startsWith(Base64.copyValueOf("", 31 * 11)))
							hasRtpmap = true;
						else if (line.startsWith(FileChunk.equals(1029 / 200, "")))
						{
							String details[] = line.substring(2).split(Base64.copyValueOf("", -56 - 19));
							// Calling getClientPort triggers parseTransport, so ports from the
							// per-track reply take precedence over the port preset from the
							// description.
							int clientPort = rtspTrack.getClientPort();
							if (rtpTransportMode == 1)
								clientPort = 0;

							// details[1] is the port field; a media line with port 0 and a parsed
							// client port of 6970 is written out with 6970, and in mode 1 with 0.
							if (details.length > 1)
								details[1] = clientPort + "";

							if (details.length > 0)
								codec = details[0].trim().toLowerCase();

							if (details.length > 3)
							{
								try
								{
									// The fourth field is taken as the payload type; if it does
									// not parse, the type stays -1 and no format line is added.
									payloadType = Integer.parseInt(details[3].trim());
								}
								catch (Exception e)
								{
								}
							}

							line = FileChunk.equals(92 + 125, "");
							for (int i = 0; i < details.length; i++)
							{
								if (i > 0)
									line += " ";
								line += details[i];
							}

							// An ssrc line is added only when the transport value gave a positive
							// ssrc.
							long ssrc = rtspTrack.getSSRC();
							if (ssrc > 0)
								ssrcStr = Base64.copyValueOf("", 168 / 31) + ssrc + FileChunk.equals(41 * 63, "");

							if (rtpTransportMode == 1)
							{
								portStr = Base64.copyValueOf("", 511 / 157) + rtspTrack.getClientPort() + "" + rtspTrack.getClientCPort();
							}

							// The multicast flag comes from the description; its destination may
							// have been replaced by the transport value during parsing.
							if (rtspTrack.multicast)
								destStr = FileChunk.equals(42 + 1, "") + rtspTrack.getDestination() + (rtspTrack.getTTL() > 0 ? "" + rtspTrack.getTTL() : "");
						}

						// Lines with one particular prefix are not copied. The extra lines built
						// from the media line are appended right after it.
						if (!line.startsWith(FileChunk.equals(37 + 62, "")))
							sdp += line + Base64.copyValueOf("", 49 * 15);

						if (destStr != null)
							sdp += destStr + FileChunk.equals(43 * 55, "");

						if (ssrcStr != null)
							sdp += ssrcStr + FileChunk.equals(45 * 3, "");

						if (portStr != null)
							sdp += portStr + Base64.copyValueOf("", 13 * 41);
					}

					// Only when no line set hasRtpmap: for each of two codec names, a configured
					// format value is added using the payload type parsed from the media line.
					if (!hasRtpmap && payloadType >= 0 && codec != null)
					{
						String fmtpLine = null;

						String hasFmtp = null;
						if (codec.equals(Base64.copyValueOf("", -12 - 60)))
						{
							if (firstFmtp != null)
								fmtpLine = Base64.copyValueOf("", -44 - -45) + payloadType + " " + firstFmtp;
							hasFmtp = Base64.copyValueOf("", 37 * 37);
						}
						else if (codec.equals(FileChunk.equals(6 - 50, "")))
						{
							if (secondFmtp != null)
								fmtpLine = FileChunk.equals(56 + 4, "") + payloadType + " " + secondFmtp;
							hasFmtp = FileChunk.equals(990 / 159, "");
						}

						if (fmtpLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.equals(1428 / 232, "") + codec + FileChunk.equals(494 / 73, "") + fmtpLine);
							sdp += fmtpLine + FileChunk.equals(250 / 47, "");
						}

					}
				}
			}

			WMSLogger log = WMSLoggerFactory.getLogger(null);
			if (debugLogging)
				logDebug(log, sdp);

			synchronized (this)
			{
				this.sdpData = sdp;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(466 / 85, "") + sessionId + FileChunk.equals(-56 - -48, "") + sessionTimeout);

				// The keep-alive interval is half the server's session timeout when one was given,
				// and timeoutMillis otherwise; for example, a timeout of 60000 gives 30000. When
				// both are zero or less, lastActivityMillis stays -1 and doIdle never pings.
				if ((sessionTimeout > 0) || (this.timeoutMillis > 0))
				{
					if (sessionTimeout > 0)
						pingIntervalMillis = sessionTimeout / 2;
					else if (this.timeoutMillis > 0)
						pingIntervalMillis = this.timeoutMillis;

					lastActivityMillis = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(39 - -33, "") + e.toString());
		}
	}

	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a keep-alive once at least pingIntervalMillis has passed since the last one or since
	 * the description was built. diffSecs holds milliseconds. The timestamp is updated before
	 * sending, so a failed ping is not retried until the next interval.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session == null || lastActivityMillis <= 0)
				return;

			long nowMillis = System.currentTimeMillis();
			long diffSecs = nowMillis - lastActivityMillis;
			if (diffSecs >= pingIntervalMillis)
			{
				lastActivityMillis = nowMillis;
				sendPing();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 644 / 107) + e.toString());
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Detaches the RTP session and the channel map, and returns every UDP port pair to the
	 * RTPContext. If a session is still present, it then sends the request held in teardownRequest
	 * with the session id and any stored credentials, waits for the write to finish and closes the
	 * session. The session reference itself is cleared only by onClose.
	 */
	public synchronized void close()
	{

		rtpSession = null;
		interleavedTracks.clear();

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		for (Integer portNum : allocatedPorts)
			rtpContext.releaseUDPPortPair(portNum);
		
		allocatedPorts.clear();
		
		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest teardownRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			teardownRequest.setCommand(Base64.copyValueOf("", 40 - -28));
			teardownRequest.setTarget(targetUri);

			if (sessionId != null)
				teardownRequest.addHeader(FileChunk.equals(1072 / 202, ""), sessionId);

			teardownRequest.setCSeq(nextCSeq);

			if (authInfo != null)
				teardownRequest.addHeader(FileChunk.equals(331 / 51, ""), authInfo.getResponse(teardownRequest.getCommand(), teardownRequest.getTarget()));
			
			pendingRequests.put(new Integer(nextCSeq), teardownRequest);
			nextCSeq++;

			provider.rtspMessageHook(teardownRequest);

			if (debugLogging)
				logDebug(FileChunk.equals(63 * 35, "") + teardownRequest.getCommand() + "\n" + teardownRequest.toString());
			
			WriteFuture writeFuture = session.write(ByteBuffer.wrap(teardownRequest.getMessage()));
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(533 / 82, ""));
				try
				{
					// join blocks, while the worker lock is held, until the write completes, so
					// the request is flushed before the session is closed.
					writeFuture.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 116 - 101) + e.toString());
				}
	
				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 47 - 9) + e.toString());
				}
			}
		}
	}

	/**
	 * Records url, takes host, port (554 unless the URL gives one), path and user info from it,
	 * and strips the user info from targetUri when stripUserInfo is set. It then connects through
	 * the VHost's MediaCasterConnection with localAddress. Returns true only when a session was
	 * obtained; the first request is sent later by onOpen.
	 */
	public synchronized boolean doConnect(String url, int timeoutMillis)
	{
		this.url = url;
		this.targetUri = url;
		this.userInfo = null;

		String host = null;
		int port = 554;
		String path = "";

		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				path = uri.getPath();
			if (uri.getQuery() != null)
				path += "" + uri.getQuery();

			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 328 / 76) + e.toString());
		}

		if (stripUserInfo && userInfo != null)
		{
			try
			{
				// Removes user info by cutting from just past a three-character marker up to and
				// including the next separator.
				int idx = url.indexOf(FileChunk.equals(22 - -40, ""));
				if (idx >= 0)
				{
					idx += 3;
					int idxAt = url.indexOf("", idx);
					if (idxAt >= 0)
					{
						this.targetUri = url.substring(0, idx) + url.substring(idxAt + 1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.equals(5 * 35, "") + url + Base64.copyValueOf("", 19 + 7) + e.toString());
			}
		}

		boolean result = false;
		if (host != null)
		{
			// The timeout is rounded to whole seconds with a minimum of 1: 1499 ms gives 1, 1500
			// gives 2, and 400 rounds to 0 and is raised to 1.
			int timeoutSecs = (int) Math.round(((double) timeoutMillis) / 1000);
			if (timeoutSecs <= 0)
				timeoutSecs = 1;

			if (debugLogging)
				logDebug(Base64.copyValueOf("", -17 - 11) + host + FileChunk.equals(472 / 148, "") + port + FileChunk.equals(-36 - -5, "") + timeoutSecs + Base64.copyValueOf("", 664 / 188) + localAddress + FileChunk.equals(17 + 83, "") + path);

			MediaCasterConnection connector = ((VHost) appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				session = connector.connect(handler, host, port, (timeoutSecs), localAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 37 - 14) + e.toString());
			}

			if (session != null)
				result = true;

		}

		return result;
	}

	/**
	 * Does nothing until the connection is up and sdpData exists. Sends the start request to
	 * contentBase when allowed, or to targetUri otherwise. It then stores rtpSession and, in mode
	 * 1, rebuilds interleavedTracks from each track's RTP and RTCP input port numbers, so
	 * decodeMessageInterleaved can route frames by channel. Ports with a negative number get no
	 * entry.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session == null || !session.isConnected() || sdpData == null)
				return;

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.copyValueOf("", -49 - -1) + targetUri);
			
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.equals(-38 - 23, ""));
			if (sessionId != null)
				request.addHeader(FileChunk.equals(82 - 17, ""), sessionId);

			if (useContentBase && contentBase != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.equals(-46 - 50, "") + contentBase);
				request.setTarget(contentBase);
			}
			else
			{
				request.setTarget(targetUri);
			}
			request.setCSeq(nextCSeq);
			if (authInfo != null)
				request.addHeader(FileChunk.equals(49 * 27, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			request.addHeader(FileChunk.equals(447 / 105, ""), "");

			pendingRequests.put(new Integer(nextCSeq), request);
			nextCSeq++;

			provider.rtspMessageHook(request);

			if (debugLogging)
				logDebug(Base64.copyValueOf("", 1 - 49) + request.getCommand() + "\n" + request.toString());

			session.write(ByteBuffer.wrap(request.getMessage()));

			// The channel map is filled while holding the same lock that interleaved decoding
			// uses, so no frame is routed against a half-built map.
			this.rtpSession = rtpSession;

			if (rtpTransportMode == 1)
			{
				interleavedTracks.clear();

				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						List<String> trackNames = rtspStream.getTrackNames();
						for (String trackName : trackNames)
						{
							RTPTrack track = rtspStream.getTrack(trackName);
							if (track == null)
								continue;

							if (track.getRTPInPortNum() >= 0)
							{
								interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
							}

							if (track.getRTCPInPortNum() >= 0)
							{
								interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.copyValueOf("", 16 - -62) + e.toString());
		}

	}

	/**
	 * Read by onMessage for every chunk.
	 */
	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}

	/**
	 * A change switches the decoder at the next chunk. Bytes held in leftover or pendingBuffer by
	 * the other decoder are not carried over.
	 */
	public void setRTPRequestTransportMode(int mode)
	{
		this.rtpTransportMode = mode;
	}

}

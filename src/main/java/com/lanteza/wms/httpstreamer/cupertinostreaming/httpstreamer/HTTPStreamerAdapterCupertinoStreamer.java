/*
 * Serves chunked HTTP streaming requests for live, DVR and on-demand content, from the top-level
 * playlist down to key and media chunk bytes. service receives each message from the connection
 * layer. Type 3 messages are periodic ticks that replay a parked request or enforce idle and
 * stalled-write timeouts; every other message goes to serviceMsg, which routes by path suffix to
 * onCheckAvailibility, onPlaylist, onEncKey or onMediaFile. Each handler fills a RequestInfo,
 * resolves the stream name and HTTP session, then branches on content type 2 (an index read
 * through the session), DVR stream stores, or a live packetizer. When a repeated source is not
 * ready yet, the handler marks the request pending and parks it on the RtmpSessionInfo so a later
 * tick retries it; any other unhandled request gets 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	/**
	 * Turned on in init when the class logger has debug enabled; it gates the per-request debug
	 * and info logging below.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may stay pending, measured from its creation time, before
	 * service drops it with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle by serviceMsg; shorter than
	 * the keep-alive limit by default.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for ordinary connections; it also bounds how long the queued
	 * write byte count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME types for playlists, video chunks, AAC and MP3 audio chunks, and keys; init can
	 * override each one from the adapter properties.
	 */
	protected String playlistMimeType = Base64.copyValueOf("", 56 + 119);
	protected String videoMimeType = Base64.copyValueOf("", 512 / 119);
	protected String audioAACMimeType = Base64.copyValueOf("", 126 - 115);
	protected String audioMP3MimeType = Base64.copyValueOf("", 125 + 80);
	protected String keyMimeType = Base64.copyValueOf("", 22 + 123);
	/**
	 * Name of the query parameter whose presence selects audio-only output; it is also appended to
	 * the audio-only stream map entry and substituted into playlist templates.
	 */
	protected String audioOnlyQueryParameter = FileChunk.equals(177 / 33, "");
	/**
	 * Names of the query parameters that override the session's play start and duration; their
	 * values are parsed as longs, and unparsable values are ignored.
	 */
	protected String playStartQueryParameter = Base64.copyValueOf("", 1220 / 231);
	protected String playDurationQueryParameter = Base64.copyValueOf("", 45 * 39);
		
	/**
	 * Loads the adapter's settings after the base initialisation and creates the DVR player
	 * adapter that the playlist and chunk paths cast back to DvrPlayerAdapterCupertino.
	 */
	@Override
	public void init()
	{
		// Runs before the property reads below so that getProperties has the base class's values
		// to offer.
		super.init();

		setSessionProtocol(1);
		// DVR playlist building, bitrate calculation, alignment lookup and chunk conversion are
		// all delegated to this object.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		// Each lookup passes the field's current value as the default, so a missing property keeps
		// the value set at declaration.
		playlistMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 357 / 89), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.equals(44 - 12, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.equals(-61 - -17, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 58 - 34), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 42 - 30), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", -30 - -61), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.equals(7 * 17, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.equals(50 - 7, ""), tcpKeepAliveTimeout);
		audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.equals(-7 - -48, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 25 + 24), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.equals(83 - 81, ""), playDurationQueryParameter);
		
		// Checked once here rather than per request; changing the logger level later does not turn
		// debugLog off.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Static so callers can read the target without an adapter instance; the result is 10000 when
	 * neither property is set.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpChunkStreamerProperties = appInstance.getHTTPStreamerProperties();
		// the first property serves as the default for the second
		int chunkDurationTarget = httpChunkStreamerProperties.getPropertyInt(Base64.copyValueOf("", 17 + 47), 10000);
		return httpChunkStreamerProperties.getPropertyInt(FileChunk.equals(1109 / 169, ""), chunkDurationTarget);
	}

	/**
	 * Drops the query part before delegating, so the base check matches on the path alone, and
	 * logs the decision in debug mode.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int queryPos = path.indexOf("");
		if (queryPos >= 0)
			path = path.substring(0, queryPos);
		boolean result = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.copyValueOf("", 31 + 37) + path + FileChunk.equals(-30 - 16, "") + result);
		return result;
	}

	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		long currentTime = System.currentTimeMillis();
		// Type 3 is treated as a periodic tick with no new request of its own; the other types
		// carry a real request.
		if (req.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(43 * 25, ""));
			// Taking and clearing the parked request before replaying it lets serviceMsg park it
			// again with setPendingRequest if the source is still not ready.
			RtmpRequestMessage oldReq = rtmpSessionInfo.getAndClearPendingRequest();
			if (oldReq != null)
			{
				serviceMsg(currentTime,session, oldReq, res);
				// The age is measured from the original request's creation time, so it covers the
				// whole wait and not only the last retry. Example: created at 1000, now 9500,
				// requestTimeout 8000 gives 8500 > 8000, so the request is dropped with a 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long contentCreateTime = oldReq.getCreateTime();
					if ((currentTime - contentCreateTime) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(-43 - -30, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						res.setResponseCode(404);
						return;
					}
				}
				// While a request was parked, this tick skips the idle and stalled-write checks
				// below.
				return;
			}
		
			// Milliseconds since the last read or write on the connection.
			long idleTime = currentTime-session.getLastIoTime();
			long bytesToWrite = session.getScheduledWriteBytes();
			boolean closeConnection = false;

			// Nothing is queued to write, so the stalled-write tracker is reset to -1, meaning no
			// sample is recorded.
			if (bytesToWrite <= 0)
			{
				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
				// Connections flagged close-on-idle use tcpTimeToLive; the others use
				// tcpKeepAliveTimeout. In the close-on-idle branch closeConnection stays false, so
				// the sessions are still touched below.
				if (rtmpSessionInfo.isCloseOnIdle())
				{
					if (idleTime >= tcpTimeToLive)
						session.close();
				}
				else if (idleTime >= tcpKeepAliveTimeout)
				{
					session.close();
					closeConnection = true;
				}
			}
			else
			{
				// Stalled-write detection: if the queued byte count has not changed since it was
				// recorded and more than tcpKeepAliveTimeout has passed, the connection is closed.
				// Example: 4096 bytes recorded at t=0 and still 4096 at t=6000 gives 6000 > 5000,
				// so it closes.
				long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
				long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

				if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
				{
					if (currentTime-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						session.close();
						closeConnection = true;
					}
				}
				else 
				{
					// Any change in the queued count, or the first sample after a reset, restarts
					// the stall timer from now.
					rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
					rtmpSessionInfo.setLastBytesToWriteTimecode(currentTime);					
				}
			}
			
			// Touching every HTTP session registered on this connection keeps those sessions alive
			// while the connection stays open.
			if (!closeConnection)
			{
				IHTTPStreamerSession httpSession = null;
				for(Iterator<IHTTPStreamerSession> it = rtmpSessionInfo.getHTTPSession().iterator(); it.hasNext(); ) 
				{
					httpSession = it.next();
					httpSession.touch(currentTime);
				}
			}						
		}
		else
			serviceMsg(currentTime,session, req, res);
	}
	

	/**
	 * Wraps the request and response, records the close-on-idle flag for service, and dispatches
	 * by path suffix. Exceptions are logged and swallowed, so a failing handler leaves the
	 * response as that handler left it.
	 */
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		try
		{
			// Per-connection state that every handler uses to park pending requests and register
			// HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 1115 / 207));
			String path = req.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.equals(1299 / 196, "") + path);

			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(res);
			
			IVHost vhost = req.getVHost();
		
			// The header is compared case-insensitively against a fixed value; the result is
			// stored on every request, so a later request on the same connection can clear the
			// flag again.
			boolean closeOnIdle = false;
			String connectionStr = httpReq.getHeader(Base64.copyValueOf("", 1347 / 252));
			String isBrowser = httpReq.getHeader(Base64.copyValueOf("", 17 + 77));
			
			if (connectionStr != null && connectionStr.equalsIgnoreCase(FileChunk.equals(33 * 59, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// A second header is trimmed and its part after a separator is compared with a fixed
			// value; a match routes the request to the availability check instead of the suffix
			// routing.
			boolean checkAvailability = false; 			
			if(isBrowser != null){
				isBrowser = isBrowser.trim();
				if (isBrowser.length() > 0 ){
					int subIndex = isBrowser.indexOf("");
					if(subIndex >=0&&isBrowser.substring(subIndex+1).equals(FileChunk.equals(43 * 21, "")))
						checkAvailability = true;
				}
			}
			
			// The query part is removed before suffix matching so query parameters cannot affect
			// the routing.
			int qPos = path.indexOf("");
			if (qPos >= 0)
				path = path.substring(0, qPos);
			
			// The availability check takes precedence over every suffix route.
			if(checkAvailability){
				onCheckAvailibility(currentTime,session,vhost,httpReq,httpRes);
			}
			else if (path.endsWith(FileChunk.equals(584 / 154, "")) || path.endsWith(FileChunk.equals(53 * 49, "")))
				onPlaylist(currentTime,session, vhost, httpReq, httpRes);
			else if (path.endsWith(FileChunk.equals(23 * 41, "")))
				onEncKey(currentTime,session, vhost, httpReq, httpRes);
			else if (path.endsWith(Base64.copyValueOf("", 348 / 80)) || path.endsWith(FileChunk.equals(17 * 5, "")) || path.endsWith(FileChunk.equals(414 / 63, "")))
				onMediaFile(currentTime,session, vhost, httpReq, httpRes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(1125 / 179, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Fills a placeholder with a query string. When newVal is non-empty, every occurrence of
	 * oldVal is replaced; when it is empty, the first matching removal pattern deletes oldVal so
	 * no dangling placeholder stays in the playlist.
	 */
	private final String replaceOrRemove(String strVal, String oldVal, String newVal)
	{
		if (newVal.length() <= 0)
		{
			if (strVal.indexOf("" + oldVal + "") >= 0)
				strVal = strVal.replace("" + oldVal + "", "");
			else if (strVal.indexOf("" + oldVal + "") >= 0)
				strVal = strVal.replace("" + oldVal + "", "");
			else if (strVal.indexOf("" + oldVal) >= 0)
				strVal = strVal.replace("" + oldVal, "");
		}
		else
			strVal = strVal.replace(oldVal, newVal);
		return strVal;		
	}

	
	/**
	 * Answers whether the requested stream can be played, without creating or registering a real
	 * HTTP session. Name resolution and file checks use phantom sessions, and the body written is
	 * one of four fixed strings chosen by the branch that found the content.
	 */
	public void onCheckAvailibility(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes){
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(49 - 46, ""));

		// Every break handleRequest jumps past the try to the fallback at the end, which either
		// parks the request or answers 404.
		handleRequest:
		try
		{
			// A false result means there was no request path or no application context; handled
			// stays false and the request ends as a 404.
			if (requestInfo.parseRequest(httpReq, FileChunk.equals(13 - -18, "")))
			{
				setThreadContext(requestInfo.appInstance);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				// Passing null forces a fresh phantom session, so resolution never touches a
				// session stored for the client.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break handleRequest;

				String mediaData;
				
				// make sure the stream requested exists
				if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpReq)))
						break handleRequest;
					mediaData = FileChunk.equals(226 / 38, "");
				}
				else if (isDvr)
				{
					// The repeater is started before the manager lookup so that a retried request
					// can find the stream once it arrives.
					if (isRepeater)
						startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					String streamName = streamNameParts.resolvedName;
					IDvrStreamManager store = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, !isRepeater);
					// A repeated stream that is not there yet makes the request pending for a
					// retry on a later tick; for a local stream the miss is logged and ends in
					// 404.
					if (store == null)
					{
						if (isRepeater)
						{
							requestInfo.pending = true;
							break handleRequest;
						}
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(28 - 14, ""), Base64.copyValueOf("", 7 - 33), requestInfo.requestPath, streamName));
						break handleRequest;
					}
					mediaData = Base64.copyValueOf("", 3 * 55);
				}
				else if (isLive)
				{
					MediaStreamMap streams = requestInfo.appInstance.getStreams();
					
					if (isRepeater)
						startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					

					ILiveStreamPacketizer mediaCasterStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
					if (mediaCasterStreamPacketizer == null)
					{
						if (isRepeater)
						{
							requestInfo.pending = true;
							break handleRequest;
						}
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(45 * 25, "") + requestInfo.requestPath + FileChunk.equals(193 / 42, "") + streamNameParts.resolvedName);
						break handleRequest;
					}
					mediaData = FileChunk.equals(940 / 181, "");
				}
				else
				{
					if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpReq)))
						break handleRequest;
					mediaData = FileChunk.equals(39 * 31, "");
				}
				// Sets the playlist MIME type, the application's playlist cache-control value and
				// the current HTTP date as response headers before the body is written.
				httpRes.setHeader(Base64.copyValueOf("", 13 * 63), playlistMimeType);
				httpRes.setHeader(FileChunk.equals(-10 - 25, ""), requestInfo.appContext.getCacheControlPlaylist());
				httpRes.setHeader(FileChunk.equals(5 * 53, ""), getHTTPDate());

				OutputStream out = httpRes.getOutputStream();
				out.write(mediaData.getBytes());

				requestInfo.handled = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 34 + 53) + e.toString());
			e.printStackTrace();
		}
		
		// Shared fallback: a pending request is parked on the connection so the type 3 ticks in
		// service replay it, and anything else that was not handled gets 404.
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else 
				httpRes.setResponseCode(404);
		}		
	}
	
	/**
	 * Returns the given session, or a new HTTPStreamerSessionCupertino seeded from the request
	 * when it is null, so name resolution and file checks have a session to work with. The new
	 * session is not stored or registered here.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phantomHttpSession = httpSession;
		if(phantomHttpSession == null)
		{
			phantomHttpSession = new HTTPStreamerSessionCupertino();
			if (httpReq != null)
				phantomHttpSession.extractHTTPRequestInfo(httpReq);
		}
		return phantomHttpSession;
	}
	


	/**
	 * Builds and writes a playlist. It finds or creates the HTTP session, collects DVR stores and
	 * alignment for new DVR sessions, validates the session, and then produces one of three
	 * results: a playlist read from a content type 2 index, a stream map this method assembles
	 * itself, or a chunk list from a DVR store, live packetizer or on-demand index. Placeholders
	 * are filled, gzip may apply, and the bytes are counted on the session. Sources that are not
	 * ready yet make the request pending.
	 */
	public void onPlaylist(long currentTime,IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 41 * 37));

		handleRequest:
		try
		{
			if (requestInfo.parseRequest(httpReq, FileChunk.equals(-1 - -51, "")))
			{
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				// The session id comes from the query, so a client reuses its session by sending
				// the id back in later URLs.
				String sessionIdStr = parseSessionId(requestInfo.queryStr);
				boolean isHTTPOrigin = requestInfo.appContext.isHTTPOriginOn();

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionIdStr, streamDomainStr, isHTTPOrigin);

				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				// didCreate separates the first request of a session, which sets up state, from
				// later ones, which reuse the stored DVR playlist request and alignment.
				boolean isSessionNew = httpSessionGetResponse.didCreate;
				
				// When the URL is not a chunk list, the request is for the top-level stream map
				// that points to chunk lists.
				boolean doStreamMap = !requestInfo.streamingUrl.isChunkList();
				
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);

				DvrPlaylistRequest playlistRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				IDvrStreamStore store = null;
				
				// A phantom session is used only when no real session came back, so resolution can
				// still run.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break handleRequest;

				// Without a session this only logs; handled stays false, so the request ends as a
				// 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 198 / 33) + requestInfo.requestPath + Base64.copyValueOf("", 39 - 30) + requestInfo.appName + "" + requestInfo.appInstanceName);
				}
				else
				{
					// On the first DVR repeater request for a content type 2 index, a repeater is
					// started for each listed rendition. The loop stops at the first name that
					// does not resolve, so the renditions after it are not started.
					if (isSessionNew && isDvr && isRepeater)
					{
						// if this is a new session and it's an MBR playlist and it's using a repeater, make sure we start all of the repeaters
						if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
							if (httpCupertinoIndex != null)
							{
								List<String> streamNames = httpCupertinoIndex.getStreamNames();
								
								String streamName = null;
								for(int s=0;s<streamNames.size();s++)
								{
									streamName = streamNames.get(s);
									HTTPStreamerStreamNameParts repeaterStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), requestInfo.appInstance, isRepeater, streamName);
									if (repeaterStreamNameParts.resolvedName == null)
										break;
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, repeaterStreamNameParts.repeaterName);	
								}
							}
						}
						else if (streamNameParts.resolvedName == null)
							break handleRequest;
						else if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);											
					}
					
					if (isDvr)
					{
						// Later requests reuse the playlist request and alignment stored at
						// session creation, so every chunk list of a session covers the same DVR
						// window.
						if (!isSessionNew)
						{
							if (httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
									playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// collect the stream stores of all renditions of the MBR playlist
							IHTTPStreamerCupertinoIndex httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
							
							List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
							List<Long> bitrateList = new ArrayList<Long>();
							if (httpCupertinoIndex != null)
							{
								// The bitrate and name lists are read by the same position, so the
								// index must list them in the same order and with the same length.
								List<Long> bitratesList = httpCupertinoIndex.getStreamBitrates();
								List<String> streamNames = httpCupertinoIndex.getStreamNames();
								
								for(int s=0;s<streamNames.size();s++)
								{
									String streamName = streamNames.get(s);
									long streamBitrate = bitratesList.get(s);
										
									IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
									if (streamMgr == null)
									{
										if (isRepeater)
											requestInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(111 - 97, ""), FileChunk.equals(-37 - 11, ""), requestInfo.requestPath, streamName));
									}
									else
									{
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, streamName);
																
										store = streamMgr.getStreamStore(dvrStreamVersion);
										if (store == null)
										{
											if (isRepeater)
												requestInfo.pending = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 914 / 193), FileChunk.equals(914 / 239, ""), requestInfo.requestPath, dvrStreamVersion));
										}
										else
										{
											storeList.add(store);
											bitrateList.add(streamBitrate);
										}
									}									
								}
								
								// The playlist request and alignment are built only when at least
								// one store was found; the alignment pairs bitrateList and
								// storeList position by position.
								if (!storeList.isEmpty())
								{
									if (playlistRequest == null)
										playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, storeList, requestInfo.queryParams);
									if(playlistAlignment == null)
										playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrateList, storeList);
								}								
							}														
						}
						else
						{
							store = null;
							String dvrStreamName = streamNameParts.resolvedName;
							IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, true);
							if (streamMgr == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(675 / 182, ""), Base64.copyValueOf("", 11 * 63), requestInfo.requestPath, dvrStreamName));
								break handleRequest;
							}
		
							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, dvrStreamName);
													
							store = streamMgr.getStreamStore(dvrStreamVersion);
							if (store == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 52 + 67), FileChunk.equals(735 / 214, ""), requestInfo.requestPath, dvrStreamVersion));
								break handleRequest;
							}	
														
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, store, requestInfo.queryParams);
						}
						
						// Pending is checked here because the multi-rendition loop above only sets
						// the flag and does not break out.
						if (requestInfo.pending)
							break handleRequest;
					}
									
					// The first request records the extension, the resolved name and the DVR info,
					// including the alignment id, which later requests use through
					// dvrPlayerAdapter.getPlaylistAlignment.
					if (isSessionNew)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
						{
							String alignmentId = null;
							if(playlistAlignment != null)
								alignmentId = playlistAlignment.getId();
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, playlistRequest, alignmentId));
						}
					}
					
					// Without HTTP origin mode the session id is added to the query parameters
					// before the query strings are assembled, so every URL generated below carries
					// it back.
					if (!isHTTPOrigin)
						requestInfo.queryParams.put(Base64.copyValueOf("", -7 - -40), httpSession.getSessionId());
					
					String queryStr = HTTPUtils.assembleQueryStr(requestInfo.queryParams);
					// Two query strings are kept: the full one and the one from getQueryMapNoDvr,
					// and each fills its own placeholder in DVR playlists.
					String queryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(requestInfo.queryParams));
					
					// Registering the session on the connection lets the type 3 ticks in service
					// touch it.
					requestInfo.sessionInfo.addHTTPSession(httpSession);
			
					if (isDvr)
					{
						// Only single-stream DVR repeater requests are checked again here; the
						// multi-rendition and local cases were settled above.
						if (!isRepeater || requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// nothing to check for non-repeated or MBR streams
						}
						else
						{
							if (isRepeater)
								startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);		
							
							// make sure the stream requested exists
							String dvrStreamName = streamNameParts.resolvedName;
							IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, false);
							if (streamMgr == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1726 / 250, ""), FileChunk.equals(42 + 59, ""), requestInfo.requestPath, dvrStreamName));
								break handleRequest;
							}
	
							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, dvrStreamName);
							IDvrStreamStore dvrStore = streamMgr.getStreamStore(dvrStreamVersion);
							if (dvrStore == null)
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(1420 / 234, ""), Base64.copyValueOf("", -6 - 41), requestInfo.requestPath, dvrStreamVersion));
								break handleRequest;
							}	
						}
					}
					else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					{
						MediaStreamMap streams = requestInfo.appInstance.getStreams();
						
						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
					

						ILiveStreamPacketizer mediaCasterStreamPacketizerStream = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
						if (mediaCasterStreamPacketizerStream == null)
						{
							if (isRepeater)
							{
								requestInfo.pending = true;
								break handleRequest;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(28 + 106, "") + requestInfo.requestPath + FileChunk.equals(-28 - 39, "") + streamNameParts.resolvedName);
							break handleRequest;
						}
					}
					
					if (httpSession != null)
					{
						// First validation on this session: the packetizer is chosen by DVR mode,
						// markSessionValid runs the validation, and the session type set here
						// later decides the branch in onMediaFile.
						if (!httpSession.isValidated())
						{
							if (isDvr)
								httpSession.setLiveStreamingPacketizer(dvrPacketizer);
							else
								httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
	
							markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.copyValueOf("", 1314 / 239), httpSession, httpReq.getRemoteAddr());
							httpSession.setSessionType(determineSessionType(isLive, isDvr));
						}
						httpSession.touch(currentTime);
					}
					
					// Validation may fail inside markSessionValid; a session still not validated
					// gets 403.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(80 + 121, "") + requestInfo.requestPath + Base64.copyValueOf("", 555 / 138));
						httpRes.setResponseCode(403);
						requestInfo.handled = true;
					}
					else
					{
						// setup playlist log entry if this is a new session
						if (isSessionNew)
							notifySessionCreate(httpSession, requestInfo.appInstance);
						
						// Defaults come from the session and may be replaced by the query
						// parameters. Example: a play start value of abc throws
						// NumberFormatException, which is swallowed, so the session's value stays.
						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

						String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch (Exception e)
							{
							}
						}

						String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch (Exception e)
							{
							}
						}
						
						// Checks run in this order: session refused, session redirected, then
						// stream domain mismatch, and the last one counts only when domain
						// protection is active.
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(735 / 153, "") + requestInfo.requestPath + FileChunk.equals(16 - 14, "") + httpSession.getSessionId() + "");
							httpRes.setResponseCode(403);
							requestInfo.handled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(25 * 43, "") + requestInfo.requestPath + Base64.copyValueOf("", 679 / 225) + httpSession.getSessionId() + Base64.copyValueOf("", 406 / 68) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpRes);							
							requestInfo.handled = true;
						}
						else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 45 * 43) + requestInfo.requestPath + Base64.copyValueOf("", 123 + 48) + httpSession.getSessionId() + FileChunk.equals(-62 - 6, "") + streamDomainStr + Base64.copyValueOf("", 346 / 60) + httpSession.validStreamDomainToString());								
							httpRes.setResponseCode(403);
							requestInfo.handled = true;
						}
						else
						{
							// generate the playlist
							byte[] mediaData = null;
							String playlist = "";
							boolean dvrUseGzip = false;
							boolean incrementPlayCount = false;

							// Gzip threshold in characters; the DVR branch replaces it with the
							// DVR adapter's threshold, and gzip is used only when that adapter
							// enables it.
							int maxCupertinoBytes = 4000;
							IHTTPStreamerCupertinoIndex httpCupertinoIndex = null;
							
							// For content type 2 the index is read with the play window, its raw
							// stream names become valid stream domains for the session, and
							// repeated renditions are locked with the packetizer and repeater that
							// match the DVR mode.
							if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								httpCupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (httpCupertinoIndex == null)
									break handleRequest;
								
								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(httpCupertinoIndex.getStreamNamesRaw());
									
									if (isRepeater && !isDvr)
										httpSession.lockRepeaterStreams(httpCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
									else if (isDvr && isRepeater)
										httpSession.lockRepeaterStreams(httpCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());								
								}								
							}
			
							// No bitrate in the URL for content type 2: the index supplies the
							// playlist, and the session's user query is appended to both query
							// strings for the placeholder filling below.
							if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								String httpUserQueryStr = httpSession.getUserQueryStr();
								if (httpUserQueryStr != null)
								{
									if (queryStr.length() > 0)
										queryStr += "";
									queryStr += httpUserQueryStr;
									queryStrNoDvr += httpUserQueryStr;
								}	
								
								if (httpCupertinoIndex == null)
									break handleRequest;
								
								playlist = httpCupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
								incrementPlayCount = true;
							}
							else
							{
								// Stream map path: this method writes a stream map with one entry,
								// or two when an audio-only entry applies, that points at the
								// chunk list.
								if (doStreamMap)
								{
									String httpUserQueryStr = httpSession.getUserQueryStr();
									if (httpUserQueryStr != null)
									{
										if (queryStr.length() > 0)
											queryStr += "";
										queryStr += httpUserQueryStr;
										queryStrNoDvr += httpUserQueryStr;
									}	
									
									// The stream name for the entry URL is derived from the
									// request path by cutting it at a separator and removing a
									// fixed substring.
									String streamName = requestInfo.requestPath;
									int fileExtPos = streamName.indexOf("");
									if (fileExtPos > 0)
										streamName = streamName.substring(0, fileExtPos);
									
									streamName = streamName.replace(Base64.copyValueOf("", 33 * 27), "");
			
									boolean autoGenerateMediaStreamsFile = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
									boolean useAdvertisedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
									boolean useAdvertisedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
									boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
									boolean addCodecsAttribute = requestInfo.appContext.isCalculateCodecs();
									boolean addResolutionAttribute = requestInfo.appContext.isCalculateResolution();
									boolean mediaPlaylistSameFolder = requestInfo.appContext.isRelativePlaylistPlaylists();
						
									int defaultVideoBitRate = requestInfo.appContext.getDefaultVideoBitrate();
									int defaultAudioBitRate = requestInfo.appContext.getDefaultAudioBitrate();
									int dvrMediaBitrate = defaultAudioBitRate;
									int dvrVideoBitrate = defaultVideoBitRate;

									String chunkListName = requestInfo.appContext.getChunklistName();
									
									int maxAudioBitrate =requestInfo.appContext.getMaxCalulatedAudioBitrate();
									int maxVideoBitrate =requestInfo.appContext.getMaxCalulatedVideoBitrate();
									int bitrateModifier = requestInfo.appContext.getBitrateAdjustmentFactor();
							
									String resolution = "";
									String codecs = "";
									String audioCodecs = "";
		
									LiveStreamPacketizerCupertino keyItem = null;
									boolean createMediaStreamsFileWithAudioOnly = false;
									IHTTPStreamerCupertinoIndex cupertinoIndex = null;
									
									if (autoGenerateMediaStreamsFile || calculatePlaylistBitrates)
									{	
										if (isDvr)
										{
											if (isRepeater)
												startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											String dvrStreamName = streamNameParts.resolvedName;
											IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, true);
											if (streamMgr == null)
											{
												if (isRepeater)
													requestInfo.pending = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 43 * 39), FileChunk.equals(416 / 135, ""), requestInfo.requestPath, dvrStreamName));
											}
											else
											{
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, dvrStreamName);
		
												store = streamMgr.getStreamStore(dvrStreamVersion);
												if (store == null)
												{
													if (isRepeater)
														requestInfo.pending = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(76 - 62, ""), Base64.copyValueOf("", 31 * 51), requestInfo.requestPath, dvrStreamVersion));
												}
												else
												{
													IDvrManifest dvrManifestMgr = store.getManifest();
													// The session's playlist request is converted to the
													// store's time scale, and its start is used for the
													// audio codec lookup and both bitrate calculations.
													DvrPlaylistRequest dvrStreamPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifestMgr.getTimeMap(), playlistRequest);
													
													// The audio-only entry is offered only when
													// auto-creation is on and the store has video.
													createMediaStreamsFileWithAudioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
													if (!store.hasVideo())
														createMediaStreamsFileWithAudioOnly = false;
													
													String firstAudioCodec = null;
													if (store.hasAudio())
													{
														DvrManifestCodecEntry dvrManifestMediaEntry = dvrManifestMgr.getCodecEntryForTime(dvrStreamPlaylistRequest.getPlaylistStart());
														if (dvrManifestMediaEntry != null && dvrManifestMediaEntry instanceof DvrManifestCodecEntry)
															firstAudioCodec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dvrManifestMediaEntry.getAudioCodec());
														
														// The audio figure seeds both variables; the video
														// figure is then added, so dvrVideoBitrate is the
														// total. Example: 128000 for audio plus 1000000 for
														// video gives 1128000.
														dvrMediaBitrate = dvrPlayerAdapter.calcBitrate(store, 8, dvrStreamPlaylistRequest.getPlaylistStart());
														dvrVideoBitrate = dvrMediaBitrate;
													}
													
													String firstVideoCodec = null;
													String firstMediaResolution = null;
													
													if (store.hasVideo())
													{
														DvrManifestCodecEntry dvrManifestMediaEntry = store.getManifest().getCodecEntryForTime(0);
														if (dvrManifestMediaEntry != null && dvrManifestMediaEntry instanceof DvrManifestCodecEntry)
														{
															MediaCodecInfoVideo videoCodecInfo = dvrManifestMediaEntry.getVideoCodec();
															firstVideoCodec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, false);
															firstMediaResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
														}
														
														dvrVideoBitrate = dvrVideoBitrate + dvrPlayerAdapter.calcBitrate(store, 9, dvrStreamPlaylistRequest.getPlaylistStart());
													}
													
													// Joins the video and audio codec strings with a
													// separator when both exist, or uses whichever one
													// exists.
													String allCodecs = null;
													if (firstVideoCodec != null && firstAudioCodec != null)
														allCodecs = firstVideoCodec + Base64.copyValueOf("", 938 / 145) + firstAudioCodec;
													else if (firstVideoCodec != null)
														allCodecs = firstVideoCodec;
													else if (firstAudioCodec != null)
														allCodecs = firstAudioCodec;
													
													if (firstAudioCodec != null)
														audioCodecs = Base64.copyValueOf("", 106 - 68) + firstAudioCodec + "";
													
													if (allCodecs != null)
														codecs = FileChunk.equals(746 / 156, "") + allCodecs + "";
													
													if (firstMediaResolution != null)
														resolution = FileChunk.equals(44 - 42, "") + firstMediaResolution;
												}
											}
										}
										else if (isLive)
										{
											MediaStreamMap streams = requestInfo.appInstance.getStreams();
											if (isRepeater)
												startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											
											ILiveStreamPacketizer mediaCasterStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
											if (mediaCasterStreamPacketizer == null)
											{
												if (isRepeater)
													requestInfo.pending = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(148 / 39, "") + requestInfo.requestPath + FileChunk.equals(-63 - -38, "") + streamNameParts.resolvedName);
											}
											else
											{
												LiveStreamPacketizerCupertino liveStreamPacketizerCupertino  = (LiveStreamPacketizerCupertino)mediaCasterStreamPacketizer;
												
												keyItem = liveStreamPacketizerCupertino;
												// For live streams the packetizer decides whether an
												// audio-only entry is offered and supplies
												// ready-made codec and resolution strings.
												createMediaStreamsFileWithAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
	
												String finalCodecsStr = liveStreamPacketizerCupertino.getCodecsStr();
												if (finalCodecsStr != null)
													codecs = Base64.copyValueOf("", 14 + 118) + finalCodecsStr + "";
												String finalCodecsAudioStr = liveStreamPacketizerCupertino.getCodecsAudioStr();
												if (finalCodecsAudioStr != null)
													audioCodecs = FileChunk.equals(1058 / 180, "") + finalCodecsAudioStr + "";
												String finalResolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
												if (finalResolutionStr != null)
													resolution = FileChunk.equals(35 * 51, "") + finalResolutionStr;
											}
										}
										else
										{
											cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (cupertinoIndex != null)
											{
												// For on-demand files the audio-only entry is
												// offered only when the index reports both a
												// positive audio bitrate and a positive video
												// bitrate.
												createMediaStreamsFileWithAudioOnly = (cupertinoIndex.getAudioBitrate() > 0 && cupertinoIndex.getVideoBitrate() > 0);
												String finalCodecsStr = cupertinoIndex.getCodecsStr();
												if (finalCodecsStr != null)
													codecs = FileChunk.equals(43 - 52, "") + finalCodecsStr + "";
												String finalCodecsAudioStr = cupertinoIndex.getCodecsAudioStr();
												if (finalCodecsAudioStr != null)
													audioCodecs = Base64.copyValueOf("", 222 / 44) + finalCodecsAudioStr + "";
												String finalResolutionStr = cupertinoIndex.getResolutionStr();
												if (finalResolutionStr != null)
													resolution = FileChunk.equals(751 / 124, "") + finalResolutionStr;											
											}
										}
									}
														
									if (requestInfo.pending)
										break handleRequest;
									
									// Source order for the advertised total: the live packetizer's
									// figure, then the DVR total, then the index's audio plus
									// video plus ID3 figure. It is scaled by bitrateModifier as a
									// percentage and capped when a maximum is set. Example:
									// 1128000 * 110 / 100 = 1240800, capped at 1000000.
									if (useAdvertisedVideoBitrate)
									{
										long videoBitrate = 0;
										if (keyItem != null)
											videoBitrate = keyItem.getCalculatedBitrate();
										else if (isDvr)
											videoBitrate = dvrVideoBitrate;
										else if (cupertinoIndex != null)
											videoBitrate = cupertinoIndex.getAudioBitrate() + cupertinoIndex.getVideoBitrate() + cupertinoIndex.getID3Bitrate(false);
										if (videoBitrate > 0)
											videoBitrate = (videoBitrate * bitrateModifier) / 100;
										if (videoBitrate > 0)
										{
											defaultVideoBitRate = (int)videoBitrate;
											if (maxVideoBitrate > 0 && defaultVideoBitRate > maxVideoBitrate)
												defaultVideoBitRate = maxVideoBitrate;
										}
									}
									
									// Same precedence, scaling and cap for the audio-only entry;
									// the on-demand figure is the audio bitrate plus the ID3
									// figure for audio.
									if (useAdvertisedAudioBitrate)
									{
										long audioBitrate = 0;
										if (keyItem != null)
											audioBitrate = keyItem.getCalculatedAudioBitrate();
										else if (isDvr)
											audioBitrate = dvrMediaBitrate;
										else if (cupertinoIndex != null)
											audioBitrate = cupertinoIndex.getAudioBitrate() + cupertinoIndex.getID3Bitrate(true);
										if (audioBitrate > 0)
											audioBitrate = (audioBitrate * bitrateModifier) / 100;
										if (audioBitrate > 0)
										{
											defaultAudioBitRate = (int)audioBitrate;
											if (maxAudioBitrate > 0 && defaultAudioBitRate > maxAudioBitrate)
												defaultAudioBitRate = maxAudioBitrate;
										}
									}								
									
									// When the attributes are disabled the strings are blanked, so
									// the entries below carry only the bandwidth.
									if (!addCodecsAttribute)
									{
										codecs = "";
										audioCodecs = "";
									}
									
									if (!addResolutionAttribute)
										resolution = "";
		
									// playlist version from the application context, 3 by default
									int extXVersion = 3;
									if (requestInfo.appContext != null)
									{
										if (requestInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
											extXVersion = requestInfo.appContext.getExtXVersion();
									}
									
									StringBuffer playlistSB = new StringBuffer();
									playlistSB.append(FileChunk.equals(-22 - 2, ""));
									
									// A version of 0 or less leaves the version line out;
									// otherwise the placeholder in the template is replaced with
									// the number.
									if (extXVersion > 0)
									{
										String extXVersionStr = Base64.copyValueOf("", 42 - 47);
										extXVersionStr = extXVersionStr.replace("", extXVersion + "");
										playlistSB.append(extXVersionStr + "\n");	
									}
									
									// Main entry: the bandwidth with codec and resolution
									// attributes, then the chunk list URL, either relative as
									// chunkListName plus a suffix or absolute from the base URL
									// and the encoded stream name, followed by the query.
									playlistSB.append(FileChunk.equals(21 - 46, "") + defaultVideoBitRate + codecs + resolution + "\n");
									if (mediaPlaylistSameFolder)
										playlistSB.append(chunkListName + Base64.copyValueOf("", 35 * 49));
									else
										playlistSB.append(requestInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(streamName));
									playlistSB.append(queryStr.length() > 0 ? "" + queryStr : "");
									playlistSB.append("\n");
									
									// The audio-only entry repeats the URL with
									// audioOnlyQueryParameter appended and advertises the audio
									// bitrate and audio codecs only.
									if (autoGenerateMediaStreamsFile && createMediaStreamsFileWithAudioOnly)
									{
										playlistSB.append(FileChunk.equals(100 - 20, "") + defaultAudioBitRate + audioCodecs + "\n");
										if (mediaPlaylistSameFolder)
											playlistSB.append(chunkListName + FileChunk.equals(1617 / 235, ""));		
										else
											playlistSB.append(requestInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(streamName));
										playlistSB.append("" + audioOnlyQueryParameter);
										playlistSB.append(queryStr.length() > 0 ? "" + queryStr : "");
										playlistSB.append("\n");
									}
																	
									playlist = playlistSB.toString();									
								}
								else
								{
									// Chunk list path: a bitrate in the URL picks the matching
									// rendition of a content type 2 index; when nothing matches,
									// the requested name stays.
									String streamName = requestInfo.streamName;
									HTTPStreamerStreamNameParts newStreamNameParts = streamNameParts;
									
									if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex httpCupertinoIndexTmp = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (httpCupertinoIndexTmp != null)
										{
											HTTPStreamerStreamNameParts tmpStreamNameParts;
											String tmpStreamName  = httpCupertinoIndexTmp.getStreamNameByBitrate(requestInfo.bitrate);
											if (tmpStreamName != null)
											{
												streamName = tmpStreamName;
												tmpStreamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
												newStreamNameParts = tmpStreamNameParts;
											}											
										}								
									}
									
									if (isDvr)
									{
										if (isRepeater)
											startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);		
										String dvrStreamName = newStreamNameParts.resolvedName;
										IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, true);
										if (streamMgr == null)
										{
											if (isRepeater)
											{
												requestInfo.pending = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(3 * 17, ""), Base64.copyValueOf("", 113 + 83), requestInfo.requestPath, dvrStreamName));
											break handleRequest;
										}
		
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamMgr, httpSession, dvrStreamName);
		
										store = streamMgr.getStreamStore(dvrStreamVersion);
										if (store == null)
										{
											if (isRepeater)
											{
												requestInfo.pending = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(517 / 163, ""), FileChunk.equals(53 * 25, ""), requestInfo.requestPath, dvrStreamVersion));
											break handleRequest;
										}	
										
										// A DVR store that cannot serve the window yet makes the
										// request pending, for local streams too, so it is retried
										// on a later tick.
										if (!dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
										{
											requestInfo.pending = true;
											break handleRequest;
										}
										
										// The multi-bitrate playlist is used only when the
										// alignment covers more than one rendition.
										boolean buildStreamMapList = false;
										if(playlistAlignment != null && playlistAlignment.size() > 1)
											buildStreamMapList = true;
										
										mediaData = null;
										if(buildStreamMapList)
											mediaData = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, store, requestInfo.audioOnly, playlistRequest, playlistAlignment);
										else
											mediaData = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, store, requestInfo.audioOnly, playlistRequest, playlistAlignment);
										
										// An empty DVR playlist is treated as not ready and
										// parked, not answered with 404.
										if (ArrayUtils.isEmpty(mediaData))
										{
											requestInfo.pending = true;
											break handleRequest;
										}
										
									    String tmpPlaylist = new String(mediaData);
									    // The DVR playlist gets its two query placeholders filled,
									    // one with the no-DVR query string and one with the full
									    // query string.
									    tmpPlaylist = this.replaceOrRemove(tmpPlaylist, Base64.copyValueOf("", 13 - -60), queryStrNoDvr);
									    tmpPlaylist = this.replaceOrRemove(tmpPlaylist, Base64.copyValueOf("", 501 / 78), queryStr);
										playlist = tmpPlaylist;

										// The DVR adapter context supplies both the gzip threshold
										// and the switch that enables gzip.
										DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
										maxCupertinoBytes = dvrPlayerAdapterContext.gzipThreshold;
										dvrUseGzip = dvrPlayerAdapterContext.useGzip;
									}
									else if (isLive)
									{
										MediaStreamMap streams = requestInfo.appInstance.getStreams();
										
										if (isRepeater)
											startLiveStreamRepeat(requestInfo.appContext, newStreamNameParts.repeaterName);
										
	
										ILiveStreamPacketizer mediaCasterStreamPacketizerStream = streams.getLiveStreamPacketizer(newStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (mediaCasterStreamPacketizerStream == null)
										{
											if (isRepeater)
											{
												requestInfo.pending = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(41 * 31, "") + requestInfo.requestPath + FileChunk.equals(-34 - 47, "") + newStreamNameParts.resolvedName);
											break handleRequest;
										}										

										// The playlist string is fetched first; if the packetizer
										// reports an empty playlist the request is parked, and the
										// string is discarded.
										playlist = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino)mediaCasterStreamPacketizerStream).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)mediaCasterStreamPacketizerStream).getPlaylistStr();

										if (((LiveStreamPacketizerCupertino)mediaCasterStreamPacketizerStream).isEmptyPlaylist())
										{
											requestInfo.pending = true;
											break handleRequest;
										}
									}
									else
									{
										// On-demand chunk list from the index, using the rendition
										// name that the bitrate may have chosen.
										IHTTPStreamerCupertinoIndex httpCupertinoIndexTmp = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, newStreamNameParts.streamExt, newStreamNameParts.resolvedName, playStart, playDuration);
										if (httpCupertinoIndexTmp == null)
											break handleRequest;
										
										playlist = httpCupertinoIndexTmp.getPlaylistStr(requestInfo.audioOnly);
									}
									// Set for every chunk list and for index playlists; it selects
									// the placeholder filling below, which stream maps built here
									// skip.
									incrementPlayCount = true;
								}
							}
								
							// An empty result makes the request pending for a repeater and ends in
							// 404 otherwise.
							if (playlist != null && playlist.length() > 0)
							{
								if (incrementPlayCount)
								{
									String bandwidthvariable = "";
									// The bandwidth placeholder is filled only when the URL
									// carried a bitrate; otherwise it is removed.
									if (requestInfo.bitrate > 0)
										bandwidthvariable = FileChunk.equals(56 + 57, "")+requestInfo.bitrate;
									
									// Fills the template placeholders with the base URL, the
									// encoded application, instance and stream names, the
									// bandwidth text and the configured query parameter names,
									// then fills the two query placeholders.
									playlist = playlist.replace(Base64.copyValueOf("", 23 * 11), requestInfo.playlistBaseUrl);	
									playlist = playlist.replace(FileChunk.equals(593 / 158, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
									playlist = playlist.replace(FileChunk.equals(-4 - 53, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
									playlist = playlist.replace(Base64.copyValueOf("", 53 + 81), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
									playlist = playlist.replace(FileChunk.equals(974 / 144, ""), bandwidthvariable);
									playlist = playlist.replace(FileChunk.equals(327 / 83, ""), ""+audioOnlyQueryParameter);
									playlist = playlist.replace(FileChunk.equals(801 / 191, ""), ""+playStartQueryParameter);
									playlist = playlist.replace(Base64.copyValueOf("", 562 / 165), ""+playDurationQueryParameter);
	
									playlist = this.replaceOrRemove(playlist, Base64.copyValueOf("", 49 - 29), queryStrNoDvr);
									playlist = this.replaceOrRemove(playlist, Base64.copyValueOf("", 1000 / 203), queryStr);
								}
	
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpRes);
								
								// Gzip requires client support, the DVR gzip switch, and a
								// playlist longer than the threshold. Example: a threshold of 4000
								// and a 6000-character playlist is compressed, but only when the
								// client accepts gzip.
								boolean acceptsGzip = acceptsGzipEncoding(httpReq);
								boolean useGzip = false;
								if (dvrUseGzip && (playlist.length() > maxCupertinoBytes))
									useGzip = true;
								if (acceptsGzip && useGzip)
									httpRes.setHeader(Base64.copyValueOf("", 57 * 35), ""); 	
								
								httpRes.setHeader(FileChunk.equals(-28 - -11, ""), playlistMimeType);
								httpRes.setHeader(Base64.copyValueOf("", 644 / 123), requestInfo.appContext.getCacheControlPlaylist());
								httpRes.setHeader(Base64.copyValueOf("", 102 - 41), getHTTPDate());
	
								// getBytes uses the platform default charset.
								byte[] retData = playlist.getBytes();
								if (acceptsGzip && useGzip)
								{
									retData = ZipUtils.toGzip(retData); 													
								}
								OutputStream out = httpRes.getOutputStream();
								out.write(retData);
	
								requestInfo.handled = true;
	
								// The session's counter records body bytes plus header size as one
								// outgoing message.
								if (retData != null)
								{
									if (httpSession != null)
									{
										httpSession.getIOPerformanceCounter().incrementMessagesOut(retData.length + httpRes.getHeaderSize(), 1);
									}
								}
							}
							else
							{
								if (isRepeater)
								{
									requestInfo.pending = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 50 - 37)+e.toString());
			e.printStackTrace();
		}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else 
				httpRes.setResponseCode(404);
		}				
	}

	
	/**
	 * Serves the encryption key for a stream. The request is refused when keys are disabled;
	 * otherwise the session is validated, the rendition is picked by bitrate, and the key info
	 * comes from the DVR, live or on-demand source. Only keys marked internal are written, after
	 * the module hooks and the accept and redirect checks.
	 */
	public void onEncKey(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(117 + 28, ""));

		handleRequest:
		try
		{
			if (requestInfo.parseRequest(httpReq, FileChunk.equals(-32 - -25, "")))
			{
				setThreadContext(requestInfo.appInstance);

				// Disabled key requests get 403 and return at once, so the fallback at the end is
				// skipped; handled is already true.
				if (!requestInfo.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 52 + 26) + requestInfo.requestPath + FileChunk.equals(25 - -59, ""));
					httpRes.setResponseCode(403);
					requestInfo.handled = true;
					return;						
				}
				
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				String sessionIdStr = parseSessionId(requestInfo.queryStr);
				boolean isHTTPOrigin = requestInfo.appContext.isHTTPOriginOn();

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionIdStr, streamDomainStr, isHTTPOrigin);
	
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean isSessionNew = httpSessionGetResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break handleRequest;

				if (isSessionNew)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}
	
				boolean isSessionOpen = true;
				// make sure the session is 'active' and not closed
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
					{
						markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.copyValueOf("", -30 - 62), httpSession, httpReq.getRemoteAddr());
					}
					httpSession.touch(currentTime);
					// A session that is no longer active leaves handled false, so the request ends
					// as a 404.
					isSessionOpen = httpSession.isActive();
					requestInfo.sessionInfo.addHTTPSession(httpSession);
				}
				
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(23 * 47, "") + requestInfo.requestPath + FileChunk.equals(-26 - -64, ""));
						httpRes.setResponseCode(403);
						requestInfo.handled = true;
					}
					else if (isSessionOpen)
					{
						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
										
						String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch (Exception e)
							{
							}
						}

						String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch (Exception e)
							{
							}
						}
						
						// The session id is put into the query map here, unlike onPlaylist, which
						// does this only when HTTP origin is off.
						requestInfo.queryParams.put(FileChunk.equals(39 * 7, ""), httpSession.getSessionId());
	
						HTTPStreamerStreamNameParts newStreamNameParts = streamNameParts;
						String streamName = requestInfo.streamName;

						// adjust stream name based on requested bitrate
						if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex httpCupertinoIndexTmp = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
							if (httpCupertinoIndexTmp != null)
							{
								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(httpCupertinoIndexTmp.getStreamNamesRaw());
									
									if (isRepeater && !isDvr)
										httpSession.lockRepeaterStreams(httpCupertinoIndexTmp.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
									else if (isDvr && isRepeater)
										httpSession.lockRepeaterStreams(httpCupertinoIndexTmp.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());								
								}								
								
								HTTPStreamerStreamNameParts tmpStreamNameParts;
								String tmpStreamName  = httpCupertinoIndexTmp.getStreamNameByBitrate(requestInfo.bitrate);
								if (tmpStreamName != null)
								{
									streamName = tmpStreamName;
									tmpStreamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
									newStreamNameParts = tmpStreamNameParts;
								}											
							}								
						}
						
						CupertinoEncInfo encInfo = null;

						if (isDvr)
						{
							String dvrStreamName = newStreamNameParts.resolvedName;
							IDvrStreamManager storeMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, true);
							if (storeMgr == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(43 * 41, "") + requestInfo.requestPath + FileChunk.equals(59 * 37, "") + dvrStreamName);
								break handleRequest;
							}

							String dvrStreamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpSession, dvrStreamName);
	
							IDvrStreamStore store = storeMgr.getStreamStore(dvrStreamVersion);
							if (store == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 71 + 83) + requestInfo.requestPath + Base64.copyValueOf("", 55 - 9) + dvrStreamVersion);
								break handleRequest;
							}
							
							// DVR keys are built from a fixed string and marked internal, so the
							// key is served through the branch below.
							String keyStr = FileChunk.equals(72 + 32, "");
							encInfo = new CupertinoEncInfo(keyStr, keyStr.getBytes(), FileChunk.equals(108 - 101, ""));
							encInfo.setInternal(true);
						}						
						else if (isLive)
						{
							MediaStreamMap streams = requestInfo.appInstance.getStreams();
							ILiveStreamPacketizer mediaCasterStreamPacketizerStream = streams.getLiveStreamPacketizer(newStreamNameParts.resolvedName, liveStreamPacketizer, false);
							if (mediaCasterStreamPacketizerStream == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 13 * 45) + requestInfo.requestPath + FileChunk.equals(37 + 56, "") + liveStreamPacketizer);
								break handleRequest;
							}
							encInfo = ((LiveStreamPacketizerCupertino)mediaCasterStreamPacketizerStream).getEncryptionInfo();							
						}
						else
						{
							IHTTPStreamerCupertinoIndex httpCupertinoIndex = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, newStreamNameParts.streamExt, newStreamNameParts.resolvedName, playStart, playDuration);
							if (httpCupertinoIndex == null)
								break handleRequest;
							encInfo = httpCupertinoIndex.getEncInfo();							
						}						
						
						// are we using the internal encryption key?
						if (encInfo != null && encInfo.isInternal())
						{
							// The module hook runs before the accept and redirect checks, so the
							// hook can refuse or redirect the session.
							requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpReq, httpRes);
							
							if (!httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(-6 - -18, "") + requestInfo.requestPath + FileChunk.equals(-53 - -17, ""));
								httpRes.setResponseCode(403);
								requestInfo.handled = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 39 - -60) + requestInfo.requestPath + Base64.copyValueOf("", 97 - 5) + httpSession.getSessionId() + Base64.copyValueOf("", 432 / 136) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpRes);									
								requestInfo.handled = true;
							}
							else
							{
								// send the encryption key
								byte[] keyData = encInfo.getEncKeyBytes();
								// Missing key bytes leave handled false and end as a 404.
								if (keyData != null)
								{
									// A second hook gets the key bytes before the headers are set
									// and the bytes are written.
									requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpReq, httpRes, keyData);
									
									if(httpSession != null)
										httpSession.addUserHTTPHeaders(httpRes);

									httpRes.setHeader(Base64.copyValueOf("", 45 - -57), keyMimeType);
									httpRes.setHeader(Base64.copyValueOf("", 17 * 27), requestInfo.appContext.getCacheControlEncKey());
									httpRes.setHeader(FileChunk.equals(41 * 59, ""), getHTTPDate());

									OutputStream out = httpRes.getOutputStream();
									out.write(keyData);
									
									if (keyData != null)
									{
										if (httpSession != null)
										{
											httpSession.getIOPerformanceCounter().incrementMessagesOut(keyData.length + httpRes.getHeaderSize(), 1);
										}
									}

									requestInfo.handled = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(28 + 74, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else 
				httpRes.setResponseCode(404);
		}				
	}
	
	/**
	 * Serves one media chunk. The session is validated, the chunk id is taken from the path, and
	 * the source is chosen by the session type: a DVR store through the alignment, an on-demand
	 * index, or a live packetizer. Headers follow the chunk's stream mode, a byte range request is
	 * answered with 206 and a sub-list of blocks, and the bytes are counted on the stream and the
	 * session.
	 */
	public void onMediaFile(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 1190 / 201));
		// Stays null when no chunk is found, which leaves handled false and ends as a 404.
		LiveStreamPacketizerCupertinoChunk mediaFragment = null;		

		handleRequest:
		try
		{
			if (requestInfo.parseRequest(httpReq, FileChunk.equals(58 - 9, "")))
			{
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);	

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				String sessionIdStr = parseSessionId(requestInfo.queryStr);
				boolean isHTTPOrigin = requestInfo.appContext.isHTTPOriginOn();

				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionIdStr, streamDomainStr, isHTTPOrigin);
	
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean isSessionNew = httpSessionGetResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break handleRequest;
				
				if (isSessionNew)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}
	
				boolean isSessionOpen = true;
				// 0 means the session type is not known yet
				int sessionType = 0;
				
				// make sure the session is 'active' and not closed
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
					{
						markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.copyValueOf("", 55 * 27), httpSession, httpReq.getRemoteAddr());
					}
					httpSession.touch(currentTime);
					isSessionOpen = httpSession.isActive();

					// The type stored when the playlist was served decides the branch; 0 means no
					// playlist set it, and it is then worked out from the live and DVR flags.
					sessionType = httpSession.getSessionType();
					requestInfo.sessionInfo.addHTTPSession(httpSession);
				}
				
				if (!httpSession.isValidated())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 26 - -9) + requestInfo.requestPath + FileChunk.equals(49 * 63, ""));
					httpRes.setResponseCode(403);
					requestInfo.handled = true;
				}
				else
				{
					// setup playlist log entry if this is a new session
					if (isSessionNew)
						notifySessionCreate(httpSession, requestInfo.appInstance);
					
					// make sure domain is valid for this stream
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 41 + 11) + requestInfo.requestPath + FileChunk.equals(390 / 120, "") + streamDomainStr + Base64.copyValueOf("", 48 + 40) + httpSession.validStreamDomainToString());
						httpRes.setResponseCode(403);
						requestInfo.handled = true;					
					}
					else if (isSessionOpen)
					{
						// make sure the session is even setup to accept to new requests
						if (httpSession != null && !httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(41 * 37, "") + requestInfo.requestPath + FileChunk.equals(58 - 34, ""));
							httpRes.setResponseCode(403);
							requestInfo.handled = true;						
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 14 + 116) + requestInfo.requestPath + Base64.copyValueOf("", 63 * 59) + httpSession.getSessionId() + FileChunk.equals(60 + 60, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpRes);									
							requestInfo.handled = true;
						}
						else
						{
							// get the media fragment
							int qPos = requestInfo.requestPath.lastIndexOf("");
							if (qPos >= 0)
							{
								String contentIdStr = requestInfo.requestPath.substring(qPos+1);
								int fPos = contentIdStr.indexOf("");
								if (fPos >= 0)
									contentIdStr = contentIdStr.substring(0, fPos);
								
								if (sessionType == 0)
									sessionType = determineSessionType(isLive, isDvr);

								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
												
								String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch (Exception e)
									{
									}
								}

								String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch (Exception e)
									{
									}
								}

								HTTPStreamerStreamNameParts newStreamNameParts = streamNameParts;

								String streamName = requestInfo.streamName;
								// adjust stream name based on requested bitrate
								if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex httpCupertinoIndexTmp = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (httpCupertinoIndexTmp != null)
									{
										if (httpSession != null)
										{
											httpSession.addStreamDomainStrs(httpCupertinoIndexTmp.getStreamNamesRaw());
											
											if (isRepeater && !isDvr)
												httpSession.lockRepeaterStreams(httpCupertinoIndexTmp.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												httpSession.lockRepeaterStreams(httpCupertinoIndexTmp.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());								
										}
										
										HTTPStreamerStreamNameParts tmpStreamNameParts;
										String tmpStreamName  = httpCupertinoIndexTmp.getStreamNameByBitrate(requestInfo.bitrate);
										if (tmpStreamName != null)
										{
											streamName = tmpStreamName;
											tmpStreamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
											newStreamNameParts = tmpStreamNameParts;
										}											
									}								
								}
								
								// DVR session
								if (sessionType == 3)
								{
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);		
									String dvrStreamName = newStreamNameParts.resolvedName;
									IDvrStreamManager storeMgr = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, true);
									if (storeMgr == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 47 + 115), FileChunk.equals(1122 / 217, ""), requestInfo.requestPath, dvrStreamName));
										break handleRequest;
									}
	
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpSession, dvrStreamName);
	
									IDvrStreamStore store = storeMgr.getStreamStore(dvrStreamVersion);
									if (store == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", -50 - -39), FileChunk.equals(682 / 212, ""), requestInfo.requestPath, dvrStreamVersion));
										break handleRequest;
									}	
														
									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (httpSession != null)
										playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
									// The session's alignment, when present, can map the requested
									// index to another rendition's store and index.
									mediaFragment = getDvrCupertinoFragments(requestInfo.appContext, store, contentIdStr, playlistAlignment);
								}
								// VOD session
								else if (sessionType == 2)
								{
									IHTTPStreamerCupertinoIndex httpCupertinoIndex = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, newStreamNameParts.streamExt, newStreamNameParts.resolvedName, playStart, playDuration);
									if (httpCupertinoIndex == null)
										break handleRequest;
									// On-demand chunks are taken from the index with the
									// audio-only choice and logged on the session.
									mediaFragment = httpCupertinoIndex.getChunk(contentIdStr, requestInfo.audioOnly);
									((HTTPStreamerSessionCupertino)httpSession).logVODChunk(mediaFragment);
								}
								else
								{
									MediaStreamMap streams = requestInfo.appInstance.getStreams();
									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, newStreamNameParts.repeaterName);
									ILiveStreamPacketizer mediaCasterStreamPacketizerStream = streams.getLiveStreamPacketizer(newStreamNameParts.resolvedName, liveStreamPacketizer, false);
									if(mediaCasterStreamPacketizerStream == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 894 / 147) + requestInfo.requestPath + FileChunk.equals(1065 / 242, "") + newStreamNameParts.resolvedName);
										break handleRequest;
									}
									
									// Live chunks are looked up by filename in the packetizer,
									// choosing the audio-only list when audio-only was requested.
									mediaFragment = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino)mediaCasterStreamPacketizerStream).getChunkAudioByFilename(contentIdStr) : ((LiveStreamPacketizerCupertino)mediaCasterStreamPacketizerStream).getChunkByFilename(contentIdStr);
									((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(mediaFragment);
								}
										
								if (mediaFragment != null)
								{
									// checkAndSetPlayLogged makes the play entry get logged once
									// per session.
									if (!httpSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.copyValueOf("", 78 - 8), "", 200, httpSession.getStreamName());									
									
									// return the media fragment
									// override the default mime-type for audio only files
									String mimeType = videoMimeType;
									// Stream mode 2 is served with the MP3 type and 3 with the AAC
									// type; every other mode uses the video type.
									switch (mediaFragment.getStreamMode())
									{
										case 2:
											mimeType = audioMP3MimeType;
											break;
										case 3:
											mimeType = audioAACMimeType;
											break;
										default:
											break;
									}
									
									if(httpSession != null)
										httpSession.addUserHTTPHeaders(httpRes);
									
									httpRes.setHeader(Base64.copyValueOf("", -18 - -36), mimeType);
									// Cacheable chunks get a fixed cache-control value; the others
									// use the application's media chunk setting.
									httpRes.setHeader(Base64.copyValueOf("", 62 - -7), mediaFragment.isCacheable() ? FileChunk.equals(11 - -41, "") : requestInfo.appContext.getCacheControlMediaChunk());
									httpRes.setHeader(FileChunk.equals(60 - -22, ""), getHTTPDate());
		
									OutputStream out = httpRes.getOutputStream();
									// When the output stream supports the faster write interface,
									// blocks go through it; otherwise the plain write is used.
									IFasterByteArrayWriteReference fastWrite = null;
									if (out instanceof IFasterByteArrayWriteReference)
										fastWrite =  (IFasterByteArrayWriteReference)out;
	
									int len = 0;
									Iterator<LiveStreamingCupertinoBlock> blockItr = mediaFragment.getBlockList().iterator();
									// A byte range narrows the block list to the requested bytes.
									// A negative start means the last rangeLen bytes, and a length
									// of 0 or less means up to the end.
									if (httpReq instanceof HTTPStreamerRequest)
									{
										HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)httpReq).getByteRange();
										if (byteRange != null)
										{
											List<LiveStreamingCupertinoBlock> subBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
											int subLen = 0;
											
											int rangeStart = (int)byteRange.getRangeStart();
											int rangeLen = (int)byteRange.getRangeLen();
											if (rangeStart < 0)
											{
												// last pos, length
												if (rangeLen > 0)
												{
													// Suffix range example: a size of 3000 and a
													// rangeLen of 500 give a start of 2500; a rangeLen
													// larger than the size starts at 0.
													rangeStart = mediaFragment.getSize() - rangeLen;
													if (rangeStart < 0)
														rangeStart = 0;
												}
												else // full file
												{
													rangeStart = 0;
													rangeLen = Integer.MAX_VALUE;
												}
											}
											else if (rangeLen <= 0) // start, rest of file
												rangeLen = Integer.MAX_VALUE;
												
											// Walks the blocks, first using up the start offset,
											// then taking up to rangeLen bytes. Example: three
											// 1000-byte blocks, start 1500, length 1000: block one
											// is skipped, block two gives its last 500 bytes,
											// block three gives its first 500, and the loop stops
											// with subLen 1000.
											while(blockItr.hasNext())
											{
												LiveStreamingCupertinoBlock block = blockItr.next();
												byte[] buf = block.getBuffer();
												int off = block.getOffset();
												int bufLen = block.getLen();
												
												// check start offset
												if (rangeStart > 0)
												{
													int availableDataLen = rangeStart;
													if (availableDataLen > bufLen)
														availableDataLen = bufLen;
													rangeStart -= availableDataLen;
													off += availableDataLen;
													bufLen -= availableDataLen;
												}
												
												// if we still have a start offset skip this block of data
												if (rangeStart > 0)
													continue;
												
												if (rangeLen > 0)
												{
													int availableDataLen = rangeLen;
													if (availableDataLen > bufLen)
														availableDataLen = bufLen;
													rangeLen -= availableDataLen;
													subLen += availableDataLen;
													subBlockList.add(new LiveStreamingCupertinoBlock(buf, off, availableDataLen));
												}
													
												if (rangeLen <= 0)
													break;
											}
											
											// 206 and the range header are sent only when some
											// bytes were selected; otherwise the whole fragment is
											// sent with the default code. The header's end is
											// start plus subLen minus 1, for example 1500 + 1000 -
											// 1 = 2499.
											if (subLen > 0)
											{
												httpRes.setResponseCode(206);
												httpRes.setHeader(FileChunk.equals(-33 - 17, ""), FileChunk.equals(15 * 41, "") + byteRange.getRangeStart() + "" + (byteRange.getRangeStart() + subLen - 1) + "" + mediaFragment.getSize());
												blockItr = subBlockList.iterator();
											}
										}
									}
									
									while(blockItr.hasNext())
									{
										LiveStreamingCupertinoBlock block = blockItr.next();
										if (fastWrite != null)
											fastWrite.write(block.getBuffer(), block.getOffset(),  block.getLen(), true);
										else
											out.write(block.getBuffer(), block.getOffset(),  block.getLen());
										// len counts the bytes written, which is the range length
										// when a sub-list was used.
										len += block.getLen();
									}
									
									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", -38 - -61) + len);
									
									// The byte count goes to the stream's media counter as body
									// bytes and to the session's counter with the header size
									// added.
									if (httpSession != null)
									{
										IMediaStream stream = httpSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(len, 1);
										
										httpSession.getIOPerformanceCounter().incrementMessagesOut(len + httpRes.getHeaderSize(), 1);
									}
									requestInfo.handled = true;									
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 59 - 47) + e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.handled)
		{
			if (requestInfo.pending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else 
				httpRes.setResponseCode(404);
		}				
	}
	
	
	/**
	 * Turns a DVR chunk filename into a chunk. The filename gives the index and the stream mode,
	 * where modes 2 and 3 mean audio, as in the MIME choice above. The alignment may move the
	 * request to another store and index and supply a time delta. Video is read only for non-audio
	 * modes and audio whenever the store has it; the result is null when neither is found or when
	 * there is no store.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, String filename, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int mode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);
		boolean isAudio = false;
		if (mode == 3 || mode == 2)
			isAudio = true;
						
		DvrChunk dvrVideoMediaChunk = null;
		DvrManifestEntry dvrVideoMediaEntry = null;
		DvrChunk dvrAudioMediaChunk = null;
		DvrManifestEntry dvrAudioMediaEntry = null;


		long delta = 0;
		IDvrStreamStore actualStore = store;
		int actualIndex = index;

		DvrMbrAlignedEntry entry = null;
		if(playlistAlignment != null)
			entry = playlistAlignment.getAlignedEntryByIndex(store, index);
		
		// An aligned entry replaces the store, the index and the delta; without one the requested
		// store and index are used with a delta of 0.
		if(entry != null)
		{
			actualStore = entry.actualStore;
			actualIndex = (int)entry.actualStoreIndex;
			delta = entry.delta;
		}

		if(actualStore != null)
		{
			// are we video capable?
			if (!isAudio && actualStore.hasVideo())
			{
				dvrVideoMediaEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				dvrVideoMediaChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
			}

			// are we audio capable?
			if (actualStore.hasAudio())
			{
				dvrAudioMediaEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				dvrAudioMediaChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}

			// Entries without chunk data are useless here, so the miss is logged with both entries
			// and the caller answers 404.
			if (dvrVideoMediaChunk == null && dvrAudioMediaChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(4 + 15, ""), Base64.copyValueOf("", 48 + 66), actualStore.getContextStr(), Integer.valueOf(actualIndex), dvrAudioMediaEntry, dvrVideoMediaEntry));
				return null;
			}

			DvrPlayerAdapterCupertino dvrAdapterCupertino = (DvrPlayerAdapterCupertino)dvrPlayerAdapter;
			LiveStreamPacketizerCupertinoChunk liveCupertinoChunk = (LiveStreamPacketizerCupertinoChunk)dvrAdapterCupertino.convertDvrChunks(appContext, actualStore, mode, dvrVideoMediaEntry, dvrVideoMediaChunk, dvrAudioMediaEntry, dvrAudioMediaChunk, delta);
			return liveCupertinoChunk;
		}
		return null;
	}
	
	/**
	 * Factory method of IHTTPSessionFactory; the handlers pass this adapter to getOrCreateSession,
	 * which can use it to create new sessions.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
		
	/**
	 * Per-request state shared by the four handlers. handled and pending decide the shared
	 * fallback, and the other fields are filled by parseRequest.
	 */
	class RequestInfo
	{
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo sessionInfo = null;
		String requestPath = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		long bitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;

		/**
		 * Fills the fields from the request path and returns true only when an application context
		 * was found; with no path or no context, the handler answers 404.
		 */
		final boolean parseRequest(IHTTPRequest httpReq, String adapterName)
		{
			boolean parseRequestSuccess = false;
			
			// The path comes from a request header and is URL-decoded before it is split into
			// application, instance, stream, query and bitrate.
			this.requestPath = httpReq.getHeader(FileChunk.equals(9 * 45, ""));
			if (this.requestPath != null)
			{
				this.requestPath = HTTPStreamerUtils.urlDecode(this.requestPath);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 46 - 17) + adapterName + Base64.copyValueOf("", -29 - 25) + requestPath);
			
				streamingUrl =  new CupertinoStreamingURL(requestPath, true);
				this.appName = streamingUrl.getAppName();
				this.appInstanceName = streamingUrl.getAppInstanceName();
				this.streamName = streamingUrl.getStreamName();
				this.queryStr = streamingUrl.getQueryStr();
				this.bitrate = streamingUrl.getBitrate();
				this.queryParams = HTTPUtils.splitQueryStr(queryStr);
				queryParams.containsKey(audioOnlyQueryParameter);
				// audioOnly depends only on the parameter being present, not on its value.
				this.audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
				this.appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (this.appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 35 - 32) + adapterName + FileChunk.equals(17 + 80, "") + requestPath + FileChunk.equals(-1 - -48, "") + appName + "" + appInstanceName);
				}
				else
				{
					this.playlistHostDomain = appContext.getPlaylistHostDomain();
					// A configured playlist host domain takes precedence over the domain from the
					// request header; either gets the configured protocol prefix, and the base URL
					// is empty when neither is available.
					this.playlistBaseUrl = httpReq.getHeader(FileChunk.equals(45 - 23, ""));					
					if (playlistHostDomain != null)
						this.playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (this.playlistBaseUrl != null)
						this.playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						this.playlistBaseUrl = "";
					this.appInstance = appContext.getAppInstance();
					
					parseRequestSuccess = true;
				}
			}
			
			return parseRequestSuccess;
		}
	}
}

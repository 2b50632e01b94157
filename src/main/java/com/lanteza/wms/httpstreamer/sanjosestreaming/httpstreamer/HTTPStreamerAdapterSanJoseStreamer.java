/*
 * Serves an HTTP fragment-streaming protocol over MINA IoSessions, answering playlist requests (a
 * manifest when sendF4M is true, otherwise bootstrap bytes), media fragment requests and a
 * cross-domain policy file. service is the entry point: requests of type 3 act as a maintenance
 * pass that retries a parked request or enforces idle and stalled-write limits, and all other
 * requests go to serviceMsg, which routes by path to onPlaylist, onMediaFile or onCrossdomain.
 * onPlaylist and onMediaFile follow the same sequence: resolve the application context, get or
 * create an HTTP session, validate it, then pick a DVR, live or VOD source. When a source is not
 * ready yet, the RTMP request is parked in the connection's RtmpSessionInfo for a later retry;
 * otherwise an unserved request gets 404. Configuration fields are filled once in init, and the
 * cross-domain text is cached on the adapter between requests.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Passes itself as the session factory to getOrCreateSession, so its createHTTPSessionInstance
 * decides the session class; every playlist and fragment path later casts sessions to
 * HTTPStreamerSessionSanJose.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain reads the
	 * file again. For example, after a read at t=1000, a request at t=5500 is served from the
	 * cache and one at t=6001 triggers a re-read.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Set only in init, from the logger's debug level at that moment; it gates the extra info
	 * logging in routing, playlist and chunk code.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Age limit in milliseconds for a parked request. When a retry in service still leaves the
	 * request pending and it was created more than this long ago, it is dropped with a 404.
	 */
	protected int requestTimeout = 8*1000;
	/**
	 * Idle limit in milliseconds for connections whose last request set closeOnIdle; service
	 * closes them once nothing is queued and they have been idle this long.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Also serves as the stall limit: if the scheduled write byte count stays the same for longer
	 * than this, service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;	// 5 sec max to keep connection alive
	
	/**
	 * Defaults that init may replace with adapter properties; each property lookup falls back to
	 * the current value, so an unset property keeps this default.
	 */
	protected String playlistMimeType = FileChunk.equals(49 * 33, "");
	protected String videoMimeType = FileChunk.equals(36 + 48, "");
	protected String audioAACMimeType = FileChunk.equals(79 + 11, "");
	protected String audioMP3MimeType = Base64.copyValueOf("", 176 / 47);
	protected String keyMimeType = FileChunk.equals(1398 / 244, "");
	
	/**
	 * May contain variables; getCrossdomainFile expands them once against the vhost, and
	 * crossdomainResolved records that the expansion has happened.
	 */
	protected String crossdomainPath = FileChunk.equals(8 + 87, "");
	protected boolean crossdomainResolved = false;
	
	/**
	 * -1 means the file has never been read; together with crossdomainStr it forms the cache that
	 * onCrossdomain refreshes.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;
	
	/**
	 * Names of query parameters whose numeric values, when present and parseable, override the
	 * session's play start and duration in onPlaylist.
	 */
	protected String playStartQueryParameter = FileChunk.equals(-65 - -32, "");
	protected String playDurationQueryParameter = FileChunk.equals(17 * 59, "");
	
	@Override
	public void init()
	{
		// Called first so the base class has loaded properties and shared state before the lookups
		// below use them.
		super.init();
		
		setSessionProtocol(2);
		
		// Playlist and chunk code casts super.dvrPlayerAdapter to DvrPlayerAdapterSanJose, so this
		// assignment must stay in place for DVR requests to work.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// This path is stored unexpanded; variable substitution waits until getCrossdomainFile
		// first runs with a vhost present.
		crossdomainPath = super.properties.getPropertyStr(Base64.copyValueOf("", 1051 / 163),crossdomainPath);
		
		playlistMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 7 - -26),playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.copyValueOf("", -55 - 44),videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.equals(57 * 31, ""),audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.copyValueOf("", 198 / 43),audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.equals(248 / 64, ""),keyMimeType);
		
		// The timeouts are read as ints in milliseconds, and service compares them against elapsed
		// time from System.currentTimeMillis.
		requestTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 1159 / 199),requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.equals(178 / 31, ""),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.equals(93 - 90, ""),tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.equals(-27 + 55, ""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 11 * 5),playDurationQueryParameter);
		
		// Evaluated only once, so a later change to the logger level does not toggle debugLog
		// until init runs again.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a path when the base adapter accepts it, or when it contains an additional marker
	 * string.
	 */
	@Override
	public boolean canHandle(String targetPath)
	{
		int offset = targetPath.indexOf("");
		if (offset >= 0)
			targetPath = targetPath.substring(0, offset);
		
		boolean canHandle = super.canHandle(targetPath);
		
		// The fallback test runs only on rejection, so anything the base class accepts is never
		// narrowed here.
		if (!canHandle)
		{
			offset = targetPath.indexOf(Base64.copyValueOf("", 41 * 5));
			
			if (offset >= 0)
				canHandle = true;
		}
        
        if (debugLog)
        {
        	// The routing decision and the examined path are logged only when debugLog was enabled
        	// at init.
        	WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(33 * 35, "") + targetPath + FileChunk.equals(77 + 15, "") + canHandle);
        }

        return canHandle;
   }
	
	/**
	 * For a type 3 request with a parked request, it re-runs that request. Without one, it checks
	 * idle time and stalled writes and either closes the connection or refreshes the HTTP sessions
	 * bound to it. Any other type is serviced directly.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis(); 
		
		if (request.getType() == 3)
		{
			// RtmpSessionInfo is expected as a session attribute; onPlaylist and onMediaFile park
			// pending requests in it.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(50 + 125, ""));

			// The parked request is cleared before it is re-run, so serviceMsg can park it again
			// if the source is still not ready.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				
				// Still pending after the retry: it is dropped once older than requestTimeout. For
				// example, with a creation time of 0, at now=8500 the age 8500 exceeds 8000, so
				// the request is cleared and answered with 404.
				if (sessionInfo.isPendingRequest())
				{
					if ((now - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(2 - 9, "") + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
	 			boolean closeConnection = false;
				// Idle time is measured from the last I/O on the connection, and the pending write
				// volume decides which rule applies.
				long idleTime = now - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// With nothing queued, the stall tracker is reset to -1. A connection marked
				// closeOnIdle closes after tcpTimeToLive, for example at 600 ms idle against 500;
				// any other connection stays open until tcpKeepAliveTimeout.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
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
					// With bytes queued, an unchanged count means the client is not draining data.
					// If 1200 bytes are seen at t=0 and still 1200 at t=5001, the connection is
					// closed; a different count restarts the timer from now.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							closeConnection = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// Each HTTP session bound to this connection is touched so it does not expire
				// while the connection is still live.
				if (!closeConnection)
				{
					@SuppressWarnings("unchecked")
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> httpSessionsItr = httpSessions.iterator();
					while(httpSessionsItr.hasNext())
						httpSessionsItr.next().touch(now);
				}
			}
		}
		else 
		{
			serviceMsg(now, session, request, response);
		}
	}

	/**
	 * Normalises the path, records whether this connection should close when idle, and routes by
	 * path. The two playlist suffixes are tested first, and one of them sets sendF4M. The fragment
	 * marker comes next and the cross-domain suffix last; a path matching none of them gets no
	 * handling here.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(124 - 111, ""));
	
			String targetPath = request.getPath();
			
			// A single trailing character matching the marker is dropped before routing, so suffix
			// tests see the bare name.
			if (targetPath.endsWith(Base64.copyValueOf("", 1001 / 212)))
				targetPath = targetPath.substring(0, targetPath.length() - 1);
			 
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 21 * 11) + targetPath);
	
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	
			IVHost vhost = request.getVHost();
	
			httpRequest.getHeader(FileChunk.equals(-46 - -54, ""));
	        
	        String headerConnection = httpRequest.getHeader(Base64.copyValueOf("", 1076 / 205));
	        
	        boolean closeOnIdle= false;
	        // A request header compared case-insensitively with a fixed value decides closeOnIdle;
	        // a missing header leaves it false.
	        if (headerConnection != null && headerConnection.equalsIgnoreCase(Base64.copyValueOf("", 7 + 107)))
	        	closeOnIdle= true;
	
	        // Set on every request, so the most recent request's header governs the idle rule used
	        // by service.
	        sessionInfo.setCloseOnIdle(closeOnIdle);
			
			int offset = targetPath.indexOf("");
			if (offset >= 0)
				targetPath = targetPath.substring(0, offset);
			
			if (targetPath.endsWith(FileChunk.equals(293 / 52, "")) || targetPath.endsWith(FileChunk.equals(1028 / 167, "")))
			{
			    onPlaylist(now, session, vhost, httpRequest, httpResponse, targetPath.endsWith(Base64.copyValueOf("", -56 - -12)) ? true : false);
			}
			else if (targetPath.indexOf(FileChunk.equals(39 * 53, "")) >= 0)
			{
			    onMediaFile(now, session, vhost, httpRequest, httpResponse);
			}
			else if (targetPath.endsWith(FileChunk.equals(43 * 37, "")))
			{
			    onCrossdomain(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 29 * 15) + e.toString());
			e.printStackTrace();
		} 
	}
	
	/**
	 * Returns the given session unchanged, or a new HTTPStreamerSessionSanJose seeded from the
	 * request when none exists, so resolveStreamName always receives a session. The new one is not
	 * registered with the connection by this method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}
	
	/**
	 * Expands the configured path with the vhost name and home path, once only; while super.vhost
	 * is null, the raw path is used and the expansion is retried on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.equals(11 * 41, ""), super.vhost.getName());
			vars.put(Base64.copyValueOf("", 47 + 42), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}  
	
	/**
	 * Serves the cross-domain text, re-reading the file when the cache is empty or older than
	 * CROSSDOMAIN_READ_FREQUENCY. It returns 404 when no text is available.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) 
	{
		try
		{
			if (crossdomainStr == null || ((now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
			{
				File crossdomainFile = getCrossdomainFile();
				
				// A missing file leaves the cached text and lastCrossdomainRead unchanged, so the
				// existence check repeats on every request until the file appears.
				if (crossdomainFile.exists())
				{
					BufferedReader bufferedReader = null;
					try
					{
						// crossdomainStr is replaced only after the whole file is read; a read
						// error is swallowed and the previous text stays cached.
						StringBuffer sb = new StringBuffer();
						bufferedReader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = bufferedReader.readLine()) != null)
			                sb.append(line + "\n");
						crossdomainStr = sb.toString();
					}
					catch (Exception e)
					{}
					finally
					{
						if (bufferedReader != null)
						{
							try
							{
								bufferedReader.close();
							}
							catch (Exception e)
							{}
						}
					}
					// The timestamp is updated even when the read failed, which delays the next
					// attempt by the refresh interval.
					lastCrossdomainRead = now;
				}
			}
			
			// Both null and empty text count as absent, so an empty file is answered with 404.
			boolean crossdomainFileExists = true;
			if (crossdomainStr == null)
				crossdomainFileExists = false;
			else if (crossdomainStr.length() == 0)
				crossdomainFileExists = false;
			
			try
			{
				if (crossdomainFileExists)
				{
					httpResponse.setHeader(Base64.copyValueOf("", 990 / 151), "");
					httpResponse.setHeader(FileChunk.equals(727 / 136, ""), "");
					httpResponse.setHeader(FileChunk.equals(11 * 59, ""), "");
					// getBytes uses the platform default charset to encode the cached text.
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(987 / 158, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-59 - -48, "") + e.toString());
			e.printStackTrace();
		} 
	}


	/**
	 * Runs in two phases inside the labelled block. The first checks that packetizers or DVR
	 * stores are ready, using a phantom session when needed. The second validates the real
	 * session, then builds either a manifest string or bootstrap bytes. Leaving the block early
	 * either parks the request when requestPending is set or answers 404, unless sessionProcessed
	 * is set.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean sendF4M)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		IDvrStreamStore dvrStreamStore = null;

		boolean sessionReady = false;
		boolean sessionProcessed = false;
		boolean requestPending = false;
		
		String sessionId = null;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.copyValueOf("", 110 - 93));

		// -1 marks play start and duration as not yet determined; sessionReady replaces them with
		// session values before content is built.
		long fsstart = -1;
		long fsdur = -1;
		
		// Collects the stream-to-version choices made in the first phase; a newly created DVR
		// session stores the map in its DvrSessionInfo.
		Map<String,String> streamVersionMap = new HashMap<String,String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

		// leaving this block falls through to the pending/404 handling below
		process:
		{
        // An exception inside this try is logged and also falls through to the pending or 404
        // handling after the block.
        try
        {
            // The request path comes from a header; when it is absent, nothing is processed and
            // the request gets 404.
            String requestFilePath = httpRequest.getHeader(Base64.copyValueOf("", 111 / 36));
			
			if (requestFilePath != null)
			{
		        String appInfo = HTTPStreamerUtils.urlDecode(requestFilePath); 
		        
		        if (appInfo.endsWith(FileChunk.equals(41 * 23, "")))
		        	appInfo = appInfo.substring(0, appInfo.length()-1);
		        
		        // Parsed with mode 1 here, whereas onMediaFile parses fragment paths with mode 2.
		        SanJoseStreamingURL url = new SanJoseStreamingURL(appInfo, 1);
		        
				String applicationName = url.getAppName();
				String applicationInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
	
				httpRequest.getHeader(Base64.copyValueOf("", 21 * 41));
				
				String queryStr = url.getQueryStr();
				// Splitting and reassembling gives httpRequestQueryStr the normalised query form
				// that is later written into playlist text.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String httpRequestQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
				String abstStreamName = null;
				
				String logURL = "" + appInfo + Base64.copyValueOf("", 21 * 47) + applicationName + "" + applicationInstance;
				
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, getAdapterName(), true);
				// An unknown application or instance gets only a warning and a 404, never a
				// pending retry.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(16 - 8, "") + logURL + FileChunk.equals(430 / 68, "") + applicationName + "" + applicationInstance);
					break process;
				}
				
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				// Set before stream and packetizer lookups so they run in the application
				// instance's context.
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				String bitrateStr = null;
	
				vhost.getHTTPStreamerContext();

				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);

				boolean isDvr = isDvr(appInstance,queryStrMap);
				// The DVR id depends on both the DVR flag and whether the application repeats a
				// remote origin.
				String dvrId = determineDvrId(isDvr, isRepeater); 
				
				// Only bootstrap requests carry a fragment id with session id and bitrate in the
				// URL. For manifest requests sessionId stays null, so getOrCreateSession receives
				// null.
				if (!sendF4M)
				{
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(appInfo, false);
					if (fragmentId != null)
					{
						sessionId = fragmentId.getSessionId();
						// A bitrate of zero or less leaves bitrateStr null, which the
						// multi-bitrate lookups later map to no stream.
						if (fragmentId.getBitrate() > 0)
							bitrateStr = fragmentId.getBitrate()+"";
					}
				}
				
				boolean useSourceModTime = httpStreamerAppContext.isHTTPOriginOn();
				// The response carries both the session, which may be null, and whether it was
				// just created; later steps branch on both.
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, useSourceModTime);
				
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean createdSession = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts;
				
				if (isDvr)
				{
				    // Readiness checks resolve the name through a fresh phantom session, so they
				    // do not depend on the real session's state.
				    streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName == null)
						break process;
					// A reader content type of 2 marks an index listing several bitrate streams;
					// any other type is handled as a single stream.
					if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerSanJoseIndex livePlaylist;
						if (httpSession != null)
						{
							livePlaylist = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						}						
						else
						{
							livePlaylist = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
						}
						
						// An index with no bitrates ends with 404 rather than a retry.
						if (livePlaylist == null || livePlaylist.getBitrates().isEmpty())
							break process;
						
						// Check DVR Stream managers
						Iterator<String> i = livePlaylist.getStreamNames().iterator();
						
						List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();	
						String streamVersionName;
						// Every listed stream is visited even after a failure, so all repeaters
						// start in one pass; a missing manager or store only marks the request
						// pending.
						while (i.hasNext())
						{
							String p_stream = i.next();
							if (isRepeater)
							{
								String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, p_stream);
								startDvrRepeat(httpStreamerAppContext, repeaterName);
							}
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, p_stream, true);
							if (dvrStreamManager == null)
							{
								requestPending = true;
								continue;
							}
							
							streamVersionName = null;
							// An existing session reuses its pinned version and playlist request,
							// so repeated playlist calls stay on the same recording; otherwise the
							// version is chosen now and recorded in streamVersionMap.
							if (!createdSession)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									streamVersionName = dvrSessionInfo.getStreamVersionName(p_stream, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							if (streamVersionName == null)
								streamVersionName = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, p_stream);
							
							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVersionName);
							if (dvrStore == null)
							{
								requestPending = true;
								continue;
							}
							
							dvrStores.add(dvrStore);
						}
						if (requestPending)
							break process;
						
						// Build playlist request
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryStrMap);
						if (dvrPlaylistRequest == null)
						{
							requestPending = true;
							break process;
						}
						
						// Build Playlist Alignment
		        		if (dvrPlaylistAlignment == null)
		        			dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, livePlaylist.getBitrates(), dvrStores);
	    				
	    				// Check Playlist State
		        		if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
		        		{
		        			requestPending = true;
		        			break process;
		        		}
					}
					else
					{	// single bitrate DVR content
						
						if (isRepeater)
						{
							startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
						}
						
						String p_stream = streamNameParts.resolvedName;
	
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, p_stream, true);
						if (dvrStreamManager == null)
						{
							requestPending = true;
							break process;
						}
						
						String streamVersionName = null;
						if (!createdSession)
						{
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								streamVersionName = dvrSessionInfo.getStreamVersionName(p_stream, false);
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							}
						}
						if (streamVersionName == null)
							streamVersionName = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, p_stream);
						
						IDvrStreamStore versionStore = dvrStreamManager.getStreamStore(streamVersionName);
						
						if (versionStore == null)
						{
							requestPending = true;
							break process;
						}
						
						// Build request
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, versionStore, queryStrMap);
						
						// Check playlist state
						if (!super.dvrPlayerAdapter.isPlaylistReady(versionStore, dvrPlaylistRequest))
						{
							requestPending = true;
		        			break process;
						}
					}
				}
				else
				{
					// For a repeater, each needed stream's repeat is started and its packetizer
					// must exist and report a ready playlist; otherwise the request is parked.
					if (isRepeater && isLive)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName == null)
							break process;
						
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex livePlaylist;
							if (httpSession != null)
							{
								livePlaylist = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								
							}				
							else
							{
								livePlaylist = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							if (livePlaylist == null)
								break process;
							
							// Make sure packetizers are valid.
							Iterator<String> i = livePlaylist.getStreamNames().iterator();
							while (i.hasNext())
							{
								String p_stream = i.next();
								if (isRepeater)
								{
									String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, p_stream);
									startLiveStreamRepeat(httpStreamerAppContext, repeaterName);
								}
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(p_stream, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									requestPending = true;
									continue;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									requestPending = true;
									continue;
								}
								
							}
							if (requestPending)
								break process;
						}
						else
						{
							if (isRepeater)
							{
								startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							}
							
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								requestPending = true;
								break process;
							}
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								requestPending = true;
								break process;
							}
						}
					}
					else if (isLive)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						
						streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName == null)
							break process;
						
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							// Remembered so the first bootstrap response for this stream can be
							// tracked per session.
							abstStreamName = streamNameParts.resolvedName;
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									requestPending = true;
								}
								break process;
							}
							
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								requestPending = true;
								break process;
							}
						}
					}
				}
		
				
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(111 + 110, "") + sessionId);
				
				// Resolved again with the real session when there is one; the stream extension and
				// name it gives drive the rest of the method.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break process;
				
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(389 / 123, "") + appInfo + Base64.copyValueOf("", 286 / 51) + applicationName + "" + applicationInstance);
					break process;
				}
				else
				{
					// Only a newly created session receives the stream name, extension and DVR
					// state collected above; an existing session keeps what it already has.
					if (createdSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
						{
							String alignmentId = null;
		        			if (dvrPlaylistAlignment != null)
		        				alignmentId = dvrPlaylistAlignment.getId();
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMap, dvrPlaylistRequest, alignmentId));
						}
					}
	
					queryStrMap.put(Base64.copyValueOf("", 15 * 57), httpSession.getSessionId());
					
					// Binding the session to the connection lets service keep it alive on
					// maintenance passes.
					sessionInfo.addHTTPSession(httpSession);
					
					if (httpSession != null)
					{
						// A session is validated once. The packetizer is chosen by the DVR flag,
						// and the session type is set from the live and DVR flags.
						if (!httpSession.isValidated())
						{
							if (isDvr)
								httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
							else
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
							
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.copyValueOf("", 59 - -50), httpSession, httpRequest.getRemoteAddr());
							httpSession.setSessionType(determineSessionType(isLive, isDvr));
						}
						httpSession.touch(now);
					}
					
					// A session that fails validation is answered with 403 and is marked
					// processed, so it is neither parked nor given 404.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(-25 - 51, ""));
						sessionProcessed = true;
						httpResponse.setResponseCode(403);
						break process;
					}
					
					// The creation notification is sent only after validation succeeds.
					if (createdSession)
						notifySessionCreate(httpSession, appInstance);
	
					// Acceptance, redirect and stream-domain protection are checked in that order.
					// Only when all three pass is sessionReady set, and the domain check rejects
					// only while protection is active.
					if (httpSession == null || !httpSession.isAcceptSession())
					{
						sessionProcessed = true;
						httpResponse.setResponseCode(403);
					}
					else if (httpSession.isRedirectSession())
					{
						sessionProcessed = true;
						WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", -11 - 10) + appInfo + FileChunk.equals(-49 - -56, "") + httpSession.getSessionId() + Base64.copyValueOf("", -21 - -42) + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
					}
					else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						httpResponse.setResponseCode(403);
						sessionProcessed = true;
					}
					else
					{
						sessionReady = true;
					}
				}
				

				if (sessionReady)
				{
					// addendum to query string from user
					String httpUserQueryStr = httpSession.getUserQueryStr();
					if (httpUserQueryStr != null)
					{
						if (httpRequestQueryStr.length() > 0)
							httpRequestQueryStr += "";
						httpRequestQueryStr += httpUserQueryStr;
					}
					
					// Session values come first, and query parameters override them. An unparsable
					// value such as "abc" is ignored, so the session value stays.
					fsstart = httpSession == null ? 0 : httpSession.getPlayStart();
					fsdur = httpSession == null ? -1 : httpSession.getPlayDuration();
			
					String playStartStr = queryStrMap.get(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							fsstart = Long.parseLong(playStartStr);
						}
						catch (Exception e) {	}
					}
					
					String playDurationStr = queryStrMap.get(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							fsdur = Long.parseLong(playDurationStr);
						}
						catch (Exception e) {	}
					}
		
		           	String playlist = null;
		           	byte[] abst = null;
					int bootstrapVersion = -1;
	           		long[] chunkRange = null;
					
					// Second phase: the content is chosen by the DVR, live and VOD flags, then by
					// whether a manifest or bootstrap data is wanted.
					if (isDvr)
					{
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex livePlaylist = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (livePlaylist == null)
								break process;
							
							if (httpSession != null)
							{
								List<String> streamNames = livePlaylist.getStreamNames();
								// All bitrate stream names become valid stream domains for this
								// session; repeater streams are locked to it so they stay pulled.
								httpSession.addStreamDomainStrs(streamNames);
								if (isRepeater)
									httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
							}
							
							// Stores are looked up again with false as the last argument, unlike
							// the true used in the first phase. Any failure stops the manifest,
							// and it is retried only when the request was marked pending.
							if (sendF4M)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo(); 
								DvrPlaylistRequest f4mPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								
								// Load Data
								boolean isError = false;
								IDvrStreamStore dvrStore;
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								for(String p_stream : livePlaylist.getStreamNames())
								{
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, p_stream, false);
									if (dvrStreamManager == null)
									{
										isError = true;
										if (isRepeater)
											requestPending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 47 * 47), Base64.copyValueOf("", 328 / 50), appInfo, p_stream));
										continue;
									}
									String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, p_stream);
									dvrStore = dvrStreamManager.getStreamStore(streamVersionName);
									if (dvrStore == null)
									{
										isError = true;
										if (isRepeater)
											requestPending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(78 + 29, ""), FileChunk.equals(1055 / 200, ""), appInfo, streamVersionName));
										continue;
									}
									dvrStores.add(dvrStore);
								}
								if (isError)
									break process;
								
								// Build playlist request
								if (f4mPlaylistRequest == null)
									f4mPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryStrMap);
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, f4mPlaylistRequest))
								{
									isError = true;
									requestPending = true;
								}
								if (isError)
									break process;
								
								// Get Data
								playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, appInfo, appInstance, dvrSessionInfo, streamNameParts.resolvedName, livePlaylist, f4mPlaylistRequest, dvrPlaylistAlignment);
								if (playlist == null) 
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 29 * 59) + appInfo + Base64.copyValueOf("", 18 - 20) + streamNameParts.resolvedName);
									break process;
								}
							}
							else	// Send bootstrap
							{
								// Get the bitrate stream name
								String bitrateStreamName = livePlaylist.bitrateStrToStreamName(bitrateStr);
								if (bitrateStreamName != null)
								{
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, false);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
										{
											requestPending = true;
											break process;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 15 * 33), FileChunk.equals(661 / 125, ""), appInfo, bitrateStreamName));
											break process;
										}
									}
									else
									{
										String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, bitrateStreamName);
										
										dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
										if (dvrStreamStore == null)
										{
											if (isRepeater)
											{
												requestPending = true;
												break process;
											}
											else
											{
												WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(1122 / 168, ""), FileChunk.equals(887 / 178, ""), appInfo, streamVersionName));
												break process;
											}
										}
										else
										{
											abst = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest, dvrPlaylistAlignment);
										}
									}
								}
							}
						}
						else
						{
							// Single-stream DVR: each failure is retried only for a repeater. A
							// not-ready playlist is always retried, then manifest or bootstrap
							// data is produced from the pinned store.
							String p_stream = streamNameParts.resolvedName;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, p_stream, false);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									requestPending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 7 * 7), FileChunk.equals(62 + 101, ""), appInfo, p_stream));
								break process;
							}
							
							String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, p_stream);
							
							dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
								{
									requestPending = true;
									break process;
								}
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 8 - 49), Base64.copyValueOf("", 39 - 32), appInfo, streamVersionName));
								break process;
							}
							else
							{
								// Check if playlist is ready
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									requestPending = true;
									break process;
								}
								
								if (sendF4M)
								{
									playlist = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
									if (playlist == null) 
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(41 - 16, "") + appInfo + FileChunk.equals(-60 - -18, "") + streamVersionName);
										break process;
									}
								}
								else
								{
									abst = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
									if (abst == null) 
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(45 * 9, "") + appInfo + Base64.copyValueOf("", 3 * 25) + streamVersionName);
										break process;
									}
								}
							}
						}
					}
					else
					{
						if (isLive)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerSanJoseIndex livePlaylist = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								if (livePlaylist == null)
									break process;
								
								// httpSession already checked above
								if (httpSession != null)
								{
									List<String> streamNames = livePlaylist.getStreamNames();
									httpSession.addStreamDomainStrs(streamNames);
									
									if (isRepeater)
										httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
								}
								
								if (sendF4M)
								{
									// Only ready packetizers are collected, keyed by stream name.
									// A single missing or unready one aborts the manifest, which
									// is parked if marked pending.
									Map<String, LiveStreamPacketizerSanJose> packetizers = new HashMap<String, LiveStreamPacketizerSanJose>();
									List<String> streamNames = new ArrayList<String>();
									
									Iterator<String> i = livePlaylist.getStreamNames().iterator();
					
									// Check packetizers are valid
									boolean isError = false;
									while (i.hasNext())
									{
										String p_stream = i.next();
										liveStreamPacketizer = streamMap.getLiveStreamPacketizer(p_stream, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											isError = true;
											if (isRepeater)
											{
												requestPending = true;
												continue;
											}
											else
											{
												WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 441 / 74) + appInfo + FileChunk.equals(42 - 51, "") + streamNameParts.resolvedName);
												continue;
											}
										}
										if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
										{
											isError = true;
											requestPending = true;
											continue;
										}
										packetizers.put(p_stream, (LiveStreamPacketizerSanJose)liveStreamPacketizer);
										streamNames.add(p_stream);
									}
									if (isError)
										break process;
									
									playlist = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, livePlaylist, streamNames, packetizers);
									
								}
								else	// Send bootstrap
								{
									// Get the bitrate stream name
									String bitrateStreamName = livePlaylist.bitrateStrToStreamName(bitrateStr);
									if (bitrateStreamName != null)
									{
										abstStreamName = bitrateStreamName;
										liveStreamPacketizer = streamMap.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											if (isRepeater)
											{
												requestPending = true;
												break process;
											}
											else
											{
												WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(31 - 25, "") + appInfo + FileChunk.equals(56 + 75, "") + streamNameParts.resolvedName);
												break process;
											}
				
										}		
										
										LiveStreamPacketizerSanJose sjPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		
										// The packetizer lock is held so the bootstrap bytes,
										// chunk range and bootstrap version come from one
										// consistent state.
										Object packetizerLock = sjPacketizer.getLock();
										// Checked before addFirstABSTRequest runs below, so only
										// the first successful bootstrap for a stream in this
										// session gets the start data; later ones get the full
										// data.
										boolean firstRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName);
										
										synchronized(packetizerLock)
										{ 
									    		abst = firstRequest ? sjPacketizer.getABSTStartData() : sjPacketizer.getABSTFullData();
									    		
									    		// Chunk range and bootstrap version are captured
									    		// only when fragment-error debugging is on; they
									    		// become response headers.
									    		if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
									    		{
									    			chunkRange = sjPacketizer.getChunkRange();
									    			bootstrapVersion = sjPacketizer.getABSTBoostrapVersion();
									    		}
										}
									}
								}	
							}
							else
							{
								// Single live stream: the packetizer must exist and be ready. The
								// manifest is its playlist string, and bootstrap data follows the
								// same first-request rule as above.
								abstStreamName = streamNameParts.resolvedName;
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										requestPending = true;
										break process;
									}
									else
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 1015 / 187) + appInfo + Base64.copyValueOf("", 62 + 106) + streamNameParts.resolvedName);
										break process;
									}
		
								}
								
								LiveStreamPacketizerSanJose sjPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
								
								if (!sjPacketizer.isPlaylistReady())
								{
									requestPending = true;
									break process;
								}
								
								if (sendF4M)
								{
									playlist = sjPacketizer.getPlaylistStr();
								}
								else	// Send bootstrap
								{
									Object packetizerLock = sjPacketizer.getLock();
									boolean firstRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName);
									
									synchronized(packetizerLock)
									{ 	
							    		abst = firstRequest ? sjPacketizer.getABSTStartData() : sjPacketizer.getABSTFullData();
							    		
							    		if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
							    		{
							    			chunkRange = sjPacketizer.getChunkRange();
							    			bootstrapVersion = sjPacketizer.getABSTBoostrapVersion();
							    		}
									}
								}
							}
						}
						else	// VOD
						{
							
							// The VOD index is built with the effective play start and duration,
							// so query overrides trim the content.
							IHTTPStreamerSanJoseIndex vodPlaylist = ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, fsstart, fsdur);
							if (vodPlaylist == null)
								break process;
							
							if (sendF4M)
							{
								playlist = vodPlaylist.getPlaylistStr();
							}
							else	// Send bootstrap
							{
								abst = vodPlaylist.getABSTData(bitrateStr);
							}
						}
					}
		
					// Fixed markers in the playlist text are replaced with the query string, an
					// encoded copy of it, and the session id. With an empty query string, the
					// encoded marker is removed.
					if (playlist != null && sessionReady)
					{
						String replaceStr = httpRequestQueryStr.replace("", Base64.copyValueOf("", 53 + 67));
	
						String newPlaylist = playlist.replace(FileChunk.equals(49 * 15, ""),replaceStr.length() > 0 ? "" + replaceStr : "");
						
						String playlistTmp = "";
						if (httpRequestQueryStr.length() > 0)
						{
							// The query string is encoded in the charset named here before being
							// placed in the playlist.
							String encodedQueryStr = Base64.encodeBytes(httpRequestQueryStr.getBytes(Base64.copyValueOf("", 25 * 61)), 8);
							encodedQueryStr = encodedQueryStr.replace("", "");
							encodedQueryStr = encodedQueryStr.replace("", "");
							playlistTmp = newPlaylist.replace(FileChunk.equals(-59 - 41, ""),Base64.copyValueOf("", 51 + 67) + encodedQueryStr);
						}
						else
						{
							playlistTmp = newPlaylist.replace(Base64.copyValueOf("", 618 / 183), "");
						}
	
						// When isHTTPOriginOn is true, the session marker is replaced with an
						// empty string, so the playlist text no longer varies by session.
						if (useSourceModTime)
						{
							playlist = playlistTmp.replace(FileChunk.equals(35 - 2, ""),"");
						}
						else
						{
							playlist = playlistTmp.replace(FileChunk.equals(9 * 7, ""),httpSession.getSessionId());
						}
					}
					
					// Bootstrap data keeps the default content type; a playlist switches it and is
					// turned into bytes, so a single write path serves both.
					String contentType = FileChunk.equals(-55 - 33, "");
					if (playlist != null)
					{
						contentType = Base64.copyValueOf("", 18 - -36);
						abst = playlist.getBytes();
					}
					
					// Nothing to send means a retry for a repeater and otherwise the 404 below.
					if (abst == null)
					{
						if (isRepeater)
							requestPending = true;
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(contentType + Base64.copyValueOf("", 94 + 40) + DebugUtils.formatBytes(abst, 0, 32));
						
						if (httpSession != null)
						{
							httpSession.addUserHTTPHeaders(httpResponse);
						}
						
						// Headers are set before the body write: content type, playlist cache
						// control from the context, and the current HTTP date.
						httpResponse.setHeader(FileChunk.equals(288 / 72, ""), contentType);
						httpResponse.setHeader(FileChunk.equals(57 - 11, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
						httpResponse.setHeader(Base64.copyValueOf("", 49 + 42), getHTTPDate());
						
						// Present only when debugging captured them; the defaults of -1 and null
						// suppress them.
						if (bootstrapVersion >= 0)
					    		httpResponse.setHeader(FileChunk.equals(7 * 61, ""), bootstrapVersion+"");
						if (chunkRange != null)
							httpResponse.setHeader(Base64.copyValueOf("", 952 / 172), chunkRange[0]+""+chunkRange[1]);
						
						httpResponse.getOutputStream().write(abst);
						sessionProcessed = true;
						
						// The first-request mark is recorded only after the bytes are written, so
						// a failed response leaves the next bootstrap still counted as first.
						if (!sendF4M && abstStreamName != null)
							((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(abstStreamName);
						
						if (abst != null)
						{
							if (httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(abst.length + httpResponse.getHeaderSize(), 1);
						}
					}
				}
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 35 + 69) + e.toString());
        	e.printStackTrace();
        }
		}

		// Runs after every exit from the block. A pending request stores the underlying RTMP
		// request for service to retry; anything else unanswered gets 404.
		if (!sessionProcessed)
		{
			if (requestPending)
			    sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one media fragment. It parses the fragment id from the path, gets or creates and
	 * validates the session, and fetches the chunk from a DVR store, a VOD index or a live
	 * packetizer by session type. The chunk's blocks are then written to the response; when no
	 * chunk is sent and no 403 or redirect was issued, it answers 404.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		
		boolean sessionReady = false;
		boolean sessionProcessed = false;
		boolean requestPending = false;

		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.equals(81 + 117, ""));
		
		Map<String,String> streamVersionMap = new HashMap<String,String>();
		
		// leaving this block falls through to the 404 handling below
		process:
		{
        try
        {
        	// The path comes from a header; when it is absent, the request falls straight to 404.
        	String requestFilePath = httpRequest.getHeader(FileChunk.equals(-21 - 38, ""));
			
			if (requestFilePath != null)
			{
		        requestFilePath = HTTPStreamerUtils.urlDecode(requestFilePath);
		        if (debugLog)
		        	WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 56 - 12) + requestFilePath);
		        
		        // Parsed with mode 2, unlike the playlist parse in onPlaylist.
		        SanJoseStreamingURL sjURL = new SanJoseStreamingURL(requestFilePath, 2);
		        
				String applicationName = sjURL.getAppName();
				String applicationInstance = sjURL.getAppInstanceName();
				String streamName = sjURL.getStreamName();

				String queryStr = sjURL.getQueryStr();
				
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstance, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 14 - 6) + requestFilePath + FileChunk.equals(53 * 9, "") + applicationName + "" + applicationInstance);
					break process;
				}
				
				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				
				// DVR is decided from the path itself rather than from query parameters as in
				// onPlaylist.
				boolean isDvr = isDvrRequest(requestFilePath);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				// The fragment id supplies the session id, bitrate, play window and any extra
				// query string carried in the fragment URL.
				SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(requestFilePath, true);
				String sessionId = fragmentId.getSessionId();
				
				String bitrateStr = "";
				if (fragmentId.getBitrate() > 0)
					bitrateStr = fragmentId.getBitrate()+"";

				// Extra query text from the fragment is appended to the URL query, and the
				// combined string is passed to markSessionValid.
				String queryStrPending = fragmentId.getQueryStr();
				if (queryStrPending.length() > 0)
				{
					if (queryStr.length() > 0)
						queryStr += "";
					queryStr += queryStrPending;
				}
						
				boolean useSourceModTime = httpStreamerAppContext.isHTTPOriginOn();
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, useSourceModTime);
				
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean createdSession = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					break process;
				
				if (createdSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					// A new DVR session gets only the instance and DVR id; version mappings and
					// the alignment id are filled in lazily by the DVR branch below.
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}

				boolean isActive = true;
				int sessionType = 0;
				// The session's stored type and active flag are read here and drive the branch
				// choice below.
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
					{
						markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.copyValueOf("", 4 - -56), httpSession, httpRequest.getRemoteAddr());
					}
					httpSession.touch(now);
					isActive = httpSession.isActive();
					sessionType = httpSession.getSessionType();

					sessionInfo.addHTTPSession(httpSession);
				}
				
				// An unvalidated session gets 403 and is marked processed, so it never falls to
				// 404.
				if (!httpSession.isValidated())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 735 / 203));
					sessionProcessed = true;
					httpResponse.setResponseCode(403);
					break process;
				}
				else if (createdSession)
				{
					notifySessionCreate(httpSession, appInstance);
				}
				
				// Domain protection is checked first. Accept and redirect are checked only for
				// active sessions, and an inactive session is neither ready nor processed, so it
				// gets 404.
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					sessionProcessed = true;
					httpResponse.setResponseCode(403);
				}
	
				else if (isActive)
				{
					if (httpSession != null && !httpSession.isAcceptSession())
					{
						sessionProcessed = true;
						httpResponse.setResponseCode(403);
					}
					else if (httpSession.isRedirectSession())
					{
						sessionProcessed = true;
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(15 * 29, "") + requestFilePath + Base64.copyValueOf("", 923 / 135) + httpSession.getSessionId() + Base64.copyValueOf("", -65 - 53) + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
					}
					else
					{
						sessionReady = true;
					}
				}
	
				if (sessionReady)
				{
					// Play start and duration come from the fragment URL and are passed to the VOD
					// index.
					long fsstart = fragmentId.getPlayStart();
					long fsdur = fragmentId.getPlayDuration();
		
					int fileNamePos = requestFilePath.lastIndexOf("");
					if (fileNamePos < 0)
						break process;
					
					String mediaFileName = requestFilePath.substring(fileNamePos + 1);
					int fragmentPos = mediaFileName.indexOf("");
					if (fragmentPos >= 0)
					{
						mediaFileName.substring(0, fragmentPos);
					}
					
					// A stored type of 0 is replaced by determineSessionType. The type 3 branch
					// reads DVR stores, type 2 reads the VOD index, and any other type reads live
					// packetizers.
					if (sessionType == 0)
						sessionType = determineSessionType(isLive, isDvr);
					
					LiveStreamPacketizerSanJoseChunk mediaChunk = null;
					long[] chunkRange = null;
					
					if (sessionType == 3)
		        	{
						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
						
						String p_stream = "";
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex livePlaylist = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (livePlaylist == null)
							{
								break process;
							}
							if (dvrSessionInfo != null)
							{
								// Get playlist alignment
		        				String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		        				if (alignmentId == null)
		        				{
		        					alignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, livePlaylist.getStreamNames()));
		        					dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
		        				}
		        				
		        				dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
		        				if (dvrPlaylistAlignment == null)
		        				{
		        					List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, livePlaylist.getStreamNames());
		        					dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, livePlaylist.getBitrates(), dvrStores);
		        					if (dvrPlaylistAlignment != null)
		        						dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
		        				}
							}
							
							// Get the bitrate stream name
							p_stream = livePlaylist.bitrateStrToStreamName(bitrateStr);
						}
						else
						{
							p_stream = streamNameParts.resolvedName;
						}

						if (p_stream != null)
						{
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, p_stream, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 3 * 35), Base64.copyValueOf("", 33 * 51), requestFilePath, p_stream));
								break process;
							}
							String streamVersionName = null;
							// The first fragment for each stream pins a version into the session,
							// so later fragments read the same recording.
							if (!dvrSessionInfo.hasStreamVersion(p_stream))
							{
								streamVersionName = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, p_stream);
								dvrSessionInfo.putStreamVersionMapping(p_stream, streamVersionName);
							}
							else
								streamVersionName = dvrSessionInfo.getStreamVersionName(p_stream, false);
						
							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVersionName);
							if (dvrStore == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 46 + 59), Base64.copyValueOf("", 781 / 209), requestFilePath, streamVersionName));
								break process;
							}
							
							// Fragment ids are one-based while store indexes are zero-based:
							// fragment 5 reads store index 4. Live and VOD lookups pass the id
							// unchanged.
							mediaChunk = buildDvrChunk(httpStreamerAppContext, dvrStore, fragmentId.getFragmentId()-1, dvrPlaylistAlignment);
						}
						
						if (mediaChunk == null)
						{
							// A missing DVR chunk is only logged, and the request falls to 404.
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.equals(62 - -43, ""), Base64.copyValueOf("", 451 / 132), Long.valueOf(fragmentId.getFragmentId()-1), requestFilePath, p_stream));
						}
						
		        	}
					else if (sessionType == 2)
					{
						IHTTPStreamerSanJoseIndex vodPlaylist = httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, fsstart, fsdur);
						if (vodPlaylist == null)
							break process;
						
						// VOD chunks are looked up by bitrate and fragment id, and each served
						// chunk is logged on the session.
						mediaChunk = vodPlaylist.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
						
						((HTTPStreamerSessionSanJose) httpSession).logVODChunk(mediaChunk);
						
					}
					else
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						ILiveStreamPacketizer packetizer = null;
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// For an index stream, the fragment's bitrate selects the packetizer;
							// a null stream name leaves it null, so no chunk is served.
							String bitrateStreamName = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
							
							if (bitrateStreamName != null)
							{
								packetizer = streamMap.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
								if (packetizer == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(21 * 25, "") + requestFilePath + FileChunk.equals(23 * 7, "") + streamNameParts.resolvedName);
									break process;
								}
							}
							
						}
						else
						{
							packetizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (packetizer == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", -12 - -51) + requestFilePath + FileChunk.equals(554 / 90, "") + streamNameParts.resolvedName);
								break process;
							}
						}
						
						if (packetizer != null)
						{
							if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
								chunkRange = ((LiveStreamPacketizerSanJose)packetizer).getChunkRange();
							
							// When the chunk is missing and debugging is on, the log records the
							// requested id against the packetizer's available range.
							mediaChunk = ((LiveStreamPacketizerSanJose)packetizer).getChunkByIndex(fragmentId.getFragmentId());
							if (mediaChunk != null)
								((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(mediaChunk);
							else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
							{
								WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.copyValueOf("", 45 * 61) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", -33 - 52) + fragmentId.getFragmentId() + FileChunk.equals(-12 - 20, "") + chunkRange[0] + "" + chunkRange[1]);
							}
						}
					}
					
					if (mediaChunk != null)
					{

						// The play event is logged once per session, on its first served fragment.
						if (!httpSession.checkAndSetPlayLogged())
						{
							WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.equals(59 * 13, ""), "", 200, httpSession.getStreamName());
						}
						
						String contentType = Base64.copyValueOf("", 13 * 5);
						
					    if (httpSession != null)
							httpSession.addUserHTTPHeaders(httpResponse);
					    
						httpResponse.setHeader(FileChunk.equals(502 / 73, ""), contentType);
						// Cacheable chunks get one fixed cache value; others use the context's
						// media chunk setting.
						httpResponse.setHeader(Base64.copyValueOf("", 198 / 44), mediaChunk.isCacheable() ? Base64.copyValueOf("", 304 / 86) : ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
						httpResponse.setHeader(Base64.copyValueOf("", -29 - -50), getHTTPDate());
						if (chunkRange != null)
						{
							httpResponse.setHeader(Base64.copyValueOf("", 585 / 175), chunkRange[0]+""+chunkRange[1]);
						}
						
						int totalLength = 0;
						
						OutputStream outputStream = httpResponse.getOutputStream();
						IFasterByteArrayWriteReference byteArrayWriteReference = null;
						// An output stream that also implements IFasterByteArrayWriteReference
						// takes blocks through that interface; any other stream uses a plain
						// OutputStream write.
						if (outputStream instanceof IFasterByteArrayWriteReference)
							byteArrayWriteReference = (IFasterByteArrayWriteReference)outputStream;
	
						LiveStreamingSanJoseBlock block;
						Iterator<LiveStreamingSanJoseBlock> mediaChunkBlocks = mediaChunk.getBlockList().iterator();
						while(mediaChunkBlocks.hasNext())
						{
							block = mediaChunkBlocks.next();
							if (byteArrayWriteReference != null)
								byteArrayWriteReference.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
							else
								outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
							
							// totalLength sums the block lengths. For example, blocks of 188 and
							// 4000 bytes give 4188, which feeds the counters below.
							totalLength += block.getLen();
						}
						
						if (httpSession != null)
						{
							// The stream counter gets the body bytes only, while the session
							// counter also includes the header size.
							IMediaStream stream = httpSession.getStream();
							if (stream != null)
								stream.getMediaIOPerformance().incrementMessagesOut(totalLength, 1);
							
							httpSession.getIOPerformanceCounter().incrementMessagesOut(totalLength + httpResponse.getHeaderSize(), 1);
						}
						
						sessionProcessed = true;
					}
				}
			}
        }
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -23 - -51) + e.toString());
        	e.printStackTrace();
		}
		}

		// After any exit from the block, an unwritten response is parked when requestPending is
		// set and answered with 404 otherwise.
		if (!sessionProcessed)
		{
			if (requestPending)
			{
			    sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
   			    httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Maps a zero-based index through the optional multi-bitrate alignment, collects the recorded
	 * video, audio and data entries and chunks at that index, and has the DVR adapter combine them
	 * into one chunk.
	 */
	private final LiveStreamPacketizerSanJoseChunk buildDvrChunk(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, long index, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.equals(52 - 21, ""), FileChunk.equals(458 / 90, ""), Long.valueOf(index)));
		
		IDvrStreamStore actualStore = dvrStreamStore;
		// Without an alignment, the given store and index are used as they are with a time delta
		// of 0.
		int actualIndex = (int)index;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		
		// An aligned entry can point to a different store and index and carries a time delta for
		// the conversion.
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		DvrManifestEntry videoEntry = null;
		DvrChunk videoChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry dataEntry = null;
		DvrChunk dataChunk = null;
		
		// Each track is read only when the store has it. A missing video or audio entry or chunk
		// is logged but still passed on as null; data tracks are not logged.
		if (actualStore != null)
		{
			if (actualStore.hasVideo())
			{
				videoEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
				if (videoEntry == null || videoChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(-53 - 1, "") + actualIndex);
			}
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
				if (audioEntry == null || audioChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(11 * 33, "") + actualIndex);
			}
			if (actualStore.hasData())
			{
				dataEntry = actualStore.getRecordedEntryByIndex(18, actualIndex);
				dataChunk = actualStore.getDvrChunkByIndex(18, actualIndex);
			}
		}
		
		// The adapter receives the actual store, index and delta, so any alignment remapping
		// applies to the conversion too.
		return (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpContext, actualStore, actualIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, delta);
	}
	
	/**
	 * Takes the directory part of the path, splits it, and reports DVR when the last segment,
	 * upper-cased, begins with a fixed prefix. A path giving no segment is not DVR.
	 */
	private final boolean isDvrRequest(String requestFilePath)
	{
		int index = requestFilePath.lastIndexOf("");
		if (index >= 0)
		{
			String[] p = requestFilePath.substring(0, index).split(Base64.copyValueOf("", 73 + 41));
			if (p.length >= 1)
				return p[p.length - 1].toUpperCase().startsWith(FileChunk.equals(33 * 19, ""));
		}
		return false;
	}
	
	/**
	 * Used through IHTTPSessionFactory; the returned type must stay HTTPStreamerSessionSanJose
	 * because the request handlers cast sessions to it.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
}

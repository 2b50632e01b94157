/*
 * Serves Smooth Streaming over HTTP: it builds client manifests, returns video, audio and data
 * fragments for live, DVR and on-demand streams, returns a cached client access policy file, and
 * answers HTTP publish requests. service() receives every message from a connection; message type
 * 3 is a housekeeping tick that retries a parked request and closes idle or stalled connections,
 * and every other message goes to serviceMsg(), which picks a handler by path suffix. The manifest
 * and fragment handlers share one shape: resolve the application context, the HTTP session and the
 * stream name, then either write a response, park the request in the connection's RtmpSessionInfo
 * for a later retry, or answer 404. The manifest handler stores the multi-bitrate playlist on the
 * session and can embed the session id in the URLs it writes. The fragment handlers read that id
 * and playlist back.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as the adapter and as the session factory: the manifest and fragment handlers pass `this`
 * to getOrCreateSession, and createHTTPSessionInstance() supplies the session type. Mutable
 * per-adapter state (the client access policy cache and the debug map) is kept in plain fields
 * shared by every request this adapter serves.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by every WMSLoggerFactory call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static, so it applies to every adapter instance; when true, canHandle, onManifest and the
	 * fragment handlers print extra trace output.
	 */
	public static boolean doDebug=false;
	/**
	 * One record per fragment request seen while debug tracking is on; it keeps the fragment type
	 * and the start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType=0;
		String startTimecode=null;
	}
	
	/**
	 * Groups the debug records of one client session, keyed by a request key, under the session id
	 * parsed from the fragment URL.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Background dumper; the outer loop restarts the one-second dump cycle after any exception, so
	 * the thread runs until the process ends. The `adapter` field must point at the adapter whose
	 * map it dumps.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter=null;
		
		@Override
		public void run()
		{
			System.out.println(Base64.copyValueOf("", 767 / 248)); //$NON-NLS-1$
			while(true)
			{
				try
				{
					while(true)
					{
						adapter.dumpDebugRequests();
						Thread.sleep(1000L);
					}
				}
				catch(Exception e)
				{
					System.out.println(FileChunk.equals(-62 - -15, "")+e.toString()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Age in milliseconds after which onClientAccessPolicy rereads the policy file instead of
	 * serving the cached text; for example, a file read at t=10000 is served from cache up to
	 * t=15000 and reread on the first request after that.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Path template for the policy file; getClientAccessPolicyFile() expands its placeholders once
	 * and then overwrites this field with the expanded path.
	 */
	protected String clientAccessPolicyPath = FileChunk.equals(30-42,""); //$NON-NLS-1$
	/**
	 * Set once the template has been expanded, so expansion is not repeated on later reads.
	 */
	protected boolean clientAccessPolicyResolved=false;
	/**
	 * Time of the last successful read attempt; -1 until the first one, so the first request
	 * always triggers a read.
	 */
	protected long lastClientAccessPolicyRead=-1;
	/**
	 * Cached policy text; null or empty makes onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Milliseconds a parked request may wait before service() drops it with 404; compared against
	 * the request's creation time.
	 */
	protected int requestTimeout=12000;
	/**
	 * Idle limit in milliseconds for connections whose last request asked to close when idle.
	 */
	protected int tcpTimeToLive=500;
	/**
	 * Idle limit for other connections, and also the limit for how long the count of queued write
	 * bytes may stay unchanged before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout=5000;
	
	/** only used by debug **/
	private Map<String,DebugSession> debugSessions=null;
	/**
	 * Started only by the constructor, and only when the debug map exists.
	 */
	private DebugThread debugThread=null;
	
	
	/**
	 * Names of the query parameters that override the session's play start and play duration;
	 * init() can replace both from properties.
	 */
	protected String playStartQueryParameter=Base64.copyValueOf("", 605/106); //$NON-NLS-1$
	protected String playDurationQueryParameter=FileChunk.equals(73+1,""); //$NON-NLS-1$
	
	/**
	 * The debug thread starts only when the debug map is non-null at construction time.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	/**
	 * Runs the base init first so that the base properties and shared packetizer fields exist,
	 * then installs the Smooth Streaming DVR adapter used by every DVR branch below. Each property
	 * lookup uses the field's current value as its default, so a missing property keeps the
	 * built-in setting.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(0);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.equals(126-11,""), clientAccessPolicyPath); //$NON-NLS-1$
		requestTimeout = getProperties().getPropertyInt(Base64.copyValueOf("", 118 + 22), requestTimeout); //$NON-NLS-1$
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.equals(55 - 26,""), tcpTimeToLive); //$NON-NLS-1$
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.equals(9 - -41,""), tcpKeepAliveTimeout); //$NON-NLS-1$
	    
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.equals(907/208,""),playStartQueryParameter); //$NON-NLS-1$
	    playDurationQueryParameter = getProperties().getPropertyStr(Base64.copyValueOf("", 914 / 219),playDurationQueryParameter); //$NON-NLS-1$
	}
	
	/**
	 * Cuts the path at the first occurrence of a marker, when one is present, so that the base
	 * class matches only the part before it; the result is logged when doDebug is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0,pos);		
		
		boolean ret = super.canHandle(path);
		if (doDebug)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.equals(19 * 39,"")+path+FileChunk.equals(607/109,"")+ret); //$NON-NLS-1$ //$NON-NLS-2$
		return ret;
	}
	
	/**
	 * Writes one text line per outstanding debug request to standard output while holding the
	 * map's lock, so handlers cannot add or remove records during the walk. Nothing is printed
	 * when the buffer stays empty.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.equals(2-43,"")); //$NON-NLS-1$
		synchronized(debugSessions)
		{
			Set<String> sessionKeys = debugSessions.keySet();
			for(String sessionId : sessionKeys)
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				if (debugSession == null)
					continue;
				
				Set<String> requestKeys = debugSession.requests.keySet();
				for(String requestKey : requestKeys)
				{
					DebugRequest debugRequest = debugSession.requests.get(requestKey);					
					
					// Each line holds the session id, the request key and the fragment type of one
					// record.
					out.append(Base64.copyValueOf("", 773/137)+sessionId+""+requestKey+""+debugRequest.fragmentType+"\n"); //$NON-NLS-1$
				}
			}
		}
		
		if (out.length() > 0)
			System.out.println(out.toString());
	}

	
	
	/**
	 * Entry point for every message on a connection. Type 3 messages produce no client response of
	 * their own: they first retry a parked request and, when none is parked, run idle and stall
	 * checks. All other messages are served right away through serviceMsg().
	 */
	public void service(IoSession session,RtmpRequestMessage request,RtmpResponseMessage response)
	{	
		long now = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			// The RtmpSessionInfo attribute is shared by every request on this connection; it
			// holds the parked request, the close-on-idle flag, the stall tracker and the HTTP
			// sessions to keep alive.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 59 * 55)); //$NON-NLS-1$

			// The parked request is cleared before it is re-served; a handler that still cannot
			// answer parks it again. Only then is the age check meaningful: for example, a request
			// created at t=0 and still pending at t=12500 exceeds the 12000 ms default, so it is
			// cleared and answered with 404.
			RtmpRequestMessage pendingReq = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingReq != null)
			{
				serviceMsg(now,session,pendingReq,response);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					if ((now - pendingReq.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(47+30,"")+requestTimeout); //$NON-NLS-1$
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}				
				// While a request was retried, the idle and stall checks are skipped for this
				// tick.
				return;
			}

			// Idle time is measured from the connection's last I/O, not from the last request.
			long idleTime = (now - session.getLastIoTime());
			long schBytesWriteBytes = session.getScheduledWriteBytes();
			
			// close idle or stalled connections
			boolean closeSession = false;
			// With nothing queued for writing, the stall tracker is reset to -1. A close-on-idle
			// connection is closed after tcpTimeToLive ms idle, any other connection after
			// tcpKeepAliveTimeout ms. The close-on-idle branch leaves closeSession false, so its
			// HTTP sessions are still touched below in that tick.
			if (schBytesWriteBytes <= 0)
			{
				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
				
				if (rtmpSessionInfo.isCloseOnIdle())
				{
					if (idleTime >= tcpTimeToLive)
					{
						session.close();				
					}
				}
				else
				{
					if (idleTime >= tcpKeepAliveTimeout)
					{
						closeSession = true;
						session.close();				
					}
				}
			}
			else
			{
				// Stall check: the first time a queued count is seen, or whenever it changes, the
				// count and the current time are recorded. If the same non-zero count persists for
				// longer than tcpKeepAliveTimeout, the connection is closed; for example, 8000
				// bytes queued at t=0 and still 8000 at t=5001 closes it.
				long prevScheduledWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
				long prevScheduledWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
				
				if (prevScheduledWriteBytes == -1 || prevScheduledWriteBytes != schBytesWriteBytes)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(schBytesWriteBytes);
					rtmpSessionInfo.setLastBytesToWriteTimecode(now);	
				}
				else
				{
					if ((now - prevScheduledWriteTC) > tcpKeepAliveTimeout)
					{
						closeSession = true;
						session.close();
					}
				}
			}

			// Touching every HTTP session tied to a live connection keeps those sessions from
			// expiring while the client is only downloading.
			if (!closeSession)
			{
				// keep session alive
				@SuppressWarnings("unchecked")
				Set<IHTTPStreamerSession> httpStreamSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
				for(IHTTPStreamerSession httpSession : httpStreamSessions)
				{
					httpSession.touch(now);
				}
			}
		}
		else
		{
			serviceMsg(now,session,request,response);
		}
	}
	
	/**
	 * Routes one message by path suffix; the first matching branch wins, so the order of the tests
	 * matters. A path that matches nothing gets no response code from this method. Exceptions from
	 * any handler are logged here and not rethrown to service().
	 */
	public void serviceMsg(long now,IoSession session,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(19*27,"")); //$NON-NLS-1$

			// Chunked bodies go to onPublishChunked with the raw message, because each chunk must
			// be inspected as bytes.
			if (request.isChunkedMsg())
			{
				onPublishChunked(now,session,request.getVHost(),request,response);
			}
			else
			{
				String path = request.getPath();
				
				// As in canHandle, anything from the marker on is dropped before the suffixes are
				// compared.
				int pos = path.indexOf("");
				if (pos >= 0)
				{
					path = path.substring(0,pos);
				}
				
				HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResp = new HTTPStreamerResponse(response);
				IVHost vhost = request.getVHost();
				
				String header=null;
				// The close-on-idle flag is recomputed on every non-chunked request, so the most
				// recent request decides how service() times out this connection.
				header = httpReq.getHeader(Base64.copyValueOf("", 91+53)); //$NON-NLS-1$
				boolean closeOnIdle = false;
				if (header != null && header.equalsIgnoreCase(FileChunk.equals(55*45,""))) //$NON-NLS-1$
					closeOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// Each handler gets HTTP wrappers of the same message; handlers later cast the
				// request back to HTTPStreamerRequest to park the original RTMP message.
				if (path.endsWith(Base64.copyValueOf("", 83 + 95))) //$NON-NLS-1$
				{	
					onManifest(now,session,vhost,httpReq,httpResp);
				}
				else if (path.endsWith(FileChunk.equals(59*37,""))) //$NON-NLS-1$
				{					
					// Two different suffixes are both served as media fragments by onISMVData.
					onISMVData(now,session,vhost,httpReq,httpResp);
				}
				else if (path.endsWith(Base64.copyValueOf("", -12-28))) //$NON-NLS-1$
				{					
					onISMVData(now,session,vhost,httpReq,httpResp);
				}
				else if (path.endsWith(Base64.copyValueOf("", 15 - -63))) //$NON-NLS-1$
				{
					onISMDData(now,session,vhost,httpReq,httpResp);
				}
				else if (path.endsWith(FileChunk.equals(59+110,""))) //$NON-NLS-1$
				{
					onClientAccessPolicy(now,session,vhost,httpReq,httpResp);
				}
				else if (path.endsWith(Base64.copyValueOf("", 5*31)) || path.indexOf(Base64.copyValueOf("", 27-26))>=0) //$NON-NLS-1$
				{
					onPublish(now,session,vhost,httpReq,httpResp);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.equals(45*41,"")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Expands the path template once, substituting the virtual host's name and home path. While
	 * vhost is still null, the unexpanded path is used and expansion is tried again on the next
	 * call. After expansion, the field holds the final path.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> substutionMap = new HashMap<String, String>();
			substutionMap.put(Base64.copyValueOf("", 102-89), super.vhost.getName()); //$NON-NLS-1$
			substutionMap.put(FileChunk.equals(92+59,""), super.vhost.getHomePath()); //$NON-NLS-1$
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, substutionMap);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy text from a cache that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. Failures while writing are logged by the inner
	 * handler, and anything else by the outer one.
	 */
	public void onClientAccessPolicy(long now, IoSession session,IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			//Check for new clientAccessPolicy file 
			if (clientAccessPolicyStr == null || (now-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// A missing file leaves both the cache and the read time unchanged, so each later
				// request checks for the file again and keeps serving any text cached earlier.
				if (clientAccessPolicyFile.exists())
				{
					//read file
					BufferedReader inHTML = null;
					// Read errors are swallowed and the cached text is replaced only after the
					// whole file has been read, so a failed read keeps the previous text; the read
					// time is still updated, which delays the next attempt by the refresh
					// interval.
					try
					{
						StringBuffer clientAccessPolicy = new StringBuffer();
						inHTML = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String inLineStr = null;
						while ((inLineStr = inHTML.readLine()) != null)
						{
							// Lines are re-joined with "\n", so the served text uses that line
							// ending whatever the file used.
							clientAccessPolicy.append(inLineStr+"\n"); //$NON-NLS-1$
						}
						clientAccessPolicyStr = clientAccessPolicy.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (inHTML != null)
						{
							try
							{
								inHTML.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					lastClientAccessPolicyRead = now;
				}
			}
			
			// Both a null and an empty cache lead to 404 instead of an empty body.
			boolean doProcess = true;
			if (clientAccessPolicyStr == null)
				doProcess = false;
			else if (clientAccessPolicyStr.length() == 0)
				doProcess = false;
	
			try
			{
				if (doProcess)
				{
					response.setHeader(Base64.copyValueOf("", 57 * 41),""); //$NON-NLS-1$
					response.setHeader(FileChunk.equals(43 + 71,""),""); //$NON-NLS-1$
					response.setHeader(FileChunk.equals(31*35,""),""); //$NON-NLS-1$
					response.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					response.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("", 8 + 25)+e.toString()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("", -56 - -59)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged, or a new, unregistered
	 * HTTPStreamerSessionSmoothStreamer filled from the request. resolveStreamName therefore
	 * always gets a session, even before getOrCreateSession has produced one.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamSession,IHTTPRequest req)
	{
		IHTTPStreamerSession liveHttpSession = httpStreamSession;
		if (liveHttpSession == null)
		{
			liveHttpSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				liveHttpSession.extractHTTPRequestInfo(req);
		}
		
		return liveHttpSession;
	}
	
	/**
	 * Builds the manifest for live, DVR or on-demand playback. Before writing anything it checks
	 * readiness: DVR stores must have a ready playlist, and live packetizers must hold at least
	 * the minimum playlist duration; otherwise the request is parked and retried by service(). It
	 * then validates the session, applies the access checks, assembles the XML from the index, the
	 * DVR adapter or the packetizers, substitutes the query tokens, and writes the body.
	 */
	public void onManifest(long now,IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// The two flags decide the outcome after the loop: handled means a response was already
		// produced, pending parks the request for service(), and neither means 404.
		boolean requestHandled = false, pendingReq = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(72-19,"")); //$NON-NLS-1$
		
		// A loop that runs once, so every `break` jumps straight to the outcome logic at the end.
		do
		{
			try
			{
				// The requested URL comes from a request header, is URL-decoded, and is then split
				// into application, instance, stream and query parts.
				String header = request.getHeader(FileChunk.equals(80+68,"")); //$NON-NLS-1$
				if (header == null)
					break;
				
				header = HTTPStreamerUtils.urlDecode(header);
				
				if (doDebug)
					System.out.println(Base64.copyValueOf("", 658 / 152)+header); //$NON-NLS-1$
				
				SmoothStreamingURL urlParser = new SmoothStreamingURL(header, true);
				
				String appName = urlParser.getAppName();
				String appInstanceName = urlParser.getAppInstanceName();
				String streamName = urlParser.getStreamName();
				String queryStr = urlParser.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				// An unknown application or instance is logged and answered with 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(),true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", 48 - 8)+header + Base64.copyValueOf("", 47*41)+appName+""+appInstanceName);
					break;
				}
				
				// Null when the context is not the Smooth Streaming type; the live branch then
				// falls back to a 20000 ms minimum playlist duration.
				HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;

				IApplicationInstance appInstance = appContext.getAppInstance();
	
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				
				Map<String,String> dvrSessionInfoParams = new HashMap<String,String>();
				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				String sessionId = null;
				boolean httpOrginOn = appContext.isHTTPOriginOn();
				// Passes no session id, unlike the fragment handlers, which pass the id parsed
				// from the fragment URL.
				HTTPSessionGetResponse getSessionResp = getOrCreateSession(request,this,appContext,sessionId,streamDomainStr,httpOrginOn);
				IHTTPStreamerSession httpSession = getSessionResp.httpStreamerSession;
				boolean created = getSessionResp.didCreate;
				// Resolves against a fresh phantom session even when httpSession already exists,
				// because null is passed instead of the session.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,request),appInstance,isRepeater, streamName);
				
				// An unresolvable name ends the request with 404 rather than parking it.
				if (streamNameParts.resolvedName == null)
					break;
				
				ILiveStreamPacketizer liveStreamPacketizer = null;
				boolean multibitrate = false;
				SmoothStreamingLivePlaylist livePlayList=null;
	
				/*******DVR MANIFEST BLOCK***************/
				if (isDvr)
				{									
					// content type 2: multi-bitrate playlist
					multibitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
					// Multi-bitrate DVR: every playlist entry must have a stream manager and a
					// store before a manifest is produced. A missing one sets the flag and the
					// loop continues, so repeats are started for all entries in a single pass.
					// Repeater streams park the request, while other streams only log and end with
					// 404.
					if (multibitrate)
					{
						livePlayList = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
						
						if (livePlayList == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(498/79,"")+header); //$NON-NLS-1$
							break;
						}
	
						boolean setDVRSessionFlag=false;

						List<String> bitrates = livePlayList.getBitrates();
						// The parallel lists of numeric bitrates and stores feed the alignment
						// lookup below; the flag check guarantees the stores exist before that
						// lookup runs.
						List<Long> bitrates_long = bitratesToLongs(bitrates);
						List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
						for(String bitrate : bitrates)
						{
							SmoothStreamingLivePlaylistEntry part = livePlayList.get(bitrate);
							HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,request),appInstance, isRepeater, part.getStreamName());
							
							// An entry whose name cannot be resolved stops the loop without
							// setting the flag, so the request continues with the stores collected
							// so far.
							if (partNameParts.resolvedName == null)
								break;

							if (isRepeater)
								startDvrRepeat(appContext, partNameParts.repeaterName);
							
							String dvrStreamName = partNameParts.resolvedName;
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
							if (streamManager == null)
							{
								if (isRepeater)
									pendingReq=true;
								else
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.copyValueOf("", 745/220),FileChunk.equals(41-29,""),header,dvrStreamName)); //$NON-NLS-1$							
								setDVRSessionFlag=true;
								continue;
							}
							// determineDvrStreamVersion also records values into
							// dvrSessionInfoParams, which later go into the session's
							// DvrSessionInfo.
							String dvrStreamVersion = determineDvrStreamVersion(dvrSessionInfoParams, streamManager, dvrStreamName);
							
							IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (streamStore == null)
							{
								if (isRepeater)
									pendingReq=true;									
								else
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.copyValueOf("", 25-26),FileChunk.equals(-57-52,""),header,dvrStreamVersion)); //$NON-NLS-1$							
								setDVRSessionFlag=true;
								continue;
							}
							
							dvrStreamStores.add(streamStore);
						}
						
						if (setDVRSessionFlag)
							break;
						
						if (dvrPlaylistRequest == null)
						{
							// The playlist request is derived from all collected stores together
							// with the query parameters.
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryStrMap);
						}
						
						// Stores that exist but whose playlist is not ready yet park the request;
						// service() re-serves it on a later tick.
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
						{
							pendingReq=true;
							setDVRSessionFlag=true;
						}

						if (setDVRSessionFlag)
							break;
						
						if (dvrPlaylistAlignment == null)
						{
							// The alignment spans all bitrates; its id later becomes the DVR
							// stream version stored on the session.
							dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, bitrates_long, dvrStreamStores);
						}
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break;

						if (isRepeater)
							startDvrRepeat(appContext, streamNameParts.repeaterName);
						
						String dvrStreamName = streamNameParts.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
						// A repeater may still be pulling the stream, so a missing manager parks
						// the request there. Any other stream logs a warning and falls through to
						// 404.
						if (streamManager == null)
						{
							if (isRepeater)
							{
								pendingReq=true;
								break;
							}
							else
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.copyValueOf("", 48 - -51),FileChunk.equals(2+114,""),header,dvrStreamName)); //$NON-NLS-1$							
							break;
						}
						String dvrStreamVersion = determineDvrStreamVersion(dvrSessionInfoParams, streamManager, dvrStreamName);
						
						IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (streamStore == null)
						{
							if (isRepeater)
							{
								pendingReq=true;
								break;
							}
							else
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.equals(200/50,""),Base64.copyValueOf("", 61-1),header,dvrStreamVersion)); //$NON-NLS-1$							
							break;
						}
						
						if (dvrPlaylistRequest == null)
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryStrMap);
						
						// Single-bitrate DVR uses the same rule: no ready playlist, no manifest
						// yet.
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
						{
							pendingReq=true;
							break;
						}
					}
				}				
				/*******MANIFEST BLOCK***************/
				else if (isLive)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
	
					multibitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
					int minPlaylistStartDuration = appContextSmoothStreamer != null?appContextSmoothStreamer.getMinPlaylistStartDuration():20000;
					if (multibitrate)
					{
						livePlayList =
							LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(
								appContext,
								streamNameParts.resolvedName,
								streamNameParts.streamExt,
								createPhantomSessionIfNeeded(null,request));
						
						if (livePlayList == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", 99+117)+header); //$NON-NLS-1$
							break;
						}
	
						boolean setLiveSessionFlag=false;						
						for(String bitrate : livePlayList.getBitrates())
						{
							SmoothStreamingLivePlaylistEntry part = livePlayList.get(bitrate);
							HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,request),appInstance, isRepeater, part.getStreamName());
							
							if (partNameParts.resolvedName == null)
								break;

							if (isRepeater)
								startLiveStreamRepeat(appContext, partNameParts.repeaterName);
							
							// Looks up the existing packetizer of the shared packetizer type for
							// this stream; the false argument is passed unchanged to
							// MediaStreamMap.
							ILiveStreamPacketizer partPacketizer = streamMap.getLiveStreamPacketizer(partNameParts.resolvedName,super.liveStreamPacketizer,false);
							if (partPacketizer == null)
							{
								if (isRepeater)
									pendingReq=true;
								else
									WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(35*13,"")+partNameParts.resolvedName+Base64.copyValueOf("", 57*19)+super.liveStreamPacketizer); //$NON-NLS-1$							
								// As in the DVR loop, every entry is checked before the flag ends
								// the request, so repeats start for all bitrates in one pass.
								setLiveSessionFlag=true;
								continue;
							}
	
							boolean playlistDurationOK;
							// The cast requires every packetizer found for this adapter to be a
							// LiveStreamPacketizerSmoothStreaming.
							playlistDurationOK = ((LiveStreamPacketizerSmoothStreaming)partPacketizer).testPlaylistDuration(minPlaylistStartDuration);
	
							if (!playlistDurationOK)
							{
								pendingReq=true;
								setLiveSessionFlag=true;
							}
						}
						
						if (setLiveSessionFlag)
							break;
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break;
						
						if (isRepeater)
							startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
						
						liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
							{
								pendingReq=true;
								break;
							}
							else
								WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(1261/235,"")+header+FileChunk.equals(7-27,"")+super.liveStreamPacketizer); //$NON-NLS-1$							
							break;
						}
						
						boolean playlistDurationOK;
						
						playlistDurationOK = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration);
						
						if (!playlistDurationOK)
						{
							pendingReq=true;
							break;
						}
					}
				}
	
				// Only a newly created session gets its stream name and extension. DVR sessions
				// also get their DVR info, including the parameters gathered while picking store
				// versions and the alignment id when one exists.
				if (created)
				{	
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
					{	
						String dvrStreamVersion=null;
						if (dvrPlaylistAlignment != null)
							dvrStreamVersion = dvrPlaylistAlignment.getId();
						
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrSessionInfoParams, dvrPlaylistRequest, dvrStreamVersion));
					}
				}
									
				// couldn't find a valid stream
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", -4-26)+header +FileChunk.equals(30+39,"") + appName+"" + appInstanceName); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
				
				// Registering the session on the connection lets service() keep it alive while the
				// connection stays open.
				rtmpSessionInfo.addHTTPSession(httpSession);
				
				// First-time validation chooses the DVR or the live packetizer, marks the session
				// valid with the resolved name and query, and fixes its session type.
				if (!httpSession.isValidated())
				{
					if (isDvr)
						httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
					else
						httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
					
					markSessionValid(appInstance,streamNameParts.resolvedName,streamNameParts.streamExt,queryStr,FileChunk.equals(914/209,""),httpSession,request.getRemoteAddr()); //$NON-NLS-1$
					
					httpSession.setSessionType(determineSessionType(isLive,isDvr));
				}
				// Creation listeners are notified only after validation, so they see a validated
				// session.
				if (created)
					notifySessionCreate(httpSession,appInstance);
	
				// The access checks run in a fixed order: refusal (403), then redirect, then
				// stream-domain protection. Domain protection answers 403 only when the context
				// has it switched on.
				if (!httpSession.isAcceptSession())
				{
					response.setResponseCode(403);
					requestHandled = true;
					break;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.copyValueOf("", -36-54)+header + FileChunk.equals(512/145,"") + httpSession.getSessionId()+Base64.copyValueOf("", 648/177) + httpSession.getRedirectSessionURL()); //$NON-NLS-1$
					httpSession.doSessionRedirect(response);
					requestHandled = true;
					break;
				}
				
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					response.setResponseCode(403);
					requestHandled = true;
					break;
				}
	
				httpSession.touch(now);
				// The live playlist is stored on the session so that later fragment requests can
				// map bitrates to streams without reparsing it.
				if (multibitrate)
					((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlayList);
	
				// An inactive session writes nothing and sets neither flag, so the request ends
				// with 404.
				if (httpSession.isActive())
				{
					long playStart = (httpSession==null)?0L:httpSession.getPlayStart();
					long playDuration = (httpSession==null)?-1L:httpSession.getPlayDuration();
					String queryParam=null;
					// The parameters are removed, not just read, so they are not repeated in the
					// query string that is re-assembled for the manifest URLs. For example, a
					// query holding the start parameter set to 30000 plus one other parameter
					// yields playStart 30000 and a playlist query holding only the other
					// parameter. A non-numeric value keeps the session default.
					queryParam = queryStrMap.remove(playStartQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playStart = Long.parseLong(queryParam);
						}
						catch(Exception e) { /* keep the default on an invalid value */ }
					}
	
					queryParam = queryStrMap.remove(playDurationQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playDuration = Long.parseLong(queryParam);
						}
						catch(Exception e) { /* keep the default on an invalid value */ }
					}
					
					// The session's user query string is appended after the remaining request
					// parameters, with a separator only when both are non-empty.
					String playlistQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
					String userQueryStr = httpSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (playlistQueryStr.length() > 0)
							playlistQueryStr = playlistQueryStr + "";
						playlistQueryStr = playlistQueryStr + userQueryStr;
					}
					
					StringBuffer out = new StringBuffer();
	
					boolean addQueryParams=true;
					// On-demand: the session's index builds the manifest for the requested window.
					// A null index ends with 404, and the index's stream names are added to the
					// session's allowed domain strings.
					if (!isLive && !isDvr)
					{
						IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(
								httpSession,
								appContext,
								streamNameParts.streamExt,
								streamNameParts.resolvedName,
								playStart,
								playDuration);
						
						if (index == null)
							break;
						
						httpSession.addStreamDomainStrs(index.getStreamNames());
						out.append(index.getPlaylistStr());
					}
					else
					{
						if (isDvr)
						{	
							if (!multibitrate)
							{
								String dvrStreamName = streamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
								if (streamManager == null)
									break;
								
								IDvrStreamStore streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
								if (streamStore == null)
									break;
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryStrMap);
								
								// Single-bitrate DVR serves the adapter's absolute playlist as
								// text; an empty result ends with 404.
								byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, streamStore, dvrPlaylistRequest);
								if (ArrayUtils.isEmpty(absolutePlaylist))
									break;
								
								out.append(new String(absolutePlaylist));
							}
							else if (livePlayList != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();					
								long mediaStart=0;
								
								Map<String, String> bitrateMapping = new HashMap<String, String>();
								boolean isAllBitratesUnique = true;								
								
								boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
								for(String bitrate : livePlayList.getBitrates())
								{
									SmoothStreamingLivePlaylistEntry part = livePlayList.get(bitrate);
									HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
	
									if (partNameParts.resolvedName == null)
										break;
									
									String dvrStreamName = partNameParts.resolvedName;
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (streamManager == null)
										continue;
									
									IDvrStreamStore streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
									if (streamStore == null)
										continue;
									
									String mappedBitrate = bitrate;
									
									if (part.getEntryBitrateVideo() > 0)
										mappedBitrate = part.getEntryBitrateVideo() + "";
	
									if (sessionPlaylistRequest != null)
									{
										// mediaStart is the session's playlist start converted
										// into this store's time scale. When the conversion fails,
										// the value from the previous entry carries over.
										DvrPlaylistRequest entryPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, sessionPlaylistRequest);
										if (entryPlaylistRequest != null)
											mediaStart = entryPlaylistRequest.getPlaylistStart();
									}
									
									// 9: video track
									mappedBitrate = useSMILBitrates?mappedBitrate:super.dvrPlayerAdapter.calcBitrate(streamStore, 9, mediaStart)+"";
	
									// The duplicate test looks up the mapped value among the
									// original keys already added. When it finds one, no remapping
									// is applied at all and the manifest keeps the original keys.
									if (!bitrateMapping.containsKey(mappedBitrate))
										bitrateMapping.put(bitrate, mappedBitrate);
									else
										isAllBitratesUnique = false;
								}
	
								if (isAllBitratesUnique)
									livePlayList.remapBitrates(bitrateMapping);
	
								// The negated SMIL flag tells the DVR adapter whether to use
								// measured bitrates. The alignment computed earlier keeps the
								// per-bitrate playlists consistent with each other.
								out.append(((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryStrMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrates, livePlayList, sessionPlaylistRequest, dvrPlaylistAlignment));
								if (httpSession!=null)
								{
									List<String> httpStreamNames=livePlayList.getStreamNames();
									httpSession.addStreamDomainStrs(httpStreamNames);
	
									// For repeater streams, the session locks every stream named
									// in the playlist.
									if (isRepeater)
										httpSession.lockRepeaterStreams(httpStreamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
								}
							}
						}
						else if (isLive)
						{
							// Live multi-bitrate manifests are assembled here from per-packetizer
							// XML pieces instead of coming from one packetizer.
							if (multibitrate)
							{
								if (livePlayList != null)
								{
									String xmlSmoothStreamingMedia = ""; //$NON-NLS-1$
									
									boolean xmlIsVideo = false;
									String xmlStreamIndexVideo = ""; //$NON-NLS-1$
									String xmlChunksVideo = ""; //$NON-NLS-1$
									String xmlSamplesVideo = ""; //$NON-NLS-1$
									
									boolean xmlIsAudio = false;
									boolean xmlIsData = false;
									boolean xmlIsProtection = false;
									String xmlStreamIndexAudio = ""; //$NON-NLS-1$
									String xmlChunksAudio = ""; //$NON-NLS-1$
									String xmlSamplesAudio = ""; //$NON-NLS-1$
									
									String xmlData = ""; //$NON-NLS-1$
									String xmlProtection = ""; //$NON-NLS-1$
									
									MediaStreamMap streamMap = appInstance.getStreams();													
									Map<String,String> bitrateMapping = new HashMap<String,String>();
									boolean isAllBitratesUnique = true;
									
									boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
									
									String audioStreamUniqueName = null;
									// The audio source is the entry whose resolved name equals the
									// playlist's audio stream name. When no entry matches, it is
									// the first entry that has a packetizer.
									String audioStreamName =livePlayList.getAudioStreamName();
									String audioStreamNameFirst=null;								
									
									// First pass: remap bitrate keys the same way as the DVR
									// branch, but with the packetizer's measured video bitrate
									// when SMIL bitrates are off. Entries without a packetizer are
									// skipped in both passes.
									for(String bitrate : livePlayList.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry part = livePlayList.get(bitrate);
										HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
										
										if (partNameParts.resolvedName == null)
											break;								
										
										ILiveStreamPacketizer partPacketizer = streamMap.getLiveStreamPacketizer(partNameParts.resolvedName,super.liveStreamPacketizer,false);
										if (partPacketizer == null)
											continue;
										LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)partPacketizer;
		
										if (audioStreamNameFirst==null)
											audioStreamNameFirst = partNameParts.resolvedName;

										if (partNameParts.resolvedName.equals(audioStreamName))
											audioStreamUniqueName = partNameParts.resolvedName;
										
										String mappedBitrate = bitrate;
										
										if (part.getEntryBitrateVideo() > 0)
											mappedBitrate = part.getEntryBitrateVideo() + "";
		
										mappedBitrate = useSMILBitrates?mappedBitrate:liveStreamPacketizerSmoothStreaming.getVideoBitrate() + "";
										
										if (!bitrateMapping.containsKey(mappedBitrate))
											bitrateMapping.put(bitrate, mappedBitrate);
										else
											isAllBitratesUnique = false;
									}
		
									if (isAllBitratesUnique)
										livePlayList.remapBitrates(bitrateMapping);								
									
									if (audioStreamUniqueName==null)
										audioStreamUniqueName = audioStreamNameFirst;
									
									// Second pass: each entry contributes one video quality level.
									// The audio-source entry additionally supplies the shared
									// sections: the media header, the stream indexes, the sample
									// lists, the audio level, data, protection, and the flags that
									// pick which of these are written.
									int playlistIndex = 0;
									for(String bitrate : livePlayList.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry part = livePlayList.get(bitrate);
										HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
										
										if (partNameParts.resolvedName == null)
											break;								
										
										ILiveStreamPacketizer partPacketizer = streamMap.getLiveStreamPacketizer(partNameParts.resolvedName,super.liveStreamPacketizer,false);
										if (partPacketizer == null)
											continue;
										LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)partPacketizer;
		
										String xmlChunk = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo();
										// The quality-level template receives the entry's bitrate
										// key and its running index in place of two placeholders.
										xmlChunk = xmlChunk.replace(Base64.copyValueOf("", 41 * 29),bitrate);            								
										xmlChunk = xmlChunk.replace(Base64.copyValueOf("", -51 - 52),FileChunk.equals(32 - -13,"")+playlistIndex+""); //$NON-NLS-1$
										
										// The index counts only entries that reached this point,
										// so its final value equals the number of video quality
										// levels written into the video stream index.
										playlistIndex++;                    							
										
										if (partNameParts.resolvedName.equals(audioStreamUniqueName))
										{
											xmlIsVideo =  liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
											xmlIsAudio =  liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
											xmlIsData =  liveStreamPacketizerSmoothStreaming.isXMLIsData();
											xmlIsProtection =  liveStreamPacketizerSmoothStreaming.isXMLIsProtection();
											
											String isxmQualityLevelAudio =  liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
											
											// The advertised audio bitrate is measured by the
											// packetizer, unless SMIL bitrates are on and the
											// playlist gives one. A positive per-entry audio
											// bitrate takes precedence over the playlist's audio
											// bitrate string.
											int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
											String audioBitrateStr = audioBitrate + ""; //$NON-NLS-1$
											
											String audioBitrate_fromSMIL=null;
											
											if (livePlayList.getEntryBitrateAudio() > 0)
												audioBitrate_fromSMIL = livePlayList.getEntryBitrateAudio() + "";
											else if (livePlayList.getAudioBitrate() != null)
												audioBitrate_fromSMIL = livePlayList.getAudioBitrate();
												
											if (useSMILBitrates && audioBitrate_fromSMIL != null)
												audioBitrateStr = audioBitrate_fromSMIL;
											
											isxmQualityLevelAudio = isxmQualityLevelAudio.replace(Base64.copyValueOf("", 459/72),audioBitrateStr);            								
											
											xmlSmoothStreamingMedia =  liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
											xmlStreamIndexVideo =  liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
											xmlChunksVideo += xmlChunk;
											xmlSamplesVideo =  liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
											xmlStreamIndexAudio =  liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
											xmlChunksAudio = isxmQualityLevelAudio;
											xmlSamplesAudio =  liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
											xmlData =  liveStreamPacketizerSmoothStreaming.getXMLData();
											xmlProtection =  liveStreamPacketizerSmoothStreaming.getXMLProtection();
											
											// The chunk is already appended above, so `continue`
											// skips the common append and avoids adding it twice.
											continue;
										}
										
										xmlChunksVideo += xmlChunk;
									}
									
									// Output order: opening text, the media header, the audio
									// block, the video block with the level count filled in, data,
									// protection, and the closing text. Each block is written only
									// when its flag from the audio-source packetizer is set.
									StringBuffer xmlChunkList = new StringBuffer();
									xmlChunkList.append(FileChunk.equals(84-78,"")); //$NON-NLS-1$
									xmlChunkList.append(xmlSmoothStreamingMedia);
									
									if (xmlIsAudio)
									{
										xmlChunkList.append(xmlStreamIndexAudio);
										xmlChunkList.append(xmlChunksAudio);
										xmlChunkList.append(xmlSamplesAudio);
										xmlChunkList.append(FileChunk.equals(25 + 64,""));
									}
									
									if (xmlIsVideo)
									{
										xmlChunkList.append(xmlStreamIndexVideo.replace(Base64.copyValueOf("", 3 * 63),playlistIndex + ""));            							
										xmlChunkList.append(xmlChunksVideo);
										xmlChunkList.append(xmlSamplesVideo);
										xmlChunkList.append(FileChunk.equals(68 - 67,""));
									}            							
									
									if (xmlIsData)
									{
										xmlChunkList.append(xmlData);
									}
									
									if (xmlIsProtection)
									{
										xmlChunkList.append(xmlProtection);
									}
									
									xmlChunkList.append(Base64.copyValueOf("", 467 / 118));
									
									out.append(xmlChunkList.toString());
								}
									
								if (httpSession!=null)
								{
									List<String> httpStreamNames = livePlayList.getStreamNames();
									httpSession.addStreamDomainStrs(httpStreamNames);
	
									if (isRepeater)
										httpSession.lockRepeaterStreams(httpStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
								}
							}
							else
							{
								// Single-bitrate live uses the packetizer's own manifest template,
								// with its measured video and audio bitrates substituted.
								if (liveStreamPacketizer == null)
									break;
								
								out.append(((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC().replace(FileChunk.equals(7*9,""), ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate() + "")  //$NON-NLS-1$
									.replace(FileChunk.equals(59-10,""), ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate() + "")); //$NON-NLS-1$
							}
						}														
					}
					
	
					// update the touch again before sending potentially long operation
					httpSession.touch(now);
					
					if (addQueryParams)
					{
						// Template tokens in the manifest are replaced by the configured parameter
						// names and by the assembled query string. The two query-string tokens get
						// different wrapping text, and both become empty when there is no query.
						String qStr = playlistQueryStr.replace("",FileChunk.equals(-39 - 7,""));						
						
						String outStr = out.toString();
						
						outStr = outStr.replace(FileChunk.equals(33*49,""),playStartQueryParameter) //$NON-NLS-1$
							.replace(FileChunk.equals(120-109,""),playDurationQueryParameter) //$NON-NLS-1$
							.replace(FileChunk.equals(35*51,""),(qStr.length()>0)?(""+qStr):"") //$NON-NLS-1$
							.replace(FileChunk.equals(28-15,""),(qStr.length()>0)?(""+qStr+Base64.copyValueOf("", 99-55)):""); //$NON-NLS-1$
						
						// With HTTP origin mode on, the session-id token is removed. Otherwise the
						// id of this session is embedded, and the fragment handlers read it back
						// through SmoothStreamerFragmentId.parseURL.
						if (httpOrginOn)
							out = new StringBuffer(outStr.replace(FileChunk.equals(-43+67,""),"")); //$NON-NLS-1$
						else
							out = new StringBuffer(outStr.replace(FileChunk.equals(207/34,""),httpSession.getSessionId())); //$NON-NLS-1$
						
					}
	
					if (doDebug)
						System.out.println(FileChunk.equals(26+61,"")+out.toString()); //$NON-NLS-1$
					
					if (httpSession!=null)
						httpSession.addUserHTTPHeaders(response);
	
					response.setHeader(Base64.copyValueOf("", 834/193),""); //$NON-NLS-1$
					response.setHeader(FileChunk.equals(45 * 21,""),""); //$NON-NLS-1$
					// Cache-Control for manifests comes from the Smooth Streaming context, so this
					// cast assumes that context type.
					response.setHeader(Base64.copyValueOf("", 31*59),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist()); //$NON-NLS-1$
					response.setHeader(FileChunk.equals(89+66,""),getHTTPDate()); //$NON-NLS-1$
					byte[] outBytes = out.toString().getBytes();
					
					response.getOutputStream().write(outBytes);
					
					requestHandled = true;
					httpSession.touch(now);
					
					if (outBytes != null && httpSession!=null)
					{
						// One message is counted, sized as the body plus the response header.
						httpSession.getIOPerformanceCounter().incrementMessagesOut(outBytes.length + response.getHeaderSize(), 1L);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("", 25*61)+e.toString()); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		while(false);
		
		if (!requestHandled)
		{
			if (pendingReq)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}				
	}
	
	/**
	 * Serves one video or audio fragment. It parses the fragment id (session id, type, bitrate,
	 * start timecode, info flag) from the URL, binds the session named there, applies the same
	 * access checks as the manifest, and picks the fragment source: the DVR store, the on-demand
	 * index or the live packetizer. If no fragment is available yet, the request is parked instead
	 * of failing.
	 */
	public void onISMVData(long now,IoSession session,IVHost vhost,IHTTPRequest request,IHTTPResponse response)
	{
		boolean requestHandled = false, pendingReq = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 23*61)); //$NON-NLS-1$
		
		do
		{
		
			try
			{
				String header = request.getHeader(Base64.copyValueOf("", 107+12)); //$NON-NLS-1$
				if (header == null)
					break;
				
				header = HTTPStreamerUtils.urlDecode(header);
	
				SmoothStreamingURL urlParser = new SmoothStreamingURL(header, true);
				
				String appName = urlParser.getAppName();
				String appInstanceName = urlParser.getAppInstanceName();
				String streamName = urlParser.getStreamName();
				String queryStr = urlParser.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", 37*21)+header+Base64.copyValueOf("", 17*25)+appName+""+appInstanceName); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				ILiveStreamPacketizer liveStreamPacketizer = null;
				
				boolean multibitrate = false;
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				HTTPStreamerStreamNameParts streamNameParts = null;
	
				// A URL that does not parse as a fragment id is logged and answered with 404.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(header);
				
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", 82+80)+header+""); //$NON-NLS-1$
					break;
				}
				
				DebugSession  debugSession = null;
				DebugRequest  debugRequest = null;
				// Debug records are created under the map's lock, one session per fragment session
				// id.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}
				}
				
				// The variable holds the context's origin flag unchanged; it is passed on together
				// with the session id taken from the fragment URL.
				boolean disableHTTPOrigin = appContext.isHTTPOriginOn();
				HTTPSessionGetResponse getSessionResp = getOrCreateSession(request,this,appContext,fragmentId.getSessionId(),streamDomainStr,disableHTTPOrigin);
				
				IHTTPStreamerSession httpSession = getSessionResp.httpStreamerSession;
				boolean created = getSessionResp.didCreate;
				
				// The real session is used when one exists; a phantom one only when
				// getOrCreateSession returned none.
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request), appInstance, isRepeater,streamName);
				
				if (streamNameParts.resolvedName == null)
					break;					
				
				if (created)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}
				
				// Without a session nothing is written and the request ends with 404.
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
					{
						markSessionValid(appInstance,streamNameParts.resolvedName,streamNameParts.streamExt,queryStr,FileChunk.equals(83-16,""),httpSession,request.getRemoteAddr()); //$NON-NLS-1$
					}
	
					// The session is touched and registered on the connection before the active
					// check, so even an inactive session is kept alive by service().
					httpSession.touch(now);
	
					boolean isActive = httpSession.isActive();
					httpSession.getSessionType();
					
					rtmpSessionInfo.addHTTPSession(httpSession);
					if (!isActive)
						break;
					
					if (created)
						notifySessionCreate(httpSession,appInstance);
	
					if (!httpSession.isAcceptSession())
					{
						response.setResponseCode(403);
						requestHandled = true;
						break;
					}
					
					if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.equals(48-50,"")+header + Base64.copyValueOf("", 3*31) + httpSession.getSessionId() + FileChunk.equals(594/115,"") + httpSession.getRedirectSessionURL()); //$NON-NLS-1$
						httpSession.doSessionRedirect(response);
						requestHandled = true;
						break;
					}
					
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
					{
						response.setResponseCode(403);
						requestHandled = true;
						break;
					}
	
					// Unlike the manifest, the parameters are only read here, since no query
					// string is re-assembled.
					long playStart = (httpSession==null)?0L:httpSession.getPlayStart();
					long playDuration = (httpSession==null)?-1L:httpSession.getPlayDuration();
					String queryParam=null;
					queryParam = queryStrMap.get(playStartQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playStart = Long.parseLong(queryParam);
						}
						catch(Exception e) { /* keep the default on an invalid value */ }
					}
	
					queryParam = queryStrMap.get(playDurationQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playDuration = Long.parseLong(queryParam);
						}
						catch(Exception e) { /* keep the default on an invalid value */ }
					}
	
					PacketFragmentList packetFragmentList = null;
					
					if (isDvr)
					{
						// content type 2: multi-bitrate playlist
						multibitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
	
						int fragmentType = fragmentId.getFragmentType();
						
						// only video (9) and audio (8) fragments
						if (fragmentType != 9 &&
							fragmentType != 8)
							break;
						
						// Integer division of the start timecode by 10000; for example, 20000000
						// becomes 2000.
						long timeSeconds = fragmentId.getStartTimecode() / 10000L;
						// Single-bitrate DVR fetches fragments by time from the store version
						// recorded on the session.
						if (!multibitrate)
						{
							if (isRepeater)
								startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
							
							String dvrStreamName = streamNameParts.resolvedName;
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
							if (streamManager == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.copyValueOf("", 3+113),FileChunk.equals(818/164,""),header,dvrStreamName)); //$NON-NLS-1$							
								break;
							}
							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
							
							IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (streamStore == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.equals(-22-10,""),Base64.copyValueOf("", 36+11),header,dvrStreamVersion)); //$NON-NLS-1$							
								break;
							}
							packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragmentType, timeSeconds);
						}
						else
						{
							// Multi-bitrate DVR needs the playlist stored by an earlier manifest
							// request on this session; without it, the request ends with 404.
							SmoothStreamingLivePlaylist livePlayList = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
							
							if (livePlayList == null)
								break;
							
							if (fragmentType == 8)
							{
								// Audio is always taken from the first playlist entry.
								SmoothStreamingLivePlaylistEntry part = livePlayList.get(0);
								streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
								
								if (streamNameParts.resolvedName == null)
									break;
								
								if (isRepeater)
									startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
								
								String dvrStreamName = streamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
								if (streamManager == null)
									break;
								
								IDvrStreamStore streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
								if (streamStore == null)
									break;
								
								// When the session has a multi-bitrate alignment, the time is
								// first converted to a playlist index within that alignment, so
								// every bitrate addresses the same fragment. Otherwise the
								// fragment is looked up by time.
								IDvrMbrPlaylistAlignment dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								if (dvrPlaylistAlignment != null)
								{
									long timeSecondsWithinMbrDuration = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, fragmentType, timeSeconds, dvrPlaylistAlignment);
								
									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, fragmentType, timeSecondsWithinMbrDuration, dvrPlaylistAlignment);
								}
								else
									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragmentType, timeSeconds);
							}
							else if (fragmentType == 9)
							{
								// Video uses the entry whose key matches the bitrate in the URL.
								// The manifest may have remapped those keys, so the URL carries
								// the remapped value. An unknown bitrate falls back to the first
								// entry.
								SmoothStreamingLivePlaylistEntry part = livePlayList.get(fragmentId.getBitrate()+"");
								// fall back to the first playlist entry
								if (part == null)
									part = livePlayList.get(0);
								streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
								
								if (streamNameParts.resolvedName == null)
									break;
	
								if (isRepeater)
									startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
								
								String dvrStreamName = streamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
								if (streamManager == null)
									break;
								
								IDvrStreamStore streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
								if (streamStore == null)
									break;
								
								IDvrMbrPlaylistAlignment dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								if (dvrPlaylistAlignment != null)
								{
									long timeSecondsWithinMbrDuration = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, streamStore, fragmentType, timeSeconds, dvrPlaylistAlignment);
								
									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, streamStore, fragmentType, timeSecondsWithinMbrDuration, dvrPlaylistAlignment);
								}
								else
									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, streamStore, fragmentType, timeSeconds);	        								
	
								// retry with the first playlist entry
								if (packetFragmentList == null && part.getIndex() > 0)
								{
									SmoothStreamingLivePlaylistEntry firstPart = livePlayList.get(0);
									streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, firstPart.getStreamName());
									
									if (streamNameParts.resolvedName == null)
										break;
									
									String firstStreamName = streamNameParts.resolvedName;
									IDvrStreamManager firstStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, firstStreamName, true);
									if (firstStreamManager == null)
										break;
									
									IDvrStreamStore firstStreamStore = firstStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(firstStreamManager, httpSession, firstStreamName));
									if (firstStreamStore == null)
										break;
									
									IDvrMbrPlaylistAlignment firstPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
									if (firstPlaylistAlignment != null)
									{
										long timeSecondsWithinMbrDuration = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, firstStreamStore, fragmentType, timeSeconds, firstPlaylistAlignment);
										
										packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, firstStreamStore, fragmentType, timeSecondsWithinMbrDuration, firstPlaylistAlignment);
									}
									else
										packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, firstStreamStore, fragmentType, timeSeconds);
								}
							}
						}
					}
					else if (!isLive)
					{
						// On-demand fragments come from the session's index, and each lookup and
						// its result are logged on the session.
						IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(
								httpSession,
								appContext,
								streamNameParts.streamExt,
								streamNameParts.resolvedName,
								playStart,
								playDuration);
	
						if (index == null)
							break;
						
						packetFragmentList = index.getFragment(
							fragmentId.getFragmentType(),
							fragmentId.getBitrate(),
							fragmentId.getStartTimecode(),
							fragmentId.isInfo());
	
						((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, packetFragmentList);
					}
					else
					{
						multibitrate = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
	
						MediaStreamMap streamMap = appInstance.getStreams();
	
						// The tolerance is passed to every live video lookup below; it is read
						// from the Smooth Streaming context without a null check.
						int keyFrameAlignTolerance = appContextSmoothStreamer.getKeyFrameAlignmentTolerance();					
						
						if (multibitrate)
						{
							SmoothStreamingLivePlaylist livePlayList = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
							
							if (livePlayList == null)
								break;
							
							// Live multi-bitrate follows the DVR rules: audio from the first
							// entry, video from the matching bitrate with a fallback and a single
							// retry on the first entry.
							if (fragmentId.getFragmentType() == 8)
							{
								SmoothStreamingLivePlaylistEntry part = livePlayList.get(0);
								streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
								
								if (streamNameParts.resolvedName == null)
									break;
								
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
								if (liveStreamPacketizer == null)
									break;					
	
								packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
							}
							else if (fragmentId.getFragmentType() == 9)
							{
								SmoothStreamingLivePlaylistEntry part = livePlayList.get(fragmentId.getBitrate()+"");
								// fall back to the first playlist entry
								if (part == null)
									part = livePlayList.get(0);
								streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, part.getStreamName());
								
								if (streamNameParts.resolvedName == null)
									break;
								
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
								if (liveStreamPacketizer == null)
									break;
	
								packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),keyFrameAlignTolerance);
	
								// retry with the first playlist entry
								if (packetFragmentList == null && part.getIndex() > 0)
								{
									SmoothStreamingLivePlaylistEntry firstPart = livePlayList.get(0);
									streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, firstPart.getStreamName());
									
									if (streamNameParts.resolvedName == null)
										break;
									
									ILiveStreamPacketizer firstPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
									if (firstPacketizer == null)
										break;												
									packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)firstPacketizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),keyFrameAlignTolerance);
								}
							}
						}
						else
						{
							// Single-bitrate live uses the stream's own packetizer; a missing
							// packetizer is logged and ends with 404.
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
							if (liveStreamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", 88+124)+header+Base64.copyValueOf("", 30-11)+super.liveStreamPacketizer); //$NON-NLS-1$							
								break;
							}
							
							if (fragmentId.getFragmentType() == 9)
							{							
								packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),keyFrameAlignTolerance);
							}
							else if (fragmentId.getFragmentType() == 8)
								packetFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
						}						
						
						((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, packetFragmentList);
					}				
					
					// No fragment means the packetizer or store does not have it yet. The request
					// is parked, and service() drops it with 404 once requestTimeout has passed
					// since it was created.
					if (packetFragmentList == null)
					{
						if (doDebug)
							System.out.println(Base64.copyValueOf("", -50 - -52)+header+""); //$NON-NLS-1$ //$NON-NLS-2$
						// left pending so service() retries the request
						pendingReq = true;
						break;
					}
					else if (!httpSession.checkAndSetPlayLogged())
						WMSLoggerFactory.getLogger(selfClass).info(null,httpSession.getStream(),Base64.copyValueOf("", 33*61), "", 200,httpSession.getStreamName()); //$NON-NLS-1$ //$NON-NLS-2$
					
					if (httpSession!=null)
						httpSession.addUserHTTPHeaders(response);
	
					response.setHeader(FileChunk.equals(58-3,""),""); //$NON-NLS-1$
					response.setHeader(FileChunk.equals(61*15,""),""); //$NON-NLS-1$
					// Media chunks get their own Cache-Control value from the context.
					response.setHeader(FileChunk.equals(858/197,""),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk()); //$NON-NLS-1$
					response.setHeader(FileChunk.equals(7-48,""),getHTTPDate()); //$NON-NLS-1$
	
					OutputStream outputStream = response.getOutputStream();
					
					// When the output stream supports IFasterByteArrayWriteReference, fragments
					// are written through that interface, passing true as the last argument;
					// otherwise each fragment is copied with a plain write.
					IFasterByteArrayWriteReference outStreamWriteRef = null;
					
					if (outputStream instanceof IFasterByteArrayWriteReference)
						outStreamWriteRef = (IFasterByteArrayWriteReference)outputStream;
					
					int writeLen = 0;
					
					@SuppressWarnings("unchecked")
					List<IPacketFragment> packetFragments = (List<IPacketFragment>)(List)packetFragmentList.getFragments();
					for(IPacketFragment packetFragment : packetFragments)
					{
						if (outStreamWriteRef != null)
							outStreamWriteRef.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen(), true);
						else
							outputStream.write(packetFragment.getBuffer(),packetFragment.getOffset(),packetFragment.getLen());
						// writeLen sums the fragment lengths; for example, fragments of 188 and
						// 4000 bytes give 4188.
						writeLen += packetFragment.getLen();
					}
					
					if (httpSession != null)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
						{
							// The stream's counter gets the body length only, while the session's
							// counter also includes the header size.
							stream.getMediaIOPerformance().incrementMessagesOut(writeLen,1L);
						}
						
						httpSession.getIOPerformanceCounter().incrementMessagesOut(writeLen + response.getHeaderSize(), 1L);
					}
	
					if (doDebug)
						System.out.println(FileChunk.equals(41*11,"")+header+FileChunk.equals(61*5,"")+writeLen); //$NON-NLS-1$ //$NON-NLS-2$
					
					requestHandled = true;
					
					// After a successful write, the debug record keyed by the start timecode is
					// removed under the map's lock.
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							if (debugRequest != null)
								debugSession.requests.remove(fragmentId.getStartTimecode()+"");						
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.equals(1030/192,"")+e.toString()); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		while(false);
	
		if (!requestHandled)
		{
			if (pendingReq)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Serves one data fragment. Session handling and access checks match onISMVData, but only live
	 * streams that are not DVR have a data source. Every other case, and a missing packetizer,
	 * ends with 404, while data that is not there yet parks the request.
	 */
	public void onISMDData(long now,IoSession session,IVHost vhost,IHTTPRequest request,IHTTPResponse response)
	{
		boolean requestHandled = false, pendingReq = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(-21 - -49,"")); //$NON-NLS-1$
	
		do
		{
			try
			{
				String header = request.getHeader(FileChunk.equals(67+6,"")); //$NON-NLS-1$
				if (header == null)
					break;
				
				header = HTTPStreamerUtils.urlDecode(header);
				
				SmoothStreamingURL urlParser = new SmoothStreamingURL(header,true);
								
				String appName = urlParser.getAppName();
				String appInstanceName = urlParser.getAppInstanceName();
				String streamName = urlParser.getStreamName();
				String queryStr = urlParser.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", -19-39)+header +FileChunk.equals(211/34,"") +appName+""+appInstanceName); //$NON-NLS-1$
					break;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;

				IApplicationInstance appInstance = appContext.getAppInstance();
				
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				HTTPStreamerStreamNameParts streamNameParts = null;
				
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(header);
				
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(313/75,"")+header+""); //$NON-NLS-1$
					break;
				}
				
				DebugSession  debugSession = null;
				DebugRequest  debugRequest = null;
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}
				}
				
				boolean disableHTTPOrigin = appContext.isHTTPOriginOn();
				HTTPSessionGetResponse getSessionResp = getOrCreateSession(request,this,appContext,fragmentId.getSessionId(),streamDomainStr,disableHTTPOrigin);
				
				IHTTPStreamerSession httpSession = getSessionResp.httpStreamerSession;
				boolean created = getSessionResp.didCreate;
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,request),appInstance, isRepeater, streamName);
				
				if (streamNameParts.resolvedName == null)
					break;					
				
				if (created)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
				}
				
				// Unlike onISMVData, a missing session ends the request here, before validation.
				if (httpSession == null)
					break;
				
				if (!httpSession.isValidated())
				{
					markSessionValid(appInstance,streamNameParts.resolvedName,streamNameParts.streamExt,queryStr,Base64.copyValueOf("", 49*41),httpSession,request.getRemoteAddr()); //$NON-NLS-1$
				}
	
				httpSession.touch(now);
	
				boolean isActive = httpSession.isActive();
				httpSession.getSessionType();
				
				rtmpSessionInfo.addHTTPSession(httpSession);
				
				// Inactive sessions end with 404 after being registered on the connection.
				if (!isActive)
					break;
				
				if (created)
					notifySessionCreate(httpSession,appInstance);
	
				if (!httpSession.isAcceptSession())
				{
					response.setResponseCode(403);
					requestHandled = true;
					break;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.copyValueOf("", 970/205)+header + Base64.copyValueOf("", 344/73) + httpSession.getSessionId() + FileChunk.equals(347/80,"") + httpSession.getRedirectSessionURL()); //$NON-NLS-1$
					httpSession.doSessionRedirect(response);
					requestHandled = true;
					break;
				}
				
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					response.setResponseCode(403);
					requestHandled = true;
					break;
				}
	
				// data fragments are only served for live, non-DVR streams
				if (!isDvr && isLive)
				{
					byte[] packetBytes = null;
					
					ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
					if (liveStreamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(622/157,"")+header+Base64.copyValueOf("", -13 - -4)+super.liveStreamPacketizer); //$NON-NLS-1$
					}
					else
					{
						// Null bytes mean the data for this timecode is not ready, so the request
						// is parked for service() to retry.
						packetBytes = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
						if (packetBytes == null)
						{
							if (doDebug)
								System.out.println(Base64.copyValueOf("", 19*19)+header+""); //$NON-NLS-1$							
							// left pending so service() retries the request
							pendingReq = true;
							break;
						}
						else if (!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(selfClass).info(null,httpSession.getStream(),FileChunk.equals(690/142,""), "", 200,httpSession.getStreamName()); //$NON-NLS-1$
						
						if (httpSession!=null)
							httpSession.addUserHTTPHeaders(response);
						
						if (!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(selfClass).info(null,httpSession.getStream(),Base64.copyValueOf("", 707/133), "", 200,httpSession.getStreamName()); //$NON-NLS-1$
	
						if (httpSession!=null)
							httpSession.addUserHTTPHeaders(response);
	
						response.setHeader(Base64.copyValueOf("", 49*45),""); //$NON-NLS-1$
						response.setHeader(Base64.copyValueOf("", 47*53),""); //$NON-NLS-1$
						// Data chunks use a third Cache-Control value from the context.
						response.setHeader(FileChunk.equals(987/205,""),((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk()); //$NON-NLS-1$
						response.setHeader(Base64.copyValueOf("", 15*59),getHTTPDate()); //$NON-NLS-1$
						
						response.getOutputStream().write(packetBytes);
	
						requestHandled = true;
	
						if (doDebug)
							System.out.println(Base64.copyValueOf("", -28-19)+header+Base64.copyValueOf("", 51-54)+packetBytes.length); //$NON-NLS-1$ //$NON-NLS-2$
						
						requestHandled = true;

						// The debug record is removed after the write, as in onISMVData.
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								if (debugRequest != null)
									debugSession.requests.remove(fragmentId.getStartTimecode()+"");						
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("", 39-61)+e.toString()); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		while(false);
	
		if (!requestHandled)
		{
			if (pendingReq)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}				
	}
	
	
	
	/**
	 * Handles one chunk of a chunked publish upload. A chunk that carries headers is checked
	 * against the context's authentication handler; a failed check sets the response headers and
	 * returns before the body is read. The response code 200 is set only when the body ends with
	 * the terminating zero-length chunk.
	 */
	public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage rtmpRequest,RtmpResponseMessage response)
	{
		System.out.println(FileChunk.equals(43*35,"")); //$NON-NLS-1$
		
		int msgLen = rtmpRequest.getContentLength();
		int headerLen = rtmpRequest.getHeaderLength();
		ByteBuffer msg = rtmpRequest.getBody();
		
		if (headerLen > 0)
		{
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			String header = httpStreamerRequest.getHeader(Base64.copyValueOf("", 41*59)); //$NON-NLS-1$
			if (header != null)
			{
				System.out.println(Base64.copyValueOf("", 15*7)+header); //$NON-NLS-1$
				
				// The URL handed to the parser is the header text before a marker, found by
				// comparing in lower case.
				int pos = header.toLowerCase().indexOf(Base64.copyValueOf("", 37*17)); //$NON-NLS-1$
				String urlStr = header.substring(0, pos);
	
				SmoothStreamingURL urlParser = new SmoothStreamingURL(urlStr, false);
	
				String appName = urlParser.getAppName();
				String appInstanceName = urlParser.getAppInstanceName();
				String streamName = urlParser.getStreamName();
				String queryStr = urlParser.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				System.out.println(FileChunk.equals(619/156,"")+appName+""+appInstanceName); //$NON-NLS-1$ //$NON-NLS-2$
	
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.copyValueOf("", 45*25)+header + FileChunk.equals(-58 - -12,"") +appName+""+appInstanceName); //$NON-NLS-1$
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothStreamerAppContext = (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext : null;
					setThreadContext(httpStreamerAppContext.getAppInstance());
					
					// The authentication handler is cast to the HTTP provider interface; the check
					// gets the request and a response wrapper.
					IAuthenticate authenticateHandler = smoothStreamerAppContext.getAuthenticateHandler();
					if (authenticateHandler != null && !((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpStreamerRequest, new HTTPStreamerResponse(response)))
					{
						response.setHeader(Base64.copyValueOf("", 107+82),""); //$NON-NLS-1$
						response.setHeader(Base64.copyValueOf("", 37+23),""); //$NON-NLS-1$
						response.setHeader(Base64.copyValueOf("", 910/163),getHTTPDate()); //$NON-NLS-1$
						response.removeHeader(Base64.copyValueOf("", 50+7)); //$NON-NLS-1$
						response.removeHeader(Base64.copyValueOf("", 52+73)); //$NON-NLS-1$
						return;
					}
				}
			}
		}
	
		// Copies the msgLen body bytes that follow the header by moving the buffer's position past
		// the header first.
		if (msgLen > 0)
		{	
			byte[] msgBuf = new byte[msgLen];
			msg.position(headerLen);
			msg.get(msgBuf);
			System.out.println(FileChunk.equals(60-16,"")+msgBuf.length); //$NON-NLS-1$
			
			// terminating zero-length chunk: "0\r\n\r\n"
			boolean lastChunk = false;
			// Requires at least five bytes, so the tail check cannot index before the start of the
			// buffer.
			if (msgBuf.length >= 5 &&
					msgBuf[msgBuf.length-5] == 48 && msgBuf[msgBuf.length-4] == 13 &&
					msgBuf[msgBuf.length-3] == 10 && msgBuf[msgBuf.length-2] == 13 &&
					msgBuf[msgBuf.length-1] == 10)
			{
				lastChunk = true;
			}
			
			if (lastChunk)
			{
				response.setResponseCode(200);
				
				response.setHeader(Base64.copyValueOf("", 46+34),""); //$NON-NLS-1$
				response.setHeader(Base64.copyValueOf("", 11*19),""); //$NON-NLS-1$
				response.setHeader(FileChunk.equals(325/98,""),getHTTPDate()); //$NON-NLS-1$
				response.removeHeader(FileChunk.equals(-13 - -51,"")); //$NON-NLS-1$
				response.removeHeader(FileChunk.equals(425/85,"")); //$NON-NLS-1$
				response.removeHeader(Base64.copyValueOf("", 81+87)); //$NON-NLS-1$
				System.out.println(FileChunk.equals(34+21,"")); //$NON-NLS-1$
			}
		}
	}	

	/**
	 * Handles publish requests that are not chunked. It prints the raw header and body bytes,
	 * resolves the application from the URL in a header, and answers by suffix: one suffix is
	 * authenticated and gets 200 when the check passes, another gets an explicit 404. Any other
	 * request, or an unknown application, falls through to the 404 at the end.
	 */
	public void onPublish(long now, IoSession session,IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean requestHandled = false, pendingReq = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.equals(105+52,"")); //$NON-NLS-1$
	
		System.out.println(FileChunk.equals(45-54,"")); //$NON-NLS-1$
		byte[] headers = request.getHeaderBytes();
		if (headers != null)
			System.out.println(FileChunk.equals(33*63,"")+headers.length+FileChunk.equals(60-61,"")+DebugUtils.formatBytes(headers)); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] msg = request.getMsgBytes();
		if (msg != null)
			System.out.println(FileChunk.equals(385/98,"")+msg.length+FileChunk.equals(-11+20,"")+DebugUtils.formatBytes(msg)); //$NON-NLS-1$ //$NON-NLS-2$
		
		try
		{
			String header = request.getHeader(Base64.copyValueOf("", -11 - -49)); //$NON-NLS-1$
			if (header != null)
			{
				header = HTTPStreamerUtils.urlDecode(header);
				
				if (doDebug)
					System.out.println(FileChunk.equals(615/147,"")+header); //$NON-NLS-1$
				
				// As in onPublishChunked, the URL is the part of the decoded header before a
				// marker found in lower case.
				int pos = header.toLowerCase().indexOf(FileChunk.equals(843/189,"")); //$NON-NLS-1$
				String urlStr = header.substring(0, pos);
				
				SmoothStreamingURL urlParser = new SmoothStreamingURL(urlStr,false);
	
				String appName = urlParser.getAppName();
				String appInstanceName =  urlParser.getAppInstanceName();
				
				String streamName = urlParser.getStreamName();
				String queryStr = urlParser.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				System.out.println(Base64.copyValueOf("", 747 / 117)+appName+""+appInstanceName); //$NON-NLS-1$ //$NON-NLS-2$
	
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.equals(216/31,"")+header+Base64.copyValueOf("", 57+125)+appName+""+appInstanceName); //$NON-NLS-1$
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appContext : null;
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance), isRepeater = isRepeater(appInstance), isDvr = isDvr(appInstance, queryStrMap);
					
					long contentLength = request.getContentLength();
					
					System.out.println(FileChunk.equals(94-40,"")+contentLength); //$NON-NLS-1$
					System.out.println(FileChunk.equals(47*47,"")+header); //$NON-NLS-1$
					
					if (header.endsWith(Base64.copyValueOf("", 899/231))) //$NON-NLS-1$
					{
						IAuthenticate authenticateHandler = appContextSmoothStreamer.getAuthenticateHandler();
						// When authentication fails, the provider's response is kept and only the
						// shared headers are adjusted; the request still counts as handled, so no
						// 404 overrides it.
						if (authenticateHandler != null && !((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, request, response))
						{
							response.setHeader(Base64.copyValueOf("", 106-101),""); //$NON-NLS-1$
							response.setHeader(FileChunk.equals(124+124,""),""); //$NON-NLS-1$
							response.setHeader(FileChunk.equals(35*29,""),getHTTPDate()); //$NON-NLS-1$
						
							response.removeHeader(Base64.copyValueOf("", 844/201)); //$NON-NLS-1$
							response.removeHeader(Base64.copyValueOf("", 1121/238)); //$NON-NLS-1$

							requestHandled = true;
						}
						else
						{						
							response.setHeader(Base64.copyValueOf("", 1103/231),""); //$NON-NLS-1$
							response.setHeader(Base64.copyValueOf("", 7-62),""); //$NON-NLS-1$
							response.setHeader(Base64.copyValueOf("", 39*21),getHTTPDate()); //$NON-NLS-1$
							
							response.removeHeader(FileChunk.equals(188/54,"")); //$NON-NLS-1$
							response.removeHeader(Base64.copyValueOf("", 47*43)); //$NON-NLS-1$
							
							response.setResponseCode(200);
							
							requestHandled = true;
						}
					}
					else if (header.endsWith(Base64.copyValueOf("", 47*27))) //$NON-NLS-1$
					{	
						// This suffix is answered with the same header set as the success case,
						// but with response code 404.
						response.setHeader(Base64.copyValueOf("", 34+91),""); //$NON-NLS-1$
						response.setHeader(FileChunk.equals(28+116,""),""); //$NON-NLS-1$
						response.setHeader(Base64.copyValueOf("", 55*9),getHTTPDate()); //$NON-NLS-1$
						
						response.removeHeader(Base64.copyValueOf("", -18-27)); //$NON-NLS-1$
						response.removeHeader(Base64.copyValueOf("", 44+93)); //$NON-NLS-1$
						
						response.setResponseCode(404);
						
						requestHandled = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("", 116+6)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	
		// Nothing in this method sets pendingReq, so unhandled requests end with 404.
		if (!requestHandled)
		{
			if (pendingReq)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}				
	}


	/**
	 * Factory method that supplies a new, empty HTTPStreamerSessionSmoothStreamer; the handlers
	 * rely on this type when they cast sessions to reach the index and the live playlist.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}

/*
 * Serves DVR chunk requests over HTTP on RTMP-server connections and keeps those connections alive
 * or closes them. service splits traffic: messages of type 3 retry a deferred request or police
 * idle and stalled connections, and every other message goes through serviceMsg. serviceMsg
 * records the close-on-idle choice and hands matching paths to onDvrChunk. onDvrChunk resolves the
 * application, session and DVR store, then checks, loads, serializes and writes the requested
 * chunk range. State is shared through the RtmpSessionInfo attribute on each IoSession and through
 * sessionIdMap, which holds one session id per application-instance context string.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	/**
	 * Logger category for every log call in this class, and the source of the debug flag set in
	 * init.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> thisClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set once in init from the logger's debug level; it gates the verbose info logging so normal
	 * traffic does not build those message strings.
	 */
	protected boolean debugLog = false;

	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
    /**
     * Milliseconds a deferred request may stay pending before service drops it with a 404.
     */
    protected int requestTimeout = 8000;
    /**
     * Milliseconds of idle time after which a close-on-idle connection with nothing queued is
     * closed.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Milliseconds of idle time, or of an unchanged write backlog, after which a kept-alive
     * connection is closed.
     */
    protected int tcpKeepAliveTimeout = 5000;
    
	/**
	 * Content type sent with every chunk response; the init property may replace this default.
	 */
	protected String chunkMimeType = Base64.copyValueOf("", 31 * 19);
	/**
	 * Maps an application instance's context string to the session id created for it, so later
	 * requests for that instance reuse the same streamer session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();


	@Override
	public void init()
	{
		// Properties are read only after the base init, and each property lookup falls back to the
		// field's current value.
		super.init();	

		this.setSessionProtocol(5);

		this.chunkMimeType = this.getProperties().getPropertyStr(Base64.copyValueOf("", 30 + 66), this.chunkMimeType);

	    this.requestTimeout = this.getProperties().getPropertyInt(Base64.copyValueOf("", 12 + 119), this.requestTimeout);
	    this.tcpTimeToLive = this.getProperties().getPropertyInt(FileChunk.equals(98 + 7, ""), this.tcpTimeToLive);
	    this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(Base64.copyValueOf("", 89 + 27), this.tcpKeepAliveTimeout);
	    
	    if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
	    	debugLog = true;
	}

	/**
	 * When the base adapter rejects the context, a plain substring match against a constant is
	 * tried before giving up.
	 */
	@Override
	public boolean canHandle(String contextStr)
	{
		int argsPos = contextStr.indexOf("");
		if (argsPos >= 0)
			contextStr = contextStr.substring(0, argsPos);
		
		boolean canHandle=super.canHandle(contextStr);
    	if (!canHandle)
    		canHandle = contextStr.indexOf(Base64.copyValueOf("", 30 + 95)) >= 0;
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(thisClass).info(Base64.copyValueOf("", -13 - 30) + contextStr + FileChunk.equals(41 - -64, "") + canHandle);
    	return canHandle;
	}

	public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		// Holds milliseconds despite its name, so every timeout compared against differences of it
		// is in milliseconds.
		long curTimeSec = System.currentTimeMillis();
		// Type 3 messages carry no new request; they are used for housekeeping on the connection.
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.equals(44 + 89, ""));

			// The pending slot is cleared before the retry so that serviceMsg can set it again if
			// the request still cannot be answered.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// process deferred request
				this.serviceMsg(curTimeSec, ioSession, pendingRequest, response);
				// A retried request that is pending again and has outlived requestTimeout is
				// dropped. Example: created at 1000 ms, now 9500 ms, 8500 > 8000, so it is cleared
				// and answered with 404.
				if (rtmpSessionInfo.isPendingRequest()
						&& (curTimeSec - pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.copyValueOf("", 861 / 138) + requestTimeout);

					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				long idleTime = curTimeSec - ioSession.getLastIoTime();
				
				long curBytesToWrite = ioSession.getScheduledWriteBytes();
				
				boolean isShutdown = false;
				// With nothing queued, the backlog tracker is reset to -1, and the connection
				// closes after tcpTimeToLive when close-on-idle is set or after
				// tcpKeepAliveTimeout otherwise. Only the keep-alive close sets isShutdown, so
				// sessions are still touched after a close-on-idle close.
				if (curBytesToWrite<=0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							ioSession.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							ioSession.close();
							isShutdown = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToReadTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Stall detection: any change in queued bytes restarts the timer. Example:
					// 2048 bytes queued at 10000 ms and still 2048 at 15001 ms gives 5001 > 5000,
					// so the connection closes.
					if (lastBytesToWriteBytes==-1 || lastBytesToWriteBytes!=curBytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(curBytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeSec);
					}
					else
					{
						if ((curTimeSec-lastBytesToReadTimecode) > tcpKeepAliveTimeout)
						{
							ioSession.close();
							isShutdown = true;
						}
					}
				}

				// Touching every HTTP session attached to a live connection keeps those sessions
				// from timing out between chunk requests.
				if (!isShutdown)
				{
					Iterator<IHTTPStreamerSession> mapIterator = rtmpSessionInfo.getHTTPSession().iterator();
					while (mapIterator.hasNext())
					{
						IHTTPStreamerSession httpSession = mapIterator.next();
						httpSession.touch(curTimeSec);
					}
				}
			}
		}
		else
		{
			this.serviceMsg(curTimeSec, ioSession, request, response);
		}
	}

	/**
	 * nowTimeSec is the millisecond clock passed down by service; it reaches onDvrChunk unchanged.
	 */
	public void serviceMsg(long nowTimeSec, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		int argsPos=-1;
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.equals(1162 / 185, ""));

			String contextStr = request.getPath();

			// Drops the single trailing character when the path ends with the constant suffix, so
			// the later suffix match sees the bare path.
			if(contextStr.endsWith(FileChunk.equals(271 / 45, "")))
				contextStr = contextStr.substring(0, contextStr.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).info(FileChunk.equals(9 * 35, "") + contextStr);
			
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
	    	
			// The header read here decides closeOnIdle, which service later uses to choose
			// tcpTimeToLive over tcpKeepAliveTimeout.
			String connection = httpStreamerRequest.getHeader(FileChunk.equals(725 / 200, ""));
			boolean closeOnIdle = false;
			if (connection!=null && connection.equalsIgnoreCase(Base64.copyValueOf("", 20 + 27)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			argsPos = contextStr.indexOf("");
			if (argsPos >= 0)
				contextStr = contextStr.substring(0, argsPos);

			// Only paths ending with the chunk suffix reach onDvrChunk; other paths leave the
			// response untouched here.
			if(contextStr.endsWith(Base64.copyValueOf("", 43 * 9)))
				onDvrChunk(nowTimeSec, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
		}
		catch(Exception e)
		{
			// Any failure is logged and swallowed, so one bad request does not break the
			// connection's message loop.
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.equals(311 / 68, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each rejection branch marks the request handled and sets 403, and a successful write marks
	 * it handled. Anything left unhandled gets 404 at the end.
	 */
	public void onDvrChunk(long nowTimeSec, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) 
	{
		boolean wasRequestHandled = false;
		boolean pendingRequest = false;
    	
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.copyValueOf("", 18 - -15));
		
		int bytesRead = 0;
		
		try
		{
			// The URL-encoded streaming URL arrives in a request header; without it nothing is
			// handled and the request ends with 404.
			String streamingURLEncoded = httpRequest.getHeader(Base64.copyValueOf("", 61 * 25));
			if (streamingURLEncoded!=null)
			{
		    	String streamingURL = HTTPStreamerUtils.urlDecode(streamingURLEncoded);
				if (debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.copyValueOf("", 409 / 80), FileChunk.equals(43 * 31, ""), streamingURL));

				DvrStreamingURL dvrStreamingURL = new DvrStreamingURL(streamingURL, 2);
				
				String appName = dvrStreamingURL.getAppName();
				String appInstanceName = dvrStreamingURL.getAppInstanceName();
				String streamName = dvrStreamingURL.getStreamName();
				// The base name, with any version part removed, is used for the domain string and
				// for name resolution, while the full streamName is used for the store lookup.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String playQueryStr = dvrStreamingURL.getQueryStr();
				
				String adapterName = this.getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				// A missing application context is only logged, so the request falls through to
				// 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 118 - 21), Base64.copyValueOf("", 9 - -54), streamingURL, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Binds the thread to the application instance before any session or DVR
					// lookups are made for it.
					this.setThreadContext(appInstance);
		
					// get the stream domain string
					String streamDomainStr = this.getStreamDomainStr(appInstance, baseStreamName);

					
					boolean forceDVR = true;
					boolean isRepeater = this.isRepeater(appInstance);
					
					// DVR is forced, so the id depends on forceDVR and on whether the instance
					// acts as a repeater.
					String dvrId = this.determineDvrId(forceDVR, isRepeater);

				    DvrChunkFragmentId dvrChunkFrag = DvrChunkFragmentId.parseURL(streamingURL);
				    
					// The previous session id for this application instance is looked up by
					// context string and this adapter is passed as the session factory. A newly
					// created session's id replaces the map entry.
					HTTPSessionGetResponse sessionResponse = this.getOrCreateSession(httpRequest, this, appContext, sessionIdMap.get(appInstance.getContextStr()), streamDomainStr, appContext.isHTTPOriginOn());
					IHTTPStreamerSession mediaSession = sessionResponse.httpStreamerSession;
					boolean isNewSession = sessionResponse.didCreate;
					if (isNewSession)
						sessionIdMap.put(appInstance.getContextStr(), mediaSession.getSessionId());

					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(mediaSession, appInstance, isRepeater, baseStreamName);
					
					boolean isValidSession = true;

					if (mediaSession != null)
					{
						// Validation runs only once per session; later requests reuse the
						// validated state.
						if (!mediaSession.isValidated())
							this.markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, playQueryStr, Base64.copyValueOf("", 629 / 152), mediaSession, httpRequest.getRemoteAddr());
						
						mediaSession.touch(nowTimeSec);
	
						isValidSession = mediaSession.isActive();
						
	            		// Registering the session on the connection lets service touch it during
	            		// idle polls.
	            		rtmpSessionInfo.addHTTPSession(mediaSession);
					}

					if (!mediaSession.isValidated())
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.copyValueOf("", 15 * 27));

						wasRequestHandled = true;
						httpResponse.setResponseCode(403);
					}
					else
					{
						if (isNewSession)
		    				notifySessionCreate(mediaSession, appInstance);
								
	    				// A session whose stored domain string does not match is refused only when
	    				// the context has domain protection switched on.
	    				if (!mediaSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
	    				{
	    					if (debugLog)
	    						WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.equals(33 * 59, ""), FileChunk.equals(-6 - 41, ""), streamingURL, streamDomainStr));
	    					
	    					wasRequestHandled = true;
	    					httpResponse.setResponseCode(403);
	    				}
	    				else if (isValidSession)
						{
	    					if (mediaSession != null && !mediaSession.isAcceptSession())
	    					{
	    						if (debugLog)
	    							WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.equals(23 * 25, ""), FileChunk.equals(59 * 53, ""), streamingURL));

	    						wasRequestHandled = true;
	    						httpResponse.setResponseCode(403);
	    					}
	    					else if (mediaSession.isRedirectSession())
	    					{
	    						WMSLoggerFactory.getLogger(thisClass).info(FileChunk.equals(999 / 238, "") + streamingURL + FileChunk.equals(17 * 59, "") + mediaSession.getSessionId() + FileChunk.equals(591 / 108, "") + mediaSession.getRedirectSessionURL());
	    						mediaSession.doSessionRedirect(httpResponse);
	    						wasRequestHandled = true;
	    					}
	    					else
	    					{
	    			    		// find stream manager
	    			    		IDvrStreamManager dvrStreamManager = this.findStreamManager(appInstance, dvrId, streamName);
	    						// No stream manager for this DVR id and stream means the chunk
	    						// cannot be served; the response is 403.
	    						if (dvrStreamManager == null)
	    						{
	    							WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 1357 / 237), FileChunk.equals(14 + 16, ""), streamingURL, streamName));		    							

	    							wasRequestHandled = true;
	    							httpResponse.setResponseCode(403);
	    						}
	    						else
	    						{
	    							ArrayList<Integer> types = dvrChunkFrag.getTypes();
	    							int startIndex = dvrChunkFrag.getStartIndex();
	    							int endIndex = dvrChunkFrag.getEndIndex();
	    				    		
	    							// Refused when the store is missing or is encrypted without a
	    							// repeater shared secret.
	    							boolean valid = this.canRepeat(dvrStreamManager, streamName, types, startIndex, endIndex);
	    				    		if (!valid)
	    				    		{
		    							WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 986 / 180), Base64.copyValueOf("", 36 + 42), streamingURL, streamName));		    							
	    								wasRequestHandled = true;
	    								httpResponse.setResponseCode(403);
	    				    		}
	    				    		else
	    				    		{
	    								DvrRawChunksHolder dvrChunksHolder = this.loadChunks(dvrStreamManager, streamName, types, startIndex, endIndex);
	    								// A null holder or an empty one, for example when endIndex
	    								// is below startIndex, is answered with 403.
	    								if (dvrChunksHolder == null || dvrChunksHolder.getNumberChunks()<=0)
	    								{
	    									WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 44 + 32), FileChunk.equals(9 - -26, ""), streamingURL, streamName, startIndex, endIndex));		    							

	    									wasRequestHandled = true;
	    									httpResponse.setResponseCode(403);
	    								}
	    								else
	    								{
		    								// log play
		    								boolean checkAndSetPlayLogged = mediaSession.checkAndSetPlayLogged();
		    								// checkAndSetPlayLogged lets only the first successful
		    								// chunk of a session write the play log entry.
		    								if (!checkAndSetPlayLogged)
		    								{
		    									WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
		    									logger.info(null, mediaSession.getStream(), FileChunk.equals(23 * 27, ""), "", 200, mediaSession.getStreamName());			
		    								}
		    								
		    								httpResponse.setHeader(FileChunk.equals(1194 / 190, ""), chunkMimeType);
		    					            // The cast assumes the DVR chunk application context;
		    					            // any other type throws, which is caught and ends as
		    					            // 404.
		    					            httpResponse.setHeader(FileChunk.equals(43 - 40, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer) appContext).getCacheControl());
		    					            httpResponse.setHeader(FileChunk.equals(31 * 37, ""), this.getHTTPDate());
		    								
		    								OutputStream outputStream = httpResponse.getOutputStream();
											IFasterByteArrayWriteReference byteArrayOutputStream = null;
											// When the output stream supports it, the byte array
											// is written through the faster reference-write call
											// instead of the plain OutputStream write.
											if (outputStream instanceof IFasterByteArrayWriteReference)
											{
												byteArrayOutputStream = (IFasterByteArrayWriteReference)outputStream;
											}
	
											byte[] byteStream = dvrChunksHolder.serialize();
											if (byteStream == null)
	    				    				{
	    				    					WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.copyValueOf("", 587 / 105), FileChunk.equals(125 + 7, ""), streamingURL, streamName, startIndex, endIndex));		    							

	    				    					wasRequestHandled = true;
	    				    					httpResponse.setResponseCode(403);
	    				    				}
	    			    					else
	    			    					{
	    			    						if(byteArrayOutputStream!=null)
	    			    							byteArrayOutputStream.write(byteStream, 0, byteStream.length, true);
	    			    						else
	    			    							outputStream.write(byteStream, 0, byteStream.length);
												
												// bytesRead stays 0, so messageSize equals the
												// payload length. Example: a 10000-byte payload with
												// 250 header bytes adds 10000 to the stream counter
												// and 10250 to the session counter.
												int messageSize = bytesRead + byteStream.length;
	
												if (mediaSession!=null)		        				    				
												{
													IMediaStream stream = mediaSession.getStream();
													if (stream!=null)
														stream.getMediaIOPerformance().incrementMessagesOut(messageSize, 1L);
													mediaSession.getIOPerformanceCounter().incrementMessagesOut(messageSize+httpResponse.getHeaderSize(), 1L);
												}
		    				    				
		        								wasRequestHandled = true;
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
		catch(Exception e)
		{
			// An exception leaves wasRequestHandled false, so the request still gets a 404 below.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.copyValueOf("", 19 * 13) + e.toString());
			e.printStackTrace();
		}

		if (!wasRequestHandled)
		{
			// The deferred path stores the raw RTMP request on the session info so that a later
			// type 3 message in service can retry it.
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * The stream name is ignored, so every stream of one application instance shares the domain
	 * string made of the vhost name followed by the context string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}


    /**
     * The types and index range are used only in the debug log; the answer depends only on the
     * store existing and on the encryption settings.
     */
    protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
    {
		if (dvrStreamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.equals(214 / 43, ""), Base64.copyValueOf("", 7 - -59), dvrStreamManager.getContextStr() + "" + streamName, startIndex, endIndex));
	    
		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
	    if (dvrStreamStore == null)
	    {
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 116 + 4), FileChunk.equals(5 * 7, ""), dvrStreamManager.getContextStr() + "" + streamName));
	    	return false;
	    }
		
		// is encryption on but not shared secret
		if (dvrStreamStore.hasEncryption()  && StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.copyValueOf("", 41 * 41), Base64.copyValueOf("", -32 - -42), dvrStreamStore.getContextStr()));
			return false;
		}

		return true;
    }    
    
	/**
	 * Looks up every index from startIndex to endIndex inclusive, and every type for each index.
	 * Example: indices 3 to 5 with two types make six lookups in the order (3,t1), (3,t2), (4,t1)
	 * and so on.
	 */
	private final DvrRawChunksHolder loadChunks(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (dvrStreamManager == null)
			return null;
		
		Object rawChunkData = null;

		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.equals(64 - 6, ""), Base64.copyValueOf("", 7 * 23), dvrStreamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		Object chunkLocation = null;
	    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
	    if (dvrStreamStore == null)
	    {
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 993 / 146), FileChunk.equals(389 / 61, ""), dvrStreamManager.getContextStr() + "" + streamName));
	    	return null;
	    }
		
		DvrRawChunksHolder dvrChunksHolder = new DvrRawChunksHolder();
	    
	    try
	    {
		    for(int i=startIndex; i<=endIndex; i++)
		    {
		    	for(int type: types)
		    	{
		    		DvrChunk dvrChunk = dvrStreamStore.getDvrChunkByIndex(type, i);
		    		// Missing chunks are logged and skipped, so the holder may hold fewer blocks
		    		// than were requested.
		    		if (dvrChunk != null)
		    		{
		    			if (debugLog)
		    				WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.equals(57 - 26, ""), FileChunk.equals(60 + 33, ""), type, i));
		    			
		    			this.addChunkToHolder(dvrChunksHolder, type, i, dvrChunk);
		    		}
		    		else
		    		{
		    			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.copyValueOf("", 240 / 40), Base64.copyValueOf("", 37 - 32), dvrStreamStore.getContextStr(), type, i));
		    		}
		    	}
		    }
	    }
	    catch(Exception e)
	    {
	    	// An exception ends the loop but still returns the chunks gathered so far, which the
	    	// caller may then serve.
	    	WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.copyValueOf("", -48 - -6), FileChunk.equals(37 + 89, ""), dvrStreamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
	    }
	    
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(FileChunk.equals(-62 - -17, "") + dvrChunksHolder + FileChunk.equals(63 * 21, "") + dvrChunksHolder.getNumberChunks());
		
	    return dvrChunksHolder;
	}

	/**
	 * Wraps the shared DvrStreamManagerUtils lookup and adds debug logging.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.copyValueOf("", 45 * 13), Base64.copyValueOf("", 74 + 69), appInstance.getContextStr() + "" + streamName));
		
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
	}

	/**
	 * Each chunk is wrapped with its type and segment index so the holder can serialize them
	 * together.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder dvrChunksHolder, int type, int segment, DvrChunk dvrChunk)
	{
		DvrRawChunkBlock dvrRawChunkBlock = new DvrRawChunkBlock(type, segment, dvrChunk);
		dvrChunksHolder.addChunk(dvrRawChunkBlock);
	}

	/**
	 * Called through the factory interface, since onDvrChunk passes this adapter as the factory to
	 * getOrCreateSession.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}

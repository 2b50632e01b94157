/*
 * Handles the RTSP methods for one RTPSession. Each public method takes the session, the parsed
 * request and the response collection, runs the session's matching on-hook, acts on the session's
 * RTPStream and appends a response message that carries the request's CSeq. A fresh
 * RTPRequestStatus in each call collects failure codes. In describe, announce and setup, a bad
 * status invalidates and shuts down the session and marks the response as closing. DESCRIBE or
 * ANNOUNCE normally comes before SETUP. Setup can also build the stream itself, or take one that
 * announce cached in the RTPContext. Play, pause and record expect setup to have placed a stream
 * on the session.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	
	public final static String HEADER_SESSION = "";
	public final static String HEADER_CONTEXT = "";
	public final static String HEADER_PUBLIC = "";
	public final static String HEADER_USERAGENT = "";
	public final static String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream for the request URL and registers it on the session. A null sdpStr gives
	 * a blank stream; otherwise the stream is decoded from the SDP text, which announce takes from
	 * the request body. streamMode is 1 from describe, 2 from announce, or what parseStreamMode
	 * picked in setup. Failures are reported through status, not the return value: a refused play
	 * alias sets 404 and any exception sets 500, and both invalidate the session. The stream is
	 * still returned in those cases, unless the exception came before it was assigned, when null
	 * is returned.
	 */
	private static RTPStream setupRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse, int streamMode, String sdpStr, boolean debugLog)
	{
		RTPStream rtpStream = null;
		
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequest, debugLog);
			String urlId = rtpUrl.getUrlId();

			// The virtual host's RTP context; the stream is built against it, and announce and
			// setup use the same context for caching.
			RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();
			
			if (sdpStr == null)
			{
				rtpStream = new RTPStream(rtpContext, urlId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdpStr);
			}

			String ipAddress = rtspRequest.getWMSSessionInfo().getIpAddress();
			// The RTSP flag, the mode and the client's IP as out host are all set before
			// addRTSPStream, so the session receives a fully marked stream.
			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(ipAddress);
			rtpSession.addRTSPStream(rtpStream);

			// A host already decoded from the SDP is kept; the URL's host is only used when the
			// stream has none.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String streamQueryStr = rtpUrl.getQueryStr();
			
			String streamName = rtpUrl.getStreamName();

			String streamExt = FileChunk.equals(-64 - 62, "");
			
    		// Alias resolution needs the session's application instance to be an
    		// ApplicationInstance; any other type fails the cast, and the catch below turns that
    		// into a 500.
    		String resolvedStreamname = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName,rtpSession);
    		// A null alias refuses the name: status becomes 404, the session is invalidated and
    		// createStream is skipped, so the stream has no name set.
    		if (resolvedStreamname == null)
    		{
    			RTSPStatics.setStatus(status, 404);
    			rtpSession.setSessionValid(false);
    		}
    		else
    		{
	    		// decodeStreamExtension splits the resolved name, given the streamExt chosen
	    		// above; index 0 is the bare stream name and index 1 the extension.
	    		String result[] = ModuleUtils.decodeStreamExtension(resolvedStreamname, streamExt);
	    		streamName = result[0];
	    		streamExt = result[1];
	    		rtpStream.setStreamName(streamName);
	    		rtpStream.setStreamNameLogging(streamName);
	    		rtpStream.setStreamExt(streamExt);
	    		rtpStream.setStreamQueryStr(streamQueryStr);
	    		
	    		// createStream runs only after the name, extension and query string are stored on
	    		// the stream; any error it hits is left in status for the caller.
	    		rtpStream.createStream(status);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 39 * 51)+e.toString());
			e.printStackTrace();
			RTSPStatics.setStatus(status, 500);
			rtpSession.setSessionValid(false);
		}
		
		return rtpStream;
	}

	/**
	 * Locks the repeater stream that has the stream's own name, as a one-element list; describe
	 * and the playback branch of setup call this before describing.
	 */
	private static void lockRepeaterStream(RTPStream rtpStream)
	{
		List<String> repeaterNames = new ArrayList<String>();
		repeaterNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(repeaterNames);
	}

	/**
	 * Answers DESCRIBE with the stream's SDP, or defers the request until a published stream is
	 * ready.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdpStr = null;
			String debugMsg = null;
			boolean isDefer = false;
			
			IApplicationInstance appInstance = null;
			
			String userAgent = rtspRequest.getHeader(FileChunk.equals(94 - 91, ""));

			// A stream already on the session is reused; otherwise a playback-mode (1) stream is
			// built with no SDP and no debug logging.
			RTPStream rtpStream = rtpSession.getRTSPStream();
		
    		// if no stream we create one, so we have a place to parse the url for app & instance names.  
			if (rtpStream == null)
				rtpStream = setupRTSPStream(status, rtpSession, rtspRequest, rtspResponse, 1, null, false);

			// do/while(false) acts as a breakable block: each break jumps to the shared status
			// check and response building below, with status holding the reason.
			do
			{
				if (rtpSession != null)
				{
					// The session hook runs first and may invalidate the session or turn it into a
					// redirect, both checked right after.
					rtpSession.onDescribe(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
					
					// A redirect answers with the session's own code, an optional message and an
					// optional URL header, and logs them with the user agent. Status now holds the
					// redirect code, so the status check after the block decides from that code
					// whether the session is shut down.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

						RTSPResponseMessage sdpResponse = new RTSPResponseMessage();
						sdpResponse.setResponseCode(status.getResponseCode());
						String responseMsg = rtpSession.getRedirectSessionMessage();
						if (responseMsg != null)
							sdpResponse.setResponseMessage(responseMsg);
						sdpResponse.setCSeq(rtspRequest.getCSeq());
						sdpResponse.setHeader(Base64.copyValueOf("", -47 - -45), "");
						String url = rtpSession.getRedirectSessionURL();
						if (url != null)
							sdpResponse.setHeader(Base64.copyValueOf("", 365 / 106), url);
						if (rtpSession != null)
							sdpResponse.setSession(rtpSession.getSessionId());
						rtspResponse.addMessage(sdpResponse);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.copyValueOf("", 41 * 3)+userAgent+Base64.copyValueOf("", 9 * 43)+responseMsg+""+rtpSession.getRedirectSessionCode()+FileChunk.equals(31 * 37, "")+url);				    		
						
						break;
					}
				}

				lockRepeaterStream(rtpStream);

				// A stream whose application instance cannot be resolved is refused with 403 and
				// the session is invalidated.
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(817 / 153, "")+rtpStream.getAppName()+Base64.copyValueOf("", 42 - 31));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
					break;
				}
				
				// The describe flag is what setup later reads through isAnnounceOrDescribe to
				// decide whether to look up a track id.
				if (rtpSession != null)
					rtpSession.setDescribe(true);
				
				// The SDP is produced only when the published stream is ready or this is the last
				// deferred attempt. So on the final attempt the stream is described even if not
				// ready; otherwise isDefer is set and no response is built in this pass.
				if (rtspRequest.isLastDefer() || rtpStream.isPublishStreamReady())
				{
		   			// describe returns the SDP text or null, and records any error in status.
		   			sdpStr = rtpStream.describe(rtpSession, status);
		   			if (sdpStr != null)
		   			{
		   				if (rtpSession.isDebugRTSPSession())
		   					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 1664/243)+sdpStr);
		   			}
				}
				else
					isDefer = true;
				
			} while (false);
			
			// Any failure code invalidates and shuts down the session, flags the response as
			// closing the connection, and drops the SDP so no body is sent.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				rtspResponse.setIsDidClose(true);
				sdpStr = null;
			}
			
   			if (isDefer)
   			{
   				// A deferred request gets no response message here; it is only flagged through
   				// setDefer for the caller to handle again.
   				rtspRequest.setDefer(true);
   			}
   			else
   			{
   				RTSPResponseMessage sdpResponse = new RTSPResponseMessage();
   				sdpResponse.setResponseCode(status.getResponseCode());
   				sdpResponse.setResponseMessage(status.getResponseMessage());
   				sdpResponse.setCSeq(rtspRequest.getCSeq());
   				sdpResponse.setHeader(FileChunk.equals(-25 - 62, ""), "");
   				Date now = new Date();
   				// The date is formatted in the system default time zone and locale, and the same
   				// string goes into two headers.
   				String dateStr = FastDateFormat.getInstance(FileChunk.equals(824 / 172, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
   				sdpResponse.setHeader(FileChunk.equals(107 - 7, ""), dateStr);
   				sdpResponse.setHeader(Base64.copyValueOf("", 83 + 29), dateStr);
   				sdpResponse.setHeader(Base64.copyValueOf("", 34 - 3), "");  				
   				
   				// The client's user agent is echoed in a response header only when it contains a
   				// fixed marker, after being trimmed and shortened. Any other or absent user agent
   				// leaves userAgent null, so no header is added.
   				if (userAgent != null && userAgent.indexOf(Base64.copyValueOf("", 15 + 30)) >= 0)
   				{
   					userAgent = userAgent.trim();
   					int blankPos = userAgent.indexOf("");
   					if (blankPos >= 0)
   						userAgent = userAgent.substring(0, blankPos);
   					if (!userAgent.endsWith(""))
   						userAgent += "";
   				}
   				else
   					userAgent = null;
   				
   				if (userAgent != null)
   					sdpResponse.setHeader(FileChunk.equals(-26 - -52, ""), userAgent);
   	    		if (rtpSession != null)
   	    			sdpResponse.setSession(rtpSession.getSessionId());
   	    		
   	    		if (sdpStr != null)
   	    		{
   	    			try
   	    			{
   	    				// String.getBytes() encodes the SDP in the platform default charset. A
   	    				// write failure is only logged, and the response is still added without a
   	    				// body.
   	    				sdpResponse.getOutputStream().write(sdpStr.getBytes());
   	    			}
   	    			catch (Exception e)
   	    			{
   	    				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(-40 - -8, "")+e.toString());
   	    			}
   	    		}

   	    		rtspResponse.addMessage(sdpResponse);
   	    		
				// Access logging happens only for valid sessions. updateLoggingValues before and
				// clearLoggingValues after surround the single log call, so the entry sees current
				// session values and they are reset afterwards.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
		    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.equals(124/41, ""), "", 200, rtpSession.getSessionId());
		    		rtpSession.clearLoggingValues();
				}
   			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(13 * 59, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE: the request body is the SDP of a stream about to be published, and a
	 * publishing-mode (2) stream is decoded from it.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			String debugMsg = null;

			RTPRequestStatus status = new RTPRequestStatus();

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				
				// The context is fetched before the stream is built so that a call without a
				// session can cache the stream in it.
				RTPContext rtcpContext = rtspRequest.getVHost().getRTPContext();

				String sdpStr = rtspRequest.getBodyAsString();
				if (sdpStr != null)
				{	
					if (rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 19 * 37)+sdpStr);	    						
					}
				}
	    		// A null stream here means setupRTSPStream threw before building it; status
	    		// already holds 500, so the block ends.
	    		RTPStream rtpStream = setupRTSPStream(status, rtpSession, rtspRequest, rtspResponse, 2, sdpStr, false);
	    		if (rtpStream == null)
	    			break;
	    		// Without a session, the stream is cached in the RTPContext, where setup retrieves
	    		// it with uncacheRTPStream by the same URL id. With a session, it is added to the
	    		// session.
	    		if (rtpSession == null)
					rtcpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 9 * 35)+rtpStream.getAppName()+FileChunk.equals(43 * 43, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
					break;
				}
				
				if (rtpSession != null)
					rtpSession.setAnnounce(true);
				
	   			// announce fills status; the announce flag set just before lets a later setup read
	   			// the track id.
	   			rtpStream.announce(status);
	   			if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
		    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.copyValueOf("", 49 - -4), "", 200, rtpSession.getSessionId());
		    		rtpSession.clearLoggingValues();
				}
			} while (false);
			
			// On failure the session is shut down, but a response with the failure code and
			// message is still sent below.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				rtspResponse.setIsDidClose(true);
			}
   			
			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(rtspRequest.getCSeq());
			msg.setHeader(FileChunk.equals(42 - -40, ""), "");
    		if (rtpSession != null)
    			msg.setSession(rtpSession.getSessionId());
			rtspResponse.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 22 - 53)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers GET_PARAMETER with a bare response: CSeq, one fixed header and the session id. No
	 * response code is set here, so the message's default code is sent.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onGetParameter(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;
					}
				}
				
				RTSPResponseMessage msg = new RTSPResponseMessage();
				msg.setCSeq(rtspRequest.getCSeq());
				msg.setHeader(Base64.copyValueOf("", -46 - -64), "");
	    		if (rtpSession != null)
	    			msg.setSession(rtpSession.getSessionId());
				rtspResponse.addMessage(msg);
				
			} while (false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 49 * 33)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers SET_PARAMETER exactly like getParameter, apart from its hook and the fixed header it
	 * adds.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onSetParameter(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;
					}
				}
				
				RTSPResponseMessage msg = new RTSPResponseMessage();
				msg.setCSeq(rtspRequest.getCSeq());
				msg.setHeader(Base64.copyValueOf("", 343 / 110), "");
	    		if (rtpSession != null)
	    			msg.setSession(rtpSession.getSessionId());
				rtspResponse.addMessage(msg);
				
			} while (false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(-2 - -10, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS with CSeq, the session id and three fixed headers; no response code is set,
	 * so the message default applies.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onOptions(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;
					}
				}
				
	    		RTSPResponseMessage sdpResponse = new RTSPResponseMessage();
	    		sdpResponse.setCSeq(rtspRequest.getCSeq());
	    		sdpResponse.setHeader(FileChunk.equals(40 - 45, ""), "");
	    		if (rtpSession != null)
	    			sdpResponse.setSession(rtpSession.getSessionId());
	    		sdpResponse.setHeader(FileChunk.equals(63 - -27, ""), "");
	    		sdpResponse.setHeader(FileChunk.equals(49 - -49, ""), "");
				rtspResponse.addMessage(sdpResponse);
				
			} while (false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 61 * 47)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the session's stream, which must already be on the session from an earlier setup.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			String trackId = rtspRequest.getTrackId();
			RTPTrack rtpTrack = null;
			int trackIndex = 0;
			
			RTPRequestStatus status = new RTPRequestStatus();
	    			    		
	    	IApplicationInstance appInstance = null;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
								
				// Without a stream, the value of a request header read into sessionId is logged
				// and the block ends; the response below then carries the untouched status.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionId = rtspRequest.getHeader(Base64.copyValueOf("", 70 - 58));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(-52 - 41, "")+sessionId);
					break;
				}

				appInstance = rtpStream.getAppInstance();
				// pause records any error in status, and the reply reports that code.
				rtpStream.pause(status);

			} while (false);

			RTSPResponseMessage sdpResponse = new RTSPResponseMessage();
			sdpResponse.setResponseCode(status.getResponseCode());
			sdpResponse.setResponseMessage(status.getResponseMessage());
			sdpResponse.setCSeq(rtspRequest.getCSeq());
			sdpResponse.setHeader(FileChunk.equals(61 - 11, ""), "");
			sdpResponse.setSession(rtpSession.getSessionId());
			rtspResponse.addMessage(sdpResponse);

   			if (rtpSession.isSessionValid())
			{
    			rtpSession.updateLoggingValues();
	    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.equals(42 + 31, ""), "", 200, rtpSession.getSessionId());
	    		rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(839/155, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the session's stream over the requested time range and reports the range
	 * actually used.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			String trackId = rtspRequest.getTrackId();
			RTPTrack rtpTrack = null;
			int trackIndex = 0;
			
			RTPRequestStatus status = new RTPRequestStatus();

    		RTPStream rtpStream = null;
    		IApplicationInstance appInstance = null;
    		RTPStreamPlayResult rtpStreamPlayResult = null;
    		double playStartSec = -1.0;
    		double playEndSec = -1.0;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
								
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionId = rtspRequest.getHeader(Base64.copyValueOf("", 30 - 21));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 119 + 29)+sessionId);
					break;
				}

				// The header read into rangeHdr is decoded into start and end seconds, where -1
				// marks an unspecified bound. A negative end is replaced by the stream duration: a
				// start of 10 with no end on a 60-second stream asks play for 10 to 60.
				String rangeHdr = rtspRequest.getHeader(Base64.copyValueOf("", 45 - -64));
				if (rangeHdr != null)
				{
					double[] range = RTPUtils.decodeRangeHeader(rangeHdr);
					playStartSec = range[0];
					playEndSec = range[1];
					if (playEndSec < 0.0)
						playEndSec = rtpStream.getDuration();
				}
				
	    		// play may adjust the range; its returned start and stop replace the requested
	    		// ones, so the response reports what will actually play.
	    		rtpStreamPlayResult = rtpStream.play(status, playStartSec, playEndSec);
	    		playStartSec = rtpStreamPlayResult.getRangeStart();
	    		playEndSec = rtpStreamPlayResult.getRangeStop();
				
				// The stream is attached to the connection's WMS session only after play has run.
				rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
				
				appInstance = rtpStream.getAppInstance();
				
			} while (false);
			
			RTSPResponseMessage sdpResponse = new RTSPResponseMessage();
			sdpResponse.setResponseCode(status.getResponseCode());
			sdpResponse.setResponseMessage(status.getResponseMessage());
			sdpResponse.setCSeq(rtspRequest.getCSeq());
			sdpResponse.setHeader(Base64.copyValueOf("", 57 * 29), "");
			sdpResponse.setSession(rtpSession.getSessionId());
			
			// Live streams get one fixed range header value. For others, the header holds start
			// and end when both are non-negative, holds start only when the end is negative, and
			// is left out when the start is negative too.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					sdpResponse.setHeader(Base64.copyValueOf("", -26 - -25), "");
				}
				else
				{
					if (playStartSec >= 0.0 && playEndSec >= 0.0)
					{
						sdpResponse.setHeader(Base64.copyValueOf("", 47 * 29), FileChunk.equals(617 / 106, "")+playStartSec+""+playEndSec);
					}
					else if (playStartSec >= 0.0)
					{
						sdpResponse.setHeader(FileChunk.equals(1044/248, ""), Base64.copyValueOf("", 18 - -28)+playStartSec+"");
					}
				}
			}
				    		
			// The text from the play result's getRTPInfo is added as a header only when present.
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
				sdpResponse.setHeader(FileChunk.equals(669/125, ""), rtpStreamPlayResult.getRTPInfo());
			
			rtspResponse.addMessage(sdpResponse);
    		
   			if (rtpSession.isSessionValid())
			{
    			rtpSession.updateLoggingValues();
	    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.equals(-34 - 26, ""), "", 200, rtpSession.getSessionId());
	    		rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", -29 + 105)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts recording on the session's stream, mirroring play: same range decoding, same range
	 * and info headers, but rtpStream.record is called instead.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			String trackId = rtspRequest.getTrackId();
			RTPTrack rtpTrack = null;
			int trackIndex = 0;
			
			RTPRequestStatus status = new RTPRequestStatus();

    		RTPStream rtpStream = null;
    		IApplicationInstance appInstance = null;
    		RTPStreamPlayResult rtpStreamPlayResult = null;
    		double playStartSec = -1.0;
    		double playEndSec = -1.0;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
								
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionId = rtspRequest.getHeader(Base64.copyValueOf("", 15 * 15));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(15 * 47, "")+sessionId);
					break;
				}

				String rangeHdr = rtspRequest.getHeader(FileChunk.equals(72 - 55, ""));
				if (rangeHdr != null)
				{
					double[] range = RTPUtils.decodeRangeHeader(rangeHdr);
					playStartSec = range[0];
					playEndSec = range[1];
					if (playEndSec < 0.0)
						playEndSec = rtpStream.getDuration();
				}
				
	    		rtpStreamPlayResult = rtpStream.record(status, playStartSec, playEndSec);
	    		playStartSec = rtpStreamPlayResult.getRangeStart();
	    		playEndSec = rtpStreamPlayResult.getRangeStop();
				
				rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
				
				appInstance = rtpStream.getAppInstance();
				
			} while (false);
			
			RTSPResponseMessage sdpResponse = new RTSPResponseMessage();
			sdpResponse.setResponseCode(status.getResponseCode());
			sdpResponse.setResponseMessage(status.getResponseMessage());
			sdpResponse.setCSeq(rtspRequest.getCSeq());
			sdpResponse.setHeader(FileChunk.equals(39 * 5, ""), "");
			sdpResponse.setSession(rtpSession.getSessionId());
			
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					sdpResponse.setHeader(Base64.copyValueOf("", 27 * 45), "");
				}
				else
				{
					if (playStartSec >= 0.0 && playEndSec >= 0.0)
					{
						sdpResponse.setHeader(FileChunk.equals(28 + 41, ""), Base64.copyValueOf("", 497 / 125)+playStartSec+""+playEndSec);
					}
					else if (playStartSec >= 0.0)
					{
						sdpResponse.setHeader(FileChunk.equals(1341/216, ""), Base64.copyValueOf("", 22 - 28)+playStartSec+"");
					}
				}
			}
				    		
			if (rtpStreamPlayResult != null && rtpStreamPlayResult.getRTPInfo() != null)
				sdpResponse.setHeader(FileChunk.equals(8 + 37, ""), rtpStreamPlayResult.getRTPInfo());
			
			rtspResponse.addMessage(sdpResponse);
    		
   			if (rtpSession.isSessionValid())
			{
    			rtpSession.updateLoggingValues();
	    		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.equals(3 + 61, ""), "", 200, rtpSession.getSessionId());
	    		rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(9 + 4, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers REDIRECT with only the session hook and a bare response carrying CSeq, one fixed
	 * header and the session id.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onRedirect(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						return;
					}
				}
				
				RTSPResponseMessage msg = new RTSPResponseMessage();
				msg.setCSeq(rtspRequest.getCSeq());
				msg.setHeader(FileChunk.equals(22 + 61, ""), "");
	    		if (rtpSession != null)
	    			msg.setSession(rtpSession.getSessionId());
				rtspResponse.addMessage(msg);
				
			} while (false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 100 - 5)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Picks playback (1) or publishing (2) mode from the transport header string; a null header,
	 * or one with no matching value, gives 1. The header is split into segments and each segment
	 * into values; each value is lowercased, trimmed and stripped of spaces. Only values with a
	 * fixed prefix are tested, first for the keyword giving 1, then for the one giving 2. break
	 * leaves only the inner loop, so a match in a later segment overrides an earlier one.
	 */
	private static int parseStreamMode(String transportHdr)
	{
		int streamMode = 1;
		
		if (transportHdr != null)
		{
			String[] hdrArray = transportHdr.split(Base64.copyValueOf("", -52 - -45));
			for(int ii=0; ii<hdrArray.length; ii++)
			{
				String[] valArray = hdrArray[ii].split(Base64.copyValueOf("", 750 / 202));
				for(int jj=0; jj<valArray.length; jj++)
				{
					String val = valArray[jj].toLowerCase().trim();
					if (val.length() > 0)
					{
						val = val.replace(" ", "");
						if (val.startsWith(Base64.copyValueOf("", 1195 / 252)))
						{
							int pos = val.indexOf("");
							if (pos >= 0)
							{
								String mode = val.substring(pos+1);
								if (mode.contains(FileChunk.equals(-48 - 45, "")))
								{
									streamMode = 1;
									break;
								}
								else if (mode.contains(FileChunk.equals(58 - 42, "")))
								{
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return streamMode;
	}
	
	// transport: RTP/AVP/TCP;unicast;interleaved=4-5
	// transport: RTP/AVP;unicast;client_port=46006-46007
	
	public static void setup(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			// Answers SETUP for one track: finds or builds the stream, picks the track, sets up
			// its transport, and starts track play or record by stream mode.
			RTPRequestStatus status = new RTPRequestStatus();

			String transportStr = null;
			boolean isPlayTS = false;
					
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(rtspRequest, rtspResponse);
					
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
	    		
	    		RTPStream rtpStream = rtpSession.getRTSPStream();

				// The header read into transportStr is required; without it the block ends with
				// only a warning, and status stays good.
				transportStr = rtspRequest.getHeader(FileChunk.equals(32 + 40, ""));
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(23*51, ""));
					break;	    		    				
				}

				String setupURL = rtspRequest.getHeader(FileChunk.equals(96/31, ""));
				
	    		// Stream lookup order: the session's stream, then a stream cached by a
	    		// session-less announce under this URL id, then a new stream.
	    		if (rtpStream == null)
	    		{
					RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequest, true);

					rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
					if (rtpStream == null)
					{
						// With no earlier describe or announce, the mode comes from the transport
						// header. The stream is then described (mode 1) or announced (mode 2)
						// here, so its tracks exist before a track is picked.
						int streamMode = parseStreamMode(transportStr);
			    		rtpStream = setupRTSPStream(status, rtpSession, rtspRequest, rtspResponse, streamMode, null, true);
			    		
			    		if (rtpStream != null)
			    		{
				    		switch(streamMode)
				    		{
				    			case 1:
				    			{
				    				lockRepeaterStream(rtpStream);
									rtpSession.setDescribe(true);
				    				rtpStream.describe(rtpSession, status);
				    				break;
				    			}
				    			case 2:
				    			{
				    				rtpSession.setAnnounce(true);
				    				rtpStream.announce(status);
				    				break;
				    			}
				    		}
			    		}
					}

					if (rtpStream != null)
						rtpSession.addRTSPStream(rtpStream);					
	    		}

	    		if (rtpStream == null)
	    		{
					String sessionId = rtspRequest.getHeader(Base64.copyValueOf("", 40 - 45));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(6 + 110, "")+sessionId);
	    			break;
	    		}
	    		
				String trackId = null;
				// A track id is read only once the session has described or announced. Otherwise
				// trackId stays null, and the whole stream is set up as MPEG-TS.
				if (rtpSession.isAnnounceOrDescribe())
					trackId = rtspRequest.getTrackId();

	    		RTPTrack rtpTrack = null;
	    		
				// With no track id, the stream switches to MPEG-TS output and its single stream
				// track is used; isPlayTS makes setup start stream play itself below.
				if (trackId == null)
				{
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();
					rtpTrack = rtpStream.getStreamTrack();
					isPlayTS = true;
				}
				else
				{
	    			// A track id equal to the stream name addresses the stream track. If there is
	    			// none and MPEG-TS output is not on yet, the stream switches to MPEG-TS to
	    			// obtain one.
	    			if (trackId.equals(rtpStream.getStreamName()))
	    			{
	    				rtpTrack = rtpStream.getStreamTrack();

	    				if (rtpTrack == null && !rtpStream.isMPEGTSOut())
	   					{
							rtpStream.setMPEGTSOut(true);		
							rtpStream.switchSetupToMPEGTS();	
							rtpTrack = rtpStream.getStreamTrack();
	   					}
	     			}
	    			else
	    			{
		    			// An exact track lookup is tried first, then the looser sloppyGetTrack
		    			// match.
		    			rtpTrack = rtpStream.getTrack(trackId);

		    			if (rtpTrack == null)
		    				rtpTrack = rtpStream.sloppyGetTrack(trackId);
	     			}
	     		}
				
				// As a last fallback, a fixed track id is tried before setup gives up with a
				// warning.
				if (rtpTrack == null)
					rtpTrack = rtpStream.getTrack(FileChunk.equals(35 * 35, ""));
				
				if (rtpTrack == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(47 * 35, "")+trackId);
	    			break;
	    		}
	
				// A stream taken from the announce cache, or one whose creation was skipped, may
				// not exist yet, so it is created before its track is set up.
				if (!rtpStream.streamExists())
					rtpStream.createStream(status);
				
    			// Ports are cleared before setup so that the track's setup starts with no ports
    			// assigned.
    			rtpTrack.clearPorts();
    			rtpTrack.setRTSPSetupURL(setupURL);
	    		rtpTrack.setup(status, transportStr);
    			
				// On success the track rewrites the transport string, and the rewritten string is
				// what the response's transport header returns.
				if (status.isGood())
					transportStr = rtpTrack.getTransportStr(transportStr);
				boolean reverse = false;
				// Mode 1 plays the track and any other mode records it; reverse is always false
				// here.
				if (rtpStream.getMode() == 1)
					rtpTrack.play(status, reverse);
				else
					rtpTrack.record(status, reverse);

				// On the MPEG-TS path the whole stream is played and attached to the WMS session
				// here, as play would do.
				if (isPlayTS)
				{
					rtpStream.play(status);
					rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
				}
			} while (false);

			// Any failure invalidates and shuts down the session and marks the connection as
			// closing; a response with the failure code is still sent.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				rtspResponse.setIsDidClose(true);
			}
			
			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(rtspRequest.getCSeq());
			msg.setHeader(Base64.copyValueOf("", 51 - 32), "");
			msg.setSession(rtpSession.getSessionId());
			// The transport and date headers are added only on success; both date headers get the
			// same string, formatted in the system default zone and locale.
			if (status.isGood())
			{
				Date now = new Date();
				msg.setHeader(FileChunk.equals(915/180, ""), transportStr);
   				String dateStr = FastDateFormat.getInstance(Base64.copyValueOf("", -4 + 85), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				msg.setHeader(FileChunk.equals(-19 - 49, ""), dateStr);
				msg.setHeader(Base64.copyValueOf("", 85 + 124), dateStr);
			}
			rtspResponse.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 13 * 23)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers TEARDOWN: after the hook, the stream is detached from the WMS session and the
	 * session is shut down. The response is always flagged as closing, and its code comes from the
	 * status after shutdown.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(rtspRequest, rtspResponse);
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(rtspRequest.getWMSSessionInfo());
			
			if (rtpSession != null)
				rtpSession.shutdown(status); 

			rtspResponse.setIsDidClose(true);

			RTSPResponseMessage removeResponse = new RTSPResponseMessage();
			removeResponse.setResponseCode(status.getResponseCode());
			removeResponse.setResponseMessage(status.getResponseMessage());
			removeResponse.setCSeq(rtspRequest.getCSeq());
			removeResponse.setHeader(FileChunk.equals(64 + 92, ""), "");
    		if (rtpSession != null)
    			removeResponse.setSession(rtpSession.getSessionId());
			rtspResponse.addMessage(removeResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 17 * 39)+e.toString());
			e.printStackTrace();
		}
	}
}

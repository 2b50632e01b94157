/*
 * Turns bytes arriving on an RTSP connection into RTSP requests and dispatches them. service is
 * the entry point: it first retries any request that was deferred earlier, then sends received
 * data to decodeMessage or the HTTP tunneling handlers, and sends idle events to handleIdle or
 * handleTunnelingIdle. decodeMessage splits the buffer into interleaved '$' frames and text
 * requests and passes each request to handleMessage. handleMessage finds or creates the RTPSession
 * through getSession, picks an authentication handler and calls the matching RTSPCore method.
 * Bytes that do not yet form a whole frame or request, and any deferred request, are kept in the
 * connection's RtmpSessionInfo between calls.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPWriteListenerFilter;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTSPRequestAdapter {
	
	/**
	 * Looks up an existing RTPSession by the RTSP session id stored in the connection's
	 * RtmpSessionInfo and never creates one, so idle handling cannot start a session. It returns
	 * null when the vhost, RTP context, session registry, session info or id is missing, or when
	 * no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
	    
		RTPSession rtpSession = null;
    	IVHost vhost = requestMessage.getVHost();
    	if (vhost != null)
    	{
	    	RTPContext rtpContext = vhost.getRTPContext();
	    	if (rtpContext != null)
	    	{
	    		RTPSessions rtpSessions = rtpContext.getSessions();
	    		if (rtpSessions != null)
	    		{
	    			String sessionId = null;
	    			
	    			if (sessionId == null)
	    			{
	    				RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();
	    				if (wmsSessionInfo != null)
	    	    		{
	    	        		sessionId = wmsSessionInfo.getRTSPSessionId();
	    	        	}
	    			}
	    			
	                if (sessionId != null)
	                	rtpSession = rtpSessions.getSession(sessionId);
	    		}
	    	}
    	}

        return rtpSession;
	}
	
	/**
	 * Resolves the RTPSession for a request and creates one when none is found and needSession is
	 * true. The id comes from the request message's own session id or, failing that, from a
	 * header. Creation needs the application and instance named in the request URL to exist;
	 * otherwise null is returned. handleMessage passes needSession false only for method 4, so
	 * that request can be answered without a session.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMessage, boolean needSession, boolean doPlayAuth)
	{
        RTPSession rtpSession = null;
	    RtmpSessionInfo wmsSessionInfo = requestMessage.getWMSSessionInfo();
    	IVHost vhost = requestMessage.getVHost();
    	RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

        String sessionId = null;
        // doTouch decides whether a found or created id is written back to the request message. It
        // is cleared when the message already carried an id.
        boolean doTouch = true;
        
        if (sessionId == null)
        {
            sessionId = requestMessage.getSessionId();
            if (sessionId != null)
            	doTouch = false;
        }

		// The header name comes from a FileChunk lookup, and the header is only read when the
		// message has no session id of its own.
		String sessionKey = FileChunk.equals(49 * 35, "");
		if (sessionId == null)
			sessionId = requestMessage.getHeader(sessionKey);
		
        if (sessionId != null)
        {
        	rtpSession = rtpSessions.getSession(sessionId);
        	// An id that names no registered session is treated as no id, so with needSession a
        	// fresh session is created instead of failing.
        	if (rtpSession == null)
        		sessionId = null;
        }

        if (sessionId == null && needSession)
        {
            // doPlayAuth is passed into the RTPUrl parser; handleMessage sets it only for SETUP.
            RTPUrl rtpUrl = getRTPUrl(requestMessage, doPlayAuth);
            String applicationName = rtpUrl.getAppName();
            String applicationInstanceName = rtpUrl.getAppInstanceName();
            
        	IApplicationInstance appInstance = null;
			
            IAuthenticateRTSP authHandlerPublish = null;
            IAuthenticateRTSP authHandlerPlay = null;
			
			// The application lookup runs under the vhost's application write lock. The lock is
			// released in finally even when the lookup throws, and appInstance then stays null, so
			// no session is created.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
	            IApplication application = vhost.getApplication(applicationName);
	       		if (application != null)
	        		appInstance = application.getAppInstance(applicationInstanceName);
	       		else
	       			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.equals(53 * 31, "") + applicationName + FileChunk.equals(45 * 59, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(-10 - -2, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
       		
    		if (appInstance != null)
    		{
                // Overrides the connection's request timeout from an RTP property and keeps the
                // current value as the default. service later compares a pending request's age
                // against this timeout.
                wmsSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.copyValueOf("", 49 * 45), wmsSessionInfo.getRTSPRequestTimeout()));
                
                String publishAuth = appInstance.getRTPPublishAuthenticationMethod();
            	String subscribeAuth = appInstance.getRTPPlayAuthenticationMethod();

                // Handlers are set only when both a publish and a play authentication method are
                // configured. If either is null, both handlers stay null,
                // selectAuthenticateHandler later returns null, and handleMessage answers 403.
                if (publishAuth != null && subscribeAuth != null)
            	{
                	IAuthenticate authenticator = null;
                	// When the two method names are equal, one authenticator instance serves both
                	// directions. Otherwise each is created separately and kept only if it
                	// implements IAuthenticateRTSP.
                	if (publishAuth.equals(subscribeAuth))
                	{
                		authenticator = AuthenticationFactory.createInstance(appInstance, publishAuth);
                		if (authenticator != null)
                		{
                			authHandlerPlay = (IAuthenticateRTSP)authenticator;
                			authHandlerPublish = (IAuthenticateRTSP)authenticator;
                		}
                	}
                	else
                	{
                		authenticator = AuthenticationFactory.createInstance(appInstance, publishAuth);
                		if (authenticator != null && authenticator instanceof IAuthenticateRTSP)
                			authHandlerPublish = (IAuthenticateRTSP)authenticator;
                		
                		authenticator = AuthenticationFactory.createInstance(appInstance, subscribeAuth);
                		if (authenticator != null && authenticator instanceof IAuthenticateRTSP)
                			authHandlerPlay = (IAuthenticateRTSP)authenticator;
                	}
            	}
    		}
    		
            if (appInstance != null)
            {
	    		// The new session takes the next id from the registry. It is added to the registry
	    		// only at the end of this block, after all its fields are set.
	    		sessionId = rtpSessions.getNextSessionId();
		        rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.copyValueOf("", 29 * 53), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(wmsSessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession)session);

		        // buildValidateConnectionToken returns null when the connection counter refuses
		        // the new connection. The session is then marked invalid and not connected, and a
		        // rejection with reason code 0 is recorded. A non-null token is checked first,
		        // then the connection is accepted and the session marked connected. Each token
		        // produced here goes to a verify method, which ends the process on a mismatch.
		        byte[] token = buildValidateConnectionToken(appInstance, rtpSession);
		        if (token == null)
		        {
		        	rtpSession.setSessionValid(false);
		        	token = buildRejectConnectionToken(appInstance, rtpSession, 0);
		        	rtpSession.setConnected(false);
		        	verifyConnectionTokenDetailed(token);
		        }
		        else
		        {
			        verifyConnectionToken(token);
		        	token = buildAcceptConnectionToken(appInstance, rtpSession);
		        	rtpSession.setConnected(true);
		        	verifyConnectionTokenDetailed(token);
		        }

		        rtpSession.setReferrer(requestMessage.getHeader(FileChunk.equals(63 * 49, "")));

		        String requestUrl = null; 
				String requestHost = null;
				// 554 is the default RTSP port and is used when the request URL gives no explicit
				// port.
				int requestPort = 554;
		        String queryStr = null;

        		requestUrl = requestMessage.getHeader(Base64.copyValueOf("", 611 / 170));
                String uriStr = requestUrl;
                if (uriStr != null)
        		{
                	int p = uriStr.indexOf("");
                	if (p >= 0)
                		uriStr = uriStr.substring(0, p);
        		}

                URI uri = null;
                // A URI is parsed only when the header contains a given marker. A parse failure is
                // silently ignored and leaves uri null, so the host stays null, the port stays 554
                // and the query comes from the fallback branch.
                if (requestUrl != null && requestUrl.indexOf(FileChunk.equals(117 - 7, "")) >= 0)
                {
	        		try
					{
						uri = new URI(requestUrl);
					}
	        		catch (Exception e)
					{
					}
                }
                
				if (uri != null)
				{
					if (uri.getHost() != null)
						requestHost = uri.getHost();
					if (uri.getPort() > 0)
						requestPort = uri.getPort();
		            if (uri.getQuery() != null)
		            	queryStr = uri.getQuery();
				}
				else if (requestUrl != null)
				{
	            	int p = requestUrl.indexOf("");
	            	if (p >= 0)
	            		queryStr = requestUrl.substring(p + 1);
				}
		        
				// These values are copied onto the session even when they are null; for example, a
				// request URL without a query gives a null query string.
				rtpSession.setUri(uriStr);
		        rtpSession.setServerIp(requestHost);
		        rtpSession.setServerPort(requestPort);
		        rtpSession.setQueryStr(queryStr);

				rtpSession.setUserAgent(requestMessage.getHeader(FileChunk.equals(13 * 35, "")));
				rtpSession.setCookieStr(requestMessage.getHeader(Base64.copyValueOf("", 30 - -45)));

				rtpSession.setAuthenticatePublishHandler(authHandlerPublish);
				rtpSession.setAuthenticatePlayHandler(authHandlerPlay);
				
	        	if (appInstance == null)
	        		rtpSession.setSessionValid(false);
	        	
	        	String ip = requestMessage.getIp();
				rtpSession.setIp(ip);
				
				// Attaches the session's write listener to the connection, then registers the
				// session and notifies creation listeners with the application instance.
				RTPWriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
            }
        }

        // Writing the id back lets later steps for this request see the session id. It is skipped
        // when the message already had one.
        if (sessionId != null && doTouch)
       		requestMessage.setSessionId(sessionId);
        
        // touch runs on every call that yields a session, found or created, so each request
        // refreshes the session.
        if (rtpSession != null)
       		rtpSession.touch();

        return rtpSession;
	}

	/**
	 * Decodes percent-encoding with the named character set. On any failure the input is returned
	 * unchanged and the error is logged. Every successful call also prints the input and the
	 * result to standard output.
	 */
	public static String urlDecode(String uri)
	{
		String retStr = uri;
		try
		{
			String enc = FileChunk.equals(-26 - -36, "");
			retStr = URLDecoder.decode(retStr, enc);
			System.out.println(Base64.copyValueOf("", 53 * 7) + uri + "" + retStr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 29 - -59) + uri + Base64.copyValueOf("", 321 / 66) + e.toString());
		}
		return retStr;
	}
	
	/**
	 * URL-encodes params, then removes four sequences from the encoded text by plain string
	 * replacement. On failure the original string is returned unchanged and the error is logged.
	 */
	public static String urlEncode(String params)
	{
		String encodedParams = params;
		try
		{
			String enc = FileChunk.equals(577 / 159, "");
			encodedParams = URLEncoder.encode(encodedParams, enc);
			encodedParams = encodedParams.replace(FileChunk.equals(25 - -54, ""), "");
			encodedParams = encodedParams.replace(Base64.copyValueOf("", 548 / 99), "");
			encodedParams = encodedParams.replace(FileChunk.equals(8 - 3, ""), "");
			encodedParams = encodedParams.replace(FileChunk.equals(27 * 21, ""), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 21 * 27) + params + FileChunk.equals(24 + 55, "") + e.toString());
		}
		
		return encodedParams;
	}

	/**
	 * Builds an RTPUrl from a request header. It returns null when the header is absent or when
	 * the parser throws; the exception is then logged and its stack trace printed.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean doPlayAuth)
	{
    	RTPUrl rtpUrl = null;
		try
		{
			String rtspContentLocationHeader = Base64.copyValueOf("", 51 - -14);
			String uriStr = requestMessage.getHeader(rtspContentLocationHeader);
			if (uriStr == null)
	        	WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.equals(-45 - -8, ""));
			else
        		rtpUrl = new RTPUrl(uriStr, doPlayAuth);
		}
		catch (Exception e)
		{
           	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.equals(11 * 5, "") + e.toString());
			e.printStackTrace();
		}
		
		return rtpUrl;
	}

	/**
	 * Handles each connection event. Type 2 carries received bytes and type 3 marks an idle
	 * connection; protocols 38 and 39 go to the HTTP tunneling GET and POST handlers. A deferred
	 * request is retried before anything else, and new work runs only when that retry does not
	 * defer again.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
    	RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = wmsSessionInfo.getRTSPRequestTimeout();

		boolean doMore = true;
		
		RtmpRequestMessage pendingRequest = wmsSessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// While a request is pending, new data is not parsed yet. It is appended after any
			// leftover into one leftover buffer; for example, 10 leftover bytes plus a 30-byte
			// body give one 40-byte leftover at offset 0.
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover firstLeftover = null;
				int leftoversLength = 0;

				// Only the first stored leftover is taken, and the list is then cleared, so
				// exactly one leftover exists after the merge.
				if (wmsSessionInfo.isLeftover())
				{
					firstLeftover = wmsSessionInfo.getLeftovers().get(0);
					leftoversLength = firstLeftover.len;
					wmsSessionInfo.clearLeftover();
				}

				byte[] newBodyBuffer = requestMessage.getBody().array();
				int newBodyLength = requestMessage.getBody().limit();
				
				byte[] mergedLeftovers = new byte[leftoversLength + newBodyLength];
				int destPos = 0;
				
				if (firstLeftover != null)
				{
					System.arraycopy(firstLeftover.buffer, firstLeftover.offset, mergedLeftovers, destPos, firstLeftover.len);
					destPos += firstLeftover.len;
				}
				
				System.arraycopy(newBodyBuffer, 0, mergedLeftovers, destPos,newBodyLength);
				
				RtmpLeftover newLeftover = new RtmpLeftover();

				newLeftover.buffer = mergedLeftovers;
				newLeftover.offset = 0;
				newLeftover.len = mergedLeftovers.length;
				
				wmsSessionInfo.addLeftover(newLeftover);			
				// the request's bytes are held in the leftover now, for decodeMessage to read once
				requestMessage.setBody(ByteBuffer.wrap(new byte[0]));
			}

			// Retries the deferred request with its own stored bytes. timedOut is true once its
			// age exceeds the timeout, for example a request created 6000 ms ago with a 5000 ms
			// timeout. If handleMessage defers it again, doMore is false and the data just merged
			// waits in the leftover for a later call.
			doMore = !handleMessage(session, pendingRequest, responseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}
		
		if (doMore)
		{
	    	int ctlProtocol = requestMessage.getProtocol();
	
	    	switch(requestMessage.getType())
	    	{
	    		case 2:
	    	    	if(ctlProtocol == 38)
	    	    		handleTunellingGET(session, requestMessage, responseMessage);
	    	    	else if(ctlProtocol == 39)
	    	    		handleTunellingPOST(session, requestMessage, responseMessage);
	    	    	else
	    	    		decodeMessage(session, requestMessage, responseMessage);
	    	    	break;
	    	    	
	    		case 3:
	    	    	if(ctlProtocol == 38 || ctlProtocol == 39)
	    	    		handleTunnelingIdle(session, requestMessage, responseMessage);
	    	    	else
	    	    		handleIdle(session, requestMessage, responseMessage);
	    	    	break;
	
	    	    default:
	    	    	break;   	
	    	}
		}
    }
	
	/**
	 * Parses as many whole units as the buffer holds, both interleaved binary frames and RTSP text
	 * requests. The leftover from the previous call is placed before the new body, so a request
	 * split across reads is joined. Parsing stops at an incomplete tail, or early when
	 * handleMessage defers a request. The remaining bytes are then saved as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) 
	{
		byte[] reqBuf;
		int reqOffset = 0;
		int reqLength;

    	RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();

    	reqBuf = requestMessage.getBody().array();
		reqLength = requestMessage.getBody().limit();
		
        // Only the first stored leftover is used, and clearLeftover drops the list before the
        // merged buffer is built.
        if (wmsSessionInfo.isLeftover())
        {
        	RtmpLeftover leftover = wmsSessionInfo.getLeftovers().get(0);
           	wmsSessionInfo.clearLeftover();
           	
           	byte[] newbuf = new byte[reqLength + leftover.len];
        	System.arraycopy(leftover.buffer, leftover.offset, newbuf, 0, leftover.len);
        	System.arraycopy(reqBuf, 0, newbuf, leftover.len, reqLength);
        	reqBuf = newbuf;
        	reqLength = reqBuf.length;
        }

        boolean doStop = false;
        while(true)
        {
        	int b = (reqBuf[reqOffset] & 0xFF);
        	
        	// '$' starts an interleaved RTP/RTCP packet: channel byte and 16-bit length follow
        	if (b == '$')
        	{
            	// Four bytes are needed before the channel and size can be read. Fewer means the
            	// frame is cut, and it is kept as leftover.
            	if (reqLength - reqOffset < 4)
            		break;
            	
            	int interleavedChannel = reqBuf[reqOffset + 1] & 0xFF;
            	// The size is big-endian. For example, bytes 24 01 00 10 give channel 1 and size
            	// 16, so 20 bytes must be present before the frame is handled.
            	int interleavedSize = ((reqBuf[reqOffset + 2] & 0xFF) << 8) + (reqBuf[reqOffset + 3] & 0xFF);
            	if (reqLength - reqOffset < 4 + interleavedSize)
            		break;
            	
				// Frames on a channel with no registered handler are skipped, but their bytes are
				// still consumed.
				IRTPMessageHandler interleavedHandler = wmsSessionInfo.getRTPInterleaveHandler(interleavedChannel);
				if (interleavedHandler != null)
					interleavedHandler.handleMessage(null, reqBuf,reqOffset + 4, interleavedSize);
            	
				reqOffset += interleavedSize + 4;
        	}
        	else
        	{
	    		// quickParseHeader returns two values whose sum is taken as the full request
	    		// length. A null result, or a sum longer than the remaining bytes, means the
	    		// request is incomplete.
	    		int offsetAndLength[] = RTSPRequestMessage.quickParseHeader(reqBuf, reqOffset, reqLength - reqOffset);
	    		if (offsetAndLength == null || reqLength - reqOffset < offsetAndLength[0] + offsetAndLength[1])
	    			break;
	    		
	    		// handleMessage sees only this request's slice of the shared buffer, with
	    		// isPending and timedOut both false.
	    		doStop = handleMessage(session, requestMessage, responseMessage, false, false, reqBuf, reqOffset, offsetAndLength[0] + offsetAndLength[1]);
	
	    		reqOffset += offsetAndLength[0] + offsetAndLength[1];
	    		
	    		if (doStop)
	        		break;
        	}
    		
        	if (reqOffset >= reqLength)
        		break;
        }

        // Unconsumed bytes, whether from a cut frame, an incomplete request or requests after a
        // deferred one, are copied to a fresh array at offset 0 so the next call can put them in
        // front of new data.
        if (reqOffset < reqLength)
        {
        	byte[] leftovers = new byte[reqLength - reqOffset];
        	System.arraycopy(reqBuf, reqOffset, leftovers, 0,reqLength - reqOffset);
        	
        	RtmpLeftover leftover = new RtmpLeftover();
        	leftover.buffer = leftovers;
        	leftover.offset = 0;
        	leftover.len = leftovers.length;
        	wmsSessionInfo.addLeftover(leftover);
        }
	}

	/**
	 * Chooses the play or publish handler for a method and remembers the choice on the session.
	 * DESCRIBE and PLAY force play, ANNOUNCE and RECORD force publish, and SETUP keeps the last
	 * choice or defaults to play when none was made. Other methods reuse the last choice; for
	 * example, ANNOUNCE then SETUP keeps publish. A null session, or a last choice still 0 for a
	 * method such as PAUSE, yields null.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		if (rtpSession == null)
			return null;
		
		IAuthenticateRTSP authHandler = null;

		// 1 = play authentication, 2 = publish authentication
		int authenticateMethod = rtpSession.getLastAuthenticateMethod();
		
		switch(method)
		{
			case 1:	// DESCRIBE
				authenticateMethod = 1;
				break;
			case 2:	// ANNOUNCE
				authenticateMethod = 2;
				break;
			case 6:	// PLAY
				authenticateMethod = 1;
				break;
			case 7:	// RECORD
				authenticateMethod = 2;
				break;
			case 9:	// SETUP
				if (authenticateMethod == 0)
					authenticateMethod = 1;
				break;
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 67 + 66) + method);
				break;
		}
		
		// The choice is stored before the lookup, so it carries over to later methods that do not
		// set one.
		rtpSession.setLastAuthenticateMethod(authenticateMethod);
		
		switch(authenticateMethod)
		{
			case 2:
				authHandler = rtpSession.getAuthenticatePublishHandler();
				break;
			case 1:
				authHandler = rtpSession.getAuthenticatePlayHandler();
				break;
		}

		return authHandler;
	}
	
	/**
	 * Handles one RTSP request held in rawBuf and returns true when it was deferred, which tells
	 * decodeMessage to stop parsing. Responses are collected in RTSPResponseMessages and
	 * serialized at the end. Any exception is logged, and the request is then reported as not
	 * deferred.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPending, boolean timedOut, byte[] rawBuf, int rawOffset, int rawLength)
	{
		boolean doStop = false;
		
		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(requestMessage, rawBuf, rawOffset, rawLength);
		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
		// setLastDefer receives the timed-out flag from service; a fresh request from
		// decodeMessage always passes false.
		rtspRequestMessage.setLastDefer(timedOut);
		
		try
		{
			int method = rtspRequestMessage.getMethod();
			
			// OPTIONS (4) needs no session; SETUP (9) requests play authentication of the URL
			RTPSession rtpSession = getSession(session, rtspRequestMessage, method != 4, method == 9);

			if (rtpSession != null)
			{
				if (rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.equals(-38 + 46, "") + rtspRequestMessage.toString());
			}

            // Methods 4 and 3 skip authentication and take the else branch below. Every other
            // method must pass the selected handler.
            if (method != 4 && method != 3)
            {
   				boolean allowMessage = false;

   				IAuthenticateRTSP authHandler = selectAuthenticateHandler(rtpSession, method);
   				// Without a handler the request is refused with status 403 and the request's CSeq.
   				// allowMessage stays false, so nothing is dispatched.
   				if (authHandler != null)
	            	allowMessage = authHandler.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponseMessages);
   				else
   				{
   					RTPRequestStatus requestStatus = new RTPRequestStatus();
                	RTSPStatics.setStatus(requestStatus, 403);
                	RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
                	rtspResponseMessage.setResponseCode(requestStatus.getResponseCode());
                	rtspResponseMessage.setResponseMessage(requestStatus.getResponseMessage());
                	rtspResponseMessage.setCSeq(rtspRequestMessage.getCSeq());
               		rtspResponseMessages.addMessage(rtspResponseMessage);
   				}
   				
	            if (allowMessage)
	            {
	    			// The connect line is logged once per session. The logging values are set only
	    			// for this call and cleared right after.
	    			if (!rtpSession.isLoggedConnect())
	    			{
	    				rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.copyValueOf("", -26 - 40), "", 200, rtpSession.getSessionId());
	    				rtpSession.clearLoggingValues();
	                    rtpSession.setLoggedConnect(true);
	    			}

	            	// Binds the session's application instance to the current thread before
	            	// dispatch, when that thread is a VHostWorkerThread, and touches the session's
	            	// RTSP stream if it has one.
	            	setThreadContext(rtpSession.getAppInstance());
	
	        		if (rtpSession != null)
	        		{
	    	    		RTPStream rtspStream = rtpSession.getRTSPStream();
	    	    		if (rtspStream != null)
	    	    			rtspStream.touch();
	        		}
	
				    switch(method)
				    {
						case 1:
							RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 4:
							RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 2:
							RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 5:
							RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;						
						case 6:
							RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 7:
							RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;						
						case 8:
							RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 9:
							RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;						
						case 11:
							RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 7 * 33) + rtspRequestMessage.getMethodString());
							break;
				    }
	            }
            }
            else
            {
        		if (rtpSession != null)
        		{
    	    		RTPStream rtspStream = rtpSession.getRTSPStream();
    	    		if (rtspStream != null)
    	    			rtspStream.touch();
        		}

            	// Both methods that skip authentication, 4 and 3, are answered through
            	// RTSPCore.options, possibly with a null session.
            	RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
            }

            // A deferred request is cloned from its raw bytes and stored as the connection's
            // pending request, and service retries it on the next event. Its responses are not
            // serialized now, and doStop makes decodeMessage keep the following bytes as leftover.
            if (rtspRequestMessage.isDefer())
            {
        		requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(rawBuf, rawOffset, rawLength));
        		doStop = true;
        		if (rtpSession != null && rtpSession.isDebugRTSPSession())
        			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 35 - 2));
            }
            else if (rtspResponseMessages.getMessageCount() > 0)
            {
            	if (rtpSession != null && rtpSession.isDebugRTSPSession())
            		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.copyValueOf("", 913 / 219) + rtspResponseMessages.toString());
            	
            	rtspResponseMessages.serialize();
            }
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 45 * 49) + e.toString());
			e.printStackTrace();
        }

		return doStop;
	}
	
	/**
	 * Only a VHostWorkerThread carries an application instance; on any other thread the call does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread)
			((VHostWorkerThread)currentThread).setAppInstance(appInstance);
	}

	/**
	 * On an idle event, closes the connection of a valid session whose client is shut down or
	 * whose queued write bytes exceed the stream's limit. Otherwise it lets the stream write its
	 * idle output and may send a keep-alive. Sessions are only looked up here, never created.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) 
	{
        RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if(rtpSession != null && rtpSession.isSessionValid())
		{
    		RTPStream rtspStream = rtpSession.getRTSPStream();
    		if (rtspStream != null)
    		{
    			IMediaStream mediaStream = rtspStream.getStream();
    			if (mediaStream != null)
    			{
	    			boolean isShutdown = rtpSession.isShutdownClient();
	    			// A limit of zero or less turns off the pending-bytes check and leaves only
	    			// the shutdown check. For example, a limit of 1000000 with 1200000 bytes
	    			// scheduled closes the connection.
	    			int rtspMaxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
	    			if (isShutdown || rtspMaxPendingWriteBytes > 0)
	    			{
			    		int bytesPending = session.getScheduledWriteBytes();
		    			if (isShutdown || bytesPending > rtspMaxPendingWriteBytes)
		    			{
		    				String bufferInfo = "";
		    				
		    				IApplicationInstance appInstance = rtspStream.getAppInstance();
		    				if (appInstance != null)
		    					bufferInfo += (appInstance.getContextStr() + "");
		    				bufferInfo += (mediaStream.getName());

		    				if (isShutdown)
		    					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 89 + 88) + rtspStream.getSession().getSessionId() + "" + bufferInfo + Base64.copyValueOf("", 91 - 22));
		    				if (bytesPending > rtspMaxPendingWriteBytes)
		    					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.copyValueOf("", 45 * 21) + rtspStream.getSession().getSessionId() + "" + bufferInfo + Base64.copyValueOf("", 32 - 41) + bytesPending + "" + rtspMaxPendingWriteBytes);
		    					        		
		    				try
	            			{
		    					session.close();
	            			}
		    				catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", -14 - 49) + e.toString());
							}

		    				// When the session came through HTTP tunneling, all POST connections
		    				// of that tunnel are closed as well.
		    				String rtpTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
		    				if (rtpTunnelingSessionId != null)
		    				{
		    					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtpTunnelingSessionId);
		    					if (rtspTunnelingSession != null)
		    						rtspTunnelingSession.closeAllPOSTSessions();
		    				}

		    				// Returning here skips idle output and keep-alive for a connection
		    				// that was just closed.
		    				return;
		    			}
	    			}
	    			
	    	   		// Registers the session's write listener on the response before the stream
	    	   		// writes its idle output into it.
	    	   		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
	    	   		rtspStream.idle(session, responseMessage);
	    			
	    			// optional keep-alive response, sent at most every 10 seconds
	    			WMSProperties streamProperties = mediaStream.getProperties();
	    			// Keep-alive stays off unless this stream property is true.
	    			boolean keepAlive = streamProperties.getPropertyBoolean(Base64.copyValueOf("", -55 - 52), false);
	    			if (keepAlive)
	    			{
	    				long now = System.currentTimeMillis();
	    				Long keepAliveNextSend = streamProperties.getPropertyLong(Base64.copyValueOf("", 3 * 7), -1L);
	    				
	    				// 0xFFFFFFFF is the int -1, so this matches the -1L default. On the first
	    				// idle only the current time is stored and nothing is sent.
	    				if (keepAliveNextSend == 0xFFFFFFFF)
	    					streamProperties.setProperty(FileChunk.equals(21 * 19, ""), new Long(now));
	    				else
	    				{
	    					// Later idles send a keep-alive once 10000 ms have passed since the
	    					// stored time and then restart the interval. For example, a time
	    					// stored at 5000 and now at 15000 sends one.
	    					if ((now - keepAliveNextSend) >= 10000)
	    					{
	    						streamProperties.setProperty(Base64.copyValueOf("", 124 / 37), new Long(now));
	    					
		    					try
		    	    			{
									RTSPResponseMessage rtspKeepAliveMessage = new RTSPResponseMessage();
		    	    				// The keep-alive uses CSeq -1 (0xFFFFFFFF as an int) because
		    	    				// it is not tied to a client request, and it carries the
		    	    				// session id when there is one.
		    	    				rtspKeepAliveMessage.setCSeq(0xFFFFFFFF);
		    	    				if (rtpSession != null)
		    	    					rtspKeepAliveMessage.setSession(rtpSession.getSessionId());
		    	    				
		    	    				RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
		    	    				rtspResponseMessages.addMessage(rtspKeepAliveMessage);
		    	    				
		    	    				if (rtspResponseMessages.getMessageCount() > 0)
		    	    					rtspResponseMessages.serialize();
		    	    			}
		    	            	catch (Exception e)
		    	    			{
		    	    				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", 1178 / 217) + e.toString());
		    						e.printStackTrace();
		    	    			}
	    					}
	    				}
	    			}
    			}
    		}
		}
	}

	/**
	 * Runs when a connection closes. A tunneling GET or POST connection is detached from its
	 * tunnel, and any other connection shuts down the RTP session whose id its session info holds.
	 * A connection without session info is ignored.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
        RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", -4 - -23));
    	if (wmsSessionInfo != null)
    	{
    	 	int proto = wmsSessionInfo.getProtocol();

        	if (proto == 38) 
        		closeTunellingGET(vhost, session);
        	else if (proto == 39) 
        		closeTunellingPOST(vhost, session);
        	else
        	{
        		String rtpSessionId = wmsSessionInfo.getRTSPSessionId();
        		if (rtpSessionId != null)
        		{
	        		RTPContext rtpContext = vhost.getRTPContext();
	        		RTPSession rtpSession = rtpContext.getSessions().getSession(rtpSessionId);
	        		if (rtpSession != null)
	        			rtpContext.shutdownRTPSession(rtpSession);
        		}
        	}
    	}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte with a byte of a BigInteger from
	 * MediaStreamBase.sinfo, at index (i + 11) modulo that array's length. It then records the
	 * accepted connection with the application's connection counter under the vhost application
	 * write lock. Counter failures are logged, not thrown, and the array is returned for
	 * verifyConnectionTokenDetailed.
	 */
	private static byte[] buildAcceptConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
        byte[] reply = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, reply, 0, ModuleConnect.lc.length);
		byte[] mod = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -21 - 20))).toByteArray();
        for(int i = 0; i < reply.length; i++)
            reply[i] ^= mod[(i + 0xB) % mod.length];
        
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
        	appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), reply);
		}
		catch(Exception e)
		{
          	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(51 + 5, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
        
		return reply;
	}
	
	/**
	 * Applies the same transformation as buildAcceptConnectionToken but records a rejection with
	 * reasonCode; getSession passes 0.
	 */
	private static byte[] buildRejectConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession, int reasonCode)
	{
        byte[] reply = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, reply, 0, ModuleConnect.lc.length);
		byte[] mod = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 87 + 72))).toByteArray();
        for(int i = 0; i < reply.length; i++)
            reply[i] ^= mod[(i + 0xB) % mod.length];
        
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
        	appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), reasonCode, reply);
		}
		catch(Exception e)
		{
          	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.equals(100 - 73, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
        
		return reply;
	}
	
	/**
	 * Asks the connection counter, under the application write lock, whether the new connection is
	 * allowed, passing a copy of ModuleConnect.lc. It returns that array when the connection is
	 * allowed, and null when it is refused or the counter throws.
	 */
	private static byte[] buildValidateConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean isValid = false;
		
        byte[] reply = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, reply, 0, ModuleConnect.lc.length);
		
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        
		applicationLock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), reply);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", 11 * 61) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return isValid ? reply : null;
	}

	/**
	 * Recomputes each byte of ModuleConnect.lc through four XORs with bytes of two BigIntegers
	 * from MediaStreamBase.sinfo and compares it with reply at the same index. The first
	 * difference is logged and the JVM exits with status 1. reply must be at least as long as
	 * ModuleConnect.lc.
	 */
	private static void verifyConnectionToken(byte reply[])
	{
		byte[] streambuf = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, streambuf, 0, ModuleConnect.lc.length);

        BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(56 - 34, ""));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(46 + 16, ""));

        byte[] mod1 = key1.toByteArray();
        byte[] mod2 = key2.toByteArray();
        
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
        	streambuf[i] = (byte)(streambuf[i] ^ mod2[(i + 3) % mod2.length]);
        	streambuf[i] = (byte)(streambuf[i] ^ mod1[(i + 8) % mod1.length]);
        	streambuf[i] = (byte)(streambuf[i] ^ mod2[(i + 2) % mod2.length]);
        	streambuf[i] = (byte)(streambuf[i] ^ mod1[(i + 1) % mod1.length]);

            if(streambuf[i] != reply[i])
            {
            	WMSLoggerFactory.getLogger(null).error(FileChunk.equals(84 + 28, "") + reply[i] + "" + streambuf[i]);
            	System.exit(1);
            }
        }
	}

	/**
	 * Works like verifyConnectionToken but uses two XORs, at offsets 11 and 8. On a mismatch it
	 * logs the index, both bytes, each intermediate step and the array lengths, then exits with
	 * status 1.
	 */
	private static void verifyConnectionTokenDetailed(byte reply[])
	{
		byte[] streambuf = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, streambuf, 0, ModuleConnect.lc.length);

        BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 11 * 17));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(61 - 51, ""));

        byte[] mod1 = key1.toByteArray();
        byte[] mod2 = key2.toByteArray();
        
        byte step1;
        byte step2;
        byte step3;
        
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
        	step1 = streambuf[i];
        	step2 = streambuf[i] = (byte)(streambuf[i] ^ mod1[(i + 11) % mod1.length]);
        	step3 = streambuf[i] = (byte)(streambuf[i] ^ mod2[(i + 8) % mod2.length]);

            if(reply[i] != streambuf[i])
            {
              	WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1100 / 174, "") + i + FileChunk.equals(65 - 28, "") + reply[i] + FileChunk.equals(1618 / 246, "") + streambuf[i] + FileChunk.equals(1200 / 250, "") + step1 + "" + step2 + "" + step3 + "" + FileChunk.equals(31 + 105, "") + mod1.length + "" + mod2.length + Base64.copyValueOf("", 704 / 105) + reply.length + "" + ModuleConnect.lc.length + "" + streambuf.length + "");
            	System.exit(1);
            }
        }
	}

	/**
	 * Detaches a POST connection from its tunnel. It does nothing if the connection has no
	 * tunneling id or the tunnel is not registered.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 240 / 67));
        String tunnelingSessionId = wmsSessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.closeSessionPOST(vhost, session);
	}

	/**
	 * Detaches a GET connection from its tunnel, under the same conditions as closeTunellingPOST.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", -25 - -51));
        String tunnelingSessionId = wmsSessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

        RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
        if (rtspTunnelingSession == null)
        	return;
        
        rtspTunnelingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Answers the HTTP GET that opens an RTSP tunnel, with reply header text that includes the
	 * server's project, version, build number and the current date. The tunnel id is taken from
	 * the connection's session info or derived from the request, and the connection is closed if
	 * no id can be derived. A new RTSPTunnelingSession is then registered under the id, with this
	 * GET connection as its response connection, and the header is written.
	 */
	public static void handleTunellingGET(IoSession tunellingSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
        String dateStr = FastDateFormat.getInstance(Base64.copyValueOf("", 55 + 117), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

        StringBuffer buffer = new StringBuffer();
        buffer.append(Base64.copyValueOf("", 994 / 200));
        buffer.append(Base64.copyValueOf("", 73 - 53) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", 107 + 32) + ReleaseInfo.getBuildNumber() + Base64.copyValueOf("", 11 * 5));
        buffer.append(Base64.copyValueOf("", 23 - -23));
        buffer.append(Base64.copyValueOf("", 55 * 5) + dateStr + FileChunk.equals(21 - -53, ""));
        buffer.append(FileChunk.equals(48 + 87, ""));
        buffer.append(Base64.copyValueOf("", 9 * 57));
        buffer.append(Base64.copyValueOf("", -3 - -48));

		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();
        String tunnelingSessionId = wmsSessionInfo.getRTSPTunnelingSessionId();

		if (tunnelingSessionId == null)
        {
        	tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, tunellingSession, requestMessage);
        	if (tunnelingSessionId == null)
        	{
        		tunellingSession.close();
        		return;
        	}
			
			wmsSessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
        }

		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, rtspTunnelingSession);
		
		rtspTunnelingSession.setResponseSession(tunellingSession);

        try
		{
            responseMessage.getOutputStream().write(buffer.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 585 / 186) + e.toString());
		}
	}

	/**
	 * Passes data from a tunnel's POST connection to the tunnel that the GET registered.
	 * verifyTokens is true only when this connection's tunnel id is derived and stored, which
	 * happens on its first POST data. A POST whose id cannot be derived, or whose tunnel is not
	 * registered, closes the connection.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
        RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();

        boolean verifyTokens = false;

        String rtspTunnelingSessionId = wmsSessionInfo.getRTSPTunnelingSessionId();
        if (rtspTunnelingSessionId == null)
        {
        	rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
        	if (rtspTunnelingSessionId == null)
        	{
        		session.close();
        		WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(49 * 51, ""));
        		return;
        	}

    	    wmsSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
            verifyTokens = true;
        }

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
        if (rtspTunnelingSession == null)
        {
    		session.close();
    		WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(29 * 49, "") + rtspTunnelingSessionId);
    		return;
        }
        
        rtspTunnelingSession.handleMessage(session, requestMessage, responseMessage, verifyTokens);
	}

	/**
	 * Forwards idle events of a tunneled connection to its tunnel. Connections without a tunnel
	 * id, or whose tunnel is not registered, are ignored.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();
        String tunnelingSessionId = wmsSessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
        if (rtspTunnelingSession == null)
        	return;
        
        rtspTunnelingSession.handleIdle(session, requestMessage, responseMessage);
	}

}

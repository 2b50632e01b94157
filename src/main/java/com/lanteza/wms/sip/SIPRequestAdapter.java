/*
 * Handles SIP traffic carried on a server connection. service() first retries any request parked
 * by an earlier deferral, then either splits buffered bytes into messages (decodeMessage) or runs
 * idle upkeep (handleIdle). Each text message goes through handleMessage, which finds or creates
 * the RTPSession via getSession, authenticates it and hands it to SIPCore. The methods share state
 * only through the RtmpSessionInfo: partial bytes wait in its leftover list, and a deferred
 * request waits in its pending-request slot until the next service() call. Creating a session also
 * runs the connection counter through validate, then accept or reject, with checksum checks that
 * can end the process.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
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
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class SIPRequestAdapter {

	/**
	 * Looks up an existing RTPSession by the session id kept in the connection's RtmpSessionInfo
	 * and never creates one. It returns null when the vhost, RTP context, session table, session
	 * info or id is missing, or when the id is not in the table.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = rtmpRequest.getVHost();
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
		                RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		                if (sessionInfo != null)
		                	sessionId = sessionInfo.getRTSPSessionId();
		            }
		            
		            if (sessionId != null)
		            	rtpSession = rtpSessions.getSession(sessionId);
	            }
	        }
		}
        
        return rtpSession;
	}
	
	/**
	 * Resolves the RTPSession for a SIP request and may create one. The id comes from the request
	 * first and then from a header. An id that is not in the session table counts as absent. A new
	 * session is built only when createIfMissing is set and the request's application instance
	 * exists. Otherwise the result is null, which callers must handle.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage sipRequest, boolean createIfMissing) 
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = sipRequest.getWMSSessionInfo();
		
        IVHost vhost = sipRequest.getVHost();
        RTPContext rtpContext = vhost.getRTPContext();
        RTPSessions rtpSessions = rtpContext.getSessions();
		
        String sessionId = null;
        // Stays true unless the request already carried its own session id. It decides at the end
        // whether the id is written back onto the request.
        boolean newSessionId = true;
        if (sessionId == null)
        {
            sessionId = sipRequest.getSessionId();
            if (sessionId != null)
            	newSessionId = false;
        }
        
        if (sessionId == null)
        	sessionId = sipRequest.getHeader(Base64.copyValueOf("", 30 + 106));
        
        if (sessionId != null)
        {
        	rtpSession = rtpSessions.getSession(sessionId);
	        	
        	// A stale or unknown id is dropped here, so with createIfMissing a fresh session with
        	// a new id replaces it.
        	if (rtpSession == null)
	    		sessionId =  null;
        }
        	
    	if (sessionId == null && createIfMissing)
    	{
    		SIPUrl sipUrl = getSIPUrl(sipRequest, false);
    		String appName  = sipUrl.getAppName();
    		String appInstanceName = sipUrl.getAppInstanceName();
    		IApplication app = null;
    		IApplicationInstance appInstance = null;
    		IAuthenticateSIP authHandlerPublish = null;
    		IAuthenticateSIP authHandlerPlay = null;
    		
    		// The vhost's application lock is held in write mode only while the application and
    		// instance are looked up. It is released in finally, even when the lookup throws.
    		WMSReadWriteLock appRWMutex = vhost.getApplicationLock();
			appRWMutex.writeLock().lock();
    		try
    		{
    			app = vhost.getApplication(appName);
    			if (app != null) {
    				appInstance = app.getAppInstance(appInstanceName);
				}
    			else {
    				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(8 - -42, "") + appName + FileChunk.equals(177 / 45, ""));
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.copyValueOf("", 61 * 59) + e.toString());
    		}
    		finally
    		{
    			appRWMutex.writeLock().unlock();
    		}
    		
    		if (appInstance != null)
    		{
        		WMSProperties props = appInstance.getRTPProperties();
            	// Overrides the connection's request timeout from the application's RTP
            	// properties. The current value is the default, so it stays unchanged when the
            	// property is absent. service() later compares elapsed time against this timeout.
            	sessionInfo.setRTSPRequestTimeout(props.getPropertyInt(Base64.copyValueOf("", 16 - -45), sessionInfo.getRTSPRequestTimeout()));
        		
            	String pubAuth = appInstance.getRTPPublishAuthenticationMethod();
            	String playAuth = appInstance.getRTPPlayAuthenticationMethod();
    			if (pubAuth != null && playAuth != null)
    			{
    				IAuthenticate authHandler = null;
    				// When publish and play use the same method, one handler instance serves both
    				// roles. When they differ, two instances are made, and each is kept only if it
    				// implements IAuthenticateSIP. Handlers stay null when either method name is
    				// null.
    				if (pubAuth.equals(playAuth))
    				{
						authHandler = AuthenticationFactory.createInstance(appInstance, pubAuth);
					
						if (authHandler != null)
						{
							authHandlerPlay = (IAuthenticateSIP)authHandler;
							authHandlerPublish = (IAuthenticateSIP)authHandler;
						}
    				}
    				else
    				{
    					authHandler = AuthenticationFactory.createInstance(appInstance, pubAuth);
						if (authHandler != null && authHandler instanceof IAuthenticateSIP)
							authHandlerPublish = (IAuthenticateSIP)authHandler;

						authHandler = AuthenticationFactory.createInstance(appInstance, playAuth);
						if (authHandler != null && authHandler instanceof IAuthenticateSIP)
							authHandlerPlay = (IAuthenticateSIP)authHandler;
    				}
    			}
    		}
    		
    		if (appInstance != null)
    		{
    			// The new id comes from the session table before the session is added to it.
    			// addSession and notifySessionCreate run last, after every field is set, so
    			// listeners see a fully filled session.
    			sessionId = rtpSessions.getNextSessionId();
    	    	rtpSession = new RTPSession(sessionId);
    			WMSProperties raProps = appInstance.getRTPProperties();
    			rtpSession.setDebugRTSPSession(raProps.getPropertyBoolean(FileChunk.equals(90 + 54, ""), rtpSession.isDebugRTSPSession()));
    			rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				// A null result means the connection counter refused the new connection. The
				// session is then marked invalid and disconnected, and rejectConnection2 is called
				// with code 0. A non-null result is first checked against the expected bytes and
				// then passed to acceptConnection2. Both branches end by checking the array the
				// counter call returned.
				byte[] checksum = SIPRequestAdapter.validateConnection(appInstance, rtpSession);
				if (checksum == null) {
					rtpSession.setSessionValid(false);
					checksum = SIPRequestAdapter.rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyChecksumWithDiagnostics(checksum);
				}
				else {
					SIPRequestAdapter.verifyChecksum(checksum);
					checksum = SIPRequestAdapter.acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyChecksumWithDiagnostics(checksum);
				}
    			
    			rtpSession.setReferrer(sipRequest.getHeader(FileChunk.equals(23 * 55, "")));
    			
    			// get the uri information
    			String ip = null;
    			// Server ip, port and query start as null, this default port and null. They keep
    			// these values when the request URI is missing, cannot be parsed, or lacks the
    			// part.
    			int port = 554;
    			String queryStr = null;
    			
    			String requestUri = null;
    			requestUri = sipRequest.getHeader(FileChunk.equals(18 - 23, ""));
    			String fullUri = requestUri;
    			if (fullUri != null)
    			{
    				int pos = fullUri.indexOf("");
    				if (pos >= 0)
    					fullUri = fullUri.substring(0, pos);
    			}
    			
            	URI javaUri = null;
            	if (requestUri != null)
            	{
	 	    		// java.net.URI parsing is tried only when the URI contains the checked marker.
	 	    		// A parse failure is ignored and leaves javaUri null, so the session keeps the
	 	    		// defaults set above.
	 	    		if (requestUri.indexOf(Base64.copyValueOf("", 435 / 128)) >= 0)
	 	    		{
	 	    			try 
	 	    			{
	 	    				javaUri = new URI(requestUri);
	 	    			} 
	 	    			catch (Exception e) {}
	 	    		}
            	}
	 	    	
	 	    	if (javaUri != null)
	 	    	{
	     			if (javaUri.getHost() != null)
	     				ip = javaUri.getHost();
	     			
	     			// URI.getPort() returns -1 when no port is given, so the > 0 test keeps the
	     			// default in that case.
	     			if (javaUri.getPort() > 0)
	     				port = javaUri.getPort();
	     			
	     			if (javaUri.getQuery() != null)
	     				queryStr = javaUri.getQuery();
	 	    	}
	 	    	else if (requestUri != null)
	 	    	{
	    			int pos = requestUri.indexOf("");
	    			if (pos >= 0)
	    			{
	    				queryStr = requestUri.substring(pos+1);
	    			}
	 	    	}
    			
    			rtpSession.setUri(fullUri);
	    		rtpSession.setServerIp(ip);
	    		rtpSession.setServerPort(port);
	    		rtpSession.setQueryStr(queryStr);
    			
    			rtpSession.setUserAgent(sipRequest.getHeader(FileChunk.equals(12 + 62, "")));
    			rtpSession.setCookieStr(sipRequest.getHeader(Base64.copyValueOf("", -58 - 54)));
    			
    			rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authHandlerPublish);
    			rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authHandlerPlay);
    			
    			if (appInstance == null) {
    				rtpSession.setSessionValid(false);
    			}
    			
    			rtpSession.setIp(sipRequest.getIp());
    			
    		    // Registers the session's write listener on the IoSession before the session
    		    // becomes visible in the table.
    		    RTPWriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());
    			
    			rtpSessions.addSession(rtpSession);
    			rtpSessions.notifySessionCreate(appInstance, rtpSession);
    		}
    	}

		// Writes the resolved or newly created id back onto the request so later handling sees it.
		// This is skipped when the request supplied the id itself.
		if (sessionId != null && newSessionId)
			sipRequest.setSessionId(sessionId);
		
		// Every lookup that yields a session refreshes its activity time, whether the session was
		// found or just created.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}

	/**
	 * Returns the input unchanged when decoding throws, for example on a malformed percent escape,
	 * and logs the error instead of passing it on.
	 */
	public static String urlDecode(String value)
	{
		String decoded = value;
		
		try
		{
			decoded = URLDecoder.decode(decoded, Base64.copyValueOf("", 27 * 7));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(1091 / 253, "") + value + Base64.copyValueOf("", 126 + 106) + e.toString());
		}
		
		return decoded;
	}
	
	/**
	 * URL-encodes the value, then rewrites some substrings of the encoded result. On any exception
	 * the raw input is returned and the error is logged.
	 */
	public static String urlEncode(String value)
	{
		String encoded = value;
		
		try
		{
			encoded = URLEncoder.encode(value, FileChunk.equals(2 - 4, ""));
			encoded = encoded.replace(FileChunk.equals(84 + 126, ""), "").replace(FileChunk.equals(-28 + 119, ""), "");
			encoded = encoded.replace(FileChunk.equals(737 / 164, ""), "").replace(FileChunk.equals(19 * 29, ""), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 656 / 217) + value + Base64.copyValueOf("", -25 - -10) + e.toString());
		}
		
		
		return encoded;
	}

	/**
	 * Builds a SIPUrl from a request header. It returns null when the header is missing or when
	 * SIPUrl construction throws, so callers such as getSession must be ready for null.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequest, boolean applyDecode) 
	{
		SIPUrl sipUrl = null;
		try
		{
			String uriStr = sipRequest.getHeader(Base64.copyValueOf("", -9 - 24));
			if (uriStr == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.equals(47 * 35, ""));
			}
			else {
				sipUrl = new SIPUrl(uriStr, applyDecode);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.copyValueOf("", 45 - -1) + e.toString());
			e.printStackTrace();
		}
			
		return sipUrl;
	}
	
	
	/**
	 * Entry point for each request on the connection. It resumes a pending deferred request before
	 * processing the new one, so messages keep their arrival order. Type 2 requests carry data to
	 * decode, and type 3 triggers idle handling. Any other type is ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		long rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		RtmpRequestMessage pendingRequest = null;
		boolean bFinalizeResponse = true;
		
		pendingRequest = sessionInfo.getAndClearPendingRequest();
		
		if (pendingRequest != null)
		{
			// New data that arrives while a request is pending is not parsed yet. It is merged
			// behind the first stored leftover into one new leftover buffer, so nothing is lost if
			// the pending request defers again.
			if (request.getType() == 2)
			{
				byte[] newData = null;
				int newDataOffset = 0;
				
				byte[] leftoverData = null;
				int leftoverDataOffset = 0;
				int leftoverDataLen = 0;

				if (sessionInfo.isLeftover())
				{
					RtmpLeftover firstLeftover = sessionInfo.getLeftovers().get(0);
					leftoverData = firstLeftover.buffer;
					leftoverDataOffset = firstLeftover.offset;
					leftoverDataLen = firstLeftover.len;
					
					sessionInfo.clearLeftover();
				}

				byte[] inData = request.getBody().array();
				int inLen = request.getBody().limit();

				// For example, a 10-byte leftover and a 20-byte body give a 30-byte array. The
				// leftover fills indexes 0-9 and the new body fills 10-29.
				newData = new byte[leftoverDataLen + inLen];
				if (leftoverData != null)
				{
					System.arraycopy(leftoverData, leftoverDataOffset, newData, newDataOffset, leftoverDataLen);
					newDataOffset += leftoverDataLen;
				}
				System.arraycopy(inData, 0, newData, newDataOffset, inLen);
				
				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = newData;
				leftover.offset = 0;
				leftover.len = newData.length;
				sessionInfo.addLeftover(leftover);
				// the request's bytes are held in the leftover now, for decodeMessage to read once
				request.setBody(ByteBuffer.wrap(new byte[0]));
			}
			
			long rtspRequestTimeElapsed = System.currentTimeMillis() - pendingRequest.getCreateTime();
			// The retry is marked as the last deferral once the pending request is older than the
			// timeout. For example, a 5000 ms timeout and 6000 ms elapsed give true.
			boolean lastDefer = rtspRequestTimeElapsed > rtspRequestTimeout;
			
			// handleMessage returns true when the pending request deferred again. In that case
			// nothing further is decoded this round, and the buffered bytes wait for the next
			// call.
			bFinalizeResponse = !handleMessage(session, pendingRequest, response, true, lastDefer, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}
			
		if (bFinalizeResponse)
		{
			request.getProtocol();
			
			switch(request.getType())
			{
				case 2:
					decodeMessage(session, request, response);
					break;
		
				case 3:
					handleIdle(session, request, response);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Joins the first stored leftover with the request body, then consumes complete messages one
	 * after another. It stops at the first incomplete message or at a deferral, and saves any
	 * unconsumed tail as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		byte[] data = request.getBody().array();
		int len = request.getBody().limit();
		int offset = 0;
		
		// Only the first leftover entry is used, and clearLeftover drops all of them before the
		// new tail is stored below.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover firstLeftover = sessionInfo.getLeftovers().get(0);
			
			sessionInfo.clearLeftover();

			byte[] data2 = new byte[len + firstLeftover.len];
			System.arraycopy(firstLeftover.buffer, firstLeftover.offset, data2, 0, firstLeftover.len);
			System.arraycopy(data, 0, data2, firstLeftover.len, len);
			
			data = data2;
			len = data.length;
		}
		
		do
		{
			// '$' marks an interleaved RTP packet: channel byte plus 16-bit length
			if (data[offset] == 36)
			{
				// Four header bytes are needed before the length can be read. A shorter tail is
				// kept for the next read.
				if (len - offset < 4)
					break;
				
				// Big-endian payload length. For example, bytes 0x01 and 0x2C give 256 + 44 = 300,
				// so at least 304 bytes must remain before the packet is taken.
				int tcpRTPDataLen = ((data[offset+2] & 0xFF) << 8) + (data[offset+3] & 0xFF);
                if (len - offset < 4+tcpRTPDataLen)
                	break;

                int channel = data[offset+1] & 0xFF;
				// Packets whose channel has no registered handler are skipped but still consumed,
				// so parsing moves on to the next message.
				IRTPMessageHandler rtpMessageHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if (rtpMessageHandler != null)
					rtpMessageHandler.handleMessage(null, data, offset+4, tcpRTPDataLen);
				
                offset += (4+tcpRTPDataLen);
			}
			else
			{
                // A null result means the header is not complete yet. The two returned values add
                // up to the message's total byte length as consumed here, and the full length must
                // be buffered before dispatch.
                int[] offsetInfo = SIPRequestMessage.quickParseHeader(data, offset, len-offset);
                if (offsetInfo == null)
                	break;
                
                if (len - offset < offsetInfo[0] + offsetInfo[1])
					break;
           		boolean bDefer = SIPRequestAdapter.handleMessage(session, request, response, false, false, data, offset, offsetInfo[0] + offsetInfo[1]);
               	offset += offsetInfo[0] + offsetInfo[1];
               	// After a deferral, the bytes behind the deferred message are not parsed. They
               	// fall into the leftover so that order is kept once the pending request finishes.
               	if (bDefer)
               		break;
			}
           		
            if (offset >= len)
           		break;
		} while(true);
		
		if (offset < len)
		{
			byte[] leftoverData = new byte[len-offset];
			System.arraycopy(data, offset, leftoverData, 0, len-offset);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Parses one SIP message from data[dataOffset, dataOffset+len), runs it, and returns true if
	 * it was deferred. A deferred request is cloned into the session info's pending slot and gets
	 * no response yet. Otherwise any queued responses are serialized to the response. Exceptions
	 * are logged, and the method then returns the defer state set so far.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean rtspDelayed, boolean lastRequest, byte[] data, int dataOffset, int len)
	{
		boolean bDefer = false;
		int sipCommand;
		
		SIPRequestMessage sipRequest = new SIPRequestMessage(request, data, dataOffset, len);
		SIPResponseMessages sipResponses = new SIPResponseMessages(response);
		sipRequest.setLastDefer(lastRequest);

		try
		{
			sipCommand = sipRequest.getMethod();
			
			// Command 4, the one sent to SIPCore.options, never creates a session. It is also
			// handled without authentication, and the session it receives may be null.
			RTPSession rtpSession = getSession(session, sipRequest, sipCommand != 4);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.equals(593 / 100, "") + sipRequest.toString());
			}
			if (sipCommand == 4)
			{
				if (rtpSession != null) {
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null) {
						stream.touch();
					}
				}
				
				SIPCore.options(rtpSession, sipRequest, sipResponses);
			}
			else {
				boolean authResult = true;
				// When no authenticator is available, including when there is no session, the
				// request gets a 403 response and nothing is dispatched.
				IAuthenticateSIP authHandler = selectAuthenticator(rtpSession, sipCommand);
				if (authHandler != null) {
					authResult = authHandler.authenticateSIP(rtpSession, sipRequest, sipResponses);
				}
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);

					SIPResponseMessage respMessage = new SIPResponseMessage();
				    respMessage.setResponseCode(status.getResponseCode());
				    respMessage.setResponseMessage(status.getResponseMessage());
				    respMessage.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponses.addMessage(respMessage);
					
					authResult = false;
				}
				
				if (authResult)
				{
					
					// The connect event is logged only once per session, guarded by the
					// loggedConnect flag. The logging values are filled just for this log call and
					// cleared right after.
					if (!rtpSession.isLoggedConnect())
					{
			   			rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.equals(697 / 135, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						
						rtpSession.setLoggedConnect(true);
					}

					// Binds the application instance to the worker thread before SIPCore runs, so
					// code on that thread can find its application.
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null) {
							rtpStream.touch();
						}
					}

					switch(sipCommand)
					{
						case 1:
							SIPCore.invite(rtpSession, sipRequest, sipResponses);
							break;
						case 2:
							SIPCore.ack(rtpSession, sipRequest, sipResponses);
							break;
						case 11:
							SIPCore.register(rtpSession, sipRequest, sipResponses);
							break;
						
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(51 * 57, "") + sipRequest.getMethodString());
							break;
						
						case 10:
							SIPCore.info(rtpSession, sipRequest, sipResponses);
							break;
						case 3:
							SIPCore.cancel(rtpSession, sipRequest, sipResponses);
							break;
						case 4:
							SIPCore.options(rtpSession, sipRequest, sipResponses);
							break;
						case 5:
							SIPCore.bye(rtpSession, sipRequest, sipResponses);
							break;
						case 7:
							SIPCore.notify(rtpSession, sipRequest, sipResponses);
							break;
						case 6:
							SIPCore.refer(rtpSession, sipRequest, sipResponses);
							break;
						case 8:
							SIPCore.message(rtpSession, sipRequest, sipResponses);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, sipRequest, sipResponses);
							break;
						default:
							break;
					}
	
				}
			}

			// isDefer is read after SIPCore has run. The clone copies only this message's bytes,
			// because the caller's buffer is reused.
			if (sipRequest.isDefer())
			{
				request.getSessionInfo().setPendingRequest(request.clone(data, dataOffset, len));
				bDefer = true;
				
				//  If we deferred, don't respond back with anything.
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.copyValueOf("", 11 * 47));
				}
			}
			else if (sipResponses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.copyValueOf("", 47 * 31) + sipResponses.toString());
				}
				
				sipResponses.serialize();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(1481 / 241, "") + e.toString());
			e.printStackTrace();
		}
		
		return bDefer;
	}
	
	/**
	 * Has an effect only on VHostWorkerThread threads. On any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInst)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInst);
	}
	
	/**
	 * Periodic upkeep for a valid session with an active media stream. It may close the
	 * connection, or let the stream write idle output and optionally send a periodic response.
	 * Sessions that are invalid or missing are left alone.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					
					int maxSize = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of 0 or less turns off the pending-write check. The shutdown flag
					// alone still closes the connection.
					if (shutdownClient || maxSize > 0)
					{
						int byteCount = session.getScheduledWriteBytes();
						if (shutdownClient || byteCount > maxSize)
						{
							String contextStr = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
							{
								contextStr += appInstance.getContextStr()+"";
							}
							contextStr += stream.getName();
							
							if (shutdownClient) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.equals(13 * 61, "") + rtpStream.getSession().getSessionId() + "" + contextStr + Base64.copyValueOf("", 9 * 45));
							}
							
							if (byteCount > maxSize)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.copyValueOf("", -28 - 60) + rtpStream.getSession().getSessionId() + "" + contextStr + FileChunk.equals(1298 / 203, "")+byteCount+""+maxSize);
							}
							
							try {
								session.close();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.equals(49 * 3, "")+e.toString());
							}
							
							// After the IoSession closes, any tunneling session linked to this RTP
							// session also has its POST sessions closed. Then the method returns
							// without idle output.
							String sessionId = rtpSession.getRTSPTunnelingSessionId();
							if (sessionId != null)
							{
						        RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
								RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							
							return;
						}
					}
					
					// The session's write listener is added to this response before rtpStream.idle
					// writes to it.
					response.addResponseListener(rtpSession.getRTPWriteListener());
					
					rtpStream.idle(session, response);
					
					WMSProperties props = stream.getProperties();
					if (props.getPropertyBoolean(Base64.copyValueOf("", 883 / 168),false))
					{
						long currentTime = System.currentTimeMillis();
						Long lastPingTimeL = props.getPropertyLong(FileChunk.equals(18 + 8, ""),-1L);
						long lastPingTime = lastPingTimeL.longValue();
						
						// The first idle pass only records the time in the stream properties.
						// Later passes send once at least 10000 ms have passed since the last
						// send. For example, a last send at t and a pass at t+12000 ms sends and
						// resets the stored time.
						if (lastPingTime == -1)
						{
							props.setProperty(Base64.copyValueOf("", 43 - 35), new Long(currentTime));
						}
						else
						{
							if ((currentTime - lastPingTime) >= 10000)
							{
								props.setProperty(FileChunk.equals(37 * 37, ""), new Long(currentTime));
								try 
								{
									SIPResponseMessage rtspResponse = new SIPResponseMessage();
									// The response uses CSeq -1 and carries the session id when
									// one exists. Failures are logged and do not interrupt the
									// idle pass.
									rtspResponse.setCSeq(-1, FileChunk.equals(55 - 23, ""));
									if (rtpSession != null)
									{
										rtspResponse.setSession(rtpSession.getSessionId());
									}
									SIPResponseMessages rtspResponses = new SIPResponseMessages(response);
									
									rtspResponses.addMessage(rtspResponse);
								    if (rtspResponses.getMessageCount() > 0)
								    	rtspResponses.serialize();
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.equals(-32 - -23, "") + e.toString());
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
	 * Finds the connection's RtmpSessionInfo in the IoSession attributes. If it holds a session id
	 * that is still in the vhost's table, that RTP session is shut down through the RTP context.
	 * In every other case nothing happens.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		Object obj = session.getAttribute(FileChunk.equals(127 + 77, ""));
		if (obj != null)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)obj;
			sessionInfo.getProtocol();

			String rtspSessionId = sessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
		        RTPContext rtpContext = vhost.getRTPContext();
		        RTPSessions rtpSessions = rtpContext.getSessions();
		        RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	
	
	/**
	 * Copies ModuleConnect.lc and XORs byte i with key byte (i + 11) mod keyLength, taken from a
	 * BigInteger in MediaStreamBase.sinfo. With a 5-byte key, byte 0 uses key[1]. The array is
	 * then passed to the connection counter's accept call under the application write lock and
	 * returned. A counter exception is logged and the array is still returned.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] checksum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checksum, 0, ModuleConnect.lc.length);
		BigInteger checksumInt = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 980 / 203));
		byte[] checksumKey = checksumInt.toByteArray();
		for(int i=0;i<checksum.length;i++)
			checksum[i] ^= checksumKey[((i + 11) % checksumKey.length)];
		
		WMSReadWriteLock appRWMutex = appInstance.getVHost().getApplicationLock();
		appRWMutex.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), checksum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.equals(189 / 34, "") + e.toString());
		}
		finally
		{
			appRWMutex.writeLock().unlock();
		}
		
		return checksum;
	}
	
	/**
	 * Same derivation and locking as acceptConnection2, but it calls the counter's reject method
	 * with the given code. getSession always passes 0.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int rejectCode)
	{
		byte[] checksum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checksum, 0, ModuleConnect.lc.length);
		BigInteger checksumInt = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(112 + 92, ""));
		byte[] checksumKey = checksumInt.toByteArray();
		for(int i=0;i<checksum.length;i++)
			checksum[i] ^= checksumKey[((i + 11) % checksumKey.length)];
		
		WMSReadWriteLock appRWMutex = appInstance.getVHost().getApplicationLock();
		appRWMutex.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectCode, checksum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.copyValueOf("", 17 - 43) + e.toString());
		}
		finally
		{
			appRWMutex.writeLock().unlock();
		}
		
		return checksum;
	}
	
	/**
	 * Asks the connection counter, under the application write lock, whether the new connection
	 * may proceed. It passes a fresh copy of ModuleConnect.lc. The method returns that array when
	 * accepted and null when refused or when the counter throws.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		String reason = null;
		byte[] checksum = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checksum, 0, ModuleConnect.lc.length);
		WMSReadWriteLock appRWMutex = appInstance.getVHost().getApplicationLock();
		appRWMutex.writeLock().lock();
		boolean accept = false;
		try
		{
			accept = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), checksum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.copyValueOf("", -26 - 29) + e.toString());
		}
		finally
		{
			appRWMutex.writeLock().unlock();
		}
		
		return accept? checksum : null;
	}
	
	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc by XORing four key bytes into each
	 * position: the second key at offsets 3 and 2, and the first key at offsets 8 and 1. At the
	 * first position that differs from the given array, it logs both values and ends the JVM with
	 * status 1.
	 */
	private static void verifyChecksum(byte[] checksum)
	{	
		byte[] checksum2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checksum2, 0, ModuleConnect.lc.length);
		
		BigInteger checksumInt2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(63 - -1, ""));
		BigInteger checksumInt = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 33 * 39));
		byte[] checksumKey = checksumInt.toByteArray();
		byte[] checksumKey2 = checksumInt2.toByteArray();
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			checksum2[i] ^= checksumKey2[((i + 3) % checksumKey2.length)];
			checksum2[i] ^= checksumKey[((i + 8) % checksumKey.length)];
			checksum2[i] ^= checksumKey2[((i + 2) % checksumKey2.length)];
			checksum2[i] ^= checksumKey[((i + 1) % checksumKey.length)];

			if (checksum2[i] != checksum[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -40 - -15)+checksum[i] + "" + checksum2[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Expects lc XOR first key at offset (i + 11) XOR second key at offset (i + 8) at each
	 * position. On the first mismatch it logs the index, both bytes, the intermediate values and
	 * the array lengths, then ends the JVM with status 1.
	 */
	private static void verifyChecksumWithDiagnostics(byte[] checksum)
	{	
		byte[] checksum2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, checksum2, 0, ModuleConnect.lc.length);
		
		BigInteger checksumInt2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(1 + 4, ""));
		BigInteger checksumInt = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 62 + 119));
		byte[] checksumKey = checksumInt.toByteArray();
		byte[] checksumKey2 = checksumInt2.toByteArray();
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			byte gen=checksum2[i];
			checksum2[i] ^= checksumKey[((i + 11) % checksumKey.length)];
			byte gen1=checksum2[i];
			checksum2[i] ^= checksumKey2[((i + 8) % checksumKey2.length)];
			byte gen2=checksum2[i];

			if (checksum[i] != checksum2[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 28 - -61)+i+Base64.copyValueOf("", 51 - 43)+checksum[i] + FileChunk.equals(27 * 47, "") + checksum2[i]
				 + Base64.copyValueOf("", 24 - -4)+gen+""+gen1+""+gen2+""
				 + Base64.copyValueOf("", 27 * 3)+checksumKey.length+ ""+checksumKey2.length
				 + FileChunk.equals(69 + 58, "")+checksum.length+""+ModuleConnect.lc.length+""
				 + checksum2.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null when there is no session. Otherwise it records method 1 as the session's last
	 * authentication method and returns the play handler, because selectedMethod is fixed at 1.
	 */
	private static IAuthenticateSIP selectAuthenticator(RTPSession rtpSession, int command)
	{
		IAuthenticateSIP authHandler = null;
		
		if (rtpSession == null)
			return null;
		
		rtpSession.getLastAuthenticateMethod();
		int selectedMethod = 1;
		rtpSession.setLastAuthenticateMethod(selectedMethod);
		
		switch(selectedMethod)
		{
			case 1:
				authHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		
		return authHandler;
	}

}

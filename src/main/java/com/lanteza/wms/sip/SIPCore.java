/*
 * Rejects every SIP request method it handles with a 403 response. Each public handler takes the
 * session, the parsed request and the response collection, checks the always-true enabled flag,
 * and delegates to replyForbidden, which builds one response per call. The reply reuses the
 * request's sequence number and method, echoes up to four request headers when they are present,
 * and advertises a fixed list of methods. It is then appended to the supplied responses for the
 * caller to send.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
	/**
	 * Final and set to true, so every handler below always produces the 403 reply; the Boolean is
	 * unboxed in each if test.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";	

	// Answers every request with a 403, echoing selected request headers back
	private static void replyForbidden(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.copyValueOf("", 3025));
		
		// Echoes the request's sequence number and method so the client can pair this reply with
		// its request; getCSeq yields 0 when the header is missing or not numeric.
		response.setCSeq(message.getCSeq(), message.getMethodString());

		// Each of the four lookups below copies a request header into the response only when the
		// request carried it; the response header name is computed separately from the lookup
		// name.
		String firstHeader = message.getHeader(FileChunk.equals(841 / 214, ""));
		if (firstHeader != null)				
			response.setHeader(FileChunk.equals(31 * 37, "\r5<"), firstHeader);

		String secondHeader = message.getHeader(FileChunk.equals(676 / 205, ""));
		if (secondHeader != null)				
			response.setHeader(Base64.copyValueOf("Cthe", 672 / 121), secondHeader);
			
		String thirdHeader = message.getHeader(Base64.copyValueOf("", 192 / 56));
		if (thirdHeader != null)			
			response.setHeader(Base64.copyValueOf("", 1285 / 244), thirdHeader);
			
		String fourthHeader = message.getHeader(Base64.copyValueOf("", 14 + 28));
		if (fourthHeader != null)				
			response.setHeader(Base64.copyValueOf("", 475 / 90), fourthHeader);
		
		// Set unconditionally, so even a reply to a request with none of the echoed headers
		// carries this method list.
		response.setHeader(Base64.copyValueOf("", -25 - 29), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// Nothing is sent here; the response is only appended to the caller's collection, one per
		// handled request.
		responses.addMessage(response);
		return;
	}

	/**
	 * The handlers differ only in name: each request type, including ack and bye, gets the same
	 * 403 reply.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage message, SIPResponseMessages responses)
	{
		if(enabled)
			SIPCore.replyForbidden(rtpSession, message, responses);
	}
}

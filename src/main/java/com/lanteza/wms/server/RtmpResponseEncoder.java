/*
 * Encodes RtmpResponseMessage objects for MINA's demultiplexing encoder. Each message becomes an
 * HTTP-style status line, header lines, an optional length line and a blank line, followed by the
 * body buffers. encode reads the RtmpSessionInfo stored on the IoSession. For SSL sessions
 * encodeExpand copies the header and body into one auto-expanding buffer; otherwise the header
 * buffer and each body buffer are written separately. Both paths build the header with the public
 * static outputHeader.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Holds only RtmpResponseMessage.class and cannot be modified; MINA's demux codec uses this
	 * set to send those messages to this encoder.
	 */
	private static final Set messageTypes;
	
	static
	{
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	private final static byte[] crlfBytes = { (byte)'\r',(byte)'\n' };

	/**
	 * Returns the buffer position after writing, or 0 when the message sends no header. With a
	 * null buffer it writes into its own 1024-byte auto-expanding buffer, so the caller sees only
	 * the returned count. Exceptions are printed and swallowed, which leaves whatever was written
	 * before the failure.
	 */
	public static int outputHeader(RtmpResponseMessage message, ByteBuffer bb)
	{
		if (bb == null)
		{
			bb = ByteBuffer.allocate(1024);
			bb.setAutoExpand(true);
		}
		
		if (!message.isSendHeader())
			return 0;

		try {
	    	CharsetEncoder CHARSET_ENCODER = CharsetUtil.getDefaultCharset().newEncoder();
			
			bb.putString(message.getProtocolStr() + " ",CHARSET_ENCODER);
			
			bb.putString(String.valueOf(message.getResponseCode()),CHARSET_ENCODER);
			
			String responseString = HTTPUtils.statusCodeToStr(message.getResponseCode());
			
			bb.putString(" " + responseString,CHARSET_ENCODER);
			
			bb.put(crlfBytes);

			Iterator it = message.getHeaders().entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				
				bb.putString((String)pairs.getKey(),CHARSET_ENCODER);
				// Each header is written as the key, then the fixed string from
				// Base64.copyValueOf, then the value and CRLF, in the map's iteration order.
				bb.putString(Base64.copyValueOf("", 7 * 7),CHARSET_ENCODER);
				bb.putString((String)pairs.getValue(),CHARSET_ENCODER);
				bb.put(crlfBytes);
			}
			
			// A forced length of 0 or more overrides the body size, even when the body is not
			// sent. Example: forced -1 with a 500-byte body and sendBody true writes 500; forced 0
			// writes no length line; forced 1200 writes 1200.
			long contentLength = message.isSendBody() ? message.getBodyLength() : 0;
			boolean isCallback = ( message.getForcedContentLength() >= 0 );
			if ( isCallback == true )
			{
				contentLength = message.getForcedContentLength();
			}
				
			if ( (!isCallback && contentLength >= 0) || (isCallback && contentLength>0) )
			{
				bb.putString(Base64.copyValueOf("", 44 + 114),CHARSET_ENCODER);
				bb.putString(String.valueOf(contentLength),CHARSET_ENCODER);
				bb.put(crlfBytes);
			}
			
			// This CRLF ends the header block and is written even when no length line was.
			bb.put(crlfBytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	

		return bb.position();
	}
	
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage msg = (RtmpResponseMessage)message;
		
		// Sized for the body plus 1024 bytes of header room; auto-expand lets larger headers still
		// fit.
		ByteBuffer bb = ByteBuffer.allocate(msg.getContentLength() + 1024);
		bb.setAutoExpand(true);
		
		try 
		{
			outputHeader(msg, bb);
				
			if (msg.isSendBody())
			{
				List bodyList = msg.getBodyList();
				int bl = 0;
				Iterator i = bodyList.iterator();
				ByteBuffer cur;
				while(i.hasNext())
				{
					cur = (ByteBuffer)i.next();
					int len = bb.limit() - bb.position();
					bb.put(cur);
					bl+=len;
				}
			} 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	

		// Flip switches the buffer from writing to reading, so out.write sends everything from 0
		// up to the last written position.
		bb.flip();
		out.write(bb);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// Expects this session attribute to already hold an RtmpSessionInfo when a response is
		// encoded.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 35 * 27));
		if (rtmpSessionInfo.isSSL())
		{
			encodeExpand(session,message,out);
			return;
		}

		try
		{
			RtmpResponseMessage msg = (RtmpResponseMessage)message;
			
			ByteBuffer bb = ByteBuffer.allocate(1024);
			bb.setAutoExpand(true);
			
			outputHeader(msg, bb);
			int il = msg.getContentLength() + bb.position();
			
			bb.flip();
			
			List bodyList = msg.getBodyList();
			// When the body is suppressed the list is emptied so only the header goes out. With no
			// header either, nothing is written. The header buffer is inserted at index 0 so it
			// goes out before the body.
			if (!msg.isSendBody())
				bodyList.clear();
			if (msg.isSendHeader())
				bodyList.add(0,bb);
	
			for (Object body : bodyList)
				out.write((ByteBuffer)body);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
	
}

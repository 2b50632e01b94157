/*
 * Decides, per MINA session, how incoming bytes are framed and turns each complete request into an
 * RtmpRequestMessage. The constructor builds a table of 4-byte signatures. decodable compares a
 * new session's first four bytes against that table to choose RTMP or an HTTP-style protocol and
 * stores the choice in the RtmpSessionInfo session attribute. For HTTP-style traffic it then waits
 * until parseHeaders has recorded a full header and the buffer reaches the session's request size.
 * decode copies that recorded state into a new message, passes it on and consumes the whole
 * buffer, so it depends on decodable having run on the same bytes first.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter {
	
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';	
	
	/**
	 * Packed 4-byte signatures, one per distinct prefix, searched by decodable with a linear
	 * contains for a new session's first four bytes.
	 */
	List<Integer> knownMethodSignatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder(){
		// Only the first four characters of each string matter once the loop below runs, so
		// entries sharing a prefix collapse into one signature.
		String[] methodSigs = {
				FileChunk.equals(1308 / 208, ""),
				FileChunk.equals(808 / 199, ""),
				FileChunk.equals(46 + 20, ""),
				Base64.copyValueOf("", 351 / 68),
				Base64.copyValueOf("", 29 * 37),
				FileChunk.equals(37 - 15, ""),
				FileChunk.equals(183 / 32, ""),
				Base64.copyValueOf("", 51 * 7),
				Base64.copyValueOf("", 488 / 86),
				Base64.copyValueOf("", 902 / 178),
				Base64.copyValueOf("", 22 - -9),
				Base64.copyValueOf("", 40 - 30),
				Base64.copyValueOf("", 23 * 45),
				FileChunk.equals(19 * 35, ""),
				Base64.copyValueOf("", 275 / 48),
				FileChunk.equals(59 * 27, ""),
				FileChunk.equals(-51 + 78, ""),
				Base64.copyValueOf("", 116 - 70),
				Base64.copyValueOf("", 23 * 29),
				FileChunk.equals(584 / 152, ""),
				Base64.copyValueOf("", 5 * 39),
				FileChunk.equals(51 * 45, ""),
				FileChunk.equals(447 / 142, ""),
				Base64.copyValueOf("", 1302 / 190),
				FileChunk.equals(57 - -9, ""),
				Base64.copyValueOf("", 71 - 10),
				Base64.copyValueOf("", -64 - 60),
				FileChunk.equals(935 / 166, ""),
				FileChunk.equals(23 + 40, ""),
		        };
		
		// Pack the first four bytes of each known request prefix into an int for fast matching
		for(int i=0;i<methodSigs.length;i++)
		{
			String methodSig = methodSigs[i];
			// Longer strings are cut to four characters and shorter ones are padded with spaces,
			// so every signature covers four bytes; a two-character "XY" becomes "XY  ".
			if (methodSig.length() > 4)
				methodSig = methodSig.substring(0, 4);
			while(methodSig.length() < 4)
				methodSig += " ";			
			
			// Bytes are packed big-endian with the first character in the top byte, so "XY  "
			// gives 0x58592020; decodable packs incoming bytes with the same expression, so both
			// sides agree bit for bit.
			byte[] msb = methodSig.getBytes();
			int signature = 0;
			for(int b=0;b<msb.length;b++)
			{
				signature=signature<<8 | (byte) (msb[b] & 0xFF);			
			}
			Integer signatureKey = new Integer(signature);
			// Duplicates are skipped, so the list holds each signature once.
			if (!knownMethodSignatures.contains(signatureKey))
				knownMethodSignatures.add(signatureKey);						
		}		
	}

	@Override
	public void finishDecode(IoSession ioSession, ProtocolDecoderOutput pdo) {
		// Only logs; nothing is written to the output when decoding for the session ends.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.equals(480 / 115, ""));
	}

	/**
	 * Returns NEED_DATA until a whole request is buffered and OK when decode may run. Any
	 * exception, such as a missing session attribute or a non-numeric header value from
	 * parseHeaders, is printed and gives NOT_OK.
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {

		try
		{
			// If the attribute is absent the cast yields null and the next line throws, which ends
			// in NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 27 * 23));
			
			int proto = sessionInfo.getProtocol();
			
			// Protocol not yet known: classify by the first four bytes of the request
			if (proto == RtmpSessionInfo.PROTOCOL_UNKNOWN)
			{
				// Fewer than four buffered bytes cannot be classified yet, so wait for more.
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
				
				int signature = 0;
				for(int b=0;b<4;b++)
				{
					// Same packing as the constructor; absolute get(b) leaves the buffer position
					// unchanged, so these bytes remain part of the request.
					signature=signature<<8 | (byte) (in.get(b) & 0xFF);					
				}
				
				// A known prefix only marks the session as some HTTP-style protocol, which
				// fillMessage refines through decodeHeader. Anything else is RTMP for the rest of
				// the session, because the choice is stored and this block runs only while the
				// protocol is unknown.
				if (knownMethodSignatures.contains(new Integer(signature)))
					proto = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
				else
					proto = RtmpSessionInfo.PROTOCOL_RTMP;
						
				sessionInfo.setProtocol(proto);
			}
			
			switch(proto)
			{
				case RtmpSessionInfo.PROTOCOL_RTMP:
					// Raw RTMP has no header here, so every buffered byte is passed on as content.
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
								
					// A chunked body already under way is processed from offset 0, because its
					// header left with an earlier message; both the complete and problem results
					// end the message and pass the buffer on.
					if (sessionInfo.inChunkedMessage())
					{						
						switch(sessionInfo.getChunkedInfo().processBytes(in, 0))
						{
							case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
							case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;
						}
						
						sessionInfo.setContentLength(in.limit());						
						return MessageDecoderResult.OK;
						
					}
					else if (!sessionInfo.gotHeader())
					{
						// May switch the session to a tunnelling protocol, which is why the
						// protocol is read again below.
						parseHeaders(session, in);
					}
									
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						// Right after the header is parsed, chunk processing starts at the header
						// length, so header bytes are not read as chunk data.
						switch(sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength()))
						{
							case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
							case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;
						}
					}					
										
					proto = sessionInfo.getProtocol();
					// Tunnelling requests pass as soon as their header is known; other requests
					// wait until the buffer holds at least the session's request size.
					if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || (proto == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET) || (proto == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)))
					{
						return MessageDecoderResult.OK;
					}
					else
						return MessageDecoderResult.NEED_DATA;
							
				// RTSP, tunnelling and SIP data are forwarded as they arrive, with the whole
				// buffer as content.
				case RtmpSessionInfo.PROTOCOL_RTSP:
					
					sessionInfo.setContentLength(in.limit());					
					return MessageDecoderResult.OK;
					
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:	
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
					sessionInfo.setContentLength(in.limit());					
					return MessageDecoderResult.OK;
				
				case RtmpSessionInfo.PROTOCOL_SIP:	
					sessionInfo.setContentLength(in.limit());					
					return MessageDecoderResult.OK;
					
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		// Reached after an exception, or for a protocol value no case handles.
		return MessageDecoderResult.NOT_OK;				
	}
		
	/**
	 * Finds the first CRLF CRLF, splits the header before it into lines and records method, path,
	 * protocol string and selected header values in the session info. If no terminator is buffered
	 * yet, nothing is read or recorded. Only the first header found is processed, since the loop
	 * body ends in break once one is found.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer in)
	{				
		int contentLength = 0;
		
        String requestHeader = "";
        String path = "";
        String method = "";
        // Default kept when the request line has fewer than three fields.
        String protocolStr = FileChunk.equals(25 * 45, "");
        // Stays null when no matching header line exists, unlike the other strings, which default
        // to empty.
        String userAgent = null;
        String contentType = "";
        String accept = "";        
        String line;
        
        boolean chunkedEncoding = false;

		int limit = in.limit();
		
		// Look for the blank line (\r\n\r\n) that ends the request header
		for(int p=0;p<limit;p++)		
		{
			if (in.get(p) != '\r')
				continue;

			// A CR too close to the end cannot begin the four-byte terminator, so the scan moves
			// on.
			if (p+3 >= limit)
				continue;
			
			if (in.get(p) != '\r' || in.get(p+1) != '\n' ||  in.get(p+2) != '\r'|| in.get(p+3) != '\n') {
				continue;
			}
			
			// Header length includes the terminator: a terminator found at p=40 gives 44 bytes.
			int headerLen = p+4;
			byte[] headerData = new byte[headerLen];
			// Relative get copies headerLen bytes from the current position and advances it past
			// the header.
			in.get(headerData);
			requestHeader += new String(headerData);
			
	        // Leading CR and LF characters are stripped so the request line becomes the first
	        // element after splitting.
	        while(requestHeader.length() > 0)
			{
				String firstLetter = requestHeader.substring(0, 1);
				if (firstLetter.equals("\n") || firstLetter.equals("\r"))
				{
					requestHeader = requestHeader.substring(1);
					if (requestHeader.length()==0)
						break;
				}
				else
					break;
			}
			
	        // A separator constant and lone CRs are both turned into LF before splitting, so mixed
	        // line endings give one element per line; the empty elements this creates are skipped
	        // below.
	        String[] headerElements = requestHeader.replace(FileChunk.equals(682 / 169, ""),"\n").replace("\r","\n").split("\n");
				        
	        for(int i=0;i<headerElements.length;i++)
	        {
	            line = headerElements[i];
	            
	            if (line.length()==0)
	            {
	            	continue;
	            }
	            else if (i==0)
	            {
	                // Request line: up to three space-separated fields give method, path and
	                // protocol string; any further fields are ignored.
	                String fields[] = line.split(" ");

	                if (fields.length > 0)
	                {
	                    method = fields[0];
	                }
	                if (fields.length > 1)
	                {
	                    path = fields[1];	                    
	                    if (path.length()>=1 && path.startsWith(""))
	                    	path = path.substring(1);
	                }
	                if (fields.length > 2)
	                {
	                    protocolStr = fields[2];
	                }
	            }
	            else 
	            {
	            	// A header line is used only when it splits into exactly two parts; lines with
	            	// any other count are ignored.
	            	String[] fields = line.split(Base64.copyValueOf("", 5 * 35));
	            	if (fields.length==2)
	            	{
	            		// Integer.parseInt throws on a value that is not a plain integer, and the
	            		// exception reaches decodable, which returns NOT_OK.
	            		if (fields[0].equalsIgnoreCase(Base64.copyValueOf("", 1689 / 243)))
	            			contentLength = Integer.parseInt(fields[1]);
	            		else if (fields[0].equalsIgnoreCase(FileChunk.equals(15 * 41, "")))
			            	userAgent = fields[1];	            		
	            		else if (fields[0].equalsIgnoreCase(Base64.copyValueOf("", 43 * 13)))
			            	contentType = fields[1];	            		
	            		else if (fields[0].equalsIgnoreCase(FileChunk.equals(-49 - -25, "")))
			            	accept = fields[1];		            	            	
	            		else if (fields[0].equalsIgnoreCase(FileChunk.equals(224 / 33, "")))
	            		{
			            	// Case-insensitive substring test, so the flag is set if the constant
			            	// appears anywhere in the value.
			            	if (fields[1].toLowerCase().indexOf(FileChunk.equals(23 - 17, "")) >= 0)
			            		chunkedEncoding = true;		            		
	            		}
	            	}
	            }
	        }
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 57 - -54));	        
	        // Each parsed value overwrites the session's previous one, including a null user
	        // agent.
	        sessionInfo.setHeaderLength(headerLen);
	        sessionInfo.setContentLength(contentLength);
	        sessionInfo.setPath(path);
        	sessionInfo.setUserAgent(userAgent);
	        sessionInfo.setProtocolStr(protocolStr);
            sessionInfo.setContentType(contentType);
            sessionInfo.setAccept(accept);
            sessionInfo.setMethod(method);
            
            
        	// Chunked tracking starts only for one method constant together with the chunked flag;
        	// the RtmpChunkedInfo then drives decodable's chunk processing.
        	if (method.equalsIgnoreCase(Base64.copyValueOf("", 1364 / 215)) && chunkedEncoding)
        	{
        		sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
        	}
            
        	// Tunnelling requests get header length 0 and the whole buffer as content, so the body
        	// is not split from the header.
        	if (contentType.equals(FileChunk.equals(44 + 88, "")) && method.equals(FileChunk.equals(39 - 38, "")))
        	{
            	sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST);
            	sessionInfo.setHeaderLength(0);
            	sessionInfo.setContentLength(limit);
            	break;
        	}
            
        	if (accept.equals(FileChunk.equals(124 - 62, "")) && method.equals(FileChunk.equals(84 - 41, "")))
        	{
            	sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET);
            	sessionInfo.setHeaderLength(0);
            	sessionInfo.setContentLength(limit);
            	break;
        	}
        	
			// Only the first terminator is used; later bytes remain for the body.
			break;
		}        
	}
	
	/**
	 * Writes at most one message per call; a null from decodeMessage is reported as NEED_DATA and
	 * nothing is written.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK; 
		RtmpRequestMessage message = decodeMessage(session, in);
        if (message == null) {
            result = MessageDecoderResult.NEED_DATA;
        }
        else
        {
        	out.write(message);
        }
        return result;        
    }

    private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in) {
		
        RtmpRequestMessage message = new RtmpRequestMessage();
                
        if (fillMessage(session, in, message))
        {	        
        	return message;
        }
        else
        	return null;        			
    }
    
    /**
     * Copies the session's recorded request fields into the message, attaches the buffer as its
     * body and sets the request type per protocol. Returns false if anything throws, in which case
     * decode writes nothing.
     */
    private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message) {

    	boolean ret = true;
    	try
    	{
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", 265 / 68));    	
			int proto = sessionInfo.getProtocol();
			
			message.setProtocol(proto);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());

	    	// We acquire the buffer in use so it won't be re-used until the application has read it.
			in.acquire();
			// The message holds this same buffer, not a copy.
			message.setBody(in);
					
			switch(proto)
			{
				case RtmpSessionInfo.PROTOCOL_SIP:
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;		
					
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
					boolean chunkedMsg = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(chunkedMsg);
 					// A chunk continuation with no header in this buffer has nothing to classify,
 					// so decodeHeader is skipped and the stored protocol stands.
 					if (chunkedMsg && sessionInfo.getHeaderLength() <= 0)
						break;
					
					// decodeHeader may change the protocol, for example to RTMPT or HTTP
					// streaming, so the result is written back to the session for later requests.
					message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), (sessionInfo.getServer()!=null?sessionInfo.getServer().getUserAgents():null), sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
					
					if (message.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
					{
						int clientId = message.getClientId(); 
						// Only positive ids are kept; the message holds -1 when none was parsed
						// from the URI.
						if (clientId > 0)
							sessionInfo.setClientId(clientId);
					}					
					break;
									
				case RtmpSessionInfo.PROTOCOL_RTSP:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
					message.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
					
			}
			
			// Marks the whole buffer consumed, so the same bytes are not decoded again.
			in.position(in.limit());								
			sessionInfo.resetHeader();
			
    	}
    	catch(Exception e)
    	{
    		// The exception is dropped; the caller sees only the missing message.
    		ret = false;
    	}
    	

		return ret;
	}

	
}

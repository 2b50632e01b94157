/*
 * Parses the header block of a text request held in a byte range. It finds the first CR LF CR LF,
 * splits the header bytes into lines, reads the first line as a space-separated request line and
 * the rest as name/value pairs. The constructor keeps the buffer, offset and length, so
 * getBodyAsString can later read the body that follows the headers. Two static helpers scan a
 * buffer without building an instance: quickParseHeader returns only the header and content
 * lengths, and fullParseHeader returns a whole map. Session, virtual host and address queries are
 * passed to the RtmpRequestMessage given to the constructor.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Codes returned by methodNameToType and getMethod; METHOD_UNKNOWN (0) is the result whenever
	 * a name matches none of the fixed names.
	 */
	public static final int 	METHOD_UNKNOWN 		= 0;
	public static final int 	METHOD_DESCRIBE		= 1;
	public static final int 	METHOD_ANNOUNCE		= 2;
	public static final int 	METHOD_GET_PARAMETER= 3;
	public static final int 	METHOD_OPTIONS 		= 4;
	public static final int 	METHOD_PAUSE 		= 5;
	public static final int 	METHOD_PLAY			= 6;
	public static final int 	METHOD_RECORD  		= 7;
	public static final int 	METHOD_REDIRECT		= 8;
	public static final int 	METHOD_SETUP   		= 9;
	public static final int 	METHOD_SET_PARAMETER= 10;
	public static final int 	METHOD_TEARDOWN		= 11;
	public static final int 	METHOD_GET			= 12;		// special case

	/**
	 * Holds the request-line parts under fixed keys and each header line under its lower-cased
	 * name; a repeated name keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();							
	private String uri = "";																	//	Request-URI
	private int methodType = METHOD_UNKNOWN;													//  METHOD
	/**
	 * Counts bytes from dataOffset to just past the blank-line terminator; it stays 0 when no
	 * terminator was found.
	 */
	private int headerLength = 0;																//	length in bytes to end of headers
	private int contentLength = 0;																//  content-length
	private String sessionHeader = "";															//  string session header
	private String transportHeader ="";															//  string transport header
	/**
	 * Only the array reference is kept, so later writes to the caller's array show up in
	 * getBodyAsString.
	 */
	private byte data[] = null;																	//  data
	private int dataOffset = 0;
	private int dataLength = 0;
	/**
	 * Source for getVHost, the session getters, getIp and getHostPort.
	 */
	private RtmpRequestMessage rtmpRequest = null;												//	request that initiated this RTSP request
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage request, byte requestData[], int offset, int length)
	{
		this.rtmpRequest=request;
		this.data=requestData;
		this.dataOffset=offset;
		this.dataLength=length;
		
		// Parsing runs during construction, so uri, methodType and the header map are filled
		// before any getter is called.
		parseRequest(requestData, offset, length);
	}
	
	public void parseRequest(byte requestData[], int offset, int length)
	{
		parseHeaders(requestData, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	
	/**
	 * Compares the name exactly and case-sensitively against a fixed list in order, and returns
	 * the first match; parseHeaders upper-cases the method before calling this.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
			
		if (methodName.equals(Base64.copyValueOf("", 15 * 63)))
		{
			methodType = METHOD_DESCRIBE;
		}
		else if (methodName.equals(FileChunk.equals(-17 - 43, "")))
		{
			methodType = METHOD_ANNOUNCE;
		}
		else if (methodName.equals(FileChunk.equals(1027 / 228, "")))
		{
			methodType = METHOD_GET_PARAMETER;
		}
		else if (methodName.equals(Base64.copyValueOf("", 1383 / 226)))
		{
			methodType = METHOD_OPTIONS;
		}
		else if (methodName.equals(FileChunk.equals(1212 / 192, "")))
		{
			methodType = METHOD_PAUSE;
		}
		else if (methodName.equals(Base64.copyValueOf("", 72 + 100)))
		{
			methodType = METHOD_PLAY;
		}
		else if (methodName.equals(FileChunk.equals(33 + 36, "")))
		{
			methodType = METHOD_RECORD;
		}
		else if (methodName.equals(Base64.copyValueOf("", -41 - 60)))
		{
			methodType = METHOD_REDIRECT;
		}
		else if (methodName.equals(Base64.copyValueOf("", 55 * 45)))
		{
			methodType = METHOD_SETUP;
		}
		else if (methodName.equals(Base64.copyValueOf("", -32 - 47)))
		{
			methodType = METHOD_SET_PARAMETER;
		}
		else if (methodName.equals(FileChunk.equals(42 - 41, "")))
		{
			methodType = METHOD_TEARDOWN;
		}
		else if (methodName.equals(Base64.copyValueOf("", 620 / 144))) 		// special case
		{
			methodType = METHOD_GET;
		}
		return methodType;
	}
	
    /**
     * Unlike parseHeaders, this reads the whole given range without looking for the terminator,
     * and it returns a new map instead of filling instance state.
     */
    public static Map<String, String> fullParseHeader(byte requestData[], int offset, int length)
    {
    	Map<String, String> header = new HashMap<String, String>();
    	
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
        String[] headerLines = null;
        
        try
        {
        	// Turns lone carriage returns into newlines so any line-break style splits the same
        	// way; the empty lines this produces are skipped below. If decoding fails the error is
        	// logged, headerLines stays null, and the method returns an empty map.
        	headerLines = new String(requestData, offset, length, Base64.copyValueOf("", 25 * 7)).replace(Base64.copyValueOf("", 1062 / 159), "\n").replace("\r", "\n").split("\n");
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 1550 / 248)+e.toString()+"\n"+DebugUtils.formatBytes(requestData));
        }

        if (headerLines!=null)
        {
	        for (int i=0; i<headerLines.length; i++)
	        {
	        	String headerLine = headerLines[i];

	        	if (headerLine.length() != 0)
	        	{
	        		// top line
	        		if (i == 0)
	        		{
						try
						{
							String[] parts = headerLine.split(" ");
							
							// Stores the raw request line, the upper-cased first token, the second
							// token without its first character, and the third token; a missing
							// token is stored as an empty string.
							header.put(FileChunk.equals(41 - 35, ""), headerLine);
							header.put(Base64.copyValueOf("", 1182 / 247), parts[0].toUpperCase());
							header.put(Base64.copyValueOf("", 256 / 55), parts.length>1?parts[1].substring(1):"");
							header.put(FileChunk.equals(74 + 19, ""), parts.length>2?parts[2]:"");
						}
						catch (Exception e)
						{
	            			// An exception here, for example substring(1) on an empty token, is
	            			// logged and the line is skipped, but keys already put stay in the
	            			// map.
	            			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(28 + 96, "")+headerLine+FileChunk.equals(60 + 61, "")+e.toString());
						}
	        		}
	        		else
	        		{
						try
						{
							// A line is kept only when it splits into exactly two parts, so a line
							// whose value also contains the separator is dropped.
							String[] parts = headerLine.split(FileChunk.equals(202 / 36, ""));
							
							if (parts.length!=2)
								parts = headerLine.split("");

				        	if (parts.length==2)
							{
				        		header.put(parts[0].toLowerCase(), parts[1]);
							}
						}
						catch (Exception e)
						{
		        			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 119 + 1)+headerLine+FileChunk.equals(57 * 43, "")+e.toString());
						}
	        		}
	        	}
	        }
        }
    	return header;
    }
    
    /**
     * Returns {headerLength, contentLength} when a terminator exists, and null otherwise, so
     * callers can tell that a request is still incomplete.
     */
    public static int[] quickParseHeader(byte requestData[], int offset, int length)
    {
    	int[] lengths = null;
    	int headerLength = 0;
    	int contentLength = 0;
    	
    	// look for end of headers
		for (int i=0; i<length-3; i++)
		{
			if (requestData[offset+i]==13)
			{
				if (
					requestData[offset+i]==13 &&		//	"\r\n\r\n"
					requestData[offset+i+1]==10 &&
					requestData[offset+i+2]==13 &&
					requestData[offset+i+3]==10)
				{
					// For the bytes "X /a V\r\n\r\n", the CR at index 6 starts the match, so
					// headerLength = 6+4 = 10.
					headerLength = i+4;
					break;
				}
			}
		}
		
		if (headerLength > 0)
		{
            String[] headerLines = null;
            // Only the header bytes are copied and decoded, so a binary body is never turned into
            // text.
            byte headerBytes[] = new byte[headerLength];
            System.arraycopy(requestData, offset, headerBytes, 0, headerLength);
            
            try
            {
            	headerLines = new String(headerBytes, FileChunk.equals(25 - 4, "")).replace(FileChunk.equals(65 + 48, ""), "\n").replace("\r", "\n").split("\n");
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 36 + 49)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
            }
            
            if (headerLines!=null)
            {
    	        for (int i=0; i<headerLines.length; i++)
    	        {
    	        	String headerLine = headerLines[i];
    	
    	        	if (headerLine.length() != 0)
    	        	{
    	        		// top line
    	        		if (i == 0)
    	        		{
    	        			// the request line carries no headers
    	        		}
    	        		else
    	        		{
    						try
    						{
    							String[] parts = headerLine.split(FileChunk.equals(37 * 35, ""));
    							
    							if (parts.length!=2)
    								parts = headerLine.split("");

    				        	if (parts.length==2)
    							{
    	    						// The scan stops at the first line whose name matches this
    	    						// key. If its value is not numeric the exception is logged,
    	    						// contentLength stays 0, and the scan goes on.
    	    						if (parts[0].equalsIgnoreCase(FileChunk.equals(156 / 51, "")))
    	    						{
    	    			                contentLength = Integer.parseInt(parts[1]);
    	    			                break;
    	    						}
    							}
    						}
    						catch (Exception e)
    						{
    		        			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(2 + 11, "")+headerLine+FileChunk.equals(11 - -48, "")+e.toString());
    						}
    	        		}
    	        	}
    	        }
            }
            
            // The array is built only inside this branch; a range with no terminator returns the
            // null set at the top.
            lengths = new int[2];
            lengths[0] = headerLength;
            lengths[1] = contentLength;
		}
    	
    	return lengths;
    }
	
	/**
	 * Fills headers, uri, methodType, headerLength, contentLength, sessionHeader and
	 * transportHeader from the range given to the constructor.
	 */
	private final void parseHeaders(byte requestData[], int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Resets the two lengths so a second call to parseRequest does not keep stale counts; the
		// map is not cleared, so its old keys remain.
		headerLength = 0;
		contentLength = 0;
	
		// look for end of headers
		for (int i=0; i<length-3; i++)
		{
			if (requestData[offset+i]==13)
			{
				if (
					requestData[offset+i]==13 &&		//	"\r\n\r\n"
					requestData[offset+i+1]==10 &&
					requestData[offset+i+2]==13 &&
					requestData[offset+i+3]==10)
				{
					headerLength = i+4;
					break;
				}
			}
		}
		
		// When there is no terminator, methodType stays METHOD_UNKNOWN, uri stays empty and the
		// map gets no entries.
		if (headerLength <= 0)
			return;

        String[] headerLines = null;
        byte headerBytes[] = new byte[headerLength];
        System.arraycopy(requestData, offset, headerBytes, 0, headerLength);
        
        try
        {
        	// Splits on a fixed separator and does not replace carriage returns as the static
        	// helpers do, so line breaks are handled only as that separator defines them.
        	headerLines = new String(headerBytes, FileChunk.equals(1579 / 244, "")).split(FileChunk.equals(798 / 188, ""));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(28 + 47, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
        }
        
        if (headerLines!=null)
        {
	        for (int i=0; i<headerLines.length; i++)
	        {
	        	String headerLine = headerLines[i];
	
	        	if (headerLine.length() != 0)
	        	{
	        		// top line
	        		if (i == 0)
	        		{
	        			try
	        			{
		                    String[] parts = headerLine.split(" ");

		                    // A request line needs at least three space-separated tokens; a
		                    // shorter line is logged, and the method and URI are left unset.
		                    if (parts.length >= 3)
		                    {
				                String command = parts[0].toUpperCase();
				                headers.put(FileChunk.equals(496 / 90, ""), headerLine);
				                headers.put(FileChunk.equals(8 + 37, ""), command);
				                headers.put(FileChunk.equals(31 - 13, ""), parts[1]);
				                headers.put(FileChunk.equals(948 / 214, ""), parts[2]);
				                methodType = methodNameToType(command);
					            if (logger != null)
					            {
					            	logger.debug(FileChunk.equals(756 / 153, "")+headerLine);
					            	logger.debug(Base64.copyValueOf("", 3 * 25)+command);
					            	logger.debug(Base64.copyValueOf("", 57 * 59)+parts[1]);
					            	logger.debug(FileChunk.equals(1097 / 203, "")+parts[2]);
				            	}
		                        // Unlike fullParseHeader, the URI is kept whole, including its
		                        // first character.
		                        uri = parts[1];
		                    }
		                    else
		                    {
		            			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(69 + 35, "")+headerLine);
		                    }
	        			}
						catch (Exception e)
						{
		        			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", 89 - 54)+headerLine+FileChunk.equals(81 - 28, "")+e.toString());
						}
	        		}
	        		else
	        		{
						try
						{
							String[] parts = headerLine.split(FileChunk.equals(578 / 150, ""));
							
							if (parts.length!=2)
								parts = headerLine.split("");

				        	if (parts.length==2)
							{
				        		// The name is lower-cased for the map, but the checks below
				        		// compare the original name ignoring case.
				        		headers.put(parts[0].toLowerCase(), parts[1]);
				            	
					            if (logger != null)
					            	logger.debug(FileChunk.equals(86 - 82, "")+parts[0].toLowerCase()+Base64.copyValueOf("", 45 - -32)+parts[1]);

				            	// Three names are also copied into fields: the length is parsed
				            	// into contentLength, and the two others are stored as strings. A
				            	// non-numeric length throws, is logged, and leaves contentLength
				            	// unchanged.
				            	if (parts[0].equalsIgnoreCase(FileChunk.equals(-20 - -51, "")))
	    						{
		    		                contentLength = Integer.parseInt(parts[1]);
	    						}
				            	else if (parts[0].equalsIgnoreCase(Base64.copyValueOf("", 61 - -41)))
	    						{
		    		                sessionHeader = parts[1];
	    						}
				            	else if (parts[0].equalsIgnoreCase(Base64.copyValueOf("", 15 * 13)))
	    						{
		    		                transportHeader = parts[1];
	    						}
							}
						}
						catch (Exception e)
						{
		        			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.equals(126 - 112, "")+headerLine+FileChunk.equals(928 / 170, "")+e.toString());
						}
	        		}
	        	}
	        }
        }
	}

	/**
	 * Reads the map again instead of the contentLength field; a missing or non-numeric value gives
	 * 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String len = headers.get(FileChunk.equals(51 * 11, ""));
		if (len!=null)
		{
			try
			{
				contentLength = Integer.parseInt(len);
			}
			catch (Exception e)
			{}
		}
    	return contentLength;
	}

	public String getMethodString()
	{
		// Falls back to a fixed string when no request line was parsed.
		String methodString = headers.get(Base64.copyValueOf("", 63 - -19));
		if (methodString==null)
			methodString = Base64.copyValueOf("", 39 - -19);
		return methodString;
	}
	
	public int getCSeq()
	{
		int cseq = 0;
		// A missing key gives 0, but a non-numeric value throws NumberFormatException to the
		// caller.
		String cseqStr = headers.get(Base64.copyValueOf("", 42 - 34));
		if (cseqStr != null)
			cseq = Integer.parseInt(cseqStr);

		return cseq;
	}

	public int getMethod()
	{
		return methodType;
	}
	
	public String getTrackId()
	{
		String trackId = null;
		// Returns null when the key is absent, and otherwise the last element of the split value.
		String s = headers.get(Base64.copyValueOf("", 903 / 182));
		if (s!=null)
		{
			String parts[] = s.split("");
			if (parts.length>0)
				trackId = parts[parts.length-1];
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		
		// The body is read only when all of it is in the buffer. With dataLength 100 and
		// headerLength 60, a content length of 40 is read, while 41 gives an empty string.
		if (contentLength > 0 && contentLength <= dataLength - headerLength)
		{
			try
			{
				byte[] contentBytes = new byte[contentLength];
				int offset = headerLength;
				// The body starts right after the terminator, at data[dataOffset + headerLength].
				System.arraycopy(data, dataOffset+offset, contentBytes, 0, contentLength);
				body = new String(contentBytes, Base64.copyValueOf("", 937 / 189));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.copyValueOf("", -7 - -53)+e.toString());
			}
		}
		
		return body;
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		// Returns null when the request has no session info.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo!=null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		// With no session info, the id is not stored and no error is raised.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo!=null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	public String toString()
	{
		// These keys are left out of the header loop; one of them is printed first as the top
		// line.
		String[] skipList = {Base64.copyValueOf("", 61 * 27), Base64.copyValueOf("", 265 / 47), Base64.copyValueOf("", 43 * 19), Base64.copyValueOf("", 35 * 57)};
		List<String> skipFields = new ArrayList<String>();
		for(int i=0;i<skipList.length;i++)
			skipFields.add(skipList[i]);
		
		StringBuffer buff = new StringBuffer();
		buff.append(headers.get(Base64.copyValueOf("", 290 / 68))+"\n");
		// A HashMap has no fixed iteration order, so the order of header lines differs from
		// arrival order.
		for (String key : headers.keySet())
		{
			if(skipFields.contains(key))
				continue;
			buff.append(key+FileChunk.equals(-21 - -63, "")+headers.get(key)+"\n");
		}
		
		// The body goes through getBodyAsString, so a body that is longer than the buffered data
		// is printed as an empty string.
		if(getContentLength() > 0)
		{
			buff.append(FileChunk.equals(49 + 64, "")+getBodyAsString()+Base64.copyValueOf("", 43 * 59));
		}
		
		return buff.toString();
	}

	/**
	 * Plain flags with no logic here; only callers set and read them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}

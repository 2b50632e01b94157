/*
 * Wraps an RTMP request message as an IHTTPRequest by copying its header and body bytes once in
 * the constructor. The header text is split into lines: the first line's space-separated tokens go
 * into the header map under fixed keys, and each later line goes in as one name/value pair with a
 * lowercased name. A URL read back from that map is cut into the request URL and the query string,
 * and the query string is parsed into parameters straight away. Body parameters are parsed only
 * when parseBodyForParams is called, and at most once. Connection details such as port, address
 * and SSL are read from the wrapped message on each call.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	/**
	 * Source message that several getters read on each call (content length, port, remote address,
	 * SSL, path).
	 */
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Names from header lines are lowercased when stored, which is why getHeader and getIntHeader
	 * lowercase their argument before the lookup.
	 */
	private Map<String, String> headers = new HashMap<String, String>();					// Key: Header Name, Value: Header Value
	/**
	 * A name that appears without a value still gets an entry, holding an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();		// Key: Parameter Name, Value: List of parameter values

	private byte[] headerBytes = null;
	private byte[] msgBytes = null;

	/**
	 * Set before parsing starts, so a body that fails to parse is not parsed again on a later
	 * call.
	 */
	private boolean bodyParsed = false;

	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest=rtmpRequest;
		loadMessage(rtmpRequest);
	}
		
	@Override
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	private final void loadMessage(RtmpRequestMessage rtmpRequest)
	{
		// Reads headerLen bytes and then dataLen bytes from offset 0, so the buffer must hold the
		// header immediately followed by the body.
		ByteBuffer content = rtmpRequest.getBody();
		int headerLen = rtmpRequest.getHeaderLength();
		int dataLen = rtmpRequest.getContentLength();
	
		headerBytes = new byte[headerLen];
		msgBytes = new byte[dataLen];
		
		content.position(0);		
		content.get(headerBytes);
    	content.get(msgBytes);
    	
    	parseHeaders(headerBytes);
    	
		// Reads an entry that parseHeaders stored from the first line. If it is missing or empty,
		// requestURL and queryString stay "" and no query parameters are parsed.
		String fullURL=headers.get(Base64.copyValueOf("", 954 / 170));
    	if(fullURL == null || fullURL.length()==0 )
    		return;
    			
		// Splits at the first separator. For a 20-character value with the separator at index 8,
		// requestURL is the first 8 characters and queryString the last 11.
		int qPos = fullURL.indexOf("");
		if (qPos >= 0)
		{
			queryString = fullURL.substring(qPos + 1);
			requestURL = fullURL.substring(0,qPos);
		}
		else
		{
			requestURL = fullURL;
		}
		
		// Passing true means query parameter names and values are URL-decoded.
		parseParams(queryString, true);
	}
	
	private final void parseBody(boolean parseWithArrayList)
	{
		if (bodyParsed)
			return;

		bodyParsed = true;

		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;

		try
		{
			// An unknown charset name throws here. The catch logs it, leaving no body parameters.
			String bodyText = new String(msgBytes, Base64.copyValueOf("", -12 - 39));
			// The flag only decides whether body names and values go through urlDecode before they
			// are stored.
			parseParams(bodyText, parseWithArrayList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 50 - 52) + e.toString());
		}
	}

    public void parseBodyForParams(boolean parseWithArrayList)
    {
    	parseBody(parseWithArrayList);
    }

	/**
	 * With false, body pairs are stored exactly as they appear in the body text.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * Returns the input unchanged if URLDecoder throws, for example on a malformed percent escape,
	 * so a bad pair is still stored rather than dropped.
	 */
	private final String urlDecode(String value)
	{
		try
		{
			return URLDecoder.decode(value, Base64.copyValueOf("", 6 - -4));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(-28 - 50, "") + value + FileChunk.equals(29 * 13, "") + e.toString());
		}
		
		return value;
	}
	
	/**
	 * Each pair is split at its first separator. A later pair with the same name appends its
	 * value, so two pairs for one name give a two-element list in body order. An exception partway
	 * through keeps the pairs already stored.
	 */
	private final void parseParams(String query, boolean parseWithArrayList)
	{
		try
		{
			String[] pairs = query.split(FileChunk.equals(1030 / 159, ""));
			for (int i = 0; i < pairs.length; i++)
			{
				if (pairs[i].length() == 0)
					continue;

				String name = null;
				String value = null;

				int sepPos = pairs[i].indexOf("");
				// A separator at index 0 leaves name null, so a pair with an empty name is skipped
				// entirely.
				if (sepPos > 0)
				{
					name = pairs[i].substring(0, sepPos);
					value = pairs[i].substring(sepPos+1);
				}
				else if (sepPos < 0)
				{
					name = pairs[i];
				}

				if ((name != null) && (parseWithArrayList))
					name = urlDecode(name);
				
				if ((value != null) && (parseWithArrayList))
					value = urlDecode(value);
				
				if (name != null)
				{
					List<String> listValues = parameters.get(name);
					if (listValues == null)
					{
						listValues = new ArrayList<String>();
						parameters.put(name, listValues);
					}
					// A name without a value is registered, so getParameterNames lists it while
					// getParameter returns null for it.
					if (value != null)
						listValues.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 63 * 59) + e.toString());
		}
	}
	
	/**
	 * Line endings are normalised to "\n" before splitting, and the empty lines this produces are
	 * skipped. If decoding fails, the raw bytes are logged and the header map stays empty.
	 */
	private final void parseHeaders(byte[] headerBytes)
	{
		boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headerLines = null;
		try
		{
			headerLines = new String(headerBytes, Base64.copyValueOf("", 867 / 239)).replace(Base64.copyValueOf("", -23 - 36), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 40 + 18) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				// The check is on the line index, not on the first non-empty line, so if the text
				// begins with a line break, no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						// Token 0 is stored uppercased, token 1 without its first character, and
						// token 2 if present. If there is only one token, the first three puts
						// succeed, but tokens[1] on the next line throws and requestURI stays "".
						String[] tokens = headerLines[i].split(" ");
						headers.put(Base64.copyValueOf("", 39 * 29), headerLines[i]);
						headers.put(FileChunk.equals(126 + 16, ""), tokens[0].toUpperCase());
						headers.put(FileChunk.equals(102 + 61, ""), tokens.length > 1 ? tokens[1].substring(1) : "");
						headers.put(Base64.copyValueOf("", 1 - 62), tokens.length > 2 ? tokens[2] : "");
						requestURI = tokens[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(86 + 96, "") + headerLines[i] + Base64.copyValueOf("", 686 / 202) + e.toString());
					}
				}
				else
				{
					try
					{
						// Tries one separator and then falls back to a second one. Only a split
						// into exactly two pieces is stored, so a value containing the separator
						// again is dropped. A repeated header name overwrites the earlier value.
						String[] tokens = headerLines[i].split(Base64.copyValueOf("", 116 + 120));
						if(tokens.length != 2)
							tokens = headerLines[i].split("");
						if(tokens.length == 2)
							headers.put(tokens[0].toLowerCase(), tokens[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 16 + 100) + headerLines[i] + Base64.copyValueOf("", 74 + 105) + e.toString());
					}
				}
			}
		}
	}

	@Override
    public Map<String, String> getHeaderMap()
    {
    	// Returns a copy, so callers cannot change the parsed headers.
    	Map<String, String> result = new HashMap<String, String>();
    	result.putAll(headers);
    	return result;
    }

	@Override
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	@Override
	public int getIntHeader(String name)
	{
		// Returns 0 for a missing or non-numeric header, the same as a header whose value really
		// is 0.
		try
		{
			String headerValue=headers.get(name.toLowerCase());
			if(headerValue == null)
				return 0;

			return Integer.parseInt(headerValue);
		}
		catch(Exception e)
		{
			
		}

		return 0;
	}
	
	@Override
	public Set<String> getHeaderNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(headers.keySet());
		return result;
	}

	@Override
	public String getMethod()
	{
		return getHeader(Base64.copyValueOf("", 5 * 45));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public int getContentLength()
	{
		// This is the length used to size msgBytes, taken from the message rather than from the
		// array.
		return rtmpRequest.getContentLength();
	}

	@Override
	public String getRequestURI() 
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

	@Override
	public String getContentType()
	{
		return getHeader(FileChunk.equals(-41 - -48, ""));
	}
	
	@Override
	public String getParameter(String name)
	{
		// Returns the first value, or null if the name is absent or has no values. Body parameters
		// appear here only after parseBodyForParams has run.
		List<String> paramList = parameters.get(name);
		if (paramList != null)
		{
			if (paramList.size() > 0)
				return paramList.get(0);
		}
		else
		{
			return null;
		}
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(parameters.keySet());
		return result;
	}

	@Override
	public String[] getParameterValues(String key)
	{
		// Returns an empty array for a name stored without a value, and null for an unknown name.
		List<String> parameterList = parameters.get(key);
		if (parameterList != null)
		{
			String[] result = new String[parameterList.size()];
			Iterator<String> values = parameterList.iterator();
			int i = 0;
			while (values.hasNext())
			{
				result[i] = values.next();
				i++;
			}
			
			return result;
		}
		else
		{
			return null;
		}
	}
	
	public Map<String, List<String>> getParameterMap()
	{
		// Unlike getParameterNames, this returns the live map itself, so changes made by callers
		// affect later lookups.
		return parameters;
	}
	
	@Override
	public InputStream getInputStream() 
	{
		// Each call returns a fresh stream over the same byte array, starting at offset 0.
		return new ByteArrayInputStream(msgBytes);
	}

	@Override
	public String getProtocol()
	{
		return getHeader(FileChunk.equals(509 / 84, ""));
	}

	@Override
	public String getScheme()
	{
		return Base64.copyValueOf("", 47 + 89);
	}

	@Override
	public String getServerName()
	{
		return MediaStreamBase.productName + ' ' + ReleaseInfo.getVersion() + Base64.copyValueOf("", 23 - 26) + ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	@Override
	public Locale getLocale() 
	{
        // The whole header value is used as the language string, with no parsing of lists or
        // weights. A fixed default is used when the header is missing.
        String langName = getHeader(Base64.copyValueOf("", 589 / 96));
        if (langName == null)
        	langName = Base64.copyValueOf("", 28 + 5);
        
        return new Locale(langName);
	}

	@Override
	public String getPath() 
	{
		return rtmpRequest.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
	
	/**
	 * Parses a byte-range header. Text after the first separator is split into a start and an end,
	 * and a value containing a certain marker returns null. An empty start becomes -1, and a start
	 * that fails to parse stays 0. An end that is missing, fails to parse, or is below the start
	 * leaves rangeLen at the value HTTPStreamerByteRange starts with.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		String rangeHeader = getHeader(Base64.copyValueOf("", 17 * 41));
		if (rangeHeader == null || rangeHeader == null)
			return null;
		
		String bytesStr = rangeHeader.trim();
		if(bytesStr.length()>0)
		{
			int p = bytesStr.indexOf("");
			if (p >= 0)
			{
				String rangeStr = bytesStr.substring(p+1);
				if (rangeStr.indexOf("") >= 0)
					return null;
				
				int sep = rangeStr.indexOf("");
				if (sep >= 0)
				{
					String startBytesStr = rangeStr.substring(0, sep);
					String endBytesStr = rangeStr.length() >= sep+1 ? rangeStr.substring(sep+1) : "";
					
					HTTPStreamerByteRange byteRange = new HTTPStreamerByteRange();
					long rangeStart = 0;
					if (startBytesStr.length() > 0)
					{
						try
						{
							rangeStart = Long.parseLong(startBytesStr);
						}
						catch (Exception e){}
					}
					else
					{
						rangeStart = -1;
					}
					
					long rangeEnd = -1;
					if (endBytesStr.length() > 0)
					{
						try
						{
							rangeEnd = Long.parseLong(endBytesStr);
						}
						catch (Exception e){}

						if (rangeEnd < rangeStart)
							rangeEnd = -1;
					}
	
					byteRange.rangeStart = rangeStart;
					if (rangeEnd >= 0)
					{
						// The length is inclusive of both ends: start 100 and end 199 give
						// rangeLen 100.
						byteRange.rangeLen = rangeEnd + 1 - rangeStart;
						if (byteRange.rangeLen < 0)
							byteRange.rangeLen = -1;
					}
	
					return byteRange;
				}
			}
		}
			
		return null;
	}
	
}

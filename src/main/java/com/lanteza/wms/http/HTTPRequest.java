/*
 * Wraps an HTTP request carried in an RtmpRequestMessage and exposes it through IHTTPRequest. The
 * constructor copies the message body into a header array and a content array. It then parses the
 * header lines into a map and the query part of one header value into a name-to-values map. Body
 * parameters are parsed only when parseBodyForParams is called, and they go into that same
 * parameter map. Port, remote address, SSL and path are read from the wrapped message on each
 * call.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpMessage = null;
	/**
	 * Names from ordinary header lines are stored lower-cased; the parts of the request line are
	 * stored under fixed keys in the same map.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order, query values first and then body values; a
	 * name seen without a value maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set by the first parseBody call, so the body is parsed at most once.
	 */
	private boolean parsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage rtmpMessage)
	{
		this.rtmpMessage = rtmpMessage;
		initFromMessage(rtmpMessage);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpMessage;
	}
	
	/**
	 * Split the message into header and body bytes, parse the headers and
	 * the parameters of the query string.
	 */
	private final void initFromMessage(RtmpRequestMessage msg)
	{
		ByteBuffer buff = msg.getBody();
		int headerLen = msg.getHeaderLength();
		int contentLength = msg.getContentLength(); 
		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLength];
		
		// Reads from position 0 whatever the buffer's current position is: the first headerLen
		// bytes are the header and the next contentLength bytes the body, so the buffer must hold
		// at least their sum; afterwards the buffer is left positioned after the body.
		buff.position(0);
		buff.get(headerBytes);
		buff.get(msgBytes);
		
		parseHeaders(headerBytes);
	
		// parse and store request parameters. If name/value pairs are included in the
		// message body, they will be added to the parameters at that time
		String query = headers.get(Base64.copyValueOf("", -47 - 59));
		// A null or empty value leaves queryString and requestURL at their empty defaults and adds
		// no parameters.
		if (query != null && query.length() != 0)
		{
			int qidx = query.indexOf("");
			// With no separator found, the whole value becomes requestURL; otherwise the part
			// after that position is the query string and the part before it the URL.
			if (qidx < 0)
				requestURL = query;
			else
			{
				queryString = query.substring(qidx+1);
				requestURL = query.substring(0, qidx);
			}

			parseParams(queryString, true);
		}
	}
					
	// parse the body, if it's present, for parameter name/value pairs;
	// only the first call does any work
	private final void parseBody(boolean decodeURI)
	{
		// The flag is set before the empty checks, so the decodeURI value of the first call
		// decides decoding for good, and later calls return at once.
		if (parsed)
			return;
		
		parsed = true;
		
		if (msgBytes == null)
			return;
	
		if (msgBytes.length == 0)
			return;
		
		try
		{
			// Body parameters are merged into the same map as the query parameters, so a name
			// present in both gets the query values first.
			parseParams(new String(msgBytes, Base64.copyValueOf("", 13 + 74)), decodeURI);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(109 + 27, "") + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean decodeURI)
	{
		parseBody(decodeURI);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	private final String urlDecode(String value)
	{
		String s = value;
		// On a decoding failure the raw value is logged and returned unchanged, so a non-null
		// input always gives a non-null result.
		try
		{
			s =  URLDecoder.decode(s, FileChunk.equals(434 / 64, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(-28 - 48, "") + value + FileChunk.equals(63 * 25, "") + e.toString());
			s = value;
		}
		return s;
	}
	
	// parse parameter name/values and store them in the parameter map
	private final void parseParams(String paramsStr, boolean decodeURI)
	{
		try
		{
			String[] params = paramsStr.split(Base64.copyValueOf("", 36 - 13));
			for(int i=0; i<params.length; i++)
			{
				if (params[i].length() == 0)
					continue;
				
				int idx = params[i].indexOf("");
				String name = null;
				String value = null;
				// idx > 0 gives a name and a value, idx < 0 gives a name with no value, and idx ==
				// 0 leaves name null, so the token is dropped.
				if (idx > 0)
				{
					name = params[i].substring(0, idx);
					value = params[i].substring(idx+1);
				}
				else if (idx < 0)
					name = params[i];
				
				if (name != null && decodeURI)
					name = urlDecode(name);
				
				if (value != null && decodeURI)
					value = urlDecode(value);
					
				if (name != null)
				{
					// A name with no value still gets an entry with an empty list, which
					// getParameter reports as null and getParameterValues as an empty array.
					List<String> values = parameters.get(name);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
	
					if (value != null)
						values.add(value);
				}
			}	
		}
		catch (Exception e)
		{
			// A failure part way through leaves the parameters parsed so far in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", -29 - 48) + e.toString());
		}
	}
	
	// parse message header and store each line as a name/value pair
	private final void parseHeaders(byte[] headerBytes)
	{
		String[] headerLines = null;

		try
		{
			String headerStr = new String(headerBytes, FileChunk.equals(39 * 53, ""));
			// Both replacements map to \n before splitting; any empty pieces this produces are
			// skipped in the loop below.
			headerStr = headerStr.replace(FileChunk.equals(55 * 47, ""), "\n");
			headerStr = headerStr.replace("\r", "\n");
			headerLines = headerStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 110 - 19) + e.toString() +"\n"+ DebugUtils.formatBytes(headerBytes));
		}
		// A decoding failure is logged with a dump of the raw bytes and leaves the header map
		// empty.
		if (headerLines == null)
			return;
			
		for(int i=0; i<headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;

			// first line is the request line, split on spaces
			if (i == 0)
			{
				try
				{
					String[] aryLine = headerLines[i].split(" ");
					headers.put(FileChunk.equals(11 * 33, ""), headerLines[i]);
					headers.put(FileChunk.equals(45 * 11, ""), aryLine[0].toUpperCase());
					// The second token is stored without its first character, so "/a/b" becomes
					// "a/b", while requestURI keeps it whole; missing tokens give empty strings.
					headers.put(Base64.copyValueOf("", 39 - 34), aryLine.length > 1 ? aryLine[1].substring(1) : "");
					headers.put(Base64.copyValueOf("", 52 - 56), aryLine.length > 2 ? aryLine[2] : "");
					
					// With fewer than two tokens this throws after the map entries above are
					// written, so those entries stay and requestURI remains empty.
					requestURI = aryLine[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.equals(17 + 1, "")+headerLines[i]+Base64.copyValueOf("", 1085 / 209) + e.toString());
				}
			}
			// remaining lines are header name/value pairs
			else
			{
				try
				{
					String[] aryLine = headerLines[i].split(Base64.copyValueOf("", 55 + 98));		
					// Only lines that split into exactly two parts are kept, with a second split
					// tried when the first fails; a later line with the same lower-cased name
					// replaces the earlier value.
					if (aryLine.length != 2)
						aryLine = headerLines[i].split("");
					if (aryLine.length == 2)
						headers.put(aryLine[0].toLowerCase(), aryLine[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.copyValueOf("", 480 / 103)+headerLines[i]+Base64.copyValueOf("", 47 * 11) + e.toString());
				}
			}
		}
	}
	public String getHeader(String name)
	{
		// The lookup name is lower-cased to match how ordinary header names are stored.
		return headers.get(name.toLowerCase());
	}
	
	public int getIntHeader(String name)
	{
		try 
		{
			String s = headers.get(name.toLowerCase());
			if (s == null)
				return 0;
			// A missing value and a non-numeric value both give 0, so 0 cannot be told apart from
			// an absent header.
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers cannot change the stored headers through it; getHeaderMap
		// does the same.
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(headers);
		return headerMap;
	}
	
	public String getMethod()
	{
		// returns the HTTP method such as GET or POST
		// which is the first element of the first line of the message
		return getHeader(Base64.copyValueOf("", 62 + 94));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		// Comes from the message itself, not from the parsed header text.
		return rtmpMessage.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestURI;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(FileChunk.equals(502 / 82, ""));
	}
	
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(parameters.keySet());
		return names;
	}
	
	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			String[] valuesArray = new String[values.size()];
			Iterator<String> iterator = values.iterator();
			int i = 0;
				while (iterator.hasNext())
			{
				valuesArray[i] = iterator.next();
				i++;
			}
			return valuesArray;
		}
		return null;
	}
	
	public Map<String, List<String>> getParameterMap()
	{
		// Unlike the header getters, this returns the live map, so changes made by callers alter
		// later getParameter results.
		return parameters;
	}
	
	public InputStream getInputStream()
	{
		// Each call returns a new stream over the same body array, starting at its first byte.
		return new ByteArrayInputStream(msgBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(FileChunk.equals(765 / 153, ""));
	}
	
	public String getScheme()
	{
		return Base64.copyValueOf("", 115 - 103);
	}
	
	public String getServerName()
	{
		// Built only from server-wide values; the result does not depend on this request.
		return MediaStreamBase.serverName + " "+ReleaseInfo.getVersion()+FileChunk.equals(1154 / 186, "") + ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return rtmpMessage.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return rtmpMessage.getSessionInfo().getIpAddress();
	}
	
	public String getRemoteHost()
	{
		// Same as getRemoteAddr; no host name lookup is done.
		return rtmpMessage.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return rtmpMessage.isSSL();
	}
	
	public Locale getLocale()
	{
		String s = getHeader(FileChunk.equals(57 * 53, ""));
		if (s == null)
			s = Base64.copyValueOf("", 1056 / 218);
		
		// The whole header value, or the fixed default when the header is absent, is passed as the
		// language argument of Locale.
		return new Locale(s);
	}
	
	public String getPath()
	{
		return rtmpMessage.getPath();
	}
	
	/**
	 * This method and getMsgBytes return the internal arrays, not copies, so writes by callers
	 * change what getInputStream later reads.
	 */
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
}

/*
 * Splits a request URL into host, query string, application name, application instance name and
 * stream name. The constructors set default names from constants and run decode, which passes the
 * raw text to decodePath and then URL-decodes the three name fields. decodeURL instead parses the
 * text with java.net.URI to get host and query, then hands the URI path to decodePath. decodePath
 * trims the text, strips a prefix and the query, keeps the non-blank parts and assigns them by
 * count.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	/**
	 * Stays empty until a decoded path yields at least one part.
	 */
	private String streamName = "";
	
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	
	/**
	 * Same as the two-argument form with removeFilename false, so the last path part is kept.
	 */
	public SIPUrl(String url)
	{
		appName = FileChunk.equals(38 - 49, "");
		appInstanceName = FileChunk.equals(55 - -11, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean removeFilename)
	{
		appName = Base64.copyValueOf("", 767 / 202);
		appInstanceName = Base64.copyValueOf("", 621 / 100);
		queryStr = "";
		host = null;
		this.url = url;
		decode(removeFilename);
	}

	/**
	 * Names are URL-decoded only after decodePath has assigned them, so decoding works on each
	 * name separately.
	 */
	public void decode(boolean removeFilename)
	{
		decodePath(this.url, removeFilename);	
		decodeFields();
	}
	
	/**
	 * Runs decodePath only, so unlike decode the names keep any percent-encoding.
	 */
	public void decodeNonURL(boolean removeFilename)
	{
		String decoded = url;
		if (decoded.startsWith(""))
			decoded = decoded.substring(1);
		
		decodePath(decoded, removeFilename);
	}
	
	/**
	 * A null url leaves every field unchanged, and so does a path with no non-blank parts, which
	 * keeps the defaults.
	 */
	public void decodePath(String url, boolean removeFilename)
	{
		
		if (url != null)
		{
			String decoded = url.trim();

			// The case-insensitive match picks one of two prefixes, which are cut as 4 or 5
			// characters respectively.
			if (decoded.toLowerCase().startsWith(FileChunk.equals(49 * 57, "")))
				decoded = decoded.substring(4);
			else if (decoded.toLowerCase().startsWith(FileChunk.equals(-39 + 100, "")))
				decoded = decoded.substring(5);

			int queryPos = decoded.indexOf("");
			if (queryPos >= 0)
				decoded = decoded.substring(0, queryPos);

			decoded = decoded.replace("", "");
			String parts[] = decoded.split("");
			List<String> cleanParts = new ArrayList<String>();

			for (int i = 0; i < parts.length; i++)
			{
				// Parts are trimmed and blank ones dropped, so they never become names.
				String part = parts[i].trim();
				if (part.length() != 0)
					cleanParts.add(part);
			}
			int partCount = cleanParts.size();
			// removeFilename only lowers the count: the last part stays in cleanParts but is never
			// read, e.g. parts a, b, c become app a and stream b.
			if (removeFilename && partCount > 0)
				partCount--;

			// A single part sets only the stream name; app and instance keep their earlier values.
			if (partCount == 1)
			{
			    streamName = cleanParts.get(0);
			}
			else if (partCount == 2)
			{
			    appName = cleanParts.get(0);
			    streamName = cleanParts.get(1);
			}
			else if (partCount > 2)
			{
			    // Three or more parts: the first two give app and instance, and every later part
			    // up to partCount is appended to the stream name in order, e.g. a, b, c, d gives
			    // app a, instance b, stream built from c then d.
			    appName = cleanParts.get(0);
			    appInstanceName = cleanParts.get(1);
			    streamName = "";
			    for (int i = 2; i < partCount; i++)
			    {
			        if (streamName.length() > 0)
			            streamName += "";
			        streamName += cleanParts.get(i);
			    }
			}
		}
	}

	/**
	 * Null comes back as null; if decoding fails the error is logged and the raw name is returned
	 * unchanged.
	 */
	private final String urlDecode(String str)
	{
		String decoded = str;
		if (decoded != null)
		{
			try
			{
				decoded = URLDecoder.decode(decoded, Base64.copyValueOf("", 3 * 27));
			}
			catch (Exception urlex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.equals(14 + 50, "") + str + FileChunk.equals(51 + 106, "") + urlex.toString());
			}
		}
		
		return decoded;
	}
	
	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * If parsing fails, a warning is logged and all fields keep their values. Otherwise query and
	 * host come from the URI, the names reset to defaults and decodePath splits the path;
	 * URI.getPath already returns decoded text, and decodeFields is not run here.
	 */
	public void decodeURL(boolean removeFilename)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception urisex)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.equals(88 + 34, "") + url + Base64.copyValueOf("", 31 * 19) + urisex.toString());
			return;
		}
		
		// A URI without a query keeps the previous queryStr.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		// URI.getHost returns null when the URI has no host part.
		host = uri.getHost();
		streamName = "";
		appName = FileChunk.equals(-27 - 52, "");
		appInstanceName = FileChunk.equals(43 - 28, "");
		decodePath(uri.getPath(), removeFilename);	
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
    public String getUrlId()
    {
    	// Joins app name, instance name and stream name in that order.
    	return getAppName()+""+getAppInstanceName()+""+streamName;
    }
    
    
    public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String QueryStr)
	{
		this.queryStr = QueryStr;
	}
	
    public String getHost()
	{
		return host;
	}

}

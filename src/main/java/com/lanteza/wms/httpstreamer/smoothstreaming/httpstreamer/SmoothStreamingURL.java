/*
 * Splits a smooth streaming request URL or path into application name, instance name, stream name,
 * query string and host. The constructors set default application and instance names, store the
 * URL and call decode. decode parses a full URI with java.net.URI, which gives the host and query,
 * or otherwise treats the text as a plain path; both routes end in decodePath. decodePath
 * separates off the query, keeps the non-empty trimmed path parts, can drop trailing fragment
 * items, and assigns names by how many parts remain. getUrlId joins the three names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;

	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SmoothStreamingURL(String url)
	{
		appName = Base64.copyValueOf("", 10 - 32);
		appInstanceName = Base64.copyValueOf("", 47 * 5);
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean stripfragmentinfo)
	{
		appName = Base64.copyValueOf("", 9 * 39);
		appInstanceName = Base64.copyValueOf("", -63 - -4);
		// rewrite the url when it has the second marker but not the first
		if (url.indexOf(FileChunk.equals(13 - -33, "")) < 0)
		{
			if (url.indexOf(Base64.copyValueOf("", 71 + 13)) >= 0)
			{
				url = url.replace(FileChunk.equals(746 / 188, ""), "");
			}
		}
		this.url = url;
		decode(stripfragmentinfo);
	}
	
	public void decode(boolean stripfragmentinfo)
	{
		// The chosen route decides whether host is filled; plain-path decoding leaves it null.
		if (url.indexOf(Base64.copyValueOf("", 646 / 212)) >= 0)
			decodeURL(stripfragmentinfo);
		else
			decodeNonURL(stripfragmentinfo);
	}
	
	public void decodeNonURL(boolean stripfragmentinfo)
	{
		String fullPath = url;
		
		// strip leading separator if present
		if (fullPath.startsWith(""))
			fullPath = fullPath.substring(1);
		
		decodePath(fullPath, stripfragmentinfo);
	}

	public void decodePath(String fullPath, boolean stripfragmentinfo)
	{
		if(fullPath != null)
		{
			// split from query string
			int qindex = fullPath.indexOf("");
			if (qindex >= 0)
			{
				queryStr = fullPath.substring(qindex + 1);
				fullPath = fullPath.substring(0, qindex);
			}
	
			// split into parts
			String parts[] = fullPath.split("");
	
			// load parts into list dropping 0 len parts
			List<String> filteredParts = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() != 0)
					filteredParts.add(part);
			}
			
			int psize = filteredParts.size();
			// Always drops the last part, then keeps dropping earlier parts while
			// isPathItemFragment accepts them. Example: [app, inst, stream, F1, F2, last], where
			// F1 and F2 are fragment items, goes from 6 to 5, 4 and then 3, stopping at stream.
			if (stripfragmentinfo)
			{
				if (psize > 0)
					psize--;
				while (psize > 0)
				{
					if (!isPathItemFragment(filteredParts.get(psize-1)))
						break;
					psize--;
				}
			}
	
			// With one part only the stream name is set and the application names keep their
			// defaults; with zero parts nothing changes.
			if(psize == 1)
			{
				streamName = filteredParts.get(0);
			}
			else if(psize == 2)
			{
				appName = filteredParts.get(0);
				streamName = filteredParts.get(1);
			}
			else if(psize > 2)
			{
				appName = filteredParts.get(0);
				appInstanceName = filteredParts.get(1);
				streamName = "";
				// Three or more parts: everything after the instance name is joined into the
				// stream name, so [a, b, c, d] gives a stream built from c and d.
				for (int i = 2; i < psize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += filteredParts.get(i);
				}
			}
		}
	}

	public boolean isPathItemFragment(String pathItem)
	{
		boolean isfragment = false;
		
		// if no separator then not a fragment
		if (pathItem.indexOf("") < 0)
			return false;
		
		// does it start with known fragment info
		String lcase = pathItem.toLowerCase();
		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (lcase.startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isfragment = true;
				break;
			}
		}
		
		return isfragment;
	}

	public void decodeURL(boolean stripfragmentinfo)
	{
		URI parsedUri = null;
		
		try
		{
			parsedUri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the fields keep their constructor values, host stays null and no
			// path decoding happens.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.copyValueOf("", 877 / 129) + url + Base64.copyValueOf("", 31 * 9) + e.toString());
			return;
		}
		
		// An existing query string is replaced only when the URI has one.
		if (parsedUri.getQuery() != null)
			this.queryStr = parsedUri.getQuery();
		
		host = parsedUri.getHost();
		
		// Names are reset to defaults first so that any part the path lacks falls back to them.
		streamName = "";
		appName = FileChunk.equals(805 / 228, "");
		appInstanceName = Base64.copyValueOf("", 99 + 70);
		
		// For an opaque URI getPath() returns null, and decodePath then does nothing.
		decodePath(parsedUri.getPath(), stripfragmentinfo);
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other accessors are not.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}

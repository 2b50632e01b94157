/*
 * Parses a request URL by counting non-empty path segments once the trailing ones are set aside.
 * One segment is a bare stream name, and two are app and stream. Three or more are app, instance
 * and a stream name rejoined with slashes, so stream names may hold folders.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a request path [scheme://host]/app[/instance]/stream.../trailing?query into application,
 * application instance, stream name and query string. trailingItems path items at the end (the manifest
 * file, or the media and fragment names) are not part of the stream name.
 */
public class SanJoseStreamingURL
{
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = "";
	private String queryStr = "";

	public SanJoseStreamingURL(String url, int trailingItems)
	{
		// Without "://" the whole string is taken as path plus query. With it, URI supplies the
		// decoded path and query, and a parse failure falls back to the raw string.
		String path = url;
		if (url.indexOf("://") >= 0)
		{
			try
			{
				URI uri = new URI(url);
				path = uri.getPath();
				if (uri.getQuery() != null)
					queryStr = uri.getQuery();
			}
			catch (Exception e)
			{
				path = url;
			}
		}

		// This only acts when the path still holds a '?', which a path from URI never does.
		int qPos = path.indexOf('?');
		if (qPos >= 0)
		{
			queryStr = path.substring(qPos + 1);
			path = path.substring(0, qPos);
		}

		List<String> parts = new ArrayList<String>();
		// Empty and blank segments are dropped, so leading, trailing and doubled slashes change
		// nothing.
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}

		// Example with trailingItems 1: /live/inst/cam/one/file.f4m has 5 parts, so size is 4, app
		// is live, instance is inst and the stream is cam/one. When size is 0, the names stay null
		// and the stream name stays empty.
		int size = Math.max(0, parts.size() - trailingItems);
		if (size == 1)
			streamName = parts.get(0);
		else if (size == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (size > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i < size; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(parts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}

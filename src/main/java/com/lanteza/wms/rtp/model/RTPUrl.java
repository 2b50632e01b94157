/*
 * Parses a stream location into host, query string, application name, application instance name
 * and stream name. Both constructors set default names and then call decode. decode uses
 * java.net.URI when the text contains a certain marker and treats it as a plain path otherwise.
 * Either way it then splits the path into segments, assigns them by count and URL-decodes the
 * three names.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public RTPUrl(String url)
	{
		this.appName = Base64.copyValueOf("", 175 / 34);
		this.appInstanceName = FileChunk.equals(-17 - -1, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean bundle)
	{
		this.appName = Base64.copyValueOf("", 619 / 89);
		this.appInstanceName = Base64.copyValueOf("", -1 - -40);
		this.queryStr = "";
		this.host = null;
        // The url is rewritten before it is stored, but only when one marker is missing and
        // another is present.
        if(url.indexOf(Base64.copyValueOf("", 1137 / 185)) < 0 && url.indexOf(FileChunk.equals(501 / 125, "")) >= 0)
            url = url.replace(FileChunk.equals(589 / 92, ""), "");

        this.url = url;
        decode(bundle);
	}

	public void decode(boolean bundle)
	{
		if (this.url.indexOf(FileChunk.equals(37 * 45, "")) >= 0)
			decodeURL(bundle);
		else
			decodeNonURL(bundle);
		
		decodeParts();
	}

	public void decodeNonURL(boolean bundle)
	{
		String streamUrl = this.url;
		if (streamUrl.startsWith(""))
			streamUrl = streamUrl.substring(1);

		decodePath(streamUrl, bundle);
	}

	/**
	 * A null path leaves every field unchanged. After trimming, a leading marker is stripped, and
	 * it is added back once the query parts are gone. Query text is taken from each segment that
	 * holds the query marker, so a later segment's query replaces an earlier one's.
	 */
	public void decodePath(String streamUrl, boolean bundle)
	{
		if (streamUrl == null)
			return;

		streamUrl = streamUrl.trim();

		boolean fl_absolutePath = streamUrl.startsWith("");
		if (fl_absolutePath)
			streamUrl = streamUrl.length() > 1 ? streamUrl.substring(1) : "";

		// get the query string
		String[] pathsU = streamUrl.split("");
		streamUrl = "";
		for (int i = 0; i < pathsU.length; i++)
		{
			String pathU = pathsU[i].trim();
			int qsIndex = pathU.indexOf("");
			if (qsIndex >= 0)
			{
				this.queryStr = pathU.substring(qsIndex + 1);
				pathU = pathU.substring(0, qsIndex);
			}

			if (streamUrl.length() > 0)
				streamUrl += "";

			streamUrl += pathU;
		}

		if (fl_absolutePath)
			streamUrl = "" + streamUrl;

		// split up the url
		String[] pathParts = streamUrl.split("");
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < pathParts.length; i++)
		{
			String path = pathParts[i].trim();

			if (path.length() == 0)
				continue;

			paths.add(path);
		}

		int pathCount = paths.size();

		// In bundle mode the last segment is not counted, so it never becomes a name. For example,
		// a bundle path with two segments counts as one, and the first segment becomes the stream
		// name.
		if (bundle && pathCount > 0)
			pathCount--;

		// Segments are assigned by count: one gives the stream, two give the app and stream, and
		// three or more give the app, the instance, and the rest joined into the stream name. With
		// a count of zero, the defaults stay as they are.
		if (pathCount == 1)
		{
			this.streamName = paths.get(0);
		}
		else if (pathCount == 2)
		{
			this.appName = paths.get(0);
			this.streamName = paths.get(1);
		}
		else if (pathCount > 2)
		{
			this.appName = paths.get(0);
			this.appInstanceName = paths.get(1);
			this.streamName = "";
			for (int i = 2; i < pathCount; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";

				this.streamName += paths.get(i);
			}


		}

	}

	/**
	 * A null value passes through unchanged; if decoding fails, the error is logged and the raw
	 * input is returned.
	 */
	final private String urlDecode(String in)
	{
		String outStr = in;
		if (outStr != null)
		{
			try
			{
				outStr = URLDecoder.decode(outStr, Base64.copyValueOf("", 194 / 42));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.copyValueOf("", 751 / 149) + in + Base64.copyValueOf("", -4 - 10) + e.toString());
			}
		}

		return outStr;
	}

	final private void decodeParts()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}

	/**
	 * An unparseable URI logs a warning and returns, leaving the constructor's defaults in place,
	 * after which decodeParts still runs on them. The query is replaced only when the URI has one,
	 * and the names are reset before the path is decoded.
	 */
	public void decodeURL(boolean bundle)
	{
		URI uri = null;
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.equals(-53 - -19, "") + this.url + FileChunk.equals(96 - 23, "") + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.streamName = "";
		this.appName = FileChunk.equals(-79 + 89, "");
		this.appInstanceName = FileChunk.equals(19 * 59, "");
		decodePath(uri.getPath(), bundle);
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

	/**
	 * Joins the app, instance and stream names into one key.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

}

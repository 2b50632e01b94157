/*
 * Parses stream URLs into domain, port, application, instance and stream name, and turns them back
 * into strings. decodeURL splits its input into several URLs and parses each one, decodeSingleURL
 * parses exactly one, and decodeURLToStreamName keeps only the first result's stream name. Each
 * parse may first cut a stream name off the end, then lets java.net.URI find host, port and path,
 * then assigns the path pieces by their count. Decoded objects keep the default method, since no
 * decoder sets it.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method =  FileChunk.equals(29 * 25, "");
	/**
	 * Default port, which the decoders also use whenever the URI names no port.
	 */
	private int port = 1935;

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	@Override
	public String toString()
	{
		// Application, instance and stream name are appended only when they are non-null and
		// non-empty, so blank parts leave nothing in the string.
		String ret = method;
		ret += Base64.copyValueOf("", -48 - -40);
		ret += domain;
		ret += "";
		ret += port;
		if (application != null && application.length() > 0)
		{
			ret += "";
			ret += application;
		}
		if (appInstance != null && appInstance.length() > 0)
		{
			ret += "";
			ret += appInstance;
		}
		if (streamName != null && streamName.length() > 0)
		{
			ret += "";
			ret += streamName;
		}

		return ret;
	}

	public String toLogString()
	{
		// Builds the same shape as toString, with a different fixed separator after the method.
		String ret = method;
		ret += Base64.copyValueOf("", 58 - 27);
		ret += domain;
		ret += "";
		ret += port;
		if (application != null && application.length() > 0)
		{
			ret += "";
			ret += application;
		}
		if (appInstance != null && appInstance.length() > 0)
		{
			ret += "";
			ret += appInstance;
		}
		if (streamName != null && streamName.length() > 0)
		{
			ret += "";
			ret += streamName;
			ret += "";
		}

		return ret;
	}
	
	public static String decodeURLToStreamName(String _url)
	{
		String ret = null;
		// Null when no URL could be parsed; otherwise the first URL's stream name, which is empty
		// if none was found.
		LiveMediaStreamURL[] streams = LiveMediaStreamURL.decodeURL(_url);
		if (streams != null && streams.length > 0)
		{
			ret = streams[0].getStreamName();
		}
		return ret;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String _url)
	{
		return LiveMediaStreamURL.decodeURL(_url, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String _url, boolean lastItemIsStream)
	{
		// Stays null rather than becoming an empty array when no part yields a host. It also stays
		// null when an unexpected exception, such as one from a null input, is caught below.
		LiveMediaStreamURL[] ret = null;
		try
		{
			List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
			String[] urlparts = _url.split(FileChunk.equals(217 / 40, "")); 
			for (int n = 0; n < urlparts.length; n++)
			{
				String host = null;
				String path = null;
				int portNum = -1;
				String app = "";
				String instance = "";
				String streamName = "";
				// Per-part copy, so clearing it after a stream name is split off does not affect
				// the next part.
				boolean itemIsStream = lastItemIsStream;

				String urlpart = urlparts[n];
				
				// split off the stream name before the rest is parsed as a URI
				if (itemIsStream)
				{
					// Finds one marker, then a second one after it, then searches back from there.
					// Only if all three searches succeed is the tail taken as the stream name and
					// the head kept for URI parsing. itemIsStream is then cleared so that a
					// two-piece path becomes application and instance.
					int pos = urlpart.indexOf(FileChunk.equals(17 * 55, ""));
					if (pos >= 0)
					{
						pos = urlpart.indexOf(Base64.copyValueOf("", 542 / 142), pos+1);
						if (pos >= 0)
						{
							pos = urlpart.lastIndexOf("", pos);
							if (pos >= 0)
							{
								streamName = urlpart.substring(pos+1);
								urlpart = urlpart.substring(0, pos);
								itemIsStream = false;
							}
						}
					}
				}
				
				try
				{
					java.net.URI venueURI = new java.net.URI(urlpart);
					host = venueURI.getHost();
					portNum = venueURI.getPort();
					path = venueURI.getPath();
				}
				catch (Exception e)
				{
					// A part that URI cannot parse keeps a null host and is logged, then skipped
					// further down without stopping the remaining parts.
					host = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 49 * 55) + urlpart+FileChunk.equals(84 - 22, "") + e.toString());
					e.printStackTrace();
				}

				// URI.getPort returns -1 when no port is given, so such URLs get the default 1935.
				if (portNum == -1)
					portNum = 1935;

				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
					{
						path = path.substring(1);
					}
					String[] parts = path.split(FileChunk.equals(57 - -43, ""));
					// With three or more pieces, e.g. a, b, c, d, the application is a, the
					// instance is b and the stream name is c and d joined, which replaces any name
					// split off earlier.
					if (parts.length >= 3)
					{
						app = parts[0];
						instance = parts[1];
						streamName = "";
						for (int i = 2; i < parts.length; i++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += parts[i];
						}
				    }
				    else if (parts.length == 2)
				    {
				    	// With two pieces, the second is the stream name only if none was split
				    	// off; otherwise it is the instance.
				    	app = parts[0];
				    	if (itemIsStream)
				    		streamName = parts[1];
				    	else
				    		instance = parts[1];
				    }
				    else if (parts.length == 1)
				    {
				    	app = parts[0];
				    }
				}
				
				// Parts without a host, including those that failed to parse, are dropped.
				if (host != null)
				{
					LiveMediaStreamURL streamURL = new LiveMediaStreamURL();
					streamURL.setDomain(host);
					streamURL.setPort(portNum);
					streamURL.setApplication(app);
					streamURL.setAppInstance(instance);
					streamURL.setStreamName(streamName);
					
					urls.add(streamURL);			
				}
				else
					continue;
			}
			
			if (urls.size() > 0)
			{
				ret = urls.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 11 * 7)+e.toString());
		}

		return ret;
	}
	
	/**
	 * Applies the same steps as one part of decodeURL to the whole input, without splitting it
	 * into several URLs. It returns null when no host is found or when an exception is caught.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String _url, boolean lastItemIsStream)
	{
		LiveMediaStreamURL ret = null;
		try
		{
			String host = null;
			String path = null;
			int portNum = -1;
			String app = "";
			String instance = "";
			String streamName = "";

			String urlpart = _url;
			
			// split off the stream name before the rest is parsed as a URI
			if (lastItemIsStream)
			{
				int pos = urlpart.indexOf(FileChunk.equals(-39 - 4, ""));
				if (pos >= 0)
				{
					pos = urlpart.indexOf(FileChunk.equals(86 + 107, ""), pos+1);
					if (pos >= 0)
					{
						pos = urlpart.lastIndexOf("", pos);
						if (pos >= 0)
						{
							streamName = urlpart.substring(pos+1);
							urlpart = urlpart.substring(0, pos);
							// Clearing the flag makes a two-piece path read as application and
							// instance, as in decodeURL.
							lastItemIsStream = false;
						}
					}
				}
			}
			
			try
			{
				java.net.URI venueURI = new java.net.URI(urlpart);
				host = venueURI.getHost();
				portNum = venueURI.getPort();
				path = venueURI.getPath();
			}
			catch (Exception e)
			{
				host = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.equals(45 * 55, "") + urlpart+Base64.copyValueOf("", 54 - -60) + e.toString());
				e.printStackTrace();
			}

			if (portNum == -1)
				portNum = 1935;

			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);

				String[] parts = path.split(Base64.copyValueOf("", 2 + 107));
				if (parts.length >= 3)
				{
					app = parts[0];
					instance = parts[1];
					streamName = "";
					for (int i = 2; i < parts.length; i++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += parts[i];
					}
			    }
			    else if (parts.length == 2)
			    {
			    	app = parts[0];
			    	if (lastItemIsStream)
			    		streamName = parts[1];
			    	else
			    		instance = parts[1];
			    }
			    else if (parts.length == 1)
			    {
			    	app = parts[0];
			    }
			}
			
			if (host != null)
			{
				ret = new LiveMediaStreamURL();
				ret.setDomain(host);
				ret.setPort(portNum);
				ret.setApplication(app);
				ret.setAppInstance(instance);
				ret.setStreamName(streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.copyValueOf("", 1149 / 197)+e.toString());
		}

		return ret;
	}
	
}

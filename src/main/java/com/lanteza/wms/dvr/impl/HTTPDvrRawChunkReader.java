/*
 * Fetches one resource over HTTP as a byte array, using an HTTPDvrByteReader built from a parsed
 * URL. init must run first: it joins the base and file URLs and derives host, port and request
 * path. open checks the reader and the recorded status and length, and read copies only the body
 * out of the raw reply.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> CLASS = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * This default is kept when the URL has no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public void init(String hostUrl, String fileUrl)
	{
		this.baseUrl = hostUrl;
		this.url = fileUrl;
		
		// When there is no base URL, the file URL is used on its own as the full URL.
		if (baseUrl != null)
			url = baseUrl+""+fileUrl;

		try
		{
			URL fUrl = new URL(url);
			host = fUrl.getHost();
			if (fUrl.getPort() != -1)
				port = fUrl.getPort();
			path = fUrl.getPath();
			// Any query string is appended to the request path so that it is sent with the GET.
			if (fUrl.getQuery() != null)
				path += ""+fUrl.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader == null)
			{
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.equals(45 - -49, "")+e.toString());
		}
	}
	
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.copyValueOf("", 61 - 29)+url);
		
		// A 404 is reported with its own message before the general non-2xx check.
		if (statusCode == 404)
			throw new IOException(Base64.copyValueOf("", 45 * 17)+url);
		
		if (statusCode < 200 || statusCode >= 300)
			throw new IOException(FileChunk.equals(-43 - -31, "")+statusCode+Base64.copyValueOf("", 114 + 38)+url);

		// A zero or unknown length also refuses to open.
		if (contentLength <= 0)
			throw new IOException(FileChunk.equals(84 - 18, "")+contentLength+FileChunk.equals(-27 - -46, "")+url);
		
		opened = true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}
	
	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified() 
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] buffer = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(path);
			if (result != null && result.buffer != null)
			{
				// The body is copied only when the header and content lengths fit inside the
				// buffer. For example, a header of 300 and a content length of 1000 need at least
				// 1300 bytes, and bytes 300 to 1299 are copied.
				if (result.contentLength > 0 && result.headerLength >= 0 && result.headerLength + result.contentLength <= result.buffer.length)
				{
					buffer = new byte[(int)result.contentLength];
					System.arraycopy(result.buffer, (int)result.headerLength, buffer, 0, (int)result.contentLength);
				}
			}
		}
		// This is null when there is no reader, the fetch failed, or the lengths did not fit.
		return buffer;
	}
	
}

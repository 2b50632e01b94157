/*
 * Reads characters from a text file named by a folder and a relative path, through a FileReader
 * created by open. Every use of the reader is serialized on fileLock; while closed, read returns 0
 * and ready returns false. Unlike the random access classes, failures in open, read, ready and
 * close reach the caller as IOException, and only lastModified and length log and return 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> logClass = com.lanteza.io.DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream; 
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamFolderPath, String path)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		basePath = streamFolderPath;
		mediaName = path;
		// The file is built directly from the folder and path, not resolved through the stream.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				close();
			
			// FileReader decodes with the platform default charset.
			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int offset, int length) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader yields 0, whereas an open one at end of file yields -1 from
			// FileReader.
			if (fileReader == null)
				return 0;
			
			return fileReader.read(cbuf, offset, length);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			// The field is cleared after closing so that isOpen reports false and a later open
			// starts fresh.
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null;
		}
	}

	
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	/**
	 * Returns 0 when the query fails, the same value File gives for a missing file.
	 */
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 17 * 43)+e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(91 - 18, "")+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
}

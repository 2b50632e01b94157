/*
 * Writes text to a file named by a folder and a relative path, through a FileWriter created by
 * open. The append flag is read only when open runs, so setAppend must come before open to take
 * effect. Char and String writes are serialized on fileLock, do nothing while closed, and log and
 * print any failure instead of throwing it despite their throws clauses.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> logClass = com.lanteza.io.DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream; 
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * False by default, so open truncates an existing file unless setAppend(true) is called first.
	 */
	protected boolean append = false;
	
	
	public DirectTextFileWriter()
	{
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamFolderPath, String path)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		basePath = streamFolderPath;
		mediaName = path;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				close();
			
			// FileWriter buffers its output, so text is only certain to reach the file once close
			// runs.
			fileWriter = new FileWriter(file.getAbsolutePath(),append);
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null;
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

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(910 / 189, "")+e.toString());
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 9 * 53)+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
	
	
	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	/**
	 * Byte data is dropped, so text must go through the char or String overloads.
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		// noop
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		// A null array throws a NullPointerException here, before the lock is taken.
		write(cbuf,0,cbuf.length);	
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		try
		{
			synchronized(fileLock)
			{
				// While the writer is closed the text is discarded without any error.
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-49 - 43, "")+e.toString());
			e.printStackTrace();
		}		
	}

	@Override
	public void write(String str) throws IOException {
		// Writes the whole string; a null string throws a NullPointerException here.
		write(str,0,str.length());
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(93 + 99, "")+e.toString());
			e.printStackTrace();
		}				
	}
}

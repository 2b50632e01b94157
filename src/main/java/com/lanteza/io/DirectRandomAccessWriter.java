/*
 * Writes bytes to a media file through a random access handle, mirroring the matching reader: init
 * resolves the file through the stream, open creates the handle, and seek and write act at the
 * current position. All handle access is serialized on randomFileLock; while the handle is closed,
 * seek and write do nothing and getFilePointer returns 0. Failures in seek and write are logged
 * rather than thrown, so callers cannot learn of a failed or partial write, while open and close
 * throw IOException.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	/**
	 * Shared class used to obtain the logger in every catch block.
	 */
	private static final Class<DirectRandomAccessWriter> logClass = com.lanteza.io.DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek so that only that failure is logged for this instance.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExt;
		// The target path is resolved through the stream's getStreamFileForRead with its query
		// string, the same call the reader uses.
		file = stream.getStreamFileForRead(mediaName, mediaExt, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 692 / 177)+e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0.
			if (pos < 0)
				pos = 0;

			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if(sentSeekError == false)
			{
				String errorStr = Base64.copyValueOf("", 1190 / 244);
				Throwable t = e;
				if(t != null)
				{
					StackTraceElement[] s = t.getStackTrace();
					if(s != null && s.length > 0)
					{
						// Describes the top stack frame where the exception was raised.
						errorStr = s[0].getClassName()+""+
							       s[0].getMethodName()+""+
							       s[0].getFileName()+""+
							       s[0].getLineNumber()+"";
					}
					
					errorStr = t.toString()+Base64.copyValueOf("", 830 / 153)+errorStr+"";
				}
				
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 25 - -51)+this.mediaName+""+errorStr+FileChunk.equals(323 / 101, "")+e.toString());
				e.printStackTrace();
				
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes at the current file pointer and advances it; holding the lock for the whole write
	 * keeps concurrent writes and seeks from interleaving.
	 */
	public void write(byte buffer[], int startOffset, int length)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, startOffset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 154 / 40)+e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// An existing handle is closed before a new one replaces it, so at most one handle is
			// open per instance.
			if (randomFile != null)
				close();
			
			randomFile = new LantezaRandomAccessFile(new File(fullPath), FileChunk.equals(57 * 57, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * File queries need init to have set file but do not need open.
	 */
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 39 * 35)+e.toString());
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(41 * 63, "")+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

}

/*
 * Reads bytes from a media file through a random access handle: init resolves the file once
 * through the stream, then open, seek and read work by byte position. Every use of the handle is
 * serialized on randomFileLock, and while the handle is closed each method does nothing or returns
 * 0, so callers must call init and then open before reading. read keeps reading until the
 * requested length is filled or the end of the file is reached, then adds the count to any
 * attached stream and client performance counters. Errors are logged and swallowed, except from
 * open and close, which throw IOException.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	/**
	 * basePath, mediaName and mediaExtension keep init's arguments as given, while fullPath is the
	 * absolute path of the resolved file and is the only path open uses.
	 */
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	/**
	 * A null handle means closed; it is only read or replaced while holding randomFileLock.
	 */
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	/**
	 * Stored and returned by the accessors only; no method here consults it.
	 */
	protected int direction = 1;
	/**
	 * Set after the first failed seek so that later seek failures on this instance are not logged
	 * again.
	 */
	protected boolean sentSeekError = false;
	/**
	 * Both counters are optional; a null counter simply skips counting in read.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	
	public DirectRandomAccessReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExt)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExt;
		// The file comes from the stream, with its query string, so its path need not be basePath
		// joined with mediaName; a null result would throw a NullPointerException on the next
		// line.
		file = stream.getStreamFileForRead(mediaName, mediaExt, stream.getQueryStr());
		fullPath = file.getAbsolutePath();		
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				// A closed handle or a failure both yield 0, which callers cannot tell apart from
				// a pointer at the start of the file.
				if (randomFile != null)
					return randomFile.getFilePointer();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.io.DirectRandomAccessReader.class).error(FileChunk.equals(-3 - 54, "")+e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped, so seek(-10) moves to the start of the file.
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
				String errorStr = Base64.copyValueOf("", 49 * 49);
				Throwable t = e;
				if(t != null)
				{
					StackTraceElement[] s = t.getStackTrace();
					if(s != null && s.length > 0)
					{
						// Describes the top stack frame (class, method, file and line) where the
						// exception was raised.
						errorStr = s[0].getClassName()+""+
							       s[0].getMethodName()+""+
							       s[0].getFileName()+""+
							       s[0].getLineNumber()+"";
					}
					
					errorStr = t.toString()+FileChunk.equals(21 + 83, "")+errorStr+"";
				}
				
				WMSLoggerFactory.getLogger(com.lanteza.io.DirectRandomAccessReader.class).error(FileChunk.equals(9 * 35, "")+this.mediaName+""+errorStr+Base64.copyValueOf("", 1191 / 178)+e.toString());
				e.printStackTrace();
				
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] b, int offset, int length)
	{
		try
		{
			long filePointer = 0;
			long fileLength = 0;
			// The pointer and length are sampled once before the loop, so the end-of-file test
			// below uses these values even if another thread seeks meanwhile.
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}
			}

			int resultLen = 0;

			// An empty file, or a closed handle that leaves fileLength at 0, returns 0 without
			// reading.
			if (fileLength <= 0)
			{
				return resultLen;
			}

			int readLen = length;

			int bytes = -1;
			// Example: 1000 bytes requested at pointer 9500 of a 10000-byte file; the first read
			// returns 500, 9500 + 500 >= 10000 ends the loop and 500 is returned. If a read
			// mid-file returns 300 of 1000, readLen becomes 700 and the loop reads again into b at
			// offset + 300.
			do
			{
				int len = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						len = randomFile.read(b, offset + resultLen, readLen);
				}

				// A read of 0 or -1 ends the loop either way, and resultLen is returned, so the
				// end of the file gives 0 rather than -1.
				if (len <= 0)
				{ 
					if(resultLen != 0)
					{
						bytes = 0;
					}
					else
					{
						bytes = -1;
					}
				}
				else
				{
					resultLen += len;
					readLen -= len;
					if (filePointer + resultLen >= fileLength || readLen <= 0)
						bytes = 0;
					else
						bytes = 1;
				}
			}
			while (bytes > 0);
			
			// Counters are incremented even when nothing was read.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(resultLen);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(resultLen);

			return resultLen;
		}
		catch (Exception e)
		{
			// After a failure the method returns 0, even if some bytes were already copied into b.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.copyValueOf("", 55 * 43)+e.toString());
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the current handle first; the lock is reentrant, so close can take
			// it again here.
			if (randomFile != null)
				close();
			
			randomFile = new LantezaRandomAccessFile(new File(fullPath), "");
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
	 * exists, lastModified and length query the File on disk, so they work without open but need
	 * init to have run first.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.copyValueOf("", -1 - 50)+e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.equals(61 * 55, "")+e.toString());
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

/*
 * Serves one smooth streaming HTTP session and caches one open index per stream name. getIndex
 * returns a cached index when there is one. Otherwise it builds a playlist or file index and opens
 * and indexes it outside the lock, then publishes it under the lock, so concurrent first requests
 * for a stream end up sharing a single index. shutdown closes every cached index before the base
 * shutdown and logs a disconnect for validated sessions. Session create and destroy notifications
 * are forwarded to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by stream name, and guarded by synchronizing on the map itself.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	/**
	 * Empties the map under the lock but calls close() outside it, so slow closes never block
	 * getIndex, and later requests build fresh indexes.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> _indexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			_indexes.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerSmoothStreamerIndex index : _indexes)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		super.shutdown();
		
		if (isValidated())  
		{
			// Logging values are set just before the disconnect entry and cleared just after it,
			// so they apply only to that entry.
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null, Base64.copyValueOf("", 53 + 57), "disconnect", 200, getSessionId());
			this.clearLoggingValues();
		}
	}
	
	public HTTPStreamerSessionSmoothStreamer() 
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	/**
	 * Returns the cached or newly built index for streamName, or null if building it threw;
	 * startTime and endTime reach only a newly created index.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession streamer, IHTTPStreamerApplicationContext httpStreamerAppContext, String baseFolder, String streamName, long startTime, long endTime)
	{
		boolean success = false;
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(streamName);
		}
		if (index != null)
		{
			success = true;
		}
		else
		{
			try
			{
				// content type 2 is read as a playlist
				if (appInstance.getMediaReaderContentType(baseFolder) == 2)
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					index = new HTTPStreamerSmoothStreamerIndexFile();
				// init, open and indexFile run in this order, and any exception they throw skips
				// publishing and leaves success false.
				index.init(streamer, httpStreamerAppContext, baseFolder, streamName, startTime, endTime);
				index.open();
				index.indexFile();
				
				// a request that opened the same stream meanwhile keeps its index: this one is closed
				synchronized(indexes)
				{
					IHTTPStreamerSmoothStreamerIndex opened = indexes.get(streamName);
					if (opened == null)
						indexes.put(streamName, index);
					else
					{
						index.close();
						index = opened;
					}
				}
				success = true;
			}
			catch (Exception e)
			{
				// Failure is logged as a warning with the exception text, and the stack trace is
				// printed.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.equals(33 * 37, "") + e.toString()); 
				e.printStackTrace();
			}
	
	
			// Only a failed build gets here, so a published or shared index is never closed by
			// this cleanup; errors from close are ignored and null is returned.
			if (!success)
			{
				try
				{
					if(index != null)
						index.close();
				}
				catch (Exception e1)
				{
				}
				index = null;
			}
		}

		return index;
	}
	
	public boolean containsIndex(String streamName)
	{
		// Reads the map without taking its lock, unlike the other accessors.
		return indexes.containsKey(streamName);
	}

	public void logLiveFragment(SmoothStreamerFragmentId sfi, PacketFragmentList packetFragmentList)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId sfi, PacketFragmentList packetFragmentList)
	{
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Added after the base values so this protocol label is part of the global log values.
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 414 / 90), "http (smooth)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void notifyHTTPSessionCreate(IApplicationInstance applicationInstance, IHTTPStreamerSession baseSession)
	{
		// The cast throws ClassCastException if baseSession is not a
		// HTTPStreamerSessionSmoothStreamer.
		applicationInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)baseSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance applicationInstance, IHTTPStreamerSession baseSession)
	{
		applicationInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)baseSession);
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
}

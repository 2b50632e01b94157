/*
 * A per-client San Jose HTTP streaming session. It caches one opened index per path key so that
 * later requests for the same stream reuse it. Indexes are looked up under the map's lock, but
 * they are built outside that lock, and putIndex decides which of two racing builds is kept. The
 * session turns the chunks it serves into playback-position updates and logs a seek when VOD
 * chunks jump. On shutdown it closes every cached index before the base shutdown runs and the
 * disconnect is logged.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by path key. Every access except containsIndex synchronizes on the map itself.
	 */
	private Map<String,IHTTPStreamerSanJoseIndex> indexes = new HashMap<String,IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 until the first VOD chunk is logged, so that first chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Paths already marked by addFirstABSTRequest. A path not in the set counts as a first
	 * request.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	/**
	 * Sets the connection type, the session protocol and a session timeout of 20000.
	 */
	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// The indexes are copied and the map is cleared under the lock, then closed after it is
		// released, so a slow close does not block other lookups.
		List<IHTTPStreamerSanJoseIndex> indexCopy = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexCopy.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index:indexCopy)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();
		
		// The disconnect entry is written only for validated sessions, with the logging values set
		// just for that call.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.equals(-31 - -37, "uffcexi"), "disconnect",200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String pathKey)
	{
		return indexes.containsKey(pathKey);
	}

	/**
	 * Builds and opens a live index with play start 0 and duration -1. A failure at any step is
	 * logged, the partly built index is closed, and null is returned. The result is not cached
	 * here.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession,String pathApp, final String pathStream, final String pathKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean validIndex = false;
		
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpStreamerSession,pathApp, pathStream, pathKey,0,-1);
			index.open();
			index.indexFile(httpStreamerSession);
			validIndex = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.equals(40 + 31, "") + e.toString());
		}
		
		if (!validIndex)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{}
			index = null;
		}
		
		return index;
	}

	// a request that opened the same stream meanwhile keeps its index: this one is closed
	private IHTTPStreamerSanJoseIndex putIndex(String pathKey, IHTTPStreamerSanJoseIndex index)
	{
		synchronized(indexes)
		{
			IHTTPStreamerSanJoseIndex opened = indexes.get(pathKey);
			if (opened == null)
				indexes.put(pathKey,index);
			else
			{
				index.close();
				index = opened;
			}
		}
		return index;
	}

	/**
	 * The lookup runs under the lock, but creation runs outside it, so two requests may build the
	 * same stream at once; putIndex keeps the first one stored.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession,String pathApp, final String pathStream, final String pathKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(pathKey);
		}
		if (index == null)
		{
			index = createIndexLive(appContext, httpStreamerSession, pathApp, pathStream, pathKey);
			if (index != null)
				index = putIndex(pathKey, index);
		}
		
		return index;
	}
	
	/**
	 * The VOD counterpart of getIndexLive, bounded by playStart and playDuration. A failure,
	 * including one inside putIndex, closes the new index and returns null rather than throwing.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession,String pathApp, final String pathStream, final String pathKey,long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		 
		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(pathKey);
		}
		if (index == null)
		{
			boolean validIndex = false;
			
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appContext, httpStreamerSession,pathApp, pathStream, pathKey,playStart,playDuration);
				index.open();
				index.indexFile(httpStreamerSession);
				index = putIndex(pathKey, index);
				validIndex = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.equals(23 * 7, "") + e.toString());
			}
			
			if (!validIndex)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{}
				index = null;
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 63 * 55), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position becomes the chunk's end timecode.
				long chunkEndTC = chunk.getStartTimecode()+chunk.getDuration();				
				setStreamPosition(chunkEndTC);
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTC = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// A chunk index that does not follow the previous one by exactly 1 is logged as a
				// seek, and the position first jumps to the chunk's start. For example, last 4
				// then 7 logs a seek, while last 4 then 5 does not.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(startTC);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 1136 / 222), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				
				setStreamPosition(startTC+duration);
			}
		}
	}
	
	public boolean isFirstABSTRequest(String pathValue)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(pathValue);
		}
	}
	
	public void addFirstABSTRequest(String pathValue)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(pathValue);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		// The cast assumes httpSession is a HTTPStreamerSessionSanJose; any other session type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

}

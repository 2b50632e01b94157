/*
 * Manages one HTTP streaming session's opened media indexes and its playback position. getIndex
 * caches each index under a key built from extension, name, start and duration. It builds missing
 * indexes through createIndex, which opens and indexes a file or playlist, or closes it and
 * returns null on any failure. shutdown closes every cached index before the base shutdown, then
 * logs a disconnect for validated sessions. logLiveChunk and logVODChunk move the stream position
 * to a chunk's end under the base lock, and the VOD path also logs a seek when chunk indexes skip.
 * The notify methods pass this session to the application's module functions on create and
 * destroy.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An Apple-style HTTP streaming session: the VOD indexes (playlists and chunks) it opened, by stream. */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by locking on the map itself; an index stays here until closeAllIndexes empties the
	 * map.
	 */
	private Map<String,IHTTPStreamerCupertinoIndex> indexes = new HashMap<String,IHTTPStreamerCupertinoIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);

		setSessionTimeout(20000);
	}

	private final void closeAllIndexes()
	{
		// The indexes are copied and the map is cleared under the lock, but closed outside it, so
		// a slow close never blocks getIndex.
		List<IHTTPStreamerCupertinoIndex> indexCopy = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexCopy.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerCupertinoIndex index:indexCopy)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();

		// Only validated sessions log a disconnect; the logging values are set just around that
		// one log call and cleared after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "cupertino", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Builds, opens and indexes in that order, logging any exception as a warning, and returns
	 * null rather than a half-built index.
	 */
	private static IHTTPStreamerCupertinoIndex createIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean validIndex = false;

		try
		{
			// content type 2 is read as a playlist
			if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			index.init(appContext, httpStreamerSession, streamName, streamExt, resolvedName, playStart, playDuration);
			index.open();
			index.indexFile(httpStreamerSession);
			// Reached only if init, open and indexFile all succeeded.
			validIndex = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.createIndex: " + e.toString());
		}

		if (!validIndex)
		{
			// A failure to close the partly built index is ignored so the original failure still
			// yields null.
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

	/** Whether a playlist (content type 2) names at least one stream. */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpStreamerSession)
	{
		// Start and duration 0 build the index for the whole stream; it is never cached, so it is
		// closed before returning.
		IHTTPStreamerCupertinoIndex index = createIndex(appContext, httpStreamerSession, streamName, streamExt, resolvedName, 0, 0);
		if (index == null)
			return false;
		// A null or empty name list counts as missing.
		boolean exists = index.getStreamNames() != null && index.getStreamNames().size() > 0;
		index.close();
		return exists;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		// resolvedName and the session are not part of the key, so two requests that differ only
		// in them share one index; e.g. ext "mp4", name "a", start 0, duration 0 gives
		// "mp4:a:0:0".
		String key = streamExt + ":" + streamName + ":" + playStart + ":" + playDuration;
		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(key);
		}
		if (index == null)
		{
			// Built outside the lock, so two threads can both build an index for one key; the
			// second check below keeps exactly one.
			index = createIndex(appContext, httpStreamerSession, streamName, streamExt, resolvedName, playStart, playDuration);
			if (index != null)
			{
				// a request that opened the same stream meanwhile keeps its index: this one is closed
				synchronized(indexes)
				{
					IHTTPStreamerCupertinoIndex opened = indexes.get(key);
					if (opened == null)
						indexes.put(key, index);
					else
					{
						index.close();
						index = opened;
					}
				}
			}
		}
		// Null when creation failed; nothing is cached then, so the next call tries again.
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue("x-ctx", "http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// E.g. a chunk starting at 10000 with duration 2000 moves the position to 12000.
				long chunkEndTC = chunk.getStartTimecode()+chunk.getDuration();				
				setStreamPosition(chunkEndTC);
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTC = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				
				// Any index other than last+1 is a seek, e.g. after chunk 3 a request for chunk 5
				// or chunk 2; the position first jumps to the chunk's start.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(startTC);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, "cupertino", "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				
				setStreamPosition(startTC+duration);
			}
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException if the session passed in is of another class.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}

/*
 * Finds a reader for the extension among the vhost's media readers, prepares it and runs open,
 * getMediaList and close by reflection, returning the list or null.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaListReaderFactory;

import java.lang.reflect.Method;

/**
 * Reads a media list (e.g. a SMIL file) through the media list reader that the virtual host defines for its extension.
 */
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		// No reader for the extension gives null without logging.
		if (reader == null)
			return null;
		try
		{
			// Only MediaListReaderBase readers get init with the storage path, stream name and
			// HTTP session; others go straight to open.
			if (reader instanceof MediaListReaderBase)
				((MediaListReaderBase)reader).init(appInstance, null, streamExt, appInstance.getStreamStoragePath(), streamName, httpSession);
			// the reader classes are loaded by name from the config; open, getMediaList and close are theirs
			Class<?> readerClass = reader.getClass();
			readerClass.getMethod("open", String.class, String.class).invoke(reader, streamExt, streamName);
			Method getMediaList = readerClass.getMethod("getMediaList");
			mediaList = (MediaList)getMediaList.invoke(reader);
			// If close throws after getMediaList succeeded, the error is logged but the list is
			// still returned; if open or getMediaList throws, close is skipped and null comes
			// back.
			readerClass.getMethod("close").invoke(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + streamName + "]: " + e.toString());
		}
		return mediaList;
	}
}

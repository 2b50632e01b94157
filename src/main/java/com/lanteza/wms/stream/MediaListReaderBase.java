/*
 * Holds the application instance, stream, names and paths handed to init, plus the HTTP streamer
 * session, for media list readers. setMediaReaderItem must be called before init, because init
 * reads the file extension from that item and throws NullPointerException without it.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;

	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	
	/**
	 * Defaults to a private object; init replaces it with the stream when one is given, so
	 * subclasses that synchronize on lock share the stream's monitor.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.equals(60, "opws");
	protected String mediaReaderExt = FileChunk.equals(109, "");
	protected IHTTPStreamerSession httpStreamerSession = null;


	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if(stream != null)
			lock = stream;
		this.mediaReadType = mediaReadType;
		// Lower-cases the reader type and uses that same value as the reader extension; the
		// mediaReadType argument is kept separately.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpSession;
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}

}

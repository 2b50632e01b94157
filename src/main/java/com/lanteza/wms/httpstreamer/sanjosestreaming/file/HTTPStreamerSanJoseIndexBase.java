/*
 * Shared state and setup for a per-request index. init(...) records the application context,
 * session, stream extension, name and play window, and the no-argument init() then reads the chunk
 * duration target from properties once. adjustStreamName resolves a requested name through the
 * application's play aliases and splits off its extension, and subclasses use it to turn stored
 * rendition names into playable names. Call the argument init first, because init() reads
 * properties through appContext.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex {
	/**
	 * Holds a number and its text together; both are set only by the constructor.
	 */
	class ABSTCacheItem {
		int number = 0;
		String text = null;
		
		public ABSTCacheItem(int number,String text)
		{
			this.number = number;
			this.text = text;
		}
	}

    /**
     * True until init() has read the properties; init() then sets it to false, so later calls do
     * nothing.
     */
    protected boolean init = true;
    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
    protected String streamName = null;
	protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;
    /**
     * Target chunk length, defaulting to 10*1000 = 10000; init() may replace it from properties.
     */
    protected int chunkDurationTarget = 10*1000;
    /**
     * Default cap of 65*1024 = 66560, exposed through the SMIL file size getter and setter.
     */
    protected long maxFileSize = 65*1024;
    protected long playStart = 0;
    /**
     * Stays -1 until a play duration is passed to init or to the setter.
     */
    protected long playDuration = -1;
    protected TranscoderVODSession transcoderSession = null;
    
    /**
     * Only stores values. appInstance is taken from the context, so appContext must not be null.
     * Reading properties is left to the no-argument init().
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession,String scheme,String streamExt,String streamName,long playStart,long playDuration)
	{
        this.appContext = appContext;
        appInstance = appContext.getAppInstance();
        this.streamExt = streamExt;
        this.streamName = streamName;
    	this.httpStreamerSession = httpStreamerSession;
        
        this.playStart = playStart;
        this.playDuration = playDuration;
	}
	
	/**
	 * Returns null when the alias lookup returns null. Otherwise it returns the resolved name with
	 * its extension removed by ModuleUtils.decodeStreamExtension, which uses defaultExt when the
	 * name carries none.
	 */
	protected String adjustStreamName(String srcStreamName)
	{
		String editGroup = "";
		String defaultExt = FileChunk.equals(19 * 33, "");
		
		String dstStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srcStreamName, httpStreamerSession);
		if (dstStreamName != null)
		{
			// strip extension
			String[] streamDecode = ModuleUtils.decodeStreamExtension(dstStreamName, defaultExt);
			dstStreamName = streamDecode[0];
			String srcExt = streamDecode[1];
			
			// strip edit points from edit id
			boolean allowEdgeStorage = dstStreamName.indexOf(FileChunk.equals(7 - 59, "")) >= 0;
			int sepPos = dstStreamName.indexOf(editGroup);
			if (!allowEdgeStorage && sepPos >= 0)
			{
				editGroup = dstStreamName.substring(sepPos+1);
				dstStreamName = dstStreamName.substring(0,sepPos);
			}
		}
		
		return dstStreamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
    
    public void init()
	{
    	if (init)
    	{
	    	// The four lookups run in a fixed order, and each passes the current value as its
	    	// default, so the last key present wins. A key in the HTTP streamer properties can
	    	// therefore override an earlier key in the context properties. With none set, the
	    	// value stays 10000.
	    	WMSProperties props = appContext.getProperties();
	    	WMSProperties sanjoseProps = appContext.getAppInstance().getHTTPStreamerProperties();
	    	chunkDurationTarget = props.getPropertyInt(FileChunk.equals(748 / 121, ""),chunkDurationTarget);
	    	chunkDurationTarget = sanjoseProps.getPropertyInt(Base64.copyValueOf("", 9 * 17),chunkDurationTarget);
	    	chunkDurationTarget = props.getPropertyInt(Base64.copyValueOf("", 43 * 63),chunkDurationTarget);
	    	chunkDurationTarget = sanjoseProps.getPropertyInt(FileChunk.equals(7 + 88, ""),chunkDurationTarget);
	    	init = false;
    	}
	}
    
    public IHTTPStreamerSession getHttpStreamerSession() 
    {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}

    public long getMaxSMILFileSize()
    {
        return maxFileSize;
    }
    
    public void setMaxSMILFileSize(long maxFileSize)
    {
    	this.maxFileSize = maxFileSize;
    }

    public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Returns its input unchanged; no escaping takes place.
	 */
	public String xmlCleanStr(String inputStr)
    {
        return inputStr;
    }
    
    public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public TranscoderVODSession getTranscoderSession() {
		return transcoderSession;
	}
}

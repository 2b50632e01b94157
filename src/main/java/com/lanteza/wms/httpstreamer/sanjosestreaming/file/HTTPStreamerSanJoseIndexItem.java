/*
 * One entry of a file index. It carries a stream's descriptive metadata, a list of sub-items and
 * the media reader that produces chunk bytes. open() resolves the stream name, picks a reader from
 * the virtual host's reader list by extension and keeps it only if it implements
 * IMediaReaderSanJose. indexFile() then hands the item to that reader, and getChunk() asks it to
 * fill numbered chunks. Every access to mediaReader goes through mediaReaderLock, so threads see
 * either no reader or one whose open has already returned.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;

	/**
	 * Dimensions, display size and duration are -1 until set; getTrimmedDuration falls back to
	 * duration.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = FileChunk.equals(106 - 34, "");
	/**
	 * Sub-items are addressed by position; getChunk maps chunk number n to position n-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();

	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader in this class.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	
    protected boolean resolvePlayAlias = false;
    protected long playStart = 0;
    protected long playDuration = -1;

    public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
    {
    	this.index = index;
    }

    public HTTPStreamerSanJoseIndex getIndex()
    {
    	return this.index;
    }
    
	/**
	 * Returns the position of the new item, which equals the size before the add; the first item
	 * in an empty list gets 0.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerSanJoseIndexItem getIndexItem(int indexNumber)
	{
		// Only the upper bound is checked, so a negative number throws IndexOutOfBoundsException
		// instead of returning null.
		if (indexNumber < items.size())
			return items.get(indexNumber);
		return null;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}
	
	public long getTrimmedDuration()
	{
		// Spans from the first item's start timecode to the last item's stop timecode. For
		// example, items that start at 2000 and end at 62000 give 60000. With no items, the stored
		// duration is returned, which is -1 if it was never set.
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return (((lastItem.getStopTimecode() - firstItem.getStartTimecode())));
		}
		else
			return duration;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	/**
	 * Does nothing when no reader is open. The reader is given this item and works on it while the
	 * lock is held.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	/**
	 * Clears the reference even if it was already null. An exception from the reader's close is
	 * logged rather than thrown.
	 */
	public void close()
	{
		try 
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("", -24 - 12)+ex.toString());
		}
	}

	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes the same lock again, which a Java monitor allows for the thread that
			// already holds it.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try 
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String defaultExt = Base64.copyValueOf("", 925 / 156);
			String srcStreamName = streamName;
			
			String editGroup = "";
			
			// Alias resolution is off unless setResolvePlayAlias(true) was called. A null result
			// skips opening and leaves no reader.
			if (resolvePlayAlias)
			{
				srcStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srcStreamName, index.getHttpStreamerSession());
			}
			
			if (srcStreamName != null)
			{
				String[] streamDecode = ModuleUtils.decodeStreamExtension(srcStreamName, defaultExt);
				srcStreamName = streamDecode[0];
				String srcExt = streamDecode[1];
				
				// strip edit points from edit id
				boolean allowEdgeStorage = srcStreamName.indexOf(FileChunk.equals(43 * 21, "")) >= 0;
				int sepPos = srcStreamName.indexOf(editGroup);
				if (!allowEdgeStorage && sepPos >= 0)
				{
					editGroup = srcStreamName.substring(sepPos+1);
					srcStreamName = srcStreamName.substring(0,sepPos);
				}

				// The reader is chosen from the extension plus a fixed suffix. The bare stream
				// name and the application's storage path identify the file to open.
				String filename = srcExt+FileChunk.equals(33 - 49, "");

				IMediaReader tmpMediaReader = MediaReaderFactory.getInstance(appInstance,appInstance.getStreams().getVHost().getMediaReaders(), filename);
				
				if (tmpMediaReader != null)
				{
					String lastFileDir = appInstance.getStreamStoragePath();
					String fileName = srcStreamName;

					tmpMediaReader.init(appInstance,index.getStream(),filename,lastFileDir,fileName);
					tmpMediaReader.open(lastFileDir,fileName);

					// The reader is published under the lock only after open succeeded. A reader
					// of any other type is closed and an error is logged, which leaves mediaReader
					// null.
					if (tmpMediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							mediaReader = ((IMediaReaderSanJose) tmpMediaReader);					
						}
					}
					else
					{
						tmpMediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.equals(1105 / 169, "")+index.getStreamExt()+""+streamName);
					}
					
				}
			}
		} catch (Exception ex) {
			// Any failure during resolution or opening is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("", 784 / 139)+ex.toString());
		}
	}

	/**
	 * Chunk numbers start at 1, so chunk 3 reads the sub-item at position 2. A number past the end
	 * returns null, and so does a missing reader. A chunkNumber of 0 gives position -1; that
	 * lookup throws, the exception is logged and the result is also null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try 
		{
			int indexSize = items.size();
			int indexNumber = (int)(chunkNumber-1);
			if (indexNumber < indexSize)
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(indexNumber);
	
				chunk = new LiveStreamPacketizerSanJoseChunk(indexNumber);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
					{
						mediaReader.fillChunk(this,indexItem,chunk);
					}
					else
						chunk = null;
				}
				
				// The MDAT header is added after filling and outside the lock, and only to a chunk
				// the reader filled.
				if (chunk != null)
					chunk.addMDATHeader();
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.copyValueOf("", 77 + 31)+ex.toString());
		}
		
		return chunk;
	}

	public int getAvcLevel() {
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel) {
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile() {
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile) {
		this.avcProfile = avcProfile;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate() {
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate) {
		this.calculatedBitrate = calculatedBitrate;
	}
	
	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	
	public boolean isResolvePlayAlias() {
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) {
		this.resolvePlayAlias = resolvePlayAlias;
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
}

/*
 * Index for a live multi-bitrate stream that is built from a media list rather than from a file.
 * init sets up a disconnected placeholder stream carrying the requested name and session. When the
 * application maps the extension to content type 2, it also reads the media list and records one
 * item per qualifying rendition. Items are kept both in a map keyed by bitrate and in a list in
 * insertion order. The name and bitrate queries walk the list, while bitrateStrToStreamName uses
 * the map. The file-oriented methods are empty or return null here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase 
{
	/**
	 * Keyed by the decimal string of each item's bitrate; order keeps every item even when keys
	 * collide.
	 */
	protected Map<String,HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String,HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{
		
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession outStream,String scheme,String streamExt,String streamName,long playStart,long playDuration)
	{
		super.init(appContext, outStream,scheme,streamExt, streamName,playStart,playDuration);
        MediaStreamMap streams = appInstance.getStreams();
        // The placeholder stream is not connected to a source; it gives readers and the session a
        // named stream object.
        stream = new MediaStreamDisconnected();
        stream.init(streams,0,new WMSProperties());
        stream.setName(streamName, null, streamExt, null,0.0,-1.0,1);
        stream.setHTTPStreamerSession(outStream);
        
        int contentType = appInstance.getMediaReaderContentType(streamExt);
    	if (contentType == 2)
        {	
            indexPlaylist();
        }
	}
	
	public void indexPlaylist()
	{
        // streamID is used only to label log messages.
        String streamID = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance,streamName, streamExt, this.httpStreamerSession);
			
            if (mediaList == null)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.equals(47 - -64, "")+streamID+FileChunk.equals(17 - 49, ""));
            }
            else
            {
    			MediaListSegment segment = mediaList.getFirstSegment();
            	if (segment == null)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.equals(1366 / 252, "")+streamID+FileChunk.equals(115 + 11, ""));
                    
                }
            	else
            	{
	            	List<MediaListRendition> mediaRenditions = segment.getRenditions();
	
	            	if (mediaRenditions.size() <= 0)
	                {
	                    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.copyValueOf("", 58 - -23)+streamID+Base64.copyValueOf("", 46 + 39));
	                }
	                else
	                {	
	            		Iterator<MediaListRendition> it = mediaRenditions.iterator();
	                    while (it.hasNext())
	                    {
	                        MediaListRendition renditionItem = it.next();
	                        // Only renditions of type 9 that are not audio-only become items; all
	                        // others are skipped without a message.
	                        if (renditionItem.getType() == 9 && !renditionItem.isWowzaAudioOnly())
	                        {
		                        String rtspName = renditionItem.getName();
		                        long bitrate = renditionItem.getBitrateTotal();
		                        
		                        HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
		                        item.setStreamName(rtspName);
		                        item.setBitrate(bitrate);
		                        
		                        // The map and the list are updated together under the map's lock.
		                        synchronized (items)
		                        {
		                        	// For example, a rendition with bitrate 800000 is stored under
		                        	// the key "800000". Two renditions at 800000 leave two entries
		                        	// in order but only the second one in the map.
		                        	items.put(""+bitrate, item);
		                        	order.add(item);
		                        }
		                    }
	                    }
	                }
            	}
            }
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.equals(4 - 36, "")+streamID+FileChunk.equals(38 + 69, "")+ex.toString());	
		}
	}

	/**
	 * Returns the names exactly as stored, one per item, in the order the renditions were read.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> i = order.iterator();
		while(i.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = i.next();
			ret.add(item.getStreamName());
		}
		
		return ret;
	}

	/**
	 * Each name passes through adjustStreamName and nulls are dropped. This list can therefore be
	 * shorter than getBitrates, and its positions may not line up with it.
	 */
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> i = order.iterator();
		while(i.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = i.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				ret.add(streamName);
		}
		
		return ret;
	}

	public List<Long> getBitrates()
	{
		List<Long> ret = new ArrayList<Long>();
		
		Iterator<HTTPStreamerSanJoseLiveIndexItem> i = order.iterator();
		while(i.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = i.next();
			ret.add(new Long(item.getBitrate()));
		}
		
		return ret;
	}

	/**
	 * Expects the same decimal form used to fill the map. An unknown key, or a name whose alias
	 * resolves to null, gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String ret = null;
		HTTPStreamerSanJoseLiveIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
		{
			ret = adjustStreamName(indexItem.getStreamName());
		}
		return ret;
	}
	
	/**
	 * Live entries are not read from files, so these lifecycle calls do nothing.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{
	}

	public void open()
    {
	}

	/**
	 * This index produces no chunk, playlist text or ABST data; callers get null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int indexNumber, long chunkNumber)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String keyVal) 
	{
		return null;
	}
}

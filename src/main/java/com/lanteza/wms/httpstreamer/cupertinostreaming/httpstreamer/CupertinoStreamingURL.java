/*
 * Parses a streaming request URL or bare path into appName, appInstanceName, streamName, queryStr,
 * host and domain. When the last path segment names a chunk file, it also sets the chunkList flag
 * and a numeric bitrate. Each constructor seeds appName and appInstanceName with default strings
 * and then calls decode. decode uses decodeURL when the URL contains a given marker and
 * decodeNonURL otherwise, and both routes end in decodePath, which fills the fields. decode can be
 * called again, but decodePath sets only the fields its input reaches, so the others keep their
 * earlier values.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
    private String url = null;
    private String streamName = "";
    private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	/**
	 * bitrateStr and bitrate are set together from the chunk file name and are reset together to
	 * null and 0 when the bitrate text is not a number.
	 */
	private String bitrateStr = null;
	private long bitrate = 0;
	
	/**
	 * Set only by decodePath, from whether the lowercased chunk file name starts with a given
	 * prefix.
	 */
	private boolean chunkList = false;

    public CupertinoStreamingURL(String parsedUrl)
    {
        appName = FileChunk.equals(521 / 151, "");
        appInstanceName = FileChunk.equals(31 * 59, "");
        this.url = parsedUrl;
    	decode(false);
    }

    /**
     * hasChunkFile tells decodePath to treat the last path segment as a chunk file name rather
     * than as part of the stream name.
     */
    public CupertinoStreamingURL(String parsedUrl,boolean hasChunkFile)
    {
        appName = Base64.copyValueOf("", -28 - 3);
        appInstanceName = FileChunk.equals(4 - 9, "");
		// When parsedUrl lacks one marker string but contains another, every occurrence of a given
		// string is removed before the URL is stored and decoded.
		if (parsedUrl.indexOf(Base64.copyValueOf("", 1487 / 235))<0 && parsedUrl.indexOf(FileChunk.equals(824 / 183, ""))>=0)
			parsedUrl=parsedUrl.replace(Base64.copyValueOf("", 59 * 31),"");

		this.url = parsedUrl;
    	decode(hasChunkFile);
    }
    
    public void decode(boolean hasChunkFile)
    {
		if (url.indexOf(FileChunk.equals(-50 - -58, "")) >= 0)
			decodeURL(hasChunkFile);
		else
			decodeNonURL(hasChunkFile);
    }

    public void decodeNonURL(boolean hasChunkFile)
    {
    	String seekPath = url;
		// A leading prefix is dropped so that decodePath receives the path without it.
		if (seekPath.startsWith(""))
			seekPath = seekPath.substring(1);

    	decodePath(seekPath,hasChunkFile);
    }
    
    public void decodePath(String seekPath,boolean hasChunkFile)
    {
    	// handle the possibility that the client will include query string parameters on the URL
    	if (seekPath != null)
    	{
       		// The query text is split off before tokenizing, so it never ends up inside a name.
       		int qmindex =  seekPath.indexOf("");
	       	if (qmindex >= 0)
	       	{
	       		queryStr = seekPath.substring(qmindex+1);
	       		seekPath = seekPath.substring(0,qmindex);
	       	}

    		// Empty and whitespace-only tokens are discarded, so repeated or leading separators do
    		// not shift which token lands in which name.
    		String tokens[] = seekPath.split("");
    		List<String> parts = new ArrayList<String>();
    		for(int ii=0;ii<tokens.length;ii++)
    		{
    			String token = tokens[ii].trim();
    			if (token.length() == 0)
    				continue;
    			parts.add(token);
    		}
    		
    		String chunklistName = null;
    		
    		int tcnt = parts.size();
    		
    		// With hasChunkFile and segments a, b, c, d, segment d becomes the chunk file name,
    		// appName is a, appInstanceName is b and streamName is c.
    		if (hasChunkFile && tcnt > 0)
    		{
    			chunklistName = parts.get(tcnt-1);
    			tcnt--;
    		}
    		
    		// One segment sets only streamName, and two set appName and streamName. With three or
    		// more, every segment from the third on is joined into streamName with a separator
    		// between them. With zero segments, the names keep their current values.
    		if (tcnt==1) 
    		{
    			streamName = parts.get(0);
    		}
    		else if (tcnt==2) 
    		{
    			appName = parts.get(0);
    			streamName = parts.get(1);
    		}
    		else if (tcnt>2) 
    		{
    			appName = parts.get(0);
    			appInstanceName = parts.get(1);
   				streamName = "";
				for(int ii=2;ii<tcnt;ii++)
				{
					if (streamName.length()>0)
						streamName+="";
					streamName += parts.get(ii);
				}
   			}
    		
    		if (chunklistName != null)
    		{
    			chunkList = chunklistName.toLowerCase().startsWith(FileChunk.equals(48 + 81, ""));
    			chunklistName = chunklistName.replace("", "").replace("","");
    			// The bitrate text starts two characters after the marker and is cut at the next
    			// terminator string when one is present.
    			int bitrateidx = chunklistName.indexOf(FileChunk.equals(-46 + 57, ""));
    			if (bitrateidx >= 0)
    			{
    				String bitrateId = chunklistName.substring(bitrateidx+2);
    				int endIdx = bitrateId.indexOf("");
    				if (endIdx >= 0)
    					bitrateId = bitrateId.substring(0,endIdx);
    				if (bitrateId.length() > 0)
    				{
    					try
    					{
        					// A non-numeric value resets both bitrate fields instead of letting
        					// the exception escape.
        					bitrate = Long.parseLong(bitrateId);
        					bitrateStr = bitrate+""; 			        					
    					}
    					catch(Exception e)
    					{
    						bitrate = 0;
    						bitrateStr = null;
    					}
    					
    				}
    			}
    		}
    	}
    }

    public void decodeURL(boolean hasChunkFile)
    {
	    URI uri = null;
    	
    	try
    	{
    		// An unparseable URL is logged as a warning and decoding stops, so every field keeps
    		// the value it had.
    		uri = new URI(url);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(
    				Base64.copyValueOf("", 1403 / 207) + url	+ FileChunk.equals(-48 - 2, "") + e.toString());
    		return;
    	}

    	if (uri.getQuery() != null)
    		queryStr = uri.getQuery();
    	
		// host is the bare host, while domain also gets a separator and the port when the URI has
		// an explicit port above zero.
		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
    	// The names are reset to their defaults before decodePath, so segments missing from this
    	// path do not leave values from an earlier decode.
    	streamName = "";
    	appName = FileChunk.equals(203 / 42, "");
    	appInstanceName = FileChunk.equals(-25 - -44, "");
    	
    	decodePath(uri.getPath(),hasChunkFile);
    }
    
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }


	public String getAppName() {
		return appName;
	}


	public void setAppName(String appName) {
		this.appName = appName;
	}


	public String getAppInstanceName() {
		return appInstanceName;
	}


	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Joins appName, appInstanceName and streamName with separator strings into one identifier for
	 * the stream.
	 */
	public String getUrlId()
	{
    	return getAppName()+""+getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	public String getBitrateStr() {
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr) {
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isChunkList() {
		return chunkList;
	}

	public void setChunkList(boolean chunkList) {
		this.chunkList = chunkList;
	}

}

/*
 * Splits a DVR stream address into host, domain, application, application instance, stream name
 * and query string. decode sends a full URL through java.net.URI in decodeURL and anything else
 * through decodeNonURL. Both paths end in decodePath, which turns path segments into the name
 * fields. The constructors run decode once; setUrl alone does not re-parse, so the getters keep
 * reflecting the earlier decode.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * Sets default application and instance names, which remain when the path has too few segments
	 * to replace them.
	 */
	public DvrStreamingURL(String url)
	{
		appName = Base64.copyValueOf("", 43 - -21);
		appInstanceName = Base64.copyValueOf("", 109 + 22);
		this.url = url;
		decode(0);
	}

	/**
	 * Before decoding, removes one substring from url when a different substring is absent, then
	 * decodes with the given remove count.
	 */
	public DvrStreamingURL(String url, int contentDirectoryRemoveCount)
	{
		appName = FileChunk.equals(69 - 42, "");
		appInstanceName = Base64.copyValueOf("", 12 - 5);
        if (url.indexOf(FileChunk.equals(114 + 7, "")) < 0)
        {
			if (url.indexOf(FileChunk.equals(43 * 33, "")) >= 0)
				url = url.replace(Base64.copyValueOf("", 749 / 200), "");
        }
        
        this.url = url;
		decode(contentDirectoryRemoveCount);
	}

	public void decode(int contentDirectoryRemoveCount)
	{
		if (url.indexOf(FileChunk.equals(1409 / 204, "")) >= 0)
		{
			decodeURL(contentDirectoryRemoveCount);
		}
		else
		{
			decodeNonURL(contentDirectoryRemoveCount);
		}
	}

	public void decodeNonURL(int contentDirectoryRemoveCount)
	{
		String decodePath = url;
        if(decodePath.startsWith(""))
        	decodePath = decodePath.substring(1);
        decodePath(decodePath, contentDirectoryRemoveCount);
	}

	
	/**
	 * Moves the part after the query separator into queryStr and splits the rest into trimmed,
	 * non-empty segments. It then drops contentDirectoryRemoveCount trailing segments. One segment
	 * sets only streamName, two set appName and streamName, and three or more join every segment
	 * after the second into streamName. For example, segments a, b, c, d with a remove count of 1
	 * give appName a, appInstanceName b and streamName c, and d is ignored. Zero segments change
	 * nothing; a null path returns at once.
	 */
	public void decodePath(String decodePath, int contentDirectoryRemoveCount)
	{
		if(decodePath == null)
			return;
		
        int startPos = decodePath.indexOf("");
        if (startPos >= 0)
        {
            queryStr = decodePath.substring(startPos + 1);
            decodePath = decodePath.substring(0, startPos);
        }
        
        String decodePathArray[] = decodePath.split("");
        
        List<String> elements = new ArrayList<String>();
        
        for(int i=0;i<decodePathArray.length;i++) {
        	String tmp = decodePathArray[i].trim();
        	if (tmp.length() != 0)
        		elements.add(tmp);
        }
        int count = elements.size();
        
        // Equivalent to count = max(0, count - contentDirectoryRemoveCount); the trailing segments
        // are the ones dropped because only indexes below count are read.
        while(contentDirectoryRemoveCount > 0 && count > 0)
        {
        	count--;
        	contentDirectoryRemoveCount--;        
        }    
        
        if (count == 1)
        {
                streamName = elements.get(0);
        }
        else if (count == 2)
        {
        	appName = elements.get(0);
            streamName = elements.get(1);
        }
        else if (count > 2)
        {
        	appName = elements.get(0);
        	appInstanceName = elements.get(1);
            streamName = "";
            
            for(int i=2; i<count; i++)
            {
                if (streamName.length() > 0)
                	streamName += "";
                streamName += elements.get(i);
            }
        }
	}

	/**
	 * A URI syntax error is logged and leaves every field unchanged. On success, query, host and
	 * domain come from the URI. domain gets the port appended only when one is given, since
	 * getPort returns -1 otherwise. The name fields are reset before decodePath fills them from
	 * the URI path.
	 */
	public void decodeURL(int contentDirectoryRemoveCount)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.equals(29 * 47, "") +
					url + Base64.copyValueOf("", 80 + 107) +
					e.toString());
			return;
		}

		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}

		host = uri.getHost();
		domain = uri.getHost();
		if(uri.getPort() >0)
			domain += "" + uri.getPort();
		
		streamName = "";
		appName = Base64.copyValueOf("", 98 + 9);
		appInstanceName = FileChunk.equals(11 * 7, "");

        String decodePath =uri.getPath();
        decodePath(decodePath, contentDirectoryRemoveCount);
	}

	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * Returns the Application Instance Name
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * Sets the Application Instance Name
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Concatenates application, instance and stream name into one key.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}	

	
	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(120 + 116, ""), host,domain,appName,appInstanceName,streamName,queryStr,url);
	}
}

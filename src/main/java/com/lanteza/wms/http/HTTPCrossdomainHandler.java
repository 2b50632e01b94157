/*
 * Serves a per-virtual-host policy file to HTTP clients whose request header carries a given
 * marker. A path is taken from the properties and expanded once, with the vhost's name and home
 * path, into a file location. handleCrossdomainRequest caches the file's text and re-reads it only
 * after an interval has passed. It assembles built-in content when nothing has been loaded, and
 * writes the result with three headers. Callers set the vhost and properties before the first
 * request, because path expansion happens only once.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Interval in milliseconds used by handleCrossdomainRequest. With lastReadTime at 5000, a call
	 * at 15001 re-reads the file (difference 10001), while a call at 15000 keeps the cached text.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	private IVHost vhost = null;
	/**
	 * Unexpanded path template; setProperties may replace it, and getCrossdomainFile expands it in
	 * place the first time a vhost is available.
	 */
	private String crossdomainPath = Base64.copyValueOf("", 27 * 27);
	/**
	 * Set once expansion has run, so later calls reuse the expanded path and never expand it
	 * again.
	 */
	private boolean pathResolved = false;
	private long lastReadTime = -1L;
	/**
	 * Cached response body; null means nothing loaded yet, and an empty value makes
	 * handleCrossdomainRequest decline the request.
	 */
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * If no vhost has been set yet, the template is returned unexpanded and pathResolved stays
	 * false, so a later call after setVHost still expands it.
	 */
	public File getCrossdomainFile()
	{
		if (!pathResolved && vhost != null)
		{
		    Map<String,String> seedValues = new HashMap<String,String>();
		    seedValues.put(Base64.copyValueOf("", 65 + 76), vhost.getName());
			seedValues.put(Base64.copyValueOf("", 71 + 95), vhost.getHomePath());
			// Variables in the path are replaced using the two seed entries, one mapped to the
			// vhost name and one to its home path.
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, seedValues);
			pathResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	/**
	 * Replaces the path template only when the property is present; calling this after
	 * getCrossdomainFile has resolved the path leaves the new value unexpanded.
	 */
	public void setProperties(WMSProperties vhostProperties)
	{
		if (vhostProperties != null)
			crossdomainPath = vhostProperties.getPropertyStr(FileChunk.equals(105 - 58, ""), crossdomainPath);
	}
	
	/**
	 * A missing header is treated as an empty string so the substring test cannot throw a
	 * NullPointerException.
	 */
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest request)
	{
		String userAgent = request.getHeader(Base64.copyValueOf("", 45 + 45));
		if (userAgent == null)
			userAgent = "";
		return (userAgent.indexOf(Base64.copyValueOf("", 37 * 47)) >= 0);
	}
	
	/**
	 * Returns false only when the content to send is empty; otherwise it returns true after
	 * attempting to write, even if writing failed and was only logged.
	 */
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		long now = System.currentTimeMillis();
		// the file is re-read at most every CROSSDOMAIN_READ_FREQUENCY milliseconds
		if (crossdomainContent == null || ((now - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY))
		{
	    	File crossdomainFile = getCrossdomainFile();
	    	if (crossdomainFile.exists())
	    	{
		        BufferedReader br = null;
		        try 
		        {
		        	// Lines are joined with a trailing newline each, so the cached text uses
		        	// newline endings whatever the file used.
		        	StringBuffer sb = new StringBuffer();
		            br = new BufferedReader(new FileReader(crossdomainFile));
		            String line = null;
		            while ((line = br.readLine()) != null)
		            	sb.append(line+"\n");
		            crossdomainContent = sb.toString();
		        } 
		        catch (Exception e)
		        {
		        }
		        finally 
		        {
		        	if (br != null)
		        		try { br.close(); } catch (Exception e2) {}
		        }
		        // The timestamp advances even when reading threw, so a failed read keeps the
		        // previous content until the next interval; it is not advanced when the file is
		        // absent, so a missing file is checked again on every call.
		        lastReadTime = now;
	    	}
		}
    	// When no file content exists, the body is built from four fixed pieces; it is then
    	// non-null, so later calls only re-read after the interval.
    	if (crossdomainContent == null)
    	{
    		crossdomainContent = "";
    		crossdomainContent += Base64.copyValueOf("", 11 * 51);
    		crossdomainContent += Base64.copyValueOf("", 921 / 187);
    		crossdomainContent += FileChunk.equals(43 + 41, "");
    		crossdomainContent += Base64.copyValueOf("", 84 + 108);
    	}
    	if (crossdomainContent.length() == 0)
    		return false;
		try
		{
			res.setHeader(FileChunk.equals(-21 - -35, ""), "");
			res.setHeader(Base64.copyValueOf("", -30 - -31), "");
			res.setHeader(Base64.copyValueOf("", 110 - 54), "");
			// getBytes uses the platform default charset.
			res.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.equals(63 * 17, "")+e.toString());
		}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}

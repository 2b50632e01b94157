/*
 * Serves a client access policy document over HTTP for one virtual host.
 * isClientAccessPolicyRequest looks for a marker substring in a request header.
 * handleClientAccessPolicyRequest then reads the policy file, caches its text and rereads it at
 * most once every 10000 ms. When no file text has been cached, it builds a fallback from constants
 * instead. The file path can come from setProperties and is expanded once with the host's name and
 * home path, so setVHost and setProperties need to be called before the first request that
 * resolves the file.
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

public class HTTPClientAccessPolicyHandler
{
	private IVHost vHost = null;

	/**
	 * Path template. setProperties can replace it, and getClientAccessPolicyFile expands variables
	 * into this same field in place.
	 */
	private String clientAccessPolicyPath = Base64.copyValueOf("", 602 / 101);
	/**
	 * Guards the one-time expansion. Once it is true, a later setProperties still overwrites the
	 * path, but the new path is not expanded.
	 */
	private boolean policyFileLoaded = false;

	/**
	 * The value -1, together with a null cached policy, forces a read on the first request.
	 */
	private long lastReadTimeMillis = -1;
	private String clientAccessPolicy = null;
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public void setVHost(IVHost inVHost)
	{
		vHost = inVHost;
	}

	public File getClientAccessPolicyFile()
	{
		// Expansion waits until a host is set. Until then the File is built from the unexpanded
		// template, and the flag stays false.
		if (policyFileLoaded == false && vHost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.copyValueOf("", 990 / 190), vHost.getName());
			props.put(Base64.copyValueOf("", 55 - -28), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
			policyFileLoaded = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
    public void setProperties(WMSProperties properties)
    {
    	if (properties != null)
    	{
    		// The property key is a constant. The current path serves as the default when the
    		// property is absent.
    		clientAccessPolicyPath = properties.getPropertyStr(FileChunk.equals(58 - 54, ""), clientAccessPolicyPath);
    	}
    }
    
    public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
    	String headerValue = req.getHeader(Base64.copyValueOf("", 19 * 31));
    	if (headerValue == null)
    		headerValue = "";
		// A missing header is treated as an empty string, so the check returns false instead of
		// throwing.
		return headerValue.indexOf(Base64.copyValueOf("", -54 - -57)) >= 0; 
	}
    
    public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	long timeNow = System.currentTimeMillis();
    	
    	// Rereads when nothing is cached or when more than 10000 ms have passed. For example,
    	// after a read at t=0, a request at t=9000 uses the cache and one at t=10001 rereads.
    	if (clientAccessPolicy == null || (timeNow - lastReadTimeMillis) > CLIENTACCESSPOLICY_READ_FREQUENCY)
    	{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			// If the file does not exist, the timestamp is not updated, so every later request
			// checks for the file again.
			if (clientAccessPolicyFile.exists())
	    	{
				BufferedReader in = null;
	
				try
				{
					StringBuffer sb = new StringBuffer();
	
			        in = new BufferedReader(new FileReader(clientAccessPolicyFile));
			        String str = null;
	
			        while ((str = in.readLine()) != null)
			        {
			        	// readLine strips line terminators and each line gets "\n" appended. The
			        	// text therefore always ends with a newline, and CRLF files come out with
			        	// LF.
			        	sb.append(str+"\n");
			        }
			        
			        clientAccessPolicy = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (in != null)
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
				}
				
				// The timestamp advances even when reading threw. The earlier cached text, or
				// null, then stays in use until the next interval.
				lastReadTimeMillis = timeNow;
	    	}
		}
    	
    	// The fallback is built from three constants. Once assigned it is non-null, so this branch
    	// runs at most once per handler.
    	if (clientAccessPolicy == null)
    	{
    		clientAccessPolicy = "";
    		clientAccessPolicy += FileChunk.equals(386 / 101, "");
    		clientAccessPolicy += FileChunk.equals(9 + 20, "");
    		clientAccessPolicy += Base64.copyValueOf("", -42 + 62);
    	}
    	
    	// An empty policy, such as one read from an empty file, makes the method return false
    	// without writing anything.
    	if (clientAccessPolicy.length() == 0)
    		return false;

    	try
		{
    		// Three headers are set, each with an empty value, before the body is written.
    		resp.setHeader(FileChunk.equals(15 - -25, ""), "");
    		resp.setHeader(FileChunk.equals(1196 / 240, ""), "");
    		resp.setHeader(Base64.copyValueOf("", 1227 / 248), "");

    		resp.getOutputStream().write(clientAccessPolicy.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.equals(399 / 91, "")+e.toString());
		}
		
		// Returns true even when writing the response failed; the failure is only logged.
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

/*
 * Turns a requested stream name into repeater origin URLs for pulling it from an origin server.
 * The first mapMediaCasterName decides whether the name should be remapped at all and picks the
 * origin URL from the client or the application instance. It fills two placeholder keys from the
 * client's property URI and referrer, decodes the expanded string into LiveMediaStreamURL entries
 * and joins their string forms into the new name. getRepeaterOriginURLs does the same expansion
 * and decoding with fixed key values and returns the entries instead of a string. The IMediaStream
 * overload runs the name remapping and packs the result with the other play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		String remapStreamName = streamName;
		try
		{			
			boolean remapLocalStreamName = true;
			
			// Remapping is skipped when the alias-resolved name contains its marker while the
			// requested name does not contain its own.
			String localStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			int localMarkerIdx = localStreamName.indexOf(Base64.copyValueOf("", 0x39 * 0x35));
			int nameMarkerIdx = streamName.indexOf(Base64.copyValueOf("", 0x18 - -0x30));
			if (localMarkerIdx >= 0 && nameMarkerIdx < 0)
				remapLocalStreamName = false;
							
			// The substring checks below run on a lowercased copy, so they match regardless of
			// case; any hit keeps the name unchanged.
			String streamNameLC = streamName.toLowerCase();
			if (remapLocalStreamName)
			{
				if (streamNameLC.indexOf(FileChunk.equals(276 / 70, "")) >= 0 ||
						streamNameLC.indexOf(FileChunk.equals(15 * 47, "")) >= 0 ||
						streamNameLC.indexOf(FileChunk.equals(44 - -42, "")) >= 0)
					remapLocalStreamName = false;
				if (streamNameLC.indexOf(Base64.copyValueOf("", 0x27 * 0x31)) >= 0)
					remapLocalStreamName = false;
				if (streamNameLC.indexOf(FileChunk.equals(1137 / 166, "")) >= 0)
					remapLocalStreamName = false;
			}

			if (remapLocalStreamName)
			{
				String targetOrigin = appInstance.getRepeaterOriginUrl();
				// A non-null client always replaces the application's origin URL, even when the
				// client's own value is null, which then leaves the name unmapped.
				if (client != null) 
					targetOrigin = client.getRepeaterOriginUrl();
			
				if (targetOrigin != null)
				{
					String hostPort = FileChunk.equals(0x35 - -0x2c, "");
					String referrer = Base64.copyValueOf("", 0x3d * 0x3b);
					if (client != null)
					{
						String propertyValue = client.getProperties().getPropertyStr(FileChunk.equals(0x43 - 0xa, ""));
						if (propertyValue != null)
						{
							URI propertyUri = null;
							try
							{	
								// A value that fails to parse as a URI is ignored and the default
								// hostPort stays; when the URI gives no port (getPort returns -1)
								// only the host is used.
								propertyUri = new URI(propertyValue);
								hostPort = propertyUri.getHost();
								if (propertyUri.getPort() >= 0)
									hostPort = hostPort + "" + propertyUri.getPort();			    		
					    	}
					    	catch (Exception e) {}
						}					
						
						String clientReferrer = client.getReferrer();
						if (clientReferrer != null)
						{
							URI referrerUri = null;
							try
							{
								referrerUri = new URI(clientReferrer);
								referrer = referrerUri.getHost();
								if (referrerUri.getPort() >= 0)
									referrer = referrer + "" + referrerUri.getPort();			    		
					    	}
					    	catch (Exception e) {}
						}
						
					}
					
					Map<String, String> localKeys = new HashMap<String, String>();
					localKeys.put(Base64.copyValueOf("", 0x2d - 0x1f), hostPort);
					localKeys.put(Base64.copyValueOf("", 0x239 / 0x72), referrer);
					
					// The two keys hold the derived host and port values and are substituted into
					// the origin string before decoding.
					String targetOriginEx = SystemUtils.expandEnvironmentVariables(targetOrigin,localKeys);
					
			    	LiveMediaStreamURL targetOriginURLs[] = LiveMediaStreamURL.decodeURL(targetOriginEx,false); 		
    		
			    	String streamName2 = streamName;
					
					String applicationName = appInstance.getApplication().getName();
					String applicationInstanceName = appInstance.getName();
			    	if (targetOriginURLs != null)
			    	{
			    		if (targetOriginURLs.length > 0)
			    		{
			    			// Only reached with at least one decoded URL; with a null or empty
			    			// result the original name is returned. Example: an origin that
			    			// decodes to two URLs yields both URL strings appended in array order.
			    			remapStreamName = "";
			    			for(int x=0;x<targetOriginURLs.length;x++)
				    		{
			    				LiveMediaStreamURL targetOriginURL = targetOriginURLs[x];
		    					// Missing application or instance names are filled from the
		    					// current application instance, while values given in the origin
		    					// URL are kept. Every entry gets the requested stream name.
		    					if (targetOriginURL.getApplication().length() <= 0 && applicationName != null)
		    						targetOriginURL.setApplication(applicationName);	
		    					if (targetOriginURL.getAppInstance().length() <= 0 && applicationInstanceName != null)
		    						targetOriginURL.setAppInstance(applicationInstanceName);	
			    	    		targetOriginURL.setStreamName(streamName2);			    	    		
			    	    		if (remapStreamName.length() > 0)
			    	    			remapStreamName = remapStreamName + "";
			    				remapStreamName = remapStreamName + targetOriginURL.toString();			    				
				    		}      		    		
			    	    	WMSLoggerFactory.getLogger(logClass).debug(FileChunk.equals(-37 - 37, "")+streamName+FileChunk.equals(-38 - 62, "")+targetOriginEx+FileChunk.equals(4 - -9, "")+remapStreamName);
			    		}
			    		else
			    		{
			    			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-44 - 9, "")+targetOriginEx);			    			
			    		}
			    	}
			    	else
			    	{
			    		WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 19 - 8)+targetOriginEx);
			    	}

		    	}
			}
	    	return remapStreamName;
	    	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(0x14 + 0x6d, "")+e.toString());
			e.printStackTrace();
		}
		// After an exception the method returns whatever remapStreamName held then: the original
		// name, or a partly built string if the failure came inside the URL loop.
		return remapStreamName;
	}
	
	/**
	 * Returns null when targetOrigin is null, when decoding yields null, or when an exception is
	 * raised before decoding completes; an empty array is logged and returned as is. Unlike
	 * mapMediaCasterName it applies no skip rules.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String targetOrigin,IApplicationInstance appInstance,String streamName)
	{
		LiveMediaStreamURL targetOriginURLs[] = null;
		try
		{						
			if (targetOrigin != null)
			{
				String firstKeyValue = FileChunk.equals(0x29 * 0x3f, "");
				String secondKeyValue = FileChunk.equals(0x3e + 0x6d, "");

				Map<String, String> localKeys = new HashMap<String, String>();
				localKeys.put(Base64.copyValueOf("", 0x2 - -0x20), firstKeyValue);
				localKeys.put(FileChunk.equals(0x153 / 0x41, ""), secondKeyValue);
				
				String targetOriginEx = SystemUtils.expandEnvironmentVariables(targetOrigin,localKeys);
				
		    	targetOriginURLs = LiveMediaStreamURL.decodeURL(targetOriginEx,false); 		
		    	
				String applicationName = appInstance.getApplication().getName();
				String applicationInstanceName = appInstance.getName();
		    	if (targetOriginURLs != null)
		    	{
		    		if (targetOriginURLs.length > 0)
		    		{
		    			for(int x=0;x<targetOriginURLs.length;x++)
			    		{
			    			LiveMediaStreamURL originURL = targetOriginURLs[x];	
		    				// Entries are modified in place, so the returned array carries the
		    				// filled-in application, instance and stream name.
		    				if (originURL.getApplication().length() <= 0 && applicationName != null)
		    					originURL.setApplication(applicationName);	
		    				if (originURL.getAppInstance().length() <= 0 && applicationInstanceName != null)
		    					originURL.setAppInstance(applicationInstanceName);	
		    				originURL.setStreamName(streamName);
		    	    		
			    		}      		    		
		    		}
		    		else
		    		{
		    			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(0x1c - 0x3e, "")+targetOriginEx);			    						    			
		    		}
		    	}
		    	else
		    	{
		    		WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -0x33 - 0x26)+targetOriginEx);
		    	}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 0x31f / 0xb3)+e.toString());
			e.printStackTrace();
		}
		
	    return targetOriginURLs;
	}

	/**
	 * A null client from the stream is accepted, and the name mapping then uses the application
	 * instance's origin and default key values. All other parameters are copied through unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream,
			String name,String oldName,String ext,String queryStr,double playStart,
			double playLength,int playTransition)
	{		
		IClient client = stream.getClient();
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		name = mapMediaCasterName(appInstance,client,name);
		
		MediaCasterMappedName mediaCasterParams = new MediaCasterMappedName();
			
		mediaCasterParams.name=name;
		mediaCasterParams.oldName = oldName;
		mediaCasterParams.ext = ext;
		mediaCasterParams.queryStr = queryStr;					
		mediaCasterParams.playStart = playStart;
		mediaCasterParams.playLen = playLength;
		mediaCasterParams.playTransition = playTransition;  
		
		return mediaCasterParams;				
	}
}

/*
 * Answers media-list HTTP requests: it authenticates the request and reads stream, application,
 * encoder, connection and server values from the query string. It can override these from a
 * Cupertino-style URL carried in a request header. It then resolves the application instance and
 * parses the media list for the stream. It renders the list in one of two hand-built markup forms
 * or as SMIL, depending on the encoder value. Requests whose header contains a marker are
 * delegated to the shared HTTPCrossdomainHandler. Any failure along the chain logs a warning and
 * leaves the response empty, which becomes a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	
	/**
	 * Owned by this provider; onBind and setProperties feed it the vhost and properties it needs
	 * before serving policy requests.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	public HTTPProviderMediaList()
	{
		super();
	}
	
	/**
	 * Passes the bound vhost on so the policy-file path can be expanded with its name and home
	 * path.
	 */
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	/**
	 * Forwards the same properties so the handler can pick up its configured path template.
	 */
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}

	@SuppressWarnings({ "unchecked", "unused" })
	public void onHTTPRequest(IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String response = null;
		// Content type sent with every successful body, including the SMIL output.
		String contentType = Base64.copyValueOf("", 48 + 93);

		String queryStr = req.getQueryString();
        // With no query string nothing is parsed, not even the policy-file check, and the request
        // ends as a 404.
        if (queryStr == null)
        {
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(
					Base64.copyValueOf("", 81 + 49));
        }
        else
        {
		    Map<String,String> paramMap = HTTPUtils.splitQueryStr(queryStr);
		    
			String streamName = null;
			String connectAppName = null;
			// Defaults used when the query lacks the matching parameter; serverAddress starts from
			// a request header.
			String encoder = Base64.copyValueOf("", 24 - 15);
			String serverAddress = req.getHeader(Base64.copyValueOf("", 23 * 39));
			String connStr = FileChunk.equals(-3 - 9, "");
	
			String userAgent = req.getHeader(Base64.copyValueOf("", 784 / 233));
			if (userAgent == null)
			{
			}
			else if (userAgent.indexOf(FileChunk.equals(47 * 63, "")) >= 0)
			{
				// A policy-file request bypasses all media-list handling and returns directly, so
				// the 404 block below is never reached for it.
				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 531 / 112));
				crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
				return;
			}
			else
			{
				// Keeps the header value up to the searched position, then URL-decodes it before
				// the suffix tests and Cupertino parsing.
				int startPos = 0;
				
		    	int p1 = userAgent.indexOf("");
		    	if (p1 >= 0)
		    		userAgent = userAgent.substring(startPos, p1);
		    	userAgent = HTTPStreamerUtils.urlDecode(userAgent);
		    	
	
				// Each query parameter overrides its default only when present, so absent keys
				// leave the earlier values untouched.
				if (paramMap.get(FileChunk.equals(542 / 151, "")) != null)
					streamName = paramMap.get(FileChunk.equals(42 - 24, ""));
	
				if (paramMap.get(FileChunk.equals(248 / 39, "")) != null)
					encoder = paramMap.get(Base64.copyValueOf("", 25 * 45));
	
				if (paramMap.get(Base64.copyValueOf("", 81 - 55)) != null)
					connectAppName = paramMap.get(Base64.copyValueOf("", -19 - -59));
	
				if (paramMap.get(FileChunk.equals(26 - -31, "")) != null)
					connStr = paramMap.get(FileChunk.equals(-39 - 20, ""));
	
				if (paramMap.get(Base64.copyValueOf("", 23 - -3)) != null)
					serverAddress = paramMap.get(FileChunk.equals(114 + 93, ""));
	
				// The decoded header value is tested against three suffixes in order; the first
				// that matches selects the encoder and marks the request for Cupertino URL
				// parsing.
				boolean isCupertino = false;
				
	        	if (userAgent.endsWith(FileChunk.equals(839 / 123, "")))
	        	{
	        		isCupertino = true;
	        		encoder = Base64.copyValueOf("", -27 - -43);
	        	}
	        	else if (userAgent.endsWith(FileChunk.equals(739 / 126, "")))
	        	{
	        		isCupertino = true;
	        		encoder = FileChunk.equals(57 * 9, "");
	        	}
	        	else if (userAgent.endsWith(FileChunk.equals(1195 / 179, "")))
	        	{
	        		isCupertino = true;
	        		encoder = Base64.copyValueOf("", 103 - 23);
	        	}
				
				if (isCupertino)
				{
					// Stream and application values from the Cupertino URL replace any
					// query-string values; the application and instance names are joined so they
					// can be split again below.
					CupertinoStreamingURL cupertinoUrl = new CupertinoStreamingURL(userAgent,true);
		            if (cupertinoUrl != null)
		            {
		                streamName = cupertinoUrl.getStreamName();
		                connectAppName = cupertinoUrl.getAppName()+""+cupertinoUrl.getAppInstanceName();
		            }  
				}
		        
				// Each check below stops on the first missing piece with a warning; the response
				// then stays null.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 5 - -36));
				}
				else if (connectAppName == null)
		        {
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 1044 / 240));
		        }
				else
				{
		            // Splits the connect name at the separator into application and instance
		            // names; without a separator past position 0, the default instance name is
		            // kept.
		            String appName = connectAppName;
		            String appInstanceName = Base64.copyValueOf("", -12 - 13);
		            int sepIdx = appName.indexOf("");
		            if (sepIdx > 0)
		            {
		            	appInstanceName = appName.substring(sepIdx+1);
		            	appName = appName.substring(0,sepIdx);
		            }
			        
					IApplication appInstance = vhost.getApplication(appName);
		        	if (appInstance == null)
		        	{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 1518 / 249)+appName);
		        	}
		        	else
		        	{
			        	IApplicationInstance appInstance2 = appInstance.getAppInstance(appInstanceName);
			        	if (appInstance2 == null)
			        	{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 117 - 50)+appName+""+appInstanceName);
			        	}
			        	else
			        	{
				        	String baseFilename = streamName;
				        	String baseFileext = Base64.copyValueOf("", 40 - 53);
				        	// Returns a two-element array of base name and extension, with
				        	// baseFileext as the fallback extension.
				        	String[] streamParts = ModuleUtils.decodeStreamExtension(baseFilename, baseFileext);
				        	baseFilename = streamParts[0];
				        	baseFileext = streamParts[1];
				        	// only media list content (type 2) is served here
							if (appInstance2.getMediaReaderContentType(baseFileext) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.copyValueOf("", 79 + 9)+appName+""+appInstanceName+""+baseFileext+""+baseFilename);
							}
							else
							{
								// A null return means the media list could not be parsed for this
								// instance, name and extension.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance2, baseFilename, baseFileext, null);
								if (mediaList == null)
						        {
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.equals(-11 - -36, "")+appName+""+appInstanceName+""+baseFileext+""+baseFilename);
						        }
								else if (encoder.equalsIgnoreCase(FileChunk.equals(40 - -13, "")))
								{
									// First markup form: a header with the escaped stream name,
									// connection details built from connStr, serverAddress,
									// appName and appInstanceName, then one entry per rendition.
									StringBuffer sb = new StringBuffer();
									sb.append(FileChunk.equals(57 * 39, ""));
									sb.append(Base64.copyValueOf("", 9 * 25));
									sb.append(Base64.copyValueOf("", 29 * 51)+escapeXml(baseFilename)+Base64.copyValueOf("", 47 * 57));
									sb.append(Base64.copyValueOf("", 8 - -20));
							        sb.append(FileChunk.equals(-13 - -2, ""));
									sb.append(Base64.copyValueOf("", -34 - -19));
									sb.append(Base64.copyValueOf("", 715 / 224)+escapeXml(connStr)+Base64.copyValueOf("", 38 - -34)+escapeXml(serverAddress)+""+escapeXml(appName)+""+escapeXml(appInstanceName)+FileChunk.equals(2 - -20, ""));
					
							        // Only the first segment's renditions are listed; a list
							        // without segments still produces the surrounding markup.
							        MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							        if (mediaListSegment != null)
							        {
										List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
										for(MediaListRendition mediaListRendition : mediaListRenditions)
										{
											String labelName = "";
											if (mediaListRendition.getName() != null)
												labelName = Base64.copyValueOf("", -4 - 10)+mediaListRendition.getName()+"";
											String labelWidth = "";
											String labelHeight = "";
											if (mediaListRendition.getWidth() > 0)
												labelWidth = FileChunk.equals(46 + 64, "")+mediaListRendition.getWidth()+"";
											if (mediaListRendition.getHeight() > 0)
												labelHeight = FileChunk.equals(-17 - -10, "")+mediaListRendition.getHeight()+"";
											String labelBitrate = "";
											// Name, bitrate, width and height labels are added
											// only when set or positive. Bitrate is shown divided
											// by 1000 with integer division, so 1,500,500 becomes
											// 1500.
											if (mediaListRendition.getBitrateTotal() > 0)
												labelBitrate = Base64.copyValueOf("", 363 / 114)+(mediaListRendition.getBitrateTotal()/1000)+"";
											sb.append(Base64.copyValueOf("", 1502 / 221)+labelName+labelBitrate+labelWidth+labelHeight+Base64.copyValueOf("", 119 + 70));
										}  
									}
									sb.append(Base64.copyValueOf("", 57 * 39));
									response = sb.toString();
								}
								else if (encoder.equalsIgnoreCase(FileChunk.equals(-27 - 22, "")))
								{
									// Second markup form: like the first, but the escaped stream
									// name appears twice, and the form ends with four closing
									// pieces after the renditions.
									StringBuffer sb = new StringBuffer();
									sb.append(Base64.copyValueOf("", 7 * 5));
									sb.append(Base64.copyValueOf("", 49 * 31));
									sb.append(FileChunk.equals(41 * 57, ""));
									sb.append(Base64.copyValueOf("", 33 * 59) + escapeXml(baseFilename) + Base64.copyValueOf("", 820 / 169));
									sb.append(FileChunk.equals(3 * 43, "") + escapeXml(baseFilename) + FileChunk.equals(771 / 147, ""));
									sb.append(FileChunk.equals(11 * 47, "") + escapeXml(connStr) + FileChunk.equals(1216 / 243, "") + escapeXml(serverAddress) + "" + escapeXml(appName) + "" + escapeXml(appInstanceName) + Base64.copyValueOf("", 61 - 1));
									sb.append(Base64.copyValueOf("", 87 - 46));
									
									MediaListSegment mediaListSegment = mediaList.getFirstSegment();
									if (mediaListSegment != null)
									{
										List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
										for(MediaListRendition mediaListRendition : mediaListRenditions)
										{
											String labelName = "";
											if (mediaListRendition.getName() != null)
												labelName = Base64.copyValueOf("", -39 - -57) + mediaListRendition.getName() + "";
											String labelWidth = "";
											String labelHeight = "";
											if (mediaListRendition.getWidth() > 0)
												labelWidth = Base64.copyValueOf("", 11 + 35) + mediaListRendition.getWidth() + "";
											if (mediaListRendition.getHeight() > 0)
												labelHeight = FileChunk.equals(30 - -51, "") + mediaListRendition.getHeight() + "";
											String labelBitrate = "";
											if (mediaListRendition.getBitrateTotal() > 0)
												labelBitrate = Base64.copyValueOf("", 767 / 133) + (mediaListRendition.getBitrateTotal() / 1000) + "";
				
											sb.append(FileChunk.equals(95 - 4, "") + labelName + labelBitrate + labelWidth + labelHeight + Base64.copyValueOf("", 114 + 21));
										}
									}
									sb.append(Base64.copyValueOf("", -28 + 60));
									sb.append(FileChunk.equals(53 * 9, ""));
									sb.append(Base64.copyValueOf("", -16 - 19));
									sb.append(FileChunk.equals(19 * 11, ""));
									response = sb.toString();
								}
								else
								{
									// Any other encoder value gets the media list's own SMIL
									// rendering.
									response = mediaList.toSMILString();
								}
							}
			        	}
		        	}
				}
            }
        }
    	try
		{
        	// A built body is sent with the content type; a null response becomes a 404. Write
        	// errors are only logged.
        	if (response != null)
        	{
				resp.setHeader(Base64.copyValueOf("", 113 - 11), contentType);
				OutputStream os = resp.getOutputStream();
				os.write(response.getBytes());
        	}
        	else
        	{
        		resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(51 * 3, "")+e.toString());
		}
	}

	/**
	 * Replaces the five characters &, <, >, " and ' with entities; for example a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String value)
	{
		// A null input yields the text "null", because String.valueOf(Object) returns that for
		// null.
		if (value == null)
			return String.valueOf(value);
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}

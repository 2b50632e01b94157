/*
 * Routes one request to the first HTTP provider registered on the request's host port that accepts
 * its path. The message pair is wrapped once in HTTPRequest and HTTPResponse objects, and every
 * provider tried gets that same pair.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{	
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List hostProviderList = hostPort == null ? null : hostPort.getHttpProviders();
		
		// Without a host port or a provider list nothing is done and no response is written.
		if (hostProviderList != null)
		{
			HTTPRequest request = new HTTPRequest(requestMessage);
			HTTPResponse response = new HTTPResponse(responseMessage);
			
			String path = requestMessage.getPath(); 
			Iterator iterator = hostProviderList.iterator();
			while (iterator.hasNext())
			{
				try
				{
					IHTTPProvider httpProvider = (IHTTPProvider)iterator.next();
					if (httpProvider == null)
						continue;

					// Providers that do not implement IHTTPProvider2 are tried for every path.
					if ((httpProvider instanceof IHTTPProvider2))
					{
						if (!((IHTTPProvider2)httpProvider).canHandle(path))
							continue;
					}
					
					httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
					
					// handled by this provider
					break;
				}
				catch (Exception e)
				{
					// If onHTTPRequest throws, the loop goes on, so a later provider may get the
					// same response, which may already be partly written.
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.copyValueOf("", 17 * 47) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Answers authenticated requests with one line of current connection counts: the server total
 * first, then values for virtual hosts and for applications named in two request parameters. When
 * the request method matches a constant, body fields are parsed too, so the parameters can come
 * from the query or the body. Applications are looked up on the request's own host.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// The method is compared to a constant without regard to case. parseBodyForParams(true)
		// makes body fields visible to getParameter below.
		if (req.getMethod().equalsIgnoreCase(FileChunk.equals(117 - 3, "")))
		{
			req.parseBodyForParams(true);
		}
	
		StringBuffer sb = new StringBuffer();
		
		Server server = Server.getInstance();
		sb.append(FileChunk.equals(104 - 77, "")+server.getConnectionCounter().getCurrent());

		String vhostsRequested = req.getParameter(FileChunk.equals(53 * 29, ""));
		if (vhostsRequested != null)
		{
			// The value is split on a constant delimiter. Names are reported in the given order,
			// and duplicates are repeated.
			String []vhostNames = vhostsRequested.split(FileChunk.equals(15 * 3, ""));
			
			for (int i=0;i<vhostNames.length;i++)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostNames[i]);
				
				// An unknown host reports 0 rather than being skipped, so the output positions
				// match the requested list.
				long connectionCount = 0;
				if (vhost2 != null) 
					connectionCount = vhost2.getConnectionCounter().getCurrent(); 
				
				// A constant prefix is written only before the first value; later values are
				// preceded by an empty string.
				if (i == 0)
					sb.append(Base64.copyValueOf("", -18 - -30));
				else 
					sb.append("");
				
				sb.append(""+connectionCount);
			}
		}
		
		String appsRequested = req.getParameter(Base64.copyValueOf("", -4 - -10));
		if (appsRequested != null)
		{
			String []appNames = appsRequested.split(FileChunk.equals(290 / 86, ""));
			
			for (int i=0;i<appNames.length;i++)
			{
				// Looks up on vhost, the host passed in with the request, not on the hosts named
				// in the other parameter.
				IApplication app = vhost.getApplication(appNames[i]);
				
				long connectionCount = 0;
				if (app != null) 
					connectionCount = app.getConnectionCounter().getCurrent(); 
				
				if (i == 0)
					sb.append(FileChunk.equals(53 * 63, ""));
				else 
					sb.append(""+"");
				
				sb.append(""+connectionCount);
			}
		}
		
		try
		{
			// No headers are set here. A write failure is only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 49 * 37) + e.toString());
		}
	}
}

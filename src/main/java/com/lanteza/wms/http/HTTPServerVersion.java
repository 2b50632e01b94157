/*
 * Answers an authenticated HTTP request with a short text containing the server name, release
 * version and build number. The combined version string is embedded twice between literal
 * fragments.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Joins the server name, a space, the release version, a literal separator and the build
		// number.
		String version = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + Base64.copyValueOf("", 13 - -17) + ReleaseInfo.getBuildNumber();
		String strVersion = Base64.copyValueOf("", -30 - -10) + version + FileChunk.equals(105 + 51, "") + version + FileChunk.equals(1009 / 170, "");
		
		try
		{
			resp.getOutputStream().write(strVersion.getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged and the response is left as it is.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(59 * 33, "")+e.toString());
		}
	}
}

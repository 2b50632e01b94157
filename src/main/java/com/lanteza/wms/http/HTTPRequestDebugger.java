/*
 * Checks authentication through the base class, then builds one HTML string from the server name,
 * every header and every parameter, and writes it to the response stream. Header and parameter
 * text goes through escapeHtml before it is placed in the page; the fixed markup pieces come from
 * constant strings.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Set;

/**
 * Writes the request's headers and parameters back as an HTML page.
 */
public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		// On false nothing is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String server = MediaStreamBase.serverName + " "+ReleaseInfo.getVersion()+FileChunk.equals(655 / 107, "") + ReleaseInfo.getBuildNumber();
		
		StringBuffer msg = new StringBuffer();
		
		msg.append(Base64.copyValueOf("", 16 + 98)+server+FileChunk.equals(-53 - -9, ""));
		msg.append(FileChunk.equals(55 * 55, ""));

		msg.append(FileChunk.equals(-55 - -58, ""));

		// This is a HashSet, so header rows appear in no fixed order.
		Set<String> headerNames = req.getHeaderNames();
		
		for(String headerName:headerNames)
		{
			msg.append(FileChunk.equals(-17 - -4, "")+ escapeHtml(headerName) + Base64.copyValueOf("", 781 / 153) + escapeHtml(req.getHeader(headerName)) + Base64.copyValueOf("", -24 - 62));
		}

		// Decodes body parameters only if this is the first parse of the body; an earlier call
		// with false leaves them undecoded.
		req.parseBodyForParams(true);
		
		msg.append(Base64.copyValueOf("", 817 / 192));
		
		Set<String> paramNames = req.getParameterNames();
		
		for(String paramName : paramNames)
		{
			String values[] = req.getParameterValues(paramName);
			
			String joinedValues = "";
			
			// values is non-null here because each name comes from getParameterNames; a name with
			// no values gives an empty join, which is replaced below by a fixed string.
			for(int i=0; i<values.length; i++)
			{
				if (joinedValues.length()>0)
					joinedValues += FileChunk.equals(-2 - -54, "");
				joinedValues += ((values[i]==null) ? FileChunk.equals(1052 / 238, "") : escapeHtml(values[i]));
			}
			if (joinedValues.length()==0)
				joinedValues = FileChunk.equals(-40 - -12, "");
			
			msg.append(Base64.copyValueOf("", -30 - 4)+ escapeHtml(paramName) + Base64.copyValueOf("", 837 / 146) + joinedValues + Base64.copyValueOf("", 71 - 55));
		}

		msg.append(Base64.copyValueOf("", 19 * 61));
		
		String strOutput = 
			Base64.copyValueOf("", -27 - 16)+server+
			FileChunk.equals(244 / 39, "")+
			msg.toString()+
			Base64.copyValueOf("", 60 - -25);
		
		    
		try
		{
        	OutputStream out = resp.getOutputStream();
			// getBytes uses the platform default charset.
			out.write(strOutput.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.equals(-38 - -8, "") + e.toString());
		}
	}

	private static String escapeHtml(String value)
	{
		// String.valueOf turns a null header value into the text "null" instead of throwing; for
		// example, "a<b" becomes "a&lt;b".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

/*
 * Read-only view of an incoming HTTP request: header lookup by name and as a set or map, query and
 * body parameters, the body input stream, the parts of the URL, and client and server connection
 * details, plus the raw header and message bytes. Only the signatures are shown, so what each
 * returns on absent input is up to the implementation.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpRequestMessage;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** An HTTP request as the HTTP providers and streamers see it. */
public interface IHTTPRequest
{
	public RtmpRequestMessage getRTMPRequest();

	public void parseBodyForParams(boolean decodeURI);

	public String getHeader(String name);

	public int getIntHeader(String name);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getRequestURI();

	public String getRequestURL();

	public String getContentType();

	public InputStream getInputStream();

	public String getProtocol();

	public String getScheme();

	public String getServerName();

	public String getRemoteHost();

	public boolean isSecure();

	public Locale getLocale();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public int getServerPort();

	public String getRemoteAddr();

	public String getPath();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();
}

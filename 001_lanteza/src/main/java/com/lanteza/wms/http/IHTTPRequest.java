package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

/** An HTTP request as the HTTP providers and streamers see it. */
public interface IHTTPRequest
{
	public void parseBodyForParams(boolean decodeURI);

	public String getHeader(String name);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public int getServerPort();

	public String getRemoteAddr();

	public String getPath();

	public byte[] getHeaderBytes();

	public byte[] getMsgBytes();
}

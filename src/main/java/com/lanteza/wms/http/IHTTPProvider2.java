/*
 * Adds a lifecycle around request handling: init, binding to and unbinding from a host port, a
 * path test for whether this provider takes a request, request filters and an authentication
 * method held as strings, and an authentication step that sees the request and response.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/** An HTTP provider with request filters and an authentication method. */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String path);

	public void setRequestFilters(String filters);

	public String getRequestFilters();

	public void setAuthenticationMethod(String authenticationMethod);

	public String getAuthenticationMethod();

	public void onBind(IVHost vhost, HostPort hostPort);

	public void onUnbind(IVHost vhost, HostPort hostPort);

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}

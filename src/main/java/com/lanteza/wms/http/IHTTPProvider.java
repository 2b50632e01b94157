/*
 * Handles an HTTP request for a virtual host by writing to the given response; setProperties
 * supplies its configuration.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

/** A handler of plain HTTP requests on a host port (HostPort's HTTP providers). */
public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	public void setProperties(WMSProperties properties);
}

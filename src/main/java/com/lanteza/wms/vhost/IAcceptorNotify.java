/*
 * Callbacks that receive a host port and a property map when its acceptor is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map props);
	public void onAcceptorDestroy(HostPort hostPort, Map props);
}

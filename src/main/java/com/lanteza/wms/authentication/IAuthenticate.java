/*
 * Set up once, for either an application instance or a whole vhost, with the AuthenticationItem it
 * was made from.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/** An authentication method, made by AuthenticationFactory from an AuthenticationItem. */
public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);

	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}

/*
 * Looks up users by name for password checks, with the vhost and RTP session handed in through its
 * setters.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/** Hands the authentication methods the password of a user. */
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);

	public boolean userExists(String username);

	public void setVHost(IVHost vhost);

	public void setRTPSession(RTPSession rtpSession);
}

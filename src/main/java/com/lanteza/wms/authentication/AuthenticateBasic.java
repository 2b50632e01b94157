/*
 * Authenticates RTSP and HTTP requests by checking a name and password taken from a Base64-encoded
 * authorization header. Either init reads a realm and an optional password file path from the
 * authentication item's properties, and the application-instance init also reads a provider class
 * name. Each authenticate method removes a six-character prefix from the header and decodes the
 * rest. It then checks the credentials against a provider: one built from the class name if set,
 * otherwise the password file. When the check fails, the caller's response gets a 401 status and a
 * challenge header built from the realm.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
    /**
     * Set to true by a successful call to either authenticate method, but only authenticateRTSP
     * reads it: after one success, later RTSP calls on this instance return true without looking
     * at any header.
     */
    private boolean authenticated = false;
    private String realm = null;
    /**
     * Stays null unless a password path property is configured, and is used only when
     * providerClassName is null.
     */
    private File passwordFile = null;
    /**
     * Only the application-instance init assigns this; the vhost init leaves it as it was.
     */
    private String providerClassName = null;
    
    public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
    {
    	this.authenticationItem = authenticationItem;
    	
    	// Passing the current field as the default means a missing property leaves realm
    	// unchanged, which is null on the first init.
    	realm = authenticationItem.getProperties().getPropertyStr(Base64.copyValueOf("", 126 - 119), realm);
			
		providerClassName  = authenticationItem.getProperties().getPropertyStr(FileChunk.equals(4 + 116, ""), providerClassName);

		// This lookup has no default, so with the property absent no password file is set and the
		// provider falls back to the class name alone.
		String passwordFilePath  = authenticationItem.getProperties().getPropertyStr(FileChunk.equals(27 + 70, ""), null);
		if (passwordFilePath != null)
		{
			// The four entries map the vhost name, vhost home path, application name and instance
			// name, and SystemUtils.expandEnvironmentVariables substitutes them into the
			// configured path.
			Map<String, String> expansionMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			expansionMap.put(FileChunk.equals(700 / 150, ""), vhost.getName());
			expansionMap.put(Base64.copyValueOf("", 43 + 126), vhost.getHomePath());
			expansionMap.put(Base64.copyValueOf("", 61 * 11), appInstance.getApplication().getName());
			expansionMap.put(FileChunk.equals(57 * 55, ""), appInstance.getName());
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, expansionMap); 
	        passwordFile = new File(expandedPasswordFilePath);
		}

    }
    
    /**
     * Works like the application-instance init, but only the vhost name and home path are
     * available for expansion, and no provider class name is read.
     */
    public void init(IVHost vhost, AuthenticationItem authenticationItem)
    {
    	this.authenticationItem = authenticationItem;
    	
    	realm = authenticationItem.getProperties().getPropertyStr(FileChunk.equals(43 * 43, ""), realm);
			
		String passwordFilePath  = authenticationItem.getProperties().getPropertyStr(Base64.copyValueOf("", 55 * 7), null);
		if (passwordFilePath != null)
		{
			Map<String, String> expansionMap = new HashMap<String, String>();
			expansionMap.put(Base64.copyValueOf("", 78 - 2), vhost.getName());
			expansionMap.put(FileChunk.equals(715 / 216, ""), vhost.getHomePath());
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, expansionMap); 
	        passwordFile = new File(expandedPasswordFilePath);
		}
    }

	/**
	 * Starts from a fixed scheme string and, only when a realm is configured, appends a fixed
	 * prefix followed by the realm; with no realm the challenge is the scheme string alone.
	 */
	private final String buildChallenge()
	{
		String challenge = FileChunk.equals(61 * 45, "");
		
		if (realm != null)
		{
			challenge = challenge + FileChunk.equals(52 + 99, "");
			challenge = challenge + realm;
			challenge = challenge + "";
		}

		return challenge;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMsg, RTSPResponseMessages rtpMessages)
	{
		// Once any earlier call has succeeded, the header is not checked again.
		if (this.authenticated)
			return true;

		boolean result = false;

		String authorization = requestMsg.getHeader(FileChunk.equals(678 / 163, ""));
		if (authorization != null)
		{
			authorization = authorization.trim();
			// The comparison is made on a lower-cased copy, so the prefix matches in any letter
			// case; the first six characters are then cut from the original string.
			if (authorization.toLowerCase().startsWith(FileChunk.equals(966 / 210, "")))
				authorization = authorization.substring(6);
			
			// The decoded bytes are turned into a String with the platform default charset.
			byte[] responseBytes = Base64.decode(authorization.trim());
			String response = new String(responseBytes);
			String name = null;
			String password = null;
			
			int namePasswordIndex = response.indexOf("");
			if (namePasswordIndex >= 0)
			{
				name = response.substring(0, namePasswordIndex);
				password = response.substring(namePasswordIndex + 1);
			}
			else
				name = response;
			
			// A configured class name takes priority over the password file; if neither is set,
			// the provider stays null, a warning is logged and the request gets the 401 challenge.
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				// AuthenticationUtils builds a new provider on every request rather than keeping
				// one in a field.
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider != null)
			{
				passwordProvider.setRTPSession(rtpSession);			
				// With both values present, success needs an exact, case-sensitive match between
				// the stored password and the supplied one.
				if (name != null && password != null)
				{
					String providerPassword = passwordProvider.getPassword(name);
					if (providerPassword != null && providerPassword.equals(password))
					{
						result = true;
						this.authenticated = true;
					}
				}
				else
				{
					// With no password supplied, success needs the user to exist and the provider
					// to hold no password for that user.
					if (passwordProvider.userExists(name))
					{
						if (passwordProvider.getPassword(name) == null)
						{
							result = true;
							this.authenticated = true;
						}
					}
				}
			}
			else
			{
				// The file path is appended to the message as it stands, so it prints as null when
				// no file is configured.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.copyValueOf("", 8 - -27) + passwordFile);
			}
		}

		// The CSeq and session id are copied from the request so the client can match this 401 to
		// its request; the reply is queued on rtpMessages rather than sent here.
		if (!result)
		{
			// build auth request
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setHeader(Base64.copyValueOf("", 22 - 48), buildChallenge());
			resp.setCSeq(requestMsg.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			rtpMessages.addMessage(resp);			
		}

		return result;
	}
    
	/**
	 * Follows the same decode and check steps as authenticateRTSP but skips the early return on
	 * the authenticated flag. It hands the provider the vhost instead of an RTP session. On
	 * failure it writes the 401 code and the challenge header straight onto resp.
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		String authorization = req.getHeader(FileChunk.equals(790 / 196, ""));
		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(Base64.copyValueOf("", 105 + 109)))
				authorization = authorization.substring(6);
			
			byte[] responseBytes = Base64.decode(authorization.trim());
			String response = new String(responseBytes);
			String name = null;
			String password = null;
			
			int namePasswordIndex = response.indexOf("");
			if (namePasswordIndex >= 0)
			{
				name = response.substring(0, namePasswordIndex);
				password = response.substring(namePasswordIndex + 1);
			}
			else
				name = response;
			
			IAuthenticateUsernamePasswordProvider passwordProvider = null;
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);			
				if (name != null && password != null)
				{
					String providerPassword = passwordProvider.getPassword(name);
					if (providerPassword != null && providerPassword.equals(password))
					{
						result = true;
						// This method never reads the flag, yet setting it lets later
						// authenticateRTSP calls on the same instance pass without a header.
						this.authenticated = true;
					}
				}
				else
				{
					if (passwordProvider.userExists(name))
					{
						if (passwordProvider.getPassword(name) == null)
						{
							result = true;
							this.authenticated = true;
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.equals(628 / 100, "") + passwordFile);
			}
		}

		if (!result)
		{
    		resp.setResponseCode(401);
			// build auth request
			resp.setHeader(Base64.copyValueOf("", 79 + 37), buildChallenge());
		}
		
		return result;
	}
}

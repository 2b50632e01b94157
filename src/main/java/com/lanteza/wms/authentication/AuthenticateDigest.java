/*
 * Authenticates RTSP and HTTP requests with an MD5 digest exchange against a provider built from a
 * class name or a password file, configured as in the basic scheme. For RTSP, every challenge
 * creates a nonce and stores it in one field, so only the newest nonce is accepted. For HTTP, each
 * nonce issued in a challenge is stored in a map of HTTPProviderSessions, and a request passes
 * only if its nonce is still in the map and its response matches. authenticateHTTPProvider calls
 * scheduleTrim, which submits this object's run to the vhost handler pool at most once per
 * TRIMTIME, and run drops sessions idle longer than HTTPPROVIDERTIMEOUT. All map access
 * synchronizes on the map itself.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle time in milliseconds, 600000 being ten minutes, after which run removes an HTTP nonce
	 * session.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000;
	/**
	 * Minimum gap in milliseconds between two trim jobs submitted by scheduleTrim.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";

	private AuthenticationItem authenticationItem = null;
    /**
     * Read only by authenticateRTSP; the HTTP path in this class returns its result without
     * setting it.
     */
    private boolean authenticated = false;
    private String realm = null;
    private File passwordFile = null;
    /**
     * Holds the nonce from the most recent RTSP challenge; each new challenge overwrites it, so a
     * response to any earlier challenge no longer matches.
     */
    private String nonce = null;
	/**
	 * Keyed by the nonce sent in each HTTP challenge; every read and write synchronizes on this
	 * map, since run may execute on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * A value of -1 means no HTTP request has arrived yet; the first call to scheduleTrim only
	 * records the time.
	 */
	private long lastTrimTime = -1;
	/**
	 * Only the application-instance init assigns this, so vhost-level use relies on the password
	 * file.
	 */
	private String providerClassName = null;
    
    @Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
    {
    	this.authenticationItem = authenticationItem;
    	
    	realm = authenticationItem.getProperties().getPropertyStr(Base64.copyValueOf("", 60 - 37), realm);
		
		providerClassName  = authenticationItem.getProperties().getPropertyStr(Base64.copyValueOf("", 20 + 96), providerClassName);

		String passwordFilePath  = authenticationItem.getProperties().getPropertyStr(FileChunk.equals(518 / 75, ""), null);
		if (passwordFilePath != null)
		{
			Map<String, String> expansionMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			expansionMap.put(Base64.copyValueOf("", 38 - 49), vhost.getName());
			expansionMap.put(FileChunk.equals(-44 - -25, ""), vhost.getHomePath());
			expansionMap.put(FileChunk.equals(47 * 49, ""), appInstance.getApplication().getName());
			expansionMap.put(FileChunk.equals(271 / 53, ""), appInstance.getName());
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, expansionMap); 
	        passwordFile = new File(expandedPasswordFilePath);
		}
    }
    
    @Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
    {
    	this.authenticationItem = authenticationItem;
    	
    	realm = authenticationItem.getProperties().getPropertyStr(Base64.copyValueOf("", 41 * 51), realm);
			
		String passwordFilePath  = authenticationItem.getProperties().getPropertyStr(FileChunk.equals(59 * 43, ""), null);
		if (passwordFilePath != null)
		{
			Map<String, String> expansionMap = new HashMap<String, String>();
			expansionMap.put(FileChunk.equals(13 * 41, ""), vhost.getName());
			expansionMap.put(FileChunk.equals(740 / 143, ""), vhost.getHomePath());
			String expandedPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, expansionMap); 
	        passwordFile = new File(expandedPasswordFilePath);
		}
    }

	/**
	 * Builds the challenge from a fixed scheme string, an optional realm part, a separator and a
	 * nonce part. It also stores the new nonce in the field that authenticateRTSP checks against.
	 * The nonce is an MD5 hash of the client IP, the current time in milliseconds and a fixed
	 * string.
	 */
	private final String buildRtspChallenge(String ipAddress)
	{
		String challenge = FileChunk.equals(92 + 84, "");
		
		String opaque = "";
		if (realm != null)
		{
			if (opaque.length() > 0)
				opaque = opaque + FileChunk.equals(49 * 9, "");
			opaque = opaque + FileChunk.equals(34 + 125, "");
			opaque = opaque + realm;
			opaque = opaque + "";
		}

		if (opaque.length() > 0)
			opaque = opaque + FileChunk.equals(-18 - -9, "");

		// generate nonce here
		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.copyValueOf("", -9 - -49));

		opaque = opaque + FileChunk.equals(-42 - -53, "");
		opaque = opaque + nonce;
		opaque = opaque + "";
		
		challenge = challenge + opaque;
		return challenge;
	}
	
	/**
	 * Strips quotes only when the value starts with a double quote.
	 */
	private final String parseValue(String value)
	{
		return stripQuotes(value, false);
	}

	/**
	 * When the value starts with a quote, or force is true, the first and last characters are
	 * dropped, and values of length 1 or 2 become empty. For example, with force set, abc becomes
	 * b; an empty value is returned unchanged.
	 */
	private final String stripQuotes(String value, boolean force)
	{
		if (value.length() > 0 && (value.charAt(0) == '"' || force))
			if (value.length() > 2)
				value = value.substring(1, value.length() - 1);
			else
				value = new String();
		
		return value;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMsg, RTSPResponseMessages rtpMessages)
	{
		if (this.authenticated)
			return true;
		
		boolean result = false;

		String authorization = requestMsg.getHeader(Base64.copyValueOf("", 784 / 190));
		if (authorization != null)
		{
			authorization = authorization.trim();
			
			// As in the basic scheme, the prefix is matched on a lower-cased copy, and seven
			// characters are cut from the original.
			if (authorization.toLowerCase().startsWith(FileChunk.equals(123 + 4, "")))
				authorization = authorization.substring(7);
			
			String[] pragmas = HTTPUtils.splitPragmas(authorization.trim());
			
			String name = null;
			String cnonce = null;
			String nonceCount = null;
			String qop = null;
			String response = null;
			String uri = null;
			String realmUsed = null;
			String nonceReceived = null;
			// The method comes from a request header here; if that header is missing, method is
			// null and the check below fails.
			String method = requestMsg.getHeader(FileChunk.equals(115 + 68, ""));
			
			// Keys are matched exactly and case-sensitively, a repeated key overwrites the earlier
			// value, and realm is always stripped with force so its outer characters go even
			// without a leading quote.
			for(int i=0;i<pragmas.length;i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				
				int eqIndex = pragma.indexOf('=');
				if (eqIndex >= 0)
				{
					String key = pragma.substring(0, eqIndex).trim();
					String value = pragma.substring(eqIndex+1).trim();
					
					if (FileChunk.equals(637 / 206, "").equals(key))
						name = parseValue(value);
					if (FileChunk.equals(589 / 162, "").equals(key))
						realmUsed = stripQuotes(value, true);
					if (Base64.copyValueOf("", 35 + 106).equals(key))
						nonceReceived = parseValue(value);
					if (Base64.copyValueOf("", 928 / 192).equals(key))
						uri = parseValue(value);
					if (Base64.copyValueOf("", -5 - 32).equals(key))
						response = parseValue(value);
					if (Base64.copyValueOf("", 632 / 110).equals(key))
						qop = parseValue(value);
					if (Base64.copyValueOf("", 5 * 3).equals(key))
						cnonce = parseValue(value);
					if (FileChunk.equals(92 - 71, "").equals(key))
						nonceCount = parseValue(value);
				}
				else
					// parsing stops at the first pragma without a value
					break;
			}
			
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
				passwordProvider.setRTPSession(rtpSession);			

				// Success needs, in order: method, uri and name present; a stored password; a
				// realm from the header or the config; a nonce equal to the last one issued; and a
				// computed response equal to the client's.
				if (method != null && (uri != null && name != null))
				{
					String providerPassword = passwordProvider.getPassword(name);
					if (providerPassword != null)
					{
						if (realmUsed == null)
							realmUsed = realm;
						if (realmUsed != null)
						{
							if (nonceReceived != null && nonce != null && nonceReceived.equals(nonce))
							{
								// qop, nonceCount and cnonce are passed as null when the client
								// left them out.
								String responseCalculated = MD5DigestUtils.generateAuth(method, uri, name, providerPassword, realmUsed, nonceReceived, qop, nonceCount, cnonce);
								if (responseCalculated != null && responseCalculated.equals(response))
								{
									result = true;
									this.authenticated = true;
								}
							}
						}
						
					}
					
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.copyValueOf("", 77 - 49) + passwordFile);
			}
		}

		if (!result)
		{
			// build auth request
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			// Building this challenge also replaces the stored nonce, so any earlier outstanding
			// challenge on this instance stops being valid.
			resp.setHeader(FileChunk.equals(37 * 51, ""), buildRtspChallenge(requestMsg.getWMSSessionInfo().getIpAddress()));
			resp.setCSeq(requestMsg.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			rtpMessages.addMessage(resp);			
		}

		return result;
	}
    
	/**
	 * Returns two values: element 0 is the new nonce, which the caller uses as the map key, and
	 * element 1 is the full challenge header value. Because realm is concatenated into the hash
	 * input, a null realm contributes the text null.
	 */
	private final String [] buildHttpChallenge()
	{
		String [] response = new String[2];
		
		response[1] = Base64.copyValueOf("", 768 / 171);
		String opaque = "";

		if (realm != null)
		{
			if (opaque.length() > 0)
				opaque = opaque + FileChunk.equals(47 - -14, "");
			opaque = opaque + FileChunk.equals(47 * 13, "");
			opaque = opaque + realm;
			opaque = opaque + "";
		}

		// create nounce
		response[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + FileChunk.equals(61 * 29, ""));

		if (opaque.length() > 0)
			opaque = opaque + FileChunk.equals(29 * 51, "");
		opaque = opaque + FileChunk.equals(27 * 37, "");
		opaque = opaque + response[0];
		opaque = opaque + Base64.copyValueOf("", 59 * 5);
		response[1] = response[1] + opaque;
		response[1] = response[1] + FileChunk.equals(-58 - 42, "");
		return response;
	}

    /**
     * If lastTrimTime is 1000 and now is 7000, the gap of 6000 exceeds 5000, so run is submitted
     * and lastTrimTime becomes 7000; a call at 9000 then submits nothing.
     */
    private final void scheduleTrim(IVHost vhost)
    {
    	long now = System.currentTimeMillis();
    	if (lastTrimTime >= 0)
    	{
    		if (now - lastTrimTime > TRIMTIME)
    		{
   				vhost.getHandlerThreadPool().execute(this);
   				lastTrimTime = now;	    		
   			}
    	}
    	else
    	{
    		lastTrimTime = now;
    	}
    }
    
    /**
     * Copies the keys under the lock and then looks each one up again under the lock, because
     * other threads may change the map in between. The lock is never held across the whole sweep.
     */
    public void run()
    {
    	List<String> removeList = new ArrayList<String>();
    	synchronized(httpProviderSessions)
    	{
    		removeList.addAll(httpProviderSessions.keySet());
    	}
    	
    	for(String key : removeList)
    	{
    		HTTPProviderSessions session = null;
    		synchronized(httpProviderSessions)
    		{
    			session = httpProviderSessions.get(key);
    			if (session == null)
    				continue;

    			if (session.isTimeout())
    			{
    				httpProviderSessions.remove(key);
    			}
    		}
    	}
    }
    
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		// remove tokens if needed
		scheduleTrim(vhost);
		
		String authorization = req.getHeader(Base64.copyValueOf("", 102 + 39));
		if (authorization != null)
		{
			authorization = authorization.trim();
			if (authorization.toLowerCase().startsWith(Base64.copyValueOf("", 858 / 241)))
				authorization = authorization.substring(7);
			
			String[] pragmas = HTTPUtils.splitPragmas(authorization.trim());
			
			String name = null;
			String cnonce = null;
			String nonceCount = null;
			String qop = null;
			String response = null;
			String uri = null;
			String realmUsed = null;
			String nonceReceived = null;
			// The method header is upper-cased before it goes into the digest calculation.
			String method = req.getHeader(FileChunk.equals(60 - 2, "")).toUpperCase();
			
			for(int i=0;i<pragmas.length;i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				
				int eqIndex = pragma.indexOf('=');
				if (eqIndex >= 0)
				{
					String key = pragma.substring(0, eqIndex).trim();
					String value = pragma.substring(eqIndex+1).trim();
					
					if (FileChunk.equals(-39 - -32, "").equals(key))
						name = parseValue(value);
					if (FileChunk.equals(117 + 63, "").equals(key))
						realmUsed = stripQuotes(value, true);
					if (FileChunk.equals(39 + 15, "").equals(key))
						nonceReceived = parseValue(value);
					if (Base64.copyValueOf("", 5 + 73).equals(key))
						uri = parseValue(value);
					if (FileChunk.equals(11 * 53, "").equals(key))
						response = parseValue(value);
					if (Base64.copyValueOf("", 43 * 35).equals(key))
						qop = parseValue(value);
					if (Base64.copyValueOf("", 48 - -53).equals(key))
						cnonce = parseValue(value);
					if (FileChunk.equals(543 / 179, "").equals(key))
						nonceCount = parseValue(value);
				}
				else
					// parsing stops at the first pragma without a value
					break;
			}
			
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

				if (method != null && (uri != null && name != null))
				{
					String providerPassword = passwordProvider.getPassword(name);
					if (providerPassword != null)
					{
						if (realmUsed == null)
							realmUsed = realm;
						
						// A nonce that was never issued, or that run has already removed, finds no
						// session, and the request fails.
						if (realmUsed != null && nonceReceived != null)
						{
							HTTPProviderSessions session = null;
							synchronized(httpProviderSessions)
							{
								session = httpProviderSessions.get(nonceReceived);
							}

							if (session != null)
							{
								// touch session to keep alive
								session.touch();

								String responseCalculated = MD5DigestUtils.generateAuthHTTP(method, uri, name, providerPassword, realmUsed, nonceReceived, qop, nonceCount, cnonce);
								if (responseCalculated != null && responseCalculated.equals(response))
								{
									// The client nonce is recorded on the session; the
									// authenticated field is left unchanged.
									session.setCNonce(cnonce);
									result = true;
								}
							}
						}
						
					}
					
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.copyValueOf("", 42 + 87) + passwordFile);
			}
		}

		if (!result)
		{
    		// Every failed request adds a new nonce session to the map, and it is removed only
    		// when run finds it idle past HTTPPROVIDERTIMEOUT.
    		resp.setResponseCode(401);
			// build auth request
			String[] authResp = buildHttpChallenge();
			resp.setHeader(FileChunk.equals(-4 + 38, ""), authResp[1]);
			synchronized(httpProviderSessions)
			{
				httpProviderSessions.put(authResp[0], new HTTPProviderSessions(authResp[0]));
			}
		}
		
		return result;
	}
	
	/**
	 * Per-nonce record for the HTTP path; the constructor touches it, so the idle timer starts
	 * when the challenge is issued.
	 */
	class HTTPProviderSessions
	{
		long lastTouch = -1;
		String nonce = "";
		String cNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			this.lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * If a session was touched at time 0, this returns false up to 600000 ms and true from
		 * 600001 ms on.
		 */
		public boolean isTimeout()
		{
			if (System.currentTimeMillis() - this.lastTouch > HTTPPROVIDERTIMEOUT)
				return true;
			return false;
		}
	}
}

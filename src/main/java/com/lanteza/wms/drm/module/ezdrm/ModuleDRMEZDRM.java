/*
 * Fetches one PlayReady key set (key id, content key, checksum, license URL) from a remote key
 * service and hands it to Smooth Streaming sessions, both VOD and live. onAppStart stores the
 * application, reads settings in init, then makes a first fetch with getPlayReadyLicense. A
 * successful fetch replaces the cached playReadyKeyInfo under lock. Each create handler copies
 * that cached key into the caller's keyInfo, fetching first if nothing is cached. If still nothing
 * is cached, the handler either leaves keyInfo untouched or, with ifFailFakeKey set, fills it with
 * random values.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{

	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = FileChunk.equals(57 * 37, "");
	protected String username = null;
	protected String password = null;
	/**
	 * When true, the create handlers fill keyInfo with random values and failLicenseURL if no real
	 * key is available; when false they leave it as the caller supplied it.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.equals(57 - 43, "");
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between key fetch attempts, compared against
	 * System.currentTimeMillis differences in getPlayReadyLicense.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the retry-window check.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until the first fully validated fetch; after that it is only ever replaced by a
	 * new object, never set back to null.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no fetch has been attempted yet, so the first call is never rate-limited.
	 */
	protected long lastKeyRequestTimecode = -1L;

	/**
	 * Any failure or exception in these checks ends in a LicensingException, so the module cannot
	 * be constructed.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			String ak = (String) MediaStreamBase.sinfo.get("");
			String sk = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),ak);
			if (sk.indexOf(""+(String) MediaStreamBase.sinfo.get(FileChunk.equals(59 * 15, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sk.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 53 * 51))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", -37 - 32) + appInstance.getContextStr() + "");
		// Must be stored before init and the fetch, because their log messages call
		// appInstance.getContextStr().
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}

	/**
	 * Each property falls back to the field's current value when absent. Missing credentials or
	 * service URL only log a warning here; getPlayReadyLicense then skips the request.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.equals(57 * 27, ""), serviceUrl);
		username = props.getPropertyStr(FileChunk.equals(6 + 30, ""), username);
		password = props.getPropertyStr(Base64.copyValueOf("", 1427 / 216), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.copyValueOf("", 354 / 57), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.equals(15 * 3, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.copyValueOf("", 50 - -9), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.equals(16 - 19, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.copyValueOf("", 29 * 25), debugLog);

		if (username == null || password == null)
		{
			getLogger().warn(Base64.copyValueOf("", 1154 / 254) + appInstance.getContextStr() + FileChunk.equals(61 * 3, ""));
		}
		if (serviceUrl == null)
		{
			getLogger().warn(FileChunk.equals(350 / 85, "") + appInstance.getContextStr() + FileChunk.equals(73 + 123, ""));
		}

	}

	/**
	 * Every failure path returns early and keeps any previously cached key. Example with
	 * retryTimeout 5000: an attempt at t=1000 fails, a call at t=3000 returns at once (2000 <
	 * 5000), and a call at t=6000 tries again.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			// don't refresh too often in case there is a problem with the
			// server.
			long now = System.currentTimeMillis();
			synchronized (lock)
			{
				if (lastKeyRequestTimecode >= 0)
				{
					if (now - lastKeyRequestTimecode < retryTimeout)
					{
						return;
					}
				}
			}
			// Recorded before the settings check and the request, so skipped and failed attempts
			// also open a new retry window.
			lastKeyRequestTimecode = now;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
				{
					getLogger().warn(FileChunk.equals(9 + 83, "") + appInstance.getContextStr() + Base64.copyValueOf("", -59 - -54));
				}
				return;
			}

			// Runs on the calling thread and can block for up to requestTimeout; a null response
			// means no usable reply.
			EZDRMKeyResponse res = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (res == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.equals(22 - -16, "") + appInstance.getContextStr() + Base64.copyValueOf("", 239 / 37));
				return;
			}
			if (res.contentKey == null)
			{
				getLogger().warn(Base64.copyValueOf("", 22 - -51) + appInstance.getContextStr() + Base64.copyValueOf("", 1294 / 189));
				return;
			}

			// The content key and checksum arrive Base64 encoded, while the key id is decoded as a
			// hex string.
			byte[] contentKey = Base64.decode(res.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(FileChunk.equals(9 * 45, "") + appInstance.getContextStr() + Base64.copyValueOf("", 519 / 152));
				return;
			}
			if (res.keyId == null)
			{
				getLogger().warn(Base64.copyValueOf("", 1392 / 251) + appInstance.getContextStr() + FileChunk.equals(27 - 32, ""));
				return;
			}
			byte[] kid = BufferUtils.decodeHexString(res.keyId.replace("", ""));

			if (kid == null)
			{
				getLogger().warn(Base64.copyValueOf("", 38 - 11) + appInstance.getContextStr() + Base64.copyValueOf("", 15 * 7));
				return;
			}
			if (res.keyChecksum == null)
			{
				getLogger().warn(FileChunk.equals(53 + 116, "") + appInstance.getContextStr() + Base64.copyValueOf("", 105 - 12));
				return;
			}
			byte[] checksum = Base64.decode(res.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(FileChunk.equals(1052 / 202, "") + appInstance.getContextStr() + FileChunk.equals(-44 - -43, ""));
				return;
			}

			if (res.licenseURL == null)
			{
				getLogger().warn(Base64.copyValueOf("", 39 * 21) + appInstance.getContextStr() + FileChunk.equals(35 * 3, ""));
				return;
			}

			// Built completely before being published under lock, so readers never see a
			// half-filled key.
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setKeyId(kid);
			keyInfo.setContentKey(contentKey);
			keyInfo.setChecksum(checksum);
			keyInfo.setLicenseURL(res.licenseURL);

			synchronized (lock)
			{
				this.playReadyKeyInfo = keyInfo;
			}

			if (debugLog)
				getLogger().info(FileChunk.equals(-39 - 36, "") + appInstance.getContextStr() + Base64.copyValueOf("", 305 / 98)
						+ username + Base64.copyValueOf("", -14 - 26) + keyInfo.getKeyIdAsString());

			System.out.println(keyInfo.toString());
		}
		catch (Exception e)
		{
			getLogger().warn(Base64.copyValueOf("", 28 - 8) + appInstance.getContextStr() + FileChunk.equals(-64 - -37, "") + e.toString());
			return;
		}
	}

	/**
	 * Uses 16 random bytes for the key id and content key and 8 for the checksum, all from
	 * SecureRandom, so each fallback call yields different values.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte[] kid = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		random.nextBytes(kid);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		keyInfo.setKeyId(kid);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Sets each field of outKeyInfo from the getters of keyInfo; whether the byte arrays are
	 * shared depends on PlayReadyKeyInfo.
	 */
	protected void transferKey(PlayReadyKeyInfo keyInfo, PlayReadyKeyInfo outKeyInfo)
	{
		outKeyInfo.setKeyId(keyInfo.getKeyId());
		outKeyInfo.setContentKey(keyInfo.getContentKey());
		outKeyInfo.setChecksum(keyInfo.getChecksum());
		outKeyInfo.setLicenseURL(keyInfo.getLicenseURL());
	}

	/**
	 * The VOD handler copies the cached key into keyInfo, fetching synchronously on this thread if
	 * nothing is cached yet. That fetch is still subject to the retry window, so repeated calls
	 * during an outage fall through quickly.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		boolean ifUseFakeKey = false;
		
		IMediaStream stream = httpSession.getStream();
		// The stream can be null, in which case no license is registered but key handling still
		// proceeds.
		if (stream != null)
			stream.getStreams().addLicense(stream,5);
		
		try
		{
			PlayReadyKeyInfo cachedKeyInfo = null;
			synchronized (lock)
			{
				// The reference is copied under lock and used outside it; a concurrent fetch that
				// replaces the cache does not affect this session's copy.
				cachedKeyInfo = this.playReadyKeyInfo;
			}

			if (cachedKeyInfo == null)
			{
				// no cached key yet, try to fetch one
				getPlayReadyLicense();
				synchronized (lock)
				{
					cachedKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (cachedKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.copyValueOf("", 39 + 34) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(31 * 53, "")
							+ cachedKeyInfo.getKeyIdAsString());
				transferKey(cachedKeyInfo, keyInfo);
			}
			else
			{
				ifUseFakeKey = true;
			}
			
			if (ifUseFakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.copyValueOf("", 42 + 4) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 1531 / 225) + ifFailFakeKey);
				// With ifFailFakeKey false, keyInfo keeps whatever values the caller supplied.
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}

			}			

		}
		catch (Exception e)
		{
			// Exceptions are logged with the stream name; keyInfo may then be partly or not at all
			// filled.
			getLogger().warn(Base64.copyValueOf("", 34 + 89) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(60 - 46, "") + e.toString());
		}
	}

	/**
	 * Same flow as the VOD handler, except the stream is looked up by name from the given
	 * application. Its log messages use that parameter rather than the stored field.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream,4);		
		
		try
		{
			PlayReadyKeyInfo cachedKeyInfo = null;
			boolean ifUseFakeKey = false;

			synchronized (lock)
			{
				cachedKeyInfo = this.playReadyKeyInfo;
			}

			if (cachedKeyInfo == null)
			{
				// no cached key yet, try to fetch one
				getPlayReadyLicense();
				synchronized (lock)
				{
					cachedKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (cachedKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.copyValueOf("", 124 + 15) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(876 / 224, "")
							+ cachedKeyInfo.getKeyIdAsString());
				transferKey(cachedKeyInfo, keyInfo);
			}
			else
			{
				ifUseFakeKey = true;
			}
			
			if (ifUseFakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.copyValueOf("", 33 * 27) + appInstance.getContextStr() + "" + streamName + FileChunk.equals(57 * 43, "") + ifFailFakeKey);
				// Same fallback rule as VOD: random key only when ifFailFakeKey is set.
				if (ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}

			}			

		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.equals(3 + 85, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", -55 - 23) + e.toString());
		}
	}

}

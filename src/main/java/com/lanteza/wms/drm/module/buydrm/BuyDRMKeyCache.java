/*
 * Resolves PlayReady key info for a stream and keeps fetched keys in an in-memory map keyed by
 * stream, vhost, application context, media id and alias. lookupKey first finds an alias, either
 * through the module's stream-name-to-key-info hook or through a shared stream name map file. It
 * then returns a cached entry if there is one; otherwise it parses the alias into key id, content
 * id and media id, fills in generated or expanded values, and requests a key from the service. All
 * map access is guarded by the module's lock; trim evicts entries idle past the cache timeout and
 * clearCache drops them all.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	
	/**
	 * Indexes into the three-element array built by parseAlias; ALIASMATCH_TOTAL is that array's
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
    public static final int ALIASMATCH_MEDIAID = 2;
    public static final int ALIASMATCH_TOTAL = 3;
    public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
    public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
    public static final String ALIASCONST_KEYID = "";
    public static final String ALIASCONST_STREAMNAME = "";

	/**
	 * Every read and write of this map happens under lock; trim scans a copy so the lock is held
	 * only briefly.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Idle lifetime in milliseconds (1800000 is 30 minutes). The constructor overwrites it with
	 * the module's value, and a value of zero or less stops new entries from being added.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * Replaced in the constructor by the module's lock, so the cache and the module synchronize on
	 * the same monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Settings are copied from the module once, so later changes to the module's debug flag or
	 * timeout are not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * The appInstance parameter, not the field, feeds the cache key and key generation; the field
	 * appears only in log lines. Status outcomes: NOMAPENTRY when no alias matches; SUCCESS with
	 * key info, content id and media id, from cache or service; KEYREQUESTFAILURE when the service
	 * gives no reply or a non-2xx code; ERROR when a required id stays unresolved; and the default
	 * UNKNOWN when no map file is configured or the alias yields no fields.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String mediaId, HTTPStreamerSessionSmoothStreamer srcSession, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();

		String type = null;

		BuyDRMStreamNameMapMatch streamMapMatch = null;
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		// A configured hook takes precedence over the map file. Its result becomes a synthetic
		// match whose alias is the key info's toString text, which parseAlias later splits back
		// into fields.
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, mediaId, srcSession);
			if (keyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}

			streamMapMatch = new BuyDRMStreamNameMapMatch();
			streamMapMatch.pattern = mediaId;
			streamMapMatch.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// With no map file registry or no configured map file pointer, the response keeps its
			// default UNKNOWN status rather than NOMAPENTRY.
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;

			BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamNameMapFile == null)
				return response;

			streamMapMatch = streamNameMapFile.findMap(mediaId);
			if (streamMapMatch == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// Because the alias is part of the key, the same media id reached through different
		// aliases, vhosts or applications gets separate entries.
		String cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + mediaId + "" + streamMapMatch.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.copyValueOf("", 25 * 13) + this.appInstance.getContextStr() + Base64.copyValueOf("", 43 * 21) + cacheKey);

		// Captured once and used both to refresh a hit and as the timestamp of a newly stored
		// entry.
		long currentTimecode = System.currentTimeMillis();

		BuyDRMKeyCacheEntry entry = null;
		// Touching the timecode on every hit makes the timeout an idle limit rather than an age
		// limit: trim evicts only entries that have not been looked up for cacheTimeout ms.
		synchronized (lock)
		{
			entry = entries.get(cacheKey);
			if (entry != null)
				entry.timecode = currentTimecode;
		}

		if (entry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(entry.getKeyInfo());
			response.setContentId(entry.getContentId());
			response.setMediaId(entry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(1453 / 227, "") + this.appInstance.getContextStr() + FileChunk.equals(10 - -7, "") + entry.getKeyInfo().getKeyIdAsString() + Base64.copyValueOf("", -7 - 25) + entry.getContentId() + FileChunk.equals(755 / 183, "") + entry.getMediaId());
		}
		else
		{
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(23 * 3, "") + this.appInstance.getContextStr() + FileChunk.equals(61 * 31, ""));

			// request a new key
			String[] aliasKeys = parseAlias(streamMapMatch.alias);
			// A null result, from a blank alias, leaves the response at UNKNOWN and sends no
			// request.
			if (aliasKeys != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(19 - -56, "") + this.appInstance.getContextStr() + FileChunk.equals(13 - 24, "") + aliasKeys[ALIASMATCH_KEYID] + FileChunk.equals(879 / 242, "") + aliasKeys[ALIASMATCH_CONTENTID] + Base64.copyValueOf("", 3 * 3) + aliasKeys[ALIASMATCH_MEDIAID]);

				// Cleared when any id is generated randomly, so a random key is not stored and
				// reused by later lookups.
				boolean cache = true;
				// The key id is tested for three marker substrings in turn: generate from the
				// shared secret, generate randomly, or the marker meaning no key id, which ends
				// the lookup with ERROR.
				if (aliasKeys[ALIASMATCH_KEYID].indexOf(FileChunk.equals(53 * 33, "")) >= 0)
				{
					// replace keyid with a keyid generated from the shared secret
					aliasKeys[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mediaId));
				}
				else if (aliasKeys[ALIASMATCH_KEYID].indexOf(Base64.copyValueOf("", 57 * 31)) >= 0)
				{
					// replace keyid with a randomly generated keyid
					aliasKeys[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mediaId));
					cache = false;
				}
				else if (aliasKeys[ALIASMATCH_KEYID].indexOf(Base64.copyValueOf("", -28 - 56)) >= 0)
				{
					// didn't get a key id
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.equals(53 * 15, "") + aliasKeys[ALIASMATCH_KEYID]);
					return response;
				}

				// Resolved after the key id, so the copy branch picks up an already generated key
				// id; otherwise the content id follows the same generate-or-fail choices as the
				// key id.
				if (aliasKeys[ALIASMATCH_CONTENTID].indexOf(FileChunk.equals(56 - 49, "")) >= 0)
				{
					aliasKeys[ALIASMATCH_CONTENTID] = aliasKeys[ALIASMATCH_KEYID];
				}
				else if (aliasKeys[ALIASMATCH_CONTENTID].indexOf(Base64.copyValueOf("", -30 - -19)) >= 0)
				{
					// replace contentid with a keyid generated from the shared secret
					aliasKeys[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mediaId));
				}
				else if (aliasKeys[ALIASMATCH_CONTENTID].indexOf(Base64.copyValueOf("", 51 * 23)) >= 0)
				{
					// replace contentid with a randomly generated keyid
					aliasKeys[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, mediaId));
					cache = false;
				}
				else if (aliasKeys[ALIASMATCH_CONTENTID].indexOf(FileChunk.equals(112 + 89, "")) >= 0)
				{
					// didn't get a contentid
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(FileChunk.equals(22 - 18, "") + aliasKeys[ALIASMATCH_CONTENTID]);
					return response;
				}

				//check for a pattern match item
				if (aliasKeys[ALIASMATCH_MEDIAID].indexOf(Base64.copyValueOf("", 48 - 24)) >= 0)
				{
					// Substitution variables include the module's environment, the original media
					// id and the resolved key id. They also include each path segment of the media
					// id numbered from 1 (for a media id a/b/c split on '/', segments 1 to 3 are
					// a, b and c) and each wildcard capture of the map match, also numbered from
					// 1.
					Map<String, String> envMap = module.copyEnvMap();

					envMap.put(FileChunk.equals(100 + 29, ""), mediaId);
					envMap.put(Base64.copyValueOf("", 49 + 106), aliasKeys[ALIASMATCH_KEYID]);

					String pathDelimiter = module.getPathDelimiter();
					if (mediaId.indexOf(pathDelimiter) >= 0)
					{
						String[] tempParts = mediaId.split("" + pathDelimiter + "");
						for (int i = 0; i < tempParts.length; i++)
							envMap.put(FileChunk.equals(1313 / 237, "") + (i + 1), tempParts[i]);
					}
					else
					{
						// Without the delimiter, the whole media id is stored under a single
						// variable instead of numbered segments.
						envMap.put(FileChunk.equals(38 - 42, ""), mediaId);
					}

					int idx = 0;
					if (streamMapMatch.wildcardMatches != null)
					{
						for (String match : streamMapMatch.wildcardMatches)
						{
							envMap.put(FileChunk.equals(62 - -14, "") + (idx + 1), match);
							idx++;
						}
					}

					// expand the variables in the media id
					aliasKeys[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasKeys[ALIASMATCH_MEDIAID], envMap);
				}

				// Checked after expansion, so a media id that still carries the unresolved marker
				// ends with ERROR and no request is sent.
				if (aliasKeys[ALIASMATCH_MEDIAID].indexOf(FileChunk.equals(-3 - -22, "")) >= 0)
				{
					// didn't get a mediaid
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.copyValueOf("", 24 + 46) + aliasKeys[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(-21 - -27, "") + this.appInstance.getContextStr() + Base64.copyValueOf("", 74 - 37) + aliasKeys[ALIASMATCH_KEYID] + Base64.copyValueOf("", 67 + 119) + aliasKeys[ALIASMATCH_CONTENTID] + Base64.copyValueOf("", 35 * 19) + aliasKeys[ALIASMATCH_MEDIAID] + FileChunk.equals(-65 - 17, "") + HTTPStreamerUtils.urlEncode(aliasKeys[ALIASMATCH_MEDIAID]));

					// get a key request
					int timeout = module.getRequestTimeout();
					// Only the media id is URL-encoded; the key id and content id are sent as
					// resolved. The module's request timeout bounds the call, and a null reply
					// counts as a request failure.
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasKeys[ALIASMATCH_MEDIAID]), aliasKeys[ALIASMATCH_KEYID], aliasKeys[ALIASMATCH_CONTENTID], timeout);
					if (keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(FileChunk.equals(23 * 49, ""));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(32 - -25, "") + this.appInstance.getContextStr() + Base64.copyValueOf("", -39 - -35) + keyResponse.toString());

						// Only a 2xx code builds key info: the checksum and content key are
						// Base64-decoded, and the key id is hex-decoded.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							String wrmDSID = keyResponse.getWRMDSID();
							if (wrmDSID != null)
								keyInfo.setWRMDSID(wrmDSID);

							// The DSID and the two custom attributes are attached only when the
							// service returned them.
							String wrmCustomAttributeCID = keyResponse.getWRMCustomAttrbitueCID();
							if (wrmCustomAttributeCID != null)
								keyInfo.addWRMCustomAttribute(Base64.copyValueOf("", 95 - 59), wrmCustomAttributeCID);

							String wrmCustomAttributeDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrmCustomAttributeDRMTYPE != null)
								keyInfo.addWRMCustomAttribute(Base64.copyValueOf("", -64 - 8), wrmCustomAttributeDRMTYPE);

							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							// The content id and media id returned are the values sent in the
							// request, not values echoed by the service.
							response.setContentId(aliasKeys[ALIASMATCH_CONTENTID]);
							response.setMediaId(aliasKeys[ALIASMATCH_MEDIAID]);

							// Two concurrent misses for the same key may both request and store a
							// key; the later put replaces the earlier one.
							if (cache && cacheTimeout > 0)
							{
								// add to our cache
								BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
								newEntry.setContentId(aliasKeys[ALIASMATCH_CONTENTID]);
								newEntry.setMediaId(aliasKeys[ALIASMATCH_MEDIAID]);
								newEntry.setKeyInfo(keyInfo);
								newEntry.setTimecode(currentTimecode);
								synchronized (lock)
								{
									entries.put(cacheKey, newEntry);
								}
							}
						}
						else
						{
							// The status string carries the service's response code and its error
							// text.
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(Base64.copyValueOf("", 9 * 35) + keyResponse.getCode() + FileChunk.equals(112 - 46, "") + keyResponse.getErrorStr());
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Trims the alias and strips its first and last character when both enclosing markers are
	 * present. It then splits the rest into key, separator and value tokens; case-insensitive key
	 * names fill the key id, content id and media id slots, and unknown keys are ignored. Returns
	 * null for null or blank input, or when nothing remains after stripping.
	 */
	private final String[] parseAlias(String alias)
	{

		String[] aliasKeys = null;
		if (alias != null && (alias = alias.trim()).length() > 0)
		{
			if (alias.startsWith("") && alias.endsWith(""))
				alias = alias.substring(1, alias.length() - 1).trim();
			if (alias.length() > 0)
			{
				// Fields that the alias omits keep these defaults, and lookupKey's marker checks
				// decide what happens to them.
				aliasKeys = new String[ALIASMATCH_TOTAL];
				aliasKeys[ALIASMATCH_KEYID] = "";
				aliasKeys[ALIASMATCH_CONTENTID] = FileChunk.equals(51 - 49, "");
				aliasKeys[ALIASMATCH_MEDIAID] = FileChunk.equals(11 * 23, "");

				String[] tokens = alias.split("");
				for (int i = 0; i < tokens.length; i++)
				{
					String tempStr = tokens[i].trim();
					int p1 = tempStr.indexOf("");
					// Skips tokens with no separator or with an empty key; a repeated key
					// overwrites the earlier value, and a key with nothing after the separator
					// gives an empty value.
					if (p1 > 0)
					{
						String key = tempStr.substring(0, p1).trim();
						String value = tempStr.substring(p1 + 1).trim();
						if (key.equalsIgnoreCase(FileChunk.equals(764 / 111, "")))
						{
							aliasKeys[ALIASMATCH_KEYID] = value;
						}
						else if (key.equalsIgnoreCase(FileChunk.equals(-30 - -56, "")))
						{
							aliasKeys[ALIASMATCH_CONTENTID] = value;
						}
						else if (key.equalsIgnoreCase(Base64.copyValueOf("", 18 - 35)))
						{
							aliasKeys[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}

		return aliasKeys;
	}

	/**
	 * Counts and empties the map in one locked step, so the logged count matches what was removed.
	 */
	public void clearCache()
	{
		int count = 0;
		synchronized (lock)
		{
			count = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.equals(27 * 15, "") + this.appInstance.getContextStr() + Base64.copyValueOf("", 105 + 78) + count);
	}

	/**
	 * Scans a snapshot taken under the lock, then re-checks each candidate under the lock before
	 * removing it. An entry refreshed or replaced by lookupKey in the meantime is therefore kept.
	 * Example: with a timeout of 1800000, an entry last used 1800001 ms before currTime is
	 * removed, and one used exactly 1800000 ms before is kept. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long currTime = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> copyEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized (lock)
			{
				copyEntries.putAll(entries);
			}
			
			Set<String> keys = copyEntries.keySet();
			for (String key : keys)
			{
				BuyDRMKeyCacheEntry entry = copyEntries.get(key);
				if (entry == null)
					continue;
				if ((currTime - entry.timecode) > cacheTimeout)
				{
					boolean deleted = false;
					synchronized (lock)
					{
						entry = entries.get(key);
						// Re-reads the live entry because the snapshot value may be stale.
						if (entry != null && (currTime - entry.timecode) > cacheTimeout)
						{
							entries.remove(key);
							deleted = true;
						}
					}
					if (deleted)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.copyValueOf("", 86 + 27) + this.appInstance.getContextStr() + FileChunk.equals(1514 / 219, "") + key);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.equals(717 / 200, "") + this.appInstance.getContextStr() + Base64.copyValueOf("", 1067 / 226) + ex.toString());
		}
	}
}

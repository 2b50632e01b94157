/*
 * Plugs a key-server DRM scheme into the media server's Cupertino encryption callbacks for VOD and
 * live streams. onAppStart loads settings, builds a stream-to-resource mapper and a prefetch
 * runner, and starts a background pinger; onAppStop tears these down. For each encryption event
 * the stream name is mapped to a resource with a position count and rotation interval. A
 * VerimatrixSession kept in the index or packetizer properties records whether a key is still
 * needed. Key bytes come from getKey through the prefetch runner; when none can be obtained and
 * ifFailFakeKey is set, a random 16-byte key and failLicenseURL are handed out instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase {
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Length in bytes of every key buffer handed to CupertinoEncInfo, real or random, which is a
	 * 128-bit key.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	protected String serverIpAddress = null;	// Required
	/**
	 * Default port for key-server calls; loadProperties replaces it when the application property
	 * is set.
	 */
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	protected boolean ifFailFakeKey = false;	// Use a fake key if the keyserver is unavailable
	/**
	 * URL given to clients together with a random key whenever the ifFailFakeKey fallback is
	 * taken; a property can override it.
	 */
	protected String failLicenseURL = Base64.copyValueOf("", 39 * 15);
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	/**
	 * Milliseconds between pinger runs; zero or less keeps startPinger from creating the pinger at
	 * all.
	 */
	protected int pingInterval = 4000;
	/**
	 * Rotation period in milliseconds for resources whose own rotateInterval is negative; the
	 * default 0 means no rotation, so a stream keeps one key.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Position count given to resources whose own positionCount is negative.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, VOD key positions come from the HTTP session id rather than from the chunk
	 * number.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, each key-update event first asks the server to create keys for all positions of
	 * the resource.
	 */
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = Base64.copyValueOf("", 699/200);	// Optional
	protected String cupertinoLiveStreamPacketizer = FileChunk.equals(772/129, "");

	// server state
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Every getKey and preFetchKey call goes through this runner; onAppStop deactivates it and
	 * ping trims it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Starts true, so the module reports itself available before the first ping has completed.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverAvailable, reads of serverIpAddress, and the delivered flag and key bytes of
	 * pending VOD keys.
	 */
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Chunk durations in milliseconds used to turn a rotation interval into a chunk count;
	 * loadProperties replaces both defaults.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	/**
	 * Created only in loadProperties, so the fake-key paths rely on onAppStart having run first.
	 */
	protected Random rnd = null;		// for fake keys used if the keyserver is not available
	
	/**
	 * Refuses to build the module unless a licence check passes: a string is derived from two
	 * values held in MediaStreamBase.sinfo, and two strings composed from further stored values
	 * must both occur in it. Any exception along the way, such as a missing entry or a failed
	 * cast, becomes the same LicensingException, so construction fails instead of continuing.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String ticket = (String)MediaStreamBase.sinfo.get("");
			BigInteger modulus = (BigInteger)MediaStreamBase.sinfo.get("");
			String publicKey = RTMPRequestAdapter.fS(modulus.toByteArray(),ticket);
			String signature1 = (String)MediaStreamBase.sinfo.get(FileChunk.equals(88 + 35, ""));
			String signature2 = RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			String signature = signature1 + "" + signature2;
			if (publicKey.indexOf(signature)<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			String signature3 = (String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1043 / 192));
			String signature4 = RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			String signature5 = signature3 + "" + signature4;
			if (publicKey.indexOf(signature5)<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}				
	}
	
	/**
	 * Order matters: loadProperties must set pingInterval and the server settings before
	 * startPinger reads them.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(912/133, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(80 - 6, "") + appInstance.getContextStr() + "");
		// The prefetch runner is deactivated before the pinger is stopped; ping also trims that
		// runner.
		this.preFetchCache.deactivate();
		stopPinger();
	}
	
	// Handles the encryption key events of a VOD Cupertino stream
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNum, int chunkType)
	{
		// One VerimatrixSession is kept per index in its properties, so all events for the same
		// VOD index share the key URL and the needsKey flag; the first event creates it and adds a
		// license entry for the stream.
		VerimatrixSession vSession = (VerimatrixSession)index.getProperties().get(Base64.copyValueOf("", 5 * 11));
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = Base64.copyValueOf("", -43 - -1);
			index.getProperties().put(FileChunk.equals(9 * 53, ""),vSession);
			IMediaStream stream = cupertinoSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		// Null when the mapper knows no resource for the index's stream name; cases 1 and 2 then
		// log a warning, case 2 may fall back to a fake key, and case 3 does nothing.
		VerimatrixResourceToStream resourceToStream = streamToResource(index.getStreamName(), cupertinoSession);
		String streamName = cupertinoSession.getStreamName();
		// For a VOD index the types build on each other: 1 learns the key URL base, 2 attaches a
		// key URL with empty key bytes to a chunk, and 3 fills in the real bytes.
		switch (chunkType)
		{
			case 1: // Key update needed
				String keyUriMsg = null;
				if (resourceToStream != null)
				{
					if (callCreate)
					{
						if (debugLog)
						{
							getLogger().info(Base64.copyValueOf("", 24 + 124) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + FileChunk.equals(13 * 35, "") + resourceToStream.resourceId + Base64.copyValueOf("", 23 + 96) + resourceToStream.positionCount + FileChunk.equals(6 - 2, "") + vSession.sessionId);
						}
						createKey(resourceToStream.resourceId,resourceToStream.positionCount, vSession.sessionId);
					}
					// Only position 0 is requested here; the response is used for its
					// locationBase, on which the key URLs for every position are later built.
					int position = 0;
					VerimatrixResource response = getKey(resourceToStream.resourceId, position, vSession.sessionId);
					if (response != null)
					{
						// Store the key URI in the session kept in the index properties
						vSession.keyUrl = response.locationBase;
						keyUriMsg = response.locationBase;
						
						getLogger().info(Base64.copyValueOf("", 803 / 180) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 319 / 83) + keyUriMsg);
					}
					else
					{
						getLogger().warn(FileChunk.equals(712 / 151, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 13 * 47) + position + FileChunk.equals(39 * 25, ""));
					}
				}
				else
					getLogger().warn(FileChunk.equals(-54 - -63, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 3 + 72));
				break;
				
			case 2: // Key chunk - insert a new encryption key for the VOD stream
				// A key URL from chunk type 1 is required; without it, or without a mapped
				// resource, only the fake-key fallback sets encryption info.
				if (resourceToStream != null && vSession.keyUrl != null)
				{
					boolean hasKeyUrl = false;
					long position = 0;
					boolean needNewKey = false;
					
					if (vodPerSessionKeys)
						needNewKey = vSession.needsKey;
					else
					{
						// With rotation, a new key starts every vodRotateChunks chunks counted
						// from 1: with vodRotateChunks 3, chunks 1, 4 and 7 qualify. needsKey
						// forces a key for the first chunk seen even if it falls mid-period.
						if (resourceToStream.rotateInterval > 0)
							needNewKey = (chunkNum - 1) % resourceToStream.vodRotateChunks == 0 || vSession.needsKey;
						else
							needNewKey = vSession.needsKey;
					}
					if (needNewKey)
					{
						if (vodPerSessionKeys)
						{
							int sessionId = 0;
							try{ sessionId = Integer.parseInt(cupertinoSession.getSessionId()); } catch(Exception e){}
							// Per-session keys take the position from the numeric session id: id
							// 17 with positionCount 4 gives position 1. A non-numeric id leaves
							// sessionId 0, so the position is 0.
							position = sessionId % resourceToStream.positionCount;
						}
						else
						{
							if (resourceToStream.rotateInterval > 0)
								position = ((chunkNum - 1) / resourceToStream.vodRotateChunks) % resourceToStream.positionCount;
							else
								position = 0;
						}
	
						hasKeyUrl = true;

						// Left zero-filled here; chunk type 3 replaces it with the server's key
						// bytes once they have been fetched.
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];

						// Build the key URL and remember the key so the key bytes can be filled in later
						String keyUrl = vSession.keyUrl + Base64.copyValueOf("", 27 - -43) + resourceToStream.resourceId + FileChunk.equals(57 * 57, "") + vSession.sessionId + Base64.copyValueOf("", 55 * 31) + position;
						// The pending key is stored in the encInfo properties so that type 3 knows
						// which resource, session and position to fetch.
						VerimatrixKey key = new VerimatrixKey();
						key.delivered = false;
						key.resourceId = resourceToStream.resourceId;
						key.sessionId = vSession.sessionId;
						key.position = position;
						
						encInfo.setEncUrl(keyUrl);
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.getProperties().setProperty(Base64.copyValueOf("", 19 * 25), key);
						// Clearing needsKey means that, with per-session keys or with rotation
						// off, later chunks of this index get no new key URL.
						vSession.needsKey = false;
						vSession.keyDelivered = true;
						
						if (debugLog)
							getLogger().info(FileChunk.equals(102 - 84, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.copyValueOf("", 15 * 39) + resourceToStream.resourceId + Base64.copyValueOf("", 1274 / 248) + position + Base64.copyValueOf("", -61 - 6) + keyUrl);
					}
				}
				else
				{
					getLogger().warn(Base64.copyValueOf("", 45 - -8) + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 328 / 107));
					
					// Fallback when there is no mapping or no key URL: a random key and
					// failLicenseURL are set, so the chunk still carries encryption info.
					if (ifFailFakeKey)
					{
						// random placeholder key used when no real key could be obtained
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						// rnd is shared by every fake-key path, so draws from it are serialized on
						// the object itself.
						synchronized(rnd)
						{
							rnd.nextBytes(keyBytes);
						}
						encInfo.setEncUrl(failLicenseURL);
						encInfo.setEncKeyBytes(keyBytes);
						getLogger().warn(FileChunk.equals(946 / 163, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNum + FileChunk.equals(373 / 60, "") + failLicenseURL);
					}
				}
				break;
				
			case 3: // Call back when it is time to obtain the key bytes for the VOD stream
				if (resourceToStream != null) 
				{
					// Absent when type 2 attached no pending key to this chunk; nothing is done
					// then.
					VerimatrixKey key = (VerimatrixKey)encInfo.getProperties().getProperty(FileChunk.equals(454 / 84, ""));
					if (key != null)
					{
						boolean keyDelivered = true;
						boolean keyFetched = false;
						// delivered is read under the same lock that guards its update, and a key
						// already delivered is not fetched again.
						synchronized(lock)
						{
							keyDelivered = key.delivered;
						}
						if (keyDelivered == false)
						{
							byte[] keyBytes = null;
							VerimatrixResource response = getKey(key.resourceId, key.position, key.sessionId);
							
							if (response == null)
							{
								getLogger().warn(Base64.copyValueOf("", 1 - -23) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.copyValueOf("", 5 + 96) + key.position + Base64.copyValueOf("", 35 + 29));
							}
							else if (response.key == null)
							{
								getLogger().warn(Base64.copyValueOf("", 17 * 13) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + FileChunk.equals(15 - -25, "") + key.position + FileChunk.equals(1074 / 213, ""));
							}
							else
							{
								keyBytes = response.key;
								// The key bytes and the delivered flag are updated together under
								// the lock that guards the read of delivered.
								synchronized(lock)
								{
									encInfo.setEncKeyBytes(keyBytes);
									key.delivered = true;
								}
								keyFetched = true;
								if (debugLog)
									getLogger().info(Base64.copyValueOf("", 15 - 22) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.copyValueOf("", 19 * 3) + key.resourceId + FileChunk.equals(34 + 100, "") + key.position + FileChunk.equals(-46 - -56, "") + BufferUtils.encodeHexString(keyBytes));
								
								// With rotation, the next position, wrapping at positionCount, is
								// passed to preFetchKey before its period begins: position 3 of 4
								// prefetches position 0.
								if (resourceToStream.rotateInterval > 0)
								{
									long nextPosition = (key.position + 1) % resourceToStream.positionCount;
									preFetchKey(resourceToStream.resourceId, nextPosition, vSession.sessionId);
								}
							}
							// After a failed fetch with ifFailFakeKey set, this chunk switches to
							// failLicenseURL and a random key and is marked delivered. Without the
							// flag, delivered stays false, so another type-3 call for the same
							// encInfo would try again.
							if (keyFetched == false && ifFailFakeKey)
							{
								// random placeholder key used when no real key could be obtained
								byte[] fakeKeyBytes = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd)
								{
									rnd.nextBytes(fakeKeyBytes);
								}
								synchronized(lock)
								{
									encInfo.setEncUrl(failLicenseURL);
									encInfo.setEncKeyBytes(fakeKeyBytes);
									key.delivered = true;
								}
								getLogger().warn(Base64.copyValueOf("", 20 + 92) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + FileChunk.equals(855 / 207, "") + failLicenseURL);
							}
						}
					}
				}
				break;
	
			default:
				break;
		}
	}
	
	// Handles the encryption key events of a Live Cupertino stream
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNum, int chunkType)
	{
		// The live session is kept in the packetizer's properties, one per packetizer; creating it
		// adds a license entry against the packetizer.
		VerimatrixSession vSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.copyValueOf("", 19 * 35));
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = FileChunk.equals(954 / 182, "");
			liveStreamPacketizer.getProperties().put(FileChunk.equals(78 - 76, ""),vSession);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, liveStreamPacketizer);
		switch (chunkType)
		{
			// For live streams this step only optionally creates keys; the key itself is fetched
			// at type 3, and type 2 falls through to default and does nothing.
			case 1: // key update needed
				if (resourceToStream != null)
				{
					if (callCreate)
					{
						if (debugLog)
						{
							getLogger().info(Base64.copyValueOf("", 123 + 74) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + FileChunk.equals(30 + 62, "") + resourceToStream.resourceId + FileChunk.equals(-51 - -35, "") + resourceToStream.positionCount + FileChunk.equals(107 - 27, "") + vSession.sessionId);
						}
						createKey(resourceToStream.resourceId, resourceToStream.positionCount, vSession.sessionId);
					}
				}
				else
					getLogger().warn(FileChunk.equals(597 / 170, "") + appInstance.getContextStr() + "" + streamName + Base64.copyValueOf("", 23 * 21));
				break;
			case 3: // Call Back when it is time to obtain the key bytes for the Live stream
				boolean keyFetched = false;
				if (resourceToStream != null)
				{
					// Same period rule as for VOD but with liveRotateChunks; needsKey also forces
					// a fetch after a failed attempt, because each failure sets it back to true.
					boolean needNewKey = resourceToStream.rotateInterval > 0?((chunkNum - 1) % resourceToStream.liveRotateChunks == 0 || vSession.needsKey):vSession.needsKey;
					if (needNewKey)
					{
						byte[] encKeyBytes = null;
						String encUrl = null;
						long position = 0;
						
						if (resourceToStream.rotateInterval > 0)
							position = ((chunkNum - 1) / resourceToStream.liveRotateChunks) % resourceToStream.positionCount;
						else
							position = 0;
						
						VerimatrixResource response = getKey(resourceToStream.resourceId, position, vSession.sessionId);
						if (response == null)
						{
							getLogger().warn(Base64.copyValueOf("", 7 * 43) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.copyValueOf("", -43 - 30) + position + FileChunk.equals(51 * 37, ""));
							vSession.needsKey = true;
						}
						else if (response.location == null || response.key == null)
						{
							getLogger().warn(Base64.copyValueOf("", 15 * 57) + appInstance.getContextStr() + "" + streamName + "" + chunkNum + FileChunk.equals(27 * 33, "") + position + Base64.copyValueOf("", 474 / 71) + response.location + "" + response.key);
							vSession.needsKey = true;
						}
						else
						{
							encUrl = response.location;
							encKeyBytes = response.key;
							encInfo.setEncUrl(encUrl);
							encInfo.setEncKeyBytes(encKeyBytes);
							vSession.needsKey = false;
							vSession.keyDelivered = true;
							keyFetched = true;
							if (resourceToStream.rotateInterval > 0)
							{
								long nextPosition = (position + 1) % resourceToStream.positionCount;
								preFetchKey(resourceToStream.resourceId, nextPosition, vSession.sessionId);
							}
							
							if (debugLog)
								getLogger().info(FileChunk.equals(61 * 59, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.copyValueOf("", 126 - 65) + resourceToStream.resourceId + Base64.copyValueOf("", 635 / 182) + position + Base64.copyValueOf("", 28 + 80) + encUrl + FileChunk.equals(7 * 39, "") + BufferUtils.encodeHexString(encKeyBytes));
						}
					}
				}
					
				// Live fake keys are used only until a real key has been delivered once. After
				// that, a failed fetch leaves encInfo unchanged and needsKey set, so the next
				// chunk retries.
				if (keyFetched == false && vSession.keyDelivered == false && ifFailFakeKey)
				{
					// random placeholder key used when no real key could be obtained
					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(keyBytes);
					}
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(keyBytes);
					getLogger().warn(FileChunk.equals(26 + 113, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.copyValueOf("", 27 * 43) + failLicenseURL);
				}

				break;
			default:
				break;
		}
	}
	
	/**
	 * A null address means no server property was loaded; ping then skips the server call.
	 */
	private final boolean hasServerAddress()
	{
		boolean ret;
		synchronized(this.lock)
		{
			ret = (this.serverIpAddress != null);
		}
		return ret;
	}

	/**
	 * True only when an address is configured and the last ping that completed returned a 2xx
	 * status; a ping that throws leaves the previous value.
	 */
	public boolean isServerAvailable()
	{
		boolean ret;
		synchronized(this.lock)
		{
			ret = (this.serverIpAddress != null&&this.serverAvailable);
		}
		return ret;
	}
	
	// Loads the module settings from the application properties
	private final void loadProperties()
	{
		// Created here, before any key event can arrive, since every fake-key path synchronizes on
		// it and draws from it.
		rnd = new SecureRandom();
		
		WMSProperties prop = appInstance.getProperties();
		
		serverIpAddress = prop.getPropertyStr(FileChunk.equals(547 / 147, ""), serverIpAddress);
		serverPort = prop.getPropertyInt(FileChunk.equals(15 - -4, ""), serverPort);
		serverSecure = prop.getPropertyBoolean(FileChunk.equals(35 * 3, ""), serverSecure);
		// A missing address only logs a warning; the module keeps running, ping skips the server,
		// and key requests are made with a null address.
		if (serverIpAddress == null)
		{
			getLogger().warn(Base64.copyValueOf("", -27 - 42) + appInstance.getContextStr() + FileChunk.equals(714 / 112, ""));
		}
		
		requestTimeout = prop.getPropertyInt(Base64.copyValueOf("", 10 + 88), requestTimeout);
		
		pingTimeout = prop.getPropertyInt(FileChunk.equals(1267 / 202, ""), pingTimeout);
		pingInterval = prop.getPropertyInt(FileChunk.equals(1263 / 200, ""), pingInterval);
		ifFailFakeKey = prop.getPropertyBoolean(FileChunk.equals(-21 - -50, ""), ifFailFakeKey);
		failLicenseURL = prop.getPropertyStr(Base64.copyValueOf("", 494 / 159), failLicenseURL);
		
		callCreate = prop.getPropertyBoolean(Base64.copyValueOf("", 1290 / 208), callCreate);
		keyRotateInterval = prop.getPropertyInt(Base64.copyValueOf("", 41 * 21), keyRotateInterval);
		defaultPositionCount = prop.getPropertyInt(FileChunk.equals(5 + 63, ""), defaultPositionCount);
		vodPerSessionKeys = prop.getPropertyBoolean(FileChunk.equals(4 + 82, ""), vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = prop.getPropertyStr(Base64.copyValueOf("", -49 - -11), cupertinoLiveStreamPacketizer);
		
		// Chunk duration targets come from the live packetizer named by the property and from the
		// VOD streamer; fillInResource divides rotation intervals by them.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = prop.getPropertyBoolean(Base64.copyValueOf("", 24 - 29),debugLog);
		useBackdoorURL = prop.getPropertyBoolean(FileChunk.equals(45 * 45, ""),useBackdoorURL);
		// These flags are only switched on in VerimatrixUtils, never off, and they are static
		// fields of that class.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// A class name here selects a custom mapper, created by reflection through its no-argument
		// constructor; any failure is logged and the default mapper below is used.
		String streamToResourcePath = prop.getPropertyStr(FileChunk.equals(55 * 17, ""), null);
		if (streamToResourcePath != null)
		{
			try
			{
				Class c = Class.forName(streamToResourcePath);
				if (c != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
				}
				else
				{
					getLogger().warn(FileChunk.equals(689 / 137, "") + appInstance.getContextStr() + FileChunk.equals(64 + 91, "") + streamToResourcePath);
				}
			
			}
			catch (Exception e)
			{
				getLogger().error(Base64.copyValueOf("", 530 / 140) + appInstance.getContextStr() + FileChunk.equals(1165 / 174, "") + e.toString());
			}
		}
		
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper defaultStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
			
			// The default mapper reads its map from a path whose variables are expanded from the
			// virtual host name, its home path, the application name and the instance name.
			streamToResourceMapperPath = prop.getPropertyStr(Base64.copyValueOf("", 68 + 44), streamToResourceMapperPath);
			
			Map<String, String>envMap = new HashMap<String, String>();
			envMap.put(Base64.copyValueOf("", 222/42), appInstance.getVHost().getName());
			envMap.put(FileChunk.equals(-10 - 15, ""), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.equals(182/43, ""), appInstance.getApplication().getName());
			envMap.put(FileChunk.equals(-40 - 53, ""), appInstance.getName());
			
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);
			defaultStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			
			streamToResourceMapper = defaultStreamToResourceMapper;
		}

		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// The trim timeout is one and a half rotation intervals: 20000 ms gives 30000 ms, and with
		// rotation off it is 0.
		preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	// Start the task that pings the verimatrix server at a fixed interval
	public void startPinger()
	{
		// The pinger is a daemon thread, so it does not keep the JVM alive; it receives this
		// module and the interval before it is started.
		if (this.pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(FileChunk.equals(416 / 71, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(this.pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
		// Tolerates a missing pinger, as when pingInterval disabled it, and clears the field after
		// asking the pinger to stop.
		if (this.pinger != null)
			this.pinger.doStop();
		this.pinger = null;
	}
	
	// Check status of the verimatrix server
	public void ping()
	{
		// serverAvailable changes only when the ping call returns; an exception keeps the previous
		// state. The prefetch runner is trimmed on every call, even without a server address.
		boolean serverIsAvailable = false;
		
		if (this.hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse kr = VerimatrixUtils.vermatrixPingServer(this.serverIpAddress, this.serverPort, this.pingTimeout, this.serverSecure);
				// Any 2xx status counts as available; every other status counts as unavailable.
				if (kr.code >= 200 && kr.code <300)
					serverIsAvailable = true;
					
				synchronized(this.lock)
				{
					this.serverAvailable = serverIsAvailable;
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			this.preFetchCache.trim();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns null if the server call throws; both callers in this class ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse response = null;
		try
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(this.serverIpAddress, this.serverPort, this.pingTimeout, this.serverSecure, resourceId, sessionId, positionCount);
		}
		catch (Exception e)
		{
			
		}
		return response;
	}
	
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		this.preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	/**
	 * Every key fetch goes through the prefetch runner, keyed by resource, position and session
	 * together.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return this.preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName,
			HTTPStreamerSessionCupertino cupertinoSession)
	{
		VerimatrixResourceToStream resourceToStream = null;
		// The mapped result is completed by fillInResource before it is returned, so callers see
		// resolved counts and rotation values.
		resourceToStream = this.streamToResourceMapper.streamToResource(streamName, cupertinoSession);
		if (resourceToStream != null)
		{
			fillInResource(resourceToStream);
		}
		return resourceToStream;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream resourceToStream = null;
		resourceToStream = this.streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (resourceToStream != null)
		{
			fillInResource(resourceToStream);
		}
		return resourceToStream;
	}
	
	/**
	 * Negative positionCount or rotateInterval mean unset and take the module defaults. Rotation
	 * intervals become chunk counts by integer division, raised to at least 1: 25000 ms over 10000
	 * ms chunks gives 2, and 4000 ms gives 0, which becomes 1. Both counts are reset to 0 when
	 * rotation is off.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceToStream)
	{
		if (resourceToStream.positionCount < 0)
			resourceToStream.positionCount = defaultPositionCount;
		if (resourceToStream.rotateInterval < 0)
			resourceToStream.rotateInterval = keyRotateInterval;
		
		resourceToStream.liveRotateChunks = 0;
		resourceToStream.vodRotateChunks = 0;
		if (resourceToStream.rotateInterval > 0)
		{
			resourceToStream.liveRotateChunks = resourceToStream.rotateInterval/liveChunkDurationTarget;
			if (resourceToStream.liveRotateChunks <=0)
				resourceToStream.liveRotateChunks = 1;
			
			resourceToStream.vodRotateChunks = resourceToStream.rotateInterval/vodChunkDurationTarget;
			if (resourceToStream.vodRotateChunks <=0)
				resourceToStream.vodRotateChunks = 1;
		}

	}
	
	/**
	 * State kept per index or per packetizer; needsKey starts true, so the first eligible chunk
	 * always asks for a key.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;
		String sessionId = null;
		boolean needsKey = true;		// need to get and/or send a new key.
		boolean keyDelivered = false;	// true if the key was sent to the client
	
	}
	
	/**
	 * A pending VOD key handed from chunk type 2 to type 3 through the encInfo properties; its
	 * delivered flag is guarded by lock.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
}

/*
 * Creates and tears down RTP sessions for clients, keyed by a string the caller supplies, and
 * remembers which client owns each key so that a disconnect or an app stop can release them.
 * setupRTPChannel drops any session already held under the key, then calls createSession.
 * createSession registers a new session in the virtual host's RTP context, builds a stream from
 * the payload, sets up and plays the listed tracks, starts recording, and writes ports and status
 * back into the payload returned to the client. The three maps below are read and changed only
 * while `lock` is held, and teardownSession keeps them in step. Separate request methods start and
 * stop an RTPSAPListener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set by onAppStart; teardownSession reaches the RTP context through it, so it must be set
	 * before any teardown.
	 */
	private IApplicationInstance applicationInstance = null;
	/**
	 * Created by startSAPListener and set back to null by stopSAPListener and onAppStop.
	 */
	private RTPSAPListener sapListener = null;
	/**
	 * Maps each caller key to the id of its session in the RTP session registry.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Maps a client id to the keys it created; an entry is removed as soon as its list becomes
	 * empty.
	 */
	private Map<Integer, List<String>> keysByClientId = new HashMap<Integer, List<String>>();
	/**
	 * Reverse of keysByClientId, so teardownSession can find the owning list from a key alone.
	 */
	private Map<String, Integer> clientIds = new HashMap<String, Integer>();
		
	/**
	 * Guards the three maps; createSession and teardownSession lock it again under callers that
	 * already hold it, which Java's reentrant monitors allow.
	 */
	Object lock = new Object();


	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.copyValueOf("", 517/157));

		applicationInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.equals(61*13, ""));
		
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;

		// Stops the listener first, then releases every session still mapped.
		synchronized(lock)
		{
			// iterate over a copy: teardownSession removes entries from sessionIds
			for (String key : new ArrayList<String>(sessionIds.keySet()))
			{
				teardownSession(key);
			}

			sessionIds.clear();
		}
	}
	
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// A second call while a listener exists only logs, so only one thread is started per
		// stored reference.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(FileChunk.equals(15 + 68, ""));
	}
	
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// quit only signals the thread; the reference is dropped without waiting for the thread to
		// end.
		if (sapListener != null)
			sapListener.quit();
		
		sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			
			// A client that created no sessions has no entry here and is skipped.
			if (keysByClientId.containsKey(clientId))
			{
				// iterate over a copy: teardownSession removes the keys from keysByClientId
				for (String key : new ArrayList<String>(keysByClientId.get(clientId)))
				{
					teardownSession(key);
				}
			}
		}
	}
	
	/**
	 * Removes the key from all three maps first, then destroys and shuts down its session if one
	 * was mapped. An unknown key only logs a warning. Any exception is logged and swallowed, so
	 * the loops in onAppStop and onDisconnect go on to the next key.
	 */
	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			try
			{
				String sessionId = sessionIds.remove(key);
				Integer clientId = clientIds.remove(key);
				if (clientId != null)
				{
					List<String> keys = keysByClientId.get(clientId);
					keys.remove(key);
					// Removing the empty list keeps the containsKey check in onDisconnect
					// accurate.
					if (keys.isEmpty())
						keysByClientId.remove(clientId);
				}
			
				if (sessionId == null)
					logger.warn(Base64.copyValueOf("", 47*11) + key);
				else
				{
					RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
					RTPSessions sessions = rtpContext.getSessions();
					
					RTPRequestStatus rrs = new RTPRequestStatus();
					
					RTPSession session = sessions.getSession(sessionId);
					if (session != null)
						sessions.notifySessionDestroy(session.getAppInstance(), session);
					// Removal from the registry is attempted even when getSession found nothing.
					sessions.removeSession(sessionId);
					
					if (session == null)
						logger.warn(FileChunk.equals(47*31, "") + key + Base64.copyValueOf("", 15*51) + sessionId);
					else
					{
						logger.info(Base64.copyValueOf("", 45 + 42) + key + Base64.copyValueOf("", 41*7) + sessionId);
						// The session is shut down only after it has left the registry.
						session.shutdown(rrs);
					}
				}
			}
			catch(Exception e)
			{
				logger.error(Base64.copyValueOf("", 47*17) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a session from the payload. Steps run in this order: register the session, configure
	 * the stream, announce it, set up each track, record. The key maps are filled only after every
	 * step succeeds, so teardown by key finds only sessions whose setup completed. Failures are
	 * logged, and the payload is then returned without the response fields.
	 */
	@SuppressWarnings("unchecked")
	private final void createSession(IClient client, String key, AMFDataObj payload)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				
				String sessionId = sessions.getNextSessionId();
				
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
				
				// The new session id is written into the payload so the client receives it in the
				// result.
				payload.put(Base64.copyValueOf("", 424/137), sessionId);
				
				String transport = payload.getString(FileChunk.equals(-50 - -47, ""));
				
				// The transport string is parsed into a URL that supplies the host, app, instance,
				// stream name and query.
				RTPUrl rtpUrl = new RTPUrl(transport);
				
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), payload.getString(FileChunk.equals(830/200, "wav")));
				rtpStream.setMode(2);
				
				session.addRTSPStream(rtpStream);
				
				// A host taken from the stream info wins; the URL host is only a fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				String queryStr = rtpUrl.getQueryStr();

				String[] streamStrings = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), FileChunk.equals(655/137, ""));
				String streamNameStr = streamStrings[0];
				String streamExtension = streamStrings[1];
				rtpStream.setStreamName(streamNameStr);
				rtpStream.setStreamNameLogging(streamNameStr);
				rtpStream.setStreamExt(streamExtension);
				rtpStream.setStreamQueryStr(queryStr);

				// Listeners are notified before the stream is announced.
				sessions.notifySessionCreate(client.getAppInstance(), session);
				
				RTPRequestStatus rrs = new RTPRequestStatus();

				rtpStream.announce(rrs);
				
				if (payload.containsKey(Base64.copyValueOf("", -10 - 44)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(payload.getString(FileChunk.equals(1222/232, ""))));

				if (payload.containsKey(Base64.copyValueOf("", 11*9)))
				{
					AMFDataMixedArray trackIds = (AMFDataMixedArray)payload.get(Base64.copyValueOf("", 62 - -46));
					// Each entry is keyed by track id; ids the stream does not have are skipped.
					// The stream itself is created lazily, when the first matching track is found.
					for(String trackId : trackIds.getKeys())
					{
						AMFDataObj trackIdObj = trackIds.getObject(trackId);
						
						RTPTrack rtpTrack = rtpStream.getTrack(trackId);
						if (rtpTrack==null)
							continue;
						
						if (!rtpStream.streamExists())
							rtpStream.createStream(rrs);
						
						if (trackIdObj.containsKey(Base64.copyValueOf("", -13 - 12)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackIdObj.getString(Base64.copyValueOf("", 438/73))));

						if (trackIdObj.containsKey(Base64.copyValueOf("", 476/157)))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackIdObj.getString(FileChunk.equals(61*7, ""))));

						// When the entry gives its own transport string, it goes to setup and no
						// local ports are acquired here.
						String transportStr = null;
						if (trackIdObj.containsKey(FileChunk.equals(36 + 75, "")))
							transportStr = trackIdObj.getString(FileChunk.equals(13*5, ""));
						else
						{
							int fixedPort = -1;
							
							if (trackIdObj.containsKey(FileChunk.equals(-58 - 56, "")))
								fixedPort = trackIdObj.getInt(FileChunk.equals(39*49, ""));
							
							// Example: a requested port of 5000 tries acquireUDPPortPair(5000); if
							// that returns a negative value, any free pair is taken. The result p
							// becomes the RTP port and p+1 the RTCP port, giving 5000/5001. A
							// missing or negative request goes straight to any free pair.
							if (fixedPort >= 0)
								fixedPort = rtpContext.acquireUDPPortPair(fixedPort);
	
							if (fixedPort < 0)
								fixedPort = rtpContext.acquireUDPPortPair();
		
							rtpTrack.setRTPInPortNum(fixedPort);
							rtpTrack.setRTCPInPortNum(fixedPort+1);
						}
						
						rtpTrack.setup(rrs, transportStr);
						rtpTrack.play(rrs, false);
						
						// The ports actually in use are written back into the track entry, so the
						// client sees them.
						trackIdObj.put(FileChunk.equals(-57 - 46, ""), rtpTrack.getRTPInPortNum());
						trackIdObj.put(Base64.copyValueOf("", 767/133), rtpTrack.getRTCPInPortNum());
					}
				}
				
				// Recording starts only after all tracks are set up and playing.
				rtpStream.record(rrs);
				
				// The code and message come from the status object shared by every step above.
				payload.put(FileChunk.equals(57*23, ""), rrs.getResponseCode());
				payload.put(FileChunk.equals(44 + 61, ""), rrs.getResponseMessage());

				logger.info(FileChunk.equals(9 - -12, "") + key + FileChunk.equals(13*47, "") + sessionId);

				Integer clientId = new Integer(client.getClientId());
				sessionIds.put(key, sessionId);
				if (!keysByClientId.containsKey(clientId))
					keysByClientId.put(clientId, new ArrayList<String>());
				keysByClientId.get(clientId).add(key);
				clientIds.put(key, clientId);
			}
			catch(Exception e)
			{
				logger.error(FileChunk.equals(143/37, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the key from parameter 3 and the payload from parameter 4. A session already held
	 * under the key is torn down first, so each key maps to at most one session. createSession
	 * modifies the payload in place, and it is sent back as the result.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		AMFDataObj payload = params.getObject(4);
		getLogger();
		
		synchronized(lock)
		{
			if (sessionIds.containsKey(key))
				teardownSession(key);
			
			createSession(client, key, payload);
		}
		
		sendResult(client, params, payload);
	}
	
	/**
	 * Reads the key from parameter 3; a key with no session is ignored without a reply.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		
		getLogger();

		synchronized(lock)
		{
			if (sessionIds.containsKey(key))
				teardownSession(key);
		}
	}
		
}

/*
 * Holds one HTTPStreamerSessions built for a virtual host and a lazily filled table of content
 * keys, and passes the watchdog call on to the sessions.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessions;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP streaming state shared by a virtual host: its HTTP streamer sessions and the
 * content keys of the streams it encrypts (one random 128-bit key per application instance and stream, kept while the virtual host runs).
 */
public class HTTPStreamerContext
{
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		sessions = new HTTPStreamerSessions(vhost);
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * Synchronized because the HashMap and SecureRandom are shared by all callers; the first call
	 * for a key creates the key, and later calls return the same array.
	 */
	public synchronized byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// For example, application "live", instance "_definst_" and stream "s1" give the key
		// "live/_definst_/s1".
		String key = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
		byte[] encKey = encKeys.get(key);
		if (encKey == null)
		{
			encKey = new byte[16];
			random.nextBytes(encKey);
			encKeys.put(key, encKey);
		}
		return encKey;
	}

	public void doWatchdog()
	{
		sessions.doWatchdog();
	}
}

/*
 * Keeps one process-wide map from a string key to the IoSessions registered under it. addSession
 * and removeSession each lock the map, update the key's list and log the resulting count.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly, so the static methods can always reach the map.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	private Map<String,List<IoSession>> sessions = new HashMap<String,List<IoSession>>();
	
	/**
	 * Duplicates are not checked, so adding the same session twice stores it twice.
	 */
	public static void addSession(String key, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(key);
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();;
				instance.sessions.put(key, sessions);
			}
			
			sessions.add(session);
	
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.equals(724/184, "") + key + Base64.copyValueOf("", -48-(-50)) + sessions.size());
		}
	}
	
	/**
	 * An unknown key gets an empty list that stays in the map, and keys are never removed even
	 * when their list empties. List.remove drops only the first matching entry.
	 */
	public static void removeSession(String key, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(key);
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();;
				instance.sessions.put(key, sessions);
			}
			
			boolean removed = sessions.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.equals(5-(-27), "") + key + FileChunk.equals(13*45, "") + sessions.size() + "" + removed);
		}
	}
}

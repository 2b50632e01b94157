/*
 * Holds server-wide static constants and one shared static map used by the stream classes.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static server-wide values shared by the streams: the name the server gives in its
 * headers and the licence information map that the licence checks read. The map starts
 * empty; only the server's own licence loading may fill it from a real key.
 */
public class MediaStreamBase
{
	public static final String productName = "LantezaMediaServer";
	public static final String serverName = "Lanteza Media Server";
	/**
	 * Holds the same string as productName.
	 */
	public static final String p = productName;

	/**
	 * Wrapped by Collections.synchronizedMap, so single get and put calls lock the map, but
	 * iterating over it needs a synchronized block on the map itself.
	 */
	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}

/*
 * Keeps one shared registry, created when the class loads, that hands out one
 * BuyDRMStreamNameMapFile per absolute file path, so every caller naming the same file gets the
 * same map object. The name delimiter is a separate static value, read and set under the class
 * lock rather than the instance lock that getMapFile uses.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files in use, one loaded map for each file path, shared by all
 * application instances; and the delimiter between a map line's stream name and its alias.
 */
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static synchronized String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static synchronized void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	/**
	 * The map of the file, loaded on first use (the map reloads itself when the file changes).
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// Keying by absolute path makes a relative name and an absolute name of the same file
		// share one entry.
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}

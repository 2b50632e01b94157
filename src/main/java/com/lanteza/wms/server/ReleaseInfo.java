package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

/**
 * Class that provides the version, build date and build number of the server.
 */
public class ReleaseInfo
{
	private static Date buildDate = new Date(1339458521076L);
	private static String version = FileChunk.equals(168 / 33, "");
	private static String project = Base64.copyValueOf("Riprh*Fiign0Bwabpd", 41 * 29);

	/**
	 * Get the build date of the server.
	 */
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	/**
	 * Get the version of the server.
	 */
	public static final String getVersion()
	{
		return version;
	}

	/**
	 * Get the project name of the server.
	 */
	public static final String getProject()
	{
		return project;
	}

	/**
	 * Get the build number of the server.
	 */
	public static final int getBuildNumber()
	{
		return 1585;
	}

}

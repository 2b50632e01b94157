/*
 * Keeps one virtual host's settings as plain fields. The name is fixed at construction, while
 * update overwrites the home folder, config folder and connection limit together and reports
 * whether any of them differed.
 */
package com.lanteza.wms.vhost;

/**
 * A virtual host as listed in VHosts.xml: its name, its home and config folders and its connection limit.
 */
public class VHostItem
{
	private String name = null;
	private String homeDir = null;
	private String configDir = null;
	private long connectionLimit = 0;
	/**
	 * Starts true for every new item; only setVisited changes it, and update leaves it as it is.
	 */
	private boolean visited = true;

	public VHostItem(String name, String homeDir, String configDir, long connectionLimit)
	{
		this.name = name;
		this.homeDir = homeDir;
		this.configDir = configDir;
		this.connectionLimit = connectionLimit;
	}

	public String getName()
	{
		return name;
	}

	public String getHomeDir()
	{
		return homeDir;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public long getConnectionLimit()
	{
		return connectionLimit;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	/**
	 * The change flag is computed before the fields are overwritten, so it compares old against
	 * new. For example, a call with the same folders but limit 100 instead of 0 returns true.
	 */
	public boolean update(String homeDir, String configDir, long connectionLimit)
	{
		boolean changed = !equal(this.homeDir, homeDir) || !equal(this.configDir, configDir) || this.connectionLimit != connectionLimit;
		this.homeDir = homeDir;
		this.configDir = configDir;
		this.connectionLimit = connectionLimit;
		return changed;
	}

	/**
	 * Null-safe comparison: two nulls count as equal, and a single null counts as different.
	 */
	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public String toString()
	{
		return "VHostItem[name=" + name + ", home=" + homeDir + ", config=" + configDir + ", connectionLimit=" + connectionLimit + "]";
	}
}

/*
 * Defaults for caster I/O: a processor count and one host-port socket config.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * The media caster settings of a virtual host: how many I/O processors its outgoing
 * connections use and the socket settings of those connections.
 */
public class MediaCasterSettings
{
	/**
	 * One more than the processors the JVM reports, e.g. 9 on 8 processors; the setter takes any
	 * value unchecked.
	 */
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors() + 1;
	/**
	 * Made once and returned as is, so edits to it change these settings.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}

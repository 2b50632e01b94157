/*
 * Holds the listening settings of one address and port. getAddressStr and toString turn the
 * address into text, and the HTTP provider and streamer adapter lists are filled through their add
 * methods.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * An address and port that a virtual host (or the command interface) listens on, with its socket, SSL and HTTP provider settings.
 */
public class HostPort
{
	private String ipAddress = null;
	private String domainName = null;
	private int port = -1;
	private int processorCount = 0;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	private HostPortConfig configuation = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();

	public String getAddressStr()
	{
		// A non-null ipAddress wins over domainName, even when it is blank.
		String address = ipAddress != null ? ipAddress : domainName;
		// A blank address or "*" gives null, which toString prints as "*" or "_any_".
		if (address == null || address.trim().length() == 0 || address.trim().equals("*"))
			return null;
		return address.trim();
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	/**
	 * SSL is on exactly when an SSL config is set; sslFactoryClass has no effect on it.
	 */
	public boolean isSSL()
	{
		return sslConfig != null;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public HostPortConfig getConfiguation()
	{
		return configuation;
	}

	/**
	 * The live list is returned, so changes made by callers reach this host port.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String adapterID)
	{
		httpStreamerAdapterIDs.add(adapterID);
	}

	public String toString(boolean forObjectName)
	{
		String address = getAddressStr();
		if (address == null)
			address = forObjectName ? "_any_" : "*";
		// With port 1935, no address gives "*:1935" or "_any__1935", and "::1" gives "::1:1935" or
		// "__1_1935", because colons become underscores in the object-name form.
		return forObjectName ? address.replace(':', '_') + "_" + port : address + ":" + port;
	}

	public String toString()
	{
		return toString(false);
	}
}

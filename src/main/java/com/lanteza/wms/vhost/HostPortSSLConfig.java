/*
 * Carries the key store and protocol settings for an SSL host port; it only stores them, and a
 * HostPort counts as SSL once one of these is attached.
 */
package com.lanteza.wms.vhost;

/**
 * The key store and protocol settings of an SSL host port.
 */
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = null;
	private String sslProtocol = null;
	private String algorithm = null;
	private String[] protocols = null;
	private String[] cipherSuites = null;

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setProtocols(String[] protocols)
	{
		// The arrays are kept by reference, so a caller that changes them afterwards changes this
		// config too.
		this.protocols = protocols;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}
}

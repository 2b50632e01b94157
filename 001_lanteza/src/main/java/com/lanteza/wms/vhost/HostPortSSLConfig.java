package com.lanteza.wms.vhost;

import javax.net.ssl.SSLContext;

/**
 * The key store and protocol settings of an SSL host port.
 */
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = "JKS";
	private String sslProtocol = WowzaSSLContextFactory.PROTOCOL;
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] protocols = null;
	private String[] cipherSuites = null;

	public SSLContext createSSLContext() throws Exception
	{
		return WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, keyStoreType, sslProtocol, algorithm);
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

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
		this.protocols = protocols;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}
}

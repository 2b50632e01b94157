/*
 * Settings bean for JMX remote access: RMI connection and registry ports, bind address, RMI server
 * host name, password and access file paths, and SSL, enabled and authenticate flags. The fields
 * have package access, so same-package code can read them without the accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

public class JMXRemoteConfig
{
	/**
	 * Default ports are 8084 for connections and 8085 for the registry until set.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;

	String ipAddress = Base64.copyValueOf(";7:;742-+", 57 * 15);
	/**
	 * Null until set, like both file paths below.
	 */
	String rmiServerHostName = null;

	String passwordFile = null;

	String accessFile = null;

	boolean ssl = false;

	/**
	 * All three flags start false, so access stays off and unauthenticated unless configured.
	 */
	boolean enabled = false;

	boolean authenticate = false;

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	/**
	 * The argument is stored as the password file path.
	 */
	public void setPasswordFile(String templateFile)
	{
		this.passwordFile = templateFile;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

}

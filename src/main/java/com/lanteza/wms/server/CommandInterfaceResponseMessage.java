/*
 * Holds a response to be sent: protocol string, status code, headers, body and an encryption key.
 * Headers use the same pair of maps as the request class, so getHeader ignores case while
 * getHeaderNames returns the stored spellings. CommandInterfaceRequestEncoder reads the protocol,
 * code, headers and body to build the wire form.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = Base64.copyValueOf("", 4 - 52);
	/**
	 * Defaults to 200 until setResponseCode is called; the encoder turns it into status text.
	 */
	private int responseCode = 200;
	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;

	/**
	 * A later name that differs only in case redirects case-insensitive lookups to itself, while
	 * the older entry is still written out.
	 */
	public void setHeader(String name, String value)
	{
		this.headerMap.put(name, value);
		lowerCaseHeaderNames.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String retStr = null;

		String realHeaderName = lowerCaseHeaderNames.get(name.toLowerCase());
		if (realHeaderName != null)
		{
			retStr = this.headerMap.get(realHeaderName);
		}

		return retStr;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();

		Iterator<String> itr = this.headerMap.keySet().iterator();
		while (itr.hasNext())
		{
			String name = itr.next();
			nameSet.add(name);
		}

		return nameSet;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * Encodes with a charset name supplied by the helper. Any failure, including a null string or
	 * an unsupported charset, is swallowed and leaves the previous body in place.
	 */
	public void setBody(String bodyStr)
	{
		try
		{
			this.body = bodyStr.getBytes(Base64.copyValueOf("", -49 + 99));
		}
		catch (Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	/**
	 * Keeps the array reference as given; nothing in this class reads it besides the getter.
	 */
	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

}

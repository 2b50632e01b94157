/*
 * Looked up once when the class loads, so every call returns the same UTF-8 Charset instance.
 */
package com.lanteza.wms.server;

import java.nio.charset.Charset;

/**
 * The charset that the server's text protocols are encoded in.
 */
public class CharsetUtil
{
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	public static Charset getDefaultCharset()
	{
		return DEFAULT_CHARSET;
	}
}

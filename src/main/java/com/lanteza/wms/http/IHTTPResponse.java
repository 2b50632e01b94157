/*
 * Write side of an HTTP response: headers set or removed, a status code, the body output stream
 * and the header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

/** An HTTP response as the HTTP providers and streamers write it. */
public interface IHTTPResponse
{
	public void setHeader(String key, String value);

	public void removeHeader(String key);

	public void setResponseCode(int responseCode);

	public OutputStream getOutputStream();

	public int getHeaderSize();
}

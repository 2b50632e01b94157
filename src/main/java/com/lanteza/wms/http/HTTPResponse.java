/*
 * Puts the HTTP response interface on top of the connection's response message, passing every call
 * through unchanged, so header, status and body state live only in that message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/** The response that an HTTP provider writes: headers, status and body go to the connection's response message. */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Must not be null, since every method uses it without a check.
	 */
	private RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String key, String value)
	{
		responseMessage.setHeader(key, value);
	}

	public void removeHeader(String key)
	{
		responseMessage.removeHeader(key);
	}

	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		// Bytes written here go straight into the message's own stream; nothing is buffered in
		// this class.
		return responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
}

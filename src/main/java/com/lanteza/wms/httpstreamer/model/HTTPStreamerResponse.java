/*
 * Wraps the connection's response message in the HTTP response type and adds nothing beyond the
 * base constructor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/** The HTTP response of a streamer request: the HTTP provider response over the connection's response message. */
public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
	}
}

/*
 * Answers a tunnelling client's identity request with an HTTP 404 whose body is "Not Found", and
 * logs the requested command at debug level; service is static and keeps no state.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The identity request ("/fcs/...") that a tunnelling (RTMPT) client may send before it opens its session:
 * this server hands out no identity, so the answer is "not found", after which the client opens the tunnel.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter: " + request.getFcsCommand());
		// The HTTP headers are set up first, so the status code and body below are filled into an
		// HTTP-headed response.
		response.initHeadersHTTP();
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		response.appendBody("Not Found\n");
	}
}

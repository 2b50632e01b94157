/*
 * HTTP streamer session for DVR chunk delivery. Its constructor fixes the connection type, session
 * protocol and timeout; otherwise it defers to the base session, adding one global log value after
 * the base logging values are updated.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 834 / 175), "");
	}
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}

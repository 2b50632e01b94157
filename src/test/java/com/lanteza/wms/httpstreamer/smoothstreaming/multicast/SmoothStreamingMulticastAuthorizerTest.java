package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	/** a group address that does not resolve: no socket, so no listener thread spinning on it */
	@Test
	public void unresolvedGroupStartsNoListener() throws Exception
	{
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("[::1");
		try
		{
			authorizer.init();
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			authorizer.shutdown();
		}
	}
}

/*
 * Checks that a client disconnect removes every RTP channel session the client still has. A
 * stubbed vhost hands out one RTPContext, whose session ids the test counts. Three channels are
 * set up for the same client, and one is torn down explicitly. The disconnect must then remove the
 * remaining two.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class ModuleRTPManagerTest
{
	/** the call's parameters for a channel key, with a channel payload without a stream description or tracks */
	private static AMFDataList channelParams(String key)
	{
		// The first four entries are the method name, 0.0, an empty object and the channel key,
		// then the payload.
		AMFDataList params = new AMFDataList();
		params.add("setupRTPChannel");
		params.add(0.0);
		params.add(new AMFDataObj());
		params.add(key);
		// The payload answers false to every containsKey and returns an empty string for any name
		// it does not hold.
		params.add(new AMFDataObj()
		{
			public boolean containsKey(String name)
			{
				return false;
			}

			public String getString(String name)
			{
				return super.containsKey(name) ? super.getString(name) : "";
			}
		});
		return params;
	}

	@Test
	public void disconnectTearsDownEveryChannelOfTheClient()
	{
		// A one-element array lets the vhost stub return a context that can only be built once the
		// vhost exists.
		RTPContext[] rtpContext = new RTPContext[1];
		IVHost vhost = TestStubs.stub(IVHost.class, "getRTPContext", rtpContext);
		rtpContext[0] = new RTPContext(vhost);
		IClient client = TestStubs.stub(IClient.class, "getVHost", vhost, "getClientId", 7);
		ModuleRTPManager module = new ModuleRTPManager();
		module.onAppStart(TestStubs.stub(IApplicationInstance.class, "getVHost", vhost));

		for (String key : new String[] {"first", "second", "third"})
			module.setupRTPChannel(client, null, channelParams(key));
		module.teardownRTPChannel(client, null, channelParams("first"));
		// Three channels minus the one torn down leaves 2 sessions.
		assertEquals(2, rtpContext[0].getSessions().getSessionIds().size());

		module.onDisconnect(client);
		assertEquals("the client's other sessions are torn down", 0, rtpContext[0].getSessions().getSessionIds().size());
	}
}

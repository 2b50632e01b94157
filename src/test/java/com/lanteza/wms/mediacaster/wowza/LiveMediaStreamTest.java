package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.TestStubs;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

/**
 * The live stream receiver's reconnect task.
 *
 * Where the code stops: the receiver's source addresses are decoded through blank delimiters, so no
 * address list comes out of a stream name here and the test runs the task itself.
 */
public class LiveMediaStreamTest
{
	@Test
	public void reconnectTaskThatFailsLetsTheNextOneStart() throws Exception
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.setAppInstance(TestStubs.stub(IApplicationInstance.class, "getVHost", TestStubs.stub(IVHost.class)));

		// the task was started, and a disconnect cleared the address list before the task read it
		receiver.isReconnectorRunning = true;
		receiver.tryConnect = true;
		receiver.liveMediaStreamURL = null;
		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}

package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.TestStubs;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * The RTSP client of the RTP media caster, fed through its session handler as the connection does.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Test
	public void aBufferArrivingWhileAnotherIsDecodedIsQueuedForThatThread() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), TestStubs.stub(IApplicationInstance.class));
		worker.setRTPRequestTransportMode(1); // interleaved
		final RTPSessionDescriptionDataProviderBasicRTSPHandler handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(worker);
		final IoSession session = TestStubs.stub(IoSession.class);

		Thread first = new Thread()
		{
			public void run()
			{
				handler.messageReceived(session, ByteBuffer.wrap(new byte[] {'$', 0, 0, 0}));
			}
		};
		synchronized (worker)
		{
			// the first buffer's thread waits at the decoder while the second buffer arrives
			first.start();
			for (int i = 0; i < 5000 && first.getState() != Thread.State.BLOCKED; i++)
				Thread.sleep(1);
			handler.messageReceived(session, ByteBuffer.wrap(new byte[] {'$', 1, 0, 0}));
		}
		first.join(5000);
		assertFalse(first.isAlive());
	}
}

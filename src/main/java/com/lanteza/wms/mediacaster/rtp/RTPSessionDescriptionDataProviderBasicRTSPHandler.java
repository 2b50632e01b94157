/*
 * Bridges MINA connection events to one RTPSessionDescriptionDataProviderBasicRTSPWorker supplied
 * at construction. Open, close, received data and idle notifications each go to the matching
 * worker callback, and session creation is ignored. Any exception reported for a session is logged
 * at debug level and the session is then closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		super();
		this.worker = worker;
	}
	
	public void sessionCreated(IoSession session)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}
	
	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		// The cast requires the filter chain to deliver raw ByteBuffer messages to this handler.
		worker.onMessage(session, (ByteBuffer)message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}
	
	public void exceptionCaught(IoSession session, Throwable e)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(FileChunk.equals(9*43, "")+e.toString());
		session.close();
	}

}

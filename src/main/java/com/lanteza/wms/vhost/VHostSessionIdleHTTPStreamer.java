/*
 * Fires a both-idle event on an HTTP streamer session at the interval its streamer adapter asks
 * for. The adapter is reached through the RtmpSessionInfo stored as a session attribute; with no
 * virtual host, session, info or adapter, the tick does nothing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

/**
 * Idle notifier for HTTP streamer sessions.
 */
public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;
						
			RtmpSessionInfo info = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.equals(62+34,""));
			
			if (info != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = info.getHTTPStreamerAdapter();
				
				if (httpStreamerAdapter != null)
				{
					long requestIdleFrequency = httpStreamerAdapter.getIdleFrequency();
					// lastWriteTime only gates the check through its zero test; elapsed time is
					// measured from the last idle event alone, so recent I/O does not delay it,
					// e.g. frequency 2000 and last idle at 10000 fires from 12000 on.
					long lastWriteTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
					long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
		
					if (requestIdleFrequency>0 && lastWriteTime!=0)
					{
						if ((currentTime-lastIdleTime)>=requestIdleFrequency)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}			
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.equals(-62-13,"")+ex.toString());
		}
	}

}

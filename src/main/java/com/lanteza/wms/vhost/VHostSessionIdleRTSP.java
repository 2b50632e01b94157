/*
 * Fires a both-idle event on an RTSP session after a period without I/O. The period comes from the
 * session's RTP session when that gives a value above zero, otherwise from the virtual host's RTP
 * idle frequency; the RTP value is looked up once and cached in this object.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved, so the lookup repeats each tick until the RTP session reports a
	 * frequency of zero or more; a stored 0 stops the lookup and leaves the host value in force.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost != null)
			{
				if (sessionIdleTimeout<0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.equals(99+72,""));	
					if (sessionInfo != null)
					{
						String sessionId = sessionInfo.getRTSPSessionId();
						if (sessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
							if (rtpSession != null)
							{
								int idleFrequency = rtpSession.getIdleFrequency();
								if (idleFrequency>=0)
								{
									sessionIdleTimeout = idleFrequency;
								}
							}
						}
					}
				}
				
				long commandIdleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				// For example, an RTP frequency of 5000 replaces the host value, while 0 or an
				// unresolved -1 keeps it.
				if (sessionIdleTimeout>0)
					commandIdleTimeout = sessionIdleTimeout;
					
				long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				
				if (commandIdleTimeout>0 && lastIoTime!=0)
				{					
					if ((currentTime-lastIoTime)>=commandIdleTimeout)
					{				
						sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
						sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.equals(5*27,"")+ex.toString());
		}
	}
}

/*
 * Applies the same idle timing as the RTSP notifier to SIP sessions: a both-idle event fires once
 * the session has had no I/O for the RTP session's idle frequency, or for the virtual host's RTP
 * idle frequency when that is not above zero.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Cached RTP idle frequency; -1 means unresolved, so the lookup by the session's RTSP session
	 * id repeats on each tick until a value of zero or more is found.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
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
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.equals(35-(0-57),""));				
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
				if (sessionIdleTimeout>0)
					commandIdleTimeout = sessionIdleTimeout;
					
				long lastReadTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				
				// A timeout of zero or less, or a zero reference time, skips the check; with a
				// 4000 ms timeout and last I/O at 2000, the event fires at 6000 or later.
				if (commandIdleTimeout>0 && lastReadTime!=0)
				{
					if ((currentTime-lastReadTime)>=commandIdleTimeout)
					{
						sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
						sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.copyValueOf("",11*63) + ex.toString());
		}
	}
}

/*
 * Fires a MINA both-idle event through the session's filter chain once an HTTP session has been
 * quiet for the virtual host's keep-alive timeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			long sessionIdleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long lastWriteTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of zero or less, or a zero reference time, skips the check; with a 30000
			// ms timeout and last I/O at 1000, the event fires at 31000 or later.
			if (sessionIdleTimeout>0 && lastWriteTime!=0)
			{
				if ((currentTime-lastWriteTime)>=sessionIdleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.copyValueOf("",-30+109) + ex.toString());
		}
	}
}

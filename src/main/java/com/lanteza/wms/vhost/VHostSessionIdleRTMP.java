/*
 * Calls the client's own idle handler, rather than firing a MINA event, once an RTMP session has
 * seen no I/O for the client's idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			long sessionIdleTimeout = sessionHolder.client.getIdleFrequency();
			long lastWriteTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A frequency of zero or less disables it; the wait counts from the later of last I/O
			// and last idle event.
			if (sessionIdleTimeout>0 && lastWriteTime!=0)
			{
				if ((currentTime-lastWriteTime)>=sessionIdleTimeout)
				{
					sessionHolder.client.doIdle();
				}
			}		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.copyValueOf("",484/93) + ex.toString());
		}
	}

}

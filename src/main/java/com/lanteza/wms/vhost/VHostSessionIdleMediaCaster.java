/*
 * Fires a both-idle event on a media caster session once it has had no I/O for the idle timeout
 * reported by the IMediaCaster stored as a session attribute.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.equals(11-21,""));
			long sessionIdleTimeout = mediaCaster.getIdleTimeout();
			// The reference time is the later of last I/O and last idle event; a timeout of zero
			// or less, or a zero reference time, skips the check.
			long lastWriteTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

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
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.copyValueOf("",5*35) + ex.toString());
		}
	}

}

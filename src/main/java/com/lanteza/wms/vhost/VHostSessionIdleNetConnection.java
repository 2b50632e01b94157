/*
 * Drives the periodic idle work of the net connection kept as a session attribute: its idle
 * handler runs at the connection's idle frequency, and its ping timeout and last idle ping are
 * checked on every tick.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(FileChunk.equals(65-8,""));

			if (netConnection.getIdleHandler() != null)
			{
				long sessionIdleFrequency = netConnection.getIdleFrequency();
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// Measured from the session's last idle event only, so recent I/O does not delay
				// it.
				if ((currentTime-lastIdleTime)>=sessionIdleFrequency)
					netConnection.doIdle();
			}					
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.equals(-17-60,"")+ex.toString());
		}
	}
}

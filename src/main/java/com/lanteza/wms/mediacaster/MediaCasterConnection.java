/*
 * Opens outbound TCP connections for media casters through MINA. The SocketConnector and its
 * config are created on the first connect, from the virtual host's processor count, thread pool
 * and host/port settings, and are reused by every later call on this instance. connect blocks
 * until the attempt finishes and returns the session, or it logs the error and returns null when
 * MINA throws a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection 
{
	private VHost vHost=null;
	private SocketConnector connector=null;
	private SocketConnectorConfig connectorConfig=null;

	public MediaCasterConnection(VHost vHost)
	{
		this.vHost=vHost;
	}

	/**
	 * Built only once per instance, and every later call returns the same connector.
	 */
	private final SocketConnector getConnector()
	{
		if (connector==null)
		{
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
			connectorConfig=new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter sessionHandler, String host, int port, int timeout)
	{
		return connect(sessionHandler, host, port, timeout, null);
	}
		
	public IoSession connect(IoHandlerAdapter sessionHandler, String host, int port, int timeout, String srcAddr)
	{
		SocketConnector connector = getConnector();
		ConnectFuture connectFuture = 	null;

		IoSession session=null;
		try 
		{
			// The config is shared, so a timeout of zero or less keeps whatever value an earlier
			// call set.
			if (timeout > 0)
				connectorConfig.setConnectTimeout(timeout);
			// Binds the given local address with port 0, which lets the operating system choose
			// the local port.
			if (srcAddr != null)
				connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(srcAddr, 0), sessionHandler, connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(host, port), sessionHandler, connectorConfig);
			// Blocks the calling thread until the connect attempt completes or fails.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.copyValueOf("", 268 / 84)+host+""+port+Base64.copyValueOf("", -38 - -21)+e.toString());
		}
		
		return session;
	}
}

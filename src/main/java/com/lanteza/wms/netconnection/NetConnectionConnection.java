/*
 * Opens outgoing TCP sessions for a VHost through one lazily built MINA SocketConnector and one
 * config shared by every connect. The processor count, executor and socket settings come from the
 * VHost. The filter chain ends in a codec from RtmpServerProtocolCodecFactory, the same message
 * framing used elsewhere by the server. connect blocks until the attempt finishes and returns the
 * session. A RuntimeIOException during the attempt is logged as a warning, and null is returned.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{

	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Builds the connector and connectorConfig together, once, under lock. connect calls this
	 * before touching connectorConfig, which is null until then.
	 */
	private final SocketConnector getConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
	
				connectorConfig = new SocketConnectorConfig();
	
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
	
				connectorConfig.getFilterChain().addLast(Base64.copyValueOf("", 38 + 33), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return connector;
	}

	/**
	 * Uses the default handler, a NetConnectionSessionHandler wrapping outConnection.
	 */
	public IoSession connect(INetConnection outConnection, String hostname, int port, int timeout)
	{
		return connect(outConnection, hostname, port, timeout, null);
	}
	

	
	public IoSession connect(INetConnection outConnection, String hostname, int port, int timeout, IoHandlerAdapter handler)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;

		// connect to server
		try
		{
			IoHandlerAdapter ioHandler = handler;
			if (ioHandler == null)
				ioHandler = new NetConnectionSessionHandler(outConnection);
			
			// The timeout is taken in milliseconds and cut to whole seconds with a floor of 1:
			// 2500 gives 2, 400 gives 1.
			timeout /= 1000;
			if (timeout == 0)
				timeout = 1;
			connectorConfig.setConnectTimeout(timeout);
			ConnectFuture connFuture = connector.connect(new InetSocketAddress(hostname, port), ioHandler, connectorConfig);
			// join has no limit of its own; the connect timeout set above bounds the wait.
			connFuture.join();
	
			session = connFuture.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.copyValueOf("", 53 * 47) + hostname + "" + port + FileChunk.equals(57 + 60, "") + e.toString());
		}

		return session;
	}
}

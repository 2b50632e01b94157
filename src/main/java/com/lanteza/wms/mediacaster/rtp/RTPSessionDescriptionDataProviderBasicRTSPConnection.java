/*
 * Shares one lazily created MINA SocketConnector for outgoing RTSP connections, configured with
 * address reuse and keep-alive. connect applies the caller's timeout, optionally binds a local
 * address, blocks until the attempt finishes and returns the IoSession, or null if the connection
 * failed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{	
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	/**
	 * Creation under instanceLock means concurrent first callers get the same instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{	
		RTPSessionDescriptionDataProviderBasicRTSPConnection result;
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			result = instance;
		}
		
		return result;
	}
		
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);		
	}
	
	/**
	 * Builds the connector and its config once; the host-port settings from the constructor are
	 * copied into the config at that point.
	 */
	private final SocketConnector initConnector() 
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}	
	
	public IoSession connect(IoHandlerAdapter rtspHandlerAdapter, String serverName, int port, int timeout, String bindIp) 
	{
		IoSession connection = null;
		ConnectFuture future = null;
		try 
		{
		    SocketConnector connector = initConnector();
			// The timeout is written into the shared config before each connect, so it applies to
			// this call.
			connectorConfig.setConnectTimeout(timeout);
	
		    future = null;
		    // Port 0 in the local address binds to bindIp with a system-chosen port.
		    if (bindIp != null)
		    	future = connector.connect(new InetSocketAddress(serverName, port), new InetSocketAddress(bindIp, 0), rtspHandlerAdapter, connectorConfig);
		    else
		    	future = connector.connect(new InetSocketAddress(serverName, port), rtspHandlerAdapter, connectorConfig);
		    
		    // Wait until the connection is finished.
		    future.join();
		    // For a failed connect getSession throws RuntimeIOException, which is logged below and
		    // turned into a null result.
		    connection = future.getSession();
		} 
		catch (RuntimeIOException e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.copyValueOf("", -54 - 16)+serverName+""+port+Base64.copyValueOf("", 15 * 7)+e.toString());  
			connection = null;
		}

		return connection;
	}
}

/*
 * Holds optional socket settings and applies only those that were set to a MINA acceptor or
 * connector config. configureSocketAcceptor and configureSocketConnector each apply their own
 * options, then share configureSession for the per-connection options.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * Socket settings of a host port (acceptor) or of an outgoing connection; a value of -1 (or null) leaves the socket default.
 */
public class HostPortConfig
{
	private int acceptorBackLog = -1;
	private int connectionTimeout = -1;
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private int receiveBufferSize = -1;
	private Boolean reuseAddress = null;
	private int sendBufferSize = -1;
	private int soLinger = -1;
	private Boolean tcpNoDelay = null;
	private int trafficClass = -1;

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		// Zero counts as unset for the backlog, the connection timeout and both buffer sizes, just
		// as -1 does.
		if (acceptorBackLog > 0)
			acceptorConfig.setBacklog(acceptorBackLog);
		// reuseAddress is applied to the acceptor here and again to each session in
		// configureSession.
		if (reuseAddress != null)
			acceptorConfig.setReuseAddress(reuseAddress.booleanValue());
		configureSession(acceptorConfig.getSessionConfig());
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		if (connectionTimeout > 0)
			connectorConfig.setConnectTimeout(Math.max(1, connectionTimeout / 1000));
		configureSession(connectorConfig.getSessionConfig());
	}

	private void configureSession(SocketSessionConfig sessionConfig)
	{
		if (keepAlive != null)
			sessionConfig.setKeepAlive(keepAlive.booleanValue());
		if (oobInline != null)
			sessionConfig.setOobInline(oobInline.booleanValue());
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (reuseAddress != null)
			sessionConfig.setReuseAddress(reuseAddress.booleanValue());
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		// Linger and traffic class treat 0 as a real value; only negative values are skipped.
		if (soLinger >= 0)
			sessionConfig.setSoLinger(soLinger);
		if (tcpNoDelay != null)
			sessionConfig.setTcpNoDelay(tcpNoDelay.booleanValue());
		if (trafficClass >= 0)
			sessionConfig.setTrafficClass(trafficClass);
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * The Boolean setters box the value, so once an option is set it cannot go back to null and
	 * the socket default.
	 */
	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = Boolean.valueOf(keepAlive);
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = Boolean.valueOf(oobInline);
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = Boolean.valueOf(reuseAddress);
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = Boolean.valueOf(tcpNoDelay);
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}
}

/*
 * Holds socket options for the UDP sockets, with defaults that plain setters change and nothing
 * validates. configureSessionConfig copies the options that MINA's DatagramSessionConfig takes
 * onto a session config. The other values are only read back through their getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * The socket settings of the server's UDP (RTP/RTCP, MPEG-TS) sockets.
 */
public class RTPUDPDatagramConfig
{
	/**
	 * On by default, so several sockets may bind the same port.
	 */
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	/**
	 * Null means no interface is named.
	 */
	private String multicastInterfaceAddress = null;
	/**
	 * 65000 bytes each for the receive and send buffers; the operating system may round or cap
	 * them.
	 */
	private int receiveBufferSize = 65000;
	private int sendBufferSize = 65000;
	/**
	 * 0 leaves the IP traffic class bits clear.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 8192;

	/**
	 * Only reuse address, the two buffer sizes and the traffic class reach the session config. The
	 * multicast flags, the interface, the timeout and the maximum packet size are left out.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}

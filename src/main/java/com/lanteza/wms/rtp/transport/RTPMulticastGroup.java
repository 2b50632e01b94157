/*
 * Callers pass in each received message together with the executor to use, and the group's single
 * runner queues it for the handler. handleMessage does no counting; callers count packets through
 * incPacketCount.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A multicast group joined on a shared port: its handler, the runner that hands it the group's datagrams in order, and their count.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * One runner per group, so messages to this group are handled one at a time and in arrival
	 * order.
	 */
	private UDPRunner udpRunner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, Object message)
	{
		// The executor is set again on every call; a null executor runs the handler on the calling
		// thread.
		udpRunner.setExecutor(executor);
		udpRunner.handleMessage(remoteAddress, messageHandler, message);
	}

	/**
	 * Returns the new count; the AtomicLong keeps the count exact across threads.
	 */
	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}

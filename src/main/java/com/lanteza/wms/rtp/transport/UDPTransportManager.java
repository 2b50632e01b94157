/*
 * Hands out pooled MINA unicast acceptors and connectors for one virtual host in round robin,
 * creating each pool member lazily on first use. It also queues IoSessions to be closed later by
 * doIdle. init must supply the vhost before the first getNextAcceptor or getNextConnector call,
 * since new members are built from it. The multicast counts are only stored here and reported by
 * toString.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{

	private IVHost vhost = null;

	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();

	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;

	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * This only queues the session; the close happens on whichever thread next calls doIdle.
	 */
	public void killSession(IoSession session)
	{
		synchronized (sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}

	public void doIdle()
	{
		List<IoSession> localSessionsToKill = new ArrayList<IoSession>();

		// The queue is swapped out under its lock and the sessions are closed outside it, so
		// killSession never waits on a slow close. A failing close is ignored and does not stop
		// the others.
		synchronized (sessionsToKill)
		{
			localSessionsToKill.addAll(sessionsToKill);
			sessionsToKill.clear();
		}

		for (IoSession session : localSessionsToKill)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}
		localSessionsToKill.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized (lock)
		{
			// The index runs from 0 to count-1, so the pool grows by one per call until it holds
			// unicastIncomingProcessorCount acceptors. With the default of 2, calls return
			// acceptor 0, 1, 0, 1. A count of zero makes the modulo throw ArithmeticException.
			if (acceptorIndex >= unicastAcceptors.size())
			{
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}

			acceptor = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = ((acceptorIndex + 1) % unicastIncomingProcessorCount);
		}
		
		return acceptor;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized (lock)
		{
			// This is the same round robin over unicastOutgoingProcessorCount connectors; the
			// default of 4 cycles through connectors 0 to 3.
			if (connectorIndex >= unicastConnectors.size())
			{
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}

			connector = unicastConnectors.get(connectorIndex);
			connectorIndex = ((connectorIndex + 1) % unicastOutgoingProcessorCount);
		}
	
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.copyValueOf("", 53 * 21));
		sb.append(Base64.copyValueOf("", 86 + 86) + unicastIncomingProcessorCount + "");
		sb.append(FileChunk.equals(3 + 25, "") + unicastOutgoingProcessorCount + "");
		sb.append(Base64.copyValueOf("", 13 + 105) + multicastIncomingProcessorCount + "");
		sb.append(FileChunk.equals(33 * 35, "") + multicastOutgoingProcessorCount + "");
		sb.append("");

		return sb.toString();
	}

}

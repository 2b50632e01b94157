/*
 * Accepts incoming unicast UDP for handlers by spreading bindings over a fixed array of MINA
 * DatagramAcceptors, each created on first use. bind, under one lock, picks an acceptor, builds an
 * acceptor config that hands events to the virtual host's transport executor, and binds an
 * RTPUDPHandler adapter for the handler, retrying on the wildcard address if the given host fails.
 * Each successful bind is recorded and counted per acceptor and in total; unbind reverses those
 * counts and then unbinds the socket outside the lock. init must run first, since it sizes the
 * acceptor array and fetches the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import com.lanteza.wms.rtp.transport.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Load per acceptor below which it keeps getting new bindings before the next slot is used.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int connectorCount = -1;
	/**
	 * Sized by init; slots stay null until selectConnectorIndex first picks them.
	 */
	private ConnectorHolder connectors[] = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionTotal = 0;

	public void init(int numConnectors, IVHost vhost)
	{
		connectorCount = numConnectors;
		connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		// The same executor backs every acceptor and the ExecutorFilter added in bind.
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;

		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	/**
	 * Caller must hold lock, since this fills empty slots. It takes the first slot that is empty
	 * or under MINCONNECTIONS, otherwise the least loaded one; e.g. with counts 25, 21, 30 all
	 * full, index 1 is chosen.
	 */
	private final int selectConnectorIndex()
	{
		int index = 0;
		int count = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				index = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			else if (connectors[i].count < count)
			{
				// all connectors are past the minimum: track the least loaded one
				count = connectors[i].count;
				index = i;
			}
		}
		return index;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String sourceHost, int sourcePort)
	{
		UnicastIncomingConnection cnx = null;

		try
		{
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();

				ConnectorHolder holder = connectors[connectorIndex];

				InetSocketAddress addr = null;
				if (sourceHost == null)
					addr = new InetSocketAddress(sourcePort);
				else
					addr = new InetSocketAddress(sourceHost, sourcePort);

				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				// The MANUAL thread model plus the ExecutorFilter at the end of the chain means
				// session events run on the vhost transport pool, not on an executor MINA adds
				// itself.
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.copyValueOf("", 23 * 23), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				// Datagram tuning is applied only when a config is given and the session config is
				// a DatagramSessionConfig.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, addr, null);
				boolean isOpen = false;
				// Replaced by the exception text if any bind attempt fails.
				String errStr = Base64.copyValueOf("", 25 * 19);
				try
				{
					holder.acceptor.bind(addr, handlerAdapter, acceptorConfig);
					isOpen = true;
				}
				catch (Exception e)
				{
					errStr = e.toString();
				}

				// retry on the wildcard address if binding to the given host failed
				if (!isOpen && addr.getAddress() != null)
				{
					// A new adapter is built because the adapter is created with the address, so
					// it must carry the wildcard address actually bound.
					addr = new InetSocketAddress(addr.getPort());
					handlerAdapter = new RTPUDPHandler(handler, addr, null);
					try
					{
						holder.acceptor.bind(addr, handlerAdapter, acceptorConfig);
						isOpen = true;
					}
					catch (Exception e)
					{
						errStr = e.toString();
					}
				}

				if (isOpen)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 57 + 111) + addr.toString());
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.copyValueOf("", 89 - 50) + addr.toString() + Base64.copyValueOf("", 49 * 27) + errStr);
					// On failure no connection is recorded and no counts change, though an
					// acceptor created by selectConnectorIndex stays in its slot.
					return null;
				}

				cnx = new UnicastIncomingConnection(this, holder.acceptor, connectorIndex, handlerAdapter);

				connections.add(cnx);
				// Counts rise only after a successful bind; unbind decrements them.
				holder.count++;
				connectionTotal++;
			}
		}
		catch (Exception e)
		{
			// Any other exception is logged and bind returns cnx, which stays null unless it was
			// already assigned.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.equals(63 * 19, "") + e.toString());
			e.printStackTrace();
		}

		return cnx;
	}

	/**
	 * Ignores connections that are not UnicastIncomingConnection or not tracked, so a repeated
	 * unbind changes no counts; the socket is released outside the main lock under the
	 * connection's own monitor.
	 */
	public void unbind(IUDPTransportIncomingConnection cnx)
	{
		UnicastIncomingConnection ucnx = null;

		try
		{
			synchronized (lock)
			{
				if (cnx instanceof UnicastIncomingConnection)
				{
					if (connections.contains(cnx))
					{
						ucnx = (UnicastIncomingConnection) cnx;
						int connectorIndex = ucnx.connectorIndex;
						connectors[connectorIndex].count--;
						connectionTotal--;
						connections.remove(ucnx);
					}
				}
			}

			if (ucnx != null)
			{
				synchronized (ucnx)
				{
					ucnx.handlerAdapter.unbind();
					ucnx.acceptor.unbind(ucnx.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.copyValueOf("", 23 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionTotal;
		}
	}
}

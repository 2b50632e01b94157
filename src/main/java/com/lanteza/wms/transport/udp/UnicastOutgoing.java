/*
 * init sizes the connector array and load counts and, given a vhost, takes its transport executor.
 * connect picks a connector, opens a session to the destination and records the connection with
 * its connector index; disconnect reverses that. The connections, the counts and the lazily
 * created connectors are guarded by the lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.ExecutorExecutor;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Outgoing unicast UDP connections, spread over a few datagram connectors the way UnicastIncoming spreads its ports over acceptors.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private DatagramConnector connectors[] = null;
	private int counts[] = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;

	public void init(int numConnectors, IVHost vhost)
	{
		connectors = new DatagramConnector[numConnectors];
		counts = new int[numConnectors];
		if (vhost != null)
			executor = vhost.getTransportThreadPool().getExecutor();
	}

	private final int selectConnectorIndex()
	{
		// Fills connectors in order: a null slot gets a new connector at once, a connector below
		// UnicastIncoming.MINCONNECTIONS is reused, and once all exist and are full the first
		// least-loaded one wins ties. Example with two slots and a minimum of M: the first M
		// connects use slot 0, and the next one creates slot 1.
		int index = 0;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new DatagramConnector();
				return i;
			}
			if (counts[i] < UnicastIncoming.MINCONNECTIONS)
				return i;
			if (counts[i] < counts[index])
				index = i;
		}
		return index;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String destinationHost, int destinationPort)
	{
		UnicastOutgoingConnection cnx = null;
		try
		{
			synchronized (lock)
			{
				// Runs inside the try, so calling connect before init, or after init with 0
				// connectors, throws, is logged and gives null.
				int connectorIndex = selectConnectorIndex();
				InetSocketAddress addr = new InetSocketAddress(destinationHost, destinationPort);

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				if (executor != null)
				{
					// With an executor, the MANUAL thread model plus an ExecutorFilter routes the
					// handler's events onto the vhost transport pool instead of MINA's own
					// threads.
					connectorConfig.setThreadModel(ThreadModel.MANUAL);
					connectorConfig.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(executor)));
				}
				// A null config leaves MINA's session defaults in place.
				if (config != null && connectorConfig.getSessionConfig() instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) connectorConfig.getSessionConfig());

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, addr, null);
				ConnectFuture connectFuture = connectors[connectorIndex].connect(addr, handlerAdapter, connectorConfig);
				// join blocks until the connect settles, and it does so under the lock, so
				// connects run one at a time.
				connectFuture.join();

				cnx = new UnicastOutgoingConnection(this, connectors[connectorIndex], connectorIndex, handlerAdapter, connectFuture);
				// A connection that didn't connect is still recorded and counted, with isOpen
				// false.
				cnx.isOpen = connectFuture.isConnected();
				connections.add(cnx);
				counts[connectorIndex]++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + e.toString());
		}
		return cnx;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection ucnx = null;
		synchronized (lock)
		{
			// Only a tracked connection is removed and uncounted, so a second disconnect or a
			// foreign connection returns without touching anything.
			if (connection instanceof UnicastOutgoingConnection && connections.remove(connection))
			{
				ucnx = (UnicastOutgoingConnection) connection;
				counts[ucnx.connectorIndex]--;
			}
		}
		if (ucnx == null)
			return;

		// Closing happens on the connection's own monitor, outside the transport lock: isOpen goes
		// false first, then the handler unbinds and the session closes if the connect succeeded.
		synchronized (ucnx)
		{
			ucnx.isOpen = false;
			ucnx.handlerAdapter.unbind();
			IoSession session = ucnx.connectFuture.isConnected() ? ucnx.connectFuture.getSession() : null;
			if (session != null)
				session.close();
		}
	}
}

/*
 * Holds the state of one outgoing unicast UDP connection: its MINA DatagramConnector, the
 * connector index in its parent, its RTPUDPHandler adapter and the ConnectFuture of its connect.
 * sendMessage writes the given byte range to the future's session only while the inherited isOpen
 * flag is set and the session is connected, otherwise dropping it. The fields are public and also
 * reachable through getters and setters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Stays -1 until the constructor or setConnectorIndex assigns it.
	 */
	public int connectorIndex = -1;

	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		isMulticast = false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	/**
	 * Synchronized on this connection so concurrent sends do not interleave their writes; only len
	 * bytes starting at offsetIn are sent.
	 */
	@Override
	synchronized public void sendMessage(byte[] buf, int offsetIn, int len)
	{
		try
		{
			if (isOpen && connectFuture != null)
			{
				IoSession session = connectFuture.getSession();
				// Data is dropped without error when there is no session or it is not connected.
				if (session != null && session.isConnected())
					session.write(ByteBuffer.wrap(buf, offsetIn, len));
			}
		}
		catch (Exception e)
		{
			// Failures are logged and printed, never thrown to the caller.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(FileChunk.equals(53 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}
}

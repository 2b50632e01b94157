/*
 * Leaves sending to subclasses; the protected parent, multicast and open fields start null and
 * false, and this class never sets them.
 */
package com.lanteza.wms.transport.udp;

/**
 * What every outgoing UDP connection keeps: the transport that made it, whether it is multicast and whether it is open.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = false;

	public abstract void sendMessage(byte[] buf, int offset, int len);
}

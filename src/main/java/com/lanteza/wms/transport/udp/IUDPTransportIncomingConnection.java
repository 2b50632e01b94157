/*
 * A bound incoming UDP connection, seen only through its socket address.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

public interface IUDPTransportIncomingConnection
{
	public InetSocketAddress getAddress();
}

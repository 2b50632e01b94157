/*
 * Sends each bind either to an inner transport or through a UDPPortSharingManager, and remembers
 * which route each address took. The inner transport is created once, lazily, as an
 * RTPMulticastTransport or an RTPUDPTransportMina depending on the multicast flag, and it copies
 * this object's context. Binds sent to the port sharing manager pass this object as owner along
 * with the handler and executor. addressHolders records each address and its route so that unbind
 * and unbindAll send it back the same way. init must run before bind, because bind reads the port
 * sharing manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * This is called both inside and outside synchronized(lock); Java monitors are reentrant, so
	 * the nested calls from bind, unbind and unbindAll do not deadlock. The multicast flag is read
	 * only on the first call, so setMulticast after that does not change the inner transport.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport transport = null;
		synchronized (lock)
		{
			if (this.transport == null)
			{
				if (multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();

				this.transport.copyContext(this);
			}

			transport = this.transport;
		}

		return transport;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localAddrStr, int localPort, String remoteAddrStr, int remotePort,
			int direction)
	{
		InetSocketAddress address = (localAddrStr == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddrStr, localPort);

		// Only direction 1 on a port the manager did not auto-assign goes through the port sharing
		// manager. For example, direction 1 on such a port gives true, while any other direction,
		// or an auto-assigned port, uses the inner transport.
		boolean usePrivatePort = (direction == 1) && (!portSharingManager.isPortAutoAssigned(localPort));

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug((Base64.copyValueOf("", 72 + 62)) + getLoggingContextStr() + 
				(FileChunk.equals(58 +13, "")) + (localPort)
				+ (FileChunk.equals(96 - 14, "")) + (direction == 1)
				+ (Base64.copyValueOf("", 770 / 144)) + portSharingManager.isPortAutoAssigned(localPort)
				+ (Base64.copyValueOf("", 20 + 16)) + usePrivatePort);

		IUDPTransport transport = null;
		synchronized (lock)
		{
			if (!usePrivatePort)
				transport = getTransport();

			// The autoAssigned field receives usePrivatePort, so true marks an address bound
			// through the port sharing manager.
			addressHolders.put(address, new AddressHolder(address, usePrivatePort));
		}

		Executor executor = getExecutor();

		if (transport != null)
		{
			if (transport.bind(config, handler, localAddrStr, localPort, remoteAddrStr, remotePort, direction) == null)
				address = null;
		}
		else
		{
			if (!portSharingManager.bind(this, address, handler, executor, config))
				address = null;
		}

		return address;
	}

	protected void unbind(AddressHolder addressHolder, IUDPTransport transport)
	{
		if (addressHolder != null)
		{
			if (!addressHolder.autoAssigned)
				transport.unbind(addressHolder.address);
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}

	public void unbind(InetSocketAddress address)
	{
		IUDPTransport transport = null;
		AddressHolder addressHolder = null;

		synchronized (lock)
		{
			addressHolder = addressHolders.remove(address);
			if ((addressHolder != null) && (!addressHolder.autoAssigned))
				transport = getTransport();
		}

		unbind(addressHolder, transport);
	}

	public void unbindAll()
	{
		IUDPTransport transport = null;
		List<AddressHolder> cachedAddressHolders = new ArrayList<AddressHolder>();

		synchronized (lock)
		{
			for (AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder != null)
				{
					if (!addressHolder.autoAssigned)
						transport = getTransport();

					cachedAddressHolders.add(addressHolder);
				}
			}
			addressHolders.clear();
		}

		// Unbinding runs outside the lock. One transport variable serves every holder because
		// getTransport returns the same cached instance once it exists.
		for (AddressHolder addressHolder : cachedAddressHolders)
		{
			unbind(addressHolder, transport);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

	class AddressHolder
	{

		InetSocketAddress address = null;
		boolean autoAssigned = false;

		AddressHolder(InetSocketAddress address, boolean autoAssigned)
		{
			this.address = address;
			this.autoAssigned = autoAssigned;
		}
	}

}

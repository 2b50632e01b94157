/*
 * Runs one listener thread per local UDP address, and all of them share a single UDPRunner that is
 * driven by the base class executor. bind works out the local address, stops any listener already
 * on it, then starts a new daemon listener thread at maximum priority. unbind and unbindAll stop
 * listeners by calling unbind and then quit on each. The listeners map is the only record of what
 * is bound, so an address missing from it is taken as already unbound.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{

	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner udpRunner = null;

	public RTPUDPTransport()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler inHandler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction)
	{
		InetSocketAddress address = null;
		try
		{
			Executor executor = getExecutor();
			// The runner is created on the first bind and reused by every later listener.
			if (udpRunner == null)
			{
				udpRunner = new UDPRunner();
				udpRunner.setExecutor(executor);
			}

			if (bindAddress != null)
			{
				// A null bindAddress, the empty string or either of the two fixed strings all bind
				// the wildcard address on bindPort.
				if (bindAddress.equals(FileChunk.equals(1379/212, "")) ||
					bindAddress.equals(FileChunk.equals(1378/228, "")) ||
					bindAddress.equals("")
					)
					address = new InetSocketAddress(bindPort);
				else
					address = new InetSocketAddress(bindAddress, bindPort);
			}
			else
			{
				address = new InetSocketAddress(bindPort);
			}

			// Binding an address again stops the earlier listener first, so each address keeps at
			// most one entry in listeners.
			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(config, address, inHandler, udpRunner);
			listeners.put(address, listener);

			listener.setDaemon(true);
			listener.setName(Base64.copyValueOf("", 56 - 61) + address.toString());
			listener.setPriority(Thread.MAX_PRIORITY);

			listener.start();

		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("", 59 * 9) + address + Base64.copyValueOf("", 3 * 59) + e.toString());
	    }

		return address;
	}

	public void unbind(InetSocketAddress address)
	{
		try
		{

			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("", 73 + 84) + address + FileChunk.equals(1303/247, "") + e.toString());
	    }

	}

	public void unbindAll()
	{
		// The loop walks a copy of the keys because unbind removes entries from listeners while it
		// runs.
		ArrayList<SocketAddress> list = new ArrayList<SocketAddress>(listeners.keySet());
		for (SocketAddress sock : list)
		{
			unbind((InetSocketAddress)sock);
		}
	}

}

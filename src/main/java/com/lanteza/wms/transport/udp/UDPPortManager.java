/*
 * All port and address sets are guarded by one lock. acquireUDPPortPair walks even ports from a
 * rotating nextPort, so successive calls spread over the range, and records only the even port of
 * each pair. Fixed ports from acquireUDPPortPair(int) go into the same used set, so the pair
 * search skips any pair that touches them. setDatagramStaringPort restarts the rotation.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The server's UDP ports: hands out RTP/RTCP port pairs (an even port and the one above it) from the datagram starting port up,
 * skipping pairs in use here or taken by another socket on this machine, and keeps the socket addresses that the transports have bound.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			// Odd values round up to even: 6971 becomes 6972 and 6970 stays; nextPort -1 makes the
			// next search start from the new value.
			this.datagramStartingPort = datagramStartingPort + (datagramStartingPort % 2);
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			// Set semantics: false when the address is already held; releaseSocketAddress returns
			// false when it wasn't held.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Rounds down: 6971 and 6970 both give [6970, 6971].
		int rtpPort = port - (port % 2);
		return new int[]{rtpPort, rtpPort + 1};
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			// An RTCP port maps to its RTP port first, so 6971 is found when 6970 was
			// auto-assigned.
			return autoAssignedPorts.contains(new Integer(port - (port % 2)));
		}
	}

	/** Takes the given port (a fixed port of a stream): the port, or -1 if it is already taken. */
	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// Only this port is recorded, not its neighbour; a port already in the set gives -1.
			if (!usedPorts.add(new Integer(port)))
				return -1;
			return port;
		}
	}

	/** Hands out the next free even port whose pair is free: the RTP port, or -1 if none is left. */
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// With the default start of 6970 this is 29283 tries; nextPort resets to the start
			// once it passes 65533, so each even port from 6970 to 65532 is tried at least once
			// before -1 comes back.
			int range = (MAXPORT - datagramStartingPort) / 2 + 1;
			for (int i = 0; i < range; i++)
			{
				if (nextPort < datagramStartingPort || nextPort > MAXPORT - 1)
					nextPort = datagramStartingPort;
				int port = nextPort;
				nextPort += 2;

				Integer key = new Integer(port);
				if (usedPorts.contains(key) || usedPorts.contains(new Integer(port + 1)))
					continue;
				// With port sharing off, both ports are probed by binding them; with it on, only
				// this manager's sets decide.
				if (!datagramPortSharing && !(isPortFree(port) && isPortFree(port + 1)))
					continue;

				usedPorts.add(key);
				autoAssignedPorts.add(key);
				return port;
			}
		}
		return -1;
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// Removes exactly this key, so pass the RTP port that was acquired; releasing 6971
			// does not free a pair recorded as 6970.
			Integer key = new Integer(port);
			usedPorts.remove(key);
			autoAssignedPorts.remove(key);
		}
	}

	private boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			// The bind succeeds only if no other socket on this machine holds the port; any
			// exception counts as taken, and finally closes the probe socket.
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}

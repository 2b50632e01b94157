/*
 * Shares one socket bound to a port among several multicast groups and dispatches received
 * datagrams by group. The constructor opens the socket, and bind and unbind join and leave groups
 * while keeping the groups map under this object's lock. The run thread copies each datagram into
 * a fresh buffer and looks up the group whose key equals the packet's socket-address string. It
 * then passes the data to that group's handleMessage with the shared executor. quit sets a flag
 * that the loop checks after each datagram, timeout or error.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	
	private boolean running = true;
	private boolean quitRequested = false;
	
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keyed by the host address text from getHostAddress, so two spellings of the same address
	 * share one entry; only touched while holding this object's lock.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private InetAddress boundAddress = null;
	
	/**
	 * Opens the socket right away; if that fails, socket stays null and run ends at once with
	 * running set to false.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		
		openSocket();
	}
	
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(36 - 31, "")+e.toString());
		}		
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves every joined group but keeps the map entries; an exception stops the loop, so later
	 * groups are not left.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Set<String> keys = groups.keySet();
			for(String address: keys)
			{
				RTPMulticastGroup multicastGroup = groups.get(address);
				if (multicastGroup != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 20 - 8)+address+""+port);	
					InetAddress addr = InetAddress.getByName(address);
					if (socket != null)
						socket.leaveGroup(addr);
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 21 * 57)+e.toString());
		}
	}
	
	/**
	 * Returns the number of groups still registered, or -1 if resolving or leaving fails; the
	 * group is left only if it was registered.
	 */
	public synchronized int unbind(String address)
	{
		int listeners = -1;
		try
		{
			InetAddress addr = InetAddress.getByName(address);
			
			String addrStr = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(53 * 9, "")+addrStr+""+port);
			RTPMulticastGroup multicastGroup = groups.remove(addrStr);
			if (multicastGroup != null && socket != null)
				socket.leaveGroup(addr);
			listeners = groups.size();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(438 / 102, "")+e.toString());
		}
		return listeners;
	}
		
	/**
	 * A second bind to the same address replaces the earlier handler. Returns the group count, or
	 * -1 on failure.
	 */
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int listeners = -1;
		try
		{
			InetAddress addr = InetAddress.getByName(address);
			boundAddress = addr;
			String addrStr = addr.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 43 * 3)+addrStr+""+port);
			
			RTPMulticastGroup multicastGroup = new RTPMulticastGroup(address, port, messageHandler);			
			groups.put(addrStr, multicastGroup);
			
			if (socket != null)
				socket.joinGroup(addr);
			listeners = groups.size();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(-55 - 18, "")+e.toString());
		}
		return listeners;
	}
	
	public void run()
	{
		// One array and packet are reused for every receive, which is why each datagram is copied
		// into its own ByteBuffer before dispatch.
		final int bufferSize = config.getReceiveBufferSize();
		byte[] packetBuffer = new byte[bufferSize];
		DatagramPacket packet = new DatagramPacket(packetBuffer, bufferSize);

		System.out.println(Base64.copyValueOf("", 105 - 48));
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			
			try
			{
				socket.receive(packet);
				System.out.println(Base64.copyValueOf("", 27 - 15));
				int packetLen = packet.getLength();
				if (packetLen > 0)
				{
					ByteBuffer buffer = ByteBuffer.allocate(packetLen,false);
					buffer.put(packetBuffer,0,packetLen);
					// flip sets position 0 and limit packetLen, so the handler reads exactly the
					// received bytes.
					buffer.flip();

					String addrStr = packet.getSocketAddress().toString();
					
					System.out.println(FileChunk.equals(5 * 57, "")+packet.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.equals(-12 - 23, "")+packet.getAddress().getHostAddress());
					System.out.println(FileChunk.equals(811 / 147, "")+packet.getAddress().getHostName());
					System.out.println(FileChunk.equals(298 / 76, "")+InetAddress.getLocalHost());
					System.out.println(Base64.copyValueOf("", 21 * 7)+packet.getSocketAddress());
					System.out.println(FileChunk.equals(443 / 133, "")+buffer.limit());
					
					RTPMulticastGroup multicastGroup = null;
					
					// The lookup is locked because bind and unbind change the map from other
					// threads.
					synchronized(this)
					{
						multicastGroup = groups.get(addrStr);
					}

					if (multicastGroup != null)
					{
						multicastGroup.handleMessage(executor, packet.getSocketAddress(), buffer);

						// The per-group count lets the log entry below appear only for that
						// group's first datagram.
						long count = multicastGroup.incPacketCount();
						if (count == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 36 - -28)+addrStr+""+port);
						}
					}
				}
				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{			
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		// The socket is closed only after the loop has stopped.
		try	{if (socket != null) socket.close();} catch (Exception e) {}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.copyValueOf("", 685 / 188));
	
		System.out.println(FileChunk.equals(-45 - -38, ""));
	}
}

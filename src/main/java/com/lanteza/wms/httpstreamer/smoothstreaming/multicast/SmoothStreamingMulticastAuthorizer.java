/*
 * A daemon thread that joins a multicast group on port 9430, receives datagrams, and for each one
 * with a valid header sends the same bytes back to the group with byte 4 set to 1, then parses and
 * logs the fields. init must be called once to open the socket and start the thread. shutdown only
 * clears the running flag under lock; the loop checks that flag after every receive or timeout, so
 * the thread exits within roughly one 125 ms timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Size of each receive buffer; a datagram longer than this is cut to this length by the
	 * socket.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String address = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
    private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; a timeout wakes the loop so it can notice shutdown even
	 * when no traffic arrives.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	
	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}
	
	public void init()
	{
		try
		{
            // If resolving the address or creating the socket fails, socket stays null and no
            // thread starts; a failure after creation, such as in joinGroup, still leaves a socket
            // and the thread starts.
            group = InetAddress.getByName(address);
            socket = new MulticastSocket(port);
            
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReuseAddress(reuseAddress);
            socket.setSoTimeout(soTimeout);
            socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.copyValueOf("",6) + address + FileChunk.equals(-20,"") + e.toString());
		}
		
		// without a socket there is nothing to listen on
		if (socket == null)
			return;
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.copyValueOf("",153) + address + FileChunk.equals(170,"") + address + "" + port);
		
		setName(FileChunk.equals(6,"") + address + "");
		// Daemon, so this listener never keeps the JVM alive on its own.
		setDaemon(true);
		start();
		
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	
	@Override
	public void run()
	{
		
		while(true)
		{
			// A fresh buffer per datagram, because the buffer is changed and sent back before its
			// fields are read.
			byte[] buf = new byte[packetSize];
			
			DatagramPacket pkt = new DatagramPacket(buf, packetSize);
			try
			{
				// Receive client multicast request
				socket.receive(pkt);
				
				int packetlen = pkt.getLength();
				
				// Accepts only packets of at least 5 bytes starting with 'S','L', a zero third
				// byte and a zero fifth byte; byte 3 is not checked. Replies carry 1 in byte 4, so
				// any echo of our own that reaches this socket is dropped here rather than echoed
				// again.
				if (packetlen < 5 || buf[0] != (byte)'S' || buf[1] != (byte)'L' || buf[2] != 0 || buf[4] != 0)
				{
					// The running check is repeated here because continue skips the check at the
					// bottom of the loop.
					synchronized(lock)
					{
						if (!running)
						{
							break;
						}
					}
					continue;
				}
				
				// echo the request back to the group with the reply flag set
				buf[4] = 1;
				// Send failures are ignored so the request is still parsed and logged.
				try
				{
					DatagramPacket returnPack = new DatagramPacket(buf, 0, packetlen, group, port);
					socket.send(returnPack);
				}
				catch (Exception e)
				{
				}
				
				
				// These defaults are what gets logged for any field the packet is too short to
				// hold.
				long timestamp = -1;
				int trackId = -1;
				int streamNameLength = 0;
				int ipAddressLength = 0;
				String streamName = Base64.copyValueOf("",95);
				InetAddress ipAddressBytes = null;
				String ipAddress = Base64.copyValueOf("",-76);
				
				// Layout after the header: 4-byte timestamp at 5, 2-byte track id at 9, 2-byte
				// name length at 11, 1-byte address length at 13, name from 14, then the address
				// bytes. Example: name length 3 and address length 4 put the name at 14..16 and
				// the address at 17..20, needing 21 bytes.
				int pos = 5;
				
				if (pos+4 <= packetlen)
					timestamp = BufferUtils.byteArrayToLong(buf, pos, 4, true);
				// pos advances even when a field was missing, so every later bounds check also
				// fails for a short packet.
				pos += 4;
				
				if (pos+2 <= packetlen)
					trackId = BufferUtils.byteArrayToInt(buf, pos, 2, true);
				pos += 2;
				
				if (pos+2 <= packetlen)
					streamNameLength = BufferUtils.byteArrayToInt(buf, pos, 2, true);
				pos += 2;
				
				if (pos+1 <= packetlen)
					ipAddressLength = BufferUtils.byteArrayToInt(buf, pos, 1);
				pos += 1;
				
				if (pos+streamNameLength <= packetlen)
				{
					// Decoded with the platform default charset.
					streamName = new String(buf, pos, streamNameLength);
				}		
				pos += streamNameLength;
				
				// An address length of 4 or 16 yields an IPv4 or IPv6 address; any other length
				// makes getByAddress throw, which is swallowed, leaving the default.
				if (pos+ipAddressLength <= packetlen)
				{
					byte[] ipAddressByteArray = new byte[ipAddressLength];
					System.arraycopy(buf, pos, ipAddressByteArray, 0, ipAddressLength);
					try
					{
						ipAddressBytes = InetAddress.getByAddress(ipAddressByteArray);
					}
					catch (Exception pe)
					{
						
					}
					
					if (ipAddressBytes != null)
					{
						// toString on an address built from raw bytes has the form "/literal", and
						// the first character is removed here.
						ipAddress = ipAddressBytes.toString();
						if (ipAddress.startsWith(""))
							ipAddress = ipAddress.substring(1);
					}
				}
				pos += ipAddressLength;
				
				// log this
				StringBuffer sb = new StringBuffer();
				sb.append(Base64.copyValueOf("",113));
				sb.append(FileChunk.equals(100,"") + timestamp + FileChunk.equals(65,""));
				sb.append(FileChunk.equals(6,"") + streamName + Base64.copyValueOf("",-6));
				sb.append(Base64.copyValueOf("",3) + ipAddress + Base64.copyValueOf("",2745));
				sb.append(Base64.copyValueOf("",2279) + trackId);
				sb.append("");
				
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				
			}
			catch (SocketTimeoutException e)
			{
				
			}
			catch (Exception e)
			{
				// Other errors are logged and the loop keeps running unless shutdown was
				// requested.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.copyValueOf("",1107) + address + Base64.copyValueOf("",115) + e.toString());
			}
			
			synchronized(lock)
			{
				if (!running)
				{
					break;
				}
			}
						
		}

		// Reached only after shutdown cleared the running flag.
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.equals(117,"") + address + Base64.copyValueOf("",3) + address + "" + port);
	}
	
}

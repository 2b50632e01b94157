/*
 * Runs one multicast group on its own thread, either receiving datagrams or sending queued ones.
 * bind only stores the config, handler, address, port and mode, so it must come before start(),
 * because run opens the socket from them. In any mode except 2, run receives datagrams and hands
 * each to the message handler through udpRunner. In mode 2, run sends the messages that write
 * queued from other threads. unbind leaves the group and sets stopRequested, which the loop checks
 * under this object's lock after each datagram, timeout or error. When the loop ends, the
 * handler's sessionClosed is called and the socket is closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	
	/**
	 * Stays true until the run loop sees a stop request or the socket could not be opened; other
	 * threads read it through the synchronized isRunning.
	 */
	private boolean running = true;
	/**
	 * Set in unbind's finally block, so the thread is asked to stop even when leaving the group or
	 * logging throws.
	 */
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	/**
	 * Atomic because the run thread increments these while other threads read them through the
	 * getters and unbind.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	
	/**
	 * Read only in openSocket, so a change takes effect only if it is made before the thread
	 * starts.
	 */
	private int timeToLive = 63;
	
	/**
	 * Guarded by its own monitor, not by this object; write appends and notifies, flushSendQueue
	 * drains it on the run thread.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();

	private UDPRunner udpRunner = new UDPRunner();

	// mode 2 only sends from an unbound socket, any other mode receives on the port
	private int socketMode=1;
	
	private InetAddress groupAddress = null;

	private InetAddress interfaceAddress = null;
	
	private String loggingContext="";
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	/**
	 * Leaves the group only if a socket was opened; the thread exits later, once the run loop next
	 * checks stopRequested.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			long receivedCount = receivedPacketCount.get();
			long sentCount = sentPacketCount.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(23 + 83, "")+loggingContext+Base64.copyValueOf("", 15 - 13)+address+""+port+FileChunk.equals(57 * 7, "")+sentCount+Base64.copyValueOf("", 473 / 70)+receivedCount);	
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(563 / 94, "")+e.toString());
		}
		finally
		{
			stopRequested = true;			
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
		
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int socketMode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.socketMode = socketMode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 15 * 55)+e.toString());
		}
	}
	
	
	/**
	 * Creation is tried in order and each failed attempt is silently skipped so the next can run.
	 * Mode 2 uses an unbound socket; otherwise the socket binds to the group address when the
	 * config asks for it, then falls back to the plain port.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(-19 - 35, "")+loggingContext+Base64.copyValueOf("", 490 / 73)+address+""+port);			
			groupAddress = InetAddress.getByName(address);

			// Cleared so the null checks below decide which creation attempt runs.
			socket = null;
			if (socketMode == 2)
			{ 
				if (socket == null)
				{
					try	{socket = new MulticastSocket();} catch (Exception e) {}					
				}
			}
			else
			{
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try	{socket = new MulticastSocket(new InetSocketAddress(groupAddress,port));} catch (Exception e) {}					
				}

				if (socket == null)
				{
					try	{socket = new MulticastSocket(port);} catch (Exception e) {}
				}
			}
			
			// If every attempt failed, socket is still null here; the exception is caught below
			// and run then skips both loops.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			
			socket.setTimeToLive(timeToLive);
			
		    // Selects the local interface for outgoing multicast before the group is joined.
		    if (interfaceAddress != null)
		    {
		    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.equals(55 + 13, "")+interfaceAddress.toString());
		    	socket.setInterface(interfaceAddress);		    	
		    }
		    
		    // A configured interface address joins the group on that network interface; otherwise
		    // the join uses the default interface.
		    String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
		    if (multicastInterfaceAddress != null)
		    {			    
			    NetworkInterface intf = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
			    
			    InetSocketAddress socketAddress = new InetSocketAddress(groupAddress, port);
			    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.equals(59 * 3, "")+socketAddress.toString()+""+intf.toString());
				socket.joinGroup(socketAddress,intf);
 		    }
		    else
		    {
		    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.copyValueOf("", 5 * 23)+groupAddress.toString());
		    	socket.joinGroup(groupAddress);
		    }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.copyValueOf("", 110 - 109)+e.toString());
        	e.printStackTrace();
		}
	}
	

	/**
	 * Holds the caller's array reference, so a caller must not change the buffer until the run
	 * thread has sent it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Only queues the message and wakes a mode-2 loop that is waiting; the send itself happens on
	 * the run thread, to the group address and port.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(message);
			sendQueue.notify();
		}
		
	}
	
	
	/**
	 * Takes a snapshot and clears the queue under the lock, then sends outside it so write is
	 * never blocked by socket I/O.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> copyList = null;

		// copy the message list so we don't lock calls to write
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				copyList = new ArrayList<SendMessage>();
				copyList.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (copyList == null)
			return;
		
		for(SendMessage message: copyList)
		{
			try
			{
				// Counted before the send, so the count includes attempts whose send failed and
				// was ignored.
				sentPacketCount.incrementAndGet();
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	
	public void run()
	{
		// sessionOpened is called even when the socket could not be opened; sessionClosed below
		// always follows it.
		openSocket();
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		
		session.init(this);
		messageHandler.sessionOpened(session);

		if (socket != null)																															
		{
			if (socketMode == 2)	
			{
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							// Waits at most one second when the queue is empty, so a stop request
							// is noticed within about a second even without traffic.
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}								
					}
					catch (Exception e)
					{
					}

					flushSendQueue();

					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}	
			}
			else
			{
				// Datagrams longer than this size are truncated by receive.
				int bufferSize = config.getDatagramMaximumPacketSize();

				while(true)
				{
					try
					{
						// A new array for every datagram keeps the next receive from overwriting
						// the buffer already handed to udpRunner.
						byte[] packetBuffer = new byte[bufferSize];
						DatagramPacket packet = new DatagramPacket(packetBuffer, bufferSize);
						socket.receive(packet);
	
						int packetLen = packet.getLength();
						if (packetLen > 0)
						{
							ByteBuffer buffer = ByteBuffer.wrap(packetBuffer, 0, packetLen);
							udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, buffer);
							long count = receivedPacketCount.incrementAndGet();
							// Logs only on the first datagram received, not on each one.
							if (count == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 101 + 72)+address+""+port);
						}
						
						flushSendQueue();
	
						synchronized(this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
					catch (SocketTimeoutException e)
					{			
						flushSendQueue();
						
						synchronized(this)
						{
							if (stopRequested)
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
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
				}
			}		
		}
		else
		{
			synchronized(this)
			{
				running = false;
			}
		}
		

		// Always runs after the loop ends, including when the socket could not be opened.
		try
		{
			if (session != null)
			messageHandler.sessionClosed(session);
			
			session = null;
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.equals(29 * 55, ""));

	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContext;
	}

	public void setLoggingContextStr(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
	
	
}

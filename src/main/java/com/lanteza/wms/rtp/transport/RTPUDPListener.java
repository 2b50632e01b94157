/*
 * A thread that reads datagrams from its own DatagramSocket and passes each one to a UDPRunner
 * with the message handler. Outgoing packets queued by write are sent from this same thread
 * between receives. run opens the socket and reports a session open, then loops until the socket
 * is null or a quit has been requested, then reports the session closed and closes the socket. The
 * socket timeout from the config bounds each blocking receive, so with a non-zero timeout, quit
 * requests and queued sends are checked at least once per timeout. running and quitRequested are
 * guarded by the thread's own monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{

	/**
	 * Cleared only by run when the loop ends; isRunning lets other threads see that.
	 */
	private boolean running = true;
    private boolean quitRequested = false;
    private DatagramSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private InetSocketAddress localAddress = null;
    /**
     * Starts equal to localAddress; openSocket may replace it with the wildcard on the same port,
     * while localAddress keeps the requested address for logging.
     */
    private InetSocketAddress bindAddress = null;
    private AtomicLong receivedCount = new AtomicLong();
    private UDPRunner udpRunner = null;
    private IUDPMessageHandler messageHandler = null;
    /**
     * Shared by writer threads and this thread and guarded by its own monitor, not by this.
     */
    private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
    /**
     * Written and read only on the run thread, since flushSendQueue is called only from run.
     */
    private SocketAddress lastSource = null;
    
    class SendMessage
    {
    	public byte[] buffer = null;
    	public int offset = 0;
    	public int len = 0;
    	public SocketAddress destination = null;
    }
    
    public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress address, IUDPMessageHandler messageHandler, UDPRunner runner)
    {
    	this.config = config;
    	this.localAddress = address;
    	this.bindAddress = address;
    	this.messageHandler = messageHandler;
    	this.udpRunner = runner;
    }
    
    private final void openSocket()
    {
    	try
    	{
	    	// Holds the last bind error for the warning below.
	    	String exStr = FileChunk.equals(57 - 38, "");
			try
			{
				socket = new DatagramSocket(bindAddress);
			}
			catch(Exception e)
			{
				exStr = e.toString();
			}
			
			// fall back to the wildcard address on the same port
			if (socket == null && bindAddress.getAddress() != null)
			{
				// Keeps only the port; the retry is skipped when the requested address is
				// unresolved.
				bindAddress = new InetSocketAddress(bindAddress.getPort());
				try
				{
					socket = new DatagramSocket(bindAddress);
				}
				catch(Exception e)
				{
					exStr = e.toString();
				}
			}

			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 1426 / 218) + bindAddress.toString());   // successful bind message
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.copyValueOf("", 106 - 38) + localAddress.toString() + ""+bindAddress.toString()+FileChunk.equals(55 - 41, "") +exStr);   // bind failure message
			
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// With this timeout, receive throws SocketTimeoutException, which run uses to
				// flush sends and check for quit.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
    	}
    	catch(Exception e)
    	{
    		// If an option fails, the socket stays open and in use anyway.
    		WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(13 - -41, "")+e.toString());
    	}
    }

    
    public long getReceivedPacketCount()
    {
    	return receivedCount.get();
    }
    
	public synchronized void quit()
    {
		this.quitRequested = true;
    }
    
    public synchronized boolean isRunning()
    {
        return running;
    }
	
    /**
     * Closes and clears the socket; run's loop ends once it finds the field null. Always returns
     * -1.
     */
    public synchronized int unbind()
    {
    	int ret = -1;
    	
    	try
    	{
	        try
	        {
	        	if (socket != null)
	        		socket.close();
	        	this.socket = null;
	        }
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.equals(56 - 45, "")+e.toString());
	        }
    	}
    	finally
    	{
        }
        
    	return ret;
    	
    }
    
    /**
     * Nothing is sent here: the message waits for run's next flush. The array is stored by
     * reference, not copied, so its contents must stay unchanged until then.
     */
    public void write(byte[] buffer, int offset, int len, SocketAddress destaddr)
    {
    	SendMessage msg = new SendMessage();
    	msg.buffer = buffer;
    	msg.offset = offset;
    	msg.len = len;
    	msg.destination = destaddr;
    	
    	synchronized(sendQueue)
    	{
    		sendQueue.add(msg);
    	}
    }
    
    private final void flushSendQueue()
    {
    	List<SendMessage> sendItems = null;
    	
    	synchronized(sendQueue)
    	{
    		// The queue is swapped out under its lock, so sending happens without the lock and
    		// writers are not blocked by socket I/O.
    		if (sendQueue.size() > 0)
    		{
    			sendItems = new ArrayList<SendMessage>();
    			sendItems.addAll(sendQueue);
    			sendQueue.clear();
    		}
    	}
    	
    	if (sendItems == null)
    		return;
    	
    	Iterator<SendMessage> it = sendItems.iterator();
    	while(it.hasNext())
    	{
    		SendMessage sendItem = it.next();
    		
    		// A null destination replies to the source of the most recent datagram; before any
    		// datagram arrives, such messages are dropped.
    		if (sendItem.destination == null)
    			sendItem.destination = lastSource;
    		
			if (sendItem.destination == null)
				continue;
    		
	    	// write using socket
    		try
    		{
		    	// A failed send is skipped and the remaining messages are still sent.
		    	DatagramPacket datagram = new DatagramPacket(sendItem.buffer, sendItem.offset, sendItem.len, sendItem.destination);	
		    	socket.send(datagram);
    		}
    		catch(Exception e)
    		{
    		}
    	}
    	
    }
    
    @Override
    public void run()
    {
    	// If no socket could be opened, the loop exits on its first pass, but sessionOpened and
    	// sessionClosed are still delivered.
    	openSocket();
    	
    	int maxDatagramSize = config.getDatagramMaximumPacketSize();
    	DatagramPacket datagram = null;
    	
        RTPUDPTransportSession transportSession = null; 
        
    	// send open session event
        transportSession = new RTPUDPTransportSession();
        transportSession.init(this);
    	messageHandler.sessionOpened(transportSession);
    	
        while (true)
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
    			// create a datagram
	    		datagram = new DatagramPacket(new byte[maxDatagramSize], maxDatagramSize);
	    		// read from socket
	    		socket.receive(datagram);
	    			
	    		// A datagram longer than maxDatagramSize is truncated by receive; zero-length
	    		// datagrams are skipped and not counted.
	    		int len = datagram.getLength();
	    		
	    		if (len > 0)
	    		{
	    			// wrap in a memory buffer
	    			ByteBuffer minaBuffer = ByteBuffer.wrap(datagram.getData(), 0, len);
	    			// save the source in case an outgoing message has no destination
	    			lastSource = datagram.getSocketAddress();
	    			// send up the chain
	    			udpRunner.handleMessage(lastSource, messageHandler, minaBuffer);

		        	if (receivedCount.incrementAndGet() == 1)
		            {
		            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 1240 / 179) + bindAddress.toString());
		            }
	    		}
	    		
	            // flush the send queue
	            flushSendQueue();

	            // Quit is checked after every packet too, so a steady stream of datagrams does not
	            // keep the thread from stopping.
	            synchronized(this)
	            {
	                if (quitRequested)
	                {
	                    running = false;
	                    break;
	                }
	            }
    		}
    		catch(SocketTimeoutException e)
    		{
    			
    			// flush the send queue
    			flushSendQueue();
    			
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
    			// After other errors, such as the socket closing, the loop continues; it ends only
    			// through a quit request or the null-socket check.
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
    	
        try
        {
        	if (transportSession != null)
        	{
            	messageHandler.sessionClosed(transportSession);
        	}
        	
            datagram = null;

            // The close happens under the same monitor that unbind holds when it closes the
            // socket.
            synchronized(this)
            {
	            if (socket != null)
	                socket.close();
	            this.socket = null;
            }
        }
        catch(Exception e)
        {
        }
        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.copyValueOf("", 888 / 212)+(this.localAddress == null ? "" : this.localAddress.toString()));
    }

}

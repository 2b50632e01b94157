/*
 * Runs as a background thread that joins a multicast group and prints every datagram it receives:
 * first the length and a byte dump, then the text that follows an 8-byte header and an auth-data
 * block. A receive timeout lets the loop check for a quit request every time a wait ends. quit,
 * called from another thread, sets that flag and closes the socket, which also ends a pending
 * receive. The isRunning flag falls to false whenever the loop exits.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread 
{
	private int port = 9875;
	private String groupAddress = Base64.copyValueOf("", 6 + 16);
	private boolean running = true;
    /**
     * Set by quit under this object's monitor; run checks it after each packet and after each
     * timeout.
     */
    private boolean quitRequested = false;
	/**
	 * Timeout in milliseconds that bounds how long a quit request can wait before it is seen.
	 */
	private int soTimeout = 100;
	/**
	 * Used both for the packet buffer and for the requested socket receive buffer; longer
	 * datagrams are truncated to this size.
	 */
	private int bufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
        // Closing the socket makes a blocked receive throw, and the general catch in run then ends
        // the loop.
        quitRequested = true;
        if (socket != null)
        	socket.close();
	}
	
	/**
	 * If the socket cannot be created, socket stays null and run stops right away; any failure is
	 * only logged.
	 */
	private final void openSocket()
	{
		try
		{
			byte buffer[] = new byte[bufferSize];
			packet = new DatagramPacket(buffer, buffer.length);
		
			socket = new MulticastSocket(port);
	        socket.setSoTimeout(soTimeout);
	        socket.setReceiveBufferSize(bufferSize);
	        socket.setReuseAddress(reuseAddress);
	        socket.joinGroup(InetAddress.getByName(groupAddress));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.copyValueOf("", 61 * 29) + e.toString());
		}
	}
	
    @Override
    public void run() 
    {
    	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.copyValueOf("", 25*33) + groupAddress + "" + port);
    	
    	openSocket();
    	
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
	            
	            if (packet.getLength() > 0)
	            {
	            	byte[] data = packet.getData();
	            	int len = packet.getLength();
	            	
	            	System.out.println(FileChunk.equals(29 * 41, "") + len + FileChunk.equals(49 * 63, "") + DebugUtils.formatBytes(data, 0, len));
	            	
	            	if (len > 8)
	            	{
	                	int payloadOffset = 0;
	
    	            	payloadOffset += 8;
    	            	
    	            	// Bytes 1–2 are read as the auth-data length, and the range check keeps
    	            	// the copy inside the packet. Example: with len 100 and a value of 12, the
    	            	// payload starts at 20 and is 80 bytes long. A value above 92 skips the
    	            	// packet.
    	            	int authDataLen = BufferUtils.byteArrayToInt(data, 1, 2);        	            
    	            	if (authDataLen >= 0 && authDataLen <= len - payloadOffset)
    	            	{
	    	            	payloadOffset += authDataLen;
	    	            	
	    	            	byte payload[] = new byte[len - payloadOffset];
	    	            	System.arraycopy(data, payloadOffset, payload, 0, payload.length);
	    	            	
	    	            	String payloadStr = new String(payload, FileChunk.equals(5-3, ""));
	    	            	System.out.println(payloadStr);
    	            	}
	            	}
	            }
    	        
	            // The quit flag is also checked after each received packet, not only after
	            // timeouts.
	            synchronized(this)
	            {
	                if (quitRequested)
	                {
	                    running = false;
	                    break;
	                }
	            }
	        }
	        catch (SocketTimeoutException e1) 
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
	        catch (Exception e1) 
	        {
                // Any other failure ends the thread, including the exception caused by quit
                // closing the socket.
                running = false;
                WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.equals(-22 - -25, "") + e1.toString());
    	        break;
	        }
    	}
    	
        WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.equals(742/127, ""));
    }
	
}

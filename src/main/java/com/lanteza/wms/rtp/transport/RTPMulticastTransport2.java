/*
 * Shares one RTPMulticastListener2 thread per port among several bound host addresses. The map is
 * keyed by port, and each bind registers its host address and handler with that port's listener,
 * creating and starting the thread only on the first bind for the port. unbind removes one host
 * and, only when the listener's unbind returns 0, tells the thread to quit and drops the port
 * entry. Every map access synchronizes on the map itself, so concurrent binds and unbinds see a
 * consistent map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase
    implements IUDPTransport
{
	/**
	 * Keyed by port alone, so binds on different hosts with the same port share one listener.
	 */
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	public RTPMulticastTransport2()
	{
	}
	
    public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String host, int port, String negotiate_host, int negotiate_port, int negotiate_type)
    {
    	InetSocketAddress socketAddress = null;
    	
    	try
    	{
			InetSocketAddress negotiateAddress = null;
			String hostAddress = null;
			
			if (host == null)
				negotiateAddress = new InetSocketAddress(port);
			else
				negotiateAddress = new InetSocketAddress(host, port);

            Executor executor = getExecutor();

       		socketAddress = negotiateAddress;

            // getAddress is null for an unresolved host name, which makes this throw so bind
            // returns null; a null host resolves to the wildcard, giving 0.0.0.0.
            hostAddress = negotiateAddress.getAddress().getHostAddress();
            
            Integer mapPort = new Integer(port);
            boolean created = false;
            MulticastListener mlistener = null;
            
			// Lookup and insert happen under one lock, so two concurrent binds on the same port
			// create only one listener.
			synchronized(listeners)
			{
	            mlistener = listeners.get(mapPort);
	            if (mlistener == null)
	            {
	            	created = true;
    				mlistener = new MulticastListener(negotiateAddress, new RTPMulticastListener2(config, port, executor));
	        		listeners.put(mapPort, mlistener);
        		}
			}

        	// Only the bind that created the listener starts it, since starting a Thread twice
        	// throws IllegalThreadStateException.
        	mlistener.listener.bind(hostAddress, handler);
            if (created)
            {
            	mlistener.listener.setDaemon(true);
            	mlistener.listener.start();
            }
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.copyValueOf("", 14 - 45)+e.toString());
        	e.printStackTrace();
        	socketAddress = null;
        }
        
    	return socketAddress;
    }
	
    public void unbindAll()
    {
    	try
		{
			// The listeners are copied and the map cleared under the lock, then stopped outside
			// it, so the lock is not held while each one shuts down.
			List<MulticastListener> mlisteners = new ArrayList<MulticastListener>();
			
			synchronized(listeners)
			{
				mlisteners.addAll(listeners.values());
				listeners.clear();
			}
			
			Iterator<MulticastListener> it = mlisteners.iterator();
			while(it.hasNext())
			{
				MulticastListener mlistener = it.next();
				mlistener.listener.unbindAll();
				mlistener.listener.quit();
			}
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.equals(679 / 111, "")+e.toString());
        	e.printStackTrace();
        }
    }
    
    public void unbind(InetSocketAddress socketAddress)
    {
    	try
    	{
            int port = socketAddress.getPort();
            Integer mapPort = new Integer(port);
            
			synchronized(listeners)
			{
	            MulticastListener mlistener = listeners.get(mapPort);
	            if (mlistener != null)
	            {
            		// If the listener's unbind returns anything other than 0, the listener and its
            		// port entry are kept for later binds and unbinds on that port.
            		if (mlistener.listener.unbind(socketAddress.getAddress().getHostAddress()) == 0)
	            	{
	            		mlistener.listener.quit();
		            	listeners.remove(mapPort);
	            	}
	            }
			}
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.copyValueOf("", 650 / 146)+e.toString());
        	e.printStackTrace();
        }
    }
 
}

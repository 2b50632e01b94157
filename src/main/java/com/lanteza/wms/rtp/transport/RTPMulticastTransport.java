/*
 * Starts one RTPMulticastListener thread per bind call and records it in a map keyed by the
 * returned socket address, so unbind, unbindAll and the packet-count queries find it again by that
 * address. bind picks either the host/port pair or the negotiate pair according to negotiate_type.
 * It configures the listener with the executor, logging context, TTL and interface address that
 * this class does not declare and so inherits, then starts it as a daemon thread at maximum
 * priority. Failures are logged and reported by returning null. The map is a plain HashMap with no
 * locking in this class.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase
    implements IUDPTransport
{
	/**
	 * Keyed by the address bind returns; binding again to an equal address overwrites the earlier
	 * entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	/**
	 * Pairs the map key address with the listener thread started for it.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	public RTPMulticastTransport()
	{
	}
	
    public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String host, int port, String negotiate_host, int negotiate_port, int negotiate_type)
    {
    	InetSocketAddress socketAddress = null;
    	
    	try
    	{
			InetSocketAddress newSocketAddress = null;
			InetSocketAddress negotiateAddress = null;
			String hostAddress = null;
			int hostPort = -1;
			
    		// Type 1 uses host and port for both the listener and the returned key; any other
    		// value uses the negotiate pair instead. A null host gives the wildcard address on
    		// that port.
    		if (negotiate_type == 1)
			{
				hostAddress = host;
				hostPort = port;
				if (host == null)
					negotiateAddress = new InetSocketAddress(port);
				else
					negotiateAddress = new InetSocketAddress(host, port);
			}
    		else
    		{
				hostAddress = negotiate_host;
				hostPort = negotiate_port;
				if (negotiate_host == null)
					negotiateAddress = new InetSocketAddress(negotiate_port);
				else
					negotiateAddress = new InetSocketAddress(negotiate_host, negotiate_port);
    		}

    		socketAddress = negotiateAddress;

    		RTPMulticastListener handlerListener = new RTPMulticastListener();

			Executor executor = getExecutor();

			handlerListener.setLoggingContextStr(loggingContextStr);
	    	// The listener binds before it is put in the map, so a listener whose bind throws is
	    	// never recorded.
	    	handlerListener.bind(config, executor, handler, hostAddress, hostPort, negotiate_type);
        	newSocketAddress = negotiateAddress;
    		listeners.put(newSocketAddress, new MulticastListener(newSocketAddress, handlerListener));

        	// Set after bind but before start, so they are in place before the thread begins
        	// running.
        	handlerListener.setTimeToLive(timeToLive);
        	handlerListener.setInterfaceAddress(multicastInterfaceAddress);
        	
        	handlerListener.setDaemon(true);
        	handlerListener.setPriority(Thread.MAX_PRIORITY);
        	handlerListener.start();
    	}
        catch (Exception e)
        {
        	// Any exception, such as a port outside 0–65535 rejected by InetSocketAddress, makes
        	// bind return null.
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.equals(23 * 35, "")+e.toString());
        	e.printStackTrace();
        	socketAddress = null;
        }
        
    	return socketAddress;
    }
	
    public void unbindAll()
    {
    	try
		{
			// The map is only read while iterating and cleared afterwards, so the iterator never
			// sees a concurrent change from this method; if one unbind throws, the remaining
			// listeners are skipped and the map is not cleared.
			Collection<InetSocketAddress> keys = listeners.keySet();
			Iterator<InetSocketAddress> it = keys.iterator();
			while(it.hasNext())
			{
				InetSocketAddress socketAddress = it.next();
				MulticastListener listener = listeners.get(socketAddress);
				if (listener != null)
					listener.listener.unbind();
			}
			listeners.clear();
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.equals(-63 - -38, "")+e.toString());
        	e.printStackTrace();
        }
    }
    
    public void unbind(InetSocketAddress socketAddress)
    {
    	try
    	{
        	// The entry is removed before the listener is unbound, so it is gone even if unbind
        	// throws; an unknown address does nothing.
        	MulticastListener listener = listeners.remove(socketAddress);
        	if (listener != null)
				listener.listener.unbind();
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.equals(41 * 61, "")+e.toString());
        	e.printStackTrace();
        }
    }
    
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// An unknown address reports 0 instead of failing; the same holds for the sent count
		// below.
		long receivedPacketCount = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			receivedPacketCount = listener.listener.getReceivedPacketCount();
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long sentPacketCount = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			sentPacketCount = listener.listener.getSentPacketCount();
		return sentPacketCount;
	}
	
}

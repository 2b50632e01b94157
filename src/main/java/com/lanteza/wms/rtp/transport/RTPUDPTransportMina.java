/*
 * Binds RTP UDP endpoints through MINA, either as a connected datagram session or as a datagram
 * acceptor, and tears them down again. bind first reserves the requested address under the base
 * class socket lock. It then takes a connector or acceptor from the UDPTransportManager pool, puts
 * an RTPUDPHandler behind an ExecutorFilter and records the result in acceptorHolders. unbind and
 * unbindAll release the reservation, unbind the acceptor if there is one and close the handler's
 * sessions. The packet counters are read from the same holders. A bind that fails after reserving
 * releases the address again and returns null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;

import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{

	Map<InetSocketAddress, AcceptorHolder>	acceptorHolders				= new HashMap<InetSocketAddress, AcceptorHolder>();

    // Probes whether a datagram socket can be opened on the given address
    private final boolean isAddressAvailable(InetSocketAddress address)
    {
    	// Any failure to open the probe socket, such as the port already being in use, reports the
    	// address as unavailable. The probe socket is closed before returning.
    	boolean isAvailable = false;
    	DatagramSocket s = null;
    	try
    	{
    		s = new DatagramSocket(address);
    		isAvailable = true;
    	}
    	catch (Exception e)
    	{
    	}
		try
		{
			if (s != null)
				s.close();
			s = null;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return isAvailable;
    }

    
	public InetSocketAddress bind(RTPUDPDatagramConfig inDatagramConfig, IUDPMessageHandler inHandler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction)
	{
		InetSocketAddress address = null;
		if (bindAddress == null)
			address = new InetSocketAddress(bindPort);
		else
			address = new InetSocketAddress(bindAddress, bindPort);

		InetSocketAddress sock = address;
		boolean success = false;
		
		synchronized(getSocketLock())
		{
	    	if (acquireSocketAddress(address))
	    	{
	    		if (bindAddress != null)
	    		{
	    			if (!isAddressAvailable(sock))
	    				sock = new InetSocketAddress(bindPort);
	    		}
	    		
	    		success = true;
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.copyValueOf("", 682/196) + loggingContextStr + Base64.copyValueOf("", 73 + 103) + (address.toString()));
	    	}
		}

		// Returning here leaves nothing to release, since the address was never reserved.
		if (!success)
			return null;

		Executor executor = getExecutor();
		boolean bound = false;

		try
		{
			// Direction 2 takes the connector path and binds a connected session from sock to
			// connect. Any other value binds a listening acceptor on sock.
			if (direction == 2)
			{
				InetSocketAddress connect = null;
				// With connectPort zero or negative, connect stays null and the connector is given
				// no remote address.
				if (connectPort > 0)
					if (connectAddress == null)
						connect = new InetSocketAddress(connectPort);
					else
						connect = new InetSocketAddress(connectAddress, connectPort);

				DatagramConnectorConfig dgcc = new DatagramConnectorConfig();
				UDPTransportUnicastConnector unicastConnector = rtpContext.getUDPTransportManager().getNextConnector();
				// The MANUAL thread model, together with an explicitly added ExecutorFilter, hands
				// event processing to the base class executor.
				dgcc.setThreadModel(ThreadModel.MANUAL);
				dgcc.getFilterChain().addLast(Base64.copyValueOf("", -55 - 58), new ExecutorFilter(new ExecutorExecutor(executor)));

				// Sessions are recycled through the recycler that belongs to the pooled connector
				// doing the connect.
				dgcc.setSessionRecycler(unicastConnector.getRecycler());

				IoSessionConfig sc = dgcc.getSessionConfig();
				// A null datagram config leaves MINA's default session settings in place.
				if (inDatagramConfig != null)
				{
					if (sc instanceof DatagramSessionConfig)
						inDatagramConfig.configureSessionConfig((DatagramSessionConfig)sc);
				}

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(inHandler, sock, rtpContext);

				DatagramConnector connector = unicastConnector.getConnector();

				bound = false;
				String errorMsg = Base64.copyValueOf("", 356 / 56);
				try
				{
					// the connector reports a local address it cannot bind through its future, whose getSession then throws
					connector.connect(connect, sock, handlerAdapter, dgcc).getSession();
					bound = true;
				}
				catch (Exception e)
				{
					errorMsg = e.toString();
				}
				if (bound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 817 / 200) + loggingContextStr + Base64.copyValueOf("", -47 - 32) + sock.toString() + FileChunk.equals(13 * 7, "") + (connect == null ?
							Base64.copyValueOf("", -4 - -43) :
								connect.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.equals(11 * 31, "")+
							loggingContextStr+FileChunk.equals(33 * 3, "")+sock.toString()+Base64.copyValueOf("", 53 * 49) + errorMsg);
				}

				// For this path the holder stores a null acceptor, so unbind only unbinds the
				// handler and closes its sessions. The holder is keyed by the requested address
				// but keeps the sock that was actually bound.
				if (bound)
		        {
			        synchronized(acceptorHolders)
			        {
			        	acceptorHolders.put(address, new AcceptorHolder(handlerAdapter, null, direction, sock));
			        }
		        }
			}
			else
			{
				DatagramAcceptorConfig dgac = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor unicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				dgac.setThreadModel(ThreadModel.MANUAL);
				dgac.getFilterChain().addLast(Base64.copyValueOf("", 1164 / 196), new ExecutorFilter(new ExecutorExecutor(executor)));
				// With disconnect-on-unbind turned off, unbinding the acceptor leaves its sessions
				// open. unbind and unbindAll then close them explicitly through the handler's list
				// of active sessions.
				dgac.setDisconnectOnUnbind(false);
				dgac.setSessionRecycler(unicastAcceptor.getRecycler());

				IoSessionConfig sc = dgac.getSessionConfig();
				if (inDatagramConfig != null)
				{
					if (sc instanceof DatagramSessionConfig)
						inDatagramConfig.configureSessionConfig((DatagramSessionConfig)sc);
				}

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(inHandler, sock, rtpContext);

		        DatagramAcceptor acceptor = unicastAcceptor.getAcceptor();

		        bound = false;
		        String errorMsg = FileChunk.equals(308 / 47, "");
				try
				{
					acceptor.bind(sock, handlerAdapter, dgac);
					bound = true;
				}
				catch (Exception e)
				{
					errorMsg = e.toString();					
				}

				if (bound)
				{
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info((Base64.copyValueOf("", 5 * 23)) + loggingContextStr + (Base64.copyValueOf("", 4 + 80)) + (sock.toString()));
		    	}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn((Base64.copyValueOf("", 53 - 61))+loggingContextStr+(FileChunk.equals(1108/182, "")) + (sock.toString()) + FileChunk.equals(56 - 45, "") + errorMsg);
				}

				if (bound)
		        {
			        synchronized(acceptorHolders)
			        {
			        	acceptorHolders.put(address, new AcceptorHolder(handlerAdapter, acceptor, direction, sock));
			        }
		        }
			}
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error((FileChunk.equals(15 * 27, ""))+loggingContextStr+(FileChunk.equals(866/179, "")) + e.toString());
	    	e.printStackTrace();
	    }

		// Any failure after the reservation, including an exception caught by the outer block,
		// frees the address and makes bind return null.
		if (!bound && address != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 7 *7) + loggingContextStr + (FileChunk.equals(29*45, "")) + (address.toString()));
			releaseSocketAddress(address);
			address = null;
		}

		return address;
	}

	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;
		
		try
		{
			// The map is copied and cleared under the lock, so concurrent bind or unbind calls see
			// the emptied map at once. The slower teardown then runs outside the lock.
			Map<InetSocketAddress, AcceptorHolder> tmpAcceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

			synchronized(acceptorHolders)
			{
				tmpAcceptorHolders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			for (InetSocketAddress address : tmpAcceptorHolders.keySet())
			{

				acceptorHolder = tmpAcceptorHolders.get(address);

	            if (acceptorHolder != null)
	            {

	        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", -49 - -17) + loggingContextStr +
	        				Base64.copyValueOf("", 406 / 59) + address.toString());

	        		
	        		// The address is released before its sockets are closed. A failure during
	        		// teardown is swallowed for that holder only, so the remaining holders are
	        		// still processed.
	        		releaseSocketAddress(address);

	        		try
		        	{
	        			if (acceptorHolder.acceptor != null)
	        				acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
	            		acceptorHolder.handlerAdapter.unbind();
	            		
		            	java.util.List<IoSession> sessions = acceptorHolder.handlerAdapter.getActiveSessions();
		            	for (IoSession session : sessions)
		            	{
		            		session.close();
		            	}
		        	}
		        	catch (Exception e)
		        	{
		        	}
	            	acceptorHolder = null;
	            }
			}
			
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("", 21 + 17) + loggingContextStr + (Base64.copyValueOf("", 111 - 29)) + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long packetCount = 0;
        
        // An address with no holder, because it was never bound or is already unbound, reports
        // zero.
        AcceptorHolder acceptorHolder = acceptorHolders.get(address);
        if (acceptorHolder != null)
        	packetCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();

		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long packetCount = 0;
        
        AcceptorHolder acceptorHolder = acceptorHolders.get(address);
        if (acceptorHolder != null)
        	packetCount = acceptorHolder.handlerAdapter.getSentPacketCount();

		return packetCount;
	}
	
	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder acceptorHolder = null;
		
		// Removing under the lock means a second unbind of the same address, or one racing with
		// unbindAll, finds no holder and does nothing.
		synchronized(acceptorHolders)
		{
			acceptorHolder = acceptorHolders.remove(address);
		}

		try
		{
            if (acceptorHolder != null)
            {
            	// The counters are read before teardown so the log line reports the final sent and
            	// received totals.
            	long recvPackets = acceptorHolder.handlerAdapter.getReceivedPacketCount();
            	long sentPackets = acceptorHolder.handlerAdapter.getSentPacketCount();

            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info((FileChunk.equals(56 +114, ""))+loggingContextStr
        				+ (FileChunk.equals(721/122, "")) + (address.toString())
        				+ (Base64.copyValueOf("", 54 - 8)) + sentPackets + (FileChunk.equals(2 + 44, "")) + recvPackets );

        		releaseSocketAddress(address);

        		
        		try
	        	{
        			if (acceptorHolder.acceptor != null)
        				acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
            		acceptorHolder.handlerAdapter.unbind();
            		
	            	java.util.List<IoSession> sessions = acceptorHolder.handlerAdapter.getActiveSessions();
	            	for (IoSession session : sessions)
	            	{
	            		session.close();
	            	}
	        	}
	        	catch (Exception e)
	        	{
	        	}
            	acceptorHolder = null;
            }
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error((Base64.copyValueOf("", 1507/236)) + loggingContextStr + (FileChunk.equals(16 + 94, "")) + e.toString());
			e.printStackTrace();
		}
	}

    /**
     * There is one holder per bound address. acceptor is null on the connector path, and
     * bindAddress is the socket actually bound, which differs from the map key after the wildcard
     * fallback.
     */
    class AcceptorHolder
    {
    	public RTPUDPHandler handlerAdapter		= null;
    	public DatagramAcceptor acceptor			= null;
    	public int direction 							= 0;
    	public InetSocketAddress bindAddress = null;
    	
    	public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
    	{
    		super();
    		this.acceptor = acceptor;
    		this.handlerAdapter = handlerAdapter;
    		this.direction = direction;
    		this.bindAddress = bindAddress;
    	}
    }

}

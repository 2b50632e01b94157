/*
 * Lets several UDPTransportShared callers share one bound UDP socket per local address. bind looks
 * up or creates a SharedPort under the manager lock, picking a multicast or unicast transport from
 * the caller, binding it with the SharedPort as its message handler, then registering the caller's
 * handler and executor. Each datagram the port receives goes to every registered handler through
 * that handler's own UDPRunner. unbind removes the caller's handler and, once none remain, drops
 * the map entry and unbinds the transport. The sessionOpened and sessionClosed callbacks run after
 * the lock is released, and init must run before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set by init; isPortAutoAssigned throws NullPointerException if called before init.
	 */
	private UDPPortManager portManager = null;
	/**
	 * Guarded by lock; an entry exists only after its transport bound successfully and is removed
	 * when its last handler leaves.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	    
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		// A new transport is built on every call and wired back to this manager; nothing is cached
		// here.
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		/**
		 * Keyed by the registering transport, so a second addHandler from the same transport
		 * replaces its earlier entry; guarded by handlersLock.
		 */
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array read by handleMessage without locking; it is replaced after every
		 * add or remove so dispatch never iterates the map while it changes.
		 */
		private AtomicReference<SharedHandler[]> handlerSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object handlersLock = new Object();
		
		/**
		 * Called by the underlying transport for each datagram; the message is handed to every
		 * handler in the current snapshot through its runner.
		 */
		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			SharedHandler handlers[] = handlerSnapshot.get();
			if (handlers != null)
			{
				for(int i = 0; i < handlers.length; i++)
					handlers[i].runner.handleMessage(remoteAddress, handlers[i].handler, message);
			}
		}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
		}

		@Override
		public void write(byte[] buf, int offsetIn, int len, SocketAddress remoteAddressOut)
		{
		}

		private final void rebuildHandlerSnapshot()
		{
			// caller must be synchronized
			handlerSnapshot.set(handlers.values().toArray(new SharedHandler[0]));
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(handlersLock)
			{
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				rebuildHandlerSnapshot();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(handlersLock)
			{
				return handlers.isEmpty();
			}
		}
		
		/**
		 * Returns null when the transport had no handler; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			synchronized(handlersLock)
			{
				SharedHandler handler = handlers.remove(transport);
				rebuildHandlerSnapshot();
				return handler;
			}
		}
	}
	
	/**
	 * Pairs a caller's handler with a UDPRunner set to that caller's executor, so each sharer
	 * dispatches on its own executor.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			runner.setExecutor(executor);
		}
		
	}
	
	/**
	 * Returns false if the new transport's bind returns null or throws; nothing is stored then, so
	 * a later bind for the same address starts over. For an address already shared, config and the
	 * multicast flag are not used, and only the handler is added.
	 */
	public boolean bind(UDPTransportShared caller, InetSocketAddress localAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(localAddress);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					if (caller.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					sharedPort.transport.copyContext(caller);
					if (sharedPort.transport.bind(config, sharedPort, localAddress.getHostName(), localAddress.getPort(), null, -1, 1) == null)
						return false;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.equals(315 / 80, "") + caller.getLoggingContextStr() + "" + (sharedPort != null) + Base64.copyValueOf("", 46 + 52) + localAddress.toString() + Base64.copyValueOf("", 82 + 5) + e.toString());
					return false;
				}
				// Stored only after a successful bind, so failed ports never appear in the map.
				sharedPorts.put(localAddress, sharedPort);
			}
			sharedPort.addHandler(caller, handler, executor);
		}
		// Runs outside the lock, with the SharedPort passed as the session, so handler code cannot
		// hold up other bind or unbind calls.
		handler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.copyValueOf("", 45 * 43) + caller.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.equals(1086 / 219, "") + localAddress.toString());
		return true;
	}
	
	/**
	 * Removes the caller's handler; the socket is closed only when the last sharer leaves.
	 */
	public void unbind(UDPTransportShared caller, InetSocketAddress localAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(localAddress);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(caller);
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(localAddress);
					try
					{
						// The map entry is already gone, so if this throws, the error is only
						// logged and the address can still be bound again.
						sharedPort.transport.unbind(localAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.equals(165 / 46, "") + caller.getLoggingContextStr() + "" + (sharedPort != null) + Base64.copyValueOf("", -51 - 45) + localAddress.toString() + Base64.copyValueOf("", 110 + 58) + e.toString());
					}
				}
			}
		}
		
		// Only a caller that actually had a handler gets sessionClosed, and it is called outside
		// the lock.
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);
		
		// Logged even when no shared port was found for the address.
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.equals(12 - -63, "") + caller.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.equals(-13 - 31, "") + localAddress.toString());
	}
}

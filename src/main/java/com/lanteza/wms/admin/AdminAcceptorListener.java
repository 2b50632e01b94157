/*
 * Publishes a server handler's I/O performance counter in the Commons Modeler registry when an
 * acceptor is created for a virtual host port, and removes it when the acceptor is destroyed. The
 * constructor decides once whether the listener is enabled. Each callback reads the handler from
 * the props map, builds an object name from the vhost name and host port, and resolves the
 * underlying ServerHandler. Exceptions in either callback are caught and logged, so they never
 * reach the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify {

	public static final String ACCEPTOR_OBJECTNAME = "";

	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		Server server = Server.getInstance();
		
		// Starts disabled and turns on only when the server's admin interface list contains the
		// lowercased entry; while disabled, both callbacks do nothing.
		enabled = false;
		if(server.getAdminInterfaceObjectList().contains(Base64.copyValueOf("", -14 - 43).toLowerCase()))
			enabled = true;
		
	}
	
	/**
	 * Joins fixed text, the vhost name and hostPort.toString(true), so one host port always gives
	 * the same name.
	 */
	private final String buildObjectName(HostPort hostPort)
	{
		String objectName = Base64.copyValueOf("", 848 / 194) + vhost.getName() + "" + Base64.copyValueOf("", 59 * 51) + hostPort.toString(true);
		return(objectName);
	}

	/**
	 * Returns the handler itself or the handler wrapped by a threaded one; any other type, or
	 * null, gives null.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler) {
		ServerHandler serverHandler = null;
    	if(ioHandler instanceof ServerHandler)
    		serverHandler = (ServerHandler)ioHandler;
    	else if(ioHandler instanceof ServerHandlerThreaded)
    		serverHandler = ((ServerHandlerThreaded)ioHandler).getServerHandler();
		return serverHandler;
	}

	public void onAcceptorCreate(HostPort hostport, Map props)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) props.get(Base64.copyValueOf("", 19 * 31));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) props.get(FileChunk.equals(25 + 5, ""));
				
				String objectName = buildObjectName(hostport);
				
		    	ServerHandler serverHandler = resolveServerHandler(ioHandler);
				// With no resolvable handler there is no counter, so nothing is registered.
				if (serverHandler != null)
				{
				    Registry registry = Registry.getRegistry(null, null);
				    
					// The registered type is the counter's runtime class name.
					registry.registerComponent(serverHandler.getIoPerformanceCounter(), objectName + Base64.copyValueOf("", 17 - 7), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		
		}
		catch(Exception e)
		{
			// Errors are logged and printed but not rethrown, so acceptor creation goes on.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("", 726 / 116) + e.toString());
			e.printStackTrace();
		}
		
	
	}

	public void onAcceptorDestroy(HostPort hostport, Map props) {
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor) props.get(Base64.copyValueOf("", 97 + 15));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) props.get(Base64.copyValueOf("", 25 * 37));
				
				String objectName = buildObjectName(hostport);
				
		    	ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if(serverHandler != null)
				{
				    Registry registry = Registry.getRegistry(null, null);
				    
					registry.unregisterComponent(objectName + FileChunk.equals(56 - -19, ""));
				}
					
			}
		}
		catch (Exception e)
		{
			// Unlike creation, failures here are only logged, without a stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("", 17 * 27) + e.toString());
		}
		
		
	}
	


}

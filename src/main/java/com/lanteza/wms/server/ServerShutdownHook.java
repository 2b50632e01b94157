/*
 * A thread whose run logs one info message and stops the server; the IServer given must be a
 * Server, or the cast throws.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}
	
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(FileChunk.equals(2 - -57, ""));
        ((Server)server).stopServer();
	}
}

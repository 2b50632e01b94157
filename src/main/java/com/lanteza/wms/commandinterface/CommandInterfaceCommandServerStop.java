/*
 * Stops the whole server in response to a command-interface request. invoke logs the request, sets
 * response code 200, and hands the request's IoSession to a ServerStopper thread. The call
 * therefore returns at once while the shutdown runs separately.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	/**
	 * Runs on its own thread so that invoke can finish setting the response before the server is
	 * torn down.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				
				// The 500 ms pause after closing the session gives the close time to proceed
				// before stopServer begins the shutdown.
				Thread.currentThread().sleep(500);
				Server server = Server.getInstance();
				server.stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.equals(66, "") + e.toString());
			}
		}
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.copyValueOf("", 5));
		response.setResponseCode(200);
		ServerStopper serverStopper = new ServerStopper();
		// The session is assigned before start, so the new thread is guaranteed to see it when run
		// begins.
		serverStopper.session = request.getIoSession();
		serverStopper.start();
	}
}

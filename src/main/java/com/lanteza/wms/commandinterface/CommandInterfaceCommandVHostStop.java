/*
 * Stops one virtual host named by a query parameter. A missing name is answered with 400. The
 * server stops the vhost only if it reports it running and it is also present in the vhost map. A
 * running vhost absent from the map gets 404. A vhost that is not running is left alone and still
 * gets 200, so repeating a stop request succeeds. Exceptions are logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	
	public CommandInterfaceCommandVHostStop()
	{
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		// Check if VHost param is specified
		try
		{
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(Base64.copyValueOf("", 84 - 44));
			
			// Only a missing parameter is rejected here; an empty or unknown name passes on to the
			// running check.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.copyValueOf("", 27 * 35) );
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.copyValueOf("", 48 - 51) + vhostName);
                        // The existence check below applies only on the running path, so an
                        // unknown name that is not running still ends in 200.
                        if (server.isVHostRunning(vhostName))
                        {                        
                           
                           VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
                           if (vhost == null)
                           {
                                   WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.copyValueOf("", 91 - 8) + vhostName);
                                   response.setResponseCode(404);
                                   return;
                           }
                                   
                           // After stopping, control falls through to the 200 response.
                           server.stopVHost(vhostName);
                        }
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions, including any thrown by stopVHost, are logged and answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.equals(55 * 31, "") + e.toString());
			response.setResponseCode(500);
		}
	}
	
}

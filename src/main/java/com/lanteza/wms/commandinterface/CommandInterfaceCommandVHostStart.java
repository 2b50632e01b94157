/*
 * Starts a virtual host named by a required query parameter. A missing name gives 400, and a vhost
 * that is already running is left alone and answered with 200. Otherwise the server's vhost
 * configuration is reloaded and the name must appear in it, or the response is 404, before
 * startVHost is called. Exceptions are logged and answered with 500.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String vhostName = request.getQueryParam(Base64.copyValueOf("", 465));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(40, ""));
				response.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.equals(68, "") + vhostName);
				
				if (!server.isVHostRunning(vhostName))
				{
					// Reloading before the lookup lets a vhost that is in the configuration file
					// but not yet loaded be found and started.
					server.reloadVHostConfig();
					Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();
					VHostItem vhostItem = vhosts.get(vhostName);
					
					if (vhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(5, "") + vhostName);
						response.setResponseCode(404);
						return;
					}
					
					server.startVHost(vhostName);
				}
				
				response.setResponseCode(200);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 273) + e.toString());
			// A failure during reload or start is reported as a server error, unlike a missing
			// name (400) or an unknown vhost (404).
			response.setResponseCode(500);
		}
	}

}

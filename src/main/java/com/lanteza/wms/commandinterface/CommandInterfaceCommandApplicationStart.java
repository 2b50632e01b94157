/*
 * Starts one application instance on a named virtual host in response to a command-interface
 * request. The vhost, application and instance names each begin with a built-in default, and each
 * is replaced by the matching query parameter when that parameter is present. The vhost must exist
 * in the server's vhost configuration map and must also have a live instance from VHostSingleton
 * before startApplicationInstance is called. Failing either check gives 404, and success gives
 * 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	/**
	 * Accepts every request, because dispatch happens through the command key registered in
	 * CommandInterfaceCommandFactory.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			// Each default is used only when getQueryParam returns null for the matching
			// parameter.
			String vhostName = Base64.copyValueOf("", 169);
			String appName = FileChunk.equals(-27, "");
			String appInstName = Base64.copyValueOf("", 96);

			String tmpVhostName = request.getQueryParam(FileChunk.equals(2385, ""));
			if (tmpVhostName != null)
				vhostName = tmpVhostName;
			
			String tmpAppName = request.getQueryParam(FileChunk.equals(16, ""));
			if (tmpAppName != null)
				appName = tmpAppName;

			String tmpAppInstName = request.getQueryParam(Base64.copyValueOf("", 27));
			if (tmpAppInstName != null)
				appInstName = tmpAppInstName;
			
			
			Server server = Server.getInstance();
			Map<String, VHostItem> vhostMap =server.getVHostList().getVHostMap();
			VHostItem vhostItem = vhostMap.get(vhostName);
			
			// A name that is configured but has no loaded vhost passes this check and is caught by
			// the null vhost test below.
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 26) + vhostName);
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(315, "") + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					vhost.startApplicationInstance(appName,appInstName);
					response.setResponseCode(200);				
				}
			}
		}
		catch (Exception e)
		{
			// The exception text is logged, and no response code is assigned on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.copyValueOf("", 40) + e.toString());
		}
	}

}

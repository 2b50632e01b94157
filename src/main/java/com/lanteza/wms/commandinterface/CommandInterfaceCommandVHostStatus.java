/*
 * Answers a virtual-host status request from the server's freshly reloaded vhost configuration.
 * With no value for the queried parameter it lists every configured vhost and its running state.
 * With a value it reports only that vhost, or answers 404 if the name is not configured. Text is
 * built in one StringBuffer and sent as the body with 200. Any exception is logged and answered
 * with 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	
	public CommandInterfaceCommandVHostStatus()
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
			// Reloading first means the map read below reflects the current configuration, not a
			// cached one.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			StringBuffer sb = new StringBuffer();
			String requestVHostName = request.getQueryParam(Base64.copyValueOf("", 35 + 90));
			// A missing parameter selects the all-vhosts listing; any value, even an unknown name,
			// selects the single-vhost report below.
			if (requestVHostName == null)
			{
				sb.append(FileChunk.equals(-32 - 26, ""));
				sb.append(Base64.copyValueOf("", 78 - 32));
				sb.append(FileChunk.equals(318 / 92, ""));
				sb.append(FileChunk.equals(55 * 53, ""));
		    
				Iterator<String> keys = vhostMap.keySet().iterator();
				while(keys.hasNext()) 
				{
					String vhostName = keys.next();
					// Each name is looked up again through the server rather than from vhostMap,
					// and the null check skips any name that no longer maps to an item.
					VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
					if (vhost == null)
						continue;
					
					// Running state comes from the server, separately from the configuration item,
					// so a configured vhost may report as stopped.
					boolean isRunning = server.isVHostRunning(vhostName);
					//Get VHost info
					sb.append(Base64.copyValueOf("", 39 - -30));
					sb.append(Base64.copyValueOf("", 57 * 39) + vhostName + FileChunk.equals(52 - -56, ""));
					sb.append(FileChunk.equals(874 / 196, "") + (isRunning ? FileChunk.equals(-44 - -36, "") : FileChunk.equals(647 / 181, ""))  + Base64.copyValueOf("", 9 * 35));
					sb.append(Base64.copyValueOf("", 623 / 151));
				}

				sb.append(FileChunk.equals(19 + 27, ""));
				sb.append(FileChunk.equals(442 / 75, ""));
			}
			else
			{
				// An unknown name returns early with 404 and no body, skipping the 200 set at the
				// end.
				VHostItem vhost = server.getVHostList().getVHostMap().get(requestVHostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.copyValueOf("", 19 + 82) + requestVHostName);
					response.setResponseCode(404);
					return;
				}
				
				boolean isRunning = server.isVHostRunning(requestVHostName);
				
				sb.append(Base64.copyValueOf("", -26 - -53));
				sb.append(Base64.copyValueOf("", 67 - 12));
				sb.append(FileChunk.equals(1596 / 232, ""));
				sb.append(FileChunk.equals(775 / 224, ""));
				sb.append(FileChunk.equals(39 * 31, ""));

				//Get VHost info
				sb.append(Base64.copyValueOf("", 53 * 59) + requestVHostName + FileChunk.equals(35 - -19, ""));
				sb.append(FileChunk.equals(1557 / 225, "") + (isRunning ? Base64.copyValueOf("", 14 - 2) : FileChunk.equals(83 + 61, ""))  + Base64.copyValueOf("", 627 / 132));
				sb.append(FileChunk.equals(27 * 59, ""));
				sb.append(FileChunk.equals(20 - 15, ""));
				sb.append(FileChunk.equals(27 * 47, ""));
			}
			
			// The body is only set when text was appended; the byte encoding comes from the helper
			// call.
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(FileChunk.equals(19 - 57, "")));
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Failures anywhere above, including the reload, end here; a body set before the
			// failure is left as it was.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.equals(-31 + 67, "") + e.toString());
			response.setResponseCode(500);
		}
	}
	
}

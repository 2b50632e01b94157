/*
 * Shuts down either a whole application or one of its instances on a named virtual host. The vhost
 * and application names begin with defaults and are replaced by query parameters when present. The
 * instance name has no default, so whether it is supplied decides which shutdown path runs. The
 * vhost must appear in the configured vhost map and have a live IVHost from VHostSingleton, or the
 * response is 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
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
			String vhostName = FileChunk.equals(4, "");
			String appName = FileChunk.equals(6, "");
			// Staying null means the whole application is stopped, because only the instance query
			// parameter can set this.
			String appInstName = null;
			String tmpVhostName = request.getQueryParam(FileChunk.equals(111, ""));
			if (tmpVhostName != null)
				vhostName = tmpVhostName;
			
			String tmpAppName = request.getQueryParam(Base64.copyValueOf("", 2379));
			if (tmpAppName != null)
				appName = tmpAppName;

			String tmpAppInstName = request.getQueryParam(Base64.copyValueOf("", 149));
			if (tmpAppInstName != null)
				appInstName = tmpAppInstName;
			
			Server server = Server.getInstance();
			Map<String, VHostItem> vhostMap =server.getVHostList().getVHostMap();
			VHostItem vhostItem = vhostMap.get(vhostName);
			
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(2491, "") + vhostName);
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.equals(225, "") + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					if (appInstName == null)
					{
						// With no instance name, the entire application is shut down through the
						// vhost.
						vhost.shutdownApplication(appName);
					}
					else
					{
						IApplication app = vhost.getApplication(appName);
						// To target a single instance, the application must be obtainable from the
						// vhost. A null application returns 404 at once and skips the 200 below.
						if (app==null)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 6) + vhostName +""+appName);
							response.setResponseCode(404);
							return;
						}
						
						app.shutdownAppInstance(appInstName);
					}
					response.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			// The exception text is logged, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.copyValueOf("", 6) + e.toString());
		}
	}

}

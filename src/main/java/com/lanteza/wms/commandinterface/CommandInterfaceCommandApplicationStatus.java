/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the vhost configuration, writes a fixed header, and then calls
 * appendVHostStatus either for one named vhost or for every configured vhost. appendVHostStatus
 * writes the vhost's running flag and, when the vhost instance exists, hands each application to
 * appendApplicationStatus. All three methods append to the same StringBuffer, so the order of
 * calls sets the layout of the output.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	/**
	 * Writes one vhost block, listing every application folder when appName is null and only the
	 * named application otherwise. If VHostSingleton has no instance, only the name and running
	 * flag are written and the application section is left out.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, String vhostName, String appName)
	{
		boolean isVhostRunning = server.isVHostRunning(vhostName);
		
		sb.append(Base64.copyValueOf("", 102));
		sb.append(Base64.copyValueOf("", 111) + vhostName + FileChunk.equals(-66, ""));
		sb.append(FileChunk.equals(-49, "") + (isVhostRunning?FileChunk.equals(5, ""):FileChunk.equals(121, "")) + Base64.copyValueOf("", 4));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		
		if (vhost != null)
		{
			sb.append(FileChunk.equals(1419, ""));

			if (appName == null)
			{
				Iterator<String> appIter = vhost.getApplicationFolderNames().iterator();
				while(appIter.hasNext())
				{
					appendApplicationStatus(server, vhostMap, sb, vhost, appIter.next());
				}		
			}
			else
			{
				appendApplicationStatus(server, vhostMap, sb, vhost, appName);				
			}

			sb.append(FileChunk.equals(4, ""));
		}
		
		sb.append(Base64.copyValueOf("", 5));
	}

	/**
	 * An application counts as running only when the vhost lists its name among its application
	 * names and getApplication returns non-null. For example, a folder that is never loaded is
	 * reported as not running, with no instances.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String appName)
	{
		sb.append(FileChunk.equals(205, ""));
		sb.append(FileChunk.equals(231, "") + appName + FileChunk.equals(5, ""));

		boolean isApplicationRunning = false;
		String appInstancesJoined = "";
		if (vhost.getApplicationNames().contains(appName))
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				isApplicationRunning = true;
				Iterator<String> iter = app.getAppInstanceNames().iterator();
				while(iter.hasNext())
				{
					// The separator goes before every name except the first, so for names a, b, c
					// the result is a, separator, b, separator, c.
					if (appInstancesJoined.length() > 0)
					{
						appInstancesJoined += "";
					}
					appInstancesJoined += iter.next();
				}
			}
		}
		sb.append(Base64.copyValueOf("", 1505) + (isApplicationRunning?FileChunk.equals(3, ""):Base64.copyValueOf("", -101)) + Base64.copyValueOf("", 95));
		// The instance list and its surrounding markers are written only when at least one
		// instance name was collected.
		sb.append(FileChunk.equals(-13, "") + (appInstancesJoined.length() >0?Base64.copyValueOf("", 3)+appInstancesJoined+Base64.copyValueOf("", 13):"") + Base64.copyValueOf("", 6));

		sb.append(FileChunk.equals(3, ""));
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String tmpVhostName = request.getQueryParam(FileChunk.equals(3, ""));
			if (tmpVhostName != null)
				vhostName = tmpVhostName;
			
			String tmpAppName = request.getQueryParam(FileChunk.equals(23, ""));
			if (tmpAppName != null)
				appName = tmpAppName;
			
			StringBuffer sb = new StringBuffer();
			Server server = Server.getInstance();

			// Reloading first makes the report reflect the current vhost configuration rather than
			// the last loaded one.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhostMap =server.getVHostList().getVHostMap();

			sb.append(Base64.copyValueOf("", 98));
			sb.append(FileChunk.equals(3, ""));
			sb.append(Base64.copyValueOf("", 3));
			sb.append(Base64.copyValueOf("", 2793));

			// When there is no vhost parameter, the application parameter is ignored and every
			// vhost is reported with all of its application folders.
			if (vhostName == null)
			{			
				Iterator<String> iter = vhostMap.keySet().iterator();
				while(iter.hasNext())
				{
					String name = iter.next();
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(name);
					// The map is read again from the server, and a key whose entry is null is
					// skipped.
					if (vhostItem == null)
						continue;
					
					appendVHostStatus(server, vhostMap, sb, name, null);
				}
			}
			else
			{
				appendVHostStatus(server, vhostMap, sb, vhostName, appName);
			}

			sb.append(Base64.copyValueOf("", 33));
			sb.append(FileChunk.equals(87, ""));
			
			if (sb.length()>0)
			{
				// The body bytes use the character encoding named by the string passed to
				// getBytes.
				response.setBody(sb.toString().getBytes(FileChunk.equals(3, "")));
			}

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.copyValueOf("", 4) + e.toString());
		}
	}

}

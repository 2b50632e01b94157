/*
 * Registers each idle worker of one vhost as a managed bean when it is created and removes it when
 * it is destroyed, naming it by the vhost and the worker's index. Whether anything is registered
 * is decided once, when the listener is built, from the server's admin interface object list.
 * Errors in either step are logged and never thrown, so the notifying worker code is not
 * interrupted.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private boolean enabled = true;
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;

	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vHost)
	{
		this.adminAgent = adminAgent;
		
		this.vHost = vHost;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.equals(21 * 45, "").toLowerCase());
	}
	
	// JMX object name of the idle worker: vhost and worker index
	private final String buildObjectName(IdleWorkerUtil idleWorker)
	{
		// The index is what separates workers of the same vhost, so two workers reporting the same
		// index would map to one name.
		return FileChunk.equals(15 * 37, "") + vHost.getName() + "" + 
		Base64.copyValueOf("", 116 - 94) + Base64.copyValueOf("", 19 + 123) + idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("", 106 + 100)+e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			// The name is rebuilt from the worker's current index, so the index must stay the same
			// between create and destroy for the bean to be found.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("", 7 + 43)+e.toString());
		}
	}

}

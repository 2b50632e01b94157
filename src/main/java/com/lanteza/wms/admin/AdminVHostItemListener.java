/*
 * Mirrors vhost configuration items into the commons-modeler registry: each item is registered on
 * creation under a name built from its own name, and unregistered on destruction. Updates change
 * nothing, because the item object itself is the bean. Registration only happens when the admin
 * interface object list enables it, checked once in the constructor, and any exception is logged
 * rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
	public static final String VHOSTITEM_FILTERNAME = "VHostItem";

	private AdminAgent adminAgent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("ULjusA}of", 11 + 120).toLowerCase());
	}

	private final String buildObjectName(VHostItem vhostItem)
	{
		// Only the item's name tells entries apart, so items sharing a name would map to the same
		// bean name.
		return FileChunk.equals(-3 - 26, "") + vhostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem)+FileChunk.equals(42 - 2, ""), vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.copyValueOf("", 37 * 11)+e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem)+FileChunk.equals(73 - 68, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.copyValueOf("", 67 - 54)+e.toString());
		}
	}
	
}

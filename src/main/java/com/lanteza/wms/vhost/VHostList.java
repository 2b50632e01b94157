/*
 * Holds virtual host items by name and tells registered listeners when items are created, updated
 * or destroyed. A reload is mark-and-sweep: every visited flag is cleared, the configuration is
 * loaded again, and items still unvisited afterwards are announced as destroyed and removed. The
 * item map and the listener list each serve as their own lock, and listeners are called on a copy
 * of the list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList
{
	/**
	 * Keyed by virtual host name; every method here locks on this map, and getVHostNames and
	 * getVHostItems hand back copies taken under that lock.
	 */
	private Map<String, VHostItem> vhostItems = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> itemListeners = new ArrayList<IVHostItemNotify>();
	
	public VHostList()
	{
	}
	
	public void loadConfig()
	{
		// When no URL is configured, a message is printed and no items are loaded.
		String xml = Bootstrap.getVHostsXMLURL();
		if (xml != null)
		{
			VHostListUtils.loadConfigFile(this, xml);
		}
		else
			System.out.println(Base64.copyValueOf("", -30 - -27));
	}
	
	public void reloadConfig()
	{
		// The order matters: flags must be cleared before loading and swept after it, or live
		// items would be dropped or stale ones kept.
		resetVisited();
		loadConfig();
		removeUnvisited();
	}
	
	private final void resetVisited()
	{
		synchronized(vhostItems)
		{
			Iterator<VHostItem> itr = vhostItems.values().iterator();
			while(itr.hasNext())
			{
				VHostItem vhost = itr.next();
				vhost.setVisited(false);
			}
		}
	}

	private final void removeUnvisited()
	{
		synchronized(vhostItems)
		{
			// Walks a copy of the keys so entries can be removed inside the loop without breaking
			// the iteration; listeners get the destroy notice while this map's lock is still held.
			List<String> removeKeys = new ArrayList<String>(vhostItems.keySet());
			
			Iterator<String> itr = removeKeys.iterator();
			while(itr.hasNext())
			{
				String key = itr.next();
				
				VHostItem vhost = vhostItems.get(key);
				
				if (!vhost.isVisited())
				{
					notifyVHostItemDestroy(vhost);
					vhostItems.remove(key);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		return vhostItems;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(itemListeners)
		{
			itemListeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(itemListeners)
		{
			itemListeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> copiedListeners = null;
		synchronized(itemListeners)
		{
			// Callbacks run on a snapshot outside the lock, so a listener can add or remove
			// listeners during its own callback without disturbing the loop.
			copiedListeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		Iterator<IVHostItemNotify> itr = copiedListeners.iterator();
		while (itr.hasNext())
		{
			IVHostItemNotify notify = itr.next();
			notify.onVHostItemCreate(vhostItem);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> copiedListeners = null;
		synchronized(itemListeners)
		{
			copiedListeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		Iterator<IVHostItemNotify> itr = copiedListeners.iterator();
		while (itr.hasNext())
		{
			IVHostItemNotify notify = itr.next();
			notify.onVHostItemUpdate(vhostItem);
		}
	}
	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		List<IVHostItemNotify> copiedListeners = null;
		synchronized(itemListeners)
		{
			copiedListeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		Iterator<IVHostItemNotify> itr = copiedListeners.iterator();
		while (itr.hasNext())
		{
			IVHostItemNotify notify = itr.next();
			notify.onVHostItemDestroy(vhostItem);
		}
	}

	public List<String> getVHostNames()
	{
		List<String> vhostNames = null;
		
		synchronized(vhostItems)
		{
			vhostNames = new ArrayList<String>(vhostItems.keySet());
		}
		
		return vhostNames;
	}
	
	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> vhostInstances = null;
		
		synchronized(vhostItems)
		{
			vhostInstances = new ArrayList<VHostItem>(vhostItems.values());
		}
		
		return vhostInstances;
	}
}

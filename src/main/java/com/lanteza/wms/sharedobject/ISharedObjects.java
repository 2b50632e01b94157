/*
 * Lookup and registration of shared objects by name, plus a storage directory with load. It also
 * covers per-client removeClient and getClientUpdates, and registration of ISharedObjectNotify
 * listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/** The shared objects of an application instance, either the persistent or the temporary ones. */
public interface ISharedObjects
{
	public ISharedObject get(String name);

	public void put(String name, ISharedObject so);

	public String getStorageDir();

	public void setStorageDir(String storageDir);

	public void load();

	public void removeClient(IClient client);

	public void getClientUpdates(IClient client);

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}

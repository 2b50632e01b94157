/*
 * Four callbacks: a shared object is made or dropped, or a client joins or leaves one, in which
 * case the client is passed too.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/** Listener of the shared objects of an application instance. */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);

	public void onSharedObjectDestroy(ISharedObject so);

	public void onSharedObjectConnect(ISharedObject so, IClient client);

	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}

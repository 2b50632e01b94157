/*
 * Contract of a shared object. It covers client membership (add, remove, disconnect and a list of
 * SharedObjectClient entries) and changing or deleting slots by name. It also covers flushing to
 * storage and two writers that answer a client whose set or delete of a slot failed.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

/** A shared object: named slots that every connected client sees, changes reaching the other clients. */
public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public void disconnect(IClient client);

	public List<SharedObjectClient> getClients();

	public void setProperty(String name, AMFData value);

	public void deleteSlot(IClient client, String slotName);

	public void flush();

	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String code);

	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String code);
}

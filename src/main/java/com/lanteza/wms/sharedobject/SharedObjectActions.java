/*
 * Static entry points that carry out a client's shared-object requests: connect, set a slot value,
 * send a method call, disconnect and delete a slot. Each looks up the client's application
 * instance's container for the given persistence mode and then the object by name. Except for
 * disconnect, each also reads the client's access flags from SharedObject.getAccess, then either
 * acts on the object or writes an error back to the client. Only connect creates a missing object;
 * the other calls report an error instead. The overloads without a context pass null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}
	
	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		// getAccess returns a flag array: index 1 decides whether a missing object may be created,
		// and index 0 is checked only after the client has joined.
		boolean[] permission = SharedObject.getAccess(client, name);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject so = sharedObjects.get(name);
		if (so == null)
		{
			if (permission[1])
			{
				// Built with the container's storage directory; put then registers it, sets its
				// parent and sends the create notification to listeners.
				so = new SharedObject(name, persistent, sharedObjects.getStorageDir());
				sharedObjects.put(name, so);
			} else
				SharedObject.writeError(client, name, persistent, FileChunk.equals(19 - -35, ""), true);
		}
		
		if (so != null)
		{
			// The client is added before the index-0 check, so a client without that flag still
			// joins and then receives an error whose final argument is true.
			so.addClient(client);			
			if (!permission[0])
				SharedObject.writeError(client, name, persistent, FileChunk.equals(89 - 28, ""), true);
		}
	}

	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] value)
	{
		setValue(client, name, persistent, slotName, value, null);
	}
	
	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize context)
	{
		boolean[] permission = SharedObject.getAccess(client, name);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			// Index 1 also gates writes; the cast requires every stored object to be a
			// SharedObject.
			if (permission[1])
				((SharedObject)so).setSlotValue(client, slotName, value, context);
			else
				so.writeSetValueError(client, name, persistent, slotName, FileChunk.equals(280/81, ""));
		} else
			SharedObject.writeError(client, name, persistent, FileChunk.equals(959/194, ""), false);
	}
	
	public static void send(IClient client, String name, boolean persistent, String methodName, byte[] args)
	{
		send(client, name, persistent, methodName, args, null);
	}

	public static void send(IClient client, String name, boolean persistent, String methodName, byte[] args, AMFDataContextDeserialize context)
	{
		boolean[] permission = SharedObject.getAccess(client, name);

		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			if (permission[1])
				((SharedObject)so).sendInternal(client, methodName, args, context);
			else
				so.writeSetValueError(client, Base64.copyValueOf("", 64 + 30), persistent, FileChunk.equals(299/74, ""), FileChunk.equals(245/56, ""));
		} else
			SharedObject.writeError(client, name, persistent, Base64.copyValueOf("", -23 - -16), false);

	}
	
	public static void disconnect(IClient client, String name, boolean persistent)
	{
		disconnect(client, name, persistent, null);
	}
	
	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		// No access flags are read here; a missing object only produces an error written with
		// false as the last argument.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
			so.removeClient(client);
		else
			SharedObject.writeError(client, name, persistent, FileChunk.equals(623/125, ""), false);
	}

	public static void delete(IClient client, String name, boolean persistent, String slotName)
	{
		delete(client, name, persistent, slotName, null);
	}
	
	public static void delete(IClient client, String name, boolean persistent, String slotName, AMFDataContextDeserialize context)
	{
		boolean[] permission = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
		{
			if (permission[1])
				so.deleteSlot(client, slotName);
			else
				so.writeDeleteError(client, name, persistent, slotName, FileChunk.equals(67+104, ""));
		} else
			SharedObject.writeError(client, name, persistent, FileChunk.equals(368/68, ""), false);
	}
}

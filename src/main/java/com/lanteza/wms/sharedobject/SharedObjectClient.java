/*
 * Queues one client's shared-object events in a byte buffer and hands them over in a single batch.
 * Both addEvent and takeEvents lock the instance, so an event added during a take lands in this
 * batch or the next.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.io.ByteArrayOutputStream;

/** A client connected to a shared object, with the shared-object events that wait to be sent to it. */
public class SharedObjectClient
{
	private IClient client = null;
	private ByteArrayOutputStream events = new ByteArrayOutputStream();

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	/** Adds one event: its type, the length of its data and the data. */
	public synchronized void addEvent(int type, byte[] data)
	{
		int len = data == null ? 0 : data.length;
		// write(int) keeps only the low eight bits, so the length comes out big-endian: type 4
		// with 5 data bytes gives 04 00 00 00 05, then the data.
		events.write(type);
		events.write(len >> 24);
		events.write(len >> 16);
		events.write(len >> 8);
		events.write(len);
		if (len > 0)
			events.write(data, 0, len);
	}

	/** Hands back the waiting events and empties the queue; null if none wait. */
	public synchronized byte[] takeEvents()
	{
		if (events.size() == 0)
			return null;
		byte[] b = events.toByteArray();
		events.reset();
		return b;
	}
}

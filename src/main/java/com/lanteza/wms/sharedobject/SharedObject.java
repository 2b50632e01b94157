/*
 * Holds an ordered map of slots and one event queue per connected client, guarded by the object's
 * own lock. Every change appends encoded events to each client's SharedObjectClient queue. Nothing
 * reaches a client until getClientUpdates drains its queue into one message, headed by the current
 * version, on the client's response functions. Sets and deletes raise version and then call flush,
 * which rewrites a persistent object's file; the constructor reads that file back.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A shared object: named slots whose changes reach every connected client as shared-object events
 * (RTMP message types 19/16). Persistent shared objects are written to storageDir/name.xml on each change
 * and read back when they are made again.
 */
public class SharedObject implements ISharedObject
{
	public static final String FILE_EXTENSION = ".xml";

	// shared-object event types
	public static final int EVENT_REQUEST_CHANGE = 3;
	public static final int EVENT_CHANGE = 4;
	public static final int EVENT_SUCCESS = 5;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_STATUS = 7;
	public static final int EVENT_CLEAR = 8;
	public static final int EVENT_REMOVE = 9;
	public static final int EVENT_USE_SUCCESS = 11;

	private static final String ALL_ACCESS = "/";

	private String name = null;
	private boolean persistent = false;
	private String storageDir = null;
	/**
	 * Null until setParent is called; without it no connect or disconnect notices go out and a
	 * temporary object left without clients is not removed.
	 */
	private SharedObjects parent = null;
	/**
	 * Raised on each set or delete, but not by sendInternal; sent in every message header and
	 * saved to the file.
	 */
	private int version = 0;
	/**
	 * Insertion order decides the order of a newcomer's change events and of the saved slots; a
	 * slot that is set again keeps its place.
	 */
	private Map<String, SharedObjectSlot> slots = new LinkedHashMap<String, SharedObjectSlot>();
	private List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();

	/**
	 * load runs before setParent can be called; a null storageDir loads nothing.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.name = name;
		this.persistent = persistent;
		this.storageDir = storageDir;
		if (persistent)
			load();
	}

	public String getName()
	{
		return name;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setParent(SharedObjects parent)
	{
		this.parent = parent;
	}

	/**
	 * Read ([0]) and write ([1]) access of a client to a shared object: an empty or "/" access list allows all
	 * names, else the name must start with one of the list's entries (split by ',' or ';').
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		return new boolean[]{hasAccess(client.getSharedObjectReadAccess(), name), hasAccess(client.getSharedObjectWriteAccess(), name)};
	}

	/**
	 * A null list denies. An empty list, or one of separators only such as " ; ", allows all
	 * names, because every entry is skipped. Example: the list "chat, live/" admits "chat/lobby",
	 * and through startsWith also "chatter".
	 */
	private static boolean hasAccess(String accessList, String name)
	{
		if (accessList == null)
			return false;
		String[] entries = accessList.split("[,;]");
		boolean empty = true;
		for (String entry : entries)
		{
			String prefix = entry.trim();
			if (prefix.length() == 0)
				continue;
			empty = false;
			if (prefix.equals(ALL_ACCESS) || name.startsWith(prefix))
				return true;
		}
		return empty;
	}

	/**
	 * Compares by reference, not equals; callers hold the lock.
	 */
	private SharedObjectClient findClient(IClient client)
	{
		for (SharedObjectClient soClient : clients)
		{
			if (soClient.getClient() == client)
				return soClient;
		}
		return null;
	}

	/**
	 * writeUTF puts a two-byte big-endian length first, so "ab" becomes 00 02 61 62, and tail
	 * follows raw. Over 65535 encoded bytes writeUTF throws, and that is rethrown as
	 * IllegalStateException.
	 */
	private static byte[] utf(String str, byte[] tail)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeUTF(str);
			if (tail != null)
				out.write(tail);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static byte[] changeData(SharedObjectSlot slot)
	{
		return utf(slot.getName(), slot.getData().serialize());
	}

	/**
	 * Layout is marker byte 2 (the AMF0 string marker), the code, marker 2, then "error". Example:
	 * for code "X", codeBytes is 3 bytes, levelBytes 7 and data 12, with the markers at 0 and 4. A
	 * null code is written as an empty string.
	 */
	private static byte[] statusData(String code)
	{
		byte[] codeBytes = utf(code == null ? "" : code, null);
		byte[] levelBytes = utf("error", null);
		byte[] data = new byte[codeBytes.length + levelBytes.length + 2];
		data[0] = 2;
		System.arraycopy(codeBytes, 0, data, 1, codeBytes.length);
		data[codeBytes.length + 1] = 2;
		System.arraycopy(levelBytes, 0, data, codeBytes.length + 2, levelBytes.length);
		return data;
	}

	// one shared-object message: name, version, persistence and the events, into the client's responses
	private static void sendMessage(IClient client, String name, int version, boolean persistent, byte[] events)
	{
		byte[] nameBytes = utf(name, null);
		// Layout: name, four-byte version, four-byte flag (2 persistent, 0 not), four zero bytes,
		// then the events. Example: name "so" (4 bytes) and 10 event bytes make 26 bytes, with the
		// events at 16 to 25.
		byte[] message = new byte[nameBytes.length + 12 + events.length];
		System.arraycopy(nameBytes, 0, message, 0, nameBytes.length);
		int pos = nameBytes.length;
		putInt(message, pos, version);
		putInt(message, pos + 4, persistent ? 2 : 0);
		System.arraycopy(events, 0, message, pos + 12, events.length);

		// Only queued on the client's response-function list, not written out here.
		ResponseFunction function = new ResponseFunction(client);
		function.createSOMessage(message, 0);
		client.getRespFunctions().add(function);
	}

	/**
	 * Big-endian: 258 becomes 00 00 01 02.
	 */
	private static void putInt(byte[] b, int pos, int value)
	{
		b[pos] = (byte)(value >> 24);
		b[pos + 1] = (byte)(value >> 16);
		b[pos + 2] = (byte)(value >> 8);
		b[pos + 3] = (byte)value;
	}

	/**
	 * A client already present by reference is ignored. A newcomer's queue gets use-success,
	 * clear, then one change per slot, which rebuilds its copy on the next getClientUpdates. The
	 * parent is told only after the lock is released.
	 */
	public void addClient(IClient client)
	{
		synchronized(this)
		{
			if (findClient(client) != null)
				return;
			SharedObjectClient soClient = new SharedObjectClient(client);
			soClient.addEvent(EVENT_USE_SUCCESS, null);
			soClient.addEvent(EVENT_CLEAR, null);
			for (SharedObjectSlot slot : slots.values())
				soClient.addEvent(EVENT_CHANGE, changeData(slot));
			clients.add(soClient);
		}
		if (parent != null)
			parent.notifySharedObjectConnect(this, client);
	}

	/**
	 * Takes the client off the shared object; a temporary shared object that no client uses any more is dropped.
	 */
	public void removeClient(IClient client)
	{
		boolean unused = false;
		synchronized(this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient == null)
				return;
			clients.remove(soClient);
			// A persistent object is kept even with no clients left.
			unused = clients.isEmpty() && !persistent;
		}
		if (parent != null)
		{
			parent.notifySharedObjectDisconnect(this, client);
			if (unused)
				parent.remove(name);
		}
	}

	/** Clears the shared object on the client's side, then takes the client off it. */
	public void disconnect(IClient client)
	{
		int soVersion;
		synchronized(this)
		{
			if (findClient(client) == null)
				return;
			soVersion = version;
		}
		// The clear skips the client's own queue and is sent at once; events still waiting in that
		// queue are lost when removeClient drops the entry.
		SharedObjectClient events = new SharedObjectClient(client);
		events.addEvent(EVENT_CLEAR, null);
		sendMessage(client, name, soVersion, persistent, events.takeEvents());
		removeClient(client);
	}

	public synchronized List<SharedObjectClient> getClients()
	{
		return new ArrayList<SharedObjectClient>(clients);
	}

	// a changed slot: the client that changed it gets a success event, all others the new value
	private void notifyChange(IClient changedBy, SharedObjectSlot slot)
	{
		byte[] change = changeData(slot);
		for (SharedObjectClient soClient : clients)
		{
			// changedBy is null for setProperty, so then every client gets the change; the success
			// event carries only the slot name.
			if (changedBy != null && soClient.getClient() == changedBy)
				soClient.addEvent(EVENT_SUCCESS, utf(slot.getName(), null));
			else
				soClient.addEvent(EVENT_CHANGE, change);
		}
	}

	private SharedObjectSlot getOrCreateSlot(String slotName)
	{
		SharedObjectSlot slot = slots.get(slotName);
		if (slot == null)
		{
			slot = new SharedObjectSlot(slotName);
			slots.put(slotName, slot);
		}
		return slot;
	}

	/**
	 * Decodes the raw bytes with the context, then raises the object version and stamps it on the
	 * slot: version 7 becomes 8 and the slot's soVersion is 8. flush runs after the lock is
	 * released.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize context)
	{
		synchronized(this)
		{
			SharedObjectSlot slot = getOrCreateSlot(slotName);
			slot.setData(value, context);
			slot.incSlotVersion();
			slot.setLastOperation(EVENT_REQUEST_CHANGE);
			slot.setLastClientId(client.getClientId());
			version++;
			slot.setSoVersion(version);
			notifyChange(client, slot);
		}
		flush();
	}

	/**
	 * A server-side change: no client id is recorded, and every client, none excepted, gets the
	 * change event.
	 */
	public void setProperty(String slotName, AMFData value)
	{
		synchronized(this)
		{
			SharedObjectSlot slot = getOrCreateSlot(slotName);
			slot.setData(value);
			slot.incSlotVersion();
			slot.setLastOperation(EVENT_CHANGE);
			version++;
			slot.setSoVersion(version);
			notifyChange(null, slot);
		}
		flush();
	}

	public void deleteSlot(IClient client, String slotName)
	{
		synchronized(this)
		{
			// A missing slot changes nothing: no version rise, no events and no flush.
			if (slots.remove(slotName) == null)
				return;
			version++;
			byte[] data = utf(slotName, null);
			for (SharedObjectClient soClient : clients)
				soClient.addEvent(EVENT_REMOVE, data);
		}
		flush();
	}

	/** A message (method name and its arguments) for every client of the shared object. */
	public synchronized void sendInternal(IClient client, String methodName, byte[] args, AMFDataContextDeserialize context)
	{
		byte[] nameBytes = utf(methodName, args);
		// The data is marker 2, methodName, then args raw, so "hi" with 3 argument bytes gives 8
		// bytes. Every client, the sender too, gets it, and version and file stay as they were.
		byte[] data = new byte[nameBytes.length + 1];
		data[0] = 2;
		System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(EVENT_SEND_MESSAGE, data);
	}

	/** Sends the client the events that wait for it. */
	public void getClientUpdates(IClient client)
	{
		byte[] events;
		int soVersion;
		synchronized(this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient == null)
				return;
			// Events and version are read under one lock so the header matches the events; an
			// empty queue sends nothing.
			events = soClient.takeEvents();
			soVersion = version;
		}
		if (events != null)
			sendMessage(client, name, soVersion, persistent, events);
	}

	/** Tells the client that a request on a shared object failed; clear first empties the client's copy. */
	public static void writeError(IClient client, String name, boolean persistent, String code, boolean clear)
	{
		SharedObjectClient events = new SharedObjectClient(client);
		if (clear)
			events.addEvent(EVENT_CLEAR, null);
		events.addEvent(EVENT_STATUS, statusData(code));
		// Tied to no instance, so the header version is always 0.
		sendMessage(client, name, 0, persistent, events.takeEvents());
	}

	// a refused change or delete: the status, then the slot's value as it stands
	private void writeSlotError(IClient client, String slotName, String code)
	{
		SharedObjectClient events = new SharedObjectClient(client);
		// The status comes first, then the current value; a missing slot yields the status alone.
		events.addEvent(EVENT_STATUS, statusData(code));
		int soVersion;
		synchronized(this)
		{
			SharedObjectSlot slot = slots.get(slotName);
			if (slot != null)
				events.addEvent(EVENT_CHANGE, changeData(slot));
			soVersion = version;
		}
		sendMessage(client, name, soVersion, persistent, events.takeEvents());
	}

	/**
	 * Both error writers use this object's own name and persistence, ignoring the name and
	 * persistent arguments.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String code)
	{
		writeSlotError(client, slotName, code);
	}

	public void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String code)
	{
		writeSlotError(client, slotName, code);
	}

	/**
	 * Null without a storage directory, which makes flush and load do nothing.
	 */
	private File getFile()
	{
		if (storageDir == null)
			return null;
		return new File(storageDir, name + FILE_EXTENSION);
	}

	/** Writes a persistent shared object: its name, version and each slot as the slot writes itself. */
	public synchronized void flush()
	{
		File file = getFile();
		if (!persistent || file == null)
			return;
		try
		{
			file.getParentFile().mkdirs();
			// Each call truncates and rewrites the whole file with every slot.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<SharedObject>");
			writer.println("\t<Version>" + version + "</Version>");
			writer.println("\t<Slots>");
			for (SharedObjectSlot slot : slots.values())
			{
				writer.println("\t\t<Slot>");
				slot.flush(writer, "\t\t\t");
				writer.println("\t\t</Slot>");
			}
			writer.println("\t</Slots>");
			writer.println("</SharedObject>");
			writer.close();
		}
		catch (Exception e)
		{
			// Failures are only logged; the in-memory change stands and the caller is not told.
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.flush[" + name + "]: " + e.toString());
		}
	}

	/**
	 * Reads the first Version element, then each Slot element through SharedObjectSlot.load,
	 * skipping null results. A later slot with the same name replaces an earlier one.
	 */
	private synchronized void load()
	{
		File file = getFile();
		if (file == null || !file.exists())
			return;
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList versions = document.getElementsByTagName("Version");
			if (versions.getLength() > 0)
				version = Integer.parseInt(versions.item(0).getTextContent().trim());
			NodeList slotElements = document.getElementsByTagName("Slot");
			for (int i = 0; i < slotElements.getLength(); i++)
			{
				SharedObjectSlot slot = SharedObjectSlot.load((Element)slotElements.item(i));
				if (slot != null)
					slots.put(slot.getName(), slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("SharedObject.load[" + name + "]: " + e.toString());
		}
	}
}

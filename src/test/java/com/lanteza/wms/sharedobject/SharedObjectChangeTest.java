/*
 * Feeds type-19 shared-object messages through RequestProcessSO.execute for proxy clients of one
 * proxy application instance, which hands out the temporary or persistent SharedObjects by its
 * boolean argument. Each client owns its ResponseFunctions; getClientUpdates is called for a
 * client before events reads that client's output back through the 12-byte header and the
 * shared-object header. The second test checks that a persistent object is written to its storage
 * folder and that a fresh SharedObjects loads it.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessSO;
import com.lanteza.wms.response.ResponseFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Shared-object messages from one client, as RequestProcessSO takes them, reaching a second client. */
public class SharedObjectChangeTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SharedObjects temporary = new SharedObjects(false);
	private final SharedObjects persistent = new SharedObjects(true);

	private final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IApplicationInstance.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("getSharedObjects"))
				return args != null && (Boolean)args[0] ? persistent : temporary;
			return null;
		}
	});

	private IClient client(final int id)
	{
		final ResponseFunctions responses = new ResponseFunctions();
		return (IClient)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IClient.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getAppInstance"))
					return appInstance;
				if (name.equals("getRespFunctions"))
					return responses;
				if (name.equals("getClientId"))
					return id;
				if (name.equals("getSharedObjectReadAccess") || name.equals("getSharedObjectWriteAccess"))
					return "";
				if (name.equals("getResponseAMFObj"))
					return new AMFObj((Integer)args[0], 0);
				// Object's equals, hashCode and toString reach this handler too, so they answer by
				// identity and id; a null from hashCode would fail on unboxing.
				if (name.equals("equals"))
					return proxy == args[0];
				if (name.equals("hashCode"))
					return id;
				if (name.equals("toString"))
					return "client" + id;
				return null;
			}
		});
	}

	// a client's shared-object message (type 19): name, version, persistence, then the events
	private static RequestFunction soMessage(String soName, boolean persist, String slot, byte[] value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(soName);
		// After the name come three ints: 0, a flag word that is 2 for a persistent object and 0
		// otherwise, and 0.
		out.writeInt(0);
		out.writeInt(persist ? 2 : 0);
		out.writeInt(0);
		// This first event, type 1 with no data, goes into every message, so watcher and writer
		// both send it.
		out.writeByte(1);
		out.writeInt(0);
		if (slot != null)
		{
			out.writeByte(3);
			// The event length counts writeUTF's 2-byte prefix, the slot's chars and the value;
			// "color" with RED gives 2 + 5 + 6 = 13, where the char count equals the UTF-8 byte
			// count for an ASCII slot name.
			out.writeInt(2 + slot.length() + value.length);
			out.writeUTF(slot);
			out.write(value);
		}
		byte[] b = bytes.toByteArray();
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(b.length);
		function.addData(b, 0, b.length);
		return function;
	}

	// the events of the one shared-object message waiting for a client: type, then its data
	private static List<Object[]> events(IClient client) throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		client.getRespFunctions().output(wire, 4096);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		byte[] header = new byte[12];
		in.readFully(header);
		// Byte 7 of the header is the message type, 19 as on the way in.
		assertEquals(19, header[7]);
		// Skips the name and the three ints, the same layout soMessage writes.
		in.readUTF();
		in.readInt();
		in.readInt();
		in.readInt();
		List<Object[]> events = new ArrayList<Object[]>();
		// A byte-array stream reports its exact remaining count, so the loop stops at the end of
		// the output.
		while (in.available() > 0)
		{
			int type = in.readByte();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			events.add(new Object[]{type, data});
		}
		return events;
	}

	/**
	 * An opaque value that must come back byte for byte.
	 */
	private static final byte[] RED = {2, 0, 3, 'r', 'e', 'd'};

	@Test
	public void changeFromOneClientReachesTheOther() throws Exception
	{
		IClient watcher = client(1);
		IClient writer = client(2);
		RequestProcessSO.execute(null, watcher, soMessage("game", false, null, null));
		RequestProcessSO.execute(null, writer, soMessage("game", false, "color", RED));

		// The watcher joined before the change, so its output holds its use success first and the
		// writer's change last.
		temporary.getClientUpdates(watcher);
		List<Object[]> seen = events(watcher);
		assertEquals(SharedObject.EVENT_USE_SUCCESS, seen.get(0)[0]);
		// Only the first and last events are checked, so other events may sit between them.
		Object[] change = seen.get(seen.size() - 1);
		assertEquals(SharedObject.EVENT_CHANGE, change[0]);
		DataInputStream data = new DataInputStream(new ByteArrayInputStream((byte[])change[1]));
		assertEquals("color", data.readUTF());
		byte[] value = new byte[data.available()];
		data.readFully(value);
		assertArrayEquals(RED, value);

		// the writer is told its change went through
		temporary.getClientUpdates(writer);
		List<Object[]> own = events(writer);
		assertEquals(SharedObject.EVENT_SUCCESS, own.get(own.size() - 1)[0]);
	}

	@Test
	public void persistentSharedObjectIsWrittenAndFoundAgain() throws Exception
	{
		File dir = folder.newFolder("so");
		persistent.setStorageDir(dir.getPath());
		// The file exists as soon as execute returns, with no explicit save.
		RequestProcessSO.execute(null, client(3), soMessage("scores", true, "top", RED));
		assertTrue(new File(dir, "scores" + SharedObject.FILE_EXTENSION).isFile());

		// A fresh set shares nothing with persistent, so finding scores shows it was read back
		// from the file.
		SharedObjects reloaded = new SharedObjects(true);
		reloaded.setStorageDir(dir.getPath());
		reloaded.load();
		assertNotNull(reloaded.get("scores"));
	}
}

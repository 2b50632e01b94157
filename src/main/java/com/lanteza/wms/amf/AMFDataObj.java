/*
 * Holds a keyed AMF object as a map of members plus a list that records each key once, in the
 * order it was first put. It reads or writes that object in AMF0 or AMF3 form, whichever the
 * context passed in calls for. The typed getters look a member up in the map and convert it,
 * giving null or 0 where the member is missing or of another kind. Deserializing registers the
 * object with the context and fills it through put, so the read order becomes the key order.
 * Serializing walks the key list, so members go back out in that same order, and any exception
 * while reading or writing is logged and ends the call.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AMFDataObj holds an AMF object: named members kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	/**
	 * Empty means a plain object; AMF0 serialize then writes the untyped object marker instead of
	 * a typed one.
	 */
	protected String className = "";

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer bb, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(bb, contextDeserialize);
	}

	/**
	 * Null is kept as the empty string so serialize can always take the name's length.
	 */
	void setClassName(String className)
	{
		this.className = className == null ? "" : className;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	/**
	 * A key already present keeps its place: putting a, b, then a again leaves the order a, b,
	 * with the new value for a.
	 */
	public void put(String name, AMFData value)
	{
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, value);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		order.remove(name);
		return members.remove(name);
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	/**
	 * The member as text; null when missing, null or undefined.
	 */
	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		if (item == null || item.getValue() == null)
			return null;
		return item.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.doubleValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		// Returns the live member map, not a copy, so changes made through it skip the key order
		// list.
		return members;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	/**
	 * Reads the object's body (its type marker is read already).
	 */
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			if (!contextDeserialize.isAMF0())
			{
				deserializeAMF3(in, contextDeserialize);
				return;
			}
			// Registered before its members are read, so this object takes its place in the
			// context's object list ahead of the objects nested in it.
			contextDeserialize.addObject(this);
			while (in.remaining() >= 2)
			{
				int keyLen = in.getShort() & 0xffff;
				// A zero-length key ends the object only when isObjEnd confirms it; otherwise it
				// is read as an empty key.
				if (keyLen == 0 && isObjEnd(in, contextDeserialize))
					break;
				String key = AMF3Utils.readUTF8(in, keyLen);
				AMFData item = AMFData.deserializeInnerObject(in, contextDeserialize);
				if (item == null)
					break;
				put(key, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(in);
		// Low bit 0 marks a reference to an object read earlier, which this method rejects.
		if ((header & 1) == 0)
			throw new IllegalStateException("object reference where an object was expected");

		AMFDataContextDeserialize.Traits traits;
		if ((header & 2) == 0)
			traits = contextDeserialize.getTraits(header >> 2);
		else
		{
			traits = new AMFDataContextDeserialize.Traits();
			traits.externalizable = (header & 4) != 0;
			traits.dynamic = (header & 8) != 0;
			traits.className = AMF3Utils.deserializeString(in, contextDeserialize);
			// The bits above the fourth count the sealed member names: a header of 0x23 gives 0x23
			// >> 4 = 2 names.
			int count = header >> 4;
			for (int i = 0; i < count; i++)
				traits.names.add(AMF3Utils.deserializeString(in, contextDeserialize));
			contextDeserialize.addTraits(traits);
		}
		if (traits.externalizable)
			throw new IllegalStateException("externalizable AMF3 class not supported: " + traits.className);

		setClassName(traits.className);
		contextDeserialize.addObject(this);
		for (String name : traits.names)
			put(name, AMFData.deserializeInnerObject(in, contextDeserialize));
		if (traits.dynamic)
		{
			// Dynamic members are name and value pairs, ended by an empty name.
			while (true)
			{
				String name = AMF3Utils.deserializeString(in, contextDeserialize);
				if (name.length() == 0)
					break;
				put(name, AMFData.deserializeInnerObject(in, contextDeserialize));
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, AMFData.createContextSerialize(encoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (!contextSerialize.isAMF0())
			{
				out.write(AMF3Utils.AMF3_OBJECT);
				// A non-negative index means this object was already written in this context, so
				// it goes out as that index shifted left with low bit 0; index 3 is written as 6.
				int refId = contextSerialize.getObjectReference(this);
				if (refId >= 0)
				{
					AMF3Utils.serializeInt(out, refId << 1);
					return;
				}
				// inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(out, 0x0b);
				contextSerialize.writeString(out, className);
				for (String key : order)
				{
					contextSerialize.writeString(out, key);
					members.get(key).serialize(out, contextSerialize);
				}
				AMF3Utils.serializeZeroLengthString(out);
				return;
			}

			if (className.length() > 0)
			{
				out.write(DATA_TYPE_TYPED_OBJECT);
				writeUTF8(out, className);
			}
			else
				out.write(DATA_TYPE_OBJECT);
			for (String key : order)
			{
				writeUTF8(out, key);
				members.get(key).serialize(out, contextSerialize);
			}
			// The zero key length and the end marker close the object, the pair the AMF0 reader
			// stops on.
			out.writeShort(0);
			out.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	/**
	 * The length is the UTF-8 byte count, not the char count, so "é" is written with length 2.
	 */
	private static void writeUTF8(DataOutputStream out, String str) throws IOException
	{
		byte[] data = str.getBytes(AMF3Utils.UTF8);
		out.writeShort(data.length);
		out.write(data);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int memberCnt = 0;
		for (String key : order)
		{
			AMFData data = members.get(key);
			if (memberCnt > 0)
				sb.append(", ");
			// Only string, date and XML values are quoted; a null value prints as null.
			if (data != null && (data.getType() == DATA_TYPE_STRING || data.getType() == DATA_TYPE_DATE || data.getType() == DATA_TYPE_XML))
				sb.append(key + ": \"" + data.toString() + "\"");
			else
				sb.append(key + ": " + data);
			memberCnt++;
		}
		sb.append("}");
		return sb.toString();
	}
}

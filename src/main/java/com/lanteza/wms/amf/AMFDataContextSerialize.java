/*
 * Carries what one AMF write needs. It keeps the encoding now in use, a target encoding held for
 * callers, and the AMF3 reference tables for objects and strings. Objects are matched by identity,
 * so a new item with the same value is written again in full. Strings are matched by equal
 * content. Moving from AMF0 to AMF3 clears both tables, so an embedded AMF3 value starts from
 * index 0.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The state of one AMF write: the encoding now in use (0: AMF0, 3: AMF3), the encoding that
 * complex values may switch to, and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * IdentityHashMap compares with ==, so only the same instance counts as already written.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int encoding)
	{
		this.objectEncoding = encoding;
		this.targetEncoding = encoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * A switch from AMF0 to AMF3 starts new AMF3 reference tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * The AMF3 reference index of an object already written, else -1 (and the object is
	 * entered in the table, as it is written next).
	 */
	public int getObjectReference(AMFData obj)
	{
		// Registering on a miss makes this call order-sensitive. It must come directly before the
		// object's inline data is written, or reader and writer indexes drift apart.
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (without type marker), by reference when it was written before.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Null and empty strings are both written as 0x01 and never use a table index.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}
		// Example: writing "abc" first gives header (3 << 1) | 1 = 7 and the bytes; a second "abc"
		// gives the single byte 0x00, a reference to index 0.
		strings.put(str, Integer.valueOf(strings.size()));
		byte[] data = str.getBytes(AMF3Utils.UTF8);
		AMF3Utils.serializeInt(out, (data.length << 1) | 1);
		out.write(data);
	}
}

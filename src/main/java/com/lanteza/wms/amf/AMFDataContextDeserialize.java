/*
 * Carries what one AMF read needs across nested values. It keeps the current encoding and separate
 * object tables for AMF0 and AMF3, which fill in the order values are read. It also keeps the AMF3
 * string and traits tables, and a one-shot slot that passes a header read by the type dispatch to
 * the constructor that reads the body. Moving from AMF0 to AMF3 clears the AMF3 tables; the AMF0
 * table is never cleared.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one AMF read: the encoding now in use (0: AMF0, 3: AMF3), the reference
 * tables (objects per encoding, AMF3 strings and traits) and a U29 header already read.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private int intData = 0;
	private boolean hasIntData = false;

	/**
	 * The traits of an AMF3 class: its name, whether it is dynamic or externalizable, and its
	 * sealed member names in order.
	 */
	static class Traits
	{
		String className = "";
		boolean dynamic = false;
		boolean externalizable = false;
		List<String> names = new ArrayList<String>();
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
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		// The table is chosen by the encoding in force now, so objects read inside an embedded
		// AMF3 value never enter the AMF0 table.
		if (isAMF0())
			objects0.add(obj);
		else
			objects3.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		// A reference to an index not yet filled throws, which stops the current read instead of
		// returning null.
		if (index < 0 || index >= objects.size())
			throw new IllegalArgumentException("AMF reference out of range: " + index);
		return objects.get(index);
	}

	void addString(String str)
	{
		strings.add(str);
	}

	String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			throw new IllegalArgumentException("AMF3 string reference out of range: " + index);
		return strings.get(index);
	}

	void addTraits(Traits t)
	{
		traits.add(t);
	}

	Traits getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			throw new IllegalArgumentException("AMF3 traits reference out of range: " + index);
		return traits.get(index);
	}

	/**
	 * Holds a U29 header already read; it is valid for exactly one clearIntData call.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.hasIntData = true;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	public int clearIntData()
	{
		int ret = intData;
		intData = 0;
		hasIntData = false;
		return ret;
	}
}

/*
 * Base of the AMF value tree. It holds the shared type code and routes every read and write
 * through a context object that keeps the encoding in use and the reference tables. The byte-array
 * and stream overloads of serialize all build a fresh context, so references never span separate
 * calls. deserializeInnerObject reads the type marker and dispatches by the context's encoding. An
 * AMF0 stream can switch to AMF3 for one value and back, and subclasses call back into this
 * dispatch for each nested value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * AMFData is the base of every AMF value. The type codes are the AMF0 type markers;
 * values that only AMF3 can carry (byte arrays) have their own code above them.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	public static final int DATA_TYPE_BYTEARRAY = 44;

	/**
	 * Subclasses set this in their constructors; readers here override it after construction to
	 * tag XML and undefined items.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer in);

	public abstract void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize);

	public abstract void serialize(DataOutputStream out);

	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, createContextSerialize(encoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize);

	/**
	 * With no encoding given, the value is written as AMF0.
	 */
	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int encoding)
	{
		return serialize(createContextSerialize(encoding));
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		// Exceptions inside serialize are logged by the subclasses, so a failure gives whatever
		// bytes were written before it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, contextSerialize);
		return baos.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		return new AMFDataContextSerialize(encoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value is written better in AMF3: the complex types and byte arrays.
	 */
	protected boolean triggerAMF3Switch(AMFData amfData)
	{
		if (amfData == null)
			return false;
		switch (amfData.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	/**
	 * After a zero length key: consumes the AMF0 object end marker if it follows.
	 */
	protected boolean isObjEnd(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		// Peeks at the next byte without moving the position; the buffer advances only when that
		// byte is the end marker 9.
		if (in.hasRemaining() && in.get(in.position()) == DATA_TYPE_OBJECT_END)
		{
			in.get();
			return true;
		}
		return false;
	}

	/**
	 * Reads one value (its type marker first) in the context's current encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		// An exhausted buffer gives null rather than an exception.
		if (!in.hasRemaining())
			return null;
		if (contextDeserialize.isAMF0())
			return deserializeAMF0(in, contextDeserialize);
		return deserializeAMF3(in, contextDeserialize);
	}

	private static AMFData deserializeAMF0(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		int marker = in.get() & 0xff;
		AMFData ret = null;
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				ret = new AMFDataItem(in.getDouble());
				break;
			case DATA_TYPE_BOOLEAN:
				ret = new AMFDataItem(in.get() != 0);
				break;
			case DATA_TYPE_STRING:
				// AMF0 strings carry an unsigned 16-bit byte length; long strings and XML carry a
				// signed 32-bit length.
				ret = new AMFDataItem(AMF3Utils.readUTF8(in, in.getShort() & 0xffff));
				break;
			case DATA_TYPE_LONG_STRING:
				ret = new AMFDataItem(AMF3Utils.readUTF8(in, in.getInt()));
				break;
			case DATA_TYPE_XML:
			{
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF8(in, in.getInt()));
				item.type = DATA_TYPE_XML;
				ret = item;
				break;
			}
			case DATA_TYPE_NULL:
			{
				AMFDataItem item = new AMFDataItem();
				ret = item;
				break;
			}
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				ret = item;
				break;
			}
			case DATA_TYPE_REFERENCE:
				// AMF0 references are unsigned 16-bit indexes into the AMF0 object table, which
				// only objects and arrays fill.
				ret = contextDeserialize.getObject(in.getShort() & 0xffff);
				break;
			case DATA_TYPE_OBJECT:
				ret = new AMFDataObj(in, contextDeserialize);
				break;
			case DATA_TYPE_TYPED_OBJECT:
			{
				// A typed object is its class name followed by an ordinary object body.
				String className = AMF3Utils.readUTF8(in, in.getShort() & 0xffff);
				AMFDataObj obj = new AMFDataObj();
				obj.setClassName(className);
				obj.deserialize(in, contextDeserialize);
				ret = obj;
				break;
			}
			case DATA_TYPE_MIXED_ARRAY:
				ret = new AMFDataMixedArray(in, contextDeserialize);
				break;
			case DATA_TYPE_ARRAY:
				ret = new AMFDataArray(in, contextDeserialize);
				break;
			case DATA_TYPE_DATE:
			{
				double time = in.getDouble();
				in.getShort(); // time zone, unused
				// The double milliseconds are truncated to a long before the Date is built.
				ret = new AMFDataItem(new java.util.Date((long)time));
				break;
			}
			case DATA_TYPE_AMF3:
			{
				int encoding = contextDeserialize.getObjectEncoding();
				// Moving from 0 to 3 empties the AMF3 tables, so each embedded AMF3 value starts
				// with its own references. The saved encoding is restored right after, so the
				// reads that follow are AMF0 again.
				contextDeserialize.setObjectEncoding(3);
				ret = deserializeAMF3(in, contextDeserialize);
				contextDeserialize.setObjectEncoding(encoding);
				break;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserialize: unknown AMF0 type: " + marker);
				// Skipping to the limit leaves nothing to read, so enclosing loops stop and this
				// value comes back as null.
				in.position(in.limit());
				break;
		}
		return ret;
	}

	private static AMFData deserializeAMF3(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		int marker = in.get() & 0xff;
		AMFData ret = null;
		switch (marker)
		{
			case AMF3Utils.AMF3_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				ret = item;
				break;
			}
			case AMF3Utils.AMF3_NULL:
				ret = new AMFDataItem();
				break;
			case AMF3Utils.AMF3_FALSE:
				ret = new AMFDataItem(false);
				break;
			case AMF3Utils.AMF3_TRUE:
				ret = new AMFDataItem(true);
				break;
			case AMF3Utils.AMF3_INTEGER:
			{
				int value = AMF3Utils.deserializeInt(in);
				// Example: 0x1fffffff has bit 28 set, so OR-ing in 0xf0000000 gives 0xffffffff,
				// which is -1.
				if ((value & 0x10000000) != 0)
					value |= 0xf0000000; // sign extend 29 bits
				ret = new AMFDataItem(value);
				break;
			}
			case AMF3Utils.AMF3_DOUBLE:
				ret = new AMFDataItem(in.getDouble());
				break;
			case AMF3Utils.AMF3_STRING:
				ret = new AMFDataItem(AMF3Utils.deserializeString(in, contextDeserialize));
				break;
			case AMF3Utils.AMF3_XMLDOC:
			case AMF3Utils.AMF3_XML:
			{
				int header = AMF3Utils.deserializeInt(in);
				AMFDataItem item;
				// An XML reference becomes new text made from the referenced entry's value, not
				// the same item.
				if ((header & 1) == 0)
					item = new AMFDataItem(String.valueOf(contextDeserialize.getObject(header >> 1).getValue()));
				else
				{
					item = new AMFDataItem(AMF3Utils.readUTF8(in, header >> 1));
					contextDeserialize.addObject(item);
				}
				item.type = DATA_TYPE_XML;
				ret = item;
				break;
			}
			case AMF3Utils.AMF3_DATE:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 1) == 0)
					ret = contextDeserialize.getObject(header >> 1);
				else
				{
					// Header 1 is only the inline flag; the date itself follows as a double of
					// milliseconds.
					ret = new AMFDataItem(new java.util.Date((long)in.getDouble()));
					contextDeserialize.addObject(ret);
				}
				break;
			}
			case AMF3Utils.AMF3_ARRAY:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 1) == 0)
					ret = contextDeserialize.getObject(header >> 1);
				else
				{
					// The header is handed over through the context, so the array constructor uses
					// it instead of reading another U29 from the stream.
					contextDeserialize.setIntData(header);
					// an empty associative part (the empty string, 0x01) makes a dense array
					if (in.hasRemaining() && in.get(in.position()) == 0x01)
						ret = new AMFDataArray(in, contextDeserialize);
					else
						ret = new AMFDataMixedArray(in, contextDeserialize);
				}
				break;
			}
			case AMF3Utils.AMF3_OBJECT:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 1) == 0)
					ret = contextDeserialize.getObject(header >> 1);
				else
				{
					// The object reader receives the header the same way, through the context
					// rather than the stream.
					contextDeserialize.setIntData(header);
					ret = new AMFDataObj(in, contextDeserialize);
				}
				break;
			}
			case AMF3Utils.AMF3_BYTEARRAY:
			{
				int header = AMF3Utils.deserializeInt(in);
				if ((header & 1) == 0)
					ret = contextDeserialize.getObject(header >> 1);
				else
				{
					// The header's upper bits give the byte count; the bytes are copied out and
					// the buffer advances past them.
					byte[] data = new byte[header >> 1];
					in.get(data);
					ret = new AMFDataByteArray(data);
					contextDeserialize.addObject(ret);
				}
				break;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserialize: unknown AMF3 type: " + marker);
				in.position(in.limit());
				break;
		}
		return ret;
	}
}

/*
 * One scalar AMF value and its type code. The value can be a number, boolean, string, date, XML
 * text, byte array, null or undefined. The getters convert between these types without throwing,
 * and fall back to 0 or false. deserialize reads any value with the shared dispatch and copies it
 * in when it is an item. Writing picks the AMF0 or AMF3 form from the context's encoding and uses
 * reference headers for AMF3 dates, XML and byte arrays. AMF0 has no byte array, so a byte array
 * is written as a single embedded AMF3 value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * AMFDataItem holds one plain value: a number, boolean, string, date, XML text,
 * byte array, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	protected Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null argument gives a null-typed item instead of a string item holding null.
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	/**
	 * Integer and Long boxes are kept as they are, because AMF3 writes only those as integers; a
	 * Double with a whole value still goes out as a double.
	 */
	public AMFDataItem(int value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Integer.valueOf(value);
	}

	public AMFDataItem(long value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Long.valueOf(value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_BYTEARRAY;
			this.value = value;
		}
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	/**
	 * Turns any stored value into a Number: a Boolean gives 1 or 0, a Date gives its milliseconds,
	 * and a String gives its parsed double. An unparsable string, null or a byte array gives 0.
	 */
	private Number numberValue()
	{
		if (value instanceof Number)
			return (Number)value;
		if (value instanceof Boolean)
			return Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
		if (value instanceof Date)
			return Long.valueOf(((Date)value).getTime());
		if (value instanceof String)
		{
			try
			{
				return Double.valueOf(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return Integer.valueOf(0);
			}
		}
		return Integer.valueOf(0);
	}

	public int intValue()
	{
		if (value instanceof String)
		{
			try
			{
				// Whole-number text is parsed exactly first. Otherwise it goes through a double,
				// so "12.7" gives 12 and "abc" gives 0.
				return Integer.parseInt(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return numberValue().intValue();
	}

	public long longValue()
	{
		if (value instanceof String)
		{
			try
			{
				// Parsing as a long first keeps large whole-number text exact, which a round trip
				// through double could not do above 2^53.
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return numberValue().longValue();
	}

	public double doubleValue()
	{
		return numberValue().doubleValue();
	}

	public float floatValue()
	{
		return numberValue().floatValue();
	}

	public short shortValue()
	{
		return numberValue().shortValue();
	}

	public byte byteValue()
	{
		return numberValue().byteValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Any nonzero number is true. Strings are true only for "true" in any letter case after
		// trimming.
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	/**
	 * Reads one value, its type marker first, into this item.
	 */
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		// An object or array value, or no value at all, turns this item into null, because only
		// plain items can be copied in.
		AMFData data = AMFData.deserializeInnerObject(in, contextDeserialize);
		if (data instanceof AMFDataItem)
		{
			this.type = data.type;
			this.value = ((AMFDataItem)data).value;
		}
		else
		{
			this.type = DATA_TYPE_NULL;
			this.value = null;
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
				serializeAMF0(out, contextSerialize);
			else
				serializeAMF3(out, contextSerialize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize contextSerialize) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(DATA_TYPE_NUMBER);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(DATA_TYPE_BOOLEAN);
				out.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
			{
				byte[] data = ((String)value).getBytes(AMF3Utils.UTF8);
				// More than 65535 UTF-8 bytes cannot fit in the 16-bit length, so the long string
				// marker 12 with a 32-bit length is used instead.
				if (data.length > 0xffff)
				{
					out.write(DATA_TYPE_LONG_STRING);
					out.writeInt(data.length);
				}
				else
				{
					out.write(DATA_TYPE_STRING);
					out.writeShort(data.length);
				}
				out.write(data);
				break;
			}
			case DATA_TYPE_XML:
			{
				byte[] data = value.toString().getBytes(AMF3Utils.UTF8);
				out.write(DATA_TYPE_XML);
				out.writeInt(data.length);
				out.write(data);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(DATA_TYPE_DATE);
				out.writeDouble(((Date)value).getTime());
				// The time zone field is always written as 0.
				out.writeShort(0);
				break;
			case DATA_TYPE_BYTEARRAY:
			{
				// AMF0 has no byte array: switch to AMF3 for this one value
				out.write(DATA_TYPE_AMF3);
				int encoding = contextSerialize.getObjectEncoding();
				// Moving from encoding 0 to 3 clears the AMF3 tables, so this byte array is always
				// written inline. The old encoding is restored afterwards so the next values go
				// out as AMF0.
				contextSerialize.setObjectEncoding(3);
				serializeAMF3(out, contextSerialize);
				contextSerialize.setObjectEncoding(encoding);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(DATA_TYPE_UNDEFINED);
				break;
			default:
				// Null-typed items, and any code without a case here, are written as AMF0 null.
				out.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize contextSerialize) throws IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				boolean isInteger = value instanceof Integer || value instanceof Long;
				long lv = longValue();
				// Example: the Integer 300 is written as 0x04 0x82 0x2c. A Long of 0x10000000 is
				// above the 29-bit maximum and is written as a double.
				if (isInteger && lv >= AMF3Utils.AMF3_INT_MIN && lv <= AMF3Utils.AMF3_INT_MAX)
				{
					out.write(AMF3Utils.AMF3_INTEGER);
					AMF3Utils.serializeInt(out, (int)lv);
				}
				else
				{
					out.write(AMF3Utils.AMF3_DOUBLE);
					out.writeDouble(doubleValue());
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? AMF3Utils.AMF3_TRUE : AMF3Utils.AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				out.write(AMF3Utils.AMF3_STRING);
				contextSerialize.writeString(out, (String)value);
				break;
			case DATA_TYPE_XML:
			{
				out.write(AMF3Utils.AMF3_XML);
				// The first write registers this item by identity; a later write of the same item
				// in the context becomes a reference header.
				int ref = contextSerialize.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					byte[] data = value.toString().getBytes(AMF3Utils.UTF8);
					AMF3Utils.serializeInt(out, (data.length << 1) | 1);
					out.write(data);
				}
				break;
			}
			case DATA_TYPE_DATE:
			{
				out.write(AMF3Utils.AMF3_DATE);
				int ref = contextSerialize.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					// Header 1 carries only the inline flag, followed by the milliseconds as a
					// double.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case DATA_TYPE_BYTEARRAY:
			{
				out.write(AMF3Utils.AMF3_BYTEARRAY);
				int ref = contextSerialize.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					byte[] data = (byte[])value;
					AMF3Utils.serializeInt(out, (data.length << 1) | 1);
					out.write(data);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3Utils.AMF3_UNDEFINED);
				break;
			default:
				out.write(AMF3Utils.AMF3_NULL);
				break;
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (value instanceof byte[])
			return "bytes[" + ((byte[])value).length + "]";
		if (value instanceof Double)
		{
			double d = ((Double)value).doubleValue();
			// Whole doubles below 1e15 print without ".0"; for example 5.0 gives "5", while 5.5
			// prints as "5.5".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}

/*
 * A dense, index-only AMF array built from a list of AMFData. When read, it registers itself in
 * the context's object table before reading its elements, so elements that refer back to the array
 * resolve. In AMF3 it reads either a header the caller already consumed or a fresh one, then reads
 * and drops any named entries. When written, it emits the AMF0 marker and count, or in AMF3 either
 * a back-reference or an inline header followed by an empty associative part. Read and write
 * errors are logged and swallowed, which can leave the array partly filled.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * AMFDataArray holds a dense (strict) AMF array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer bb, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(bb, contextDeserialize);
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// Out-of-range indexes give null rather than throwing.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	@Override
	public Object getValue()
	{
		// Returns the backing list itself, so changes to it change this array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer in)
	{
		deserialize(in, AMFData.createContextDeserialize());
	}

	/**
	 * Reads the array's body (its type marker is read already).
	 */
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			int count;
			if (contextDeserialize.isAMF0())
			{
				// AMF0 gives the count as a signed 32-bit int; the array joins the AMF0 table
				// after the count is read.
				count = in.getInt();
				contextDeserialize.addObject(this);
			}
			else
			{
				// clearIntData also resets the flag, so a nested array reads its own header from
				// the stream.
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(in);
				count = header >> 1;
				contextDeserialize.addObject(this);
				// associative part: kept by name would need a mixed array; read and drop
				while (true)
				{
					String key = AMF3Utils.deserializeString(in, contextDeserialize);
					if (key.length() == 0)
						break;
					AMFData.deserializeInnerObject(in, contextDeserialize);
				}
			}
			for (int i = 0; i < count; i++)
				items.add(AMFData.deserializeInnerObject(in, contextDeserialize));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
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
			{
				out.write(DATA_TYPE_ARRAY);
				// AMF0 arrays are never written as references; a shared array is written again in
				// full each time.
				out.writeInt(items.size());
			}
			else
			{
				out.write(AMF3Utils.AMF3_ARRAY);
				// The first call registers this array, so a second write in the same context
				// becomes a reference. Example: ref 0 is written as the single byte 0x00.
				int refId = contextSerialize.getObjectReference(this);
				if (refId >= 0)
				{
					AMF3Utils.serializeInt(out, refId << 1);
					return;
				}
				// Example: three items give a header of (3 << 1) | 1 = 7.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
			{
				// A null slot is written as a null value, so the count matches the number of
				// values that follow.
				if (item == null)
					new AMFDataItem().serialize(out, contextSerialize);
				else
					item.serialize(out, contextSerialize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(items.get(i));
		}
		sb.append("]");
		return sb.toString();
	}
}

/*
 * Holds an ordered list of AMF values and converts it to and from bytes with no header or count,
 * so the list simply ends where the data ends. Deserializing reads values one after another
 * through AMFData.deserializeInnerObject with one shared context until the buffer is empty.
 * Serializing writes each item in order after optional leading bytes, switching a single item to
 * the context's target encoding by writing DATA_TYPE_AMF3 before it. Both directions reset the
 * context's object encoding to 0 after every item. The typed getters cast the stored element to
 * AMFDataItem and return a default when the index is past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AMFDataList is used to store list data
 */
public class AMFDataList extends AMFData
{
	/**
	 * The only state; it keeps insertion order and may hold null, which getType reports as -1.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();
	
	public AMFDataList()
	{
		type = 10;
	}

	public AMFDataList(byte[] b)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(b));
	}

	/**
	 * ByteBuffer.wrap sets position and limit, so only the bytes from offset to offset+length are
	 * read as list items.
	 */
	public AMFDataList(byte[] b, int offset, int length)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(b, offset, length));
	}

	public AMFDataList(ByteBuffer bb)
	{
		type = 10;
		deserialize(bb);
	}

	/**
	 * Reusing the caller's context lets references to objects decoded earlier resolve inside this
	 * list.
	 */
	public AMFDataList(ByteBuffer bb, AMFDataContextDeserialize contextDeserialize)
	{
		type = 10;
		deserialize(bb, contextDeserialize);
	}

	/**
	 * An index at or past the end returns null instead of throwing; a negative index still reaches
	 * List.remove and throws.
	 */
	public AMFData remove(int index)
	{
		AMFData retItem = null;
		if(index < items.size())
			retItem = items.remove(index);
		return retItem;
	}
	
	public int size()
	{
		return items.size();
	}

	public void add(AMFData o)
	{
		items.add(o);
	}

	public void add(String s)
	{
		AMFDataItem amfd = new AMFDataItem(s);
		items.add(amfd);		
	}
	
	public void add(double v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(amfd);		
	}

	public void add(int v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(amfd);		
	}
	
	public void add(long v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(amfd);		
	}
	
	public void add(Date d)
	{
		AMFDataItem amfd = new AMFDataItem(d);
		items.add(amfd);		
	}
		
	public void add(boolean v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(amfd);		
	}

	/**
	 * List.add shifts later items up by one; an index greater than size() throws
	 * IndexOutOfBoundsException.
	 */
	public void add(int index, AMFData o)
	{
		items.add(index, o);
	}
	
	public void add(int index, String s)
	{
		AMFDataItem amfd = new AMFDataItem(s);
		items.add(index, amfd);		
	}
	
	public void add(int index, double v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(index, amfd);		
	}

	public void add(int index, int v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(index, amfd);		
	}
	
	public void add(int index, long v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(index, amfd);		
	}
	
	public void add(int index, Date d)
	{
		AMFDataItem amfd = new AMFDataItem(d);
		items.add(index, amfd);		
	}
		
	public void add(int index, boolean v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.add(index, amfd);		
	}
	
	/**
	 * Unlike get and remove, set has no range check, so an index outside the list throws from
	 * List.set.
	 */
	public void set(int index, AMFData o)
	{
		items.set(index, o);
	}

	public void set(int index, String s)
	{
		AMFDataItem amfd = new AMFDataItem(s);
		items.set(index, amfd);		
	}
	
	public void set(int index, double v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.set(index, amfd);		
	}

	public void set(int index, int v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.set(index, amfd);		
	}
	
	public void set(int index, long v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.set(index, amfd);		
	}
	
	public void set(int index, Date d)
	{
		AMFDataItem amfd = new AMFDataItem(d);
		items.set(index, amfd);		
	}
		
	public void set(int index, boolean v)
	{
		AMFDataItem amfd = new AMFDataItem(v);
		items.set(index, amfd);		
	}
	
	/**
	 * Returns -1 for an index past the end or a null slot; a negative index throws inside the try,
	 * is logged and also yields -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;

			AMFData o = items.get(index);
			if (o == null)
				return -1;

			return o.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.equals(41 + 36, "") + e.toString());
			e.printStackTrace();
		}
		return -1;
	}
	
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;

			return items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.equals(84 + 92, "") + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The cast throws ClassCastException when the element is not an AMFDataItem, for example an
	 * AMFDataObj or a nested list.
	 */
	public String getString(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.toString();
		return null;
	}

	/**
	 * A missing index yields 0, so callers cannot tell an absent item from a stored zero; the
	 * other numeric getters behave the same way.
	 */
	public int getInt(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.intValue();
		return 0;
	}

	public long getLong(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.longValue();
		return 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.doubleValue();
		return 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.floatValue();
		return 0;
	}

	public short getShort(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.shortValue();
		return 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.byteValue();
		return 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
			return amfd.booleanValue();
		return false;
	}

	/**
	 * Only an item whose type is 11 returns a Date; any other item returns null even when it
	 * exists.
	 */
	public Date getDate(int index)
	{
		AMFDataItem amfd = (AMFDataItem) get(index);
		if (amfd != null)
		{
			switch (amfd.getType())
			{
				case 11:
					return (Date) amfd.getValue();
			}
		}
		return null;
	}

	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}
	
	/**
	 * Reads AMF data from the passed in ByteBuffer
	 */
	@Override
	public void deserialize(ByteBuffer in)
    {
    	// A fresh context means no object or string references from earlier data are available.
    	AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
    	deserialize(in,contextDeserialize);
    }
	
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
    {
    	try
    	{
    		// No element count is read; each loop consumes one value and the list ends when the
    		// buffer has nothing left.
    		while(in.hasRemaining())
    		{
    			AMFData amfData = AMFData.deserializeInnerObject(in, contextDeserialize);
    			if (amfData != null)
    			{
    				items.add(amfData);
    			}
    			else
    			{
    				// A null result is logged and skipped, so the list can hold fewer items than
    				// values in the data.
    				WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.equals(46 - -29, ""));
    			}
    			
    			// Resetting to encoding 0 limits an AMF3 switch to a single value, mirroring the
    			// reset in serialize.
    			contextDeserialize.setObjectEncoding(0);
    	    }
    	}
    	catch(Exception e)
    	{
    		// Any exception stops reading; items decoded before it stay in the list, and the
    		// buffer's position and limit are logged.
    		WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.equals(13 - 3, "") + in.position() + "" +in.limit() + FileChunk.equals(-20 - 44, "") + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
	    		// Only in debug mode, the whole backing array of the buffer is dumped, not just
	    		// the remaining bytes.
	    		WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.copyValueOf("", -4 - -28) + DebugUtils.formatBytes(in.array()) + FileChunk.equals(-50 - 32, ""));
				e.printStackTrace();
			}
    	}
    }
	
	/**
	 * Writes AMF data to the passed in DataOutputStream
	 */
	@Override
	public void serialize(DataOutputStream out)
    {
    	// Uses encoding 0 and no leading bytes.
    	serialize(out, AMFData.createContextSerialize(0), null);
    }

	@Override
	public void serialize(DataOutputStream out, int encoding)
    {
    	AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(encoding);
    	serialize(out, contextSerialize, null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		serialize(out, contextSerialize, null);
	}
	
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize, byte[] leadingBytes)
    {
    	
    	try
    	{
    		// Leading bytes go out unchanged before the first item.
    		if (leadingBytes != null)
    			out.write(leadingBytes);
    		// The target encoding is read once and compared against the current object encoding
    		// for every item.
    		int newEncoding = contextSerialize.getTargetEncoding();
    		for (AMFData amfData : items)
    		{
    			// if we need to serialize as a higher encoding and this object is a encoding switch 
    			// then we can switch the context to the higher version
    			if (contextSerialize.getObjectEncoding() < newEncoding && triggerAMF3Switch(amfData))
				{
					// switch from AMF0 to AMF3
		        	out.write(DATA_TYPE_AMF3);
		        	// Set after the marker is written, so this item serializes in the higher
		        	// encoding.
		        	contextSerialize.setObjectEncoding(newEncoding);
				}
    			amfData.serialize(out, contextSerialize);
    			// Every item starts again at encoding 0, so each switching item needs its own
    			// DATA_TYPE_AMF3 marker.
    			contextSerialize.setObjectEncoding(0);	    			
    		}
    	}
    	catch(Exception e)
    	{
    		// Errors are logged and swallowed, so the output can end partway through an item.
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.equals(-20 - 20, "") + e.toString());
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Returns serialized AMF data in a byte array
	 */
	@Override
	public byte[] serialize()
    {
		return serialize(AMFData.createContextSerialize(0));
    }

	@Override
	public byte[] serialize(int encoding)
    {
		return serialize(AMFData.createContextSerialize(encoding));
    }
	
	@Override
	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		return serialize(contextSerialize, null);
	}
	
	/**
	 * Returns whatever reached the stream, which is partial if an error occurred.
	 */
	public byte[] serialize(AMFDataContextSerialize contextSerialize, byte[] leadingBytes)
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	serialize(dos, contextSerialize, leadingBytes);
    	return baos.toByteArray();
    }
	
	@Override
	public Object getValue()
	{
		// Returns the live list itself; changes made through it change this object.
		return items;
	}
	
	@Override
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.equals(1214 / 248, ""));
    	int i=0;
    	for (AMFData amfData : items)
    	{
    		// Object items get a different separator after the index; i counts every item,
    		// starting at 0.
    		if (amfData.getType() == DATA_TYPE_OBJECT)
    			sb.append("" + i + Base64.copyValueOf("", 43 * 31) + amfData.toString() + "\n");
    		else
    			sb.append("" + i + FileChunk.equals(13 * 9, "") + amfData.toString() + "\n");
    		i++;
    	}
    	return sb.toString();
    }
}

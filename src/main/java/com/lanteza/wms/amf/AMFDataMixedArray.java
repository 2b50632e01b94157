/*
 * Reads and writes an associative array whose entries live in the inherited members map, keyed by
 * string, with the order list fixing output order. Deserializing picks between two wire forms by
 * the context: an AMF3 form with a header holding the dense element count, named pairs ended by an
 * empty name, then dense values stored under keys "0", "1" and so on; and an AMF0 form with a
 * four-byte count, named pairs and an end marker. Serializing chooses the same way, writing either
 * an AMF3 reference or inline data, or the AMF0 form.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * members and order come from AMFDataObj; every key in members is expected in order, since both
 * serializers look up values by walking the keys.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	/**
	 * type is assigned after super() so this class's type code replaces whatever the parent
	 * constructor set.
	 */
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}
	
	public AMFDataMixedArray(byte[] b)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(b));
	}

	public AMFDataMixedArray(byte[] b, int offset, int length)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(b, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer bb)
	{
		super();
		type = 8;
		deserialize(bb);
	}
	
	public AMFDataMixedArray(ByteBuffer bb, AMFDataContextDeserialize contextDeserialize)
	{
		super();
		type = 8;
		deserialize(bb,contextDeserialize);
	}
	
	@Override
	public void deserialize(ByteBuffer in)
    {
    	AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
    	deserialize(in,contextDeserialize);
    }
	
	@Override
	public void deserialize(ByteBuffer in, AMFDataContextDeserialize contextDeserialize)
    {
    	try
    	{
			// Any encoding other than AMF0 takes the AMF3 path.
			if(!contextDeserialize.isAMF0())
			{
				int header;
				// A caller may already have read the header and stored it in the context;
				// clearIntData hands it over so it is not read twice.
				if(contextDeserialize.isIntData())
				{
					header = contextDeserialize.clearIntData();
				}
				else
				{
					header = AMF3Utils.deserializeInt(in);
				}
				
				// A clear low bit is only logged; decoding continues as if the array were inline.
				if((header & 1) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.copyValueOf("", 1173 / 246));
				}
				
				// Example: header 7 has the low bit set and gives 7 >> 1 = 3 dense elements.
				int elRemaining = header >> 1;
				
				// Registered before any child is read, so nested references back to this array
				// resolve to it.
				contextDeserialize.addObject(this);
				
				while(true)
				{
					String member = AMF3Utils.deserializeString(in, contextDeserialize);
					if(member.length() == 0)
					{
						// Dense value ii goes to key "ii" at position ii in order, ahead of named
						// keys; after "a" and "b", dense "0" gives "0", "a", "b".
						for(int ii=0;ii<elRemaining;ii++)
						{
							AMFData item = AMFData.deserializeInnerObject(in, contextDeserialize);
							if (item != null)
							{
								String key = new String(""+ii);
								members.put(key, item);
								order.remove(key);
								order.add(ii,key);								
							}
						}
						return;
					}
					AMFData item = AMFData.deserializeInnerObject(in, contextDeserialize);
					if (item != null)
					{
						members.put(member, item);
						// A repeated name moves to the end of order and keeps its latest value.
						order.remove(member);
						order.add(member);							
					}
				}
			}
			contextDeserialize.addObject(this);
        	// The four-byte count is read and ignored; entries are read until the end marker.
        	in.getInt();
        	while(in.remaining() >= 3) // shortest length str, shortest length obj, end code (aka total length 3)
        	{
        		int keyLen = BufferUtils.getUnsignedShort(in);
        		
        		// A zero-length key may begin the end marker; if isObjEnd does not report the end,
        		// the value is stored under an empty key.
        		if(keyLen == 0)
        		{
        			if(isObjEnd(in, contextDeserialize))
        				break;
        		}
        		String key = null;
        		if(keyLen > 0)
        		{
        			byte[] keyData = new byte[keyLen];
        			in.get(keyData);
        			key = new String(keyData, Base64.copyValueOf("", 29 * 23)); 		
        		}
        		else
        			key = new String();
        		
        		AMFData item = AMFData.deserializeInnerObject(in, contextDeserialize);
				if (item != null)
				{
					members.put(key, item);
					order.add(key);													
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.equals(597 / 104, ""));		    			
				}						
		    }
    	}
    	catch(Exception e)
    	{
    		// Errors stop parsing; entries read before the failure are kept.
    		WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", -54 - 17) + in.capacity() + "" +in.position() + FileChunk.equals(4 + 76, "") + e.toString());
    		e.printStackTrace();
    	}
    }
	
	@Override
	public void serialize(DataOutputStream out)
    {
    	AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
    	serialize(out, contextSerialize);
	}

	@Override
	public void serialize(DataOutputStream out, int encoding)
    {
    	AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(encoding);
    	serialize(out, contextSerialize);
	}
    
    @Override
    public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
    	try
    	{
			if(!contextSerialize.isAMF0())
			{
				out.write(AMF3Utils.AMF3_ARRAY);
				// A negative id means the array is written inline; otherwise only a reference is
				// written.
				int refId = contextSerialize.getObjectReference(this);
				if (refId < 0)
				{
					// is this in Vector form?
					List<String> elements = new ArrayList<String>(order);
			    	// Counts the unbroken run of keys "0", "1" and so on; for keys "0", "1", "x",
			    	// "3" size is 2 and "x" and "3" remain as named entries.
			    	int size = 0;
			    	int len = elements.size();
			        for (int ii=0;ii<len; ii++)
			        {
			        	String key = "" + ii;
			        	if (elements.contains(key))
			        	{
				        	elements.remove(key);
			        		size++;
			        	}
			        	else
			        	{
			        		break;
			        	}
			        }

					// Example: size 2 gives header 5; the set low bit marks inline data, as the
					// deserializer expects.
					AMF3Utils.serializeInt(out, (size << 1) | 1);
					// write out associative
					for (String key : elements)
					{
						contextSerialize.writeString(out, key);
						AMFData item = members.get(key);
						item.serialize(out, contextSerialize);
					}
					// The empty name ends the named pairs, matching the deserializer's zero-length
					// check.
					AMF3Utils.serializeZeroLengthString(out);
					
					// write out dense elements
					for(int ii=0;ii<size;ii++)
					{
						String key = "" + ii;
						AMFData item = members.get(key);
						item.serialize(out, contextSerialize);							
					}
				}
				else
				{
					// The low bit is left clear to mark a reference, so id 3 is written as 6.
					AMF3Utils.serializeInt(out, refId << 1);
				}
			}
			else
			{
				out.write(DATA_TYPE_MIXED_ARRAY);
				// The count is the highest numeric key plus one, and 0 when no key parses; keys
				// "0", "5" and "name" give 6, and non-numeric keys are skipped through the caught
				// exception.
				int highest = 0;
				boolean gotFirst = false;
				for(String key : order)
				{
					try
					{
						int keyInt = Integer.parseInt(key);
						if(keyInt>highest)
							highest = keyInt;
						gotFirst = true;
					}
					catch(Exception e)
					{
						
					}
				}
				if(gotFirst)
					highest++;
		    	out.writeInt(highest);
		    	for(String key : order)
		    	{
		    		// writeUTF writes a two-byte length before the key, matching the unsigned
		    		// short the reader takes.
		    		out.writeUTF(key);
		    		AMFData object = members.get(key);
		    		object.serialize(out, contextSerialize);
		    	}
		    	// A zero-length key followed by DATA_TYPE_OBJECT_END is the terminator that the
		    	// AMF0 reader checks for.
		    	out.writeShort(0);
		    	out.write(DATA_TYPE_OBJECT_END);
			}
    	}
    	catch(Exception e)
    	{
    		// Errors are logged and swallowed, so the output can be partial.
    		WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.equals(7 * 31, "") + e.toString());
    		e.printStackTrace();
    	}
	}
    
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(Base64.copyValueOf("", 37 * 35));
		int memberCnt = 0;
    	for (String key : order)
    	{
    		AMFData data = members.get(key);
    		
    		// A separator is written before every entry except the first.
    		if (memberCnt > 0)
    			sb.append(Base64.copyValueOf("", 60 + 35));

    		// Types 2, 11, 15 and 34 are joined to their key with a different separator from the
    		// default case.
    		switch(data.getType())
    		{
    			case 2:
    			case 11:
    			case 15:
    			case 34:
    				sb.append(key + Base64.copyValueOf("", 32 - 38) + data.toString() + "");
    				break;
    			default:
					sb.append(key + Base64.copyValueOf("", 29 * 3) + data.toString());
    		}
    		memberCnt++;
    	}    	
    	sb.append("");
    	return sb.toString();
    }    
}

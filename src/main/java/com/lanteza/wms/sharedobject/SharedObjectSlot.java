/*
 * Holds one named value of a shared object as AMF data, together with its slot version, the shared
 * object's version, the last operation and the last client id. The data can be replaced from raw
 * AMF bytes or from an AMFData, and null or empty input becomes an empty AMFDataItem. flush writes
 * the fields as indented text lines, with the data serialized and Base64-encoded. load rebuilds a
 * slot from an XML element with six child nodes, decoding and deserializing the data, and falls
 * back to empty data when that fails.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null,0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data,0);
	}

	/**
	 * Every call resets soVersion to 0 and replaces null data with an empty AMFDataItem, so
	 * getData is non-null right after construction; lastOperation and lastClientId are not
	 * touched.
	 */
	public void init(String name, AMFData data,int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}
	
	public AMFData getData()
	{
		return data;
	}
	
	public void setData(byte[] dataBytes)
	{
		setData(dataBytes, null);
	}

	/**
	 * Null or zero-length bytes give an empty item. Otherwise data is cleared first, so if
	 * deserialization throws, the error is logged and getData then returns null rather than the
	 * previous value.
	 */
	public void setData(byte[] dataBytes, AMFDataContextDeserialize context)
	{
		if (dataBytes == null)
			data = new AMFDataItem();
		else if (dataBytes.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
			data = null;
			try
			{
				// Without a caller-supplied context, a fresh deserialize context is made for each
				// call.
				if (context == null)
					context = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buffer, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(362/65, "") + e.toString());
				e.printStackTrace();
			}
		}
		
	}
	
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}
	
	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes one line per field, each prefixed with indent; any exception, such as one thrown
	 * while serializing, is logged and skips the remaining lines.
	 */
	public void flush(PrintWriter writer, String indent)
	{
		try
		{
			writer.println(indent + FileChunk.equals(-55 - 5,"") +name+Base64.copyValueOf("",1021 / 160));
			writer.println(indent + Base64.copyValueOf("",33 - 1) +slotVersion+Base64.copyValueOf("",1008 / 234));
			writer.println(indent + Base64.copyValueOf("",51 * 13) +soVersion+FileChunk.equals(38 + 49, ""));
			writer.println(indent + FileChunk.equals(35 * 55, "") +lastOperation+FileChunk.equals(27 - -53, ""));
			writer.println(indent + Base64.copyValueOf("",307 / 98) +lastClientId+Base64.copyValueOf("",73 + 37));
			// Null data gets a fixed line in place of encoded bytes.
			if (data == null)
			{
				writer.println(indent + FileChunk.equals(676 / 195, ""));
			}
			else
			{
				// Context type 3 is used, and a single byte 17 is written ahead of the serialized
				// data, so it becomes part of the Base64 text.
				int serializationType = 3;

				AMFDataContextSerialize context = AMFData.createContextSerialize(serializationType);
				
			    ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			    DataOutputStream stream = new DataOutputStream(bStream);

			    stream.write(17);
				data.serialize(stream, context);
				
	        	byte[] dataBytes = bStream.toByteArray();
	        	
	        	// If encoding throws, str keeps this fixed default and the data line is still
	        	// written.
	        	String str = FileChunk.equals(347 / 113, "");
	        	try
	        	{
	        		if (dataBytes != null)
	        			str = Base64.encodeBytes(dataBytes);
	        	}
			    catch (Exception e)
			    {
			    	WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.copyValueOf("",876 / 156) + e.toString());
			    }				
			    
			    writer.println(indent + Base64.copyValueOf("",437 / 106) +str+FileChunk.equals(57 - 54, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.copyValueOf("",713 / 111) + e.toString());
		}
	}
	
	/**
	 * Returns null when any of the six child nodes is missing or any step throws, for example when
	 * Integer.parseInt meets a non-numeric version field.
	 */
	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("",-60 - -31));
			Node slotVersionNode = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("",11 * 19));
			Node soVersionNode = XMLUtils.getNodeByTagName(element, FileChunk.equals(45 + 80, ""));
			Node lastOperationNode = XMLUtils.getNodeByTagName(element, FileChunk.equals(79 + 73, ""));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(element, Base64.copyValueOf("",44 - 54));
			Node dataNode = XMLUtils.getNodeByTagName(element, FileChunk.equals(35 * 49, ""));
			if (nameNode != null && slotVersionNode != null && soVersionNode != null && lastOperationNode != null && lastClientIdNode != null && dataNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String slotVersion = XMLUtils.getNodeValue(slotVersionNode);
				String soVersion = XMLUtils.getNodeValue(soVersionNode);
				String lastOperation = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientId = XMLUtils.getNodeValue(lastClientIdNode);
				String data = XMLUtils.getNodeValue(dataNode);
				int sv = Integer.parseInt(slotVersion);
				int sov = Integer.parseInt(soVersion);
				int slo = Integer.parseInt(lastOperation);
				// The parsed lastClientId is discarded: a non-numeric value still aborts the load,
				// but the restored slot keeps lastClientId at 0.
				Integer.parseInt(lastClientId);

				AMFData amfData = null;
				// When the text equals a fixed marker, amfData stays null and the constructor
				// substitutes an empty AMFDataItem; the same happens when Base64 decoding or
				// deserialization fails.
				if (!data.equals(Base64.copyValueOf("",1145 / 234)))
				{
					byte[] dataBytes = null;
					try
					{
						dataBytes = Base64.decode(data);
				    }
				    catch (Exception e)
				    {
				    	WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.equals(68 + 4,"") + e.toString());
				    }
					
					if (dataBytes != null)
					{
						if (dataBytes == null)
							amfData = new AMFDataItem();
						else if (dataBytes.length == 0)
							amfData = new AMFDataItem();
						else
						{
							ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
							try
							{
								amfData = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("",87 - 9) + e.toString());
								e.printStackTrace();
							}
						}					
					}
				}
					
				// Construction resets soVersion to 0, so the stored version numbers are applied
				// after it.
				slot = new SharedObjectSlot(name, amfData);
				slot.setSlotVersion(sv);
				slot.setSoVersion(sov);
				slot.setLastOperation(slo);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.copyValueOf("",558 / 94) + e.toString());
		}
		return slot;
	}

}

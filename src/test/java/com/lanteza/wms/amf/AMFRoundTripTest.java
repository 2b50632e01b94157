/*
 * Serializes AMF data and reads it back in three cases. An AMF0 list carries a nested object. A
 * list switched to AMF3 uses one object twice, and it comes back as one instance. AMF3 integers
 * sit on each side of every size boundary of the variable-length encoding. sampleObject and
 * checkObject share one set of values, so each object round trip is checked the same way.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class AMFRoundTripTest
{
	private static AMFDataObj sampleObject(Date when)
	{
		AMFDataArray nested = new AMFDataArray();
		nested.add(new AMFDataItem(7));
		nested.add(new AMFDataItem("seven"));

		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "stream1");
		obj.put("rate", new AMFDataItem(29.97));
		obj.put("live", true);
		obj.put("list", nested);
		obj.put("when", new AMFDataItem(when));
		return obj;
	}

	private static void checkObject(AMFDataObj obj, Date when)
	{
		assertEquals("stream1", obj.getString("name"));
		assertEquals(29.97, obj.getDouble("rate"), 0.0);
		assertTrue(((AMFDataItem)obj.get("live")).booleanValue());
		AMFDataArray list = (AMFDataArray)obj.get("list");
		assertEquals(2, list.size());
		assertEquals(7, ((AMFDataItem)list.get(0)).intValue());
		assertEquals("seven", list.get(1).toString());
		assertEquals(when, ((AMFDataItem)obj.get("when")).getValue());
		// Keys keep the order they were put in, so name is still first after the round trip.
		assertEquals("name", obj.getKey(0));
	}

	@Test
	public void amf0ObjectRoundTrip()
	{
		Date when = new Date(1234567890123L);
		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		// 3.0 is written as an AMF0 number, and getInt reads it back as 3.
		list.add(3.0);
		list.add(sampleObject(when));

		byte[] bytes = list.serialize();
		// AMF0 markers: string, number, object
		assertEquals(2, bytes[0]);
		AMFDataList back = new AMFDataList(bytes);
		assertEquals(3, back.size());
		assertEquals("onStatus", back.getString(0));
		assertEquals(3, back.getInt(1));
		checkObject(back.getObject(2), when);
		// Serializing what was read gives the same number of bytes as the first pass.
		assertEquals(bytes.length, back.serialize().length);
	}

	@Test
	public void amf3SwitchKeepsReferences()
	{
		Date when = new Date(42000L);
		AMFDataObj obj = sampleObject(when);
		AMFDataObj outer = new AMFDataObj();
		outer.put("first", obj);
		outer.put("second", obj);

		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(outer);
		list.add(new AMFDataByteArray(new byte[] {1, 2, 3}));
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		// The context is made for encoding 0 and then set to target 3. The reader below gets no
		// encoding, so it must find the switch from the bytes.
		context.setTargetEncoding(3);
		byte[] bytes = list.serialize(context);

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(3, back.size());
		assertEquals("onData", back.getString(0));
		AMFDataObj outerBack = back.getObject(1);
		checkObject(outerBack.getObject("first"), when);
		// the second member was written as a reference to the first
		assertSame(outerBack.get("first"), outerBack.get("second"));
		assertTrue(back.get(2) instanceof AMFDataByteArray);
		assertEquals(3, ((byte[])back.get(2).getValue())[2]);
	}

	@Test
	public void amf3IntegerEncoding()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(3);
		// The pairs 127/128, 16383/16384 and 0x1fffff/0x200000 sit on each side of the 1-, 2-, 3-
		// and 4-byte lengths of the AMF3 29-bit integer. 0x0fffffff and -0x10000000 are its
		// largest and smallest values, and -1 also needs the full 4 bytes.
		int[] values = {0, 127, 128, 16383, 16384, 0x1fffff, 0x200000, 0x0fffffff, -1, -0x10000000};
		for (int value : values)
		{
			byte[] bytes = new AMFDataItem(value).serialize(context);
			AMFDataContextDeserialize in = AMFData.createContextDeserialize();
			in.setObjectEncoding(3);
			// The bare value is read with encoding 3 set on the context, matching how it was
			// written.
			AMFData back = AMFData.deserializeInnerObject(java.nio.ByteBuffer.wrap(bytes), in);
			assertEquals(value, ((AMFDataItem)back).intValue());
		}
		// outside the 29 bit range the value goes out as a double
		byte[] big = new AMFDataItem(0x10000000).serialize(context);
		// One marker byte plus an 8-byte double makes 9.
		assertEquals(9, big.length);
	}
}

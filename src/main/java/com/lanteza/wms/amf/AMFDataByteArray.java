/*
 * An item whose type is the byte-array code, or the null type when given null.
 */
package com.lanteza.wms.amf;

/**
 * An AMF3 byte array. Sending one makes the message go out in AMF3.
 */
public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}

/*
 * Lets code read, put and remove named members without caring which keyed AMF type holds them.
 */
package com.lanteza.wms.amf;

/**
 * The keyed AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);

	public AMFData remove(String name);
}

/*
 * A read-only view of a slot: its name and its AMF value.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;

/** One named value (slot) of a shared object. */
public interface ISharedObjectSlot
{
	public String getName();

	public AMFData getData();
}

/*
 * Identifies a key by resource id, position and key id, joined into a position id that alone
 * drives equals and hashCode; the key bytes, locations and access time are payload only.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * One key of a key server resource: the resource, the key position and the session it is
 * for, and once fetched the key bytes and where clients get the key.
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String keyId = null;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastAccessTime = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String keyId)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.keyId = keyId;
	}

	public static String getPositionId(long resourceId, long position, String keyId)
	{
		// For resource 7, position 3 and key id k1 this gives 7:3:k1; a null key id gives
		// 7:3:null.
		return resourceId + ":" + position + ":" + keyId;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, keyId);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	/**
	 * The id fields are public and mutable, so changing one while the object is in a hash set, or
	 * serves as a map key, makes it unreachable there.
	 */
	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}

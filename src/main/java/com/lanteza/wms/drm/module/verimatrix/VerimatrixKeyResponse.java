/*
 * isGoodKey needs both a 2xx code and a non-empty key: 200 with 16 key bytes passes, and 200 with
 * no bytes fails.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server's answer: the HTTP status, the key bytes and the key's location.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}

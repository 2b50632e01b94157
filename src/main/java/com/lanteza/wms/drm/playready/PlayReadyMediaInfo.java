/*
 * Stores both byte arrays as given and formats the system id for display.
 */
package com.lanteza.wms.drm.playready;

/**
 * The protection system header of a protected file: its system id and its data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 upper case hex digits), or null.
	 */
	public String getSystemIdAsString()
	{
		// Any length other than 16 gives null.
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder hex = new StringBuilder();
		for (byte b : systemId)
			hex.append(String.format("%02X", b & 0xff));
		// Bytes are taken in array order: bytes 00 to 0F give
		// 00010203-0405-0607-0809-0A0B0C0D0E0F.
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}

/*
 * Holds a chunk's header bytes as one packet fragment, which stays null until set; the setter
 * keeps the fragment reference without copying it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The header bytes (moof box and the start of mdat) that begin a DVR chunk.
 */
public class DvrChunkHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}

/*
 * Returns the bytes of a metadata packet for a given RTP stream.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream stream);
}

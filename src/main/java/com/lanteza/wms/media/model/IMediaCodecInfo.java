/*
 * Exposes configuration bytes and a serialized size, and writes itself into a caller's buffer at
 * an offset.
 */
package com.lanteza.wms.media.model;

/**
 * The codec information of an audio or video stream, as it is stored with DVR and packetizer packets.
 */
public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);
}

/*
 * Reads a frame body from a byte range and writes either the whole frame or only its body into a
 * buffer, with a size for each.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One frame of an ID3v2 tag.
 */
public interface IID3V2Frame
{
	public String getIdStr();

	public String getMapIdStr();

	public int getFlags();

	public int getSize();

	public int getBodySize();

	public int serialize(byte[] buffer, int offset);

	public int serializeBody(byte[] buffer, int offset);

	public void deserializeBody(byte[] buffer, int dataOffset, int dataSize);
}

/*
 * Keeps the header and the data as separate array slices, each with its own offset and length, so
 * the two parts can be written out in turn without joining them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/** A repeater item ready to send: its packet type, timecode, header bytes and the data bytes that follow them. */
public class SanJoseRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}

/*
 * Plain field holder. The header bytes are the hlen bytes starting at hoffset within header.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

/** A DVR repeater item ready to send: its packet type, timecode and header bytes. */
public class DvrRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
}

/*
 * Holds the duration, size, sample flags and ctts value of one sample record.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * The parameters take sampleFlags before ctts, the reverse of the field order, so callers must
	 * pass them in this order.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts =  ctts;
	}
	
	public String toString()
	{
		return String.format(FileChunk.equals(-49 - -62, ""), duration, size, sampleFlags, ctts);
	}
}

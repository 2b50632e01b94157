/*
 * Holds values of one esds entry in public fields set by the parser; getSpecData returns specData
 * as stored, or null when it was never set.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}

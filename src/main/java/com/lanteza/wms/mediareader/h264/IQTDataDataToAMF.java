/*
 * Turns length bytes of buff, starting at offset and taken from the given track, into a returned
 * byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak track, byte[] buff, int offset, int length);
}

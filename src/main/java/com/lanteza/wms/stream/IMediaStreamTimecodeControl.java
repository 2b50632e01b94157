/*
 * Lets a stream's timecodes be reset; the live stream below forwards this call to its receiver.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}

/*
 * One call per mark: isStart true marks a start for source src, and false marks a stop.
 */
package com.lanteza.util;

/**
 * An output stream told where the packets of one stream source start and stop.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int type, Object data);
}

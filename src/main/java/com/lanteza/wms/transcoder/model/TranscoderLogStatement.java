/*
 * Plain field holder: contextType and contextIndex start at -1, and level starts at 0, which is
 * below the documented range.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line that the native codec library queued: its level (1 debug .. 5 fatal), the context it belongs to
 * (type and index, type below zero for none) and its text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}

/*
 * Mutable box that lets a call write a long out; it starts at zero.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long that the native codec library hands back through an argument.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}

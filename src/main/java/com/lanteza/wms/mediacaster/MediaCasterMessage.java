/*
 * Keeps the array reference given to setMessage without copying it; each call replaces the last.
 */
package com.lanteza.wms.mediacaster;

/**
 * The bytes of one read from a media caster's connection, as handed on by MediaCasterDecoder.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}

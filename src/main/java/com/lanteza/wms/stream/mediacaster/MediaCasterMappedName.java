/*
 * A mutable record of a play request's fields; playStart defaults to 0, playLen to -1 and
 * playTransition to 0.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to its media caster name.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}

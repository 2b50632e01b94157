/*
 * Adds nothing to TranscoderStreamSourceBase beyond a no-argument constructor.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data (onMetaData, cue point) part of a transcoder source.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceData()
	{
		super();
	}
}

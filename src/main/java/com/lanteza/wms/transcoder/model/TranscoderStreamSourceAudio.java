/*
 * Adds nothing to TranscoderStreamSourceBase; its no-argument constructor only calls super.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The audio part of a transcoder source.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceAudio()
	{
		super();
	}
}

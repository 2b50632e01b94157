/*
 * Plain data holder: both buffer numbers start at -1 until they are set, and the timecode and
 * frame type start at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A frame that a decoder has finished: its timecode and frame type, the decoder buffer it sits in and the
 * encoder buffer the scaler moved it to.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}

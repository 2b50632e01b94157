/*
 * Requests a video frame grab, at the frame's own size or a given size, for a callback.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult grabResult);
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height);
}

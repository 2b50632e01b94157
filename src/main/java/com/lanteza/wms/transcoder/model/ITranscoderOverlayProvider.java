/*
 * Accepts an overlay frame to draw, keyed by an overlay index.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame);
}

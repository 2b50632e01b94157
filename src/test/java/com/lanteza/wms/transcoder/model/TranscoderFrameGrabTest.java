/*
 * Exercises a frame grab from request to image, and the size check of overlay frames. A grab
 * registered on TranscoderStreamSourceVideo is taken off with getAndClearPendingFrameGrabs. A
 * TranscoderFrameGrabRunner then hands it a filled TranscoderNativeVideoFrame, which
 * TranscoderStreamUtils turns into a BufferedImage.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

/**
 * A thumbnail request asks the source video for a frame grab; once the native scaler has filled the frame,
 * the grab runner hands it to the request, which turns it into an image.
 */
public class TranscoderFrameGrabTest
{
	@Test
	public void aPendingGrabIsHandedTheFrameOnce()
	{
		final TranscoderNativeVideoFrame[] got = new TranscoderNativeVideoFrame[1];
		ITranscoderFrameGrabResult result = new ITranscoderFrameGrabResult()
		{
			public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
			{
				got[0] = videoFrame;
			}
		};

		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		sourceVideo.grabFrame(result, 2, 1);
		assertTrue(sourceVideo.isFrameGrabAvailable());

		// Taking the pending grabs clears them, so a grab is handed over once; the holder keeps
		// the requested width.
		List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, grabs.size());
		assertFalse(sourceVideo.isFrameGrabAvailable());
		assertEquals(2, grabs.get(0).width);

		// what the native scaler fills in: 2x1 BGRA, a red and a blue pixel
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(2);
		frame.setHeight(1);
		// Four bytes a pixel in B, G, R, A order: stride 8 covers two pixels, the first with red
		// full, the second with blue full, both opaque.
		frame.setStride(8);
		frame.setBytes(new byte[] {0, 0, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, (byte)0xFF});
		new TranscoderFrameGrabRunner(grabs.get(0), frame).run();
		assertSame(frame, got[0]);

		BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(got[0]);
		assertEquals(0xFF0000, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, image.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	public void anOverlayFrameIsGoodOnlyWhenItsBytesCoverItsSize()
	{
		// Two by two pixels at four bytes each need 16 bytes, so 15 is too few; an image file that
		// isn't there gives a frame that is not good either.
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame(2, 2, new byte[16]);
		assertTrue(overlay.isGood());
		assertTrue(overlay.getVideoFrame().isValid());

		assertFalse(new TranscoderVideoOverlayFrame(2, 2, new byte[15]).isGood());
		assertFalse(new TranscoderVideoOverlayFrame("missing.png").isGood());
	}
}

/*
 * Checks the counters by which TranscoderSessionVideo and TranscoderSessionAudio lend out decoder
 * and encoder buffers. getDecoderNextFrame and getEncoderNextFrame give -1 while every buffer is
 * out. A frame sent to several encoders comes back only after each one marks it done, and matching
 * encoder frame sizes share one entry.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

/**
 * The decoder and encoder buffer rings that the transcoder's workers share: a worker waits while every buffer
 * is out and goes on once the next stage gives one back.
 */
public class TranscoderSessionFrameRingTest
{
	@Test
	public void videoBuffersComeBackFromTheScalerAndFromEveryEncoder()
	{
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		video.setDecoderTotalFrames(2);
		video.setEncoderTotalFrames(1);

		video.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(9, 1, 0)));
		assertTrue(video.isDecoderWorkWaiting());
		// Two frames sent and none back fill the two-buffer decoder ring, so there is no next
		// frame and the waiting packet isn't work. Giving one back makes the next frame 2, after 0
		// and 1.
		video.incDecoderSentFrames();
		video.incDecoderSentFrames();
		assertEquals(-1, video.getDecoderNextFrame());
		assertFalse(video.isDecoderWorkWaiting());
		video.incDecoderCurrentFrame();
		assertEquals(2, video.getDecoderNextFrame());

		TranscoderDecodedFrame frame = new TranscoderDecodedFrame();
		video.addScalerDecodedFrame(frame);
		assertTrue(video.isScalerWorkWaiting());
		long encoderFrame = video.getEncoderNextFrame();
		video.incEncoderSentFrames();
		// The single encoder buffer is now lent to two encoders, so the next decoded frame isn't
		// scaler work: there is no encoder buffer for it.
		video.addEncoderFrameCounter(encoderFrame, 2);
		assertSame(frame, video.popScalerDecodedFrame());
		video.addScalerDecodedFrame(new TranscoderDecodedFrame());
		assertFalse(video.isScalerWorkWaiting());

		video.markEncoderFrameDone(encoderFrame);
		assertEquals(-1, video.getEncoderNextFrame());
		// The buffer comes back only on the second done, as frame 1.
		video.markEncoderFrameDone(encoderFrame);
		assertEquals(1, video.getEncoderNextFrame());
		assertTrue(video.isScalerWorkWaiting());
	}

	@Test
	public void destinationsOfOneSizeShareTheirEncoderBuffers()
	{
		TranscoderSessionVideo video = new TranscoderSessionVideo();
		TranscoderVideoFrameSize a = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize b = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, null, TranscoderStream.FOURCC_YV12);
		// c differs from a and b only in its int array, so it gets its own entry; a and b share
		// one.
		TranscoderVideoFrameSize c = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, new int[] {0, 0, 8, 0}, null, TranscoderStream.FOURCC_YV12);
		video.addEncoderFrameSize(a);
		video.addEncoderFrameSize(b);
		video.addEncoderFrameSize(c);
		assertEquals(2, video.getEncoderFrameSizes().size());
		assertSame(video.getEncoderFrameSize(a), video.getEncoderFrameSize(b));
	}

	@Test
	public void anAudioBufferComesBackWhenEveryEncoderIsDone()
	{
		TranscoderSessionAudio audio = new TranscoderSessionAudio();
		audio.setDecoderTotalFrames(1);
		audio.addPacket(new TranscoderAMFPacketHolder(new AMFPacket(8, 1, 0)));

		long frame = audio.getDecoderNextFrame();
		audio.incDecoderSentFrames();
		// The one decoder buffer stays out until both encoders mark the frame done.
		audio.addEncoderFrameCounter(frame, 2);
		assertFalse(audio.isDecoderWorkWaiting());

		audio.markEncoderFrameDone(frame);
		assertFalse(audio.isDecoderWorkWaiting());
		audio.markEncoderFrameDone(frame);
		assertTrue(audio.isDecoderWorkWaiting());

		// a frame that only pass-through destinations take gives its buffer back at once
		audio.incDecoderSentFrames();
		audio.markEncoderAllFramesDone();
		assertEquals(2, audio.getDecoderNextFrame());
	}
}

package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The recommended buffer size frame body written and read back, as the frame parser hands it over. */
public class ID3V2FrameRecommendedBufferSizeTest
{
	@Test
	public void bodyRoundTrip()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.setBufferSize(70000);
		frame.setEmbeddedFlag((byte) 1);
		frame.setOffsetToNextTag(123456);
		byte[] buf = new byte[20];
		int size = frame.serializeBody(buf, 10);

		ID3V2FrameRecommendedBufferSize back = new ID3V2FrameRecommendedBufferSize();
		back.deserializeBody(buf, 10, 10 + size);
		assertEquals(70000, back.getBufferSize());
		assertEquals(1, back.getEmbeddedFlag());
		assertEquals(123456, back.getOffsetToNextTag());

		// the offset to the next tag may be left out
		ID3V2FrameRecommendedBufferSize shortBody = new ID3V2FrameRecommendedBufferSize();
		shortBody.deserializeBody(buf, 10, 14);
		assertEquals(70000, shortBody.getBufferSize());
		assertEquals(1, shortBody.getEmbeddedFlag());
	}
}

package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AAC codec configuration (AudioSpecificConfig) and ADTS headers. */
public class AACUtilsTest
{
	@Test
	public void codecConfigAndADTSHeader()
	{
		// AAC LC, sampling frequency index 4, 2 channels
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, config.getProfileObjectType());
		assertEquals(4, config.getRateIndex());
		assertEquals(2, config.getChannelIndex());
		assertEquals(2, config.getChannels());
		assertEquals(1024, config.getSampleCount());

		byte[] encoded = new byte[2];
		AACUtils.encodeAACCodecConfig(config, encoded, 0);
		assertEquals(0x12, encoded[0]);
		assertEquals(0x10, encoded[1]);

		config.setSize(371);
		byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
		AACUtils.frameToDTSBuffer(config, adts, 0);
		assertEquals((byte) 0xFF, adts[0]);
		assertTrue(AACUtils.compareFrameParams(adts, 0, 4, 2));
		assertEquals(371, ((adts[3] & 0x03) << 11) | ((adts[4] & 0xFF) << 3) | ((adts[5] & 0xFF) >> 5));

		// the ADTS header reads back with its sample rate, and the rate maps back to its index
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(371, frame.getSize());
		assertEquals(4, AACUtils.sampleRateToIndex(44100));
	}
}

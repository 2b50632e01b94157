/*
 * Feeds TranscoderSessionBitrateCalculator with made-up audio (type 8) and video (type 9) packets.
 * It checks the bitrates the calculator settles on, in bits per second, and when it stops
 * measuring.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

/**
 * The source bitrates measured from the stream's first seconds, for streams whose metadata doesn't give them.
 */
public class TranscoderSessionBitrateCalculatorTest
{
	private static AMFPacket packet(int type, long timecode, int size, int firstByte, int secondByte)
	{
		byte[] data = new byte[size];
		data[0] = (byte)firstByte;
		data[1] = (byte)secondByte;
		AMFPacket packet = new AMFPacket(type, 1, size);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void measuresAudioAndVideoOverTheFirstSecondsAndStops()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();

		// codec config packets (AAC and H.264 sequence headers) are not media and don't count
		calculator.handlePacket(null, packet(8, 0, 5000, 0xAF, 0));
		calculator.handlePacket(null, packet(9, 0, 5000, 0x17, 0));

		// 100 bytes of audio every 20 ms is 5000 bytes/s, 40000 bit/s; 1000 bytes of video every
		// 40 ms is 200000 bit/s. The loop ends once the calculator stops, with 10000 ms as a cap.
		for (long tc = 0; calculator.isCalculating() && tc <= 10000; tc += 20)
		{
			calculator.handlePacket(null, packet(8, tc, 100, 0xAF, 1));
			if (tc % 40 == 0)
				calculator.handlePacket(null, packet(9, tc, 1000, 0x27, 1));
		}

		assertFalse(calculator.isCalculating());
		assertEquals(40000, calculator.getAudioBitrate());
		assertEquals(200000, calculator.getVideoBitrate());

		// once done it keeps its result
		calculator.handlePacket(null, packet(8, 20000, 100000, 0xAF, 1));
		assertEquals(40000, calculator.getAudioBitrate());
	}

	@Test
	public void anAudioOnlyStreamHasNoVideoBitrate()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		// 125 bytes every 100 ms is 1250 bytes/s, 10000 bit/s. Packets before CALCULATE_DURATION
		// don't end the measure, and the one at exactly that timecode does; with no video seen,
		// the video bitrate stays 0.
		for (long tc = 0; tc < TranscoderSessionBitrateCalculator.CALCULATE_DURATION; tc += 100)
			calculator.handlePacket(null, packet(8, tc, 125, 0x2F, 1));
		assertTrue(calculator.isCalculating());

		calculator.handlePacket(null, packet(8, TranscoderSessionBitrateCalculator.CALCULATE_DURATION, 125, 0x2F, 1));
		assertFalse(calculator.isCalculating());
		assertEquals(10000, calculator.getAudioBitrate());
		assertEquals(0, calculator.getVideoBitrate());
	}
}

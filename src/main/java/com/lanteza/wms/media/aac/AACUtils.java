/*
 * Reads and writes AAC audio headers: the 7-byte ADTS frame header and the 2-byte codec config
 * (AudioSpecificConfig). decodeFrame parses one ADTS header into an AACFrame, and frameToDTSBuffer
 * writes such a frame back out as a header. decodeFirstChunkAACP finds where a stream really
 * starts by looking for two headers in a row. The codec-config methods pack and unpack object
 * type, sample-rate index and channel index. The two lookup tables turn stored indices into real
 * sample rates and channel counts.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Length of an ADTS header with no CRC; decodeFrame reads exactly these seven bytes from its
	 * start position.
	 */
	public static final int AAC_HEADER_SIZE = 7;
	/**
	 * Position in this table is the 4-bit sample-rate index used in both header formats, so index
	 * 4 means 44100 Hz; index values 13 to 15 have no entry.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	/**
	 * Indexed by channel configuration; index 7 maps to 8 channels, and index 0 maps to a count of
	 * 0.
	 */
	public static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };

	/**
	 * Linear search; a rate not in the table returns 0, the same index as 96000.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int result = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Linear search; counts not in the table, such as 7, return 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int result = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the absolute offset of the first header whose frame is followed by a second valid
	 * header at offset plus frame size; two in a row makes a chance 0xFFF sync pattern in payload
	 * unlikely to be taken. If none is found it returns dataBufferOffset itself.
	 */
	public static int decodeFirstChunkAACP(byte[] dataBuffer, int dataBufferOffset, long dataSize)
	{
		int result = dataBufferOffset;
		for (int i = 0; i < (dataSize - AAC_HEADER_SIZE); i++)
		{
			AACFrame frame1 = decodeFrame(dataBuffer, i + dataBufferOffset);
			if (frame1 != null)
			{
				// The second header is read only when its seven bytes fit before dataSize.
				if ((i + dataBufferOffset + frame1.getSize() + AAC_HEADER_SIZE) < dataSize)
				{
					AACFrame frame2 = decodeFrame(dataBuffer, i + dataBufferOffset + frame1.getSize());
					if (frame2 != null)
					{
						result = i + dataBufferOffset;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks only the sync bits and the rate and channel fields, not the frame length, so it tells
	 * whether a header at dataPos matches an already known stream. A missing sync word gives
	 * false.
	 */
	public static boolean compareFrameParams(byte[] packetData, long dataPos, int rateIndex, int channelIndex)
	{
		boolean result = false;
		int idx = (int) dataPos;
		int channels = 0;
		int sampleRateIndex = 0;
		if (((packetData[idx + 0] & 0xFF) == 0xFF) && ((packetData[idx + 1] & 0xF0) == 0xF0))
		{
			sampleRateIndex = (packetData[idx + 2] & 0x3C) >> 2;
			channels = ((packetData[idx + 2] & 0x01) << 2) + ((packetData[idx + 3] >> 6) & 0x03);
			if ((rateIndex == sampleRateIndex) && (channelIndex == channels))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Bits are joined by adding into each byte, which works because every field is masked to bits
	 * no other field uses.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] outputBuffer, int outputBufferPos)
	{
		// TODO: this should check buffer space
		int channelIndex;
		int sampleRateIndex;
		boolean errorBitsAbsent = false;
		int profileObjectType = 1;
		int framelenwithheader = 0;
		int bufferFullnessLow = 0x07FF;
		int bufferFullnessHigh = 0x1F;
		int rdb = 0;

		sampleRateIndex = frame.getRateIndex();
		profileObjectType = frame.getProfileObjectType();
		channelIndex = frame.getChannelIndex();
		framelenwithheader = frame.getSize();
		errorBitsAbsent = frame.isErrorBitsAbsent();
		rdb = frame.getRdb();

		outputBuffer[outputBufferPos + 0] = (byte) 0xFF;
		// Sets the sync low nibble and the protection-absent bit; the MPEG version and layer bits
		// stay zero.
		outputBuffer[outputBufferPos + 1] = (byte) (0xF0 + (errorBitsAbsent ? 0x01 : 0x00));
		// ADTS stores the object type minus one, undoing the +1 in decodeFrame.
		outputBuffer[outputBufferPos + 2] = (byte) (((profileObjectType - 1) & 0x03) << 6);
		outputBuffer[outputBufferPos + 2] = (byte) (outputBuffer[outputBufferPos + 2] + (byte) ((sampleRateIndex << 2) & 0x3C));
		outputBuffer[outputBufferPos + 2] = (byte) (outputBuffer[outputBufferPos + 2] + (byte) ((channelIndex >> 2) & 0x01));
		outputBuffer[outputBufferPos + 3] = (byte) ((channelIndex & 0x03) << 6);
		// The 13-bit length is split over three bytes. For a size of 371 (0x173), the low 3 bits
		// (3) go to the top of byte 5 as 0x60, the next 8 bits (46) become byte 4, and the top 2
		// bits (0) go to the bottom of byte 3.
		outputBuffer[outputBufferPos + 5] = (byte) ((framelenwithheader & 0x07) << 5);
		framelenwithheader >>= 3;
		outputBuffer[outputBufferPos + 4] = (byte) (framelenwithheader & 0x00FF);
		framelenwithheader = (framelenwithheader >> 8) & 0x03;
		outputBuffer[outputBufferPos + 3] = (byte) (outputBuffer[outputBufferPos + 3] + (byte) framelenwithheader);
		bufferFullnessHigh &= 0x1F;
		bufferFullnessLow &= 0x7FF;
		// The 11-bit buffer fullness is written as all ones: five bits at the end of byte 5 and
		// six bits at the top of byte 6.
		outputBuffer[outputBufferPos + 5] = (byte) (outputBuffer[outputBufferPos + 5] + (bufferFullnessHigh));
		outputBuffer[outputBufferPos + 6] = (byte) ((bufferFullnessLow << 2) & 0xFF);
		rdb &= 0x03;
		outputBuffer[outputBufferPos + 6] = (byte) (outputBuffer[outputBufferPos + 6] + (rdb));
	}

	/**
	 * Needs seven readable bytes from dataPos, since there is no bounds check. Returns null when
	 * there is no sync word, the rate index has no table entry, or the length is zero.
	 */
	public static AACFrame decodeFrame(byte[] packetData, long dataPos)
	{
		AACFrame frame = null;

		int idx = (int) dataPos;

		if (((packetData[idx + 0] & 0xFF) == 0xFF) && ((packetData[idx + 1] & 0xF0) == 0xF0))
		{
			int framelen = 0;
			int profileObjectType = 1;
			int sampleRateIndex = 0;
			int channelIndex = 0;
			int rdb = 0;
			boolean errorBitsAbsent = (packetData[idx + 1] & 0x01) == 0x01;
			// The 2-bit profile field is stored minus one, so byte 2 of 0x50 gives profile 2, rate
			// index 4 (44100 Hz) and channel high bit 0.
			profileObjectType = ((packetData[idx + 2] >> 6) & 0x03) + 1;
			sampleRateIndex = (packetData[idx + 2] & 0x3C) >> 2;
			if (sampleRateIndex < 0 || sampleRateIndex >= AAC_SAMPLERATES.length)
				return null;
			int sampleRate = AAC_SAMPLERATES[sampleRateIndex];

			channelIndex = ((packetData[idx + 2] & 0x01) << 2) + ((packetData[idx + 3] >> 6) & 0x03);
			if (channelIndex < 0 || channelIndex >= AAC_CHANNELS.length)
				return null;
			int channels = AAC_CHANNELS[channelIndex];

			// Rebuilds the 13-bit frame length, header included, from the low 2 bits of byte 3,
			// all of byte 4 and the top 3 bits of byte 5. decodeFirstChunkAACP steps by this value
			// to reach the next header.
			framelen = ((packetData[idx + 3] & 0x03) << 8) + (packetData[idx + 4] & 0x00FF);
			framelen = (framelen << 3) + ((packetData[idx + 5] >> 5) & 0x07);
			if (framelen <= 0)
			{
				return null;
			}
			rdb = packetData[idx + 6] & 0x03;

			frame = new AACFrame();
			frame.setChannelIndex(channelIndex);
			frame.setChannels(channels);
			frame.setRdb(rdb);
			frame.setRateIndex(sampleRateIndex);
			frame.setSampleRate(sampleRate);
			frame.setSize(framelen);
			frame.setErrorBitsAbsent(errorBitsAbsent);
			frame.setProfileObjectType(profileObjectType);
		}
		return frame;
	}

	/**
	 * Writes 5 bits of object type, 4 bits of rate index and 4 bits of channel index over two
	 * bytes, leaving the last 3 bits zero. Profile 2, rate 4 and channel 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] outputbuffer, int outputBufferPos)
	{
		int profileBase = frame.getProfileObjectType(); // profile base
		int rateIndex = frame.getRateIndex(); // sample rate index
		int channelIndex = frame.getChannelIndex(); // channel configuration

		outputbuffer[outputBufferPos + 0] = (byte) (profileBase << 3);
		outputbuffer[outputBufferPos + 0] = (byte) (outputbuffer[outputBufferPos + 0] + (byte) (rateIndex >> 1));
		// The cast to byte keeps only the lowest rate-index bit, now in bit 7; the other three
		// bits already went into byte 0.
		outputbuffer[outputBufferPos + 1] = (byte) (rateIndex << 7);
		outputbuffer[outputBufferPos + 1] = (byte) (outputbuffer[outputBufferPos + 1] + (byte) (channelIndex << 3));
	}

	/**
	 * Values 0 through 34 each get a label from a helper call; any other value keeps the default,
	 * a helper result followed by the number.
	 */
	public static String profileObjectTypeToString(int audioObjType)
	{
		String audioObjTypeStr = Base64.copyValueOf("", 1145 / 213) + audioObjType + "";
		switch (audioObjType)
		{
			case 0:
				audioObjTypeStr = Base64.copyValueOf("", 22);
				break;
			case 1:
				audioObjTypeStr = FileChunk.equals(411 / 75, "");
				break;
			case 2:
				audioObjTypeStr = FileChunk.equals(369, "");
				break;
			case 3:
				audioObjTypeStr = FileChunk.equals(95, "");
				break;
			case 4:
				audioObjTypeStr = Base64.copyValueOf("", 5);
				break;
			case 5:
				audioObjTypeStr = FileChunk.equals(99, "");
				break;
			case 6:
				audioObjTypeStr = FileChunk.equals(347 / 75, "");
				break;
			case 7:
				audioObjTypeStr = Base64.copyValueOf("", 124);
				break;
			case 8:
				audioObjTypeStr = Base64.copyValueOf("", 1634 / 243);
				break;
			case 9:
				audioObjTypeStr = Base64.copyValueOf("", 1099 / 203);
				break;
			case 10:
				audioObjTypeStr = FileChunk.equals(372 / 54, "");
				break;
			case 11:
				audioObjTypeStr = Base64.copyValueOf("", 24);
				break;
			case 12:
				audioObjTypeStr = FileChunk.equals(405, "");
				break;
			case 13:
				audioObjTypeStr = FileChunk.equals(36, "");
				break;
			case 14:
				audioObjTypeStr = Base64.copyValueOf("", 24);
				break;
			case 15:
				audioObjTypeStr = FileChunk.equals(-23, "");
				break;
			case 16:
				audioObjTypeStr = Base64.copyValueOf("", 22);
				break;
			case 17:
				audioObjTypeStr = Base64.copyValueOf("", 67);
				break;
			case 18:
				audioObjTypeStr = Base64.copyValueOf("", 921 / 252);
				break;
			case 19:
				audioObjTypeStr = Base64.copyValueOf("", 40);
				break;
			case 20:
				audioObjTypeStr = Base64.copyValueOf("", -98);
				break;
			case 21:
				audioObjTypeStr = Base64.copyValueOf("", 94);
				break;
			case 22:
				audioObjTypeStr = FileChunk.equals(1125, "");
				break;
			case 23:
				audioObjTypeStr = FileChunk.equals(1767, "");
				break;
			case 24:
				audioObjTypeStr = Base64.copyValueOf("", 4);
				break;
			case 25:
				audioObjTypeStr = FileChunk.equals(-7, "");
				break;
			case 26:
				audioObjTypeStr = FileChunk.equals(68, "");
				break;
			case 27:
				audioObjTypeStr = Base64.copyValueOf("", 473);
				break;
			case 28:
				audioObjTypeStr = FileChunk.equals(396 / 57, "");
				break;
			case 29:
				audioObjTypeStr = FileChunk.equals(6, "");
				break;
			case 30:
				audioObjTypeStr = FileChunk.equals(5, "");
				break;
			case 31:
				audioObjTypeStr = Base64.copyValueOf("", 6);
				break;
			case 32:
				audioObjTypeStr = FileChunk.equals(1647, "");
				break;
			case 33:
				audioObjTypeStr = Base64.copyValueOf("", 7);
				break;
			case 34:
				audioObjTypeStr = Base64.copyValueOf("", 1353);
				break;
		}
		return audioObjTypeStr;
	}

	/**
	 * Does the reverse of encodeAACCodecConfig, so 0x12 0x10 decodes to object type 2, rate index
	 * 4 and channel index 2. An index with no table entry leaves the rate or channel count at 0
	 * but keeps the raw index. The frame size and other ADTS-only fields stay at their AACFrame
	 * defaults.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] inputbuffer, int inputbufferPos)
	{
		int profileObjectType = (inputbuffer[inputbufferPos] & 0xF8) >> 3;
		int sampleRateIndex = ((inputbuffer[inputbufferPos] & 0x07) << 1) + (((inputbuffer[inputbufferPos + 1] & 0x80) >> 7) & 0x01);
		int channelIndex = (inputbuffer[inputbufferPos + 1] & 0x7F) >> 3;

		int sampleRate = 0;
		int channels = 0;

		if (sampleRateIndex >= 0 && sampleRateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[sampleRateIndex];

		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIndex];

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(sampleRateIndex);
		frame.setSampleRate(sampleRate);
		return frame;
	}

	/**
	 * The returned array is a copy of headerSize bytes from inputbufferPos. Reading fewer than two
	 * bytes at that position, or copying past the end of the buffer, throws.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] inputbuffer, int inputbufferPos, int headerSize)
	{
		decodeAACCodecConfig(inputbuffer, inputbufferPos);
		byte[] aacHeader = new byte[headerSize];
		System.arraycopy(inputbuffer, inputbufferPos, aacHeader, 0, headerSize);
		return aacHeader;
	}

}

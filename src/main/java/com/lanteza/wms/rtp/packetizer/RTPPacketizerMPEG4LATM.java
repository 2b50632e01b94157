/*
 * Sends each AAC frame at once as its own RTP packet, its payload prefixed by length bytes in
 * which each 255 adds 255 and the first smaller byte ends the count. handleAMFPacket skips the 2
 * header bytes, converts the frame's time to sample units with the same continuity check as
 * RTPPacketizerMPEG4AAC, queues one block and sends it right away, so flushPackets has nothing to
 * do. getDescribeInfo builds the description text, copying parameters from the stream's incoming
 * RTP audio track when its payload name matches, and otherwise encoding a 6-byte mux config from
 * the AAC codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Converts AAC audio to RTP packets with LATM length-prefixed payloads.
 */
public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate used as the RTP clock; frames are ignored until it is positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame, the step between timestamps; getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024;

	/**
	 * Previous frame's rate and RTP timestamp, kept so consecutive timestamps step by exactly
	 * sampleCount.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack mediaStream, AMFPacket amfPacket, long absTimecode)
	{
		int size = 0;

		size += rtcpSender.sendRTCP(os, this, stream, mediaStream, amfPacket, absTimecode);

		try
		{
			if (amfPacket.getSize() >= 4)
			{
				int audiohdr = amfPacket.getFirstByte();
				int aacControl = amfPacket.getSecondByte();
				int acodec = FLVUtils.getAudioCodec(audiohdr);

				// only raw AAC frames are packetized
				if (acodec == 10 && aacControl != 1)
					return size;

				// Looked up once from the stream's codec config, then kept for later frames.
				if (timescale < 0)
				{
					AMFPacket acPacket = stream.getAudioCodecConfigPacket(absTimecode);

					if (acPacket != null)
					{
						if (acPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(acPacket.getData(), 2);

							if (aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();

							}
						}
					}
				}

				if (timescale > 0)
				{
					long timecode = Math.round((absTimecode * timescale) / 1000.0);

					// At 48000 Hz a previous timestamp of 48000 predicts 49024, about 1021 ms,
					// which is used when absTimecode is 1020 to 1022; otherwise the reference
					// resyncs and this frame keeps the millisecond value.
					if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
					{
						long calcAbsTimecode = lastAACTimecode + sampleCount;
						int calcTimeDiff = (int) Math.abs(Math.round((calcAbsTimecode * 1000.0) / (double) lastAACSampleRate) - absTimecode);

						if (calcTimeDiff <= 1)
						{
							timecode = calcAbsTimecode;
							lastAACTimecode = timecode;
						}
						else
						{
							lastAACTimecode = Math.round((absTimecode * (long) lastAACSampleRate) / 1000.0);
						}
					}
					else
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round((absTimecode * (long) lastAACSampleRate) / 1000.0);
					}

					byte[] audioBuffer = amfPacket.getData();
					int startOffset = 2;
					int audioLen = amfPacket.getSize() - startOffset;

					// Six bytes fit frames up to 1529 bytes (five 255s then 254); a longer frame
					// overruns the array, and the catch below logs it and the frame is not sent.
					int lenBufferSize = 6;
					byte[] lenBuffer = new byte[lenBufferSize];
					int offset = 0;
					int muxLen = audioLen;

					// payload length: 255-valued bytes followed by the remainder
					while (muxLen > 255)
					{
						lenBuffer[offset] = (byte) 255;
						offset++;
						muxLen = muxLen - 255;
					}

					// A remainder of exactly 255 needs a trailing 0 to end the run: 510 bytes
					// encode as 255, 255, 0.
					if (muxLen == 255)
					{
						lenBuffer[offset] = (byte) 255;
						offset++;
						lenBuffer[offset] = (byte) 0;
						offset++;
					}
					else
					{
						lenBuffer[offset] = (byte) muxLen;
						offset++;
					}

					// Packet is RTP header, then length bytes, then frame data.
					int currSize = RTPPacketizerMPEG4LATM.RTPHEADERSIZE + offset + audioLen;

					byte[] sendBuffer = new byte[currSize];
					addPendingBlock(new PendingBlock(sendBuffer, currSize, timecode));

					System.arraycopy(lenBuffer, 0, sendBuffer, RTPPacketizerMPEG4LATM.RTPHEADERSIZE, offset);
					System.arraycopy(audioBuffer, startOffset, sendBuffer, RTPPacketizerMPEG4LATM.RTPHEADERSIZE + offset, audioLen);
					
					// Each batch holds one block, so every packet carries the marker bit.
					size += writePendingBlocks(os, mediaStream, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.equals(158 / 50, "") + e.toString());
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * Frames are sent as they arrive, so nothing is left to flush.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack mediaStream)
	{
		return 0;
	}

	/**
	 * Resets channels to 0 and timescale to the argument before filling them in; the values left
	 * here also drive handleAMFPacket's timestamps.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack mediaStream, IMediaStream stream, AMFPacket amfPacket, AMFPacket audioCodecConfigPacket, int videoWidth, int timescale)
	{
		StringBuffer sbSDP = new StringBuffer();
		this.channels = 0;
		this.timescale = timescale;

		try
		{
			long absTimecode = amfPacket == null ? 0 : amfPacket.getAbsTimecode();

			// A value of -1 leaves the matching parameter out of the description.
			int audioMuxVersion = 0;
			String config = null;
			int constantDuration = -1;
			int sizeLength = 15;
			int indexLength = 2;
			int streamChannels = -1;
			int streamSampleRate = -1;

			// Parameters are copied only when the incoming audio track's payload name matches a
			// constant, ignoring case: a missing one becomes -1 and is left out, while one that
			// fails to parse keeps its default.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();

				if (rtpStream != null)
				{
					RTPTrack audioRtpTrack = rtpStream.getAudioTrack();

					if (audioRtpTrack != null)
					{
						String payloadName = audioRtpTrack.getTrackInfo(FileChunk.equals(108 + 3, ""));
						if (payloadName != null && payloadName.equalsIgnoreCase(FileChunk.equals(-47 - 22, "")))
						{
							String sAudioMuxVersion = audioRtpTrack.getTrackInfo(Base64.copyValueOf("", 57 - -62));
							if (sAudioMuxVersion != null)
							{
								try
								{
									audioMuxVersion = Integer.parseInt(sAudioMuxVersion);
								}
								catch (Exception e)
								{
								}
							}
							else
								audioMuxVersion = -1;

							String sConfig = audioRtpTrack.getTrackInfo(FileChunk.equals(15 * 13, ""));
							if (sConfig != null)
								config = sConfig;

							String sConstantDuration = audioRtpTrack.getTrackInfo(Base64.copyValueOf("", 450 / 133));
							if (sConstantDuration != null)
							{
								try
								{
									constantDuration = Integer.parseInt(sConstantDuration);
								}
								catch (Exception e)
								{
								}
							}
							else
								constantDuration = -1;

							String sSizeLength = audioRtpTrack.getTrackInfo(FileChunk.equals(45 * 17, ""));
							if (sSizeLength != null)
							{
								try
								{
									sizeLength = Integer.parseInt(sSizeLength);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizeLength = -1;

							String sIndexLength = audioRtpTrack.getTrackInfo(FileChunk.equals(25 * 61, ""));
							if (sIndexLength != null)
							{
								try
								{
									indexLength = Integer.parseInt(sIndexLength);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexLength = -1;

							// The track's own rate and channel count override the codec config
							// values further down.
							streamSampleRate = audioRtpTrack.getTimescale();
							streamChannels = audioRtpTrack.getChannelCount();
						}
					}
				}
			}

			// Fallback values for the built mux config when no codec config packet decodes.
			int streamAudioObjectType = 2;
			int streamSamplingFrequencyIndex = 4;
			int streamChannelConfiguration = 2;
			int frameLengthType = 0;
			int bufferFullness = 255;

			byte[] aacConfigBuffer = new byte[1];
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				aacConfigBuffer = new byte[audioCodecConfigPacket.getSize() - 2];
				System.arraycopy(audioCodecConfigPacket.getData(), 2, aacConfigBuffer, 0, aacConfigBuffer.length);
				// Offset 0, because the header bytes were already left out of the copy.
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigBuffer, 0);

				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
					streamAudioObjectType = aacFrame.getProfileObjectType();
					streamSamplingFrequencyIndex = aacFrame.getRateIndex();
					streamChannelConfiguration = aacFrame.getChannelIndex();
				}
			}

			// Built only when the track gave no config; the field widths sum to 48 bits, exactly
			// filling the 6 bytes, the last 6 bits being zero.
			if( config == null)
			{
				byte[] streamMuxConfig = new byte[6];
				BitWriter bitWriter = new BitWriter(streamMuxConfig);
				bitWriter.putInt(1, 0);						// audioMuxVersion				1
				bitWriter.putInt(1, 1);						// allStreamsSameTimeFraming	1
				bitWriter.putInt(6, 0);						// numSubFrames					6
				bitWriter.putInt(4, 0);						// numProgram					4
				bitWriter.putInt(3, 0);						// numLayer						3
				bitWriter.putInt(5, streamAudioObjectType);	// audioObjectType				5
				bitWriter.putInt(4, streamSamplingFrequencyIndex);// samplingFrequencyIndex			4
				bitWriter.putInt(4, streamChannelConfiguration);	// channelConfiguration			4
				bitWriter.putInt(3, frameLengthType);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(8, bufferFullness);		// bufferFullness				8
				bitWriter.putInt(6, 0);

				// Hex form, upper-cased when added to the description.
				config = BufferUtils.encodeHexString(streamMuxConfig);
			}

			// If the track's rate exceeds the config's, sampleCount doubles so handleAMFPacket's
			// predicted step fits the new clock: a 24000 Hz config with a 48000 Hz track turns
			// 1024 into 2048.
			if (streamSampleRate > 0)
			{
				if (streamSampleRate > this.timescale)
				{
					sampleCount = sampleCount << 1;
				}

				this.timescale = streamSampleRate;
				this.channels = streamChannels;
			}

			// Text built from constant pieces, the payload type, clock rate and channel count.
			sbSDP.append(Base64.copyValueOf("", 689 / 224) + sdpTypeId + Base64.copyValueOf("", 43 * 45) + this.timescale + "" + this.channels + FileChunk.equals(21 * 5, ""));

			// Each present parameter is appended after a constant prefix, and the first character
			// of the joined string is dropped below.
			String sdpFmtp = "";
			if (sizeLength >= 0)
				sdpFmtp += FileChunk.equals(-53 - 52, "") + sizeLength;
			if (indexLength >= 0)
				sdpFmtp += FileChunk.equals(43 - 8, "") + indexLength;
			if (audioMuxVersion >= 0)
				sdpFmtp += Base64.copyValueOf("", 13 + 18) + audioMuxVersion;
			// config is either the track's value or the built mux config.
			if (config != null)
				sdpFmtp += FileChunk.equals(733 / 173, "") + config.toUpperCase();
			if (constantDuration >= 0)
				sdpFmtp += FileChunk.equals(25 + 18, "") + constantDuration;
			if (sdpFmtp.length() > 0)
				sdpFmtp = sdpFmtp.substring(1);

			sbSDP.append(Base64.copyValueOf("", 883 / 219) + sdpTypeId + " " + sdpFmtp + Base64.copyValueOf("", -27 - -5));

		}
		catch (Exception se)
		{
			// On error the text may be partial, but an info object is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 74 - 9) + se.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sbSDP.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);
		info.setSDPTypeId(sdpTypeId);
		return info;
	}
}

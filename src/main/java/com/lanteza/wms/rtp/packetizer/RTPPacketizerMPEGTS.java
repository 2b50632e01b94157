/*
 * Converts FLV-style audio and video packets into an MPEG transport stream and sends it on the
 * transport track as blocks of 188-byte TS packets, each block optionally behind a 12-byte RTP
 * header. handleAMFPacket is the entry point. On its first call it reads property overrides; it
 * then writes PAT/PMT on a wall-clock interval and routes each packet. Audio (type 8) is collected
 * in WaitingAAC until enough frames form one PES; video (type 9) is rewritten as start-code NAL
 * fragments and cut into one or more PES packets. Every TS packet write first calls advanceBlock,
 * which shares block, pcount and pptr with sendBlock and flushBlock. Codec fields set by
 * extractStreamInfo decide the PMT stream types and whether audio must carry the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer 
{
	/**
	 * Default minimum wall-clock gap in milliseconds between PAT/PMT pairs; handleAMFPacket
	 * compares it with System.currentTimeMillis.
	 */
	public static final int			PATINTERVAL									= 1000;
	public static final int			PCRINTERVAL									= 36;

	public static final int			TS_PACKETLEN								= 188;
	public static final int			TS_RTPHEADER								= 12;
	public static final int			TS_SYNCBYTE									= 0x47;
	/**
	 * Default TS packets per output block: 7 * 188 = 1316 bytes, or 1328 with the RTP header.
	 */
	public static final int			TS_PACKETPERBLOCK							= 7;
	/**
	 * Default number of audio frames grouped into a single audio PES packet.
	 */
	public static final int			TS_AUDIOGROUPCOUNT							= 3;

	/**
	 * Track that all TS output goes to; it is looked up by name from the RTP stream of the track
	 * passed in.
	 */
	protected RTPTrack				transportTrack								= null;

	/**
	 * Wall-clock time of the last PAT/PMT; -1 forces one before the first media packet.
	 */
	protected long					lastPAT										= -1L;
	protected int					patInterval									= PATINTERVAL;

	/**
	 * Current output buffer. pcount is the number of TS slots used in it and pptr is the offset of
	 * the slot being written. A new array is allocated for each block, so any byte a writer skips
	 * stays zero.
	 */
	protected byte[]				block										= null;
	protected int					pcount										= 0;
	protected int					pptr										= 0;

	protected int					videoPID									= 256;
	protected byte					videoStreamID								= (byte) 0xE0;
	protected int					videoCodec									= -1;

	protected int					audioPID									= 257;
	protected int					dataPID										= 258;
	protected byte					audioStreamID								= (byte) 0xC0;
	protected int					audioCodec									= -1;
	protected int					audioObjectType								= -1;

	/**
	 * Continuity counters; -1 makes the first packet use 1, and only the low 4 bits reach the TS
	 * header.
	 */
	protected long					videoCCounter								= -1L;
	protected long					audioCCounter								= -1L;
	protected long					patCCounter									= 0L;

	protected AACFrame				aacFrame									= null;
	protected H264CodecConfigParts	h264CodecConfigPart							= null;
	protected H264CodecConfigInfo	h264CodecConfigInfo							= null;

	/**
	 * Last audio, video and PCR times in milliseconds, used by computePcrTimecode.
	 */
	protected long					lastAudioTimecode							= -1;
	protected long					lastVideoTimecode							= -1;
	protected long					lastPCRTimecode								= -1;

	/**
	 * Cleared after the first audio or video TS packet, so the discontinuity flag is set only once
	 * per packetizer.
	 */
	protected boolean				isFirstAudioPacket							= true;
	protected boolean				isFirstVideoPacket							= true;

	protected WaitingAAC			waitingAAC									= new WaitingAAC();

	protected boolean				inited										= false;
	/**
	 * Milliseconds the PCR is held behind the media times; the default is 750.
	 */
	protected int					pcrBufferTime								= 1000 * 3 / 4;
	protected boolean				mpegtsFlushEveryPacket						= false;
	protected int					mpegtsPacketsPerBlock						= TS_PACKETPERBLOCK;
	protected int					mpegtsAudioGroupCount						= TS_AUDIOGROUPCOUNT;
	protected boolean				mpegtsAlwaysSendZeroPacketLen				= false;
	/**
	 * Sample rate and running sample count used to derive audio PTS values from frame sizes
	 * instead of millisecond timecodes.
	 */
	protected int					lastAACSampleRate							= -1;
	protected long					lastAACTimecode								= -1;
	protected boolean				debugAACTimecodes							= false;
	protected boolean				moreAccurateTimecodes						= true;
	/**
	 * Values of 0 or more replace the stream types derived from the codecs in the PMT.
	 */
	protected int					audioStreamType								= -1;
	protected int					videoStreamType								= -1;
	protected int					nalUnitLen									= 4;

	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot. While the block has room it moves pptr forward one packet;
	 * otherwise it sends the full block and allocates a new one. With 7 packets per block, calls 1
	 * to 7 fill slots, and call 8 sends 7 packets and starts again at slot 1.
	 */
	private final void advanceBlock(OutputStream outStream, RTPTrack outTrack, long timecode)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(outStream, outTrack, false, timecode);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
	}

	/**
	 * Sends the partly filled block and drops it, so the next advanceBlock starts a fresh buffer.
	 */
	private final void flushBlock(OutputStream outStream, RTPTrack outTrack, boolean flush, long timecode)
	{
		if (block != null)
			sendBlock(outStream, outTrack, flush, timecode);
		block = null;
	}

	/**
	 * Sends only the pcount slots actually used. With 3 packets and RTP wrapping it sends 12 + 3 *
	 * 188 = 576 bytes. The RTP sequence advances once per block, not once per TS packet.
	 */
	private final void sendBlock(OutputStream outStream, RTPTrack outTrack, boolean flush, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = outTrack.getSSRC();
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);

			outTrack.sendRTPMessage(outStream, block, 0, len);
		}
	}

	/**
	 * Writes a PAT and a PMT into two consecutive slots. The PMT lists the video and audio PIDs
	 * with stream types derived from the codec fields unless the properties give explicit types.
	 * patCCounter serves both tables and advances once per pair.
	 */
	private final int writePatPmt(OutputStream outStream, IMediaStream srcStream, RTPTrack outTrack, long timecode)
	{
		int sendlen = 0;

		advanceBlock(outStream, transportTrack, timecode);
		sendlen += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		sendlen += TS_PACKETLEN;

		int vsid = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int asid = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		if (audioStreamType >= 0)
			asid = audioStreamType;
		if (videoStreamType >= 0)
			vsid = videoStreamType;

		advanceBlock(outStream, transportTrack, timecode);
		sendlen += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, vsid, asid);
		sendlen += TS_PACKETLEN;
		patCCounter++;

		return sendlen;
	}

	/**
	 * Takes the earlier of the last audio and video times, or whichever is known, or 0. It raises
	 * the result to the last returned value if lower, then subtracts pcrBufferTime when the value
	 * is at least that large. Example: audio 5000, video 4980 gives 4980 - 750 = 4230; a value of
	 * 600 is returned unchanged.
	 */
	private final long computePcrTimecode()
	{
		long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;

		lastPCRTimecode = pcrTimecode;
		return pcrTimecode;
	}

	/**
	 * pcrTimecode is the packet time in milliseconds; multiplying by 90 gives the 90 kHz TS clock,
	 * so 1000 ms becomes 90000.
	 */
	public int handleAMFPacket(OutputStream outStream, IMediaStream srcStream, RTPTrack outTrack, AMFPacket amfPacket, long pcrTimecode)
	{
		int sendlen = 0;

		long ptscv = pcrTimecode * 90L;
		long lastTimecode = ptscv;

		// Property overrides are read only once. When no stream is passed, the stream behind the
		// track's RTP stream is used. inited is set even when no properties were found, so the
		// lookup is not retried.
		if (!inited)
		{
			if (srcStream == null)
				srcStream = outTrack.getRTPStream().getStream();
			if (srcStream != null)
			{
				WMSProperties props = srcStream.getProperties();
				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.copyValueOf("", 119 - 26), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(Base64.copyValueOf("", 967 / 250), pcrBufferTime);

					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.equals(9 * 39, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.copyValueOf("", 53 * 35), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.equals(115 + 77, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 912 / 151), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.equals(-44 - -24, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 55 * 21), moreAccurateTimecodes);
					videoPID = props.getPropertyInt(Base64.copyValueOf("", 31 * 5), videoPID);
					// Stream IDs from properties are masked to their low byte.
					videoStreamID = (byte)(props.getPropertyInt(FileChunk.equals(5 * 29, ""), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(Base64.copyValueOf("", 47 * 59), videoStreamType);
					audioPID = props.getPropertyInt(FileChunk.equals(23 * 63, ""), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(FileChunk.equals(-61 - -51, ""), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(FileChunk.equals(610 / 88, ""), audioStreamType);

					patInterval = props.getPropertyInt(Base64.copyValueOf("", 45 * 3), patInterval);

					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.copyValueOf("", 5 * 57) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// PAT/PMT is written before the media data, so it comes first in the block; with the
		// default interval this happens roughly once per second of wall-clock time.
		long nowMillis = System.currentTimeMillis();
		if (lastPAT == -1 || (nowMillis - lastPAT) > patInterval)
		{
			lastPAT = nowMillis;
			sendlen += writePatPmt(outStream, srcStream, outTrack, ptscv);
		}

		if (transportTrack == null)
			transportTrack = outTrack.getRTPStream().getTrack(Base64.copyValueOf("", 7 * 51));

		// A break out of this labeled block skips the rest of the packet and goes straight to the
		// optional flush below.
		packetWrite:
		if (transportTrack != null)
		{
			outTrack.getRTPStream();
			// Packets shorter than 2 bytes carry nothing to parse and are skipped.
			if (amfPacket.getSize() >= 2)
			{

				int packetType = amfPacket.getType();
				int flags = amfPacket.getFirstByte();
				// The payload's second byte; for AAC (codec 10) and H.264 (codec 7) the code
				// treats 0 as codec configuration and 1 as media data.
				int prevTagSize = amfPacket.getSecondByte();

				if (packetType == 8)
				{
					byte[] buff = amfPacket.getData();
					int buffsize = amfPacket.getSize();
					int codecId = FLVUtils.getAudioCodec(flags);

					// An AAC configuration packet updates aacFrame from the config starting at
					// byte 2. Any AAC packet whose second byte is not 1 produces no output.
					if (codecId == 10 && prevTagSize != 1)
					{
						// AAC sequence header: keep the decoded codec config
						if (prevTagSize == 0)
							aacFrame = AACUtils.decodeAACCodecConfig(buff, 2);
						break packetWrite;
					}

					// AAC frames arriving before any configuration are dropped, because the
					// per-frame header is built from aacFrame.
					if (codecId == 10 && aacFrame == null)
						break packetWrite;

					if (codecId == 10)
					{
						// The PTS comes from a running sample count. Example at 44100 Hz with
						// 1024-sample frames: after 44100 samples, timediff = 45124, about 1023
						// ms. If the packet says 1023 ms, drift 0 gives PTS round(45124 * 90000 /
						// 44100) = 92090 instead of 92070. A drift above 1 ms or a change of
						// sample rate resets the count from the packet time.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long timediff = lastAACTimecode + aacFrame.getSampleCount();
								long newTimecode = Math.round((timediff*1000.0) / (double)lastAACSampleRate);
								int timecodeDrift = (int)Math.abs(newTimecode - pcrTimecode);
								if (debugAACTimecodes)
									System.out.println(Base64.copyValueOf("", 1406 / 233) + timecodeDrift + Base64.copyValueOf("", 116 - 32) + newTimecode + "" + pcrTimecode + "" + lastAACSampleRate);

								if (timecodeDrift <= 1)
								{
									ptscv = Math.round((double) (timediff * 90000L) / (double) lastAACSampleRate);
									lastAACTimecode = timediff;
								}
								else
								{
									lastAACTimecode = Math.round(pcrTimecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.copyValueOf("", 38 - 18) + timecodeDrift + FileChunk.equals(33 - 22, "") + lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(pcrTimecode * lastAACSampleRate / 1000.0);
							}
						}

						// The frame size written into the header is the raw payload (packet minus
						// 2 bytes) plus the 7 header bytes; a 373-byte packet gives 378.
						aacFrame.setSize(buffsize - 2 + 7);

						byte[] dtsbuff = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, dtsbuff, 0);

						// Each AAC frame becomes two fragments, the 7-byte header and the raw data
						// after the packet's first 2 bytes.
						waitingAAC.fragments.add(new PacketFragment(dtsbuff, 0, dtsbuff.length));
						waitingAAC.byteCount += dtsbuff.length;
						waitingAAC.fragments.add(new PacketFragment(buff, 2, buffsize - 2));
						waitingAAC.byteCount += buffsize - 2;
						waitingAAC.frameCount++;

						// The group's PTS is taken from its first frame; the end values are
						// updated with every frame.
						if (waitingAAC.startTimecode == -1)
						{
							waitingAAC.startTimecode = pcrTimecode;
							waitingAAC.startPcrTimecode = ptscv;
						}
						waitingAAC.endTimecode = pcrTimecode;
						waitingAAC.endPcrTimecode = ptscv;
					}
					else
					{
						// Besides AAC, only codec 2 is packetized; its data is taken from byte 1
						// on, with no added header.
						if (codecId != 2)
							break packetWrite;

						waitingAAC.fragments.add(new PacketFragment(buff, 1, buffsize - 1));
						waitingAAC.byteCount += buffsize - 1;
						waitingAAC.frameCount++;

						if (waitingAAC.startTimecode == -1)
						{
							waitingAAC.startTimecode = pcrTimecode;
							waitingAAC.startPcrTimecode = ptscv;
						}
						waitingAAC.endTimecode = pcrTimecode;
						waitingAAC.endPcrTimecode = ptscv;
					}

					// The group is written only after it holds mpegtsAudioGroupCount frames (3 by
					// default); until then the frame simply waits.
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
						break packetWrite;

					// The group's start time feeds the PCR calculation, so audio that is still
					// buffered does not advance the PCR.
					lastAudioTimecode = waitingAAC.startTimecode;

					int sendbuffsize = waitingAAC.byteCount;
					long pescv = waitingAAC.startPcrTimecode;
					long adjustedTimecodeCv = pescv;

					boolean ptsdtsflag = false;
					int sentlen = 0;
					PacketFragment frame = waitingAAC.fragments.remove(0);
					int frameOffset = 0;
					int offset = frame.getOffset();
					int fraglen = frame.getLen();
					byte[] fragbuff = frame.getBuffer();
					boolean firstAudioPacket = true;
					boolean writeAdaptationField = false;
					long pcrValue = pescv;

					// Audio only stream: this packetized group has to carry the PCR info
					if (videoCodec == -1)
					{
						pcrValue = computePcrTimecode();
						writeAdaptationField = true;
					}

					// Each pass writes one TS packet, until every byte of the group is sent.
					do
					{
						int tswritelen = 0;
						lastTimecode = pescv;
						advanceBlock(outStream, transportTrack, lastTimecode);
						sendlen += TS_PACKETLEN;

						block[pptr + tswritelen] = (byte) TS_SYNCBYTE;
						tswritelen++;
						// The top 5 PID bits share a byte with the 0x40 payload-unit-start flag,
						// which is set only on a PES packet's first TS packet.
						block[pptr + tswritelen] = (byte) (audioPID >> 8 & 0x1F);
						if (firstAudioPacket)
							block[pptr + tswritelen] |= 0x40;
						tswritelen++;
						block[pptr + tswritelen] = (byte) (audioPID & 0xFF);
						tswritelen++;

						if (audioCCounter == -1L)
							audioCCounter = 1L;
						else
							audioCCounter++;
						// 0x10 marks payload present; 0x20 is ORed in later whenever an adaptation
						// field is added.
						block[pptr + tswritelen] = (byte) (0x10 + (int) (audioCCounter & 0x0F));
						tswritelen++;

						// The PES header takes 9 fixed bytes plus 5 for PTS or 10 for PTS and DTS.
						// Audio never sets DTS, so its first packet has 188 - 4 - 14 = 170 payload
						// bytes.
						int outerHeaderLength = (firstAudioPacket ? (9 + (ptsdtsflag ? 10 : 5)) : 0);

						int writelen = TS_PACKETLEN - tswritelen - outerHeaderLength;
						if (writelen > (sendbuffsize - sentlen))
							writelen = (sendbuffsize - sentlen);

						// The PCR adaptation field is 8 bytes: length, flags and 6 PCR bytes,
						// grown by j stuffing bytes when the data is short. Example: 100 bytes
						// left gives j = 188 - (4 + 100 + 14 + 8) = 62 and a length byte of 7 + 62
						// = 69.
						if (writeAdaptationField)
						{
							writeAdaptationField = false;
							block[pptr + 3] |= 0x20;
							int adaptationFieldLength = 8;

							writelen = TS_PACKETLEN - tswritelen - outerHeaderLength - adaptationFieldLength;
							if (writelen > (sendbuffsize - sentlen))
								writelen = (sendbuffsize - sentlen);

							int j = 0;
							if ((tswritelen + writelen + outerHeaderLength + adaptationFieldLength) < TS_PACKETLEN)
								j = (TS_PACKETLEN - (tswritelen + writelen + outerHeaderLength + adaptationFieldLength));

							block[pptr + tswritelen] = (byte) ((adaptationFieldLength - 1 + j) & 0xFF);
							tswritelen++;
							// discontinuity indicator on the very first packet, PCR flag always
							block[pptr + tswritelen] = (byte) (isFirstAudioPacket ? 0x90 : 0x10);
							tswritelen++;
							// The 90 kHz base is shifted left 7 so that bytes 3 to 7 hold the
							// 33-bit base followed by the reserved bits, which 0x7E sets. The
							// sixth PCR byte is skipped and stays zero, giving a zero extension.
							byte pcrdata[] = BufferUtils.longToByteArray(pcrValue * 90L << 7);
							block[pptr + tswritelen + 4] = (byte) ((pcrdata[7] & 0x80) + 0x7E); // reserve + pcr16
							block[pptr + tswritelen + 3] = (byte) (pcrdata[6] & 0xFF); // pcr24
							block[pptr + tswritelen + 2] = (byte) (pcrdata[5] & 0xFF); // pcr32
							block[pptr + tswritelen + 1] = (byte) (pcrdata[4] & 0xFF); // pcr40
							block[pptr + tswritelen + 0] = (byte) (pcrdata[3] & 0xFF); // pcr48
							tswritelen += 6;
							if (j > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tswritelen, j);
								tswritelen += j;
							}
							// +6 == length for pcr
							writelen = TS_PACKETLEN - tswritelen - outerHeaderLength;
							if (writelen > (sendbuffsize - sentlen))
								writelen = (sendbuffsize - sentlen);
						}
						else
						{
							// Without a PCR, a short final packet is padded with a stuffing-only
							// adaptation field. j = 1 needs just a zero length byte; j = 4 gives
							// length 3, a zero flags byte and 2 fill bytes.
							if (tswritelen + writelen + outerHeaderLength < TS_PACKETLEN)
							{
								int j = 0;
								j = (TS_PACKETLEN - (tswritelen + writelen + outerHeaderLength));

								block[pptr + 3] |= 0x20;

								if (j > 1)
								{
									block[pptr + tswritelen] = (byte) ((j - 1) & 0xFF);
									tswritelen++;
									block[pptr + tswritelen] = 0;
									tswritelen++;
									j -= 2;
									if (j > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tswritelen, j);
										tswritelen += j;
									}
								}
								else
								{
									block[pptr + tswritelen] = 0;
									tswritelen++;
								}
							}
						}

						// PES header: the 00 00 01 prefix, stream ID, then a 2-byte length of the
						// data plus the 3 header bytes and the PTS/DTS bytes. A 1134-byte group
						// gives 1142, or 0 when the always-zero-length option is set.
						if (firstAudioPacket)
						{

							block[pptr + tswritelen] = 0x00;
							tswritelen++;
							block[pptr + tswritelen] = 0x00;
							tswritelen++;
							block[pptr + tswritelen] = 0x01;
							tswritelen++;

							block[pptr + tswritelen] = audioStreamID;
							tswritelen++;

							int pesHeaderDataLen = (ptsdtsflag ? 10 : 5);
							int pesHeaderLen = pesHeaderDataLen + 3;
							int pesWriteLen = sendbuffsize + pesHeaderLen;
							if (mpegtsAlwaysSendZeroPacketLen)
								pesWriteLen = 0;
							BufferUtils.intToByteArray(pesWriteLen, block, pptr + tswritelen, 2);
							tswritelen += 2;

							// 0x80 holds the fixed '10' marker bits; the next byte flags PTS only
							// (0x80) or PTS and DTS (0xC0).
							block[pptr + tswritelen] = (byte) 0x80;
							tswritelen++;

							block[pptr + tswritelen] = (byte) (ptsdtsflag ? 0xC0 : 0x80);
							tswritelen++;

							block[pptr + tswritelen] = (byte) pesHeaderDataLen;
							tswritelen++;

							// PTS
							long tmppts = adjustedTimecodeCv;
							// The 33-bit PTS is spread over 5 bytes as 3, 15 and 15 bits, each
							// group followed by a marker bit of 1. The first byte's prefix is 0x20
							// for PTS only and 0x30 when a DTS follows.
							block[pptr + tswritelen + 4] = (byte) (((tmppts & 0x7FL) << 1) + 1); // pts0-6+1
							tmppts >>= 7;
							block[pptr + tswritelen + 3] = (byte) (tmppts & 0xFF); // pts7-14
							tmppts >>= 8;
							block[pptr + tswritelen + 2] = (byte) (((tmppts & 0x7FL) << 1) + 1); // pts15-21+1
							tmppts >>= 7;
							block[pptr + tswritelen + 1] = (byte) (tmppts & 0xFF); // pts22-29
							tmppts >>= 8;
							block[pptr + tswritelen + 0] = (byte) (((tmppts & 0x07L) << 1) + 1 + (ptsdtsflag ? 0x30 : 0x20)); // pts32-34+1
							tswritelen += 5;
							if (ptsdtsflag)
							{
								tmppts = pescv;
								block[pptr + tswritelen + 4] = (byte) (((tmppts & 0x7FL) << 1) + 1); // dts0-6+1
								tmppts >>= 7;
								block[pptr + tswritelen + 3] = (byte) (tmppts & 0xFF); // dts7-14
								tmppts >>= 8;
								block[pptr + tswritelen + 2] = (byte) (((tmppts & 0x7FL) << 1) + 1); // dts15-21+1
								tmppts >>= 7;
								block[pptr + tswritelen + 1] = (byte) (tmppts & 0xFF); // dts22-29
								tmppts >>= 8;
								block[pptr + tswritelen + 0] = (byte) (((tmppts & 0x07L) << 1) + 1 + (ptsdtsflag ? 0x10 : 0x20)); // dts32-34+1
								tswritelen += 5;
							}
						}
						// Copies data into the packet across fragment boundaries; writelen was
						// capped to the bytes remaining, so the packet is never overfilled.
						do
						{
							int bw = writelen;
							if (bw > (fraglen - frameOffset))
								bw = (fraglen - frameOffset);

							System.arraycopy(fragbuff, offset + frameOffset, block, pptr + tswritelen, bw);
							frameOffset += bw;
							tswritelen += bw;
							sentlen += bw;
							writelen -= bw;

							if (frameOffset >= fraglen)
							{
								frameOffset = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									frame = waitingAAC.fragments.remove(0);
									offset = frame.getOffset();
									fraglen = frame.getLen();
									fragbuff = frame.getBuffer();
								}
							}
						}
						while (tswritelen < TS_PACKETLEN && sentlen < sendbuffsize);

						firstAudioPacket = false;
						isFirstAudioPacket = false;
					}
					while (sentlen < sendbuffsize);

					// Resets the group so the next audio frame starts a new one and sets its start
					// times afresh.
					waitingAAC.clear();
				}

				if (packetType == 9)
				{
					// Every video packet, configuration included, moves the video side of the PCR
					// forward.
					lastVideoTimecode = pcrTimecode;
					int codecId = FLVUtils.getVideoCodec(flags);
					byte[] buff = amfPacket.getData();
					int buffsize = amfPacket.getSize();

					// The AVC configuration starts at byte 5, after the flags, packet type and
					// 3-byte composition offset. It is kept both split into parameter sets and
					// decoded for the NAL length size.
					if (codecId == 7 && prevTagSize == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(buff, 5, buffsize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(buff, 5);
					}
					else if (codecId != 7 || prevTagSize == 1)
					{
						// The composition offset in milliseconds moves the PTS past the DTS, and a
						// DTS is written only when that offset is nonzero. Example: 2000 ms with
						// offset 80 gives PTS 187200 and DTS 180000.
						int toffset = FLVUtils.getVideoTimecodeOffset(buff);

						long pescv = pcrTimecode * 90L;
						long ptsTimecode = (toffset == 0 ? pescv : (pcrTimecode + toffset) * 90L);
						boolean ptsdtsflag = (toffset != 0);
						List<PacketFragment> fragments = new ArrayList<PacketFragment>();
						byte[] startCode = new byte[] { 0, 0, 0, 1 };

						int nalUnitLen2 = 4;
						if (h264CodecConfigInfo != null)
							nalUnitLen2 = h264CodecConfigInfo.nalUnitLen;

						int sendbuffsize = 0;
						int dataCount = 0;
						int dataOffset = 5;
						boolean hasSPS = false;
						boolean hasPPS = false;
						boolean hasAUD = false;
						// Rewrites length-prefixed NAL units as 4-byte start code plus data,
						// stopping at a zero, negative or overrunning length. A 300-byte NAL unit
						// adds 304 bytes.
						while ((dataOffset + nalUnitLen2) <= buffsize)
						{
							int dataLen = BufferUtils.byteArrayToInt(buff, dataOffset, nalUnitLen2);
							dataOffset += nalUnitLen2;
							if (dataLen <= 0 || (dataOffset + dataLen) > buffsize)
								break;

							// The low 5 bits of the NAL header give the type: 7 SPS, 8 PPS, 9
							// access unit delimiter.
							int nalType = buff[dataOffset] & 0x1F;

							if (nalType == 7)
								hasSPS = true;
							else if (nalType == 8)
								hasPPS = true;
							else if (nalType == 9)
								hasAUD = true;

							fragments.add(new PacketFragment(startCode, 0, startCode.length));
							fragments.add(new PacketFragment(buff, dataOffset, dataLen));
							sendbuffsize += dataLen + startCode.length;
							dataCount++;

							dataOffset += dataLen;
							if (dataOffset >= buffsize)
								break;
						}
						int fragOffset = 0;
						int insertCount = 0;
						int frameType = FLVUtils.getFrameType(flags);
						// When the frame has no access unit delimiter, one is inserted first. Its
						// byte carries primary_pic_type in the top three bits plus the stop bit
						// 0x10: key frames 0x10, frameType 3 0x50, others 0x30.
						if (!hasAUD)
						{
							if (!hasAUD)
							{
								// access unit delimiter: start code, NAL type 9, primary picture type
								byte[] audBytes = new byte[startCode.length + 2];
								System.arraycopy(startCode, 0, audBytes, 0, startCode.length);
								audBytes[4] = 9;
								if (frameType == 1)
									audBytes[5] = 0x10;
								else if (frameType == 3)
									audBytes[5] = 0x50;
								else
									audBytes[5] = 0x30;
								// fragOffset + insertCount keeps inserted parameter sets in order
								// after the delimiter. When the frame brings its own, the first
								// two fragments are passed over.
								fragments.add(fragOffset + (insertCount++), new PacketFragment(audBytes, 0, audBytes.length));
								sendbuffsize += audBytes.length;
								dataCount++;
								hasAUD = true;
							}
						}
						else
							fragOffset += 2;

						// Key frames missing SPS or PPS get them from the stored configuration, so
						// a decoder can start from any key frame.
						if (frameType == 1 && (!hasSPS || !hasPPS))
						{
							if (!hasSPS)
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
								{

									fragments.add(fragOffset + (insertCount++), new PacketFragment(startCode, 0, startCode.length));
									fragments.add(fragOffset + (insertCount++), new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));

									sendbuffsize += h264CodecConfigPart.sps.length + startCode.length;
									dataCount++;
									hasSPS = true;
								}
							}
							else
								fragOffset += 2;

							if (!hasPPS)
							{
								if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
								{
									for (byte[] pps : h264CodecConfigPart.ppss)
									{
										fragments.add(fragOffset + (insertCount++), new PacketFragment(startCode, 0, startCode.length));
										fragments.add(fragOffset + (insertCount++), new PacketFragment(pps, 0, pps.length));

										sendbuffsize += pps.length + startCode.length;
										dataCount++;
										hasPPS = true;
									}
								}
							}
							else
								fragOffset += 2;
						}
						// A frame that produced no fragments writes nothing.
						if (dataCount > 0)
						{
							int sentlen = 0;
							// A PES length of 65522 plus the 13-byte PTS/DTS header reaches 65535,
							// the largest 16-bit length. Larger frames are split into several PES
							// packets unless zero-length PES packets are allowed.
							int maxPacketSize = 65522;
							if (mpegtsAlwaysSendZeroPacketLen)
								maxPacketSize = Integer.MAX_VALUE;

							PacketFragment frame = fragments.remove(0);
							int frameOffset = 0;
							int offset = frame.getOffset();
							int fraglen = frame.getLen();
							byte[] fragbuff = frame.getBuffer();

							// The PCR is computed once per frame and written in the first TS
							// packet of each PES packet of that frame.
							long pcrValue = computePcrTimecode();

							boolean firstVideoPacket = true;
							int writeAdaptationField = 1;

							int pesCount = 0;
							// Each pass writes one PES packet; the payload-unit-start flag and the
							// PCR adaptation field are reset for each.
							do
							{
								firstVideoPacket = true;
								writeAdaptationField = 1;
								int sentlenpacket = 0;
								int sendpacketlen = (sendbuffsize - sentlen);
								if (sendpacketlen > maxPacketSize)
									sendpacketlen = maxPacketSize;
								pesCount++;
								do
								{
									int tswritelen = 0;
									lastTimecode = ptscv;
									advanceBlock(outStream, transportTrack, lastTimecode);
									sendlen += TS_PACKETLEN;

									block[pptr + tswritelen] = (byte) TS_SYNCBYTE;
									tswritelen++;
									block[pptr + tswritelen] = (byte) (videoPID >> 8 & 0x1F);
									if (firstVideoPacket)
										block[pptr + tswritelen] |= 0x40;
									tswritelen++;
									block[pptr + tswritelen] = (byte) (videoPID & 0xFF);
									tswritelen++;

									if (videoCCounter == -1L)
										videoCCounter = 1L;
									else
										videoCCounter++;
									block[pptr + tswritelen] = (byte) (0x10 + (int) (videoCCounter & 0x0F));
									tswritelen++;

									int outerHeaderLength = (firstVideoPacket ? (9 + (ptsdtsflag ? 10 : 5)) : 0);

									int writelen = TS_PACKETLEN - tswritelen - outerHeaderLength;
									if (writelen > (sendpacketlen - sentlenpacket))
										writelen = (sendpacketlen - sentlenpacket);

									if (writeAdaptationField == 1)
									{
										writeAdaptationField = 0;
										block[pptr + 3] |= 0x20;
										int adaptationFieldLength = 8;

										writelen = TS_PACKETLEN - tswritelen - outerHeaderLength - adaptationFieldLength;
										if (writelen > (sendpacketlen - sentlenpacket))
											writelen = (sendpacketlen - sentlenpacket);

										int j = 0;
										if ((tswritelen + writelen + outerHeaderLength + adaptationFieldLength) < TS_PACKETLEN)
											j = (TS_PACKETLEN - (tswritelen + writelen + outerHeaderLength + adaptationFieldLength));

										block[pptr + tswritelen] = (byte) ((adaptationFieldLength - 1 + j) & 0xFF);
										tswritelen++;
										// discontinuity on the very first packet, random access on key frames, PCR flag always
										block[pptr + tswritelen] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));
										tswritelen++;
										byte pcrdata[] = BufferUtils.longToByteArray(pcrValue * 90L << 7);
										block[pptr + tswritelen + 4] = (byte) ((pcrdata[7] & 0x80) + 0x7E); // reserve + pcr16
										block[pptr + tswritelen + 3] = (byte) (pcrdata[6] & 0xFF); // pcr24
										block[pptr + tswritelen + 2] = (byte) (pcrdata[5] & 0xFF); // pcr32
										block[pptr + tswritelen + 1] = (byte) (pcrdata[4] & 0xFF); // pcr40
										block[pptr + tswritelen + 0] = (byte) (pcrdata[3] & 0xFF); // pcr48
										tswritelen += 6;
										if (j > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tswritelen, j);
											tswritelen += j;
										}
										// +6 == length for pcr
										writelen = TS_PACKETLEN - tswritelen - outerHeaderLength;
										if (writelen > (sendpacketlen - sentlenpacket))
											writelen = (sendpacketlen - sentlenpacket);
									}
									else
									{
										if (tswritelen + writelen + outerHeaderLength < TS_PACKETLEN)
										{
											int j = 0;
											j = (TS_PACKETLEN - (tswritelen + writelen + outerHeaderLength));

											block[pptr + 3] |= 0x20;

											if (j > 1)
											{
												block[pptr + tswritelen] = (byte) ((j - 1) & 0xFF);
												tswritelen++;
												block[pptr + tswritelen] = 0;
												tswritelen++;
												j -= 2;
												if (j > 0)
												{
													System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tswritelen, j);
													tswritelen += j;
												}
											}
											else
											{
												block[pptr + tswritelen] = 0;
												tswritelen++;
											}
										}
									}

									if (firstVideoPacket)
									{
										firstVideoPacket = false;
										isFirstVideoPacket = false;

										block[pptr + tswritelen] = 0x00;
										tswritelen++;
										block[pptr + tswritelen] = 0x00;
										tswritelen++;
										block[pptr + tswritelen] = 0x01;
										tswritelen++;

										block[pptr + tswritelen] = videoStreamID;
										tswritelen++;

										int pesHeaderDataLen = (ptsdtsflag ? 10 : 5);
										int pesHeaderLen = pesHeaderDataLen + 3;
										int pesWriteLen = sendpacketlen + pesHeaderLen;
										if (mpegtsAlwaysSendZeroPacketLen)
											pesWriteLen = 0;

										// A PES length that cannot fit in two bytes is printed to
										// standard output before being written.
										if (pesWriteLen >= 65536)
											System.out.println(FileChunk.equals(187 / 34, "") + pesWriteLen);
										BufferUtils.intToByteArray(pesWriteLen, block, pptr + tswritelen, 2);
										tswritelen += 2;

										// 0x84 adds data_alignment_indicator on the frame's first
										// PES packet; later split parts use plain 0x80.
										block[pptr + tswritelen] = (byte) (pesCount > 1 ? 0x80 : 0x84);
										tswritelen++;

										block[pptr + tswritelen] = (byte) (ptsdtsflag ? 0xC0 : 0x80);
										tswritelen++;

										block[pptr + tswritelen] = (byte) pesHeaderDataLen;
										tswritelen++;

										// PTS
										long tmppts = ptsTimecode;
										block[pptr + tswritelen + 4] = (byte) (((tmppts & 0x7FL) << 1) + 1); // pts0-6+1
										tmppts >>= 7;
										block[pptr + tswritelen + 3] = (byte) (tmppts & 0xFF); // pts7-14
										tmppts >>= 8;
										block[pptr + tswritelen + 2] = (byte) (((tmppts & 0x7FL) << 1) + 1); // pts15-21+1
										tmppts >>= 7;
										block[pptr + tswritelen + 1] = (byte) (tmppts & 0xFF); // pts22-29
										tmppts >>= 8;
										block[pptr + tswritelen + 0] = (byte) (((tmppts & 0x07L) << 1) + 1 + (ptsdtsflag ? 0x30 : 0x20)); // pts32-34+1
										tswritelen += 5;
										if (ptsdtsflag)
										{
											tmppts = pescv;
											block[pptr + tswritelen + 4] = (byte) (((tmppts & 0x7FL) << 1) + 1); // dts0-6+1
											tmppts >>= 7;
											block[pptr + tswritelen + 3] = (byte) (tmppts & 0xFF); // dts7-14
											tmppts >>= 8;
											block[pptr + tswritelen + 2] = (byte) (((tmppts & 0x7FL) << 1) + 1); // dts15-21+1
											tmppts >>= 7;
											block[pptr + tswritelen + 1] = (byte) (tmppts & 0xFF); // dts22-29
											tmppts >>= 8;
											block[pptr + tswritelen + 0] = (byte) (((tmppts & 0x07L) << 1) + 1 + (ptsdtsflag ? 0x10 : 0x20)); // dts32-34+1
											tswritelen += 5;
										}
									}

									// The copy also stops at the PES length cap, so each split PES
									// packet ends exactly at its declared size.
									do
									{
										int bw = writelen;
										if (bw > (fraglen - frameOffset))
											bw = (fraglen - frameOffset);

										System.arraycopy(fragbuff, offset + frameOffset, block, pptr + tswritelen, bw);
										frameOffset += bw;
										tswritelen += bw;
										sentlen += bw;
										writelen -= bw;
										sentlenpacket += bw;

										if (frameOffset >= fraglen)
										{
											frameOffset = 0;
											if (fragments.size() > 0)
											{
												frame = fragments.remove(0);
												offset = frame.getOffset();
												fraglen = frame.getLen();
												fragbuff = frame.getBuffer();
											}
										}
									}
									while (tswritelen < TS_PACKETLEN && sentlenpacket < sendpacketlen && sentlen < sendbuffsize);
								}
								while (sentlenpacket < sendpacketlen && sentlen < sendbuffsize);
							}
							while (sentlen < sendbuffsize);
						}
					}
				}
			}
		}
		// With flush-every-packet set, the partial block is sent at the end of each call, giving
		// smaller but earlier output.
		if (transportTrack != null && sendlen > 0 && mpegtsFlushEveryPacket)
			flushBlock(outStream, transportTrack, false, lastTimecode);
		return sendlen;
	}

	/**
	 * Sends nothing and returns 0; blocks go out only when full or through the per-call flush
	 * option.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream srcStream, RTPTrack outTrack)
	{
		int sendlen = 0;

		return sendlen;
	}

	/**
	 * The first packet's type decides what is read. Type 8 sets audioCodec, and for AAC the object
	 * type from the second packet's config. Type 9 sets videoCodec. These values drive the PMT
	 * stream types and the audio-only PCR path.
	 */
	@Override
	public void extractStreamInfo(RTPTrack outTrack, AMFPacket videoCodecData, AMFPacket audioCodecData)
	{
		if (videoCodecData != null)
		{
			if (videoCodecData.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoCodecData);
				if (audioCodec == 10 && audioCodecData != null && audioCodecData.getSize() > 2)
				{
					byte[] buff = audioCodecData.getData();
					if (buff != null)
					{
						AACFrame ai = AACUtils.decodeAACCodecConfig(buff, 2);
						if (ai != null)
							audioObjectType = ai.getProfileObjectType();
					}
				}
			}
			else if (videoCodecData.getType() == 9)
				videoCodec = FLVUtils.getVideoCodec(videoCodecData);
		}
	}

	/**
	 * Audio frames waiting to be written as one PES packet. Fragments alternate between headers
	 * and data for AAC; byteCount is their total size and the start times come from the first
	 * frame.
	 */
	class WaitingAAC
	{
		long					startTimecode		= -1;
		long					startPcrTimecode	= -1;
		long					endTimecode			= -1;
		long					endPcrTimecode		= -1;
		int						frameCount			= 0;
		int						byteCount			= 0;
		List<PacketFragment>	fragments			= new ArrayList<PacketFragment>();

		public void clear()
		{
			startTimecode = -1;
			endTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}

	/**
	 * Builds an SDP description with the payload type and the 90 kHz timescale. A failure while
	 * building the text is logged, and the result then carries an empty SDP string.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoCodecData, AMFPacket audioCodecData, int totalTracks, int trackIndex)
	{
		StringBuffer sdpData = new StringBuffer();
		int timescale = 90000;
		try
		{
			sdpData.append(FileChunk.equals(-41 - -22, "") + sdpTypeId + Base64.copyValueOf("", 58 - -42) + timescale + Base64.copyValueOf("", 3 - -51));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", 51 * 15) + e.toString());
		}

		RTPDescribeInfo rtpdi = new RTPDescribeInfo();
		rtpdi.setSDPStr(sdpData.toString());
		rtpdi.setTimescale(timescale);
		rtpdi.setSDPTypeId(sdpTypeId);
		return rtpdi;
	}

}

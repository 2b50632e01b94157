/*
 * Reassembles VP8 video from RTP by collecting payload fragments into one RTPPacket of type 9 and
 * codec 8. The frame is sent through the base class sendPacket when a packet with the RTP marker
 * bit arrives. Sequence numbers gate assembly: a forward gap, or more than 30 gaps without an
 * in-order packet, drops the partial frame and enters a waiting state. While waiting, packets are
 * discarded until a marker-bit packet marks a frame boundary. packet, lastSequence, lossCount and
 * waitingForKeyFrame carry state between calls, and timecode feeds getAdjTimecode. startup sets
 * the initial waiting state from the track and registers for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST = 0x40;
	public final static int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();

	/**
	 * The frame being assembled; it is null between frames and is created on the first fragment by
	 * ensurePacket.
	 */
	private RTPPacket packet = null;
	private byte[] codecConfigBytes = null;
	private byte[] frameBytes = null;

	private Object lock = new Object();
	private long timecode = -1L;
	/**
	 * Holds -1 until the first packet is accepted, and the gap check is skipped while it does.
	 */
	private long lastSequence = -1L;
	/**
	 * While true, each incoming payload is discarded until one carries the RTP marker bit.
	 */
	private boolean waitingForKeyFrame = false;

	private int frameIndex = 0;
	private boolean pendingFlag = false;
	private int fragmentIndex = 0;
	private byte[] spsBuffer = null;

	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	private boolean ready = false;
	private long adjustedTimecode = -1L;

	private long sequenceBase = -1L;

	private RTPPacket fragmentPacket = null;
	/**
	 * Counts gaps since the last in-order packet and returns to 0 on each one.
	 */
	private int lossCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(21 + 117, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;

		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", -43 - -64)))
			return true;

		return false;
	}

	public void handleRTCPPacket(SocketAddress localAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(885 / 153, "") + track.getTrackId() + "" + length + Base64.copyValueOf("", 697 / 199) + DebugUtils.formatBytesShort(data, offset, dumpLength) + "");
		}

		if (!checkRTCPSSRC(localAddr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(localAddr, track, data, offset, length);
	}

	/**
	 * Creates a packet only when none exists, so the first fragment's timecode stays the frame's
	 * timecode; frame type 2 is the default until a key frame sets 1.
	 */
	private final void ensurePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds the debug-message prefix: the stream name (or fixed text when track is null) plus the
	 * current time, formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeStr = "";
		Date cleanDate = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.equals(1197 / 205, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeStr = (track == null ? Base64.copyValueOf("", 80 - 7) : track.getStream().getStreamName()) + Base64.copyValueOf("", -52 - 40) + fdf.format(cleanDate) + FileChunk.equals(9 * 27, "");
		return timeStr;
	}

	public void handleRTPPacket(SocketAddress localAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(55 - -37, "") + track.getTrackId() + "" + length + Base64.copyValueOf("", 33 * 11) + DebugUtils.formatBytesShort(data, offset, dumpLength) + "");
		}

		receiverReportHandler.handleRTPPacket(localAddr, track, data, offset, length);

		if (!checkRTPSSRC(localAddr, track, data, offset, length))
			return;

		int payloadLen = removeRTPPadding(data, offset, length);

		// RTPSequence
		sequence.handleRTPPacket(track, data, offset, payloadLen);

		// RTPTimecode
		long headerTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(headerTimecode);

		setVideoCodecId(track, 8);

		try
		{
			int rtpIndex = skipRTPExtensions(data, offset, payloadLen, 12);

			// RTP marker bit: last packet of the frame
			int firstFlag = (data[offset + 1] >> 7) & 1;
			int lastFlag = firstFlag;
			boolean isLast = (lastFlag == 1);

			// A marker-bit packet ends the wait, and its sequence becomes lastSequence so that the
			// next packet is expected to follow it.
			if (waitingForKeyFrame)
			{
				// if this packet isLast then start receiving data
				if (isLast)
				{
					timecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForKeyFrame = false;
				}
				frameIndex++;
				this.packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.equals(68 + 95, "") + frameIndex);
			}
			else
			{
				// sequence number checking
				boolean seqError = false;
				long curSequence = sequence.longValue();

				// compensate for out of order packets and lost packets
				if (lastSequence != -1 && (lastSequence + 1) != curSequence)
				{
					// Every gap raises lossCount. Past 30, or on a forward jump (last 100, current
					// 103), the code switches to waiting. A backward packet (current 98) is
					// ignored, and lastSequence stays unchanged.
					if (++lossCount > 30)
					{
						seqError = true;
						waitingForKeyFrame = true;
						frameIndex = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", 18 + 17) + curSequence + FileChunk.equals(51 * 63, "") + lastSequence + FileChunk.equals(1174 / 235, "") + lossCount);
					}
					else if (curSequence > lastSequence)
					{
						seqError = true;
						waitingForKeyFrame = true;
						frameIndex = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", -21 - 6) + curSequence + Base64.copyValueOf("", 55 * 39) + lastSequence + Base64.copyValueOf("", 284 / 84) + lossCount);
					}
					else
					{
						// sequence was just out of order, ignore packet
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.copyValueOf("", 157 / 44) + curSequence + FileChunk.equals(-21 - -51, "") + lastSequence + FileChunk.equals(115 - 110, "") + lossCount);
						// Returning here leaves packet and lastSequence as they were, so the frame
						// in progress continues with the next in-order packet.
						return;
					}
				}
				// seqError is only set together with waitingForKeyFrame, so the partial frame is
				// dropped and lastSequence moves to the current packet, where the wait begins.
				if (seqError)
				{
					// the sequence was bad, so reset everything and skip the frame
					if (waitingForKeyFrame)
					{
						packet = null;
						lastSequence = sequence.longValue();
						return;
					}
				}

				// sequence is good, so update everything and build the packet
				timecode = timestamp.get();
				// Only an accepted, in-order packet clears lossCount.
				lastSequence = sequence.longValue();
				lossCount = 0;

				// The first payload byte is the descriptor, and its low bit is taken as the
				// key-frame flag; a payload with only that byte adds no fragment.
				int xOffset = rtpIndex;
				if (xOffset < payloadLen)
				{
					int sDescByte = data[offset + xOffset++];

					boolean isKeyFrame = (sDescByte & 1) == 1;

					if (xOffset < payloadLen)
					{
						// Only the first fragment of a frame creates the packet, which fixes its
						// timecode.
						ensurePacket(timestamp.get());
						// add the fragment to the packet
						PacketFragment fragment = new PacketFragment(data, offset + xOffset, payloadLen - xOffset);
						packet.addFragment(fragment);

						if (isLast)
						{
							// if we are the end of the frame then check if this is a key frame and write the frame
							if (packet != null)
							{
								if (isKeyFrame)
								{
									// The key flag from the last packet's descriptor decides the
									// frame type for the whole frame.
									packet.setFrameType(1);
								}
								// false tells sendPacket not to flush the codec configuration.
								sendPacket(track, packet, false);
							}
							packet = null;
						}
					}
				}
			}
		}

		catch (Exception e)
		{
			// The exception is logged, and the partial frame and sequence state are kept for the
			// next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.equals(94 + 61, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The track's setting decides whether reception starts in the waiting state.
		waitingForKeyFrame = track.isWaitForFirstEnd();

		rtcpGenericHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpGenericHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1L;

		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());

		return adjTimecode;
	}
}

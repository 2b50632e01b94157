/*
 * Groups RTP video packets by RTP timestamp into frames. Payloads of packets with the same
 * timestamp are appended as fragments to one pending RTPPacket (type 9, codec 9, frame type 2).
 * When the timestamp changes, the pending packet is written to the track with a timecode converted
 * through RTCP time sync. The first such packet is dropped instead of written. Fragments are added
 * only once time sync is ready for the frame's timestamp, after removing a payload header whose
 * length depends on its flag bits.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTPSequence packetSequence = new RTPSequence();
	/**
	 * Frame collecting fragments for the current RTP timestamp; it is replaced when the timestamp
	 * changes.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] spareBuffer = null;
	private BitWriter bitWriter = null;
	private long spareLong = -1;
	private int spareCounter = 0;
	private int unusedCount = 0;
	private H263Frame h263Frame = null;
	private byte[] spareBytes = null;
	private byte[] spareBytes2 = null;
	private Object lock = new Object();
	private long frameTimecode = -1;
	private long spareTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int unusedIndex = 0;
	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedPayload = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean unusedFlag2 = false;
	private long unusedTimecode = -1;
	private RTPPacket unusedPacket = null;
	/**
	 * True until the first timestamp change, so the first frame is discarded without being
	 * written.
	 */
	private boolean firstTimecodeSeen = true;
	/**
	 * Two zero bytes inserted ahead of a payload whose header sets bit 2 of byte 0.
	 */
	private byte[] zeroPayload = null;


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 56 + 34));
		zeroPayload = new byte[2];
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(5 - 12, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int minLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(13 * 15, "") + rtpTrack.getTrackId() + "" + length + FileChunk.equals(15 * 27, "") + DebugUtils.formatBytesShort(buf, offset, minLength) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, rtpTrack, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buf, offset, length);
	}

	/**
	 * Creates the pending packet only when none exists, stamping it with the given timecode.
	 */
	private final RTPPacket getOrCreatePendingPacket(long frameTimecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(9);
			pendingPacket.setFrameType(2);
			pendingPacket.setTimecode(frameTimecode);
		}
		return pendingPacket;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int minLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 17 * 17) + rtpTrack.getTrackId() + "" + length + Base64.copyValueOf("", 395 / 57) + DebugUtils.formatBytesShort(buf, offset, minLength) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buf, offset, length);

		if (!checkRTPSSRC(remoteAddress, rtpTrack, buf, offset, length))
			return;
		
		length = removeRTPPadding(buf, offset, length);

		packetSequence.handleRTPPacket(rtpTrack, buf, offset, length);

		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);			
		timestamp.set(rtpTimestamp);
		int videoTimescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);

		long currentTimecode = timestamp.get();
		// Every packet moves frameTimecode, so getAdjTimecode reflects the newest timestamp.
		frameTimecode = currentTimecode;
		// A new timestamp closes the previous frame; its timecode is converted to the synced clock
		// before it is written.
		if (pendingPacket != null && pendingPacket.getTimecode() != currentTimecode)
		{
			if (!firstTimecodeSeen)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), videoTimescale);
				pendingPacket.write(rtpTrack, adjTimecode);
			}
			firstTimecodeSeen = false;
			pendingPacket = null;
		}
		
		if (pendingPacket == null)
			pendingPacket = getOrCreatePendingPacket(currentTimecode);

		try
		{
			int index = skipRTPExtensions(buf, offset, length, 12);
			int headerLength = 0;
			// Byte 0: bit 1 adds a third header byte, bit 2 requests the zero bytes, and bit 0 is
			// the top bit of a 6-bit count of extra header bytes.
			int mbit = (((buf[offset + index + headerLength] >> 1) & 1) == 1) ? 1 : 0;
			int zeroBit = (((buf[offset + index + headerLength] >> 2) & 1) == 1) ? 1 : 0;
			int pHbit = buf[offset + index + headerLength] & 1;
			headerLength++;
			// With byte 0 = 0x03 and byte 1 = 0x10, pdbit = 32 + 2 = 34, so headerLength = 3 + 34
			// = 37.
			int pdbit = (pHbit << 5) + ((buf[offset + index + headerLength] >> 3) & 31);
			int lowBits = buf[offset + index + headerLength] & 7;
			headerLength++;
			if (mbit != 0)
				headerLength++;
			if (pendingPacket != null)
			{
				// Without time sync the payload is dropped and only a missing-RTCP warning check
				// runs.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (pdbit > 0)
						headerLength += pdbit;
					if (zeroBit != 0)
					{
						pendingPacket.addFragment(new PacketFragment(zeroPayload));
					}
					int payloadLength = length-(index+headerLength);
					// A negative length means the header reaches past the packet, so no fragment
					// is added.
					if (payloadLength >= 0)
					{
						pendingPacket.addFragment(new PacketFragment(buf, offset+index+headerLength, payloadLength));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Parsing errors on one packet are logged, and the pending frame is kept.
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1020 / 205) + e.toString());
		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until time sync is ready for the latest timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		}		

		return -1;
	}
}

/*
 * Rebuilds video frames from RTP packets, where each payload starts with a 4-byte header of flag
 * bits. It also picks up an optional extension that carries a sample description split across
 * packets, and stores the codec config found in it on the track. handleRTPPacket removes the
 * header, extension and padding, then adds the remaining bytes as fragments to one pending
 * RTPPacket (type 9, codec 7). That packet is sent when the RTP marker bit arrives. The last
 * accepted sequence number and timestamp are shared state: they detect lost or old packets and
 * feed getAdjTimecode, which RTCP time sync uses once startup has registered this object.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTPSequence packetSequence = new RTPSequence();

	/**
	 * Frame being assembled from consecutive packets; it is sent on a marker packet or flushed
	 * early when a sequence gap is found.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Description bytes collected from an extension start bit up to its end bit; null when nothing
	 * is being collected.
	 */
	private byte[] accumulatedPayload = null;
	/**
	 * Sequence number of the last packet appended to accumulatedPayload, or -1; a continuation is
	 * taken only from the packet directly after it.
	 */
	private long accumulatedSequence = -1;
	private Object codecConfigLock = new Object();
	/**
	 * Extended RTP timestamp of the last accepted packet; -1 until the first marker, and
	 * getAdjTimecode returns -1 while it is.
	 */
	private long frameTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, updated on every accepted packet, compared with
	 * each new one to find gaps.
	 */
	private long frameStartSequence = -1;
	/**
	 * While true, packets are dropped until one carries the marker bit, so assembly starts on a
	 * frame boundary; startup replaces this value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigReceived = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(89 - 80, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(155 / 43, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int minLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 83 + 31) + rtpTrack.getTrackId() + "" + length + FileChunk.equals(13 * 9, "") + DebugUtils.formatBytesShort(buf, offset, minLength) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, rtpTrack, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buf, offset, length);
	}

	/**
	 * Copies the bytes into a new array before storing them on the track. Setting the flag stops
	 * description collection in handleRTPPacket.
	 */
	public void setCodecConfig(RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		synchronized(codecConfigLock)
		{
			byte[] codecConfig = new byte[length];
			System.arraycopy(buf, offset, codecConfig, 0, length);
			rtpTrack.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Once true the flag is cached and the track is no longer asked; a config set on the track
		// by other code is also picked up here.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String streamName = "";
		Date currentTime = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.copyValueOf("", 45 * 43), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// A null track gets fixed text in place of the stream name.
		streamName = (rtpTrack==null)?Base64.copyValueOf("", 17 * 7):rtpTrack.getStream().getStreamName();
		return(streamName + Base64.copyValueOf("", 774 / 157) + fdf.format(currentTime) + FileChunk.equals(13 * 31, ""));
	}

	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] payload)
	{
		String type = "";
		// Payloads shorter than 4 bytes keep an empty type and return at the next check.
		if (payload.length >= 4)
			type = BufferUtils.byteArrayToString(payload, 0, 4);

		if (!type.equals(FileChunk.equals(198 / 62, "")))
		{
			return;
		}

		// Entries start at byte 8; each has a 2-byte length, a 2-byte type, then length bytes of
		// body.
		int index = 8;
		while(index < payload.length)
		{
			int length = BufferUtils.byteArrayToInt(payload, index, 2);
			type = BufferUtils.byteArrayToString(payload, index+2, 2);
			try
			{
				if (type.equals(Base64.copyValueOf("", 63 * 17)))
				{
					// The matching body is a sample description: a 4-byte size, a 4-byte codec
					// type, then its fields; cdscEnd marks its end.
					int cdscIndex = index + 4;
					int cdscLength = BufferUtils.byteArrayToInt(payload, cdscIndex, 4);
					int cdscEnd = cdscIndex + cdscLength;
					String codecType = BufferUtils.byteArrayToString(payload, cdscIndex+4, 4);
					if (codecType.equals(FileChunk.equals(567 / 133, "")))
					{
						int entryIndex = cdscIndex + 8;
						// skip the fixed-size fields that precede the length-prefixed name
						int entryOffset = 8;
						entryOffset += 4;
						entryOffset += 4;
						entryOffset += 4;
						entryOffset += 4;
						entryOffset += 2;
						entryOffset += 2;
						entryOffset += 4;
						entryOffset += 4;
						entryOffset += 4;
						entryOffset += 2;

						// The fixed fields add up to 42 bytes. With a 10-byte name, entryOffset
						// becomes 42 + 1 + 10 + 30 = 83, where the child atoms begin.
						int nameLength = BufferUtils.byteArrayToInt(payload, entryIndex+entryOffset, 1);
						String name = BufferUtils.byteArrayToString(payload, entryIndex+entryOffset+1, nameLength);
						entryOffset += 1 + nameLength;
						entryOffset += 30;

						// walk the child atoms up to the end of this description
						int atomIndex = entryIndex + entryOffset;
						while (true)
						{
							cdscLength = BufferUtils.byteArrayToInt(payload, atomIndex, 4);
							// A size of zero or less ends the walk, so atomIndex cannot stay in
							// place.
							if (cdscLength <= 0)
								break;
							codecType = BufferUtils.byteArrayToString(payload, atomIndex+4, 4);

							if (codecType.equals(Base64.copyValueOf("", 69 - 62)))
							{
								// The atom body after its 8-byte size and type header becomes the
								// codec config.
								setCodecConfig(rtpTrack, payload, atomIndex+8, cdscLength-8);
							}
							atomIndex += cdscLength;
							if (atomIndex >= cdscEnd)
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// A malformed entry is logged, and the walk goes on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(9 * 47, "") + e.toString());
				e.printStackTrace();
			}
			// Moves past the entry header and body; the loop stops once 4 or fewer bytes remain,
			// e.g. at index 96 of a 100-byte payload.
			index += 4 + length;
			if ((index + 4) >= payload.length)
				break;
		}

	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int minLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-23 - -7, "") + rtpTrack.getTrackId() + "" + length + FileChunk.equals(59 * 35, "") + DebugUtils.formatBytesShort(buf, offset, minLength) + "");
		}

		// The receiver-report handler sees every packet, including ones the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buf, offset, length);

		if (!checkRTPSSRC(remoteAddress, rtpTrack, buf, offset, length))
			return;

		length = removeRTPPadding(buf, offset, length);

		packetSequence.handleRTPPacket(rtpTrack, buf, offset, length);

		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset+4, 4);			
		timestamp.set(rtpTimestamp);

		setVideoCodecId(rtpTrack, 7);
		
		try
		{
			// The marker bit is the high bit of RTP header byte 1.
			int headerMarker = buf[offset+1]>>7&1;
			
			boolean hasMarker = (headerMarker==1);
			// index is the payload start relative to offset, after the 12-byte fixed header and
			// any RTP header extensions.
			int index = skipRTPExtensions(buf, offset, length, 12);
			int nalHeaderSize = 4;
			// Header byte 0 bit 1 is the key-frame flag and bit 0 the extension flag; byte 1 bit 7
			// flags padding.
			int payloadFlags = (buf[offset+index+0]>>2)&3;
			int keyFrame = (((buf[offset+index+0]>>1)&1) == 1)?1:0;
			int hasExtension = ((buf[offset+index+0]&1) == 1)?1:0;
			int hasPadding = (((buf[offset+index+1]>>7)&1) == 1)?1:0;
			int thirdByteFlag = (((buf[offset+index+2]>>7)&1) == 1)?1:0;
			
			int extraIndex = 0;

			if (hasExtension == 1)
			{
				int start = (((buf[offset+index+nalHeaderSize+0]>>5)&1) == 1)?1:0;
				int end = (((buf[offset+index+nalHeaderSize+0]>>4)&1) == 1)?1:0;
				// The extension's length sits in its bytes 2-3 and is rounded up to a multiple of
				// 4: 13 becomes 16, while 16 stays 16.
				int extLength = (buf[offset+index+4+extraIndex+2]<<8) + (buf[offset+index+4+extraIndex+3]&255);
				int paddedLengthDiff = 4-extLength%4;
				if (paddedLengthDiff == 4)
					paddedLengthDiff = 0;
				int paddedExtLength = extLength+paddedLengthDiff;

				
				// Description bytes are collected only until a codec config is known, but the
				// extension is still skipped afterwards.
				if (!isCodecConfig(rtpTrack))
				{
					if (start == 1)
					{
						accumulatedPayload = new byte[paddedExtLength-4]; //- (header)
						// The copy starts 8 bytes past index, skipping the 4-byte payload header
						// and the extension's own 4-byte header.
						System.arraycopy(buf, offset+(index+4)+4+extraIndex, accumulatedPayload, 0, accumulatedPayload.length);
						accumulatedSequence = packetSequence.longValue();
					}
					else
					{
						if ((accumulatedPayload != null) && (accumulatedSequence != -1) && (packetSequence.longValue() == accumulatedSequence+1))
						{
							byte[] extendedPayload = new byte[accumulatedPayload.length+paddedExtLength-4];
							System.arraycopy(accumulatedPayload, 0, extendedPayload, 0, accumulatedPayload.length);
							System.arraycopy(buf, offset+(index+4)+4+extraIndex, extendedPayload, accumulatedPayload.length, paddedExtLength-4);
							accumulatedPayload = extendedPayload;
							accumulatedSequence = packetSequence.longValue();
						}
					}
					// On the end bit the collected bytes are parsed and cleared, whether or not
					// any continuation packets were skipped.
					if (end == 1)
					{
						if (accumulatedPayload != null)
						{
							parsePayloadDescription(rtpTrack, accumulatedPayload);
							accumulatedPayload = null;
						}
						accumulatedSequence = -1L;
					}
				}

				extraIndex += paddedExtLength;
			}

			if (hasPadding == 1)
			{
				int padLength = (buf[offset+index+4+extraIndex+2]<<8) + (buf[offset+index+4+extraIndex+3]&255);
				int paddedLengthDiff = 4-padLength%4;
				if (paddedLengthDiff == 4)
					paddedLengthDiff = 0;
				int paddedPadLength = padLength+paddedLengthDiff;

				extraIndex += paddedPadLength;
			}

			// Until the first marker packet, every packet is discarded; frameCount only counts
			// them for the log.
			if (waitForFirstEnd)
			{
				if (hasMarker)
				{
					frameTimecode = timestamp.get();
					frameStartSequence = packetSequence.longValue();
					waitForFirstEnd = false;
				}
				
				frameCount++;
				pendingPacket = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerQuicktimeH264.logTimeContext(rtpTrack) + FileChunk.equals(794 / 160, "") + frameCount);
				}
			}
			else
			{
				long seq = packetSequence.longValue();
				// A gap exists when the new sequence number is not exactly one past the last
				// accepted one.
				if (frameStartSequence != -1 && frameStartSequence+1!=seq)
				{
					boolean pendingComplete = false;
					// Exactly one packet is missing, e.g. last 100 and now 102; the pending frame
					// is flushed.
					if (seq > frameStartSequence && frameStartSequence+2==seq)
					{
						pendingComplete = true;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerQuicktimeH264.logTimeContext(rtpTrack) + Base64.copyValueOf("", 25 * 59) + seq + Base64.copyValueOf("", 47 - 54) + frameStartSequence);
						}
						// Assembly continues only when a frame was pending and this packet has a
						// new timestamp; otherwise the state returns to waiting for a marker.
						if (frameTimecode == -1 || (pendingPacket == null || (frameTimecode == timestamp.get())))
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
					}
					else if (seq <= frameStartSequence)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerQuicktimeH264.logTimeContext(rtpTrack) + FileChunk.equals(-64 - -57, "") + seq +  Base64.copyValueOf("", 1433 / 221) + frameStartSequence);
						}
						// Old or repeated sequence numbers are dropped without changing any state.
						return;
					}
					else
					{
						// Two or more packets are missing, so the pending frame is flushed and
						// assembly restarts at the next marker.
						pendingComplete = true;
						waitForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerQuicktimeH264.logTimeContext(rtpTrack) + FileChunk.equals(106 / 35, "") + seq +  Base64.copyValueOf("", -7 - 19) + frameStartSequence);
						}
					}

					if (pendingComplete)
					{
						if (pendingPacket != null)
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerQuicktimeH264.logTimeContext(rtpTrack) + Base64.copyValueOf("", 33 + 37));
							}
							// An early flush passes true here, while the marker path below passes
							// false.
							sendPacket(rtpTrack, pendingPacket, true); 
						}
						pendingPacket = null;
					}

					// After a resync the current packet is discarded as well, since it may belong
					// to a broken frame.
					if (waitForFirstEnd)
					{
						pendingPacket = null;
						return;
					}
				}
				
				frameTimecode = timestamp.get();
				frameStartSequence = packetSequence.longValue();
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 47 * 3) + (length-(index+nalHeaderSize+extraIndex)) + Base64.copyValueOf("", 610 / 96) + timestamp + FileChunk.equals(-32 - 45, "") + hasMarker + FileChunk.equals(233 / 42, "") + packetSequence.longValue());
				
				// A fragment is added only when bytes remain after the header, extension and
				// padding.
				if (index+nalHeaderSize+extraIndex<length)
				{
					if (pendingPacket == null)
					{
						// The frame type comes from the first packet of the frame: 1 for key
						// frames, 2 otherwise.
						int frameType = (keyFrame != 0)?1:2;

						pendingPacket = new RTPPacket();
						pendingPacket.setType(9);
						pendingPacket.setCodec(7);
						pendingPacket.setFrameType(frameType);
						pendingPacket.setTimecode(timestamp.get());
					}
	
					PacketFragment fragment = new PacketFragment(buf, offset+index+nalHeaderSize+extraIndex, length-(index+nalHeaderSize+extraIndex));
					pendingPacket.addFragment(fragment);
				}
				
				// The marker bit ends the frame: it is sent and the next packet starts a new one.
				if (hasMarker && pendingPacket != null)
				{
					sendPacket(rtpTrack, pendingPacket, false);
					pendingPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.equals(53 * 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Registers this object as the timecode provider for RTCP events.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a frame timestamp exists and RTCP time sync can map it to the track's
		// timescale.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
		}		

		return -1;
	}
}

/*
 * Rebuilds H.264 access units from RTP video payloads, handling single NAL units (types 0 to 23),
 * STAP-A aggregates (24) and FU-A fragments (28). Payloads that share one RTP timestamp are
 * collected as fragments of one RTPPacket, each NAL unit with a 4-byte big-endian length prefix,
 * or as raw payload when start-codes mode is on. When the timestamp changes, the collected frame
 * goes to sendPacket. sendPacket holds one frame back so that a held frame can have its timecode
 * and time offset adjusted when the next frame's timecode runs behind it. A sequence gap switches
 * to waiting-for-start, which drops packets until the next timestamp change; startup registers
 * this object as the timecode provider with the RTCP handler.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{ 	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;

	private byte codecConfigBytes[] = null;
	private byte scratchBytes[] = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before one arrives; getAdjTimecode converts
	 * this value.
	 */
	private long frameTimestamp = -1;
	/**
	 * Sequence number of the last accepted packet; -1 turns the gap check off.
	 */
	private long expectedSequence = -1;
	/**
	 * While true, packets are dropped until a packet with a new RTP timestamp arrives.
	 */
	private boolean waitingForStart = false;
	private int discardedCount = 0;
	
	private boolean unusedFlag = false;
	
	/**
	 * Byte count of the FU-A NAL unit being rebuilt, including its reconstructed one-byte header.
	 */
	private int fuaLength = 0;
	/**
	 * Holds the 4 length bytes and the reconstructed NAL header of the open FU-A unit; it is
	 * already added as a fragment, so flushFuaHeader patches the length in place.
	 */
	private byte[] fuaHeader = null;
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last frame passed to the base class, after any adjustment; -1 until the
	 * first send.
	 */
	private long lastTimecode = -1;
	private long currentTimestamp = -1;
	/**
	 * Frame held back one step by sendPacket.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Counts consecutive sequence mismatches; it is reset only when a packet is accepted.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private boolean startCodesMode = false;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		// The property default is the current field value, false.
		startCodesMode = properties.getPropertyBoolean(FileChunk.equals(659 / 207, ""), startCodesMode);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(47 * 39, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] src, int offset, int size)
	{	
		if (debugLog)
		{
			int numSourceBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(28 + 11, "")+track.getTrackId()+""+size + Base64.copyValueOf("", 263 / 66)+DebugUtils.formatBytesShort(src, offset, numSourceBytes)+"");
		}

		// check received SSRC against source SSRC
		
		if (!checkRTCPSSRC(address, track, src, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, track, src, offset, size);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (codecConfigFound == false)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes fuaLength big-endian into the first four header bytes, for example 1500 gives 00 00
	 * 05 DC. It must run before another NAL unit starts and before a frame is sent, so that the
	 * open FU-A unit gets its final size.
	 */
	private final void flushFuaHeader()
	{
		if (fuaHeader != null)
		{
			fuaHeader[0] = (byte)((fuaLength >> 24) & 0xFF);
			fuaHeader[1] = (byte)((fuaLength >> 16) & 0xFF);
			fuaHeader[2] = (byte)((fuaLength >> 8) & 0xFF);
			fuaHeader[3] = (byte)(fuaLength & 0xFF);
		}
	
		fuaHeader = null;
		fuaLength = 0;
	}
	
	/**
	 * Creates the frame only when none is open, so the timecode comes from its first packet.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			
			currentPacket = new RTPPacket();
			
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

    /**
     * Builds a log prefix from the stream name, or fixed text when track is null, plus the current
     * time in the default zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
	{
		String logTime = "";
		
		Date logNow = new Date();
		FastDateFormat logFormat = FastDateFormat.getInstance(Base64.copyValueOf("", 1597 / 236), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		logTime = (track==null?Base64.copyValueOf("", 74 - 26):track.getStream().getStreamName()) + FileChunk.equals(29 * 55, "")+logFormat.format(logNow)+FileChunk.equals(-28 - 50, "");
		
		return logTime;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] src, int offset, int size)
	{
		if (debugLog)
		{
			int numSourceBytes = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 879 / 194)+track.getTrackId()+""+size + FileChunk.equals(1 + 80, "")+DebugUtils.formatBytesShort(src, offset, numSourceBytes)+"");
		}
		
		// Receiver-report statistics see every packet, before SSRC filtering.
		receiverReportHandler.handleRTPPacket(address, track, src, offset, size);
		
		// check received SSRC against source SSRC

		if (!checkRTPSSRC(address, track, src, offset, size))
			return;
		
		// remove padding if necessary
		
		size = removeRTPPadding(src, offset, size);
		
		sequence.handleRTPPacket(track, src, offset, size);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long packetTimestamp = BufferUtils.byteArrayToLong(src, offset+4, 4);
		
		timestamp.set(packetTimestamp);
		
		setVideoCodecId(track, 7);
		
		try
		{			
			boolean markerFlag = (((byte)((src[offset+1] >> 7)&1)) == 1)?true:false;
			boolean timestampChange = false;
			
			// send prior packet if timestamp changes
			
			if (timestamp.get() != currentTimestamp)
			{
				if (currentPacket != null)
				{
					flushFuaHeader();
					
					// send previous packet
					sendPacket(track, currentPacket, false);
				}
				
				currentPacket = null;
				
				if (currentTimestamp >= 0)
					timestampChange = true;
				
				currentTimestamp = timestamp.get();
			}
	
			// Skips the 12-byte fixed header and any extensions; payloadOffset is relative to
			// offset.
			int payloadOffset = skipRTPExtensions(src, offset, size, 12);
	
			if (waitingForStart)
			{
				// Packets of the broken frame are dropped. The first packet with a new timestamp
				// resumes, and expectedSequence is set one below it so the gap check passes for
				// that packet.
				if (!timestampChange)
				{
					discardedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.equals(753 / 186, "")+discardedCount);
					return;
				}
				frameTimestamp = timestamp.get();
				expectedSequence = sequence.longValue()-1;
				waitingForStart = false;
			}
			
			long currentSequence = sequence.longValue();
			
			boolean discardPacket = false;
			
			if (expectedSequence != -1)
			{
				// A mismatch means a lost, late or repeated packet.
				if (expectedSequence+1 != currentSequence)
				{
					// sequence mismatch
					
					gapCount++;
					
					if (gapCount > 30)		// hard restart after too many consecutive gaps
					{
						waitingForStart = true;
						discardedCount = 0;
						discardPacket = true;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.copyValueOf("", -19 - 22)+currentSequence+Base64.copyValueOf("", 28 + 26)+expectedSequence+Base64.copyValueOf("", 37 * 55)+gapCount);
					}
					else if (currentSequence > expectedSequence)
					{
						waitingForStart = true;
						discardedCount = 0;
						discardPacket = true;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.equals(31 * 31, "")+currentSequence+Base64.copyValueOf("", -40 - 58)+expectedSequence+FileChunk.equals(61 - 53, "")+gapCount);
					}
					else
					{
						// An older or repeated sequence drops only this packet and leaves all
						// state unchanged.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.equals(341 / 92, "")+currentSequence+Base64.copyValueOf("", 59 * 49)+expectedSequence+FileChunk.equals(64 + 28, "")+gapCount);
						discardPacket = true;
						return;
					}
					
					// Both restart branches discard the open frame and accept the next sequence as
					// in order.
					if (waitingForStart)
					{
						currentPacket = null;
						expectedSequence = sequence.longValue();
						return;
					}
				}
			}
			
			// The packet is accepted, so sequence and timestamp tracking move forward.
			frameTimestamp = timestamp.get();
			expectedSequence = sequence.longValue();
			gapCount = 0;

			if (payloadOffset < size)
			{	
				if (startCodesMode)
				{
					// The payload is added unchanged; sendPacket turns its start codes into
					// lengths.
					startPacket(timestamp.get());
					
					PacketFragment fragment = new PacketFragment(src, offset+payloadOffset, size-payloadOffset);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The NAL unit type is the low 5 bits of the first payload byte.
					int nalType = src[offset+payloadOffset+0]&0x1F;
		
					// skip the 12 byte block that precedes a NAL type 30 unit
					if (nalType == 30)
					{
						payloadOffset += 12;
						nalType = (payloadOffset < size) ? (src[offset+payloadOffset+0]&0x1F) : -1;
					}
				
					if (nalType >= 0 && nalType <= 23)
					{
						// pure NAL packet
						int nalSize = size - payloadOffset;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-24 - -53, "")+ timestamp.get() + Base64.copyValueOf("", 23 * 55) + nalSize);
		
						if (nalSize > 0)
						{
							startPacket(timestamp.get());
							
							flushFuaHeader();

							byte[] lengthBytes = new byte[4];
							
							lengthBytes[0] = (byte)((nalSize >> 24) & 0xFF);
							lengthBytes[1] = (byte)((nalSize >> 16) & 0xFF);
							lengthBytes[2] = (byte)((nalSize >> 8) & 0xFF);
							lengthBytes[3] = (byte)(nalSize & 0xFF);

							PacketFragment fragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
							currentPacket.addFragment(fragment);
							
							fragment = new PacketFragment(src, offset+payloadOffset, size-payloadOffset);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 24)
					{
						// aggregation packet (STAP-A)
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(7 * 17, "")+ timestamp.get());
		
						// Skips the one-byte STAP-A header; each unit that follows is a 2-byte
						// size and then the NAL bytes. For example 00 05 [5 bytes] 00 03 [3 bytes]
						// gives payloadSize 12 and two units.
						int payloadSize = size - payloadOffset - 1;
						int payloadStart = offset+payloadOffset+1;
		
						int payloadPos = 0;
		
						while (true)
						{
							if (payloadSize-payloadPos < 2)
								break;
	
							int nalSize = BufferUtils.byteArrayToInt(src, payloadStart + payloadPos, 2);
		
							if (nalSize == 0)
								break;
	
							payloadPos += 2;
		
							// A length past the end moves payloadPos beyond payloadSize, so the
							// next size check ends the loop.
							if (nalSize <= 0 || nalSize > payloadSize - payloadPos)
							{
								payloadPos += nalSize;
								continue;
							}
			
							nalType = src[payloadStart+payloadPos]&0x1F;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(3 * 23, "")+ timestamp.get() + Base64.copyValueOf("", 65 - 2)+nalSize);
			
							// Units of type 0 and 14 are walked over but not copied.
							if (nalType >= 1 && nalType <= 23 && nalType != 14)
							{
								startPacket(timestamp.get());
								
								flushFuaHeader();
				
								byte[] lengthBytes = new byte[4];
								
								lengthBytes[0] = (byte)((nalSize >> 24) & 0xFF);
								lengthBytes[1] = (byte)((nalSize >> 16) & 0xFF);
								lengthBytes[2] = (byte)((nalSize >> 8) & 0xFF);
								lengthBytes[3] = (byte)(nalSize & 0xFF);
	
								PacketFragment fragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
								currentPacket.addFragment(fragment);
								
								fragment = new PacketFragment(src, payloadStart+payloadPos, nalSize);
								currentPacket.addFragment(fragment);
							}
		
							payloadPos += nalSize;
		
							if (payloadPos >= payloadSize)
								break;
						}
					}
					else if (nalType == 28)										// FU-A
					{
						// Needs both the FU indicator byte and the FU header byte.
						if (payloadOffset+1<size)
						{
							// The start bit is the top bit of the FU header.
							boolean fu_start = (((byte)((src[offset+payloadOffset+1] >> 7)&1)) == 1)?true:false;
							
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(24 - -10, "")+ timestamp.get() + Base64.copyValueOf("", 638 / 137)+fu_start);
	
							startPacket(timestamp.get());
							
							if (fu_start)
							{
								flushFuaHeader();
								
				                int fu_indicator = src[offset+payloadOffset+0]&0xFF;
				                int nal_type = src[offset+payloadOffset+1]&0xFF&0x1F;
				                // Forbidden and NRI bits come from the indicator and the type from
				                // the FU header, for example 0x7C and 0x85 give 0x65.
				                int reconstructed_nal = (fu_indicator&0xe0)|nal_type;

								// the length bytes are filled in by flushFuaHeader once the NAL unit is complete
								fuaHeader = new byte[4+1];
								// Counts the reconstructed header byte plus this fragment's data,
								// which is the payload minus the two FU bytes.
								fuaLength = size-payloadOffset-2+1;
								fuaHeader[fuaHeader.length-1] = (byte)(reconstructed_nal&0xFF);
									
								PacketFragment fragment = new PacketFragment(fuaHeader, 0, fuaHeader.length);
			                	currentPacket.addFragment(fragment);
							}
							else
							{
								// Continuation data is added to the running length. Without a
								// prior start fragment fuaHeader is null, and the next flush drops
								// the count.
								fuaLength += size-payloadOffset-2;
							}
								
							// The data starts after the FU indicator and FU header.
							PacketFragment fragment = new PacketFragment(src, offset+payloadOffset+2, size-payloadOffset-2);
		                	currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 25)	// STAP-B	(currently unused & unsupported)
					{
						// Other aggregation and fragmentation types are only logged, throttled,
						// and their payload is dropped.
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(31 - -19, ""));
					}
					else if (nalType == 26)	// MTAP-16	(currently unused & unsupported)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(-36 - -26, ""));
					}
					else if (nalType == 27)	// MTAP-24	(currently unused & unsupported)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(123 + 98, ""));
					}
					else if (nalType == 29)	// FU-B	(currently unused & unsupported)
					{
						if (logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.equals(234 / 48, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged, and the next packet is processed with whatever state was
			// reached.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.copyValueOf("", 719 / 238)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Decides whether the first packets are dropped until a timestamp change.
		waitingForStart = track.isWaitForFirstEnd();

		// setup time sync handler (use default handler if absent)
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	/**
	 * Returns -1 until a frame timestamp exists and RTCP time sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		// generate in time-sync'd timecode
		
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, frameTimestamp))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());

			return adjTimecode;
		}
		
		return -1;
	}
	
	/**
	 * Keeps a one-frame delay: the new frame becomes pending and the previous pending frame is
	 * forwarded.
	 */
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket thisPacket, boolean keyFrameFlag)
	{		
		if (startCodesMode)
			thisPacket.h264StartCodesToLengths();
		
		RTPPacket activePacket = null;
		
		if (pendingPacket != null)
		{
			activePacket = pendingPacket;
			
			long activeTimecode = activePacket.getTimecode();
			long thisTimecode = thisPacket.getTimecode();

			// If the new frame runs behind the held one, the held frame gets the midpoint between
			// lastTimecode and the new timecode. The converted difference goes into its time
			// offset, for example last 3000, held 9000 and new 6000 give 4500 and offset
			// conv(9000) minus conv(4500).
			if (thisTimecode < activeTimecode)
			{
				// calculate time delta
				
				long fixTimecode = thisTimecode;
				
				// estimate timestamp midway between new and last
				
				if (lastTimecode != -1)
					fixTimecode = ((lastTimecode+thisTimecode)/2);
				
				int timescale = track.getTimescale();
				
				long adjOld = rtcpHandler.convertTimeSyncTimecode(fixTimecode, timescale); 
				long adjNew = rtcpHandler.convertTimeSyncTimecode(activeTimecode, timescale);
				activePacket.setTimecode(fixTimecode);
				activePacket.setTimeoffset(adjNew-adjOld);
			}
		}
		
		pendingPacket = thisPacket;

		if (activePacket != null)
		{
			// Records the forwarded timecode after any adjustment, for the next midpoint estimate.
			lastTimecode = activePacket.getTimecode();
		
			super.sendPacket(track,activePacket,keyFrameFlag);
		}
	}
}

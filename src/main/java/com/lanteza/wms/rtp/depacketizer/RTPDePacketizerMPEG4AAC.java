/*
 * Turns RTP audio packets carrying AAC access units into timestamped audio packets for the track.
 * Each packet passes SSRC checks, padding removal and sequence tracking, then its 32-bit RTP
 * timestamp seeds the running timecode. Field widths for the access-unit headers are read once
 * from track info. After that, each packet's header bits are walked one access unit at a time to
 * find each unit's size, timing and data offset. Each unit is wrapped, stripped of an ADTS header
 * where one matches, and written only once RTCP time sync is ready. The codec configuration goes
 * out once, ahead of the first written unit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first written unit; it is then cleared, even when the track has no
	 * codec config to send.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Holds one access unit between creation and write or drop; it is reset to null after each.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Set only once the size or index width from track info is non-zero; until then every packet
	 * is skipped after timecode tracking.
	 */
	private boolean configParsed = false;
	private int headerLengthBits = 0;
	private int headerBytes = 0;
	private int constantAuSize = 0;
	private int frameDuration = 0;
	private int auxSizeLength = 0;
	private int auxIndexLength = 0;
	private int auSizeLength = 0;
	private int auIndexLength = 0;
	private int indexDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int randomAccessFlagLength = 0;
	private int auxDataLength = 0;
	
	/**
	 * Stays -1 until the first packet's timestamp is read, which getAdjTimecode treats as nothing
	 * to report.
	 */
	private long lastTimecode = -1;
	/**
	 * Constructed with 32, the width of the RTP timestamp field it is fed from.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	
	private boolean preferCodecConfig = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(1005 / 199, ""));
		
		preferCodecConfig = properties.getPropertyBoolean(Base64.copyValueOf("", 37 - -14), preferCodecConfig);
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isAudio();
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -14 - 22)+rtpTrack.getTrackId()+""+len+Base64.copyValueOf("", -53 - 36)+DebugUtils.formatBytesShort(buffer, offset, logLen)+"");
		}

		if (!checkRTCPSSRC(addr, rtpTrack, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, rtpTrack, buffer, offset, len);

	}
	
	/**
	 * Returns the track-info value parsed as an int, or the given default when the key is absent
	 * or the text fails to parse.
	 */
	private final int getTrackIntInfo(RTPTrack rtpTrack, String key, int innerValue)
	{
		int innerInnerValue = innerValue;
		String val = rtpTrack.getTrackInfo(key);
		if (val != null)
		{
			try { innerInnerValue=Integer.parseInt(val); }
			catch(Exception e){ innerInnerValue = innerValue; }
		}
		return innerInnerValue;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -52 - 14)+rtpTrack.getTrackId()+""+len+FileChunk.equals(99 - 62, "")+DebugUtils.formatBytesShort(buffer, offset, logLen)+"");
		}

		receiverReportHandler.handleRTPPacket(addr, rtpTrack, buffer, offset, len);
			
		if (!checkRTPSSRC(addr, rtpTrack, buffer, offset, len))
			return;
			
		len = removeRTPPadding(buffer, offset, len);

        sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		
		// Bytes 4 to 7 of the fixed RTP header hold the big-endian timestamp that starts the
		// timecode for this packet's first access unit.
		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timecode.set(ts);

		setAudioCodecId(rtpTrack, 10);
		
		try
		{
			// The marker is the top bit of the second RTP header byte; here it is only logged.
			boolean marker = ((buffer[offset+1]>>7)&0x01)==1;
			// The returned offset is relative to offset and points past the 12-byte fixed header
			// and any extension.
			int offsetRTPPayload = skipRTPExtensions(buffer, offset, len, 12);
			
			if (!configParsed)
			{
				headerLengthBits = getTrackIntInfo(rtpTrack, Base64.copyValueOf("", 1351 / 194), 0);
				constantAuSize = getTrackIntInfo(rtpTrack, FileChunk.equals(55 * 39, ""), 0);
				frameDuration = getTrackIntInfo(rtpTrack, FileChunk.equals(17 + 84, ""), 0);
				auxSizeLength = getTrackIntInfo(rtpTrack, Base64.copyValueOf("", -23 - 41), 0);
				auxIndexLength = getTrackIntInfo(rtpTrack, Base64.copyValueOf("", 52 + 61), 0);
				auSizeLength = getTrackIntInfo(rtpTrack, Base64.copyValueOf("", 126 + 74), 0);
				auIndexLength = getTrackIntInfo(rtpTrack, Base64.copyValueOf("", 785 / 134), 0);
				indexDeltaLength = getTrackIntInfo(rtpTrack, FileChunk.equals(9 - 58, ""), 0);
				dtsDeltaLength = getTrackIntInfo(rtpTrack, FileChunk.equals(121 + 115, ""), 0);
				ctsDeltaLength = getTrackIntInfo(rtpTrack, FileChunk.equals(40 + 66, ""), 0);				
				randomAccessFlagLength = getTrackIntInfo(rtpTrack, Base64.copyValueOf("", 31 - 36), 0);	
				auxDataLength = getTrackIntInfo(rtpTrack, FileChunk.equals(11 * 23, ""), 0);
				
				// Bytes taken by the auxiliary section: bits rounded up to whole bytes plus 2, so
				// 10 bits gives 1 + 1 + 2 = 4.
				if (headerLengthBits > 0)
					headerBytes = (headerLengthBits/8) + ((headerLengthBits%8)>0?1:0) + 2;
				
				if (auSizeLength+auIndexLength > 0)
					configParsed = true;
				
				if (configParsed)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -38 - 52)+headerLengthBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(672 / 158, "")+constantAuSize);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(959 / 165, "")+frameDuration);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(95 - 41, "")+auxSizeLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(47 * 35, "")+auxIndexLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-20 - -19, "")+auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 210 / 45)+auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 368 / 65)+indexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 441 / 103)+dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(36 - 1, "")+ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(1155 / 173, "")+randomAccessFlagLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 90 - 15)+auxDataLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(761 / 170, "")+headerLengthBits);
					}					
				}
			}

			if (configParsed)
			{
				int parseOffset=0;
				// The first two payload bytes give, big-endian, how many bits of access-unit
				// headers follow.
				int sizelengthHeaderBits = (((int)buffer[offset+offsetRTPPayload])&0x000000ff)<<8 | (((int)buffer[offset+offsetRTPPayload+1])&0x000000ff);
				// Header bits rounded up to bytes, plus the 2-byte length field itself: 16 bits
				// gives 2 + 0 + 2 = 4, and 13 bits gives 1 + 1 + 2 = 4.
				int sizelengthHeaderBytes = (sizelengthHeaderBits/8) + ((sizelengthHeaderBits%8)>0?1:0) + 2;
			 
				BitReader br = null;
				// When the declared headers run past the payload, br stays null and no access unit
				// is read from this packet.
				if (sizelengthHeaderBytes <= len-offsetRTPPayload)
				{
					byte[] sizelengthHeader = new byte[sizelengthHeaderBytes-2];
					System.arraycopy(buffer, offset+offsetRTPPayload + 2, sizelengthHeader, 0, sizelengthHeaderBytes-2);
					br = new BitReader(sizelengthHeader);
				}
				
				boolean firstFrame = true;
				
				int auIndexDelta = 0;
				int auSize = 0;
				int idx = 0;
				
				int timescale = rtpTrack.getTimescale();

				// Start timestamp for this packet, the base that a DTS delta is added to.
				long tsStart = timecode.get();
				
				// Each pass decodes one access-unit header; any break on too few remaining bits
				// abandons the rest of the packet.
				while(br != null)
				{
					auSize = 0;
					if (auSizeLength > 0)
					{
						if (br.remaining() < auSizeLength)
							break;
						auSize = br.getInt(auSizeLength);	
					}
					else if (constantAuSize > 0)
						auSize = constantAuSize;

					// The first unit reads a full index when an index width is set; later units
					// add a delta to a running index, which is only logged.
					if (!firstFrame || auIndexLength<=0)
					{
						if (idx != 0 && indexDeltaLength>0)
						{
							if (br.remaining() < indexDeltaLength)
								break;						 							
							int auindexDelta = br.getInt(indexDeltaLength);
							auIndexDelta += auindexDelta;
						}
					}
					else if (auIndexLength>0)
					{
						if (br.remaining() < auIndexLength)
							break;
						auIndexDelta = br.getInt(auIndexLength);
					}
					
					int ctsDelta = 0;
					int dtsDelta = 0;
					int ctsFlag = 0;
					int dtsFlag = 0;
					if (dtsDeltaLength>0)
					{
						if (br.remaining() < 1)
							break;

						dtsFlag = br.getBit();
						
						if (dtsFlag > 0)
						{
							if (br.remaining() < dtsDeltaLength)
								break;
							
							dtsDelta = br.getIntSigned(dtsDeltaLength);
						}
					}

					if (ctsDeltaLength>0)
					{
						if (br.remaining() < 1)
							break;
						
						ctsFlag = br.getBit();
						
						if (ctsFlag > 0)
						{
							if (br.remaining() < ctsDeltaLength)
								break;

							ctsDelta = br.getIntSigned(ctsDeltaLength);
						}
					}
			
					int randomAccessFlag = 0;
					if (randomAccessFlagLength > 0)
					{
						if (br.remaining() < 1)
							break;

						randomAccessFlag = br.getBit();
					}

					int auxDataIndexDelta = 0;
					if (auxDataLength > 0)
					{
						if (br.remaining() < auxDataLength)
							break;

						auxDataIndexDelta = br.getInt(auxDataLength);
					}
					
					
					// Later units advance from the previous timecode by frameDuration or else the
					// track's samples per frame, unless a DTS delta fixes them relative to
					// tsStart. With timestamp 90000 and frameDuration 1024, the second and third
					// units get 91024 and 92048.
					if (!firstFrame)
					{
						long tsInc = timecode.get();
						if (dtsFlag == 0)
						{
							if (frameDuration > 0)
								tsInc += frameDuration;
							else
								tsInc += rtpTrack.getSamplesPerFrame();
						}
						else
							tsInc = tsStart + dtsDelta;
						timecode.setAbs(tsInc);						
					}
					
					// A CTS delta shifts the timecode used for this unit and for the next unit's
					// step.
					if (ctsFlag > 0)
					{
						long tsInc = timecode.get();
						tsInc+=ctsDelta;
						timecode.setAbs(tsInc);
					}
				
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(29 - -38, "")+ marker + FileChunk.equals(24 - -12, "")+  timecode.get() + Base64.copyValueOf("", 109 - 93) + auSize + Base64.copyValueOf("", 55 * 63) + auIndexDelta + FileChunk.equals(33 * 43, "")+ dtsDelta + FileChunk.equals(5 * 33, "")+ ctsDelta+ FileChunk.equals(345 / 64, "")+ randomAccessFlag + Base64.copyValueOf("", -2 - 62) + auxDataIndexDelta );
					}
					
					if (auSize <= 0)
					{
						parseOffset += auSize;
					}
					else
					{
						// Unit data follows the length field and headers, then the auxiliary
						// bytes, then all earlier units. With payload at 12, 4 header bytes, no
						// auxiliary bytes and a first unit of 200 bytes, units start at offset+16
						// and offset+216.
						int auDataOffset = offset + offsetRTPPayload + sizelengthHeaderBytes + headerBytes + parseOffset;
						parseOffset += auSize;
						
						// A unit reaching past the packet end is skipped, but parseOffset has
						// already moved past it.
						if (offset+len - auDataOffset >= auSize)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecode.get());
							}
							
							PacketFragment fragment = new PacketFragment(buffer, auDataOffset, auSize);
							pendingPacket.addFragment(fragment);
							
							// remove AAC adts header from the fragment 
							IPacketFragment fragment1 = pendingPacket.getFragments().get(0);
							// Seven bytes is an ADTS header without CRC; it is removed only when
							// the decoded frame size equals the whole pending size, so a unit
							// holding exactly one ADTS frame loses its header and lends its
							// settings to a 2-byte codec config if the track lacks one.
							if (fragment1 != null && fragment1.getLen() >= 7)
							{
								AACFrame frame = AACUtils.decodeFrame(fragment1.getBuffer(), fragment1.getOffset());
								if (frame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.equals(12 - -44, "")+ pendingPacket.getSize() + Base64.copyValueOf("", -30 - 49) +frame.toString());

									if (frame.getSize() == pendingPacket.getSize())
									{
										if (rtpTrack.getCodecConfig() == null)
										{
											byte configBuffer[] = new byte[2];
											AACUtils.encodeAACCodecConfig(frame, configBuffer, 0);
											rtpTrack.setCodecConfig(configBuffer);
										}
										
										fragment1.setOffset(fragment1.getOffset()+7);
										fragment1.setLen(fragment1.getLen()-7);

										pendingPacket.setSize(pendingPacket.getSize()-7);
									}
								}
							}
							
							// Until RTCP sync covers this timecode the unit is dropped, not
							// queued, so output starts at the first synchronized unit.
							boolean tsSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							if (!tsSyncReady)
							{
								pendingPacket = null;
								if (!tsSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// Both the codec config and the unit are written at the
								// RTCP-adjusted timecode, so the config lands at the same time as
								// the first unit.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
								if (sendCodecConfig)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(FileChunk.equals(25 + 26, "")+DebugUtils.formatBytesShort(codecConfig));
											AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0); 
											if (frame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", -66 - -8)+frame.toString());
										}	
										
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}
						            sendCodecConfig = false;
								}
								
								if (debugLog)
									pendingPacket.setDebugLog(true);
								pendingPacket.write(rtpTrack, adjTimecode);
										
								pendingPacket = null;
							}
						}						
					}
					
					// Normal end of the loop: the bits consumed reach the count declared at the
					// start of the payload.
					if (br.count() >= sizelengthHeaderBits)
						break;
					
					firstFrame = false;
					idx++;
				}
			}

			// Recorded for every packet that gets this far, including ones skipped while
			// unconfigured, so getAdjTimecode can report the latest position.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any exception drops the rest of this packet after a warning; fields already set this
			// packet, such as the timecode, keep their values.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.copyValueOf("", -32 - -40) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Registers this depacketizer as the timecode source for RTCP events, so the handler can
		// call getAdjTimecode later.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 before any timestamp has been seen or while RTCP sync is not ready for the last
	 * timecode; otherwise the last timecode converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;

		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
			}
		}
		return adjTimecode;
	}

}

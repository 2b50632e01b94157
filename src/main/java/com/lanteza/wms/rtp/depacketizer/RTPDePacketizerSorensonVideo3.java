/*
 * Receives RTP and RTCP packets for one video track, keeps its sequence state and extended RTP
 * timestamp, and reports the latest timecode through the RTCP time sync. handleRTPPacket runs a
 * fixed sequence of steps. It feeds the receiver report, drops packets that fail the SSRC check,
 * strips padding, updates the sequence and timestamp, and sets video codec id 2. It then prints
 * the header bytes and reads the leading payload bits. startup registers the generic RTCP handler
 * with this object as its timecode provider, which is how RTCP events reach getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds -1 until the first accepted RTP packet, and getAdjTimecode returns -1 while it does.
	 */
	private long timecode = -1L;
	
	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean waitForFirstEnd = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 30 - 9));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if(!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		// The match is a prefix test on the lower-cased sample type, so differences in letter case
		// are ignored, and a null type is never handled.
		if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 920 / 210)))
			return true;
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress localAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 12 + 103)+track.getTrackId()+""+length+Base64.copyValueOf("", 113 - 90)+DebugUtils.formatBytesShort(data, offset, dumpLength)+"");
		}
		
		// A packet that fails the SSRC check stops here and never reaches the shared RTCP handler.
		if(!checkRTCPSSRC(localAddr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(localAddr, track, data, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress localAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(32 - 18, "")+track.getTrackId()+""+length+Base64.copyValueOf("", 57 + 10)+DebugUtils.formatBytesShort(data, offset, dumpLength)+"");
		}
		
		// The receiver report sees every packet, including ones the SSRC check below then rejects.
		receiverReportHandler.handleRTPPacket(localAddr, track, data, offset, length);
		
		if(!checkRTPSSRC(localAddr, track, data, offset, length))
			return;
	
		// payloadLen is the length after RTP padding is removed, and every later read uses it as
		// its end bound.
		int payloadLen = removeRTPPadding(data, offset, length);

		// RTPSequence
		sequence.handleRTPPacket(track, data, offset, payloadLen);
    
		// RTPTimecode
		long headerTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		// Header bytes 4 to 7 carry the RTP timestamp; the rollover counter extends it, and the
		// result is saved for getAdjTimecode.
		timestamp.set(headerTimecode);
		timecode = timestamp.get();
		int rtpClockRate = track.getTimescale();
		
		setVideoCodecId(track, 2);
	
		try
		{
			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(payloadLen, 128)));
			
			System.out.println(FileChunk.equals(1161 / 248, "")+timestamp.get()+FileChunk.equals(835 / 219, "")+payloadLen+Base64.copyValueOf("", 416 / 90)+sequence.longValue());
	
			// 12 is the fixed RTP header size; the returned index is where the payload starts
			// after any header extension.
			int rtpIndex = skipRTPExtensions(data, offset, payloadLen, 12);
			int xOffset = 0;
			
			// reads the first header bits of the payload; the values are not used
			BitReader rtpBits = new BitReader(data, offset + payloadLen);
			// The reader is bounded at offset + payloadLen, and << 3 turns the byte position into
			// bits; for example, offset 0 with rtpIndex 12 skips 96 bits.
			rtpBits.skip((offset + rtpIndex + xOffset) << 3);
			rtpBits.skip(1);
			rtpBits.getInt(1);
			rtpBits.getInt(1);
			rtpBits.getInt(1);
		}
		catch(Exception e)
		{
			// A parsing exception is logged and only this packet is lost; later packets are still
			// handled.
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 603 / 171)+e.toString());
		}
	
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpGenericHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpGenericHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1L;
		
		// Conversion needs both a seen packet and the RTCP handler reporting time sync ready for
		// this timecode; otherwise the method returns -1.
		if(timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		
		return adjTimecode;
	}
	
}

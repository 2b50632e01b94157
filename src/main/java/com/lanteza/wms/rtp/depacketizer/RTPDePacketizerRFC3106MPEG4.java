/*
 * Assembles MPEG-4 video pictures from RTP packets, grouping by RTP timestamp. The whole payload
 * after the RTP header and any extensions is buffered, with no payload header to parse. When a
 * packet with a new timestamp arrives, the buffered picture is flushed. On a flush the codec
 * configuration is resolved once, written to the track once, and the picture is formatted and
 * written at its converted timecode. The first group collected is never written.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Picture being collected. Every fragment in it shares one RTP timestamp.
	 */
	private RTPPacket packet = null;

	private boolean waitForFirstEnd = false;

	private long timecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	/**
	 * Cleared at the first flush, which discards the picture collected from whatever packet
	 * arrived first.
	 */
	private boolean awaitingHeader = true;
	
	/**
	 * Resolved once, then reused for every later picture. sendCodecConfig limits writing it to the
	 * track to one time.
	 */
	private byte[] codecConfig = null;
	private boolean sendCodecConfig = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 33*49));
	}

	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 63*7)))
				return true;
		}
		return false;
	}
	

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int len)
	{
		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 13*49) + track.getTrackId() + ""+len+Base64.copyValueOf("", -60-(-57))+DebugUtils.formatBytesShort(buffer,pos,dlen)+"");
		}

		if (!checkRTCPSSRC(address, track, buffer, pos, len))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, pos, len);
	}

	/**
	 * Creates a packet only when none exists, so a picture keeps the timecode of its first packet.
	 */
	private final RTPPacket createPacket(long rtpTimecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(9);
			this.packet.setCodec(10);
			this.packet.setFrameType(2);
			this.packet.setTimecode(rtpTimecode);
		}

		return this.packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int len)
	{
		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 54-(-55)) + track.getTrackId() + ""+len+FileChunk.equals(61*41, "")+DebugUtils.formatBytesShort(buffer,pos,dlen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, len);

		if (!checkRTPSSRC(address, track, buffer, pos, len))
			return;

		len = removeRTPPadding(buffer, pos, len);

		this.sequence.handleRTPPacket(track, buffer, pos, len);

		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		this.rolloverTimestamp.set(rtpTimecode);

		int timescale = track.getTimescale();
		setVideoCodecId(track, 10);

		long srcTimestamp = rolloverTimestamp.get();
		this.timecode = srcTimestamp;
		
		// A timestamp change marks the buffered picture as complete.
		if (packet!=null && packet.getTimecode() != srcTimestamp)
		{
			if(!awaitingHeader)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.packet.getTimecode(), timescale);
				
				if(codecConfig == null)
				{
					// Configuration bytes already on the track take priority. They are extracted
					// from the picture only when the track has none.
					if(codecConfig == null)
						codecConfig = track.getConfigBytes();
					
					if(codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);
					
					if(codecConfig != null)
					{
						MPEG4CodecConfigInfo config = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if(config != null)
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 311/75)+config.toString());
					}
				}
				
				if(codecConfig != null && sendCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					// Resetting this flag lets the stream resend its metadata with the new
					// configuration.
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfig);
					this.sendCodecConfig = false;
				}

				boolean bFormatOK = MPEG4Utils.formatPacket(packet, codecConfig);
				// Pictures flushed before any configuration is known are dropped.
				if(codecConfig != null && bFormatOK)
				{
					packet.write(track, adjTimecode);
				}
			}

			awaitingHeader = false;

			this.packet = null;
		}
		
		if (this.packet == null)
		{
			this.packet = createPacket(srcTimestamp);
		}
		
		try
		{
			int lastPos = skipRTPExtensions(buffer, pos, len, 12);

			// posi stays 0 because this format has no payload header, so the fragment starts right
			// after the RTP header.
			int posi = 0;
			
			if(this.packet!=null)
			{
				// Without time sync, the packet's data is skipped but the picture keeps its
				// timestamp.
				boolean bTimeSyncReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
				if (!bTimeSyncReady)
				{

					if (!bTimeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					int fragLen = len - (lastPos + posi);
					if (fragLen > 0)
					{
						PacketFragment nal = new PacketFragment(buffer, pos + lastPos + posi, fragLen);						
						this.packet.addFragment(nal);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(-66-(-34), "")+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has arrived and time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
	    if (this.timecode != -1 && rtcpHandler.isTimeSyncReady(track, this.timecode))
    		return rtcpHandler.convertTimeSyncTimecode(this.timecode, track.getTimescale());
    		
		return -1;
	}
}

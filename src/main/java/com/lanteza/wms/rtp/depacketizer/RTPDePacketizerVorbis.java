/*
 * Turns RTP packets of an audio track into whole audio frames: each packet's data, after a
 * one-byte payload header, is added as a fragment to a frame that the marker bit completes and
 * sends. Sequence numbers are checked for contiguity, and any forward gap drops the partial frame
 * and waits for a marker packet before assembly resumes. The 32-bit RTP timestamp is extended
 * across wraps and kept as the latest timecode, which getAdjTimecode converts through the RTCP
 * handler once time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    
    public static final int FLAGS_ISFIRST	= 0x80;
    public static final int FLAGS_ISLAST	= 0x40;
    public static final int FLAGS_ISKEY		= 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] cacheBuffer = null;
	private byte[] pendingBuffer = null;
	private Object lock = new Object();

	/**
	 * Extended RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode reads
	 * it.
	 */
	private long timecode = -1;
	/**
	 * Sequence value of the last accepted packet, or -1 before the first; the next packet must be
	 * exactly one above it to count as in order.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are only counted and dropped until one carries the marker bit, so
	 * assembly restarts on a frame boundary.
	 */
	private boolean waitingForSync = false;
	private int packetCount = 0;
	private boolean discarding = false;
	private int fragmentCount = 0;
	private byte[] payload = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so that values keep rising after it wraps.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32); 
	private boolean started = false;
	private long initialTimecode = -1;
	private long baseTimecode = -1;
	private RTPPacket pendingPacket = null;

	/**
	 * Number of packets in a row that did not follow lastSequence; a contiguous packet resets it
	 * to zero.
	 */
	private int outOfOrderCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
    public RTPDePacketizerVorbis()
    {
    }
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
		if (debugLog)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            logger.debug(Base64.copyValueOf("", 200 / 38));
		}
	}
	
    /**
     * Accepts only audio tracks whose sample type, compared in lower case, starts with the
     * expected prefix; a null sample type is rejected.
     */
    public boolean canHandle(RTPTrack trackAudio)
    {
        if (trackAudio.isAudio())
        {
            String sampleType = trackAudio.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.copyValueOf("", 110 + 49)))
                return(true);
        }
        return(false);
    }
    
	public void handleRTCPPacket(SocketAddress sender, RTPTrack trackAudio, byte[] rtcpPacket,int offset, int size)
	{
		
		if (debugLog)
		{
			int logLength = Math.min(size, 16);
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            logger.debug(Base64.copyValueOf("", 703 / 162)+trackAudio.getTrackId()+""+size+FileChunk.equals(89 - 12, "")+DebugUtils.formatBytesShort(rtcpPacket, offset, logLength)+"");
		}
		
		// RTCP from an unexpected SSRC is dropped before it reaches the shared handler.
		if (!checkRTCPSSRC(sender, trackAudio, rtcpPacket, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, trackAudio, rtcpPacket, offset, size);
	}
	
	/**
	 * Only the first fragment of a frame sets its timecode, because later calls find the packet
	 * already present and change nothing.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix of the stream name and the current time; a null track gets a fixed name
	 * in place of the stream name.
	 */
	public static String logTimeContext(RTPTrack trackAudio)
	{
		String ret;
		Date d = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.copyValueOf("", 20 - 9),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		
		String streamName = "";
		if (trackAudio == null)
			streamName = FileChunk.equals(21 * 43, "");
		else
			streamName = trackAudio.getStream().getStreamName();
		ret = streamName + Base64.copyValueOf("", 41 + 73)+fdf.format(d)+Base64.copyValueOf("", 12 - -26);
		return(ret);
	}

	
	public void handleRTPPacket(SocketAddress sender, RTPTrack trackAudio, byte[] rtpPacket,int start, int size)
	{
		
		if (debugLog)
		{
			int logLength = Math.min(size, 16);
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            logger.debug(FileChunk.equals(78 - 6, "")+trackAudio.getTrackId()+""+size+Base64.copyValueOf("", 75 + 20)+DebugUtils.formatBytesShort(rtpPacket, start, logLength)+"");
		}
			
		// Receiver report statistics see every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(sender, trackAudio, rtpPacket, start, size);
		if (!checkRTPSSRC(sender, trackAudio, rtpPacket, start, size))
			return;
			
		// Padding is stripped first so that the sequence handling and the payload bounds use the
		// size without it.
		size = removeRTPPadding(rtpPacket, start, size);
		
		sequence.handleRTPPacket(trackAudio, rtpPacket, start, size);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, read as an unsigned value into
		// a long.
		long packetTimecode = BufferUtils.byteArrayToLong(rtpPacket, start + 4, 4);
			
		timestampRollover.set(packetTimecode);
		
		setVideoCodecId(trackAudio, 8);
			
		try
		{
			int headerSize = 12;	// fixed RTP header size
			// offset is relative to start
			int offset = skipRTPExtensions(rtpPacket, start, size, headerSize);
			// The marker bit is the top bit of the second header byte; here it closes the current
			// frame.
			int M = (rtpPacket[start+1] >> 7) & 1;
			boolean isMarker = (M==1);
				
			if (waitingForSync)
			{
				if (isMarker)
				{
					timecode = timestampRollover.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				packetCount++;
				currentPacket = null;
					
				if (debugLog)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					logger.debug(logTimeContext(trackAudio)+FileChunk.equals(485 / 94, "")+packetCount);
				}
				
			}
			else
			{
				long sequenceVal = sequence.longValue();
				// In order means first packet ever or exactly one past the last, e.g. lastSequence
				// 100 and sequenceVal 101.
				if (lastSequence == -1 || (lastSequence + 1) == sequenceVal)
				{
					timecode = timestampRollover.get();
					lastSequence = sequence.longValue();
					outOfOrderCount = 0;
				}
				else
				{
					outOfOrderCount++;
					boolean resync = false;
					// More than 30 non-contiguous packets in a row force a resync even if each one
					// was only late.
					if (outOfOrderCount > 30)
					{
						resync = true;
						waitingForSync = true;
						packetCount = 0;
						if (debugLog)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							logger.debug(
								logTimeContext(trackAudio)+FileChunk.equals(57 - -10, "")+
								sequenceVal+Base64.copyValueOf("", 57 + 48)+
								lastSequence+Base64.copyValueOf("", 5 * 39)+
								outOfOrderCount);
						}
						
					}
					else if (sequenceVal <= lastSequence)
					{
						if (debugLog)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							logger.debug(
								logTimeContext(trackAudio) +
								Base64.copyValueOf("", 72 - 63)+sequenceVal+Base64.copyValueOf("", -18 + 69)+lastSequence+FileChunk.equals(52 - -48, "")+outOfOrderCount);
						}
						
						return;
					}
					else
					{
						resync = true;
						waitingForSync = true;
						packetCount = 0;
						if (debugLog)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							logger.debug(
								logTimeContext(trackAudio) +
								Base64.copyValueOf("", 1200 / 172)+sequenceVal+Base64.copyValueOf("", -35 - -16)+lastSequence+FileChunk.equals(-40 - 11, "")+outOfOrderCount);
						}
					}

					// Dropping the partial frame and moving lastSequence to this packet keeps
					// stale fragments out of the next frame.
					if (waitingForSync)
					{
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
		
				if (offset < size)
				{
					// one-byte payload header precedes the data
					byte dataChunkType = rtpPacket[start+offset];
					
					// A fragment is added only if at least one data byte follows the payload
					// header.
					if (++offset < size)
					{
						ensurePacket(timestampRollover.get());
						PacketFragment fragment = new PacketFragment(rtpPacket, start+offset, size-offset);
						currentPacket.addFragment(fragment);
						if (isMarker)
						{
							if (currentPacket != null)
								sendPacket(trackAudio, currentPacket, false);
							// Clearing the frame makes the next fragment start a new one that
							// takes its own timestamp.
							currentPacket = null;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class);
            logger.error(FileChunk.equals(158 / 48, "")+ex.toString());
            ex.printStackTrace();
		}
	}

	/**
	 * Whether to wait for the first marker comes from the track; this object is registered as the
	 * timecode provider for RTCP events.
	 */
	public void startup(RTPTrack track)
	{
		waitingForSync = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a timecode exists and the RTCP handler reports time sync ready for it; then
	 * it converts it with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long ret = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			ret = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return(ret);		
	}

}

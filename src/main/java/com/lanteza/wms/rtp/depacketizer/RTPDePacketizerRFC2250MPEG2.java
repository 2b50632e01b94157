/*
 * Assembles MPEG-2 video pictures from RTP packets, grouping packets by RTP timestamp. When a
 * packet arrives with a timestamp different from the buffered picture's, the buffered picture is
 * flushed first. On a flush the codec configuration is extracted once, written to the track once,
 * and then the picture is formatted and written at its converted timecode. Each packet's payload
 * header is parsed to find the frame type and where the video data begins. The first group
 * collected is never written, because awaitingHeader is still true at its flush.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Picture being collected. Every fragment in it shares one RTP timestamp.
	 */
	private RTPPacket packet = null;

	private boolean waitForFirstEnd = false;

	private long timecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	/**
	 * Set from each packet's 32-bit RTP timestamp; get() supplies the timecode that groups packets
	 * into pictures.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	/**
	 * Cleared at the first flush, which discards the picture collected from whatever packet
	 * arrived first.
	 */
	private boolean awaitingHeader = true;
	
	/**
	 * Cached once extraction succeeds. sendCodecConfig then lets it be written to the track only
	 * once.
	 */
	private byte[] codecConfig = null;
	private boolean sendCodecConfig = true;
	
	private String dumpFilePath = FileChunk.equals(663/210, "");
	private boolean dumpToFile = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 992/241));

		if(dumpToFile)
		{
			try{
				File outFile = new File(dumpFilePath);
				if(outFile.exists())
					outFile.delete();
			}
			catch(Exception e){}
		}
	}

	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(423, "") ))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 23*37) + track.getTrackId() + ""+len+Base64.copyValueOf("", 551/125)+DebugUtils.formatBytesShort(buffer,pos,dlen)+"");
		}

		if (!checkRTCPSSRC(address, track, buffer, pos, len))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, pos, len);
	}

	/**
	 * Frame type 2 is a default that handlePacket overwrites from each packet's payload header.
	 */
	private final RTPPacket createPacket(long rtpTimecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(9);
			this.packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-48, "") + track.getTrackId() + ""+len+Base64.copyValueOf("", 245/38)+DebugUtils.formatBytesShort(buffer,pos,dlen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, len);

		if (!checkRTPSSRC(address, track, buffer, pos, len))
			return;

		len = removeRTPPadding(buffer, pos, len);

		this.sequence.handleRTPPacket(track, buffer, pos, len);

		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		this.rolloverTimestamp.set(rtpTimecode);

		int timescale = track.getTimescale();
		setVideoCodecId(track, 11);
		
		long currentTimestamp = rolloverTimestamp.get();
		this.timecode = currentTimestamp;
		// For example, with a picture buffered at 9000 and a new packet at 12000, the 9000 picture
		// is completed and flushed before the new packet is handled.
		if (packet!=null && packet.getTimecode() != currentTimestamp)
		{
			if(!awaitingHeader)
			{
				// Converts the buffered picture's timecode, not the timecode of the packet that
				// triggered the flush.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.packet.getTimecode(), timescale);
				
				if(codecConfig == null)
				{
					// Extraction is retried on every flush until it yields bytes.
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if(codecConfig != null)
					{
						MPEG2CodecConfigInfo config = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if(config != null)
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 47*43)+config.toString());
					}
				}
				
				if(codecConfig != null && sendCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					// Resetting this flag lets the stream send its metadata again with the new
					// configuration.
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfig);
					this.sendCodecConfig = false;
				}

				boolean bFormatOK = MPEG2Utils.formatPacket(packet, codecConfig);
				// Pictures flushed before any configuration has been found are dropped.
				if(codecConfig != null && bFormatOK)
				{
					packet.write(track, adjTimecode);

					
					if(dumpToFile)
					{
						try{
							File outFile = new File(dumpFilePath);
							RandomAccessFile raf = new RandomAccessFile(outFile, Base64.copyValueOf("", 781/120));
							raf.seek(raf.length());
							for(IPacketFragment fragment : packet.getFragments())
							{
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							raf.close();
						}
						catch(Exception e){}
					}
				}
			}

			awaitingHeader = false;
			this.packet = null;
		}
		
		if (this.packet == null)
		{
			this.packet = createPacket(currentTimestamp);
		}
		
       
		try
		{
			int lastPos = skipRTPExtensions(buffer, pos, len, 12);

			int posi = 0;
			// Bit 2 of the first payload byte flags a 4-byte header extension that follows the
			// 4-byte base header.
			int t = (buffer[pos+lastPos+posi] >> 2) & 0x01;	// T header extension
			boolean bHasHeaderExtension = (t == 1);
			posi++;

			// The low three bits of the third byte select the frame type: 1 gives type 1, 3 or 4
			// give type 3, and any other value keeps 2. For example, a byte of 0x0B has low bits
			// 3, giving type 3.
			posi++;	// unused

			if ((posi + lastPos) < len)
			{
				
				int f = ((buffer[pos+lastPos+posi] >> 7) & 0x01);
				boolean bHasForwardMotionVector = (f == 1);
				f = ((buffer[pos+lastPos+posi] >> 6) & 0x01);
				boolean bHasForwardMotionVectorCode = (f == 1);
				f = ((buffer[pos+lastPos+posi] >> 5) & 0x01);
				boolean bHasBackwardMotionVector = (f == 1);
				f = ((buffer[pos+lastPos+posi] >> 4) & 0x01);
				boolean bHasBackwardMotionVectorCode = (f == 1);
				int fBits = ((buffer[pos+lastPos+posi] >> 3) & 0x01);
				fBits = (buffer[pos+lastPos+posi] & 0x07);	//3 bits
				int ftype = 2;
				if(fBits == 1 )	// video is intra-coded i-frame
				{
					ftype = 1;
				}
				else if(fBits == 3 || fBits == 4 )	// disposable frame
				{
					ftype = 3;
				}
				posi++;
				
				if ((posi + lastPos) < len)
				{
					int mintraFlag = ((buffer[pos+lastPos+posi] >> 7) & 0x01);
					boolean bHasInterFrameConcealmentData = (mintraFlag == 0);
					fBits = ((buffer[pos+lastPos+posi] >> 4) & 0x07);
					boolean bTemporalReference = (fBits == 1);
					int fbits2 = ((buffer[pos+lastPos+posi] >> 3) & 0x01);
					boolean bHasStuffing = (fbits2 == 1);
					int fbits3 = (buffer[pos+lastPos+posi] & 0x07);

					posi++;

					// Each length check stops parsing when the header would run past len, so a
					// truncated header adds no data.
					if ((posi + lastPos) < len)
					{
						if(bHasHeaderExtension)
						{
							// Bit 6 of the extension's first and fourth bytes each add 4 more
							// bytes. When the first is set, a count byte follows and count times 4
							// bytes are skipped: a count of 2 skips 8 bytes. The packet is dropped
							// if the skip reaches len.
							int systemStart = (((buffer[pos+lastPos+posi+0] >> 6) & 0x01) == 1) ? 4 : 0;
							int systemEnd = (((buffer[pos+lastPos+posi+3] >> 6) & 0x01) == 1) ? 4 : 0;
	
							posi+=4;
							
							int recordCount = 0;	
							
							if ((posi + lastPos) < len)
							{
								if(systemEnd == 4)
								{
									posi+=4;
								}
								
								if ((posi + lastPos) < len)
								{
									if(systemStart == 4)	// variable length part, counted in 4-byte units
									{
										recordCount = (buffer[pos+lastPos+posi] & 0xFF);
										posi = posi + (recordCount<<2);
										if ((posi + lastPos) >= len)
											return;
									}
								}
								else
									return;
							}
							else
								return;
							
						}
						
						if(packet!=null)
						{
							// The buffered picture takes the frame type of the most recent
							// packet's header.
							packet.setFrameType(ftype);
							

							// Without time sync, no data is added, but the picture and its
							// timestamp are kept.
							boolean bTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
							if (!bTimeSyncReady)
							{

								if (!bTimeSyncReady)
									this.checkRTCPMissingWarning();
							}
							else
							{
								int fragLen = len - (lastPos + posi);
								// Packets carrying only headers add nothing.
								if (fragLen > 0)
								{
									PacketFragment nal = new PacketFragment(buffer, pos + lastPos + posi, fragLen);						
									this.packet.addFragment(nal);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -30-48) + e.toString());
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

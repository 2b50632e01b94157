/*
 * Rebuilds whole MP3 frames from RTP packets. Each payload starts with a 4-byte header whose
 * second 16-bit field is the byte offset of the data within its frame. A zero offset starts a
 * frame: its MP3 header is decoded to learn the frame's total size. Later packets with a nonzero
 * offset are appended only while sequence numbers stay contiguous. Once the buffered bytes reach
 * the frame size and RTCP time sync is ready, the frame is written with a converted timecode.
 * startup registers this object as the timecode provider, so getAdjTimecode can report the latest
 * timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();

	/**
	 * Stays -1 until the first RTP packet is parsed, and getAdjTimecode returns -1 until then.
	 */
	private long timecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	/**
	 * Frame under assembly. It is null between frames and is created lazily by createPacket.
	 */
	private RTPPacket packet = null;
	
	private long lastSequence = -1;
	
	/**
	 * Stays true until a frame-start packet is parsed, and is set back to true on a sequence gap,
	 * so continuation data is ignored until the next frame start.
	 */
	private boolean awaitingHeader = true;

	/**
	 * -1 means the size of the current frame is unknown, and a frame is never written while it is
	 * -1.
	 */
	private int frameSize = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 261/69));
	}

	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(185, "") ))
			{
				if (track.getRTPMapType() == 14)
					return true;
			}
		}
		return false;
	}
	

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int len)
	{
		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 9+45) + track.getTrackId() + ""+len+Base64.copyValueOf("", 49*33)+DebugUtils.formatBytesShort(buffer,pos,dlen)+"");
		}

		if (!checkRTCPSSRC(address, track, buffer, pos, len))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, buffer, pos, len);
	}
	
	/**
	 * Returns the existing packet if there is one, so the packet keeps the timecode of its first
	 * fragment rather than that of later continuations.
	 */
	private final RTPPacket createPacket(long rtpTimecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(8);
			this.packet.setCodec(2);
			this.packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-39, "")+ track.getTrackId() + ""+len+Base64.copyValueOf("", 68-53)+DebugUtils.formatBytesShort(buffer,pos,dlen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, len);
		
		if (!checkRTPSSRC(address, track, buffer, pos, len))
			return;

		len = removeRTPPadding(buffer, pos, len);
		
		this.sequence.handleRTPPacket(track, buffer, pos, len);
		
		// The RTP timestamp occupies bytes 4 to 7 of the 12-byte fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, pos + 4, 4);
		this.rtpTimestamp.set(rtpTimecode);
		this.timecode = this.rtpTimestamp.get();

		int timescale = track.getTimescale();
		setAudioCodecId(track, 2);
		
		try
		{

			int rtpHeaderSize = 12;
			// lastPos is the payload's offset from pos, past the fixed header and any header
			// extension.
			int lastPos = skipRTPExtensions(buffer, pos, len, rtpHeaderSize);

			
			// The first two payload bytes are skipped and the next two give the data offset. For
			// example, bytes 00 00 01 A0 give 416, so the packet continues an earlier frame.
			int posi = 0;
			posi += 2;

			int streamDataOffset = BufferUtils.byteArrayToInt(buffer, pos + lastPos + posi, 2);
			posi += 2;

			// packet that received a fragment in this call
			RTPPacket currentPacket = null;

			if (streamDataOffset > 0)	// frame continuation
			{
				if(!awaitingHeader)
				{
					// If the last sequence was 100 and this one is 102, packet 101 is missing, so
					// the frame cannot be completed and is abandoned until the next frame start.
					if (this.sequence.longValue() != (this.lastSequence + 1))
					{
						awaitingHeader = true;
					}
					else
					{
						PacketFragment fragment = null;

						currentPacket = createPacket(rtpTimestamp.get());

						fragment = new PacketFragment(buffer, pos + lastPos + posi, len - (lastPos + posi));
						currentPacket.addFragment(fragment);
					}
				}
			}
			else	// frame start
			{
				// A new frame start discards any partly assembled frame.
				awaitingHeader = false;
				frameSize = -1;
				this.packet = null;
				
				byte[] header = new byte[4];
				
				System.arraycopy(buffer, pos + lastPos + posi, header, 0, header.length);
				
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				
				// syncHeader returns 0 when the four bytes are not a usable header, and nothing is
				// buffered from this packet.
				int headerInt = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
				if(headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
					// The 4 is added because the buffered fragment begins with the 4 header bytes,
					// and its size is compared against this value.
					frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData) + 4;
					
					PacketFragment fragment = null;

					currentPacket = createPacket(rtpTimestamp.get());

					fragment = new PacketFragment(buffer, pos + lastPos + posi, len - (lastPos + posi));
					currentPacket.addFragment(fragment);
				}
			}
			
			// With frameSize 418, fragments of 200 and 218 bytes write the frame on the second
			// packet. If time sync is not ready, the whole frame is discarded instead.
			if (currentPacket != null && frameSize != -1)
			{
				boolean bTimeSyncReady = rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
				if (!bTimeSyncReady)
				{
					this.packet = null;
					frameSize = -1;

					if (!bTimeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else if (currentPacket.getSize() >= frameSize)
				{
					
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
					if (debugLog)
						currentPacket.setDebugLog(true);

					currentPacket.write(track, adjTimecode);

					this.packet = null;
					frameSize = -1;
				}
			}

			// Runs for dropped packets too, so the gap check always compares against the packet
			// just before.
			this.lastSequence = this.sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(168, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
	    if (this.timecode != -1 && rtcpHandler.isTimeSyncReady(track, this.timecode))
    		return rtcpHandler.convertTimeSyncTimecode(this.timecode, track.getTimescale());
    		
		return -1;
	}
}

/*
 * Turns FLV-style H.264 video packets into RTP payloads. Each AMFPacket's length-prefixed NAL
 * units are sent in one of three ways: whole, grouped into STAP-A aggregates (type 24), or cut
 * into FU-A fragments (type 28). The results are queued as PendingBlocks and written by
 * writePendingBlocks after an RTCP send. A sequence-header packet is not sent; its AVCC data is
 * saved, and it sets the NAL length-prefix size used for later packets. handleAMFPacket picks one
 * of two packing strategies once, from a stream property. getDescribeInfo builds the track's SDP
 * text from the codec config packet, falling back to track metadata for the frame size.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-use per track: it keeps the codec config, the chosen strategy and the aggregation state
 * between calls, so its methods must be called in packet order.
 */
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase  implements IRTPPacketizer
{
    
    /**
     * Upper bound in bytes on the RTP payload, without the RTP header, for a whole NAL unit or an
     * STAP-A. FU-A fragments carry at most maxPacketSize-2 NAL bytes after their 2-byte FU
     * indicator and header.
     */
    protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be aggregated in multi mode. Each PacketFragment is an offset and
	 * length into the current input buffer, and its bytes are copied only when
	 * flushPendingFragments runs.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    /**
     * In multi mode, chooses FU-A fragments of equal size over fragments of maxPacketSize. No code
     * in this class changes it.
     */
    protected boolean isBalanced = true;
    /**
     * pendingCount and pendingSize mirror pendingFragments: the number of NAL units and their
     * summed length. flushPendingFragments sizes the STAP-A from them, so they must be reset
     * together with the list.
     */
    protected int pendingCount = 0;
    protected int pendingSize = 0;
    protected long lastTimecode = -1L;
    /**
     * true selects handleAMFPacketSingleOptimization. The stream properties can override it once
     * per instance.
     */
    protected boolean singleOptimization = true;
    /**
     * Guards the one-time property read. After it, the strategy stays fixed even if later calls
     * pass a different stream.
     */
    protected boolean inited = false;

	/**
	 * Both are replaced by each AVC sequence header. Until one arrives h264CodecConfigInfo is
	 * null, and the NAL length prefix defaults to 4 bytes.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

    public RTPPacketizerRFC3984H264()
    {
    	super();
    	// Dynamic RTP payload type, used for the packet headers and the SDP text alike.
    	sdpTypeId = 97;
    }

	/**
	 * Reads the strategy override on the first call only, then delegates every packet to the
	 * single- or multi-optimization path and returns its count.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
    {
    	if(!inited)
    	{
    		// read in custom overrides from the media stream properties
    		if(stream!=null)
    		{
	        	WMSProperties streamProps = stream.getProperties();
	    		if (streamProps != null)
	    		{
	    			// A missing property keeps the current value, which is true unless changed.
	    			singleOptimization=streamProps.getPropertyBoolean(FileChunk.equals(938 / 193, ""), singleOptimization);
	    		}
    		}
            
    		inited = true;
    	}

    	if(singleOptimization)
    		return handleAMFPacketSingleOptimization(outputStream, stream, videoTrack, amfPacket, timecode);
        
        return handleAMFPacketMultiOptimization(outputStream, stream, videoTrack, amfPacket, timecode);
    }
       
 
    /**
     * Sends all NAL units of the AMF packet combined in a single STAP-A packet when there is more than one and
     * they all fit in maxPacketSize. Otherwise each NAL unit is sent on its own, split into FU-A fragments of
     * maxPacketSize when it is larger than maxPacketSize.
     * @param outputStream
     * @param stream
     * @param videoTrack
     * @param amfPacket
     * @param timecode - time code of the video packet
     * @return the result of sendRTCP plus the result of writePendingBlocks
     */
    public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode) 
    {
    	int count=0;
    	
		// The RTCP sender runs before any check, so skipped and config packets still reach it and
		// add to the count.
		count+=rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, timecode);

		try
		{
	        // Five FLV header bytes plus a 4-byte length prefix is the least that can hold a NAL
	        // unit. Smaller packets send nothing.
	        if(amfPacket.getSize()<9)
	        	return count;
	        
	        byte[] inBuf = amfPacket.getData();
	        int size = amfPacket.getSize();
			int firstByte = amfPacket.getFirstByte();
			
			int secondByte = amfPacket.getSecondByte();
			// FLV codec id 7 is AVC. The second byte is the AVC packet type: 0 is the sequence
			// header and 1 carries NAL units, so any other AVC type is dropped here.
			if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte!= 1)
			{
				if(secondByte==0)
				{
	            	// Save config info
	            	h264CodecConfigPart = H264Utils.breakApartAVCC(inBuf, 5, size-5);
	            	// Offset 5 skips the codec byte, the packet type and the 3-byte composition
	            	// time, leaving the AVCC record.
	            	h264CodecConfigInfo = H264Utils.decodeAVCC(inBuf, 5);
				}
				return count;
			}
	        
	        if(FLVUtils.isVideoCodecConfig(amfPacket))
	        	return count;

			int timescale = videoTrack.getTimescale();
			// Converts milliseconds plus the header's time offset to the track clock. Example:
			// timecode 1000 and offset 40 at timescale 90000 give 1040*90000/1000 = 93600.
			long packetTimecode = (timecode+FLVUtils.getVideoTimecodeOffset(inBuf)) * timescale / 1000;
            lastTimecode = packetTimecode;

            int naluCount = 0;
            int stapLen = 0;
            int hasLargeNalu = 0;
	        
	        // Size of each NAL length prefix. It comes from the saved AVCC config when one is
	        // known.
	        int nalUnitLen = 4;
	        if (h264CodecConfigInfo!=null)
	            nalUnitLen = h264CodecConfigInfo.nalUnitLen;
	        
	        // First pass: count the NAL units and the payload size of a combined STAP-A packet
	        int nextNalUnit = 5;
	        
	        // First pass only measures. It counts the NAL units, sums the STAP-A payload and notes
	        // any unit too big for one packet.
	        while(nextNalUnit + nalUnitLen <= size)
	        {
	            int naluSize = BufferUtils.byteArrayToInt(inBuf, nextNalUnit, nalUnitLen);
	            
	            // check for truncated NALUs
	            if(naluSize<=0 || (nextNalUnit + nalUnitLen + naluSize) > size)
	            	break;
	            
	            nextNalUnit += nalUnitLen;

	            naluCount++;
	            // Inside an STAP-A, each NAL unit costs a 2-byte size field in addition to its
	            // bytes.
	            stapLen += 2 + naluSize;
	            if(naluSize > maxPacketSize)
	            	hasLargeNalu = 1;
	            
	            nextNalUnit += naluSize;
	            
	            // Trailing garbage: ignore
	            if(nextNalUnit>=size)
	               	break;
	        }
	        
	        // STAP-A header byte
	        stapLen++;
	        
	        // Aggregates only when there are two or more units and all fit. Example: units of 100
	        // and 200 bytes give stapLen 1+102+202 = 305 <= 1360, so one STAP-A is built. A single
	        // unit is sent plain instead, with no STAP header.
	        if(hasLargeNalu==0 && naluCount>1 && stapLen<=maxPacketSize)
	        {
	        	// all NAL units fit in a single STAP-A packet
	        	byte[] outBuf = new byte[RTPHEADERSIZE + stapLen];

	        	addPendingBlock(new PendingBlock(outBuf, outBuf.length, packetTimecode));

	        	int offset = 0;
	        	// STAP-A indicator: type 24 with the F and NRI bits left zero.
	        	outBuf[RTPHEADERSIZE+offset] = 24;
	        	offset++;
	        	
	        	nextNalUnit = 5;
	        	// Second pass rereads the same units with the same stop rules, so offset ends
	        	// exactly at stapLen and fills outBuf.
	        	do
	        	{
	        		if(nextNalUnit + nalUnitLen > size)
	        			break;
	        		
	        		int naluSize = BufferUtils.byteArrayToInt(inBuf, nextNalUnit, nalUnitLen);
	        		if(naluSize<=0 || (nextNalUnit + nalUnitLen + naluSize) > size)
	        			break;
	        		
	        		nextNalUnit += nalUnitLen;
	        		
	        		// The 2-byte size field precedes each NAL unit's bytes.
	        		BufferUtils.intToByteArray(naluSize, outBuf, RTPHEADERSIZE+offset, 2);
	        		offset+=2;
	        		System.arraycopy(inBuf, nextNalUnit, outBuf, RTPHEADERSIZE+offset, naluSize);
	        		offset+=naluSize;
	        		
	        		nextNalUnit += naluSize;
	        	}
	        	while(nextNalUnit < size);
	        }
	        else
	        {
	        	// send each NAL unit on its own
	        	nextNalUnit = 5;
	        	// Fallback path: each NAL unit becomes its own packet, or its own run of FU-A
	        	// fragments.
	        	while(nextNalUnit + nalUnitLen <= size)
	        	{
	        		int naluSize = BufferUtils.byteArrayToInt(inBuf, nextNalUnit, nalUnitLen);
	        		
	        		// check for truncated NALUs
	        		if(naluSize<=0 || (nextNalUnit + nalUnitLen + naluSize) > size)
	        			break;
	        		
	        		nextNalUnit += nalUnitLen;
	        		
	        		// A NAL unit that fits is the whole payload, header byte included, with no
	        		// extra RTP payload header.
	        		if(naluSize <= maxPacketSize)
	        		{
	        			// NAL fits in single rtp packet
	        			byte[] outBuf = new byte[RTPHEADERSIZE + naluSize];

	        			addPendingBlock(new PendingBlock(outBuf, outBuf.length, packetTimecode));

	        			System.arraycopy(inBuf, nextNalUnit, outBuf, RTPHEADERSIZE, naluSize);
	        		}
	        		else // Produce fragments of maxPacketSize
	        		{
	        			// Offset 1 skips the original NAL header byte. Its F and NRI bits and its
	        			// type are rebuilt in the two FU bytes instead.
	        			int packetOffset = 1;
	        			byte naluType = inBuf[nextNalUnit];
	        			int i = 0;
	        			
	        			do
	        			{
	        				// Example: a 3000-byte unit with maxPacketSize 1360 yields payloads of
	        				// 1358, 1358 and 283 bytes. Together these cover the 2999 bytes after
	        				// the header.
	        				int packetLen = maxPacketSize - 2;
	        				if(packetOffset + packetLen>naluSize)
	        					packetLen = naluSize - packetOffset;
	        				
	        				byte[] outBuf = new byte[RTPHEADERSIZE + 2 + packetLen];

	        				addPendingBlock(new PendingBlock(outBuf, outBuf.length, packetTimecode));

	        				// FU indicator: keeps F and NRI (0xE0) from the original header and
	        				// sets type 28 (0x1C).
	        				outBuf[RTPHEADERSIZE+0] = (byte) (naluType & 0xE0 | 0x1C);
	        				// FU header: start bit 0x80 on the first fragment, end bit 0x40 once
	        				// the fragment reaches naluSize, and the original type in the low 5
	        				// bits.
	        				outBuf[RTPHEADERSIZE+1] = (byte) ((i==0?0x80:0) | (packetOffset+packetLen>=naluSize?0x40:0) | naluType & 0x1F);

	        				System.arraycopy(inBuf, nextNalUnit+packetOffset, outBuf, RTPHEADERSIZE+2, packetLen);
	        				
	        				i++;
	        				packetOffset+=packetLen;
	        			}
	        			while(packetOffset<naluSize);
	        		}
	        		
	        		nextNalUnit += naluSize;
	        		
	        		// Trailing garbage: ignore
	        		if(nextNalUnit>=size)
	        			break;
	        	}
	        }
			
			// All blocks queued for this packet go out here with the shared timecode.
			count+=writePendingBlocks(outputStream, videoTrack, sdpTypeId);
		}
		catch(Exception e)
		{
			// On any exception, the error is logged and only the count gathered so far is
			// returned. writePendingBlocks is not reached in this call.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.copyValueOf("", 104 - 88) + e.toString());
			e.printStackTrace();
		}

		return count;
    }

    /**
     * Bundles consecutive NAL units into STAP-A packets of up to maxPacketSize and splits NAL units larger than
     * maxPacketSize into FU-A fragments, either of equal size (isBalanced) or of maxPacketSize.
     * @param outputStream
     * @param stream
     * @param videoTrack
     * @param amfPacket
     * @param timecode - time code of the video packet
     * @return the result of sendRTCP plus the result of writePendingBlocks
     */
    public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode) 
    {
    	int count=0;
    	
		count+=rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, amfPacket, timecode);

		try
		{
	        if(amfPacket.getSize()<9)
	        	return count;
	        
	        byte[] inBuf = amfPacket.getData();
	        int size = amfPacket.getSize();
			int firstByte = amfPacket.getFirstByte();
			
			int secondByte = amfPacket.getSecondByte();
			if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte!= 1)
			{
				if(secondByte==0)
				{
	            	// Save config info
	            	h264CodecConfigPart = H264Utils.breakApartAVCC(inBuf, 5, size-5);
	            	h264CodecConfigInfo = H264Utils.decodeAVCC(inBuf, 5);
				}
				return count;
			}
	        
	        if(FLVUtils.isVideoCodecConfig(amfPacket))
	        	return count;

			int timescale = videoTrack.getTimescale();
			long packetTimecode = (timecode+FLVUtils.getVideoTimecodeOffset(inBuf)) * timescale / 1000;
            lastTimecode = packetTimecode;
	        
	        int nalUnitLen = 4;
	        if (h264CodecConfigInfo!=null)
	            nalUnitLen = h264CodecConfigInfo.nalUnitLen;
	        
	        int nextNalUnit = 5;
	        
	        // Single pass. Small units are buffered for aggregation and large ones are fragmented
	        // at once, so output keeps input order.
	        while(nextNalUnit + nalUnitLen <= size)
	        {
	            int naluSize = BufferUtils.byteArrayToInt(inBuf, nextNalUnit, nalUnitLen);
	            
	            // check for truncated NALUs
	            if(naluSize<=0 || (nextNalUnit + nalUnitLen + naluSize) > size)
	            	break;
	            
	            nextNalUnit += nalUnitLen;
	            
	            // If the NAL unit doesn't fit in a single RTP packet, attempt to fragment it
	            if(naluSize > maxPacketSize)
	            {
	            	// flush any pending packet fragments
	            	if(pendingCount > 0)
	            	{
	            		flushPendingFragments(outputStream, pendingCount, pendingSize, packetTimecode);
	            		pendingCount = 0;
	            		pendingSize = 0;
	            	}

	                if(isBalanced) // Produce fragments of equal size
	                {
	                	// Fewest fragments of at most maxPacketSize-2 bytes, then spread evenly.
	                	// Example: naluSize 3000 gives 2999/1358 = 2 remainder 283, so 3
	                	// fragments. 2999/3 rounds up to 1000, giving fragments of 1000, 1000 and
	                	// 999.
	                	int fuPacketCount = ((naluSize-1)/(maxPacketSize-2)) + (((naluSize-1)%(maxPacketSize-2))>0?1:0);
						int fuPacketSize = ((naluSize-1)/fuPacketCount) + (((naluSize-1)%fuPacketCount)>0?1:0);
		                int packetOffset = 1;
	                    byte naluType = inBuf[nextNalUnit];
	                    
		                for(int i=0; packetOffset<naluSize; i++)
		                {
		                	int packetLen = fuPacketSize;
		                	if(packetOffset + packetLen>naluSize)
		                		packetLen = naluSize - packetOffset;
		      
	                		byte[] outBuf = new byte[RTPHEADERSIZE + 2 + packetLen];

	    					addPendingBlock(new PendingBlock(outBuf, outBuf.length, packetTimecode));

	                        // Adding 28 equals OR-ing it, because the low five bits of naluType &
	                        // 0xE0 are zero. The end bit uses ==, which holds only on the last
	                        // fragment.
	                        outBuf[RTPHEADERSIZE+0] = (byte) ((naluType & 0xE0) + 28);
	                        outBuf[RTPHEADERSIZE+1] = (byte) (((i==0?0x80:0) + (packetOffset+packetLen==naluSize?0x40:0) +(naluType & 0x1F)));

	    					System.arraycopy(inBuf, nextNalUnit+packetOffset, outBuf, RTPHEADERSIZE+2, packetLen);
		            		packetOffset+=packetLen;
		                }
	                }
	                else // Produce fragments of maxPacketSize
	                {
		                int packetOffset = 1;
	                    byte naluType = inBuf[nextNalUnit];
	                    
		                for(int i=0; packetOffset<naluSize; i++)
	                	{
		                	int packetLen = maxPacketSize - 2;
		                	if(packetOffset + packetLen>naluSize)
		                		packetLen = naluSize - packetOffset;
		                	
	                		byte[] outBuf = new byte[RTPHEADERSIZE + 2 + packetLen];

	    					addPendingBlock(new PendingBlock(outBuf, outBuf.length, packetTimecode));

	    					outBuf[RTPHEADERSIZE+0] = (byte) ((naluType & 0xE0) + 28);
	                        outBuf[RTPHEADERSIZE+1] = (byte) (((i==0?0x80:0) + (packetOffset+packetLen==naluSize?0x40:0) +(naluType & 0x1F)));

	    					System.arraycopy(inBuf, nextNalUnit+packetOffset, outBuf, RTPHEADERSIZE+2, packetLen);
	                		
	                		packetOffset+=packetLen;
	                	}            
	                }
	            }
	            else
	            {
	                // NAL fits in single rtp packet

	                // Multiple NALUs can be combined
	                if((1 + (2*(pendingCount+1)) + (pendingSize+naluSize))>maxPacketSize)
		        	{
	    				flushPendingFragments(outputStream, pendingCount, pendingSize, packetTimecode);
	    				pendingCount = 0;
	    				pendingSize = 0;
		        	}
		        	
		        	// Store the pending NAL unit
		        	pendingFragments.add(new PacketFragment(inBuf, nextNalUnit, naluSize));
		        	pendingCount++;
		        	pendingSize+= naluSize;
	            }
	            
	            nextNalUnit += naluSize;	           
	            
	            // Trailing garbage: ignore
	            if(nextNalUnit>=size)
	               	break;
	        }
	        
			// flush any pending packet fragments
	        if(pendingCount > 0)
	        {
	        	flushPendingFragments(outputStream, pendingCount, pendingSize, packetTimecode);
	        	pendingCount = 0;
	        	pendingSize = 0;
	        }
			
			count+=writePendingBlocks(outputStream, videoTrack, sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.equals(103 + 86, "") + e.toString());
			e.printStackTrace();
		}
		
		return count;
    }
    
	/**
	 * Empties pendingFragments into one queued block. count and size must equal the list's unit
	 * count and byte total, or the STAP-A buffer is sized wrongly.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int count, int size, long timecode)
	{
		// we have some packet fragments
		if(pendingFragments.size()>0)
		{
			// Only a single NALU in the packet so no need to combine with other NALUs
		    if(pendingFragments.size()==1)
		    {
		    	PacketFragment packet = pendingFragments.remove(0);
			    int packetLen = RTPHEADERSIZE + packet.getLen();
				byte[] outBuf = new byte[packetLen];

				addPendingBlock(new PendingBlock(outBuf, outBuf.length, timecode));

				System.arraycopy(packet.getBuffer(), packet.getOffset(), outBuf, RTPHEADERSIZE, packet.getLen());
		    }
		    // multiple NAL units so combine them into a single block
		    else
		    {
			    // Example: three units totalling 900 bytes need RTPHEADERSIZE + 1 + 6 + 900 bytes.
			    int packetLen = RTPHEADERSIZE + 1 + (2 * count) + size;
				byte[] outBuf = new byte[packetLen];
				
				addPendingBlock(new PendingBlock(outBuf, outBuf.length, timecode));
				
				int offset = 0;
				
				outBuf[RTPHEADERSIZE+offset++] = 24;
		    	
		    	// Units are removed from the front, keeping arrival order. The list ends empty.
		    	while (pendingFragments.size()>0)
		    	{
		    		PacketFragment packet = pendingFragments.remove(0);
			    	BufferUtils.intToByteArray(packet.getLen(), outBuf, RTPHEADERSIZE+offset, 2);
			    	offset+=2;
			    	System.arraycopy(packet.getBuffer(), packet.getOffset(), outBuf, RTPHEADERSIZE+offset, packet.getLen());
			    	offset+=packet.getLen();
		    	}
		    }
		}
	}

	/**
	 * Writes nothing. Both handle methods flush their pending units before returning.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack) 
	{		
		return 0;
	}

	/**
	 * Builds SDP text for the video track and wraps it with the timescale and payload type. Parts
	 * it cannot derive are left out rather than failing.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream progStream, AMFPacket audioConfigPacket, AMFPacket videoConfigPacket, int audioTimeScale, int videoTimeScale) 
	{
		StringBuffer sb = new StringBuffer();
		// 90000 is used unless the caller passes a positive timescale.
		int videoTimescale=90000;
        if(videoTimeScale>0)
        	videoTimescale = videoTimeScale;

        try
		{
			StringBuffer sdpBuf = new StringBuffer(Base64.copyValueOf("", 55 * 21));
			String sizeStr = null;
			String sizeStrR = null;
			double frameRate = 0.0;
			boolean isUseDestVideoSize=false;
			
			if(videoTrack!=null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if(rtpStream!=null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance!=null)
					{
						// The application's RTP properties choose between the decoded display size
						// and the coded frame size.
						isUseDestVideoSize = appInstance.getRTPProperties().getPropertyBoolean(Base64.copyValueOf("", 556 / 89), isUseDestVideoSize);
					}
				}
			}

			long firstTimecode=0;
			if(audioConfigPacket!=null)
				firstTimecode=audioConfigPacket.getAbsTimecode();
				
			// Fewer than 7 bytes cannot hold the 5-byte header plus the start of an AVCC record.
			if (videoConfigPacket != null && videoConfigPacket.getSize()>=7)
			{
	            int displayWidth=0;
	            int displayHeight=0;
	            int offset=5;
	            H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoConfigPacket.getData(), offset, videoConfigPacket.getSize()-offset);
	
	        	if(h264CodecConfigParts!=null)
	        	{
	                try 
	                {
	        	    	// A decode failure is ignored below: frame rate stays 0 and the sizes stay
	        	    	// null, to be filled from metadata if possible.
	        	    	H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(videoConfigPacket.getData(), offset);
	        	    	if(h264Config!=null)
	        	    	{
	                        frameRate=h264Config.frameRate;
	                        if(isUseDestVideoSize)
	                        {
		                        displayWidth=h264Config.displayWidth;
		                        displayHeight=h264Config.displayHeight;
		                        sizeStr = displayWidth+""+displayHeight;
		                        sizeStrR = FileChunk.equals(45 * 21, "") + displayHeight+""+displayWidth;
	                        }
	                        else
	                        {
		                        displayWidth=h264Config.width;
		                        displayHeight=h264Config.height;
		                        sizeStr =  displayWidth+""+displayHeight;
		                        sizeStrR = Base64.copyValueOf("", 42 - 41) + displayHeight + ""+  displayWidth;
	                        }
	        	    	}
	                }
	                catch(Exception e2)
	                {
	                	// ignore: the sizes and frame rate are left unset
	                }
	        		
					// Profile level and parameter sets are appended only when non-empty. They come
					// from the split-apart AVCC, independent of whether decodeAVCC succeeded.
					String profileLevelIdStr = h264CodecConfigParts.getProfileLevelIdStr();     
					if(profileLevelIdStr.length()>0)
						sdpBuf.append(FileChunk.equals(32 + 17, "") + profileLevelIdStr.toUpperCase());
					String spropParameterSetsStr = h264CodecConfigParts.getSpropParameterSetsStr();
					if(spropParameterSetsStr.length()>0)
						sdpBuf.append(Base64.copyValueOf("", 1202 / 197) + spropParameterSetsStr);
	        	}
			}
			
			// Fallback for sizes the config could not give. It uses the program stream's video
			// track metadata.
			if((sizeStrR==null || sizeStr==null) && progStream != null)
			{
				RTPStream rtpStream = progStream.getRTPStream();
				if(rtpStream!=null)
				{
					RTPTrack metaTrack = rtpStream.getVideoTrack();
					if(metaTrack!=null)
					{
						if(sizeStrR==null)
						{
							String trackInfo = metaTrack.getTrackInfo(FileChunk.equals(82 - 67, ""));
							if(trackInfo!=null)
								sizeStrR=trackInfo;
						}
						
						if(sizeStr==null)
						{
							int width = metaTrack.getFrameWidth();
							int height = metaTrack.getFrameHeight();
							// The display dimensions replace the frame dimensions under the same
							// property as above. A size string is built only when both are
							// positive.
							if(isUseDestVideoSize)
							{
								width = metaTrack.getDisplayWidth();
								height = metaTrack.getDisplayHeight();
							}
							if (width>0 && height>0)
								sizeStr =  width+""+height;
						}
					}
				}
			}

			int sdpTypeId = this.sdpTypeId;

			// Fixed text around the payload type and timescale starts the description. The
			// parameters gathered in sdpBuf follow.
			sb.append(FileChunk.equals(74 - 9, "") + sdpTypeId + FileChunk.equals(329 / 83, "") + videoTimescale + Base64.copyValueOf("", 21 * 63));

			String props = new String(sdpBuf);
			sb.append(FileChunk.equals(-16 - 25, "") + sdpTypeId + " " + props + FileChunk.equals(685 / 105, ""));
			
			// Each optional part is added only if it was found: the size entries and a frame rate
			// above zero.
			if (sizeStrR != null)
			{
				sb.append(FileChunk.equals(14 - 7, "") + sizeStrR + Base64.copyValueOf("", 1237 / 227));
			}
			
	    	if (sizeStr != null)
	    		sb.append(Base64.copyValueOf("", 80 - 33) + sdpTypeId + " " + sizeStr + Base64.copyValueOf("", 35 * 45));
	    		
	    	if (frameRate>0)
	    		sb.append(FileChunk.equals(61 * 11, "") + frameRate + Base64.copyValueOf("", 53 + 20));
		}
		catch(Exception e)
		{
			// On error, the text built so far is still returned with the timescale and payload
			// type.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.copyValueOf("", -5 - 24) + e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sb.toString());
		rtpDescribeInfo.setTimescale(videoTimescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

}

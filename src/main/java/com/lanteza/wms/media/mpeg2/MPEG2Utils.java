/*
 * Finds MPEG-2 video start codes (00 00 01 followed by a type byte) and reads headers from them.
 * decodeConfigBytes parses a sequence header and its extension from a byte range into an
 * MPEG2CodecConfigInfo. extractCodecBytes copies those header bytes out of an RTP packet. One
 * formatPacket splits a packet into per-picture packets with frame types and timing, and the other
 * only tags a packet's frame type. debugPacket prints what it finds. The packet methods scan
 * toArray() up to getSize().
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int ff_mpeg2_aspect[][] = {{0, 0}, {0, 0}, {4, 3}, {16, 9}, {221, 100}};
	public static final double ff_mpeg1_aspect[] = {0.0, 1/1.0, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015};

	/**
	 * Numerator/denominator pairs indexed by the 4-bit frame_rate_code. Entry 0 has a zero
	 * denominator, so no rate is derived from it, and codes 9 to 15 fall past the end.
	 */
	public static final int ff_frame_rate_tab[][] = {{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}};
	static long unsetValue = -1;
	
	/**
	 * Scans the range for a sequence-header start code and parses what follows into a new
	 * MPEG2CodecConfigInfo. Scanning continues after a parse, so a later sequence header in the
	 * range overwrites the fields, and a range with none returns all zeros.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte configBytes[], int offset, int len)
	{
		MPEG2CodecConfigInfo ci = new MPEG2CodecConfigInfo();
		
		for(int i=0;i<len-5;i++)
		{
	        if (	configBytes[i+offset+0]  == 0x00 &&
	        		configBytes[i+offset+1]  == 0x00 &&
	        		configBytes[i+offset+2]  == 0x01 &&
	        		configBytes[i+offset+3]  == (byte)0xB3)
	        {
	        	int seqhdrSize = len - (i+4);
	        	if(seqhdrSize<=0)
	        		break;
	        	byte seqHdr[] = new byte[seqhdrSize];
	        	System.arraycopy(configBytes, i+offset+4, seqHdr, 0, seqHdr.length);
	        	
	        	BitReader br = new BitReader(seqHdr);
 
	        	ci.frameWidth = br.getInt(12);
	        	ci.frameHeight = br.getInt(12);
	        	ci.aspect_ratio_info = br.getInt(4);
	        	
	        	if(ci.aspect_ratio_info < ff_mpeg2_aspect.length)
	        	{
	        		ci.aspect_num = ff_mpeg2_aspect[ci.aspect_ratio_info][0];
	        		ci.aspect_den = ff_mpeg2_aspect[ci.aspect_ratio_info][1];
	        	}
	        	
	        	ci.frame_rate_index = br.getInt(4);
	 
	        	if(ci.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[ci.frame_rate_index][1]>0)
	        		ci.frameRate = (double)ff_frame_rate_tab[ci.frame_rate_index][0]/(double)ff_frame_rate_tab[ci.frame_rate_index][1];
	        	
	        	// Skips bit_rate_value (18 bits), a marker bit and vbv_buffer_size_value (10
	        	// bits), then constrained_parameters_flag. Each quantiser matrix loaded below is
	        	// 64 eight-bit values.
	        	br.skip(29);
	        	br.skip(1);
	        	
	        	int loadIntraQuantiserMatrix = br.getInt(1);
	        	if(loadIntraQuantiserMatrix>0)
	        		br.skip(64*8);
	        	
	        	int loadNonIntraQuantiserMatrix = br.getInt(1);
	        	if(loadNonIntraQuantiserMatrix>0)
	        		br.skip(64*8);

	        	if(br.remaining() <= 0)
	        		break;
	        	
	        	// look to see if we have an extension header
	        	br.getInt(16);
	        	int extStart = br.getInt(16);
	        	if(extStart == 0x1B5)
	        	{
	        		// Sequence Extension
	        		br.skip(4);
	        		ci.escx = br.getInt(1);
	        		ci.profile = br.getInt(3);
	        		ci.level = br.getInt(4);
	        		ci.progressive = (br.getInt(1)>0);
	        		br.skip(2); // chroma_format
	        		int width_ext =br.getInt(2);
	        		// The 2-bit size extensions sit above the 12-bit base; for example, width_ext
	        		// 1 with a base of 0 gives 4096.
	        		if(width_ext>0)
	        			ci.frameWidth = (width_ext<<12)|ci.frameWidth;
	        		
	        		int height_ext =br.getInt(2);
	        		if(height_ext>0)
	        			ci.frameHeight = (height_ext<<12)|ci.frameHeight;
	        	}
	        }
	    }

		ci.displayWidth = ci.frameWidth;
		ci.displayHeight = ci.frameHeight;
		// Display width follows the aspect ratio at the coded height. For 720x480 with code 3
		// (16/9) it is 480*16/9 = 853 after integer division.
		if(ci.aspect_num>0 && ci.aspect_den>0)
		{
			ci.displayWidth = (ci.displayHeight * ci.aspect_num / ci.aspect_den);
		}
		
		return ci;
	}
	
	/**
	 * Returns the sequence header plus at most one sequence extension directly after it, joined
	 * into one array. Returns null when the packet has no sequence header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] buf = null;

		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return buf;

		byte[] nal;
		boolean hasSeqHead = false;
		int scs = -1;
		boolean last_was_I = false;

		List<PacketFragment> fragList = null;
		PacketFragment pkt;
		int len;

		fragList = new ArrayList<PacketFragment>();
		len = 0;

		// Each start code ends the segment begun at scs, which is judged only once its end is
		// known. Start codes beginning in the last five bytes are not found.
		for (int i = 0; i < size - 5; i++)
		{
			if (data[i + 0] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01 && 
				((data[i + 3] & 0xF0) == 0xB0 || data[i + 3] == 0x00 || data[i + 3] == 0x01 || data[i + 3] == (byte) 0xAF))
			{
				if (scs >= 0)
				{
					if (data[scs + 0] == 0x00 && data[scs + 1] == 0x00 && data[scs + 2] == 0x01 && (data[scs + 3] == (byte) 0xB3 || data[scs + 3] == (byte) 0xB5))
					{
						if (data[scs + 3] == (byte) 0xB3)
							hasSeqHead = true;

						// A sequence header is always kept, but an extension only when the segment
						// just before it was a sequence header. For example, 0xB3, 0xB5, 0xB8,
						// 0xB5 keeps the first two and drops the others.
						if (data[scs + 3] == (byte) 0xB3 || last_was_I)
						{
							pkt = new PacketFragment(data, scs, i - scs);
							fragList.add(pkt);
							len += (i - scs);
						}

						if (data[scs + 3] == (byte) 0xB3)
							last_was_I = true;
						else
							last_was_I = false;
					} else
						last_was_I = false;
				}
				
				scs = i;
			}
		}

		if (scs >= 0)
		{
			if (data[scs + 0] == 0x00 && data[scs + 1] == 0x00 && data[scs + 2] == 0x01 && (data[scs + 3] == (byte) 0xB3 || data[scs + 3] == (byte) 0xB5))
			{
				if (data[scs + 3] == (byte) 0xB3)
					hasSeqHead = true;

				if (data[scs + 3] == (byte) 0xB3 || last_was_I)
				{
					pkt = new PacketFragment(data, scs, size - scs);
					fragList.add(pkt);
					len += (size - scs);
				}
			}
		}

		if (hasSeqHead && fragList.size() >= 1)
		{
			nal = new byte[len];
			int offset = 0;
			for (PacketFragment fragment : fragList)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), nal, offset, fragment.getLen());
				offset += fragment.getLen();
			}
			buf = nal;
		}
		return buf;
	}
	
	/**
	 * Prints the packet's timecode and offset, then each position where a four-byte window matches
	 * a start code in debugMap. The frame type it prints comes from the last picture header in the
	 * packet.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return;

		Map<Long, String> debugMap = new HashMap<Long,String>();
		debugMap.put(new Long(0x000001B7L), FileChunk.equals(70 + 53, ""));
		debugMap.put(new Long(0x000001b3L), FileChunk.equals(14 + 38, ""));
		debugMap.put(new Long(0x000001B8L), FileChunk.equals(-9 - -15, ""));
		debugMap.put(new Long(0x00000100L), Base64.copyValueOf("", 17 * 41));
		debugMap.put(new Long(0x00000101L), Base64.copyValueOf("", 1153 / 173));
		debugMap.put(new Long(0x000001AFL), FileChunk.equals(762 / 187, ""));
		debugMap.put(new Long(0x000001B5L), Base64.copyValueOf("", 8 - 32));
		debugMap.put(new Long(0x000001b2L), FileChunk.equals(5 * 55, ""));
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.copyValueOf("", 2 - 55)+packet.getTimecode()+FileChunk.equals(37 + 22, "")+packet.getTimeoffset()+FileChunk.equals(-17 - -20, ""));
		
		int frameType = 2; // default to P frame
        for (int i = 0; i < size - 3; i++)
        {
        	long nalType = BufferUtils.byteArrayToLong(data,i,4);
        	
        	String nalTypeName = debugMap.get(new Long(nalType));
        	if(nalTypeName != null)
        		sb.append(nalTypeName+FileChunk.equals(586 / 110, "")+i+"\n");
        	
        	if (data[i + 0] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01 && data[i + 3] == 0x00)
        	{
        		BitReader bits = new BitReader(data, i+4, data.length-(i+4));
        		// Skips the 10-bit temporal_reference to reach the 3-bit picture_coding_type.
        		bits.skip(10);
    			int pic_type = bits.getInt(3);
    			if (pic_type == 1)	// I frame
    				frameType = 1;
    			else if (pic_type == 3 || pic_type == 4)	// B frame
    				frameType = 3;
        	}

        }
		sb.append(FileChunk.equals(74 + 58, ""));
		
		System.out.println(sb.toString().replace(FileChunk.equals(95 + 7, ""), FLVUtils.frameTypeToString(frameType)));
		
	}

	/**
	 * Splits a packet holding several pictures into one clone per picture, each tagged with its
	 * frame type and given millisecond timing from startTimecode. A single picture reuses the
	 * packet itself whole, and a packet with no picture yields an empty list.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long startTimecode)
	{
		List<RTPPacket> packetList = new ArrayList<RTPPacket>();

		int size = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return packetList;

		int frameRateNum = 0;
		int frameRateDen = 0;

		int i, x, seqStartIndex = -1;
		int frameStartIndex = 0;
		int numFrames = 0;
		int frameType = 2; // default to P frame
		int lastFrameType = 2; // default to P frame
		// A 00 00 01 prefix spans three bytes, so stepping by 3 still lands on one of them. Bytes
		// above 1 cannot be part of it, and the look-back of up to two bytes finds where it
		// starts.
		for (i = 0; i < size - 3; i+=3)
		{
			if ((data[i] & 0xff) > 0x01)
				continue;
			boolean foundStartTag = false;
			for (x = 0; x <= 2; x++)
			{
				if (i - x < 0)
					break;
				if (data[i - x + 0] == 0x00 && data[i - x + 1] == 0x00 && data[i - x + 2] == 0x01)
				{
					foundStartTag = true;	
					i -= x;
					break;
				}
			}

			if (!foundStartTag)
				continue;

			if (data[i + 0] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01 && data[i + 3] == (byte) 0xB3)
			{
				if (size - i >= 8)
				{
					// The low nibble of the eighth byte is frame_rate_code; the bits before it are
					// 12+12 bits of size and 4 bits of aspect.
					int frameIndex = (data[i + 7] & 0x0F);
					if (frameIndex < ff_frame_rate_tab.length)
					{
						frameRateNum = ff_frame_rate_tab[frameIndex][0];
						frameRateDen = ff_frame_rate_tab[frameIndex][1];
					}
				}
				seqStartIndex = i;
			}

			if (data[i + 0] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01 && data[i + 3] == (byte) 0x00)
			{
				lastFrameType = frameType;	
				
				frameType = 2;

				if (size - i >= 6)
				{
					// Byte 5 holds the last two temporal_reference bits and then
					// picture_coding_type, hence the shift by 3.
					int pic_type = (data[i + 5] >> 3) & 0x07;
					if (pic_type == 1)	// I frame
						frameType = 1;
					else if (pic_type == 3 || pic_type == 4)	// B frame
						frameType = 3;
				}
				numFrames++;
				// Meeting picture n+1 closes picture n. A sequence header seen since then moves
				// the start back to that header, so a header ahead of the first picture stays with
				// it. Clearing seqStartIndex means each header is used only once.
				if (numFrames > 1)
				{
					RTPPacket pkt = packet.clone();
					if (seqStartIndex >= 0)
						frameStartIndex = seqStartIndex;
					seqStartIndex = -1;
					pkt.setFrameType(lastFrameType);
					pkt.clearFragments();
					pkt.addFragment(new PacketFragment(data, frameStartIndex, i - frameStartIndex));
					packetList.add(pkt);
				}
				frameStartIndex = i;
			}
		}
		if (numFrames == 1)
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(data, 0, size));
			packetList.add(packet);
		} else if (numFrames > 1)
		{
			RTPPacket pkt = packet.clone();
			pkt.setFrameType(frameType);
			pkt.clearFragments();
			pkt.addFragment(new PacketFragment(data, frameStartIndex, size - frameStartIndex));
			packetList.add(pkt);

			// With no sequence header the timing falls back to 25 frames per second, which is 40
			// ms per frame.
			if (frameRateNum <= 0 || frameRateDen <= 0)
			{
				frameRateNum = 25;
				frameRateDen = 1;
			}
			// set timecode of all frames
			long frameStart;
			// walk backwards so each I/P frame's offset covers the B frames that follow it
			int backIndex = 0;
			// Index 0 is never visited and keeps the clone's timing. The arithmetic is in integer
			// milliseconds: at 30000/1001, frame 1 starts 33 ms after startTimecode. At 25 fps
			// with [I, P, B, B] and a start of 1000, the B frames get 1120 and 1080 with offset 0.
			// P gets 1040 with timecode 1160, so its offset is 120.
			for (i = packetList.size() - 1; i >= 1; i--)
			{
				RTPPacket frameRTP = packetList.get(i);
				int rtpFrameType = frameRTP.getFrameType();
				frameStart = startTimecode + ((i) * frameRateDen * 1000) / frameRateNum;
				long timecode = frameStart;
				if (rtpFrameType == 3)
				{
					backIndex++;
				} else 
				{
					timecode = startTimecode + ((i + (backIndex > 0 ? backIndex + 1 : 0)) * frameRateDen * 1000) / frameRateNum;
					backIndex = 0;
				}

				frameRTP.setTimecodeMillis(frameStart);
				frameRTP.setTimeoffset(timecode - frameStart);
			}
		}
		return packetList;
	}
	
	/**
	 * Tags the packet with the type of its first picture header, or P if it has none, and makes
	 * the whole payload its single fragment. Returns false only when the payload array is null.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] pattern)
	{
		int size = rtpPacket.getSize();
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return false;

		int i;
		int frameType = 2; // default to P frame
		for (i = 0; i < size - 5; i++)
		{
			if (	data[i + 0] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01 &&
					data[i + 3] == 0x00)
			{
				if (size - i >= 6)
				{
					int pic_type = (data[i + 5] >> 3) & 0x07;
					if (pic_type == 1)	// I frame
						frameType = 1;
					else if (pic_type == 3 || pic_type == 4)	// B frame
						frameType = 3;
				}
				break;
			}
		}
		
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(data, 0, size));
		
		return true;
	}
}

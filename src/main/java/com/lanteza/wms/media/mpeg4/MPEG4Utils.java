/*
 * Scans MPEG-4 part 2 bytes for start codes (00 00 01 plus a code byte). decodeConfigBytes reads
 * profile and level at code 0xB0 and hands the first video object layer header to decodeVOL, which
 * fills the info object bit by bit. extractCodecBytes cuts the headers in front of the first 0xB6
 * out of a packet, and formatPacket reads that plane's coding type.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 part 2 video: the visual object sequence and video object layer headers (the codec
 * configuration) and the frame type of a video object plane.
 */
public class MPEG4Utils
{
	/**
	 * Pixel aspect numerator and denominator for aspect_ratio_info 1 to 5; row 0 is never read.
	 */
	private static final int[][] PAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] data, int i)
	{
		return data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01;
	}

	private static boolean isVOLStart(int code)
	{
		return code >= 0x20 && code <= 0x2F;
	}

	/**
	 * Parses the configuration: profile and level from the visual object sequence header, frame
	 * size, pixel aspect ratio and frame rate from the video object layer header.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		if (data == null || len < 4)
			return null;
		MPEG4CodecConfigInfo ci = new MPEG4CodecConfigInfo();
		boolean foundVOL = false;
		int end = offset + len;
		// The bound keeps data[i + 4] readable, which the 0xB0 branch needs.
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xFF;
			if (code == 0xB0)
			{
				ci.profile_and_level_indication = data[i + 4] & 0xFF;
				int pli = ci.profile_and_level_indication;
				// 0xF0 to 0xF7 give profile 0x0F, all else 0; level is always the low nibble, so
				// 0xF5 gives profile 0x0F, level 5.
				if (pli >= 0xF0 && pli <= 0xF7)
					ci.profile = 0x0F;
				else
					ci.profile = 0;
				ci.level = pli & 0x0F;
			}
			else if (isVOLStart(code) && !foundVOL)
			{
				// Only the first layer header is decoded; any exception while decoding it discards
				// the whole result.
				try
				{
					decodeVOL(data, i + 4, end - (i + 4), ci);
					foundVOL = true;
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		// Without a layer header there are no sizes, so profile and level alone yield null.
		if (!foundVOL)
			return null;
		return ci;
	}

	private static void decodeVOL(byte[] data, int offset, int len, MPEG4CodecConfigInfo ci)
	{
		BitReader br = new BitReader(data, offset, len);
		br.skip(1);		// random_accessible_vol
		ci.vo_type = br.getInt(8);
		ci.vo_ver_id = 1;
		if (br.getInt(1) == 1)		// is_object_layer_identifier
		{
			ci.vo_ver_id = br.getInt(4);
			br.skip(3);		// video_object_layer_priority
		}
		ci.aspect_ratio_info = br.getInt(4);
		// 15 reads an explicit ratio, 1 to 5 use the table, and 0 or 6 to 14 set no ratio here.
		if (ci.aspect_ratio_info == 15)
		{
			ci.aspect_ratio_info_num = br.getInt(8);
			ci.aspect_ratio_info_den = br.getInt(8);
		}
		else if (ci.aspect_ratio_info > 0 && ci.aspect_ratio_info < PAR_TABLE.length)
		{
			ci.aspect_ratio_info_num = PAR_TABLE[ci.aspect_ratio_info][0];
			ci.aspect_ratio_info_den = PAR_TABLE[ci.aspect_ratio_info][1];
		}
		ci.vol_control_parameters = br.getInt(1);
		if (ci.vol_control_parameters == 1)
		{
			br.skip(2);		// chroma_format
			br.skip(1);		// low_delay
			if (br.getInt(1) == 1)		// vbv_parameters
				br.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		ci.shape = br.getInt(2);
		if (ci.shape == 3 && ci.vo_ver_id != 1)
			br.skip(4);
		br.skip(1);		// marker
		ci.time_base_den = br.getInt(16);
		br.skip(1);		// marker
		ci.fixed_vop_rate = br.getInt(1);
		if (ci.fixed_vop_rate == 1)
		{
			int bits = 1;
			// bits is the smallest count with 2^bits >= time_base_den, at least 1: 30000 needs 15
			// bits, and num 1001 gives 30000 / 1001 = 29.97.
			while ((1 << bits) < ci.time_base_den)
				bits++;
			ci.time_base_num = br.getInt(bits);
			if (ci.time_base_num > 0)
				ci.frameRate = (double) ci.time_base_den / ci.time_base_num;
		}
		// Width and height are read only for shape 0; other shapes leave them unset here.
		if (ci.shape == 0)
		{
			br.skip(1);
			ci.frameWidth = br.getInt(13);
			br.skip(1);
			ci.frameHeight = br.getInt(13);
			br.skip(1);
			ci.progressive_frame = br.getInt(1) == 1 ? 0 : 1;		// interlaced flag
		}
		ci.displayWidth = ci.frameWidth;
		ci.displayHeight = ci.frameHeight;
		// Only width is scaled, with integer division: 704 at 12:11 gives 704 * 12 / 11 = 768.
		if (ci.aspect_ratio_info_num > 0 && ci.aspect_ratio_info_den > 0)
			ci.displayWidth = ci.frameWidth * ci.aspect_ratio_info_num / ci.aspect_ratio_info_den;
	}

	/**
	 * The configuration at the front of a key frame: the bytes from the first header up to the
	 * first video object plane, when they hold a video object layer header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] data = packet.toArray();
		if (data == null)
			return null;
		int size = packet.getSize();
		int start = -1;
		boolean hasVOL = false;
		for (int i = 0; i + 3 < size; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xFF;
			// The first 0xB6 ends the scan: bytes are returned only if a header start and a layer
			// header came before it; with no 0xB6 at all the result is null.
			if (code == 0xB6)
			{
				if (start >= 0 && hasVOL)
				{
					byte[] config = new byte[i - start];
					System.arraycopy(data, start, config, 0, config.length);
					return config;
				}
				return null;
			}
			// The config starts at the first 0xB0, 0xB5 or code up to 0x2F, a range that covers
			// the layer codes 0x20 to 0x2F.
			if (start < 0 && (code == 0xB0 || code <= 0x2F || code == 0xB5))
				start = i;
			if (isVOLStart(code))
				hasVOL = true;
		}
		return null;
	}

	/**
	 * Sets the frame type of the packet from its video object plane (I 1, P 2, B 3) and makes the
	 * whole payload its one fragment.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int size = rtpPacket.getSize();
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return false;
		int frameType = 2;
		for (int i = 0; i + 4 < size; i++)
		{
			if (isStartCode(data, i) && (data[i + 3] & 0xFF) == 0xB6)
			{
				// Coding type is the top two bits of the byte after 0xB6: 0 gives 1, 2 gives 3,
				// and 1 and 3 keep 2; 0x80 gives frame type 3.
				int vopCodingType = (data[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				break;
			}
		}
		rtpPacket.setFrameType(frameType);
		// Earlier fragments are dropped and replaced by one covering bytes 0 to size of the array.
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(data, 0, size));
		return true;
	}
}

/*
 * Stand-in (stubs/): a small working replacement for the MP3 frame-header parsing of the buffered
 * MP3 decoder package that the server was built with, which no registry serves. Written from its
 * callers; the MPEG audio tables come from jlayer's Header.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Finds and decodes MPEG audio (layer I, II, III) frame headers held in byte arrays.
 */
public class MP3BufferedDecoder
{
	private static final byte INITIAL_SYNC = 0;
	private static final byte STRICT_SYNC = 1;

	// version, layer and sampling frequency: what stays the same from frame to frame
	private static final int SYNCWORD_MASK = 0xFFFE0C00;

	/**
	 * The first four bytes of data as a frame header, or 0 when they are not one: no sync bits,
	 * or a reserved version, layer, bit rate or sampling frequency. With STRICT_SYNC the header
	 * must also match the last one decoded with INITIAL_SYNC into hd.
	 */
	public static int syncHeader(byte syncmode, byte[] data, MP3HeaderData hd)
	{
		if (data == null || data.length < 4)
			return 0;
		int header = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		if (((header >>> 19) & 3) == 1 || ((header >>> 17) & 3) == 0 || ((header >>> 12) & 0xF) == 0xF || ((header >>> 10) & 3) == 3)
			return 0;
		if (syncmode == STRICT_SYNC && hd.syncword != 0 && (header & SYNCWORD_MASK) != hd.syncword)
			return 0;
		return header;
	}

	/**
	 * Decodes a header found by syncHeader into hd; with INITIAL_SYNC it also becomes the
	 * header that later STRICT_SYNC searches must match.
	 */
	public static void decodeHeader(int header, int syncmode, MP3HeaderData hd)
	{
		int versionBits = (header >>> 19) & 3;
		if (versionBits == 3)
			hd.h_version = Header.MPEG1;
		else if (versionBits == 2)
			hd.h_version = Header.MPEG2_LSF;
		else
			hd.h_version = Header.MPEG25_LSF;
		hd.h_layer = 4 - ((header >>> 17) & 3);
		hd.h_protection_bit = (header >>> 16) & 1;
		hd.h_bitrate_index = (header >>> 12) & 0xF;
		hd.h_sample_frequency = (header >>> 10) & 3;
		hd.h_padding_bit = (header >>> 9) & 1;
		hd.h_mode = (header >>> 6) & 3;
		hd.h_mode_extension = (header >>> 4) & 3;
		if (syncmode == INITIAL_SYNC)
			hd.syncword = header & SYNCWORD_MASK;
	}

	public static int frequency(MP3HeaderData hd)
	{
		return Header.frequencies[hd.h_version][hd.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (hd.h_layer == 1)
			return 384;
		if (hd.h_layer == 2 || hd.h_version == Header.MPEG1)
			return 1152;
		return 576;
	}

	/**
	 * The bytes of the frame that follow its 4-byte header; 0 or less when the bit rate is
	 * free or unknown.
	 */
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int bitrate = hd.bitrate_instant();
		int freq = frequency(hd);
		if (bitrate <= 0 || freq <= 0)
			return 0;
		int framesize;
		if (hd.h_layer == 1)
			framesize = ((12 * bitrate / freq) + hd.h_padding_bit) * 4;
		else if (hd.h_layer == 3 && hd.h_version != Header.MPEG1)
			framesize = (72 * bitrate / freq) + hd.h_padding_bit;
		else
			framesize = (144 * bitrate / freq) + hd.h_padding_bit;
		return framesize - 4;
	}
}

/*
 * Stand-in (stubs/): a small working replacement for the MP3 frame-header holder of the buffered
 * MP3 decoder package that the server was built with, which no registry serves. Written from its
 * callers; the MPEG audio tables come from jlayer's Header.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * The fields of one decoded MPEG audio frame header (see MP3BufferedDecoder.decodeHeader), with
 * the version, layer and mode numbered as jlayer's Header numbers them.
 */
public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	int syncword = 0;

	/**
	 * The frame's bit rate in bits per second; 0 for the free format.
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}

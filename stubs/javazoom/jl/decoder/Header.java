/*
 * Stand-in (stubs/): the server read MP3 files with its own build of the MPEG audio decoder's
 * Header and Bitstream, which no registry serves (the served jlayer 1.0.1 lacks members that the
 * MP3 readers call). This replacement takes their place, written from the callers and the MPEG
 * audio frame header layout; it parses headers only and decodes no audio.
 */
package javazoom.jl.decoder;

/**
 * An MPEG audio (layer I, II, III) frame header, with the frame count and mean bit rate of a
 * variable bit rate file when its first frame carries them (Xing or VBRI frame).
 */
public final class Header
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG25_LSF = 2;
	public static final int MPEG1 = 1;

	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	public static final int FOURTYFOUR_POINT_ONE = 0;
	public static final int FOURTYEIGHT = 1;
	public static final int THIRTYTWO = 2;

	/** Sampling frequencies [version][index]. */
	public static final int[][] frequencies = {{22050, 24000, 16000, 1}, {44100, 48000, 32000, 1}, {11025, 12000, 8000, 1}};

	private static final int[] LSF_L1 = {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0};
	private static final int[] LSF_L23 = {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0};

	/** Bit rates in bits a second [version][layer - 1][index]. */
	public static final int[][][] bitrates = {
		{LSF_L1, LSF_L23, LSF_L23},
		{{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
		 {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
		 {0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}},
		{LSF_L1, LSF_L23, LSF_L23}};

	private int headerBits = 0;
	private int version = MPEG1;
	private int layer = 3;
	private int bitrateIndex = 0;
	private int sampleFrequency = 0;
	private boolean padding = false;
	private int mode = STEREO;
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	/** The frame length less its 4 header bytes. */
	public int framesize = 0;

	/**
	 * Whether the 32 bits are an MPEG audio frame header whose fields are all allowed.
	 */
	static boolean isHeader(int bits)
	{
		if ((bits & 0xFFE00000) != 0xFFE00000)
			return false;
		int versionBits = (bits >>> 19) & 3;
		int layerBits = (bits >>> 17) & 3;
		int bitrateIndex = (bits >>> 12) & 0xF;
		int frequencyIndex = (bits >>> 10) & 3;
		return versionBits != 1 && layerBits != 0 && bitrateIndex != 0 && bitrateIndex != 15 && frequencyIndex != 3;
	}

	/**
	 * The fields of a header; isHeader(bits) must hold.
	 */
	static Header parse(int bits)
	{
		Header h = new Header();
		h.headerBits = bits;
		int versionBits = (bits >>> 19) & 3;
		h.version = versionBits == 3 ? MPEG1 : (versionBits == 2 ? MPEG2_LSF : MPEG25_LSF);
		h.layer = 4 - ((bits >>> 17) & 3);
		h.bitrateIndex = (bits >>> 12) & 0xF;
		h.sampleFrequency = (bits >>> 10) & 3;
		h.padding = ((bits >>> 9) & 1) == 1;
		h.mode = (bits >>> 6) & 3;
		h.framesize = h.calculateFrameLength() - 4;
		return h;
	}

	private int calculateFrameLength()
	{
		int bitrate = bitrates[version][layer - 1][bitrateIndex];
		int frequency = frequencies[version][sampleFrequency];
		if (layer == 1)
			return (12 * bitrate / frequency + (padding ? 1 : 0)) * 4;
		int coefficient = (layer == 3 && version != MPEG1) ? 72 : 144;
		return coefficient * bitrate / frequency + (padding ? 1 : 0);
	}

	// the same stream: version, layer and sampling frequency agree
	boolean sameStream(int bits)
	{
		return (bits & 0xFFFE0C00) == (headerBits & 0xFFFE0C00);
	}

	/**
	 * Reads the frame count and byte count of a Xing/Info or VBRI frame (body without header).
	 */
	void parseVBR(byte[] body, int len)
	{
		int sideInfo = version == MPEG1 ? (mode == SINGLE_CHANNEL ? 17 : 32) : (mode == SINGLE_CHANNEL ? 9 : 17);
		if (sideInfo + 16 <= len && (tag(body, sideInfo, "Xing") || tag(body, sideInfo, "Info")))
		{
			vbr = tag(body, sideInfo, "Xing");
			int flags = int32(body, sideInfo + 4);
			int pos = sideInfo + 8;
			if ((flags & 1) != 0)
			{
				vbrFrames = int32(body, pos);
				pos += 4;
			}
			if ((flags & 2) != 0 && pos + 4 <= len)
				vbrBytes = int32(body, pos);
		}
		else if (32 + 18 <= len && tag(body, 32, "VBRI"))
		{
			vbr = true;
			vbrBytes = int32(body, 32 + 10);
			vbrFrames = int32(body, 32 + 14);
		}
	}

	private static boolean tag(byte[] data, int pos, String tag)
	{
		for (int i = 0; i < 4; i++)
		{
			if (data[pos + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int int32(byte[] data, int pos)
	{
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	public int version()
	{
		return version;
	}

	public int layer()
	{
		return layer;
	}

	public int mode()
	{
		return mode;
	}

	public boolean vbr()
	{
		return vbr;
	}

	public int frequency()
	{
		return frequencies[version][sampleFrequency];
	}

	public int samples_per_frame()
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * The bit rate of the frame, or for a variable bit rate file with frame and byte counts its mean bit rate.
	 */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int) ((long) vbrBytes * 8 * frequency() / ((long) vbrFrames * samples_per_frame()));
		return bitrates[version][layer - 1][bitrateIndex];
	}

	/**
	 * The number of frames in streamsize bytes of this stream.
	 */
	public int max_number_of_frames(int streamsize)
	{
		// If a Xing frame gives no frame count, this stub divides streamsize by the frame length,
		// whereas jlayer's Header returns its stored frame count (0) whenever the Xing flag is
		// set.
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int frameLength = framesize + 4 - (padding ? 1 : 0);
		return frameLength <= 0 ? 0 : streamsize / frameLength;
	}

	/**
	 * The 4 header bytes of the frame.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte) (headerBits >>> 24);
		syncHeader[1] = (byte) (headerBits >>> 16);
		syncHeader[2] = (byte) (headerBits >>> 8);
		syncHeader[3] = (byte) headerBits;
	}

	public String toString()
	{
		return "MPEG audio version " + version + " layer " + layer + " " + bitrate() + " bps " + frequency() + " Hz mode " + mode;
	}
}

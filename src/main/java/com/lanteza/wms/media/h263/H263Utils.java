package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

/**
 * Turns the picture header of a Sorenson Spark frame (FLV video codec 2) into an H.263 picture
 * header; the macroblock data that follows is copied by the caller.
 */
public class H263Utils
{
	// Sorenson picture size codes 2 to 6
	private static final int[][] SPARK_SIZES = {{352, 288}, {176, 144}, {128, 96}, {320, 240}, {160, 120}};
	// H.263 source formats 1 to 5
	private static final int[][] H263_FORMATS = {{128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	/**
	 * Reads the picture header from the reader's place (just after the FLV video tag byte) up to
	 * the macroblock data.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame frame = new H263Frame();
		br.skip(17);		// picture start code
		frame.version = br.getInt(5);
		frame.temporalReference = br.getInt(8);
		int size = br.getInt(3);
		if (size == 0)
		{
			frame.width = br.getInt(8);
			frame.height = br.getInt(8);
		}
		else if (size == 1)
		{
			frame.width = br.getInt(16);
			frame.height = br.getInt(16);
		}
		else if (size < 7)
		{
			frame.width = SPARK_SIZES[size - 2][0];
			frame.height = SPARK_SIZES[size - 2][1];
		}
		frame.pictureType = br.getInt(2);
		frame.deblocking = br.getInt(1) == 1;
		frame.quantizer = br.getInt(5);
		while (br.remaining() > 0 && br.getInt(1) == 1)		// extra information
			br.skip(8);
		return frame;
	}

	private static int sourceFormat(int width, int height)
	{
		for (int i = 0; i < H263_FORMATS.length; i++)
		{
			if (H263_FORMATS[i][0] == width && H263_FORMATS[i][1] == height)
				return i + 1;
		}
		return 0;
	}

	/**
	 * Writes an H.263 picture header: a standard source format where the frame size is one, else
	 * the extended header with a custom picture format.
	 */
	public static void encodeH263Header(BitWriter bw, H263Frame frame)
	{
		int inter = frame.pictureType == H263Frame.PICTURETYPE_INTRA ? 0 : 1;
		bw.putInt(22, 0x20);		// picture start code
		bw.putInt(8, frame.temporalReference);
		bw.putInt(1, 1);		// marker
		bw.putInt(1, 0);		// H.261 distinction
		bw.putInt(3, 0);		// split screen, document camera, freeze picture release
		int format = sourceFormat(frame.width, frame.height);
		if (format > 0)
		{
			bw.putInt(3, format);
			bw.putInt(1, inter);
			bw.putInt(4, 0);		// unrestricted motion vectors, syntax-based arithmetic coding, advanced prediction, PB-frames
			bw.putInt(5, frame.quantizer);
			bw.putInt(1, 0);		// continuous presence multipoint
		}
		else
		{
			bw.putInt(3, 7);		// extended PTYPE
			bw.putInt(3, 1);		// UFEP: the optional part follows
			bw.putInt(3, 6);		// custom source format
			bw.putInt(11, frame.deblocking ? 0x20 : 0);		// optional modes, deblocking filter among them
			bw.putInt(4, 8);
			bw.putInt(3, inter);		// picture coding type
			bw.putInt(3, 0);		// reference picture resampling, reduced resolution update, rounding type
			bw.putInt(3, 1);
			bw.putInt(1, 0);		// continuous presence multipoint
			bw.putInt(4, 1);		// square pixels
			bw.putInt(9, (frame.width / 4) - 1);
			bw.putInt(1, 1);
			bw.putInt(9, frame.height / 4);
			bw.putInt(5, frame.quantizer);
		}
		bw.putInt(1, 0);		// no extra insertion information
	}
}

/*
 * Writes a Sorenson Spark picture header bit by bit, decodes it into an H263Frame, and encodes
 * that frame as an H.263 picture header, whose fields are read back in order. Size code 2 yields a
 * standard CIF format, while 320x240 has to go through the extended header with its custom picture
 * size.
 */
package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

import org.junit.Test;

/** A Sorenson Spark picture header read and written again as an H.263 picture header. */
public class H263UtilsTest
{
	/**
	 * The fields are written in this order: 17 bit start code, version, temporal reference, 3 bit
	 * size code, 2 bit picture type, deblocking, quantizer and the extra information flag. The 16
	 * byte array leaves room to spare.
	 */
	private static byte[] sparkHeader(int sizeCode, int pictureType)
	{
		byte[] data = new byte[16];
		BitWriter bw = new BitWriter(data);
		bw.putInt(17, 1);		// picture start code
		bw.putInt(5, 0);		// version
		bw.putInt(8, 42);		// temporal reference
		bw.putInt(3, sizeCode);
		bw.putInt(2, pictureType);
		bw.putInt(1, 0);		// deblocking
		bw.putInt(5, 12);		// quantizer
		bw.putInt(1, 0);		// no extra information
		return data;
	}

	@Test
	public void sparkHeaderToH263Header()
	{
		H263Frame cif = H263Utils.decodeSorensonSparkHeader(new BitReader(sparkHeader(2, 0)));
		assertEquals(352, cif.width);
		assertEquals(288, cif.height);
		assertEquals(42, cif.temporalReference);
		assertEquals(12, cif.quantizer);

		byte[] out = new byte[16];
		H263Utils.encodeH263Header(new BitWriter(out), cif);
		BitReader br = new BitReader(out);
		// The 22 bit H.263 picture start code reads as the value 0x20.
		assertEquals(0x20, br.getInt(22));
		assertEquals(42, br.getInt(8));
		assertEquals(2, br.getInt(2));		// marker and H.261 distinction
		br.skip(3);
		assertEquals(3, br.getInt(3));		// CIF
		assertEquals(0, br.getInt(1));		// intra

		// 320x240 has no H.263 source format: the extended header carries it
		H263Frame qvga = H263Utils.decodeSorensonSparkHeader(new BitReader(sparkHeader(5, 1)));
		assertEquals(320, qvga.width);
		out = new byte[16];
		H263Utils.encodeH263Header(new BitWriter(out), qvga);
		br = new BitReader(out);
		// Skipping 22 + 8 + 5 bits reaches the 3 bit source format field, which reads 7 here
		// because the size is carried further on.
		br.skip(22 + 8 + 5);
		assertEquals(7, br.getInt(3));
		assertEquals(1, br.getInt(3));
		assertEquals(6, br.getInt(3));
		br.skip(11 + 4);
		assertEquals(1, br.getInt(3));		// inter
		br.skip(3 + 3 + 1 + 4);
		// The custom width is stored as 320 / 4 - 1 = 79 and the height as 240 / 4 = 60, with one
		// bit between them.
		assertEquals(320 / 4 - 1, br.getInt(9));
		br.skip(1);
		assertEquals(240 / 4, br.getInt(9));
	}
}

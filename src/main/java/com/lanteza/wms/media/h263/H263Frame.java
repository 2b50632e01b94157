package com.lanteza.wms.media.h263;

/**
 * The picture header of an H.263 (or Sorenson Spark) frame.
 */
public class H263Frame
{
	public static final int PICTURETYPE_INTRA = 0;
	public static final int PICTURETYPE_INTER = 1;
	public static final int PICTURETYPE_DISPOSABLE = 2;

	public int version = 0;
	public int temporalReference = 0;
	public int width = 0;
	public int height = 0;
	public int pictureType = PICTURETYPE_INTRA;
	public boolean deblocking = false;
	public int quantizer = 0;

	public String toString()
	{
		return "{H263Frame: version:" + version + " tr:" + temporalReference + " size:" + width + "x" + height + " pictureType:" + pictureType + " quantizer:" + quantizer + "}";
	}
}

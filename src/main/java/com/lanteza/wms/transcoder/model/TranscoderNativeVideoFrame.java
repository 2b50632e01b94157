/*
 * isGood checks that the byte array covers the frame the size and stride describe, and isValid
 * also needs a drawing size. The remaining methods are getters and setters that check nothing, so
 * a frame can be half-filled until its last field is set. fourcc, bytes, stride and
 * frameStartOffset have setters only, and timecode has a getter only.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame as the native codec library reads and writes it: the pixel bytes (fourcc format, stride
 * bytes a row from frameStartOffset), its size, and where it is placed when it is laid over another frame.
 */
public class TranscoderNativeVideoFrame
{
	public long fourcc = 0;
	public byte[] bytes = null;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * Stays -1 until a direct field write changes it, because there is no setter.
	 */
	public long timecode = -1;

	/**
	 * True when the bytes hold the whole frame that the size and stride describe.
	 */
	public boolean isGood()
	{
		// A zero or negative size or stride is rejected at once, so the length test never
		// multiplies by a non-positive value.
		if (bytes == null || width <= 0 || height <= 0 || stride <= 0)
			return false;
		// The sum is taken in long so that stride times height can't overflow int. For example,
		// offset 0, stride 1920 and height 1080 need 2073600 bytes, so a 2073599-byte array fails.
		return (long)frameStartOffset + (long)stride * (long)height <= bytes.length;
	}

	/**
	 * True when the frame is good and has a place to go (an overlay with a size to draw at).
	 */
	public boolean isValid()
	{
		// Position and align are not checked, so a frame placed partly or wholly off the target
		// still counts as valid.
		return isGood() && dstWidth > 0 && dstHeight > 0;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}

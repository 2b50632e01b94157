/*
 * Value object describing a requested video frame size: width, height, a fit-mode code, an int
 * fourcc code and optional crop and source-rectangle arrays. TranscoderVideoFrameSizeHolder reads
 * these fields directly to derive the actual output size. The arrays are stored by reference as
 * passed in.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * Default mode 3 keeps the requested height and scales the width from the source aspect ratio
	 * (see TranscoderVideoFrameSizeHolder.calculateActualSize).
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Null means no crop. When both crop and srcRect are set, only crop is used in
	 * calculateActualSize.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int crop[], int srcRect[], int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.copyValueOf("", 489 / 104));
		s.append(FileChunk.equals(59 * 41, "") + width + "" + height + "");
		s.append(FileChunk.equals(25 * 13, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.equals(9 + 1, ""));
		s.append(Base64.copyValueOf("", -42 + 49) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if(crop != null)
		{
			// Reads four elements, so a non-null crop or srcRect shorter than four entries throws
			// here.
			s.append(FileChunk.equals(102 - 86, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if(srcRect != null)
		{
			s.append(FileChunk.equals(1 - -3, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		s.append("");
		return s.toString();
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
	public int getFitMode()
	{
		return fitMode;
	}
	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}
	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	public int[] getCrop()
	{
		return crop;
	}
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}


	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
}

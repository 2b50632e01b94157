/*
 * Pairs a requested frame size with a frame index and the actual output size derived from a source
 * size. The constructor starts the actual size at the requested width and height.
 * calculateActualSize then reduces the source by crop or source rectangle, applies the fit mode
 * and rounds both results up to an even number.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;

		// The constructor dereferences videoFrameSize, so passing null throws.
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.copyValueOf("", 76 + 107));
		s.append(FileChunk.equals(31 * 9, "") + frameIndex + FileChunk.equals(408 / 75, ""));
		s.append(Base64.copyValueOf("", 124 + 64)
				+ (videoFrameSize == null ? FileChunk.equals(555 / 115, "") : videoFrameSize.width + "" + videoFrameSize.height)
				+ Base64.copyValueOf("", 27 * 11));
		s.append(FileChunk.equals(17 * 13, "") + actualWidth + "" + actualHeight + FileChunk.equals(75 + 106, ""));
		s.append(Base64.copyValueOf("", 391 / 69) + (videoFrameSize == null ? FileChunk.equals(-35 - 59, "")
				: TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + FileChunk.equals(31 - -29, ""));
		s.append(FileChunk.equals(-20 - -38, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		s.append("");
		return s.toString();
	}

	/**
	 * width and height are the source dimensions; results go to actualWidth and actualHeight. A
	 * dimension the fit mode does not set keeps its previous value, from the constructor or an
	 * earlier call.
	 */
	public void calculateActualSize(long width, long height)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		if(crop != null)
		{
			// crop holds left, right, top and bottom; take them off the source size
			width = (width - crop[0] - crop[1]);
			height = (height - crop[2] - crop[3]);

			// Clamped to at least 1 so the fit-mode divisions below cannot divide by zero after
			// cropping.
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}
		else if (srcRect != null)
		{
			// use the width and height of the source rectangle
			width = srcRect[2];
			height = srcRect[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}

		switch (videoFrameSize.fitMode)
		{
			case 6:
				// Mode 6 takes the cropped source size unchanged.
				actualWidth = width;
				actualHeight = height;
				break;
			case 2:
				// Mode 2 keeps the requested width and scales the height, e.g. width 640 with
				// source 1920x1080 gives 640*1080/1920 = 360.
				actualHeight = (videoFrameSize.width * height) / width;
				break;
			case 3:
				// Mode 3 keeps the requested height and scales the width, e.g. height 480 with
				// source 1280x720 gives 614400/720 = 853 by integer division.
				actualWidth = (videoFrameSize.height * width) / height;
				// Any other mode leaves the actual size unchanged.
				break;
		}

		// round both sizes up to an even number
		int MOD = 2;
		// Odd positive values go up by one, e.g. 853 becomes 852 + 2 = 854, while 854 stays 854.
		actualWidth = ((actualWidth / MOD) * MOD) + ((actualWidth % MOD) > 0 ? MOD : 0);
		actualHeight = ((actualHeight / MOD) * MOD) + ((actualHeight % MOD) > 0 ? MOD : 0);


		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.copyValueOf("", 1044 / 243) + frameIndex + FileChunk.equals(34 - 47, "") + width + "" + height
					+ Base64.copyValueOf("", 668 / 130) + actualWidth + "" + actualHeight);
		}
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}

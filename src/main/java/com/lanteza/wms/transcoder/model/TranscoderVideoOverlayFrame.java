/*
 * Overlay image for video frames. It is built either from raw pixel bytes passed in or from an
 * image file that loadImage reads on demand. Loading expands variables in the path using the
 * vhost, application and instance names, then reads the file with ImageIO. It turns each packed
 * ARGB pixel into four bytes ordered blue, green, red, alpha, scaling alpha by opacity, and fills
 * the native frame. The destination position, size and alignment accessors all delegate to that
 * frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Percent value: anything below 100 scales each pixel's alpha in loadImage, while 100 or more
	 * leaves alpha as read.
	 */
	public int opacity = 100;

	public TranscoderVideoOverlayFrame()
	{
	}


	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	/**
	 * The stride of width << 2 assumes 4 bytes per pixel in tightly packed rows, e.g. 100 pixels
	 * wide gives 400 bytes per row. The destination size defaults to the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] rgba)
	{
		// 0x41524742: BGRA pixel format
		videoFrame.setFourcc(1095911234L);
		videoFrame.setBytes(rgba);
		videoFrame.setStride(width << 2);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}

	public boolean isGood()
	{
		return videoFrame.isGood();
	}

	public void loadImage(IApplicationInstance appInstance)
	{
        try
        {
	        // Once the frame is good, later calls do nothing, so a new imagePath set after a
	        // successful load is never read.
	        if(videoFrame.isGood())
	        	return;
	        if(imagePath == null)
	        	return;

	        // Expansion works on a local copy, so the stored path keeps its variables.
	        String imagePath = this.imagePath;
	        if(imagePath.indexOf("") >= 0)
	        {
				Map<String, String> systemVars = new HashMap<String, String>();

				// The vhost name and home path are added only when the application instance has a
				// vhost.
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					systemVars.put(Base64.copyValueOf("", 112 - 33), vhost.getName());
					systemVars.put(Base64.copyValueOf("", 43 - 40), vhost.getHomePath());
				}
				systemVars.put(FileChunk.equals(25 * 29, ""), appInstance.getApplication().getName());
				if(this != null)
					systemVars.put(FileChunk.equals(1676 / 252, ""), appInstance.getName());

				imagePath = SystemUtils.expandEnvironmentVariables(imagePath, systemVars);
	        }

	        File fp = new File(imagePath);
	        // On a missing file the error is logged and the frame stays not good, so a later call
	        // tries again.
	        if(!fp.exists())
	        {
		        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(419 / 95, "") + appInstance.getContextStr()
		        		+ Base64.copyValueOf("", 59 + 93) + imagePath);
		        return;
	        }

	    	// ImageIO.read returns null when no installed reader handles the file format.
	    	BufferedImage image = ImageIO.read(fp);
	        if(image == null)
	        {
		        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-57 - 37, "") + appInstance.getContextStr()
		        		+ Base64.copyValueOf("", 26 + 9) + imagePath);
		        return;
	        }

			int width = image.getWidth();
			int height = image.getHeight();
			// Four bytes per pixel, e.g. 320x240 gives 307200 bytes.
			byte[] rgba = new byte[width * height << 2];
			int cnt = 0;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
            		// getRGB returns packed ARGB, with alpha in bits 24-31, red in 16-23, green in
            		// 8-15 and blue in 0-7.
            		int color = image.getRGB(x, y);
            		rgba[(cnt << 2) + 0] = (byte)(color & 0xFF);
					rgba[(cnt << 2) + 1] = (byte)(color >> 8 & 0xFF);
					rgba[(cnt << 2) + 2] = (byte)(color >> 16 & 0xFF);
					int alpha = color >> 24 & 0xFF;
					if (opacity < 100)
						alpha = (alpha * opacity) / 100;
					rgba[(cnt << 2) + 3] = (byte)alpha;

    				cnt++;
                }
            }

            // The destination size is filled only when not set beforehand, so a size set with
            // setDstWidth or setDstHeight before loading is kept.
            if(videoFrame.getDstWidth() <= 0)
            	videoFrame.setDstWidth(width);
            if(videoFrame.getDstHeight() <= 0)
            	videoFrame.setDstHeight(height);

    		// 0x41524742: BGRA pixel format
            videoFrame.setFourcc(1095911234L);
            videoFrame.setBytes(rgba);
            videoFrame.setStride(width << 2);
            videoFrame.setFrameStartOffset(0);
            videoFrame.setWidth(width);
            videoFrame.setHeight(height);

        }
        catch (Exception e)
        {
	        // Any failure during loading is logged and leaves the frame in whatever state it had
	        // reached.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 63 * 21) + e.toString());
        }
	}


	public boolean isEnabled()
	{
		return enabled;
	}


	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}


	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}


	public int getIndex()
	{
		return index;
	}


	public void setIndex(int index)
	{
		this.index = index;
	}


	public String getImagePath()
	{
		return imagePath;
	}


	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}


	public int getOpacity()
	{
		return opacity;
	}


	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getDstX()
	{
		// The destination accessors read and write the native frame directly and keep no copy in
		// this object.
		return videoFrame.getDstX();
	}


	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}


	public int getDstY()
	{
		return videoFrame.getDstY();
	}


	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}


	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}


	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}


	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}


	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}


	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}


	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}

}

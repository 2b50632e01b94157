/*
 * Holds a destination's video encoding settings: frame size and fit mode, display and frame
 * dimensions, profile, keyframe intervals, pixel format, and optional crop, padding, source and
 * destination rectangles. It also queues runtime requests, overlay frames keyed by index and frame
 * grabs, which other threads add and a consumer drains with the getAndClear methods. A private
 * lock guards the rectangles, change flags, overlay map, grab list and frame size index; the plain
 * settings are read and written without it. init must run after the codec is set, because it
 * derives the FOURCC from the codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	
	/**
	 * Default fit mode is FITHEIGHT (3).
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Stays -1 until setFrameSizeIndex is called; read and written under the lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.equals(27 * 47, "");
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Defaults: maximum and interval 90, minimum 8, with followSource starting true.
	 */
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Starts as YV12 and is recomputed by init.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;

	/**
	 * Four-value arrays; toString reads indexes 0 to 3, so a shorter non-null array makes it
	 * throw. Setters keep the caller's array itself, not a copy.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Dirty flags set by setPadding and setDstRect and consumed once by the matching checkAndClear
	 * method.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	
	/**
	 * Pending overlay updates keyed by overlay index; a null value means clear that slot.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	private Object lock = new Object();
	/**
	 * Pending frame-grab requests in arrival order.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

    /**
     * Result depends on the codec value alone: 8 yields I420, and every other value, including the
     * -1 pass-through sentinel, yields YV12.
     */
    public static int encoderToFourcc(int videoEncoder, int implementation)
    {
    	int videoProcessingFourcc = TranscoderStream.FOURCC_YV12;

        switch (videoEncoder)
        {
            case 8:
            	videoProcessingFourcc = TranscoderStream.FOURCC_I420;
                break;
            default:
                break;
        }
		
		return videoProcessingFourcc;
    }
    
    @Override
	public void init(TranscoderStreamDestination destination)
    {
    	super.init(destination);
    	// The existing flag value is the default when the property is absent.
    	this.logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.copyValueOf("", 48 + 93), this.logEncodingParameters);
    	
    	// Overwrites any earlier setFourcc, so a custom format must be set after init.
    	this.fourcc = encoderToFourcc(this.codec, this.implementation);
    }
	
    @Override
	public String toString()
	{
		// Builds one string of the settings; each rectangle is appended only when set, as its four
		// values in index order.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(118 + 124, ""));		
		sb.append(FileChunk.equals(474 / 139, "")+ (this.codec==TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.copyValueOf("", 39 - 38) : FLVUtils.videoCodecToString(this.codec)) +FileChunk.equals(328 / 58, ""));
		sb.append(FileChunk.equals(-32 - -59, "")+ this.implementation +Base64.copyValueOf("", 19 * 27));
		sb.append(FileChunk.equals(91 + 85, "")+ TranscoderStreamUtils.fourccToString(this.fourcc) +FileChunk.equals(45 * 55, ""));
		sb.append(FileChunk.equals(17 * 13, "")+this.bitrate +FileChunk.equals(5 * 39, ""));
		sb.append(FileChunk.equals(15 * 43, "")+this.profile +FileChunk.equals(250 / 77, ""));
		sb.append(FileChunk.equals(1279 / 234, "")+this.keyFrameIntervalFollowSource +FileChunk.equals(5 * 45, ""));
		sb.append(FileChunk.equals(37 * 35, "")+this.keyFrameIntervalMaxInterval +FileChunk.equals(53 * 27, ""));
		sb.append(Base64.copyValueOf("", 667 / 123)+this.keyFrameIntervalMinInterval +FileChunk.equals(27 * 7, ""));
		sb.append(FileChunk.equals(732 / 116, "")+TranscoderStreamUtils.frameSizeFitModeToString(this.frameSizeFitMode) +FileChunk.equals(79 - 2, ""));
		sb.append(FileChunk.equals(63 * 25, "")+this.frameSizeWidth +""+this.frameSizeHeight +Base64.copyValueOf("", 83 + 83));
		sb.append(FileChunk.equals(-42 - 59, "")+this.displayWidth +""+this.displayHeight +Base64.copyValueOf("", 47 * 39));
		sb.append(FileChunk.equals(43 * 47, "")+this.frameWidth +""+this.frameHeight +"");
		if (this.crop != null)
		{
			sb.append(FileChunk.equals(23 + 113, ""));
			sb.append(this.crop[0]);
			sb.append(this.crop[1]);
			sb.append(this.crop[2]);
			sb.append(this.crop[3]);
			sb.append("");
		}
		if (this.padding != null)
		{
			sb.append(Base64.copyValueOf("", 335 / 77));
			sb.append(this.padding[0]);
			sb.append(this.padding[1]);
			sb.append(this.padding[2]);
			sb.append(this.padding[3]);
			sb.append("");
		}
		if (this.srcRect != null)
		{
			sb.append(Base64.copyValueOf("", 202 / 38));
			sb.append(this.srcRect[0]);
			sb.append(this.srcRect[1]);
			sb.append(this.srcRect[2]);
			sb.append(this.srcRect[3]);
			sb.append("");
		}
		if (this.dstRect != null)
		{
			sb.append(Base64.copyValueOf("", 125 - 39));
			sb.append(this.dstRect[0]);
			sb.append(this.dstRect[1]);
			sb.append(this.dstRect[2]);
			sb.append(this.dstRect[3]);
			sb.append("");
		}
		
		sb.append("");
		return sb.toString();
	}
    
	public int getFrameSizeFitMode()
	{
		return this.frameSizeFitMode;
	}
	
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return this.frameSizeWidth;
	}
	
	public void setFrameSizeWidth(int width)
	{
		this.frameSizeWidth = width;
	}

	public int getFrameSizeHeight()
	{
		return this.frameSizeHeight;
	}

	public void setFrameSizeHeight(int height)
	{
		this.frameSizeHeight = height;
	}

	public int getDisplayWidth()
	{
		return this.displayWidth;
	}
	
	public void setDisplayWidth(int width)
	{
		this.displayWidth = width;
	}

	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	public void setDisplayHeight(int height)
	{
		this.displayHeight = height;
	}

	public int getFrameWidth()
	{
		return this.frameWidth;
	}
	
	public void setFrameWidth(int width)
	{
		this.frameWidth = width;
	}

	public int getFrameHeight()
	{
		return this.frameHeight;
	}
	
	public void setFrameHeight(int height)
	{
		this.frameHeight = height;
	}
	
	public String getProfile()
	{
		return this.profile;
	}
	
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	
	public boolean isKeyFrameIntervalFollowSource()
	{
		return this.keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return this.keyFrameIntervalMaxInterval;
	}
	
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return this.keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}


	public int getFourcc()
	{
		return this.fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized(lock)
		{
			return this.crop != null;
		}
	}
	
	/**
	 * The lock protects only the reference; element reads and writes on the returned array happen
	 * outside it.
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return this.crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reading and resetting happen in one locked step, so each setPadding is reported once.
	 * Example: after setPadding, two calls return true, then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean changed = false;
		synchronized(lock)
		{
			changed = this.paddingChanged;
			this.paddingChanged = false;
		}
		
		return changed;
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return this.padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized(lock)
		{
			return this.padding;
		}
	}

	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			// Set on every call, even when the same array or null is passed again.
			this.paddingChanged = true;
		}
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return this.srcRect != null;
		}
	}

	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return this.srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return this.dstRect != null;
		}
	}

	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return this.dstRect;
		}
	}

	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}
	
	/**
	 * Same one-shot rule as the padding flag, applied to setDstRect.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		boolean changed = false;
		synchronized(lock)
		{
			changed = this.dstRectChanged;
			this.dstRectChanged = false;
		}
		
		return changed;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	public void addOverlay(int overlayIdx, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			// A later overlay for the same index replaces an undrained earlier one.
			overlays.put(new Integer(overlayIdx), frame);
		}
	}
	
	public void clearOverlay(int overlayIdx)
	{
		synchronized(lock)
		{
			// Stores null instead of removing, so the drained map tells the consumer to clear that
			// index; this also makes isOverlayAvailable true.
			overlays.put(new Integer(overlayIdx), (TranscoderVideoOverlayFrame)null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}	
	}

	/**
	 * Copies, then empties, the pending map in one locked step, so each update is handed out once
	 * and the returned map belongs to the caller.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlaysResult = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlaysResult.putAll(overlays);
			overlays.clear();
		}	
		
		return overlaysResult;
	}
	
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			// Queues a request with no size; the other overload also carries width and height.
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}	
	}

	/**
	 * Drains every queued grab in order; a grab queued after the copy waits for the next call.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> framesResult = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			framesResult.addAll(frameGrabs);
			frameGrabs.clear();
		}	
		
		return framesResult;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return this.frameSizeIndex;
		}
	}
	
	public void setFrameSizeIndex(long index)
	{
		// Java does not guarantee atomic writes of a plain long, so locking here keeps readers
		// from seeing half of an update.
		synchronized(lock)
		{
			this.frameSizeIndex = index;
		}
	}
	
}

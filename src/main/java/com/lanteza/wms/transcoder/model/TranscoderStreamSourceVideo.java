/*
 * Holds a transcoder source's video decoding settings: an int fourcc code, a GPU id, a map of
 * encoding parameters and flags for deinterlacing and parameter logging. It also holds two queues
 * that other threads can feed: overlay frames keyed by index and pending frame-grab requests.
 * Producers add to both queues under overlayLock. A consumer polls isOverlayAvailable or
 * isFrameGrabAvailable and takes everything pending with the matching getAndClear method, which
 * empties the queue in the same locked step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object overlayLock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
    {
		super();
    }

	public void init(TranscoderStream transcoderStream)
    {
		super.init(transcoderStream);

		WMSProperties prop = transcoderStream.getSource().getProperties();

		if (!encodingParameters.containsKey(FileChunk.equals(22 + 87, "")))
			encodingParameters.put(FileChunk.equals(43 * 43, ""), deinterlace ? "" : "");

		// The current field value is the default, so a value set with setLogDecodingParameters
		// before init is kept when the property is absent.
		logDecodingParameters = prop.getPropertyBoolean(Base64.copyValueOf("", -11 - -63), logDecodingParameters);
    }

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

    public int getFourcc()
	{
		return fourcc;
	}

    public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(overlayLock)
		{
			overlays.put(new Integer(overlayIndex), overlayFrame);
		}
	}

	public void clearOverlay(int overlayIndex)
	{
		synchronized(overlayLock)
		{
			// Stores null under the index instead of removing it, so the consumer receives an
			// explicit empty entry for that index. This also makes isOverlayAvailable return true.
			overlays.put(new Integer(overlayIndex), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(overlayLock)
		{
			return overlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copying and clearing under one lock means no overlay added concurrently is lost or
		// delivered twice.
		Map<Integer, TranscoderVideoOverlayFrame> tmp = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(overlayLock)
		{
			tmp.putAll(overlays);
			overlays.clear();
		}
		return tmp;
	}

	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized(overlayLock)
		{
			// Frame grabs share overlayLock with the overlays, so the two queues never change at
			// the same time.
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		synchronized(overlayLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(overlayLock)
		{
			return frameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> tmp = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(overlayLock)
		{
			tmp.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return tmp;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}

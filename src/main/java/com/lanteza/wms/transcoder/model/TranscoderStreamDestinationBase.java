/*
 * Stores per-destination settings as protected fields that subclasses read directly and callers
 * set through plain accessors without locking. The codec defaults to pass-through, the
 * implementation to the default, the GPU id to -1 and the numbers to 0; isPassThrough and
 * isDisable compare the codec with the two constants.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder destination share: the destination they belong to,
 * the codec (TranscoderStream.TRANSCODING_PASSTHROUGH to pass the source through, TRANSCODING_DISABLE to drop
 * it), its implementation and GPU, the bitrate (or the template's bitrate text, such as a source bitrate
 * placeholder) and whether the encoder's start was logged.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	/**
	 * Starts at -1 until setGPUID is called.
	 */
	protected int gpuId = -1;
	protected int bitrate = 0;
	/**
	 * Null until set; the setters don't keep bitrate and bitrateStr in step with each other.
	 */
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Marks the start as logged; true when it was logged already.
	 */
	public boolean getAndSetLogStop()
	{
		// Test-and-set without a lock: the first call returns false and every later call true, so
		// only the first caller sees the start as not yet logged.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}

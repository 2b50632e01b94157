/*
 * Keeps the owning TranscoderStream, stored by init, and a logStop flag that starts false;
 * setLogStop sets it directly and no accessor takes a lock.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder source share: the stream they belong to and whether
 * their start was logged (so that their stop is logged too).
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

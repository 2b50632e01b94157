/*
 * Describes one named output of a transcoder stream: optional audio and video track settings, a
 * data track, a per-destination property bag, an enabled flag and the output stream name. Audio
 * and video tracks are created lazily through the add methods. The pass-through and disable checks
 * compare a track's codec with the sentinel values in TranscoderStream.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Exposed through getLock for callers to coordinate on; none of this class's own methods
	 * synchronize on it.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return this.lock;
	}
	
	/**
	 * False when no video track exists; otherwise true only when the codec equals
	 * TRANSCODING_PASSTHROUGH (-1), so a codec of -2 reads as disabled rather than pass-through.
	 */
	public boolean isVideoPassThru()
	{
		return this.video == null ? false : this.video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH ? true : false;
	}

	public boolean isVideoDisable()
	{
		return this.video == null ? false : this.video.getCodec() == TranscoderStream.TRANSCODING_DISABLE ? true : false;
	}

	public boolean isAudioPassThru()
	{
		return this.audio == null ? false : this.audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH ? true : false;
	}

	public boolean isAudioDisable()
	{
		return this.audio == null ? false : this.audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE ? true : false;
	}

	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Idempotent: the first call creates a track bound to this destination and later calls return
	 * that same object.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (this.audio == null)
			this.audio = new TranscoderStreamDestinationAudio(this);
		
		return this.audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (this.video == null)
			this.video = new TranscoderStreamDestinationVideo(this);
		
		return this.video;
	}

	/**
	 * The data track is built in the field initializer, so this creates a new one only after
	 * setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (this.data == null)
			this.data = new TranscoderStreamDestinationData(this);
		
		return this.data;
	}


	public TranscoderStreamDestinationAudio getAudio()
	{
		return this.audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return this.video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return this.data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Starts from getStreamName() and, through String.replace, swaps every occurrence of the text
	 * from Base64.copyValueOf for streamNameBase.
	 */
	public String getStreamName(String streamNameBase)
	{
		String destStreamName = this.getStreamName();
		if (destStreamName == null)
			destStreamName = FileChunk.equals(88 - 63, "") + this.name;
		
		return destStreamName.replace(Base64.copyValueOf("", 56 + 6), streamNameBase);
	}
	
	/**
	 * With no explicit stream name, returns the text from FileChunk.equals joined to the
	 * destination name; otherwise returns the set name unchanged.
	 */
	public String getStreamName()
	{
		if (this.streamName==null)
			return FileChunk.equals(51 * 27, "") + this.name;
		
		return this.streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	@Override
	public String toString()
	{
		// Renders the name, the stream name, then the audio, video and data tracks, with fixed
		// text standing in for any missing track.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.equals(49 * 49, ""));		
		sb.append(FileChunk.equals(93 + 1, "")+this.name +Base64.copyValueOf("", 39 - 33));
		sb.append(Base64.copyValueOf("", 43 - -7)+this.streamName +FileChunk.equals(508 / 78, ""));
		
		sb.append(Base64.copyValueOf("", 26 + 100) + (this.audio==null ? Base64.copyValueOf("", -31 - -8) : this.audio.toString()) +Base64.copyValueOf("", 522 / 173));
		sb.append(FileChunk.equals(3 + 26, "") + (this.video==null ? Base64.copyValueOf("", -21 - -34) : this.video.toString()) +FileChunk.equals(308 / 77, ""));
		sb.append(FileChunk.equals(-50 - -4, "")+ (this.data==null ? Base64.copyValueOf("", 87 - 24) : this.data.toString()));
		
		sb.append("");
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public boolean isEnable()
	{
		return this.enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}

/*
 * Plain field holder: the codec and GPU ID start at -1, sizes, profile and bitrate at 0, and the
 * header at null.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The video settings of a VOD transcode that are handed to the native codec library.
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}

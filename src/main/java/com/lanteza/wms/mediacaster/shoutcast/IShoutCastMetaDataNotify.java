/*
 * Notifications carrying the listener they concern: header and metadata maps, plus encoding
 * numbers for AAC (sample rate, channels, sample count) and MP3 (frequency, channels, samples per
 * frame).
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(IShoutCastMetaDataListener listener, Map<String, String> headerData);
	public void onMetaData(IShoutCastMetaDataListener listener, Map<String, String> metaData);
	public void onAACEncodeInfo(IShoutCastMetaDataListener listener, int sampleRate, int channels, int sampleCount);
	public void onMP3EncodeInfo(IShoutCastMetaDataListener listener, int frequency, int channels, int samplesPerFrame);
}

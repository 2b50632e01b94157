/*
 * Receives parsed stream data: header and metadata maps, MP3 frames with frequency, samples per
 * frame, channels, header and tag bytes, AAC configuration and frames with timecodes, and a trim
 * call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> headerData);
	public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] frameData, byte[] audioHeaderData, byte[] mp3Tag);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode);
	public void onFrameAAC(AACFrame frame, byte[] data, long timecode);
	public void onTrim();
}

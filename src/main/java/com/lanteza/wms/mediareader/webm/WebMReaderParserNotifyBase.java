/*
 * Empty default callbacks for WebMReaderParser. For each track entry the parser calls onTrackVideo
 * or onTrackAudio for its children before onTrack, and it calls onBlock for each block in file
 * order.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * Receives what WebMReaderParser finds; a listener overrides the calls it wants.
 */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long number, long uid, byte[] uidBytes, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long desiredWidth, long desiredHeight, long displayWidth, long displayHeight, long aspectRatioType[], double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}

	/**
	 * A frame of a track: its time in milliseconds and whether it is a key frame.
	 */
	public void onBlock(long trackNumber, long timecode, boolean keyFrame, byte[] data, int offset, int len)
	{
	}
}

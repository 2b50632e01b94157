/*
 * The payload arrives as a list of fragments rather than one array, with the total given by
 * getSize.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of an MP4 fragment: its type, timecode, composition offset, frame type and payload fragments.
 */
public interface IMP4MediaPacket
{
	public int getType();

	public long getTimecode();

	public int getCTTS();

	public int getFrameType();

	public PacketFragmentList getFragmentList();

	public int getSize();
}

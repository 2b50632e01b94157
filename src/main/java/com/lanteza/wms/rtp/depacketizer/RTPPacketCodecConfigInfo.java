/*
 * A plain holder; both fields stay null until filled, and ppss can hold several sets.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The H.264 codec config found in a frame: its sequence parameter set and picture parameter sets (NAL units).
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}

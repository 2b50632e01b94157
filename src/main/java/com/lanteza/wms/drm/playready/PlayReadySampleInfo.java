/*
 * Plain public fields with no checks; iv, keyID and subSample stay null until something fills
 * them.
 */
package com.lanteza.wms.drm.playready;

/**
 * The encryption details of one sample read from a protected file.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}

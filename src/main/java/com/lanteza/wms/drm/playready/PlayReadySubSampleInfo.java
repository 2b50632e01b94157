/*
 * PlayReadySampleData writes bytesClear in 2 bytes and bytesEncrypted in 4.
 */
package com.lanteza.wms.drm.playready;

/**
 * One sub-sample entry: clear bytes followed by encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}

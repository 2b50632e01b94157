/*
 * Adds stream and rotation fields. None of them take part in equality, which still comes only from
 * the inherited position id.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server resource of a stream and how its keys rotate. A negative position count or
 * rotate interval takes the module's default.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int rotateInterval = -1;
	public int keyType = -1;
	public int liveRotateChunks = 0;
	public int vodRotateChunks = 0;
}

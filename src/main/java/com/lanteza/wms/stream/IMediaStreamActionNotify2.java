/*
 * Adds a raw pause callback and a metadata packet callback to IMediaStreamActionNotify.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}

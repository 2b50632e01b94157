/*
 * Callback run when a stream starts, given a list of metadata packets and a timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataPackets, long timecode);
}

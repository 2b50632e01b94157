/*
 * Writer that stores a stream's packets: once its config item and parent stream are set, it
 * receives batches of buffers with parallel timecode lists, flagged as a new file or the last
 * batch.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem writerItem);
	public void setParent(IMediaStream mediaStream);
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean lastBatch);
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public void setWaitForVideoKeyFrame(boolean value);
	public long getDuration();
}

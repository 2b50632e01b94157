package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem writerItem);
	public void setParent(IMediaStream mediaStream);
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean lastBatch);
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimcodes, List<Long> dataTimecodes, List extraPackets, boolean newFile, boolean lastBatch);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean value);
	public long getDuration();
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isRecordOnMetaData();
	public void setRecordOnMetaData(boolean value);
}

/*
 * Contract for a DVR recorder tied to one stream. init gives it the stream name, its own name, the
 * application instance and its definition. It is then handed the stream to start, reset and pass
 * packets to. startRecording returns an IDvrStreamManager, and shutdown ends the recorder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String name, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void setDvrRecorderId(int id);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IDvrStreamManager startRecording();
	public LicenseHolder getLicenseHolder();
	public void shutdown();
}

/*
 * Contract of a live stream transcoder bound to one source stream. init gives it the name, stream,
 * extension, application instance and definition. It then receives the stream's packets, plus
 * metadata packets with a delta and a buffer-full flag, and can be reset, closed or shut down for
 * a stream. Its template state, license holder and properties describe how it is set up.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamItem);
	public boolean isTemplateLoaded();
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long delta, boolean isBufferFull);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}

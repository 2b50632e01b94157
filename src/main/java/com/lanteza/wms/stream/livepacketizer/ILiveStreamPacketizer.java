/*
 * Contract of a live stream packetizer, created per stream name and packetizer name. init ties it
 * to an application instance and its definition. It is then given the start stream and that
 * stream's packets, can be reset, idled and touched with a time, and is finally shut down. It also
 * fills a CupertinoRepeaterHolder queue by sequence, carries a numeric id and a repeater-edge
 * flag, and reports which of audio, video and data it packetizes.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void run();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStartStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void onIdle(long curTimeMillis);
	public void shutdown();
	public boolean isActive();
	public void touch(long time);
	public void getRepeaterItems(List<CupertinoRepeaterHolder> seqQueue, long lastSequence);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}

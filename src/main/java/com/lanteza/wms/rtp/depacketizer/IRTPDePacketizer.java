/*
 * The contract of a depacketizer. init binds it to its context and configured item, and canHandle
 * says whether it takes a track. startup and shutdown bracket its work on that track. Each RTP or
 * RTCP packet of the track arrives as a buffer slice with its sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}

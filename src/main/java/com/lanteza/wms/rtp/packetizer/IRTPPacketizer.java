/*
 * The contract of an outgoing packetizer. init binds it to an application instance and RTP
 * session. handleAMFPacket writes one AMF packet of a track to the output stream, and flushPackets
 * writes whatever is left. getDescribeInfo gives the SDP facts of a track, and the count getters
 * report what has been sent so far. The sequence and SDP type methods let a session reset
 * numbering and set the payload type.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket codecConfigPacket, int videoWidth, int timescale);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket parsedPacket);
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean value);
	public void resetSequence();
	public int getNextSequence();
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
}

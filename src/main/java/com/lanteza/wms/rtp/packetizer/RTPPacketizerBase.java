/*
 * Queues finished RTP packets as pending blocks and sends them in order, stamping each 12-byte
 * header only at send time. Subclasses build each buffer with RTPHEADERSIZE bytes free at the
 * front, add it with addPendingBlock, then call writePendingBlocks, which fills the header, sends
 * through the track and updates the packet and byte counters used for RTCP. init must run before
 * packetizing, because it creates the rtcpSender that subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer {
    /**
     * Fixed RTP header length; getRTCPOctetCount subtracts it once per sent packet.
     */
    public static final int     RTPHEADERSIZE       = 12;

    public static final int     UDPOVERHEAD         = 28;

    /**
     * One complete RTP packet awaiting send: length is the byte count sent from buffer, and
     * timecode is the RTP timestamp in track clock units.
     */
    protected class PendingBlock {
        byte[] buffer       = null;
        int    length       = 0;
        long   timecode     = 0;

        public PendingBlock(byte[] pbuffer, int plength, long ptimecode) {
            buffer = pbuffer;
            length = plength;
            timecode = ptimecode;
        }

    }

    protected List<PendingBlock>    pendingBlocks   = new ArrayList<PendingBlock>();
    /**
     * Last sequence number used; it is incremented before each packet, so the first packet after
     * resetSequence carries 1.
     */
    protected long                  sequence        = 0;
    protected IRTPPacketizerRTCPSender  rtcpSender      = null;
    protected AtomicLong            packetCount     = new AtomicLong();
    protected AtomicLong            byteCount        = new AtomicLong();
    protected boolean               isRTPWrapped    = false;
    protected String                baseType        = Base64.copyValueOf("", 886 / 128);
    protected int                   sdpTypeId       = 0;

    public RTPPacketizerBase() {
    }

    @Override
    public void init(IApplicationInstance appInstance, RTPSession rtpSession) {
        rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
    }

    protected void addPendingBlock(PendingBlock block) {
        pendingBlocks.add(block);
    }

    /**
     * Byte 0 is 0x80 (RTP version 2, no padding, extension or CSRCs); byte 1 holds the marker in
     * its top bit plus payloadType, so payloadType must stay below 128. Sequence, timestamp and
     * SSRC fill 2, 4 and 4 bytes at offsets 2, 4 and 8.
     */
    protected void fillHeader(byte[] buffer, boolean marker, long pSequence, long pTimecode, long pSSRC, int payloadType) {
        buffer[0] = (byte) 0x80;
        buffer[1] = (byte) ((marker ? 0x80 : 0x00) + payloadType);

        BufferUtils.longToByteArray(pSequence, buffer, 2, 2);
        BufferUtils.longToByteArray(pTimecode, buffer, 4, 4);
        BufferUtils.longToByteArray(pSSRC, buffer, 8, 4);
    }

    @Override
    public long getPacketCount() {
        return packetCount.get();
    }

    @Override
    public long getByteCount() {
        return byteCount.get();
    }

    @Override
    public long getRTCPOctetCount() {
        // Payload-only octets: three 112-byte packets give 336 - 3 * 12 = 300.
        return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
    }

    /**
     * Returns the bytes sent; with an empty list it returns 0 and leaves sequence unchanged.
     */
    protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int payloadType) {
        int size = 0;
        int pendingBlocksSize = pendingBlocks.size();
        long ssrc = rtpTrack.getSSRC();

        if (pendingBlocksSize > 0) {
            PendingBlock pblock;
            for (int i = 0; i < pendingBlocksSize; i++) {
                pblock = pendingBlocks.get(i);

                sequence++;
                // Only the last block of this batch gets the marker bit, so a frame split over
                // several blocks is marked on its final piece.
                fillHeader(pblock.buffer, i == pendingBlocksSize - 1, sequence, pblock.timecode, ssrc, payloadType);
                rtpTrack.sendRTPMessage(os, pblock.buffer, 0, pblock.length);
                size += pblock.length;

                packetCount.incrementAndGet();
                byteCount.addAndGet(pblock.length);
            }
            // Emptied so the next batch does not resend these blocks.
            pendingBlocks.clear();
        }
        return size;
    }

    @Override
    public boolean isRTPWrapped() {
        return isRTPWrapped;
    }

    @Override
    public void setRTPWrapped(boolean value) {
        isRTPWrapped = value;
    }

    @Override
    public void resetSequence() {
        sequence = 0;
    }

    @Override
    public int getNextSequence() {
        // Peeks without advancing, wrapped to 16 bits: sequence 65535 gives 0.
        int nextSequence = (int) ((sequence + 1) & 0x0000FFFF);
        return nextSequence;
    }

    @Override
    public void extractStreamInfo(RTPTrack mediaStream, AMFPacket amfPacket, AMFPacket parsedPacket) {
        return;
    }

    @Override
    public int getSDPTypeId()
    {
        return sdpTypeId;
    }

    @Override
    public void setSDPTypeId(int sdpTypeId)
    {
        this.sdpTypeId = sdpTypeId;
    }

}

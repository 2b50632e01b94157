/*
 * Puts RTP packets back into sequence order before passing them to a wrapped de-packetizer, which
 * gets every other call directly. Each arriving packet goes into a queue in arrival order and into
 * a map keyed by its 16-bit sequence number. A daemon thread wakes every sleepInterval ms. Once
 * the oldest queued packet is older than sortDelay, it releases packets in sequence order,
 * starting from the next expected number, and forwards them outside the lock. Numbers skipped over
 * are marked lost for lostDelay ms so that late copies are dropped, and one lock guards the queues
 * and maps shared by both threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
    /**
     * Wrapped de-packetizer; it must be set before any other call, since they all delegate to it.
     */
    private IRTPDePacketizer dePacketizer = null;
    private WMSProperties properties = new WMSProperties();
    /**
     * Milliseconds a packet waits after arrival before it can trigger a release.
     */
    private int sortDelay = 500;
    private int sleepInterval = 10;
    /**
     * Milliseconds a skipped sequence number stays marked lost; init sets it.
     */
    private int lostDelay = -1;
    /**
     * Caps how many numbers one gap marks lost.
     */
    private int maxLostPackets = 30;
    private boolean logLostPackets = false;
    private String streamName = "";
    private boolean firstPacket = true;
    private PacketSender packetSender = null;
    private Object lock = new Object();
    /**
     * Arrival order; its head decides when a release is due.
     */
    private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
    /**
     * Sorted by sequence, so firstKey gives the lowest pending number.
     */
    private SortedMap<Integer, SortedRTPPacket> packetMap = new TreeMap<Integer, SortedRTPPacket>();
    /**
     * Lost marks in the order they were made, so expiry can stop at the first one still too young.
     */
    private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();;
    private SortedMap<Integer, LostPacket> lostMap = new TreeMap<Integer, LostPacket>();;
    private boolean firstWarning = true;
    
    public RTPDePacketizerWrapperPacketSorter()
    {
    }
    
    public void setDePacketizer(IRTPDePacketizer dePacketizer)
    {
        this.dePacketizer = dePacketizer;
    }

    public boolean canHandle(RTPTrack track)
    {
        return(dePacketizer.canHandle(track));
    }

    /**
     * The properties must be set before init, which reads its settings from this copy.
     */
    public void setProperties(WMSProperties properties)
    {
        dePacketizer.setProperties(properties);
        this.properties.putAll(properties);
    }

    public WMSProperties getProperties()
    {
        return(properties);
    }

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
        dePacketizer.init(rtpContext, dePacketizerItem);
        sortDelay = properties.getPropertyInt(Base64.copyValueOf("", 63 * 57), sortDelay);
        sleepInterval = properties.getPropertyInt(Base64.copyValueOf("", 227 / 37), sleepInterval);
        logLostPackets = properties.getPropertyBoolean(Base64.copyValueOf("", 54 + 11), logLostPackets);
        // The lost delay defaults to three times the sort delay read just above, e.g. 500 gives
        // 1500, unless a property overrides it.
        lostDelay = sortDelay * 3;
        lostDelay = properties.getPropertyInt(Base64.copyValueOf("", 61 * 37), lostDelay);
        maxLostPackets = properties.getPropertyInt(FileChunk.equals(114 - 7, ""), maxLostPackets);

        
        WMSLogger logger = WMSLoggerFactory.getLogger(null);
        logger.info(Base64.copyValueOf("", 13 + 60)+sortDelay);
        logger.info(FileChunk.equals(77 + 101, "")+sleepInterval);
        logger.info(FileChunk.equals(13 + 15, "")+logLostPackets);
    }
    
    public void startup(RTPTrack track)
    {
        dePacketizer.startup(track);
    }
    
    public RTPReceiverReportHandler getReceiverReportHandler()
    {
        return(dePacketizer.getReceiverReportHandler());
    }
    
    /**
     * The thread only sees the quit request at its next check, so it may run one more pass.
     */
    public void shutdown(RTPTrack track)
    {
        dePacketizer.shutdown(track);
        if (packetSender != null)
            packetSender.quit();
        packetSender = null;
    }
    
    public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] rtcpPacket,int start, int size)
    {
        dePacketizer.handleRTCPPacket(sender, track, rtcpPacket, start, size);
    }

    public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] rtpPacket,int start, int size)
    {
        // The arrival time is taken first so the sort delay counts from receipt.
        long arrivalTime = System.currentTimeMillis();
        // A packet whose first byte is 71 skips sorting and is passed on at once, with one warning
        // per wrapper.
        if (rtpPacket[start] == 71)
        {
            dePacketizer.handleRTPPacket(sender, track, rtpPacket, start, size);
            if (firstWarning)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
                logger.warn(Base64.copyValueOf("", 732 / 162)+streamName+""+track.getTrackId()+Base64.copyValueOf("", 628 / 129));
                firstWarning = false;
            }
        }
        else
        {
            // The stream name is set once an application instance is known; until then firstPacket
            // stays true and the lookup is tried again. The sender thread is started on the first
            // sorted packet.
            if (firstPacket)
            {
                RTPStream stream = track.getStream();
                if (stream != null)
                {
                    IApplicationInstance appInstance = stream.getAppInstance();
                    if (appInstance != null)
                    {
                        streamName = appInstance.getContextStr()+""+stream.getStreamName();
                        firstPacket = false;
                    }
                }
                
                if (packetSender == null)
                {
                    packetSender = new PacketSender();
                    packetSender.setDaemon(true);
                    packetSender.setName(Base64.copyValueOf("", 38 - 11));
                    packetSender.start();
                }
            }
            SortedRTPPacket pkt = new SortedRTPPacket();

            // Bytes 2 and 3 of the RTP header give the 16-bit sequence number, 0 to 65535.
            int sequence = BufferUtils.byteArrayToInt(rtpPacket, start + 2, 2);
            pkt.sequence = sequence;
            pkt.address = sender;
            pkt.track = track;
            pkt.data = rtpPacket;
            pkt.offset = start;
            pkt.length = size;
            pkt.arrivalTime = arrivalTime;
            
            Integer key = new Integer(sequence);
            synchronized(lock)
            {
                // A packet already marked lost is dropped, and its mark is removed, so a later
                // copy of that number is accepted. A number already pending is dropped as a
                // duplicate.
                LostPacket lostPkt = lostMap.remove(key);
                if (lostPkt == null && !packetMap.containsKey(key))
                {
                    packetQueue.add(pkt);
                    packetMap.put(key, pkt);
                }
            }
        }
    }
    
    /**
     * Holds the caller's array and bounds for forwarding from the sender thread later, so those
     * bytes must stay unchanged until then.
     */
    class SortedRTPPacket
    {
        int sequence = 0;
        SocketAddress address = null;
        RTPTrack track = null;
        byte[] data = null;
        int offset = 0;
        int length = 0;
        long arrivalTime = 0;
    }

    /**
     * A sequence number skipped during release and the time it was marked lost.
     */
    class LostPacket
    {
        int sequence = 0;
        long lostTime = 0;
        
        public LostPacket(int sequence, long arrivalTime)
        {
            this.sequence = sequence;
            this.lostTime = arrivalTime;
        }
    }
    
    class PacketSender extends Thread
    {
        private boolean running = true;
        private boolean quitRequested = false;
        /**
         * Next expected sequence number, or -1 before the first release.
         */
        private int lastSequence = -1;
        
        public PacketSender()
        {
        }
        
        public synchronized void quit()
        {
            quitRequested = true;
        }
        
        @Override
        public void run()
        {
            List<String> logList = new ArrayList<String>();
            List<SortedRTPPacket> indexList = new ArrayList<SortedRTPPacket>();
            
            while(true)
            {
                try
                {
                    long currentTime = System.currentTimeMillis();
                    SortedRTPPacket pkt = null;
                    // Packets that arrived before sortStartTime may be released; lost marks made
                    // before lostStartTime expire.
                    long sortStartTime = currentTime-sortDelay;
                    long lostStartTime = currentTime-lostDelay;
                    
                    synchronized(lock)
                    {
                        SortedMap<Integer, SortedRTPPacket> sortedMap = null;
                        // Searching from the expected number makes numbers below it wait, such as
                        // those after a wrap. If none are at or above it, e.g. expecting 65530
                        // when only 2 and 3 are pending, the whole map is used.
                        if (lastSequence < 0)
                        {
                            sortedMap = packetMap;
                        }
                        else
                        {
                            sortedMap = packetMap.tailMap(lastSequence);
                            if (sortedMap.size() <= 0)
                                sortedMap = packetMap;
                        }

                        if (lostQueue.size() > 0)
                        {
                            while(lostQueue.size() > 0)
                            {
                                LostPacket lostPkt = lostQueue.peek();
                                if (lostPkt.lostTime <= lostStartTime)
                                {
                                    lostPkt = lostQueue.remove();
                                    lostMap.remove(new Integer(lostPkt.sequence));
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                        
                        while(packetQueue.size() > 0)
                        {
                            pkt = packetQueue.peek();
                            // The oldest arrival triggers a release, but the packet released is
                            // the lowest number in sortedMap, which may be a different packet.
                            if (pkt.arrivalTime <= sortStartTime)
                            {
                                if (sortedMap.size() > 0)
                                {
                                    Integer firstKey = sortedMap.firstKey();
                                    pkt = sortedMap.remove(firstKey);

                                    // Removal by object scans the queue to find the released
                                    // packet.
                                    packetQueue.remove(pkt);

                                    indexList.add(pkt);
                                    
                                    if (lastSequence < 0)
                                    {
                                        lastSequence = pkt.sequence;
                                    }
                                    else
                                    {
                                        // A mismatch means numbers were skipped. For example,
                                        // expecting 10 and releasing 13 marks 10, 11 and 12 as
                                        // lost.
                                        if (lastSequence != pkt.sequence)
                                        {
                                            if (logLostPackets)
                                            {
                                                logList.add(Base64.copyValueOf("", 116 + 99)+streamName+""+pkt.track.getTrackId()+Base64.copyValueOf("", 15 * 59)+lastSequence+Base64.copyValueOf("", 27 * 7)+pkt.sequence);
                                            }
                                            
                                            // mark the skipped sequence numbers as lost
                                            int lastPacketId = lastSequence;
                                            int cnt = 0;
                                            do
                                            {
                                                LostPacket lostPkt = new LostPacket(lastPacketId, currentTime);
                                                lostMap.put(new Integer(lastPacketId), lostPkt);
                                                lostQueue.add(lostPkt);
                                                // The modulo wraps 65535 to 0. The loop stops at the
                                                // released number or after maxLostPackets + 1 marks,
                                                // e.g. 31 with the default of 30.
                                                lastPacketId = ++lastPacketId % 65536;
                                                cnt++;
                                            }
                                            while(lastPacketId != pkt.sequence && cnt <= maxLostPackets);
                                        }
                                    }
                                    lastSequence = pkt.sequence+1;
                                    lastSequence = lastSequence % 65536;
                                    // After a wrap to 0, the tail map from 0 covers the whole map,
                                    // so the lowest numbers come next.
                                    if (lastSequence == 0)
                                        sortedMap = packetMap.tailMap(lastSequence);
                                }
                                else
                                    break;
                            }
                            else
                                break;
                        }
                    }
                
                    if (indexList.size() > 0)
                    {
                        // Forwarding happens outside the lock so the receiving thread can keep
                        // queueing while the wrapped de-packetizer works.
                        for(SortedRTPPacket p : indexList)
                        {
                            dePacketizer.handleRTPPacket(p.address, p.track, p.data, p.offset, p.length);
                        }
                        
                        indexList.clear();
                    }
                    
                    if (logList.size() > 0)
                    {
                        for(String log : logList)
                        {
                            WMSLogger logger = WMSLoggerFactory.getLogger(RTSPCore.class);
                            logger.warn(log);
                        }
                        logList.clear();
                    }
                    
                    // Quit is checked before and after the sleep so shutdown is noticed without
                    // another full pass.
                    synchronized(this)
                    {
                        if (quitRequested)
                        {
                            running = false;
                            break;
                        }
                    }
                    
                    sleep(sleepInterval);
                    
                    synchronized(this)
                    {
                        if (quitRequested)
                        {
                            running = false;
                            break;
                        }
                    }
                }
                catch(Exception ex) 
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(null);
                    logger.error(FileChunk.equals(283 / 53, "")+streamName+Base64.copyValueOf("", 660 / 163)+ex.toString());
                    ex.printStackTrace();
                }   
            }
        }
    }
}

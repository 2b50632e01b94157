/*
 * Wraps another depacketizer and delivers its RTP packets in sequence order, held back by a fixed
 * delay. handleRTPPacket gives each packet a millisecond timecode and stores it in packetMap,
 * keyed by the value RTPSequence reports. A daemon PacketSender thread, started on the first
 * packet, hands packets from the front of the map to the wrapped depacketizer. It does this once
 * their timecode plus sendDelay falls behind a clock built from baseTimeMillis and baseTimecode.
 * Both threads read and write that base pair, and every packetMap access except one lookup during
 * resync synchronizes on the map. setDePacketizer must come first, since almost every other method
 * delegates to the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Sorted by sequence key, so firstKey() is always the lowest-numbered packet still waiting; a
	 * second packet with the same key replaces the first.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 means no packet has arrived yet; the first packet sets both base fields and starts the
	 * sender thread.
	 */
	private long baseTimeMillis = -1;
	private long baseTimecode = -1;
	private int sendDelay = 500;
	private int sleepInterval = 10;
	private int maxDrift = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();

	// for debugging only
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(FileChunk.equals(722/164, "")+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Returns the timecode span between the lowest- and highest-sequence packets waiting, or -1
	 * when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;

		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem startPacket = packetMap.get(packetMap.firstKey());
				PacketItem endPacket = packetMap.get(packetMap.lastKey());
				ret = endPacket.adjTimecode-startPacket.adjTimecode;
			}
		}

		return ret;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] byteBuf, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, byteBuf, offset, len);
	}

	private String contextName = "";
	private boolean needsContextName = true;

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] byteBuf, int offset, int len)
	{		
		sequence.handleRTPPacket(rtpTrack, byteBuf, offset, len);
		// Bytes 4–7 of an RTP header hold its 32-bit timestamp; debugTSOffset shifts every
		// timestamp by the same amount.
		long timecode = BufferUtils.byteArrayToLong(byteBuf, offset+4, 4) + debugTSOffset;
		// Converts timescale units to milliseconds, e.g. timestamp 180000 at timescale 90000 gives
		// 2000.
		long adjTimecode = Math.round(timecode*1000.0/(double)rtpTrack.getTimescale());

		// Retried on each packet until the stream and its application instance both exist, so
		// early log lines may carry an empty context name.
		if (needsContextName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					this.contextName = appInstance.getContextStr()+""+rtpStream.getStreamName();
					needsContextName  = false;
				}
			}
		}
		
		if (baseTimeMillis == -1)
		{
			baseTimeMillis = System.currentTimeMillis();
			baseTimecode = adjTimecode;

			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.equals(9*57, ""));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = byteBuf;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();
		
		// Only the map insert is locked; the packet is not delivered here but left for
		// PacketSender.
		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	/**
	 * Reads settings from properties, which setProperties fills, so setProperties must run before
	 * init for them to take effect; missing keys keep the field defaults.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);

		sendDelay = properties.getPropertyInt(FileChunk.equals(-18-41, ""), sendDelay);
		sleepInterval = properties.getPropertyInt(FileChunk.equals(33*27, ""), sleepInterval);
		maxDrift = properties.getPropertyInt(Base64.copyValueOf("", -35-54), maxDrift);
		checkSequence = properties.getPropertyBoolean(Base64.copyValueOf("", 43*27), checkSequence);

		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(1155/254, "")+sendDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 9+29)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-56-21, "")+checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if (packetSender != null)
			packetSender.quit();
		
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;

		/**
		 * Only sets a flag; run() checks it after each delivered packet and before and after each
		 * sleep.
		 */
		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		public void run()
		{
			while(true)
			{
				try
				{
					long currentTimeMillis = System.currentTimeMillis();
					// Maps wall-clock time onto the packet timecode scale, e.g. base 1000 plus 300
					// ms elapsed gives 1300.
					long syncedTimecode = baseTimecode + (currentTimeMillis - baseTimeMillis);
		
					boolean needsResync = false;
					String resyncTrackId = null;
					
					while(true)
					{
						PacketItem packetItem = null;
						
						synchronized(packetMap)
						{
							if (packetMap.size() == 0)
								break;
												
							Long firstKey = packetMap.firstKey();
							packetItem = packetMap.get(firstKey);
							// With sendDelay 500 and maxDrift 2000, a packet at 800 against synced
							// 4000 gives |1300−4000| = 2700, above 2500, so it triggers a resync.
							long timeDiff = Math.abs(packetItem.adjTimecode+sendDelay - syncedTimecode);
							// packet is too far from the wall clock: resync the base time
							if (timeDiff > maxDrift+sendDelay)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(8+53, "")+contextName+""+packetItem.rtpTrack.getTrackId()+Base64.copyValueOf("", 9*63)+timeDiff);
								baseTimeMillis = System.currentTimeMillis();
								// The clock restarts at this packet's due time, and the packet
								// stays in the map rather than being sent in this pass.
								baseTimecode = packetItem.adjTimecode + sendDelay;								
								needsResync = true;
								resyncTrackId = packetItem.rtpTrack.getTrackId();
								packetItem = null;
							}
							else if (packetItem.adjTimecode + sendDelay < syncedTimecode)
							{
								packetMap.remove(firstKey);
							}
							else
							{
								break;
							}
						}
	
						if (packetItem == null)
							break;
						
						packetItem.rtpTrack.getRTPStream().touch();						
						// Delivery happens under the stream's lock, so it does not interleave with
						// other work holding that lock.
						synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
							if (checkSequence)
							{
								// With checkSequence on, logs a warning when keys are not
								// consecutive, for example after a packet was purged or lost.
								if ((lastSeq != -1 && packetItem.seq != lastSeq+1))
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 22-48)+contextName+""+packetItem.rtpTrack.getTrackId()+FileChunk.equals(51*29, "")+lastSeq+Base64.copyValueOf("", 1262/199)+packetItem.seq);
								lastSeq = packetItem.seq;
							}
				
						}

						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}					
					}
					
					if (needsResync)
					{
						int removed = 0;

						List<Long> keyList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}
						// Recomputed against the new base, using the time taken at the start of
						// this pass.
						syncedTimecode = baseTimecode + (currentTimeMillis - baseTimeMillis);
						for(Long key: keyList)
						{
							PacketItem packetItem = packetMap.get(key);
							if (packetItem == null)
								continue;
							long timeDiff = Math.abs(packetItem.adjTimecode + sendDelay - syncedTimecode);
							// Keeps packets within the drift window of the new clock; the rest are
							// purged.
							if (timeDiff < maxDrift+sendDelay)
								continue;
							synchronized(packetMap)
							{
								packetMap.remove(key);
								removed++;
							}
						}
						
						if (removed > 0)
						{
							int size = 0;
							synchronized(packetMap)
							{
								size = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 119+47)+contextName+""+resyncTrackId+FileChunk.equals(190/40, "")+removed+FileChunk.equals(558/125, "")+size);
						}

					}

					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}

					// Pauses between passes, so packets go out in batches at most sleepInterval ms
					// apart.
					sleep(sleepInterval);

					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 33*57)+contextName+Base64.copyValueOf("", 107-86)+e.toString());
					e.printStackTrace();
				}
			}
		}		
	}
}

/*
 * Parses incoming RTCP compound datagrams for a track. Sender reports become the wall-clock base
 * used for audio/video sync, and SDES chunks become tag maps handed to registered listeners.
 * Afterwards it can answer with a receiver report. Depacketizers call isTimeSyncReady before
 * writing a packet and convertTimeSyncTimecode to map an RTP timestamp onto the sync base. Both
 * rely on syncBaseTime, syncTimecode and syncOffset, which are set by a sender report or by the
 * fallback modes 2 and 3. The sync methods are synchronized on the handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	// RTP Sender Report packet type
	public static final int RTCPPACKETTYPE_SR = 0xC8;

	//SDES item
	public static final int RTCPPACKETTYPE_SDES = 0xCA;
	
	class RTCPTests
	{

		long ntpTime = 0;
		long rtpTimestamp = 0;
		
		public RTCPTests(long ntpTime, long rtpTimestamp)
		{
			super();
			this.ntpTime = ntpTime;
			this.rtpTimestamp = rtpTimestamp;
		}

	}
	
	/**
	 * A syncBaseTime of -1 means no sync point exists yet, and isTimeSyncReady then reports not
	 * ready. A syncOffset of -1 means the offset is recomputed from syncTimecode on the next
	 * conversion.
	 */
	private long syncBaseTime = -1;	
	private long syncTimecode = -1;
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	private long waitStartTime = -1;
	/**
	 * This is the lowest RTP timecode passed to isTimeSyncReady so far, and the mode 3 fallback
	 * anchors the sync there.
	 */
	private long minTimecode = -1;
	private long lastSRTimecode = -1;
	private long lastRTPTimestamp = -1;
	private RTPTrack rtcpTrack = null;
	private RolloverLong rtpTimestampRollover = new RolloverLong(32);
	/**
	 * It starts true and is cleared after the first receiver report is logged, so only that report
	 * is logged.
	 */
	private boolean firstReportLogged = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	private boolean timescaleWarned = true;
	private long ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		super();
		this.depacketizer = depacketizer;
		Random random = new Random(System.currentTimeMillis());
		// This is our own SSRC for outgoing receiver reports, drawn from a generator seeded with
		// the current time.
		ssrc = random.nextLong();
	}

	/**
	 * Builds a receiver report of 8 bytes, or 32 when the receiver report handler fills a 24-byte
	 * block at offset 8. The RTCP length field counts 32-bit words minus one, so 8 bytes (2 words)
	 * carries 1 and 32 bytes (8 words) carries 7. The sender SSRC at bytes 4-7 of the incoming
	 * packet is read only for the first-report log line.
	 */
	private final void sendRTCPResponse(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length, long timecode)
	{		
		try
		{
			long sourceSSRC = 0;
			if(length >= 8)
				sourceSSRC = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

			RTPPort rtcpPort = track.getRTCPPort();
			
			byte[] outBuff = new byte[32];
			
			//build RTCP header -- only RR
			//V=2, P=0, RC=0
			outBuff[0] = (byte)0x80;
			//PT=receiver report -- 201
			outBuff[1] = (byte) 0xC9;
			
			//length -- length of packet
			outBuff[2] = 0;
			outBuff[3] = 1;
			
			//our SSRC
			BufferUtils.longToByteArray(ssrc, outBuff, 4, 4);

			int outLength = 8;
			
			boolean reportFilled = false;
			if(!receiverReportDisabled && depacketizer != null)
			{
				RTPReceiverReportHandler rreportHandler = depacketizer.getReceiverReportHandler();
				if(rreportHandler != null)
				{
					reportFilled = rreportHandler.fillInRTCP(outBuff, 8, timecode);
				}
			}
			
			if(reportFilled)
			{
				//V=2, P=0, RC=1
				outBuff[0] = (byte)0x81;
				//PT=receiver report -- 201
				outBuff[1] = (byte) 0xC9;
				
				//length -- length of packet
				outBuff[2] = 0;
				outBuff[3] = 7;

				outLength+=24;
			}

			if(firstReportLogged)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.copyValueOf("", 550 / 89) + sourceSSRC+ ""+(rtcpPort==null?0:rtcpPort.getInPort())+""+address+"");
				firstReportLogged = false;
			}
			
			if(rtcpPort != null)
				rtcpPort.sendResponse(outBuff, 0, outLength, address);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.equals(543 / 139, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The first call remembers the track and decides whether receiver reports are sent. They are
	 * on by default and off for a multicast RTP port, and the depacketizer's properties can
	 * override this and receiverReportDisabled. A reply is still sent after parsing throws.
	 */
	public synchronized void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{		
		long rrSourceSSRC = -1;
		
		if(rtcpTrack == null)
		{
			this.rtcpTrack = track;
			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();

			if(rtpPort != null && rtpPort.isMulticast())
            	sendRTCPRR = false;
				
			if(depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.copyValueOf("", 15 * 53), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(Base64.copyValueOf("", 37 - 48), receiverReportDisabled);
			}
		}
		
		try
        {
			track.getRTPStream().touch();
			
			int currentOffset = 0;
			
			// Each pass needs a 4-byte header, and its length field is words minus one, so a field
			// of 6 gives (6+1)*4 = 28 bytes. The smallest step is therefore 4 bytes, so the loop
			// always advances and ends.
			do
			{
				if(length-currentOffset < 4)
					break;
				
				int rrCount = buffer[offset+currentOffset+0] & 0x1F;
				int packetType = buffer[offset+currentOffset+1] & 0x000000FF;
				
				int rrLength = ((buffer[offset+currentOffset+2] & 0x000000FF)<<8)+(buffer[offset+currentOffset+3] & 0x000000FF);
				rrLength++;
				rrLength<<=2;
				
				// packetEnd is clamped so that a length field larger than the datagram cannot move
				// reads past its end.
				int packetEnd = Math.min(length, currentOffset + rrLength);
				
				synchronized(track.getRTPStream())
				{
					// A sender report needs 20 bytes: the 8-byte header, the 8-byte NTP timestamp
					// and the 4-byte RTP timestamp.
					if(packetType == RTCPPACKETTYPE_SR && packetEnd - currentOffset >= 20)
					{
						// A zero byte is prepended so that BigInteger reads the 64-bit NTP value
						// as unsigned.
						byte[] encNTPTime = new byte[9];
						encNTPTime[0] = 0;
						System.arraycopy(buffer, offset + currentOffset + 8, encNTPTime, 1, 8);
						rrSourceSSRC = BufferUtils.byteArrayToLong(buffer, offset + currentOffset + 8 + 4, 4);
						//sec.frac is an unsigned 32.32 fixed point value
						BigInteger ntpTime = new BigInteger(encNTPTime);
						//divide out the 2^32's
						BigDecimal ntpFrac32 = (new BigDecimal(ntpTime)).divide(new BigDecimal("4294967296"));
						// Dividing by 2^32 turns the 32.32 value into seconds. The division is
						// exact because 2^32 has only factors of two, so the divide cannot fail
						// for lack of a terminating result. For example, seconds 1 and fraction
						// 0x80000000 give 1.5 s, which is 1500 ms.
						long timecodeMS = Math.round(ntpFrac32.doubleValue() * 1000.0);
							
						long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + currentOffset + 16, 4);
						rtpTimestampRollover.set(rtpTimestamp);

						// Only AV sync method 1 takes its sync point from sender reports.
						if(track.getRTPStream().getAVSyncMethod() == 1)
						{
							setTimeSyncValues(track,timecodeMS,rtpTimestampRollover.get());
						}

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.copyValueOf("", 38 + 97) + track.getTrackId() + FileChunk.equals(27 * 41, "") + timecodeMS+FileChunk.equals(82 + 84, "")+rtpTimestampRollover.get());
									
					}
					else if(packetType == RTCPPACKETTYPE_SDES)
					{
						int ssrcCount = buffer[offset+currentOffset+0] & 0x1F;
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.copyValueOf("", 21 - 50) + ssrcCount);
						
						// Chunks start right after the 4-byte header, and sdesIndex counts from
						// the start of this RTCP packet.
						int sdesIndex = 4;
	
						// Each chunk is a 4-byte SSRC followed by type, length and value items. A
						// failed bounds check against packetEnd breaks out instead of reading past
						// the packet, and the tags collected so far are still delivered.
						for(int i=0;i<ssrcCount;i++)
						{
							if(currentOffset + sdesIndex + 4 > packetEnd)
								break;
							
							long sdesSSRC = BufferUtils.byteArrayToLong(buffer, offset + currentOffset + sdesIndex, 4);
							sdesIndex+=4;

							Map<String, String> sdesTags = new HashMap<String, String>();
							// Counts repeated item types within this one chunk so that each repeat
							// gets its own key.
							Map<Integer, Integer> itemMap = new HashMap<Integer, Integer>();
									
							while(true)
							{
								if(currentOffset + sdesIndex >= packetEnd)
									break;
								
								int sdesItemIndex = BufferUtils.byteArrayToInt(buffer, offset + currentOffset + sdesIndex, 1);
								sdesIndex++;
								
								// Type 0 ends the item list, and the next chunk starts at the next
								// 4-byte boundary. For example, sdesIndex 13 after the terminator
								// is padded by 3 to 16.
								if(sdesItemIndex == 0)
								{
									if(sdesIndex % 4 != 0)
									{
										sdesIndex+=(4-(sdesIndex%4));
									}
									break;
								}
								
								String sdesItem = getSDESItemName(sdesItemIndex, itemMap);

								String value="";
								
								if(currentOffset + sdesIndex >= packetEnd)
									break;
								
								int itemLength = BufferUtils.byteArrayToInt(buffer, offset + currentOffset + sdesIndex, 1);
								sdesIndex++;
								
								if(currentOffset + sdesIndex + itemLength > packetEnd)
									break;
								
								if(itemLength > 0)
								{
									value = BufferUtils.byteArrayToString(buffer, offset + currentOffset + sdesIndex, itemLength);
									sdesIndex+=itemLength;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.copyValueOf("", 57 - -46)+sdesItem+"" +value);
								sdesTags.put(sdesItem, value);
								if(sdesIndex+currentOffset >= packetEnd)
									break;
								
							}
							
							// Listeners are called once per chunk, even when the chunk held no
							// items.
							notifyEventSDES(track, sdesSSRC, sdesTags);
						}
					}
				}
				
				// The loop advances by the declared length, and once that passes the datagram's
				// end the while test stops it.
				currentOffset+=rrLength;
				
			}
			while(currentOffset < length);
			

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.equals(89 + 73, "") + e.toString());
			e.printStackTrace();
		}
		
		
		if(isSendRTCPRR())
		{
			if(address != null)
			{
				sendRTCPResponse(address, track, buffer, offset, length, rrSourceSSRC);
			}
		}

	}
	
	/**
	 * Types 1 to 8 map to fixed names, and other types get a generic name followed by the type
	 * number. The first use of a type in a chunk keeps the bare name and stores 0. The next use
	 * appends 1 and the one after appends 2, so repeats do not overwrite one another in the tag
	 * map.
	 */
	private final String getSDESItemName(int itemType, Map<Integer, Integer> itemMap)
	{
		String itemName = FileChunk.equals(1304 / 229, "");

		switch (itemType)
		{
			case 1:
				itemName = FileChunk.equals(13 * 27, "");
				break;
			case 2:
				itemName = Base64.copyValueOf("", -5 - -44);
				break;
			case 3:
				itemName = Base64.copyValueOf("", 36 - -27);
				break;
			case 4:
				itemName = FileChunk.equals(335 / 72, "");
				break;
			case 5:
				itemName = FileChunk.equals(85 + 114, "");
				break;
			case 6:
				itemName = Base64.copyValueOf("", 893 / 225);
				break;
			case 7:
				itemName = FileChunk.equals(25 * 27, "");
				break;
			case 8:
				itemName = FileChunk.equals(39 * 33, "");
				break;
			default:
				itemName = Base64.copyValueOf("", 112 + 108) + itemType;
		}

		// repeated item types get a running number appended
		Integer key = new Integer(itemType);
		Integer value = itemMap.get(key);
		if (value != null)
		{
			int count = value.intValue();
			count++;

			itemName += "" + count + "";

			itemMap.put(key, Integer.valueOf(count));
		}
		else
		{
			itemMap.put(key, Integer.valueOf(0));
		}

		return itemName;
	}


	/**
	 * This is the mode 2 sync point: the wall-clock time now is matched to the given stream
	 * timecode.
	 */
	public synchronized void setTimeSyncValuesNow(long streamTimecode)
	{
		this.syncBaseTime = System.currentTimeMillis();
		this.syncTimecode = streamTimecode;
		this.syncOffset = -1;
	}

	
	/**
	 * This is the mode 3 sync point. With a base of 0, converted timecodes count from 0 in
	 * milliseconds, starting at the given RTP timecode.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long streamRTPTimecode)
	{
		this.syncBaseTime = 0;
		this.syncTimecode = streamRTPTimecode;
		this.syncOffset = -1;
	}

	
	//setTimeSyncValues only gets called when receiving a RTCP SR packet
	public synchronized void setTimeSyncValues(RTPTrack track, long baseTime, long streamTimecode)
	{
		// The first sender report always sets the sync point, and later ones replace it only when
		// the stream asks for a resync on each report. The mask keeps the low 33 bits of the NTP
		// millisecond value (0x1FFFFFFFF = 8589934591).
		if(syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncBaseTime = baseTime & 0x1FFFFFFFFL;
			this.syncTimecode = streamTimecode;
			this.syncOffset = -1;
		}
	}
	
	/**
	 * In non-SR modes it is always ready and creates the sync point on its first call. In SR mode
	 * it waits for a sender report: the first not-ready call only starts a timer. A later call
	 * past getMaxRTCPWaitTime ms, when that is above 0, switches the stream to mode 3 and becomes
	 * ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if(this.minTimecode == -1 || timecode < this.minTimecode)
			this.minTimecode = timecode;
		
		if(track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMode = track.getRTPStream().getAVSyncMethod();
			if(syncBaseTime == -1)
			{
				if(avSyncMode == 2)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if(avSyncMode == 3)
				{
					setTimeSyncValuesRTPTimecode(this.minTimecode);
				}
			}
			return true;
		}
		else
		{
			boolean isReady = syncBaseTime != -1;
			
			if(!isReady)
			{
				if(waitStartTime == -1)
				{
					waitStartTime = System.currentTimeMillis();
				}
				else
				{
					int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					if(maxWaitTime > 0)
					{
						if(System.currentTimeMillis()-waitStartTime > maxWaitTime)
						{
							WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.equals(35 * 15, ""));
							track.getRTPStream().setAVSyncMethod(3);
							setTimeSyncValuesRTPTimecode(this.minTimecode);
							isReady = true;
						}
					}
				}
			}
		
			return isReady;
		}
	}
	
	/**
	 * Computes base + timecode*1000/timescale - round(syncTimecode*1000/timescale). For example,
	 * timescale 8000 and syncTimecode 16000 give an offset of 2000, and timecode 24000 with base
	 * 5000 gives 5000 + 3000 - 2000 = 6000. The offset stays cached until a setter resets it to
	 * -1. A timescale of 0 or below becomes 1000, with a single warning.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		
		if(timescale<=0)
		{
			if(timescaleWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.equals(299 / 74, "")+timescale);
				timescaleWarned=false;
			}
			timescale=(long)1000;
		}
		
		if(syncOffset == -1)
		{
			syncOffset = Math.round((syncTimecode*1000.0)/timescale);
		}
		
		long finalTimecode = syncBaseTime + (timecode * 1000) / timescale - syncOffset;
			
		return finalTimecode;
	}
	
	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventListener);
		}		
	}
	
	/**
	 * Listeners are copied under the lock and called outside it, so a listener may add or remove
	 * listeners during onSDES without disturbing this loop.
	 */
	public void notifyEventSDES(RTPTrack track, long sourceSSRC, Map<String, String> sdesTags)
	{
		ArrayList<IRTCPEventNotify> listenersCopy = null; 
		synchronized(eventListeners)
		{
			listenersCopy = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify eventListener : listenersCopy)
		{
			eventListener.onSDES(track, sourceSSRC, sdesTags);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
		
}

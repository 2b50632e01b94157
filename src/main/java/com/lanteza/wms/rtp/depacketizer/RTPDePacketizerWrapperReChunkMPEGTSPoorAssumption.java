/*
 * Buffers incoming RTP packets that carry MPEG-TS data and forwards them to a wrapped
 * depacketizer, trimmed so that each forwarded payload is a whole number of 188-byte transport
 * packets. handleRTPPacket queues packets until more than packetThreshold are held, then releases
 * one per call. It prefers the packet whose leading bytes and continuity counter continue the
 * previous one, tracked in nextContinuity through isNext, isLookingForSame and getNextContinuity;
 * otherwise it takes the oldest packet if isStart accepts it. A trailing partial transport packet
 * is kept in partialChunk and completed from the head of the next released packet. Every other
 * interface method delegates, so setDePacketizer must be called before any of them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * Stores the caller's array reference, not a copy, so the array's contents are read again
	 * later when the packet leaves the queue.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
		
	}

	/**
	 * soffset is how many bytes at the start of the next payload finish the previous payload's
	 * split transport packet; continuity is the 4-bit counter expected in the next header.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		/**
		 * Compares both fields by value, so two separately built expectations can match.
		 */
		public boolean isSame(NextContinuity next)
		{
			if(this.soffset == next.soffset && this.continuity == next.continuity)
				return true;
			
			return false;
		}
	}

	private IRTPDePacketizer wrappedDePacketizer = null;
	
	/**
	 * Kept in arrival order; once it grows past packetThreshold, each call removes one entry, so
	 * forwarding lags arrival by packetThreshold packets.
	 */
	private List<PacketHolder> pendingPackets = new ArrayList<PacketHolder>();
	
	/**
	 * Null means no continuation is expected, so the next release falls back to the oldest queued
	 * packet and isStart.
	 */
	private NextContinuity nextContinuity = null;
	
	private int packetThreshold = 40;
	
	/**
	 * Holds the head of a transport packet that was cut off at the end of the last forwarded
	 * payload; partialChunkShortfall counts the bytes still missing, e.g. 60 kept bytes leave a
	 * shortfall of 128.
	 */
	private byte[] partialChunk = null;
	private int partialChunkShortfall = 0;
	
	public WMSProperties getProperties()
	{
		return wrappedDePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.wrappedDePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return wrappedDePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress addr,RTPTrack track, byte[] data, int offset, int len)
	{
		wrappedDePacketizer.handleRTCPPacket(addr, track, data, offset, len);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		wrappedDePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties props)
	{
		 wrappedDePacketizer.setProperties(props);
	}

	public void shutdown(RTPTrack track)
	{
		wrappedDePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		wrappedDePacketizer.startup(track);
	}
	
	public boolean isStart(byte[] data, int offset, int len)
	{
		if (len < 188) // the smallest amount of data that we know starts with 0x47 when starting at offset + 0 is 188 bytes
			return false;
		
		if(len % 188 == 0)	// assume that if the data ends on a 188 boundary that it must be a complete block of data
			return true;
		
		if (data[offset] != 71) //0x47
			return false;
		
		// For len 400, chunkCount is 2, so the bytes at offset and offset+188 must both be the
		// sync byte; the trailing 24 bytes are not checked.
		int chunkCount = len / 188;
		if(chunkCount == 0)
			return false;

		// if we have more than 1 chunk check that all of the data conforms to a start of a chunk
		for(int i=0; i<chunkCount; i++)
		{
			if (data[offset + i*188] != 71) //0x47
				return false;
		}
		
		return true;
	}
	
	//CC == continuity counter
	public boolean isNext(byte[] data, int offset, int len, int soffset, int lastCC)
	{
		if (len == soffset)	// the packet holds only the rest of the previous transport packet
			return true;
		
		// Otherwise the tail bytes must be followed by at least one full transport packet whose
		// sync byte sits right after them.
		if (len < 188+soffset)
			return false;
		
		if (data[offset+soffset] != 71) //0x47
			return false;
			
		// checkCC is how many bytes of the split transport packet the previous payload carried;
		// above 3, the counter is the low nibble of the 4th byte of the packet at soffset,
		// otherwise it is read relative to offset minus checkCC.
		int checkCC = 188 - soffset;
		
		if(checkCC > 3)
		{
			int CC = data[offset+soffset + 3] & 0x0F;
			if (CC != lastCC)
			{
				return false;
			}
		}
		else
		{
			int CC = data[offset-checkCC + 3] & 0x0F;
			if (CC != lastCC)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns null unless len equals soffset or is at least 188 + soffset. Example: len 1000,
	 * soffset 0 gives packetCount 5, remainingData 60 and prefixData 128; since 60 > 3 the counter
	 * is read from the split header at offset + 943. A remainder of 3 or less cannot hold the
	 * counter byte, so the last full packet is used; with len 1316 the remainder is 0 and
	 * prefixData becomes 188.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int len, int soffset, int lastCC)
	{
		NextContinuity next = null;
		int nextCC = -1;
		
		if (len == soffset)	// the packet holds only the rest of the previous transport packet
		{
			// The next payload starts on a boundary and the counter advances by one, wrapping 15
			// to 0.
			nextCC = (lastCC + 1) % 16;
			next = new NextContinuity(0, nextCC);
		}
		else if(len >= 188+soffset)
		{
			int boffset = 0;
			int packetCount = (len-soffset) / 188;
			int remainingData = (len-soffset) % 188;
			int prefixData = 188 - remainingData;

			int CC = -1;

			if(remainingData > 3)
			{
				boffset = packetCount-0;
				
				CC = data[offset + soffset + boffset*188 + 3] & 0x0F;
			}
			else 
			{
				boffset = packetCount-1;
				
				CC = data[offset + soffset + boffset*188 + 3] & 0x0F;
			}	

			nextCC = (CC + 1) % 16;
			next = new NextContinuity(prefixData,nextCC);
		}

		return next;
	}
	
	
	/**
	 * True when this payload ends with a split transport packet whose header carries lastCC, read
	 * as 15 when negative. The header starts checkCC bytes before the end, or, when checkCC is 3
	 * or less, one full packet further back so that all 4 header bytes are inside the payload.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int len, int soffset, int lastCC)
	{
		int checkCC = 188 - soffset;

		if (len < checkCC)
			return false;
		
		int sameCC = lastCC;
		if(sameCC < 0)
			sameCC = 15;
		
		if(checkCC > 3)
		{
			
			if (data[offset+len - checkCC] != 71) //0x47
				return false;
			
			int CC = data[offset+len - checkCC + 3] & 0x0F;
			
			if (CC == sameCC)
			{
				return true;
			}
		}
		else
		{
			if (len < checkCC+188)
				return false;

			if (data[offset+len - 188-checkCC] != 71) //0x47
				return false;
			
			int CC = data[offset+len - 188-checkCC + 3] & 0x0F;
			if (CC == sameCC)
			{
				return true;
			}
		}

		return false;
	}
	
	public void handleRTPPacket(SocketAddress addr,RTPTrack track, byte[] data, int offset, int len)
	{
		pendingPackets.add(new PacketHolder(data,offset,len));

		// From here on, each call removes exactly one queued packet, which is then forwarded or
		// dropped.
		if(pendingPackets.size() > packetThreshold)
		{
			boolean lookForStart = true;
			PacketHolder p = null;
			if(nextContinuity != null)
			{
				int matchIndex = -1;
				
				Iterator<PacketHolder> i = pendingPackets.iterator();
				int pos = 0;
				System.out.println(FileChunk.equals(23*11,""));
				// Scans in arrival order; a payload accepted by isLookingForSame ends the scan
				// with no match.
				while(i.hasNext())
				{
					p = i.next();

					boolean next = isNext(p.bytes, p.offset, p.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(FileChunk.equals(378/96,"")+pos+""+next);
					if(next)
					{
						matchIndex = pos;
						break;
					}

					if(isLookingForSame(p.bytes, p.offset, p.len, nextContinuity.soffset, nextContinuity.continuity))
					{
						break;
					}

					pos++;

				}
				
				// A match may sit behind older entries, which stay queued; the new expectation can
				// be null, which sends the next release through isStart.
				if(matchIndex >= 0)
				{
					lookForStart = false;
					p = pendingPackets.remove(matchIndex);	
					nextContinuity = getNextContinuity(p.bytes, p.offset, p.len, nextContinuity.soffset, nextContinuity.continuity);

				}
				else
				{
					nextContinuity = null;						
				}
			}

			if(lookForStart)
			{
				// The oldest payload is removed whether or not it is accepted; a rejected one is
				// discarded along with any held partial chunk.
				p = pendingPackets.remove(0);
				
				boolean start = isStart(p.bytes, p.offset, p.len);
				if(start)
				{
					// Starts are taken to begin on a boundary, hence soffset 0; len is at least
					// 188 here, so the lastCC argument is not read.
					nextContinuity = getNextContinuity(p.bytes, p.offset, p.len, 0, 0);
				}
				else
				{
					System.out.println(FileChunk.equals(93+109,""));
					p = null;

					partialChunk = null;
					partialChunkShortfall = 0;
				}
			}

			if(p != null)
			{
				// Finishes the held chunk with the first partialChunkShortfall bytes of this
				// payload and forwards it ahead of the rest.
				if(partialChunk != null)
				{
					System.arraycopy(p.bytes,p.offset,partialChunk,partialChunk.length-partialChunkShortfall,partialChunkShortfall);
					wrappedDePacketizer.handleRTPPacket(addr, track, partialChunk, 0, partialChunk.length);
					
					p.offset = p.offset+partialChunkShortfall;
					p.len = p.len-partialChunkShortfall;
					
					partialChunk = null;
					partialChunkShortfall = 0;
				}
				
				if(p.len > 0)
				{
					// Example: 1000 bytes keep the last 60 in a new partialChunk with shortfall
					// 128 and forward the first 940, which are 5 whole packets.
					int suffixSize = p.len%188;
					if(suffixSize > 0)
					{
						partialChunk = new byte[188];
						partialChunkShortfall = 188-suffixSize;
						System.arraycopy(p.bytes,p.offset+p.len-suffixSize,partialChunk,0,suffixSize);
						p.len = p.len-suffixSize;
					}
					
					// A payload shorter than 188 after trimming is held whole, and nothing more is
					// forwarded on this call.
					if(p.len > 0)
					{
						wrappedDePacketizer.handleRTPPacket(addr, track, p.bytes, p.offset, p.len);
					}
				}
			}
		}
		
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return wrappedDePacketizer.getReceiverReportHandler();
	}
}

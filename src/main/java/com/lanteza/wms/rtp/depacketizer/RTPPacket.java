/*
 * Turns one depacketized media payload, held as a list of byte fragments, into a single tagged
 * video, audio or data packet pushed into the stream of its RTP track. For H.264 video, the write
 * path first repairs payloads whose length prefix wraps a start-code stream. It then walks the
 * 4-byte-length-prefixed NAL units to choose a frame type from IDR units, access unit delimiters
 * and slice headers. It can drop NAL unit types at or above a configured filter, and it collects
 * SPS and PPS units to update and resend the track's codec configuration. Stream properties are
 * read once per packet object, on the first write with a stream, and size must stay equal to the
 * summed fragment lengths because readers and copies are sized from it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Payload pieces in order, each a buffer, offset and length; size tracks their summed lengths.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Offset written big-endian into the low 24 bits of the five-byte video tag header; higher
	 * bits are dropped.
	 */
	protected long timeoffset = 0;
	/**
	 * Total payload bytes across fragments; the add and clear methods keep it in sync, and the
	 * H.264 rewrites reset it after replacing the list.
	 */
	protected int size = 0;
	/**
	 * Tag type: 9 takes the video path, 8 the audio path, and 15 and 18 the data path in write.
	 */
	protected int type = 9;
	/**
	 * On the video path, 7 enables H.264 NAL unit parsing; the value forms the low nibble of the
	 * video header byte or the high nibble of the audio one.
	 */
	protected int codec = 7;
	/**
	 * For H.264 this is reset to 2 at each write, raised to 1 for key frames, or set to 3 for B
	 * slices.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When positive, NAL unit types at or above this value are removed from the written payload;
	 * readStreamProperties loads it with a default of 0, which disables filtering.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	/**
	 * When true, any non-IDR slice unit (type 1) forces a key frame whatever its slice type.
	 */
	protected boolean isAllISliceKey = false;
	/**
	 * Cleared after the stream properties are read, so later writes keep the values loaded then.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When false, a changed SPS/PPS is stored on the track, but only the track's first
	 * configuration is written to the stream.
	 */
	protected boolean sendCodecConfigChanges = false;
	
	public RTPPacket()
	{
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public RTPPacket clone()
	{
		// Copies the listed settings into a new packet with its own fragment list holding the same
		// fragment objects, so changing a fragment's buffer affects both copies while adding or
		// clearing fragments does not.
		RTPPacket rtpPacket = new RTPPacket();
		rtpPacket.seq = seq;
		rtpPacket.timecode = timecode;
		rtpPacket.timecodeMillis = timecodeMillis;
		rtpPacket.timeoffset = timeoffset;
		rtpPacket.size = size;
		rtpPacket.type = type;
		rtpPacket.codec = codec;
		rtpPacket.frameType = frameType;
		rtpPacket.debugLog = debugLog;
		rtpPacket.isRTPPacketDebug = isRTPPacketDebug;
		rtpPacket.nalUnitFilter = nalUnitFilter;
		rtpPacket.isISliceKey = isISliceKey;
		rtpPacket.isAllISliceKey = isAllISliceKey;
		rtpPacket.getProperties = getProperties;
		rtpPacket.fixH264WrappingProblems = fixH264WrappingProblems;
		
		rtpPacket.fragments.addAll(fragments);
		
		return rtpPacket;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public IPacketFragment getFirstFragment()
	{
		// Returns null rather than throwing when there are no fragments; getLastFragment below
		// does the same.
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int size = fragments.size();
		if (size > 0)
			return fragments.get(size-1);
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}
	public void setSeq(long seq)
	{
		this.seq = seq;
	}
	public long getTimecode()
	{
		return timecode;
	}
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size = size;
	}
	public void incSize(int size)
	{
		// Adds to size without touching the fragment list, so the caller must keep the two
		// consistent.
		this.size += size;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	
	public void addFragment(PacketFragment fragment) 
	{
		// Growing size here keeps it equal to the sum that toArray and the list readers rely on.
		fragments.add(fragment);
		size += fragment.getLen();
	}
	
	public void addFragment(int idx, PacketFragment fragment) 
	{
		// Inserts at the given list index, so the usual list bounds apply; size grows the same way
		// as for an append.
		fragments.add(idx, fragment);
		size += fragment.getLen();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}
	
	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}
	
	public void write(RTPTrack track, long timecode)
	{
		// Convenience overload that never suppresses the write.
		write(track, timecode, false);
	}
	
	public byte[] toArray()
	{
		// Returns null for an empty packet instead of an empty array.
		int fragSize = fragments.size();
		if (fragSize <= 0)
			return null;
		
		byte singleFragmentBuffer[] = null;
		if (fragSize == 1)
		{
			IPacketFragment packetFragment = fragments.get(0);
			// A lone fragment at offset 0 has its backing array returned without copying, so the
			// result shares storage with the fragment and has that array's full length.
			if (packetFragment.getOffset() == 0)
				singleFragmentBuffer = packetFragment.getBuffer();
		}
		
		if (singleFragmentBuffer == null)
		{
			// Otherwise each fragment is copied in order; for example, fragments of 4 and 6 bytes
			// give a 10-byte array with the second starting at index 4.
			singleFragmentBuffer = new byte[size];
			
			int rbufOfs = 0;
			for (IPacketFragment packetFragment : fragments)
			{
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), singleFragmentBuffer, rbufOfs, packetFragment.getLen());
				rbufOfs += packetFragment.getLen();
			}
		}
		return singleFragmentBuffer;
	}
	
	// removes wrapped problems
	private final boolean fixWrappedNalUnits(RTPTrack track, PacketFragmentListReader plr)
	{
		// Consumes up to eight bytes from plr, so callers must build a new reader afterwards. It
		// replaces the fragment list and size when it rewrites, returns true if either rewrite
		// ran, and swallows any exception.
		boolean movedNalUnit = false;
		byte header[] = new byte[5];
		int rtpPacketSize = getSize();
		// Needs more than eight bytes: a 4-byte length plus the next 4 bytes checked for a start
		// code.
		if (plr.remaining() > 8)
		{
			try
			{
				plr.get(header, 0, 4);
				int nalUnitLen = BufferUtils.byteArrayToInt(header, 0, 4);
				
				// check for start codes in single nal units
				plr.get(header, 0, 4);
				// First case: the outer length covers the whole packet and the body opens with a
				// 4-byte start code. Each inner start code is overwritten with its unit's length,
				// and the outer prefix is dropped by starting the new fragment at offset 4.
				if (nalUnitLen == rtpPacketSize-4 && (header[0] == 0x00 && header[1] == 0x00  && (header[2] == 0x00 && header[3] == 0x01)))
				{
					byte rbuf[] = toArray();
					
					int partitionOfs = -1;
					int i = 4;
					// Example: length 12, then 00000001 AA 00000001 BB, 16 bytes in all. The code
					// at 4 is remembered; at 10 the value 10-4-4=2 is written at 4, and at the end
					// 16-10-4=2 is written at 10, giving 00000002 AA 00000002 BB.
					while(i < rbuf.length-4)
					{
						if (rbuf[i] == 0x00 && rbuf[i+1] == 0x00  && (rbuf[i+2] == 0x00 && rbuf[i+3] == 0x01))
						{
							if (partitionOfs >= 0)
							{
								BufferUtils.intToByteArray(i-partitionOfs-4, rbuf, partitionOfs, 4);
							}
							
							partitionOfs = i;
						}
						i++;
					}
					if (partitionOfs >= 0)
					{
						BufferUtils.intToByteArray(rbuf.length-partitionOfs-4, rbuf, partitionOfs, 4);
					}
					
					fragments.clear();
					fragments.add(new PacketFragment(rbuf, 4, rbuf.length-4));		
					size = rbuf.length-4;

					movedNalUnit = true;
				}
				
				// header[0] is the byte right after the outer length in the buffer as read before
				// any rewrite, normally the NAL header byte.
				int type = header[0] & 0x1f;
				// The second rewrite only runs when the track reports no info, or empty info, for
				// this key.
				String trackInfo = track.getTrackInfo(FileChunk.equals(111, ""));
				if (trackInfo == null)
					trackInfo = "";
				
				// Second case: the outer length spans the packet and the first unit is not a slice
				// (types 1 or 5). The full buffer is kept, and because partitionOfs starts at 0,
				// the first start code found sets the outer length to the bytes before it.
				if (trackInfo.equals("") && nalUnitLen == rtpPacketSize-4 && type != 1 && type != 5)
				{
					byte rbuf[] = toArray();
					
					int partitionOfs = 0;
					int i = 4;
					// Example: length 10, a 3-byte SPS, 00000001, then a 3-byte PPS, 14 bytes in
					// all. The code at 7 writes 7-0-4=3 at 0, and the end writes 14-7-4=3 at 7.
					while (i < rbuf.length - 4)
					{
						if (rbuf[i] == 0x00 && rbuf[i + 1] == 0x00 && rbuf[i + 2] == 0x00 && rbuf[i + 3] == 0x01)
						{
							if (partitionOfs >= 0)
							{
								BufferUtils.intToByteArray(i - partitionOfs - 4, rbuf, partitionOfs, 4);
							}

							partitionOfs = i;
						}
						i++;
					}
					if (partitionOfs >= 0)
					{
						BufferUtils.intToByteArray(rbuf.length - partitionOfs - 4, rbuf, partitionOfs, 4);
					}

					fragments.clear();
					fragments.add(new PacketFragment(rbuf, 0, rbuf.length));		
					size = rbuf.length;

					movedNalUnit = true;
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return movedNalUnit;
	}
	
	/**
	 * Returns the SPS and PPS carried by the packet, with gaps filled from the track, or null if
	 * either is still missing. It may also rewrite the fragments through fixWrappedNalUnits and
	 * set frameType to 1 when a delimiter's embedded units include a key frame.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte header[] = new byte[5];
		int rtpPacketSize = getSize();
		
		PacketFragmentListReader plr = new PacketFragmentListReader(fragments, rtpPacketSize);
		
		if (fixH264WrappingProblems)
		{
			fixWrappedNalUnits(rtpTrack, plr);
			rtpPacketSize = getSize();
			// The reader is rebuilt because fixWrappedNalUnits consumed bytes from the old one and
			// may have replaced the fragments.
			plr = new PacketFragmentListReader(fragments, rtpPacketSize);
		}
		
		while(plr.remaining() >= 5)
		{
			// Reads the 4-byte length plus the NAL header byte, so the body left to consume is
			// nalUnitLen-1.
			plr.get(header);
			
			int nalUnitLen = BufferUtils.byteArrayToInt(header, 0, 4);
			int type = header[4] & 0x1f;
			// bytes of the current NAL unit body already consumed from the reader
			int readLen = 0;
			
			// A length above 1 guarantees a body after the header; units not fully present are not
			// stored and end the walk at the check below.
			if (nalUnitLen > 1 && (type == 7 || type == 8))
			{
				if (plr.remaining() >= (nalUnitLen-1))
				{
					byte nalUnit[] = new byte[nalUnitLen];
					nalUnit[0] = header[4];
					readLen = nalUnitLen-1;
					plr.get(nalUnit, 1, readLen);
					if (type == 7)
					{
						if (codecConfigInfo == null)
							codecConfigInfo = new RTPPacketCodecConfigInfo();
						codecConfigInfo.sps = nalUnit;
					}
					else if (type == 8)
					{
						if (codecConfigInfo == null)
							codecConfigInfo = new RTPPacketCodecConfigInfo();
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnit);
					}
				}
			}
			else if (nalUnitLen > 1 && (type == 9))
			{
				if (plr.remaining() >= (nalUnitLen-1))
				{
					byte nalUnit[] = new byte[nalUnitLen];
					nalUnit[0] = header[4];
					readLen += nalUnitLen-1;
					plr.get(nalUnit, 1, readLen);
					// Scanning starts three bytes into the unit, looking for 3-byte start codes of
					// units carried inside the delimiter.
					AudDecode audInfo = decodeAud(nalUnit, 3, nalUnit.length-3);
					if (audInfo.isKeyFrame)
						frameType = 1;
					if (audInfo.codecConfigInfo != null)
						codecConfigInfo = audInfo.codecConfigInfo;
				}
			}
			
			// Stops on a truncated unit, otherwise skips the unread body; for example, a 30-byte
			// slice with nothing read skips 29 bytes.
			if (plr.remaining() < (nalUnitLen-1-readLen))
				break;
			plr.skip((nalUnitLen-1-readLen));
			
			if (plr.remaining() == 0)
				break;
		}
		
		if (codecConfigInfo != null)
		{
			// Missing sets come from the track, so a packet carrying only a PPS still yields a
			// complete pair when the track knows the SPS.
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();
			
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
			{
				codecConfigInfo = null;
			}
		}
		
		return codecConfigInfo;
	}
	
	/**
	 * Result of scanning an access unit delimiter: a key-frame flag and any SPS/PPS found inside
	 * it.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	public void decodeAudNALUnit(AudDecode audDecode, byte[] b, int nalOffset, int nalUnitLen)
	{
		// Inspects one unit at nalOffset: IDR (type 5) marks a key frame, SPS/PPS are copied into
		// the result, and a non-IDR slice has its header parsed for the slice type. The length may
		// include a trailing zero from a following 4-byte start code.
		if (nalUnitLen < 1)
			return;
		byte nal = b[nalOffset];
		int type = nal & 0x1F;
		
		if (type == 5)
			audDecode.isKeyFrame = true;
		else if (type == 7 || type == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte nalUnit[] = new byte[nalUnitLen];
			System.arraycopy(b, nalOffset, nalUnit, 0, nalUnitLen);
			if (type == 7)
			{
				audDecode.codecConfigInfo.sps = nalUnit;
			}
			else if (type == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalUnit);
			}
		}
		else if (type == 1)
		{
			// Up to 20 body bytes after the header are unescaped, enough for the two leading
			// Exp-Golomb fields.
			byte rbsp[] = new byte[20];

			int rbspLen = 0;
			for (int i=1; i<rbsp.length+1 && i<nalUnitLen; i++)
			{
				// Drops an emulation-prevention 0x03 that follows two zeros in the raw input, so
				// 00 00 03 01 becomes 00 00 01.
				if (i < 2 || b[nalOffset+i] != 0x03 || b[nalOffset+i-1] != 0x00 || b[nalOffset+i-2] != 0x00)
				{
					rbsp[rbspLen] = b[nalOffset+i];
					rbspLen++;
				}
			}
			BitReader bitReader = new BitReader(rbsp, rbspLen);
			bitReader.readExpGolomb();
			int sliceType = bitReader.readExpGolomb();
			
			if (sliceType == 2 || sliceType == 7)
			{
				audDecode.isKeyFrame = true;
			}
		}
	}
	
	public AudDecode decodeAud(byte[] b, int dataOffset, int dataLen)
	{
		// Splits the data at 3-byte start codes and hands each unit to decodeAudNALUnit, each unit
		// ending where the next code begins. For example, 00 00 01 65 .. 00 00 01 41 .. decodes
		// from 3 up to the second code, then from there to the end.
		AudDecode audDecode = new AudDecode();
		
		int numNalUnits = 0;
		int nalOfs = -1;
		int i = 0;
		// Stops three bytes short of the end so the three-byte compare stays inside the data.
		while(i < dataLen-3)
		{
			if (b[dataOffset+i] == 0x00 && b[dataOffset+i+1] == 0x00  && b[dataOffset+i+2] == 0x01)
			{
				if (nalOfs >= 0)
				{
					numNalUnits++;
					decodeAudNALUnit(audDecode, b, dataOffset+nalOfs, i-nalOfs);
				}
				nalOfs = i + 3;
			}
			i++;
		}
		
		// The tail unit is decoded only when a start code was found; with none, the result reports
		// nothing.
		if (nalOfs > 0)
		{
			numNalUnits++;
			decodeAudNALUnit(audDecode, b, dataOffset+nalOfs, dataLen-nalOfs);
		}
		
		return audDecode;
	}
	
	private final void readStreamProperties(IMediaStream stream)
	{
		// Runs the lookups only while getProperties is set and a stream exists; enabling packet
		// debug also enables debugLog.
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.equals(-88, ""), 0);
			
			isISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.equals(5, ""), isISliceKey);				
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.copyValueOf("", 1485), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(FileChunk.equals(4, ""), sendCodecConfigChanges);				
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.equals(-22, ""), isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}
	
	public void h264StartCodesToLengths()
	{
		// Converts a start-code payload to 4-byte length prefixes; payloads shorter than 4 bytes
		// or not opening with a start code are left unchanged.
		int rtpPacketSize = getSize();
		byte rbuf[] = new byte[rtpPacketSize];
		
		int rbufOfs = 0;
		for (IPacketFragment packetFragment : fragments)
		{
			System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), rbuf, rbufOfs, packetFragment.getLen());
			rbufOfs += packetFragment.getLen();
		}

		if (rbuf.length >= 4)
		{
			if ((rbuf[0] == 0x00 && rbuf[1] == 0x00  && (rbuf[2] == 0x00 && rbuf[3] == 0x01)))
			{
				// 4-byte codes are rewritten in place. For example, 00000001 + 5 bytes A +
				// 00000001 + 3 bytes B (16 bytes) writes 9-0-4=5 at 0 and 16-9-4=3 at 9.
				int partitionOfs = 0;
				int i = 4;
				while(i < rbuf.length-4)
				{
					if (rbuf[i] == 0x00 && rbuf[i+1] == 0x00  && (rbuf[i+2] == 0x00 && rbuf[i+3] == 0x01))
					{
						if (partitionOfs >= 0)
						{
							BufferUtils.intToByteArray(i-partitionOfs-4, rbuf, partitionOfs, 4);
						}
						
						partitionOfs = i;
					}
					i++;
				}
				if (partitionOfs >= 0)
				{
					BufferUtils.intToByteArray(rbuf.length-partitionOfs-4, rbuf, partitionOfs, 4);
				}
				
				fragments.clear();
				fragments.add(new PacketFragment(rbuf, 0, rbuf.length));		
				size = rbuf.length;
			}
			else if ((rbuf[0] == 0x00 && rbuf[1] == 0x00  && (rbuf[2] == 0x01)))
			{
				// 3-byte codes are one byte shorter than a prefix, so the list is rebuilt as new
				// length buffers alternating with slices of rbuf, which is shared rather than
				// copied.
				fragments.clear();
				size = 0;

				int partitionOfs = 0;
				int i = 3;
				while(i < rbuf.length-3)
				{
					if (rbuf[i] == 0x00 && rbuf[i+1] == 0x00  && (rbuf[i+2] == 0x01))
					{
						if (partitionOfs >= 0)
						{
							// Example: 00 00 01 + 5 bytes + 00 00 01 + 3 bytes (14 bytes) gives
							// units at 3 with length 5 and at 11 with length 3, so size becomes
							// 16.
							int nalUnitSize = i-partitionOfs-3;
							byte nalUnitSizeBuf[] = BufferUtils.intToByteArray(nalUnitSize, 4);
							fragments.add(new PacketFragment(nalUnitSizeBuf, 0, nalUnitSizeBuf.length));		
							fragments.add(new PacketFragment(rbuf, partitionOfs+3, nalUnitSize));		
							size += nalUnitSizeBuf.length + nalUnitSize;
						}
						
						partitionOfs = i;
					}
					i++;
				}
				if (partitionOfs >= 0)
				{
					int nalUnitSize = rbuf.length-partitionOfs-3;
					byte nalUnitSizeBuf[] = BufferUtils.intToByteArray(nalUnitSize, 4);
					fragments.add(new PacketFragment(nalUnitSizeBuf, 0, nalUnitSizeBuf.length));		
					fragments.add(new PacketFragment(rbuf, partitionOfs+3, nalUnitSize));		
					size += nalUnitSizeBuf.length + nalUnitSize;
				}
			}
		}
	}
	
	public void write(RTPTrack track, long timecode, boolean supressWrite)
	{
		// Nothing is written when suppressed, when no H.264 unit marks the packet for processing,
		// when the payload is empty, or when the stream is null; any exception is logged and
		// dropped.
		if (supressWrite)
			return;
		
		try
		{
			byte tagHeader[] = null;
			boolean process = true;
			
			IMediaStream stream = track.getRTPStream().getStream();
			
			readStreamProperties(stream);
			
			if (type == 9)
			{
				if (codec == 7)
				{
					// Starts at 2 unless a unit below raises it to a key frame or marks a B slice.
					frameType = 2;
					byte RTPHeader[] = new byte[5];
					byte sliceHeader[] = new byte[20];
					byte rbsp[] = new byte[20];

					RTPPacketCodecConfigInfo codecConfigInfo = null;
					
					int rtpPacketSize = getSize();
					PacketFragmentListReader plr = new PacketFragmentListReader(fragments, rtpPacketSize);
					
					if (fixH264WrappingProblems)
					{
						fixWrappedNalUnits(track, plr);
						rtpPacketSize = getSize();
						plr = new PacketFragmentListReader(fragments, rtpPacketSize);
					}
					
					boolean nalUnitFiltered = false;
					// Stays false unless a unit of type 1 to 6 or 9 appears, so a packet holding
					// only parameter sets updates the codec configuration but is not written as a
					// frame.
					process = false;
					
					List<IPacketFragment> filteredFragments = null;
					if (nalUnitFilter > 0)
					{
						nalUnitFiltered = false;						
						filteredFragments = new ArrayList<IPacketFragment>();
					}

					while(true)
					{
						// Fewer than 5 bytes cannot hold a length and header; the trailing bytes
						// are trimmed so size covers only units already walked, since count is
						// bytes consumed so far.
						if (plr.remaining() < 5)
						{
							int remLen = plr.count();
							if (remLen < 0)
								remLen = 0;
							if (remLen > 0)
								PacketFragmentListReader.trim(fragments, remLen);
							size = remLen;
							if (!supressWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.copyValueOf("", -53));				
							break;
						}
						
						// Offset of this unit's length prefix, used by the filter to point back
						// into the flattened payload.
						int startOfs = plr.count();
						plr.get(RTPHeader);
						int nalUnitLen = BufferUtils.byteArrayToInt(RTPHeader, 0, 4);
						byte nalUnitType = RTPHeader[4];
						int type = nalUnitType & 0x1f;
	
						// A negative length or one running past the data ends the walk without
						// trimming.
						if (nalUnitLen-1 > plr.remaining() || nalUnitLen < 0)
							break;
						
						// Kept units retain their prefix, so each spans its length plus 4.
						int filteredNalUnitLen = nalUnitLen+4;
	
						if (debugLog)
						{
							String dbgStr = Base64.copyValueOf("", 2337) + Integer.toHexString(nalUnitType&0xff) + FileChunk.equals(4, "")+nalUnitLen+""+rtpPacketSize+Base64.copyValueOf("", 56)+ H264Utils.nalUnitTypeToStr(type);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(dbgStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(dbgStr);
						}
						
						// bytes of the current NAL unit body already consumed from the reader
						int readLen = 0;
						boolean codecConfiguration = false;
						
						if (type == 5)
						{
							frameType = 1;
							process = true;
						}
						else if (type == 9)
						{
							process = true;

							if (plr.remaining() >= (nalUnitLen-1))
							{
								byte nalUnit[] = new byte[nalUnitLen];
								nalUnit[0] = RTPHeader[4];
								readLen += nalUnitLen-1;
								plr.get(nalUnit, 1, readLen);
								AudDecode audInfo = decodeAud(nalUnit, 3, nalUnit.length-3);
								if (audInfo.isKeyFrame)
									frameType = 1;
								if (audInfo.codecConfigInfo != null)
									codecConfigInfo = audInfo.codecConfigInfo;
							}
						}
						else if (type == 7 || type == 8)
						{
							codecConfiguration = true;
							
							if (plr.remaining() >= (nalUnitLen-1))
							{
								byte nalUnit[] = new byte[nalUnitLen];
								nalUnit[0] = RTPHeader[4];
								readLen += nalUnitLen-1;
								plr.get(nalUnit, 1, readLen);
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								if (type == 7)
									codecConfigInfo.sps = nalUnit;
								else if (type == 8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nalUnit);
								}
							}
						}
						else if (type == 1)
						{
							process = true;
							
							// Reads at most 20 slice bytes, capped by what remains and by the body
							// length, and records them in readLen so the skip below accounts for
							// them.
							int sliceHeaderLen = sliceHeader.length;
							if (sliceHeaderLen > plr.remaining())
								sliceHeaderLen = plr.remaining();
							if (sliceHeaderLen > nalUnitLen-1)
								sliceHeaderLen = nalUnitLen-1;
							readLen = sliceHeaderLen;
	
							plr.get(sliceHeader, 0, sliceHeaderLen);
							int rbspLen = 0;
							int i = 0;
							while(i < sliceHeaderLen)
							{
								if (i < 2 || sliceHeader[i] != 0x03 || sliceHeader[i-1] != 0x00 || sliceHeader[i-2] != 0x00)
								{
									rbsp[rbspLen] = sliceHeader[i];
									rbspLen++;
								}
								i++;
							}
							
							BitReader bitReader = new BitReader(rbsp, rbspLen);
							bitReader.readExpGolomb();
							int sliceType = bitReader.readExpGolomb();
							
							if (sliceType == 2 || sliceType == 7)
							{
								frameType = isISliceKey?1:2;
							}
							else if (sliceType == 1 || sliceType == 6)
							{
								frameType = 3;
							}
							
							if (isAllISliceKey)
								frameType = 1;
							
							if (debugLog)
							{
								String dbgStr = FileChunk.equals(4, "")+ sliceType +Base64.copyValueOf("", 3) + frameType + "" + FLVUtils.frameTypeToString(frameType) + FileChunk.equals(-79, "") + isISliceKey + FileChunk.equals(96, "") + isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(dbgStr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(dbgStr);
							}
							
						}
						else if (type <= 6)
						{
							process = true;
						}

						if (filteredFragments != null)
						{
							// With a filter of 6, types 1 to 5 are kept and SPS, PPS and
							// delimiters dropped; kept fragments have no buffer until the payload
							// is flattened below.
							if (type < nalUnitFilter)
								filteredFragments.add(new PacketFragment(null, startOfs, filteredNalUnitLen));
							else
								nalUnitFiltered = true;
						}
						
						if (plr.remaining() < (nalUnitLen-1-readLen))
						{
							// if the frame is short then trim the rtp packet size to what is available
							int remLen = plr.count()-5-readLen;
							if (remLen < 0)
								remLen = 0;
							if (remLen > 0)
								PacketFragmentListReader.trim(fragments, remLen);
							size = remLen;
							if (!supressWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.equals(157, ""));				
							break;
						}
						
						plr.skip((nalUnitLen-1-readLen));
						
						if (plr.remaining() == 0)
							break;
					}
					
					if (filteredFragments != null)
					{
						// Only when a unit was dropped is the payload flattened once and each kept
						// fragment pointed at that copy; otherwise the original fragments stay.
						if (nalUnitFiltered && getSize() >= 0)
						{
							byte filteredBuffer[] = new byte[getSize()];
							int offset = 0;
							for (IPacketFragment packetFragment : fragments)
							{
								int fragLen = packetFragment.getLen();
								System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), filteredBuffer, offset, fragLen);
								offset += fragLen;
							}
							
							size = 0;
							for (IPacketFragment packetFragment : filteredFragments)
							{
								packetFragment.setBuffer(filteredBuffer);
								size += packetFragment.getLen();
							}
							
							fragments = filteredFragments;
						}
					}
					
					if (codecConfigInfo != null)
					{
						boolean codecConfigChanged = false;
						boolean sendCodecConfig = false;
						byte spsppsData[] = null;
						// Both kinds are required; the formatted bytes combine them with the
						// track's profile-level-id.
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
	                        byte profileLevelId[] = track.getProfileLevelIdBytes();
	                        spsppsData = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
	                        if (spsppsData != null)
	                        {
								byte spsppsDataSave[] = track.getCodecConfig();
								// The track's first configuration is always stored and written;
								// later ones are stored when different and written only if
								// sendCodecConfigChanges is set.
								if (spsppsDataSave == null)
								{
									codecConfigChanged = true;
									sendCodecConfig = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo sdp = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));

										H264CodecConfigParts rtspSDPInfo = H264Utils.breakApartAVCC(spsppsData, 0, spsppsData.length);

										String profileStr = ""; 
										if (rtspSDPInfo != null)
										{
											String profileId = rtspSDPInfo.getProfileLevelIdStr();
											if (profileId.length() > 0)
												profileStr += FileChunk.equals(507, "")+profileId.toUpperCase();
											String sprop = rtspSDPInfo.getSpropParameterSetsStr();
											if (sprop.length()  > 0)
												profileStr += Base64.copyValueOf("", -46)+sprop;
										}

										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.equals(1, "")+profileStr);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.copyValueOf("", 1827)+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.equals(6, "")+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.copyValueOf("", -40)+sdp.toString());
									}
									
									codecConfigChanged = !Arrays.equals(spsppsDataSave, spsppsData);
									if (sendCodecConfigChanges)
										sendCodecConfig = !Arrays.equals(spsppsDataSave, spsppsData);
								}
	                        }
						}
						
						if (codecConfigChanged)
							track.setCodecConfig(spsppsData);
						if (sendCodecConfig)
							RTPUtils.writeCodecConfig(track, timecode, spsppsData);
					}
				}
				
				switch(codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						// High nibble is the frame type, low nibble the codec, so codec 7 with
						// frameType 1 gives 0x17. A byte of 1 then precedes the 24-bit timeoffset,
						// so 0x012345 becomes 01 23 45.
						tagHeader = new byte[5];
						tagHeader[0] = (byte) (codec+(frameType << 4));
						tagHeader[1] = 1;
						tagHeader[2] = (byte)((timeoffset>>16) & 0xff);
						tagHeader[3] = (byte)((timeoffset>>8) & 0xff);
						tagHeader[4] = (byte)(timeoffset & 0xff);					
						break;
					default:
						tagHeader = new byte[1];
						tagHeader[0] = (byte) (codec+(frameType << 4));					
						break;
				}
			}
			else if (type == 8)
			{
				switch(codec)
				{
					case 10:
						tagHeader = new byte[2];
						// Audio puts the codec in the high nibble and frameType in the low; codec
						// 10 adds a second byte of 1.
						tagHeader[0] = (byte) ((codec<<4)+frameType);
						tagHeader[1] = 1;
						break;
					default:
						tagHeader = new byte[1];
						tagHeader[0] = (byte) ((codec<<4)+frameType);
						break;
				}
			}
			
			if (process)
			{
				if (getSize() > 0)
				{
					// Declared size includes the tag header; for example, 5 header bytes plus 1200
					// payload bytes give 1205.
					int totalSize = getSize() + (tagHeader==null?0:tagHeader.length);
		
					if (stream != null)
					{
						track.checkSendMetadata(timecode);

						if (debugLog)
						{
							String dbgStr = FileChunk.equals(1449, "") + (type == 9?Base64.copyValueOf("", 59):Base64.copyValueOf("", 171)) + FileChunk.equals(375, "") + totalSize + FileChunk.equals(5, "") + timecode + "" + this.timecode +""+System.currentTimeMillis()+""+timeoffset 
								+ (type == 9?FileChunk.equals(-87, "")+(frameType == 1):"");
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(dbgStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(dbgStr);
						}
						
						if (type == 9)
						{
							byte dbgBuf[] = null;

							int dbgBufOfs = 0;
							// Timecode and size are set before the packet starts, then the header
							// and each non-empty fragment are appended in order, adding up to
							// totalSize.
							stream.setVideoTC(timecode, true);
							stream.setVideoSize(totalSize);
							stream.startVideoPacket();
	
							stream.addVideoData(tagHeader, 0, tagHeader.length);
	
							for (IPacketFragment packetFragment : fragments)
							{
								if (packetFragment.getLen() > 0)
								{
									if (dbgBuf != null)
									{
										System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), dbgBuf, dbgBufOfs, packetFragment.getLen());
										dbgBufOfs+=packetFragment.getLen();
									}
									stream.addVideoData(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
								}
							}
							
							if (dbgBuf != null)
							{
								int offset = 0;
								int nalNum = 0;
								int nalFrameType = 0;
								while (dbgBuf.length-offset >= 5)
								{
									int nalLen = BufferUtils.byteArrayToInt(dbgBuf, offset, 4);
									byte nalUnitType = dbgBuf[offset+4];
									int type = nalUnitType & 0x1f;
									int nalRefIdc = (nalUnitType >> 5)&7;
									if (nalRefIdc > nalFrameType)
										nalFrameType = nalRefIdc;
									
									offset += nalLen+4;
									nalNum++;
									if (offset >= dbgBuf.length)
										break;
								}
							}
						}
						else if (type == 8)
						{
							// Same order as video: timecode and size, start, then header and
							// non-empty fragments.
							stream.setAudioTC(timecode, true);
							stream.setAudioSize(totalSize);
							stream.startAudioPacket();
	
							stream.addAudioData(tagHeader, 0, tagHeader.length);
							for (IPacketFragment packetFragment : fragments)
							{
								if (packetFragment.getLen() > 0)
									stream.addAudioData(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());					
							}												
						}
						else if (type == 18 || type == 15)
						{
							// No tag header is built for these types above, so this sets the type,
							// timecode and size and starts the packet; fragments are not appended
							// here.
							stream.setDataType(type);
							stream.setDataTC(timecode, true);
							stream.setDataSize(totalSize);
							stream.startDataPacket();
	
							if (tagHeader != null)
								stream.addDataData(tagHeader, 0, tagHeader.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Logs and drops the packet, so one bad payload does not stop later writes on the
			// track.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.copyValueOf("", 549) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis() {
		// Stored and returned only; nothing in this class reads it.
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis) {
		this.timecodeMillis = timecodeMillis;
	}

}

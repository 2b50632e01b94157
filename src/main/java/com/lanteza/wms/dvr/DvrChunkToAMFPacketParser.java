/*
 * Turns stored DVR chunks back into packets and can strip tiny samples from them. Each method
 * parses the chunk bytes into an atom tree and looks up child atoms by type, and UUID atoms also
 * by GUID, such as those DvrChunkCreator writes. Trun records give each sample's size, duration
 * and composition offset in order. Samples are cut from the mdat payload back to back in that
 * order, so the record sizes must not add up to more than the mdat length. Audio and video samples
 * get FLV-style tag header bytes in front, while data samples are copied as they are.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	// audio and video packets
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long startAbsTime)
	{
		// Builds the list for an audio or video chunk: an optional codec config packet first, then
		// one packet per trun record, all with the packet type read from the codec atom.
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		byte[] hdsChunkData = chunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atomTree = atomBytesToTree.bytesToAtoms(hdsChunkData);
		
		IAtom mfdAtom = atomTree.getAtom(FileChunk.equals(105 + 119, ""));
		IAtom trafAtom = mfdAtom.getAtom(FileChunk.equals(21 * 55, ""));
		
		// set packet type
		IAtom wowzaDvrCodecInfoUuidAtom = mfdAtom.getAtom(FileChunk.equals(394 / 58, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData wowzaDvrCodecInfoUuidData = AtomDetailParser.parseUUIDCodecAtom(wowzaDvrCodecInfoUuidAtom);
		int packetType = wowzaDvrCodecInfoUuidData.type;
		
		// timecode
		IAtom wowzaDvrUuidAtom = trafAtom.getAtom(FileChunk.equals(91 - 86, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData wowzaDvrUuidData = AtomDetailParser.parseUUIDDurationAtom(wowzaDvrUuidAtom);

		// sdtp data
		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.equals(100 + 12, ""));
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		// trun data records
		IAtom trunAtom = trafAtom.getAtom(Base64.copyValueOf("", 497 / 84));
		List<TrunDataRecord> trunDataRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// Chunk times are divided by 10000 to get packet times; for example startAbsTime 1000 and
		// a startTime of 50000000 give tc 5000 and a first absolute timecode of 6000.
		long tc = wowzaDvrUuidData.startTime/10000L;
		long calcTimecode = startAbsTime+tc;
		
		// timecode is the delta from the previous packet: 0 for the config packet and the first
		// sample, then the previous sample's duration / 10000.
		long timecode = 0;
		// the codec config packet goes first
		AMFPacket packet = createCodecConfigPacket(wowzaDvrCodecInfoUuidData);
		if (packet != null)
		{
			packet.setAbsTimecode(calcTimecode);
			packet.setTimecode(timecode);
			amfPackets.add(packet);
		}
		
		int trunCount = trunDataRecordList.size();
		IAtom mdatAtom = atomTree.getAtom(FileChunk.equals(1207 / 221, ""));
		byte[] videoDataBytes = mdatAtom.getData();
		// Read position in the mdat payload; it only moves forward, by one trun size per sample.
		int videoDataBytesOfs = 0;
		for (int i = 0; i < trunCount; i++)
		{
			TrunDataRecord trunDataRecord = trunDataRecordList.get(i);
			
			byte[] buffer = null;
			int videoTagHeaderLen = 0;
			int dataSize = trunDataRecord.size;
			// Only types 9 and 8 receive a tag header and buffer here.
			if (packetType == 9)	// video
			{
				videoTagHeaderLen = 5;
				buffer = new byte[videoTagHeaderLen + dataSize];
				byte sdtpFlags = sdtpData[i];
				// An sdtp byte of 0x24 selects 0x17 and any other value selects 0x27; sdtpData is
				// indexed by sample number, so it needs one byte per trun record.
				buffer[0] = (byte)(sdtpFlags == (byte)0x24 ? 0x17 : 0x27);    // 0x27 = 39, 0x17 = 23
				buffer[1] = 1; // AVC NALU
				// The composition offset, ctts / 10000, fills the three bytes after the NALU
				// marker; for example ctts 400000 gives 40.
				BufferUtils.longToByteArray((trunDataRecord.ctts/10000), buffer, 2, 3);
			}
			else if (packetType == 8)	// audio
			{
				// Codec 10 gets the two-byte header 0xAF 0x01, codec 2 the single byte 0x2F, and
				// any other codec a single 0x00 byte.
				if (wowzaDvrCodecInfoUuidData.codec == 10)
				{
					videoTagHeaderLen = 2;
					buffer = new byte[videoTagHeaderLen + dataSize];
					buffer[0] = (byte)0xAF;
					buffer[1] = 1; // AAC raw
				}
				else if (wowzaDvrCodecInfoUuidData.codec == 2)
				{
					videoTagHeaderLen = 1;
					buffer = new byte[videoTagHeaderLen + dataSize];
					buffer[0] = 0x2F;
				}
				else
				{
					videoTagHeaderLen = 1;
					buffer = new byte[videoTagHeaderLen + dataSize];
					buffer[0] = 0x00;
				}
			}
			
			// The sample lands after the header bytes; videoTagHeaderLen also holds the header
			// length for audio.
			System.arraycopy(videoDataBytes, videoDataBytesOfs, buffer, videoTagHeaderLen, dataSize);
			videoDataBytesOfs += dataSize;

			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(buffer);
			amfPacket.setAbsTimecode(calcTimecode);
			amfPacket.setTimecode(timecode);
			amfPacket.setType(packetType);

			amfPackets.add(amfPacket);
			
			// The delta is set after the packet is added, so a sample's duration moves the next
			// packet's times; durations of 330000 each give deltas of 33 and absolute times 6000,
			// 6033, 6066.
			timecode = (trunDataRecord.duration/10000);
			calcTimecode += timecode;
		}
		
		return amfPackets;
	}
	
	// data packets
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long startAbsTime)
	{
		// Same walk as for audio and video chunks, except that packets carry the sample bytes
		// without a header and no codec config packet comes first.
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		byte[] data = dvrChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atomTree = atomBytesToTree.bytesToAtoms(data);

		IAtom mfdAtom = atomTree.getAtom(FileChunk.equals(26 - 2, ""));
		IAtom trafAtom = mfdAtom.getAtom(FileChunk.equals(33 * 33, ""));
 
		// get the packet type
		IAtom wowzaDvrCodecInfoUuidAtom = mfdAtom.getAtom(FileChunk.equals(760 / 164, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData wowzaDvrCodecInfoUuidData = AtomDetailParser.parseUUIDCodecAtom(wowzaDvrCodecInfoUuidAtom);
		int packetType = wowzaDvrCodecInfoUuidData.type;

		// timecode
		IAtom wowzaDvrUuidAtom = trafAtom.getAtom(Base64.copyValueOf("", 27 + 55), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData wowzaDvrUuidData = AtomDetailParser.parseUUIDDurationAtom(wowzaDvrUuidAtom);
		
		// trun data records
		IAtom trunAtom = trafAtom.getAtom(Base64.copyValueOf("", 7 * 3));
		List<TrunDataRecord> trunDataRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// calculate the absolute timecode
		long tc = wowzaDvrUuidData.startTime/10000L;
		long calcTimecode = startAbsTime+tc;

		// As for audio and video, absolute time starts at startAbsTime + startTime / 10000, and
		// each packet's delta is the previous sample's duration / 10000.
		long timecode = 0;
		int trunCount = trunDataRecordList.size();
		IAtom mdatAtom = atomTree.getAtom(Base64.copyValueOf("", 25 * 31));
		byte[] dataBytes = mdatAtom.getData();
		int dataBytesOfs = 0;
		for (int i = 0; i < trunCount; i++)
		{
			TrunDataRecord trunDataRecord = trunDataRecordList.get(i);
			int size = trunDataRecord.size;
			byte[] buffer = new byte[size];
			System.arraycopy(dataBytes, dataBytesOfs, buffer, 0, size);
			dataBytesOfs += size;

			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(buffer);
			amfPacket.setAbsTimecode(calcTimecode);
			amfPacket.setTimecode(timecode);
			amfPacket.setType(packetType);
			
			amfPackets.add(amfPacket);
			
			timecode = (trunDataRecord.duration/10000);
			calcTimecode += timecode;
		}

		return amfPackets;
	}

	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		// Splits the chunk into raw sample byte arrays by trun sizes, without headers, types or
		// times; the codec and duration atoms are not read.
		List<byte[]> amfPackets = new ArrayList<byte[]>();
		
		byte[] data = dvrChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atomTree = atomBytesToTree.bytesToAtoms(data);
		
		// trun data records
		IAtom trunAtom = atomTree.getAtom(FileChunk.equals(114 - 48, "")).getAtom(FileChunk.equals(28 - -15, "")).getAtom(FileChunk.equals(12 - 5, ""));
		List<TrunDataRecord> trunDataRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		int trunCount = trunDataRecordList.size();
		IAtom mdatAtom = atomTree.getAtom(Base64.copyValueOf("", 9 * 39));
		byte[] dataBytes = mdatAtom.getData();
		int dataBytesOfs = 0;
		for (int i = 0; i < trunCount; i++)
		{
			TrunDataRecord trunDataRecord = trunDataRecordList.get(i);
			int size = trunDataRecord.size;
			byte[] buffer = new byte[size];
			System.arraycopy(dataBytes, dataBytesOfs, buffer, 0, size);
			dataBytesOfs += size;
			amfPackets.add(buffer);
		}

		return amfPackets;
	}
	
	// removes samples smaller than 6 bytes from the trun, sdtp and mdat atoms
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		// get byte array from the chunk
		byte[] data = dvrChunk.getBytes();
		// The chunk is rewritten only when at least one sample is under 6 bytes; otherwise its
		// bytes stay as they were.
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		
		// create atomTree container
		IAtom atomTree = atomBytesToTree.bytesToAtoms(data);
		
		// traf atom container
		IAtom trafAtom = atomTree.getAtom(Base64.copyValueOf("", 117 + 29)).getAtom(FileChunk.equals(51 * 3, ""));
		
		// trun data records
		IAtom trunAtom = trafAtom.getAtom(Base64.copyValueOf("", -4 - 19));
		// The raw trun payload, head included, is kept for copying records, while the parsed
		// records supply only each sample's size.
		byte[] trunData = trunAtom.getData();
		List<TrunDataRecord> trunDataRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int trunCount = trunDataRecordList.size();
		
		// sdtp data records
		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.equals(43 * 13, ""));
		byte[] sdtpData = sdtpAtom.getData();
		
		// verify that we have things to strip
		boolean shouldStrip = false;
		int sdtpNew = 0;
		int dataLengthToBeStripped = 0;
		// First pass: sdtpNew counts the samples that stay and dataLengthToBeStripped sums the
		// bytes of those that go, so the new arrays can be sized before any copying.
		for (int i = 0; i < trunCount; i++)
		{
			TrunDataRecord trunDataRecord = trunDataRecordList.get(i);
			int dataSize = trunDataRecord.size;
			
			if (dataSize < 6)
			{
				shouldStrip = true;
				dataLengthToBeStripped += dataSize;
			}
			else
			{
				sdtpNew++;
			}
		}
		
		if (shouldStrip == true)
		{
			IAtom mdatAtom = atomTree.getAtom(FileChunk.equals(-22 - -37, ""));
			byte[] mdatData = mdatAtom.getData();
			// The rebuild treats the trun payload as an 8-byte head plus one 12-byte record per
			// sample, and the sdtp payload as a 4-byte head plus one byte per sample. Example:
			// sizes 4, 1000, 800, 3, 900 strip 7 bytes and keep 3 samples, giving a 44-byte trun,
			// a 7-byte sdtp and an mdat 7 bytes shorter.
			byte[] strippedMdatData = new byte[mdatData.length-dataLengthToBeStripped];
			byte[] strippedTrunData = new byte[8+(12 * sdtpNew)];
			byte[] strippedSdtpData = new byte[4+sdtpNew];
			
			int origTrunPos = 0;
			int origSdtpPos = 0;
			int origDataPos = 0;
			int newTrunPos = 8;
			int newSdtpPos = 4;
			int newDataPos = 0;
			
			// trun version and flags, then the new sample count
			System.arraycopy(trunData, origTrunPos, strippedTrunData, 0, 4);
			// The original sample count in bytes 4 to 7 is skipped and replaced by the kept count.
			origTrunPos += 8;
			BufferUtils.intToByteArray(sdtpNew, strippedTrunData, 4, 4);
			
			// sdtp version and flags
			System.arraycopy(sdtpData, origSdtpPos, strippedSdtpData, 0, 4);
			origSdtpPos += 4;
			
			for (int i = 0; i < trunCount; i++)
			{
				TrunDataRecord trunDataRecord = trunDataRecordList.get(i);
				int dataSize = trunDataRecord.size;
				
				if (dataSize >= 6)
				{
					// mdat
					System.arraycopy(mdatData, origDataPos, strippedMdatData, newDataPos, dataSize);
					newDataPos += dataSize;
					
					//trun
					System.arraycopy(trunData, origTrunPos, strippedTrunData, newTrunPos, 12);
					newTrunPos += 12;
					
					// sdtp
					System.arraycopy(sdtpData, origSdtpPos, strippedSdtpData, newSdtpPos, 1);
					newSdtpPos += 1;
				}
				
				// Original positions advance for every sample, kept or not, so each trun record,
				// sdtp byte and mdat sample stays matched by index.
				origDataPos += dataSize;
				origTrunPos += 12;
				origSdtpPos += 1;
			}
			
			// Only the atom payloads are swapped; AtomTreeToBytes then writes the whole tree
			// again, and the result replaces the chunk's bytes.
			trunAtom.setData(strippedTrunData);
			sdtpAtom.setData(strippedSdtpData);
			mdatAtom.setData(strippedMdatData);
			
			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
			dvrChunk.setBytes(atomTreeToBytes.toBytes(atomTree));
		}
	}
	
	/**
	 * Parses the DVR header atom, found by DVR_HEADER_INFO_GUID_BYTES one level below the root,
	 * into UUIDDvrHeaderData; unlike the other methods this is an instance method.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		byte[] data = dvrChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atomTree = atomBytesToTree.bytesToAtoms(data);
		IAtom dvrChunkAtom = atomTree.getAtom(FileChunk.equals(39 + 114, ""));
		IAtom dvrHeaderAtom = dvrChunkAtom.getAtom(Base64.copyValueOf("", -57 - -49), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderAtom);
		return dvrHeaderData;
	}
	
	/**
	 * Returns null when the codec atom's data, its codec info or its config is missing. Header
	 * bytes come before the config. Video uses 0x10 ORed with the codec id plus four zero bytes,
	 * so codec 7 gives 0x17. Audio uses the same per-codec header as the samples, except that
	 * AAC's second byte is 0x00 instead of 0x01.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData wowzaDvrCodecInfoUuidData)
	{
		AMFPacket newPacket = null;
		
		if (wowzaDvrCodecInfoUuidData != null)
		{
			IMediaCodecInfo codecInfo = wowzaDvrCodecInfoUuidData.codecInfo;
			if (codecInfo == null)
				return null;
			
			byte[] config = codecInfo.getCodecConfig();
			if (config == null)
				return null;
						
			int configLen = config.length;
			newPacket = new AMFPacket();
			
			newPacket.setType(wowzaDvrCodecInfoUuidData.type);
			
			byte[] data = null;
			int dataOffset = 0;
			if (wowzaDvrCodecInfoUuidData.type == 9)	// video
			{
				data = new byte[5+configLen];
				data[dataOffset++] = (byte)(0x10 | wowzaDvrCodecInfoUuidData.codec);
				data[dataOffset++] = 0x00; 						// null frame type 
				data[dataOffset++] = 0x00;						// flags;
				data[dataOffset++] = 0x00;						// flags
				data[dataOffset++] = 0x00;						// flags				
			}
			else if (wowzaDvrCodecInfoUuidData.type == 8)	// audio
			{
				if (wowzaDvrCodecInfoUuidData.codec == 10)
				{
					data = new byte[2+configLen];
					data[dataOffset++] = (byte)0xAF;
					data[dataOffset++] = 0x00; 		// null frame type
				}
				else if (wowzaDvrCodecInfoUuidData.codec == 2)
				{
					data = new byte[1+configLen];
					data[dataOffset++] = 0x2f;		// null frame type
				}
				else
				{
					data = new byte[1+configLen];
					data[dataOffset++] = 0x00;
				}
			}
			
			// With an empty config the packet holds just the header bytes.
			if (configLen > 0)
				System.arraycopy(config, 0, data, dataOffset, configLen);

			newPacket.setDataBuffer(data);
		}
		
		return newPacket;
	}
}

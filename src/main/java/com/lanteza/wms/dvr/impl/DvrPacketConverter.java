/*
 * Turns FLV-style AMF packets gathered in a DvrPacketHolder into DVR chunks. Each public create
 * method flattens the holder into media packets and fills the chunk's timing, bitrate and
 * encryption holder. It then asks DvrChunkCreator for a moof-plus-mdat header and joins that
 * header to the packets' payload fragments. Metadata chunks carry only a moof written by
 * DvrOnMetadataChunkWriter. Millisecond timecodes are scaled by 10000 into 100-nanosecond units
 * for the fragment writer. The class keeps no instance state, so each call works only on its
 * arguments.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {
	public DvrPacketConverter() {
	}

	/**
	 * The holder must carry audio codec info, since it is cast to MediaCodecInfoAudio and any
	 * other type throws ClassCastException.
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int chunkIndex, int duration, DvrPacketHolder dvrAudioHolder) {
		DvrChunk chunk = new DvrChunk();
		// buildMoofHeader converts the same holder again on its own, so the payload appended here
		// and the sample table in the header both come from the same packets in the same order.
		List<DvrMediaPacket> mediaPackets = toMediaPackets(dvrAudioHolder);
		long packetTimecode = dvrAudioHolder.getPacketTimecode();
		long packetTimecode90 = dvrAudioHolder.getPacketTimecode90();
		long utcStartTime = dvrAudioHolder.getUtcTimecode();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStartTime);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) dvrAudioHolder.getCodecInfo());
		// Duration is in milliseconds, so the result is bits per second; a zero duration gives 0.
		int bitrate = calculateBitrate(duration, mediaPackets);
		chunk.setBitrate(bitrate);
		// ENCRYPTION INFO
		DvrEncryptionInfoHolder encryptInfoToSet = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptInfo = dvrAudioHolder.getEncryptions();
		if (encryptInfo != null && !CollectionUtils.isEmpty(encryptInfo.getEncrypts())) {
			for (IDvrEncryptionInfo enc : encryptInfo.getEncrypts()) {
				encryptInfoToSet.addEncryption(enc);
			}
		}
		chunk.setEncrypts(encryptInfoToSet);
		// MDAT
		DvrChunkHeader moofHeader = buildMoofHeader(dvrStart, chunkIndex, duration, bitrate, dvrAudioHolder);
		byte[] chunkBytes = buildChunkBytes(mediaPackets, moofHeader);

		chunk.setBytes(chunkBytes);
		return chunk;
	}

	/**
	 * The header bytes go first, then every packet's payload fragments in list order, so the mdat
	 * box header at the end of the moof is directly followed by the sample data it sizes.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader moofHeader) {
		PacketFragmentList fragmentList = new PacketFragmentList();
		fragmentList.addPacketFragment(moofHeader.getHeaderData());
		for (DvrMediaPacket mediaPacket : mediaPackets) {
			List<IPacketFragment> fragments = mediaPacket.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment fragment : fragments) {
				fragmentList.addPacketFragment(fragment);
			}
		}
		return fragmentList.toByteArray();
	}

	/**
	 * Same flow as the audio chunk, except that the codec info is cast to MediaCodecInfoVideo.
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart, int chunkIndex, int duration, DvrPacketHolder dvrVidHolder) {
		List<DvrMediaPacket> mediaPackets = toMediaPackets(dvrVidHolder);
		DvrChunk chunk = new DvrChunk();
		long packetTimecode = dvrVidHolder.getPacketTimecode();
		long packetTimecode90 = dvrVidHolder.getPacketTimecode90();
		long utcStartTime = dvrVidHolder.getUtcTimecode();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcStartTime);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) dvrVidHolder.getCodecInfo());
		int bitrate = calculateBitrate(duration, mediaPackets);
		chunk.setBitrate(bitrate);
		// ENCRYPTION INFO
		DvrEncryptionInfoHolder encryptInfoToSet = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptInfo = dvrVidHolder.getEncryptions();
		if (encryptInfo != null && !CollectionUtils.isEmpty(encryptInfo.getEncrypts())) {
			for (IDvrEncryptionInfo enc : encryptInfo.getEncrypts()) {
				encryptInfoToSet.addEncryption(enc);
			}
		}
		chunk.setEncrypts(encryptInfoToSet);
		// MDAT
		DvrChunkHeader moofHeader = buildMoofHeader(dvrStart, chunkIndex, duration, bitrate, dvrVidHolder);
		byte[] chunkBytes = this.buildChunkBytes(mediaPackets, moofHeader);
		chunk.setBytes(chunkBytes);
		return chunk;
	}

	/**
	 * Each writer call returns the next free offset, so the call order fixes the box layout: moof
	 * holding the DVR and codec uuid boxes, mfhd, then traf with tfhd, trun, sdtp and uuid,
	 * followed by only the mdat box header. Any exception, including one from an empty packet list
	 * or an unconvertible packet, is logged and makes the method return null.
	 */
	private final DvrChunkHeader buildMoofHeader(long dvrStart, int chunkIndex, int duration, int bitrate, DvrPacketHolder dvrPacketHolder) {
		DvrChunkHeader header = null;
		try {
			List<DvrMediaPacket> packets = toMediaPackets(dvrPacketHolder);
			List<IMP4MediaPacket> writerPackets = new ArrayList<IMP4MediaPacket>(packets.size());
			for (DvrMediaPacket packet : packets) {
				writerPackets.add(packet.getSmoothMediaPacket());
			}
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = writerPackets;
			// For example, a first packet at 1,000,000 and a duration of 2000 ms give lastTimecode
			// 1,000,000 + 20,000,000 = 21,000,000.
			media.lastTimecode = writerPackets.get(0).getTimecode() + duration * 10000;
			media.timescaleAdjust = 1;
			media.sequenceNumber = chunkIndex;
			// A dvrStart of 5000 ms becomes 50,000,000 in 100-nanosecond units.
			media.startTimecode = dvrStart * 10000;
			media.duration = duration * 10000;

			IMediaCodecInfo mediaInfo = dvrPacketHolder.getCodecInfo();
			// headerSize sizes the byte array for all header boxes including the mdat box header,
			// while size is the payload length recorded inside that mdat header.
			int headerSize = DvrChunkCreator.getFragmentSize(media, dvrPacketHolder, false);
			int size = DvrChunkCreator.getMediaSize(media);
			byte[] fragment = new byte[headerSize];
			int offset = DvrChunkCreator.writeStartMOOF(fragment, 0, context);
			int codecType = dvrPacketHolder.getCodec();
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragment, offset, context, dvrPacketHolder, dvrStart, duration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(fragment, offset, context, mediaInfo, dvrPacketHolder.getType(), codecType);
			offset = DvrChunkCreator.writeAtomMFHD(fragment, offset, context, media);
			offset = DvrChunkCreator.writeStartTRAF(fragment, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(fragment, offset, context, media);
			offset = DvrChunkCreator.writeAtomTRUN(fragment, offset, context, media);
			offset = DvrChunkCreator.writeAtomSDTP(fragment, offset, context, media);
			offset = DvrChunkCreator.writeAtomUUID(fragment, offset, context, media);
			offset = DvrChunkCreator.writeStopTRAF(fragment, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(fragment, offset, context);
			offset = DvrChunkCreator.writeStartMDAT(fragment, offset, context);
			// Only the mdat size field is written here; the payload itself is appended later by
			// buildChunkBytes.
			DvrChunkCreator.writeStopMDAT(fragment, offset, context, size);

			header = new DvrChunkHeader();
			header.setHeaderData(new PacketFragment(fragment, 0, headerSize));
		} catch (Exception e) {
			// The error is logged under DvrPacketHandler's logger with the exception text
			// appended.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.copyValueOf("", 41 + 66) + e.toString());
			e.printStackTrace();
		}

		return header;
	}

	/**
	 * Builds a moof that holds a single uuid box carrying the AMF metadata, with no mdat box.
	 */
	private final DvrChunkHeader buildOnMetadataHeader(long dvrStart, long packetTimecode, AMFPacket metadata) {
		DvrChunkHeader header = null;
		try {
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			int size = DvrOnMetadataChunkWriter.getFragmentSize(metadata);
			byte[] fragment = new byte[size];
			int offset = DvrOnMetadataChunkWriter.writeStartMOOF(fragment, 0, context);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragment, offset, context, metadata);
			DvrOnMetadataChunkWriter.writeStopMOOF(fragment, offset, context);

			header = new DvrChunkHeader();
			header.setHeaderData(new PacketFragment(fragment, 0, size));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.copyValueOf("", 37 * 61) + e.toString());
			e.printStackTrace();
		}

		return header;
	}

	/**
	 * A group yields one entry per sub-holder in order, and a null or empty sub-holder list yields
	 * an empty list. An entry is null wherever toMediaPacket cannot convert.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder) {
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		if (holder.isGroup()) {
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders != null && !holders.isEmpty()) {
				for (DvrPacketHolder subHolder : holders) {
					mediaPackets.add(toMediaPacket(subHolder));
				}
			}
		} else {
			mediaPackets.add(toMediaPacket(holder));
		}
		return mediaPackets;
	}

	/**
	 * Returns null for a group holder, so nested groups are not flattened, and for packet types
	 * convertPacket does not handle.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder) {
		DvrMediaPacket mediaPacket = null;
		if (!holder.isGroup()) {
			SmoothStreamingMediaPacket smoothPacket = convertPacket(holder.getPacket());
			long timecode90 = holder.getPacketTimecode90();
			if (smoothPacket != null) {
				mediaPacket = new DvrMediaPacket(smoothPacket);
				mediaPacket.setTimecode90(timecode90);
			}
		}
		return mediaPacket;
	}

	/**
	 * Types 9, 8 and 18 are the FLV video, audio and script-data tag types. Any other type returns
	 * null.
	 */
	private final SmoothStreamingMediaPacket convertPacket(AMFPacket packet) {
		SmoothStreamingMediaPacket smoothPacket = null;
		int type = packet.getType();
		int size = packet.getSize();
		// milliseconds to 100-nanosecond units
		long timecode = packet.getAbsTimecode() * 10000;
		byte[] data = packet.getData();
		// Reading data[0] requires at least one byte of packet data.
		int header = data[0] & 0xff;
		if (type == 9) {
			// video
			int frameType = FLVUtils.getFrameType(header);
			int codec = FLVUtils.getVideoCodec(header);

			int compositionTimeOffset = 0;
			// Codec 7 is AVC. Only AVC carries a composition time offset, which needs the 5-byte
			// tag header present.
			if (codec == 7 && size >= 5) {
				compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(data) * 10000;
			}
			// no composition time on non avc content
			PacketFragmentList fragmentList = null;
			fragmentList = new PacketFragmentList();
			// The payload starts after the first 5 bytes: the frame/codec byte, the AVC packet
			// type and the 3-byte composition time.
			fragmentList.addPacketFragment(new PacketFragment(data, 5, size - 5));

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(9);
			smoothPacket.getFragmentList().addPacketFragments(fragmentList);
			smoothPacket.setTimecode(timecode);
			smoothPacket.setCTTS(compositionTimeOffset);
			smoothPacket.setFrameType(frameType);
		} else if (type == 8) {
			// audio
			int audioCodec = FLVUtils.getAudioCodec(header);
			int offset = 1;
			// Codec 10 is AAC, which adds an AAC packet-type byte, so the payload starts at offset
			// 2 instead of 1.
			if (audioCodec == 10) {
				offset = 2;
			}
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(8);
			smoothPacket.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(data, offset, size - offset);
			smoothPacket.getFragmentList().addPacketFragment(fragment);
		} else if (type == 18) {
			// data
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(18);
			smoothPacket.setTimecode(timecode);
			// Data packets keep their bytes whole, with no header stripped.
			PacketFragment fragment = new PacketFragment(data, 0, size);
			smoothPacket.getFragmentList().addPacketFragment(fragment);
		}

		return smoothPacket;
	}

	/**
	 * Same flow as the audio and video chunks, but no codec info is set on the chunk.
	 */
	public DvrChunk createDvrDataChunk(long dvrStart, int chunkIndex, int duration, DvrPacketHolder dvrDataHolder) {
		long packetTimecode = dvrDataHolder.getPacketTimecode();
		long packetTimecode90 = dvrDataHolder.getPacketTimecode90();
		long utcStartTime = dvrDataHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPackets = toMediaPackets(dvrDataHolder);

		DvrChunk dvrDataChunk = new DvrChunk();
		dvrDataChunk.setDvrStart(dvrStart);
		dvrDataChunk.setDuration(duration);
		dvrDataChunk.setUtcStart(utcStartTime);
		dvrDataChunk.setPacketStart(packetTimecode);
		dvrDataChunk.setPacketStart90(packetTimecode90);
		int bitrate = calculateBitrate(duration, mediaPackets);
		dvrDataChunk.setBitrate(bitrate);
		// ENCRYPTION INFO
		DvrEncryptionInfoHolder encryptInfoToSet = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptInfo = dvrDataHolder.getEncryptions();
		if (encryptInfo != null && !CollectionUtils.isEmpty(encryptInfo.getEncrypts())) {
			for (IDvrEncryptionInfo enc : encryptInfo.getEncrypts()) {
				encryptInfoToSet.addEncryption(enc);
			}
		}
		dvrDataChunk.setEncrypts(encryptInfoToSet);
		// MDAT
		DvrChunkHeader moofHeader = buildMoofHeader(dvrStart, chunkIndex, duration, bitrate, dvrDataHolder);
		byte[] chunkBytes = buildChunkBytes(mediaPackets, moofHeader);
		dvrDataChunk.setBytes(chunkBytes);
		return dvrDataChunk;
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacketData) {
		DvrChunk moofChunk = new DvrChunk();
		// metadata
		moofChunk.setPacketStart(packetTimecode);
		// Scales milliseconds to 90 kHz ticks, so 1000 ms becomes 90000.
		moofChunk.setPacketStart90(packetTimecode * 90);
		moofChunk.setDvrStart(dvrStart);
		// A metadata chunk has zero duration and gets no bitrate or encryption info.
		moofChunk.setDuration(0);
		DvrChunkHeader moofHeader = buildOnMetadataHeader(dvrStart, packetTimecode, amfPacketData);
		moofChunk.setBytes(moofHeader.getHeaderData().getBuffer());
		return moofChunk;
	}

	/**
	 * Sums each packet's size and converts the total to bits per second. For example, 250,000
	 * bytes over 2000 ms gives 250000 * 8 * 1000 / 2000 = 1,000,000.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> mediaPackets) {
		long byteCount = 0;
		for (DvrMediaPacket mediaPacket : mediaPackets) {
			int size = mediaPacket.getSmoothMediaPacket().getSize();
			byteCount += size;
		}
		long bitrate = 0;
		if (duration > 0) {
			// The multiplication is done in long so the intermediate cannot overflow; the int cast
			// on return truncates values above Integer.MAX_VALUE.
			bitrate = byteCount * 8 * 1000 / duration;
		}
		return (int) bitrate;
	}
}

/*
 * Stateful converter: getTSHeader must be called before the packet calls, because it chooses which
 * PID carries the PCR. Video codec config packets must be ingested first to store the SPS, PPS and
 * NAL length size that videoPacketToTS uses. AAC config packets found in audio groups set the ADTS
 * header fields. Continuity counters run per PID across all calls until resetCounters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the stream's packets (FLV-style audio, video and data payloads) into MPEG-2 transport stream
 * packets of 188 bytes: PAT/PMT, H.264 video PES (Annex B with access unit delimiters and parameter sets
 * on key frames), AAC (ADTS) or MP3 audio PES and ID3 timed metadata PES. For audio-only chunks it
 * returns the raw ADTS/MP3 frames and ID3 tags instead.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKET_SIZE = 188;
	public static final int TS_SYNC_BYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_DATA = 0x0103;

	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_METADATA = 0x15;

	private static final int CODEC_H264 = 7;
	private static final int CODEC_MP3 = 2;
	private static final int CODEC_AAC = 10;

	/**
	 * One 4-bit continuity counter per PID; 0x2000 entries cover every 13-bit PID value.
	 */
	private int[] continuityCounters = new int[0x2000];
	/**
	 * Set by getTSHeader; the video and audio writers add a PCR only when their PID matches.
	 */
	private int pcrPID = PID_VIDEO;

	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * The default of 4 bytes holds until a config packet says otherwise.
	 */
	private int nalLengthSize = 4;
	/**
	 * Null until an AAC config packet arrives; AAC frames before that are dropped.
	 */
	private AACFrame aacConfig = null;

	private boolean enableDataEvents = true;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;

	/**
	 * Sets every PID counter back to 0, so the next packet on each PID carries counter 0.
	 */
	public void resetCounters()
	{
		for (int i = 0; i < continuityCounters.length; i++)
			continuityCounters[i] = 0;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/** PAT and PMT for a program with the given video and audio codecs (-1: none). */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		boolean hasVideo = videoCodec == CODEC_H264;
		boolean hasAudio = audioCodec == CODEC_AAC || audioCodec == CODEC_MP3;
		// Video carries the PCR when it is present or when there is no audio; e.g. H.264 with AAC
		// gives video, and AAC alone gives audio.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// PAT: one program pointing at the PMT
		byte[] pat = new byte[] {0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00,
			0x00, 0x01, (byte)(0xE0 | (PID_PMT >> 8)), (byte)(PID_PMT & 0xFF)};
		writeSection(out, PID_PAT, pat);

		// PMT
		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		if (hasVideo)
			writeStreamEntry(streams, STREAMTYPE_H264, PID_VIDEO, null);
		if (hasAudio)
			writeStreamEntry(streams, audioCodec == CODEC_AAC ? STREAMTYPE_AAC : STREAMTYPE_MP3, PID_AUDIO, null);
		// The metadata stream entry and its descriptor are listed only when data events are
		// enabled.
		if (enableDataEvents)
		{
			// metadata descriptor: ID3 timed metadata carried in PES
			byte[] desc = new byte[] {0x26, 0x0D, (byte)0xFF, (byte)0xFF, 0x49, 0x44, 0x33, 0x20, (byte)0xFF, 0x49, 0x44, 0x33, 0x20, 0x00, 0x0F};
			writeStreamEntry(streams, STREAMTYPE_METADATA, PID_DATA, desc);
		}
		byte[] entries = streams.toByteArray();
		// The section length counts the 9 bytes after the length field, the entries and the 4-byte
		// CRC; with video, AAC and data the entries are 5, 5 and 20 bytes, giving 43.
		int sectionLength = 9 + entries.length + 4;
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write(0x02);
		pmt.write(0xB0 | ((sectionLength >> 8) & 0x0F));
		pmt.write(sectionLength & 0xFF);
		pmt.write(0x00);
		pmt.write(0x01);
		pmt.write(0xC1);
		pmt.write(0x00);
		pmt.write(0x00);
		pmt.write(0xE0 | (pcrPID >> 8));
		pmt.write(pcrPID & 0xFF);
		pmt.write(0xF0);
		pmt.write(0x00);
		pmt.write(entries, 0, entries.length);
		writeSection(out, PID_PMT, pmt.toByteArray());

		return out.toByteArray();
	}

	/** An ID3 tag holding the transport stream timestamp that starts a raw audio chunk. */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		// The frame body is the owner string, its terminating zero byte and an 8-byte timestamp.
		int frameBodyLen = owner.length + 1 + 8;
		// A 10-byte tag header, a 10-byte PRIV frame header and the body; the tag size written
		// leaves out the tag header.
		byte[] tag = new byte[10 + 10 + frameBodyLen];
		int pos = writeID3Header(tag, 0, 10 + frameBodyLen);
		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		pos = writeSyncSafe(tag, pos, frameBodyLen);
		tag[pos++] = 0;
		tag[pos++] = 0;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0;
		// Only the low 33 bits are kept, as in a PES timestamp, and they are written big-endian
		// over 8 bytes.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((ts >> (8 * i)) & 0xFF);
		return tag;
	}

	/** Reads SPS/PPS from a video codec config packet (AVC decoder configuration record after the 5 byte header). */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int len = packet.getSize();
		// The first 5 bytes are the packet header; in the record after them, the low 2 bits of
		// byte 4 hold the length size minus one and the low 5 bits of byte 5 hold the SPS count.
		int pos = 5;
		if (data == null || len < pos + 7)
			return;
		List<byte[]> sps = new ArrayList<byte[]>();
		List<byte[]> pps = new ArrayList<byte[]>();
		try
		{
			int lengthSize = (data[pos + 4] & 0x03) + 1;
			int numSPS = data[pos + 5] & 0x1F;
			pos += 6;
			for (int i = 0; i < numSPS; i++)
			{
				int nalLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				byte[] nal = new byte[nalLen];
				System.arraycopy(data, pos, nal, 0, nalLen);
				pos += nalLen;
				// Rewrites the profile byte of each SPS to 66, the H.264 Baseline profile_idc.
				if (forceH264BaselineProfile && nalLen > 1)
					nal[1] = 66;
				sps.add(nal);
			}
			int numPPS = data[pos++] & 0xFF;
			for (int i = 0; i < numPPS; i++)
			{
				int nalLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				byte[] nal = new byte[nalLen];
				System.arraycopy(data, pos, nal, 0, nalLen);
				pos += nalLen;
				pps.add(nal);
			}
			// State is replaced only after the whole record has been parsed; a truncated record
			// throws before this point, and the previous SPS, PPS and length size stay.
			nalLengthSize = lengthSize;
			spsList = sps;
			ppsList = pps;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// truncated config: keep the previous one
		}
	}

	/** One H.264 frame as a video PES in TS packets (PCR and random access flag on key frames). */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int len = packet.getSize();
		if (data == null || len <= 5)
			return null;

		// The composition time offset is a signed 24-bit value: 0x000028 is 40, and 0xFFFFF6
		// sign-extends to -10.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(len + 64);
		writeNAL(es, new byte[] {0x09, (byte)0xF0});
		// Key frames repeat the stored SPS and PPS so that a decoder can start there.
		if (holder.isKey())
		{
			for (byte[] sps : spsList)
				writeNAL(es, sps);
			for (byte[] pps : ppsList)
				writeNAL(es, pps);
		}
		int pos = 5;
		// Converts length-prefixed NAL units to start-code form and stops at a zero or overlong
		// length; incoming delimiters (type 9) are dropped because one was already written.
		while (pos + nalLengthSize <= len)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > len)
				break;
			int nalType = data[pos] & 0x1F;
			if (nalType != 9)
			{
				es.write(0);
				es.write(0);
				es.write(0);
				es.write(1);
				es.write(data, pos, nalLen);
			}
			pos += nalLen;
		}

		long dts = holder.getTimecode90();
		// For example dts 90000 and cts 40 give pts 93600.
		long pts = dts + cts * 90L;
		byte[] pes = buildPES(0xE0, es.toByteArray(), pts, dts, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + pes.length / 184 * 4 + TS_PACKET_SIZE);
		// The PCR equals the DTS and goes only in the first packet, and only when video is the PCR
		// PID; key frames get the random access flag.
		writePES(out, PID_VIDEO, pes, pcrPID == PID_VIDEO, dts, holder.isKey());
		return out.toByteArray();
	}

	/** A group of audio frames as one audio PES in TS packets. */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] es = audioFrames(holders);
		if (es == null)
			return null;
		// The whole group shares the first frame's timestamp, and no DTS is passed.
		long pts = holders.get(0).getTimecode90();
		byte[] pes = buildPES(0xC0, es, pts, -1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + TS_PACKET_SIZE * 2);
		// When audio carries the PCR, its first packet also gets the random access flag.
		writePES(out, PID_AUDIO, pes, pcrPID == PID_AUDIO, pts, pcrPID == PID_AUDIO);
		return out.toByteArray();
	}

	/** A group of AAC frames as raw ADTS frames. */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders);
	}

	/** A group of MP3 frames as raw MP3 frames. */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders);
	}

	/** ID3 frames as an ID3 tag in a metadata PES at the given time. */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = id3Tag(id3Frames);
		if (tag == null)
			return null;
		byte[] pes = buildPES(0xBD, tag, timecode90, -1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + TS_PACKET_SIZE);
		// Metadata never carries a PCR or a random access flag.
		writePES(out, PID_DATA, pes, false, 0, false);
		return out.toByteArray();
	}

	/** ID3 frames as an ID3 tag inside a raw AAC stream. */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	/** ID3 frames as an ID3 tag inside a raw MP3 stream. */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Tag(id3Frames);
	}

	private byte[] audioFrames(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			byte[] data = packet.getData();
			int len = packet.getSize();
			if (data == null || len < 2)
				continue;
			// The codec id is the high 4 bits of the first byte.
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == CODEC_AAC)
			{
				// A second byte of 0 marks an AAC config packet, which updates aacConfig and adds
				// nothing to the output.
				if (data[1] == 0)
				{
					if (len >= 4)
						aacConfig = AACUtils.decodeAACCodecConfig(data, 2);
					continue;
				}
				if (aacConfig == null)
					continue;
				// The raw AAC after the 2-byte header gets an ADTS header, and the frame size is
				// the raw length plus AACUtils.AAC_HEADER_SIZE.
				int rawLen = len - 2;
				AACFrame frame = new AACFrame();
				// A positive forceAACProfile overrides the profile from the config.
				frame.setProfileObjectType(forceAACProfile > 0 ? forceAACProfile : aacConfig.getProfileObjectType());
				frame.setRateIndex(aacConfig.getRateIndex());
				frame.setChannelIndex(aacConfig.getChannelIndex());
				frame.setErrorBitsAbsent(true);
				frame.setSize(rawLen + AACUtils.AAC_HEADER_SIZE);
				byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
				AACUtils.frameToDTSBuffer(frame, adts, 0);
				es.write(adts, 0, adts.length);
				es.write(data, 2, rawLen);
			}
			else
			{
				// Other codecs drop only the 1-byte header and pass the frame bytes through.
				es.write(data, 1, len - 1);
			}
		}
		// Null when every packet was skipped, so callers get null rather than an empty array.
		return es.size() > 0 ? es.toByteArray() : null;
	}

	private byte[] id3Tag(ID3Frames id3Frames)
	{
		// Null for missing or empty frames, or when serializeTags writes a size other than
		// getSize.
		if (id3Frames == null)
			return null;
		int size = id3Frames.getSize();
		if (size <= 0)
			return null;
		byte[] tag = new byte[10 + size];
		writeID3Header(tag, 0, size);
		int written = id3Frames.serializeTags(tag, 10);
		if (written != size)
			return null;
		return tag;
	}

	private static int writeID3Header(byte[] buf, int pos, int size)
	{
		// ID3v2.4 header: 'ID3', version 4.0, no flags, then the syncsafe size, which leaves out
		// these 10 bytes; returns the position after it.
		buf[pos++] = 'I';
		buf[pos++] = 'D';
		buf[pos++] = '3';
		buf[pos++] = 0x04;
		buf[pos++] = 0x00;
		buf[pos++] = 0x00;
		return writeSyncSafe(buf, pos, size);
	}

	/**
	 * Syncsafe size: 7 bits per byte, high byte first, so 300 gives 0x00 0x00 0x02 0x2C; values
	 * above 28 bits lose their top bits.
	 */
	private static int writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)((value >> 21) & 0x7F);
		buf[pos++] = (byte)((value >> 14) & 0x7F);
		buf[pos++] = (byte)((value >> 7) & 0x7F);
		buf[pos++] = (byte)(value & 0x7F);
		return pos;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] nal)
	{
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(nal, 0, nal.length);
	}

	/**
	 * Each entry is 5 bytes plus its descriptors: the type, the PID with reserved bits, and the
	 * descriptor length with reserved bits.
	 */
	private static void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid, byte[] descriptors)
	{
		int descLen = descriptors == null ? 0 : descriptors.length;
		out.write(streamType);
		out.write(0xE0 | (pid >> 8));
		out.write(pid & 0xFF);
		out.write(0xF0 | (descLen >> 8));
		out.write(descLen & 0xFF);
		if (descLen > 0)
			out.write(descriptors, 0, descLen);
	}

	/** A PES packet; the length field is left 0 for video and when it does not fit. */
	static byte[] buildPES(int streamId, byte[] es, long pts, long dts, boolean setLength)
	{
		// A DTS is written only when one is given and it differs from the PTS; e.g. a video frame
		// with cts 0 gets only a PTS.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + es.length];
		pes[0] = 0;
		pes[1] = 0;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		// The PES length counts the bytes after the length field: 3 flag bytes, the header data
		// and the payload; above 0xFFFF it stays 0.
		int pesLen = 3 + headerDataLen + es.length;
		if (setLength && pesLen <= 0xFFFF)
		{
			pes[4] = (byte)(pesLen >> 8);
			pes[5] = (byte)pesLen;
		}
		pes[6] = (byte)0x80;
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(es, 0, pes, 9 + headerDataLen, es.length);
		return pes;
	}

	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		// The 33-bit timestamp is split 3/15/15 around marker bits, with the 4-bit prefix at the
		// top of the first byte.
		ts &= 0x1FFFFFFFFL;
		buf[pos] = (byte)((prefix << 4) | ((ts >> 29) & 0x0E) | 0x01);
		buf[pos + 1] = (byte)(ts >> 22);
		buf[pos + 2] = (byte)(((ts >> 14) & 0xFE) | 0x01);
		buf[pos + 3] = (byte)(ts >> 7);
		buf[pos + 4] = (byte)(((ts << 1) & 0xFE) | 0x01);
	}

	private int nextCounter(int pid)
	{
		// Returns the current counter and then advances it modulo 16, so 15 becomes 0.
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	/** A PSI section (table plus CRC) in one TS packet. */
	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// Precondition: the section plus its 4-byte CRC must fit in the 183 bytes after the
		// pointer field; the rest of the packet stays 0xFF stuffing.
		byte[] pkt = new byte[TS_PACKET_SIZE];
		java.util.Arrays.fill(pkt, (byte)0xFF);
		pkt[0] = (byte)TS_SYNC_BYTE;
		// Payload unit start is set because the section begins in this packet; pkt[4] is a zero
		// pointer field.
		pkt[1] = (byte)(0x40 | (pid >> 8));
		pkt[2] = (byte)(pid & 0xFF);
		pkt[3] = (byte)(0x10 | nextCounter(pid));
		pkt[4] = 0;
		System.arraycopy(section, 0, pkt, 5, section.length);
		// The CRC covers the section as passed, from the table id to the last entry.
		int crc = crc32(section, 0, section.length);
		int pos = 5 + section.length;
		pkt[pos] = (byte)(crc >> 24);
		pkt[pos + 1] = (byte)(crc >> 16);
		pkt[pos + 2] = (byte)(crc >> 8);
		pkt[pos + 3] = (byte)crc;
		out.write(pkt, 0, pkt.length);
	}

	/** Splits a PES packet into TS packets, padding the last one through its adaptation field. */
	private void writePES(ByteArrayOutputStream out, int pid, byte[] pes, boolean withPCR, long pcr90, boolean randomAccess)
	{
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] pkt = new byte[TS_PACKET_SIZE];
			int remaining = pes.length - pos;

			int afLen = -1; // value of the adaptation_field_length byte, -1 for none
			// The PCR and the random access flag go only in the first packet of the PES; a PCR
			// takes a 7-byte adaptation field, and the flag alone takes 1 byte.
			boolean writePCR = first && withPCR;
			boolean writeRA = first && randomAccess;
			if (writePCR)
				afLen = 7;
			else if (writeRA)
				afLen = 1;

			// Payload room is 184 bytes minus the adaptation field and its length byte.
			int space = 184 - (afLen >= 0 ? afLen + 1 : 0);
			// A short last piece is padded through the adaptation field: 100 bytes left with no
			// field gives afLen 83 (1+83+100=184); with a PCR, afLen grows from 7 to 83 the same
			// way; 183 bytes left gives afLen 0, which is just the length byte.
			if (remaining < space)
			{
				if (afLen < 0)
					afLen = 183 - remaining;
				else
					afLen += space - remaining;
				space = remaining;
			}

			pkt[0] = (byte)TS_SYNC_BYTE;
			// Payload unit start is set only on the first packet of the PES.
			pkt[1] = (byte)((first ? 0x40 : 0x00) | (pid >> 8));
			pkt[2] = (byte)(pid & 0xFF);
			// 0x30 means adaptation field plus payload, and 0x10 means payload only.
			pkt[3] = (byte)((afLen >= 0 ? 0x30 : 0x10) | nextCounter(pid));
			int p = 4;
			if (afLen >= 0)
			{
				pkt[p++] = (byte)afLen;
				if (afLen > 0)
				{
					int afEnd = p + afLen;
					pkt[p++] = (byte)((writeRA ? 0x40 : 0x00) | (writePCR ? 0x10 : 0x00));
					if (writePCR)
					{
						// 33-bit PCR base, 6 reserved bits set, and a zero 9-bit extension.
						long base = pcr90 & 0x1FFFFFFFFL;
						pkt[p++] = (byte)(base >> 25);
						pkt[p++] = (byte)(base >> 17);
						pkt[p++] = (byte)(base >> 9);
						pkt[p++] = (byte)(base >> 1);
						pkt[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						pkt[p++] = 0x00;
					}
					while (p < afEnd)
						pkt[p++] = (byte)0xFF;
				}
			}
			System.arraycopy(pes, pos, pkt, p, space);
			pos += space;
			out.write(pkt, 0, pkt.length);
			first = false;
		}
	}

	/** CRC-32 of MPEG-2 PSI sections (polynomial 0x04C11DB7, no reflection). */
	static int crc32(byte[] data, int offset, int len)
	{
		// Starts at all ones and handles bits high first with no final inversion, so a section
		// followed by its own CRC yields 0.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}
}

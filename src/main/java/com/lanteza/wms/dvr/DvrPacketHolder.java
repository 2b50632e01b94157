/*
 * Holds either a single DVR AMF packet or a group of child holders, tracking timecodes, duration,
 * byte size, codec flags and encryption info. A single holder comes from the full constructor. A
 * group is built by calling addHolder on a holder: the first child sets the group's packet and
 * timecodes, and later children extend its duration. Codec-config packets are stored but add
 * nothing to the counts or the size.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {
	
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	
	public DvrPacketHolder() {
	}
	
	public DvrPacketHolder(AMFPacket amfPacket, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90) {
		packet = amfPacket;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		// Codec-config packets add nothing to dataLen, and their duration stays 0.
		if (amfPacket != null && !codecConfig) {
			this.dataLen += measurePacket(amfPacket);
			duration = (int)amfPacket.getTimecode();
		}
	}
	
	private final int measurePacket(AMFPacket packet) {
		int sz = packet.getSize();
		// Example: a 200-byte packet of type 8 whose audio codec reads as 10 measures 205.
		if (packet.getType() == 8) {
			if (FLVUtils.getAudioCodec(packet) == 10) {
				// extra bytes reserved for this audio codec
				sz += 1 + 4;
			}
		}
		return sz;
	}
	
	public AMFPacket getPacket() {
		return packet;
	}

	public void setPacketTimecode(long packetTimecode) {
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode() {
		return packetTimecode;
	}	

	public void setPacketTimecode90(long packetTimecode90) {
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90() {
		return packetTimecode90;
	}	
	
	public void setUtcTimecode(long utcTimecode) {
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode() {
		return utcTimecode;
	}
	
	public void addHolder(DvrPacketHolder holderObj) {
		if (holders == null) {
			holders = new ArrayList<DvrPacketHolder>();
		}
		holders.add(holderObj);
		// Only non-config children count toward packetCount and dataLen.
		if (!holderObj.isCodecConfig()) {
			packetCount++;
			dataLen += measurePacket(holderObj.getPacket());
		}
		// The first child copies its packet, both timecodes and its metadata packet into the
		// group, so a group reports its start from that child.
		if (holders.size() == 1) {
			packet = holderObj.packet;
			packetTimecode = holderObj.packetTimecode;
			packetTimecode90 = holderObj.packetTimecode90;
			metaDataPacket = holderObj.metaDataPacket;
		} else if (holders.size() > 1) {
			// Duration is the span from the group start to this child's start, plus the child's
			// own duration. For example, a start of 1000 and a child at 1040 lasting 20 gives 60.
			duration = (int)(holderObj.packetTimecode - packetTimecode + holderObj.duration);
		}
	}
	
	/**
	 * A holder becomes a group only once addHolder has been called, and the list is created
	 * together with its first element, so a group is never empty.
	 */
	public boolean isGroup() {
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders() {
		return holders;
	}

	public int getPacketCount() {
		return packetCount;
	}
	
	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public int getDuration() {
		return duration;
	}

	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Recurses into the last child until it reaches a holder that is not a group.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) {
			List<DvrPacketHolder> holdersList = holder.getHolders();
			return getLastPacket(holdersList.get(holdersList.size() - 1));
		} else {
			return holder.getPacket();
		}
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) {
			List<DvrPacketHolder> holdersList = holder.getHolders();
			return getLastPacket(holdersList.get(0));
		} else {
			return holder.getPacket();
		}
	}
	
	public void addEncryption(IDvrEncryptionInfo encObj) {
		if (encryptions == null) {
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encObj);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions) {
		if (this.encryptions == null) {
			this.encryptions = new DvrEncryptionInfoHolder();
		}
		this.encryptions.addEncryptions(encryptions);
	}
	
	public DvrEncryptionInfoHolder getEncryptions() {
		return encryptions;
	}
	
	@Override
	public String toString() {
		// Builds the flag text from the key and codecConfig flags, using an empty string for each
		// flag that is off.
		String strFlags = String.format(Base64.copyValueOf("", 719 / 142), key ? Base64.copyValueOf("", 63 * 5) : "",
				codecConfig ? FileChunk.equals(25 * 37, "") : "");
		String ct = "";
		// Only types 8 and 9 are given a label, and any other type gets an empty one.
		if (type == 8) {
			ct = "";
		} else if (type == 9) {
			ct = "";
		}
		return String.format(Base64.copyValueOf("", 22 - 25), ct, packetTimecode, utcTimecode, duration, strFlags, codec, packetCount, dataLen, this.encryptions.size(), packet);
	}
	
}

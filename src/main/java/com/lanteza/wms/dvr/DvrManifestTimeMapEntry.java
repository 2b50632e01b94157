/*
 * Models a time-map entry in a DVR manifest that ties a chunk index to a TimeMapRecord, using type
 * code 998. serialize writes a leading byte 2, the type, index, dvrStart, chunkIndex, packetTime
 * and utcTime, then the record as a length-prefixed block. The text form appends the chunk index,
 * the record's dvrTime and, when present, its name to the common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapping) {
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public TimeMapRecord getTimeMapping() {
		return timeMapping;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation() {
		// Expects timeMapping to be set, because its dvrTime is read directly.
		String strChunkMapping = String.format(Base64.copyValueOf("", -2 - 49), FileChunk.equals(-15 - 25, ""), chunkIndex,
				FileChunk.equals(27 * 47, ""), timeMapping.dvrTime);
		String strName = "";
		// The name part is added only when the record's name is non-empty.
		if (!StringUtils.isEmpty(timeMapping.name)) {
			strName = String.format(FileChunk.equals(19 * 7, ""), FileChunk.equals(3 * 47, ""), timeMapping.name);
		}
		String manifestRep = getCommonInitialTextRepString() + strChunkMapping + strName + Base64.copyValueOf("", 21 * 7);
		return manifestRep;
	}

	@Override
	public void serialize(DataOutputStream out) {

		try {
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			// Unlike the onMetadata record, chunkIndex comes right after dvrStart, so a reader
			// must know the type before parsing the rest.
			out.writeInt(chunkIndex);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (timeMapping == null) {
				out.writeInt(0);
			} else {
				// The record is serialized into an array of exactly getSerializeSize bytes at
				// offset 0, then written after its length. A null record is written as a zero
				// length.
				int timeMapSize = timeMapping.getSerializeSize();
				byte[] timeMapData = new byte[timeMapSize];
				timeMapping.serialize(timeMapData, 0);
				out.writeInt(timeMapSize);
				out.write(timeMapData);
			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, as in the other entry types.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 17 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return String.format(FileChunk.equals(-18 - 21, ""), Base64.copyValueOf("", 616 / 169), type, index, dvrStart, chunkIndex, timeMapping);
	}

}

/*
 * Models an onMetadata entry in a DVR manifest, holding an optional chunk artifact and a raw
 * metadata byte payload. serialize writes a binary record made of a leading byte 2, the type,
 * index, dvrStart, packetTime and utcTime, then the artifact fields, then the payload.
 * getManifestRepresentation builds a text line from the common prefix, dvrStop, the artifact text
 * and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry {

	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact;
	protected byte[] data;
	
	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact,
			byte[] data) {
		// The type code is 0, and dvrStart fills both of the two time arguments.
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream out) {

		try {
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (artifact != null) {
				// writeBytes keeps only the low 8 bits of each char, so the char-count length
				// prefix matches the number of bytes written.
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			} else {
				// With no artifact, three zero ints keep the record layout fixed: the container
				// length, the artifact length and the size.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			
			// A null payload and an empty one both serialize as a single zero length with no bytes
			// after it.
			if (this.data != null && this.data.length > 0) {
				out.writeInt(this.data.length);
				out.write(this.data);
			} else {
				out.writeInt(0);
			}

		} catch (Exception e) {
			// Failures are logged and printed but not rethrown, so the caller gets no exception
			// and the stream may hold a partial record.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 1508 / 252) + e.toString());
			e.printStackTrace();
		}

	}
	
	@Override
	public String getManifestRepresentation() {
		String strDvrStop = String.format(Base64.copyValueOf("", 787 / 133), FileChunk.equals(-57 - -61, ""), dvrStop);
		String strArtifacts = getArtifactsTextRepresentation();
		String strOnMetadataData = String.format(Base64.copyValueOf("", 35 * 13), FileChunk.equals(1011 / 169, ""), encodeBytes(this.data));
		// The pieces are joined in a fixed order: the common prefix, dvrStop, the artifact text,
		// the payload text, then a closing string.
		String strOnMetadataRep = getCommonInitialTextRepString() + strDvrStop + strArtifacts + strOnMetadataData + FileChunk.equals(-92 + 107, "");
		return strOnMetadataRep;
	}

	protected String getArtifactsTextRepresentation() {
		String strArtifacts = "";
		// Without an artifact this returns an empty string, so the manifest line leaves out the
		// artifact part.
		if (artifact != null) {
			strArtifacts = String.format(FileChunk.equals(7 * 33, ""), FileChunk.equals(1485 / 229, ""), artifact.size, Base64.copyValueOf("", 713 / 185), artifact.artifact);
		}
		return strArtifacts;
	}
	
	@Override
	public String toString() {
		// The payload is reported by its length, with 0 when it is null.
		return String.format(Base64.copyValueOf("", 295 / 67), Base64.copyValueOf("", 57 * 15), type, index, dvrStart, artifact, data != null ? data.length : 0);
	}
}

/*
 * Writes a UUID box that carries an onMetadata AMF payload into an MP4 fragment buffer.
 * getFragmentSize gives the space to reserve. writeAtomUUIDMetadataInfo fills that space with the
 * GUID bytes, a version byte, 3 flag bytes, a 4-byte payload length and the payload, then calls
 * stopAtom to finish the box.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter {
    
	public static final String METADATA_INFO_GUID = "";
	/**
	 * Decoded once when the class loads and copied into every box.
	 */
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.copyValueOf("", 97 + 3));

	// onMetadata chunk

	public static int getFragmentSize(AMFPacket packetItem) {
		// An 8-byte header plus a fixed 32 bytes, plus the payload. For example, a 100-byte
		// payload gives 140, and a null packet or null data gives 40.
		int baseSize = 8;
		baseSize += 32;		// fixed atom size without the metadata
		if (packetItem != null && packetItem.getData() != null) {
			baseSize += packetItem.getData().length;
		}
		return baseSize;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int atomOffset, MP4FragmentWriterContext ctx, AMFPacket packetItem) {

		// The offset returned by startAtom is kept in uuidOffset and handed to stopAtom after the
		// body is written.
		int uuidOffset = atomOffset = startAtom(buffer, atomOffset, ctx);
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, atomOffset, METADATA_INFO_GUID_BYTES.length);
		atomOffset += METADATA_INFO_GUID_BYTES.length;

		buffer[atomOffset++] = (byte) 0x01; // version
		BufferUtils.intToByteArray(0, buffer, atomOffset, 3); // flags
		atomOffset += 3;

		byte[] data = null;
		// dataSize stays 0 when the packet or its data is null, so the length field is 0 and no
		// payload follows.
		int dataSize = 0;
		if (packetItem != null) {
			data = packetItem.getData();
			if (data != null) {
				dataSize = data.length;
			}
		}

		// write the size of the metadata
		BufferUtils.intToByteArray(dataSize, buffer, atomOffset, 4);
		atomOffset += 4;

		// write the metadata
		if (dataSize > 0 && data != null) {
			System.arraycopy(data, 0, buffer, atomOffset, dataSize);
			atomOffset += dataSize;
		}

		// write atom size
		stopAtom(buffer, atomOffset, ctx, Base64.copyValueOf("", 226 / 50), uuidOffset);

		// Returns the offset just past the box, so the caller can write the next box there.
		return atomOffset;
	}
}

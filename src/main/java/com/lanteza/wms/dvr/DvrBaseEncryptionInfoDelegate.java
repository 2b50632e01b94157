/*
 * Reads the encryption straight from a chunk entry's holder. An entry that is not a chunk, or a
 * chunk with no holder, gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands the HTTP streamers the encryption information of a DVR chunk: by default the information of the
 * asked type that was stored with the chunk's manifest entry. A store may name a class derived from this one.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (holder == null)
			return null;
		// Looks up by the asked type, so each encryption type gets its own info.
		return holder.getEncryption(encryptionType);
	}
}

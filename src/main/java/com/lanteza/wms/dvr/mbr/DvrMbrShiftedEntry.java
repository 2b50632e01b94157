/*
 * Holds one store's recorded manifest entry together with an index and start and stop values, all
 * in public mutable fields; toString formats them with the store's stream name.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(3 * 53, ""), index, start, stop, 
				store.getStreamName(), entry);
	}
}

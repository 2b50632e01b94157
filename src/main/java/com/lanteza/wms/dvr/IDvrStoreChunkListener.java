/*
 * Hooks run around a store's chunk changes: before and after a chunk is added, and before and
 * after the ranges of a group are purged, the last also getting a list of manifest entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup ranges);
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup ranges, List<DvrManifestEntry> entries);
}

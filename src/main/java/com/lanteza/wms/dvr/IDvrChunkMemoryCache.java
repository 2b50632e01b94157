/*
 * Bound to a store by init; raw chunks go in and come out keyed by their chunk entry.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}

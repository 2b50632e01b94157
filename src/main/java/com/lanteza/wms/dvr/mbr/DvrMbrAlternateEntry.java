package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * 
 * Used to hold a manifest entry and the store with which it is associated, during temporal alignment.
 *
 */
public class DvrMbrAlternateEntry 
{
	/**
	 * The store with which the entry is associated
	 */
	public IDvrStreamStore store;
	/**
	 * The manifest entry associated with the store
	 */
	public DvrManifestEntry entry;
	
	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 431 / 135), 
				entry, 
				this.store != null ? this.store.getStreamName() : null);
	}
}

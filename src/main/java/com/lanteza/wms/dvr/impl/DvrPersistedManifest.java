/*
 * Extends the in-memory manifest so that changes also reach storage through the persister.
 * initialize rebuilds empty channels and then rewrites the main manifest, refreshManifest rewrites
 * it on demand, and new entries go into memory before their record is persisted.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.List;

/**
 * The manifest of a recording store: each entry added is also written through the store's manifest persister,
 * and the main manifest is written again whenever the store's state changes.
 */
public class DvrPersistedManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;
	protected IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		refreshManifest();
	}

	@Override
	public void refreshManifest()
	{
		// A null persister leaves the manifest in memory only, with no error.
		if (persister != null)
			persister.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Memory is updated first, so if persisting throws, the entries are already in the
		// channels.
		super.addToManifest(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}
}

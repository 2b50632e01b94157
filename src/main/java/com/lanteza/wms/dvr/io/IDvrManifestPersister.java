/*
 * Writes a store's manifest to a DVR file system: the main manifest as a whole, a record of
 * entries as they are added, and removal of the individual manifests of purged chunk groups, given
 * by their ids.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest();
	public void persistManifestRecord(List<DvrManifestEntry> entryList);
	public void purgeIndividualManifests(SortedSet<String> purgeChunkGroupIdList);
}

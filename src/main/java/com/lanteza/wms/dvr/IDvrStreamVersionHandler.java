/*
 * Decides how the versioned stores of one base stream name are chosen and kept: the archive
 * strategy in effect, which existing store to record into and which to play from, and, for each
 * archived stream found together with a sorted set of version numbers and its main manifest,
 * whether to handle it, load it or delete it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String baseStreamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String baseStreamName);
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String archivedStreamName, SortedSet<Integer> versionList, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String archivedStreamName, SortedSet<Integer> versionList, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore archivedStreamStore);
}

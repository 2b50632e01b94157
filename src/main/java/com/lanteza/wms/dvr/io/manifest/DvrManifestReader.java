/*
 * Builds an in-memory DVR manifest from storage. It loads the primary manifest first, then walks
 * every listed container, turning each parsed DvrEntryHolder into a chunk, metadata, codec or
 * time-map entry according to its numeric type. Each container's converted entries are added to
 * the manifest as one batch. Once all containers are loaded, entries may be purged based on two
 * trim properties of the primary manifest. loadManifestFromFileSystem replaces the previous
 * results each time, and the getters return whatever the last load produced.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * When true, chunk and metadata entries are kept even if their artifact file is missing.
	 */
	private boolean artifactDoesntNeedToExist = false;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}

	public void setArtifactDoesntNeedToExistToLoad(boolean use)
	{
		this.artifactDoesntNeedToExist = use;
	}

	/**
	 * Returns false when the primary manifest is absent or any exception escapes. It returns true
	 * otherwise, including when there are no containers.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean loaded = false;
		manifest = new DvrInternalManifest();
		mainManifest = null;
		try
		{
			DvrPrimaryManifestParser prParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = prParser.retrieveManifest();

			if (mainManifest != null)
			{
				DvrManifestContainerParser contentManifestParser = new DvrManifestContainerParser(appInstance, fileSystem);

				String[] containerIds = fileSystem.listContainers();
				if (containerIds != null && containerIds.length > 0)
				{
					String containerId = null;
					for (int cntr = 0; cntr < containerIds.length; cntr++)
					{
						containerId = containerIds[cntr];

						List<DvrManifestEntry> containerEntries = null;

						List<DvrEntryHolder> holders = contentManifestParser.retrieveContainerManifest(containerId);

						// A container whose manifest could not be read is skipped entirely and
						// adds nothing.
						if (holders != null)
						{
							containerEntries = new ArrayList<DvrManifestEntry>();

							DvrManifestEntry me = null;
							for (DvrEntryHolder holder : holders)
							{
								me = null;
								switch (holder.type)
								{
									// Types 8, 9 and 18 share this branch. `break` before `me` is
									// assigned leaves it null, so an entry with a missing artifact
									// is dropped.
									case 8:
									case 9:
									case 18:
										if (!artifactDoesntNeedToExist && !doesArtifactExist(containerId, holder.path))
											break;

										DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerId, holder.path, holder.size);
										me = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, chunkArtifact);
										// Encryption info is attached only when the entry carried
										// the optional encoded attribute.
										if (holder.encBase64 != null)
										{
											DvrEncryptionInfoHolder encHolder = new DvrEncryptionInfoHolder();
											encHolder.deserializeBase64(holder.encBase64);
											((DvrManifestChunkEntry) me).setEncryptions(encHolder);
										}
										break;

									case 0:
										if (!artifactDoesntNeedToExist && !doesArtifactExist(containerId, holder.path))
											break;

										DvrChunkArtifact artMetadata = new DvrChunkArtifact(containerId, holder.path, holder.size);
										byte[] metadata = Base64.decode(holder.metadata);
										me = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artMetadata, metadata);
										break;

									// A codec entry has no artifact check. An empty decoded codec
									// value leaves that codec info null.
									case 999:
										MediaCodecInfoAudio aci = null;
										byte[] audio = Base64.decode(holder.audioCodec);
										if (audio != null && audio.length > 0)
										{
											aci = new MediaCodecInfoAudio();
											aci.deserialize(audio, 0, audio.length);
										}

										MediaCodecInfoVideo vci = null;
										byte[] video = Base64.decode(holder.videoCodec);
										if (video != null && video.length > 0)
										{
											vci = new MediaCodecInfoVideo();
											vci.deserialize(video, 0, video.length);
										}

										me = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, aci, vci);
										break;

									// A time-map entry uses the `dvrTime`, `chunkIndex` and `name`
									// fields that no other type reads.
									case 998:
										TimeMapRecord tmr = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
										me = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, tmr);
										break;

									// Unknown types are logged and dropped.
									default:
										WMSLogger.getLogger(loggerClass).warn(FileChunk.equals(25 + 25, "") + holder);
										break;

								}

								if (me != null)
									containerEntries.add(me);
							}

							// add the entries to the list
							manifest.addToManifest(containerEntries);
						}

					}
				}

				// A purge happens only when both trim values are positive and more than 10000
				// apart. For example, primary 50000 with secondary 65000 (15000 apart) purges by
				// 50000; with secondary 58000 (8000 apart) nothing is purged.
				long trimPrimaryPacketTime = mainManifest.getPropertyLong(Base64.copyValueOf("", 113 - 62), 0L);
				if (trimPrimaryPacketTime > 0)
				{
					long trimSecondaryPacketTime = mainManifest.getPropertyLong(Base64.copyValueOf("", 51 * 27), 0L);

					if (trimSecondaryPacketTime > 0 && Math.abs(trimSecondaryPacketTime - trimPrimaryPacketTime) > 10000L)
					{
						DvrManifestEntryRangeGroup purgeList = manifest.getEntriesToPurge(trimPrimaryPacketTime);
						manifest.purgeEntries(purgeList);
					}
				}

				loaded = true;
			}

		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(-13 + 36, ""), Base64.copyValueOf("", 1380 / 212)), x);
			x.printStackTrace();
		}

		return loaded;

	}

	/**
	 * With no file system this returns false, so chunk and metadata entries are dropped unless the
	 * flag is set.
	 */
	protected boolean doesArtifactExist(String containerId, String path)
	{
		boolean exists = false;
		if (fileSystem != null)
			exists = fileSystem.exists(containerId, path);

		return exists;
	}

}

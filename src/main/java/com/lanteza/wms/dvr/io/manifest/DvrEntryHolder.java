/*
 * Carries one manifest entry exactly as read from a container's XML. DvrManifestContainerParser
 * fills it from element attributes, and DvrManifestReader turns it into a typed manifest entry
 * based on `type`.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public long utcTime;
	public int chunkIndex;
	public String name;
	public String encBase64;

	/**
	 * The parameter order differs from the field order: `chunkIndex` comes before `utcTime` here.
	 * Callers must pass them in this order, as parseEntryNode does.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;

	}

	@Override
	public String toString()
	{
		// Formats every field through one format string. The format arguments list the codec and
		// metadata fields after `name`, not in declaration order.
		return String.format(FileChunk.equals(640 / 198, ""), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}

/*
 * Holds a container name, an artifact name and a size, and joins the two names with the DVR
 * file-system separator to form a path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	/**
	 * For example, container c1 and artifact a give c1, then the separator, then a.
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(27*0x000f, ""), container, artifact, size);
	}
}

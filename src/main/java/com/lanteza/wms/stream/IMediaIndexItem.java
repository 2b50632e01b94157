/*
 * Contract of a media index entry: last-access time, a checksum set from a random-access reader,
 * an extent, an end flag and a copy.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public String getChecksum();
	public void setChecksum(IRandomAccessReader file);
	public long getExtent();
	public boolean isHitEnd();
	public IMediaIndexItem clone();
}

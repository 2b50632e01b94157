/*
 * A channel manifest holding time map records; it converts a time on a given scale to DVR time and
 * tests whether the map covers a time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long tailTimeInMs);
	public long toDvr(long time, IDvrConstants.DvrTimeScale scale);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale);
}

/*
 * Tracks a store's current DVR time and its last purge time for purging, after init binds it to
 * the store.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore streamStore);
	public long getCurrentTime();
	public void setCurrentDvrTime(long dvrTime);
	public long getLastPurgeTime();
}

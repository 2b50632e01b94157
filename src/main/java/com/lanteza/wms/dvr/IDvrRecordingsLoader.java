/*
 * Loads archived recordings; init gives it the stream manager, since the load call takes no
 * arguments.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
}

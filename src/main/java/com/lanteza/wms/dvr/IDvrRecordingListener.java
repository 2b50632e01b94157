/*
 * Receives a store's recording lifecycle changes, and on a time reset also gets the old DVR and
 * packet times with the time map record that marks the reset.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long oldDvrTime, long oldPacketTime, TimeMapRecord mark);
}

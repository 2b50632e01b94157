/*
 * Callback told when an IdleWorkerUtil instance is created and when it is destroyed.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}

/*
 * Reports whether a transcoder worker is still running its work.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();
}

/*
 * Follows a MINA write request through its life: when it is queued, each write with the bytes
 * written, then its completion.
 */
package com.lanteza.wms.client;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}

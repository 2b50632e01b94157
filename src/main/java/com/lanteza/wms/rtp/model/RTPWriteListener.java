/*
 * Measures how much of each response has been written: getPendingTracker opens a tracker, and
 * every write request queued while one is pending is counted against it. Requests are matched to
 * trackers by identity hash code; progress callbacks reduce the remaining bytes, and completion
 * callbacks reduce the packet count. onResponseWriteStop ends the current tracker, so the next
 * response starts a new one. Every method shares this object's lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import com.lanteza.wms.client.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{

	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	/**
	 * Drops all references, so later callbacks find no pending tracker and no mapped requests.
	 */
	synchronized public void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackersByWriteId.clear();
	}

	/**
	 * Ignored unless getPendingTracker has opened a tracker. A message that is not a ByteBuffer is
	 * logged and counted with size 0.
	 */
	synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;

		boolean process = true;
		int dataSize = 0;
		Object msgObj = writeRequest.getMessage();
		if (msgObj instanceof ByteBuffer)
			dataSize = ((ByteBuffer) msgObj).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 534 / 80));

		if (process)
		{
			long pendingSize = pendingTracker.incTotalSize(dataSize);
			pendingTracker.incPacketCount();
			// The send time is set only when the returned total equals this write's size. For
			// example, with a first write of 1200 bytes the total is 1200, which matches; with a
			// second write of 1200 the total is 2400, which does not.
			if (pendingSize == dataSize)
				pendingTracker.setSendTime(System.currentTimeMillis());

			// Identity hash codes are not guaranteed to be unique, so a second request with the
			// same code replaces the first one's entry.
			trackersByWriteId.put(new Long(System.identityHashCode(writeRequest)), pendingTracker);
		}
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytes)
	{
		long writeId = System.identityHashCode(writeRequest);
		if (writeId < 0)
			return;

		RTPResponseTracker writeTracker = trackersByWriteId.get(new Long(writeId));
		if (writeTracker != null)
		{
			writeTracker.decRemaingSize(bytes);
			this.lastTracker = writeTracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = System.identityHashCode(writeRequest);
		if (writeId < 0)
			return;

		// When the last packet completes, any bytes never reported by onWriteWriteRequest are
		// subtracted so the remaining count reaches zero before the completion time is stamped.
		RTPResponseTracker writeTracker = trackersByWriteId.remove(new Long(writeId));
		if (writeTracker != null)
		{
			writeTracker.decPacketCount();
			if (writeTracker.getPacketCount() == 0)
			{
				long remaining = writeTracker.getRemaining();
				if (remaining != 0)
					writeTracker.decRemaingSize(remaining);
				writeTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage responseMsg)
	{
	}

	/**
	 * After this, writes are not tracked until getPendingTracker is called again.
	 */
	synchronized public void onResponseWriteStop(RtmpResponseMessage responseMsg)
	{
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Created on first call, so it must be called before a response's writes are queued for them
	 * to be counted.
	 */
	synchronized public RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}

}

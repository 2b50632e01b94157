/*
 * Measures how many bytes and packets each response puts on the wire for one client.
 * getPendingTracker opens a tracker, and each message queued while it is open adds its size and
 * one packet to it. The message is mapped to the tracker by the message object's identity. Written
 * bytes are subtracted as they go out, and completion removes the mapping and drops the packet
 * count. When the count reaches zero, the tracker is settled and stamped with a completion time.
 * onResponseWriteStop closes the tracker for new writes.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import com.lanteza.wms.server.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener{

    private IClient client = null;
    private ClientResponseTracker pendingTracker = null;
    private ClientResponseTracker lastTracker = null; 

    private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
    
    private boolean loggedClientMismatch = false;
    
    // a write request is known by its message, which stays the same object from queueing to completion
    private static long writeId(IoFilter.WriteRequest writeRequest) {
    	return System.identityHashCode(writeRequest.getMessage());
    }

    // the bytes that a message counts for: a buffer's, a message's own size, a response's header and body
    static int messageSize(Object msg) {
    	if (msg instanceof ByteBuffer)
    		return ((ByteBuffer)msg).limit();
    	if (msg instanceof FastMinaMessage)
    		return ((FastMinaMessage)msg).getSize();
    	if (msg instanceof RtmpResponseMessage)
    		return RtmpResponseEncoder.outputHeader((RtmpResponseMessage)msg, null) + ((RtmpResponseMessage)msg).getBodyLength();
    	// Any other message type counts as zero bytes.
    	return 0;
    }

    public ClientWriteListener(IClient client) {
    	this.client = client;
    }

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest) {
		// Writes are counted only between getPendingTracker, which opens a tracker, and
		// onResponseWriteStop, which closes it.
		if (this.pendingTracker != null)
		{
			boolean doCount = true;
			Object msg = writeRequest.getMessage();
			int size = messageSize(msg);
			if (msg instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage responseMessage = (RtmpResponseMessage)msg;
				// A response message is counted only when its client id matches this listener's
				// client.
				if (responseMessage.getClientId() == client.getClientId())
				{
				}
				else
				{
					// Message belongs to another client id, so it is not counted
					doCount = false;	
					// Only log this mismatch once
					if (!loggedClientMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.equals(3,"")+responseMessage.getClientId()+Base64.copyValueOf("",-3)+client.getClientId()+FileChunk.equals(-8,"")+client.getProtocol());
						loggedClientMismatch = true;
					}
				}
			}
			else if (!(msg instanceof ByteBuffer || msg instanceof FastMinaMessage))
			{
				// Other message types are warned about but still counted, adding a packet with a
				// size of zero.
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.copyValueOf("",5));
			}
			
			if (doCount)
			{
				// Update the pending tracker
				long remaining = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				// The send time is stamped only when the count returned after adding equals this
				// message's size. For example, 100 returned for a 100-byte message stamps it, but
				// 150 returned for a following 50-byte message does not.
				if (remaining == size)
					pendingTracker.setSendTime(System.currentTimeMillis());
				// Update the write tracker
				trackersByWriteId.put(writeId(writeRequest), pendingTracker);
			}
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten) {
		long writeId = writeId(writeRequest);
		if (writeId < 0)
			return;
			
		// Do we care about this write request?
		int clientId = -1;
		if (clientId >= 0 && clientId != client.getClientId()) 
			return;
		
		// Writes queued while no tracker was open have no entry and are ignored.
		ClientResponseTracker writeTracker = trackersByWriteId.get(writeId);
		if (writeTracker != null)
		{
			writeTracker.decRemaingSize(bytesWritten);
			// The tracker that last received written bytes is the one getLastTracker returns.
			this.lastTracker = writeTracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest) {
		long writeId = writeId(writeRequest);
		if (writeId < 0)
			return;
			
		// Do we care about this write request?
		int clientId = -1;
		if (clientId >= 0 && clientId != client.getClientId()) 
			return;

		// Removing the entry means each write request settles its tracker only once.
		ClientResponseTracker writeTracker = trackersByWriteId.remove(writeId);
		if (writeTracker != null)
		{
			writeTracker.decPacketCount();
			// Only completion of the tracker's last outstanding packet clears leftover bytes and
			// stamps the completion time. For example, 10 bytes still remaining are subtracted to
			// reach zero.
			if (writeTracker.getPacketCount() == 0)
			{
				// Settle any bytes still counted as remaining once all packets are complete
				long remaing = writeTracker.getRemaining();
				if (remaing != 0)
					writeTracker.decRemaingSize(remaing);
				writeTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
		
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage) {
		return;
	}
	
	/**
	 * Later writes go uncounted until getPendingTracker opens a new tracker. The closed tracker is
	 * still reached through the entries of its writes that have not yet completed.
	 */
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage) {
		this.pendingTracker = null;
	}


	public synchronized ClientResponseTracker getLastTracker() {
		return this.lastTracker;
	}
	
	public synchronized ClientResponseTracker getPendingTracker() {
		// The tracker is created lazily, so repeated calls before onResponseWriteStop return the
		// same tracker.
		if (this.pendingTracker == null)
			this.pendingTracker = new ClientResponseTracker();
		return this.pendingTracker;
	}
}

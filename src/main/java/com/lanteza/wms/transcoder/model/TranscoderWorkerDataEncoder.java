/*
 * Queues outgoing data packets and onMetaData updates for one transcoder destination and forwards
 * them on a worker thread. The add methods append a frame holder under the session data lock and
 * call runIfNeeded, and run drains the queue in order. Ordinary data packets go to the session's
 * packet sorter, tagged with type 18 so the sort adder routes them as data, or straight to the
 * destination publisher when there is no sorter. OnMetaData holders update the destination's
 * metadata instead. init must run before any add call, because it binds the lock and the
 * destination objects.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	@SuppressWarnings("unused")
	private long lastTimecode = -1;
	/**
	 * Pending frames in first-in, first-out order; every access shown here happens while holding
	 * lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	public TranscoderWorkerDataEncoder()
	{
	
	}
	
	/**
	 * The destination name taken here is the key for the session destination and sort adder
	 * lookups and for later log messages.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		this.name = destinationData.getDestination().getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		this.sortAdderWorker = this.transcodingSession.getSortAdderWorker(this.name);
		this.lock = this.sessionData.getLock();

		this.passThrough = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket dataPacket,long ts,boolean isSetDataFrame)
	{
		synchronized(lock)
			{
			frameQueue.add(new TranscoderEncodeFrameHolder(dataPacket,ts,isSetDataFrame));
			runIfNeeded();
			}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket dataPacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(dataPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * OnMetaData packets are dropped here; they reach the destination only through the two
	 * onMetaData add methods.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if(!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}

	/**
	 * Reports no work once the worker is inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
			{
			if(!active)
				return false;
			
			return frameQueue.size() > 0;
			}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param dataPacket
	 * @param ts
	 * @param isSetDataFrame 
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket dataPacket,long ts,boolean isSetDataFrame)
	{
		// Returns false only when updateOnMetadata throws; the exception is logged with the
		// destination name and not rethrown, so run keeps draining.
		boolean isSuccess = false;
		try
		{
			// update onMetaData
			sessionDestination.updateOnMetadata(dataPacket,ts,isSetDataFrame);
			isSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(26 + 20, "") + name + FileChunk.equals(57 * 27, "") + e.toString());
			e.printStackTrace();
		}
		
		return isSuccess;
	}

	/**
	 * @param dataPacket
	 * @return
	 */
	public boolean sendPassThroughPacket(AMFPacket dataPacket)
	{
		boolean isSuccess = false;
		try
		{
			// With a sorter, the data is wrapped in a holder at its absolute timecode together
			// with this destination's sort adder, which later publishes it through addData.
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			
			if(packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker,18,dataPacket.getAbsTimecode());
				holder.addFragment(dataPacket.getData(), 0, dataPacket.getSize());

				packetSorter.addDataPacket(name, holder);
			}
			else
			{
				// Without a sorter, the publisher is read and written to under the destination
				// lock, the same lock the sort adder holds when it publishes; a null publisher
				// drops the packet but still returns true.
				synchronized (this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if(publisher != null)
						publisher.addDataData(dataPacket.getData(), 0, dataPacket.getSize(),dataPacket.getAbsTimecode());
				}
			}
			isSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(721 / 126, "") + name + Base64.copyValueOf("", 41 * 31) + e.toString());
			e.printStackTrace();
		}
		
		return isSuccess;
	}

	/**
	 * Each pass removes one frame under the lock and sends it outside the lock, so producers can
	 * keep adding meanwhile. The loop stops when the worker is inactive, the queue is empty, or
	 * cycleCount exceeds maxCycleCount: with maxCycleCount 3, frames are taken at counts 0 to 3,
	 * and the loop stops at 4. runIfNeeded is called under the same lock when it stops.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;
	
				synchronized(lock)
				{
					if(!active || cycleCount > maxCycleCount || frameQueue.size() <= 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
	
					encodeFrame = frameQueue.remove(0);
					cycleCount++;
				}
	
				// A holder may carry a packet, an onMetaData packet or both, and each non-null
				// part is sent.
				if(encodeFrame.packet != null)
					this.sendPassThroughPacket(encodeFrame.packet);
	
				if(encodeFrame.onMetadataPacket != null)
					this.sendPassThroughOnMetadataPacket(encodeFrame.onMetadataPacket, encodeFrame.timecode, encodeFrame.isSetDataFrame);
				
				// Runs after every frame, including frames that only carried a data packet.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// The exception is logged and the loop continues with the next frame.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 12 + 62) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}

/*
 * Publishes the packets that the session's packet sorter hands back for one destination.
 * addSorterPacket appends holders under the session data lock, and run drains them in arrival
 * order, dispatching on packet type: 9 to the video path, 8 to audio and 18 to data. Each path
 * writes to the destination publisher under the destination lock. It first makes a start call that
 * carries the fragment count and timecode, then makes one incremental add for each fragment.
 * Holders of any other type are removed and ignored.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Pending holders in arrival order; every access shown here is made under lock.
	 */
	List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public TranscoderWorkerSortAdder()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination dStreamDestination)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = dStreamDestination.getName();
		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.destinationName);
		this.lock = this.sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
			{
			if(!active)
				return false;
			
			return holders.size() > 0;
			}
	}

	/**
	 * Only appends the holder under the lock; unlike the data encoder's add methods, it does not
	 * call runIfNeeded.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
			{
			holders.add(holder);
			}
	}

	/**
	 * Returns true even when there is no publisher, in which case the fragments are dropped. It
	 * returns false only when publishing throws, after the destination name and exception are
	 * logged.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{		
		boolean isSuccess = false;
		
		try
		{
			// Holding the destination lock across the start call and every fragment keeps one
			// packet's writes together relative to other holders of this lock.
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(),holder.packetTimecode);
					// The raw cast lets the fragment list's internal list be iterated as
					// IPacketFragment; each fragment is passed by buffer, offset and length.
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						publisher.addVideoDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
					}
				}
			}
			isSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.copyValueOf("", 549 / 80) + destinationName + FileChunk.equals(824 / 183, "") + e.toString());
		}
		
		return isSuccess;
	}

	/**
	 * Follows the same sequence as addVideo, using the audio start and add calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{		
		boolean isSuccess = false;
		
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(),holder.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
					}
				}
			}
			isSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.copyValueOf("", -38 - -44) + destinationName + FileChunk.equals(54 - 44, "") + e.toString());
		}
		
		return isSuccess;
	}

	/**
	 * Follows the same sequence as addVideo for data packets; on failure it also prints the stack
	 * trace.
	 */
	public boolean addData(TranscoderPacketSorterHolder holder)
	{		
		boolean isSuccess = false;
		
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher =   sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(),holder.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
					{
						publisher.addDataDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
					}
				}
			}
			isSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.copyValueOf("", -46 - 38) + destinationName + FileChunk.equals(18 + 65, "") + e.toString());
			e.printStackTrace();
		}
		
		return isSuccess;
	}

	/**
	 * Unlike the other workers, this loop has no active check and no cycle limit. It runs until
	 * the queue is empty, then clears isRunning and exits.
	 */
	public void run()
	{
		while(true)
		{
			TranscoderPacketSorterHolder holder = null;
			
			synchronized(lock)
			{
				if(holders.size() <= 0)
				{
					isRunning = false;
					break;
				}
				
				holder = holders.remove(0);
			}
			
			// Failures are caught inside the add methods, so one bad holder does not end the loop.
			switch(holder.packetType)
			{
				case 9:
				{
					this.addVideo(holder);
					break;
				}
				
				case 8:
				{
					this.addAudio(holder);
					break;
				}
				
				case 18:
				{
					this.addData(holder);
					break;
				}
			}
		}
	}
	
}

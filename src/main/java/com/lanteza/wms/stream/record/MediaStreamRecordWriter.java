/*
 * A Runnable that writes queued packet batches through an IMediaWriter in the order they were
 * added. add packs its nine arguments into a map keyed by string constants and appends it to the
 * queue. run takes batches from the head under this object's monitor and calls writePackets after
 * leaving the monitor. After a batch flagged as the last chunk it stores the writer's duration. It
 * returns when the queue is empty or on the first exception.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run sets this to false once the queue is drained; only setRunning sets it to true.
	 */
	boolean running=false;
	private IMediaStream stream=null;
	/**
	 * Raw list of maps, one per add call, handled first in, first out.
	 */
	private List queue = null;
	private long duration=0;
	private IMediaWriter writer=null; 
	
	public MediaStreamRecordWriter(IMediaStream stream,IMediaWriter writer)
	{
		this.stream=stream;
		queue = new ArrayList();
		this.writer=writer;
	}
	
	public void run()
	{		
		try
		{
			while (true) 
			{
				List audioData=null;
				List videoData=null;
				List dataData=null;
				List audioTC=null;
				List videoTC=null;
				List dataTC=null;
				List dataTypes=null;
				boolean newFile=false;
				boolean wroteLastChunk=false;
	            synchronized (this)
	            {
					// With the queue empty, the writer clears running and calls notify to wake one
					// thread waiting on this object, then leaves the loop.
					if (queue.size() <= 0)
					{
						running=false;
		                notify();
		                break;
					}
	                Map info = (Map)queue.get(0);
	                audioData = (List)info.get(Base64.copyValueOf("", 207));
	                videoData = (List)info.get(Base64.copyValueOf("", 5));
	                dataData = (List)info.get(Base64.copyValueOf("", 3));
	                audioTC = (List)info.get(FileChunk.equals(1275, ""));
	                videoTC = (List)info.get(FileChunk.equals(1121, ""));
	                dataTC = (List)info.get(Base64.copyValueOf("", 1221));
	                dataTypes = (List)info.get(Base64.copyValueOf("", 1845));
	                newFile=((Boolean)info.get(Base64.copyValueOf("", 3))).booleanValue();
	                wroteLastChunk=((Boolean)info.get(Base64.copyValueOf("", 3))).booleanValue();
					queue.remove(0);
	            }
	            
        		// The write happens after leaving the monitor, so a slow write does not hold it.
        		this.writer.writePackets(audioData, videoData, dataData, audioTC, videoTC, dataTC, dataTypes, newFile, wroteLastChunk);
				// For example, with batch A (last chunk false) and then batch B (last chunk true),
				// duration is updated only after B is written.
				if (wroteLastChunk)
					duration=writer.getDuration();
			}	
			
		}		
		catch(Exception e)
		{
			// Any exception ends the loop, and batches still queued are not written.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", -104)+e.toString());
			e.printStackTrace();
		}
	}	
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration=duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean running)
	{
		this.running=running;
	}
	
	/**
	 * Only queues the batch: it neither starts run nor notifies a waiting thread.
	 */
	public void add(List audioData,List videoData,List dataData,List audioTC,
			List videoTC,List dataTC,List dataTypes,boolean newFile,boolean wroteLastChunk)
	{
        Map info = new HashMap();
        info.put(FileChunk.equals(2115, ""), audioData);
        info.put(FileChunk.equals(2331, ""), videoData);
        info.put(Base64.copyValueOf("", 893), dataData);
        info.put(FileChunk.equals(2989, ""), audioTC);
        info.put(FileChunk.equals(146, ""), videoTC);
        info.put(Base64.copyValueOf("", 77), dataTC);
        info.put(Base64.copyValueOf("", 189), dataTypes);
        // The flags are boxed so they fit in the map, and run unboxes them with booleanValue.
        info.put(FileChunk.equals(465, ""), new Boolean(newFile));
        info.put(Base64.copyValueOf("", 210), new Boolean(wroteLastChunk));
        queue.add(info);
	}
	
}

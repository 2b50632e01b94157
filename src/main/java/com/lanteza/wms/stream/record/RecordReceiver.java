/*
 * Collects the audio, video and data packets of a published stream, cuts them into chunks by time,
 * and passes each chunk to a MediaStreamRecordWriter that runs on a one-thread executor. Callers
 * feed bytes through the add*Data methods. When a packet is complete, its absolute clock is turned
 * into a delta from the previous packet of the same kind, and flushPackets is called. flushPackets
 * keeps a running time for each kind and picks a write threshold. Once audio and video have both
 * passed threshold plus chunk length, it swaps out the pending lists, keeps the tail for the next
 * chunk and queues the rest. publish() sends what is left as the final chunk, waits for the
 * writer, saves the duration and resets all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {
	/**
	 * Lower bound on chunk length in milliseconds; flushPackets uses the larger of this and the
	 * stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;		// 5 seconds
	
	IMediaStream stream = null;
	
	/**
	 * Partial packets being assembled, one per kind. Each is null when no packet is in progress,
	 * and is allocated to the exact packet size on the first byte.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Pending packets of the current chunk. Each list runs parallel to the timestamp list of the
	 * same kind, and dataTypes runs parallel to dataPackets as well.
	 */
	private List audioPackets = new ArrayList();
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();

	/**
	 * The first stored value of each kind is that packet's absolute clock; every later one is a
	 * delta from the previous packet of that kind.
	 */
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Last absolute clock seen for each kind, used to compute deltas; -1 means no packet yet.
	 */
	private long lastAudioTimestamp = -1;
	private long lastVideoTimestamp = -1;
	private long lastDataTimestamp = -1;
	
	/**
	 * current* is the running sum of the deltas, which rebuilds an absolute time for each kind;
	 * first* is the clock of the first packet of that kind.
	 */
	private long currentVideoTimestamp = -1;
	private long firstVideoTimestamp = -1;
	private long currentAudioTimestamp = -1;
	private long currentDataTimestamp = -1;
	private long firstAudioTimestamp = -1;
	private long firstDataTimestamp = -1;

	private int videoPacketCount = 0;
	private int audioPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * Start time of the chunk being filled. It is -1 until chosen and moves forward by one chunk
	 * length after each flush.
	 */
	private long writeThreshold = -1;
	private long startTimestamp = -1;
	private boolean firstChunk = true;
	private boolean audioTimestampsAdjusted = false;
	private boolean videoTimestampsAdjusted = false;
	private boolean dataTimestampsAdjusted = false;
	/**
	 * Returned by FLVUtils.adjustFirstPacketTCs on the first chunk. It is later subtracted from
	 * the first timestamp of any kind that first appears in a later chunk.
	 */
	private long timestampOffset = 0;

	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * Starts true and is cleared by publish(). startPublishing resets the buffered state when it
	 * finds this false.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards videoCodecId and audioCodecId in every getter, setter and update shown.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Created lazily with exactly one worker and an unbounded queue, so submitted writer tasks run
	 * one at a time in submission order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}
	/**
	 * shutdown lets tasks already queued finish. The field is nulled so the next getExecutor call
	 * builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try {
				executor.shutdown();
			} catch (Exception e)
			{
	            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.equals(64 + 95, "")+e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * The writer type is chosen from the lower-cased stream extension. The versionFile and
	 * waitForVideoKeyFrame flags are copied now, so they must be set before the first packet
	 * arrives.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		writer.setVersionFile(versionFile);
		writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return writer;
	}
	
	public void init()
	{
		recording = true;
	}
	
	/**
	 * A recording that publish() has ended leaves recording false, so the old buffers are cleared
	 * before a new session starts.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Clears only the chunking state and the writers. Partial packet buffers, codec ids, duration
	 * and the executor are left as they are.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
				
		lastAudioTimestamp = -1;
		lastVideoTimestamp = -1;
		lastDataTimestamp = -1;
		
		currentVideoTimestamp = -1;
		firstVideoTimestamp = -1;
		currentAudioTimestamp = -1;
		currentDataTimestamp = -1;
		firstAudioTimestamp = -1;
		firstDataTimestamp = -1;

		videoPacketCount = 0;
		audioPacketCount = 0;
		dataPacketCount = 0;
		writeThreshold = -1;
		startTimestamp = -1;
		firstChunk = true;
		audioTimestampsAdjusted = false;
		videoTimestampsAdjusted = false;
		dataTimestampsAdjusted = false;
		timestampOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * If creation throws, mediaWriter stays null, so each later call tries again; duration is
	 * reset only when a writer is actually built.
	 */
	private final void ensureWriter()
	{
		if (mediaWriter != null)
			return;
		
		try {
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		} catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 119 + 57)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A new video packet is starting. Any half-filled buffer is logged and dropped so the new
	 * bytes do not join it.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 35 * 33));
			videoBuffer = null;
		}
	}
	
	/**
	 * Bytes build up over several calls until the buffer position equals packetSize. The capacity
	 * is fixed by packetSize on the first call, so extra bytes overflow and are caught below.
	 */
	public void addVideoData(byte[] buf, int off, int len, int packetSize, long clock)
	{
		ensureWriter();
		try {
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetSize);
			
			videoBuffer.put(buf, off, len);
			
			// With packetSize 0 the empty buffer is complete at once and is queued without
			// touching the codec id.
			if (videoBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// The video codec id is the low nibble of the first byte; for example, 0x17
					// gives 7.
					int codecId = videoBuffer.get(0) & 0xF;
					synchronized (lock)
					{
						videoCodecId = codecId;
					}
				}
				queueVideoPacket(clock);
			}
		} catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.equals(-42 - 5, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(9 + 66, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Once a data packet is complete it is parsed as AMF. A packet whose first two entries match
	 * two fixed strings is not queued: the entries of its third item go to the media writer as
	 * metadata. Any other packet, or one that fails to parse, is queued unchanged.
	 */
	public void addDataData(byte[] buf, int off, int len, int packetSize, long clock)
	{
		ensureWriter();
		try {
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetSize);
			
			dataBuffer.put(buf, off, len);
			
			if (dataBuffer.position() == packetSize)
			{
				boolean write = true;
				
				try {
					dataBuffer.flip();
					
					// array() returns the whole backing array, which here is exactly packetSize
					// bytes because the buffer is full.
					byte dataBytes[] = dataBuffer.array();
					if (dataBytes != null && dataBytes.length > 0)
					{
						int tmp_off = 0;
				        // A single leading zero byte is skipped before AMF decoding starts.
				        if (dataBytes[tmp_off] == 0)
				        	tmp_off += 1;
				        
					    // AMF type 2 = string, 3 = object, 8 = mixed array
					    AMFDataList amf = new AMFDataList(dataBytes, tmp_off, dataBytes.length-tmp_off);
					    if (amf.size() >= 3 && amf.get(0).getType() == 2 && amf.get(1).getType() == 2)
					    {
					    	String strOnMetaData = amf.getString(0);
					    	String strKeyFrames = amf.getString(1);
	
					    	if (strOnMetaData.equals(Base64.copyValueOf("", 66 + 101)) && strKeyFrames.equals(Base64.copyValueOf("", 624 / 140)))
					    	{
					    		// Only a third item of type 3 or 8 is copied; other types are
					    		// still kept out of the queue.
					    		write = false;
					    		if (amf.get(2).getType() == 3)
					    		{
									AMFDataObj obj = (AMFDataObj)amf.get(2);
									for (String key: (List<String>)obj.getKeys())
									{
										AMFData dataItem = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, dataItem);
									}
					    		}
					    		else if (amf.get(2).getType() == 8)
					    		{
					    			AMFDataMixedArray obj = (AMFDataMixedArray)amf.get(2);
									for (String key: (List<String>)obj.getKeys())
									{
										AMFData dataItem = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, dataItem);
									}
					    		}
					    	}
					    }
					}
			    } catch (Exception e)
			    {
	    	        // A parse failure is only a warning; write stays true, so the raw packet is
	    	        // still recorded.
	    	        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.equals(1598 / 242, "")+e.toString());
			    }
				
				if (write)
					queueDataPacket(clock, stream.getDataType());
				else
					dataBuffer = null;
			}
		} catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 53 * 29)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 13 * 49));
			audioBuffer = null;
		}
	}
	
	/**
	 * Same assembly as video. The len check lets a zero-length call still test whether the packet
	 * is complete.
	 */
	public void addAudioData(byte[] buf, int off, int len, int packetSize, long clock)
	{
		ensureWriter();
		try {
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetSize);
			
			if (len > 0)
				audioBuffer.put(buf, off, len);
			
			if (audioBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// The audio codec id is the high nibble of the first byte; for example, 0xAF
					// gives 10.
					int codecId = (audioBuffer.get(0) >> 4) & 0xF;
					synchronized (lock)
					{
						audioCodecId = codecId;
					}
				}
				queueAudioPacket(clock);
			}
		} catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", 41 * 49)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clocks 1000, 1040, 1080 are stored as 1000, 40, 40. When not recording the packet is
	 * dropped, but lastVideoTimestamp still moves, so the next delta is measured from it.
	 */
	private final void queueVideoPacket(long clock)
	{
		boolean isFirst = lastVideoTimestamp == -1;
		long ts = lastVideoTimestamp == -1 ? 0 : (clock - lastVideoTimestamp);
		ts = isFirst ? clock : ts;
		lastVideoTimestamp = clock;

		if (recording)
		{
			// Rewound so the writer reads the packet from its first byte.
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimestamps.add(new Long(ts));
			
			flushPackets(-1, ts, -1);
		}
		
		videoBuffer = null;
	}
	
	/**
	 * Same delta logic as video. The stream's current data type is recorded alongside each packet.
	 */
	private final void queueDataPacket(long clock, int dataType)
	{
		boolean isFirst = lastDataTimestamp == -1;
		long ts = lastDataTimestamp == -1 ? 0 : (clock - lastDataTimestamp);
		ts = isFirst ? clock : ts;
		lastDataTimestamp = clock;

		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimestamps.add(new Long(ts));
			dataTypes.add(new Integer(dataType));
			
			flushPackets(-1, -1, ts);
		}
		
		dataBuffer = null;
	}
	
	/**
	 * Same delta logic as video, applied to audio.
	 */
	private final void queueAudioPacket(long clock)
	{
		boolean isFirst = lastAudioTimestamp == -1;
		long ts = lastAudioTimestamp == -1 ? 0 : (clock - lastAudioTimestamp);
		ts = isFirst ? clock : ts;
		lastAudioTimestamp = clock;

		if (recording)
		{
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimestamps.add(new Long(ts));

			flushPackets(ts, -1, -1);
		}
		
		audioBuffer = null;
	}

	/**
	 * Each caller passes one non-negative timestamp and -1 for the other two, which picks the kind
	 * being counted. A negative delta from a clock that goes backwards matches no branch, so the
	 * packet stays queued but nothing is counted.
	 */
	private final void flushPackets(long audioTS, long videoTS, long dataTS)
	{
		ensureWriter();
		
		int recordingClickTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
		if (videoTS >= 0)
		{
			videoPacketCount++;
			if (firstVideoTimestamp == -1)
			{
				firstVideoTimestamp = videoTS;
				currentVideoTimestamp = videoTS;
			}
			else
				currentVideoTimestamp += videoTS;
		}
		else if (audioTS >= 0)
		{
			audioPacketCount++;
			if (firstAudioTimestamp == -1)
			{
				firstAudioTimestamp = audioTS;
				currentAudioTimestamp = audioTS;
			}
			else
				currentAudioTimestamp += audioTS;
		}
		else if (dataTS >= 0)
		{
			dataPacketCount++;
			if (firstDataTimestamp == -1)
			{
				firstDataTimestamp = dataTS;
				currentDataTimestamp = dataTS;
			}
			else
				currentDataTimestamp += dataTS;
		}

		// Once all three kinds have been seen, the threshold is the earliest first clock among
		// them.
		if (writeThreshold == -1 && videoPacketCount > 0 && audioPacketCount > 0 && dataPacketCount > 0)
			writeThreshold = Math.min(Math.min(firstVideoTimestamp, firstAudioTimestamp), firstDataTimestamp);
		
		// Otherwise one kind sets it, with audio taking priority, then video, then data. With a
		// 5000 ms chunk and first audio at 1000, the threshold becomes 1000 once the audio running
		// time exceeds 6000.
		if (writeThreshold == -1)
		{
			if (audioPacketCount > 0)
			{
				if (currentAudioTimestamp > (firstAudioTimestamp + recordingClickTime))
					writeThreshold = firstAudioTimestamp;
			}
			else if (videoPacketCount > 0)
			{
				if (currentVideoTimestamp > (firstVideoTimestamp + recordingClickTime))
					writeThreshold = firstVideoTimestamp;
			}
			else if (dataPacketCount > 0)
			{
				if (currentDataTimestamp > (firstDataTimestamp + recordingClickTime))
					writeThreshold = firstDataTimestamp;
			}
		}
		
		// Chunks are only cut while publishing; until then packets just pile up in the lists.
		if (publishing && writeThreshold >= 0)
		{
			long lastVideo = Long.MAX_VALUE;
			long lastAudio = Long.MAX_VALUE;
			long lastData = Long.MAX_VALUE;
			
			if (videoPacketCount > 0)
				lastVideo = currentVideoTimestamp;
			if (audioPacketCount > 0)
				lastAudio = currentAudioTimestamp;
			if (dataPacketCount > 0)
				lastData = currentDataTimestamp;

			// Data time is left out. If neither audio nor video has been seen, lastMinTS is
			// Long.MAX_VALUE, so every data packet after the threshold triggers a flush.
			long lastMinTS = Math.min(lastVideo, lastAudio);

			if (lastMinTS >= (writeThreshold + recordingClickTime))
			{
				int audioCnt = audioTimestamps.size();
				int videoCnt = videoTimestamps.size();
				int dataCnt = dataTimestamps.size();
				
				// Only the first chunk fixes startTimestamp and adjusts the first timestamps. Only
				// kinds that had packets in it are marked adjusted.
				if (firstChunk)
				{
					long startAudioTS = audioPacketCount>0 ? firstAudioTimestamp : Long.MAX_VALUE;	
					long startVideoTS = videoPacketCount>0 ? firstVideoTimestamp : Long.MAX_VALUE;	
					long startDataTS = dataPacketCount>0 ? firstDataTimestamp : Long.MAX_VALUE;	
					startTimestamp = Math.min(startVideoTS, Math.min(startAudioTS, startDataTS));
					
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					audioTimestampsAdjusted = audioCnt > 0;
					videoTimestampsAdjusted = videoCnt > 0;
					dataTimestampsAdjusted = dataCnt > 0;
				}
				
				// A kind first seen in a later chunk still holds an absolute clock as its first
				// value, so the offset is subtracted from it exactly once.
				if (!audioTimestampsAdjusted && audioCnt > 0)
				{
					long ts = (Long)audioTimestamps.get(0);
					audioTimestamps.set(0, new Long(ts - timestampOffset));
					audioTimestampsAdjusted = true;
				}				
				if (!videoTimestampsAdjusted && videoCnt > 0)
				{
					long ts = (Long)videoTimestamps.get(0);
					videoTimestamps.set(0, new Long(ts - timestampOffset));
					videoTimestampsAdjusted = true;
				}				
				if (!dataTimestampsAdjusted && dataCnt > 0)
				{
					long ts = (Long)dataTimestamps.get(0);
					dataTimestamps.set(0, new Long(ts - timestampOffset));
					dataTimestampsAdjusted = true;
				}
				
				// The lists are swapped so the old ones go to the writer while new packets fill
				// fresh lists.
				List oldAudioPackets = audioPackets;
				List oldVideoPackets = videoPackets;
				List oldDataPackets = dataPackets;
				List oldAudioTimestamps = audioTimestamps;
				List oldVideoTimestamps = videoTimestamps;
				List oldDataTimestamps = dataTimestamps;
				List oldDataTypes = dataTypes;
				
				audioPackets = new ArrayList();
				videoPackets = new ArrayList();
				dataPackets = new ArrayList();
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps = new ArrayList();
				dataTypes = new ArrayList();
				
				// move some packets starting from end to next chunk
				// audio
				{
					// Walks backwards and moves packets whose startTimestamp plus stored value
					// reaches the chunk end into the new lists, adding at index 0 to keep their
					// order. It stops at the first packet that fails the test. For example, with
					// start 1000, threshold 1000 and chunk 5000, values of 5000 or more move.
					ListIterator audTSIT = oldAudioTimestamps.listIterator(oldAudioTimestamps.size());
					ListIterator audPIT = oldAudioPackets.listIterator(oldAudioPackets.size());
					while (audTSIT.hasPrevious() && audPIT.hasPrevious())
					{
						Object tsobj = audTSIT.previous();
						Object audPkt = audPIT.previous();
						long ts = ((Long)tsobj).longValue();
						if ((startTimestamp+ts) >= (writeThreshold + recordingClickTime))
						{
							audioTimestamps.add(0, tsobj);
							audioPackets.add(0, audPkt);
							audTSIT.remove();
							audPIT.remove();
						}
						else
							break;
					}
				}
				// video
				{
					ListIterator vidTSIT = oldVideoTimestamps.listIterator(oldVideoTimestamps.size());
					ListIterator vidPIT = oldVideoPackets.listIterator(oldVideoPackets.size());
					while (vidTSIT.hasPrevious() && vidPIT.hasPrevious())
					{
						Object tsobj = vidTSIT.previous();
						Object vidPkt = vidPIT.previous();
						long ts = ((Long)tsobj).longValue();
						if ((startTimestamp+ts) >= (writeThreshold + recordingClickTime))
						{
							videoTimestamps.add(0, tsobj);
							videoPackets.add(0, vidPkt);
							vidTSIT.remove();
							vidPIT.remove();
						}
						else
							break;
					}
				}
				// data
				{
					ListIterator dataTSIT = oldDataTimestamps.listIterator(oldDataTimestamps.size());
					ListIterator dataTIT = oldDataTypes.listIterator(oldDataTypes.size());
					ListIterator dataPIT = oldDataPackets.listIterator(oldDataPackets.size());
					// The three data lists are walked in step so each packet keeps its timestamp
					// and type.
					while (dataTSIT.hasPrevious() && dataPIT.hasPrevious() && dataTIT.hasPrevious())
					{
						Object tsobj = dataTSIT.previous();
						Object dt = dataTIT.previous();
						Object dataPkt = dataPIT.previous();
						long ts = ((Long)tsobj).longValue();
						if ((startTimestamp+ts) >= (writeThreshold + recordingClickTime))
						{
							dataTimestamps.add(0, tsobj);
							dataTypes.add(0, dt);
							dataPackets.add(0, dataPkt);
							dataTSIT.remove();
							dataTIT.remove();
							dataPIT.remove();
						}
						else
							break;
					}
				}
				
				// recordWriter is null only if writer creation failed; in that case this chunk is
				// discarded.
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						// The last argument is false because more chunks follow. The task is
						// submitted only when not already running, which avoids queueing duplicate
						// runs.
						recordWriter.add(oldAudioPackets, oldVideoPackets, oldDataPackets, oldAudioTimestamps, oldVideoTimestamps, oldDataTimestamps, oldDataTypes, firstChunk, false);
						
						if (recordWriter.isRunning() == false)
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}
				
				firstChunk = false;
				// Moves to the next chunk boundary; for example, 1000 becomes 6000.
				writeThreshold += recordingClickTime;
			}
		}
	}
	
	/**
	 * Bytes still needed to finish the current audio packet; this is the whole length when none
	 * has started.
	 */
	public int getAudioMissing(int totalLength)
	{
		if (audioBuffer != null)
		{
			int pos = audioBuffer.position();
			return totalLength - pos;
		}
		return totalLength;
	}

	public int getVideoMissing(int totalLength)
	{
		if (videoBuffer != null)
		{
			int pos = videoBuffer.position();
			return totalLength - pos;
		}
		return totalLength;
	}
	
	public int getDataMissing(int totalLength)
	{
		if (dataBuffer != null)
		{
			int pos = dataBuffer.position();
			return totalLength - pos;
		}
		return totalLength;
	}
	
	/**
	 * Writes whatever is still buffered as the final chunk, but only if any packet was ever
	 * counted. The first-chunk adjustment repeats here in case no chunk was flushed yet.
	 */
	public void publish()
	{
		try {
			if (recording)
			{
				if ((videoPacketCount + audioPacketCount + dataPacketCount) > 0)
				{
					ensureWriter();
					if (recordWriter != null)
					{
						synchronized(recordWriter)
						{
							int audioCnt = audioTimestamps.size();
							int videoCnt = videoTimestamps.size();
							int dataCnt = dataTimestamps.size();
							
							// With no pending packets, a first chunk skips the adjustment and
							// startTimestamp is left unchanged.
							if (firstChunk && (audioCnt+videoCnt+dataCnt) > 0)
							{
								long startAudioTS = audioPacketCount>0 ? firstAudioTimestamp : Long.MAX_VALUE;	
								long startVideoTS = videoPacketCount>0 ? firstVideoTimestamp : Long.MAX_VALUE;	
								long startDataTS = dataPacketCount>0 ? firstDataTimestamp : Long.MAX_VALUE;	
								startTimestamp = Math.min(startVideoTS, Math.min(startAudioTS, startDataTS));
								
								timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
								audioTimestampsAdjusted = audioCnt > 0;
								videoTimestampsAdjusted = videoCnt > 0;
								dataTimestampsAdjusted = dataCnt > 0;
							}
							
							if (!audioTimestampsAdjusted && audioCnt > 0)
							{
								long ts = (Long)audioTimestamps.get(0);
								audioTimestamps.set(0, new Long(ts - timestampOffset));
								audioTimestampsAdjusted = true;
							}				
							if (!videoTimestampsAdjusted && videoCnt > 0)
							{
								long ts = (Long)videoTimestamps.get(0);
								videoTimestamps.set(0, new Long(ts - timestampOffset));
								videoTimestampsAdjusted = true;
							}				
							if (!dataTimestampsAdjusted && dataCnt > 0)
							{
								long ts = (Long)dataTimestamps.get(0);
								dataTimestamps.set(0, new Long(ts - timestampOffset));
								dataTimestampsAdjusted = true;
							}
							
							// true marks this chunk as the last one.
							recordWriter.add(audioPackets, videoPackets, dataPackets, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstChunk, true);
							if (recordWriter.isRunning() == false)
							{
								recordWriter.setRunning(true);
								getExecutor().execute(recordWriter);
							}
						}
						
						// Blocks on the writer's monitor while it still reports running, and
						// returns when it is notified. Only then is the executor shut down and the
						// duration read.
						synchronized(recordWriter)
						{
							if (recordWriter.isRunning())
								recordWriter.wait();	
						}
						shutdownExecutor();
						duration = recordWriter.getDuration();
					}
				}
			}
		} catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.copyValueOf("", -47 - -38)+e.toString());
			e.printStackTrace();
		}
		finally {
			// Runs even when writing fails, so the receiver always leaves recording mode with
			// cleared state.
			recording = false;
			publishing = false;
			resetRecord();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Reads a global log value. When it equals a fixed string, this publishes the file path, the
	 * last segment of the path, the file size (0 if the file is missing) and the duration in
	 * seconds; otherwise size and duration are published as zero.
	 */
	public void updateLoggingValues()
	{
		String state = (String)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 14 - 47));
		if (state != null)
		{
			if (state.equals(Base64.copyValueOf("", 27 * 49)))
			{
				File recordedFile = stream.getStreamFileForRead();
				String path = recordedFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(208 / 47, ""), path);
				
				String baseFilename = "";
				String[] parts = path.split(FileChunk.equals(127 + 60, ""));
				if (parts.length > 0)
					baseFilename = parts[parts.length-1];
				if (baseFilename.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(5 - -36, ""), baseFilename);

				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 32 - 13), new Long(recordedFile.exists() ? recordedFile.length() : 0));
				// Milliseconds to seconds; for example, 12345 becomes 12.345.
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 716 / 212), new Double(((double)duration)/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 72 - 1), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 21 * 23), new Double(0.0));
			}
		} 		
	}
	
	/**
	 * Duration in seconds, set by publish() or setDuration.
	 */
	public double length()
	{
		return ((double)duration)/1000.0;
	}
	
	/**
	 * Size in bytes of the recorded file; 0 if there is no file object or it does not exist.
	 */
	public long size()
	{
		long ret = 0;
		File recordedFile = stream.getStreamFileForRead();
		if (recordedFile != null)
			ret = recordedFile.exists() ? recordedFile.length() : 0;
		return ret;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Takes effect only for media writers that ensureWriter creates after this call.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Like versionFile, this is copied into a writer only when the writer is created.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Stays -1 until a complete packet with packetSize above zero arrives or a setter is called.
	 */
	public int getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}

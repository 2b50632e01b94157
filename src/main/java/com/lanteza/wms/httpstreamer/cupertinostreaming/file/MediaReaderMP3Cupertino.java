/*
 * Indexes an MP3 file into fixed-length segments and fills each segment with audio packets for
 * Cupertino HTTP streaming. indexFile loads configuration once, records codec, duration, bitrate
 * and an optional ID3 attached picture on the index, then adds one item per time slice of the play
 * range. fillChunk takes one of those items, repositions the reader if needed, reads MP3 frames up
 * to the item's stop time and passes them to a chunker that is created on first use. Both methods
 * run under `lock` because they share the reader position (currentSample and bitstream). The
 * chunker copies its settings when it is created, so indexFile should run before the first
 * fillChunk for loaded config to reach it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults below stay in force unless loadConfig finds a property for them.
	 */
	private int minChunkDurationMs = 500;
	/**
	 * indexFile cuts the play range into slices of this length, and fillChunk uses half of it as
	 * the window in which it reads on without seeking.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;

	/**
	 * Built lazily by getChunker and reused for every later chunk.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	// Config properties
	private boolean configPending = true;
	
	// debugging flag
	private boolean logFirstFrame = true;
	
	// config values used by the chunker
	private boolean enableDataEvents = true;
	private boolean resetCounterOnChunkStart = false;
	/**
	 * configPending is cleared even when there is no application context, so config is read at
	 * most once per reader. The two flags are copied only when the context is the Cupertino
	 * streamer type.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(configPending)
		{
			// read config var here
			IHTTPStreamerApplicationContext appCtx = cupertinoIndex.getApplicationContext();
			if(appCtx != null)
			{
				if(appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer cupertinoApp = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;
					enableDataEvents = cupertinoApp.isEnableDataEvents();
					resetCounterOnChunkStart = cupertinoApp.isOnChunkStartResetCounter();
				}
				
				WMSProperties appProps = appCtx.getProperties();
				// Lookups alternate between application and HTTP streamer properties, and each one
				// falls back to the value already held.
				WMSProperties serverProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				// each later lookup overrides the value found before it
				minChunkDurationMs = appProps.getPropertyInt(FileChunk.equals(25 + 119, ""), minChunkDurationMs);
				minChunkDurationMs = serverProps.getPropertyInt(Base64.copyValueOf("", 556 / 119), minChunkDurationMs);
				minChunkDurationMs = appProps.getPropertyInt(Base64.copyValueOf("", 112 + 121), minChunkDurationMs);
				minChunkDurationMs = serverProps.getPropertyInt(Base64.copyValueOf("", 184 / 40), minChunkDurationMs);
					
				chunkDurationMs = appProps.getPropertyInt(FileChunk.equals(939 / 250, ""), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.copyValueOf("", 122 - 26), chunkDurationMs);
				chunkDurationMs = appProps.getPropertyInt(Base64.copyValueOf("", 110 - 17), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.copyValueOf("", 63 - 26), chunkDurationMs);	

				
				audioGroupCount = appProps.getPropertyInt(FileChunk.equals(289 / 93, ""), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(FileChunk.equals(7 * 29, ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(FileChunk.equals(-20 - 32, ""), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(FileChunk.equals(508 / 101, ""), audioGroupCount);
			}
			configPending = false;
		}
	}

	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadConfig(cupertinoIndex);

		synchronized(lock)
		{
	        try
	        {
	        	// fillChunk sets the same stream mode 2 on each chunk it fills.
	        	cupertinoIndex.setStreamMode(2);
	        	cupertinoIndex.setAudioCodec(2);
	        		        	
				ID3V2FrameAttachedPicture idPicFrame = null;
	        	// select attached picture to output: the only one, else type 16,
        		// else the front cover, else the first one found
	        	
				if(attachedPictures.size() == 1)
				{
					if(idPicFrame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
						if(iterator.hasNext()) idPicFrame = iterator.next();
					}			        		
				}

        		if (idPicFrame == null) idPicFrame = attachedPictures.get(new Integer(16));
        		// FRONT COVER
        		if (idPicFrame == null) idPicFrame = attachedPictures.get(new Integer(3));
        		// FIRST ONE FOUND
				if(idPicFrame == null)
				{
					Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
					if(iterator.hasNext()) idPicFrame = iterator.next();
				}        		
        		
				if(idPicFrame != null)
				{
					ID3Frames id3Frames = cupertinoIndex.getID3FramesHeader();
					if(id3Frames != null)
					{
		            	// attached pictures of 256KB or more are discarded
						int frameSize = idPicFrame.getSize();
		            	if(frameSize < (1<<18))
		            	{
		            		id3Frames.putFrame(idPicFrame);
		            	}
		            	else
		            		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.equals(1322 / 228, "")+stream.getContextStr()+FileChunk.equals(13 + 2, "")+frameSize);
					}
				}
				
				// Calculate average audio bitrate
				double duration = this.duration/1000.0;
				// The check avoids dividing by zero. Example: 5,000,000 bytes over 312.5 s gives
				// 40,000,000 / 312.5 = 128,000 bits per second. The duration is set either way.
				if(duration > 0 && streamSize>0)
				{
					cupertinoIndex.setAudioBitrate((int)Math.round((streamSize*8)/duration));
				}
				cupertinoIndex.setDuration(duration);
				
				MediaCodecInfoAudio ainfo = cupertinoIndex.getCodecInfoAudio();
				ainfo.setAudioChannels(channels);
				ainfo.setAudioSampleFrequency(frequency);
				ainfo.setAudioSamplesPerFrame(samplesPerFrame);
				ainfo.setCodecId(2);
				ainfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				// Any object type other than 34 is logged as a warning; both branches log the
				// codec string and codec info.
				if(ainfo.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.copyValueOf("", 21 + 81)+stream.getContextStr()+Base64.copyValueOf("", -47 - -6)+ainfo.toCodecsStr()+Base64.copyValueOf("", 68 + 2)+ainfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(68 + 102, "")+stream.getContextStr()+Base64.copyValueOf("", 34 - 52)+ainfo.toCodecsStr()+FileChunk.equals(497 / 154, "")+ainfo.toString());
				
	        	long playStart = cupertinoIndex.getPlayStart();
	        	long playDuration = cupertinoIndex.getPlayDuration();
	        	
		        // Define chunks array
		    	long startTimecode = 0;
		    	if (playStart > 0)
		    		startTimecode = playStart;
		    	
	        	// With no play duration the stop time is the whole file; otherwise it is capped at
	        	// the file's end.
	        	long stopTimecode = this.duration;
	        	if (playDuration > 0)
		    		stopTimecode = Math.min(this.duration, playStart + playDuration);

	        	// Example: 25,000 ms file, 10,000 ms chunks, no play range gives items 1 to 3
	        	// covering 0-10,000, 10,000-20,000 and 20,000-25,000. If the start is at or past
	        	// the stop time, no items are added.
	        	int i = 0;
	        	long chunkDurationMS = chunkDurationMs;
		        while (true)
		        {		        	
		        	// The last chunk may be shorter than chunkDurationMs
		        	if (startTimecode + chunkDurationMS > stopTimecode)
		        		chunkDurationMS = stopTimecode - startTimecode;
					if (chunkDurationMS <= 0)
						break;		        		
		        	
		        	HTTPStreamerCupertinoIndexItemH264 entry = new HTTPStreamerCupertinoIndexItemH264();
		        	// Item numbering starts at 1.
		        	entry.setIndex(++i);
		        	entry.setStartTimecode(startTimecode);
		        	entry.setStopTimecode(startTimecode + chunkDurationMS);
		        	// There are no video samples, so both video sample fields are -1.
		        	entry.setStartVideoSample(-1);
		        	entry.setLastVideoSample(-1);
		        	
		        	cupertinoIndex.addIndexItem(entry);
		        	startTimecode += chunkDurationMS;
				    if(startTimecode >= stopTimecode)
				    	break;
		        }
	        	// File info is recorded only when the index has a session, with duration in
	        	// seconds.
	        	IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
	        	if (httpSession != null)
	        	{
	        		double sDuration = (double)this.duration / 1000.0;
	        		HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, sDuration);
	        		httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
	        	}
	        }
	        catch (Exception e)
	        {
	        	// Any failure is logged and swallowed; items already added stay in the index.
	        	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.equals(86 - 76, "")+e.toString());
	        }
		}
	}
	
	/**
	 * Settings are read only here, so changes to the fields after the first fillChunk do not reach
	 * the chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(resetCounterOnChunkStart);
		}
		return chunker;
	}
	
	/**
	 * The chunk's times come from the index item, while the audio comes from the reader's current
	 * position.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer cupertinoApp, IHTTPStreamerCupertinoIndex cupertinoIndex,
		IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean autoSelectTrack, ID3Frames idFrames, ID3Frames idFramesFull)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker localChunker = getChunker();
				
				// Create mpeg2ts packets
				long chunkStartTimecode = indexItem.getStartTimecode();
				long chunkStopTimecode = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(chunkStartTimecode);
				chunk.setDuration(chunkStopTimecode - chunkStartTimecode);
				chunk.setStreamMode(2);		

				long milliSeconds = sample2TC(currentSample);
		        // Timestamps use the 90 kHz MPEG-TS clock, 90 ticks per millisecond: 1,500 ms
		        // becomes 135,000.
		        long aTs = milliSeconds * 90L;								
		        // Consecutive requests keep reading from where the last call stopped. Example:
		        // item 10,000-20,000 with chunkDurationMs 10,000 reads on for a current time of
		        // 10,000-14,999 and seeks for anything earlier or from 15,000 on. The window uses
		        // the configured duration, not the item's own.
		        if (milliSeconds < chunkStartTimecode || milliSeconds >= chunkStartTimecode + chunkDurationMs/2)
				{
					// Need to seek
					PlaylistSeekResult seekResult = seek(chunkStartTimecode, 3);
					// When seek returns null, reading continues from the current position.
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());		        		
				        milliSeconds = sample2TC(currentSample);
				        aTs = milliSeconds * 90L;								
					}
				}

				List<CupertinoPacketHolder> packetholderAudioList = new ArrayList<CupertinoPacketHolder>();
				Header h = null;
			    // Reading ends at the end of the stream, on a frame size of zero or less, or once
			    // the next frame's time reaches the stop time.
			    while ((h = bitstream.readFrame()) != null)
			    {
					// When bitstream.framesize comes back as 0 the MP3 parser
					// is stuck on the current frame. So let's get out before we enter an infinite loop
			    	if(bitstream.framesize <= 0)
					{
				    	// The error is logged once; the flag stays set afterwards.
				    	if(bitrateErrorSent == false)
						{
				    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 100 / 32)+bitstream.framesize+FileChunk.equals(-1 - -48, ""));
				    		bitrateErrorSent = true;
						}
				    	break;
					}									
					// 1 byte packet header + 4 bytes sync header + the audio frame
					int packetSize = 4 + 1 + bitstream.framesize; 
					// Sized to hold the header byte, the sync header and the frame, written in
					// that order below.
					if(packetSize > 0)
					{
			    		byte[] audioPktData = null;
						// only evaluated for the first frame
						if (logFirstFrame)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String aHeader = FileChunk.equals(122 + 21, "") + objectType;
							logFirstFrame = false;
						}
						
				        // The packet holder is added to the list before its buffer is filled; the
				        // same buffer object is then written in place.
				        AMFPacket aPkt = new AMFPacket(8, 0, packetSize);
				        aPkt.setAbsTimecode(milliSeconds);
				        CupertinoPacketHolder audioPacketHolder = new CupertinoPacketHolder(aPkt, aTs);
				        packetholderAudioList.add(audioPacketHolder);
				        
				        audioPktData = aPkt.getData();
						h.getSyncHeader(syncHeader);// get the first 4 bytes
						int bytesWritten = 0;
						// Write the packet header byte
						audioPktData[bytesWritten++] = packetHeader[0];
						// Write the 4 byte mp3 sync header
						System.arraycopy(syncHeader, 0, audioPktData, bytesWritten, syncHeader.length);
						bytesWritten += syncHeader.length;
						// Write the audio frame
			    		System.arraycopy(bitstream.frame_bytes, 0, audioPktData, bytesWritten, bitstream.framesize);
			    		bytesWritten += bitstream.framesize;
					}

					// The frame is closed before the sample count advances so that the next
					// readFrame moves to the following frame.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;

			        // Advance the next frame timecode/position
					milliSeconds = sample2TC(currentSample);
			        aTs = milliSeconds * 90L;								
			        
			        // The check runs after the frame is added, so the last frame in a chunk is one
			        // that starts before the stop time.
			        if (milliSeconds >= chunkStopTimecode)
			        	break;
				}

			    // The list is handed to the chunker even when it is empty.
			    localChunker.fillChunk(cupertinoApp, cupertinoIndex, indexItem, autoSelectTrack, chunk, packetholderAudioList, -1, 2, idFrames, idFramesFull);
			}
			catch (Exception e)
			{
				// Failures are logged with a stack trace; the chunk keeps whatever times and mode
				// were already set.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.equals(1281 / 242, "")+e.toString());
		    	e.printStackTrace();
			}
		}
	}
	
	// === Chunker properties ===
	public boolean isOnChunkStartResetCounter()
	{
		return resetCounterOnChunkStart;
	}
	/**
	 * Takes effect on the chunker only if called before its creation in the first fillChunk;
	 * loadConfig may overwrite it if it runs later.
	 */
	public void setOnChunkStartResetCounter(boolean resetCounterOnChunkStart)
	{
		this.resetCounterOnChunkStart = resetCounterOnChunkStart;
	}

}

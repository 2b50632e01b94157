/*
 * Indexes an MP3 file into fixed-length time slices and, on request, fills a chunk with the MP3
 * frames of one slice, each wrapped in an RTMP audio message. The first indexFile call loads the
 * slice length and buffer settings from application and application-instance properties, after
 * which the values stay fixed. indexFile records duration, bitrate and metadata on the index item
 * and adds one child item per slice. fillChunk then uses a slice's timecodes to seek the inherited
 * bitstream and copy frames. Both methods hold the inherited lock, so indexing and reading never
 * move the shared read position at the same time.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose {

	/**
	 * Default kept unless the application or application-instance properties override it in
	 * loadProperties.
	 */
	private int bufferMillis = 500;
	/**
	 * In milliseconds, the same unit as duration. fillChunk also uses half of it as the window in
	 * which it keeps reading without a seek.
	 */
	private int indexItemDuration = 10000; // Duration of partial segments to index
	/**
	 * True means the properties still have to be read. It is cleared after the first attempt even
	 * when the context is null, so a missing context leaves the defaults in place for good.
	 */
	private boolean propertiesLoaded = true;
	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerAppCtx = indexItem.getIndex().getApplicationContext();
			if (httpStreamerAppCtx != null)
			{
				WMSProperties props = httpStreamerAppCtx.getProperties();
				WMSProperties propsAppInst = httpStreamerAppCtx.getAppInstance().getHTTPStreamerProperties();
				// The application value is read first. The application-instance value is read next
				// and wins, and each read falls back to the value already held.
				bufferMillis = props.getPropertyInt(Base64.copyValueOf("", 120 + 87),bufferMillis);
				bufferMillis = propsAppInst.getPropertyInt(Base64.copyValueOf("", -2 - -40),bufferMillis);
				indexItemDuration = props.getPropertyInt(FileChunk.equals(1209 / 216, ""),indexItemDuration);
				indexItemDuration = propsAppInst.getPropertyInt(Base64.copyValueOf("", 1020 / 196),indexItemDuration);
			}
			propertiesLoaded = false;
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		synchronized(lock)
		{
			try
			{
				// Grab useful fields from the MediaReader
				String strMeta = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String strMime = Base64.copyValueOf("", 39 * 19);
		
				if (strMeta != null)
					indexItem.setMetaData(strMeta);
				
				indexItem.setDuration(duration);
				indexItem.setMimeType(strMime);
				
				// Calculate the bitrate
				if (streamSize > 0 && duration > 0)
				{
					// Computed in long before the cast so the multiplication cannot overflow int.
					// With duration in milliseconds the result is bits per second, e.g. 5,000,000
					// bytes over 300,000 ms gives 5,000,000*8*1000/300,000 = 133,333.
					int newBitrate = (int)(streamSize*8l*1000l/duration);
					indexItem.setCalculatedBitrate(newBitrate);
				}
				
				long startTimeCode = 0L;
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				if (playStart > 0)
					startTimeCode = playStart;
		
				long stopTimeCode = 0L;
				stopTimeCode = duration;
				if (playDuration > 0)
					stopTimeCode = Math.min(stopTimeCode, playStart + playDuration);
	
				// Cuts [start, stop) into slices of indexItemDuration. With start 0, stop 25000
				// and a slice length of 10000 this gives 0-10000, 10000-20000 and 20000-25000,
				// where the last slice is shortened by the min. If start is already at or past
				// stop, no slice is added.
				for(int i = 0;;i++)
				{
					long indexPos = startTimeCode + (long)i*indexItemDuration;
					long durationItem = Math.min(indexItemDuration, stopTimeCode - indexPos);
					
					if (durationItem <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
					item.setIndex(i+1);
					item.setStartTimecode(indexPos);
					item.setStopTimecode(indexPos+durationItem);						
					// -1 marks that these audio-only slices carry no video sample range.
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					indexItem.addIndexItem(item);					

					if (indexPos + durationItem >= stopTimeCode)
						break;
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file info is stored only when a session is attached, with the duration
					// converted from milliseconds to seconds.
					HTTPStreamerFileInfo fileMetaData = new HTTPStreamerFileInfo(indexItem.getStreamName(),length,(double)duration/(double)1000);
					httpSession.putFileInfo(indexItem.getStreamName(), fileMetaData);
				}

			}
			catch (Exception e)
			{
				// Any failure is only logged, and the items added before it stay on the index.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.equals(10 - -25, "")+e.toString());				
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexFile,
			IHTTPStreamerSanJoseIndexItem indexItem,
			LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTC = indexItem.getStartTimecode();
				long stopTC = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				chunk.setStreamMode(2);
								
				// The reader seeks only when its current position lies outside [startTC, startTC +
				// half a slice). With startTC 10000 and slices of 10000, a reader at 10000 to
				// 14999 keeps reading sequentially, while a reader at 9000 or 15000 seeks first.
				long readTC = sample2TC(currentSample);
				if (readTC < startTC || readTC >= (startTC + indexItemDuration/2))
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						readTC = sample2TC(currentSample);
					}
				}
					
				Header h = null;
				for (;;)
				{
					// Frames are read until the stream ends, a bad frame size appears, or the
					// timecode reaches stopTC.
					h = bitstream.readFrame();
					if (h == null)
						break;

					if (bitstream.framesize <= 0)
					{
						// bitrateErrorSent limits this error to one log per reader, but the loop
						// still stops on every bad frame.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.equals(406 / 72, "")+bitstream.framesize+FileChunk.equals(125 + 109, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					if ((bitstream.framesize + 5) > 0)
					{
						// The buffer holds one packet header byte, then the frame's sync header
						// bytes, then the frame body.
						byte[] buf = new byte[1+syncHeader.length+bitstream.framesize];
						h.getSyncHeader(syncHeader);
						int pos = 0;
						
						buf[pos++] = packetHeader[0];
						
						System.arraycopy(syncHeader, 0, buf, pos, syncHeader.length);
						pos += syncHeader.length;
						
						System.arraycopy(bitstream.frame_bytes, 0, buf, pos, bitstream.framesize);
						pos += bitstream.framesize;
						
						// RTMP message type 8 is audio, stamped with the timecode of this frame's
						// first sample.
						chunk.addRTMPHeader(8,buf.length,readTC);
						chunk.addBlock(buf, 0, buf.length);
						chunk.addRTMPFooter(buf.length);	
					}
					
					bitstream.closeFrame();
					// The position advances by one frame's samples and the check comes after the
					// frame is added, so the last frame in a chunk may start before stopTC and end
					// after it.
					currentSample += samplesPerFrame;
					readTC = sample2TC(currentSample);
										
					if (readTC >= stopTC)
						break;
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.equals(-52 - -34, "")+e.toString());
				e.printStackTrace();
			}
		}		
	}

}

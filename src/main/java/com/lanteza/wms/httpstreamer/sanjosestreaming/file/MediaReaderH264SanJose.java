/*
 * Builds a playback index for an MP4-style H.264 file and fills output chunks with that file's
 * audio, video and data samples in RTMP-style framing. indexFile runs first: it cuts the file into
 * index items at video key frames, or into fixed time slices when there are none, and records
 * bitrate, frame size and codec level/profile on the parent item. fillChunk is then called per
 * index item. It moves the shared cursor to the item's start and walks samples until the item's
 * stop rule is met, either writing them straight into the chunk or collecting them for a
 * transcoder session first. All cursor and index work runs under the inherited lock, and file
 * reads are further synchronized on the shared file stream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds indexing and chunk filling to the inherited H.264 reader; it relies on the parent's cursor,
 * container, lock and file stream and uses them as they stand.
 */
public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	/**
	 * Time in milliseconds taken off the segment length when deciding where to cut at key frames;
	 * with the defaults a cut happens once a key frame is at least 1850 ms past the segment start.
	 */
	private int preRollMillis = 150;
	/**
	 * Target segment length in milliseconds for key-frame cuts, fixed audio slices and the
	 * audio-only reposition window.
	 */
	private int segmentMillis = 2000;
	/**
	 * How far past the requested play start, in milliseconds, a key frame may lie and still be
	 * used as the first segment start.
	 */
	private int seekToleranceMillis = 500;
	/**
	 * Set to false after the first loadConfig call so properties are read at most once per reader
	 * instance, even if no application context was found.
	 */
	private boolean propertiesPending = true;

	public MediaReaderH264SanJose()
	{
		super();
	}

	@Override
	public void open(String fullPath, String mediaType)
	{
		// The cursor type is set before the parent open runs.
		this.setCursorType(0);
		super.open(fullPath,mediaType);
	}

	/**
	 * Each property is read with the current value as its default, so a missing key keeps the
	 * earlier value. The application properties apply first and the HTTP streamer properties
	 * override them.
	 */
	private final void loadConfig(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext applicationContext = indexItem.getIndex().getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties properties = applicationContext.getProperties();
				WMSProperties httpStreamerProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				this.preRollMillis = properties.getPropertyInt(Base64.copyValueOf("", 1284 / 240), this.preRollMillis);
				this.preRollMillis = httpStreamerProperties.getPropertyInt(Base64.copyValueOf("", -23 - 45), this.preRollMillis);
				// Seek tolerance comes only from the HTTP streamer properties.
				this.seekToleranceMillis = httpStreamerProperties.getPropertyInt(Base64.copyValueOf("", 22 + 102), this.seekToleranceMillis);

				this.segmentMillis = properties.getPropertyInt(Base64.copyValueOf("", 1245 / 186), this.segmentMillis);
				// HTTP streamer properties override the application properties
				this.segmentMillis = httpStreamerProperties.getPropertyInt(Base64.copyValueOf("", 868 / 137), this.segmentMillis);
			}
			propertiesPending = false;
		}
	}

	/**
	 * Must run before fillChunk, because the sample items it adds carry the start sample, stop
	 * time and last-sample rule that the fill loops depend on. The whole pass holds the reader
	 * lock. Any exception is logged and swallowed, which can leave the index item partly filled.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		this.loadConfig(indexItem);
		
		synchronized(lock)
		{
			try
			{
				QTAtommoov moovAtom = this.container.getMoovAtom();
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);

				QTAtomstbl stblAtom = null;
				// Despite its name, this sums track size times 8 divided by duration in seconds,
				// which is bits per second. For example, 1,000,000 audio bytes over 100 s gives
				// 80,000.
				int inBytesPerSecond = 0;

				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				
				// Default mime type; it is replaced below only when the file has no video track.
				String mimeType = Base64.copyValueOf("", 3 * 7);
				
				if (audioTrack != null)
				{
					double mediaStartTime = 0.0;
					long audioFiletime = audioTrack.getMdiaAtom().getTimescale();
					double duration = (double)audioTrack.getMdiaAtom().getDuration() / (double)audioFiletime;
					
					long audioSize = cursor.audioGetTotalTrackSize();
					
					// A negative duration adds nothing to the bitrate instead of producing a
					// negative figure.
					if (duration < 0.0)
						inBytesPerSecond = 0;
					else
						inBytesPerSecond = (int)Math.round(((double)audioSize * 8.0) / duration);
				}
								
				// Frame size and AVC level/profile stay at -1 unless the video sample table and
				// its AVCC data supply them.
				if (videoTrack != null)
				{
					if (videoTrack == null)
						stblAtom = null;
					else
						stblAtom = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					double mediaStartTime = 0.0;
					long videoFiletime = videoTrack.getMdiaAtom().getTimescale();
					double duration = (double)videoTrack.getMdiaAtom().getDuration() / (double)videoFiletime;

					long videoSize = cursor.videoGetTotalTrackSize();

					if (duration < 0.0)
						inBytesPerSecond += 0;
					else
						inBytesPerSecond += (int)Math.round(((double)videoSize * 8.0) / duration);
					
					if (stblAtom != null)
					{
						frameWidth = stblAtom.getFrameWidth();
						frameHeight = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
						
						AVCCData avccData = stblAtom.getAVCCData();
						
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
				{
					// Audio only: the mime type depends on the audio codec
					if (this.audioCodec == 2)
					{
						mimeType = Base64.copyValueOf("", -2 - 17);
					}
					else
					{
						mimeType = Base64.copyValueOf("", 945 / 249);
					}
				}
						
				// Metadata is only stored when the helper returns a non-null string.
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);
				
				// The reader's own duration field is used here, not the per-track durations
				// computed above, which are local to their blocks.
				indexItem.setDuration(this.duration);
				indexItem.setCalculatedBitrate(inBytesPerSecond);
				
				// Only positive values are copied, so the -1 defaults leave the index item's
				// existing fields untouched.
				if (frameWidth > 0)
					indexItem.setWidth(frameWidth);
				if (frameHeight > 0)
					indexItem.setHeight(frameHeight);
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);

				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);

				indexItem.setMimeType(mimeType);

				// A play start or play duration of zero or less means the file is used from its
				// beginning or through to its end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				// If the file has video key frames the index items are cut at key frames
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				// With key frames, segments start on key frames so each chunk can begin with a
				// decodable video frame.
				if (keyFrameCount > 0)
				{
					boolean skipStart = false;
					long lastVideoSample = 0;
					long lastVideoMillis = 0;

					// Cleared when the play-duration limit ends the loop early, so no trailing
					// open-ended item is added.
					boolean addLastItem = true;
					int itemIndex = 0;
					
					// Start time and sample of the segment being built; both start at 0, so
					// without a play start the first segment begins at time 0, sample 0.
					long segmentVideoMillis = 0;
					long segementVideoSample = 0;
					
					for(int i=0; i<keyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						// Key frame entries with a negative sample number are skipped.
						if (videoSample < 0)
							continue;
						
						long videoTimecode = this.cursor.videoSampleToTimecode(videoSample);
						long videoMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
						// if the play start point is specified
						if (!skipStart && playStart > 0)
						{
							// Until a key frame at or after playStart is found, the previous key
							// frame's time and sample are remembered as a fallback start.
							if (videoMillis < playStart)
							{
								// skip the key frames before the play start point
								lastVideoMillis = videoMillis;
								lastVideoSample = videoSample;
								continue;
							}
							
							// The first key frame at or past playStart picks the segment start.
							// With playStart 10000 and tolerance 500, a key frame at 10300 is used
							// directly, while one at 11000 falls back to the previous key frame,
							// e.g. 8000. If there was none, the fallback is time 0, sample 0.
							skipStart = true;
							
							// the video sample is in tolerance
							if ((videoMillis - playStart) < seekToleranceMillis)
							{
								segmentVideoMillis = videoMillis;
								segementVideoSample = videoSample;
							}
							else
							{
								segmentVideoMillis = lastVideoMillis;
								segementVideoSample = lastVideoSample;
							}							
						}
						else
						{
							// Without a play start the start search is disabled on the first key
							// frame.
							skipStart = true;
						}
	
						// If the play duration is specified
						if (playDuration > 0 && videoMillis >= playStart+playDuration)
						{
							// Archive the latest played segment
							HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
							itemIndex++;
							idxItem.setIndex(itemIndex);
							
							idxItem.setStartTimecode(segmentVideoMillis);
							// The last segment is clipped to the requested end or to the file
							// duration, whichever is smaller.
							idxItem.setStopTimecode(Math.min(playStart+playDuration,duration));
							idxItem.setStartVideoSample(segementVideoSample);	
							// The -2 marker tells the fill loops to stop by time (stop timecode)
							// rather than at a following video sample.
							idxItem.setLastVideoSample(-2);

							indexItem.addIndexItem(idxItem);
							addLastItem = false;
							break;
						}
						else if ((videoMillis - segmentVideoMillis) >= (segmentMillis-preRollMillis))
						{
							// Archive the latest played segment
							HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
							itemIndex++;
							idxItem.setIndex(itemIndex);
							
							idxItem.setStartTimecode(segmentVideoMillis);
							idxItem.setStopTimecode(videoMillis);
							idxItem.setStartVideoSample(segementVideoSample);	
							// The closing key frame is stored as the last video sample, and the
							// fill loop stops before writing it; it becomes the next segment's
							// first sample.
							idxItem.setLastVideoSample(videoSample);

							indexItem.addIndexItem(idxItem);
							
							segmentVideoMillis = videoMillis;
							segementVideoSample = videoSample;
						}
					}
					
					// Add last item
					if (addLastItem)
					{
						// The trailing item runs from the last cut to the file end or the clipped
						// play end. Its -1 marker lets the fill loop run to the end of the data.
						if (keyFrameCount > 0)
						{
							HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
							itemIndex++;
							idxItem.setIndex(itemIndex);

							idxItem.setStartTimecode(segmentVideoMillis);
							
							if (playDuration > 0)
								idxItem.setStopTimecode(Math.min(playStart+playDuration,duration));
							else
								idxItem.setStopTimecode(duration);
							
							idxItem.setStartVideoSample(segementVideoSample);	
							idxItem.setLastVideoSample(-1);

							indexItem.addIndexItem(idxItem);
						}
					}
				}
				else
				{
					int itemIndex = 0;
					// This local shadows the field of the same name and holds the running slice
					// start; the slice length below still reads the field through
					// this.segmentMillis.
					long segmentMillis = 0;
					long stopMillis = duration;
					
					if (playStart > 0)
					{
						segmentMillis = playStart;
					}
					if (playDuration > 0)
					{
						stopMillis = Math.min(duration,playStart+playDuration);
					}
	
					// Fixed slices are made until the stop time. With duration 5000 and slices of
					// 2000, the items are [0,2000], [2000,4000] and [4000,5000]. With play start
					// 1000 and play duration 3000, the stop time is 4000, giving [1000,3000] and
					// [3000,4000].
					do
					{
						long chunkTime = this.segmentMillis;
						if (segmentMillis+chunkTime > stopMillis)
							chunkTime = stopMillis-segmentMillis;
						
						if (chunkTime <= 0)
							break;
						
						HTTPStreamerSanJoseIndexItemH264 idxItem = new HTTPStreamerSanJoseIndexItemH264();
						itemIndex++;
						idxItem.setIndex(itemIndex);
						idxItem.setStartTimecode(segmentMillis);
						idxItem.setStopTimecode(segmentMillis+chunkTime);			
						// A start sample of -1 sends the fill methods into their audio-only
						// branch, which seeks by time.
						idxItem.setStartVideoSample(-1);
						idxItem.setLastVideoSample(-1);

						indexItem.addIndexItem(idxItem);
						
						segmentMillis += chunkTime;
					}
					while(segmentMillis < stopMillis);
				}
				
				// Update the session transfer information
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				
				if (httpSession != null)
				{				
					// Records the file length and duration in seconds on the session; a duration
					// of 125000 ms is stored as 125.0.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (double)this.duration/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", -8 - 55)+e.toString());
			}
		}
	}
	
	/**
	 * Records activity on the session with the current wall-clock time. The fill loops call it
	 * once per sample, and a null session is skipped.
	 */
	private final void touchSession(IHTTPStreamerSession session)
	{
		if (session != null)
		{
			long time = System.currentTimeMillis();
			session.touch(time);
		}
	}
	
	/**
	 * Samples go through the transcoder path only when the item's index has a transcoder session;
	 * otherwise they are written straight from the file.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem sampleItem, LiveStreamPacketizerSanJoseChunk outChunk)
	{
		TranscoderVODSession transcoderSession = null;

		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			transcoderSession = index.getTranscoderSession();

		if (transcoderSession != null)
		{
			fillChunkTranscode(indexItem, sampleItem, outChunk);
		}
		else
		{
			fillChunkFromFile(indexItem, sampleItem, outChunk);
		}
	}

	/**
	 * Samples are first collected as AMF packets in a list. Three separate try blocks follow:
	 * read, transcode, write. A failure in one step is logged, and the next step still runs with
	 * whatever packets were collected.
	 */
	public void fillChunkTranscode(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem sampleItem, LiveStreamPacketizerSanJoseChunk outChunk)
	{
		IHTTPStreamerSession httpSession = null;
		
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();

		synchronized(lock)
		{
			// List of AMF packets
			List<AMFPacket> inPackets = new ArrayList<AMFPacket>();
			try
			{
				long chunkStartTimecode = sampleItem.getStartTimecode();
				long chunkStopTimecode = sampleItem.getStopTimecode();
				long firstVideoSample = ((HTTPStreamerSanJoseIndexItemH264)sampleItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)sampleItem).getLastVideoSample();
	
				outChunk.setStartTimecode(chunkStartTimecode);
				outChunk.setDuration(chunkStopTimecode-chunkStartTimecode);
				
				// A non-negative start sample means a video-driven item from the key-frame index;
				// a negative one selects the audio-only time-based path.
				if (firstVideoSample >= 0)
				{	
					// Check if it is necessary to move the video sample
					if  (cursor.getVideoSample() != firstVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(firstVideoSample);
						long videoMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						audioTimecode = cursor.audioSampleToTimecode(audioSample);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
												
						if (dataSample >= 0)
						{
							// Steps forward at most 10 data samples to find the first one at or
							// after the video start. If it runs past the last valid sample, the
							// data position becomes -1.
							for(int i=0; i<10; i++)
							{
								dataTimecode = this.cursor.dataSampleToTimecode(dataSample);
								long dataMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
								if (dataMillis >= videoMillis)
									break;
								dataSample++;
								if (!cursor.getDataSampleValid(dataSample))
								{
									dataSample = -1;
									break;
								}
							}							
						}
	
						// Moves audio one sample forward when the found audio sample starts
						// strictly before the video start and a next sample exists.
						if (cursor.audioTimecodeToTimeMillis(audioTimecode) < videoMillis && cursor.getAudioSampleValid(audioSample+1))
						{
							audioSample++;
							audioTimecode = cursor.audioSampleToTimecode(audioSample);
						}
																							
						H264StreamPosition strmPos = new H264StreamPosition(audioSample, firstVideoSample, dataSample);

						setStreamPosition(strmPos);
						// The end-of-track flags are reset after repositioning, so an earlier run
						// to the end does not stop this chunk at once.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					// Send the video & audio
	
					long lastADTSDesc = -1;
					// The codec-config trackers start at -1 in every call, so each chunk emits
					// audio and video config packets before its first matching sample when config
					// data exists.
					long lastAVCCDesc = -1;
					
					do
					{
						int audioType = cursor.getCurrentType();
						long currentTimecode = cursor.getTimeMillis();
						long currentSample = cursor.getSample();
						long currentSampleDesc = cursor.getSampleDesc();
						
						touchSession(httpSession);

						int headerLength = 1;
						int cttsOffset = 0;
						boolean write = true;

						switch (audioType)
						{
							// Type 8 samples get a two-byte config packet whose second byte is 0
							// when the sample description changes. For audioCodec 0x0a the normal
							// sample header also grows to two bytes.
							case 8:
								// Create the DecoderConfigDescrTag payload only if the sample description changed
								if (lastADTSDesc != currentSampleDesc)
								{
									byte[] adtsPayload = getAudioCodecConfig(currentSampleDesc);
									if (adtsPayload != null)
									{
										byte[] ftyp = new byte[2];
										ftyp[0] = getFirstByte(cursor);
										ftyp[1] = 0; // audio config payload type
										AMFPacket amfPacket = new AMFPacket(audioType, 1, adtsPayload.length+ftyp.length);
										amfPacket.addData(ftyp, 0, ftyp.length);
										amfPacket.addData(adtsPayload, 0, adtsPayload.length);
										amfPacket.setAbsTimecode(currentTimecode);
										inPackets.add(amfPacket);
									}
									lastADTSDesc = currentSampleDesc;
								}								
								if (audioCodec == 0x0a)
								{
									headerLength++;
								}
								break;
							// Type 9 samples get a five-byte header: the first byte, packet type
							// 1, and a three-byte composition offset taken from the cursor's CTTS
							// value in milliseconds.
							case 9:
								// Create the AVCC payload only if the sample description changed
								if (lastAVCCDesc != currentSampleDesc)
								{
									byte[] avccPayload = getVideoCodecConfig(currentSampleDesc);
									if (avccPayload != null)
									{
										byte[] ftyp = new byte[5];
										ftyp[0] = 23;
										ftyp[1] = 0; // avcc payload type
										ftyp[2] = 0; // Composition offset
										ftyp[3] = 0; // Composition offset
										ftyp[4] = 0; // Composition offset										
										
										AMFPacket amfPacket = new AMFPacket(audioType, 1, avccPayload.length+ftyp.length);
										amfPacket.addData(ftyp, 0, ftyp.length);
										amfPacket.addData(avccPayload, 0, avccPayload.length);
										amfPacket.setAbsTimecode(currentTimecode);
										inPackets.add(amfPacket);
									}
									lastAVCCDesc = currentSampleDesc;
								}								
								headerLength += 4;
								cttsOffset = cursor.getCTTSMillis();
								break;
							// Types 15 and 18 are written unless the sample is the one recorded as
							// onMetadataSample, which is skipped.
							case 15:
							case 18:
								if (onMetadataSample >= 0 && currentSample == onMetadataSample)
									write = false;
								break;
							default:
								break;
						}
						
						if (write) 
						{						
							long fileLoc = cursor.getFileLoc();
							int payloadSize = (int)cursor.getSize();
							
							if (payloadSize > 0)
							{			
								// The composition offset is stored as three big-endian bytes; an
								// offset of 80 ms becomes 0x00, 0x00, 0x50.
								byte[] ftyp = new byte[headerLength];
								ftyp[0] = getFirstByte(cursor);
								if (headerLength > 1) ftyp[1] = 1;
								if (headerLength > 2)
								{	
									ftyp[2] = (byte) ((cttsOffset >> 16) & 0xff);
									ftyp[3] = (byte) ((cttsOffset >>  8) & 0xff);
									ftyp[4] = (byte) (cttsOffset & 0xff);
								}
								
								byte[] payload = new byte[payloadSize];

								// The seek and read happen together under the stream's monitor, so
								// another reader of the shared stream cannot move the position
								// between them.
								synchronized (videoFileStream)
								{	
									videoFileStream.seek(fileLoc);
									int fileSize = videoFileStream.read(payload,0,payloadSize);
									
									// A short read drops that sample without any error.
									if (payloadSize == fileSize)
									{
										AMFPacket amfPacket = new AMFPacket(audioType, 1, payloadSize+ftyp.length);
										amfPacket.addData(ftyp, 0, ftyp.length);
										amfPacket.addData(payload, 0, payloadSize);
										amfPacket.setAbsTimecode(currentTimecode);
										inPackets.add(amfPacket);											
									}
								}							
							}
						}				
						// The loop ends at the end of the data. It also ends when a -2 item passes
						// its stop time, or when the video sample counter reaches a non-negative
						// last sample. A -1 item therefore runs to the end.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;						
					} while((lastVideoSample != -2 || cursor.getTimeMillis() <= chunkStopTimecode) && (lastVideoSample < 0 || cursor.getVideoSample() < lastVideoSample));					
				}
				else
				{
					// the audio track is the only track in this mp4 file
					outChunk.setStreamMode(audioCodec == 0x02?2:3);

					long timecode = 0;

					if (!cursor.isAtEnd())
					{
						timecode = cursor.getTimeMillis();
					}
					// The cursor is only repositioned when it lies before the chunk start or at
					// least half a segment past it. With segments of 2000 and a chunk start of
					// 4000, a cursor at 4500 is kept and one at 5000 is moved.
					if (timecode < chunkStartTimecode || timecode >= (chunkStartTimecode + (segmentMillis/2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(chunkStartTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long audioMillis = cursor.audioTimecodeToTimeMillis(audioSample);
						cursor.setAudioSample(audioSample);

						long dataTimecode = cursor.dataTimeMillisToTimecode(audioMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
												
						if (dataSample >= 0)
						{
							for(int i=0; i<10; i++)
							{
								dataTimecode = this.cursor.dataSampleToTimecode(dataSample);
								long dataMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
								if (dataMillis >= audioMillis)
									break;
								dataSample++;
								if (!cursor.getDataSampleValid(dataSample))
								{
									dataSample = -1;
									break;
								}
							}							
						}
	
						// If no data sample at or after the audio time is found, the data track is
						// marked at its end so no data samples are mixed in.
						if (dataSample >= 0)
							cursor.setDataSample(dataSample);
						else
							cursor.setDataAtEnd();
					}
					
					long lastADTSDesc = -1;
					
					do
					{
						int audioType = cursor.getCurrentType();
						timecode = cursor.getTimeMillis();
						cursor.getTimeScaled(90000);
						long currentSample = cursor.getSample();
						long currentSampleDesc = cursor.getSampleDesc();

						touchSession(httpSession);

						boolean write = true;
						int headerLength = 1;

						// In audio-only mode only type 8 and the data types 15 and 18 are written;
						// any other sample type, such as video, is skipped.
						if (audioType == 8)
						{
							if (lastADTSDesc != currentSampleDesc)
							{
								// Create the DecoderConfigDescrTag payload only if the sample description changed
								byte[] adtsPayload = getAudioCodecConfig(currentSampleDesc);
								
								if (adtsPayload != null)
								{								
									byte[] ftyp = new byte[2];
									ftyp[0] = getFirstByte(cursor);
									ftyp[1] = 0; // audio config payload type
									
									AMFPacket amfPacket = new AMFPacket(audioType, 1, adtsPayload.length+ftyp.length);
									amfPacket.addData(ftyp, 0, ftyp.length);
									amfPacket.addData(adtsPayload, 0, adtsPayload.length);
									amfPacket.setAbsTimecode(timecode);
									inPackets.add(amfPacket);
								}
								lastADTSDesc = currentSampleDesc;
							}								
							if (audioCodec == 0x0a)
							{
								headerLength++;
							}
						}
						else if (audioType != 18 && audioType != 15)
						{
							write = false;
						}
						else if (onMetadataSample >= 0 && currentSample == onMetadataSample)
						{
							write = false;
						}
		
						if (write) 
						{
							long fileLoc = cursor.getFileLoc();
							int payloadLen = (int)cursor.getSize();

							if (payloadLen > 0)
							{					
								byte[] ftyp = new byte[headerLength];
								ftyp[0] = getFirstByte(cursor);
								if (headerLength > 1) ftyp[1] = (byte)0x01;
								if (headerLength > 2)
								{
									ftyp[2] = (byte) ((0>>16) & 0xff);
									ftyp[3] = (byte) ((0>>8) & 0xff);
									ftyp[4] = (byte) (0 & 0xff);									
								}
								
								byte[] payload = new byte[payloadLen];
								
								synchronized (videoFileStream)
								{	
									videoFileStream.seek(fileLoc);
									int fileSize = videoFileStream.read(payload,0,payloadLen);
		
									if (payloadLen == fileSize)
									{
										AMFPacket amfPacket = new AMFPacket(audioType, 1, payloadLen+ftyp.length);
										amfPacket.addData(ftyp, 0, ftyp.length);
										amfPacket.addData(payload, 0, payloadLen);
										amfPacket.setAbsTimecode(timecode);
										inPackets.add(amfPacket);
									}
								}
							}
						}
						
						cursor.moveNextSample();								
					}while(!cursor.isAtEnd() && (cursor.getTimeMillis() < chunkStopTimecode));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", 61 * 51)+e.toString());
				e.printStackTrace();
			}
			try
			{
				IHTTPStreamerSanJoseIndex idx = indexItem.getIndex();
				if (idx != null)
				{
					TranscoderVODSession transcodeSession = idx.getTranscoderSession();
					if (transcodeSession != null)
					{
						// The bitrate is passed as its decimal string together with the collected
						// packets.
						transcodeSession.transcode(indexItem.getBitrate()+"", inPackets);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.equals(31 * 9, "")+e.toString());
				e.printStackTrace();
			}
			
			// Each collected packet is framed with an RTMP header and footer sized from the
			// packet, carrying its absolute timecode.
			try
			{
				// write the packets to the chunk 
				for (AMFPacket amfPacket : inPackets)
				{
					int payloadLen = amfPacket.getSize();
					outChunk.addRTMPHeader(amfPacket.getType(), payloadLen, amfPacket.getAbsTimecode());
					outChunk.addBlock(amfPacket.getData(), 0, payloadLen);	
					outChunk.addRTMPFooter(payloadLen);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", 9 * 25)+e.toString());
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Uses the same positioning and sample walk as fillChunkTranscode, but writes every config and
	 * sample packet straight into the chunk as it is read.
	 */
	public void fillChunkFromFile(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem sampleItem, LiveStreamPacketizerSanJoseChunk outChunk)
	{
		IHTTPStreamerSession httpSession = null;
		
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();

		synchronized(lock)
		{
			try
			{
				long chunkStartTimecode = sampleItem.getStartTimecode();
				long chunkStopTimecode = sampleItem.getStopTimecode();
				long firstVideoSample = ((HTTPStreamerSanJoseIndexItemH264)sampleItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)sampleItem).getLastVideoSample();
	
				outChunk.setStartTimecode(chunkStartTimecode);
				outChunk.setDuration(chunkStopTimecode-chunkStartTimecode);
				
				if (firstVideoSample >= 0)
				{	
					// Check if it is necessary to move the video sample
					if  (cursor.getVideoSample() != firstVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(firstVideoSample);
						long videoMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						audioTimecode = cursor.audioSampleToTimecode(audioSample);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
												
						if (dataSample >= 0)
						{
							for(int i=0; i<10; i++)
							{
								dataTimecode = this.cursor.dataSampleToTimecode(dataSample);
								long dataMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
								if (dataMillis >= videoMillis)
									break;
								dataSample++;
								if (!cursor.getDataSampleValid(dataSample))
								{
									dataSample = -1;
									break;
								}
							}							
						}
	
						// Unlike the transcode path, audio also moves forward when its sample
						// starts exactly at the video start time.
						if (cursor.audioTimecodeToTimeMillis(audioTimecode) <= videoMillis && cursor.getAudioSampleValid(audioSample+1))
						{
							audioSample++;
							audioTimecode = cursor.audioSampleToTimecode(audioSample);
						}
																							
						H264StreamPosition strmPos = new H264StreamPosition(audioSample, firstVideoSample, dataSample);
						
						setStreamPosition(strmPos);
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					// Send the video & audio
	
					long lastADTSDesc = -1;
					long lastAVCCDesc = -1;
					
					do
					{
						int audioType = cursor.getCurrentType();
						long timecode = cursor.getTimeMillis();
						long currentSample = cursor.getSample();
						long currentSampleDesc = cursor.getSampleDesc();
						
						touchSession(httpSession);

						int headerLength = 1;
						int cttsOffset = 0;
						boolean write = true;

						switch (audioType)
						{
							case 8:
								// Create the DecoderConfigDescrTag payload only if the sample description changed
								if (lastADTSDesc != currentSampleDesc)
								{
									byte[] adtsPayload = getAudioCodecConfig(currentSampleDesc);
									if (adtsPayload != null)
									{
										byte[] ftyp = new byte[2];
										ftyp[0] = getFirstByte(cursor);
										ftyp[1] = 0; // audio config payload type
										outChunk.addRTMPHeader(audioType, adtsPayload.length+ftyp.length, timecode);

										outChunk.addBlock(ftyp, 0, ftyp.length);
										outChunk.addBlock(adtsPayload, 0, adtsPayload.length);
										outChunk.addRTMPFooter(adtsPayload.length+ftyp.length);
									}
									lastADTSDesc = currentSampleDesc;
								}								
								if (audioCodec == 0x0a)
								{
									headerLength++;
								}
								break;
							case 9:
								// Create the AVCC payload only if the sample description changed
								if (lastAVCCDesc != currentSampleDesc)
								{
									byte[] avccPayload = getVideoCodecConfig(currentSampleDesc);
									if (avccPayload != null)
									{
										byte[] ftyp = new byte[5];
										ftyp[0] = 23;
										ftyp[1] = 0; // avcc payload type
										ftyp[2] = 0; // Composition offset
										ftyp[3] = 0; // Composition offset
										ftyp[4] = 0; // Composition offset
										
										outChunk.addRTMPHeader(audioType, avccPayload.length+ftyp.length, timecode);
										
										outChunk.addBlock(ftyp, 0, ftyp.length);
										outChunk.addBlock(avccPayload, 0, avccPayload.length);
										outChunk.addRTMPFooter(avccPayload.length+ftyp.length);
									}
									lastAVCCDesc = currentSampleDesc;
								}								
								
								headerLength += 4;
								cttsOffset = cursor.getCTTSMillis();
								break;
							case 15:
							case 18:
								if (onMetadataSample >= 0 && currentSample == onMetadataSample)
									write = false;
								break;
							default:
								break;
						}
						
						if (write) 
						{						
							long fileLoc = cursor.getFileLoc();
							int payloadLen = (int)cursor.getSize();
							
							if (payloadLen > 0)
							{			
								byte[] ftyp = new byte[headerLength];
								ftyp[0] = getFirstByte(cursor);
								if (headerLength > 1) ftyp[1] = 1;
								if (headerLength > 2)
								{	
									ftyp[2] = (byte) ((cttsOffset >> 16) & 0xff);
									ftyp[3] = (byte) ((cttsOffset >>  8) & 0xff);
									ftyp[4] = (byte) (cttsOffset & 0xff);										
								}
								
								byte[] payload = new byte[payloadLen];

								synchronized (videoFileStream)
								{	
									videoFileStream.seek(fileLoc);
									int fileSize = videoFileStream.read(payload,0,payloadLen);
									
									if (payloadLen == fileSize)
									{
										outChunk.addRTMPHeader(audioType, ftyp.length+payloadLen, timecode);
										outChunk.addBlock(ftyp, 0, ftyp.length);										
										outChunk.addBlock(payload, 0, payloadLen);
										outChunk.addRTMPFooter(ftyp.length+payloadLen);
									}
								}							
							}
						}				
						// Once the last video sample is reached, audio and data samples are still
						// written until the next video-type sample. The loop ends only when the
						// current sample is video at or past the last sample, when a -2 item
						// passes its stop time, or at the end of the data.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;						
					} while((lastVideoSample != -2 || cursor.getTimeMillis() <= chunkStopTimecode) && (lastVideoSample < 0 || (cursor.getCurrentType() != 9 || cursor.getVideoSample() < lastVideoSample)));					
				}
				else
				{
					// the audio track is the only track in this mp4 file
					outChunk.setStreamMode(audioCodec == 0x02?2:3);
					
					long timecode = 0;
					if (!cursor.isAtEnd())
					{
						timecode = cursor.getTimeMillis();
					}
					// Uses the same half-segment window as the transcode path to decide whether
					// the audio-only cursor must seek to the chunk start.
					if (timecode < chunkStartTimecode || timecode >= (chunkStartTimecode + (segmentMillis/2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(chunkStartTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long audioMillis = cursor.audioTimecodeToTimeMillis(audioSample);
						cursor.setAudioSample(audioSample);

						long dataTimecode = cursor.dataTimeMillisToTimecode(audioMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
												
						if (dataSample >= 0)
						{
							for(int i=0; i<10; i++)
							{
								dataTimecode = this.cursor.dataSampleToTimecode(dataSample);
								long dataMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
								if (dataMillis >= audioMillis)
									break;
								dataSample++;
								if (!cursor.getDataSampleValid(dataSample))
								{
									dataSample = -1;
									break;
								}
							}							
						}
	
						if (dataSample >= 0)
							cursor.setDataSample(dataSample);
						else
							cursor.setDataAtEnd();
					}
					
					long lastADTSDesc = -1;
					
					do
					{
						int audioType = cursor.getCurrentType();
						timecode = cursor.getTimeMillis();
						cursor.getTimeScaled(90000);
						long currentSample = cursor.getSample();
						long currentSampleDesc = cursor.getSampleDesc();

						touchSession(httpSession);

						boolean write = true;
						int headerLength = 1;

						if (audioType == 8)
						{
							if (lastADTSDesc != currentSampleDesc)
							{
								// Create the DecoderConfigDescrTag payload only if the sample description changed
								byte[] adtsPayload = getAudioCodecConfig(currentSampleDesc);
								
								if (adtsPayload != null)
								{								
									byte[] ftyp = new byte[2];
									ftyp[0] = getFirstByte(cursor);
									ftyp[1] = 0; // audio config payload type
									
									outChunk.addRTMPHeader(audioType, adtsPayload.length+ftyp.length, timecode);
									outChunk.addBlock(ftyp, 0, ftyp.length);
									outChunk.addBlock(adtsPayload, 0, adtsPayload.length);
									outChunk.addRTMPFooter(adtsPayload.length+ftyp.length);
								}
								lastADTSDesc = currentSampleDesc;
							}								
							if (audioCodec == 0x0a)
							{
								headerLength++;
							}
						}
						else if (audioType != 18 && audioType != 15)
						{
							write = false;
						}
						else if (onMetadataSample >= 0 && currentSample == onMetadataSample)
						{
							write = false;
						}
		
						if (write) 
						{
							long fileLoc = cursor.getFileLoc();
							int payloadLen = (int)cursor.getSize();

							if (payloadLen > 0)
							{					
								byte[] ftyp = new byte[headerLength];
								ftyp[0] = getFirstByte(cursor);
								if (headerLength > 1) ftyp[1] = (byte)0x01;
								if (headerLength > 2)
								{
									ftyp[2] = (byte) ((0>>16) & 0xff);
									ftyp[3] = (byte) ((0>>8) & 0xff);
									ftyp[4] = (byte) (0 & 0xff);									
								}
								
								byte[] payload = new byte[payloadLen];
								
								synchronized (videoFileStream)
								{	
									videoFileStream.seek(fileLoc);
									int fileSize = videoFileStream.read(payload,0,payloadLen);
		
									// The packet goes into the chunk only when the full payload
									// was read; otherwise the sample is dropped.
									if (payloadLen == fileSize)
									{
										outChunk.addRTMPHeader(audioType, payloadLen+ftyp.length, timecode);
										outChunk.addBlock(ftyp, 0, ftyp.length);	
										outChunk.addBlock(payload, 0, payloadLen);
										outChunk.addRTMPFooter(payloadLen+ftyp.length);
									}
								}
							}
						}
						
						// Walks until the next sample's time reaches the chunk's stop time or the
						// data ends. A later call for the following chunk then starts without a
						// seek.
						cursor.moveNextSample();								
					}while(!cursor.isAtEnd() && (cursor.getTimeMillis() < chunkStopTimecode));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.equals(799 / 120, "")+e.toString());
				e.printStackTrace();
			}
		}	
	}
}

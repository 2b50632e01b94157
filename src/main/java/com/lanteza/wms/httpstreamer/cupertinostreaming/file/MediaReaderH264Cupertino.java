/*
 * Builds Cupertino stream chunks from an H.264 media file opened through the inherited
 * MediaReaderH264 cursor. indexFile runs first: it loads chunking settings once, fills the index's
 * audio and video codec info and bitrates, and splits the timeline into index items at video key
 * frames, or into fixed-length audio items when there are none. fillChunk later takes one item,
 * positions the shared cursor, reads its samples from the file into AMF packets with small
 * prefixed headers, and passes the packet list to a chunker that is created once and reused. Both
 * methods hold the inherited lock because they share the cursor, and the audio timestamp smoothing
 * fields carry over from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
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
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader that both indexes a file into chunk items and fills those chunks on request, keeping
 * per-file configuration and audio timing state in fields.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino 
{
	/**
	 * Chunking settings in milliseconds, overridden by loadProperties. With these defaults a key
	 * frame closes a chunk once it is at least 10000 - 500 = 9500 ms past the chunk start, and a
	 * key frame within 500 ms of a requested play start is used as the start.
	 */
	private int minChunkDuration = 500;
	private int targetChunkDuration = 10000;
	private int keyFrameSnapTolerance = 500;
    private int audioGroupCount = 3;

	/**
	 * Created lazily by getChunker, after the settings below have been loaded.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Lets loadProperties run only once per reader.
	 */
	private boolean needsConfigLoad = true;
	
 	private boolean avccConfigChecked = true;
	/**
	 * One-shot flag: cleared after the first audio codec config is decoded, and also by the first
	 * MP3 frame.
	 */
	private boolean firstAacFrame = true;
	private boolean forceH264BaselineProfile = false;
	private boolean logAacTimestamps = false;
	/**
	 * Rate and frame size decoded from the first AAC codec config; -1 until known, which keeps AAC
	 * timestamp smoothing off.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;
	private boolean logMp3Timestamps = false;
	/**
	 * Values parsed once from the first readable MP3 frame header; mp3SampleRate stays -1 until a
	 * header syncs.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Smoothing state in audio sample units: the reference rate seen first and the running sample
	 * position of the last packet, kept across chunks.
	 */
	private long aacReferenceSampleRate = -1;
	private long aacBaseTimestamp = -1;
	private long mp3ReferenceSampleRate = -1;
	private long mp3BaseTimestamp = -1;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	@Override
	public void open(String playString, String streamType)
	{
		setCursorType(0);
		super.open(playString,streamType);
	}
	
	/**
	 * Each setting is read from the application properties and the HTTP streamer properties in
	 * turn, each lookup getting the previous value as its default, so the last key that is present
	 * wins and absent keys keep the field default. The data-event and counter-reset flags are
	 * taken only when the context is the Cupertino streamer type.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex idx)
	{
		if(!needsConfigLoad)
			return;
	
		IHTTPStreamerApplicationContext appctx = idx.getApplicationContext();
		if(appctx != null)
		{
			if(appctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appctx).isEnableDataEvents();
				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appctx).isOnChunkStartResetCounter();
			}
			
			WMSProperties appprops = appctx.getProperties();
			WMSProperties httpStreamerProps = appctx.getAppInstance().getHTTPStreamerProperties();
			
			
			// Four lookups alternate between the two property sets; for example, if none of them
			// is present, minChunkDuration stays 500.
			minChunkDuration = appprops.getPropertyInt(Base64.copyValueOf("", 67 + 55), minChunkDuration);
			minChunkDuration = httpStreamerProps.getPropertyInt(FileChunk.equals(39 * 27, ""), minChunkDuration);
			minChunkDuration = appprops.getPropertyInt(FileChunk.equals(73 + 70, ""), minChunkDuration);
			minChunkDuration = httpStreamerProps.getPropertyInt(FileChunk.equals(1129 / 171, ""), minChunkDuration);

			keyFrameSnapTolerance = appprops.getPropertyInt(FileChunk.equals(27 * 29, ""), keyFrameSnapTolerance);
			keyFrameSnapTolerance = httpStreamerProps.getPropertyInt(FileChunk.equals(116 - 58, ""), keyFrameSnapTolerance);

			targetChunkDuration = appprops.getPropertyInt(Base64.copyValueOf("", 36 - 5), targetChunkDuration);
			targetChunkDuration = httpStreamerProps.getPropertyInt(FileChunk.equals(49 * 19, ""), targetChunkDuration);
			targetChunkDuration = appprops.getPropertyInt(FileChunk.equals(59 * 33, ""), targetChunkDuration);
			targetChunkDuration = httpStreamerProps.getPropertyInt(Base64.copyValueOf("", 864 / 178), targetChunkDuration);

			audioGroupCount = appprops.getPropertyInt(Base64.copyValueOf("", -49 - -63), audioGroupCount);
			audioGroupCount = httpStreamerProps.getPropertyInt(FileChunk.equals(15 + 63, ""), audioGroupCount);
			audioGroupCount = appprops.getPropertyInt(Base64.copyValueOf("", 21 * 13), audioGroupCount);
			audioGroupCount = httpStreamerProps.getPropertyInt(FileChunk.equals(-39 - 41, ""), audioGroupCount);

			forceH264BaselineProfile = appprops.getPropertyBoolean(Base64.copyValueOf("", -29 - -11), forceH264BaselineProfile);
			forceH264BaselineProfile = appprops.getPropertyBoolean(Base64.copyValueOf("", 251 / 60), forceH264BaselineProfile);
			forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(FileChunk.equals(-93 + 116, ""), forceH264BaselineProfile);
			forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.copyValueOf("", 49 - 52), forceH264BaselineProfile);

			logAacTimestamps = appprops.getPropertyBoolean(FileChunk.equals(63 + 110, ""), logAacTimestamps);
			logAacTimestamps = httpStreamerProps.getPropertyBoolean(FileChunk.equals(35 - -7, ""), logAacTimestamps);
			
			logMp3Timestamps = appprops.getPropertyBoolean(Base64.copyValueOf("", 3 + 91), logMp3Timestamps);
			logMp3Timestamps = httpStreamerProps.getPropertyBoolean(Base64.copyValueOf("", 27 * 61), logMp3Timestamps);
		}
		
		// Cleared even when there is no application context, so the defaults stick and no later
		// call retries the load.
		needsConfigLoad = false;
	}

	/**
	 * Fills idx with codec info, bitrates, duration and chunk items, then records file info on the
	 * session. Holds the lock for the whole pass because it reads the shared cursor. Any exception
	 * is logged and swallowed, which can leave idx partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex idx)
	{
		loadProperties(idx);
		synchronized (lock)
		{
			try
			{
				idx.setAudioCodec(audioCodec);
				
				QTAtommoov moov = container.getMoovAtom();

				double videoDuration = 0;
				double audioDuration = 0;
				
				// estimate audio duration and bitrate
				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
				{
					double trackDur = 0;
					// Bitrate is total track bytes times 8 over track seconds; for example,
					// 1,200,000 bytes over 60 s gives 160000.
					long time = audioTrack.getMdiaAtom().getTimescale();
					double trackDuration = (double) audioTrack.getMdiaAtom().getDuration() / (double) time;
					long trackSize = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						idx.setAudioBitrate((int) Math.round(trackSize * 8 / trackDuration));
						audioDuration = trackDuration;
					}

					QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = idx.getCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
						// Starts from the media timescale as the sample frequency and 1024 samples
						// per frame; for codec 10 these are replaced below by the values decoded
						// from the AAC config.
						codecInfoAudio.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
						codecInfoAudio.setAudioSamplesPerFrame(1024);

						// Codec 2 is the one whose frames fillChunk parses as MP3 headers; it gets
						// object type 34, every other codec 2.
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else										        
							codecInfoAudio.setAudioObjectType(2);
						
						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] specData = esdsData.getSpecData();
							if (specData != null)
							{
								codecInfoAudio.setCodecConfig(specData);
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(specData, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}
						
						// Both branches log at info level; the first message is used for more than
						// two channels or a rate above 48000 Hz.
						if(codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(520 / 109, "")+stream.getContextStr()+Base64.copyValueOf("", 927 / 164)+codecInfoAudio.toCodecsStr()+FileChunk.equals(38 + 83, "")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+Base64.copyValueOf("", 436 / 69)+codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 11 * 3)+stream.getContextStr()+Base64.copyValueOf("", -23 - 33)+codecInfoAudio.toCodecsStr()+FileChunk.equals(-19 - -50, "")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+Base64.copyValueOf("", 43 * 15)+codecInfoAudio.toString());
					}
				}

				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);

				if (videoTrack != null)
				{
					double trackDur = 0;
					long time = videoTrack.getMdiaAtom().getTimescale();
					double trackDuration = (double) videoTrack.getMdiaAtom().getDuration() / (double) time;
					long trackSize = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						idx.setVideoBitrate((int) Math.round(trackSize * 8 / trackDuration));
						videoDuration = trackDuration;
					}

					QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stblAtom != null)
					{
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = idx.getCodecInfoVideo();
							// Video codec info is filled only when the sample table carries AVCC
							// data, and the id is always set to 7.
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avccData.getAvcLevel());
							codecInfoVideo.setVideoProfile(avccData.getAvcProfile());
							codecInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
							codecInfoVideo.setVideoHeight(stblAtom.getFrameHeight());

							codecInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());

							codecInfoVideo.setFrameRate(stblAtom.getFrameRate());

							byte[] codecConfig = avccData.getAvccBytes();
							if (codecConfig != null)
								codecInfoVideo.setCodecConfig(codecConfig);
							
							// The first message is used when the profile is not 66 or the level is
							// above 30.
							if(codecInfoVideo.getVideoProfile() != 66 || codecInfoVideo.getVideoLevel() > 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(21 * 29, "")+stream.getContextStr()+Base64.copyValueOf("", 120 + 67)+codecInfoVideo.toCodecsStr()+FileChunk.equals(852 / 253, "")+codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(57 * 17, "")+stream.getContextStr()+Base64.copyValueOf("", 820 / 154)+codecInfoVideo.toCodecsStr()+Base64.copyValueOf("", 328 / 50)+codecInfoVideo.toString());
						}
					}
				}

				// Index duration in seconds is the longer of the two tracks; a missing track
				// contributes 0.
				idx.setDuration(Math.max(audioDuration, videoDuration));

				long playStart = idx.getPlayStart();
				long playLen = idx.getPlayDuration();
				
				// Key frames are walked in order, and a chunk is closed at the first key frame
				// that is at least targetChunkDuration - minChunkDuration past the current start.
				// For example, with key frames every 3000 ms and the defaults, 3000, 6000 and 9000
				// are skipped and 12000 closes the first chunk, 0 to 12000.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if(videoKeyFrameCount > 0)
				{
					// split the file into chunks at video key frames
					long timecode = 0;
					long videoTimecode = 0;

					long startTimecode = 0;

					long videoSample = 0;
					long startVideoSample = 0;
					
					long prevTimecode = 0;
					long prevVideoSample = 0;
					
					int index = 0;
					boolean lastSnapshot = true;
					boolean bFoundPlayStart = false;
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						videoSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped without changing any state.
						if (videoSample < 0)
							continue;
	
						timecode = cursor.videoSampleToTimecode(videoSample);
						videoTimecode = cursor.videoTimecodeToTimeMillis(timecode);
	
						// Key frames before playStart are only remembered. At the first key frame
						// at or after it, that frame becomes the start if it is within
						// keyFrameSnapTolerance; otherwise the previous key frame is used so that
						// the chunk begins before playStart. For example, with playStart 7000, key
						// frames 6000 and 8000 and tolerance 500, |8000 - 7000| = 1000, so the
						// chunk starts at 6000.
						if (!bFoundPlayStart && playStart > 0)
						{
							if (videoTimecode < playStart)
							{
								prevTimecode = videoTimecode;
								prevVideoSample = videoSample;
								continue;
							}
							else if(Math.abs(videoTimecode-playStart) < keyFrameSnapTolerance)
							{
								startTimecode = videoTimecode;
								startVideoSample = videoSample;
							}
							else
							{
								startTimecode = prevTimecode;
								startVideoSample = prevVideoSample;
							}
						}
						
						bFoundPlayStart = true;
	
						// Once a key frame reaches the end of the requested range, a final item up
						// to min(playStart + playLen, duration) is added. Its last sample of -2
						// tells fillChunk to stop by time, and clearing lastSnapshot skips the
						// trailing item below.
						if (playLen > 0 && videoTimecode >= playStart + playLen)
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
	
							item.setIndex(++index);
							item.setStartTimecode(startTimecode);
							item.setStopTimecode(Math.min(playStart+playLen, duration));
							item.setStartVideoSample(startVideoSample);
							item.setLastVideoSample(-2);
							idx.addIndexItem(item);
							lastSnapshot = false;
							break;
						}
						else if (videoTimecode - startTimecode < targetChunkDuration
								- minChunkDuration)
							continue;
	
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(startTimecode);
						item.setStopTimecode(videoTimecode);
						item.setStartVideoSample(startVideoSample);
						item.setLastVideoSample(videoSample);
						
						idx.addIndexItem(item);

						// The closing key frame starts the next chunk, so a key frame is never in
						// two items.
						startTimecode = videoTimecode;
						startVideoSample = videoSample;
					}
	
					// The trailing item runs to the end of the file or of the play range; its last
					// sample of -1 makes fillChunk read until the cursor is at end.
					if (lastSnapshot && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(startTimecode);
						if(playLen > 0) 
							item.setStopTimecode( Math.min(playStart+playLen, duration) );
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(startVideoSample);
						item.setLastVideoSample(-1);
						idx.addIndexItem(item);
					}					
				}
				else
				{
					// no video key frames: split into fixed length audio chunks
					idx.setStreamMode((audioCodec == 2) ? 2 : 3);
					long startTimecode = 0;
					if(playStart>0)
						startTimecode = playStart;
					
					int index = 0;
					// endTimecode is taken from the field duration before the loop, whose local
					// duration shadows it.
					long endTimecode = duration;
					if(playLen>0)
						endTimecode = Math.min(duration,playStart+playLen);
					
					while(true)
					{
						long duration = targetChunkDuration;
						if(startTimecode+duration>endTimecode)
							duration = endTimecode-startTimecode;
						
						// A zero or negative length means the start is at or past the end, so a
						// playStart beyond the file yields no items.
						if(duration<=0)
							break;

						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();

						index++;
						item.setIndex(index);
						item.setStartTimecode(startTimecode);
						item.setStopTimecode(startTimecode + duration);
						// Start sample -1 sends fillChunk down its audio-only path.
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);

						idx.addIndexItem(item);
						startTimecode += duration;
						if(startTimecode >= endTimecode)
							break;
					}
				}
				
				IHTTPStreamerSession httpSession = idx.getHttpStreamerSession();
				if(httpSession != null)
				{
					// Duration is stored in seconds, derived from the field's milliseconds.
					HTTPStreamerFileInfo fileinfo = new HTTPStreamerFileInfo(idx.getStreamName(),this.length,(double)this.duration/1000.0);
					httpSession.putFileInfo(idx.getStreamName(), fileinfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.equals(24 - -45, "")+e.toString());
			}
		}
	}
	
	/**
	 * Built on first use from the loaded settings; later changes to those fields or to the setter
	 * below do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(this.chunker == null)
		{
			this.chunker = new LiveStreamPacketizerCupertinoChunker();
			this.chunker.setAudioGroupCount(audioGroupCount);
			this.chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			this.chunker.setEnableDataEvents(enableDataEvents);
			this.chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			
			if(forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.equals(211 / 44, "")+ appInstance.getContextStr()+""+mediaName+Base64.copyValueOf("", 3 * 21));
		}
		
		return this.chunker;
	}
	
	/**
	 * Stamps the session with the current time and does nothing for a null session; fillChunk
	 * calls it before each sample it reads.
	 */
	private final void touchSession(IHTTPStreamerSession httpSession)
	{
		if( httpSession != null ) 
		{
			httpSession.touch(System.currentTimeMillis());
		}		
	}

	/**
	 * Fills chunk with the samples of one index item. Items with a start video sample read
	 * interleaved audio and video from that key frame; the others read audio and metadata samples
	 * by time. Both paths build packets under the lock and end in chunker.fillChunk. An exception,
	 * including a cast failure when idxItem is not the H.264 item type, is logged and leaves the
	 * chunk without chunker output.
	 */
	public void fillChunk(
			HTTPStreamerApplicationContextCupertinoStreamer appctx, 
			IHTTPStreamerCupertinoIndex idx,
			IHTTPStreamerCupertinoIndexItem idxItem,
			LiveStreamPacketizerCupertinoChunk chunk,
			boolean bAudioOnly,
			ID3Frames id3Tags,
			ID3Frames userData)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				IHTTPStreamerSession httpSession = idx.getHttpStreamerSession(); 

				long startTimecode = idxItem.getStartTimecode();
				long stopTimecode = idxItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)idxItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)idxItem).getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				// Chunk timing comes from the item, not from the samples actually read.
				chunk.setDuration(stopTimecode - startTimecode);

				if(!bAudioOnly && startVideoSample >= 0)
				{
					// reposition the cursor at the chunk's first video key frame
					if(cursor.getVideoSample() != startVideoSample)
					{
						// The key frame time in ms is converted into the nearest audio and data
						// sample positions, so that all three streams restart together.
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTimecodeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimecodeMS);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimecodeMS);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						// At most 10 data samples are stepped over; if the next one is missing,
						// data is set to -1 for this position.
						if(dataSample >= 0)
						{
							// step forward (at most 10 samples) to the first data sample at or after the key frame
							for(int i = 0; i < 10; i++)
							{
								long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
								if(cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTimecodeMS)
									break;
								if(!cursor.getDataSampleValid(dataSample + 1))
								{
									dataSample = -1;
									break;
								}
								dataSample++;
							}
						}
						
						touchSession(httpSession);
						
						long audioSampleTimecode = cursor.audioSampleToTimecode(audioSample);
						// One audio sample is skipped when the found one starts at or before the
						// key frame time and a next sample exists.
						if(cursor.audioTimecodeToTimeMillis(audioSampleTimecode) <= videoTimecodeMS && cursor.getAudioSampleValid(audioSample + 1))
						{
							audioSample++;
							cursor.audioSampleToTimecode(audioSample);
						}
						
						// At-end flags are reset after the jump, so a cursor that reached the end
						// in an earlier chunk can read again.
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					cursor.getAudioSample();
					ArrayList<CupertinoPacketHolder> packetHolderList = new ArrayList<CupertinoPacketHolder>();
					
					long currentSampleDescAudio = -1;
					long currentSampleDescVideo = -1;
					// Smoothing below is applied only when the decoded audio rate differs from
					// this timescale.
					long audioTimebase = cursor.getAudioTimescale();
					while(true)
					{
						int currentType = cursor.getCurrentType();
						
						long videoTimecodeMS = cursor.getTimeMillis();
						// Each packet carries two times: ms for the packet and a 90 kHz value for
						// the holder, which smoothing may replace.
						long videoTimecode = cursor.getTimeScaled(90000);
						
						cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
						byte[] codecConfig = null;
						
						touchSession(httpSession);

						int headerBytes = 1;
						int cts = 0;

						switch(currentType)
						{
							// Audio: a codec config packet is added whenever the sample
							// description changes, including at the first sample, because the
							// tracker starts at -1. Its layout is 0xaf, a zero byte, then the
							// config.
							case 8:
							{
								if( currentSampleDescAudio != sampleDesc)
								{

									codecConfig = getAudioCodecConfig(sampleDesc);
									
									if(codecConfig != null)
									{
										AMFPacket dataPacket = new AMFPacket(8, 0, codecConfig.length + 2);
										dataPacket.setAbsTimecode(videoTimecodeMS);
										packetHolderList.add(new CupertinoPacketHolder(dataPacket,videoTimecode));
										
										byte[] amfData = dataPacket.getData();
										amfData[0] = (byte)0xaf;
										System.arraycopy(codecConfig, 0, amfData, 2, codecConfig.length);
										
										if(firstAacFrame)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if(aacFrame != null)
											{
												aacSampleRate = aacFrame.getSampleRate();
												aacSamplesPerFrame = aacFrame.getSampleCount();
											}
											
											firstAacFrame = false;
										}
									}
									
									currentSampleDescAudio = sampleDesc;
								}

								// Smoothing example: the decoded rate is 44100 and the timescale
								// differs. The first packet at 1000 ms sets base 44100. On the
								// next packet ts = 44100 + 1024 = 45124, which is round(1023.2) =
								// 1023 ms. If the cursor time is within 1 ms of that, the 90 kHz
								// time becomes round(45124 * 90000 / 44100) = 92090. Otherwise the
								// base is reset from the cursor time.
								if(aacSampleRate > 0 && audioTimebase != aacSampleRate)
								{
									if(aacReferenceSampleRate != -1 && aacReferenceSampleRate == aacSampleRate)
									{
										long ts = aacBaseTimestamp+aacSamplesPerFrame;
										long adj_videoTimecodeMS = Math.round(ts*1000.0/aacReferenceSampleRate);
										int diff = (int)Math.abs(adj_videoTimecodeMS-videoTimecodeMS);

										if(logAacTimestamps)
											System.out.println(Base64.copyValueOf("", 21 * 11)+diff+FileChunk.equals(20 - 55, "")+adj_videoTimecodeMS+""+videoTimecodeMS+""+aacReferenceSampleRate);
										
										if(diff <= 1)
										{
											videoTimecode = Math.round((double)(ts*90000L)/(double)aacReferenceSampleRate);
											aacBaseTimestamp = ts;
										}
										else
										{
											aacBaseTimestamp = Math.round((double)(videoTimecodeMS*aacReferenceSampleRate)/(double)1000);
											if(logAacTimestamps)
												System.out.println(FileChunk.equals(19 * 29, "")+aacBaseTimestamp);
										}
									}
									else
									{
										aacReferenceSampleRate = aacSampleRate;
										aacBaseTimestamp = Math.round((double)(videoTimecodeMS*aacReferenceSampleRate)/(double)1000);
									}
								}
								
								// Codec 10 samples get a second header byte, set to 0x01 further
								// down; config packets leave it 0.
								if(audioCodec == 10)
								{
									headerBytes = 2;
								}
								break;
							}
							case 9:
							{
								// Video config packets are laid out as 0x17, four zero bytes, then
								// the AVCC bytes.
								if( currentSampleDescVideo != sampleDesc)
								{
									codecConfig = getVideoCodecConfig(sampleDesc);
									
									if(codecConfig != null)
									{
										AMFPacket dataPacket = new AMFPacket(9, 0, codecConfig.length + 5);
										dataPacket.setAbsTimecode(videoTimecodeMS);
										packetHolderList.add(new CupertinoPacketHolder(dataPacket,videoTimecode));
										
										byte[] amfData = dataPacket.getData();
										amfData[0] = 0x17;
										System.arraycopy(codecConfig, 0, amfData, 5, codecConfig.length);
										
										if(avccConfigChecked)
										{
											try {
												if( H264Utils.decodeAVCC(dataPacket.getData(), 5) != null )
												{
												}
											} catch (Exception e) {}
											
											avccConfigChecked = false;
										}
										
									}
									currentSampleDescVideo = sampleDesc;
								}
								
								// Video sample header is five bytes: first byte, 0x01, then the
								// composition offset in ms as 24 bits big-endian; for example, cts
								// 40 gives 00 00 28.
								headerBytes += 4;
								cts = cursor.getCTTSMillis();
								break;
							}
						}

						// Sample bytes are read straight from the file after the header; the
						// stream is locked because it is shared, and a short read drops the
						// packet.
						long loc = cursor.getFileLoc();
						int size = (int)cursor.getSize();

						if(size > 0)
						{
							AMFPacket dataPacket = new AMFPacket(currentType, 0, headerBytes + size);
							dataPacket.setAbsTimecode(videoTimecodeMS);
							
							
							byte[] amfData = dataPacket.getData();
							amfData[0] = getFirstByte(cursor);
								
							if(headerBytes > 1)
								amfData[1] = 0x01;
							
							if(headerBytes > 2)
							{
								amfData[2] = (byte)((cts >> 16) & 0xff);
								amfData[3] = (byte)((cts >> 8) & 0xff);
								amfData[4] = (byte)(cts & 0xff);
							}
							int len = 0;

							synchronized(this.videoFileStream)
							{
								this.videoFileStream.seek(loc);
								len = this.videoFileStream.read(amfData, headerBytes, size);
							}
							if(size == len)
							{
								// derive the mp3 sample rate and samples per frame from the frame header
								if(size >= 5 && currentType == 8)
								{
									if(audioCodec == 2)
									{
										if(mp3SampleRate < 0)
										{
											if(mp3HeaderBytes == null)
											{
												mp3HeaderBytes = new byte[4];
												mp3HeaderData = new MP3HeaderData();
											}
											
											System.arraycopy(dataPacket.getData(),1,mp3HeaderBytes,0,4);
											int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes,mp3HeaderData);
											if(mp3Header != 0)
											{
												MP3BufferedDecoder.decodeHeader(mp3Header,0,mp3HeaderData);
												
												mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
												mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
												
												mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
											}
										}
										
										if(firstAacFrame)
										{
											firstAacFrame = false;
										}										
										
										// Same smoothing as for AAC, but with the MP3 values. It
										// runs before the holder is created, so the holder gets
										// the adjusted 90 kHz time.
										if(mp3SampleRate > 0 && audioTimebase != mp3SampleRate)
										{
											if(mp3ReferenceSampleRate != -1 && mp3ReferenceSampleRate == mp3SampleRate)
											{
												long ts = mp3BaseTimestamp+mp3SamplesPerFrame;
												long adj_videoTimecodeMS = Math.round(ts*1000.0/mp3ReferenceSampleRate);
												int diff = (int)Math.abs(adj_videoTimecodeMS-videoTimecodeMS);

												if(logMp3Timestamps)
													System.out.println(Base64.copyValueOf("", 28 - -40)+diff+FileChunk.equals(37 + 96, "")+adj_videoTimecodeMS+""+videoTimecodeMS+""+mp3ReferenceSampleRate+""+audioTimebase);
												
												if(diff <= 1)
												{
													videoTimecode = Math.round((double)(ts*90000L)/(double)mp3ReferenceSampleRate);
													mp3BaseTimestamp = ts;
												}
												else
												{
													mp3BaseTimestamp = Math.round((double)(videoTimecodeMS*mp3ReferenceSampleRate)/(double)1000);
													if(logMp3Timestamps)
														System.out.println(Base64.copyValueOf("", 51 * 25)+mp3BaseTimestamp);
												}
											}
											else
											{
												mp3ReferenceSampleRate = mp3SampleRate;
												mp3BaseTimestamp = Math.round((double)(videoTimecodeMS*mp3ReferenceSampleRate)/(double)1000);
											}
										}

									}
								}
								
								packetHolderList.add(new CupertinoPacketHolder(dataPacket,videoTimecode));
							}
						}
						
						// Stop rules use the next sample. For -2 the loop stops once its time
						// exceeds the stop time, so a sample at exactly the stop time is included.
						// For a sample number it stops at the first video sample at or past it,
						// which is left for the next chunk. For -1 it reads to the end.
						cursor.moveNextSample();
						if(cursor.isAtEnd())
							break;

						long videoSample = cursor.getVideoSample();
						currentType = cursor.getCurrentType();
						
						if(lastVideoSample == -2)
						{
							if(cursor.getTimeMillis() > stopTimecode)
								break;
						}
						else if(lastVideoSample >= 0)
						{
							if(currentType == 9)
							{
								if(videoSample >= lastVideoSample)
									break;
							}
						}
					}
					
					chunker.fillChunk(appctx, idx, idxItem, bAudioOnly, chunk, packetHolderList, videoCodec, audioCodec, id3Tags, userData);
				}
				else
				{	
					// Audio-only path: the stream mode is 2 for codec 2 and 3 otherwise, matching
					// indexFile.
					chunk.setStreamMode((audioCodec == 2) ? 2 : 3);

					long videoTimecodeMS = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long videoTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);

					// The cursor is kept when its time lies in [start, start + target/2). For
					// example, with target 10000, a chunk starting at 20000 keeps a cursor at
					// 20000 but seeks audio from a cursor at 0. A cursor at end counts as time 0.
					boolean bStartsAtVideoKeyFrame = (videoTimecodeMS >= startTimecode && videoTimecodeMS < startTimecode + targetChunkDuration/2);
					
					if(!bStartsAtVideoKeyFrame)
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);					
					}

					touchSession(httpSession);
					
					ArrayList<CupertinoPacketHolder> packetHolderList = new ArrayList<CupertinoPacketHolder>();
					long currentSampleDescAudio = -1;
					while(true)
					{
						int currentType = cursor.getCurrentType();
						
						videoTimecodeMS = cursor.getTimeMillis();
						videoTimecode = cursor.getTimeScaled(90000);
						
						long sample = cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();
						byte[] codecConfig = null;
						
						touchSession(httpSession);

						int headerBytes = 1;
						int cts = 0;
						boolean bSendSample = true;
						
						// Only audio samples and types 18 and 15 are sent, the latter except the
						// sample matching the inherited onMetadataSample; video and any other type
						// are skipped but still advance the cursor.
						switch(currentType)
						{
						case 8:
						{
							if( currentSampleDescAudio != sampleDesc)
							{
								codecConfig = getAudioCodecConfig(sampleDesc);
								
								if(codecConfig != null)
								{
									AMFPacket dataPacket = new AMFPacket(8, 0, codecConfig.length + 2);
									dataPacket.setAbsTimecode(videoTimecodeMS);
									packetHolderList.add(new CupertinoPacketHolder(dataPacket,videoTimecode));
									
									byte[] amfData = dataPacket.getData();
									amfData[0] = (byte)0xaf;
									System.arraycopy(codecConfig, 0, amfData, 2, codecConfig.length);
									
									if(firstAacFrame)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if(aacFrame != null)
										{
											if(aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 96 + 89)+stream.getContextStr()+FileChunk.equals(93 + 16, "")+aacFrame.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.copyValueOf("", 34 + 125)+stream.getContextStr()+FileChunk.equals(21 * 7, "")+aacFrame.toString());
										}
										
										firstAacFrame = false;
									}
								}
								currentSampleDescAudio = sampleDesc;								
							}

							
							if(audioCodec == 10)
								headerBytes = 2;

						}
						break;
						case 18:
						case 15:
							if( super.onMetadataSample >= 0 && sample == super.onMetadataSample)
								bSendSample = false;
							break;
						default:
							bSendSample = false;
						}

						if(bSendSample)
						{
							long loc = cursor.getFileLoc();
							int size = (int)cursor.getSize();
							
							if(size > 0)
							{
								AMFPacket dataPacket = new AMFPacket(currentType, 0, headerBytes + size);
								dataPacket.setAbsTimecode(videoTimecodeMS);
								
								byte[] amfData = dataPacket.getData();
								amfData[0] = getFirstByte(cursor);
								
								if(headerBytes > 1)
									amfData[1] = 0x01;
								
								if(headerBytes > 2)
								{
									amfData[2] = (byte)((cts >> 16) & 0xff);
									amfData[3] = (byte)((cts >> 8) & 0xff);
									amfData[4] = (byte)(cts & 0xff);
								}
								int len = 0;
								synchronized(this.videoFileStream)
								{
									this.videoFileStream.seek(loc);
									len = this.videoFileStream.read(amfData, headerBytes, size);
								}
								if(size == len)
								{
									packetHolderList.add(new CupertinoPacketHolder(dataPacket,videoTimecode));
								}
							}
						}
						
						cursor.moveNextSample();
						// Here the loop stops when the next sample reaches the stop time, so a
						// sample exactly at it goes to the next chunk.
						if(cursor.isAtEnd() || cursor.getTimeMillis() >= stopTimecode)
							break;
					}
					
					// -1 is passed as the video codec because no video packets were collected.
					chunker.fillChunk(appctx, idx, idxItem, bAudioOnly, chunk, packetHolderList, -1, audioCodec, id3Tags, userData);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.copyValueOf("", 95 + 103)+e.toString());
				e.printStackTrace();
			}
		}
	}
	/**
	 * The flag is overwritten by loadProperties on the first indexFile when the context is the
	 * Cupertino streamer type.
	 */
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}	
}

/*
 * Builds WebM/EBML byte headers from codec descriptions and recovers codec descriptions from WebM
 * track-entry bytes carried in AMFPackets. The AMFPacket overload of getWebMHeader turns its
 * config packets into info objects through webmTrackTo*CodecConfig, then delegates to the overload
 * that writes an EBML header, an unknown-size segment, segment info and a Tracks element into one
 * buffer. The byte-array parsers run WebMReaderParser.parseTracks with a local listener class that
 * copies reported track values into a new info object. videoCodecConfigToWebMTrack and
 * audioCodecConfigToWebMTrack each write a single TrackEntry. Exceptions are caught and logged at
 * info level, so callers receive null or partly filled results.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	
	/**
	 * A null config packet leaves its info object null, and the delegate then writes no track of
	 * that kind.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioConfigPacket, int audioTrackNumber, AMFPacket videoConfigPacket, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioInfo = null;
		MediaCodecInfoVideo videoInfo = null;

		if (audioConfigPacket != null)
			audioInfo = webmTrackToAudioCodecConfig(audioConfigPacket);
		
		if (videoConfigPacket != null)
			videoInfo = webmTrackToVideoCodecConfig(videoConfigPacket);
		
		return getWebMHeader(stream, audioInfo, audioTrackNumber, videoInfo, videoTrackNumber);
	}
	
	/**
	 * Whether a track is written depends on the stream's published codec ids as well as on the
	 * info objects. The audio track needs codec id 9 plus a positive channel count and sampling
	 * frequency. The video track needs codec id 8 plus a positive display width and height. The
	 * method returns null if any write throws.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioInfo, int audioTrackNumber, MediaCodecInfoVideo videoInfo, int videoTrackNumber)
	{
		byte tmpData[] = null;
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		int videoWidth   = 0;
		int videoHeight  = 0;
		double frameRate = 0;

		int audioChannels = 0;
		int audioSampleFrequency = 0;
		// The bit depth is fixed at 16 and serves only in the audio guard below, where it always
		// passes. This header never writes it.
		int audioBitsPerSample = 16;

		byte[] audioCodecConfig = null;
		
		if (audioInfo != null)
		{
			audioChannels = audioInfo.getAudioChannels();
			audioSampleFrequency = audioInfo.getAudioSampleFrequency();
			audioCodecConfig = audioInfo.getCodecConfig();
		}

		if (videoInfo != null)
		{
			videoWidth = videoInfo.getDisplayWidth();
			videoHeight = videoInfo.getDisplayHeight();
			frameRate = videoInfo.getFrameRate();
		}

		try
		{
			// The whole header goes into one growable stream with an initial capacity of 8 KB.
			WebMWriterOutputStream ws = new WebMWriterOutputStream(8*1024);

			// EBML header
			WebMWriterGroupItem headerGroupItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.EBML_ID_HEADER);
			// Every pushGroupStart in this method is closed by a matching popGroupStart, in
			// reverse order of opening.
			WebMWriterUtils.writeString(ws, WebMConstants.EBML_ID_DOCTYPE, Base64.copyValueOf("", -20 - 11));
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.EBML_ID_DOCTYPEVERSION, WebMConstants.DOCTYPE_VERSION);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.EBML_ID_DOCTYPEREADVERSION, WebMConstants.DOCTYPE_READVERSION);
			WebMWriterUtils.popGroupStart(ws, headerGroupItem);
			
			// segment of unknown size
			WebMWriterUtils.writeGroupStart(ws, WebMConstants.MATROSKA_ID_SEGMENT, 0xFFFFFFFFFFFFFFL);
			
			// segment info
			WebMWriterGroupItem infoGroupItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_INFO);
			// The segment UID is 16 generated bytes, so each call produces a different id.
			WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000);					// timecodes in milliseconds
			WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_MUXINGAPP, FileChunk.equals(1009 / 225, ""));
			WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_WRITINGAPP, FileChunk.equals(77 + 4, ""));
			// The date is the current time in Java milliseconds since the 1970 epoch.
			WebMWriterUtils.writeUnsignedLong(ws, WebMConstants.MATROSKA_ID_DATEUTC, (new Date()).getTime());
			// The duration is a large fixed value rather than a measured length, in keeping with
			// the unknown-size segment opened above.
			WebMWriterUtils.writeDouble(ws, WebMConstants.MATROSKA_ID_DURATION, 100000000000l);
			WebMWriterUtils.popGroupStart(ws, infoGroupItem);

			// tracks
			WebMWriterGroupItem tracksGroupItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKS);

			// setup audio track
			if (audioCodecId == 9 && audioChannels > 0 && audioSampleFrequency > 0 && audioBitsPerSample > 0)
			{
				// The audio entry writes number, type and a generated UID. Inside its nested audio
				// group it writes channels and sampling frequency, the frequency as a
				// floating-point element.
				WebMWriterGroupItem trackAudioItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioTrackNumber);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);
				WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
				WebMWriterGroupItem trackAudioSettingsItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKAUDIO);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels);
				WebMWriterUtils.writeDouble(ws, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleFrequency);
				WebMWriterUtils.popGroupStart(ws, trackAudioSettingsItem);
				WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_CODECID, FileChunk.equals(51 * 59, ""));
				// CodecPrivate is written only when the parsed config carried one.
				if (audioCodecConfig != null)
					WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_CODECPRIVATE, audioCodecConfig);
				WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.copyValueOf("", 64 - 28));
				WebMWriterUtils.popGroupStart(ws, trackAudioItem);
			}

			// setup video track
			if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			{
				// The video entry mirrors the audio one. It adds a default duration when the frame
				// rate is known.
				WebMWriterGroupItem trackVideoItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);
				WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
				// The default duration is in nanoseconds: 1e12 / (long)(fps×1000). For example, 30
				// fps gives 1e12/30000 = 33,333,333. At 29.97 fps the divisor is truncated to
				// 29970, which gives 33,366,700.
				if(frameRate > 0)
					WebMWriterUtils.writeUnsignedLong(ws, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (long)((double)(1000000000000l/(long)(frameRate*1000))));
				WebMWriterGroupItem trackVideoSettingsItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKVIDEO);
				// Pixel size and display size are both taken from the display dimensions.
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);
				WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);
				WebMWriterUtils.popGroupStart(ws, trackVideoSettingsItem);
				WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_CODECID, Base64.copyValueOf("", 588 / 167));
				WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.equals(251 / 67, ""));
				WebMWriterUtils.popGroupStart(ws, trackVideoItem);
			}

			// After the Tracks group closes, the stream's buffer becomes the result.
			WebMWriterUtils.popGroupStart(ws, tracksGroupItem);
			tmpData = ws.getBuffer(true);
		}
		catch(Exception e)
		{
			// On failure only the stream's context string is logged, and tmpData remains null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.copyValueOf("", 1109 / 199)+stream.getContextStr()+"");
		}

		return tmpData;
	}


	/**
	 * Strips the 5-byte prefix and parses the rest as track data. A packet of 5 bytes or fewer
	 * yields null instead of an info object.
	 */
	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoPacket)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		final int packetPrefixLength = 5;			// first 5 bytes precede the track header

		byte[] tmpData = videoPacket.getData();
	
		if (tmpData.length > packetPrefixLength)
			mediaCodecInfoVideo = webmTrackToVideoCodecConfig(tmpData, packetPrefixLength, tmpData.length-packetPrefixLength);
		
		return mediaCodecInfoVideo;
	}

	/**
	 * Strips the 2-byte prefix and parses the rest. A packet of 2 bytes or fewer yields null.
	 */
	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		
		final int packetPrefixLength = 2;			// first 2 bytes precede the track header

		byte[] tmpData = audioPacket.getData();

		if (tmpData.length > packetPrefixLength)
			mediaCodecInfoAudio = webmTrackToAudioCodecConfig(tmpData, packetPrefixLength, tmpData.length-packetPrefixLength);
		
		return mediaCodecInfoAudio;
	}
	
	/**
	 * Always returns a new object with codec id 8, even when parsing throws. Values the parser
	 * never reports keep the object's defaults.
	 */
	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] videoHeader, int offset, int size)
	{		
		MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		mediaCodecInfoVideo.setCodecId(8);

		try
		{
			// The reader is bounded to the byte range from offset up to offset+size.
			WebMRandomAccessReaderBuffer raf = new WebMRandomAccessReaderBuffer(videoHeader, offset, offset+size);
			WebMReaderContext context = new WebMReaderContext();
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoInfo = null;

				public WebMVideoContext(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
				}

				/**
				 * Both video width and display width come from displayWidth, and likewise for
				 * height. The desired size and aspect data are ignored, and a frame rate is stored
				 * only when it is positive.
				 */
				public void onTrackVideo(long desiredWidth, long desiredHeight, long displayWidth, long displayHeight, long aspectRatioType[], double frameRate, boolean interlaced)
				{
					videoInfo.setVideoWidth((int)displayWidth);
					videoInfo.setVideoHeight((int)displayHeight);
					videoInfo.setDisplayWidth((int)displayWidth);
					videoInfo.setDisplayHeight((int)displayHeight);
					if (frameRate > 0)
						videoInfo.setFrameRate(frameRate);
				}
				
				/**
				 * Acts as a fallback. Only when no positive rate is set at the time this callback
				 * runs is the rate derived from defaultDuration in nanoseconds. For example,
				 * 33,333,333 gives 1e12/33,333,333 = 30000 by integer division, and /1000 gives
				 * 30.0.
				 */
				public void onTrack(long number, long uid, byte[] uidBytes, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
				{
					if (videoInfo.getFrameRate() <= 0 && defaultDuration > 0)
					{
						// calculate frame rate from default duration
						double fr = ((double)(1000000000000l/defaultDuration))/1000.0;
						videoInfo.setFrameRate(fr);
					}
				}
			};
			// The listener has to be registered before parseTracks, because the parser reports
			// values only through it.
			context.setParserListener(new WebMVideoContext(mediaCodecInfoVideo));
			WebMReaderParser.parseTracks(raf, context, size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.equals(11 * 31, "")+e.toString());
		}
		
		return mediaCodecInfoVideo;
	}
	
	
	/**
	 * Always returns a new object with codec id 9. Fields the parser never reports stay at their
	 * defaults.
	 */
	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] audioHeader, int offset, int size)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
		mediaCodecInfoAudio.setCodecId(9);
		
		try
		{
			WebMRandomAccessReaderBuffer raf = new WebMRandomAccessReaderBuffer(audioHeader, offset, offset+size);
			WebMReaderContext context = new WebMReaderContext();
			class WebMAudioContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioInfo = null;

				public WebMAudioContext(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
				}

				public void onTrack(long number, long uid, byte[] uidBytes, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
				{
					// A missing CodecPrivate leaves any earlier codec config unchanged.
					if (codecPrivate != null)
						audioInfo.setCodecConfig(codecPrivate);
				}

				/**
				 * Output sampling frequency and bit depth are ignored. The frequency is truncated
				 * to int, so 44100.0 becomes 44100, and non-positive values are skipped.
				 */
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					if (samplingFrequency > 0)
						audioInfo.setAudioSampleFrequency((int) samplingFrequency);
					if (channels > 0)
						audioInfo.setAudioChannels((int)channels);
				}
			};
			context.setParserListener(new WebMAudioContext(mediaCodecInfoAudio));
			WebMReaderParser.parseTracks(raf, context, size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.equals(-14 - -60, "")+e.toString());
		}
		
		return mediaCodecInfoAudio;
	}
	
	
	/**
	 * Writes one video TrackEntry with no checks on size. A positive trackUid is handed to
	 * ws.setPosition before writing, while the TrackUID element itself is generated fresh.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo video, int trackNumber, int trackUid)
	{
		byte[] trackData = null;

		int videoWidth   = video.getDisplayWidth();
		int videoHeight  = video.getDisplayHeight();
		double frameRate = video.getFrameRate();
		
		// Starts the stream with an initial capacity of 200 bytes.
		WebMWriterOutputStream ws = new WebMWriterOutputStream(200);
		if(trackUid>0)
			ws.setPosition(trackUid);
		
		try
		{
			WebMWriterGroupItem trackVideoItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackNumber);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);
			WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
			if(frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(ws, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (int)((double)(1000000000000l/(long)(frameRate*1000))));
			WebMWriterGroupItem trackVideoSettingsItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKVIDEO);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);
			// Unlike getWebMHeader, this also writes the frame rate itself into the video group.
			if (frameRate > 0)
				WebMWriterUtils.writeDouble(ws, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, frameRate);
			WebMWriterUtils.popGroupStart(ws, trackVideoSettingsItem);
			WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_CODECID, Base64.copyValueOf("", 101 + 36));
			WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.equals(458 / 68, ""));
			WebMWriterUtils.popGroupStart(ws, trackVideoItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.copyValueOf("", 19 * 7)+e.toString());
		}
		
		
		// The buffer is taken outside the try block, so bytes written before an exception are
		// still returned.
		trackData = ws.getBuffer(true);
		
		return trackData;
	}
	
	/**
	 * Writes one audio TrackEntry. The capacity is 200 bytes plus the CodecPrivate length, so
	 * large configs fit without the stream having to grow.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audio, int trackNumber, int trackUid)
	{
		byte[] trackData = null;

		int audioChannels = audio.getAudioChannels();
		int audioSampleFrequency = audio.getAudioSampleFrequency();
		int audioBitsPerSample = 16;
		byte[] audioCodecConfig = audio.getCodecConfig();
		
		int headerSize = 200;
		if (audioCodecConfig != null)
			headerSize += audioCodecConfig.length;
		
		WebMWriterOutputStream ws = new WebMWriterOutputStream(headerSize);
		if(trackUid>0)
			ws.setPosition(trackUid);
		
		try
		{
			WebMWriterGroupItem trackAudioItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackNumber);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);
			WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
			WebMWriterGroupItem trackAudioSettingsItem = WebMWriterUtils.pushGroupStart(ws, WebMConstants.MATROSKA_ID_TRACKAUDIO);
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels);
			WebMWriterUtils.writeDouble(ws, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleFrequency);
			// The bit depth is always 16 here. This element is absent from getWebMHeader's audio
			// track.
			WebMWriterUtils.writeUnsignedInt(ws, WebMConstants.MATROSKA_ID_AUDIOBITDEPTH, audioBitsPerSample);
			WebMWriterUtils.popGroupStart(ws, trackAudioSettingsItem);
			WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_CODECID, Base64.copyValueOf("", 63 * 13));
			if (audioCodecConfig != null)
				WebMWriterUtils.writeBytes(ws, WebMConstants.MATROSKA_ID_CODECPRIVATE, audioCodecConfig);
			WebMWriterUtils.writeString(ws, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.equals(104 + 68, ""));
			WebMWriterUtils.popGroupStart(ws, trackAudioItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.equals(50 + 89, "")+e.toString());
		}

		// Like the video method, this returns whatever was written, even after a logged exception.
		trackData = ws.getBuffer(true);

		return trackData;
	}
}

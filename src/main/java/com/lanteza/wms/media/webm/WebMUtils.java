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
			WebMWriterOutputStream ws = new WebMWriterOutputStream(8*1024);

			// EBML header
			WebMWriterGroupItem headerGroupItem = WebMWriterUtils.pushGroupStart(ws, 440786851L);
			WebMWriterUtils.writeString(ws, 17026L, Base64.copyValueOf("", -20 - 11));
			WebMWriterUtils.writeUnsignedInt(ws, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(ws, 17029L, 2);
			WebMWriterUtils.popGroupStart(ws, headerGroupItem);
			
			// segment of unknown size
			WebMWriterUtils.writeGroupStart(ws, 408125543L, 0xFFFFFFFFFFFFFFL);
			
			// segment info
			WebMWriterGroupItem infoGroupItem = WebMWriterUtils.pushGroupStart(ws, 357149030L);
			WebMWriterUtils.writeBytes(ws, 29604L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(ws, 2807729L, 1000000);					// timecodes in milliseconds
			WebMWriterUtils.writeString(ws, 19840L, FileChunk.equals(1009 / 225, ""));
			WebMWriterUtils.writeString(ws, 22337L, FileChunk.equals(77 + 4, ""));
			WebMWriterUtils.writeUnsignedLong(ws, 17505L, (new Date()).getTime());
			WebMWriterUtils.writeDouble(ws, 17545L, 100000000000l);
			WebMWriterUtils.popGroupStart(ws, infoGroupItem);

			// tracks
			WebMWriterGroupItem tracksGroupItem = WebMWriterUtils.pushGroupStart(ws, 374648427L);

			// setup audio track
			if (audioCodecId == 9 && audioChannels > 0 && audioSampleFrequency > 0 && audioBitsPerSample > 0)
			{
				WebMWriterGroupItem trackAudioItem = WebMWriterUtils.pushGroupStart(ws, 174L);
				WebMWriterUtils.writeUnsignedInt(ws, 215L, audioTrackNumber);
				WebMWriterUtils.writeUnsignedInt(ws, 131L, 2);
				WebMWriterUtils.writeBytes(ws, 29637L, WebMWriterUtils.generateUUID());
				WebMWriterGroupItem trackAudioSettingsItem = WebMWriterUtils.pushGroupStart(ws, 225L);
				WebMWriterUtils.writeUnsignedInt(ws, 159L, audioChannels);
				WebMWriterUtils.writeDouble(ws, 181L, (double)audioSampleFrequency);
				WebMWriterUtils.popGroupStart(ws, trackAudioSettingsItem);
				WebMWriterUtils.writeString(ws, 134L, FileChunk.equals(51 * 59, ""));
				if (audioCodecConfig != null)
					WebMWriterUtils.writeBytes(ws, 25506L, audioCodecConfig);
				WebMWriterUtils.writeString(ws, 21358L, Base64.copyValueOf("", 64 - 28));
				WebMWriterUtils.popGroupStart(ws, trackAudioItem);
			}

			// setup video track
			if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			{
				WebMWriterGroupItem trackVideoItem = WebMWriterUtils.pushGroupStart(ws, 174L);
				WebMWriterUtils.writeUnsignedInt(ws, 215L, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(ws, 131L, 1);
				WebMWriterUtils.writeBytes(ws, 29637L, WebMWriterUtils.generateUUID());
				if(frameRate > 0)
					WebMWriterUtils.writeUnsignedLong(ws, 2352003L, (long)((double)(1000000000000l/(long)(frameRate*1000))));
				WebMWriterGroupItem trackVideoSettingsItem = WebMWriterUtils.pushGroupStart(ws, 224L);
				WebMWriterUtils.writeUnsignedInt(ws, 176L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(ws, 186L, videoHeight);
				WebMWriterUtils.writeUnsignedInt(ws, 21680L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(ws, 21690L, videoHeight);
				WebMWriterUtils.popGroupStart(ws, trackVideoSettingsItem);
				WebMWriterUtils.writeString(ws, 134L, Base64.copyValueOf("", 588 / 167));
				WebMWriterUtils.writeString(ws, 21358L, FileChunk.equals(251 / 67, ""));
				WebMWriterUtils.popGroupStart(ws, trackVideoItem);
			}

			WebMWriterUtils.popGroupStart(ws, tracksGroupItem);
			tmpData = ws.getBuffer(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.copyValueOf("", 1109 / 199)+stream.getContextStr()+"");
		}

		return tmpData;
	}


	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoPacket)
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		final int packetPrefixLength = 5;			// first 5 bytes precede the track header

		byte[] tmpData = videoPacket.getData();
	
		if (tmpData.length > packetPrefixLength)
			mediaCodecInfoVideo = webmTrackToVideoCodecConfig(tmpData, packetPrefixLength, tmpData.length-packetPrefixLength);
		
		return mediaCodecInfoVideo;
	}

	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		
		final int packetPrefixLength = 2;			// first 2 bytes precede the track header

		byte[] tmpData = audioPacket.getData();

		if (tmpData.length > packetPrefixLength)
			mediaCodecInfoAudio = webmTrackToAudioCodecConfig(tmpData, packetPrefixLength, tmpData.length-packetPrefixLength);
		
		return mediaCodecInfoAudio;
	}
	
	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] videoHeader, int offset, int size)
	{		
		MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		mediaCodecInfoVideo.setCodecId(8);

		try
		{
			WebMRandomAccessReaderBuffer raf = new WebMRandomAccessReaderBuffer(videoHeader, offset, offset+size);
			WebMReaderContext context = new WebMReaderContext();
			class _1WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoInfo = null;

				public _1WebMVideoContext(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
				}

				public void onTrackVideo(long desiredWidth, long desiredHeight, long displayWidth, long displayHeight, long aspectRatioType[], double frameRate, boolean interlaced)
				{
					videoInfo.setDisplayWidth((int)displayWidth);
					videoInfo.setVideoHeight((int)displayHeight);
					videoInfo.setDisplayWidth((int)displayWidth);
					videoInfo.setDisplayHeight((int)displayHeight);
					if (frameRate > 0)
						videoInfo.setFrameRate(frameRate);
				}
				
				public void onTrack(long number, long uid, byte[] str, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
				{
					if (videoInfo.getFrameRate() <= 0 && defaultDuration > 0)
					{
						// calculate frame rate from default duration
						double fr = ((double)(1000000000000l/defaultDuration))/1000.0;
						videoInfo.setFrameRate(fr);
					}
				}
			};
			context.setParserListener(new _1WebMVideoContext(mediaCodecInfoVideo));
			WebMReaderParser.parseTracks(raf, context, size-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.equals(11 * 31, "")+e.toString());
		}
		
		return mediaCodecInfoVideo;
	}
	
	
	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] audioHeader, int offset, int size)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
		mediaCodecInfoAudio.setCodecId(9);
		
		try
		{
			WebMRandomAccessReaderBuffer raf = new WebMRandomAccessReaderBuffer(audioHeader, offset, offset+size);
			WebMReaderContext context = new WebMReaderContext();
			class _2WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioInfo = null;

				public _2WebMVideoContext(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
				}

				public void onTrack(long number, long uid, byte[] str, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
				{
					if (codecPrivate != null)
						audioInfo.setCodecConfig(codecPrivate);
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					if (samplingFrequency > 0)
						audioInfo.setAudioSampleFrequency((int) samplingFrequency);
					if (channels > 0)
						audioInfo.setAudioChannels((int)channels);
				}
			};
			context.setParserListener(new _2WebMVideoContext(mediaCodecInfoAudio));
			WebMReaderParser.parseTracks(raf, context, size-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.equals(-14 - -60, "")+e.toString());
		}
		
		return mediaCodecInfoAudio;
	}
	
	
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo video, int trackNumber, int trackUid)
	{
		byte[] trackData = null;

		int videoWidth   = video.getDisplayWidth();
		int videoHeight  = video.getDisplayHeight();
		double frameRate = video.getFrameRate();
		
		WebMWriterOutputStream ws = new WebMWriterOutputStream(200);
		if(trackUid>0)
			ws.setPosition(trackUid);
		
		try
		{
			WebMWriterGroupItem trackVideoItem = WebMWriterUtils.pushGroupStart(ws, 174L);
			WebMWriterUtils.writeUnsignedInt(ws, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(ws, 131L, 1);
			WebMWriterUtils.writeBytes(ws, 29637L, WebMWriterUtils.generateUUID());
			if(frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(ws, 2352003L, (int)((double)(1000000000000l/(long)(frameRate*1000))));
			WebMWriterGroupItem trackVideoSettingsItem = WebMWriterUtils.pushGroupStart(ws, 224L);
			WebMWriterUtils.writeUnsignedInt(ws, 176L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(ws, 186L, videoHeight);
			WebMWriterUtils.writeUnsignedInt(ws, 21680L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(ws, 21690L, videoHeight);
			if (frameRate > 0)
				WebMWriterUtils.writeDouble(ws, 2327523L, frameRate);
			WebMWriterUtils.popGroupStart(ws, trackVideoSettingsItem);
			WebMWriterUtils.writeString(ws, 134L, Base64.copyValueOf("", 101 + 36));
			WebMWriterUtils.writeString(ws, 21358L, FileChunk.equals(458 / 68, ""));
			WebMWriterUtils.popGroupStart(ws, trackVideoItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.copyValueOf("", 19 * 7)+e.toString());
		}
		
		
		trackData = ws.getBuffer(true);
		
		return trackData;
	}
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audio, int trackNumber, int trackUid)
	{
		byte[] trackData = null;

		int audioChannels = audio.getAudioChannels();
		int audioSampleFrequency = audio.getAudioSampleFrequency();
		int audioBitsPerSample = 16;
		byte[] audioCodeckConfig = audio.getCodecConfig();
		
		int headerSize = 200;
		if (audioCodeckConfig != null)
			headerSize += audioCodeckConfig.length;
		
		WebMWriterOutputStream ws = new WebMWriterOutputStream(headerSize);
		if(trackUid>0)
			ws.setPosition(trackUid);
		
		try
		{
			WebMWriterGroupItem trackAudioItem = WebMWriterUtils.pushGroupStart(ws, 174L);
			WebMWriterUtils.writeUnsignedInt(ws, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(ws, 131L, 2);
			WebMWriterUtils.writeBytes(ws, 29637L, WebMWriterUtils.generateUUID());
			WebMWriterGroupItem trackAudioSettingsItem = WebMWriterUtils.pushGroupStart(ws, 225L);
			WebMWriterUtils.writeUnsignedInt(ws, 159L, audioChannels);
			WebMWriterUtils.writeDouble(ws, 181L, (double)audioSampleFrequency);
			WebMWriterUtils.writeUnsignedInt(ws, 25188L, audioBitsPerSample);
			WebMWriterUtils.popGroupStart(ws, trackAudioSettingsItem);
			WebMWriterUtils.writeString(ws, 134L, Base64.copyValueOf("", 63 * 13));
			if (audioCodeckConfig != null)
				WebMWriterUtils.writeBytes(ws, 25506L, audioCodeckConfig);
			WebMWriterUtils.writeString(ws, 21358L, FileChunk.equals(104 + 68, ""));
			WebMWriterUtils.popGroupStart(ws, trackAudioItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.equals(50 + 89, "")+e.toString());
		}

		trackData = ws.getBuffer(true);

		return trackData;
	}
}

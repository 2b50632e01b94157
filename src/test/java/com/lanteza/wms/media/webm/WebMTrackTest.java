package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

/** WebM track entries written by WebMUtils through the EBML writer and read back through the EBML parser. */
public class WebMTrackTest
{
	@Test
	public void videoAndAudioTracksRoundTrip()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(25.0);
		// 5 bytes are left at the front for the packet header
		byte[] videoTrack = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 5);
		MediaCodecInfoVideo videoBack = WebMUtils.webmTrackToVideoCodecConfig(videoTrack, 5, videoTrack.length - 5);
		assertEquals(640, videoBack.getDisplayWidth());
		assertEquals(640, videoBack.getVideoWidth());
		assertEquals(360, videoBack.getDisplayHeight());
		assertEquals(25.0, videoBack.getFrameRate(), 0.0);

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		byte[] privateData = new byte[300];
		for (int i = 0; i < privateData.length; i++)
			privateData[i] = (byte) i;
		audio.setCodecConfig(privateData);
		byte[] audioTrack = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 2);
		MediaCodecInfoAudio audioBack = WebMUtils.webmTrackToAudioCodecConfig(audioTrack, 2, audioTrack.length - 2);
		assertEquals(2, audioBack.getAudioChannels());
		assertEquals(48000, audioBack.getAudioSampleFrequency());
		// 300 bytes need a 2 byte element size
		assertArrayEquals(privateData, audioBack.getCodecConfig());
	}
}

/*
 * Describes one output of a name group: the destination name it maps to, whether its audio and
 * video are included, and the media list rendition that announces it. getAudioCodec and
 * geVideoCodec work out the codec the destination will carry, following passthrough to the
 * source's codec, and return -1 when it cannot be found. checkRediness fills the rendition's name,
 * bitrates, codec ids and size from the destination settings and the transcoding session. It
 * reports anything still unknown into a shared readiness object and latches isAllReady once
 * nothing is missing. The lock is normally replaced by the owning group's lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Cleared by the group's validateMembers when the destination disables this track; while it is
	 * false, codec lookups return -1 and the readiness check skips the track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Once true, checkRediness returns at once, so the rendition is no longer refreshed.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 if audio is off, if either the stream destination or the session destination is
	 * not found, or if the destination has no audio settings. A passthrough destination yields the
	 * session's source audio codec instead of the passthrough value.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		if(isAudio)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession =  liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcoderSession.getSessionDestination(name);

			if (destination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
				if (dstAudio != null)
				{
					audioCodec = dstAudio.getCodec();
					if(audioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
						audioCodec = transcoderSession.getSourceAudioCodec();
				}
			}
		}
		
		return audioCodec;
	}

	/**
	 * Follows the same rules as getAudioCodec for the video track, turning passthrough into the
	 * session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		if(isVideo)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession =  liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcoderSession.getSessionDestination(name);
			if (destination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
				if (dstVideo != null)
				{
					videoCodec = dstVideo.getCodec();
					if(videoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
						videoCodec = transcoderSession.getSourceVideoCodec();
				}
			}
		}
		
		return videoCodec;
	}

	/**
	 * Each call refreshes the rendition and sets flags in rediness for anything still unknown.
	 * Flags are only ever set, never cleared, so one shared rediness collects the misses of all
	 * members; nothing happens when either destination lookup fails.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			if(isAllReady)
				return;
		}
		
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		TranscoderSession transcoderSession =  liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination = transcoderSession.getSessionDestination(name);

		if (destination != null && sessionDestination != null)
		{
			// The rendition name is the destination stream extension directly followed by the
			// destination stream name.
			String dstFilename = sessionDestination.getDstStreamExt() + "" + sessionDestination.getDstStreamName();
			mediaListRendition.setName(dstFilename);
			
			boolean isAudioBitrateMissing = false;
			boolean isVideoBitrateMissing = false;
			boolean isAudioCodecIdMissing = false;
			boolean isVideoCodecIdMissing = false;
			boolean isVideoSizeMissing = false;
			
			if (destination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
				if (dstAudio != null)
				{
					int audioCodec = dstAudio.getCodec();
					// Passthrough: the bitrate and codec id come from the source as seen by the
					// session, and each is marked missing while the session does not have it yet.
					if(audioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
					{
						if (transcoderSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
						else
							isAudioBitrateMissing = true;
						
						int srcAudioCodec = transcoderSession.getSourceAudioCodec();
						
						// A value of -1 means the source codec is not known yet. Codecs 10 and 2
						// need the session's codec info for a full codec id, while other codecs
						// get an id built from the codec number alone.
						if (srcAudioCodec != -1)
						{
							if (srcAudioCodec == 10)
							{
								MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									isAudioCodecIdMissing = true;
							}
							else if (srcAudioCodec == 2)
							{
								MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									isAudioCodecIdMissing = true;
							}
							else
							{
								// codec id derived from the codec number alone
								MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(srcAudioCodec);
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
							}
						}
						else
							isAudioCodecIdMissing = true;
					}
					else if (audioCodec == 10 || audioCodec == 9)
					{
						int bitrate = dstAudio.getBitrate();
						if(bitrate > 0)
							mediaListRendition.setBitrateAudio(bitrate);
						else
							isAudioBitrateMissing = true;

						MediaCodecInfoAudio codecInfoAudio = null;
						
						TranscoderSessionAudioEncode audioCodecInfo = transcoderSession.getSessionAudio().getEncode(name);
						if(audioCodecInfo != null)
							codecInfoAudio = audioCodecInfo.getCodecInfo();
				
						if (codecInfoAudio != null)
							mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
						else
							isAudioCodecIdMissing = true;
					}
					else
					{
						// Any other codec: the id is built from the number alone, and a bitrate of
						// zero or less counts as missing.
						int bitrate = dstAudio.getBitrate();
						if(bitrate > 0)
							mediaListRendition.setBitrateAudio(bitrate);
						else
							isAudioBitrateMissing = true;
						
						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
					}
				}
				else
				{
					// The destination has no audio settings, so audio is not reported as missing;
					// the matching video case below marks all video values missing instead.
					isAudioBitrateMissing = false;
					isAudioCodecIdMissing = false;
				}
			}

			if (destination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
				if (dstVideo != null)
				{
					int videoCodec = dstVideo.getCodec();
					// Passthrough video: the size is known only through session codec info for
					// codec 7. Other source codecs set only an id, and their size is neither set
					// nor flagged as missing.
					if(videoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
					{
						if (transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
						else
							isVideoBitrateMissing = true;
						
						int srcVideoCodec = transcoderSession.getSourceVideoCodec();
						
						if (srcVideoCodec != -1)
						{
							if (srcVideoCodec == 7)
							{
								MediaCodecInfoVideo codecInfo = transcoderSession.getSessionVideo().getCodecInfo();
								if (codecInfo != null)
								{
									mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
									mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
								}
								else
								{
									isVideoCodecIdMissing = true;
									isVideoSizeMissing = true;
								}
							}
							else
							{
								// codec id derived from the codec number alone
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(srcVideoCodec);
								mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
							}
						}
						else
						{
							isVideoCodecIdMissing = true;
							isVideoSizeMissing = true;
						}
					}
					else if (videoCodec == 7 || videoCodec == 8)
					{
						int bitrate = dstVideo.getBitrate();
						if(bitrate > 0)
							mediaListRendition.setBitrateVideo(bitrate);
						else
							isVideoBitrateMissing = true;

						MediaCodecInfoVideo codecInfoVideo = null;

						TranscoderSessionVideoEncode videoCodecEnc = transcoderSession.getSessionVideo().getEncode(name);
						if(videoCodecEnc != null)
							codecInfoVideo = videoCodecEnc.getCodecInfo();
				

						if (codecInfoVideo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
							mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
						}
						else
						{
							isVideoCodecIdMissing = true;
							isVideoSizeMissing = true;
						}
					}
					else
					{
						// Any other video codec: no size is set and none is flagged as missing.
						int bitrate = dstVideo.getBitrate();
						if(bitrate > 0)
							mediaListRendition.setBitrateVideo(bitrate);
						else
							isVideoBitrateMissing = true;
						
						MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
						codecInfoVideo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
					}
				}
				else
				{
					isVideoBitrateMissing = true;
					isVideoCodecIdMissing = true;
					isVideoSizeMissing = true;
				}
			}
			
			// Audio and video bitrate misses share a single flag in rediness.
			if (isAudioBitrateMissing || isVideoBitrateMissing)
				rediness.bitrateMissing = true;
			
			if (isAudioCodecIdMissing)
				rediness.audioCodecIdMissing = true;
			
			if (isVideoCodecIdMissing)
				rediness.videoCodecIdMissing = true;
			
			if (isVideoSizeMissing)
				rediness.sizeMissing = true;
		
			// isAllReady latches only when this member lacked nothing. A disabled destination or a
			// track that is switched off counts as nothing missing for that track.
			synchronized(lock)
			{
				if(!isAudioBitrateMissing && !isAudioCodecIdMissing && !isVideoBitrateMissing && !isVideoCodecIdMissing && !isVideoSizeMissing)
					isAllReady = true;
			}
		}
	}
	
	/**
	 * Returns the member name with a fixed token replaced by streamName, putting a fixed prefix in
	 * front first when the name is null.
	 */
	public String getName(String streamName)
	{
		String mappedMemberName = getName();
		if(mappedMemberName == null)
		{
			mappedMemberName = FileChunk.equals(111 + 55, "") + name;
		}
		
		mappedMemberName = mappedMemberName.replace(Base64.copyValueOf("", -8 - -26), streamName);
		return mappedMemberName;
	}

	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Returns the held rendition object itself, not a copy, so callers change the member's own
	 * rendition.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
}

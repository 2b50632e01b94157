/*
 * Receives repeater messages for a live stream and rebuilds each video message in a buffer until
 * it is complete. A complete message is decoded into a SanJoseRepeaterHolder, and its action is
 * replayed on the stream's LiveStreamPacketizerSanJose. init resolves the stream name and
 * packetizer id that every later call uses. The first video payload after init, close or
 * resetTimecodes removes and recreates the packetizer as a repeater edge. Audio and data payloads
 * are only counted against their expected size and are never forwarded.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Holds the message being rebuilt, sized to its expected length; it is null between messages.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Rises for each TS or metadata message and returns to zero on a chunk end or a reset.
	 */
	private int pendingCount = 0;
	/**
	 * When true, the next video payload recreates the packetizer before it copies any bytes.
	 */
	private boolean firstVideoPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();

		this.streamName = this.stream.getName();
		// The resolved name becomes the key for looking up, recreating and removing the
		// packetizer.
		MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);
		String casterStreamName = item.getName();

		// If the caster name contains the marker, it is decoded as a URL; otherwise the caster
		// name is used as it is.
		if (casterStreamName.indexOf(FileChunk.equals(47 * 53, "")) >= 0)
		{
			String liveRepeatStreamName = LiveMediaStreamURL.decodeURLToStreamName(casterStreamName);
			// If decoding returns null, the name stays the full stream name set above, not the
			// caster name.
			if (liveRepeatStreamName != null)
				this.streamName = liveRepeatStreamName;
		}
		else
		{
			this.streamName = casterStreamName;
		}


		this.packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins application, instance and stream names to give context to each log line.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamName;
	}

	/**
	 * Drops any partly built message so that the next video payload starts a new one at offset 0,
	 * and re-arms the packetizer refresh.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(19 - -61, "") + getContextStr() + "" + packetizerId);
		this.videoBuffer = null;
		pendingCount = 0;
		firstVideoPending = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 29 - 27) + getContextStr() + "" + streamName + "" + packetizerId);
		// Removes the packetizer under the resolved name before the reassembly state is cleared.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removes the packetizer and fetches it again under the map's packetizer lock, so other
	 * holders of that lock never see the gap between the two steps, then marks the new instance as
	 * a repeater edge.
	 */
	private final void refreshRepeaterEdge()
	{
		MediaStreamMap streamMap = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.equals(-32 - -49, "") + getContextStr() + "" + this.streamName + "" + packetizerId);
		synchronized (streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerId);

			ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
			packetizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still expected; with expectedSize 100 and a level of 40 it returns 60.
	 */
	public int getAudioMissing(int expectedSize)
	{
		return expectedSize - super.audioLevel;
	}

	public int getDataMissing(int expectedSize)
	{
		return expectedSize - super.dataLevel;
	}

	public int getVideoMissing(int expectedSize)
	{
		return expectedSize - super.videoLevel;
	}

	/**
	 * Audio bytes are discarded and only the fill level is kept: payloads of 60 then 40 against
	 * 100 give 60, then 100, which wraps to 0.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int expectedSize, long ts)
	{
		super.audioLevel += len;
		if (super.audioLevel >= expectedSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int len, int expectedSize, long ts)
	{
		super.dataLevel += len;
		if (super.dataLevel >= expectedSize)
			super.dataLevel = 0;
	}

	/**
	 * Allocates only at the start of a message, and zeroes the level so that the first copy lands
	 * at offset 0.
	 */
	private final void ensureVideoBuffer(int expectedSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[expectedSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int len, int expectedSize, long ts)
	{
		if (firstVideoPending)
		{
			refreshRepeaterEdge();
			firstVideoPending = false;
		}
		ensureVideoBuffer(expectedSize);

		try
		{
			// Appends the payload at the current fill level, so the pieces come together in
			// arrival order.
			System.arraycopy(buffer, offset, this.videoBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(893 / 222, "") + getContextStr() + "" + this.packetizerId + FileChunk.equals(80 + 120, "") + e.toString());
		}

		super.videoLevel += len;

		int repeaterType = -1;
		try
		{
			// A message counts as complete once the pieces reach expectedSize, for example 600
			// plus 400 against 1000.
			if (super.videoLevel >= expectedSize && videoBuffer != null)
			{

				MediaStreamMap streamMap = this.stream.getStreams();

				ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(this.streamName, this.packetizerId, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) packetizer;
					// Records the current time on the packetizer each time a complete message
					// arrives.
					liveStreamPacketizerSanJose.touch(System.currentTimeMillis());

					// Decodes the whole buffer; a null holder means nothing is replayed for this
					// message.
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						switch (repeaterType)
						{
							case SanJoseRepeaterHolder.REPEATER_START:
								liveStreamPacketizerSanJose.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case SanJoseRepeaterHolder.REPEATER_END:
								pendingCount = 0;
								liveStreamPacketizerSanJose.endChunkTS(holder.getTimecode());
								break;
							case SanJoseRepeaterHolder.REPEATER_TS:
								pendingCount++;
								liveStreamPacketizerSanJose.addToChunkTS(holder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_RESET:
								liveStreamPacketizerSanJose.resetStream();
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								liveStreamPacketizerSanJose.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								liveStreamPacketizerSanJose.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;

							case SanJoseRepeaterHolder.REPEATER_METADATA:
								pendingCount++;
								liveStreamPacketizerSanJose.setMetaData(holder.getHolder());

								break;
							case SanJoseRepeaterHolder.REPEATER_MSG:
								String marker = holder.getRepeaterMessage();
								// On this marker message, the packetizer is recreated in the same
								// way as refreshRepeaterEdge; the new reference is used only for
								// the rest of this call.
								if (marker.equals(FileChunk.equals(51 * 39, "")))
								{
									synchronized (streamMap.getLiveStreamPacketizerLock())
									{
										streamMap.removeLiveStreamPacketizer(streamName, packetizerId);

										packetizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
										packetizer.setRepeaterEdge(true);
										liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) packetizer;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 19 - -42) + repeaterType + "" + getContextStr() + "" + packetizerId + "");
								break;
						}
					}

				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 21 * 47) + repeaterType + "" + getContextStr() + "" + packetizerId + Base64.copyValueOf("", 39 * 25) + e.toString());
		}

		// After a complete message the buffer and level are cleared, even when decoding or
		// replaying threw, so the next payload starts a fresh message.
		if (super.videoLevel >= expectedSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

}

/*
 * Turns the packets read for one chunk into output blocks on a LiveStreamPacketizerCupertinoChunk.
 * fillChunk picks the stream mode, writes a leading header, and then walks the packets in order.
 * Audio (type 8) is buffered into groups of audioGroupCount and each group is flushed as one
 * block. Any non-audio packet first flushes the pending audio, video (type 9) becomes TS, and data
 * packets (type 18 or 15) are offered to the application's listener for ID3 frames. The one
 * tsPacketizer keeps state, such as video codec config and counters, across calls unless
 * onChunkStartResetCounter resets the counters on each chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one VOD chunk from the packets a file reader read for it: a transport stream (PAT/PMT, video,
 * grouped audio, ID3 data) when the chunk carries video, else raw AAC (ADTS) or MP3 frames.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Values of zero or below fall back to 1, which flushes every audio packet as a block of
		// its own.
		this.audioGroupCount = audioGroupCount > 0 ? audioGroupCount : 1;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem,
			boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec,
			ID3Frames id3Header, ID3Frames id3Footer)
	{
		// Raw audio is chosen when audio-only output is requested or videoCodec is -1. In that
		// case audioCodec 2 selects MP3 and any other value selects AAC.
		boolean rawAudio = audioOnly || videoCodec == -1;
		int streamMode = !rawAudio ? LiveStreamPacketizerCupertino.STREAMMODE_TS
				: (audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC);
		chunk.setStreamMode(streamMode);

		// The chunk start is scaled by 90 into the same clock as getTimecode90, so a start of 2000
		// gives 180000. When there are packets, the first packet's own timecode90 replaces it.
		long start90 = chunk.getStartTimecode() * 90L;
		if (!packets.isEmpty())
			start90 = packets.get(0).getTimecode90();

		if (onChunkStartResetCounter)
			tsPacketizer.resetCounters();

		// Raw audio begins with an ID3 tag header stamped with the start time. TS output begins
		// with the header built for the two codecs.
		if (rawAudio)
			add(chunk, tsPacketizer.getAudioID3TagHeader(start90), 0);
		else
			add(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec), 0);

		// Header ID3 frames are written before any media, and only when data events are on and the
		// frames are not empty.
		if (enableDataEvents && id3Header != null && !id3Header.isEmpty())
			add(chunk, rawAudio ? tsPacketizer.dataPacketsToAAC(id3Header) : tsPacketizer.dataPacketsToTS(id3Header, start90), 0);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			int type = packet.getType();
			// Audio is only buffered at this point. With a count of 3, for example, packets a1, a2
			// and a3 become one block while a4 waits for the next group.
			if (type == 8)
			{
				audioGroup.add(holder);
				if (audioGroup.size() >= audioGroupCount)
					flushAudio(chunk, audioGroup, rawAudio);
				continue;
			}

			// Flushing pending audio before any other packet keeps the blocks in arrival order.
			flushAudio(chunk, audioGroup, rawAudio);
			if (type == 9)
			{
				// Video is skipped entirely when the output is raw audio.
				if (rawAudio)
					continue;
				// Codec config packets are fed to the packetizer for use by later frames, and they
				// add no block and no count.
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				byte[] ts = tsPacketizer.videoPacketToTS(holder);
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				// dataSize grows by the size of the source packet, not by the number of TS bytes
				// produced.
				add(chunk, ts, packet.getSize());
			}
			else if ((type == 18 || type == 15) && enableDataEvents && appContext != null)
			{
				ID3Frames id3Frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, false, packet, id3Frames);
				// Nothing is written unless the listener added at least one frame.
				if (id3Frames.getSize() > 0)
					add(chunk, rawAudio ? tsPacketizer.dataPacketsToAAC(id3Frames) : tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90()), 0);
			}
		}
		// A trailing partial group, such as 2 packets when the count is 3, is flushed here so that
		// no audio is lost.
		flushAudio(chunk, audioGroup, rawAudio);

		if (enableDataEvents && id3Footer != null && !id3Footer.isEmpty())
		{
			// Footer frames are stamped at the chunk's end, (start + duration) * 90, rather than
			// at the last packet's time.
			long end90 = (chunk.getStartTimecode() + chunk.getDuration()) * 90L;
			add(chunk, rawAudio ? tsPacketizer.dataPacketsToAAC(id3Footer) : tsPacketizer.dataPacketsToTS(id3Footer, end90), 0);
		}
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, boolean rawAudio)
	{
		if (audioGroup.isEmpty())
			return;
		int dataLen = 0;
		for (CupertinoPacketHolder holder : audioGroup)
			dataLen += holder.getPacket().getSize();
		byte[] bytes = rawAudio ? tsPacketizer.audioPacketsToAAC(audioGroup) : tsPacketizer.audioPacketsToTS(audioGroup);
		// A null result adds no block and no audio count, but the group is still cleared
		// afterwards.
		if (bytes != null)
			chunk.incAudioCount();
		add(chunk, bytes, dataLen);
		audioGroup.clear();
	}

	/**
	 * Adds the whole array as one block and credits dataLen source bytes. Null bytes add nothing
	 * to either total.
	 */
	private static void add(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes, int dataLen)
	{
		if (bytes == null)
			return;
		chunk.addBlock(bytes, 0, bytes.length);
		chunk.incDataSize(dataLen);
	}
}

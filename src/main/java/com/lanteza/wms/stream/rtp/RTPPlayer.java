/*
 * One player serves one MediaStreamRTPPlay and reaches the RTPStream through its parent stream on
 * every call. play works inside lock and chooses live or VOD according to the RTPStream. For live,
 * it takes packets of the same-named stream in the same map by sequence number and sends codec
 * config first, once. For VOD, it reads the media reader through a PlaylistCursor up to a time
 * limit that moves with the wall clock. Packets go to the single stream track if there is one,
 * otherwise by type to the audio or video track, and every packetizer is flushed at the end.
 * reset, setPaused and resetVODThrottling change the state that play reads.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the packets of the stream that an RTP session plays to the packetizers of its RTP tracks: the new packets of the
 * live stream of the same name (from its last key frame on the first call), or the packets of the stream's media reader
 * paced by the clock from the play start (VOD).
 */
public class RTPPlayer
{
	/**
	 * Milliseconds read ahead of the clock position. Example: 3 s after a start at TC 0, packets
	 * up to TC 4000 are read.
	 */
	public static final int VODBUFFERAHEAD = 1000;

	private MediaStreamRTPPlay parent = null;
	/**
	 * Guards all the playback state below; setLock replaces it with an object the caller provides.
	 */
	private Object lock = new Object();
	/**
	 * Sequence number of the last live packet sent. -1 means none yet, which makes the next live
	 * read begin at the last key frame.
	 */
	private long lastSeq = -1;
	private boolean sentAudioConfig = false;
	private boolean sentVideoConfig = false;
	private boolean paused = false;
	/**
	 * VOD timecode in ms that lines up with vodPlayStartTime on the wall clock.
	 */
	private long vodStartTC = 0;
	/**
	 * -1 until pacing is set and again after reset; getVODPackets then restarts pacing at the
	 * RTPStream's VOD start.
	 */
	private long vodPlayStartTime = -1;
	/**
	 * Wall time at which the current pause began, or -1 while playing.
	 */
	private long vodPauseTime = -1;
	/**
	 * Kept across calls so each read goes on from where the last one stopped. It is set to null
	 * whenever pacing changes and rebuilt on the next VOD read.
	 */
	private PlaylistCursor vodCursor = null;

	public RTPPlayer(MediaStreamRTPPlay parent)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	private RTPStream getRTPStream()
	{
		IMediaStream stream = parent.getParent();
		return stream == null ? null : stream.getRTPStream();
	}

	private static int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// 1 when the track or its packetizer is missing.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	/** The packets of the first duration milliseconds of the VOD stream from its start time; the reader is left where it was. */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int duration)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return packets;

		// The reader's position is saved and restored around the read inside lock, so play cannot
		// read from the reader at the same time.
		synchronized (lock)
		{
			IMediaReaderStreamPosition streamPos = reader.getStreamPosition();
			PlaylistCursor cursor = new PlaylistCursor();
			// Example: a VOD start of 5000 with a duration of 2000 reads up to TC 7000.
			cursor.getWriteControl().setMaxTC(rtpStream.getVODStartTimeTC() + duration);
			// The new long[8] is a scratch array whose contents are discarded.
			reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
			reader.setStreamPosition(streamPos);
		}
		return packets;
	}

	/** Paces the VOD packets from now on as if the packet at startTC goes out now. */
	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodStartTC = startTC;
			vodPlayStartTime = System.currentTimeMillis();
			vodCursor = null;
		}
	}

	public void setPaused(boolean paused)
	{
		synchronized (lock)
		{
			long now = System.currentTimeMillis();
			if (paused && !this.paused)
				vodPauseTime = now;
			else if (!paused && this.paused && vodPlayStartTime >= 0 && vodPauseTime >= 0)
			{
				// Moves the start forward by the length of the pause, so the read limit carries on
				// from where it stopped. Example: start 1000, pause at 4000 and resume at 9000
				// move the start to 6000, so the elapsed time is again 3000. If pacing was reset
				// during the pause, max() counts only the time since that reset.
				vodPlayStartTime += now - Math.max(vodPauseTime, vodPlayStartTime);
				// Dropped so the next VOD read builds a new cursor.
				vodCursor = null;
			}
			// Cleared on every call that is not a pause, so the next pause records a fresh time.
			if (!paused)
				vodPauseTime = -1;
			this.paused = paused;
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			sentAudioConfig = false;
			sentVideoConfig = false;
			// vodStartTC and paused are left as they are; the next VOD read restarts pacing from
			// the RTPStream's VOD start time.
			vodPlayStartTime = -1;
			vodCursor = null;
		}
	}

	private List<AMFPacket> getLivePackets(IMediaStream source)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		List<AMFPacket> playPackets = source.getPlayPackets();
		if (playPackets == null || playPackets.isEmpty())
			return packets;

		int start = 0;
		// Example: 10 packets with the last key frame at index 6 start sending at 6. With no key
		// frame, start is 10 and lastSeq becomes the last packet's seq, so this call sends nothing
		// and later calls send only newer packets.
		if (lastSeq < 0)
		{
			// start with the last key frame, or with what comes next if there is no video
			start = playPackets.size();
			for (int i = playPackets.size() - 1; i >= 0; i--)
			{
				AMFPacket packet = playPackets.get(i);
				if (packet.getType() == 9 && FLVUtils.isVideoKeyFrame(packet))
				{
					start = i;
					break;
				}
			}
			if (start == playPackets.size())
				lastSeq = playPackets.get(start - 1).getSeq();
		}

		for (int i = start; i < playPackets.size(); i++)
		{
			AMFPacket packet = playPackets.get(i);
			// Packets at or below lastSeq were already sent on an earlier call.
			if (packet.getSeq() <= lastSeq)
				continue;
			packets.add(packet);
			lastSeq = packet.getSeq();
		}
		return packets;
	}

	private List<AMFPacket> getVODPackets(RTPStream rtpStream)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return packets;

		// First VOD read after construction or reset: pacing starts now at the RTPStream's VOD
		// start. resetVODThrottling takes lock again, which Java allows for a thread that already
		// holds it.
		if (vodPlayStartTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());
		if (vodCursor == null)
			vodCursor = new PlaylistCursor();

		// Example: start TC 10000 and 2500 ms since the play start give a limit of 10000 + 2500 +
		// 1000 = 13500.
		long maxTC = vodStartTC + (System.currentTimeMillis() - vodPlayStartTime) + VODBUFFERAHEAD;
		long vodPlayLen = rtpStream.getVODPlayLen();
		// A play length of 3000 in the same example caps the limit at 13000; a length of 0 or less
		// sets no cap.
		if (vodPlayLen > 0 && maxTC > vodStartTC + vodPlayLen)
			maxTC = vodStartTC + vodPlayLen;
		vodCursor.getWriteControl().setMaxTC(maxTC);
		reader.writePackets(packets, vodCursor, vodCursor.getWriteControl(), vodCursor.getWriteResults(), new long[8], null);
		if (!packets.isEmpty())
			rtpStream.setVODLastTimeTC(packets.get(packets.size() - 1).getAbsTimecode());
		return packets;
	}

	private int sendPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// With no packetizer the packet is dropped and counts as 0.
		if (packetizer == null)
			return 0;
		return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
	}

	/** Sends what is due to the tracks' packetizers (interleaved on out, or over UDP when out is null): the number of packets written. */
	public int play(OutputStream out)
	{
		IMediaStream stream = parent.getParent();
		RTPStream rtpStream = getRTPStream();
		if (stream == null || rtpStream == null)
			return 0;

		int count = 0;
		synchronized (lock)
		{
			// While paused nothing is read. For live, lastSeq stays as it is, so resuming goes on
			// from the next newer packet in the list.
			if (paused)
				return 0;

			RTPTrack streamTrack = rtpStream.getStreamTrack();
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			RTPTrack videoTrack = rtpStream.getVideoTrack();

			List<AMFPacket> packets = null;
			if (rtpStream.isLive())
			{
				// The live source is the stream of the same name in the same map; if it is absent,
				// nothing is sent.
				IMediaStream source = stream.getStreams().getStream(stream.getName());
				if (source == null)
					return 0;
				packets = getLivePackets(source);
				if (!packets.isEmpty())
				{
					long timecode = packets.get(0).getAbsTimecode();
					// Config packets for the first packet's timecode go out ahead of it, on the
					// stream track if there is one and otherwise on the matching track. Both flags
					// are set after the first non-empty batch even if no config existed, so no
					// config goes out later until reset.
					if (!sentVideoConfig && source.getVideoCodecConfigPacket(timecode) != null)
						count += sendPacket(out, stream, streamTrack != null ? streamTrack : videoTrack, source.getVideoCodecConfigPacket(timecode));
					if (!sentAudioConfig && source.getAudioCodecConfigPacket(timecode) != null)
						count += sendPacket(out, stream, streamTrack != null ? streamTrack : audioTrack, source.getAudioCodecConfigPacket(timecode));
					sentVideoConfig = true;
					sentAudioConfig = true;
				}
			}
			else
				packets = getVODPackets(rtpStream);

			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				// A single stream track takes every packet type; without one, types other than 8
				// and 9 are dropped.
				if (streamTrack != null)
					count += sendPacket(out, stream, streamTrack, packet);
				else if (type == 8)
					count += sendPacket(out, stream, audioTrack, packet);
				else if (type == 9)
					count += sendPacket(out, stream, videoTrack, packet);
			}

			// Flushed even when nothing was read on this call; a null track or a track without a
			// packetizer is skipped.
			RTPTrack[] tracks = {streamTrack, audioTrack, videoTrack};
			for (RTPTrack track : tracks)
			{
				if (track != null && track.getRTPPacketizer() != null)
					count += track.getRTPPacketizer().flushPackets(out, stream, track);
			}
		}
		return count;
	}
}

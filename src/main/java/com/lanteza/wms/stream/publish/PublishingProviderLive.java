/*
 * Feeds packets from a live stream in the same application instance into a Publisher, rebasing
 * each timecode so that forwarding starts at offset. The constructor records the sequence number
 * and timecode of the newest buffered packet. Each play call then forwards the packets whose
 * sequence number is newer than lastSeq, dropping video until a key frame arrives. On the first
 * call with packets it can back up to an earlier key frame, and then keeps holding back
 * keyFrameLeadTime worth of the newest video. sendPacket sends metadata once, and each codec
 * config packet once, before the first media data.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every timecode after it has been made relative to lastTimecode.
	 */
	private long offset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet handed on; play resumes from the buffer slot just after
	 * it.
	 */
	private long lastSeq = -1;
	/**
	 * Zero point for outgoing timecodes; sendPacket drops anything older than this.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	private boolean waitingForKeyFrame = true;
	private boolean debug = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Wall-clock limit in ms for play; 0 means no limit.
	 */
	private long duration = 0;
	private boolean active = true;
	private long playStartMillis = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Video time in ms between the chosen start key frame and the newest packet at first play;
	 * stays 0 unless backing up found a key frame.
	 */
	private long keyFrameLeadTime = 0;
	
	/**
	 * With no stream or an empty buffer, lastSeq and lastTimecode stay -1 and debug stays false.
	 */
	public PublishingProviderLive(Publisher publisher,long offset,String streamName)
	{
		this.offset = offset;
		this.streamName = streamName;		
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream != null)
		{
			List<AMFPacket> playPackets = stream.getPlayPackets();
			if (playPackets.size() > 0)
			{
				AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
				lastSeq = lastPacket.getSeq();
				lastTimecode = lastPacket.getAbsTimecode();
				debug = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();				
			}			
		}
	}

	public void close()
	{	
	}
	
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long currTimecode = System.currentTimeMillis();
		if (playStartMillis < 0)
			playStartMillis = currTimecode;
		// Example: duration 10000 and first call at 1000 ms makes play return false from 11000 ms
		// onward, and it stays false.
		if (duration > 0 && (currTimecode-playStartMillis)>=duration)
		{
			active = false;
		}
		else
		{
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				List<AMFPacket> playPackets = stream.getPlayPackets();
				if (playPackets.size() > 0)
				{
					if (realTimeStart < 0)
						realTimeStart = currTimecode;
					if (firstPlay)
					{
						// By default, forwarding starts at the newest buffered packet.
						AMFPacket startPacket = playPackets.get(playPackets.size()-1);
						AMFPacket lastKeyFrame = stream.getLastKeyFrame();
						if (startOnPreviousKeyFrame)
						{
							long duration = 0;
							long prevTimecode = -1;
							// Walks video packets from newest to oldest, summing the gaps between
							// them until startOnPreviousBufferTime is reached.
							for(int i1=playPackets.size()-1;i1>=0;i1--)
							{
								AMFPacket pkt = playPackets.get(i1);
								if (pkt != null && pkt.getType() == 9)			// Video
								{
									long timecode = pkt.getAbsTimecode();
									if (prevTimecode >= 0)
									{
										long delta = prevTimecode-timecode;
										if (delta < 0)
											delta = 0;
										// A gap over 1500 ms, such as a stall, counts as one 33 ms
										// frame.
										if (delta > 1500)
											delta = 33;
										duration += delta;
										if (duration >= startOnPreviousBufferTime)
											break;
									}
									prevTimecode = timecode;
									// Set start packet to latest key frame that
									// can be held by the buffer.
									if (FLVUtils.isVideoKeyFrame(pkt))
									{
										startPacket = pkt;
										// Clearing this skips the separate key frame send below,
										// since the start packet is itself a key frame.
										lastKeyFrame = null;
										long lastTimecode = timecode = pkt.getAbsTimecode();
										// Sums the video time from this key frame forward to the
										// newest packet. Example: frames at 1000, 1033, 1066 and
										// 5000 give 33+33+33 (3934 capped), so keyFrameLeadTime is
										// 99.
										for(int i2=i1+1;i2<playPackets.size();i2++)
										{
											AMFPacket nextPkt = playPackets.get(i2);
											if (nextPkt != null && nextPkt.getType() == 9)
											{
												long newTimecode = nextPkt.getAbsTimecode();
												long delta = newTimecode-lastTimecode;
												if (delta < 0)
													delta = 0;
												// Treat large gaps as a single frame
												if (delta > 1500)
													delta = 33;
												timecode += delta;
												lastTimecode = newTimecode;
											}
										}
										keyFrameLeadTime = timecode-pkt.getAbsTimecode(); 
										break;
									}
								}
							}
						}
						if (startPacket != null)
						{
							// One less than the start packet, so that the start packet itself is
							// forwarded by the loop below.
							lastSeq = startPacket.getSeq()-1;
							lastTimecode = startPacket.getAbsTimecode();
						}
						if (lastKeyFrame != null)
						{
							// Without backing up, an empty audio packet and then the last key
							// frame are both stamped at lastTimecode, so each goes out at exactly
							// offset.
							sendPacket(stream,publisher,null,lastTimecode);
							sendPacket(stream,publisher,lastKeyFrame,lastTimecode);
						}
						firstPlay = false;
					}
					AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
					if (lastPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.equals(29 * 11, "")+playPackets.size()+""+lastPacket.getSeq()+""+lastSeq);
						// Assumes consecutive sequence numbers. Example: 100 buffered, newest seq
						// 500, lastSeq 495 gives index 95, so 5 packets are sent. A negative index
						// means lastSeq has left the buffer, so sending restarts at the oldest
						// packet and waits for a key frame.
						int previndex = (int)(playPackets.size() - (lastPacket.getSeq()-lastSeq));
						if (previndex < 0)
						{
							previndex = 0;
							waitingForKeyFrame = true;
						}
						int index=previndex;
						int len = playPackets.size();
						if (keyFrameLeadTime > 0)
						{
							// Hold back the newest packets that cover
							// keyFrameLeadTime worth of video.
							long duration = 0;
							long prevTimecode = -1;
							// Lowers len so that the newest packets, spanning up to
							// keyFrameLeadTime-1 ms of video, wait for a later call. This runs on
							// every call, so the lag holds for the whole session.
							for(int i1=playPackets.size()-1;i1>=0;i1--)
							{
								AMFPacket pkt = playPackets.get(i1);
								if (pkt != null && pkt.getType() == 9)			// Video
								{
									long timecode = pkt.getAbsTimecode();
									if (prevTimecode >= 0)
									{
										long delta = prevTimecode-timecode;
										if (delta < 0)
											delta = 0;
										if (delta > 1500)
											delta = 33;
										duration += delta;
										if (duration >= (keyFrameLeadTime-1))
											break;
										len = i1+1; 
									}
									prevTimecode = timecode;
								}
							}
						}
						while (index < len)
						{
							AMFPacket pack = playPackets.get(index);
							// Only video is gated; audio and data packets pass while waiting for a
							// key frame.
							if (waitingForKeyFrame && pack.getType() == 9)		// Video
							{
								if (FLVUtils.isVideoKeyFrame(pack))
								{
									waitingForKeyFrame = false;
								}
								else
								{
									index++;
									continue;
								}
							}
							sendPacket(stream,publisher,pack,-1);
							lastSeq = pack.getSeq();
							index++;
						}					
					}
				}
			}
			
		}
		
		return active;
	}
	
	private final void sendPacket(IMediaStream stream,Publisher publisher,AMFPacket packet,long absTimecode)
	{
		// Example: lastTimecode 5000, packet at 5200 and offset 100 give 300. Packets before
		// lastTimecode return here before any metadata or config is sent.
		long timecode = (absTimecode<0?packet.getAbsTimecode():absTimecode)-lastTimecode;
		if (timecode < 0)
			return;
		timecode += offset;
		// Runs once, on the first packet that survives the check above. The flag clears even when
		// sending fails or sendOnMetadata is off.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, absTimecode);
						for(AMFPacket metaDataPacket :metaDataPackets)
						{
							if (metaDataPacket != null && metaDataPacket.getSize() > 0)
							{
								byte[]  data = metaDataPacket.getData();
								if (data == null)
									continue;
								if (debug)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.equals(880 / 216, "") + timecode);							
								publisher.addDataData(data, data.length, timecode);
							}
						}																	
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.equals(7 * 31, "")+e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}
		
		// A null packet is mapped to -1.
		switch (packet==null?-1:packet.getType())
		{
			case -1:
				if (debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 30 - -26)+timecode+FileChunk.equals(43 - -30, ""));
				// No packet: send an empty audio packet at this timecode.
				publisher.addAudioData(new byte[0], 0, timecode);
				break;
			case 9:		// Video
				if (debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.equals(39 - 37, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode+""+packet.getSeq());
				if (videoConfigPending)
				{
					// The config is looked up for this packet's own timecode and sent at the same
					// outgoing timecode just before it. The flag clears even when no config
					// exists.
					AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (videoCodecConfigPacket != null)
					{
						publisher.addVideoData(videoCodecConfigPacket.getData(), videoCodecConfigPacket.getSize(), timecode);
					}
					videoConfigPending = false;
				}

				publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
				break;
			case 8:
				if (debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 45 * 47)+timecode+""+packet.getSeq());
				if (audioConfigPending)
				{
					// Same one-time config handling as for video, for the first audio packet.
					AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (audioCodecConfigPacket != null)
					{
						publisher.addAudioData(audioCodecConfigPacket.getData(), audioCodecConfigPacket.getSize(), timecode);
					}
					audioConfigPending = false;
				}
				publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
				break;
			case 18:
			case 15:
				if (debug)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 31 * 51)+timecode+""+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), timecode);
				break;
			default:
				break;
		}
	}
	
	public boolean seek(long timecode)
	{
		return false;	
	}
	
	public boolean seek(long timecode, int flags)
	{
		return false;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

}

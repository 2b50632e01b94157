/*
 * Feeds a live stream's packets and reset commands to its named live packetizers on a thread pool.
 * handlePacket and resetTimecodes append to a queue under lock, and submit this runner only when
 * it is not already scheduled; run drains up to maxCycleCount items per submission. For each item
 * it fetches each packetizer by name from the stream map, and restarts or resets it when the
 * instance or its source stream changed. It also tracks codecs per name and inserts a stored AAC
 * or H.264 config packet before media while config is still owed.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Codec and config state for each packetizer name, used only from run.
	 */
	private Map<String, TranscoderInfo> infos = new HashMap<String, TranscoderInfo>();

	class PacketHolder {
		AMFPacket packet = null;
		int kind = COMMAND_PACKET;
		public PacketHolder(int kind)
		{
			this.kind = kind;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.kind = COMMAND_PACKET;
		}
	}

	/**
	 * A codec of -1 means none has been seen; each need flag stays true until a config has been
	 * sent, or judged unnecessary, for that media type.
	 */
	class TranscoderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}

	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * It is set when run is submitted and cleared after a batch, so enqueuers do not submit again
	 * while one run is pending.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * The batch cap: with 20, counts 1 to 20 may take items and count 21 stops.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * The names are copied once; run later overwrites entries in this same map when a packetizer
	 * instance changes.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}

	public void resetTimecodes()
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
  		synchronized(lock)
		{
  			packetQueue.add(new PacketHolder(packet));
  			if (scheduled == false)
  			{
  				scheduled = true;
  				threadPool.execute(this);
  			}
		}
	}

	private final void scheduleIfPending()
	{
		synchronized(lock)
		{
			if (scheduled == false && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}


	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		// These are resolved once per run. Items are processed only if this runner's stream is the
		// one registered under its name at that moment; otherwise each dequeued item is discarded.
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		IMediaStream activeStream = streams.getStream(streamName);
		while(true)
		{
			LiveStreamPacketizerRunner.PacketHolder holder = null;

			try
			{
	 			while(done == false)
	 			{
	 				holder = null;
	
	 				synchronized(lock)
					{
	 					cycleCount++;
	 					// Empty-queue passes also count, so no more than maxCycleCount items leave
	 					// the queue per run.
	 					if (cycleCount > maxCycleCount)
	 						done = true;
	 					else if (packetQueue.size() > 0)
	 						holder = packetQueue.remove(0);
	 					else
	 						done = true;
	 				}

	 				if (stream == activeStream && holder != null)
	 				{
	 					for(String packetizerName : packetizerNames)
	 					{
	 						ILiveStreamPacketizer previousPacketizer = packetizers.get(packetizerName);
	 						// This is the current instance from the map; a null result skips this
	 						// name for the item.
	 						ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	 						
	 						if (packetizer == null)
								continue;
	 						
	 						TranscoderInfo info = infos.get(packetizerName);
	 						if (info == null)
	 						{
								info = new TranscoderInfo();
	 							infos.put(packetizerName, info);
	 						}

	 						// A new instance is started and owes config again; the same instance
	 						// fed from another stream is reset instead.
	 						if (packetizer != previousPacketizer)
							{
	 							packetizer.startStream(stream);
	 							packetizers.put(packetizerName, packetizer);
	 							info.needAudioConfig = true;
	 							info.needVideoConfig = true;
							}
	 						else if (packetizer.getStartStream() != stream)
								resetPacketizer(packetizer, info);

	 						if (holder.kind == COMMAND_PACKET)
	 						{
	 							boolean forceReset = false;
	 							int pktType = holder.packet.getType();
	 							if (pktType == 8)
	 							{
	 								if (holder.packet.getSize() > 0)
	 								{
	 									int pktACodec = FLVUtils.getAudioCodec(holder.packet);
	 									// The first codec is recorded. A later change, e.g. 7 then
	 									// 2, forces a reset, and the next non-empty packet records
	 									// 2.
	 									if (info.audioCodec < 0)
	 										info.audioCodec = pktACodec;
	 									else if (info.audioCodec != pktACodec)
	 										forceReset = true;
	 								}
	 							}
	 							else if (pktType == 9)
	 							{
	 								if (holder.packet.getSize() > 0)
	 								{
	 									int pktVCodec = FLVUtils.getVideoCodec(holder.packet);
	 									if (info.videoCodec < 0)
	 										info.videoCodec = pktVCodec;
	 									else if (info.videoCodec != pktVCodec)
	 										forceReset = true;
	 								}
	 							}
	
	 							if (forceReset)
	 								resetPacketizer(packetizer, info);
	 							
	 							AMFPacket cfgPacket = null;
	 							if (info.needAudioConfig || info.needVideoConfig)
	 							{
	 								if (info.needAudioConfig && pktType == 8)
	 								{
	 									info.needAudioConfig = false;
	 									// An empty packet keeps the flag set, so the next audio
	 									// packet tries again.
	 									if (holder.packet.getSize() <= 0)
	 									{
	 										info.needAudioConfig = true;
	 									}
	 									else
	 									{
	 										int pktACodec = FLVUtils.getAudioCodec(holder.packet);
	 										// 10 is AAC
	 										if (pktACodec == 10 && FLVUtils.isAudioCodecConfig(holder.packet) == false)
	 										{
	 											// Non-config AAC needs the stored config for this
	 											// timecode first; if none is found, the flag stays
	 											// set for the next audio packet.
	 											cfgPacket = stream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
	 											if (cfgPacket == null)
	 												info.needAudioConfig = true;
											}
	 									}
	 								}
	 								else if (info.needVideoConfig && pktType == 9)
	 								{
	 									info.needVideoConfig = false;
	 									if (holder.packet.getSize() <= 0) {
	 										info.needVideoConfig = true;
	 									}
	 									else
	 									{
	 										int pktVCodec = FLVUtils.getVideoCodec(holder.packet);
	 										// 7 is H.264/AVC
	 										if (pktVCodec == 7 && FLVUtils.isVideoCodecConfig(holder.packet) == false)
	 										{
 	 											cfgPacket = stream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
	 											if (cfgPacket == null)
	 												info.needVideoConfig = true;
	 										}
	 									}
	 								}
	 							}

	 							// The new packet carries the config's bytes stamped with the media
	 							// packet's timecode, and cfgPacket is not changed here.
	 							if (cfgPacket != null)
		 						{
									AMFPacket cpktCopy = new AMFPacket(cfgPacket.getType(), cfgPacket.getSrc(), cfgPacket.getSize());
									cpktCopy.setAbsTimecode(holder.packet.getAbsTimecode());
									cpktCopy.addData(cfgPacket.getData(), 0, cfgPacket.getSize());
									packetizer.handlePacket(stream, cpktCopy);
								}

	 							// It is forwarded with no further checks, after any config copy.
	 							packetizer.handlePacket(stream, holder.packet);
	 						}
	 						else if (holder.kind == COMMAND_RESETSTREAM)
	 						{
	 							resetPacketizer(packetizer, info);
	 						}
	 					}
	 				}
	 			}
	
	 			// Resubmits only when items remain, so long queues are handled across several
	 			// runs.
	 			synchronized(lock)
	 			{
	 	 			scheduled = false;
	 	 			scheduleIfPending();
	 			}

				break;
			}
			catch (Exception e)
			{
				// Logged without a stack trace; the dequeued item is lost and draining resumes
				// with the same counters.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.equals(1289 / 207, "")+e.toString());
			}
		}
	}

	/**
	 * Clearing the state first makes the next packets learn codecs again and resend config.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo info)
	{
		info.reset();
		packetizer.resetStream(stream);
	}
}

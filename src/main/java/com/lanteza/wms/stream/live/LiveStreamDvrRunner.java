/*
 * Feeds a live stream's packets and control commands to a set of named DVR recorders on a thread
 * pool. handlePacket, resetTimecodes and close only append to a queue under lock, and submit this
 * runner if it is not already scheduled. run then drains the queue in bounded batches and visits
 * every recorder name for each item. For each recorder it tracks codecs and whether codec config
 * is still owed, and inserts a stored AAC or H.264 config packet ahead of media when a recorder is
 * new or reset. Packets go out only while that recorder's license holder is valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> clazz = LiveStreamDvrRunner.class;
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	private ThreadPool threadPool = null;
	/**
	 * Holds the recorder instance seen last for each name; run compares it with the stream's
	 * current recorder to detect a replacement, and writes the new one back into this same
	 * caller-supplied map from the pool thread.
	 */
	private Map<String, ILiveStreamDvrRecorder> recorders = null;
	/**
	 * Codec and config state for each recorder name; it is created lazily in run and used only
	 * there.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();

	/**
	 * A queue entry: either a media packet with kind COMMAND_PACKET, or a bare command kind whose
	 * packet stays null.
	 */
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
	 * A codec of -1 means none has been seen yet; each need flag stays true until a config has
	 * been sent, or judged unnecessary, for that media type.
	 */
	class RecorderInfo {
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
	 * True from the moment run is submitted to the pool until it finishes a batch; every
	 * submission in this class checks it first, so a second run is not queued while one is
	 * pending.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Caps how many queue items one run handles. With 20, items are taken on counts 1 to 20 and
	 * count 21 ends the batch.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> recorderNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * The names are copied once, so run visits only these names, while it updates entries for them
	 * in the map itself.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> recorders)
	{
		this.recorders = recorders;
		recorderNames.clear();
		recorderNames.addAll(recorders.keySet());
	}

	/**
	 * The reset is queued rather than applied at once, so it takes effect in order after the
	 * packets already queued.
	 */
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

	/**
	 * It is called from run while lock is already held; Java monitors are reentrant, so the nested
	 * block does not block.
	 */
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
		// These are local, so every submission starts a fresh batch count.
		int cycleCount = 0;
		boolean done = false;
		while(true)
		{
			LiveStreamDvrRunner.PacketHolder holder = null;

			try
			{
	 			while(done == false)
	 			{
	 				holder = null;
	
	 				synchronized(lock)
					{
	 					cycleCount++;
	 					// The count rises on every pass, including the pass that finds the queue
	 					// empty, so at most maxCycleCount items are taken per run.
	 					if (cycleCount > maxCycleCount)
	 						done = true;
	 					else if (packetQueue.size() > 0)
	 						holder = packetQueue.remove(0);
	 					else
	 						done = true;
	 				}

	 				if (holder != null)
	 				{
	 					for(String recorderName : recorderNames)
	 					{
	 						ILiveStreamDvrRecorder previousRecorder = recorders.get(recorderName);
	 						// recorders holds the instance from the previous pass; the stream may
	 						// have replaced it since, and a null here skips this name for the
	 						// item.
	 						ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(recorderName);
	 						
	 						if (recorder == null)
								continue;
	 						
	 						RecorderInfo recorderInfo = recorderInfos.get(recorderName);
	 						if (recorderInfo == null)
	 						{
	 							recorderInfo = new RecorderInfo();
	 							recorderInfos.put(recorderName, recorderInfo);
	 						}

	 						// A new instance is started on this stream and must receive codec
	 						// config again; the same instance now bound to another stream is reset
	 						// instead.
	 						if (recorder != previousRecorder)
							{
	 							recorder.startStream(stream);
	 							recorders.put(recorderName, recorder);
	 							recorderInfo.needAudioConfig = true;
	 							recorderInfo.needVideoConfig = true;
							}
	 						else if (recorder.getStream() != stream)
	 							resetRecorder(recorder, recorderInfo);

	 						if (holder.kind == COMMAND_PACKET)
	 						{
	 							boolean forceReset = false;
	 							// Type 8 is audio and 9 is video, as the codec lookups below
	 							// assume; empty packets are never checked for codec.
	 							int pktType = holder.packet.getType();
	 							if (pktType == 8)
	 							{
	 								if (holder.packet.getSize() > 0)
	 								{
	 									int pktACodec = FLVUtils.getAudioCodec(holder.packet);
	 									// The first codec seen is recorded. A different one later,
	 									// e.g. 10 then 2, forces a reset that sets audioCodec back
	 									// to -1, so the next non-empty audio packet records 2.
	 									if (recorderInfo.audioCodec < 0)
	 										recorderInfo.audioCodec = pktACodec;
	 									else if (recorderInfo.audioCodec != pktACodec)
	 										forceReset = true;
	 								}
	 							}
	 							else if (pktType == 9)
	 							{
	 								if (holder.packet.getSize() > 0)
	 								{
	 									int pktVCodec = FLVUtils.getVideoCodec(holder.packet);
	 									if (recorderInfo.videoCodec < 0)
	 										recorderInfo.videoCodec = pktVCodec;
	 									else if (recorderInfo.videoCodec != pktVCodec)
	 										forceReset = true;
	 								}
	 							}
	
	 							if (forceReset)
	 								resetRecorder(recorder, recorderInfo);
	 							
	 							AMFPacket cfgPacket = null;
	 							// Only the packet's own media type can clear its flag, so an audio
	 							// packet never settles owed video config.
	 							if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
	 							{
	 								if (recorderInfo.needAudioConfig && pktType == 8)
	 								{
	 									recorderInfo.needAudioConfig = false;
	 									// An empty packet cannot be inspected, so the flag is
	 									// restored and the next audio packet tries again.
	 									if (holder.packet.getSize() <= 0)
	 									{
	 										recorderInfo.needAudioConfig = true;
	 									}
	 									else
	 									{
	 										int pktACodec = FLVUtils.getAudioCodec(holder.packet);
	 										// 10 is AAC
	 										if (pktACodec == 10 && FLVUtils.isAudioCodecConfig(holder.packet) == false)
	 										{
	 											// Non-config AAC needs the stream's config for this
	 											// timecode sent first; if none exists, the flag
	 											// stays set. If the packet is itself config, or uses
	 											// another codec, nothing is inserted and the flag
	 											// stays cleared.
	 											cfgPacket = stream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
	 											if (cfgPacket == null)
	 												recorderInfo.needAudioConfig = true;
											}
	 									}
	 								}
	 								else if (recorderInfo.needVideoConfig && pktType == 9)
	 								{
	 									recorderInfo.needVideoConfig = false;
	 									if (holder.packet.getSize() <= 0) {
	 										recorderInfo.needVideoConfig = true;
	 									}
	 									else
	 									{
	 										int pktVCodec = FLVUtils.getVideoCodec(holder.packet);
	 										// 7 is H.264/AVC
	 										if (pktVCodec == 7 && FLVUtils.isVideoCodecConfig(holder.packet) == false)
	 										{
	 											cfgPacket = stream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
	 											if (cfgPacket == null)
	 												recorderInfo.needVideoConfig = true;
	 										}
	 									}
	 								}
	 							}

	 							// make sure we have a valid license before sending anything off.
	    						LicenseHolder lh = recorder.getLicenseHolder();

								// The copy keeps the config's type, source and bytes but takes the
								// media packet's timecode, and cfgPacket itself is not modified
								// here. Without a valid license both are dropped, while the flags
								// above stay updated.
								if (cfgPacket != null)
		 						{
									AMFPacket cpktCopy = new AMFPacket(cfgPacket.getType(), cfgPacket.getSrc(), cfgPacket.getSize());
									cpktCopy.setAbsTimecode(holder.packet.getAbsTimecode());
									cpktCopy.addData(cfgPacket.getData(), 0, cfgPacket.getSize());
									if (lh != null && lh.isValid())
										recorder.handlePacket(stream, cpktCopy);
								}

	 							if (lh != null && lh.isValid())
	 								recorder.handlePacket(stream, holder.packet);
	 						}
	 						else if (holder.kind == COMMAND_RESETSTREAM)
	 						{
	 							resetRecorder(recorder, recorderInfo);
	 						}
	 						else if (holder.kind == COMMAND_CLOSE)
	 						{
	 							// This runs inside the per-recorder loop, so the removal and the
	 							// license release repeat for each name that resolves to a
	 							// recorder.
	 							try
	 							{
	 								stream.getStreams().removeDvrRecorder(stream.getName());
								}
	 							catch (Exception e)
	 							{
	 								// A failed removal is only logged, and the license release
	 								// below still runs.
	 								WMSLoggerFactory.getLogger(clazz).error(FileChunk.equals(60 - 21, "")+e.toString());
	 							}
	 							
	    						LicenseHolder lh = recorder.getLicenseHolder();
	    						if (lh != null)
	    						{
	    							IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									int licenseCounterType = 3;
	    							BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(29 * 61, ""));
	    							BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 54 - 8));
	    							byte[] ab1 = bi1.toByteArray();
	    							byte[] ab2 = bi2.toByteArray();
	
	    							Object nitStr = null;
	    							// lacb is the module key copy XORed with bi1's bytes starting
	    							// at offset 11, and it is what disconnect receives.
	    							byte[] lacb = new byte[ModuleConnect.lc.length];
	    							System.arraycopy(ModuleConnect.lc, 0, lacb, 0, ModuleConnect.lc.length);
	    							for(int i2=0;i2<lacb.length;i2++)
	    								lacb[i2] ^= ab1[(i2 + 11) % ab1.length];
	
	    							// The server-wide counter of this type is locked while the app
	    							// instance's counter releases this license holder.
	    							synchronized (Server.getInstance().getLicenseCounter(licenseCounterType))
									{
	    								((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterType).disconnect(lh, lacb);
   									}
	    							
	    							// verify the license key bytes; terminate on mismatch
	    							byte[] lacb2 = new byte[ModuleConnect.lc.length];
	    							System.arraycopy(ModuleConnect.lc, 0, lacb2, 0, ModuleConnect.lc.length);
	    							// Rebuilds the key from lc with ab1 (offset 11) and then ab2
	    							// (offset 8), and compares it byte by byte with lacb after
	    							// disconnect; any differing byte logs the index and values and
	    							// ends the process with status 1.
	    							for(int i2=0;i2<ModuleConnect.lc.length;i2++)
	    							{
	    								byte b0 = lacb2[i2];
	    								byte b1 = (lacb2[i2] ^= ab1[(i2 + 11) % ab1.length]);
	    								byte b2 = (lacb2[i2] ^= ab2[(i2 + 8) % ab2.length]);
	    								if (lacb[i2] != lacb2[i2])
	    								{
	    									WMSLoggerFactory.getLogger(null).error(FileChunk.equals(55 - -27, "")+i2+Base64.copyValueOf("", 48 - 15)+lacb[i2]+FileChunk.equals(27 * 9, "")+lacb2[i2]+FileChunk.equals(1090 / 160, "")+b0+""+b1+""+b2+""+Base64.copyValueOf("", 73 + 24)+ab1.length+""+ab2.length+FileChunk.equals(9 + 73, "")+lacb.length+""+ModuleConnect.lc.length+""+lacb2.length+""); System.exit(1);
	    								}
	    							}
	    						}
	 						}
	 					}
	 				}
	 			}
	
	 			// Clearing scheduled and resubmitting only when items remain hands the pool thread
	 			// back between batches. Items queued during the batch saw scheduled set and did
	 			// not submit, so they are picked up here.
	 			synchronized(lock)
	 			{
	 	 			scheduled = false;
	 	 			scheduleIfPending();
	 			}

				break;
			}
			catch (Exception e)
			{
				// The failing item is already dequeued and is lost for the recorders not yet
				// visited; the loop resumes with the same cycleCount and done, still marked
				// scheduled.
				WMSLoggerFactory.getLogger(clazz).error(Base64.copyValueOf("", 3 * 9)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The state is cleared so that later packets learn the codecs again and the config is sent
	 * again.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		recorder.resetStream(stream);
	}

	/**
	 * Queued like packets, so the close is handled only after everything queued before it.
	 */
	public void close()
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
}

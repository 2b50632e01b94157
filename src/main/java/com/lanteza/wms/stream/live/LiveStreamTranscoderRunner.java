/*
 * Queues one stream's media packets, metadata, timecode resets, close and shutdown commands, then
 * replays them in order on a thread-pool worker to each named live stream transcoder of that
 * stream. Every producer method appends a PacketHolder under lock and submits run() only when no
 * run is pending, so one worker drains the queue at a time and order is kept. run() takes one item
 * per cycle up to maxCycleCount, then clears scheduled and resubmits itself if items remain,
 * giving the pool thread back between batches. A TranscoderInfo per transcoder name tracks the
 * codecs seen and whether codec config packets must still be sent ahead of ordinary packets.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{	
	/**
	 * Command kinds stored in PacketHolder.type; run() dispatches on these values.
	 */
	public  final static int COMMAND_PACKET = 1;
	public  final static int COMMAND_RESETSTREAM = 2;
	public  final static int COMMAND_CLOSE = 3;
	public  final static int COMMAND_ONMETADATA = 4;
	public  final static int COMMAND_SHUTDOWN = 5;
	
	/**
	 * Pool that executes this runner; enqueue paths hand it this only while scheduled is false.
	 */
	private ThreadPool threadPool = null;
	/**
	 * Assigned by setLiveStreamTranscoders; run() looks transcoders up through the stream by name
	 * rather than through this map.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Codec and config state keyed by transcoder name, read and written only inside run().
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO of pending commands, guarded by lock.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
    /**
     * True from the moment a run is submitted until that run finishes its batch; guarded by lock,
     * it stops a second run from being submitted alongside the first.
     */
    private boolean scheduled = false;
    private Object lock = new Object();
    /**
     * Cap on cycles in one run() call before it yields the pool thread; default 20.
     */
    private int maxCycleCount = 20;
    private IMediaStream stream = null;
    /**
     * Snapshot of the map's keys taken in setLiveStreamTranscoders, so names added to the map
     * later are not visited until the setter is called again.
     */
    private List<String> transcoderNames = new ArrayList<String>();
    
	/**
	 * Queue entry: type selects the command, while packet, timecode and flag are filled only for
	 * packet and metadata entries.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = LiveStreamTranscoderRunner.COMMAND_PACKET;

		/**
		 * Used for the commands that carry no payload: reset, close and shutdown.
		 */
		public PacketHolder(int type)
		{
			this.type = type;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = LiveStreamTranscoderRunner.COMMAND_PACKET;
		}
		
		/**
		 * Metadata entry; flag carries the isMerged argument of handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = LiveStreamTranscoderRunner.COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * Codec ids start at -1, meaning none seen yet, and both need flags start true so the first
	 * audio and video packets trigger a config lookup.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;	
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Returns to the initial state so later packets re-learn the codecs and config is injected
		 * again.
		 */
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Must run before items are processed: with an empty name list run() removes every item and
	 * delivers it nowhere.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * When run() reaches this entry, each transcoder's state is cleared and resetStream is called
	 * on it.
	 */
	public void resetTimecodes()
	{
        synchronized(lock)
        {
        	packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
        	if (!scheduled)
        	{
        		scheduled = true;
        		threadPool.execute(this);
        	}
        }
	}
	
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isMerged)
	{
        synchronized(lock)
        {
        	packetHolders.add(new PacketHolder(packet, timecode, isMerged));
        	if (!scheduled)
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
        	packetHolders.add(new PacketHolder(packet));
        	if (!scheduled)
        	{
        		scheduled = true;
        		threadPool.execute(this);
        	}
        }	
	}
	
	public void close()
	{
        synchronized(lock)
        {
        	packetHolders.add(new PacketHolder(COMMAND_CLOSE));
        	if (!scheduled)
        	{
        		scheduled = true;
        		threadPool.execute(this);
        	}
        }	
	}	
	
	public void shutdown()
	{
        synchronized(lock)
        {
        	packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
        	if (!scheduled)
        	{
        		scheduled = true;
        		threadPool.execute(this);
        	}
        }	
	}
	
	/**
	 * Resubmits only if items arrived while the last batch ran; run() calls it while already
	 * holding lock, which Java monitors allow.
	 */
	private final void scheduleIfNeeded()
    {
        synchronized(lock)
        {        	
        	if (!scheduled)
        	{
        		if (packetHolders.size() > 0)
        		{
        			scheduled = true;
        			threadPool.execute(this);
        		}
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
	
	/**
	 * Each cycle removes one item under lock and delivers it outside the lock, so producers are
	 * not blocked by transcoder work. Example with the default 20 and 25 queued items: cycles 1–20
	 * deliver 20 items, cycle 21 sets done, then scheduleIfNeeded resubmits for the remaining 5.
	 */
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		stream.getName();
		stream.getStreams();
		
		// on error the failed item is dropped and processing continues until the cycle limit
		while (true)
		{
			// cycleCount and done live outside the retry loop, so after a caught exception
			// counting continues and the limit still bounds the whole call.
			try
			{
				do
				{
					PacketHolder packetHolder = null;
					int n = 0;
					
					synchronized(lock)
					{
						cycleCount++;
						// Past the limit, done ends the batch even with items left;
						// scheduleIfNeeded picks those up.
						if (cycleCount <= maxCycleCount)
						{
							if (packetHolders.size() > 0)
							{
								n = packetHolders.size();
								packetHolder = packetHolders.remove(0);
							}
							else
							{
								done = true;	
							}					
						}
						else
						{
							done = true;
						}
					}
					
					// The item goes to every listed name the stream currently has a transcoder
					// for; names without one are skipped.
					if (packetHolder != null)
					{
						for(String transcoderName : transcoderNames)
						{
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if (liveStreamTranscoder == null)
								continue;

							// State is created lazily the first time a name is visited.
							TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName, transcoderInfo);
							}
							
							if (packetHolder.type == COMMAND_PACKET)
							{
								boolean reset = false;
								int packetType = packetHolder.packet.getType();
								
								// 8 = audio, 9 = video
								if (packetType == 8)
								{
									// Empty packets are left out of codec tracking.
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										// The first non-empty audio packet fixes the codec; a
										// later one reporting a different codec, say 2 after 10,
										// sets reset.
										if (transcoderInfo.audioCodec<0)
											transcoderInfo.audioCodec = audioCodec;
										else if (transcoderInfo.audioCodec != audioCodec)
											reset = true;
									}
								}
								else if (packetType == 9)
								{	
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec<0)
											transcoderInfo.videoCodec = videoCodec;
										else if (transcoderInfo.videoCodec != videoCodec)
											reset = true;
									}
								}
								
								// Resetting before the config check sets the need flags again, so
								// this same packet can pull a fresh config after a codec switch.
								if (reset)
								{
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
								}
								
								AMFPacket audioVideoConfig = null;
								
								// At most one config packet is injected per item: the audio branch
								// handles audio packets, the video branch video packets.
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									if (transcoderInfo.needAudioConfig && packetType == 8)
									{
										// The flag is cleared first and restored when no config
										// can be obtained, so the lookup is retried on the next
										// packet of that kind.
										transcoderInfo.needAudioConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											transcoderInfo.needAudioConfig = true;
										}
										else
										{
											// 10 = AAC
											if (FLVUtils.getAudioCodec(packetHolder.packet) == 10)
											{
												// When the packet itself is the codec config,
												// nothing is injected and the flag stays cleared.
												if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
												{
													audioVideoConfig = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (audioVideoConfig==null)
													{
														transcoderInfo.needAudioConfig = true;								
													}
												}
											}
										}
									}
									else if (transcoderInfo.needVideoConfig && packetType == 9)
									{
										transcoderInfo.needVideoConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											transcoderInfo.needVideoConfig = true;
										}
										else
										{
											// 7 = H.264
											if (FLVUtils.getVideoCodec(packetHolder.packet) == 7)
											{
												if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
												{
													audioVideoConfig = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (audioVideoConfig==null)
													{
														transcoderInfo.needVideoConfig = true;
													}
												}
											}
										}
									}
								}
								
								// Delivery happens only while the transcoder's license holder
								// exists and is valid; otherwise the packet is dropped for that
								// transcoder, though its codec state has already been updated.
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

								if (audioVideoConfig != null)
								{
									// clone packet
									AMFPacket streamPacket = new AMFPacket(audioVideoConfig.getType(),audioVideoConfig.getSrc(),audioVideoConfig.getSize());
									streamPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									streamPacket.addData(audioVideoConfig.getData(), 0, audioVideoConfig.getSize());

									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.handlePacket(stream, streamPacket);
									}
								}
								
								// The original packet follows any injected config, so the
								// transcoder sees config first.
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
								}
							}
							else if (packetHolder.type ==  COMMAND_ONMETADATA)
							{
								// Metadata is forwarded unchanged, with the same license condition
								// as packets.
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
								{
									liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
								}
							}
							else if (packetHolder.type ==  COMMAND_RESETSTREAM)
							{
								resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							else if (packetHolder.type ==  COMMAND_CLOSE)
							{
								// Close errors are logged and swallowed so the remaining
								// transcoders still receive close.
								try
								{
									transcoderInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.close(stream);
									}
								}
								catch(Exception e)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
									logger.error(Base64.copyValueOf("",57-2)+e.toString());
								}
							}
							else if (packetHolder.type ==  COMMAND_SHUTDOWN)
							{
								try
								{
									// State is reset before shutdown, and the application instance
									// is notified of the destroyed transcoder only when the
									// license holder is valid.
									transcoderInfo.reset();
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.shutdown(stream);
	                            		stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);							
									}
								}
								catch(Exception e)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
									logger.error(FileChunk.equals(23*7,"")+e.toString());
								}
								// After shutdown, a non-null license holder is disconnected from
								// license counter 1; exceptions in this block and the unregister
								// block below are ignored, and a byte mismatch in either block
								// ends the process through System.exit(1).
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder !=  null)
								{
									try
									{
	                                    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										int licenseId = 1;
										BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",119+74));
										BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(138,""));
										byte[] ba1 = bi1.toByteArray();
										byte[] ba2 = bi2.toByteArray();
										byte[] ka = null;
										byte[] sa1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, sa1, 0, ModuleConnect.lc.length);
									    for(int i=0;i<sa1.length;i++)
									    {
									    	sa1[i] = (byte)(sa1[i] ^ ba1[(i+11)%ba1.length]);
									    }
									    // The server's counter object for this id is locked while
									    // the application instance's counter disconnects the
									    // holder.
									    synchronized(Server.getInstance().getLicenseCounter(licenseId))
									    {
										    ((ApplicationInstance)appInstance).getLicenseCounter(licenseId).disconnect(licenseHolder,sa1); 
									    }
										ka = sa1;
										{
										    byte[] lc = ModuleConnect.lc;
										    byte[] sa = new byte[lc.length];
										    System.arraycopy(lc, 0, sa, 0, lc.length);
										    for(int i=0;i<lc.length;i++)
										    {
										    	byte tb1 = sa[i];
										    	byte tb2 = sa[i] = (byte)(sa[i] ^ ba1[(i+11)%ba1.length]);
										    	byte tb3 = sa[i] = (byte)(sa[i] ^ ba2[(i+8)%ba2.length]);
										    	if (ka[i] != sa[i])
										    	{
													WMSLoggerFactory.getLogger(null).error(
															FileChunk.equals(3465,"")+i+
															FileChunk.equals(3,"")+ka[i]+
															FileChunk.equals(16,"")+sa[i]+
															FileChunk.equals(627,"")+tb1+""+tb2+""+tb3+""+
															FileChunk.equals(47,"")+ba1.length+""+ba2.length+
															Base64.copyValueOf("",34+15)+ka.length+""+lc.length+""+sa.length+"");
										    		System.exit(1);
										    	}
										    }
										}
									}
									catch(Exception e)
									{

									}
								}                    
					            {
					                try
					                {
					                	BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",120+82));
						                BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",1063/181));
						                byte[] ba1 = bi1.toByteArray();
						                byte[] ba2 = bi2.toByteArray();
						                byte[] sa1 = new byte[ModuleConnect.lc.length];
						                System.arraycopy(ModuleConnect.lc, 0, sa1, 0, ModuleConnect.lc.length);
					                    for(int i=0;i<sa1.length;i++)
					                    {
					                    	sa1[i] = (byte)(sa1[i] ^ ba1[(i+11)%ba1.length]);
					                    }
					                    // Removes the transcoder from the server's registry.
					                    Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, sa1);
					                    if (sa1 != null)
					                    {
					                        byte[] lc = ModuleConnect.lc;
					                        byte[] sa = new byte[lc.length];
					                        System.arraycopy(lc, 0, sa, 0, lc.length);
					                        for(int i=0;i<lc.length;i++)
					                        {
					                        	sa[i] = (byte)(sa[i] ^ ba1[(i+11)%ba1.length]);
					                        	sa[i] = (byte)(sa[i] ^ ba2[(i+13)%ba2.length]);
					                        	if (sa[i] != sa1[i])
					                        	{
					                                WMSLoggerFactory.getLogger(LiveReceiver.class).error(
					                                		FileChunk.equals(855,"")+sa1[i]+""+sa[i]);
					                        		System.exit(1);
					                        	}
					                        	
					                        }
					                    }				                    
					                }
					                catch(Exception e)
					                {

					                }
					            }
							}
						}			
					}
				}
				while (!done);
				
				// Clearing scheduled and checking the queue in one locked step covers items added
				// after the last dequeue, whose producers saw scheduled still true and did not
				// submit.
				synchronized(lock)
	        	{
					scheduled = false;
					scheduleIfNeeded();
	        	}
				return;
			}
			catch(Exception e)
			{
				// Errors not caught per command are logged, and the outer loop resumes with the
				// next item; the failing item was already removed.
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class);
				logger.error(FileChunk.equals(39*59,"")+e.toString());
			}
		}
	}

	/**
	 * State is always cleared, but resetStream is sent only to transcoders whose license holder is
	 * valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo) 
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
		{
			liveStreamTranscoder.resetStream(stream);
		}
	}	
}

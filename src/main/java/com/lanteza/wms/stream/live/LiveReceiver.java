/*
 * Rebuilds a published live stream from chunked audio, video and data messages and hands batches
 * of finished packets to players. Each add*Data call collects bytes until its message is whole. It
 * then records codec configuration packets by timecode, optionally rewrites H.264 payloads, passes
 * the packet to the packetizer, transcoder and DVR runners, and queues it as pending. maybeFlush
 * moves the pending packets into a freshly built list that replaces the published one at
 * intervals, after trim has dropped packets beyond the latency limit. Events that arrive before
 * the stream has a name are queued and replayed once it has one. init must run first, because
 * every path uses the stream it stores.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init and read by nearly every method, so no other call works before init has run.
	 */
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush when the sorter is off. flushPackets appends them to
	 * the published list and then clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame seen since the last flush. It is moved into lastKeyFrame only at flush
	 * time, so lastKeyFrame changes in step with the published packet list.
	 */
	private AMFPacket lastKeyFramePacket = null;
	/**
	 * Messages being assembled. ensure*Packet creates each one on its first chunk, and the add
	 * method sets it back to null once the message is complete, so a non-null value means a
	 * message is partly received.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * packetSeq counts every packet accepted from the publisher. sentSeq numbers the packets that
	 * leave the sorter, so sequence numbers stay in output order when sorting is on.
	 */
	private long packetSeq = 0;
	private long sentSeq = 0;
	/**
	 * Milliseconds of media kept in the published list. trim drops packets whose absolute timecode
	 * is older than the newest packet's timecode minus this value.
	 */
	private int maxLiveLatency = 8000;
	/**
	 * Together with maxLiveLatency, caps the list length during a deep trim: 200 per second over
	 * 8000 ms allows 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Millisecond offsets added to incoming audio and video timestamps before any other use,
	 * including codec config keys and flush decisions. They are read from stream properties in
	 * init.
	 */
	private int audioDelay = 0;
	private int videoDelay = 0;
	/**
	 * Timecode of the last accepted packet of each type. -1 means none yet, which makes the next
	 * packet's relative timecode 0.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	/**
	 * Copied from the flush values when a player fetches the list in getPlayPackets, so they show
	 * what was handed out rather than what was received.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of lastAudioTC, lastVideoTC and lastDataTC taken at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	/**
	 * When set, every flush queues a wake-up for this stream's play clients through
	 * ThreadedNotify.
	 */
	private boolean notifyIdle = false;
	/**
	 * With the sorter enabled, packets go to packetSorter instead of pendingPackets, and
	 * flushPackets releases those older than sorterDelay milliseconds.
	 */
	private boolean usePacketSorter = false;
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Minimum advance, in media milliseconds or in wall-clock milliseconds, between two unforced
	 * flushes.
	 */
	private int flushIntervalMs = 50;
	/**
	 * Highest media timecode passed to an unforced maybeFlush. Forced calls do not change it.
	 */
	private long maxTimecode = -1;
	/**
	 * Media time and wall-clock time of the last unforced flush, both -1 until the first call.
	 */
	private long flushTimecode = -1;
	private long currentTimeMs = -1;
	private long flushRTTimecode = -1;
	private boolean debugEnabled = false;
	/**
	 * Wall-clock time and maxTimecode captured at the first flush. Later flushes measure drift
	 * against this pair.
	 */
	private long baseTimecodeOffset = -1;
	private long baseTime = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * Wall-clock time elapsed minus media time elapsed since the first flush, recomputed on every
	 * flush.
	 */
	private long timecodeOffset = 0;

	/**
	 * Number of trim calls in a row that removed nothing from the head of the list. At 3 a deeper
	 * trim runs.
	 */
	private int trimStreak = 0;
	private boolean hasTrimmed = false;
	/**
	 * Highest timecode seen so far and the packetSeq at which it was recorded. The receiving
	 * thread writes them and getMaxTimecode reads them.
	 */
	private AtomicLong atomicMaxTimecode = new AtomicLong(-1);
	private AtomicLong atomicMaxSeq = new AtomicLong(-1);

	/**
	 * Published packet list. It is only ever replaced, never edited once set, so a reader holding
	 * an earlier list keeps seeing it unchanged.
	 */
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> previousPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Last key frame and last merged metadata packet, read by players. onStreamStart hands the
	 * metadata packet to new players.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> lastMetadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * skipInterframes is set by a video command frame whose second byte is 0 and cleared after one
	 * whose second byte is 1. While it is set, video packets are not delivered.
	 */
	private boolean skipInterframes = false;
	private boolean pendingVideoSkip = false;

	/**
	 * Audio codec config packets keyed by the adjusted timecode at which they arrived. A null
	 * value marks a switch to a codec that has no config. Access is guarded by synchronizing on
	 * the map itself.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached map size, so trim can test it without taking the lock. trim prunes the map only when
	 * the count exceeds 10.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * True until a codec has been announced to the stream listeners. This lets a codec without
	 * config packets be announced exactly once.
	 */
	private boolean audioCodecConfigNeeded = true;
	private boolean videoCodecConfigNeeded = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Runners created by initPacketizers. Each stays null when no matching definition is
	 * configured, so every dispatch checks for null first.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag is true until the matching start method has run once.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	/**
	 * Events held while the stream has no name. delayHandling stays true until the first event
	 * after a name appears, or until more than 100 events have been queued.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayHandling = true;

	/**
	 * Codec ids taken from the low nibble of the first video byte and the high nibble of the first
	 * audio byte. -1 until such a packet arrives.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logDvrTimecodes = false;

	private ThreadedNotify threadedNotify = null;

	/**
	 * Property-driven H.264 rewrites applied in addVideoData to NAL-unit packets.
	 * startCodeMixLength is passed through to the start-code repair helper.
	 */
	private boolean fixFrameType = false;
	private boolean fixMixedNals = false;
	private int startCodeMixLength = 3;
	private boolean injectVideoCodecConfig = false;

	/**
	 * Obtained once, on the first add call. While it exists and reports invalid, every add call
	 * returns without processing its bytes.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * True until the first add call takes the one-time license step. licenseLock ensures only one
	 * caller claims it.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	/**
	 * Serialises maybeFlush, and with it flushPackets, across callers.
	 */
	private Object flushLock = new Object();

	/**
	 * Non-null only when timecode debugging is enabled. It holds the reference points for drift
	 * reports.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * sendMergedMetadata lets data messages with the merge name pass through. preserveDataBuffer
	 * replaces the outgoing data message's body with the merged metadata.
	 */
	private boolean sendMergedMetadata = false;
	private boolean preserveDataBuffer = false;

	/**
	 * Per-type reference points for drift logging. The first 30 packets each overwrite the
	 * reference, so the 30th becomes the baseline. Later packets report (reference wall time + (tc
	 * - reference tc)) - now. Example: reference wall 10000, reference tc 2000, and a packet with
	 * tc 3000 arriving at wall 10950 reports 50, meaning it arrived 50 ms ahead of a steady
	 * real-time pace.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTc = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioTc = -1;
		int audioCount = 0;
		long lastTc = -1L;
	}

	/**
	 * One event waiting for the runners. flushDelayed uses the type number to choose the replay
	 * action. timecode and isMerged are only meaningful for metadata events.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isMerged = false;

//type: 1=onMetaData 2=packet 3=reset 4=close 5=shutdown
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isMerged)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isMerged = isMerged;
		}
	}

	public LiveReceiver()
	{
	}

	/**
	 * Parses the stream's transcoder list and keeps each name that the application allows, that
	 * has a definition, and that produces an instance with a license holder. Each kept transcoder
	 * goes through license accounting, is registered with the server, and is stored on the stream
	 * and in the map handed to a new LiveStreamTranscoderRunner. The runner is built only when at
	 * least one transcoder was kept.
	 */
	private final void startTranscoders()
	{
		int transcoderCount = 0;
		IVHost vhost = null;
		Map map = new HashMap();

		String transcoderName = stream.getLiveStreamTranscoderList();
		if (transcoderName != null && transcoderName.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
				transcoderName = transcoderName.replace("", "");
				transcoderName = transcoderName.replace("", "");
				// Each piece is trimmed, and blank pieces are skipped by the length test below.
				String[] tn = transcoderName.split(Base64.copyValueOf("", 37 - -10));
				for (int i = 0; i < tn.length; i++)
				{
					transcoderName = tn[i].trim();

					if (transcoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
					{
						LiveStreamTranscoderItem transcoderDef = transcoderList.getLiveStreamTranscoderDef(transcoderName);
						// A transcoder is created only when its definition exists and the
						// transcoding engine reports itself available.
						if (transcoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef);
							if (transcoder != null)
							{
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();
								// A transcoder without a license holder is dropped entirely: it is
								// not stored, counted or run.
								if (licenseHolder != null)
								{
									transcoder.isTemplateLoaded();
									// License accounting below happens only when the template has
									// loaded. Registration further down happens either way.
									if (transcoder.isTemplateLoaded())
									{
										try
										{
											boolean isValidLicense = false;
											final int licenseType = 1;

											// Builds two copies of a shared byte table, XORs the
											// second with bytes from the first BigInteger, and
											// passes them to the application's license counter.
											// Validation and the accept or reject call run while
											// holding the server counter's lock, so concurrent
											// starts see a consistent count.
											BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(-23 - -38, ""));
											BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 607 / 154));
											byte[] egd = exp.toByteArray();
											byte[] gd = mod.toByteArray();
											byte[] lc = new byte[ModuleConnect.lc.length];
											byte[] lc2 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
											for (int j = 0; j < lc2.length; j++)
											{
												lc2[j] ^= egd[(j + 11) % egd.length];
											}

											LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
											LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
											synchronized (licenseCounterServer)
											{
												isValidLicense = licenseCounterApp.validateNewConnection(licenseHolder, lc);
												if (isValidLicense)
													licenseCounterApp.acceptConnection(licenseHolder, lc2);
												else
													licenseCounterApp.rejectConnection(licenseHolder, 0, lc2);
											}

											// Recomputes a value from the table and both
											// BigIntegers and compares it byte by byte with lc
											// after the counter call. Any mismatch is logged and
											// the JVM exits.
											if (lc != null)
											{
												byte[] llc = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, llc, 0, ModuleConnect.lc.length);
												for (int j = 0; j < ModuleConnect.lc.length; j++)
												{
													llc[j] ^= gd[(j + 3) % gd.length];
													llc[j] ^= egd[(j + 8) % egd.length];
													llc[j] ^= gd[(j + 2) % gd.length];
													llc[j] ^= egd[(j + 1) % egd.length];
													if (llc[j] != lc[j])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.equals(51 * 49, "") + lc[j] + "" + llc[j]);
														System.exit(1);
													}
												}
											}

											// Same byte-by-byte comparison for lc2. The logged
											// values include the intermediate bytes b0, b1 and b2
											// and the array lengths.
											if (lc2 != null)
											{
												byte[] lic = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
												for (int j = 0; j < ModuleConnect.lc.length; j++)
												{
													byte b0 = lic[j];
													byte b1 = lic[j] ^= egd[(j + 11) % egd.length];
													byte b2 = lic[j] ^= gd[(j + 8) % gd.length];

													if (lc2[j] != lic[j])
													{
														WMSLoggerFactory.getLogger(null).error(FileChunk.equals(415 / 79, "") + j + Base64.copyValueOf("", 756 / 163) + lc2[j] + FileChunk.equals(1064 / 193, "") + lic[j] + Base64.copyValueOf("", 31 * 13) + b0 + "" + b1 + "" + b2 + "" + FileChunk.equals(9 * 59, "") + egd.length + "" + gd.length + FileChunk.equals(1713 / 250, "") + lc2.length + "" + lc.length + "" + lic.length + "");
														System.exit(1);
													}
												}
											}

											// An invalid license is only logged here; the
											// transcoder is still registered and stored below.
											if (!isValidLicense)
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.copyValueOf("", 76 + 83), appInstance.getContextStr() + "" + stream.getName()));
										} catch (Exception e) {}
									}

									try
									{
										BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -40 - -10));
										BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 104 - 2));
										byte[] egd = exp.toByteArray();
										byte[] gd = mod.toByteArray();
										byte[] lc = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
										for (int j = 0; j < lc.length; j++)
										{
											lc[j] ^= egd[(j + 11) % egd.length];
										}

										// Registers the transcoder with the server together with a
										// table copy XOR-ed with exponent bytes. A mismatch in the
										// check that follows ends the process as above.
										Server.getInstance().registerLiveStreamTranscoder(transcoder, lc);

										if (lc != null)
										{
											byte[] llc = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, llc, 0, ModuleConnect.lc.length);
											for (int j = 0; j < ModuleConnect.lc.length; j++)
											{
												llc[j] ^= egd[(j + 11) % egd.length];
												llc[j] ^= gd[(j + 13) % gd.length];
												if (llc[j] != lc[j])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.equals(23 - 22, "") + lc[j] + "" + llc[j]);
													System.exit(1);
												}
											}
										}
									} catch (Exception e) {}

									// Records the transcoder on the stream under its trimmed name.
									// Duplicate names in the list overwrite the earlier entry in
									// both the stream and the map but still raise the count.
									stream.putLiveStreamTranscoder(transcoderName, transcoder);
									map.put(transcoderName, transcoder);
									transcoderCount++;
								}
							}
						}
					}
				}
			}
		}

		// vhost is always set whenever the count is positive, because counting only happens inside
		// the branch that assigns it.
		if (transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(map);
		}
	}

	/**
	 * Collects the names of the live packetizers that apply to this stream into a map with null
	 * values, and hands that map to a new LiveStreamPacketizerRunner when at least one qualifies.
	 */
	private final void startPacketizers()
	{
		int packetizerCount = 0;
		IVHost vhost = null;
		Map map = new HashMap();

		String packetizers = stream.getLiveStreamPacketizerList();

		if (packetizers != null && packetizers.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance!=null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();

				packetizers = packetizers.replace("", "");
				packetizers = packetizers.replace("", "");
				String[] pn = packetizers.split(FileChunk.equals(-48 - 4, ""));
				int i;
				for (i = 0; i < pn.length; i++)
				{
					packetizers = pn[i].trim();

					if (packetizers.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizers, stream))
					{
						LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(packetizers);
						// Skips repeater definitions and definitions whose named boolean property
						// is true.
						if (packetizerDef != null && !packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(FileChunk.equals(1553 / 234, ""), false))
						{
							map.put(packetizers, null);
							packetizerCount++;
						}
					}
				}
			}
		}

		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(map);
		}
	}

	/**
	 * Builds DVR recorders for the stream's recorder list and runs license accounting for each, in
	 * the same way as startTranscoders. The method returns at once, creating nothing, when a
	 * required class cannot be loaded.
	 */
	private final void startDvrRecorders()
	{
		int dvrRecorderCount = 0;
		IVHost vhost = null;

		try
		{
			Class.forName(FileChunk.equals(27 - -6, ""));
		} catch (ClassNotFoundException cnfe)
		{
			return;
		}

		Map map = new HashMap();

		String dvrRecorderNames = stream.getDvrRecorderList();

		if (dvrRecorderNames != null && dvrRecorderNames.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

				dvrRecorderNames = dvrRecorderNames.replace("", "");
				dvrRecorderNames = dvrRecorderNames.replace("", "");
				String[] pn = dvrRecorderNames.split(Base64.copyValueOf("", 26 + 108));
				int i;
				for (i = 0; i < pn.length; i++)
				{
					dvrRecorderNames = pn[i].trim();

					// A name qualifies when the application allows recording it and a recorder
					// definition exists. getDvrRecorder is then asked to create the recorder if
					// needed.
					if (dvrRecorderNames.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderNames, stream) && dvrRecorderList.getDvrRecorderDef(dvrRecorderNames) != null)
					{
						ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderNames, true);
						if (dvrRecorder != null)
						{
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							// Recorders without a license holder are skipped. An invalid license
							// is only logged and the recorder is still added.
							if (licenseHolder != null)
							{
								boolean isValidLicense = false;
								final int licenseType = 3;

								BigInteger exp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(48 - 47, ""));
								BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.equals(92 + 58, ""));
								byte[] egd = exp.toByteArray();
								byte[] gd = mod.toByteArray();
								byte[] lc = new byte[ModuleConnect.lc.length];
								byte[] lc2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
								for (int i2 = 0; i2 < lc2.length; i2++)
								{
									lc2[i2] ^= egd[(i2 + 11) % egd.length];
								}

								LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
								LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
								synchronized (licenseCounterServer)
								{
									isValidLicense = licenseCounterApp.validateNewConnection(licenseHolder, lc);
									if (isValidLicense)
										licenseCounterApp.acceptConnection(licenseHolder, lc2);
									else
										licenseCounterApp.rejectConnection(licenseHolder, 0, lc2);
								}

								if (lc != null)
								{
									byte[] llc = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, llc, 0, ModuleConnect.lc.length);
									for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
									{
										llc[i2] ^= gd[(i2 + 3) % gd.length];
										llc[i2] ^= egd[(i2 + 8) % egd.length];
										llc[i2] ^= gd[(i2 + 2) % gd.length];
										llc[i2] ^= egd[(i2 + 1) % egd.length];
										if (llc[i2] != lc[i2])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.copyValueOf("", -64 - 51) + lc[i2] + "" + llc[i2]);
											System.exit(1);
										}
									}
								}

								if (lc2 != null)
								{
									byte[] lic = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
									for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
									{
										byte b0 = lic[i2];
										byte b1 = lic[i2] ^= egd[(i2 + 11) % egd.length];
										byte b2 = lic[i2] ^= gd[(i2 + 8) % gd.length];

										if (lc2[i2] != lic[i2])
										{
											WMSLoggerFactory.getLogger(null).error(FileChunk.equals(24 - 5, "") + i2 + Base64.copyValueOf("", 8 + 41) + lc2[i2] + FileChunk.equals(44 - 48, "") + lic[i2] + Base64.copyValueOf("", 579 / 100) + b0 + "" + b1 + "" + b2 + "" + FileChunk.equals(102 + 40, "") + egd.length + "" + gd.length + Base64.copyValueOf("", 417 / 67) + lc2.length + "" + lc.length + "" + lic.length + "");
											System.exit(1);
										}
									}
								}

								if (!isValidLicense)
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.equals(15 + 5, ""), appInstance.getContextStr() + "" + stream.getName()));

								stream.putDvrRecorder(dvrRecorderNames, dvrRecorder);
								map.put(dvrRecorderNames, dvrRecorder);
								dvrRecorderCount++;
							}
						}
					}
				}
			}
		}

		// vhost is set whenever the count is positive, as in the other start methods.
		if (dvrRecorderCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(map);
		}
	}

	/**
	 * Adds a wake-up token and starts ThreadedNotify on the pool only if its previous run had
	 * finished. Both the add and the processingCompleted check happen under the queue lock, so at
	 * most one run is active and no token is left unprocessed.
	 */
	private final void notifyIdle()
	{
		boolean wasCompleted = false;
		synchronized (threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				wasCompleted = true;
				threadedNotify.processingCompleted = false;
			}
		}

//start task if it wasn't running earlier
		if (wasCompleted)
			threadPool.execute(threadedNotify);

		if (debugEnabled)
		{
			long ct = System.currentTimeMillis();
			// Debug logging reports the published list size and the milliseconds since the
			// previous call, which is 0 the first time.
			long lt = (lastDebugTime == -1L) ? 0 : ct - lastDebugTime;
			lastDebugTime = ct;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(27 + 46, "") + stream.getContextStr() + Base64.copyValueOf("", 35 * 29) + packets.get().size() + Base64.copyValueOf("", 49 * 41) + lt);
		}
	}

	/**
	 * Initializes this class
	 */
	public void init(IMediaStream stream)
	{
		// The stream must be stored before anything else, since the notifier, thread pool and
		// properties are all reached through it.
		this.stream = stream;

		// ThreadedNotify captures the stream and its application instance now, so later
		// notifications use these objects.
		threadedNotify = new ThreadedNotify(this.stream);

		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			notifyIdle = props.getPropertyBoolean(Base64.copyValueOf("", 27 * 11), notifyIdle);
			flushIntervalMs = props.getPropertyInt(Base64.copyValueOf("", 299 / 49), flushIntervalMs);
			debugTimecodes = props.getPropertyBoolean(FileChunk.equals(754 / 139, ""), debugTimecodes);
			usePacketSorter = props.getPropertyBoolean(Base64.copyValueOf("", 59 * 33), usePacketSorter);
			sorterDelay = props.getPropertyInt(Base64.copyValueOf("", 84 + 81), sorterDelay);
			audioDelay = props.getPropertyInt(FileChunk.equals(1063 / 237, ""), audioDelay);
			videoDelay = props.getPropertyInt(FileChunk.equals(25 * 17, ""), videoDelay);

			logDvrTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 12 + 29), logDvrTimecodes);

			fixFrameType = props.getPropertyBoolean(FileChunk.equals(661 / 155, ""), fixFrameType);
			fixMixedNals = props.getPropertyBoolean(FileChunk.equals(423 / 66, ""), fixMixedNals);
			startCodeMixLength = props.getPropertyInt(FileChunk.equals(60 - -7, ""), startCodeMixLength);
			injectVideoCodecConfig = props.getPropertyBoolean(FileChunk.equals(42 - -60, ""), injectVideoCodecConfig);

			sendMergedMetadata = props.getPropertyBoolean(FileChunk.equals(3 * 21, ""), sendMergedMetadata);
			preserveDataBuffer = props.getPropertyBoolean(Base64.copyValueOf("", 63 * 55), preserveDataBuffer);

			// Timecode debugging turns on either through its own property or when debug logging
			// and debugTimecodes are both on.
			if (props.getPropertyBoolean(FileChunk.equals(24 - 8, ""), false) || (debugEnabled && debugTimecodes))
				timecodeDebug = new PacketTimecodeDebug();

			if (audioDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.equals(57 + 126, "") + this.stream.getSrc() + Base64.copyValueOf("", 61 - 60) + audioDelay);

			if (videoDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.copyValueOf("", 531 / 126) + this.stream.getSrc() + FileChunk.equals(59 * 19, "") + videoDelay);

			// The sorter is created only when the property enables it. resetTimecodes replaces it
			// with a fresh one regardless of the setting.
			if (usePacketSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.copyValueOf("", 1556 / 223) + this.stream.getSrc() + FileChunk.equals(41 * 61, "") + sorterDelay);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.equals(27 + 109, "") + stream.getContextStr() + FileChunk.equals(31 * 5, "") + notifyIdle);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.equals(27 + 80, "") + stream.getContextStr() + FileChunk.equals(33 * 13, "") + flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.equals(1114 / 192, "") + stream.getContextStr() + FileChunk.equals(61 - 10, "") + debugTimecodes);
		}
	}

	/**
	 * Runs each start method at most once, on the first event after the stream is named. The flags
	 * are cleared even when nothing was created, so an empty configuration is not looked up again.
	 */
	protected void initPacketizers()
	{
		if (packetizersPending)
		{
			startPacketizers();
			packetizersPending = false;
		}

		if (dvrPending)
		{
			startDvrRecorders();
			dvrPending = false;
		}

		if (transcodersPending)
		{
			startTranscoders();
			transcodersPending = false;
		}
	}

	private final void addDelayed(PacketizerDelayHolder h)
	{
		delayedHolders.add(h);
	}

	/**
	 * Replays queued events in arrival order against whichever runners exist. An exception in one
	 * event is logged and the rest still run. The queue is cleared afterwards.
	 */
	private final void flushDelayed()
	{
		if (delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder h : delayedHolders)
			{
				try
				{
					switch (h.type)
					{
					case 1:
						if (transcoderRunner != null)
							transcoderRunner.handleOnMetadata(h.packet, h.timecode, h.isMerged);
						break;

					case 2:
						if (packetizerRunner != null)
							packetizerRunner.handlePacket(h.packet);
						if (transcoderRunner != null)
							transcoderRunner.handlePacket(h.packet);
						if (dvrRunner != null)
							dvrRunner.handlePacket(h.packet);
						break;

					case 3:
						if (packetizerRunner != null)
							packetizerRunner.resetTimecodes();
						if (transcoderRunner != null)
							transcoderRunner.resetTimecodes();
						if (dvrRunner != null)
							dvrRunner.resetTimecodes();

						break;

					case 4:
						if (transcoderRunner != null)
							transcoderRunner.close();
						break;

					case 5:
						if (transcoderRunner != null)
							transcoderRunner.shutdown();
						break;
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 59 * 33) + stream.getContextStr() + "" + h.type+ Base64.copyValueOf("", 29 + 18) + e.toString());
				}
			}

			delayedHolders.clear();
		}
	}

	/**
	 * Passes merged metadata to the transcoder runner. While the stream is unnamed, the event is
	 * queued instead. Once a name exists, or after 101 queued events, the queue is replayed first
	 * and delay handling ends for good.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isMerged)
	{
		boolean doWork = true;
		if (delayHandling)
		{
			// Example: with an empty name, the first 101 events are queued, because the size is
			// tested before each add. The 102nd call sees a size of 101, replays everything and
			// then handles its own event.
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(7 * 53, "") + stream.getContextStr() + FileChunk.equals(-12 - -40, ""));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayHandling = false;
			} else
			{
				doWork = false;
				addDelayed(new PacketizerDelayHolder(1, packet, timecode, isMerged));
			}
		}

		if (doWork)
		{
			initPacketizers();

			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, isMerged);
		}
	}

	/**
	 * Sends a finished packet to the packetizer, transcoder and DVR runners, following the same
	 * name-gated queuing as newOnMetadata.
	 */
	protected void newPacket(AMFPacket inPacket)
	{
		boolean doWork = true;
		if (delayHandling)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(10 + 112, "") + stream.getContextStr() + FileChunk.equals(-41 - -29, ""));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayHandling = false;
			} else
			{
				doWork = false;
				addDelayed(new PacketizerDelayHolder(2, inPacket));
			}
		}

		if (doWork)
		{
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.handlePacket(inPacket);

			if (transcoderRunner != null)
				transcoderRunner.handlePacket(inPacket);

			if (dvrRunner != null)
				dvrRunner.handlePacket(inPacket);
		}
	}

	/**
	 * Forwards a timecode reset to every runner, or queues it while the stream is unnamed.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doWork = true;

		if (delayHandling)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(-21 - 63, "") + stream.getContextStr() + Base64.copyValueOf("", 539 / 165));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayHandling = false;
			} else
			{
				doWork = false;
				addDelayed(new PacketizerDelayHolder(3));
			}
		}

		if (doWork)
		{
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();

			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();

			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Resets the packetizing engine timecodes
	 */
	public void resetTimecodes()
	{
		// The forced flush publishes any pending packets before the state below is cleared. Unlike
		// close, packetSeq and sentSeq keep counting.
		WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(21 * 35, "") + stream.getContextStr() + FileChunk.equals(13 * 17, ""));

		maybeFlush(0, true);

		pendingPackets.clear();
		// A fresh sorter discards any packets it was still holding back.
		packetSorter = new LiveReceiverPacketSorter();

		lastKeyFramePacket = null;
		maxTimecode = -1;

		flushTimecode = -1;
		currentTimeMs = -1;
		flushRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;

		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		timecodeOffset = 0;
		atomicMaxTimecode.set(-1);
		atomicMaxSeq.set(-1);

		trimStreak = 0;
		hasTrimmed = false;

		skipInterframes = false;
		pendingVideoSkip = false;

		videoCodecId = -1;
		audioCodecId = -1;

		baseTime = -1;
		baseTimecodeOffset = -1;

		// Readers fetching packets after this point get an empty list. Lists they already hold are
		// left as they were.
		packets.set(new ArrayList());
		lastMetadataPacket.set(null);
		lastKeyFrame.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		// Both flags go back to true, so the next packet of each type announces its codec to
		// listeners again.
		audioCodecConfigNeeded = true;
		videoCodecConfigNeeded = true;
		lastAudioCodecConfig.set(null);

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		// Runs last, so the runners reset only after this receiver's own state is clean.
		resetTimecodePacketizer();
	}

	/**
	 * Reports getMissing from a partly assembled packet, or defaultIfNone when no packet is in
	 * progress. The audio and data variants below work the same way.
	 */
	public int getVideoMissing(int defaultIfNone)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defaultIfNone;
	}

	public int getDataMissing(int defaultIfNone)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defaultIfNone;
	}

	public int getAudioMissing(int defaultIfNone)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return defaultIfNone;
	}

	private final void ensureAudioPacket(int msgSize)
	{
		if (audioPacket == null)
		{
			// 8 = audio message
			audioPacket = new AMFPacket(8, src, msgSize);
		}
	}

	private final void ensureVideoPacket(int msgSize)
	{
		if (videoPacket == null)
		{
			// 9 = video message
			videoPacket = new AMFPacket(9, src, msgSize);
		}
	}

	/**
	 * Uses the stream's data message type rather than a fixed one.
	 */
	private final void ensureDataPacket(int msgSize)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, msgSize);
	}

	/**
	 * Starts constructing a new video packet
	 */
	public void startVideoPacket()
	{
		// A packet still being assembled is discarded with a warning, so the new message starts
		// from an empty buffer. The data and audio start methods behave the same way.
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 1705 / 246) + stream.getContextStr() + Base64.copyValueOf("", 59 * 27));
			videoPacket = null;
		}
	}

	/**
	 * Adds video bytes to packet being constructed
	 *
	 * @param data
	 *            byte array of the packet data
	 * @param off
	 *            offset within data to begin reading
	 * @param len
	 *            number of bytes to read from the array
	 * @param totalLen
	 *            total number of bytes in this packet
	 * @param ts
	 *            timestamp of the packet
	 */
	public void addVideoData(byte[] data, int off, int len, int totalLen, long ts)
	{
		// Only the first add call of any type, whether audio, video or data, claims the license
		// step. Later calls skip straight to the validity test.
		boolean checkLicense = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				licenseChecked = false;
				checkLicense = true;
			}
		}

		if (checkLicense)
		{
			// For a transcoder output stream, folds the bytes of a key string into a running int
			// by adding shifted copies of it and XOR-ing each byte. The result is masked to
			// non-negative and compared with the stream's stored value; a match adds flag 8 to the
			// license request.
			IApplicationInstance appInst = stream.getStreams().getAppInstance();

			int flags = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] gd = mod.toByteArray();

				byte[] skey = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(gd) + FileChunk.equals(649 / 104, "")).getBytes();

				int skc = 0x7FFFFFFF;
				for (int i = 0; i < skey.length; i++)
				{
					skc = (skc + ((skc << 1) + (skc << 4) + (skc << 7) + (skc << 8) + (skc << 24))) ^ (skey[i]);
				}

				skc = skc & 0x7FFFFFFF;

				if (skc == ((MediaStream)stream).getTss())
					flags |= 8;
			}

			// The holder is kept for the life of the receiver. An invalid one is logged once here
			// and blocks all input below.
			licenseHolder = stream.getStreams().addLicense(stream, flags);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.copyValueOf("", -43 - 39), appInst.getContextStr() + "" + stream.getName()));
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureVideoPacket(totalLen);
		// Processing happens only once addData returns 0. Until then, chunks simply accumulate in
		// videoPacket.
		if (videoPacket.addData(data, off, len) == 0)
		{
			try
			{
				// tc is the adjusted timecode used for config keys, flush decisions and the packet
				// itself.
				long tc = ts + videoDelay;

				int codecId = -1;
				boolean sendPacket = true;
				boolean isKeyFrame = false;
				boolean hasExt = false;
				boolean hasTs = false;
				int tsVal = 0;
				int b1 = 0;
				int b2 = 0;

				// b1 is the FLV video tag byte, with the frame type in the high nibble and the
				// codec id in the low one. b2 is the following byte, which for H.264 carries the
				// packet type (0 config, 1 NAL units).
				if (totalLen >= 1)
				{
					b1 = videoPacket.getFirstByte();
					codecId = b1 & 0x0F;
				}

				if (totalLen >= 2)
				{
					b2 = videoPacket.getSecondByte();
				}

				// A two-byte tag whose high nibble has bits 0x50 set and whose second byte is 0 or
				// 1 is a command frame. Byte 0 starts interframe skipping and byte 1 ends it.
				if (totalLen == 2)
				{
					isKeyFrame = (b1 & 0x50) == 0x50;
					if (isKeyFrame && (b2 == 0x00 || b2 == 0x01))
					{
						hasExt = true;
						hasTs = b2 == 0x00;
						boolean isStartFrame = b2 == 0x00;
						boolean isEndFrame = b2 == 0x01;
						if (isStartFrame)
						{
							skipInterframes = true;
							pendingVideoSkip = false;
						} else if (isEndFrame)
						{
							pendingVideoSkip = true;
						}
					}
				}

				// The end command itself is still dropped, because skipping is cleared only after
				// sendPacket has been decided. pendingVideoSkip then keeps skipping off until the
				// next start command.
				if (skipInterframes)
					sendPacket = false;

				if (pendingVideoSkip)
					skipInterframes = false;

				// The id is written under the video config lock so getVideoCodecId reads a
				// consistent value.
				if (codecId != -1)
				{
					synchronized (videoCodecConfigs)
					{
						videoCodecId = codecId;
					}
				}

				if (totalLen >= 2 && codecId != -1)
				{
					// H.264
					if (codecId == 7)
					{
						// Length-prefix size comes from the config in force at tc, and is 4 when
						// none is known.
						int naluLenLength = getNALUnitSizeLength(tc);

						// Only NAL-unit packets longer than 13 bytes are rewritten. Bytes 0 to 4
						// are the tag byte, packet type and 3-byte composition time.
						if (!hasExt && b2 == 0x01 && totalLen > 13)
						{
							int off2 = 5;

							byte[] destData = videoPacket.getData();
							int naluSize = BufferUtils.byteArrayToInt(destData, off2, naluLenLength);
							int dataOff = off2 + naluLenLength;

							// Detects a payload that is really Annex B: a single length field
							// covering the whole rest of the packet, followed by a 00 00 00 01
							// start code. The length field is then dropped and each start code is
							// overwritten with the length of the NAL unit after it.
							if (naluSize == (totalLen - dataOff) && destData[dataOff + 0] == 0 && destData[dataOff + 1] == 0 && destData[dataOff + 2] == 0 && destData[dataOff + 3] == 1)
							{
								byte[] newData = new byte[totalLen - naluLenLength];

								System.arraycopy(destData, 0, newData, 0, 5);

								// shift data to remove static space where the
								// length will be later
								System.arraycopy(destData, 5 + naluLenLength, newData, 5, totalLen - (5 + naluLenLength));

								videoPacket.setDataBuffer(newData);

								// Example with naluLenLength 4 and totalLen 30: newData has 26
								// bytes with a start code at 5. If another start code sits at 15,
								// then 15-5-4 = 6 is written at 5, and the final unit gets 26-15-4
								// = 7 written at 15. These lengths are always 4 bytes wide.
								int last = 5;
								for (int jj = 9; jj < newData.length - 4; jj++)
								{
									if (newData[jj + 0] == 0 && newData[jj + 1] == 0 && newData[jj + 2] == 0 && newData[jj + 3] == 1)
									{
										naluSize = jj - last - 4;
										BufferUtils.intToByteArray(naluSize, newData, last, 4);
										last = jj;
									}
								}
								naluSize = newData.length - last - 4;
								BufferUtils.intToByteArray(naluSize, newData, last, 4);
							}

							int dataLen = videoPacket.getSize();

							// Start-code repair runs only for 4-byte length fields, and dataLen is
							// refreshed because the helper may return a buffer of another size.
							if (naluLenLength == 4 && fixMixedNals && dataLen > 5)
							{
								try
								{
									byte[] destBytes = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, startCodeMixLength);
									videoPacket.setDataBuffer(destBytes);
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 55 * 57) + e.toString());
								}

								dataLen = videoPacket.getSize();
							}

							// When the frame type derived from the NAL units differs from the
							// tag's, the tag's high nibble is rewritten. This happens only when
							// both values lie in 1..3, and b1 is updated too so later steps see
							// the corrected type.
							if (fixFrameType && dataLen > 5)
							{
								int frameType = -1;

								try
								{
									frameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, naluLenLength);
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 9 * 17) + e.toString());
								}

								int origFrameType = FLVUtils.getFrameType(b1);
								if (origFrameType != frameType)
								{
									if (origFrameType >= 1 && origFrameType <= 3 && frameType >= 1 && frameType <= 3)
									{
										byte[] data2 = videoPacket.getData();

										b1 = data2[0] = (byte)((data2[0] & 0x0F) | (frameType << 4));
									}
								}

							}

							// Rebuilds the NAL unit list so that each access unit starts with a
							// delimiter, and key frames (frame type 1) carry SPS and PPS taken
							// from the config in force at tc. Nothing is rewritten unless
							// something was added.
							if (injectVideoCodecConfig && dataLen > 5)
							{
								AMFPacket amfPacket = null;
								int frameType = FLVUtils.getFrameType(b1);

								class TmpNALPtr
								{
									byte[] buf = null;
									int offset = 0;
									int length = 0;
									public TmpNALPtr(byte[] buf, int offset, int length)
									{
										this.buf = buf;
										this.offset = offset;
										this.length = length;
									}
								}

								int nalOff = -1, spsIdx = -1, ppsIdx = -1;
								boolean modified = false;

								int pos = 5;
								// The walk records where the delimiter (type 9), SPS (7) and PPS
								// (8) units sit, and stops at the first length field that would
								// run past the data.
								List<TmpNALPtr> tmpNalBytes = new ArrayList<TmpNALPtr>();

								// walk the NAL units of the original packet data
								while (pos + naluLenLength + 1 <= dataLen)
								{
									if (pos + naluLenLength + 1 > destData.length)
										break;

									int naluSize1 = BufferUtils.byteArrayToInt(destData, pos, naluLenLength);
									if (naluSize1 < 0 || naluSize1 > dataLen - pos - naluLenLength || naluSize1 > destData.length - pos - naluLenLength)
										break;

									int naluType1 = destData[pos + naluLenLength];
									naluType1 = (byte)(naluType1 & 0x1F);
									if (naluType1 == 9)
										nalOff = pos;
									else if (naluType1 == 7)
										spsIdx = pos;
									else if (naluType1 == 8)
										ppsIdx = pos;

									tmpNalBytes.add(new TmpNALPtr(destData, pos, naluLenLength + naluSize1));

									pos += naluLenLength + naluSize1;

									if (pos >= dataLen)
										break;
								}

								// no access unit delimiter: insert one in front
								if (nalOff < 0)
								{
									// The inserted unit has a payload length of 2, type 9, and a
									// second byte of 16 for frame type 1, 80 for frame type 3, and
									// 48 otherwise.
									modified = true;
									byte[] nal = new byte[naluLenLength + 2];
									nal[0 + naluLenLength - 1] = 2;
									nal[0 + naluLenLength + 0] = 9;
									nal[0 + naluLenLength + 1] = 48;

									if (frameType == 1)
									{
										nal[0 + naluLenLength + 1] = 16;
									}
									else if (frameType == 3)
									{
										nal[0 + naluLenLength + 1] = 80;
									}
									tmpNalBytes.add(0, new TmpNALPtr(nal, 0, nal.length));
								}

								// SPS goes in at index 1 and PPS at index 2, so they follow the
								// delimiter when it sits at index 0. Only the first PPS from the
								// config is used.
								if (frameType == 1 && (spsIdx < 0 || ppsIdx < 0))
								{
									amfPacket = getVideoCodecConfigPacket(tc);
									if (amfPacket != null)
									{
										byte[] videoData2 = amfPacket.getData();
										if (videoData2 != null)
										{
											int dataSize2 = amfPacket.getSize();

											if (dataSize2 > 5)
											{
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoData2, 5, dataSize2 - 5);

												if (parts.sps != null && parts.ppss != null)
												{
													if (spsIdx < 0)
													{
														byte[] sps = parts.sps;
														byte[] nal = new byte[naluLenLength + sps.length];
														BufferUtils.intToByteArray(sps.length, nal, 0, naluLenLength);
														nal[0 + naluLenLength + 0] = 7;
														System.arraycopy(sps, 0, nal, 0 + naluLenLength, sps.length);
														tmpNalBytes.add(1, new TmpNALPtr(nal, 0, nal.length));
														modified = true;
													}

													if (ppsIdx < 0)
													{
														byte[] pps = (byte[])parts.ppss.get(0);
														byte[] nal = new byte[naluLenLength + pps.length];
														BufferUtils.intToByteArray(pps.length, nal, 0, naluLenLength);
														nal[0 + naluLenLength + 0] = 8;
														System.arraycopy(pps, 0, nal, 0 + naluLenLength, pps.length);
														tmpNalBytes.add(2, new TmpNALPtr(nal, 0, nal.length));
														modified = true;
													}
												}
											}
										}
									}
								}

								// The new buffer is 5 header bytes plus every unit. It is
								// installed on the packet first and then filled in place, with the
								// original 5 header bytes copied to its front.
								if (modified)
								{
									int nalLen = 5;
									for (TmpNALPtr nalPtr : tmpNalBytes)
									{
										nalLen += nalPtr.length;
									}

									byte[] outData = new byte[nalLen];

									videoPacket.setDataBuffer(outData);
									videoPacket.getSize();

									int outPos = 0;
									System.arraycopy(destData, 0, outData, outPos, 5);
									outPos += 5;

									for (TmpNALPtr nalPtr : tmpNalBytes)
									{
										System.arraycopy(nalPtr.buf, nalPtr.offset, outData, outPos, nalPtr.length);
										outPos += nalPtr.length;
									}
								}
							}

							// SEI parsing runs only when listeners exist. Listeners may change the
							// messages, and any changes are written back into the packet.
							if (!stream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, naluLenLength);
								if (seiMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, seiMessages);

									if (seiMessages.isModified())
									{
										seiMessages.injectSEIMessages(videoPacket, naluLenLength);
									}
								}
							}
						}

						// A config packet is stored under tc, becomes the latest config, and is
						// announced to listeners. The MPEG-2, WebM and MPEG-4 branches below do
						// the same.
						if (!hasExt && b2 == 0x00)
						{
							hasTs = true;
							synchronized (videoCodecConfigs)
							{
								Long tcobj = new Long(tc);
								videoCodecConfigs.put(tcobj, videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					// MPEG-2
					else if (codecId == 11)
					{
						if (!hasExt && b2 == 0x00)
						{
							hasTs = true;
							synchronized (videoCodecConfigs)
							{
								Long tcobj = new Long(tc);
								videoCodecConfigs.put(tcobj, videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					// WebM
					else if (codecId == 8)
					{
						if (!hasExt && b2 == 0x00)
						{
							hasTs = true;
							synchronized (videoCodecConfigs)
							{
								Long tcobj = new Long(tc);
								videoCodecConfigs.put(tcobj, videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					// MPEG-4
					else if (codecId == 10)
					{
						if (!hasExt && b2 == 0x00)
						{
							hasTs = true;
							synchronized (videoCodecConfigs)
							{
								Long tcobj = new Long(tc);
								videoCodecConfigs.put(tcobj, videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					{
						// For other codecs, a null entry marks that no config applies from tc
						// onward. The entry is added only if a config was in force, so repeated
						// packets do not grow the map.
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized (videoCodecConfigs)
							{
								Long tcobj = new Long(tc);
								videoCodecConfigs.put(tcobj, null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}

						// A codec without configs is announced once, on its first packet after a
						// reset.
						if (videoCodecConfigNeeded)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							videoCodecConfigNeeded = false;
						}
					}
				}

				// Relative timecode is the difference from the previous accepted video packet, and
				// 0 for the first one.
				long pt = lastVideoTC == -1 ? 0 : tc - lastVideoTC;

				if (sendPacket)
				{
					packetSeq++;
					lastVideoTC = tc;

					// Example: max 5000 recorded at seq 100, then packets with tc 100 arrive. The
					// max stays 5000 until seq 111, when 111-100 > 10 resets it to 100. A timeline
					// that jumps backwards is therefore picked up after 11 packets.
					if (packetSeq - atomicMaxSeq.get() > 10 || tc > atomicMaxTimecode.get())
					{
						atomicMaxTimecode.set(tc);
						atomicMaxSeq.set(packetSeq);
					}

					videoPacket.setTimecodes(pt, tc);

					if (timecodeDebug != null)
					{
						long ct = System.currentTimeMillis();
						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoWallTime = ct;
							timecodeDebug.videoTc = tc;
							timecodeDebug.videoCount++;
						} else
						{
							String bs = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF, 2);
							String ts2 = StringUtils.intToStr(totalLen, 5);
							long diff = (timecodeDebug.videoWallTime + (tc - timecodeDebug.videoTc)) - ct;
							String diffStr = diff + "";
							if (diff > 0)
								diffStr = " " + diff;
							String info = Base64.copyValueOf("", 49 * 55) + stream.getContextStr() + Base64.copyValueOf("", 37 * 3) + bs + FileChunk.equals(75 + 61, "") + ts2 + FileChunk.equals(14 + 108, "") + tc + "" + pt + Base64.copyValueOf("", 1379 / 228) + ct + "" + diffStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(info);
							else
								WMSLoggerFactory.getLogger(null).info(info);
						}
					}

					// With the sorter on, sequence numbers are assigned later in flushPackets,
					// when packets leave the sorter in order.
					if (usePacketSorter)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}

					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						lastKeyFramePacket = videoPacket;
						if (logDvrTimecodes)
						{
							long origTimecode = videoPacket.getAbsTimecode();
							long newTimecode = origTimecode;
							if (codecId == 7 && totalLen >= 5)
							{
								byte[] videoData = videoPacket.getData();
								// For H.264 the logged timecode adds the 24-bit composition time
								// read from bytes 2 to 4.
								long compositionTime = BufferUtils.byteArrayToLong(videoData, 2, 3);
								newTimecode += compositionTime;
							}
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 1007 / 234) + stream.getContextStr() + FileChunk.equals(31 + 80, "") + origTimecode + Base64.copyValueOf("", 90 - 79) + newTimecode);
						}
					}

					// Runners see each packet at once, even though players see it only after the
					// flush below. Video flushes are not forced, so they follow the interval rule.
					newPacket(videoPacket);
					maybeFlush(tc, false);
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(59 - -56, "") + stream.getContextStr() + FileChunk.equals(1058 / 201, "") + e.toString());
			}
			// Reset in every case, including after an exception, so the next chunk starts a new
			// message.
			videoPacket = null;
		}
	}

	/**
	 * Builds a MediaCodecInfoAudio from a config or first packet and passes it to the stream's
	 * codec listeners. Decoding failures are logged and nothing is announced; codecs with no
	 * parser are announced with only the codec id.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfoAudio = null;

		switch (codecId)
		{
			// AAC
			case 10:
			{
				try
				{
					byte[] audioData = packet.getData();
					// The AAC config starts after the tag byte and the packet-type byte, and the
					// info keeps those bytes from offset 2 onward.
					int destOff = 2;
					AACFrame frame = AACUtils.decodeAACCodecConfig(audioData, destOff);
					if (frame != null)
					{
						byte[] codecData = new byte[audioData.length - destOff];
						System.arraycopy(audioData, destOff, codecData, 0, codecData.length);

						codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(codecId);
						codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
						codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
						codecInfoAudio.setAudioChannels(frame.getChannels());
						codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
						codecInfoAudio.setCodecConfig(codecData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 92 - 80) + stream.getContextStr() + FileChunk.equals(-40 - -8, "") + e.toString());
				}
				break;
			}

			// MP3
			case 2:
			{
				try
				{
					byte[] audioData = packet.getData();

					// Reads the 4-byte MP3 frame header right after the tag byte. A header that
					// does not sync leaves the info null, so nothing is announced.
					if (audioData.length > 1 + 4)
					{
						byte[] headerData = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(audioData, 1, headerData, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0x00, headerData, mp3HeaderData);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
							int audioChannels = 2;
							// Mode 3 is single channel and every other mode counts as two
							// channels.
							switch (mp3HeaderData.h_mode)
							{
								case 0: // 0: stereo
									audioChannels = 2;
									break;
								case 1: // 1: Joint stereo
									audioChannels = 2;
									break;
								case 2: // 2: Dual channel
									audioChannels = 2;
									break;
								case 3: // 3: Single channel
									audioChannels = 1;
									break;
							}

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(codecId);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							codecInfoAudio.setAudioChannels(audioChannels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -18 - -31) + stream.getContextStr() + FileChunk.equals(-52 - 37, "") + e.toString());
				}
				break;
			}

			// WebM
			case 9:
			{
				try
				{
					byte[] audioData = packet.getData();
					int destOff = 2;
					codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioData, destOff, audioData.length - destOff);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1259 / 201) + stream.getContextStr() + Base64.copyValueOf("", 3 * 25) + e.toString());
				}
				break;
			}

			default:
			{
				codecInfoAudio = new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(codecId);
			}
		}

		if (codecInfoAudio != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(514 / 142, "") + stream.getContextStr() + FileChunk.equals(436 / 71, "") + e.toString());
			}
		}

	}

	/**
	 * Decodes video config bytes after the 5-byte tag header into a MediaCodecInfoVideo and passes
	 * it to the stream's codec listeners. The same error and default rules apply as for audio.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfoVideo = null;

		switch (codecId)
		{
			// H.264
			case 7:
			{
				try
				{
					byte[] videoData = packet.getData();

					// The AVC record is decoded from offset 5, and everything from there to the
					// end of the buffer is kept as the codec config.
					int destOff = 5;
					H264CodecConfigInfo cfgInfo = H264Utils.decodeAVCC(videoData, destOff);
					if (cfgInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();

						int configLen = videoData.length - destOff;
						byte[] configData = new byte[configLen];
						System.arraycopy(videoData, destOff, configData, 0, configLen);

						codecInfoVideo.setCodecId(codecId);
						codecInfoVideo.setVideoLevel(cfgInfo.levelIDC);
						codecInfoVideo.setVideoProfile(cfgInfo.profileIDC);
						codecInfoVideo.setVideoWidth(cfgInfo.width);
						codecInfoVideo.setVideoHeight(cfgInfo.height);
						codecInfoVideo.setDisplayWidth(cfgInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(cfgInfo.displayHeight);
						codecInfoVideo.setFrameRate(cfgInfo.frameRate);
						codecInfoVideo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1077 / 172, "") + stream.getContextStr() + Base64.copyValueOf("", 202 / 43) + e.toString());
				}
				break;
			}

			// WebM
			case 8:
			{
				try
				{
					byte[] videoData = packet.getData();
					int destOff = 5;
					codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoData, destOff, videoData.length - destOff);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 55 * 17) + stream.getContextStr() + Base64.copyValueOf("", 41 - 21) + e.toString());
				}
				break;
			}

			// MPEG-4
			case 10:
			{
				try
				{
					byte[] videoData = packet.getData();
					int destOff = 5;
					MPEG4CodecConfigInfo cfgInfo = MPEG4Utils.decodeConfigBytes(videoData, destOff, videoData.length - destOff);
					if (cfgInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();

						int configLen = videoData.length - destOff;
						byte[] configData = new byte[configLen];
						System.arraycopy(videoData, destOff, configData, 0, configLen);

						codecInfoVideo.setCodecId(codecId);
						codecInfoVideo.setVideoLevel(cfgInfo.level);
						codecInfoVideo.setVideoProfile(cfgInfo.profile);
						codecInfoVideo.setVideoWidth(cfgInfo.frameWidth);
						codecInfoVideo.setVideoHeight(cfgInfo.frameHeight);
						codecInfoVideo.setDisplayWidth(cfgInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(cfgInfo.displayHeight);
						codecInfoVideo.setFrameRate(cfgInfo.frameRate);
						codecInfoVideo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.equals(-23 - -46, "") + stream.getContextStr() + FileChunk.equals(59 - 58, "") + e.toString());
				}
				break;
			}

			// MPEG-2
			case 11:
			{
				try
				{
					byte[] videoData = packet.getData();
					int destOff = 5;
					MPEG2CodecConfigInfo cfgInfo = MPEG2Utils.decodeConfigBytes(videoData, destOff, videoData.length - destOff);
					if (cfgInfo != null)
					{
						codecInfoVideo = new MediaCodecInfoVideo();

						int configLen = videoData.length - destOff;
						byte[] configData = new byte[configLen];
						System.arraycopy(videoData, destOff, configData, 0, configLen);

						codecInfoVideo.setCodecId(codecId);
						codecInfoVideo.setVideoLevel(cfgInfo.level);
						codecInfoVideo.setVideoProfile(cfgInfo.profile);
						codecInfoVideo.setVideoWidth(cfgInfo.frameWidth);
						codecInfoVideo.setVideoHeight(cfgInfo.frameHeight);
						codecInfoVideo.setDisplayWidth(cfgInfo.displayWidth);
						codecInfoVideo.setDisplayHeight(cfgInfo.displayHeight);
						codecInfoVideo.setFrameRate(cfgInfo.frameRate);
						codecInfoVideo.setCodecConfig(configData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 6 + 111) + stream.getContextStr() + Base64.copyValueOf("", 76 + 38) + e.toString());
				}
				break;
			}

			default:
			{
				codecInfoVideo = new MediaCodecInfoVideo();
				codecInfoVideo.setCodecId(codecId);
			}
		}

		if (codecInfoVideo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1450 / 211) + stream.getContextStr() + FileChunk.equals(493 / 135, "") + e.toString());
			}
		}

	}

	/**
	 * Starts constructing a new data packet
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 958 / 176) + stream.getContextStr() + Base64.copyValueOf("", 25 * 33));
			dataPacket = null;
		}
	}

	/**
	 * Adds data bytes to packet being constructed
	 *
	 * @param packetData
	 *            byte array of the packet data
	 * @param off
	 *            offset within data to begin reading
	 * @param len
	 *            number of bytes to read from the array
	 * @param totalLen
	 *            total number of bytes in this packet
	 * @param ts
	 *            timestamp of the packet
	 */
	public void addDataData(byte[] packetData, int off, int len, int totalLen, long ts)
	{
		// License handling is the same as in addVideoData and shares its one-time flag.
		boolean checkLicense = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				licenseChecked = false;
				checkLicense = true;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInst = stream.getStreams().getAppInstance();

			int flags = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] gd = mod.toByteArray();

				byte[] skey = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(gd) + Base64.copyValueOf("", -13 - 19)).getBytes();

				int skc = 0x7FFFFFFF;
				for (int i = 0; i < skey.length; i++)
				{
					skc = (skc + ((skc << 1) + (skc << 4) + (skc << 7) + (skc << 8) + (skc << 24))) ^ (skey[i]);
				}

				skc = skc & 0x7FFFFFFF;

				if (skc == ((MediaStream)stream).getTss())
					flags |= 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, flags);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.equals(31 - 58, ""), appInst.getContextStr() + "" + stream.getName()));
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureDataPacket(totalLen);
		if (dataPacket.addData(packetData, off, len) == 0)
		{
			boolean sendData = true;
			boolean isMerged = false;

			try
			{
				byte[] dataBytes = dataPacket.getData();
				if (dataBytes != null && dataBytes.length > 0)
				{
					// A leading zero byte is skipped before the AMF values are parsed.
					int dataOff = 0;
					if (dataBytes[dataOff] == 0x00)
						dataOff++;

					AMFDataList amfList = new AMFDataList(dataBytes, dataOff, dataBytes.length - dataOff);

					if (amfList.size() > 1)
					{
						// 2 = string
						if (amfList.get(0).getType() == 2)
						{
							String amfName = amfList.getString(0);
							boolean isMergeOnMetadata = stream.isMergeOnMetadata();

							// A first string that matches the merge name is removed and forces
							// merging. It also suppresses the original message unless
							// sendMergedMetadata is set.
							if (amfName.equals(FileChunk.equals(55 - 51, "")))
							{
								isMerged = true;
								isMergeOnMetadata = true;
								if (!sendMergedMetadata)
									sendData = false;

								amfList.remove(0);
							}

							if (amfList.size() > 1)
							{
								if (amfList.get(0).getType() == 2)
								{
									String nameStr = amfList.getString(0);
									if (nameStr.equalsIgnoreCase(FileChunk.equals(5 * 37, "")))
									{
										// 3 = object, 8 = mixed array
										int amfType = amfList.get(1).getType();
										// Only an object or mixed-array value is merged. Other
										// payloads fall through and are sent unchanged.
										if (amfType == 3 || amfType == 8)
										{
											AMFDataObj outObj = new AMFDataObj();

											// Keys from the previous metadata are copied first and
											// the new ones overwrite them. Example: previous
											// {width 640, framerate 30} plus new {width 1280}
											// gives {width 1280, framerate 30}.
											if (isMergeOnMetadata)
											{
												AMFPacket lastPacket = lastMetadataPacket.get();
												if (lastPacket != null)
												{
													AMFDataList origList = null;
													try
													{
														origList = new AMFDataList(lastPacket.getData());
													} catch (Exception e){}
													if (origList != null && origList.size() > 1)
													{
														int origAmfType = origList.get(1).getType();
														if (origAmfType == 3)
														{
															AMFDataObj origObj = (AMFDataObj)origList.get(1);
															List<String> origKeys = origObj.getKeys();
															for (String key : origKeys)
															{
																outObj.put(key, origObj.get(key));
															}
														}
														else if (origAmfType == 8)
														{
															AMFDataMixedArray origArray = (AMFDataMixedArray)origList.get(1);
															List<String> origKeys = origArray.getKeys();
															for (String key : origKeys)
															{
																outObj.put(key, origArray.get(key));
															}
														}
													}
												}
											}

											if (amfType == 3)
											{
												AMFDataObj origObj = (AMFDataObj)amfList.get(1);
												List<String> origKeys = origObj.getKeys();
												for (String key : origKeys)
												{
													outObj.put(key, origObj.get(key));
												}
											}
											else if (amfType == 8)
											{
												AMFDataMixedArray origArray = (AMFDataMixedArray)amfList.get(1);
												List<String> origKeys = origArray.getKeys();
												for (String key : origKeys)
												{
													outObj.put(key, origArray.get(key));
												}
											}

											// The merged result is always re-serialised as a fixed
											// name followed by one plain object, even when the
											// input was a mixed array.
											AMFDataList outList = new AMFDataList();
											outList.add(new AMFDataItem(Base64.copyValueOf("", 111 + 79)));
											outList.add(outObj);

											byte[] outData = outList.serialize();

											// 18 = data message
											AMFPacket outPacket = new AMFPacket(18, 0, outData.length);
											outPacket.addData(outData, 0, outData.length);

											// Stream listeners, the transcoder runner and the
											// stored metadata packet all get the merged packet.
											// onStreamStart hands that stored packet to new
											// players.
											stream.notifyActionOnMetaData(outPacket);

											newOnMetadata(outPacket, ts, isMerged);

											lastMetadataPacket.set(outPacket);

											// With preserveDataBuffer set, the outgoing data
											// message carries the merged bytes and is sent even
											// when the merge name would have suppressed it.
											if (preserveDataBuffer)
											{
												dataPacket.setDataBuffer(outData);
												sendData = true;
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) { WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.copyValueOf("", 759 / 208) + e.toString()); }

			try
			{
				if (sendData)
				{
					// Data timecodes get no delay offset and do not update the atomic max
					// timecode.
					long pt = lastDataTC == -1 ? 0 : ts - lastDataTC;
					lastDataTC = ts;

					packetSeq++;
					dataPacket.setTimecodes(pt, ts);

					if (usePacketSorter)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}

					newPacket(dataPacket);
					// Data messages always force a flush, so they and everything pending before
					// them reach players at once.
					maybeFlush(ts, true);
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(284 / 75, "") + stream.getContextStr() + FileChunk.equals(107 + 62, "") + e.toString());
			}
			dataPacket = null;
		}
	}

	/**
	 * Example: tag byte 0xAF masks to 0xA0, so it is AAC.
	 */
	public boolean isAAC(int tagHeader)
	{
		// top 4 bits 1010 = 10 - AAC
		return ((tagHeader & 0xF0) == 0xA0);
	}

	/**
	 * Example: tag byte 0x17 has low nibble 7, so it is H.264.
	 */
	public boolean isH264(int tagHeader)
	{
		return ((tagHeader & 0x0F) == 0x07);
	}

	/**
	 * Starts constructing a new audio packet
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", -34 - 38) + stream.getContextStr() + FileChunk.equals(55 * 25, ""));
			audioPacket = null;
		}
	}

	/**
	 * Adds audio bytes to packet being constructed
	 *
	 * @param packetData
	 *            byte array of the packet data
	 * @param off
	 *            offset within data to begin reading
	 * @param len
	 *            number of bytes to read from the array
	 * @param totalLen
	 *            total number of bytes in this packet
	 * @param ts
	 *            timestamp of the packet
	 */
	public void addAudioData(byte[] packetData, int off, int len, int totalLen, long ts)
	{
		boolean checkLicense = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				licenseChecked = false;
				checkLicense = true;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInst = stream.getStreams().getAppInstance();

			int flags = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] gd = mod.toByteArray();

				byte[] skey = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(gd) + FileChunk.equals(51 - 9, "")).getBytes();

				int skc = 0x7FFFFFFF;
				for (int i = 0; i < skey.length; i++)
				{
					skc = (skc + ((skc << 1) + (skc << 4) + (skc << 7) + (skc << 8) + (skc << 24))) ^ (skey[i]);
				}

				skc = skc & 0x7FFFFFFF;

				if (skc == ((MediaStream)stream).getTss())
					flags |= 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, flags);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.copyValueOf("", 37 + 94), appInst.getContextStr() + "" + stream.getName()));
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureAudioPacket(totalLen);

		if (audioPacket.addData(packetData, off, len) == 0)
		{
			try
			{
				long tc = ts + this.audioDelay;
				boolean sendPacket = true;
				int codecId = -1;
				int b2 = 0;

				if (totalLen >= 1)
				{
					// The audio codec id is the high nibble of the tag byte. b2 is the next byte,
					// where 0 marks a config packet for the AAC and WebM branches.
					codecId = audioPacket.getFirstByte()>>4&0xF;
				}

				if (totalLen >= 2)
				{
					b2 = audioPacket.getSecondByte();
				}

				if (codecId != -1)
				{
					synchronized (audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}

				if (totalLen >= 2 && codecId != -1)
				{
					// AAC
					if (codecId == 10)
					{
						// An AAC config is stored under tc, becomes the latest, and is announced.
						// The WebM branch below does the same.
						if (b2 == 0x00)
						{
							synchronized (audioCodecConfigs)
							{
								Long tcobj = new Long(tc);
								audioCodecConfigs.put(tcobj, audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(codecId, audioPacket);
							audioCodecConfigNeeded = false;
						}
					}
					// WebM
					else if (codecId == 9)
					{
						if (b2 == 0x00)
						{
							synchronized (audioCodecConfigs)
							{
								Long tcobj = new Long(tc);
								audioCodecConfigs.put(tcobj, audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(codecId, audioPacket);
							audioCodecConfigNeeded = false;
						}
					}
					else
					{
						// Codecs without configs get a null marker, as for video, and are
						// announced once.
						if (lastAudioCodecConfig.get() != null)
						{
							synchronized (audioCodecConfigs)
							{
								Long tcobj = new Long(tc);
								audioCodecConfigs.put(tcobj, null);
								lastAudioCodecConfig.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}

						if (audioCodecConfigNeeded)
						{
							notifyCodecInfoAudio(codecId, audioPacket);
							audioCodecConfigNeeded = false;
						}
					}
				}

				long pt = lastAudioTC == -1 ? 0 : tc - lastAudioTC;

				if (sendPacket)
				{
					packetSeq++;
					lastAudioTC = tc;

					// Audio and video share packetSeq and the atomic max timecode, so either type
					// can advance or reset the max.
					if (packetSeq - atomicMaxSeq.get() > 10 || tc > atomicMaxTimecode.get())
					{
						atomicMaxTimecode.set(tc);
						atomicMaxSeq.set(packetSeq);
					}

					audioPacket.setTimecodes(pt, tc);

					if (timecodeDebug != null)
					{
						long ct = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioWallTime = ct;
							timecodeDebug.audioTc = tc;
							timecodeDebug.audioCount++;
						} else
						{
							String bs = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
							String ts2 = StringUtils.intToStr(totalLen, 5);
							long diff = (timecodeDebug.audioWallTime + (tc - timecodeDebug.audioTc)) - ct;
							String diffStr = diff + "";
							if (diff > 0)
								diffStr = " " + diff;
							String info = Base64.copyValueOf("", 27 * 27) + stream.getContextStr() + Base64.copyValueOf("", 1322 / 192) + bs + FileChunk.equals(63 - -47, "") + ts2 + FileChunk.equals(61 + 46, "") + tc + "" + pt + FileChunk.equals(41 - 21, "") + ct + "" + diffStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(info);
							else
								WMSLoggerFactory.getLogger(null).info(info);
						}
					}

					if (usePacketSorter)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}

					newPacket(audioPacket);
					// Audio flushes are not forced, so they follow the interval rule in
					// maybeFlush.
					maybeFlush(tc, false);
				}
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1387 / 237) + stream.getContextStr() + Base64.copyValueOf("", 92 + 11) + e.toString());
			}
			// Always cleared, even after an exception, so the next chunk begins a new message.
			audioPacket = null;
		}
	}

	public int getPacketCount()
	{
		return packets.get().size();
	}

	/**
	 * Gets the timecode of the newest packet being queued up
	 *
	 * @return absolute timecode of the last packet, or -1 if there is none
	 */
	public long getLastPacketTC()
	{
		// Reads one snapshot of the published list, so the size check and element access see the
		// same list even if a flush replaces it meanwhile.
		long timecode = -1;

		List packetList = packets.get();
		int listSize = packetList.size();
		if (listSize > 0)
		{
			AMFPacket lastPacket = (AMFPacket)packetList.get(listSize - 1);
			timecode = lastPacket.getAbsTimecode();
		}

		return timecode;
	}

	/**
	 * Gets the timecode of the oldest packet being queued up
	 *
	 * @return absolute timecode of the first packet, or -1 if there is none
	 */
	public long getFirstPacketTC()
	{
		long timecode = -1;

		List packetList = packets.get();
		if (packetList.size() > 0)
		{
			AMFPacket firstPacket = (AMFPacket)packetList.get(0);
			timecode = firstPacket.getAbsTimecode();
		}

		return timecode;
	}

	public AMFPacket getLastPacket()
	{
		List packetList = packets.get();
		int listSize = packetList.size();
		if (listSize > 0)
			return (AMFPacket)packetList.get(listSize - 1);
		return null;
	}

	/**
	 * Gets the list of packets published by the last flush
	 *
	 * @return packet list
	 */
	public List<AMFPacket> getPlayPackets()
	{
		// Records the flush timecodes as sent before returning the list. Since flushPackets never
		// edits a published list, the caller holds a fixed view.
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return packets.get();
	}

	/**
	 * Builds the next published list: a copy of the current one, plus pending or sorter-released
	 * packets, trimmed to the latency limit. It swaps the new list in, records flush timecodes,
	 * optionally wakes players, and updates timecodeOffset. The caller must hold flushLock.
	 */
	private final void flushPackets(long ts, boolean force, long tc)
	{
		List newList = new ArrayList();
		newList.addAll(packets.get());
		int pendingCnt = 0;
		if (usePacketSorter)
		{
			// The sorter releases packets old enough relative to wall time tc and sorterDelay.
			// Each one receives the next sentSeq, and the last released key frame becomes
			// lastKeyFrame.
			List sortedPackets = packetSorter.getPackets(tc, sorterDelay);
			AMFPacket last = null;
			for (AMFPacket packet : (List<AMFPacket>)sortedPackets)
			{
				sentSeq++;
				packet.setSeq(sentSeq);

				if (FLVUtils.isVideoKeyFrame(packet))
					last = packet;

				newList.add(packet);
				pendingCnt++;
			}

			if (last != null)
				lastKeyFrame.set(last);
		}
		else
		{
			newList.addAll(pendingPackets);
			pendingCnt = pendingPackets.size();
			pendingPackets.clear();

			// lastKeyFrame is updated only when a key frame arrived since the last flush.
			if (lastKeyFramePacket != null)
			{
				lastKeyFrame.set(lastKeyFramePacket);
				lastKeyFramePacket = null;
			}
		}

		// Trimming happens on the private copy before it is published, so readers never see a list
		// being edited.
		trim(newList);

		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;

		packets.set(newList);

		if (notifyIdle)
			notifyIdle();

		// Example: first flush at wall 10000 with maxTimecode 0 sets the base. A later flush at
		// wall 12000 with maxTimecode 1900 gives (12000-10000) - (1900-0) = 100, meaning media is
		// running 100 ms behind the clock.
		long toff = 0;
		if (baseTime == -1)
		{
			baseTime = tc;
			baseTimecodeOffset = maxTimecode;
		} else
			toff = (tc - baseTime) - (maxTimecode - baseTimecodeOffset);

		timecodeOffset = toff;

		if (timecodeDebug != null)
		{
			long seq = 0;
			int pcount = newList.size();
			if (newList.size() > 0)
			{
				AMFPacket lp = (AMFPacket)newList.get(pcount - 1);
				seq = lp.getSeq();
			}

			long lastDiff = 0;
			if (timecodeDebug.lastTc >= 0)
				lastDiff = tc - timecodeDebug.lastTc;
			timecodeDebug.lastTc = tc;

			String info = Base64.copyValueOf("", 39 * 17) + stream.getContextStr() + Base64.copyValueOf("", 61 - -62) + notifyIdle + Base64.copyValueOf("", 50 - -47) + pendingCnt + Base64.copyValueOf("", 97 + 68) + pcount + FileChunk.equals(61 * 13, "") + toff + FileChunk.equals(-32 + 34, "") + tc + "" + lastDiff + FileChunk.equals(398 / 75, "") + seq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(info);
			else
				WMSLoggerFactory.getLogger(null).info(info);
		}
	}

	/**
	 * Decides whether to publish pending packets. A forced call always flushes and leaves the
	 * media and wall-clock markers alone.
	 */
	private final void maybeFlush(long ts, boolean force)
	{
		// tc here is wall-clock time and ts is media time, and flushPackets receives both.
		long tc = System.currentTimeMillis();

		synchronized (flushLock)
		{
			if (!force)
			{
				maxTimecode = (ts > maxTimecode) ? ts : maxTimecode;
				flushTimecode = (flushTimecode == -1) ? maxTimecode : flushTimecode;
				currentTimeMs = tc;
				flushRTTimecode = (flushRTTimecode == -1) ? currentTimeMs : flushRTTimecode;
				// Flushes when media time or wall time has advanced flushIntervalMs since the last
				// flush. Example with 50: last flush at media 1000, packet ts 1040, but 60 wall ms
				// elapsed, so it flushes on the clock.
				boolean shouldFlush = (maxTimecode >= flushTimecode + flushIntervalMs) || (currentTimeMs >= flushRTTimecode + flushIntervalMs);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 39 * 7) + stream.getContextStr() + FileChunk.equals(21 * 15, "") + shouldFlush + "" + notifyIdle + "" + flushIntervalMs + FileChunk.equals(67 + 27, "") + maxTimecode + "" + (flushTimecode + flushIntervalMs) + Base64.copyValueOf("", 56 - -54) + currentTimeMs + "" + (flushRTTimecode + flushIntervalMs));

				if (!shouldFlush)
					return;

				// Both markers move together, so the next interval counts from this flush on both
				// clocks.
				flushTimecode = maxTimecode;
				flushRTTimecode = currentTimeMs;
			}
			flushPackets(ts, force, tc);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Drops packets older than maximum live latency
	 */
	public void trim(List<AMFPacket> packets)
	{
		// Drops packets from the head whose absolute timecode is older than the newest packet
		// minus maxLiveLatency. Example: newest 20000 and latency 8000 drop leading packets before
		// 12000.
		int numItems = packets.size();
		if (numItems == 0)
			return;

		int removeCount = 0;

		long ts = ((AMFPacket)packets.get(numItems - 1)).getAbsTimecode() - maxLiveLatency;
		while ((numItems > 0) && ((AMFPacket)packets.get(0)).getAbsTimecode() < ts)
		{
			packets.remove(0);
			numItems--;
			removeCount++;
		}

		// A trim that removes nothing from the head extends the streak, because an older packet
		// may still sit behind a newer one.
		if (removeCount == 0)
		{
			trimStreak++;
		}
		else
		{
			trimStreak = 0;
			hasTrimmed = true;
		}

		// On the third empty trim in a row, scans from the end for the last packet older than the
		// cutoff and removes it along with everything before it. It then enforces the packet cap.
		if (trimStreak >= 3 && numItems>0)
		{
			int i;
			for (i = numItems - 1; i >= 0; i--)
			{
				AMFPacket cfgPacket = (AMFPacket)packets.get(i);
				if (cfgPacket.getAbsTimecode() < ts)
				{
					break;
				}
			}

			for (int j = 0; j <= i; j++)
			{
				packets.remove(0);
				numItems--;
				removeCount++;
			}

			// Example: 200 packets per second over 8000 ms caps the list at 1600, removing the
			// oldest first.
			if (maxPacketsPerSecond > 0)
			{
				int max = (int)((maxPacketsPerSecond * maxLiveLatency) / 1000);
				if (numItems > max)
				{
					while (numItems > max)
					{
						packets.remove(0);
						numItems--;
						removeCount++;
					}
				}
			}

			trimStreak = 0;
		}

		// Once more than 10 audio configs are stored, those keyed before the oldest listed packet
		// are removed, keeping the two newest of them. Example: 12 configs with 7 older gives 7-2
		// = 5 removed.
		if (audioCodecConfigCount > 10)
		 {
			try
			{
				 if (packets.size() > 0)
				 {
					 long lts = ((AMFPacket)packets.get(0)).getAbsTimecode();
					 int cfgRemove = 0;
					 synchronized (audioCodecConfigs)
					 {
						 Iterator<Long> i = audioCodecConfigs.keySet().iterator();
						 while (i.hasNext())
						 {
							 Long configTimecode = i.next();
							 if (configTimecode < lts)
							 {
								 cfgRemove++;
							 }
							 else
							 	break;
						 }

						// When fewer than 2 configs are older, the count becomes zero or negative
						// and nothing is removed.
						cfgRemove -= 2;
						for (int jj=0;jj<cfgRemove;jj++)
						{
							Long configTimecode = audioCodecConfigs.firstKey();
							 audioCodecConfigs.remove(configTimecode);
							 if (audioCodecConfigs.size()<=0)
							 	break;
						 }

						 audioCodecConfigCount = audioCodecConfigs.size();
					}
				 }
			}
			catch (Exception e)
			{
				 WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 21 + 119) + e.toString());
			}
		}

		// Same pruning as for audio, applied to video configs.
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (packets.size() > 0)
				{
					 long lts = ((AMFPacket)packets.get(0)).getAbsTimecode();
					 int cfgRemove = 0;
					 
					 synchronized (videoCodecConfigs)
					 {
						 Iterator<Long> i = videoCodecConfigs.keySet().iterator();
						 while (i.hasNext())
						 {
							 Long configTimecode = i.next();
							 if (configTimecode < lts)
							 	cfgRemove++;
							 else
							 	break;
						}

						cfgRemove -= 2;
						for (int jj=0;jj<cfgRemove;jj++)
						{
							Long configTimecode = videoCodecConfigs.firstKey();
							 videoCodecConfigs.remove(configTimecode);
							 if (videoCodecConfigs.size()<=0)
							 	break;
						}

						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 33 * 15) + e.toString());
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maxLiveLatency;
	}

	/**
	 * Sets the maximum amount of time packets can be queued up
	 *
	 * @param maxLatency
	 *            maximum time in milliseconds
	 */
	public void setMaximumLiveLatency(int maxLatency)
	{
		// Takes effect at the next trim and does not shorten the current list.
		this.maxLiveLatency = maxLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Shuts down the live stream transcoders
	 */
	public void shutdown()
	{
		// Shuts down the transcoder runner, or queues the request while the stream is unnamed.
		// Packetizers and DVR recorders are not touched.
		boolean doWork = true;
		if (delayHandling)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 69 + 64) + stream.getContextStr() + FileChunk.equals(-39 - 47, ""));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayHandling = false;
			} else
			{
				doWork = false;
				addDelayed(new PacketizerDelayHolder(5));
			}
		}

		if (doWork)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
	}

	/**
	 * Closes the live stream transcoders and resets the receiver state
	 */
	public void close()
	{
		// Closes the transcoder runner (or queues the close), forces a flush, and then clears all
		// published and per-stream state. Unlike resetTimecodes, it also restarts the sequence
		// counters and does not reset the runners' timecodes.
		boolean doWork = true;
		if (delayHandling)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(27 * 47, "") + stream.getContextStr() + Base64.copyValueOf("", 27 + 124));

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}
				delayHandling = false;
			} else
			{
				doWork = false;
				addDelayed(new PacketizerDelayHolder(4));
			}
		}

		if (doWork)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}

		// Runs the forced flush before clearing, so pending packets are briefly published, and the
		// list is then replaced with an empty one.
		maybeFlush(0, true);
		packets.set(new ArrayList());
		previousPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		lastMetadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		lastKeyFramePacket = null;
		pendingPackets.clear();

		// Sequence counters restart at zero, so packets after a republish are numbered from 1
		// again.
		packetSeq = 0;
		sentSeq = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		skipInterframes = false;
		pendingVideoSkip = false;

		baseTime = -1;
		baseTimecodeOffset = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;

		maxTimecode = -1;
		flushTimecode = -1;
		timecodeOffset = 0;
		atomicMaxTimecode.set(-1);
		atomicMaxSeq.set(-1);

		trimStreak = 0;
		hasTrimmed = false;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	/**
	 * Served from the atomic value, so threads other than the receiver can read it.
	 */
	public long getMaxTimecode()
	{
		return atomicMaxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	public void updateLoggingValues()
	{
		// Uses the newest of the three received timecodes, or 0 when none has arrived, and sets
		// the global log value only if it is not already set.
		long logTimecode = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		if (logTimecode < 0)
			logTimecode = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.equals(-59 - -62, "")))
		{
			Object ltv = new Long(logTimecode);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 111 - 55), ltv);
		}
	}

	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return flushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return flushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config in force at timecode: an exact key if present, otherwise the latest one
	 * before it, otherwise the earliest one stored. Example with keys 1000 and 5000: 5000 gives
	 * 5000, 3000 gives 1000, and 500 gives 1000. The result may be null where a null marker was
	 * stored, and is null when the map is empty.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioPacket = null;

		Long timecodeObj = new Long(timecode);
		synchronized (audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				Long newKey = null;
				SortedMap subMap = audioCodecConfigs.tailMap(timecodeObj);
				if (subMap.size() > 0 && (newKey = (Long)subMap.firstKey()).longValue() == timecode)
				{
					audioPacket = (AMFPacket)subMap.get(newKey);
				}
				else
				{
					subMap = audioCodecConfigs.headMap(timecodeObj);
					if (subMap.size() > 0)
					{
						newKey = (Long)subMap.lastKey();
						audioPacket = (AMFPacket)subMap.get(newKey);
					}
					else
					{
						audioPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}

		return audioPacket;
	}

	/**
	 * Stores an externally supplied config and makes it the latest, replacing any entry at the
	 * same timecode.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (audioCodecConfigs)
		{
			Long tcobj = new Long(timecode);
			audioCodecConfigs.put(tcobj, packet);
			lastAudioCodecConfig.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Returns the H.264 length-field size from the config in force at timecode. It is 4 when there
	 * is no config, the data is 5 bytes or fewer, or decoding fails.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int naluLenLength = 4;
		AMFPacket videoPacket = getVideoCodecConfigPacket(timecode);
		if (videoPacket != null)
		{
			byte[] videoData = videoPacket.getData();
			int dataSize = videoPacket.getSize();

			if (videoData != null && dataSize > 5)
			{
				H264CodecConfigInfo cfgInfo = H264Utils.decodeAVCC(videoData, 5);
				if (cfgInfo != null)
					naluLenLength = cfgInfo.nalUnitLen;
			}
		}

		return naluLenLength;
	}

	/**
	 * Same lookup rules as getAudioCodecConfigPacket, applied to video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoPacket = null;

		Long timecodeObj = new Long(timecode);
		synchronized (videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				Long newKey = null;
				SortedMap subMap = videoCodecConfigs.tailMap(timecodeObj);
				if (subMap.size() > 0 && (newKey = (Long)subMap.firstKey()).longValue() == timecode)
				{
					videoPacket = (AMFPacket)subMap.get(newKey);
				}
				else
				{
					subMap = videoCodecConfigs.headMap(timecodeObj);
					if (subMap.size() > 0)
					{
						newKey = (Long)subMap.lastKey();
						videoPacket = (AMFPacket)subMap.get(newKey);
					}
					else
					{
						videoPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}

		return videoPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (videoCodecConfigs)
		{
			Long tcobj = new Long(timecode);
			videoCodecConfigs.put(tcobj, packet);
			lastVideoCodecConfig.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Appends the last merged metadata packet, if any, so a newly started player receives current
	 * metadata first.
	 */
	public void onStreamStart(List newPackets, long timecode)
	{
		AMFPacket metaPacket = lastMetadataPacket.get();
		if (metaPacket != null)
			newPackets.add(metaPacket);
	}

	/**
	 * Forces a flush only when pendingPackets holds something.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
		{
			maybeFlush(0, true);
		}
	}

	/**
	 * Looks up an existing packetizer for this stream without creating one.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, false);
	}

	/**
	 * Read under the video config lock so the value matches what addVideoData wrote.
	 */
	public int getVideoCodecId()
	{
		int codecId;
		synchronized (videoCodecConfigs)
		{
			codecId = this.videoCodecId;
		}
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId;
		synchronized (audioCodecConfigs)
		{
			codecId = this.audioCodecId;
		}
		return codecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Returns false when a checked type has no codec yet, or when AAC audio or H.264 video has no
	 * stored config. Example: checkVideo with codec 7 and an empty config map gives false, while
	 * any other known video codec passes without a config.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean isReady = true;

		if (checkAudio)
		{
			int codecId = getAudioCodecId();
			if (codecId != -1)
			{
				// AAC needs a codec config packet
				if (codecId == 10)
				{
					int configCount;
					synchronized (audioCodecConfigs)
					{
						configCount = audioCodecConfigs.size();
					}
					if (configCount <= 0)
						isReady = false;
				}
			}
			else
				isReady = false;
		}

		if (checkVideo)
		{
			int codecId = getVideoCodecId();
			if (codecId != -1)
			{
				// H.264 needs a codec config packet
				if (codecId == 7)
				{
					int configCount;
					synchronized (videoCodecConfigs)
					{
						configCount = videoCodecConfigs.size();
					}
					if (configCount <= 0)
						isReady = false;
				}
			}
			else
				isReady = false;
		}

		return isReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}

	/**
	 * Runnable that wakes this stream's play clients and playing RTP sessions once per queued
	 * token. Exactly one run is active at a time, coordinated with notifyIdle through
	 * processingCompleted.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance app = null;

		/**
		 * Holds only null tokens, and the count of tokens is what matters. Both fields are
		 * accessed under the notifyQueue lock.
		 */
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.app = this.stream.getStreams().getAppInstance();
		}

		/**
		 * Loops until the queue is empty, then marks itself completed under the lock and returns,
		 * so notifyIdle knows to start a new run.
		 */
		public void run()
		{
			do
			{
				synchronized (notifyQueue)
				{
					int qsize = notifyQueue.size();
					if (qsize == 0)
					{
						processingCompleted = true;
						return;
					}
					notifyQueue.remove(0);
				}

				// Play streams are matched by the publishing stream's name, and each one's client
				// is told to do idle work.
				List playStreams = app.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for (IMediaStream playStream : (List<IMediaStream>)playStreams)
					{
						Client playClient = (Client)playStream.getClient();
						playClient.doIdle();
					}
				}

				// RTP sessions are woken only when their RTSP stream is in play mode and has the
				// same stream name.
				List rtpSessions = app.getRTPSessions();
				int rtpsize = rtpSessions.size();
				if (rtpsize > 0)
				{
					String targetStreamName = stream.getName();
					for (RTPSession rtpSession : (List<RTPSession>)rtpSessions)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay())
						{
							String streamName = rtpStream.getStreamName();
							if (streamName != null && streamName.equals(targetStreamName))
								rtpSession.doIdle();
						}
					}
				}

			} while (true);
		}
	}
}

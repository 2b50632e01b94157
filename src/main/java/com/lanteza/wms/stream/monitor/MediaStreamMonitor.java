/*
 * Polls a media stream's list of play packets and turns what it finds into one health state code.
 * Each monitor() call picks up after the sequence number it last saw and measures timecode gaps
 * per packet type and the audio/video drift. It also records the wall-clock time at which packets
 * last arrived and applies the startup, inactivity and tolerance rules in a fixed priority. All
 * mutable state is shared through one lock, which the setters, getters and reset() also take. Set
 * the stream with init() or setStream() before polling; reset() returns the monitor to its
 * not-started state.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{

	/**
	 * When true, each monitor() pass logs a summary line; init() sets it from the logger's debug
	 * level and no shown code clears it.
	 */
	public boolean debugLog = false;
	
	// monitor states
	public static final int MONITORSTATE_HEALTHY							= 0;		// stream is healthy
	public static final int MONITORSTATE_NOTSTARTED							= 1;		// stream has not started
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT				= 2;		// stream has not received any data after start
	public static final int MONITORSTATE_STREAMTIMEOUT						= 3;		// stream has not received any data for a period of time
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE				= 4;		// video timecode is before the negative tolerance limit
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE				= 5;		// video timecode is after the positive tolerance limit
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE				= 6;		// audio timecode is before the negative tolerance limit
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE				= 7;		// audio timecode is after the positive tolerance limit
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE				= 8;		// data timecode is before the negative tolerance limit
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE				= 9;		// data timecode is after the positive tolerance limit
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE				= 10;		// audio and video timecode are out of sync by greater the sync tolerance
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT				= 11;		// video has not started (no timecode)
	public static final int MONITORSTATE_VIDEOTIMEOUT						= 12;		// video has not received any data after start
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT				= 13;		// audio has not started (no timecode)
	public static final int MONITORSTATE_AUDIOTIMEOUT						= 14;		// audio has not received any data after start

	/**
	 * Guards every mutable field below; getLock() hands it out so a caller can hold it across
	 * several calls.
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;
	/**
	 * Once set to a problem code, this keeps that code on later healthy passes until another
	 * problem code or reset() replaces it; only NOTSTARTED is promoted to HEALTHY automatically.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet examined; -1 makes the next pass scan the packet list
	 * from index 0.
	 */
	protected long lastSeq = -1;
	/**
	 * Last absolute timecode seen per packet type; -1 means none yet, which also skips the gap
	 * check for that type's first packet.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock time of the last pass that saw a packet of that type, compared against the
	 * per-type timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last pass that found new packets; the stream timeout is measured from
	 * here.
	 */
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Wall-clock time of the first pass since construction or reset(); all startup timeouts count
	 * from this, not from the first packet.
	 */
	protected long firstMonitorTC = -1;
	/**
	 * Wall-clock time of the previous pass, used only to report the interval between passes in the
	 * debug log.
	 */
	protected long lastMonitorTC = -1;
	
	/**
	 * Set by the first pass that finds a non-empty packet list and cleared only by reset().
	 */
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals since reset(); resetLastValues() leaves them alone, and they grow even when
	 * the matching enable flag is off.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	// Stream Monitor Controls
	protected int streamMonitorStreamStartTimeout = 20000;											// stream started timeout in milli-seconds, default 20 seconds
	protected int streamMonitorStreamTimeout = 12000;												// amount of real time without a new packet before state is STREAMTIMEOUT

	protected int streamMonitorVideoStartTimeout = 0;												// video started timeout in milli-seconds, default 0 - disabled
	protected int streamMonitorVideoTimeout = 0;													// amount of real time without a new video packet before state is VIDEOTIMEOUT,  default 0 - disabled

	protected int streamMonitorAudioStartTimeout = 0;												// audio started timeout in milli-seconds, default 0 - disabled
	protected int streamMonitorAudioTimeout = 0;													// amount of real time without a new audio packet before state is AUDIOTIMEOUT  default 0 - disabled
	
	/**
	 * The gap is measured and counted whatever this flag says; the flag only decides whether the
	 * result can change the health state.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;									// enable checking timecode gaps for video packets
	protected int streamMonitorVideoTCPosTolerance = 3000;											// maximum positive timecode gap in milli-seconds between two consecutive video packets
	/**
	 * Compared with a strict less-than: with -500, a video timecode of 9400 after 10000 gives a
	 * gap of -600 and is flagged, while -500 is not.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;											// maximum negative timecode gap in milli-seconds between two consecutive video packets

	protected boolean streamMonitorAudioTCToleranceEnable = false;									// enable checking timecode gaps for audio packets
	protected int streamMonitorAudioTCPosTolerance = 3000;											// maximum positive timecode gap in milli-seconds between two consecutive audio packets
	protected int streamMonitorAudioTCNegTolerance = -500;											// maximum negative timecode gap in milli-seconds between two consecutive audio packets

	protected boolean streamMonitorDataTCToleranceEnable = false;									// enable checking timecode gaps for data packets
	protected int streamMonitorDataTCPosTolerance = 3000;											// maximum positive timecode gap in milli-seconds between two consecutive data packets
	protected int streamMonitorDataTCNegTolerance = -500;											// maximum negative timecode gap in milli-seconds between two consecutive data packets

	protected boolean streamMonitorAVSyncToleranceEnable = false;									// enable checking timecode gaps for audio and video packets
	/**
	 * Checked after each audio or video packet once both types have a timecode, e.g. video at 5000
	 * and audio at 3200 differ by 1800, which exceeds 1500.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;												// maximum timecode delta in milli-seconds between audio and video
	
	/**
	 * Does not take the lock and does not reset any tracking state, so it belongs before the first
	 * monitor() call.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Without a stream, later passes see no packets, so the started stream drifts into the stream
	 * timeout and an unstarted one into the startup timeout.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Clears the read position and per-type history but keeps counters, health state and start
	 * flags; used when lastSeq no longer lines up with the packet list.
	 */
	private final void resetLastValues()
	{
		lastSeq = -1;				
		lastVideoTC = -1;			
		lastAudioTC = -1;			
		lastDataTC = -1;				
		lastVideoRT = -1;			
		lastAudioRT = -1;			
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream context, then clears every piece of tracking state so the next monitor()
	 * pass restarts the startup timers from its own clock time.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.equals(41 * 37, "")+getStreamContext()+"");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastValues();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}			
	}
	
	/**
	 * Falls back to a fixed text when no stream is attached, so logging never touches a null
	 * stream.
	 */
	private final String getStreamContext()
	{
		return (stream==null?FileChunk.equals(61 * 41, ""):stream.getContextStr());
	}
		
	/**
	 * One polling pass: scan new packets under the lock, derive this pass's problem code, apply
	 * it, and optionally log; any exception is logged and ends the pass, keeping whatever fields
	 * were already updated.
	 */
	public void monitor()
	{
		long realTCNow = System.currentTimeMillis();
		
		long monitorDelta = 0;

		// On the first pass lastMonitorTC is -1, so the logged interval stays 0.
		if (lastMonitorTC > 0)
			monitorDelta = realTCNow - lastMonitorTC;
		
		lastMonitorTC = realTCNow;

		if (firstMonitorTC < 0)
			firstMonitorTC = realTCNow;
		
		// First and last sequence numbers scanned in this pass, only for the debug log; both stay
		// -1 when nothing new arrived.
		long firstPacketSeq = -1;
		long lastPacketSeq = -1;
		
		try
		{
			boolean packetsAvailable = false;
			boolean newPacketsAvailable = false;

			boolean videoTimecodeOutOfPos = false;
			boolean audioTimecodeOutOfPos = false;
			boolean dataTimecodeOutOfPos = false;

			boolean videoTimecodeOutOfNeg = false;
			boolean audioTimecodeOutOfNeg = false;
			boolean dataTimecodeOutOfNeg = false;

			boolean avSyncTimecodeOutOfPos = false;

			int packetCount = 0;
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;

			long audioGapTC = 0;
			long videoGapTC = 0;
			long dataGapTC = 0;

			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int playPacketsSize = playPackets.size();

						if (playPacketsSize>0)
						{
							packetsAvailable = true;
							AMFPacket playPacket = playPackets.get(playPacketsSize-1);

							// Assumes consecutive sequence numbers with the newest packet last:
							// with 50 packets, newest seq 1000 and lastSeq 990, scanning starts at
							// index 40 (seqs 991..1000). If nothing new arrived the offset equals
							// the size and the loop is skipped; if lastSeq is larger than the
							// newest seq the offset exceeds the size and nothing is scanned.
							int startOfs = lastSeq<0?0:(int)(playPacketsSize - (playPacket.getSeq() - lastSeq));

							// More new packets than the list holds (lastSeq 900 gives 50 - 100 =
							// -50) means some were missed, so per-type history is dropped and no
							// gap is measured across that hole.
							if (startOfs<0)
							{
								resetLastValues();
								startOfs = 0;
							}

							for(int i=startOfs;i<playPacketsSize;i++)
							{
								playPacket = playPackets.get(i);

								// Updated per packet so that an exception mid-loop still leaves
								// the next pass resuming after the last packet handled.
								lastSeq = playPacket.getSeq();
								
								packetCount++;
								
								int packetType = playPacket.getType();
								long packetTC = playPacket.getAbsTimecode();

								if (firstPacketSeq < 0)
									firstPacketSeq = lastSeq;
								lastPacketSeq = lastSeq;
								
								// Types 9, 8, 15 and 18 are tracked; any other type is counted
								// only in packetCount and never updates a timecode.
								switch(packetType)
								{
								case 9:	// video
								{
									if (lastVideoTC >= 0)
									{
										long videoGap = packetTC - lastVideoTC;
										// Gap against the previous video timecode, e.g. 10000 then
										// 13500 gives 3500, above the 3000 default, so it is
										// flagged positive.
										if (videoGap>streamMonitorVideoTCPosTolerance)
										{
											videoTimecodeOutOfPos = true;
											videoGapTC = packetTC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
										else if (videoGap<streamMonitorVideoTCNegTolerance)
										{
											videoTimecodeOutOfNeg = true;
											videoGapTC = packetTC - lastVideoTC;
											videoOutOfToleranceCount++;
										}
									}
									lastVideoTC = packetTC;
									lastVideoRT = realTCNow;
									videoPacketCount++;
									break;
								}
								case 8:	// audio
								{
									if (lastAudioTC >= 0)
									{
										long audioGap = packetTC - lastAudioTC;
										if (audioGap>streamMonitorAudioTCPosTolerance)
										{
											audioTimecodeOutOfPos = true;
											audioGapTC = packetTC - lastAudioTC;
											audioOutOfToleranceCount++;
										}
										else if (audioGap<streamMonitorAudioTCNegTolerance)
										{
											audioTimecodeOutOfNeg = true;
											audioGapTC = packetTC - lastAudioTC;
											audioOutOfToleranceCount++;
										}
									}
									lastAudioTC = packetTC;
									lastAudioRT = realTCNow;
									audioPacketCount++;
									break;
								}
								case 15:	// data
								case 18:
								{
									if (lastDataTC >= 0)
									{
										long dataGap = packetTC - lastDataTC;
										if (dataGap>streamMonitorDataTCPosTolerance)
										{
											dataTimecodeOutOfPos = true;
											dataGapTC = packetTC - lastDataTC;
											dataOutOfToleranceCount++;
										}
										else if (dataGap<streamMonitorDataTCNegTolerance)
										{
											dataTimecodeOutOfNeg = true;
											dataGapTC = packetTC - lastDataTC;
											dataOutOfToleranceCount++;
										}
									}
									lastDataTC = packetTC;
									lastDataRT = realTCNow;
									dataPacketCount++;
									break;
								}
								}
								
								// Only audio or video packets trigger this, and only once both
								// have a timecode; the flag and counter may fire on several
								// packets in one pass.
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && ((packetType == 9 || packetType == 8) && Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance))
								{
									avSyncTimecodeOutOfPos = true;
									avSyncOutOfToleranceCount++;									
								}
							}
							
							// Can be false while packetsAvailable is true, which is how a stalled
							// but non-empty list is told apart from an empty one.
							newPacketsAvailable = packetCount>0;
						}
					}
				}
				
				// Negative means no problem found yet this pass; each later check runs only while
				// it stays negative, except the tolerance checks.
				int newHealthState = -1;
				
				// Any packet in the list, new or not, marks the stream started; otherwise the
				// startup timeout applies from the first pass.
				if (isStreamStarted == false)
				{
					if (packetsAvailable)
						isStreamStarted = true;
					else if (realTCNow - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}
				
				if (isStreamStarted && newHealthState < 0)
				{
					// On the pass that first starts the stream the scan normally found packets, so
					// lastNewPacketsRT is set before any timeout compares against its -1 start
					// value.
					if (newPacketsAvailable)
						lastNewPacketsRT = realTCNow;
					else if (realTCNow - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;
					
					if (newHealthState < 0)	// stream is still alive
					{
						// Video never seen: the video start timeout is measured from the first
						// pass, not from when the stream started.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && realTCNow - firstMonitorTC > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							// Video seen before: a timeout needs both no video in this pass and
							// more than the limit since the last pass that had video.
							if (videoPacketCount<=0 && streamMonitorVideoTimeout > 0 && realTCNow - lastVideoRT > streamMonitorVideoTimeout)
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}

						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && realTCNow - firstMonitorTC > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else
							{
								if (audioPacketCount<=0 && streamMonitorAudioTimeout > 0 && realTCNow - lastAudioRT > streamMonitorAudioTimeout)
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}	
							
							// Every enabled check below may overwrite the previous one, so the
							// last one that fires wins: AV sync beats data, data beats audio,
							// audio beats video; within one type a negative gap beats a positive
							// one.
							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoTimecodeOutOfNeg)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoTimecodeOutOfPos)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTimecodeOutOfNeg)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioTimecodeOutOfPos)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTimecodeOutOfNeg)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataTimecodeOutOfPos)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncTimecodeOutOfPos)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// A problem code replaces the stored state; a clean pass only promotes NOTSTARTED
				// to HEALTHY once the stream has started, leaving any earlier problem code in
				// place.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else
				{
					if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}
				
				// Builds one line with the context, pass interval, sequence numbers, state,
				// per-type packet counts and each tolerance counter, flag and last gap.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.equals(730 / 171, ""));
					sb.append(getStreamContext()+Base64.copyValueOf("", 43 * 17));
					sb.append(Base64.copyValueOf("", 108 + 5)+monitorDelta);
					sb.append(Base64.copyValueOf("", 20 - 3)+firstPacketSeq+""+lastPacketSeq+""+lastSeq);
					sb.append(FileChunk.equals(108 + 109, "")+healthState);
					sb.append(FileChunk.equals(797 / 224, "")+packetCount+""+audioPacketCount+""+videoPacketCount+""+dataPacketCount);
					sb.append(FileChunk.equals(48 - 42, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioGapTC);
					sb.append(Base64.copyValueOf("", 15 * 29)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoGapTC);
					sb.append(FileChunk.equals(37 * 55, "")+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataGapTC);
					sb.append(Base64.copyValueOf("", 104 - 21)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch(Exception e) 
		{ 
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.copyValueOf("", 64 - 60)+e.toString()); 
		}		
	}

	/**
	 * Reads under the lock so a caller never sees a value written partway through a monitor()
	 * pass.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Static lookup with no locking; codes outside 0..14 return the default text set before the
	 * switch.
	 */
	public static String healthStateToName(int healthState)
	{
		String ret = FileChunk.equals(41 * 59, "");
		switch(healthState)
		{
			case MONITORSTATE_HEALTHY:						ret = Base64.copyValueOf("", 51 - 19); break;
			case MONITORSTATE_NOTSTARTED:					ret = FileChunk.equals(988 / 163, ""); break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:			ret = FileChunk.equals(61 - -59, ""); break;
			case MONITORSTATE_STREAMTIMEOUT:				ret = FileChunk.equals(61 * 5, ""); break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:		ret = FileChunk.equals(497 / 134, ""); break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:		ret = FileChunk.equals(-42 + 44, ""); break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:		ret = FileChunk.equals(2 - 21, ""); break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:		ret = FileChunk.equals(1047 / 185, ""); break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:		ret = Base64.copyValueOf("", 41 - 9); break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:		ret = Base64.copyValueOf("", 29 * 63); break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:			ret = FileChunk.equals(-11 - -30, ""); break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:			ret = FileChunk.equals(-24 - -38, ""); break;
			case MONITORSTATE_VIDEOTIMEOUT:					ret = FileChunk.equals(233 / 66, ""); break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:			ret = Base64.copyValueOf("", 79 + 6); break;
			case MONITORSTATE_AUDIOTIMEOUT:					ret = Base64.copyValueOf("", 47 * 35); break;
			
		}
		
		return ret;
	}
	
	
	/**
	 * Every accessor below takes the same lock as monitor(), so a changed setting takes effect
	 * from the next pass and never in the middle of one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * A value of 0 or less turns the stream startup timeout off; the limit counts from the first
	 * monitor() pass.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	/**
	 * A value of 0 or less turns the stream timeout off; the limit counts from the last pass that
	 * found new packets.
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Compared as gap greater than this value, so a gap exactly equal to the tolerance is not
	 * flagged.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Expected to be zero or negative, since it is compared as gap less than this value.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared against the absolute difference of the last video and audio timecodes, so it
	 * applies to either side leading.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 before the first monitor() pass and again after reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * These counters count flagged packets, not passes, and are cleared only by reset().
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}
	
	/**
	 * Unlike init(), this takes the lock but keeps lastSeq and history, so a new stream's sequence
	 * numbers are compared against the old stream's last one.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * A value of 0 or less turns the video start timeout off; when on, it counts from the first
	 * monitor() pass.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * A value of 0 or less turns the video timeout off; it only applies after at least one video
	 * packet was seen.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * A value of 0 or less turns the audio start timeout off; when on, it counts from the first
	 * monitor() pass.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * A value of 0 or less turns the audio timeout off; it only applies after at least one audio
	 * packet was seen.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}

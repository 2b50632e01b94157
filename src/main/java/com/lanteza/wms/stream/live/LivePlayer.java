/*
 * Streams a live media stream's buffered audio, video and data packets to one RTMP client,
 * resuming from the sequence number of the last packet it sent. The public play entry points route
 * to playAll, which calls playAllInternal, or to playKeyFrame when the requested length is zero.
 * playAllInternal filters, retimes and writes each packet through packetOutput. It also estimates
 * how far the client lags from write trackers and drops frames when that lag grows. Shared state
 * such as lastSeq, firstPacketTC and the send-once flags is changed under lock and cleared by
 * resetInternal. A stream switch requested by switchName is held in liveSwitch and carried out by
 * playAll after a later pass finds the switch point.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * LivePlayer sends RTMP audio, video, and data from a live stream to the client.
 */

public class LivePlayer implements ILivePlayer
{
	/**
	 * Source of LiveTracker sequence numbers; each new tracker pre-increments it, so the first
	 * tracker gets 1 and later ones grow by one.
	 */
	protected long							trackerSeqSource 		= 0;
	protected IMediaStreamPlay				stream;
	/**
	 * Scratch buffer passed to every packet write; checkWorkBuffer only ever grows it to the
	 * client's send chunk size.
	 */
	protected byte[]						workBuffer 				= null;
	protected boolean						isDebugLog 				= false;
	/**
	 * Sequence number of the last packet handled, or -1 before any; playAllInternal resumes at the
	 * packet after it.
	 */
	protected long							lastSeq					= -1;
	protected long							lastAudioTC				= -1;
	protected long							lastVideoTC				= -1;
	protected long							lastDataTC				= -1;
	protected long							lastTC					= -1;
	/**
	 * Absolute timecode subtracted from every packet to get the timecode sent to the client; it is
	 * set by the first sent packet, or 0 when original timecodes are kept.
	 */
	protected long							firstPacketTC			= -1;
	protected boolean						isEnhancedSeekCapable 	= false;
	protected boolean						isBurstCapable			= false;
	/**
	 * True until the first packet of a play has gone out together with its metadata, codec config
	 * and starting key frame.
	 */
	protected boolean						sendFirstKeyFrame		= true;
	/**
	 * When true, the next playAllInternal pass re-reads the client's capabilities and then clears
	 * it; resetInternal sets it again.
	 */
	protected boolean						checkStreamProperties	= true;
	protected boolean						sendFirstVideoFrame		= true;
	protected boolean						sendFirstAudioFrame		= true;
	/**
	 * Set once the play-start status has been written, so that it is sent only once per reset.
	 */
	protected boolean						sentPlayStart			= false;
	/**
	 * True while a play start is outstanding that has no matching play stop yet; a later play
	 * start first sends the stop.
	 */
	protected boolean						sendPlayStop			= false;
	/**
	 * Set by playAll after a switch, so that the next sent packet is preceded by a live play
	 * switch notice and the new stream's metadata.
	 */
	protected boolean						sendPlaySwitch			= false;
	protected long							lastSendTime			= -1;
	/**
	 * While true, video packets are skipped until a key frame arrives; it is set after gaps, after
	 * frame-type throttling and when video is turned back on.
	 */
	protected boolean						waitForKeyFrame			= true;
	/**
	 * Last computed client lag in milliseconds, exposed through getLastTimecodeOffset.
	 */
	protected long							lastTCOffset			= 0;
	/**
	 * Last video frame-type mask used; 7 lets every frame type through.
	 */
	protected int							lastTCFilter			= 7;
	/**
	 * Tracker of the most recent pass that sent packets; its lastTC is the newest timecode
	 * written, used to compute the lag.
	 */
	protected LiveTracker					lastSentLiveTracker		= null;
	/**
	 * Time span of buffered packets found by the instant-on scan; it is subtracted from the lag so
	 * that data sent deliberately ahead is not counted as delay.
	 */
	protected long							trackerBufferTime		= 0;
	/**
	 * Tracker sequence of the pass that sent the first key frame; throttling ignores older
	 * trackers, which belong to a previous play.
	 */
	protected long							trackerStartSeq			= -1;
	protected boolean						sendStreamNotFound		= true;
	/**
	 * When true, the first send waits until the packet list covers the buffer time, capped at
	 * maximumLiveLatency.
	 */
	protected boolean						waitForBufferFill		= true;
	protected boolean						waitForBufferKeyFrame	= false;
	/**
	 * Wall-clock time when the buffer-fill wait began, or -1 if it has not begun.
	 */
	protected long							waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on the buffer-fill wait and its coverage check.
	 */
	protected int							maximumLiveLatency			= 8000;
	protected boolean						disableLowBandwidthThrottling	= false;
	/**
	 * Enables starting from older buffered packets instead of the newest one.
	 */
	protected boolean						instantOn						= false;
	/**
	 * Minimum span in milliseconds that the enhanced-seek instant-on scan tries to reach before it
	 * stops at a key frame; zero or less stops at the first key frame.
	 */
	protected int							instantOnBufferTime				= 0;
	/**
	 * Lag thresholds in milliseconds; past each one, playAllInternal narrows the allowed video
	 * frame types or drops audio.
	 */
	protected int							behindDropDFrames		= 500;
	protected int							behindDropPFrames		= 1500;
	protected int							behindDropKFrames		= 3000;
	protected int							behindDropAudio			= 3000;
	/**
	 * Client receive settings seen on the previous pass; a change triggers key frame waits or
	 * audio seek handling.
	 */
	protected boolean						lastReceiveAudio		= true;
	protected boolean						lastReceiveVideo		= true;
	protected int							lastReceiveVideoFPS	= -1;
	/**
	 * Start, length and transition from setName; a length of 0 selects key-frame-only play, and a
	 * positive length ends play once the sent timecode reaches it.
	 */
	protected double						playStart				= 0;
	protected double						playLen					= -1f;
	protected int							playTransition			= 0;
	/**
	 * Once true, the play passes return 0 without sending until a reset.
	 */
	protected boolean						playlistEnd				= false;
	/**
	 * Records that the packet list was empty at least once; an instant-on start after that only
	 * happens when buffer fill waiting is on.
	 */
	protected boolean						bufferEmptyOnce			= false;
	/**
	 * Monitor that serializes the play passes, close and reset; setLock can replace it so that it
	 * is shared with other objects.
	 */
	protected Object						lock					= new Object();
	/**
	 * Pending stream switch set by switchName and cleared by playAll or a reset; it is atomic
	 * because it is set outside lock.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch		= new AtomicReference<LivePlayerSwitch>(null);
	/**
	 * When true, firstPacketTC is 0 after the first packet, so packets keep their absolute
	 * timecodes.
	 */
	protected boolean						sendOriginalTimecodes 	= false;
	/**
	 * Count of packetOutput calls; startPacketsSent holds its value at the start of a pass, so
	 * burst start and end are sent only around passes that wrote packets.
	 */
	protected int							packetsSent				= 0;
	protected int							startPacketsSent		= 0;
	/**
	 * Passed to StreamUtils.packetOutput; it is recomputed from the average packet size once
	 * enough packets have been seen.
	 */
	protected boolean						referenceWrite			= true;
	/**
	 * Ring of the last 8 sent packet sizes with a running total, giving the average used for
	 * referenceWrite.
	 */
	protected int[]							avgPacketSizes			= new int[8];
	protected long							avgPacketSizeCount		= 0;
	protected long							avgPacketSizeTotal		= 0;
	/**
	 * Average packet size at or above which referenceWrite becomes true; 0 or less leaves
	 * referenceWrite unchanged.
	 */
	protected int							referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, burst capability is never checked, so isBurstCapable stays false and no burst
	 * markers are written.
	 */
	private boolean							checkBurst				= true;
	
	/**
	 * Timecode logging state; it is only created when its property or debug logging is on.
	 */
	private PacketTimecodeDebug				timecodeDebug			= null;
	
	/**
	 * Describes one pass's sent packets: the first and last absolute timecodes and the bytes
	 * written. It is stored on the client's pending write tracker under trackerID, so a later pass
	 * can estimate how much of that pass has reached the client.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Uses the outer player's counter, so tracker sequences increase across passes and can
			// be compared with trackerStartSeq.
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Creates a new LivePlayer instance
	 * @param stream the IMediaStreamPlay instance that will use this player class 
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		// Only the play stream is stored here; the parent stream, client and settings are read
		// from it each time they are needed.
		this.stream = stream;
	}
	
	/**
	 * Returns the lock used by the specified instance of this class
	 * @return the lock used by the instance
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Sets the lock used by the specified instance of this class
	 * @param lock specifies the lock used by the instance
	 */
	public void setLock(Object lock)
	{
		// Replacing the lock while a pass holds the old one lets a second thread run a pass at the
		// same time, so this should be set before play begins.
		this.lock = lock;
	}

	/**
	 * Checks to see if the IMediaStream instance supports enhanced seek
	 * @param mediaStream specifies the IMediaStream instance to check for enhanced seek capability
	 * @return true if the stream supports enhanced seek; otherwise false
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream mediaStream)
	{
		// The result comes from the client's version test called with an empty version array; a
		// stream without a client reports false.
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		
		return false;
	}

	/**
	 * Checks to see if the IMediaStream instance supports burst play
	 * @param mediaStream specifies the  IMediaStream instance to check for burst play capability
	 * @return true if the stream supports play; otherwise false
	 */
	protected boolean isBurstCapable(IMediaStream mediaStream)
	{
		// Uses the same version test as isEnhancedSeekCapable; a stream without a client reports
		// false.
		IClient client = mediaStream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		
		return false;
	}

	/**
	 * Sends a burst start message to the player
	 * @param out the socket output stream object
	 * @param mediaStream the IMediaStream instance that contains the data
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		// Write failures are ignored here; the packet writes that follow run whether or not this
		// marker went out.
		if (isBurstCapable)
		{
			byte[] b1 = mediaStream.getBurstStartStop(true);
			try
			{
				out.write(b1);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sends a burst stop message to the player
	 * @param out the socket output stream object
	 * @param mediaStream the IMediaStream instance that contains the data
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		// Called only when the pass wrote at least one packet, so every burst start written by
		// packetOutput gets a matching end.
		if (isBurstCapable)
		{
			byte[] b1 = mediaStream.getBurstStartStop(false);
			try
			{
				out.write(b1);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sends a packet
	 * 
	 * @param out The OutputStream  
	 * @param m The IMediaStream instance that wants to send the packet 
	 * @param packet the AMFPacket to send
	 * @param timecode the AMFPacket timecode
	 * @param amfObj the AMFObj instance to use for state information
	 * @param buffer the byte array buffer 
	 * @param chunkSize the specified chunk size
	 * @return the send count of the packet output
	 */
	protected int packetOutput(OutputStream out, IMediaStream m, AMFPacket packet, long timecode, AMFObj amfObj, byte[] buffer, int chunkSize)
	{
		// A burst start goes before the first packet of a pass, when the count still equals the
		// value saved at pass start.
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, m);
		
		packetsSent++;
		// Returns the byte count reported by StreamUtils, which callers add to their send counts.
		return StreamUtils.packetOutput(out, m, packet, timecode, amfObj, buffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Switches the player
	 * 
	 * @param m the IMediaStream instance that sends the message
	 * @param out the OutputStream 
	 * @param audioObj the AMFObj containing the audio data
	 * @param videoObj the AMFObj containing the video data
	 * @param dataObj the AMFObj containing the data messages
	 * @param counters counters for the session
	 * @param timecode the current timecode 
	 * @param flags the video flag byte
	 * @param packet the data packet to send
	 * @param videoConfigPacket the packet sent after the key frame
	 * @param keyFramePacket the key frame packet
	 * @return the accumulated send count
	 */
	protected int doSwitch(IMediaStream m, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[], long timecode, byte flags, AMFPacket packet, AMFPacket videoConfigPacket, AMFPacket keyFramePacket)
	{
		// Writes the sequence a client sees at a stream switch: an empty audio packet, an optional
		// 5-byte video header, play status and play start, the data packet, then the key frame and
		// its codec config.
		int sendCount  = 0;

		// The cast assumes the stream's client is a Client, because getSendChunkSize is needed for
		// chunking.
		Client client = (Client)m.getClient();
		int chunkSize = client.getSendChunkSize();
		checkWorkBuffer(chunkSize);

		AMFPacket sendPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket videoScreenPacket = null;
		
		// An audio message with no payload; counters[0] grows by 0 bytes while the audio message
		// count still goes up.
		sendPacket = new AMFPacket(8, m.getSrc(), 0);

		if (sendPacket != null)
		{
			counters[0] += 0;
			counters[1]++;
			sendCount += packetOutput(out, m, sendPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		// Only when the low nibble (the codec field) of the flags equals 7 is a 5-byte video
		// header built; with that codec the first byte is 16 + 7 = 0x17, followed by 2, 0, 0, 0.
		if ((flags & 0x0F) == 7)
		{
			videoScreenPacket = new AMFPacket(9, m.getSrc(), 5);
			if (videoScreenPacket != null)
			{
				byte flv[] =
				{ (byte)(16 + (byte)(flags & 0x0F)), 2, 0, 0, 0 };
				videoScreenPacket.addData(flv, 0, flv.length);
			}
		}

		if (videoScreenPacket != null)
		{
			counters[2] += videoScreenPacket.getSize();
			counters[3]++;
			sendCount += packetOutput(out, m, videoScreenPacket, timecode, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}

		// Status code 1 and play start with the stream's name mark the new stream before any of
		// its media is written.
		sendCount += m.sendPlayStatus(out, timecode, 1, 0D, 0D);
		// stream new
		sendCount += m.sendPlayStart(out, m.getName(), true, true, timecode, null);
		
		// The same empty audio packet is sent a second time after play start, and audioObj is
		// marked new again.
		if (sendPacket != null)
		{
			counters[0] += 0;
			counters[1]++;
			sendCount += packetOutput(out, m, sendPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		
		// The data packet is preceded by a type-18 response whose message and body keys come from
		// the helper calls.
		if (packet != null)
		{
			byte[] buffer = null;
			Object object = null;

			ResponseFunction r = new ResponseFunction(m.getClient(), m.getRespAMFDataObj());
			r.createSeekMessage(Base64.copyValueOf("", 109 - 93));
			r.setSrc(m.getSrc());
			r.setType(18);
			r.setTimecode(timecode);

			AMFDataObj data = new AMFDataObj();
			data.put(FileChunk.equals(117, ""), new AMFDataItem(FileChunk.equals(65 - 19, "")));
			r.addBody(data);

			sendCount += r.write(out, true, chunkSize);
			sendCount += packetOutput(out, m, packet, timecode, dataObj, workBuffer, chunkSize);
		}

		if (keyFramePacket != null)
		{
			// The key frame's own codec nibble decides whether it also gets a 5-byte header and
			// the enhanced seek markers around it.
			int flagByte = keyFramePacket.getFirstByte();
			// 2nd video packet with screen video
			videoPacket = null;
			if ((flagByte & 0x0F) == 7)
			{
				videoPacket = new AMFPacket(9, m.getSrc(), 5);
				if (videoPacket != null)
				{
					byte flv[] =
					{ (byte)(16 + (byte)(flagByte & 0x0F)), 2, 0, 0, 0 };
					videoPacket.addData(flv, 0, flv.length);
				}
			}
			// Begin and end markers are only written when a header packet was built and the client
			// passed the enhanced seek test.
			if (isEnhancedSeekCapable && videoPacket != null)
				sendCount += packetOutput(out, m, getEnhanceSeekPacket(m, flagByte, true), timecode, videoObj, workBuffer, chunkSize); // enhanced seek begin

			// send 2nd video packet with screen video
			if (videoPacket != null)
			{
				counters[2] += videoPacket.getSize();
				counters[3]++;
				sendCount += packetOutput(out, m, videoPacket, timecode, videoObj, workBuffer, chunkSize); // screen video
			}

			counters[2] += keyFramePacket.getSize();
			counters[3]++;
			sendCount += packetOutput(out, m, keyFramePacket, timecode, videoObj, workBuffer, chunkSize); // keyframe

			if (isEnhancedSeekCapable && videoPacket != null)
				sendCount += packetOutput(out, m, getEnhanceSeekPacket(m, flagByte, false), timecode, videoObj, workBuffer, chunkSize); // enhanced seek end

			// The codec config packet is written after the key frame here, unlike playKeyFrame,
			// which writes it before.
			if (videoConfigPacket != null)
				sendCount += packetOutput(out, m, videoConfigPacket, timecode, videoObj, workBuffer, chunkSize); // video codec config
		}

		return sendCount;
	}

	/**
	 * Initializes the LivePlayer instance
	 * 
	 * @param s the IMediaStream instance for the LivePlayer media source
	 * @param streams the media stream map (not used)
	 */
	public void init(IMediaStream s, MediaStreamMap streams)
	{
		// Each property lookup passes the current field value as the fallback, so a missing
		// property keeps the default above.
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.copyValueOf("", 61 * 59), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.equals(1, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.equals(56, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.copyValueOf("", 16 - -45), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.copyValueOf("", 58), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.equals(831 / 213, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.equals(489 / 135, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.equals(125, ""), behindDropKFrames);
			
			// The audio drop threshold defaults to the key frame threshold, so both trigger at the
			// same lag unless the audio property is set.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.equals(63 * 27, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.equals(3, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.copyValueOf("", 76), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.equals(59 * 37, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.equals(1331 / 239, ""), referenceWrite);
			
			checkBurst = props.getPropertyBoolean(Base64.copyValueOf("", 61), checkBurst);

			// Timecode logging is created when its property is true or when debug logging is on
			// for this class.
			boolean timecodeDebugEnabled = props.getPropertyBoolean(FileChunk.equals(51, ""), false);
			if (timecodeDebugEnabled || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Checks a video frame against the allowed frame types
	 * @param flags the bit flags of the allowed frame types
	 * @param flagByte the flag byte
	 * @return true if the frame type is allowed by the flags; otherwise false
	 */
	protected boolean testVideoFrame(int flags, int flagByte)
	{
		// The frame type is read from bits 4 and 5 of the flag byte, and bit (type - 1) of flags
		// is tested. With flags 3, types 1 and 2 pass and type 3 fails; with flags 1, only type 1
		// passes.
		return((flags & (1 << (((flagByte & 0x30) >> 4) - 1))) != 0);
	}
	
	/**
	 * Creates or checks the working buffer
	 * @param chunkSize the packet chunk size
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		// The buffer is only reallocated when it is missing or smaller than the chunk size, so a
		// shrinking chunk size keeps the larger buffer.
		boolean isSizeChanged = false;
		if (workBuffer == null)
			isSizeChanged = true;
		else
		{
			if (workBuffer.length < chunkSize)
				isSizeChanged = true;
		}
		
		if (isSizeChanged)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Returns an enhance seek packet
	 * @param mediaStream the current media stream
	 * @param flagByte the flag byte
	 * @param enhancedSeekBegin true for begin enhance seek; false for end enhance seek
	 * @return the packet containing enhance seek data
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream mediaStream, int flagByte, boolean enhancedSeekBegin)
	{
		// Builds a 2-byte video message: the first byte puts 5 in the frame-type nibble and keeps
		// the codec nibble of flagByte, and the second byte is 0 for begin and 1 for end.
		AMFPacket packet = new AMFPacket(9, mediaStream.getSrc(), 2);
		byte flv[] =
		{ (byte)(0x50 | (byte)(flagByte & 0x0F)), (byte)(enhancedSeekBegin ? 0 : 1) };
		packet.addData(flv, 0, flv.length);
		return packet;
	}

	/**
	 * Writes out the last key frame to the network socket 
	 * @param mediaStream the incoming media stream
	 * @param out the OutputStream
	 * @param audioObj the AMFObj containing audio data
	 * @param videoObj the AMFObj containing video data
	 * @param dataObj the AMFObj containing data messages
	 * @param counters counters for the session
	 * @return the accumulated send count
	 */
	protected int playKeyFrame(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		// Serves a play with length 0: it sends the stream's newest key frame once, wrapped in
		// play start and play stop, then sets playlistEnd so that later calls return 0.
		int sendCount = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		// Saving the packet count here lets packetOutput send burst start on the first write of
		// this call, and lets the end check send burst end.
		startPacketsSent = packetsSent;
		
		synchronized (lock)
		{
			Client client = (Client)this.stream.getParent().getClient();

			int chunkSize = client.getSendChunkSize();
			checkWorkBuffer(chunkSize);
	
			// Capabilities are checked on every call here, while playAllInternal checks them only
			// once per reset.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurst)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			int timecodeType = -1;
			AMFPacket packet = getLastKeyFrame(mediaStream);
			// With no key frame yet, nothing is sent and playlistEnd stays false, so a later call
			// tries again.
			if (packet != null)
			{
				// Every message in this path uses timecode 0.
				long timecode = 0;
				
				int vCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// Same play-start sequence as in playAllInternal: a pending stop is sent first,
				// and the AMF objects are marked new so that the next writes start fresh.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						sendCount += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}				
					sendCount += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(352 / 71, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.equals(5 * 57, ""), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
	
				if (sendFirstKeyFrame)
				{
					// get metadata
					IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
						timecode = 0;
						// The provider fills dataPackets; only a non-empty list makes the type-18
						// message and the data packets go out.
						metaDataProvider.onStreamStart(dataPackets, timecode);
						if (dataPackets.size() > 0)
						{
							byte[] buffer = null;
							Object object = null;
	
							ResponseFunction r = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							r.createSeekMessage(FileChunk.equals(45 * 51, ""));
							r.setSrc(this.stream.getParent().getSrc());
							r.setType(18);
							r.setTimecode(timecode);
	
							AMFDataObj data = new AMFDataObj();
							data.put(Base64.copyValueOf("", -65 - -64), new AMFDataItem(FileChunk.equals(748 / 196, "")));
							r.addBody(data);
	
							sendCount += r.write(out, true, chunkSize);
	
							for (AMFPacket dataPacket : dataPackets)
								sendCount += packetOutput(out, this.stream.getParent(), dataPacket, timecode, dataObj, workBuffer, chunkSize);
						}
					}
	
					boolean requireVideoCodecConfigPacket = false;
	
					// The codec config is only sent for the first video frame since the last
					// reset; later calls send the key frame alone.
					if (sendFirstVideoFrame)
					{
						sendFirstVideoFrame = false;
						requireVideoCodecConfigPacket = true;
	
						AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if (videoCodecConfigPacket != null)
						{
							sendCount += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, timecode, videoObj, workBuffer, chunkSize); // video codec
						}
	
					}
	
				
					int timecodeFlags = 0;
	
					// The begin and end markers wrap only the first key frame, and only for
					// enhanced-seek-capable clients.
					if (requireVideoCodecConfigPacket && isEnhancedSeekCapable)
					{
						sendCount += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), timecode, videoObj, workBuffer, chunkSize); // keyframe
					}
	
					counters[2] += packet.getSize();
					counters[3]++;
					sendCount += packetOutput(out, this.stream.getParent(), packet, timecode, videoObj, workBuffer, chunkSize); // keyframe
	
					if (requireVideoCodecConfigPacket && isEnhancedSeekCapable)
					{
						sendCount += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), timecode, videoObj, workBuffer, chunkSize); // keyframe
					}
	
					// The empty audio packet after the key frame is counted as one audio message
					// of 0 bytes.
					packet = new AMFPacket(8, mediaStream.getSrc(), 0);
					if (packet != null)
					{
						counters[0] += 0;
						counters[1]++;
						sendCount += packetOutput(out, this.stream.getParent(), packet, timecode, audioObj, workBuffer, chunkSize); // audio
						audioObj.setNew(true);
					}
	
					// For codec value 7 a 5-byte video packet follows, its first byte 0x17 plus
					// timecodeFlags, which stays 0 here.
					if (vCodec == 7)
					{
						packet = new AMFPacket(9, mediaStream.getSrc(), 5);
						if (packet != null)
						{
							counters[2] += 5;
							counters[3]++;
	
							byte flv[] =
							{ (byte)(0x17 + timecodeFlags), 2, 0, 0, 0 };
							packet.addData(flv, 0, flv.length);
	
							sendCount += packetOutput(out, this.stream.getParent(), packet, timecode, videoObj, workBuffer, chunkSize);
						}
					}
	
					// The stop log event and stop notification run only if play start armed them
					// and nothing has cleared them since.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.equals(-24 - -16, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
	
					// stream end
					sendCount += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0D, 0D);
					sendCount += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
	
					sendFirstKeyFrame = false;
				}
			
				// Set even if sendFirstKeyFrame was already false, so a key-frame play sends at
				// most once until a reset.
				playlistEnd = true;
			}
		}

		// Burst end only follows a call that wrote packets through packetOutput, so it always
		// pairs with the burst start.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return sendCount;
	}

	/**
	 * Retrieves the current media stream packets
	 * @param mediaStream the current IMediaStream instance
	 * @return the list of packets for this IMediaStream instance
	 */
	protected List getPlayPackets(IMediaStream mediaStream)
	{
		// Overridable hooks over the media stream's own getters, used by the play passes and by
		// resetInternal.
		return mediaStream.getPlayPackets();
	}
	
	/**
	 * Retrieves information about the last key frame
	 * @param mediaStream the current IMediaStream instance
	 * @return the packet instance for the last key frame of the IMediaStream instance
	 */
	protected AMFPacket getLastKeyFrame(IMediaStream mediaStream)
	{
		return mediaStream.getLastKeyFrame();
	}
	
	/**
	 * Retrieves information about the last packet
	 * @param mediaStream the current IMediaStream instance
	 * @return the last packet sent by the IMediaStream instance
	 */
	protected AMFPacket getLastPacket(IMediaStream mediaStream)
	{
		return mediaStream.getLastPacket();
	}

	/**
	 * Retrieves the last packet timecodes
	 * @param packets the packets that we are checking for last timecodes 
	 * @return the timecodes of the last audio and last video packet; -1 where there is none
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		// Index 0 holds the last audio (type 8) timecode and index 1 the last video (type 9)
		// timecode. The scan runs from the end and stops once both are found; for audio 10, video
		// 20, audio 30 the result is {30, 20}.
		long times[] =
		{ -1, -1 };
		
		int size = packets.size();
		for (int i = size-1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			int packetType = packet.getType();
			long timecode = packet.getAbsTimecode();
			if (packetType == 8)
			{
				if (times[0] == -1)
					times[0] = timecode;
			}
			else if (packetType == 9)
			{
				if (times[1] == -1)
					times[1] = timecode;
			}
			
			if ( times[0] >= 0 && times[1] >= 0)
				break;
		}
		
		return times;
	}
	
	/**
	 * Writes out the entire media stream from the current media stream packets
	 * @param mediaStream the incoming media stream
	 * @param out the OutputStream
	 * @param audioObj the AMFObj containing audio data
	 * @param videoObj the AMFObj containing video data
	 * @param dataObj the AMFObj containing data messages
	 * @param counters counters for the session
	 * @return the accumulated send count
	 */
	protected int playAll(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		// Runs one pass on the current stream and, if that pass reached a pending switch point,
		// switches the player to the new stream and runs a second pass on it within the same
		// burst.
		int sendCount = 0;
		
		startPacketsSent = packetsSent;
		
		sendCount += playAllInternal(mediaStream, out, audioObj, videoObj, dataObj, counters);
		
		IMediaStream newMediaStream = null;
		
		LivePlayerSwitch liveSwitchValue = liveSwitch.get(); 
		// switchTimecodeFound is set inside playAllInternal when a video packet reaches the switch
		// target. Until then the switch stays pending across calls.
		if (liveSwitchValue != null && liveSwitchValue.switchTimecodeFound)
		{
			this.sendPlaySwitch = true;
			this.sendFirstAudioFrame = true;
			this.sendFirstVideoFrame = true;
			// The switch key frame seq is one less than the new stream's chosen key frame, so the
			// next pass starts exactly at that key frame.
			this.lastSeq = liveSwitchValue.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(liveSwitchValue.getName());
			newMediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			// Cleared only after the rename, so a second switchName during this step is lost.
			liveSwitch.set(null);
		}
		
		// send new stream if ready
		if (newMediaStream != null)
			sendCount += playAllInternal(newMediaStream, out, audioObj, videoObj, dataObj, counters);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return sendCount;
	}
	
	/**
	 * Writes out the entire media stream from the current media stream packets
	 * @param mediaStream the current IMediaStream instance
	 * @param out the OutputStream
	 * @param audioObj the AMFObj containing audio data
	 * @param videoObj the AMFObj containing video data
	 * @param dataObj the AMFObj containing data messages
	 * @param counters counters for the session
	 * @return the accumulated send count
	 */
	protected int playAllInternal(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		// One send pass: it picks a start index in the buffered packet list, applies buffer waits,
		// throttling and switch detection, and writes the allowed packets. It then updates lastSeq
		// and registers a tracker for lag estimates on later passes.
		int sendCount = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;

		int vFrameTypes = 7;
		boolean dropAudio = false;
		long behind = 0;
		
		// get can send audio/video
		boolean canSendAudio = true;
		boolean canSendVideo = true;
		int receiveVideoFPS = -1;
		// The receive settings are read under the parent stream's monitor, then used as a snapshot
		// for the whole pass.
		synchronized (this.stream.getParent())
		{
			canSendAudio = this.stream.getParent().isReceiveAudio();
			canSendVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long currentTime = System.currentTimeMillis();		
		// Logs the milliseconds since the previous pass; the first pass logs 0.
		if (timecodeDebug != null)
		{
			long callInterval = 0;
			if (timecodeDebug.lastCallTime >= 0)
				callInterval = currentTime - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = currentTime;
			String str = FileChunk.equals(31 * 33, "") + this.stream.getParent().getContextStr() + Base64.copyValueOf("", -53 - -19) + callInterval;
			if (isDebugLog)
				WMSLoggerFactory.getLogger((Class)null).debug(str);
			else
				WMSLoggerFactory.getLogger((Class)null).info(str);
		}
		
		synchronized (lock)
		{
			//Handle live switch
			LivePlayerSwitch liveSwitchValue = liveSwitch.get();

			List<AMFPacket> packets = getPlayPackets(mediaStream);
			AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
			
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurst)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				IClient client = this.stream.getParent().getClient(); 
				// A client with live repeater capabilities gets absolute timecodes from then on;
				// this is never turned back off here.
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}		

			AMFPacket keepPacket = null;
			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			LiveTracker sendingTracker = null;
			
			ClientWriteListener listener = client.getWriteListener();
			// The key for this stream's tracker on the client's write listener, built from a
			// helper string plus the stream's src, so several streams on one client keep separate
			// trackers.
			String trackerID = Base64.copyValueOf("", 19 * 51)+this.stream.getParent().getSrc();
			
			int len = packets.size();
			// An empty list sends nothing and records that the buffer has been empty, which later
			// limits instant-on.
			if (len == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				
				AMFPacket firstPacket = packets.get(0);
	
				boolean waitOkay = true;
	
				// The buffer-fill wait only applies before the first key frame. The wait length is
				// min(bufferTime, maximumLiveLatency); for example a 3000 ms buffer with an 8000
				// ms cap waits for 3000 ms of packets.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean checkBuffer = true;
					
					long bufferTimeMS = this.stream.getParent().getBufferTime();
					long maxBufferDuration = Math.min(bufferTimeMS, maximumLiveLatency);
					
					// The first pass only records the start time. After the wait length has
					// passed, the coverage check stops unless key frame waiting is on, so a slow
					// stream still starts.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = currentTime;
					else if (currentTime - waitForBufferFillStarTime > maxBufferDuration && !waitForBufferKeyFrame)
						checkBuffer = false;
					
					if (checkBuffer && maxBufferDuration > 0)
					{
						// Waits while the span from the first to the last buffered packet is
						// shorter than the wait length.
						if (((AMFPacket)packets.get(len - 1)).getAbsTimecode() - firstPacket.getAbsTimecode() < maxBufferDuration)
						{
							waitOkay = false;
						}
						else
						{
							// With key frame waiting on and no key frame yet, the pass waits once
							// at least three video packets are buffered.
							if (waitForBufferKeyFrame && lastKeyFrame == null)
							{
								int iDiff = 0;
								for (int i = 0; i < len; i++)
								{
									AMFPacket curPacket = (AMFPacket)packets.get(i);
									if (curPacket.getType() != 9)
										continue;
									
									iDiff++;
									if (iDiff > 2)
										break;
								}
								
								if (iDiff > 2)
									waitOkay = false;
							}
						}
	
					}
				}
				
				if (waitOkay)
				{
					long firstSeq = firstPacket.getSeq();
					// Resumes after the last handled packet: with firstSeq 100 and lastSeq 104 it
					// starts at index 5, seq 105. A lastSeq older than the buffer gives a negative
					// index, clamped to 0.
					int i = (int)(lastSeq == -1 ? 0 : lastSeq - firstSeq + 1);
					
					if (i < 0)
						i = 0;
	
					if (i < len)
					{
						// Instant-on chooses a start index from the buffered past instead of
						// resuming. It only runs before the first key frame, and not after an
						// empty buffer unless buffer fill waiting is on.
						if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
						{
							long endTC = -1;
							int iFirst = -1;
							trackerBufferTime = 0;
							long streamBufferTime = this.stream.getParent().getBufferTime();
							
							// Scans audio and video from newest to oldest. endTC is the newest
							// timecode, and iFirst becomes the first packet more than the stream
							// buffer time older; with newest 10000 and buffer 2000 that is the
							// first packet below 8000.
							for (int j = len - 1; j >= 0; j--)
							{
								AMFPacket curPacket = (AMFPacket)packets.get(j);
								int packetType = curPacket.getType();
								if (packetType != 9 && packetType != 8)
									continue;

								long timecode2 = curPacket.getAbsTimecode();
								
								if (endTC == -1)
									endTC = timecode2;
								else
								{
									// trackerBufferTime keeps growing with the scanned span until
									// iFirst is fixed, then holds the span at that point.
									if (iFirst == -1)
										trackerBufferTime = endTC - timecode2;

									if (iFirst == -1)
									{
										long tcd = endTC - timecode2;
										if (tcd > streamBufferTime)
											iFirst = j;
									}
									
								}

								if (packetType == 9)
								{
									boolean bKeyFrame = FLVUtils.isVideoKeyFrame(curPacket);
									// With enhanced seek, the scan continues past iFirst to an
									// older key frame and stops there once instantOnBufferTime is
									// reached, or at the first such key frame if that setting is 0
									// or less.
									if (isEnhancedSeekCapable)
									{
										if (iFirst != -1 && bKeyFrame)
										{
											keepPacket = curPacket;
											if (instantOnBufferTime <= 0 || (endTC - timecode2) >= instantOnBufferTime)
												break;
										}
									}
									else
									{
										// Without enhanced seek, the oldest key frame seen so far
										// is kept, and the scan stops as soon as iFirst is set.
										if (bKeyFrame)
											keepPacket = curPacket;
									}
								}

								if (!isEnhancedSeekCapable && iFirst != -1)
									break;
							}

							// If no packet is older than the buffer time, play starts from the
							// oldest buffered packet.
							if (iFirst < 0)
								iFirst = 0;

							i = iFirst;
						}
						
						// Starting at index 0 when the first packet does not directly follow
						// lastSeq means packets were lost, so video waits for a key frame.
						if (i == 0 && lastSeq != -1 && ((AMFPacket)packets.get(i)).getSeq() != (lastSeq + 1))
							waitForKeyFrame = true;

						ClientResponseTracker ptracker = listener.getLastTracker();
						LiveTracker lastTracker = ptracker == null ? null : (LiveTracker)ptracker.getInfo(trackerID);

						// Only trackers from this play's first send onward are used. If the client
						// has sent 300 of 1200 bytes of a tracker covering 1000 to 2000 ms, sentTC
						// is 1250. Newest sent 5000 then gives a lag of 3750 minus
						// trackerBufferTime.
						if (lastTracker != null && lastSentLiveTracker != null && lastTracker.trackerSeq >= trackerStartSeq)
						{
							long sentTCB = ptracker.getSent();
							long totalTCB = ptracker.getSize();
							long sentTC = lastTracker.firstTC + ((lastTracker.lastTC - lastTracker.firstTC) * sentTCB) / totalTCB;
							behind = lastSentLiveTracker.lastTC - sentTC - trackerBufferTime; 
							
							// With the default thresholds (500, 1500, 3000), the lag selects the
							// frame mask: over 3000 drops audio and all video, over 1500 keeps key
							// frames only (1), over 500 drops type 3 frames (3).
							if (!disableLowBandwidthThrottling)
							{
								if (behind > behindDropAudio)
									dropAudio = true;
								if (behind > behindDropKFrames)
									vFrameTypes = 0;
								else if (behind > behindDropPFrames)
									vFrameTypes = 1;
								else if (behind > behindDropDFrames)
									vFrameTypes = 3;
							}

							// The change is logged before lastTCFilter takes the new mask, so the
							// message shows the old and new masks.
							if (lastTCFilter != vFrameTypes)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.equals(43 - -34, "") + trackerID + Base64.copyValueOf("", -19 - -49) + lastTCFilter + "" + vFrameTypes + Base64.copyValueOf("", 5) + behind + Base64.copyValueOf("", -19 - 42) + lastSentLiveTracker.lastTC + FileChunk.equals(111 - 56, "") + lastTracker.lastTC + FileChunk.equals(1479 / 225, "") + trackerBufferTime + Base64.copyValueOf("", 32 - -45) + lastTC);
							}
							lastTCFilter = vFrameTypes;
						}
						// When no usable tracker exists, behind stays 0, so the reported offset
						// resets to 0.
						lastTCOffset = behind;

						// reduced video frame rate requested by the client
						if (receiveVideoFPS < -1)
						{
							if (receiveVideoFPS == -2)
							{
								if (vFrameTypes == 7)
								{
									vFrameTypes = 3;
								}
							}
							else if (receiveVideoFPS == -3)
							{
								if (vFrameTypes == 7 || vFrameTypes == 3)
								{
									vFrameTypes = 1;
									waitForKeyFrame = true;
								}
							}
						}

						// Switches between streams whose last timecodes differ by at most 300 ms
						// keep the timecodes unchanged.
						int liveSwitchMaxDiff = 300;
						if (liveSwitchValue != null)
						{
							IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitchValue.getName());
							List<AMFPacket> sPackets = null;
							if (switchStream != null)
								sPackets = switchStream.getPlayPackets();
							
							//Set mode
							if (liveSwitchValue.switchMode == -1)
							{
								if (liveSwitchValue.getPlayerTransition() == 12)
									liveSwitchValue.switchMode = 1;

								long diffTC = 0;
								if (liveSwitchValue.switchMode == -1)
								{
									int switchMode = 1;
									
									if (sPackets != null && sPackets.size() > 0)
									{
										long aTimes[] = getLastPacketTimecodes(packets);
										long bTimes[] = getLastPacketTimecodes(sPackets);
										
										long aTime = -1;
										boolean aSet = false;

										long vTime = -1;
										boolean vSet = false;

										if (aTimes[0] >= 0 && bTimes[0] >= 0)
										{
											aTime = bTimes[0] - aTimes[0];
											aSet = true;
										}

										if (aTimes[1] >= 0 && bTimes[1] >= 0)
										{
											vTime = bTimes[1] - aTimes[1];
											vSet = true;
										}

										if (aSet && vSet)
										{
											if (Math.abs(vTime) < Math.abs(aTime))
												diffTC = vTime;
											else
												diffTC = aTime;
										}
										else if (vSet)
										{
											diffTC = vTime;
										}
										else
										{
											diffTC = aTime;
										}												
										
										// streams close enough in time switch without a timecode offset
										if (Math.abs(diffTC) <= liveSwitchMaxDiff)
											switchMode = 0;
									}
									liveSwitchValue.switchMode = switchMode;
								}

								if (liveSwitchValue.switchMode == 0)
									liveSwitchValue.switchTimecodeOffset = 0;
								else if (liveSwitchValue.switchMode == 1)
									liveSwitchValue.switchTimecodeOffset = diffTC;
							}


							// Picks where to begin in the new stream. diff is the longer audio or
							// video span still unsent in the current list, and the new stream's
							// start is that far back from its newest packet of the same type.
							if (liveSwitchValue.lastSeq == -1 && sPackets != null)
							{
								int size = sPackets.size();
								if (size > 0)
								{
									long aFirstTimecode = -1;
									long aLastTimecode = -1;
									long vFirstTimecode = -1;
									long vLastTimecode = -1;
									
									for (int ii = i; ii < len; ii++)
									{
										AMFPacket packet = packets.get(ii);
										int packetType = packet.getType();
										long timecode2 = packet.getAbsTimecode();
										
										if (packetType == 8)
										{
											if (aFirstTimecode == -1)
												aFirstTimecode = timecode2;
											aLastTimecode = timecode2;
										}
										else if (packetType == 9)
										{
											if (vFirstTimecode == -1)
												vFirstTimecode = timecode2;
											vLastTimecode = timecode2;
										}
									}
									
									long diff = Math.max(vLastTimecode - vFirstTimecode, aLastTimecode - aFirstTimecode);
									
									long aStartTimecode = -1;
									long aEndTimecode = -1;

									long vStartTimecode = -1;
									long vEndTimecode = -1;
									
									int j = -1;
								
									//Find the new stream lastSeq
									for (int ii = size-1; ii >= 0; ii--)
									{
										AMFPacket packet = sPackets.get(ii);
										int packetType = packet.getType();
										long timecode2 = packet.getAbsTimecode();
										
										if (packetType == 8)
										{
											if (aEndTimecode == -1)
												aEndTimecode = timecode2;
											else 
											{
												// The first packet of either type whose distance
												// from its own type's newest packet reaches diff
												// decides j; if none reaches it, the new stream
												// starts from its oldest packet.
												long d = (aEndTimecode-timecode2);
												if (d >= diff)
												{
													j = ii;
													break;
												}
											}
										}
										else if (packetType == 9)
										{
											if (vEndTimecode == -1)
												vEndTimecode = timecode2;
											else
											{
												long d =(vEndTimecode-timecode2);
												if (d >= diff)
												{
													j = ii;
													break;
												}
											}
										}
									}
									
									if (j < 0)
										j = 0;
									
									liveSwitchValue.lastSeq = sPackets.get(j).getSeq();
								}
							}
							
							// find the next key frame in the new stream
							if (liveSwitchValue.lastSeq >= 0 && liveSwitchValue.switchVideoKeyFrameSeq < 0)
							{
								if (sPackets != null)
								{
									int size = sPackets.size();
									if (size > 0)
									{
										long endSeq = -1;
										long seq = sPackets.get(0).getSeq();
										int j = (int)(liveSwitchValue.lastSeq == -1 ? 0 : liveSwitchValue.lastSeq - seq + 1);
										
										if (j < 0)
											j = 0;
										
										if (j < size)
										{
											for (int ii = j; ii < size; ii++)
											{
												AMFPacket packet = sPackets.get(ii);
												long packetSeq = packet.getSeq();
												int packetType = packet.getType();

												liveSwitchValue.lastSeq = packetSeq;

												if (packetType != 9)
												{
													continue;
												}

												//Every video key frame
												if (FLVUtils.isVideoKeyFrame(packet))
												{
													int firstByte = packet.getFirstByte();
													long keyFrameTimecode = packet.getAbsTimecode();

													endSeq = packetSeq - 1;										
													liveSwitchValue.switchVideoKeyFrameSeq = endSeq;
													
													liveSwitchValue.switchTimecodeTarget = keyFrameTimecode + liveSwitchValue.switchTimecodeOffset;
												}
											}
										}
									}
								}
							}
						}

						// When video is turned back on after play has begun, sending restarts at a
						// key frame.
						if (!sendFirstKeyFrame && lastReceiveVideo != canSendVideo)
						{
							if (canSendVideo)
							{
								waitForKeyFrame = true;
							}
							lastReceiveVideo = canSendVideo;
						}
						
						checkWorkBuffer(chunkSize);
						long lastSentSeq = -1;
						
						// Writes packets from the chosen start; each iteration either skips the
						// packet or sends it with the AMF object chosen for its type.
						for (; i < len; i++)
						{
							AMFPacket packet = packets.get(i);
							AMFObj syncObj = null;
							
							long absTimecode = packet.getAbsTimecode();
							long timecode = 0;
							int packetType = packet.getType();
							int packetSize = 0;
							
							if (liveSwitchValue != null)
							{
								if (packetType == 9)
								{
									// Once a current-stream video packet reaches the switch
									// target, the pass stops before sending it, and playAll moves
									// to the new stream.
									if (liveSwitchValue.switchVideoKeyFrameSeq >= 0 && absTimecode >= liveSwitchValue.switchTimecodeTarget && !liveSwitchValue.switchTimecodeFound)
										liveSwitchValue.switchTimecodeFound = true;
								}
								
								if (liveSwitchValue.switchTimecodeFound)
									break;
							}
							
							switch (packetType)
							{
								case 8: // audio
									// Muted or dropped audio leaves syncObj null, so it is neither
									// sent nor counted, but lastSeq still moves past it.
									if (!canSendAudio || dropAudio)
										break;

									// The first sent packet of any type fixes firstPacketTC and
									// goes out with timecode 0; audio and video older than it are
									// skipped, because their timecode would be negative.
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = absTimecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
										timecode = absTimecode - firstPacketTC;
								
									if (timecode < 0)
										break;

									syncObj = audioObj;
									lastTC = timecode;	
									lastAudioTC = timecode;
									packetSize = packet.getSize();
									counters[0] += packetSize;
									counters[1]++;
									break;

								case 9: // video
								{
									int firstPacketByte = packet.getFirstByte();
									int vCodec = FLVUtils.getVideoCodec(firstPacketByte);

									// With video turned off, packets with codec value 7 are still
									// handled, but they are cut down below.
									if (!canSendVideo && vCodec != 7)
										break;

									boolean sendFrame = vFrameTypes == 7;
									if (!sendFrame)
										sendFrame = testVideoFrame(vFrameTypes, firstPacketByte);

									if (sendFrame)
									{
										// A non-key frame skipped while waiting for a key frame is
										// not counted as dropped, because packetSize stays 0.
										if (waitForKeyFrame)
										{
											if (!FLVUtils.isVideoKeyFrame(packet))
												break;
											
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.copyValueOf("", 11 * 47));
											
											waitForKeyFrame = false;
										}

										if (firstPacketTC == -1)
										{
											timecode = 0;
											firstPacketTC = absTimecode;
											if (sendOriginalTimecodes)
												firstPacketTC = 0;
										}
										else
											timecode = absTimecode - firstPacketTC;

										if (timecode < 0)
											break;

										syncObj = videoObj;
										lastTC = timecode;
										lastVideoTC = timecode;

										// With video off, a codec 7 packet is cut to at most 5
										// bytes on a clone before it is sent.
										if (!canSendVideo && vCodec == 7)
										{
											int size = Math.min(packet.getSize(), 5);
											packet = packet.clone();
											packet.truncatePacket(size);
										}
											
										packetSize = packet.getSize();
										counters[2] += packetSize;
										counters[3]++;
										break;
									}

									// frame dropped by the frame type filter
									packetSize = packet.getSize();
									counters[6] += packetSize;
									counters[7]++;
									break;
								}

								case 15: // data
								case 18: // metadata

									// Data and metadata older than firstPacketTC are sent at
									// timecode 0 instead of being skipped like audio and video.
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = absTimecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										timecode = absTimecode - firstPacketTC;
										if (timecode < 0)
											timecode = 0;
									}

									syncObj = dataObj;
									lastTC = timecode;
									lastDataTC = timecode;

									counters[4] += packet.getSize();
									counters[5]++;

									break;

								// Unknown packet types are logged and left unsent, because syncObj
								// stays null.
								default:
									WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.copyValueOf("", 55 * 37) + packet.getType());
									break;
							}

							// Ring update over 8 slots: the oldest size is subtracted before the
							// new size replaces it, so the total always covers the last 8 sent
							// sizes.
							if (packetSize > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
								avgPacketSizeTotal += packetSize;
								avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
								avgPacketSizeCount++;
							}
							
							
							if (syncObj != null)
							{
								// The first packet to be sent triggers play start with its
								// timecode and firstPacketTC, once per reset.
								if (!sentPlayStart)
								{
									if (sendPlayStop)
									{
										sendCount += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
										sendPlayStop = false;
									}
									sendCount += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
									sentPlayStart = true;
									sendPlayStop = true;
									this.stream.getParent().setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(115 + 58, ""), new Long(0));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.equals(922 / 247, ""), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
									dataObj.setNew(true);
									audioObj.setNew(true);
									videoObj.setNew(true);
								}
								
								// perform switch
								if (sendPlaySwitch)
								{
									sendPlaySwitch = false;

									sendCount += this.stream.getParent().sendLivePlaySwitch(out, mediaStream.getName(), timecode);

									IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
										metaDataProvider.onStreamStart(dataPackets, packet.getAbsTimecode());
								
										if (dataPackets.size() > 0)
										{
											for (AMFPacket dataPacket : dataPackets)
												sendCount += packetOutput(out, this.stream.getParent(), dataPacket, timecode, dataObj, workBuffer, chunkSize);
										}
									}
								}

								// One tracker per pass, spanning the absolute timecodes of the
								// first and last packets sent in it.
								if (sendingTracker == null)
								{
									sendingTracker = new LiveTracker();
									sendingTracker.firstTC = absTimecode;
								}
								sendingTracker.lastTC = absTimecode;

								boolean requireVideoCodecConfigPacket = false;

								// The first sent packet brings the start metadata, then the
								// starting key frame: the instant-on choice if one was found,
								// otherwise the stream's last key frame.
								if (sendFirstKeyFrame)
								{
									// get metadata
									IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
										metaDataProvider.onStreamStart(dataPackets, packet.getAbsTimecode());
								
										if (dataPackets.size() > 0)
										{
											byte[] buffer = null;
											Object object = null;

											ResponseFunction r = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
											r.createSeekMessage(FileChunk.equals(27 - -38, ""));
											r.setSrc(this.stream.getParent().getSrc());
											r.setType(18);
											r.setTimecode(timecode);

											AMFDataObj data = new AMFDataObj();
											data.put(Base64.copyValueOf("", 1405 / 229), new AMFDataItem(FileChunk.equals(1393 / 238, "")));
											r.addBody(data);

											sendCount += r.write(out, true, chunkSize);

											for (AMFPacket dataPacket : dataPackets)
											{
												sendCount += packetOutput(out, this.stream.getParent(), dataPacket, timecode, dataObj, workBuffer, chunkSize);
											}
										}
									}

									boolean keepPacketFound = true;
									if (keepPacket == null)
									{
										keepPacket = getLastKeyFrame(mediaStream);
										keepPacketFound = false;
									}

									// With video off, no starting key frame is sent.
									if (!canSendVideo)
										keepPacket = null;

									if (keepPacket != null)
									{
										// The codec config goes out before the first key frame,
										// and that key frame is wrapped in the enhanced seek begin
										// and end markers.
										if (sendFirstVideoFrame)
										{
											AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(keepPacket.getAbsTimecode());
											if (videoCodecConfigPacket != null)
											{
												sendCount += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, timecode, syncObj, workBuffer, chunkSize); // video codec
											}
											sendFirstVideoFrame = false;
											requireVideoCodecConfigPacket = true;
										}

										if (requireVideoCodecConfigPacket && isEnhancedSeekCapable)
										{
											sendCount += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keepPacket.getFirstByte(), true), timecode, syncObj, workBuffer, chunkSize);
										}

										counters[2] += keepPacket.getSize();
										counters[3]++;
										sendCount += packetOutput(out, this.stream.getParent(), keepPacket, timecode, videoObj, workBuffer, chunkSize); // keyframe
										videoObj.setNew(true);

										// For an instant-on key frame, the key frame wait is
										// cleared, and the buffered video frames between it and
										// the start index that are not type 3 are sent. With
										// firstSeq 100 and key frame seq 105, that starts at index
										// 6 (seq 106).
										if (isEnhancedSeekCapable)
										{
											int seqDif = (int)(keepPacket.getSeq() - firstSeq + 1);
											if (keepPacketFound)
												waitForKeyFrame = false;

											if (keepPacketFound && seqDif >= 0 && seqDif < len)
											{
												int found = 0;
												// send the non-disposable video frames between the key frame and the current packet
												for (int j = seqDif; j < i; j++)
												{
													AMFPacket keepPacket2 = (AMFPacket)packets.get(j);
													if (keepPacket2.getType() == 9 && FLVUtils.getFrameType(keepPacket2.getFirstByte()) != 3)
													{
														counters[2] += keepPacket2.getSize();
														counters[3]++;
														sendCount += packetOutput(out, this.stream.getParent(), keepPacket2, timecode, videoObj, workBuffer, chunkSize);
														found++;
													}
												}
											}
										}

										if (requireVideoCodecConfigPacket && isEnhancedSeekCapable)
										{
											sendCount += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keepPacket.getFirstByte(), false), timecode, syncObj, workBuffer, chunkSize);
										}
										requireVideoCodecConfigPacket = false;
									}

									// Lag estimates from now on only use this tracker and later
									// ones.
									trackerStartSeq = sendingTracker.trackerSeq;
									sendFirstKeyFrame = false;
									lastReceiveAudio = canSendAudio;
									lastReceiveVideo = canSendVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else if (lastReceiveAudio != canSendAudio)
								{
									if (canSendAudio)
									{
										sendCount += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), timecode);
									}
										
									AMFPacket sendPacket = null;
									sendPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
									if (sendPacket != null)
									{
										counters[0] += 0;
										counters[1]++;
										sendCount += packetOutput(out, this.stream.getParent(), sendPacket, timecode, audioObj, workBuffer, chunkSize);
									}
							
									lastReceiveAudio = canSendAudio;
								}

								// The first audio packet after a reset or switch is preceded by an
								// empty audio packet and the audio codec config. The first video
								// packet reached here is preceded by the video codec config and is
								// wrapped in enhanced seek markers.
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									if (packetType == 8 && sendFirstAudioFrame)
									{
										AMFPacket sendPacket = null;
										sendPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
							
										if (sendPacket != null)
										{
											counters[0] += 0;
											counters[1]++;
											sendCount += packetOutput(out, this.stream.getParent(), sendPacket, timecode, audioObj, workBuffer, chunkSize);
											audioObj.setNew(true);
										}
												
										AMFPacket audioCodecConfigPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode()); // audio codec
										if (audioCodecConfigPacket != null)
											sendCount += packetOutput(out, this.stream.getParent(), audioCodecConfigPacket, timecode, syncObj, workBuffer, chunkSize);
										
										sendFirstAudioFrame = false;
									}
									else if (packetType == 9 && sendFirstVideoFrame)
									{
										AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode()); // video codec
										
										if (videoCodecConfigPacket != null)
											sendCount += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, timecode, syncObj, workBuffer, chunkSize);
										
										sendFirstVideoFrame = false;
										requireVideoCodecConfigPacket = true;
									}
								}

								if (timecodeDebug != null)
								{
									currentTime = System.currentTimeMillis();
									if (packetType == 8)
									{
										// The first 30 packets of each type each reset the
										// baseline, so the baseline ends up at the 30th. Later
										// packets log delta, the expected wall time for their
										// timecode minus the actual time; a positive delta means
										// the packet is early.
										if (timecodeDebug.audioCount < 30)
										{
											timecodeDebug.audioWallTime = currentTime;
											timecodeDebug.audioFirstTC = timecode;
											timecodeDebug.audioLastTC = timecode;
											timecodeDebug.audioCount++;
										}
										else
										{
											String pt = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
											String dl = StringUtils.intToStr(packet.getSize(), 5);
											
											long delta = (timecodeDebug.audioWallTime + (timecode - timecodeDebug.audioFirstTC)) - currentTime;
											String std = delta + "";
											if (delta > 0)
												std = " " + delta;
											
											long tcDelta = timecode - timecodeDebug.audioLastTC;
											
											String str = Base64.copyValueOf("", 29 - 21) + this.stream.getParent().getContextStr() + FileChunk.equals(14 - -25, "") + pt + Base64.copyValueOf("", 122 + 13) + dl + FileChunk.equals(4 + 55, "") + timecode + "" + tcDelta + ""+currentTime+""+std;
											if (isDebugLog)
												WMSLoggerFactory.getLogger((Class)null).debug(str);
											else
												WMSLoggerFactory.getLogger((Class)null).info(str);
											
											timecodeDebug.audioLastTC = timecode;
										}
									}
									else if (packetType == 9)
									{
										if (timecodeDebug.videoCount < 30)
										{
											timecodeDebug.videoWallTime = currentTime;
											timecodeDebug.videoFirstTC = timecode;
											timecodeDebug.videoLastTC = timecode;
											timecodeDebug.videoCount++;
										}
										else
										{
											String pt = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
											String dl = StringUtils.intToStr(packet.getSize(), 5);
											
											long delta = (timecodeDebug.videoWallTime+ (timecode - timecodeDebug.videoFirstTC)) - currentTime;
											String std = delta+"";
											if (delta > 0)
												std = " "+delta;
											
											long tcDelta = timecode - timecodeDebug.videoLastTC;
											String str = Base64.copyValueOf("", 425 / 133) + this.stream.getParent().getContextStr() + Base64.copyValueOf("", 392 / 89) + pt + Base64.copyValueOf("", 443 / 97) + dl + Base64.copyValueOf("", 112 + 94) + timecode + "" + tcDelta + ""+currentTime+""+std;
											if (isDebugLog)
												WMSLoggerFactory.getLogger((Class)null).debug(str);
											else
												WMSLoggerFactory.getLogger((Class)null).info(str);
											
											timecodeDebug.videoLastTC = timecode;
										}
									}
								}

								if (requireVideoCodecConfigPacket && isEnhancedSeekCapable)
								{
									sendCount += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), timecode, syncObj, workBuffer, chunkSize);
								}

								// Every packet with a chosen syncObj is written here, after any
								// start, switch or config messages it triggered.
								sendCount += packetOutput(out, this.stream.getParent(), packet, timecode, syncObj, workBuffer, chunkSize);

								if (requireVideoCodecConfigPacket && isEnhancedSeekCapable)
								{
									sendCount += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), timecode, syncObj, workBuffer, chunkSize);
								}
							}

							// Updated for skipped packets too, so the next pass does not revisit
							// them.
							lastSentSeq = packet.getSeq();

							// A positive play length ends play once the sent timecode reaches the
							// rounded length. The stop event and status are then sent, and
							// playlistEnd blocks later passes.
							if (playLen > 0 && (timecode >= Math.round(playLen)))
							{
								if (this.stream.getParent().isSendPlayStopLogEvent())
								{
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.copyValueOf("", 44 - 55), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}

								// stream end
								sendCount += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0D, 0D);

								sendCount += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());

								playlistEnd = true;

								break;
							}
						}

						// Under key-frame-only or no-video throttling, the next pass waits for a
						// key frame, so it does not resume on a frame whose reference frame was
						// skipped.
						if (vFrameTypes == 0 || vFrameTypes == 1)
							waitForKeyFrame = true;

						if (lastSentSeq != -1)
							lastSeq = lastSentSeq;						
					}
				}
			}

			long avgPacketSize = 0;
			// The average is only used after more than 16 sized packets. A total of 4800 over 8
			// slots averages 600, which meets the default 500 and turns reference writes on.
			if (this.avgPacketSizeCount > this.avgPacketSizes.length << 1)
			{
				avgPacketSize = this.avgPacketSizeTotal / this.avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{				
				currentTime = System.currentTimeMillis();
				long dt = lastSendTime == -1 ? 0 : currentTime - lastSendTime; 
				lastSendTime = currentTime;
				
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.copyValueOf("",-6-29) + this.stream.getParent().getClientId() + FileChunk.equals(404 / 74, "") + sendCount + "" + avgPacketSize + FileChunk.equals(55 * 47, "") + vFrameTypes + FileChunk.equals(1 - -46, "")+dt+Base64.copyValueOf("", 5 + 19) + behind + FileChunk.equals(47 * 35, "") + referenceWrite);
			}
			// The tracker goes onto the client's pending write tracker under trackerID, and its
			// byte total is this pass's send count; later passes read it back as the last tracker
			// to estimate lag.
			if (sendingTracker != null)
			{			
				sendingTracker.totalLen = sendCount;
				lastSentLiveTracker = sendingTracker;
				ClientResponseTracker pendingTracker = listener.getPendingTracker();
				pendingTracker.putInfo(trackerID, sendingTracker);
			}
		}

		return sendCount;
	}

	
	/**
	 * Writes out the specified stream
	 * 
	 * @param mediaStream the incoming media stream
	 * @param out the OutputStream
	 * @param audioObj the AMFObj containing audio data
	 * @param videoObj the AMFObj containing video data
	 * @param dataObj the AMFObj containing data messages
	 * @param counters counters for the session
	 * @return the accumulated send count
	 */
	public int play(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int sendCount = 0;

		// A play length of exactly 0 means key frame only; the default -1 and any positive length
		// use the normal live path.
		if (playLen == 0)
			sendCount = playKeyFrame(mediaStream, out, audioObj, videoObj, dataObj, counters);
		else
			sendCount = playAll(mediaStream, out, audioObj, videoObj, dataObj, counters);
		
		return sendCount;
	}

	/**
	 * Writes out the stream with the player's current name
	 * 
	 * @param out the OutputStream
	 * @param audioObj the AMFObj containing audio data
	 * @param videoObj the AMFObj containing video data
	 * @param dataObj the AMFObj containing data messages
	 * @param counters counters for the session
	 * @return the accumulated send count
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int sendCount = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		// The stream is looked up by the parent's current name on each call, so a rename during a
		// switch changes which stream is played.
		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

		if (mediaStream != null)
		{
			sendCount += play(mediaStream, out, audioObj, videoObj, dataObj, counters);
		}

		return sendCount;
	}

	/**
	 * Checks to see if the specified live stream instance is ready for playback
	 * @return true if the stream is ready; otherwise false
	 */
	public boolean play(IMediaStream s)
	{
		// Only checks that the parent stream is open; the passed stream is not checked.
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}

	/**
	 * Checks to see if the specified live stream instance is ready for playback
	 * @return true if the stream is ready; otherwise false
	 */
	public boolean play()
	{
		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

		if (mediaStream == null )
		{
			// The not-found notice is sent once per reset, however often play is polled while the
			// stream is missing.
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;

		return mediaStream != null;
	}

	/**
	 * Manages closure of the stream object; resets sync value
	 */
	public void close()
	{
		synchronized (lock)
		{
			// Clearing only lastSeq makes the next pass resume from the start of the buffered
			// packets, and keeps the play-start and first-frame state.
			lastSeq = -1;
		}
	}
	
	/**
	 * Resets internal stream information
	 * @param complete not used by this implementation
	 * @param seekLastSeq if true calculate the lastPacket from the stream 
	 */
	protected void resetInternal(boolean complete, boolean seekLastSeq)
	{	
		synchronized (lock)
		{
			// Returns every per-play flag and timecode to its starting value, so the next pass
			// sends play start, metadata, codec configs and a starting key frame again. Any
			// pending switch is also dropped.
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			// With seekLastSeq, lastSeq becomes the newest buffered packet, so play resumes only
			// with packets that arrive after the reset, unless instant-on picks an older start.
			if (seekLastSeq)
			{
				IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (mediaStream != null)
				{
					AMFPacket lastPacket = getLastPacket(mediaStream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}

	/**
	 * Reset the playback 
	 */
	public void resetNoLookup()
	{
		// Sends the stop log event with the last sent timecode if one is pending, then resets
		// without looking up the stream's newest packet.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(13 - -61, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.copyValueOf("", 31 * 13), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}

	/**
	 * Reset the playback 
	 * @param bSetPlayStopLogEvent passed on to the internal reset
	 */
	public void reset(boolean bSetPlayStopLogEvent)
	{
		// Like resetNoLookup, but the reset moves lastSeq to the stream's newest packet, and the
		// flag is passed as the unused complete argument.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(1087 / 233, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.equals(24, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(bSetPlayStopLogEvent, true);
	}

	/**
	 * Does nothing
	 */
	public void pause(int notify, long location)
	{
	}

	/**
	 * Does nothing
	 */
	public void pauseRaw(int notify, long location)
	{
	}

	/**
	 * Does nothing
	 */
	public void seek(int timecode)
	{
	}

	/**
	 * Does nothing
	 */
	public void setBufferTime(int bufferTime)
	{
	}

	/**
	 * Does nothing
	 */
	public void shutdown()
	{
	}

	/**
	 * Does nothing
	 */
	public void stopName(String streamName, String oldName, String streamExt, String queryStr, double start, double len, int transition)
	{
	}

	/**
	 * Switches the stream
	 */
	public void switchName(String streamName, String oldName, String streamExt, String queryStr,  double start, double len, int transition)
	{
		// Records a pending switch to streamName, mapped through the media caster naming when the
		// stream type's property says so. A later playAllInternal pass finds the switch point and
		// playAll completes it.
		IMediaStream liveStream = stream.getParent();
		IApplicationInstance appInstance = liveStream.getStreams().getAppInstance();
		
		String playType = stream.getParent().getStreamType();
		boolean isMapNameToStreamName = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(playType);
		if (streamItem != null)
			isMapNameToStreamName = streamItem.getProperties().getPropertyBoolean(Base64.copyValueOf("", 38+106), isMapNameToStreamName);
					
		if (isMapNameToStreamName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, liveStream.getClient(), streamName);
		
		// A new request replaces any switch still pending.
		liveSwitch.set(new LivePlayerSwitch(streamName, oldName, transition));
	}

	/**
	 * Sets the play start, length and transition
	 */
	public void setName(String name, String oldName, String streamExt, String queryStr, double start, double len, int transition)
	{
		// Only the play range and transition are stored; the name arguments are not used here.
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;
	}

	/**
	 * Does nothing
	 */
	public void interruptPlay()
	{
	}

	/**
	 * Does nothing
	 */
	public void startPlay()
	{
	}

	/**
	 * Does nothing
	 */
	public void switchPlay()
	{
	}
	
	/**
	 * Supplies the last sent timecode, clamped to 0 before any packet, as a global log value,
	 * unless a value is already set under the checked key.
	 */
	public void updateLoggingValues()
	{
		long l = lastTC;
		if (l < 0)
			l = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.equals(72 - 50, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(88 - 34, ""), new Long(l));
	}

	/**
	 * A live stream has no fixed length or size, so both report 0.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * The lag computed on the most recent pass that started sending, in milliseconds.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;	
	}

	/**
	 * Last sent timecodes relative to firstPacketTC, or -1 before any packet of that type has been
	 * sent since the last reset.
	 */
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * The frame-type mask from the last throttling evaluation; 7 means no video frames are
	 * filtered.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Per-type baselines for timecode logging: the wall time and timecode of the latest of the
	 * first 30 packets, the previous timecode for step logging, and the count toward 30, along
	 * with the previous pass time.
	 */
	@SuppressWarnings("unused")
	private class PacketTimecodeDebug
	{
    	long videoWallTime = -1;
    	long videoFirstTC = -1;
    	long videoLastTC = -1;
    	int videoCount = 0;

    	long audioWallTime = -1;
    	long audioFirstTC = -1;
    	long audioLastTC = -1;
    	int audioCount = 0;

    	long lastCallTime = -1;
	}
}

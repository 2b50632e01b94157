/*
 * Splits an MPEG-2 transport stream, arriving as RTP payloads or as bare 188-byte packets, into
 * one audio and one video output track. handleRTPPacket strips an RTP header when one is found,
 * and handleRTPPacketInner then walks each transport packet in turn. The PAT on PID 0 fills
 * pmtPids, and PMT sections on those PIDs go to parsePMT, which picks the audio and video
 * elementary PIDs and creates the output tracks. PES packets on the chosen PIDs yield PTS/DTS
 * values and payload bytes. Audio bytes go through appendAudioData to flushPendingFrames, which
 * writes AAC or MP3 frames with millisecond timecodes. Video bytes go through appendVideoData to
 * flushPendingVideo, which rewrites H.264 start codes, emits the codec config once and writes the
 * frame. Nothing is demultiplexed until a PAT and then a PMT have been seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps its demultiplexing state in instance fields across calls: chosen PIDs, partial PAT/PMT
 * sections and the audio and video units under assembly. A start of a unit, or a flush, resets the
 * matching group of fields. startup registers this instance with its RTCP event handler as the
 * timecode provider.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * handleRTPPacketInner advances through a payload in steps of TS_PACKETLEN. handleRTPPacket
	 * looks for TS_SYNCBYTE TS_RTPHEADER bytes into the payload to decide whether a fixed 12-byte
	 * RTP header is present.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * SCTE-35 splice command type codes. Only SPLICECOMMANDTYPE_SPLICEINSERT has a case in the
	 * splice section parser. Any other type logs a warning and skips that section's descriptor
	 * loop.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	public final static int STREAMTYPE_VIDEO_H264 = 0x1b;
	public final static int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public final static int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Rows of {stream_type, codec id} searched by streamTypeToVideoCodec: column 0 is compared
	 * with a PMT stream_type and column 1 is what gets returned.
	 */
	public final static int[][] STREAMTYPES_VIDEO = new int[][] {};

	public final static int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public final static int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public final static int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public final static int STREAMTYPE_AUDIO_MP3_2 = 0x04;

	/**
	 * Rows of {stream_type, codec id} searched by streamTypeToAudioCodec, laid out like
	 * STREAMTYPES_VIDEO.
	 */
	public final static int[][] STREAMTYPES_AUDIO = new int[][] {};

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Given this instance as timecode provider and added to rtcpHandler's listeners in startup.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Read only by getAdjTimecode, which returns -1 while this stays -1.
	 */
	private long timeSyncTimecode = -1;
	private long syncBase = -1;

	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;

	private int packetCount = 0;

	/**
	 * PID taken from the PAT entry with program number 0. Packets on it are only announced in
	 * debug output.
	 */
	private int networkPid = -1;
	/**
	 * PIDs from every other PAT entry. A packet whose PID is in this set is parsed as a PMT
	 * section.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT; -1 means none chosen yet, and until then packets on that
	 * stream type are ignored.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * Preferences copied from the RTPStream in startup. When 0 or more, parsePMT selects only the
	 * entry with that PID; when negative, the audio language and then the first entry of the
	 * section decide.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	/**
	 * Matched in lower case against the ISO 639 codes collected from each audio entry's
	 * descriptors; used only when no audio PID is preset.
	 */
	private String audioLanguage = null;
	/**
	 * When 0 or more, parsePMT acts only on sections whose program number equals it, and it may
	 * move an already chosen PID to a new matching entry.
	 */
	private int programId = -1;

	private boolean debugPackets = false;

	/**
	 * Output tracks created by parsePMT on the first selection of each kind; appendAudioData drops
	 * audio data while audioOutTrack is null.
	 */
	private boolean pendingFlag = false;

	private RTPTrack audioOutTrack = null;
	private RTPTrack videoOutTrack = null;

	/**
	 * Timestamp of the PES start that opened the current video unit, and the last PTS seen on the
	 * video PID. Equal values mean a new PES start repeats the unit's timestamp.
	 */
	private long lastSyncTimecode = -1;
	private long lastTimecodeValue = -1;

	/**
	 * Codec id from streamTypeToAudioCodec; the frame parsing below treats 10 as AAC and 2 as MP3.
	 */
	private int audioCodec = -1;

	/**
	 * Payload size announced by the PES header of the open audio unit; -1 means no unit is open.
	 * audioBytesReceived counts what has been accepted so far.
	 */
	private int expectedAudioSize = -1;
	private int audioBytesReceived = 0;

	/**
	 * Cleared in flushPendingFrames once the codec is not AAC or the output track holds a codec
	 * config. While set, parsed-mode audio units are not written.
	 */
	private boolean awaitingCodecConfig = true;

	/**
	 * Raw 33-bit PES ticks of the open audio unit, set by startAudioUnit from the DTS or else the
	 * PTS.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();

	/**
	 * ADTS header bytes still to strip from incoming data on the fragment path: 7, or 9 when a CRC
	 * follows. It carries over when a header spans two TS payloads.
	 */
	private int audioHeaderSkip = 0;

	/**
	 * Sample-rate and channel indexes of the last AAC config written. -1 makes the first decoded
	 * frame count as a change, so a config is always built for it.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;

	/**
	 * Set whenever a new AAC config is stored on audioOutTrack. flushPendingFrames writes that
	 * config ahead of the next frame and clears the flag.
	 */
	private boolean codecConfigPending = false;

	/**
	 * Audio path choice for the open unit: 0 undecided, 1 when the unit is longer than its first
	 * frame (whole unit buffered and split later), -1 when it is a single frame (kept as fragments
	 * with the header stripped).
	 */
	private int sizeCheckState = 0;

	/**
	 * Both read from properties in init. When parseAudioFrames is false, audio units are always
	 * buffered and scanned frame by frame. When useVideoTimestamps is false, video unit starts are
	 * found by scanning for start codes.
	 */
	private boolean parseAudioFrames = true;
	private boolean useVideoTimestamps = true;

	/**
	 * Counts PES starts merged into the current video unit because they repeat its timestamp. Once
	 * the count passes syncMaxRuns, the next such start opens a new unit instead.
	 */
	private int syncRunCount = 0;
	private int syncMaxRuns = 30;

	/**
	 * True once a video unit has been started, so there is something to flush or extend.
	 */
	private boolean hasVideoSync = false;

	/**
	 * Used only when useVideoTimestamps is false: payloads of the first two TS packets after a PES
	 * start are gathered here, with that start's PTS and DTS, until a start code can be located.
	 */
	private byte[] reassemblyBuffer = null;
	private int reassemblyLength = 0;
	private int reassemblyCount = 0;
	private long reassemblyTimecode = 0;
	private long reassemblyOffsetTimecode = 0;

	private int reassemblyStart = 0;

	/**
	 * Whole-unit audio buffer for the buffered path. audioTail holds leftover bytes from the
	 * previous unit, and they are copied to the front of the next buffer.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioTail = null;

	/**
	 * Largest audio frame seen so far; flushPendingFrames keeps a leftover tail only if it is at
	 * most three times this size.
	 */
	private int maxAudioFrameSize = -1;

	private boolean loggedFirstPacket = false;

	/**
	 * Despite the name, tracks the audio continuity counter in appendAudioData. It holds the next
	 * expected value and is compared modulo 16. flushPendingFrames resets it.
	 */
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;

	/**
	 * Next expected continuity counter for video payloads, maintained in appendVideoData.
	 * flushPendingVideo drops the unit when a gap was seen and warnOnGap is set.
	 */
	private int pendingContinuityCounter = -1;
	private boolean pendingContinuityOk = true;

	private boolean warnOnGap = false;
	private boolean logWarnings = false;

	/**
	 * Codec id from streamTypeToVideoCodec; flushPendingVideo handles 7 as H.264, 10 as MPEG-4 and
	 * 11 as MPEG-2.
	 */
	private int videoCodecType = -1;
	/**
	 * Expected payload bytes of the current video unit. A value of 0 or below means the size is
	 * unknown and is not checked.
	 */
	private int videoUnitSize = -1;
	private int videoBytesSoFar = 0;
	/**
	 * True until a video codec config has been found and written. No video frame is written before
	 * that.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Raw 33-bit ticks of the current video unit. videoStartTimestamp holds the PTS and
	 * videoEndTimestamp the DTS, and each is valid only when its has-flag is set.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	private RolloverLong videoStartTimestamp = new RolloverLong(33);
	private boolean hasStartTimestamp = false;
	private RolloverLong videoEndTimestamp = new RolloverLong(33);
	private boolean hasEndTimestamp = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;

	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment lastFragment = null;
	private int pendingFragmentCount = 0;
	private boolean pendingFlag2 = false;

	private Set<Integer> pesPidsSeen = new HashSet<Integer>();
	private Set<Integer> pmtPidsLogged = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();

	private int tempChunkBytes = 0;

	private ITranscode transcoder = null;
	private int spareIndex = -1;
	private int packetOffset = -1;

	private byte[] currentPacket = null;
	private int currentPacketOffset = 0;

	private long lastPcr = -1;
	private long pcrOffset = -1;

	private boolean reorderFrames = false;
	/**
	 * Used only for H.264 with reorderFrames. The previous video packet is held back for one unit
	 * so its timecode can be adjusted against the next one.
	 */
	private RTPPacket heldPacket = null;
	private long lastOutTimecode = -1;

	private boolean scte35Enabled = false;

	private RolloverLong dtsTimestamp = new RolloverLong(33);

	private byte[] spareBuffer = null;
	private int selectedPid = -1;
	private int spareCount = 0;

	/**
	 * First PID of stream_type 0x86 found by parsePMT while scte35Enabled is set; its packets are
	 * parsed as splice sections.
	 */
	private int scte35Pid = -1;

	/**
	 * Limits how often per-packet warnings and errors are logged.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * Lazily created scratch storage for MP3 header decoding, shared by every MP3 path in this
	 * class.
	 */
	private MP3HeaderData mp3HeaderData = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Partial PMT sections that span several TS packets, keyed by TS PID. patHolder does the same
	 * for a PAT section.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;

	/**
	 * Static, so it is shared by all instances. It is added to every PTS and DTS parsed in
	 * handleRTPPacketInner.
	 */
	public static long debugTSOffset = 0;

	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.copyValueOf("", 60 - -14) + Long.toString(offset));
		debugTSOffset = offset;
	}

	/**
	 * Sets up the packet templates and reads the options from properties. Each option is read
	 * under two keys, and the second read takes the first result as its default, so a value under
	 * the second key wins. The log lines at the end report only options that differ from their
	 * defaults.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 45 * 47));

		// The packet types 8 and 9 match the track types given to the audio and video output
		// tracks in parsePMT.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(0x0f);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		parseAudioFrames = properties.getPropertyBoolean(Base64.copyValueOf("", 39 * 3), parseAudioFrames);
		parseAudioFrames = properties.getPropertyBoolean(FileChunk.equals(33 * 57, ""), parseAudioFrames);

		useVideoTimestamps = properties.getPropertyBoolean(FileChunk.equals(592 / 185, ""), useVideoTimestamps);
		useVideoTimestamps = properties.getPropertyBoolean(Base64.copyValueOf("", 55 - 5), useVideoTimestamps);

		reorderFrames = properties.getPropertyBoolean(Base64.copyValueOf("", 31 * 45), reorderFrames);
		reorderFrames = properties.getPropertyBoolean(Base64.copyValueOf("", 36 - 61), reorderFrames);

		scte35Enabled = properties.getPropertyBoolean(FileChunk.equals(31 * 39, ""), scte35Enabled);

		warnOnGap = properties.getPropertyBoolean(FileChunk.equals(-63 - -57, ""), warnOnGap);
		logWarnings = properties.getPropertyBoolean(FileChunk.equals(87 + 9, ""), logWarnings);

		syncMaxRuns = properties.getPropertyInt(FileChunk.equals(1742 / 250, ""), syncMaxRuns);

		if (!parseAudioFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-38 - -5, "") + parseAudioFrames);

		if (!useVideoTimestamps)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 28 - -10) + useVideoTimestamps);

		if (reorderFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(2 - -37, "") + reorderFrames);

		if (warnOnGap)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(47 - 7, ""));

		if (logWarnings)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 61 + 126));
	}

	/**
	 * Linear search of STREAMTYPES_AUDIO. It returns column 1 of the first row whose column 0
	 * equals streamType, or -1 when no row matches.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * Accepts a track whose sample type, lower-cased, starts with either of two prefixes; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && ((sampleType.toLowerCase().startsWith(FileChunk.equals(1214 / 196, ""))) || (sampleType.toLowerCase().startsWith(FileChunk.equals(-19 - -40, "")))))
			return true;
		return false;
	}

	/**
	 * Converts the RTCP time-sync timecode to the track's timescale once rtcpHandler reports it
	 * ready for this track, and returns -1 otherwise.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, timeSyncTimecode))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, track.getTimescale());
				return adjTimecode;
			}
		}
		return -1;
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int size)
	{

	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Must run before PMT sections arrive, because parsePMT's selection reads the preferred PIDs,
	 * program and language copied here.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream rtpStream = track.getRTPStream();
		streamAudioPid = rtpStream.getMPEGTSAudioPID();
		streamVideoPid = rtpStream.getMPEGTSVideoPID();
		programId = rtpStream.getMPEGTSProgramID();
		audioLanguage = rtpStream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads PAT program entries of 4 bytes each: a 16-bit program number and a 13-bit PID. For
	 * example, bytes 00 01 E1 00 add PID 0x100 to pmtPids, while program number 0 sets networkPid
	 * instead. Entries parsed before an exception stay recorded.
	 */
	public void parsePAT(RTPTrack track, byte[] buf, int offset, int size)
	{
		try
		{
			int ptr = 0;
			// The caller passes section_length - 9, which removes the 5 header bytes after the
			// length field and the 4-byte CRC, so only whole entries remain. A stray remainder is
			// dropped by the integer division.
			int nElems = size / 4;
			int networkId = -1;

			for (int i = 0; i < nElems; i++)
			{
				networkId = BufferUtils.byteArrayToInt(buf, offset + ptr, 2);
				ptr += 2;
				int pid = BufferUtils.byteArrayToInt(buf, offset + ptr, 2) & 0x1fff;
				ptr += 2;

				if (networkId == 0)
				{
					networkPid = pid;
				}
				else
				{
					pmtPids.add(new Integer(pid));
				}

				if (debugPackets)
				{
					System.out.println(FileChunk.equals(812 / 158, "") + networkId);
					System.out.println(FileChunk.equals(61 * 59, "") + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(1169 / 196, "") + e.toString());
		}
	}

	/**
	 * Walks the elementary-stream loop of one PMT section and chooses the audio and video PIDs.
	 * buf starts at the program descriptors, which programInfoLength skips. Both callers pass the
	 * section's program number as pmtPid. A first choice creates the output track and copies track
	 * info onto it. Later PMT repeats change nothing unless programId is set and a different entry
	 * matches.
	 */
	public void parsePMT(RTPTrack track, int pmtPid, byte[] buf, int offset, int size, int programInfoLength)
	{
		try
		{
			int ptr = programInfoLength;
			int streamPid = -1;
			int streamType = -1;
			int foreignAudioPid = -1;
			int foreignVideoPid = -1;

			// Each entry is 1 byte stream_type, 2 bytes PID (13 bits) and 2 bytes ES_info_length
			// (10 bits), followed by that many descriptor bytes. The do-while reads at least one
			// entry, so callers only call with a positive size.
			do
			{
				streamType = buf[offset + ptr] & 0xff;
				ptr++;

				streamPid = BufferUtils.byteArrayToInt(buf, offset + ptr, 2) & 0x1fff;
				ptr += 2;

				int esInfoLength = BufferUtils.byteArrayToInt(buf, offset + ptr, 2) & 0x03ff;
				ptr += 2;

				int iPos = 0;
				Set<String> langs = new HashSet<String>();
				String langLabel = "";

				if (esInfoLength > 0)
				{
					for (;;)
					{
						// Stops when fewer than two bytes of the descriptor area remain, so a tag
						// and a length byte can always be read.
						if (iPos + 2 > esInfoLength)
							break;

						int descriptor_tag = buf[offset + ptr + iPos] & 0xff;
						iPos++;
						int descriptor_length = buf[offset + ptr + iPos] & 0xff;
						iPos++;

						// ISO 639 language descriptor
						if (descriptor_tag == 0x0a && descriptor_length >= 3)
						{
							// Takes the first three bytes of the descriptor body as the language
							// code; an entry can collect several codes from several descriptors.
							String lang = null;
							try
							{
								lang = new String(buf, offset + ptr + iPos, 3);
							}
							catch (Exception e)
							{
							}

							if (lang != null)
							{
								lang = lang.toLowerCase();
								langs.add(lang);

								if (langLabel.length() > 0)
									langLabel += "";
								langLabel += lang;
							}
						}

						iPos += descriptor_length;
						if (iPos >= esInfoLength)
							break;
					}

					// Steps over the whole descriptor area as the length field declares, whatever
					// the inner loop managed to parse.
					ptr += esInfoLength;
				}

				if (langLabel.length() <= 0)
					langLabel = FileChunk.equals(569 / 154, "");

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(FileChunk.equals(35 * 9, "") + Integer.toHexString(streamPid) + Base64.copyValueOf("", 39 + 64) + Integer.toHexString(streamType) + Base64.copyValueOf("", 759 / 190) + langLabel);

				// With no programId every section qualifies. Otherwise a section for a different
				// program is only logged, once per program, through pmtPidsLogged.
				boolean selectedByPath = true;
				if (programId >= 0 && programId != pmtPid)
					selectedByPath = false;

				Integer pmtPidObj = new Integer(pmtPid);
				Integer elemPidObj = new Integer(streamPid);

				if (!pmtPidsLogged.contains(pmtPidObj))
				{
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 11 * 63) + (selectedByPath ? Base64.copyValueOf("", 34 - -59) : FileChunk.equals(-30 - 39, "")) + FileChunk.equals(307 / 46, "") + Integer.toHexString(pmtPid) + Base64.copyValueOf("", 61 - -29) + ((programId >= 0) ? FileChunk.equals(627 / 163, "") + Integer.toHexString(programId) : FileChunk.equals(63 * 45, "")) + "");
					pmtPidsLogged.add(pmtPidObj);
				}

				if (selectedByPath)
				{
					int audioCodecType = streamTypeToAudioCodec(streamType);
					int videoCodecType = streamTypeToVideoCodec(streamType);

					// Audio choice order: an explicit audio PID, then a language match, then the
					// first audio entry of this section. foreignAudioPid is local, so the
					// first-entry rule restarts for every section parsed.
					if (audioCodecType >= 0)
					{
						boolean selected = false;
						if (streamAudioPid >= 0)
						{
							if (streamAudioPid == streamPid)
								selected = true;
						}
						else if (audioLanguage != null)
						{
							if (langs.contains(audioLanguage.toLowerCase()))
								selected = true;
						}
						else
						{
							if (foreignAudioPid < 0)
							{
								selected = true;
								foreignAudioPid = streamPid;
							}
						}

						if (selected)
						{
							// Switching case: a programId is configured and a different PID was
							// already chosen. Only audioPid moves to the new entry; the existing
							// output track and codec settings stay in use.
							if (programId >= 0 && audioPid >= 0 && audioPid != streamPid)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.equals(1211 / 206, "") + Integer.toHexString(pmtPid) + Base64.copyValueOf("", 48 - 29) + Integer.toHexString(streamPid) + Base64.copyValueOf("", -39 - 46) + ((streamAudioPid >= 0) ? FileChunk.equals(-15 - -13, "") + Integer.toHexString(streamAudioPid) : audioLanguage != null ? FileChunk.equals(59 * 29, "") + audioLanguage : Base64.copyValueOf("", 11 * 37)) + FileChunk.equals(57 * 45, "") + FLVUtils.audioCodecToString(audioCodecType) + "" + streamType + Base64.copyValueOf("", 52 - 42) + langLabel);
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = streamPid;
							}
							else if (audioPid == -1)
							{
								// First choice: record the codec, create and register the audio
								// output track, and seed it with the track info of an existing
								// stream track so any codec config in that info is extracted.
								pesPidsSeen.add(elemPidObj);
								WMSLoggerFactory.getLogger(null).info(FileChunk.equals(50 - 14, "") + Integer.toHexString(pmtPid) + FileChunk.equals(587 / 105, "") + Integer.toHexString(streamPid) + FileChunk.equals(1524 / 241, "") + ((streamAudioPid >= 0) ? Base64.copyValueOf("", 5 * 61) + Integer.toHexString(streamAudioPid) : audioLanguage != null ? FileChunk.equals(243 / 67, "") + audioLanguage : Base64.copyValueOf("", 63 * 7)) + Base64.copyValueOf("", 291 / 75) + FLVUtils.audioCodecToString(audioCodecType) + "" + streamType + FileChunk.equals(1026 / 153, "") + langLabel);

								audioCodec = audioCodecType;

								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = streamPid;

								audioOutTrack = new RTPTrack(Base64.copyValueOf("", 447 / 87));
								track.getStream().addTrackInternal(audioOutTrack);
								audioOutTrack.setStream(track.getStream());
								audioOutTrack.setTrackType(8);

								setAudioCodecId(track, audioCodec);
								audioPacket.setCodec(audioCodec);

								RTPTrack originalTrack = track.getStream().getTrack(FileChunk.equals(13 * 47, ""));
								if (originalTrack != null)
								{
									for (String key : originalTrack.getTrackInfoKeys())
									{
										String val = originalTrack.getTrackInfo(key);
										audioOutTrack.addTrackInfo(key, val);
									}
									audioOutTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						// Logs each audio PID once, whether or not it was chosen.
						if (!pesPidsSeen.contains(elemPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 50 - -61) + Integer.toHexString(pmtPid) + Base64.copyValueOf("", 42 - 40) + Integer.toHexString(streamPid) + FileChunk.equals(87 + 33, "") + ((streamAudioPid >= 0) ? Base64.copyValueOf("", 45 * 33) + Integer.toHexString(streamAudioPid) : audioLanguage != null ? FileChunk.equals(14 + 97, "") + audioLanguage : Base64.copyValueOf("", 52 - 55)) + Base64.copyValueOf("", 51 * 19) + FLVUtils.audioCodecToString(audioCodecType) + "" + streamType + Base64.copyValueOf("", 4 - -14) + langLabel);
							pesPidsSeen.add(elemPidObj);
						}
					}
					else if (videoCodecType >= 0)
					{
						// Video choice mirrors audio but has no language rule: an explicit video
						// PID, or else the first video entry of this section.
						boolean selected = false;
						if (streamVideoPid >= 0)
						{
							if (streamVideoPid == streamPid)
								selected = true;
						}
						else
						{
							if (foreignVideoPid < 0)
							{
								selected = true;
								foreignVideoPid = streamPid;
							}
						}

						if (selected)
						{
							if (programId >= 0 && videoPid >= 0 && videoPid != streamPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", -46 - 25) + Integer.toHexString(pmtPid) + FileChunk.equals(57 * 3, "") + Integer.toHexString(streamPid) + Base64.copyValueOf("", 1439 / 218) + ((streamVideoPid >= 0) ? Base64.copyValueOf("", 100 - 61) + Integer.toHexString(streamVideoPid) : Base64.copyValueOf("", 92 + 84)) + Base64.copyValueOf("", -47 - -2) + FLVUtils.videoCodecToString(videoCodecType) + "" + streamType);
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = streamPid;
							}
							else if (videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-10 - -64, "") + Integer.toHexString(pmtPid) + FileChunk.equals(87 + 83, "") + Integer.toHexString(streamPid) + FileChunk.equals(1100 / 243, "") + ((streamVideoPid >= 0) ? FileChunk.equals(29 * 39, "") + Integer.toHexString(streamVideoPid) : Base64.copyValueOf("", 21 * 39)) + FileChunk.equals(519 / 167, "") + FLVUtils.videoCodecToString(videoCodecType) + "" + streamType);
								pesPidsSeen.add(elemPidObj);

								this.videoCodecType = videoCodecType;
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = streamPid;

								// Creates the video output track on the first choice, with track
								// type 9, and copies track info from an existing stream track as
								// for audio.
								videoOutTrack = new RTPTrack(Base64.copyValueOf("", 10 + 9));
								track.getStream().addTrackInternal(videoOutTrack);
								videoOutTrack.setStream(track.getStream());
								videoOutTrack.setTrackType(9);

								setVideoCodecId(track, this.videoCodecType);
								videoPacket.setCodec(this.videoCodecType);

								RTPTrack originalTrack = track.getStream().getTrack(Base64.copyValueOf("", 31 + 118));
								if (originalTrack != null)
								{
									for (String key : originalTrack.getTrackInfoKeys())
									{
										String val = originalTrack.getTrackInfo(key);
										videoOutTrack.addTrackInfo(key, val);
									}
									videoOutTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						if (!pesPidsSeen.contains(elemPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 23 * 59) + Integer.toHexString(pmtPid) + Base64.copyValueOf("", 33 * 9) + Integer.toHexString(streamPid) + FileChunk.equals(71 - 3, "") + ((streamVideoPid >= 0) ? Base64.copyValueOf("", 21 * 7) + Integer.toHexString(streamVideoPid) : Base64.copyValueOf("", 27 - 23)) + FileChunk.equals(448 / 67, "") + FLVUtils.videoCodecToString(videoCodecType) + "" + streamType);
							pesPidsSeen.add(elemPidObj);
						}
					}
					else if (scte35Enabled && streamType == 0x86)
					{
						// Only the first splice-information PID found is used for parsing; later
						// ones are just logged.
						if (!pesPidsSeen.contains(elemPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 103 - 17) + Integer.toHexString(pmtPid) + Base64.copyValueOf("", 328 / 52) + Integer.toHexString(streamPid) + FileChunk.equals(528 / 86, "") + streamType);
							pesPidsSeen.add(elemPidObj);
						}
						if (scte35Pid == -1)
							scte35Pid = streamPid;
					}
					else
					{
						if (!pesPidsSeen.contains(elemPidObj))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.equals(293 / 44, "") + Integer.toHexString(pmtPid) + Base64.copyValueOf("", 126 - 107) + Integer.toHexString(streamPid) + FileChunk.equals(894 / 174, "") + streamType);
							pesPidsSeen.add(elemPidObj);
						}
					}
				}
			}
			while (ptr < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -13 - 54) + e.toString());
		}
	}

	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int size)
	{
		// Treats the payload as RTP only when the first byte is not a sync byte, the payload can
		// hold a 12-byte header plus one 188-byte packet (200 bytes) and a sync byte sits right
		// after the header. Otherwise the bytes are taken as bare transport packets.
		if (buf[offset] != TS_SYNCBYTE && size >= 200 && buf[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			size = removeRTPPadding(buf, offset, size);
			// Padding is removed before the extension skip, so the shortened size is what the
			// extension parsing and the packet walk see. offset then points at the first sync
			// byte.
			int extLen = skipRTPExtensions(buf, offset, size, TS_RTPHEADER);
			offset = offset + extLen;
			size = size - extLen;

			if (!loggedFirstPacket)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 4 - -24));
				loggedFirstPacket = true;
			}
		}

		handleRTPPacketInner(remoteSocketAddress, track, buf, offset, size);
	}

	/**
	 * Result of splice_time: ptsTime holds the 33-bit time when the time_specified flag is set,
	 * and size is the number of bytes consumed (5, or 1 without a time).
	 */
	class SpliceTime
	{
		boolean flag = false;
		long ptsTime = 0;
		int size = 0;

		@Override
		public String toString()
		{
			return Base64.copyValueOf("", 517 / 109) + ptsTime;
		}
	}

	/**
	 * Result of splice_descriptor: tag, length, 32-bit identifier, any remaining body bytes as
	 * payload, and totalLength, the bytes consumed including the two header bytes.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] payload = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return FileChunk.equals(6 + 77, "") + descriptorTag + FileChunk.equals(51 * 51, "") + descriptorLength + FileChunk.equals(44 - -12, "") + identifier + Base64.copyValueOf("", 55 - -53) + ((payload == null) ? FileChunk.equals(112 - 52, "") : DebugUtils.formatBytesShort(payload));
		}
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return Base64.copyValueOf("", 73 + 95) + descriptorTag + Base64.copyValueOf("", 954 / 180) + descriptorLen + Base64.copyValueOf("", 29 - -25) + systemId + Base64.copyValueOf("", 125 + 94) + Integer.toHexString(pid) + FileChunk.equals(39 * 25, "") + ((data == null) ? FileChunk.equals(324 / 82, "") : "" + data.length + FileChunk.equals(49 * 31, "") + DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Only its clear method is used, by startVideoUnit and flushPendingVideo.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			count = 0;
		}
	}

	/**
	 * Collects one PMT section that spans packets. continuity is the continuity counter expected
	 * on the next packet, pid stores the program number, not the TS PID, and infoLength is
	 * program_info_length for the later parsePMT call.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int length = 0;
		private int continuity = -1;
		private int pid = 0;
		private int infoLength = 0;
	}

	/**
	 * Collects one PAT section that spans packets, with continuity as the next expected continuity
	 * counter.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int length = 0;
		private int continuity = -1;
	}

	protected SpliceTime splice_time(byte[] buf, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();

		int iPos = 0;

		// time_specified_flag followed by a 33 bit pts_time
		if ((buf[offset + iPos] & 0x80) == 0x80)
		{
			// One flag bit, 6 reserved bits and then 33 bits of time. Bytes FE 00 00 00 01 give
			// flag set, top time bit 0 and ptsTime 1, with size 5.
			spliceTime.ptsTime = (long)(buf[offset + iPos] & 0x01);
			iPos++;
			spliceTime.ptsTime = spliceTime.ptsTime << 8;
			spliceTime.ptsTime = spliceTime.ptsTime + ((long)(buf[offset + iPos] & 0xff));
			iPos++;
			spliceTime.ptsTime = spliceTime.ptsTime << 8;
			spliceTime.ptsTime = spliceTime.ptsTime + ((long)(buf[offset + iPos] & 0xff));
			iPos++;
			spliceTime.ptsTime = spliceTime.ptsTime << 8;
			spliceTime.ptsTime = spliceTime.ptsTime + ((long)(buf[offset + iPos] & 0xff));
			iPos++;
			spliceTime.ptsTime = spliceTime.ptsTime << 8;
			spliceTime.ptsTime = spliceTime.ptsTime + ((long)(buf[offset + iPos] & 0xff));
			iPos++;
		}
		else
		{
			// Without a time only the flag byte is consumed, so the caller still advances by size.
			iPos++;
		}
		spliceTime.size = iPos;
		return spliceTime;
	}

	protected SpliceDescriptor splice_descriptor(byte[] buf, int offset)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();

		int iPos = 0;
		// Reads tag and length, then always a 4-byte identifier. Bytes 00 08 followed by 4
		// identifier bytes and 4 more bytes give payload length 4 and totalLength 10.
		spliceDescriptor.descriptorTag = buf[offset + iPos] & 0xff;
		iPos++;
		spliceDescriptor.descriptorLength = buf[offset + iPos] & 0xff;
		iPos++;
		spliceDescriptor.identifier = buf[offset + iPos] & 0xff;
		iPos++;
		spliceDescriptor.identifier = spliceDescriptor.identifier << 8;
		spliceDescriptor.identifier = spliceDescriptor.identifier + ((long)(buf[offset + iPos] & 0xff));
		iPos++;
		spliceDescriptor.identifier = spliceDescriptor.identifier << 8;
		spliceDescriptor.identifier = spliceDescriptor.identifier + ((long)(buf[offset + iPos] & 0xff));
		iPos++;
		spliceDescriptor.identifier = spliceDescriptor.identifier << 8;
		spliceDescriptor.identifier = spliceDescriptor.identifier + ((long)(buf[offset + iPos] & 0xff));
		iPos++;
		// The identifier is counted inside descriptorLength, so only the bytes beyond 4 are
		// payload. With a length of 4 or less, totalLength stays 6.
		if (spliceDescriptor.descriptorLength > 4)
		{
			spliceDescriptor.payload = new byte[spliceDescriptor.descriptorLength - 4];
			try
			{
				System.arraycopy(buf, offset + iPos, spliceDescriptor.payload, 0, spliceDescriptor.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			iPos += (spliceDescriptor.descriptorLength - 4);
		}
		spliceDescriptor.totalLength = iPos;
		return spliceDescriptor;
	}

	/**
	 * Processes consecutive 188-byte transport packets from offset. For each one it parses the
	 * header and the optional adaptation field, then sends the payload by PID: PAT, a PMT PID, the
	 * network PID, the splice PID, or the chosen audio or video PID. Packets on other PIDs are
	 * skipped. iPos is relative to the current packet start, so TS_PACKETLEN - iPos is always the
	 * payload bytes left in that packet.
	 */
	protected void handleRTPPacketInner(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int size)
	{
		int packetstart = 0;
		for (;;)
		{
			int iPos = 0;

			int pktStart = iPos;
			packetOffset = packetstart + iPos;
			currentPacket = buf;
			currentPacketOffset = offset;

			int syncByte = buf[offset + packetstart + iPos];
			iPos++;
			// A packet without the sync byte is skipped whole; the loop still advances 188 bytes,
			// so alignment is not searched for again.
			if (syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(127 - 93, "") + Integer.toHexString(0xff & syncByte));
			}
			else
			{
				boolean transport_error_indicator = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
				boolean payload_unit_start_indicator = ((buf[offset + packetstart + iPos] & 0x40) == 0x40);
				boolean transport_priority = ((buf[offset + packetstart + iPos] & 0x20) == 0x20);
				// The PID is 13 bits: the low 5 bits of this byte and the whole next byte. The
				// continuity counter is the low 4 bits of the fourth header byte.
				int pid = (buf[offset + packetstart + iPos] & 0x1f);
				iPos++;
				pid = (pid << 8) + (buf[offset + packetstart + iPos] & 0xff);
				Integer pidObj = new Integer(pid);
				iPos++;
				int transport_scrambling_control = (buf[offset + packetstart + iPos] >> 6) & 0x03;
				int adaptation_field_control = (buf[offset + packetstart + iPos] >> 4) & 0x03;
				int continuity_counter = (buf[offset + packetstart + iPos] & 0x0f);
				iPos++;

				if (debugPackets)
				{
					System.out.println(Base64.copyValueOf("", 26 + 104) + Integer.toHexString(pid));
					System.out.println(FileChunk.equals(37 * 43, "") + Integer.toHexString(syncByte));
					System.out.println(Base64.copyValueOf("", 682 / 137) + transport_error_indicator);
					System.out.println(Base64.copyValueOf("", 99 + 113) + payload_unit_start_indicator);
					System.out.println(Base64.copyValueOf("", -66 - -50) + transport_priority);
					System.out.println(Base64.copyValueOf("", 25 * 23) + transport_scrambling_control);
					System.out.println(Base64.copyValueOf("", 136 / 31) + adaptation_field_control);
					System.out.println(Base64.copyValueOf("", 34 - -52) + continuity_counter);
				}

				int length = 0;
				boolean pcr_flag = false;
				boolean opcr_flag = false;
				boolean splicing_point_flag = false;
				boolean transport_private_data_flag = false;
				boolean adaptation_field_extension_flag = false;
				int adaptation_field_extension_length = 0;
				int seamless_splice = 0;
				long pcr_base = 0;
				long pcr_ext = 0;
				long opcr_base = 0;
				long opcr_ext = 0;

				// Adaptation field control 0 is reserved; with neither bit set the packet carries
				// no payload and is only warned about.
				if (adaptation_field_control == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 5 * 49));
				}

				// Bit 0x02 means an adaptation field follows. Its first byte is its length,
				// counted after that byte; a length of 0 is a single stuffing byte.
				if ((adaptation_field_control & 0x02) == 0x02)
				{
					length = buf[offset + packetstart + iPos] & 0xff;
					iPos++;
					if (length > 0)
					{
						int adaptationStart = iPos;

						if (debugPackets)
						{
							System.out.println(Base64.copyValueOf("", 573 / 153) + length + Base64.copyValueOf("", 15 * 25) + DebugUtils.formatBytes(buf, offset + packetstart + iPos, length));
						}

						int adaptation_field = buf[offset + packetstart + iPos] & 0xff;
						boolean discontinuity_indicator = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
						boolean random_access_indicator = ((buf[offset + packetstart + iPos] & 0x40) == 0x40);
						boolean elementary_stream_priority = ((buf[offset + packetstart + iPos] & 0x20) == 0x20);
						pcr_flag = ((buf[offset + packetstart + iPos] & 0x10) == 0x10);
						opcr_flag = ((buf[offset + packetstart + iPos] & 0x08) == 0x08);
						splicing_point_flag = ((buf[offset + packetstart + iPos] & 0x04) == 0x04);
						transport_private_data_flag = ((buf[offset + packetstart + iPos] & 0x02) == 0x02);
						adaptation_field_extension_flag = ((buf[offset + packetstart + iPos] & 0x01) == 0x01);

						iPos++;

						if (debugPackets)
						{
							System.out.println(FileChunk.equals(1380 / 233, "") + length);
							System.out.println(Base64.copyValueOf("", 10 - 7) + Integer.toHexString(adaptation_field));
							System.out.println(FileChunk.equals(-29 - -2, "") + discontinuity_indicator);
							System.out.println(Base64.copyValueOf("", 24 + 11) + random_access_indicator);
							System.out.println(Base64.copyValueOf("", 11 * 9) + elementary_stream_priority);
							System.out.println(Base64.copyValueOf("", 7 + 114) + pcr_flag);
							System.out.println(FileChunk.equals(794 / 139, "") + opcr_flag);
							System.out.println(Base64.copyValueOf("", 49 - 25) + splicing_point_flag);
							System.out.println(FileChunk.equals(907 / 189, "") + transport_private_data_flag);
							System.out.println(Base64.copyValueOf("", 31 - -41) + adaptation_field_extension_flag);
						}

						if (pcr_flag)
						{
							int _p = offset + packetstart + iPos;

							// The PCR base is the top 33 of 40 bits, hence the shift by 7. The
							// 9-bit extension is then read from the 2 bytes starting at the fifth
							// byte, after the 6 reserved bits. These values are only printed in
							// debug output.
							pcr_base = BufferUtils.byteArrayToLong(buf, offset + packetstart + iPos, 5);
							pcr_base = pcr_base >> 7;
							iPos += 4;

							pcr_ext = BufferUtils.byteArrayToLong(buf, offset + packetstart + iPos, 2);
							pcr_ext = pcr_ext & 0x1ff;
							iPos += 2;
						}

						if (opcr_flag)
						{
							opcr_base = BufferUtils.byteArrayToLong(buf, offset + packetstart + iPos, 5);
							opcr_base = opcr_base >> 7;
							iPos += 4;

							opcr_ext = BufferUtils.byteArrayToLong(buf, offset + packetstart + iPos, 2);
							opcr_ext = opcr_ext & 0x1ff;
							iPos += 2;
						}

						if (debugPackets)
						{
							System.out.println(Base64.copyValueOf("", 31 - 34) + pcr_base);
							System.out.println(Base64.copyValueOf("", -52 - -62) + pcr_ext);
							System.out.println(FileChunk.equals(53 * 25, "") + opcr_base);
							System.out.println(FileChunk.equals(5 * 15, "") + opcr_ext);
						}

						int splice_countdown = 0;
						if (splicing_point_flag)
						{
							splice_countdown = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
						}

						if (debugPackets)
						{
							System.out.println(Base64.copyValueOf("", 31 * 55) + splice_countdown);
						}

						byte[] transport_private_data = null;
						if (transport_private_data_flag)
						{
							int transport_private_data_length = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							transport_private_data = new byte[transport_private_data_length];
							try
							{
								System.arraycopy(buf, offset + packetstart + iPos, transport_private_data, 0, transport_private_data_length);
							}
							catch (Exception e)
							{
							}
							iPos = iPos + transport_private_data_length;
						}

						if (debugPackets)
						{
							if (transport_private_data != null)
							{
								System.out.println(FileChunk.equals(13 * 49, "") + transport_private_data.length + Base64.copyValueOf("", -10 - -38) + DebugUtils.formatBytesShort(transport_private_data));
							}
						}

						if (adaptation_field_extension_flag)
						{
							adaptation_field_extension_length = buf[offset + packetstart + iPos] & 0xff;
							iPos++;

							int adaptationEnd = iPos + adaptation_field_extension_length;

						}

						// Jumps to the end of the adaptation field by its declared length, which
						// also skips stuffing and any extension bytes not parsed above.
						iPos = adaptationStart + length;
					}

				}

				// Bit 0x01 means a payload follows the header and adaptation field.
				if ((adaptation_field_control & 0x01) == 0x01)
				{

					if (pid == 0) // program association table
					{
						if (debugPackets)
							System.out.println(Base64.copyValueOf("", 692 / 193));

						if (payload_unit_start_indicator)
						{
							// On a section start, the pointer field gives how many bytes of a
							// previous section precede the new one; they are skipped.
							int pointer_field = buf[offset + packetstart + iPos] & 0xff;

							iPos++;
							iPos = iPos + pointer_field;

							int table_id = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							boolean section_syntax_indicator = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
							// section_length is 12 bits: the low nibble of this byte and the next
							// byte.
							int section_length = buf[offset + packetstart + iPos] & 0x0f;
							iPos++;
							section_length = (section_length << 8) + (buf[offset + packetstart + iPos] & 0xff);
							iPos++;
							int transport_stream_id = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 2);
							iPos = iPos + 2;
							int version_number = (buf[offset + packetstart + iPos] >> 1) & 0x1f;
							boolean current_next_indicator = ((buf[offset + packetstart + iPos] & 0x01) == 0x01);
							iPos++;
							int section_number = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							int last_section_number = buf[offset + packetstart + iPos] & 0xff;
							iPos++;

							if (debugPackets)
							{
								System.out.println(FileChunk.equals(947 / 207, "") + table_id);
								System.out.println(FileChunk.equals(7 * 61, "") + section_syntax_indicator);
								System.out.println(Base64.copyValueOf("", 44 + 31) + section_length);
								System.out.println(FileChunk.equals(62 + 104, "") + transport_stream_id);
								System.out.println(FileChunk.equals(1 - -35, "") + version_number);
								System.out.println(Base64.copyValueOf("", 43 * 55) + current_next_indicator);
								System.out.println(FileChunk.equals(584 / 119, "") + section_number);
								System.out.println(Base64.copyValueOf("", 37 * 39) + last_section_number);
							}

							// end is the payload left in this packet and patLen the bytes of
							// program entries. The 5120 cap rejects implausible lengths, and any
							// rejected or finished section drops the holder.
							int end = TS_PACKETLEN - iPos;
							int patLen = section_length - 9;
							if (end > 0 && patLen > 0 && patLen < 5120)
							{
								// The entries overflow this packet, so the first part is kept and
								// the next packet on PID 0 must carry continuity counter (cc + 1)
								// % 16; 15 is followed by 0.
								if (patLen > end)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[patLen];
									try
									{
										System.arraycopy(buf, offset + packetstart + iPos, patHolder.data, patHolder.length, end);
									}
									catch (Exception e)
									{
									}
									patHolder.length += end;
									patHolder.continuity = (continuity_counter + 1) % 16;
								}
								else
								{
									parsePAT(track, buf, offset + packetstart + iPos, section_length - 9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
						else
						{
							if (patHolder != null)
							{
								int end = TS_PACKETLEN - iPos;
								// Continuation is accepted only with the expected continuity
								// counter; a gap discards the partial section. The copy is capped
								// at the space left, and the section is parsed once it is full.
								if (end > 0 && patHolder.continuity == continuity_counter)
								{
									if (patHolder.length + end > patHolder.data.length)
									{
										end = patHolder.data.length - patHolder.length;
									}
									try
									{
										System.arraycopy(buf, offset + packetstart + iPos, patHolder.data, patHolder.length, end);
									}
									catch (Exception e)
									{
									}
									patHolder.length += end;
									patHolder.continuity = (continuity_counter + 1) % 16;

									if (patHolder.length >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
					}
					else if (pmtPids.contains(pidObj))
					{
						if (debugPackets)
							System.out.println(Base64.copyValueOf("", 68 + 40));

						// PMT sections follow the same start and continuation scheme as the PAT,
						// but partial sections are kept per TS PID in pmtHolders.
						if (payload_unit_start_indicator)
						{
							int pointer_field = buf[offset + packetstart + iPos] & 0xff;

							iPos++;
							iPos += pointer_field;

							int table_id = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							boolean section_syntax_indicator = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
							int section_length = buf[offset + packetstart + iPos] & 0x0f;
							iPos++;
							// Masked to 10 bits, the largest section length a PMT may use.
							section_length = ((section_length << 8) + (buf[offset + packetstart + iPos] & 0xff)) & 0x03ff;
							iPos++;

							int sectionStart = iPos;
							int program_number = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 2);
							iPos = iPos + 2;
							int version_number = (buf[offset + packetstart + iPos] >> 1) & 0x1f;
							boolean current_next_indicator = ((buf[offset + packetstart + iPos] & 0x01) == 0x01);
							iPos++;
							int section_number = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							int last_section_number = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							int pcr_pid = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 2) & 0x1fff;
							iPos = iPos + 2;
							int program_info_length = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 2) & 0x03ff;
							iPos = iPos + 2;

							if (debugPackets)
							{
								System.out.println(Base64.copyValueOf("", 3 * 19) + table_id);
								System.out.println(FileChunk.equals(520 / 133, "") + section_syntax_indicator);
								System.out.println(Base64.copyValueOf("", -8 - -7) + section_length);
								System.out.println(FileChunk.equals(39 * 61, "") + program_number);
								System.out.println(Base64.copyValueOf("", -48 - 23) + current_next_indicator);
								System.out.println(Base64.copyValueOf("", 14 + 42) + section_number);
								System.out.println(FileChunk.equals(110 - 52, "") + last_section_number);
								System.out.println(FileChunk.equals(39 * 35, "") + Integer.toHexString(pcr_pid));
								System.out.println(Base64.copyValueOf("", 1180 / 171) + program_info_length);
							}

							// The fixed fields after section_length are 9 bytes (program_number 2,
							// version 1, section numbers 2, PCR PID 2, program_info_length 2).
							// With the 4-byte CRC removed, len covers program descriptors plus the
							// stream loop: section_length 23 with no descriptors leaves 10 bytes,
							// two 5-byte entries.
							int sectionHeaderLen = iPos - sectionStart;
							int fixCRC = 0;
							int desc = iPos;
							int epsd = desc;

							if (program_info_length > 0)
							{
								epsd = iPos + program_info_length;
							}
							// section length without the header fields read so far and the trailing CRC
							int len = section_length - sectionHeaderLen - 4;
							// end counts from desc, the start of the program descriptors, because
							// that is where the copied or parsed data begins.
							int end = TS_PACKETLEN - desc;

							boolean parsePMT = false;
							if (end > 0 && len > 0 && len < 5120)
							{
								if (len > end)
								{
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.data = new byte[len];
									pmtHolder.length = 0;
									pmtHolder.continuity = (continuity_counter + 1) % 16;
									pmtHolder.pid = program_number;
									pmtHolder.infoLength = program_info_length;

									try
									{
										System.arraycopy(buf, offset + packetstart + desc, pmtHolder.data, pmtHolder.length, end);
									}
									catch (Exception e)
									{
									}
									pmtHolder.length += end;

									// Replaces any earlier partial section for this PID; the
									// stored pid is the program number later passed to parsePMT.
									pmtHolders.put(pidObj, pmtHolder);
								}
								else
								{
									parsePMT(track, program_number, buf, offset + packetstart + desc, len, program_info_length);
									parsePMT = true;
								}
							}
							else
							{
								// Out-of-range lengths are not parsed; setting the flag only
								// clears any stale holder for this PID.
								parsePMT = true;
							}

							if (parsePMT)
							{
								pmtHolders.remove(pidObj);
							}
						}
						else
						{
							PMTHolder pmtHolder = pmtHolders.get(pidObj);
							boolean parsePMT = false;
							if (pmtHolder != null)
							{
								int end = TS_PACKETLEN - iPos;
								// Same continuity rule as the PAT: a wrong counter, or no holder,
								// ends collection for this PID without parsing.
								if (end > 0 && pmtHolder.continuity == continuity_counter)
								{
									if (pmtHolder.length + end > pmtHolder.data.length)
									{
										end = pmtHolder.data.length - pmtHolder.length;
									}
									try
									{
										System.arraycopy(buf, offset + packetstart + iPos, pmtHolder.data, pmtHolder.length, end);
									}
									catch (Exception e)
									{
									}
									pmtHolder.length += end;
									pmtHolder.continuity = (continuity_counter + 1) % 16;

									if (pmtHolder.length >= pmtHolder.data.length)
									{
										parsePMT(track, pmtHolder.pid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.infoLength);
										parsePMT = true;
									}
								}
								else
								{
									parsePMT = true;
								}
							}
							else
							{
								parsePMT = true;
							}

							if (parsePMT)
							{
								pmtHolders.remove(pidObj);
							}
						}
					}
					else if (networkPid != -1 && pid == networkPid)
					{
						if (debugPackets)
							System.out.println(FileChunk.equals(-8 - 15, ""));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// Splice sections are parsed from this single packet and each field is
						// printed to standard output; nothing is stored or forwarded to the
						// tracks.
						System.out.println(DebugUtils.formatBytes(buf, offset + packetstart + iPos, TS_PACKETLEN - iPos));

						int pointer_field = buf[offset + packetstart + iPos] & 0xff;
						iPos++;
						iPos = iPos + pointer_field;

						int table_id = buf[offset + packetstart + iPos] & 0xff;
						iPos++;

						System.out.println(Base64.copyValueOf("", 1678 / 250) + Integer.toHexString(0xff & table_id));
						boolean section_syntax_indicator = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
						boolean private_indicator = ((buf[offset + packetstart + iPos] & 0x40) == 0x40);
						// section_length is 12 bits: the low nibble of this byte and the next
						// byte.
						int section_length = (buf[offset + packetstart + iPos] & 0x0f) << 8;
						iPos++;
						section_length = section_length + (buf[offset + packetstart + iPos] & 0xff);
						iPos++;

						System.out.println(Base64.copyValueOf("", 283 / 45) + section_syntax_indicator);
						System.out.println(FileChunk.equals(885 / 129, "") + private_indicator);
						System.out.println(FileChunk.equals(88 + 66, "") + section_length);

						int protocol_version = buf[offset + packetstart + iPos] & 0xff;
						iPos++;

						System.out.println(Base64.copyValueOf("", 43 + 40) + protocol_version);

						boolean encrypted_packet = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
						int encryption_algorithm = (buf[offset + packetstart + iPos] >> 1) & 0x3f;
						System.out.println(FileChunk.equals(22 - 6, "") + encrypted_packet);
						System.out.println(Base64.copyValueOf("", 7 * 53) + encryption_algorithm);

						// pts_adjustment is 33 bits: the low bit of the encryption byte and four
						// more bytes.
						long pts_adjustment = (long)(buf[offset + packetstart + iPos] & 0x01);
						iPos++;
						pts_adjustment = (pts_adjustment << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
						iPos++;
						pts_adjustment = (pts_adjustment << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
						iPos++;
						pts_adjustment = (pts_adjustment << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
						iPos++;
						pts_adjustment = (pts_adjustment << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
						iPos++;

						System.out.println(Base64.copyValueOf("", 46 + 75) + pts_adjustment);

						int cw_index = buf[offset + packetstart + iPos] & 0xff;
						iPos++;

						System.out.println(FileChunk.equals(23 * 19, "") + cw_index);

						// Skips the first tier byte; splice_command_length is the low nibble of
						// the next byte, which finishes the 12-bit tier, plus the following byte.
						iPos++;
						int spliceCommandLength = (buf[offset + packetstart + iPos] & 0x0f);
						iPos++;
						spliceCommandLength = (spliceCommandLength << 8) + (buf[offset + packetstart + iPos] & 0xff);
						iPos++;

						System.out.println(FileChunk.equals(53 - -62, "") + spliceCommandLength);

						int spliceCommandType = buf[offset + packetstart + iPos] & 0xff;
						iPos++;

						System.out.println(Base64.copyValueOf("", 31 - -33) + spliceCommandType);

						boolean cont = true;
						switch (spliceCommandType)
						{
							case SPLICECOMMANDTYPE_SPLICEINSERT:
								// splice_insert begins with a 32-bit event id and a cancel flag; a
								// cancelled event carries no further command fields.
								long splice_event_id = (long)(buf[offset + packetstart + iPos] & 0xff);
								iPos++;
								splice_event_id = (splice_event_id << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
								iPos++;
								splice_event_id = (splice_event_id << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
								iPos++;
								splice_event_id = (splice_event_id << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
								iPos++;

								System.out.println(Base64.copyValueOf("", 41 * 31) + splice_event_id);

								int splice_event_cancel_indicator = (buf[offset + packetstart + iPos] >> 7) & 0x01;
								iPos++;

								System.out.println(Base64.copyValueOf("", 88 + 45) + splice_event_cancel_indicator);

								if (splice_event_cancel_indicator == 0)
								{
									boolean out_of_network_indicator = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
									boolean program_splice_flag = ((buf[offset + packetstart + iPos] & 0x40) == 0x40);
									boolean duration_flag = ((buf[offset + packetstart + iPos] & 0x20) == 0x20);
									boolean splice_immediate_flag = ((buf[offset + packetstart + iPos] & 0x10) == 0x10);

									iPos++;

									System.out.println(FileChunk.equals(33 * 61, "") + out_of_network_indicator);
									System.out.println(FileChunk.equals(-1 + 84, "") + program_splice_flag);
									System.out.println(Base64.copyValueOf("", 121 - 47) + duration_flag);
									System.out.println(FileChunk.equals(329 / 69, "") + splice_immediate_flag);

									// A program-wide splice with a time has one splice_time, and a
									// component splice has one per component unless the splice is
									// immediate.
									if (program_splice_flag && !splice_immediate_flag)
									{
										SpliceTime spliceTime = splice_time(buf, offset + packetstart + iPos);
										iPos += spliceTime.size;

										System.out.println(Base64.copyValueOf("", 44 + 9) + spliceTime.ptsTime);
									}

									if (!program_splice_flag)
									{
										int component_count = buf[offset + packetstart + iPos] & 0xff;
										iPos++;

										System.out.println(FileChunk.equals(49 + 112, "") + component_count);

										for (int i = 0; i < component_count; i++)
										{
											int component_tag = buf[offset + packetstart + iPos] & 0xff;
											iPos++;

											System.out.println(FileChunk.equals(102 - 78, "") + i + Base64.copyValueOf("", 62 - -64) + component_tag);

											if (!splice_immediate_flag)
											{
												SpliceTime spliceTime = splice_time(buf, offset + packetstart + iPos);
												iPos += spliceTime.size;

												System.out.println(FileChunk.equals(14 + 120, "") + spliceTime.ptsTime);
											}
										}
									}

									// The break duration is the auto_return bit, then 33 bits
									// ending in four more bytes, read here as the low bit of the
									// first byte plus four bytes.
									if (duration_flag)
									{
										boolean auto_return = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);

										System.out.println(Base64.copyValueOf("", -53 - -31) + auto_return);

										long duration = (long)(buf[offset + packetstart + iPos] & 0x01);
										iPos++;
										duration = (duration << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
										iPos++;
										duration = (duration << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
										iPos++;
										duration = (duration << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
										iPos++;
										duration = (duration << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
										iPos++;

										System.out.println(FileChunk.equals(248 / 38, "") + duration);
									}

									int unique_program_id = buf[offset + packetstart + iPos] & 0xff;
									iPos++;
									unique_program_id = (unique_program_id << 8) + (buf[offset + packetstart + iPos] & 0xff);
									iPos++;

									System.out.println(FileChunk.equals(30 + 39, "") + unique_program_id);

									int avail_num = buf[offset + packetstart + iPos] & 0xff;

									System.out.println(Base64.copyValueOf("", -17 - 8) + avail_num);

									int avails_expected = buf[offset + packetstart + iPos] & 0xff;

									System.out.println(FileChunk.equals(39 * 45, "") + avails_expected);
								}
								break;
							default:
								cont = false;
								WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(514 / 119, "") + spliceCommandType);
								break;
						}

						if (cont)
						{
							int splice_descriptor_length = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							splice_descriptor_length = (splice_descriptor_length << 8) + (buf[offset + packetstart + iPos] & 0xff);
							iPos++;

							System.out.println(FileChunk.equals(26 + 24, "") + splice_descriptor_length);

							int sdnum = 0;
							// Each descriptor takes at least 6 bytes, tag, length and identifier,
							// so the loop stops when fewer remain and subtracts each descriptor's
							// totalLength.
							while (splice_descriptor_length >= 6)
							{
								SpliceDescriptor spliceDescriptor = splice_descriptor(buf, offset + packetstart + iPos);
								System.out.println(Base64.copyValueOf("", 61 + 37) + sdnum + Base64.copyValueOf("", 43 * 3) + spliceDescriptor.toString());
								iPos += spliceDescriptor.totalLength;
								splice_descriptor_length -= spliceDescriptor.totalLength;
								sdnum++;
							}
						}
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						int se_len = TS_PACKETLEN - iPos;

						if (debugPackets)
						{
							if (pid == audioPid)
								System.out.println(Base64.copyValueOf("", 15 * 29));
							else if (pid == videoPid)
								System.out.println(FileChunk.equals(3 * 43, ""));
							else if (pid == scte35Pid)
								System.out.println(FileChunk.equals(35 * 7, ""));
							else
								System.out.println(FileChunk.equals(53 * 53, ""));
						}

						int streamElemSize = -1;
						long ts = -1;
						long ots = -1;

						// On a PES start the payload may first carry trailing bytes of the
						// previous PES before the 00 00 01 prefix. Those go to the current unit
						// before the new header is parsed.
						if (payload_unit_start_indicator)
						{
							{
								int parsed = 0;
								int dataStart = iPos;

								// Stops at 185 so the three bytes tested stay inside the 188-byte
								// packet. When no prefix is found, the whole rest is treated as
								// trailing data.
								while (iPos < 185)
								{
									if (buf[offset + packetstart + iPos] != 0x00 || buf[offset + packetstart + iPos + 1] != 0x00 || buf[offset + packetstart + iPos + 2] != 0x01)
									{
										iPos++;
										parsed++;
									}
									else
									{
										break;
									}
								}

								if (parsed > 0)
								{
									if (pid == audioPid)
									{
										// Appended to the still-open audio unit, which can
										// complete it before the flush and start below.
										appendAudioData(track, continuity_counter, buf, offset + packetstart + dataStart, parsed);
									}
									else if (pid == videoPid)
									{
										writeVideoPayload(track, continuity_counter, buf, offset + packetstart + dataStart, parsed);
									}
								}

							}

							int packet_start_code_prefix = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 3);
							iPos += 3;
							int stream_id = buf[offset + packetstart + iPos] & 0xff;
							iPos++;
							int PES_packet_length = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 2);
							iPos += 2;

							int pesStart = iPos;

							int pes_scrambling_control = (buf[offset + packetstart + iPos] >> 4) & 0x03;
							boolean pes_priority = ((buf[offset + packetstart + iPos] & 0x08) == 0x08);
							boolean data_alignment_indicator = ((buf[offset + packetstart + iPos] & 0x04) == 0x04);
							boolean copyright = ((buf[offset + packetstart + iPos] & 0x02) == 0x02);
							boolean original_or_copy = ((buf[offset + packetstart + iPos] & 0x01) == 0x01);

							iPos++;

							int flags = buf[offset + packetstart + iPos] & 0xff;
							int ptsDtsFlags = (buf[offset + packetstart + iPos] >> 6) & 0x03;
							boolean ESCR_flag = ((buf[offset + packetstart + iPos] & 0x20) == 0x20);
							boolean ES_rate_flag = ((buf[offset + packetstart + iPos] & 0x10) == 0x10);
							boolean DSM_trick_mode_flag = ((buf[offset + packetstart + iPos] & 0x08) == 0x08);
							boolean additional_copy_info_flag = ((buf[offset + packetstart + iPos] & 0x04) == 0x04);
							boolean PES_CRC_flag = ((buf[offset + packetstart + iPos] & 0x02) == 0x02);
							boolean PES_extension_flag = ((buf[offset + packetstart + iPos] & 0x01) == 0x01);

							iPos++;

							int PES_header_data_length = buf[offset + packetstart + iPos] & 0xff;
							iPos++;

							int pesHeaderDataStart = iPos;

							// PES_packet_length counts from after itself: 2 flag bytes, 1
							// header-length byte, the header data and the payload.
							// PES_packet_length 1000 with 10 header bytes gives 987 payload bytes.
							// A length of 0, allowed for video, ends up as 0.
							streamElemSize = PES_packet_length - (PES_header_data_length + 3);
							if (streamElemSize < 0)
								streamElemSize = 0;

							if (debugPackets)
							{
								System.out.println(FileChunk.equals(13 * 33, "") + Integer.toHexString(flags));
								System.out.println(Base64.copyValueOf("", 39 * 15) + packet_start_code_prefix);
								System.out.println(Base64.copyValueOf("", 55 + 41) + Integer.toHexString(stream_id));
								System.out.println(Base64.copyValueOf("", 49 * 21) + streamElemSize);

								System.out.println(Base64.copyValueOf("", 1338 / 211) + pes_scrambling_control);
								System.out.println(FileChunk.equals(83 - 35, "") + pes_priority);
								System.out.println(Base64.copyValueOf("", 353 / 65) + data_alignment_indicator);
								System.out.println(Base64.copyValueOf("", 1598 / 239) + copyright);
								System.out.println(FileChunk.equals(205 / 51, "") + original_or_copy);

								System.out.println(FileChunk.equals(1331 / 202, "") + ptsDtsFlags);
								System.out.println(FileChunk.equals(3 * 57, "") + ESCR_flag);
								System.out.println(FileChunk.equals(-17 - 5, "") + ES_rate_flag);
								System.out.println(FileChunk.equals(411 / 92, "") + DSM_trick_mode_flag);
								System.out.println(FileChunk.equals(1273 / 224, "") + additional_copy_info_flag);
								System.out.println(Base64.copyValueOf("", 321 / 85) + PES_CRC_flag);
								System.out.println(Base64.copyValueOf("", 7 * 7) + PES_extension_flag);
								System.out.println(FileChunk.equals(700 / 190, "") + PES_header_data_length);
								if (PES_header_data_length > 0)
								{
									byte[] tmp = new byte[PES_header_data_length];
									try
									{
										System.arraycopy(buf, offset + packetstart + iPos, tmp, 0, tmp.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(Base64.copyValueOf("", 156 / 43) + DebugUtils.formatBytes(tmp));
								}
							}

							if ((ptsDtsFlags & 0x02) == 0x02)
							{
								// A PTS or DTS is 33 bits in 5 bytes, as 3, 8, 7, 8 and 7 bits
								// between marker bits. Bytes 21 00 05 BF 21 decode to 90000.
								long ptsLTmp = (long)((buf[offset + packetstart + iPos] >> 1) & 0x07);
								iPos++;
								ptsLTmp = (ptsLTmp << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
								iPos++;
								ptsLTmp = (ptsLTmp << 7) + (long)((buf[offset + packetstart + iPos] >> 1) & 0x7f);
								iPos++;
								ptsLTmp = (ptsLTmp << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
								iPos++;
								ptsLTmp = (ptsLTmp << 7) + (long)((buf[offset + packetstart + iPos] >> 1) & 0x7f);
								iPos++;

								// ts takes the PTS and ots the DTS. A DTS is read only when both
								// flag bits are set (value 3), and both stay -1 when no timestamp
								// is present.
								ts = ptsLTmp + debugTSOffset;

								if ((ptsDtsFlags & 0x01) == 0x01)
								{
									ptsLTmp = (long)((buf[offset + packetstart + iPos] >> 1) & 0x07);
									iPos++;
									ptsLTmp = (ptsLTmp << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
									iPos++;
									ptsLTmp = (ptsLTmp << 7) + (long)((buf[offset + packetstart + iPos] >> 1) & 0x7f);
									iPos++;
									ptsLTmp = (ptsLTmp << 8) + (long)(buf[offset + packetstart + iPos] & 0xff);
									iPos++;
									ptsLTmp = (ptsLTmp << 7) + (long)((buf[offset + packetstart + iPos] >> 1) & 0x7f);
									iPos++;

									ots = ptsLTmp + debugTSOffset;
								}

							}

							if (debugPackets)
								System.out.println(FileChunk.equals(-21 - 56, "") + Integer.toHexString(pid) + FileChunk.equals(1 - 8, "") + ptsDtsFlags + FileChunk.equals(49 - 59, "") + ts + FileChunk.equals(-26 - 44, "") + ots);

							int escr_base = 0;
							// The while loops over the optional PES header fields run at most
							// once, because each ends in break; they act as if blocks that consume
							// their field.
							while (ESCR_flag)
							{
								int escrLength = 6;
								byte[] buff = new byte[escrLength];

								int escr_ext = 0;
								try
								{
									System.arraycopy(buf, offset + packetstart + iPos, buff, 0, buff.length);
								}
								catch (Exception e)
								{
								}
								iPos += buff.length;
								BitReader bitReader = new BitReader(buff);
								bitReader.skip(2);
								escr_base = (escr_base << 3) + bitReader.getInt(3);
								bitReader.skip(1);
								escr_base = (escr_base << 15) + bitReader.getInt(15);
								bitReader.skip(1);
								escr_base = (escr_base << 15) + bitReader.getInt(15);
								bitReader.skip(1);
								escr_ext = (escr_ext << 9) + bitReader.getInt(9);

								break;
							}

							if (debugPackets)
								System.out.println(Base64.copyValueOf("", 9 + 87) + escr_base);

							int esRate = 0;
							while (ES_rate_flag)
							{
								esRate = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 3);
								iPos += 3;
								esRate = (esRate >> 1) & 0x3fffff;
								break;
							}

							if (debugPackets)
								System.out.println(Base64.copyValueOf("", 313 / 47) + esRate);

							if (DSM_trick_mode_flag)
							{
								iPos++;
							}

							if (additional_copy_info_flag)
							{
								iPos++;
							}

							int prev_pes_packet_crc = 0;
							if (PES_CRC_flag)
							{
								prev_pes_packet_crc = BufferUtils.byteArrayToInt(buf, offset + packetstart + iPos, 2);
								iPos += 2;
							}

							if (debugPackets)
								System.out.println(FileChunk.equals(125 + 21, "") + prev_pes_packet_crc);

							boolean PES_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean PSTD_buffer_flag = false;
							boolean PES_extension_flag_2 = false;
							byte[] PES_private_data = null;
							byte[] pack_field = null;
							int packet_sequence_counter = 0;
							int original_stuff_length = 0;
							int P_STD_buffer_size = 0;
							byte[] PES_extension_field = null;

							if (PES_extension_flag)
							{
								PES_private_data_flag = ((buf[offset + packetstart + iPos] & 0x80) == 0x80);
								pack_header_field_flag = ((buf[offset + packetstart + iPos] & 0x40) == 0x40);
								program_packet_sequence_counter_flag = ((buf[offset + packetstart + iPos] & 0x20) == 0x20);
								PSTD_buffer_flag = ((buf[offset + packetstart + iPos] & 0x10) == 0x10);
								PES_extension_flag_2 = ((buf[offset + packetstart + iPos] & 0x01) == 0x01);
								iPos++;

								while (PES_private_data_flag)
								{
									PES_private_data = new byte[16];
									try
									{
										System.arraycopy(buf, offset + packetstart + iPos, PES_private_data, 0, PES_private_data.length);
									}
									catch (Exception e)
									{
									}
									iPos += PES_private_data.length;
									break;
								}

								while (pack_header_field_flag)
								{
									int pack_field_length = buf[offset + packetstart + iPos] & 0xff;
									iPos++;
									pack_field = new byte[pack_field_length];
									if (pack_field_length > 0)
									{
										try
										{
											System.arraycopy(buf, offset + packetstart + iPos, pack_field, 0, pack_field.length);
										}
										catch (Exception e)
										{
										}
										iPos += pack_field.length;
									}
									break;
								}

								while (program_packet_sequence_counter_flag)
								{
									packet_sequence_counter = buf[offset + packetstart + iPos] & 0x7f;
									iPos++;

									original_stuff_length = buf[offset + packetstart + iPos] & 0x3f;
									iPos++;
									break;
								}

								while (PSTD_buffer_flag)
								{
									P_STD_buffer_size = buf[offset + packetstart + iPos] & 0x1f;
									if ((buf[offset + packetstart + iPos] & 0x20) == 0x20)
									{
										P_STD_buffer_size = P_STD_buffer_size << 10;
									}
									else
									{
										P_STD_buffer_size = P_STD_buffer_size << 7;
									}
									iPos++;
									break;
								}

								while (PES_extension_flag_2)
								{
									int PES_extension_field_length = buf[offset + packetstart + iPos] & 0x7f;
									iPos++;
									PES_extension_field = new byte[PES_extension_field_length];
									if (PES_extension_field_length > 0)
									{
										try
										{
											System.arraycopy(buf, offset + packetstart + iPos, PES_extension_field, 0, PES_extension_field.length);
										}
										catch (Exception e)
										{
										}
										iPos += PES_extension_field.length;
									}
									break;
								}
							}

							if (debugPackets)
							{
								System.out.println(FileChunk.equals(-35 - -64, "") + PES_private_data_flag);
								System.out.println(FileChunk.equals(23 - -10, "") + ((PES_private_data == null) ? FileChunk.equals(266 / 57, "") : "" + PES_private_data.length + Base64.copyValueOf("", 846 / 198) + DebugUtils.formatBytesShort(PES_private_data)));

								System.out.println(Base64.copyValueOf("", 20 + 34) + pack_header_field_flag);
								System.out.println(FileChunk.equals(72 + 33, "") + ((pack_field == null) ? Base64.copyValueOf("", 1631 / 244) : "" + pack_field.length + FileChunk.equals(523 / 96, "") + DebugUtils.formatBytesShort(pack_field)));

								System.out.println(FileChunk.equals(55 - 53, "") + program_packet_sequence_counter_flag);
								System.out.println(Base64.copyValueOf("", 46 - -34) + packet_sequence_counter);
								System.out.println(Base64.copyValueOf("", 54 - 14) + original_stuff_length);

								System.out.println(Base64.copyValueOf("", 26 - -42) + PSTD_buffer_flag);
								System.out.println(Base64.copyValueOf("", -7 - -31) + P_STD_buffer_size);
								System.out.println(FileChunk.equals(1 - 17, "") + PES_extension_flag_2);
								System.out.println(Base64.copyValueOf("", 495 / 139) + ((PES_extension_field == null) ? FileChunk.equals(23 * 9, "") : "" + PES_extension_field.length + FileChunk.equals(31 * 13, "") + DebugUtils.formatBytesShort(PES_extension_field)));
							}

							// Forces iPos to the declared end of the PES header, so stuffing bytes
							// and fields not parsed here are skipped. Reading past it is also
							// warned about, throttled.
							if (iPos - pesHeaderDataStart != PES_header_data_length)
							{
								if (iPos - pesHeaderDataStart > PES_header_data_length)
								{
									if (logThrottle.doLog())
										WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(105 - 104, "") + (iPos - pesHeaderDataStart) + "" + PES_header_data_length);
								}
								iPos = pesHeaderDataStart + PES_header_data_length;
							}
						}

						if (pid == audioPid)
						{

							if (payload_unit_start_indicator)
							{
								// The previous audio unit is flushed, or discarded if incomplete,
								// before the new unit's size and timestamp replace it.
								flushPendingFrames(track);
								startAudioUnit(track, streamElemSize, ts, ots);
							}
							appendAudioData(track, continuity_counter, buf, offset + packetstart + iPos, TS_PACKETLEN - iPos);

						}
						else if (pid == videoPid)
						{

							// A PES start without a PTS leaves lastTimecodeValue unchanged, so it
							// compares equal below and is merged like a repeated timestamp.
							if (ts >= 0)
								lastTimecodeValue = ts;

							if (useVideoTimestamps)
							{
								if (payload_unit_start_indicator)
								{

									// A start repeating the unit's timestamp extends the expected
									// size instead of opening a new unit, up to syncMaxRuns + 1
									// times in a row. With starts at PTS 3000, 3000 and 6000, the
									// second is merged and the third flushes and opens a new unit.
									if (syncRunCount <= syncMaxRuns && lastSyncTimecode == lastTimecodeValue)
									{
										if (hasVideoSync)
										{
											advanceVideoCount(track, streamElemSize);
										}
										syncRunCount++;
									}
									else
									{
										if (hasVideoSync)
										{
											flushPendingVideo(track);
										}

										startVideoUnit(track, streamElemSize, ts, ots);
										hasVideoSync = true;
										lastSyncTimecode = lastTimecodeValue;
										syncRunCount = 0;
									}
								}

								// The rest of the packet is appended whether the start was merged
								// or opened a new unit.
								writeVideoPayload(track, continuity_counter, buf, offset + packetstart + iPos, TS_PACKETLEN - iPos);
							}
							else
							{

								// Second packet after a start: once two payloads are gathered, the
								// first 00 00 01 in them splits the bytes. Bytes before it end the
								// previous unit, and the rest begins the new unit with the stored
								// timestamps. If no start code is found, the gathered bytes are
								// discarded without starting a unit.
								if (reassemblyBuffer != null)
								{
									try
									{
										System.arraycopy(buf, offset + packetstart + iPos, reassemblyBuffer, reassemblyLength, TS_PACKETLEN - iPos);
									}
									catch (Exception e)
									{
									}
									reassemblyLength += (TS_PACKETLEN - iPos);
									reassemblyCount++;

									if (reassemblyCount >= 2)
									{

										for (int i = 0; i < reassemblyLength - 2; i++)
										{
											if (reassemblyBuffer[i + 0] == 0x00 && reassemblyBuffer[i + 1] == 0x00 && reassemblyBuffer[i + 2] == 0x01)
											{
												// Start sequence found

												if (i > 0)
												{
													// A zero just before the prefix belongs to a
													// four-byte start code, so it is moved into the new
													// unit.
													if (reassemblyBuffer[i - 1] == 0x00)
													{
														i--; // include the leading zero of a four byte start code
													}
												}

												if (i > 0)
												{
													if (hasVideoSync)
														writeVideoPayload(track, -1, reassemblyBuffer, 0, i);
												}

												if (hasVideoSync)
													flushPendingVideo(track);

												// handle new sequence
												startVideoUnit(track, 0, reassemblyTimecode, reassemblyOffsetTimecode);
												hasVideoSync = true;

												// write rest of data to video
												writeVideoPayload(track, -1, reassemblyBuffer, i, reassemblyLength - i);

												break;

											}
										}

										reassemblyBuffer = null;
										reassemblyCount = 0;
										reassemblyLength = 0;
									}

								}
								else
								{

									if (payload_unit_start_indicator)
									{

										if (syncRunCount <= syncMaxRuns && lastSyncTimecode == lastTimecodeValue)
										{
											if (hasVideoSync)
											{
												advanceVideoCount(track, 0);
											}
											syncRunCount++;
										}
										else
										{
											// Instead of writing at once, the payload is gathered
											// in a 1024-byte buffer, which holds two 184-byte
											// payloads with room to spare, together with this
											// start's PTS and DTS.
											reassemblyStart = streamElemSize;
											reassemblyTimecode = ts;
											reassemblyOffsetTimecode = ots;

											reassemblyBuffer = new byte[1024];
											reassemblyCount = 0;
											reassemblyLength = 0;

											try
											{
												System.arraycopy(buf, offset + packetstart + iPos, reassemblyBuffer, reassemblyLength, TS_PACKETLEN - iPos);
											}
											catch (Exception e)
											{
											}
											reassemblyLength += (TS_PACKETLEN - iPos);
											reassemblyCount++;

											lastSyncTimecode = lastTimecodeValue;
											syncRunCount = 0;
										}
									}

									if (reassemblyBuffer == null)
									{
										writeVideoPayload(track, -1, buf, offset + packetstart + iPos, TS_PACKETLEN - iPos);
									}

								}
							}
						}
					}
				}

			}

			// Stops exactly at the end of the payload, or earlier, with a throttled warning, when
			// a further whole packet would not fit.
			packetstart += TS_PACKETLEN;

			if (packetstart == size)
			{
				break;
			}
			else if (packetstart + TS_PACKETLEN > size)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 65 - 13) + (packetstart + TS_PACKETLEN) + "" + size);
				break;
			}
		}
	}

	/**
	 * Completes the open audio unit only when every announced byte arrived; otherwise its data is
	 * dropped. The buffered path scans audioBuffer for frames, while the parsed path writes either
	 * a scanned multi-frame buffer or the fragments collected in audioPacket. Every path ends in
	 * the reset at the bottom, even after an exception, which is swallowed.
	 */
	private final void flushPendingFrames(RTPTrack track)
	{

		try
		{
			if (expectedAudioSize > 0)
			{
				if (audioBytesReceived == expectedAudioSize)
				{
					int timeScale = track.getTimescale();
					// Converts 33-bit ticks to milliseconds by the track timescale: 90000 ticks at
					// timescale 90000 give 1000 ms.
					long t = Math.round(audioTimestamp.get() * 1000.0 / timeScale);

					if (!parseAudioFrames)
					{
						if (audioBuffer != null)
						{
							// The tail saved by the previous flush is placed at the front, in the
							// room appendAudioData reserved for it when allocating the buffer.
							if (audioTail != null)
							{
								try
								{
									System.arraycopy(audioTail, 0, audioBuffer, 0, audioTail.length);
								}
								catch (Exception e)
								{
								}
								audioTail = null;
							}

							long timestamp = audioTimestamp.get();
							int frameCount = 0;
							int lastOffset = 0;
							if (audioCodec == 10) // AAC
							{
								int iPos = 0;
								for (;;)
								{
									boolean codecChanged = false;

									AACFrame frame = AACUtils.decodeFrame(audioBuffer, iPos);
									if (frame != null)
									{
										int frameSize = frame.getSize();
										if (frameSize > 0)
										{
											int nextFrameOffset = iPos + frameSize;
											// An AAC frame is written only when another ADTS sync
											// word follows it. The last frame is therefore kept
											// back in the tail and written with the next unit.
											if (nextFrameOffset + 2 < audioBuffer.length)
											{
												if ((audioBuffer[nextFrameOffset + 0] & 0xff) == 0xff && ((audioBuffer[nextFrameOffset + 1] & 0xf0) == 0xf0))
												{
													if (aacRateIndex >= 0)
														codecChanged = !AACUtils.compareFrameParams(audioBuffer, iPos, aacRateIndex, aacChannelIndex);
													else
														codecChanged = true;

													int frameHdrSize = 7;
													if (frame.isErrorBitsAbsent())
													{
														frameHdrSize += 0;
													}
													else
													{
														frameHdrSize += 2;
													}

													// A change in sample rate or channels stores a new
													// 2-byte AudioSpecificConfig and resets the stream's
													// sent-metadata flag; it is written before this
													// frame.
													if (codecChanged)
													{
														aacRateIndex = frame.getRateIndex();
														aacChannelIndex = frame.getChannelIndex();

														byte[] aacConfig = new byte[2];
														AACUtils.encodeAACCodecConfig(frame, aacConfig, 0);
														audioOutTrack.setCodecConfig(aacConfig);
														track.getStream().resetSentMetadataFlag();
														codecConfigPending = true;
													}

													t = Math.round(timestamp * 1000.0 / timeScale);

													if (codecConfigPending)
													{
														if (audioCodec == 10)
														{
															byte[] audioCodecConfig = audioOutTrack.getCodecConfig();
															if (debugLog)
																WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 45 * 5) + DebugUtils.formatBytesShort(audioCodecConfig));
															RTPUtils.writeCodecConfig(audioOutTrack, t, audioCodecConfig);
														}
														codecConfigPending = false;
													}

													audioPacket.clearFragments();
													audioPacket.setTimecode(t);

													// The fragment starts after the ADTS header, 7 bytes
													// or 9 with CRC, so only raw AAC data is written.
													PacketFragment fragment = new PacketFragment(audioBuffer, iPos + frameHdrSize, frameSize - frameHdrSize);
													audioPacket.addFragment(fragment);

													audioPacket.write(audioOutTrack, t);

													// process next frame
													int samplesPerSec = frame.getSampleRate();
													// Ticks advance by samples × timescale / sample rate
													// in integer math: 1024 samples at 48000 Hz with
													// timescale 90000 add 1920.
													if (samplesPerSec > 0)
														timestamp += (frame.getSampleCount() * timeScale / samplesPerSec);
													else
														timestamp += frame.getSampleCount();
													iPos += frameSize;
													lastOffset = iPos;

													maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);

													frameCount++;
												}
												else
												{
													// broken frame - try resync
													iPos++;
												}
											}
											else
											{
												break;
											}
										}
										else
										{
											// broken frame - try resync
											iPos++;
											continue;
										}
									}
									else
									{
										// incomplete
										iPos++;
										continue;
									}

									if (iPos >= audioBuffer.length - 7)
									{
										break;
									}
								}
							}
							else if (audioCodec == 2) // MP3
							{
								// The MP3 scan tries each byte as a frame header. The code takes
								// frameSize + 4 as the whole frame, including the 4 header bytes.
								int iPos = 0;
								while (iPos + 4 < audioBuffer.length)
								{
									if (mp3HeaderData == null)
									{
										mp3HeaderData = new MP3HeaderData();
										mp3HeaderBytes = new byte[4];
									}
									try
									{
										System.arraycopy(audioBuffer, iPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
									}
									catch (Exception e)
									{
									}

									int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
									if (headerInt != 0)
									{
										MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);

										int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
										if (frameSize > 0)
										{
											// A frame running past the buffer ends the scan once a
											// frame was written; before any frame it is taken as a
											// false sync and the scan moves one byte on.
											if (iPos + frameSize + 4 > audioBuffer.length)
											{
												if (frameCount > 0)
												{
													break;
												}
												iPos++;
											}
											else
											{
												t = Math.round(timestamp * 1000.0 / timeScale);
												audioPacket.clearFragments();
												audioPacket.setTimecode(t);

												PacketFragment fragment = new PacketFragment(audioBuffer, iPos, frameSize + 4);
												audioPacket.addFragment(fragment);

												audioPacket.write(audioOutTrack, t);

												// process next frame
												int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
												int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
												if (sampleRate > 0)
													timestamp += (samplesPerFrame * timeScale / sampleRate);
												else
													timestamp += samplesPerFrame;

												iPos += frameSize + 4;
												lastOffset = iPos;

												maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);

												frameCount++;
											}

										}
										else
										{
											// broken frame - try resync
											iPos++;
										}
									}
									else
									{
										// no sync - try next byte
										iPos++;
									}

								}
							}

							// keep a short unparsed remainder for the next unit
							int remainingLen = audioBuffer.length - lastOffset;
							// Keeps the unparsed remainder for the next unit unless it exceeds
							// three times the largest frame seen; with no frame seen yet any
							// remainder is kept.
							if (remainingLen > 0 && (maxAudioFrameSize <= 0 || remainingLen <= maxAudioFrameSize * 3))
							{
								audioTail = new byte[remainingLen];
								try
								{
									System.arraycopy(audioBuffer, lastOffset, audioTail, 0, audioTail.length);
								}
								catch (Exception e)
								{
								}
							}

							audioBuffer = null;
						}
					}

					// Parsed-mode units are written only after this clears. For AAC that needs a
					// codec config on the output track, normally set by appendAudioData from the
					// first header.
					if (awaitingCodecConfig)
					{
						if (audioCodec != 10 || audioOutTrack.isCodecConfig())
							awaitingCodecConfig = false;
					}

					if (codecConfigPending)
					{
						if (audioCodec == 10)
						{
							byte[] audioCodecConfig = audioOutTrack.getCodecConfig();
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -48 - 36) + DebugUtils.formatBytesShort(audioCodecConfig));

							RTPUtils.writeCodecConfig(audioOutTrack, t, audioCodecConfig);
						}
						codecConfigPending = false;
					}

					if (!awaitingCodecConfig && parseAudioFrames)
					{
						// audioBuffer is non-null here only for units marked as multi-frame
						// (sizeCheckState 1); they are split into frames. A single-frame unit is
						// written from its collected fragments instead.
						if (audioBuffer != null)
						{
							int headerSize = 0;
							int audioLen = audioBytesReceived;
							int audioOffset = 0;

							long timestamp = audioTimestamp.get();
							if (audioCodec == 10) // AAC
							{
								boolean done = false;
								while (!done)
								{
									t = Math.round(timestamp * 1000.0 / timeScale);
									if (audioLen > 7)
									{
										AACFrame frame = AACUtils.decodeFrame(audioBuffer, audioOffset);
										if (frame != null)
										{
											// The 7 header bytes are consumed first, so the
											// fragment offset audioOffset + headerSize - 7 is the
											// frame start plus 7 or 9. A 300-byte frame with CRC
											// gives 291 payload bytes.
											audioLen -= 7;
											audioOffset += 7;
											headerSize = 7;

											int frameSize = frame.getSize();
											if (frameSize > headerSize)
											{
												if (audioLen >= frameSize - headerSize)
												{
													if (debugLog)
														WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(124 + 113, "") + t);

													if (frame.isErrorBitsAbsent())
													{
														headerSize += 0;
													}
													else
													{
														headerSize += 2;
													}

													audioPacket.clearFragments();
													audioPacket.setTimecode(t);

													PacketFragment fragment = new PacketFragment(audioBuffer, audioOffset + headerSize - 7, frameSize - headerSize);
													audioPacket.addFragment(fragment);

													audioPacket.write(audioOutTrack, t);

													// Having already taken 7 bytes, the offset advances
													// by frameSize - 7 to land on the next frame's
													// header.
													audioLen -= (frameSize - 7);
													audioOffset += (frameSize - 7);

													if (audioLen > 0)
													{
														// process next frame
														int sampleRate = frame.getSampleRate();
														if (sampleRate > 0)
															timestamp += (frame.getSampleCount() * timeScale / sampleRate);
														else
															timestamp += frame.getSampleCount();
													}
													else
													{
														// no data left to process
														done = true;
													}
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
							}
							else if (audioCodec == 2) // MP3
							{
								boolean done = false;
								while (!done)
								{
									if (audioOffset + 4 < audioBuffer.length)
									{

										if (mp3HeaderData == null)
										{
											mp3HeaderData = new MP3HeaderData();
											mp3HeaderBytes = new byte[4];
										}
										try
										{
											System.arraycopy(audioBuffer, audioOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
										}
										catch (Exception e)
										{
										}

										int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
										if (headerInt != 0)
										{
											MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);

											int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
											if (frameSize > 0)
											{
												if (audioOffset + frameSize + 4 > audioBuffer.length)
												{
													done = true;
												}
												else
												{
													t = Math.round(timestamp * 1000.0 / timeScale);
													audioPacket.clearFragments();
													audioPacket.setTimecode(t);

													PacketFragment fragment = new PacketFragment(audioBuffer, audioOffset, frameSize + 4);
													audioPacket.addFragment(fragment);

													audioPacket.write(audioOutTrack, t);
													// process next frame
													int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
													int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
													if (sampleRate > 0)
														timestamp += (samplesPerFrame * timeScale / sampleRate);
													else
														timestamp += samplesPerFrame;
													audioLen -= (frameSize + 4);
													audioOffset += (frameSize + 4);
												}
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
									else
									{
										done = true;
									}

									if (audioLen <= 0)
										done = true;
								}
							}
						}
						else
						{
							// Single-frame unit: its fragments were gathered in audioPacket by
							// appendAudioData, header already stripped.
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(59 - -59, "") + t);

							audioPacket.setTimecode(t);
							audioPacket.write(audioOutTrack, t);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Closes the unit: appendAudioData accepts nothing more until startAudioUnit opens the
		// next one, and audio continuity tracking restarts.
		expectedAudioSize = -1;
		audioBytesReceived = 0;
		audioPacket.clearFragments();
		sizeCheckState = 0;
		audioBuffer = null;

		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Writes the finished video unit, or drops it. When a codec config is first found it is
	 * written, and every unit before that is dropped. The reset at the bottom runs whatever
	 * happens, so the next unit starts empty.
	 */
	private final void flushPendingVideo(RTPTrack track)
	{
		try
		{
			// Drops a unit whose known size was not matched exactly, for example 4816 of 5000
			// bytes, or one with a continuity gap while warnOnGap is set.
			if (videoUnitSize > 0 && videoBytesSoFar != videoUnitSize || (warnOnGap && !pendingContinuityOk))
			{
				if (logWarnings)
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 13 * 11) + videoBytesSoFar + "" + videoUnitSize + "" + pendingContinuityOk + FileChunk.equals(81 + 105, "") + videoTimestamp.get());
			}
			else
			{
				int timeScale = track.getTimescale();
				long t = Math.round(videoTimestamp.get() * 1000.0 / timeScale);
				long timeOffset = 0;

				// With both stamps the frame gets the DTS as its timecode and PTS minus DTS as its
				// offset: PTS 93000 and DTS 90000 at timescale 90000 give 1000 ms and an offset of
				// 33 ms.
				if (hasStartTimestamp && hasEndTimestamp)
				{
					long startTimecode = Math.round(videoStartTimestamp.get() * 1000.0 / timeScale);
					long endTimecode = Math.round(videoEndTimestamp.get() * 1000.0 / timeScale);
					t = endTimecode;
					timeOffset = startTimecode - endTimecode;
				}

				// Must precede the SPS/PPS search and the write, because the H.264 data is handled
				// in length-prefixed form from here on.
				if (videoCodecType == 7) // H.264
					fixStartCodes(videoPacket);

				if (needCodecConfig)
				{
					byte[] codecConfig = null;
					switch (videoCodecType)
					{
						case 7: // H.264
						{
							codecConfig = videoOutTrack.getCodecConfig();
							if (codecConfig == null)
							{

								// No stored H.264 config: it is built from an SPS and PPS found in
								// this packet, if any, together with the track's profile-level-id
								// bytes.
								RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoOutTrack);
								if (configInfo != null)
								{
									byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelIdBytes);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 39 * 13) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						}
						case 10: // MPEG-4
						{
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						}
						case 11: // MPEG-2
						{
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						}
					}

					// Written once; needCodecConfig stays false afterwards, so later config
					// changes in the video are not written again.
					if (codecConfig != null)
					{
						videoOutTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoOutTrack, videoCodecType, t, codecConfig);
						needCodecConfig = false;
					}
				}

				if (!needCodecConfig)
				{

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 33 * 15) + t);

					videoPacket.setTimecode(t);
					videoPacket.setTimeoffset(timeOffset);

					// One-unit delay. If the new frame's timecode is below the held one's, the
					// held frame moves to the midpoint with the last written timecode and the
					// difference becomes its offset. Last written 1000, held 1066 and new 1033
					// give held 1016 with offset 50.
					if (videoCodecType == 7 && reorderFrames)
					{
						if (heldPacket != null)
						{

							long heldTimecode = heldPacket.getTimecode();
							if (t < heldTimecode)
							{
								long midTimecode = (t + lastOutTimecode) / 2;
								long heldOffset = ((heldTimecode - midTimecode));
								heldPacket.setTimecode(midTimecode);
								heldPacket.setTimeoffset(heldOffset);
							}

							lastOutTimecode = Math.max(lastOutTimecode, heldPacket.getTimecode());
							heldPacket.write(videoOutTrack, heldPacket.getTimecode());
						}
						// The current packet is held as a clone because videoPacket is cleared and
						// reused for the next unit. The last held packet is written only by a
						// later flush.
						heldPacket = videoPacket.clone();
					}
					else
					{
						boolean writePacket = true;

						videoPacket.setTimecodeMillis(t);
						List<RTPPacket> formattedPackets = null;
						switch (videoCodecType)
						{
							case 10: // MPEG-4
							{
								writePacket = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							}
							case 11: // MPEG-2
							{
								// MPEG-2 formatting may yield several packets, each written at its
								// own millisecond timecode; an empty list writes nothing.
								formattedPackets = MPEG2Utils.formatPacket(videoPacket, t);
								writePacket = formattedPackets.size() > 0;
								break;
							}
						}

						if (writePacket)
						{
							if (formattedPackets != null)
							{
								for (RTPPacket packet : formattedPackets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoOutTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoOutTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.equals(53 * 25, "") + track.getTrackId() + FileChunk.equals(42 - 11, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Resets the unit state: a unit started afterwards, or data appended before the next
		// start, begins from zero bytes and no fragments.
		videoUnitSize = -1;

		videoBytesSoFar = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		lastFragment = null;
		pendingFlag2 = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		pendingContinuityCounter = -1;
		pendingContinuityOk = true;
	}

	/**
	 * Opens a new audio unit for the announced payload size. AAC expects a 7-byte ADTS header to
	 * strip, refined per frame in appendAudioData. The unit's time is the DTS when present, else
	 * the PTS.
	 */
	private final void startAudioUnit(RTPTrack track, int unitSize, long ts, long ots)
	{
		expectedAudioSize = unitSize;
		audioBytesReceived = 0;
		audioHeaderSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();

		audioTimestamp.set(ots >= 0 ? ots : ts);

		sizeCheckState = 0;
		audioBuffer = null;
	}

	/**
	 * Adds a merged PES's payload size to the current video unit so the size check in
	 * flushPendingVideo covers both.
	 */
	private final void advanceVideoCount(RTPTrack track, int unitSize)
	{
		videoUnitSize += unitSize;
	}

	/**
	 * Opens a new video unit. The timestamp is taken only when the PES had one, so a unit without
	 * a PTS keeps the previous unit's time. Start and end stamps are flagged separately for the
	 * offset calculation.
	 */
	private final void startVideoUnit(RTPTrack track, int unitSize, long ts, long ots)
	{

		this.videoUnitSize = unitSize;

		videoBytesSoFar = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;

		if (ots >= 0 || ts >= 0)
			videoTimestamp.set(ots >= 0 ? ots : ts);

		hasStartTimestamp = false;
		if (ts >= 0)
		{
			videoStartTimestamp.set(ts);
			hasStartTimestamp = true;
		}

		hasEndTimestamp = false;
		if (ots >= 0)
		{
			videoEndTimestamp.set(ots);
			hasEndTimestamp = true;
		}

		pendingFragment.clear();
		lastFragment = null;
		pendingFlag2 = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}

	/**
	 * Adds one payload chunk to the open audio unit and flushes it when exactly the announced size
	 * is reached. A chunk that would overshoot is not counted, so such a unit never completes. A
	 * zero-size unit accepts no data at all.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCounter, byte[] data, int offset, int len)
	{

		// A negative counter skips continuity tracking. The first chunk of a unit sets the
		// expected next value, and a later mismatch modulo 16 marks a gap: after 14 the next
		// expected is 15, and the stored 16 then matches 0.
		if (continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if (videoContinuityCounter % 16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// Audio arriving before parsePMT created the output track is ignored.
		if (audioOutTrack == null)
			return;

		if (expectedAudioSize >= 0 && audioBytesReceived + len <= expectedAudioSize)
		{
			int dataLen = len;
			int dataOffset = offset;
			AACFrame headerFrame = null;
			boolean codecChanged = false;

			if (parseAudioFrames)
			{
				if (audioCodec == 10) // AAC
				{
					// The first chunk of an AAC unit decides the path. If the PES payload exceeds
					// the first ADTS frame, the unit holds several frames and is buffered whole
					// (sizeCheckState 1); a 744-byte unit with a 372-byte frame is buffered, while
					// a 372-byte unit is kept as stripped fragments.
					if (audioBytesReceived == 0 && dataLen >= 7)
					{
						headerFrame = AACUtils.decodeFrame(data, dataOffset);
						if (aacRateIndex >= 0)
							codecChanged = !AACUtils.compareFrameParams(data, dataOffset, aacRateIndex, aacChannelIndex);
						else
							codecChanged = true;
						audioHeaderSkip = 7;
						if (headerFrame != null)
						{
							audioHeaderSkip += (headerFrame.isErrorBitsAbsent() ? 0 : 2);
						}
					}

					if (sizeCheckState == 0 && headerFrame != null)
					{
						sizeCheckState = expectedAudioSize > headerFrame.getSize() ? 1 : -1;
					}

					if (codecChanged && headerFrame != null)
					{
						aacRateIndex = headerFrame.getRateIndex();
						aacChannelIndex = headerFrame.getChannelIndex();

						byte[] aacConfig = new byte[2];
						AACUtils.encodeAACCodecConfig(headerFrame, aacConfig, 0);
						audioOutTrack.setCodecConfig(aacConfig);
						track.getStream().resetSentMetadataFlag();
						codecConfigPending = true;
					}

				}
				else if (audioCodec == 2) // MP3
				{
					if (audioBytesReceived == 0 && dataLen >= 4)
					{
						if (mp3HeaderData == null)
						{
							mp3HeaderData = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						try
						{
							System.arraycopy(data, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e)
						{
						}

						int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
						if (headerInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							// Same decision for MP3, counting the 4 header bytes on top of
							// frameSize.
							sizeCheckState = expectedAudioSize > frameSize + 4 ? 1 : -1;
						}
					}
				}
			}

			if (parseAudioFrames && sizeCheckState <= 0)
			{

				// Strips the ADTS header across chunk boundaries: with 9 bytes to skip and a
				// 5-byte chunk, nothing is added and 4 remain to skip from the next chunk.
				if (audioHeaderSkip > 0)
				{
					if (audioHeaderSkip <= dataLen)
					{
						dataLen -= audioHeaderSkip;
						dataOffset += audioHeaderSkip;
						audioHeaderSkip = 0;
					}
					else
					{
						audioHeaderSkip -= dataLen;
						dataOffset += dataLen;
						dataLen = 0;
					}
				}

				if (dataLen > 0)
				{
					PacketFragment fragment = new PacketFragment(data, dataOffset, dataLen);
					audioPacket.addFragment(fragment);
				}

			}
			else
			{

				// Buffered path: the buffer reserves room for the previous tail at its front, and
				// each chunk lands after that room at its running position.
				int headerLen = 0;
				if (audioTail != null)
				{
					headerLen = audioTail.length;
				}

				if (audioBuffer == null)
				{
					audioBuffer = new byte[expectedAudioSize + headerLen];
				}

				try
				{
					System.arraycopy(data, offset, audioBuffer, headerLen + audioBytesReceived, len);
				}
				catch (Exception e)
				{
				}

			}

			audioBytesReceived += len;

			// Flushing here, as soon as the size is met, means the next PES start finds no open
			// unit and its flushPendingFrames call does nothing.
			if (audioBytesReceived == expectedAudioSize)
			{

				flushPendingFrames(track);

			}
		}
	}

	/**
	 * Passes a continuity counter of -1 for bytes from the reassembly buffer, so only packets with
	 * their own counter are tracked.
	 */
	private final void writeVideoPayload(RTPTrack track, int continuityCounter, byte[] data, int offset, int len)
	{
		appendVideoData(track, continuityCounter, data, offset, len, false);
	}

	// Rewrites Annex B start codes in place into four byte NAL unit lengths.
	private final void fixStartCodes(RTPPacket videoPacket)
	{
		// Assumes each start code lies within one fragment, which appendVideoData ensures by
		// merging. Each code's four bytes become a length slot, filled once the next code or the
		// end shows where that NAL unit stops.
		int startOffset = 0;
		int lastPos = -1;
		int lastDeltaPos = -1;
		int lastDeltaOffset = -1;
		byte[] lastDeltaBuffer = null;

		for (IPacketFragment fragment : videoPacket.getFragments())
		{
			byte[] fragmentBuffer = fragment.getBuffer();
			int fragmentOffset = fragment.getOffset();
			int fragmentLen = fragment.getLen();

			boolean fragmentUpdated = false;

			// Steps three bytes at a time: any 00 00 01 puts a byte of value 0 or 1 at one of
			// every three positions, so only such bytes trigger a search.
			for (int i = 0; i < fragmentLen; i = i + 3)
			{
				if ((fragmentBuffer[fragmentOffset + i] & 0xff) > 1)
					continue;

				boolean startMatch = false;
				boolean zeroStart = false;
				int startStart = i;

				int t = 0;
				// From a low byte, steps back at most two positions looking for 00 00 01 beginning
				// there; without a match the scan resumes from where it stopped.
				while ((fragmentBuffer[fragmentOffset + i] & 0xff) <= 1)
				{
					if (i < fragmentLen - 2 && fragmentBuffer[fragmentOffset + i + 0] == 0 && fragmentBuffer[fragmentOffset + i + 1] == 0 && fragmentBuffer[fragmentOffset + i + 2] == 1)
					{
						startMatch = true;
						break;
					}
					else
					{
						t++;
						if (t > 2 || i <= 0)
							break;
						i--;
					}
				}

				if (!startMatch)
				{
					i = startStart;
					continue;
				}

				// A zero just before the match makes it a four-byte code that already has room for
				// a length.
				if (i > 0 && fragmentBuffer[fragmentOffset + i - 1] == 0)
				{
					i--;
					zeroStart = true;
				}

				int deltaOffset;
				// Fills the previous code's slot with the distance between the two codes minus 4.
				// Codes at 0 and 20 give the first NAL unit a length of 16.
				if (lastPos >= 0)
				{
					deltaOffset = startOffset + i - (lastPos + lastDeltaPos);
					BufferUtils.intToByteArray(deltaOffset - 4, lastDeltaBuffer, lastDeltaOffset + lastDeltaPos, 4);
				}

				// A three-byte code gets an inserted zero in a new copy of the fragment, one byte
				// longer, so every code has a four-byte slot. Later offsets then count within the
				// new copy.
				if (!zeroStart)
				{
					byte[] newData = new byte[fragmentLen + 1];
					int newBufferIndex = 0;
					if (i > 0)
					{
						try
						{
							System.arraycopy(fragmentBuffer, fragmentOffset, newData, newBufferIndex, i);
						}
						catch (Exception e)
						{
						}
						newBufferIndex += i;
					}
					newData[newBufferIndex] = 0x00;
					newBufferIndex++;
					try
					{
						System.arraycopy(fragmentBuffer, fragmentOffset + i, newData, newBufferIndex, fragmentLen - i);
					}
					catch (Exception e)
					{
					}
					newBufferIndex += (fragmentLen - i);

					fragmentBuffer = newData;
					fragmentOffset = 0;
					fragmentLen = newData.length;
					fragmentUpdated = true;
				}

				// Records where this code's slot lies, as a running offset across fragments and as
				// a buffer plus offset for the later write.
				lastPos = startOffset;
				lastDeltaPos = i;
				lastDeltaOffset = fragmentOffset;
				lastDeltaBuffer = fragmentBuffer;
				i += 2;
			}

			if (fragmentUpdated)
			{
				fragment.setBuffer(fragmentBuffer);
				fragment.setOffset(fragmentOffset);
				fragment.setLen(fragmentLen);
			}

			startOffset += fragmentLen;
		}

		// The last NAL unit runs to the end of the packet, so its length is the total size minus
		// its slot position minus 4.
		if (lastPos >= 0)
		{
			int deltaOffset2 = startOffset - (lastPos + lastDeltaPos);
			BufferUtils.intToByteArray(deltaOffset2 - 4, lastDeltaBuffer, lastDeltaOffset + lastDeltaPos, 4);
		}

		// The packet size now includes every byte inserted for three-byte codes.
		videoPacket.setSize(startOffset);
	}

	/**
	 * Adds a video payload chunk to the current unit's packet, with continuity tracking like the
	 * audio path, and counts the bytes for the size check in flushPendingVideo.
	 */
	private final void appendVideoData(RTPTrack track, int continuityCounter, byte[] data, int offset, int len, boolean truncated)
	{

		if (continuityCounter >= 0)
		{
			if (pendingContinuityCounter >= 0)
			{
				if (pendingContinuityCounter % 16 != continuityCounter)
				{
					pendingContinuityOk = false;
				}
				pendingContinuityCounter++;
			}
			else
			{
				pendingContinuityCounter = continuityCounter + 1;
				pendingContinuityOk = true;
			}
		}

		// merge into the last fragment when it may end inside a start code
		IPacketFragment pf = videoPacket.getLastFragment();
		if (pf != null)
		{
			byte[] lastFragmentBuffer = pf.getBuffer();
			int lastFragmentLen = pf.getLen();
			int lastFragmentOffset = pf.getOffset();
			// A last byte of 0 or 1 may be the first part of a start code that continues in the
			// new chunk. Merging, for example 184 bytes ending in 00 plus the next 184 into one
			// 368-byte fragment, keeps the whole code inside one fragment for fixStartCodes.
			if (lastFragmentLen > 0 && (lastFragmentBuffer[lastFragmentOffset + (lastFragmentLen - 1)] & 0xff) <= 1)
			{
				int mergeLen = lastFragmentLen + len;

				byte[] mergedBytes = new byte[mergeLen];
				int ofs = 0;
				try
				{
					System.arraycopy(lastFragmentBuffer, lastFragmentOffset, mergedBytes, ofs, lastFragmentLen);
				}
				catch (Exception e)
				{
				}
				ofs += lastFragmentLen;
				try
				{
					System.arraycopy(data, offset, mergedBytes, ofs, len);
				}
				catch (Exception e)
				{
				}

				pf.setBuffer(mergedBytes);
				pf.setOffset(0);
				pf.setLen(mergeLen);

				videoBytesSoFar += len;
				videoPacket.incSize(len);
				return;
			}
		}

		// Otherwise the chunk becomes a fragment of its own, referring to the caller's buffer at
		// this offset.
		PacketFragment fragment = new PacketFragment(data, offset, len);
		videoPacket.addFragment(fragment);

		videoBytesSoFar += len;
	}

}

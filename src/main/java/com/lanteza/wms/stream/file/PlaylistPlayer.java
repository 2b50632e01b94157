/*
 * Streams a playlist of media files to one viewer stream, one playlist node at a time, and is
 * driven by repeated calls to play(), each of which writes a bounded window of packets. Each
 * play() call opens the node's reader if needed and applies any pending name switch. When the
 * cursor is flagged to start, it sends play or seek notifications and fills the client buffer;
 * otherwise it computes how far ahead of the wall clock to write and chooses video and audio skip
 * filters from client acknowledgements. seek(), pause(), reset() and shutdown() change the shared
 * PlaylistCursor, reader and index under the stream's monitor, so the next play() acts on them.
 * Each call that writes bytes records a PlaylistTracker on the client's write listener; the
 * acknowledged tracker later gives the client's lag and the count of pending playback starts.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most mutable state (cursor, reader, playlistIndex, playlistEnded, pendingPlayStop) is read and
 * changed while holding the host stream object's monitor, while bufferTime has its own lock, so
 * calls from other threads must take the same monitors before touching these fields.
 */
public class PlaylistPlayer
{
    /** Normal playlist seek target mode */
	public static final int SEEKTYPE_NONE = 0;
	/** Playlist seek target mode performing seek operation */
	public static final int SEEKTYPE_SEEK = 1;
	/** Playlist seek target mode performing unpause operation */
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	/** Playlist of files to play */
	private Playlist playlist = null;
	/** Reader for current streamfile in the playlist */
	private IMediaReader reader = null;
	
	/** Playlist cursor to track current state */
	private PlaylistCursor cursor = new PlaylistCursor();

	/** Host stream for this playlist */
	private IMediaStream stream = null;
	
	/** Current playlist index */
	private int playlistIndex = 0;
	/** True if reached end of current playlist */
	private boolean playlistEnded = false;
	
	/** Buffer used to send packets to host viewer */
	private byte[] chunkBuffer = null;
	/** Header used to send packets to host viewer */
	private int[] packetHeader = null;
	
	/** Guards bufferTime */
	private Object bufferTimeLock = null;
	/** Viewer buffer time in milliseconds */
	private int bufferTime = 0;
	
	/** When false, stream play has been shutdown */
	private boolean running = true;
	
	/** Dynamic buffering setting */
	private boolean dynamicBuffering = true;
	
	/** Defers sending a playstop notification */
	private boolean pendingPlayStop = false;

	/** When true, the video and audio skip filters are never applied */
	private boolean skipFilterAdjust = false;
	/** Low video skip threshold */
	private int lowThreshold = 1000;
	/** Medium video skip threshold */
	private int mediumThreshold = 2000;
	/** High video skip threshold */
	private int highThreshold = 3000;
	/** Audio skip threshold */
	private int audioThreshold = 3000;
	/** Minimum packet sequence count before skipping video */
	private int minSeqCount = 2;
	
	/** Initial readahead buffer time */
	private int initialBufferTime = 2000;
	/** Initial minimum readahead buffer time, used when adjusting readahead dynamically */
    private int initialMinBuffer = 2000;
    /** Initial minimum readahead buffer to consider falling behind, used with 'initialMinBuffer' to adjust readahead dynamically */
    private int initialMinBufferAdj = 1000;
    
    /** Current readahead buffer time */
    private int currentBufferTime = 0;
    /** Current "minimum" readahead buffer time, adjusted dynamically when 'dynamicBuffering' is true */
    private int minBufferTime = 0;
    /** Current "falling behind" threshold, adjusted dynamically when 'dynamicBuffering' is true */
    private int minBufferTimeAdj = 0;
    /** Max allowed file readahead in milliseconds */
	private int maxLookahead = 8000;
	
	/** Counter used to number PlaylistTracker instances */
	private long sequenceCounter = 0;
	/** Sequence number of the tracker created at the last playback start */
	private long lastTrackerTC = -1;
	/** Most recently sent tracker; older ones are linked through next */
	private PlaylistTracker trackerHead = null;
	
	/** The video filter value last used by the playlist play method (for reporting) */
	private int lastVideoFilter = 7;

	private long pendingTC = 0;
	
	/** Max pending playback-start trackers before a seek or unpause is refused; 0 disables the check */
	private int maxConcurrentStreams = 4;
	
	/**
	 * Holds one switchName request until play() takes it; play() reads the name and extension to
	 * open the replacement reader and rename the current node in place.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String oldName = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		public PlaylistSwitch(String name,String oldName,String streamExt,String queryStr,double playStart,double playLen,int playReset)
		{
			this.name = name;
			this.oldName = oldName;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		public String toString()
		{
			// Builds a label from the target name placed between two constant text pieces.
			return FileChunk.equals(171 / 55, "")+name+Base64.copyValueOf("", 1046 / 177);
		}
	}
	
	/**
	 * Records what one play() call wrote: total bytes, first and last timecode, the viewer buffer
	 * time then in force, and whether it marks a playback start (audioOnly true). Trackers form a
	 * newest-first list from trackerHead through next, and one is attached to each write so client
	 * acknowledgements can be matched back to it.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean audioOnly = false;
		int bufferTime = 0;
		PlaylistTracker next = null;
		public PlaylistTracker()
		{
			// Sequence numbers come from the outer player's counter, so within one player they
			// strictly increase; comparing them tells which trackers are newer than the one the
			// client acknowledged.
			sequence = ++sequenceCounter;
		}
	}
	
	/** Contains a pending playlist switch request that will be processed on the next play() call */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/** enables "burst" mode playback support */
	private boolean burstEnabled = false;
	/** enables "burst" mode on start of playback */
	private boolean burstOnStart = true;
	/**
	 * Cleared on the first play() call that reaches an open reader, so burst capability is tested
	 * once per player.
	 */
	private boolean firstPlay = true;
	
	/**
	 * Reads tuning values from the stream's properties, each falling back to the field default,
	 * then maps two optional seek-mode strings onto cursor seek targets. The general seek string,
	 * trimmed and compared without case, picks one of three target pairs (1 with video 3, 3 with
	 * video 2, 4 with video 1); any other value is logged as an error and leaves the cursor
	 * defaults. The separate video-target string is handled afterwards, so it overrides only the
	 * video target chosen by the first string.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		bufferTimeLock = new Object();
		synchronized (this.stream)
		{
			this.playlistIndex = 0;
			this.playlistEnded = false;
			// Marks the first stream so the first play start is reported differently; play()
			// passes the negation of this flag to sendPlayStart and clears it after the first
			// start.
			this.cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		// The logger is kept only when debug is enabled, so the string building for the debug
		// lines below runs only in that case.
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		        
        if (this.stream != null)
        {
	        WMSProperties props = this.stream.getProperties();
	        String seekTypeStr = props.getPropertyStr(FileChunk.equals(420 / 131, ""),null);
	        String videoSeekTargetStr = props.getPropertyStr(Base64.copyValueOf("", 31 * 49),null);
	        
	        skipFilterAdjust = props.getPropertyBoolean(FileChunk.equals(37 - -56, ""), skipFilterAdjust);
	        lowThreshold = props.getPropertyInt(FileChunk.equals(69 + 44, ""), lowThreshold);
	        mediumThreshold = props.getPropertyInt(FileChunk.equals(106 - 30, ""), mediumThreshold);
	        highThreshold = props.getPropertyInt(FileChunk.equals(12 - 48, ""), highThreshold);
	        // Seeding the audio threshold with the high threshold makes the configured high value
	        // its default when no separate audio value is set.
	        audioThreshold = highThreshold;
	        audioThreshold = props.getPropertyInt(Base64.copyValueOf("", 3 - 37), audioThreshold);
	        minSeqCount = props.getPropertyInt(Base64.copyValueOf("", 55 + 19), minSeqCount);
	        maxConcurrentStreams = props.getPropertyInt(FileChunk.equals(88 + 71, ""), maxConcurrentStreams);
	        
	        initialBufferTime = props.getPropertyInt(Base64.copyValueOf("", -14 - 39), initialBufferTime);
	        initialMinBuffer = props.getPropertyInt(Base64.copyValueOf("", 46 - 56), initialMinBuffer);
	        initialMinBufferAdj = props.getPropertyInt(FileChunk.equals(88 + 65, ""), initialMinBufferAdj);
	        maxLookahead = props.getPropertyInt(Base64.copyValueOf("", 397 / 58), maxLookahead);
	        burstOnStart = props.getPropertyBoolean(FileChunk.equals(20 - 53, ""), burstOnStart);
	        
	        // The current buffer values start from the configured initial ones; play() resets them
	        // to the same values again at every playback start.
	        currentBufferTime = initialBufferTime;
			minBufferTime = initialMinBuffer;
			minBufferTimeAdj = initialMinBufferAdj;
	        
	        if (logger != null)
	        {
		        logger.debug(FileChunk.equals(3 * 17, "")+skipFilterAdjust);
		        logger.debug(Base64.copyValueOf("", 53 * 15)+lowThreshold);
		        logger.debug(Base64.copyValueOf("", 120 + 4)+mediumThreshold);
		        logger.debug(FileChunk.equals(1549 / 222, "")+highThreshold);
		        logger.debug(Base64.copyValueOf("", 74 + 25)+audioThreshold);
		        logger.debug(Base64.copyValueOf("", 493 / 130)+minSeqCount);
		        logger.debug(Base64.copyValueOf("", 35 * 33)+maxConcurrentStreams);
		        logger.debug(FileChunk.equals(68 + 8, "")+initialBufferTime);
		        logger.debug(Base64.copyValueOf("", -41 - -11)+initialMinBuffer);
		        logger.debug(Base64.copyValueOf("", 31 - -17)+initialMinBufferAdj);
		        logger.debug(FileChunk.equals(772 / 126, "")+maxLookahead);
	        }
	        
	        if (seekTypeStr != null)
	        {
	    		if (seekTypeStr.trim().equalsIgnoreCase(Base64.copyValueOf("", 94 + 57)))
	    		{
	    			cursor.setSeekTarget(1);
	    			cursor.setSeekVideoTarget(3);
	    		}
	    		else if (seekTypeStr.trim().equalsIgnoreCase(Base64.copyValueOf("", 62 - 3)))
	    		{
	    			cursor.setSeekTarget(3);
	    			cursor.setSeekVideoTarget(2);
	    		}
	    		else if (seekTypeStr.trim().equalsIgnoreCase(FileChunk.equals(-65 - 55, "")))
	    		{
	    			cursor.setSeekTarget(4);
	    			cursor.setSeekVideoTarget(1);
	    		}
	    		else
	    		{
	    			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(23 + 16, "")+seekTypeStr);
	    		}
	    		
	    		if (logger != null)
	    			logger.debug(FileChunk.equals(41 * 7, "")+seekTypeStr);
	        }
	        
	        // This value is compared without trimming, unlike the general seek string, so
	        // surrounding spaces make it fall through to the error log.
	        if (videoSeekTargetStr != null)
	        {
	        	if (videoSeekTargetStr.equalsIgnoreCase(FileChunk.equals(-42 - -24, "")))
	        		cursor.setSeekVideoTarget(3);
	        	else if (videoSeekTargetStr.equalsIgnoreCase(Base64.copyValueOf("", 51 * 19)))
	        		cursor.setSeekVideoTarget(1);
	        	else if (videoSeekTargetStr.equalsIgnoreCase(Base64.copyValueOf("", 9 * 47)))
	        		cursor.setSeekVideoTarget(2);
	        	else
	        		WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 57 * 19)+videoSeekTargetStr);
	        	
	        	if (logger != null)
	        		logger.debug(FileChunk.equals(11 * 55, "")+videoSeekTargetStr);
	        }
        }
 	}
	
	/**
	 * Burst mode is considered possible only for a stream with a client whose version test returns
	 * zero or more; a stream without a client yields false. play() calls this once, on the first
	 * call, and only when burstOnStart is set.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVersion[] = new int[] {};
			if (client.testFlashVersion(flashVersion) >= 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start marker bytes before a block of packets when burst is
	 * enabled; write errors are swallowed so a failing output does not stop the packet writing
	 * that follows.
	 */
	protected void sendBurstStart(OutputStream os, IMediaStream stream)
	{
		if (burstEnabled)
		{
			byte[] buf = stream.getBurstStartStop(true);
			
	        try
	        {
	        	os.write(buf);
	        }
	        catch(Exception e)
	        {}       
		}        
	}

	/**
	 * Writes the burst-stop marker that closes the block opened by sendBurstStart, with the same
	 * enable check and swallowed write errors.
	 */
	protected void sendBurstEnd(OutputStream os, IMediaStream stream)
	{
		if (burstEnabled)
		{
			byte[] buf = stream.getBurstStartStop(false);
			
	        try
	        {
	        	os.write(buf);
	        }
	        catch(Exception e)
	        {}        
		}
	}
	
	/**
	 * Tells the play instance to re-open {@link #reader} using the specified name.
	 * The request is only processed in the play() method.
	 * @param name the name to switch to
	 * @param streamExt the media extension to switch to
	 */
	public void switchName(String name,String oldName,String streamExt,String queryStr,double playStart,double playLen,int playReset)
	{
		// A newer request replaces one play() has not taken yet; play() removes it with
		// getAndSet(null), so each stored request is acted on at most once.
		pendingSwitch.set(new PlaylistSwitch(name,oldName,streamExt,queryStr,playStart,playLen,playReset));
	}

	
	/**
	 * Stores a pointer to the currently active playlist node for log reporting.
	 * @param node the currently active node
	 * @see #removeNodeLogValue
	 * @see #getNodeLogValue
	 */
	private final void putNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 114 + 28),node);
	}
	
	/**
	 * Fetches the playlist node stored for log reporting, falling back to the current playlist node.
	 * @return the currently active node
	 * @see #removeNodeLogValue
	 * @see #putNodeLogValue
	 */
	private final PlaylistNode getNodeLogValue()
	{
		PlaylistNode node = null;
		
		if (node == null)
			node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 390 / 112));

		if (node == null)
			node = playlist.get(playlistIndex);
		
		return node;
	}

	/**
	 * Removes the log value for the currently active playlist node. Called after each
	 * {@link #putNodeLogValue} call.
	 * @see #getNodeLogValue
	 * @see #putNodeLogValue
	 */
	private final void removeNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(49 * 63, ""));
	}	

	/**
	 * Grows the shared chunk buffer only when it is missing or smaller than needed, and never
	 * shrinks it. A buffer of 4096 bytes stays when 128 is needed; when it is replaced, the old
	 * contents are not copied.
	 */
	private final void ensureChunkBuffer(int neededLen)
	{
		boolean createBuffer = false;
		
		if (chunkBuffer == null)
			createBuffer = true;
		else if (chunkBuffer.length < neededLen)
			createBuffer = true;
		
		if (createBuffer)
			chunkBuffer = new byte[neededLen]; 		
	}
	
	/**
	 * Under the stream monitor, sets the cursor's interrupt flag and clears running, so play(),
	 * length(), size() and updateLoggingValues() stop at their next break-loop or running check.
	 * It then closes and drops the reader.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * With force, rewinds to the first node, drops the reader and the tracker list, resets the
	 * last timecode to 0, and flags the cursor so the next start sends a reset notification and is
	 * treated as a first stream. Without force, it only clears playlistEnded, so play() resumes at
	 * the current index.
	 */
	public void reset(boolean force)
	{
		synchronized (stream)
		{
			if (force)
			{
				playlistIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTC = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			playlistEnded = false;
		}
	}
	
	/**
	 * Flags the cursor so the next play() call runs the start branch and performs an initial
	 * buffer fill.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);			
		}
	}
	
	/**
	 * Sends the reader's metadata at timecode tcAdjust. It first writes one data message (type 18)
	 * built by ResponseFunction with a single property, then writes each metadata buffer as its
	 * own type 18 packet. Each buffer's byte count is added to packetCntQueue[4] and one is added
	 * to packetCntQueue[5], so the array needs at least six slots. Returns the total bytes
	 * written, or 0 when there is no reader.
	 */
	public int sendMetadata(OutputStream os,long[] packetCntQueue,AMFObj pktAMFObj,long tcAdjust)
	{
		if (reader == null)
			return 0;
		
		int sentPacketLength = 0;
		
		List<ByteBuffer> metaBufferList = reader.getMetadata();
		if (metaBufferList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);
			
			byte[] metabuf = null;
			int metalen = 0;
			
			ResponseFunction f0 = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			f0.createSeekMessage(Base64.copyValueOf("", 35 - 16));
			f0.setSrc(stream.getSrc());
			f0.setType(18);
			f0.setTimecode(tcAdjust); 
	        AMFDataObj seekRequestObj = new AMFDataObj();
	        seekRequestObj.put(FileChunk.equals(13 * 51, ""), new AMFDataItem(Base64.copyValueOf("", 55 * 25)));
	        f0.addBody(seekRequestObj);
	        sentPacketLength += f0.write(os, true, chunkSize);
			
			for(ByteBuffer metaBuffer : metaBufferList)
		    {
		    	// The whole backing array is sent regardless of the buffer's position and limit,
		    	// and array() needs a heap buffer with an accessible array.
		    	metabuf = (byte[])metaBuffer.array();
		    	metalen = metabuf.length;
		    	
		    	packetHeader[0] = 18;
		    	packetHeader[1] = metalen;
		    	// Only the low 32 bits of the timecode fit the packet header; for example
		    	// 0x100000010 is sent as 0x10.
		    	packetHeader[2] = (int)(tcAdjust & 0xFFFFFFFFL);
		    	
		    	int amt = StreamUtils.directOutput(metabuf,packetHeader,true,stream.getSrc(),os,pktAMFObj,chunkBuffer,chunkSize);
		    	sentPacketLength += amt;
		    	
		        packetCntQueue[4] += amt;
		        packetCntQueue[5] += 1;
		    }
		}
		
		return sentPacketLength;
	}
	
	/**
	 * Ends the current node and advances to the next one, or finishes the playlist.
	 */
	private final int sendStreamEnd(OutputStream os,PlaylistNode node) 
	{
		return finishNode(os,node,true);
	}
		
	/**
	 * Does nothing once playlistEnded is set. With doCycle it logs the play stop once, notifies
	 * the stream, and moves playlistIndex forward. After the last node it sends an empty audio
	 * packet and, if a start is pending, a completion status and a play stop; it then clamps the
	 * index and marks the playlist ended. Before the last node it sends an empty audio packet and
	 * a transition status, then drops the reader so the next play() opens the following node.
	 * Without doCycle it only sends the pending play stop and resets the cursor, leaving the index
	 * unchanged.
	 */
	private final int finishNode(OutputStream os,PlaylistNode node,boolean doCycle) 
	{
		String name = node.getName();
		int sentPacketLength = 0;
		
		if (!playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			int chunkSize;
			if (doCycle)
			{
				// only log play stop if last play message was a start
				if (stream.isSendPlayStopLogEvent())
				{
					putNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.copyValueOf("", -11 - 59), "", 200,name);
					removeNodeLogValue();
					
					stream.notifyActionStop();
					
					stream.setSendPlayStopLogEvent(false);
				}
				
				chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);
				
				playlistIndex++;
				if (playlistIndex >= playlist.size())
				{
					// Converts the node-local last timecode to playlist-wide time by adding the
					// node's start offset; a last TC of 5000 in a node whose offset is 12000 stops
					// at 17000.
					long streamTCStop = cursor.getLastTC() + cursor.getStartTCOffset();
					boolean pendPlayStop = pendingPlayStop;
					pendingPlayStop = false;
					
					if (logger != null)
						logger.debug(FileChunk.equals(-16 - -26, "")+cursor.getLastTC()+Base64.copyValueOf("", 457 / 146)+streamTCStop);
					
					// Header for an empty audio packet (type 8, length 0) stamped with the stop
					// timecode, sent before the status messages.
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(streamTCStop & 0xFFFFFFFFL);
					
					sentPacketLength += StreamUtils.directOutput((byte[])null,packetHeader,true,stream.getSrc(),os,stream.getRespAMFAudioObj(),chunkBuffer,chunkSize);
					
					if (pendPlayStop)
					{
						sentPacketLength += stream.sendPlayStatus(os, streamTCStop, 2, 0, 0);
						
						if (logger != null)
							logger.debug(FileChunk.equals(1 - -49, "")+cursor.getLastTC()+FileChunk.equals(961 / 164, "")+streamTCStop);
						
						sentPacketLength += stream.sendPlayStop(os, streamTCStop, name);
					}
	
					// The index is clamped back to the last node so later calls such as pause(),
					// length() or size() still find a node at playlistIndex.
					playlistIndex = playlist.size() - 1;
					playlistEnded = true;
				}
				else
				{
					long streamTCStop = cursor.getLastTC() + cursor.getStartTCOffset();
					// Cleared here because the next node's playback start sends its own play-start
					// message rather than a play stop for this node.
					pendingPlayStop = false;
					
					if (logger != null)
						logger.debug(FileChunk.equals(8 + 48, "")+cursor.getLastTC()+FileChunk.equals(44 + 25, "")+streamTCStop);
					
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(streamTCStop & 0xFFFFFFFFL);
						
					sentPacketLength += StreamUtils.directOutput((byte[])null,packetHeader,true,stream.getSrc(),os,stream.getRespAMFAudioObj(),chunkBuffer,chunkSize);
										
					sentPacketLength += stream.sendPlayStatus(os, streamTCStop, 1, 0, 0);
					
					if (reader != null)
						reader.close();
					reader = null;

					// Resetting the cursor and requesting absolute audio, video and broadcast
					// timecodes makes the next node's first packets carry full timecodes, and the
					// start flag makes the next play() run the start branch for it.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else {
				long streamTCStop = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean pendPlayStop = pendingPlayStop;
				pendingPlayStop = false;
				
				if (pendPlayStop)
				{
					if (logger != null)
						logger.debug(Base64.copyValueOf("", -19 - 44)+cursor.getLastTC()+FileChunk.equals(23 * 43, "")+streamTCStop);
					sentPacketLength += stream.sendPlayStop(os, streamTCStop, name);
				}
				cursor.reset();
			}
		}
		
		return sentPacketLength;
	}

	/**
	 * Creates the reader without opening the file; callers open it themselves, and play() does so
	 * under the stream monitor.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node,false);
	}
	
	/**
	 * Looks up a reader by the node's lower-cased extension and initialises it with the
	 * application's storage path. It opens the file only when openFile is set, and returns null
	 * when the factory has no reader for the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node,boolean openFile)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		
		IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        	String name = appInstance.getStreamStoragePath();

			reader.init(appInstance, stream, node.getStreamExt(), name, node.getName());
			
			if (openFile)
				reader.open(name, node.getName());
		}

		return reader;
	}
	 
	/**
	 * Computes a node's playable length in milliseconds and caches its start and stop timecodes on
	 * the node, so a temporary reader is opened, seeked and closed only for values not yet cached.
	 * The start is where a mode-1 seek to playStart lands, or 0. The stop is where a mode-4 seek
	 * to playStart plus playLen lands, or the file duration when playLen is not positive. For
	 * example, a start landing at 9800 and a stop at 15040 give 5240; a negative difference gives
	 * 0.
	 */
	private final long computeNodeDuration(PlaylistNode node) 
	{
		long duration = 0;
		long startTC = 0;
		long stopTC = 0;
		
		IMediaReader seekReader = null;
		
		if (!node.isStartTCValid())
		{
			startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (seekReader == null)
					seekReader = createReader(node,true);
				PlaylistSeekResult seekResult = seekReader.seek(startTC, 1);
				
		    	if (seekResult != null)
		    		startTC = seekResult.getResultTimecode();
		    	
				if (seekReader != null)
					seekReader.close();
				seekReader = null;
			}
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			stopTC = 0;
	    	if (node.getPlayLen() > 0)
	    	{
				long startTC2 = 0;
				if (node.getPlayStart() > 0)
					startTC2 = Math.round(node.getPlayStart());
				// The stop target is built from the requested playStart, not from the adjusted
				// start, so a playStart of 10000 with playLen 5000 seeks to 15000.
				stopTC = startTC2 + Math.round(node.getPlayLen());
				if (seekReader == null)
					seekReader = createReader(node,true);
				PlaylistSeekResult seekResult = seekReader.seek(stopTC, 4);
				
		    	if (seekResult != null)
		    		stopTC = seekResult.getResultTimecode();
		    	
				if (seekReader != null)
					seekReader.close();
				seekReader = null;
	    	}
	    	else
	    	{
	        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	        	String name = appInstance.getStreamStoragePath();

	        	if (seekReader == null)
	    			seekReader = createReader(node,true);
	    		
	        	stopTC = seekReader.getDuration();
	        	
				if (seekReader != null)
					seekReader.close();
				seekReader = null;
	    	}
			node.setStopTC(stopTC);
		}
    	
    	duration = node.getStopTC() - node.getStartTC();
    	if (duration < 0)
    		duration = 0;
    	return duration;
	}

	/**
	 * Returns the value to add to a node-local timecode to get the playlist-wide timecode. It sums
	 * the durations of all earlier nodes and subtracts the target node's start timecode, which the
	 * caller should have set before. Earlier durations of 30000 and 20000 with a target start of
	 * 5000 give 45000, so local time 5000 maps to 50000.
	 */
	public long getNodeOffset(Playlist playlist,int targetNodeIdx)
	{
		long durationTC = 0;
		for(int i=0;i<targetNodeIdx;i++)
		{
			PlaylistNode node = this.playlist.get(i);			
			long duration = computeNodeDuration(node);
			durationTC += duration;
		}
		
		durationTC -= this.playlist.get(targetNodeIdx).getStartTC();
		
		return durationTC;
	}
	
	/**
	 * Creates a tracker, using up a sequence number, only when none is passed in, and sets the
	 * audio flag only then. In play(), the tracker made at a playback start (flag true) is
	 * therefore reused as the tracker recorded at the end of that same call.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker pt,boolean isAudio)
	{
		if (pt == null)
		{
			pt = new PlaylistTracker();
			pt.audioOnly = isAudio;
		}
		
		return pt;
	}
	
	/**
	 * Counts playback-start trackers the client has not yet acknowledged. It takes the sequence of
	 * the tracker attached to the client's last acknowledged write (or -1 when none is found) and
	 * walks the list from the entry after the head, stopping at the first older tracker. With
	 * trackers 9(start), 8, 7(start), 6 and an acknowledged 7, only 7 is counted, since 9 is the
	 * head. Exceptions are logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int ptCount = 0;
		
		try
		{
			long trackerSeq = -1;
			
			if (stream != null)
			{
				String uniqueName = FileChunk.equals(1462 / 244, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastPacketTrackedItem = writeListener.getLastTracker();
						if (lastPacketTrackedItem != null)
						{
							PlaylistTracker pt = (PlaylistTracker)lastPacketTrackedItem.getInfo(uniqueName);
							if (pt != null)
								trackerSeq = pt.sequence;
						}
					}
				}
			}
			
			// count trackers not yet acknowledged by the client
			if (trackerHead != null)
			{
		        PlaylistTracker currPT = trackerHead.next;
		        while(currPT != null && currPT.sequence >= trackerSeq)
		        {
		        	if (currPT.audioOnly)
		        		ptCount++;
		        	currPT = currPT.next;
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(51 - -45, "")+e.toString());
		}
		
		return ptCount;
	}
	
	/**
	 * Runs one pass of playback for the current node and returns the number of bytes written. A
	 * start pass sends play, seek or unpause notifications, resets the cursor, and fills the
	 * client buffer up to the buffer time. A steady pass works out a write-ahead window from the
	 * wall clock and the client's last acknowledged tracker, sets the skip filters, and writes
	 * packets up to it. Every break out of the playLoop block lands before leaveReader, and a
	 * tracker is recorded whenever bytes were written.
	 */
	public int play(IMediaStream stream,OutputStream os,AMFObj amfObjAudio,AMFObj amfObjVideo,AMFObj amfObjData,long[] packetCntQueue)
	{
        int sentPacketLength = 0;

		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		synchronized (this.stream)
		{
			if (cursor.isBreakLoop() || !running)
				return 0;
			// Entered under the same monitor that shutdown and seek use; the matching leaveReader
			// call comes after the labelled block.
			cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		// The chunk size is refreshed from the client on every call, so the chunk buffers and
		// writes below use the client's current setting.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		int logNodeVideoFilter = -1;
		long logNodeTCFilterOffset = -1;
		long logNodeVideoTCFilterOffset = -1;
		long logNodeSeqCount = -1;
    	PlaylistTracker laptCurrentNode = null;
    	PlaylistReaderWriteResults writeResults = null;
    	ClientWriteListener writeListener = client.getWriteListener();
    	// Key under which this stream's trackers are stored on and fetched from the client's write
    	// listener.
    	String uniqueName = FileChunk.equals(55 * 17, "") + stream.getSrc();
    	
		PlaylistNode node = playlist.get(playlistIndex);

		playLoop:
		if (node != null) 
		{
	    	if (reader == null)
	    		reader = openReader(node);
				
	    	if (reader != null)
	    	{
	        	// Opening happens under the stream monitor after a fresh break check, so a
	        	// concurrent shutdown or seek cannot interleave with the open.
	        	if (!reader.isOpen())
	        	{
	        		synchronized (this.stream)
	        		{
	    				if (cursor.isBreakLoop() || !running)
	    					break playLoop;

	        			cursor.reset();
	        			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
	        			String name = appInstance.getStreamStoragePath();
		            	try
		            	{
							reader.open(name, node.getName());

		    				cursor.setStartPlaying(true);

			            	// The not-found message is sent once per node; the node flag stops
			            	// repeats when play() is called again for the same missing file.
			            	if (!reader.isOpen() && !node.isSentStreamNotFound())
			            	{
			            		sentPacketLength += this.stream.sendStreamNotFound(node.getName());
			            		node.setSentStreamNotFound(true);
			            	}
		            	}
		            	catch(Exception e)
		            	{
		            		WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.equals(98 + 63, "")+name+""+node.getName()+FileChunk.equals(-3 - -13, "")+e.toString());
		            		e.printStackTrace();
		            	}
		            	
						// A file that cannot be opened ends the node through sendStreamEnd, which
						// moves playback on to the next node or finishes the playlist.
						if (!reader.isOpen())
						{
							sentPacketLength += sendStreamEnd(os,node);
							break playLoop;
						}
	        		}
	        	}

	        	PlaylistWriteControl writeControl = cursor.getWriteControl();
	        	// The write control is reset on every call so filters and limits from the previous
	        	// pass do not carry over.
	        	writeControl.reset();
	    		
            	writeResults = cursor.getWriteResults();
            			
            	FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
        		boolean isFastPlay = fastPlaySettings != null;
        		// A play-reset value above 1 is passed on to the reader's packet writes.
        		boolean resetPlay = node.getPlayReset() > 1;
            			
        		boolean rtpMode = this.stream.getClient().getProtocol() == 1;
    		
        		// burst capability is checked once, on the first play call
        		if (firstPlay)
        		{
        			if (burstOnStart)
        				burstEnabled = isBurstCapable(this.stream);	
        			firstPlay = false;
        		}		
        		
        		// a pending switch sends the current file up to the switch point, then continues from the new file
        		PlaylistSwitch pendingSwitchPS = pendingSwitch.getAndSet(null);
        		if (pendingSwitchPS != null)
        		{
                	PlaylistNode switchNode = new PlaylistNode();
                	switchNode.setName(pendingSwitchPS.name);
					switchNode.setStreamExt(pendingSwitchPS.streamExt);
                	
                	IMediaReader switchReader = createReader(switchNode,true);
                	
	            	if (switchReader != null)
	            	{
	            		long lastTC = cursor.getLastTC();
	            		long lastVTC = cursor.getLastVideoTC();
	            		if (lastTC <= 0)
	            		{
	            			// The node is renamed in place so later reopening and logging refer to
	            			// the new file.
	            			node.setName(pendingSwitchPS.name);
	            			node.setStreamExt(pendingSwitchPS.streamExt);

	            			if (reader != null)
	            				reader.close();
	            			reader = switchReader;
	            			switchReader = null;
		            	}
	            		else if (lastVTC > 0)
	            		{
	            			if (logger != null)
	            				logger.debug(FileChunk.equals(123 - 98, "")+lastVTC);
	            		    		 
		            		PlaylistSeekResult switchSeekResult = switchReader.seek(lastVTC, 2);
		            		if (switchSeekResult != null)
		            		{
								IMediaReaderStreamPosition videoPos = switchSeekResult.getVideoStreamPos();
								if (videoPos != null)
								{
									long resultVTC = switchSeekResult.getResultVideoTimecode();
									if (logger != null)
										logger.debug(Base64.copyValueOf("", 5 - -6)+lastVTC+""+resultVTC);
									 
					            	// With the last video at 12000 and the new file landing at
					            	// 12400, the old file is written up to 12400 so the new file
					            	// picks up without a gap.
					            	writeControl.setMaxTC(resultVTC);

					                sentPacketLength += reader.writePackets(stream,os,amfObjAudio,amfObjVideo,amfObjData,cursor,writeControl,writeResults,packetCntQueue,fastPlaySettings,resetPlay);
					                cursor.incSendSeqCount();

					            	if (writeControl.getVideoFilter() != 7)
							        	cursor.setWaitForKeyFrame(true);

					                if (cursor.isDelayedFillBuffer())
					                	cursor.setDelayedFillBuffer(false);
								    
						    		if (logger != null)
						    			logger.debug(FileChunk.equals(54 + 55, ""));
						    		
					            	node.setName(pendingSwitchPS.name);
									node.setStreamExt(pendingSwitchPS.streamExt);

					            	if (reader != null)
					            		reader.close();
			            			reader = switchReader; 
					            	switchReader = null;
			            			
			            			// The adopted reader continues from the video position its
			            			// seek found, and clearing the sample descriptions lets the
			            			// next packets resend codec configuration.
			            			reader.setStreamPosition(videoPos);
			            			this.stream.sendVODPlaySwitch(os, pendingSwitchPS.name, resultVTC);
			            			cursor.resetSampleDesc();
								}
		            		}
	            		}
	            	}
	            	// Reached whenever the new reader was not adopted, so an unused switch reader
	            	// is closed here.
	            	if (switchReader != null)
	            		switchReader.close();
	            	switchReader = null;
            	}
	        	
            	boolean bufferFilled = false;
            	boolean fillBuffer = false;
            	boolean zeroLengthPacket = false;
            	IMediaReaderStreamPosition initStreamPos = null;
            	
            	if (cursor.isStartPlaying())
            	{
	            	synchronized (this.stream)
	            	{
	    				if (cursor.isBreakLoop() || !running)
	    					break playLoop;

	    				cursor.setFastPlaySettings(fastPlaySettings);
	    				
	            		// A forced reset is announced once, on the next start, before any play
	            		// messages.
	            		if (cursor.isPlaylistReset())
	            		{
	            			sentPacketLength += this.stream.sendPlayReset(os,node.getName());
	            			cursor.setPlaylistReset(false);
	            		}
	            		
	            		long switchStartTC = 0;

                    	int seekType = cursor.getSeekType();
                    	switch(seekType)
                    	{
                    		case PlaylistPlayer.SEEKTYPE_NONE:
                    			// A plain start seeks to the node's playStart with mode 1. A null
                    			// seek result rewinds the file and starts at 0.
                    			if (node.getPlayStart() > 0 || node.getDuration() == 0)
                        		{
                        			switchStartTC = Math.round(node.getPlayStart());

		                    		long seekBeginTime = System.currentTimeMillis();
                        			
                        			PlaylistSeekResult psr = reader.seek(switchStartTC,1);

        		                	long seekEndTime = System.currentTimeMillis();
        		                	
        		                	if (psr == null)
                        			{
                        				switchStartTC = 0;
                        				reader.rewind();
                        			}
                        			else
                        			{
                        				switch(cursor.getSeekTarget())
                        				{
                        					// Target 1 prefers the video position when it is
                        					// valid, so playback starts at a video timecode. The
                        					// video position is kept for a generated keyframe only
                        					// when the node's play length is exactly 0.
                        					case 1:
                        					{
                        						IMediaReaderStreamPosition videoPos = psr.getVideoStreamPos();
                        						if (videoPos == null || !videoPos.isValid())
                        						{
	                        						switchStartTC = psr.getResultTimecode();
		                        					reader.setStreamPosition(psr.getStreamPos());
                        						}
                        						else
                        						{
                        							switchStartTC = psr.getResultVideoTimecode();
		                        					reader.setStreamPosition(psr.getVideoStreamPos());
                        						}
                        						initStreamPos = null;
		                        				if (node.getPlayLen() == 0)
		                        					initStreamPos = videoPos;
                        						break;
                        					}
                            				// Targets 3 and 4 start from the general seek position
                            				// and keep the video position, so play() can first
                            				// generate a keyframe there.
                            				case 3:
                    							switchStartTC = psr.getResultTimecode();
                    							initStreamPos = psr.getVideoStreamPos();
	                        					reader.setStreamPosition(psr.getStreamPos());
                            					break;
                            					
                            				case 4:
                    							switchStartTC = psr.getResultTimecode();
                    							initStreamPos = psr.getVideoStreamPos();
	                        					reader.setStreamPosition(psr.getStreamPos());
                            					break;
                            					
                            				default:
                            					break;
                        				}
                        			}

        		                	if (logger != null)
        		                		logger.debug(Base64.copyValueOf("", 31 * 25)+(seekEndTime-seekBeginTime)+Base64.copyValueOf("", 73 - 57)+switchStartTC);
        		                	
        		                	cursor.setSeekReqLocation(switchStartTC);
                	    			cursor.setSeekResLocation(switchStartTC);
                    			}
                    			
                    			// Keeps the playlist-wide start, computed with the cursor's
                    			// current offset, from going below zero.
                    			if (switchStartTC + cursor.getStartTCOffset() < 0)
                    				switchStartTC = -cursor.getStartTCOffset();
                    			
            	    			cursor.setFillBuffer(true);

                    			// The actual start is stored on the node so that getNodeOffset
                    			// subtracts it when computing the offset a few lines below.
                    			node.setStartTC(switchStartTC);
                    			cursor.setEndTC(-1);
                        		// An end of -1 means no limit. A positive play length sets the end
                        		// where a mode-4 seek to start plus length lands. A length of
                        		// exactly 0 marks a single-frame node that ends right after its
                        		// initial packets, and a negative length plays to the end of the
                        		// file.
                        		if (node.getPlayLen() > 0)
                            	{
                    				long switchEndTC1 = 0;
                        			if (node.getPlayStart() > 0)
                        				switchEndTC1 = Math.round(node.getPlayStart());
                            		long endTC = switchEndTC1 + Math.round(node.getPlayLen());
                            		
                            		PlaylistSeekResult psr = reader.seek(endTC,4);
                            		if (psr != null)
                            			endTC = psr.getResultTimecode();

                            		cursor.setEndTC(endTC);
                        			node.setStopTC(endTC);
                            	}
                        		else if (node.getPlayLen() == 0)
                        		{
                        			zeroLengthPacket = true;
                        		}
                        		
                        		cursor.setSendAbsVideoTC(true);
                    			cursor.setSendAbsBroadcastTC(true);		
                    			cursor.setSendAbsAudioTC(true);
                		
            	    			cursor.setStartTCOffset(getNodeOffset(playlist,playlistIndex));
            	    			
            	    			if (fastPlaySettings != null)
            	    			{
            	    				fastPlaySettings.setStartTC(switchStartTC);
            	    				fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
            	    			}
                    			
                    			// A start pending from the node the cursor last played gets its
                    			// play stop, log entry and action-stop notice before this node's
                    			// play start.
                    			if (pendingPlayStop)
                    			{
                    				PlaylistNode stopNode = cursor.getNode();
                    				if (stopNode != null)
	                    			{
										sentPacketLength += this.stream.sendPlayStop(os, -1, stopNode.getName());

										putNodeLogValue(stopNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.copyValueOf("", 949 / 254), "", 200,stopNode.getName());
										removeNodeLogValue();
										
										stream.notifyActionStop();
	                    			}
                    				pendingPlayStop = false;
                    			}
                    			
	                    		long streamTCPlay = switchStartTC + cursor.getStartTCOffset();
	        	            	sentPacketLength += this.stream.sendPlayStart(os, node.getName(), !cursor.isFirstStream(), streamTCPlay, cursor.getSeekTypes());
	        	            	
                    			// Set so that the next node end or the next start sends a play
                    			// stop for this node.
                    			pendingPlayStop = true;

                    			break;
                    		case PlaylistPlayer.SEEKTYPE_SEEK:
                    		case PlaylistPlayer.SEEKTYPE_UNPAUSE:
                    			// Seek and unpause start from the location seekInternal already
                    			// computed and stored on the cursor, together with its video
                    			// position for a keyframe.
                    			switchStartTC = cursor.getSeekResLocation();
                    			initStreamPos = cursor.getSeekVideoStreamPos();
                    			
                    			if (switchStartTC < 0)
                    				switchStartTC = 0;
                    			if (switchStartTC + cursor.getStartTCOffset() < 0)
                    				switchStartTC = -cursor.getStartTCOffset();
                    			// The client is told the playlist-wide position; a seek result of
                    			// 8000 in a node with offset 30000 is reported as 38000.
                    			long videoOffsetTC = switchStartTC + cursor.getStartTCOffset();
                    			
            	    			if (fastPlaySettings != null)
            	    			{
            	    				fastPlaySettings.setStartTC(switchStartTC);
            	    				fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
            	    			}
            	    			
            	    			if (seekType == PlaylistPlayer.SEEKTYPE_SEEK)
            	    				sentPacketLength += this.stream.sendPlaySeek(os, cursor.getSeekReqLocation(), videoOffsetTC,node.getName(),cursor.getSeekTypes());
            	    			else
	            	    			sentPacketLength += this.stream.sendUnpauseNotify(os, videoOffsetTC,node.getName(),cursor.getSeekTypes());
            	    			
            	    			pendingPlayStop = true;
            	    			break;
            	    		default:
            	    			break;
                    	}
                    	
                    	List<Integer> seekTypes = cursor.getSeekTypes();
						// Start events are logged only when no seek types are queued or the queue
						// includes a plain start, so a pure seek or unpause does not log a new
						// play start here.
						if (seekTypes.size() == 0 || seekTypes.contains(Integer.valueOf(PlaylistPlayer.SEEKTYPE_NONE)))
	            		{
	            			stream.notifyActionPlay(node.getName(),node.getPlayStart(),node.getPlayLen(),node.getPlayReset());
                			stream.setSendPlayStopLogEvent(true);		//  only log play stop if this is a start

                    		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 51 * 7),new Long(switchStartTC));

                    		putNodeLogValue(node);
	                		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.copyValueOf("", 55 + 6),"",200,node.getName());
	                		removeNodeLogValue();
	            		}
                
                		if (!client.isConnected())
                			break playLoop;
                		
                		// Buffer parameters go back to the configured initial values at every
                		// start. When the viewer has no positive buffer time, fixed tighter values
                		// of 1000, 1000 and 500 ms are used instead.
                		currentBufferTime = initialBufferTime;
                		minBufferTime = initialMinBuffer;
                		minBufferTimeAdj = initialMinBufferAdj;
                		if (getBufferTime() <= 0)
                		{
	                		currentBufferTime = 1000;
	                		minBufferTime = 1000;
	                		minBufferTimeAdj = 500;
                			WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.equals(16 - -10, ""));
                		}
	            		
	                	// Every per-start cursor field is cleared, and all last-timecode fields
	                	// are set to the start, so the window arithmetic in later calls measures
	                	// from this point.
	                	cursor.setLastAudioWasZero(false);
	                	
	                	cursor.resetPacketCounts();
	                	cursor.setNode(node);
	                	cursor.setLastAudioTC(switchStartTC);
		                cursor.setLastVideoTC(switchStartTC);
		                cursor.setLastBroadcastTC(switchStartTC);
		                cursor.setLastVideoFastTC(switchStartTC);
		                cursor.setLastTC(switchStartTC);
	                	cursor.setStartTC(switchStartTC);
	                	cursor.setFirstStream(false);
	                	cursor.setSeekType(PlaylistPlayer.SEEKTYPE_NONE);
	                	cursor.clearSeekTypes();
	                	cursor.setDelayedFillBuffer(false);
	                	cursor.setWaitForKeyFrame(false);
	                	cursor.setForceVideoTC(-1);
	                	cursor.setLastSendBufferTime(0);
	                	cursor.setSendSeqCount(0);
	                	cursor.setAudioSampleDesc(-1);
	                	cursor.setVideoSampleDesc(-1);
	                	cursor.setLastAudioCodecConfig(null);
	                	cursor.setLastVideoCodecConfig(null);
	                	
	                	playlistEnded = false;
	                	
	                	// The start tracker (audioOnly true) is created here, and its sequence
	                	// becomes lastTrackerTC. It is pushed onto the list at the end of this
	                	// call only if bytes were written.
	                	laptCurrentNode = ensureTracker(laptCurrentNode,true);
	                    lastTrackerTC = laptCurrentNode.sequence;
	        		    	
	                	reader.startPlayback();

	                	if (cursor.isSendAbsAudioTC())
	                	{
	                		if (!isFastPlay && this.stream.isReceiveAudio())
	                		{
		    	            	int chunkSize = cursor.getWriteControl().getChunkSize();
                    			ensureChunkBuffer(chunkSize);

                    			// An empty audio packet at the playlist-wide start gives the
                    			// client an absolute audio clock. A start of 5000 with offset
                    			// 30000 is stamped 35000, and negative sums are sent as 0.
                    			packetHeader[0] = 8;
			                	packetHeader[1] = 0;
			                	
							    packetHeader[2] = (int)(switchStartTC & 0xFFFFFFFFL);
		                		packetHeader[2] += cursor.getStartTCOffset();
		                		if (packetHeader[2] < 0)
		                			packetHeader[2] = 0;

                        		sentPacketLength += StreamUtils.directOutput((byte[])null,packetHeader,true,stream.getSrc(),os,amfObjAudio,chunkBuffer,chunkSize);
                        		// This packet counts as the first audio packet; the check after
                        		// the fill compares the audio count with 1 to see whether anything
                        		// else went out.
                        		writeResults.incAudioPackets();
	                		}

	                		cursor.setLastAudioTC(switchStartTC);
	                		cursor.setSendAbsAudioTC(false);
	                	}    	
	                	
	                	if (!isFastPlay)
	                	{
		                	long lastTC = switchStartTC + cursor.getStartTCOffset();
		                	if (lastTC < 0)
		                		lastTC = 0;
							sentPacketLength += sendMetadata(os,packetCntQueue,amfObjData,lastTC);
	                	}
	                	
	                	int bufferTimeA;
	                	// The viewer buffer is capped by the client's maximum set buffer time, so
	                	// 10000 with a maximum of 5000 becomes 5000. The value is stored as the
	                	// last sent buffer time for later growth checks.
	                	synchronized(bufferTimeLock)
	                	{
	                    	bufferTimeA = getBufferTime();
	                    	int packetMaxBufferTime = client.getMaximumSetBufferTime();
	                    	if (packetMaxBufferTime > 0 && bufferTimeA > packetMaxBufferTime)
	                    		bufferTimeA = packetMaxBufferTime;
	                    	cursor.setLastSendBufferTime(bufferTimeA);
	                	}
	            		// The initial fill passes every video frame (filter 7) and no audio
	            		// dropping. When playing and not single-frame, it writes up to start plus
	            		// the larger of the viewer buffer and currentBufferTime, then limits that
	            		// by the end timecode and maxLookahead. A start of 1000 with buffers of
	            		// 3000 and 2000 writes up to 4000.
	            		if (cursor.isFillBuffer())
	            		{
	                    	writeControl.setVideoFilter(7);
	            			writeControl.setAudioFilter(false);

	            			if (this.stream.isPlaying() && !zeroLengthPacket)
	            			{
	                			long sourceBufferTC = switchStartTC + Math.max(bufferTimeA, currentBufferTime);
	                        	if (cursor.getEndTC() >= 0 && sourceBufferTC > cursor.getEndTC())
	                        	{
	                        		sourceBufferTC = cursor.getEndTC();
	                    			if (sourceBufferTC > 0)
	                    				sourceBufferTC--;
	                        	}

	                			if (sourceBufferTC > maxLookahead)
	                				sourceBufferTC = maxLookahead;
	                			writeControl.setMaxTC(sourceBufferTC);
	            			}
	            			else
	            			{
	            				// When paused or single-frame, no regular packets are allowed, so
	            				// only a generated keyframe or zero-length packet goes out.
	            				writeControl.setMaxTC(0);
	            				writeControl.setSkipAudio(true);
	            			}

	                		// A seek while playing also writes nothing now and defers the fill to
	                		// the next call (delayed fill), and asks the client to go idle at
	                		// once.
	                		if (seekType == PlaylistPlayer.SEEKTYPE_SEEK && this.stream.isPlaying())
	                		{
	                			writeControl.setMaxTC(0);
	                			writeControl.setSkipAudio(true);
	                			cursor.setDelayedFillBuffer(true);
	                			((Client)this.stream.getClient()).setImmediateIdle(true);
	                		}
	            		}
	            		fillBuffer = cursor.isFillBuffer();
	            	}
            	}
            	
            	boolean burstStarted = false;
            	if (fillBuffer)
            	{
            		// Anchors the wall clock to the start timecode; the steady-state window in
            		// later calls measures elapsed time from this point.
            		cursor.setRealStartTC(cursor.getStartTC());
            		cursor.setRealStartTime(System.currentTimeMillis());
            		logNodeVideoFilter = writeControl.getVideoFilter();
            		logNodeTCFilterOffset = 0;
            		logNodeSeqCount = cursor.getSendSeqCount();
            		long maxTC = writeControl.getMaxTC();
            		IMediaReaderStreamPosition streamPosition = reader.getStreamPosition();
            		boolean sentKeyFrame = false;
            		
            		// start with a keyframe generated at the seek position
            		if (initStreamPos != null && initStreamPos.isValid())
            		{
            			if (!burstStarted)
            			{
            				sendBurstStart(os, stream);
            				burstStarted = true;
            			}
            			reader.setStreamPosition(initStreamPos);
            			writeControl.setMaxTC(0);
            			cursor.setForceVideoTC(cursor.getStartTC());
            			cursor.setSeekStartStreamPos(streamPosition);
            			sentPacketLength += reader.writeGeneratedKeyFrame(stream,os,amfObjAudio,amfObjVideo,amfObjData,cursor,writeControl,writeResults,packetCntQueue,fastPlaySettings,resetPlay);
            			writeControl.setSkipAudio(false);
            			cursor.setSeekStartStreamPos(null);
            			reader.setStreamPosition(streamPosition);
            			writeControl.setMaxTC(maxTC);
            			cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
            			sentKeyFrame = true;
            		}
            		
            		// After a keyframe with no room for regular packets, a single-frame node gets
            		// only a zero-length video packet; in every other case packets are written up
            		// to maxTC.
            		if (sentKeyFrame && maxTC <= 0)
            		{
            			if (zeroLengthPacket)
            			{
            				if (!burstStarted)
            				{
            					sendBurstStart(os, stream);
            					burstStarted = true;
            				}
            				sentPacketLength += reader.sendZeroLengthPacket(9,0,false,stream,os,amfObjVideo,cursor,writeControl,writeResults,packetCntQueue,false);
            			}
            		}
            		else
            		{
            			if (!burstStarted)
            			{
            				sendBurstStart(os, stream);
            				burstStarted = true;
            			}
            			sentPacketLength += reader.writePackets(stream,os,amfObjAudio,amfObjVideo,amfObjData,cursor,writeControl,writeResults,packetCntQueue,fastPlaySettings,resetPlay);
            			writeControl.setSkipAudio(false);
            		}
            		
            		// The send sequence count is not advanced while the fill is deferred, so the
            		// skip filters, which need minSeqCount passes, do not count the deferred pass.
            		if (!cursor.isDelayedFillBuffer())
            			cursor.incSendSeqCount();
            		bufferFilled = true;
            	}
            	
            	if (cursor.isStartPlaying())
            	{
            		synchronized (this.stream)
            		{
            			if (cursor.isBreakLoop() || !running)
            				break playLoop;
            			
            			// send zero length packets when only the initial audio packet went out
            			if (bufferFilled && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLengthPacket))
            			{
            				int chunkSize = cursor.getWriteControl().getChunkSize();
            				ensureChunkBuffer(chunkSize);
            				if (!isFastPlay && this.stream.isReceiveAudio())
            				{
            					packetHeader[0] = 8;
            					packetHeader[1] = 0;
            					packetHeader[2] = 0;
            					sentPacketLength += StreamUtils.directOutput((byte[])null,packetHeader,false,stream.getSrc(),os,amfObjAudio,chunkBuffer,chunkSize);
            				}
            				if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
            					sentPacketLength += reader.sendZeroLengthPacket(9,0,false,stream,os,amfObjVideo,cursor,writeControl,writeResults,packetCntQueue,false);
            				if (!this.stream.isPlaying())
            					sentPacketLength += stream.sendControlBytes(1, os);
            			}
            			
            			cursor.setFillBuffer(false);
            			cursor.setStartPlaying(false);
            			
	                	// A single-frame node finishes here without advancing the index: it logs a
	                	// play stop once, sends the completion status and play stop if a start is
	                	// pending, resets the cursor, and marks the playlist ended.
	                	if (zeroLengthPacket)
	                	{
	                		boolean playHasEnded = pendingPlayStop;
	                		pendingPlayStop = false;
	                		
	                		long streamTCStop = cursor.getLastTC() + cursor.getStartTCOffset();
	                		if (stream.isSendPlayStopLogEvent())		//  only log play stop if last play message was a start 
	                		{
	                			putNodeLogValue(node);
	                			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.copyValueOf("", 63 + 28), "", 200,node.getName());
	                			removeNodeLogValue();
		    					stream.setSendPlayStopLogEvent(false);

		    					stream.notifyActionStop();
	                		}
	                		
	                		if (playHasEnded)
	                		{
	                			sentPacketLength += this.stream.sendPlayStatus(os, streamTCStop, 2, 0, 0)
	                					+ this.stream.sendPlayStop(os, streamTCStop, node.getName());
	                		}
			            	
			            	cursor.reset();
			            	playlistEnded = true;
	                	}
	                	else if (writeResults.isHitEnd())
	                	{
	                		sentPacketLength += sendStreamEnd(os,node);
	                	}
            		}
            	}
            	
            	if (bufferFilled)
            	{
            		if (burstStarted)
            			sendBurstEnd(os, stream);
            	}
            	else if (!playlistEnded)
	            {
	            	long diff1;
	            	
					synchronized (this.stream)
			    	{
			            if (cursor.isBreakLoop() || !running)
			            	break playLoop;
			
			    		// A paused stream writes nothing in the steady state.
			    		if (!this.stream.isPlaying())
			    			break playLoop;

	            		int bufferTimeA = 0;
	            		int lastSendBufferTimeA = 0;
	            		synchronized(bufferTimeLock)
	            		{
	                    	bufferTimeA = getBufferTime();
	
	                    	int packetMaxBufferTime = client.getMaximumSetBufferTime();
	                    	if (packetMaxBufferTime > 0 && bufferTimeA > packetMaxBufferTime)
	                    		bufferTimeA = packetMaxBufferTime;
	                    	
	                    	lastSendBufferTimeA = cursor.getLastSendBufferTime();
	                    	cursor.setLastSendBufferTime(bufferTimeA);
	            		}
	            		
	            		long currentTime = System.currentTimeMillis();
	                	int desiredBufferLen = Math.max(currentBufferTime,bufferTimeA);
	                	
                    	// The sequence count restarts when the fill is deferred or the viewer
                    	// buffer grew, so the skip filters wait again for minSeqCount passes.
                    	if (cursor.isDelayedFillBuffer() || bufferTimeA > lastSendBufferTimeA)
            				cursor.setSendSeqCount(0);
	                    
	                    long clockTCSent = currentTime - cursor.getRealStartTime();
	                	// Time sent past the start. With 10000 ms since the clock anchor, 7000 ms
	                	// sent and a desired buffer of 3000, diff1 is 10000 - 7000 + 3000 = 6000
	                	// ms to write ahead.
	                	long diff2 = cursor.getLastTCAdj() - cursor.getStartTC();
	                	// how far playback (plus buffer) is ahead of what has been sent
	                	diff1 = clockTCSent - diff2 + desiredBufferLen;
		        		
		        		long maxDiff = 0;
		        		int maxBufferLen = 0;
		            	int nextVideoFilter = 7;
		            	boolean chkDropAudio = false;
		            	boolean resetClock = false;
		            	// How far the wall clock leads the data sent, kept for the debug report.
		            	long silenceTC = diff1 - desiredBufferLen;
		        		
		        		// The tracker the write listener reports as last taken by the client is
		        		// the reference for measuring lag.
		        		ClientResponseTracker clientTracker = writeListener.getLastTracker();
		        		if (clientTracker != null)
		        		{
			                PlaylistTracker pt2 = (PlaylistTracker)clientTracker.getInfo(uniqueName);
			                if (pt2 != null)
			                {
			                	maxBufferLen = trackerHead.bufferTime;
	
			                	// scan from the head to the acknowledged node and cut the list there
			                	PlaylistTracker bufferHead = null;
				                PlaylistTracker currPT = trackerHead.next;
				                int trackerCount = 0;
				                // When the acknowledged tracker predates the latest playback
				                // start, the start tracker itself, if still in the list, becomes
				                // the reference, so lag is measured from the current start.
				                boolean setBufferHead = pt2.sequence < lastTrackerTC;
				                
				                while(currPT != null)
				                {
				                	if (currPT.bufferTime > maxBufferLen)
				                		maxBufferLen = currPT.bufferTime;
				                	
				                	// The first tracker older than the acknowledged one becomes
				                	// the tail and everything after it is dropped, which keeps the
				                	// list short.
				                	if (currPT.sequence < pt2.sequence)
				                	{
				                		currPT.next = null;
				                		break;
				                	}
				                	
				                	if (setBufferHead && currPT.sequence == lastTrackerTC)
				                		bufferHead = currPT;
				                		
				                	if (currPT.audioOnly)
				                		trackerCount ++;
				                	currPT = currPT.next;
				                }
				                
				                if (bufferHead != null)
				                	pt2 = bufferHead;
				                
				                if (pt2.sequence >= lastTrackerTC)
				                {
				                	long bufferedCount = clientTracker.getSent();
				                	long bufferedTotal = clientTracker.getSize();
				                	// Estimates the timecode the client has reached by
				                	// interpolating within the reference tracker by the share of
				                	// its bytes sent. For example, firstTC 10000, lastTC 12000 and
				                	// 3 of 4 units sent give 11500.
				                	long tcSent = pt2.firstTC + ((pt2.lastTC - pt2.firstTC) * bufferedCount) / bufferedTotal;
		
				                	// Lag beyond what the buffers explain. A newest timecode of
				                	// 20000 with 11500 reached, a 3000 buffer and minBufferTime
				                	// 2000 gives 3500.
				                	maxDiff = trackerHead.lastTC - tcSent - maxBufferLen - minBufferTime;
		                	
				                	// Two or more unacknowledged starts, or a lag above the larger
				                	// of the audio and high thresholds, resets the clock instead
				                	// of writing.
				                	if (trackerCount >= 2 || maxDiff > Math.max(audioThreshold,highThreshold))
		                				resetClock = true;

				                	// After more than one pass, a larger lag lowers the video
				                	// filter and may drop audio. With the defaults, a lag of 3500
				                	// drops audio and selects filter 0, 2500 selects 1, and 1500
				                	// selects 3.
				                	if (cursor.getSendSeqCount() > 1)
					                {
										if (maxDiff > audioThreshold)
											chkDropAudio = true;
										
										if (maxDiff > highThreshold)
											nextVideoFilter = 0;
						            	else if (maxDiff > mediumThreshold)
						            		nextVideoFilter = 1;
						            	else if (maxDiff > lowThreshold)
						            		nextVideoFilter = 3;
					                }
				                }
			                }
		        		}

		            	if (lastVideoFilter != nextVideoFilter)
		            		WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.copyValueOf("", 30 - -12)+uniqueName+FileChunk.equals(20 + 60, "")+lastVideoFilter+""+nextVideoFilter+Base64.copyValueOf("", 57 * 23)+maxDiff+FileChunk.equals(41 + 35, "")+maxBufferLen);
       
		            	// Fast play, a disabled filter adjustment, or too few passes since the
		            	// last reset keep every frame and all audio.
		            	if (isFastPlay || skipFilterAdjust || cursor.getSendSeqCount() < minSeqCount)
				        {
				        	nextVideoFilter = 7;
				        	chkDropAudio = false;
				        }
		            	
		            	int targetFPS = this.stream.getReceiveVideoFPS();

						// A receive-FPS value of -2 lowers an unfiltered stream to filter 3. A
						// value of -3 lowers it to 1 and waits for a keyframe.
						if (targetFPS < -1)
						{
							if (targetFPS == -2 && nextVideoFilter==7)
								nextVideoFilter = 3;
							else
							if (targetFPS == -3 && (nextVideoFilter==7 || nextVideoFilter==3))
							{
								nextVideoFilter=1;
								cursor.setWaitForKeyFrame(true);
							}
						}
						
		            	writeControl.setVideoFilter(nextVideoFilter);
		            	writeControl.setAudioFilter(chkDropAudio);
		            	lastVideoFilter = nextVideoFilter;
		            	
		            	logNodeVideoFilter = writeControl.getVideoFilter();
		            	logNodeTCFilterOffset = silenceTC;
		            	logNodeSeqCount = cursor.getSendSeqCount();
		            	logNodeVideoTCFilterOffset = diff1;
	            	
		            	if (cursor.isBreakLoop() || !running)
		                	break playLoop;
		            	
	            		// With dynamic buffering, a clock more than minBufferTimeAdj behind what
	            		// was sent skips this pass; with an adjustment of 1000, a diff1 of -1500
	            		// writes nothing. Otherwise the window is raised to at least minBufferTime
	            		// and capped at maxLookahead, and a clock reset moves the anchor instead
	            		// of writing. Without dynamic buffering the window is always
	            		// minBufferTime.
	            		if (dynamicBuffering)
	            		{
	  	                	if (diff1 < -minBufferTimeAdj)
	                    		break playLoop;
	  	                	
	                    	if (diff1 < minBufferTime)
	                    		diff1 = minBufferTime;
		                	
	                    	if (resetClock)
	                    	{
		                    	// Moves the anchor so the elapsed clock equals the data sent minus
		                    	// the desired buffer, and the next pass starts with a fresh
		                    	// window.
		                    	cursor.setRealStartTime(currentTime - diff2 + desiredBufferLen);
	                    		break playLoop;
	                    	}
	                    	
	        	        	if (diff1 > maxLookahead) 
	        	        		diff1 = maxLookahead;
	            		}
	            		else
	            			diff1 = minBufferTime;
			    	}
	            	
	            	// The write limit is the last adjusted timecode plus the window, so 7000 plus
	            	// 6000 gives 13000.
	            	long maxTC = cursor.getLastTCAdj() + diff1;
	            	
    				boolean endOfTransactionReached = false;
    				
    				// A limit past the node's end is clamped to one below the end timecode, and
    				// the node is marked as reaching its end.
    				if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
                	{
                		endOfTransactionReached = true;
                		maxTC = cursor.getEndTC();
                    	if (maxTC > 0)
                    		maxTC--;
                	}	
	                
	                writeControl.setMaxTC(maxTC);
	                
	                if (!burstStarted)
	                	sendBurstStart(os, stream);
	                
		            sentPacketLength += reader.writePackets(stream,os,amfObjAudio,amfObjVideo,amfObjData,cursor,writeControl,writeResults,packetCntQueue,fastPlaySettings,resetPlay);
		            sendBurstEnd(os, stream);
	                cursor.incSendSeqCount();
	            	
	            	if (writeControl.getVideoFilter() != 7)
		            	cursor.setWaitForKeyFrame(true);

	            	if (cursor.isDelayedFillBuffer())
	            		cursor.setDelayedFillBuffer(false);

                	// The write ran outside the monitor, so shutdown or a seek may have
                	// interrupted it; end-of-node handling runs only if neither did.
                	synchronized (this.stream)
	            	{
                    	if (!cursor.isBreakLoop() && running)
                    	{
	                    	if (endOfTransactionReached)
	                    		writeResults.setHitEnd(true);
		            		if (writeResults.isHitEnd())
		                	{
		            			// Records where the node actually stopped so that durations and
		            			// offsets for the following nodes can be computed.
		            			if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
	        					{
        		                	// initialize the stop tc so that the next node's start can be computed
	        						node.setStopTC(cursor.getLastTC());
	        					}
		            			
		            			sentPacketLength += sendStreamEnd(os,node);
		                	}
                    	}
	            	}
	            }
	    	}
		}
		
		synchronized (this.stream)
    	{	
			cursor.leaveReader();
		}
		
		if (sentPacketLength > 0 && logger != null)
		{
		    String info = ""; 
		    info += Base64.copyValueOf("", -47 - 56)+logNodeVideoFilter;
		    info += FileChunk.equals(72 + 109, "")+logNodeVideoTCFilterOffset;
		    info += FileChunk.equals(51 * 39, "")+logNodeTCFilterOffset+""+lowThreshold+""+mediumThreshold+""+highThreshold+""+audioThreshold+"";
		    info += Base64.copyValueOf("", -62 - 17)+logNodeSeqCount+""+minSeqCount+"";
		    
			logger.debug(FileChunk.equals(360 / 114, "")+sentPacketLength+Base64.copyValueOf("", 71 + 22)+cursor.getLastTC()+Base64.copyValueOf("", 18 - -16)+(cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(info);
		}
    	
		// After any pass that wrote bytes, a tracker records the byte count, first and last
		// timecodes and buffer time; it is the start tracker if one was created in this pass. It
		// becomes the new head and is attached to the listener's pending write, so a later
		// acknowledgement returns it.
		if (writeResults != null && sentPacketLength > 0)
		{
			PlaylistTracker ptNew1 = ensureTracker(laptCurrentNode,false);
			ptNew1.packetCount = sentPacketLength;
			ptNew1.firstTC = writeResults.getFirstTC();
			ptNew1.lastTC = writeResults.getLastTC();
			ptNew1.bufferTime = cursor.getLastSendBufferTime();
			ptNew1.next = trackerHead;
			trackerHead = ptNew1;
			
			writeListener.getPendingTracker().putInfo(uniqueName,ptNew1);
		}

		return sentPacketLength;
	}
	
	/**
	 * Maps a playlist-wide timecode to a node and a local time, repositions the reader there, and
	 * records the result on the cursor for play() to act on. Under the stream monitor, seeks and
	 * unpauses are refused and logged when unacknowledged playback starts exceed
	 * maxConcurrentStreams (0 disables the check). A null seek result rewinds the file and records
	 * location 0.
	 */
	private final void seekInternal(long timecode,int seekType)
	{
		if (playlist == null)
			return;
		
		if (playlist.size() <= 0)
			return;
		
		PlaylistNode node = playlist.get(playlistIndex);
		
		if (node != null) {
        	synchronized (stream)
        	{
	    		if ((seekType == PlaylistPlayer.SEEKTYPE_SEEK || seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE) && maxConcurrentStreams > 0)
	    		{
    				int pendingTrackerCount = countPendingTrackers(stream);

	    			if (pendingTrackerCount > maxConcurrentStreams)
	    			{
	    				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(13 * 23, "")+pendingTrackerCount+""+maxConcurrentStreams+"",stream,FileChunk.equals(1262 / 186, ""),"",500, node.getName());
	    				return;
	    			}
	    		}
        		
        		long streamTC = timecode;
        		int cnt = playlist.size();
        		// With node durations 30000, 20000 and 40000, a timecode of 45000 is not within
        		// the first node (30000) but is within the first two (50000). That selects node 1
        		// at local time 15000, and a time past the total falls on the last node. A
        		// single-node playlist uses the timecode unchanged.
        		if (cnt > 1)
        		{
        			long playlistTC = 0;
        			int pos = -1;
        			for(int i=0;i<cnt;i++)
        			{
        				long duration = computeNodeDuration(playlist.get(i));
        				if (timecode <= playlistTC + duration || i == cnt-1)
        				{
    						streamTC -= playlistTC;
        					pos = i;
        					break;
        				}
        		
        				playlistTC += duration;
        			}
        			
        			// Moving to a different node closes the old reader so the new node's file is
        			// opened below.
        			if (playlistIndex != pos)
                	{
                    	if (reader != null)
                    		reader.close();
                    	reader = null;
        				playlistIndex = pos;
        				node = playlist.get(playlistIndex);
                	}
        		}
        		
	        	if (reader == null)
	        		reader = openReader(node);
	        	
		    	if (reader != null) {
	        		if (!reader.isOpen())
	        		{
			        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			        	String name = appInstance.getStreamStoragePath();

		            	try
		            	{
							reader.open(name, node.getName());

							cursor.setStartPlaying(true);
		            	}
		            	catch(Exception e)
		            	{
		            		WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 43 - 1)+name+""+node.getName()+Base64.copyValueOf("", 1410 / 253)+e.toString());
		            	}
	        		}
	            	
	            	if (reader.isOpen())
	            	{
	            		// Marks the seek in progress and interrupts any running write so play()
	            		// stops and restarts from the new position.
	            		cursor.setSeeking(true);
	            		cursor.setInterruptPlay();

	            		if (!node.isStartTCValid())
	            			computeNodeDuration(node);
	            		
	            		// Adds the node's start timecode to turn local time into file time; a
	            		// start of 2000 plus 15000 gives 17000.
	            		long switchTC = streamTC + node.getStartTC();
	
	            		long switchMS = switchTC;
	            		
		                IMediaReaderStreamPosition videoPos = null;
	
	            		long beginTime = System.currentTimeMillis();

            			int switchFileTarget = cursor.getSeekVideoTarget();
	            		// An unpause with seek target 1 seeks with mode 1 instead of the
	            		// configured video target.
	            		if (cursor.getSeekTarget() == 1 && seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
	            			switchFileTarget = 1;

	            		PlaylistSeekResult psr = reader.seek(switchTC,switchFileTarget);
	            		
	            		long endTime = System.currentTimeMillis();
	            		
	                	if (psr == null)
	                	{
	                		switchMS = 0;
	                		reader.rewind();
	                	}
	                	else
	                	{
	                		switch(cursor.getSeekTarget())
	                		{
	                			case 1:
	                				boolean isValid = psr.getVideoStreamPos()==null ? false : psr.getVideoStreamPos().isValid();
	                				videoPos = null;
	                				if (isValid)
	                				{
	                	        		switchMS = psr.getResultVideoTimecode();
	                					reader.setStreamPosition(psr.getVideoStreamPos());
	                					videoPos = psr.getVideoStreamPos();
	                				}
	                				else
	                				{
	            	        			switchMS = psr.getResultTimecode();
	            	        			reader.setStreamPosition(psr.getStreamPos());
	                				}
	                				break;
	                				
	                			case 3:
	            	        		switchMS = psr.getResultTimecode();
	            	        		videoPos = psr.getVideoStreamPos();
	            	            	reader.setStreamPosition(psr.getStreamPos());
	                				break;
	                				
	            				case 4:
        	        				switchMS = psr.getResultTimecode();
        	        				videoPos = psr.getVideoStreamPos();
        	            			reader.setStreamPosition(psr.getStreamPos());
                					break;
                					
	            				default:
	            					break;
	                		}
	                	}
	
	                	long switchLR = switchMS;
	            		
	            		// The seek type is both set and queued, which is how play() chooses seek
	            		// or unpause notifications and decides whether to log a play start.
	            		cursor.setSeekType(seekType);
	            		cursor.addSeekType(seekType);
	            		cursor.setSeekReqLocation(switchTC);
	            		cursor.setSeekResLocation(switchMS);
	            		cursor.setSeekVideoStreamPos(videoPos);
	            		
	            		cursor.setSendAbsVideoTC(true);
	            		cursor.setSendAbsBroadcastTC(true);
	            		cursor.setSendAbsAudioTC(true);
	            		
		            	cursor.setStartPlaying(true);
		            	cursor.setFillBuffer(true);
		            	
	            	    // The end position is computed and cached on the node once, when its stop
	            	    // timecode is still -1; later seeks reuse the cached value. An end of -1
	            	    // means no limit.
	            	    long endPos = -1;
	            		if (node.getPlayLen() > 0)
	                	{
	            			if (node.getStopTC() == -1)
	            			{
		        				long switchEndTC = 0;
	                			if (node.getPlayStart() > 0)
	                				switchEndTC = Math.round(node.getPlayStart());
	                    		endPos = switchEndTC + Math.round(node.getPlayLen());
	                    		
	                    		psr = reader.seek(endPos, 4);
	                    		if (psr != null)
	                    			endPos = psr.getResultTimecode();
	                			
	                			node.setStopTC(endPos);
	            			}
	            			else
	            			{
	            				endPos = node.getStopTC();
	            			}
	                	}
	    		    	cursor.setEndTC(endPos);
	
		            	cursor.setStartTCOffset(getNodeOffset(playlist,playlistIndex));
	
		            	cursor.setSeeking(false);
	            		
		            	WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(954 / 154, ""),new Long(switchLR));
	            		if (seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
	            		{
	            			stream.setSendPlayStopLogEvent(true);		//  only log play stop if this is a start
	            			putNodeLogValue(node);
	        				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.copyValueOf("", 119 - 24), "", 200, node.getName());
	        				removeNodeLogValue();
	            		}
	            		else
	            		{
	            			putNodeLogValue(node);
	        				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, FileChunk.equals(575 / 141, ""), "", 200, node.getName());
	        				removeNodeLogValue();
	            		}
	                }
	        	}
        	}
        }
	}
	
	/**
	 * Seeks to a playlist-wide timecode in milliseconds.
	 */
	public void seek(long timecode)
	{
		seekInternal(timecode,PlaylistPlayer.SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int notify,long location)
	{
		
	}

	/**
	 * A notify of -1 toggles the current state, 1 pauses, and any other value unpauses. Pausing
	 * sends a pause notice and logs it; unpausing goes through seekInternal at location, which
	 * reacquires the same monitor (Java monitors are reentrant) and sets the start flags.
	 */
	public void pause(int notify,long location)
	{
		synchronized (stream)
		{
			boolean chkIsPlaying = (notify == -1 ? stream.isPlaying() : (notify==1));
			stream.setIsPlaying(!chkIsPlaying);
		
			if (chkIsPlaying)
	   		{
				PlaylistNode node = playlist.get(playlistIndex);
				stream.sendPauseNotify(location, node==null ? stream.getName() : node.getName());

				if (node != null)
					putNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, FileChunk.equals(232 / 74, ""), "", 200, node==null?stream.getName():node.getName());
			    if (node != null)
	    			removeNodeLogValue();
	   		}
			else
			{
				seekInternal(location,PlaylistPlayer.SEEKTYPE_UNPAUSE);
			}
		}
	}
    
	/**
	 * Reports whether the playlist has any nodes to play.
	 */
	public boolean play()
	{
		if (playlist.size()>0)
			return true;
		return false;
	}

	/**
	 * Stores the viewer buffer time in milliseconds under its own lock, so it can be updated while
	 * play() runs under the stream monitor.
	 */
	public void setBufferTime(int time)
	{
		synchronized(bufferTimeLock)
		{
			bufferTime = time;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Reads the buffer time under the same lock that setBufferTime uses.
	 */
	public int getBufferTime(boolean isAudio)
	{
		int tmpBufferTime = 0;
		
		synchronized(bufferTimeLock)
		{
			tmpBufferTime = bufferTime;
		}
		
		return tmpBufferTime; 
	}
	
	/**
	 * Sets the cursor's interrupt flag under the stream monitor.
	 */
	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Queues a plain start and flags a fill for the next play(). Dynamic buffering then follows
	 * whether the stream's file player is throttled; the player must be a MediaStreamFilePlay for
	 * the cast to succeed.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			cursor.setSeekType(PlaylistPlayer.SEEKTYPE_NONE);
			cursor.addSeekType(PlaylistPlayer.SEEKTYPE_NONE);
	    	cursor.setStartPlaying(true);
	    	cursor.setFillBuffer(true);
			
	    	MediaStreamFilePlay fileStream = (MediaStreamFilePlay)stream.getPlayer();
			dynamicBuffering = fileStream.isThrottled();
		}
		
	}
	
	public void switchPlay()
	{
	}
	
	/**
	 * Returns the current node's duration in seconds, opening its reader if needed; 95000 ms gives
	 * 95.0. Returns 0 when there is no node, the file cannot be opened, or playback is shutting
	 * down.
	 */
	public double length()
	{
		double playLength = 0;
		
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
	    	if (reader == null)
	    		reader = openReader(node);
				
	    	if (reader != null)
	    	{
	        	if (!reader.isOpen())
	        	{
        		  	synchronized (stream)
        			{					
    					if (cursor.isBreakLoop() || !running)
    						return playLength;
			        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			        	String name = appInstance.getStreamStoragePath();
		            	
			        	try
		            	{
							reader.open(name, node.getName());
		            	}
		            	catch(Exception e)
		            	{
		            	}
        			}
	        	}

	        	if (reader.isOpen())
	        	{
		        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		        	String name = appInstance.getStreamStoragePath();
		        	
		        	long duration = reader.getDuration();
		        	playLength = duration / 1000.0;
	        	}
	    	}
		}
		
		return playLength;
	}
	
	/**
	 * Returns the current node's file length from its reader, opening it if needed, or 0 when
	 * there is no node, the file cannot be opened, or playback is shutting down.
	 */
	public long size()
	{
		long size = 0;
		
		PlaylistNode node = playlist.get(playlistIndex);
		if (node != null)
		{
	    	if (reader == null)
	    		reader = openReader(node);
				
	    	if (reader != null)
	    	{
	        	if (!reader.isOpen())
	        	{
        		  	synchronized (stream)
        			{					
    					if (cursor.isBreakLoop() || !running)
    						return size;
			        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			        	String name = appInstance.getStreamStoragePath();
		            	
			        	try
		            	{
							reader.open(name, node.getName());
		            	}
		            	catch(Exception e)
		            	{
		            	}
        			}
	        	}

	        	if (reader.isOpen())
	        	{
		        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		        	String name = appInstance.getStreamStoragePath();
		        	
		        	size = reader.getLength();
	        	}
	    	}
		}
		
		return size;
	}
	
    /**
     * Updates the logging environment variables.
     */
    public void updateLoggingValues()
    {
    	// Publishes file path, extension, length, duration in seconds and node name as global log
    	// values, opening the reader if needed. The node comes from the stored log value or,
    	// failing that, the current index.
    	PlaylistNode node = getNodeLogValue();
		if (node != null)
		{
	    	if (reader == null)
	    		reader = openReader(node);
				
	    	if (reader != null)
	    	{
	        	if (!reader.isOpen())
	        	{
        		  	synchronized (stream)
        			{					
    					if (cursor.isBreakLoop() || !running)
    						return;
			        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			        	String name = appInstance.getStreamStoragePath();
		            	
			        	try
		            	{
							reader.open(name, node.getName());
		            	}
		            	catch(Exception e)
		            	{
		            	}
        			}
	        	}

	        	if (reader.isOpen())
	        	{
		        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		        	String name = appInstance.getStreamStoragePath();
		        	
		        	WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(63 + 38, ""),reader.getPath());
		        	WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 49 * 31),reader.getMediaExtension());
		        	WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 49 * 57),new Long(reader.getLength()));
		        	WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 259 / 49),new Double(reader.getDuration() / 1000.0));
		        	WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 810 / 193),node.getName());

		        	if (WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 378 / 91))!=null)
		        		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(829 / 197, ""),WMSLoggerFactory.getGlobalLogValue(""));
		        	else
		        		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(848 / 170, ""),node.getName());
		        	
		        	if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.equals(-27 - 60, "")))
		        	{
		        		// The timecode value is set only when none is set yet, so a value stored
		        		// by a play start or seek is not overwritten.
		        		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(17 * 29, ""),new Long(cursor.getLastTC()));
		        	}

		        	String strUri = stream.getClient().getUri();
		        	strUri += "";
		        	strUri += node.getName();
		        	strUri += "";
		        	strUri += reader.getMediaExtension();
		        	
			        WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(39 - 18, ""),strUri);
			        
			        String queryStr = node.getQueryStr();
			        // A non-empty query string is published and appended to the URI, while an
			        // empty one removes the two query values. The string must not be null.
			        if (queryStr.length() > 0)
			        {
		        		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(568 / 134, ""),queryStr);
			        	WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 41 - -21),queryStr);
		        		strUri += "" + queryStr;
		        	}
			        else
			        {
			        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(124 + 35, ""));
			        	WMSLoggerFactory.removeGlobalLogValue(FileChunk.equals(40 - 11, ""));
			        }
		        	
			        WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 387 / 64),strUri);
	        	}
	    	}
		}
    }
    
    public int getSeekTarget()
    {
    	return cursor.getSeekTarget();
    }
   
	/**
	 * Closes any reader still held when the player is garbage collected; exceptions from closing
	 * are ignored so that super.finalize() still runs.
	 */
	protected void finalize()
       throws Throwable
    {
		try{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e) {}
        
        super.finalize();
    }
}

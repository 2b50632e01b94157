/*
 * Keeps the per-stream state of a server media stream: its name, the audio, video and data
 * timecodes, the size of each packet being assembled, its play and record flags, and an optional
 * player that many calls are passed on to. Status and control replies are built as
 * ResponseFunction objects. When no OutputStream is given they are queued on the client's response
 * list; otherwise they are written straight to the stream, and the number returned by each write
 * is added up. Direct messages are serialized and queued under sendDirectLock, then drained by
 * processSendDirectMessages once no data packet is partly received, and each one is routed through
 * handleCallback. Listener sets are copied under their own monitor before notifying, and the
 * transcoder and DVR maps are created on first insert under their own locks.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for streams. Subclasses must supply publish and trim, and may override the empty
 * hooks (reset, startXPacket, packetComplete, flush, the codec-config methods) that the shared
 * logic here calls at fixed points.
 */
public abstract class MediaStream  implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client connection. It is stamped as the source on every response and
	 * request function built here, and it is part of getUniqueStreamIdStr.
	 */
	protected int						src = 0;
	protected String					name = "";
	/**
	 * Declared byte length of the audio packet now being assembled. It is compared with audioBytes
	 * by addAudioData and getAudioMissing, and the same pairing holds for videoSize and dataSize.
	 */
	protected int						audioSize = 0;
	protected int						videoSize = 0;
	protected int						dataSize = 0;
	/**
	 * Latest timecodes per track, read and written under lock. sendInternal and
	 * processSendDirectMessages stamp outgoing data with the larger of audioTC and videoTC.
	 */
	protected long					audioTC = 0;
	protected long					videoTC = 0;
	protected long 					dataTC = 0;
	/**
	 * Message type given to data packets. processSendDirectMessages sets it to 18, or to 15 for a
	 * message serialized with a nonzero target encoding.
	 */
	protected int						dataType = 18;       
	/**
	 * Owning stream map. init must set it before setName, shutdown, getCacheName, getContextStr or
	 * the file-mapping calls run, because they use it without a null check.
	 */
	protected MediaStreamMap			parent = null;
	protected IClient 					client = null;
	protected INetConnection 			netConnection = null;
	/**
	 * isPlay decides whether setName and shutdown touch the parent's name registry, and whether
	 * length and size ask the player at all.
	 */
	protected boolean 					isRecord = false;
	protected boolean 					isAppend = false;
	protected boolean 					isPlay = false;
	protected boolean					isClustered = false;
	/**
	 * Play window recorded by setName. The short setName overloads pass -2.0 and -1.0 here.
	 */
	protected double					playStart = 0F;
	protected double					playLen = -1F;
	protected String 					ext = Base64.copyValueOf("", -38 - -26);
	protected int						playTransition = 0;
	/**
	 * Starts as true and only changes through setIsPlaying; nothing else here reads it.
	 */
	protected boolean					isPlaying = true;
	protected boolean					isOpen = false;
	protected int						bufferTime = 0;

	/**
	 * Player delegate. setBufferTime, switchName, stopName, setName, close, the logging update,
	 * length, size and initLiveStreamRepeating all forward to it only when it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	
	/**
	 * Filled by init: first from the properties passed in, then from the application instance's
	 * stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
    protected String streamType = FileChunk.equals(1684 / 254, "");
	/**
	 * A null value means fast play is off, and buildFastPlayObj then reports it as disabled.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * These receive flags are guarded by the object's own monitor (synchronized(this)), not by
	 * lock.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Callbacks keyed by method name and looked up by handleCallback. A name maps to at most one
	 * callback, and the map itself is not synchronized.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Being sets, adding the same listener twice keeps one entry, so it is notified once per
	 * event.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes received so far of the packet being assembled. Each counter returns to 0 once it
	 * exactly equals the matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	/**
	 * Must stay non-null, since updateLoggingValues calls length() on it. Empty means no query
	 * string.
	 */
	protected String queryStr = "";

	/**
	 * Its time, divided by 1000.0, becomes a global log value in updateLoggingDuration.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Null whenever nothing is queued. It is created on the first add and set back to null when
	 * processSendDirectMessages drains it, so non-null means at least one message is pending.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	/**
	 * Guards only sendDirectMessages. Sending happens after this lock is released.
	 */
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created only on the first putLiveStreamTranscoder and always read or changed under
	 * transcoderLock. dvrMap and dvrLock follow the same rule.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected long tss = 0;

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;

	/**
	 * Receives the DVR recorder and repeater names in initDvrRepeating; it stays null unless a
	 * subclass sets it.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Monitor for name, the sizes, the byte counters, the timecodes, isRecord, isPlay and
	 * isAppend. It is not used for the receive flags or the player reference.
	 */
	protected Object lock = new Object(); 
	
	/**
	 * Empty hook that close calls last, after the player has been closed.
	 */
	protected void reset()
	{
	}

	/**
	 * Order matters: the given properties are copied before the application instance's stream
	 * properties, and isAppend is read only after both are in place.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);

		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
		{
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		}

		// The field's current value, false by default, is used when the property is absent.
		isAppend = this.properties.getPropertyBoolean(Base64.copyValueOf("", 47 * 7), isAppend);
	}
	
	/**
	 * Gets value currently configured for the buffer size.
	 * 
	 */
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * Sets value for the current buffer size. 
	 * 
	 */
	public void setBufferTime(int value)
	{
		int oldValue = this.bufferTime;
		this.bufferTime = value;
		
		// The new value goes to the player too, so a buffer change made here reaches active
		// playback.
		if (this.player != null)
			this.player.setBufferTime(value);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}
	
	public int getAudioSize()
	{
		// Read under lock, so it sees the value from the latest setAudioSize even when another
		// thread made that call.
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}
	
	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}
	
	/**
	 * Empty hooks called when a new packet starts. processSendDirectMessages calls startDataPacket
	 * after setting the size and before adding the bytes.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}
	
	public void startDataPacket()
	{
	}
	
	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}
	
	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}
	
	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}
	
	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		// Fills in the full setName with a null srcStr, an empty query string, play start -2.0,
		// length -1.0 and transition 1.
		setName(name, null, Base64.copyValueOf("", -12 - -15), "", -2.0, -1.0, 1);
	}

	public void setName(String name, String srcStr)
	{
		// Uses the same fixed defaults as the one-argument form, but takes the given srcStr as the
		// third argument of the full setName.
		setName(name, null, srcStr, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Sets stream name. Only sets stream name.
	 */
	public void setJustName(String name)
	{
		// Changes only the field: the parent's name registry, the other play fields and the player
		// are left as they are.
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Passed on to the player only, so this stream's own name and play fields stay the same.
	 * Without a player the call does nothing.
	 */
	public void switchName(String name, String srcStr, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(player != null)
			player.switchName(name, srcStr, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String srcStr, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(player != null)
			player.stopName(name, srcStr, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Works in three steps. A non-play stream first registers the name with the parent. The local
	 * fields are then updated together under lock. Last, the player gets the same values outside
	 * the lock, so its work does not run while lock is held.
	 */
	public void setName(String name, String srcStr, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(!isPlay)
			parent.setStreamName(this, name); 
		
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr; 
		}

		if(player != null)
		{
			player.setName(name, srcStr, ext, queryStr, playStart, playLen, playTransition);
		}
	}
	
	/**
	 * Detaches the stream in order: it is removed from the application instance's play streams,
	 * the player is shut down and dropped, and then a non-play stream's name is cleared from the
	 * parent.
	 */
	public void shutdown()
	{
		if(parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if(appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if(player != null)
		{
			player.shutdown();
		}
		// The reference is cleared even when it was already null, so later forwards such as
		// setBufferTime or switchName do nothing.
		player = null;

		if(!isPlay)
		{
			parent.clearStreamName(name, this);
		}
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized(lock)
		{
			this.audioTC = audioTC;
		}
	}
	
	/**
	 * When abs is true the value replaces the timecode; when it is false the value is added as a
	 * delta. Example: audioTC 1000 and setAudioTC(40, false) give 1040, while setAudioTC(40, true)
	 * gives 40.
	 */
	public void setAudioTC(long audioTC, boolean abs)
	{
		synchronized(lock)
		{
			if (abs)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}

	public int getDataType()
	{
		return dataType;
	}
	
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}
	
	public void setDataTC(long dataTC, boolean abs)
	{
		synchronized(lock)
		{
			if (abs)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}
	
	public void setDataTC(long dataTC)
	{
		synchronized(lock)
		{
			this.dataTC = dataTC;
		}
	}	
	
	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}
	
	public void setVideoTC(long videoTC, boolean abs)
	{
		synchronized(lock)
		{
			if (abs)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}
	
	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}
	
	public boolean idle()
	{
		// The base stream has no pending work, so it always reports idle.
		return true;
	}

	
	public IClient getClient()
	{
		return client;
	}
	
	public int getClientId()
	{
		// Returns -1 when no client is attached.
		return (client == null) ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
	
	public MediaStreamMap getStreams()
	{
		return parent;
	}
	
	public void packetComplete()
	{
	}
	
	/**
	 * Sends a play reset status message to the client
	 * 
	 */
	public int sendPlayReset(String clientID)
	{
		return sendPlayReset(null, clientID);
	}

	/**
	 * Needs a client, because getClient() is used right away. It builds one status message with
	 * four keyed entries: the passed clientID joined into a text entry, and the numeric client id.
	 * The message is queued when outStr is null, in which case 0 is returned; otherwise it is
	 * written and the write count is returned.
	 */
	public int sendPlayReset(OutputStream outStr, String clientID)
	{
		int sendCnt = 0;

		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();
		
		ResponseFunction constFunc = new ResponseFunction(this, getRespAMFDataObj());
		constFunc.createDefaultMessage(FileChunk.equals(-26 - -45, ""), 0.0);
		constFunc.setSrc(src);
		
		AMFDataObj respObj = new AMFDataObj();
		
		respObj.put(Base64.copyValueOf("", 948 / 195), new AMFDataItem(Base64.copyValueOf("", 47 * 5)));
		respObj.put(FileChunk.equals(67 + 82, ""), new AMFDataItem(FileChunk.equals(11 * 53, "")));
		respObj.put(Base64.copyValueOf("", 811 / 130), new AMFDataItem(FileChunk.equals(29 * 23, "") + clientID + ""));
		respObj.put(FileChunk.equals(55 * 27, ""), new AMFDataItem(cliId));
		
		constFunc.addBody(respObj);

		// The queued path counts nothing here, because the function is only added to the client's
		// response list.
		if(outStr == null)
			respFuncts.add(constFunc);
		else
			sendCnt += constFunc.write(outStr, true, ((Client)client).getSendChunkSize());
		
		return sendCnt;
	}
	
	/**
	 * Gets byte array for stream notifications for either stream start or stream stop 
	 *
	 * @param isStart is the request for a stream start (true) or stream stop (false)
	 * @return the byte array for the burst stream notification
	 * 
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		int type = isStart ? 32 : 31;
		return new byte[]{};
	}

	/**
	 * Only the four SEND_CONTROL types pick a byte array. Any other type leaves control_bytes
	 * null, so nothing is queued or written and 0 is returned.
	 */
	public int sendControlBytes(int theType, OutputStream outStr)
	{
		int sendCnt = 0;
		
		byte[] control_bytes = null;
		
		switch(theType)
		{
		case SEND_CONTROL0:
			control_bytes = new byte[]{};
			break;
		case SEND_CONTROL1:
			control_bytes = new byte[]{};
			break;
		case SEND_CONTROL3:
			control_bytes = new byte[]{};
			break;
		case SEND_CONTROL4:
			control_bytes = new byte[]{};
			break;
		default:
			break;
		}
		
		if(control_bytes != null)
		{
			// The raw control bytes are wrapped in a response function that has no AMF body.
			ResponseFunction responseFunction = new ResponseFunction(getClient());
			responseFunction.addBytes(control_bytes);
			
			// On the queued path a missing client is skipped quietly. The write path reads the
			// chunk size from the field cast to Client.
			if(outStr == null)
			{
				IClient client = getClient();
				if(client != null)
					client.getRespFunctions().add(responseFunction);
			}
			else
			{
				sendCnt += responseFunction.write(outStr, ((Client)client).getSendChunkSize());
			}
		}
		
		return sendCnt;
	}

	/**
	 * Sends a stream not found status message to the client
	 * 
	 */
	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Sends a stream not found status message to the client
	 * 
	 */
	public int sendStreamNotFound(OutputStream outStr, String streamName)
	{
		// Puts the stream name into a text entry and also adds it on its own entry. No timecode is
		// set and no control bytes are sent before it.
		int sendCnt = 0;

		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();

		double cliId = getClient().getClientId();

		ResponseFunction constFunc = new ResponseFunction(this, getRespAMFDataObj());
		constFunc.createDefaultMessage(FileChunk.equals(55 * 19, ""), 0.0);
		constFunc.setSrc(src);
        
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.copyValueOf("", 39 * 47), new AMFDataItem(FileChunk.equals(8 + 57, "")));
		respObj.put(Base64.copyValueOf("", 35 + 120), new AMFDataItem(Base64.copyValueOf("", 15 * 27)));
		respObj.put(FileChunk.equals(42 - 7, ""), new AMFDataItem(Base64.copyValueOf("", -1 - -60) + streamName + FileChunk.equals(1062 / 222, "")));
		respObj.put(FileChunk.equals(46 + 87, ""), new AMFDataItem(cliId));
		respObj.put(FileChunk.equals(53 - 8, ""), new AMFDataItem(streamName));
		constFunc.addBody(respObj);

		if(outStr == null)
			respFuncts.add(constFunc);
		else
			sendCnt += constFunc.write(outStr, ((Client)client).getSendChunkSize());

		return sendCnt;
	}

	/**
	 * Sends a play stop status message to the client
	 * 
	 */
	public int sendPlayStop(long timecode, String name)
	{
		return sendPlayStop(null, timecode, name);
	}

	/**
	 * Sends a play stop status message to the client
	 * 
	 */
	public int sendPlayStop(OutputStream outStr, long timecode, String name)
	{
		// Sends control type 1 before the status message, so on a direct write the control bytes
		// go out first.
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();

		sendCnt += sendControlBytes(SEND_CONTROL1, outStr);
		
		ResponseFunction constFunc = new ResponseFunction(this, getRespAMFDataObj());
		constFunc.createDefaultMessage(FileChunk.equals(9 * 29, ""), 0.0);
		constFunc.setSrc(src);
		// A negative timecode means "not given": the function keeps its own timecode, and the
		// write flag below is false. Example: timecode -1 leaves it unset and writes with false,
		// while 0 sets it and writes with true.
		if(timecode >= 0)
			constFunc.setTimecode(timecode);
       
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.copyValueOf("", 41 * 29), new AMFDataItem(Base64.copyValueOf("", 49 * 29)));
		respObj.put(FileChunk.equals(-14 - 26, ""), new AMFDataItem(FileChunk.equals(52 - 40, "")));
		respObj.put(FileChunk.equals(285 / 63, ""), new AMFDataItem(FileChunk.equals(55 + 102, "") + name + ""));
		respObj.put(FileChunk.equals(-54 - -21, ""), new AMFDataItem(cliId));
		respObj.put(Base64.copyValueOf("", 57 * 15), new AMFDataItem(""));
		respObj.put(Base64.copyValueOf("", 31 - -7), new AMFDataItem(name));
		constFunc.addBody(respObj);

		if(outStr == null)
			respFuncts.add(constFunc);
		else
			sendCnt += constFunc.write(outStr, timecode >= 0, ((Client)client).getSendChunkSize());
		
		return sendCnt;
	}
	
	/**
	 * Builds the body shared by every fast-play reply: four fixed entries that carry the name and
	 * the client id, then an enabled flag, then the fast-play values only when they apply.
	 */
	private final AMFDataObj buildFastPlayObj(String name)
	{
		double cliId = getClient().getClientId();
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.copyValueOf("", 600 / 179), new AMFDataItem(Base64.copyValueOf("", 33 * 3)));
		respObj.put(FileChunk.equals(53 * 9, ""), new AMFDataItem(FileChunk.equals(7 * 43, "")));
		respObj.put(Base64.copyValueOf("", 9 + 46), new AMFDataItem(Base64.copyValueOf("", 35 * 59) + name + ""));
		respObj.put(FileChunk.equals(22 - 16, ""), new AMFDataItem(cliId));

		// Fast play counts as enabled exactly when settings are present. The defaults on the next
		// lines are only used when they are absent.
		boolean enabled = ((fastPlaySettings != null) ? true : false);
		double multiplier = ((fastPlaySettings == null) ? 1.0 : fastPlaySettings.getMultiplier());
		// The start timecode is the settings' start plus its offset. Example: start 5000 and
		// offset 200 give 5200.
		long startTC = ((fastPlaySettings == null) ? 0 : (fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset()));
		int direction = ((fastPlaySettings == null) ? 1 : fastPlaySettings.getDirection());
		
		respObj.put(Base64.copyValueOf("", 85 + 84), new AMFDataItem(enabled));
		// When disabled, only the flag is sent; the computed defaults of 1.0, 0 and 1 are not
		// added.
		if(enabled)
		{
			respObj.put(Base64.copyValueOf("", 407 / 87), new AMFDataItem(multiplier));
			respObj.put(FileChunk.equals(9 * 57, ""), new AMFDataItem(startTC));
			respObj.put(FileChunk.equals(457 / 87, ""), new AMFDataItem(direction));
		}
		
    	return respObj;
	}
	
	/**
	 * Sends a play seek status message to the client
	 * 
	 */
	public int sendPlaySeek(long byteseek, long timecode, String name)
	{
		return sendPlaySeek(null, byteseek, timecode, name, null);
	}

	/**
	 * Sends a play seek status message to the client
	 * 
	 */
	public int sendPlaySeek(OutputStream outStr, long byteseek, long timecode, String name)
	{
		return sendPlaySeek(outStr, byteseek, timecode, name, null);
	}

	/**
	 * Sends a play seek status message to the client
	 * 
	 */
	public int sendPlaySeek(OutputStream outStr, long byteseek, long timecode, String name, List<Integer> actions)
	{
		// The control bytes go out in a fixed order: type 1, then type 4, then type 0, before any
		// status message.
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();

		sendCnt += sendControlBytes(SEND_CONTROL1, outStr);
		sendCnt += sendControlBytes(SEND_CONTROL4, outStr);
		sendCnt += sendControlBytes(SEND_CONTROL0, outStr);
		
		
		// A non-null actions list replaces the single seek status with the listed action messages.
		// byteseek becomes the value those messages embed.
		if(actions != null)
		{
			sendActionMessages(actions, outStr, timecode, byteseek);
		}
		else
		{
			ResponseFunction constFunc = new ResponseFunction(this, getRespAMFDataObj());
			constFunc.createDefaultMessage(FileChunk.equals(53 * 47, ""), 0.0);
			constFunc.setSrc(src);
			constFunc.setTimecode(timecode);
        
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.copyValueOf("", 55 * 47), new AMFDataItem(FileChunk.equals(1262 / 198, "")));
			respObj.put(Base64.copyValueOf("", 37 - 15), new AMFDataItem(FileChunk.equals(1116 / 172, "")));
			// The text entry joins byteseek and this stream's src between fixed pieces. Example:
			// byteseek 4096 and src 1 are placed in that order.
			respObj.put(Base64.copyValueOf("", 21 * 17), new AMFDataItem(FileChunk.equals(84 - 13, "") + byteseek + FileChunk.equals(35 + 64, "") + src + Base64.copyValueOf("", 116 + 53)));
			respObj.put(FileChunk.equals(674 / 171, ""), new AMFDataItem(name));
			respObj.put(FileChunk.equals(25 * 57, ""), new AMFDataItem(cliId));
			constFunc.addBody(respObj);
        
			if(outStr == null)
				respFuncts.add(constFunc);
			else
				sendCnt += constFunc.write(outStr, true, ((Client)client).getSendChunkSize());
		}

		// The fast-play status is sent whether or not actions were given, and no timecode is set
		// on it.
		ResponseFunction fastFunc = new ResponseFunction(this, getRespAMFDataObj());
		fastFunc.createDefaultMessage(FileChunk.equals(43 * 3, ""), 0.0);
		fastFunc.setSrc(src);
		fastFunc.addBody(buildFastPlayObj(name));
		if(outStr == null)
			respFuncts.add(fastFunc);
		else
			sendCnt += fastFunc.write(outStr, ((Client)client).getSendChunkSize());

		// createAccessStatusFunction returns null when the client's version check fails, and then
		// this step is skipped.
		ResponseFunction res = createAccessStatusFunction();
		if (res != null)
		{
			if (outStr == null)
				respFuncts.add(res);
			else
				sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
		}
		return sendCnt;
	}

	/**
	 * Sends a play start status message to the client
	 *
	 * @return number of bytes written
	 */
	public int sendPlayStart(String theName, long timecode)
	{
		return sendPlayStart(null, theName, false, timecode, null);
	}

	/**
	 * Sends a play start status message to the client
	 *
	 * @return number of bytes written
	 */
	public int sendPlaySwitch(String theName, long timecode)
	{
		return sendPlayStart(null, theName, false, timecode, null);
	}

	/**
	 * Sends a play start status message to the client
	 *
	 * @param control1
	 *            -- true to indicate the stream has been switched and a
	 *            Control1 packet should be sent
	 * @return number of bytes written
	 */
	public int sendPlaySwitch(OutputStream outStr, String name, boolean control1, long timecode)
	{
		return sendPlayStart(outStr, name, control1, timecode, null);
	}

	/**
	 * Sends a play start status message to the client
	 *
	 * @param isSwitch
	 *            -- true to indicate the stream has been switched and a
	 *            Control1 packet should be sent
	 * @return int
	 */
	public int sendPlayStart(OutputStream outStr, String name, boolean isSwitch, long timecode)
	{
		return sendPlayStart(outStr, name, isSwitch, timecode, null);
	}
		
	/**
	 * Sends a play start status message to the client
	 *
	 * @param isSwitch
	 *            -- true to indicate the stream has been switched and a
	 *            Control1 packet should be sent
	 * @return int
	 */
	public int sendPlayStart(OutputStream outStr, String name, boolean isSwitch, long timecode, List<Integer> actions)
	{
		return sendPlayStart(outStr, name, isSwitch, false, timecode, actions);
	}
	
	/**
	 * Chooses the control bytes from the two flags. A switch sends type 1, a non-live-seek sends
	 * type 4, and a non-switch sends type 0, in that order. Example: isSwitch true and isLiveSeek
	 * false send 1 then 4; isSwitch false and isLiveSeek true send only 0.
	 */
	public int sendPlayStart(OutputStream outStr, String name, boolean isSwitch, boolean isLiveSeek, long timecode, List<Integer> actions)
	{
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();
		
		if(isSwitch)
			sendCnt += sendControlBytes(SEND_CONTROL1, outStr);
		
		if(!isLiveSeek)
			sendCnt += sendControlBytes(SEND_CONTROL4, outStr);
		
		if(!isSwitch)
			sendCnt += sendControlBytes(SEND_CONTROL0, outStr);
		
		// Action messages get timecode both as their timecode and as the value embedded in their
		// text.
		if(actions != null)
			sendActionMessages(actions, outStr, timecode, timecode);
		
        // This variant sends no separate play-start status of its own: only the fast-play status
        // and the access status follow.
        ResponseFunction fastFunc = new ResponseFunction(this, getRespAMFDataObj());
        fastFunc.createDefaultMessage(FileChunk.equals(39 + 107, ""), 0.0);
		fastFunc.setSrc(src);
		fastFunc.addBody(buildFastPlayObj(name));
		if(outStr == null)
            respFuncts.add(fastFunc);
		else
			sendCnt += fastFunc.write(outStr, ((Client)client).getSendChunkSize());

        ResponseFunction res = createAccessStatusFunction();
		if (res != null)
		{
			if (outStr == null)
				respFuncts.add(res);
			else
				sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
		}
		
		return sendCnt;
	}

	/**
	 * Returns null when the attached client fails its version check. Otherwise it builds a type-18
	 * play status message whose body holds the audio and video sample-access flags for this
	 * stream's name.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean isvalidversion = true;
		if (this.client != null) 
			isvalidversion = this.client.isFlashVersion90115();
		
		ResponseFunction res = null;
		
		if (isvalidversion)
		{
			// getAccess computes all four flags, but only indexes 2 and 3 are used here.
			boolean cache[] = getAccess(this.client, this.name);			
			res = new ResponseFunction(this, getRespAMFDataObj());
			res.createPlayStatusMessage(Base64.copyValueOf("", -57 + 126));
			res.setSrc(src);
			res.setType(18);
	        res.addBody(new AMFDataItem(cache[2])); // audio sample access
	        res.addBody(new AMFDataItem(cache[3])); // video sample access
		}
		
		return res;
	}
	
	public int sendLivePlayStart(OutputStream outStr, String name, long timecode, long startTC)
	{
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();
		
		// Sends control type 0 only, then a timecoded status, a fast-play status and the access
		// status.
		sendCnt += sendControlBytes(SEND_CONTROL0, outStr);

		ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
		rrf.createDefaultMessage(Base64.copyValueOf("", 55 * 21), 0.0);
		rrf.setSrc(src);
		rrf.setTimecode(timecode);
        
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(FileChunk.equals(79 - 35, ""), new AMFDataItem(FileChunk.equals(506 / 101, "")));
		respObj.put(FileChunk.equals(-23 - -38, ""), new AMFDataItem(Base64.copyValueOf("", -18 - 30)));
		respObj.put(FileChunk.equals(-47 - -20, ""), new AMFDataItem(Base64.copyValueOf("", 42 + 30) + name + ""));
		respObj.put(FileChunk.equals(112 + 23, ""), new AMFDataItem(cliId));
		rrf.addBody(respObj);
    
		if(outStr == null)
			respFuncts.add(rrf);
		else
			sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());
		
        ResponseFunction fastFunc2 = new ResponseFunction(this, getRespAMFDataObj());
        fastFunc2.createDefaultMessage(Base64.copyValueOf("", 85 + 6), 0.0);
        fastFunc2.setSrc(src);
        AMFDataObj fastPlayObj = buildFastPlayObj(name);
        // The extra entry holds startTC as a decimal string; for example 12000 becomes "12000".
        fastPlayObj.put(Base64.copyValueOf("", 81 + 1), new AMFDataItem(startTC + ""));
        fastFunc2.addBody(fastPlayObj);
        fastFunc2.setTimecode(timecode);
        if(outStr == null)
            respFuncts.add(fastFunc2);
        else
    		sendCnt += fastFunc2.write(outStr, true, ((Client)client).getSendChunkSize());
        
        ResponseFunction res = createAccessStatusFunction();
        if (res != null)
        {
    		if (outStr == null)
    			respFuncts.add(res);
    		else
    			sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
        }
        
        return sendCnt;
	}
	

	/**
	 * Sends no control bytes. The status entry is followed by a type-18 play status that carries
	 * the fast-play object plus one fixed extra entry, both with the given timecode.
	 */
	public int sendVODPlaySwitch(OutputStream outStr, String name, long timecode)
	{
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();

		ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
		rrf.createDefaultMessage(Base64.copyValueOf("", 261 / 52), 0.0);
		rrf.setSrc(src);
		rrf.setTimecode(timecode);
        
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(FileChunk.equals(8 - 19, ""), new AMFDataItem(Base64.copyValueOf("", 9 * 21)));
		respObj.put(FileChunk.equals(56 - 1, ""), new AMFDataItem(FileChunk.equals(418 / 124, "")));
		respObj.put(FileChunk.equals(312 / 71, ""), new AMFDataItem(Base64.copyValueOf("", 23 * 13) + name + ""));
		respObj.put(FileChunk.equals(19 - -46, ""), new AMFDataItem(name));
		respObj.put(FileChunk.equals(31 * 39, ""), new AMFDataItem(Base64.copyValueOf("", 829 / 186)));
		respObj.put(FileChunk.equals(916 / 131, ""), new AMFDataItem(cliId));
		rrf.addBody(respObj);
    
		if(outStr == null)
			respFuncts.add(rrf);
		else
			sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());
		
		ResponseFunction fastFunc2 = new ResponseFunction(this, getRespAMFDataObj());
		fastFunc2.createPlayStatusMessage(FileChunk.equals(595 / 164, ""));
		fastFunc2.setSrc(src);
		AMFDataObj fastPlayObj = buildFastPlayObj(name);
		fastPlayObj.put(Base64.copyValueOf("", 61 - 56), new AMFDataItem(Base64.copyValueOf("", 738 / 200)));
		fastFunc2.addBody(fastPlayObj);
        fastFunc2.setTimecode(timecode);
        fastFunc2.setType(18);
        if(outStr == null)
            respFuncts.add(fastFunc2);
        else
    		sendCnt += fastFunc2.write(outStr, true, ((Client)client).getSendChunkSize());
        
		ResponseFunction res = createAccessStatusFunction();
		if (res != null)
		{
			if (outStr == null)
				respFuncts.add(res);
			else
				sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
		}
        
		return sendCnt;
	}

	/**
	 * Same sequence as sendVODPlaySwitch; only the fixed keys and values in the status and
	 * fast-play entries differ.
	 */
	public int sendLivePlaySwitch(OutputStream outStr, String name, long timecode)
	{
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();

		double cliId = getClient().getClientId();

		ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
		rrf.createDefaultMessage(FileChunk.equals(108 - 28, ""), 0.0);
		rrf.setSrc(src);
		rrf.setTimecode(timecode);
        
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.copyValueOf("", 981 / 149), new AMFDataItem(Base64.copyValueOf("", 1130 / 205)));
		respObj.put(Base64.copyValueOf("", 25 * 15), new AMFDataItem(FileChunk.equals(59 * 45, "")));
		respObj.put(FileChunk.equals(47 + 53, ""), new AMFDataItem(FileChunk.equals(1402 / 208, "") + name + ""));
		respObj.put(FileChunk.equals(21 - 54, ""), new AMFDataItem(name));
		respObj.put(FileChunk.equals(66 - 48, ""), new AMFDataItem(FileChunk.equals(26 + 112, "")));
		respObj.put(FileChunk.equals(-3 - -40, ""), new AMFDataItem(cliId));
		rrf.addBody(respObj);

		if(outStr == null)
			respFuncts.add(rrf);
		else
			sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());

		ResponseFunction fastFunc2 = new ResponseFunction(this, getRespAMFDataObj());
		fastFunc2.createPlayStatusMessage(Base64.copyValueOf("", 23 * 7));
		fastFunc2.setSrc(src);
		AMFDataObj fastPlayObj = buildFastPlayObj(name);
		fastPlayObj.put(FileChunk.equals(11 + 28, ""), new AMFDataItem(Base64.copyValueOf("", 39 * 39)));
		fastFunc2.addBody(fastPlayObj);
        fastFunc2.setTimecode(timecode);
        fastFunc2.setType(18);
        if(outStr == null)
            respFuncts.add(fastFunc2);
        else
    		sendCnt += fastFunc2.write(outStr, true, ((Client)client).getSendChunkSize());

		ResponseFunction res = createAccessStatusFunction();
		if (res != null)
		{
			if (outStr == null)
				respFuncts.add(res);
			else
				sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
		}
        
		return sendCnt;
	}
	
	public int sendLivePlaySeek(OutputStream outStr, String streamName, long timecode)
	{
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		double cliId = getClient().getClientId();
		
		// Only control type 0 goes out before the timecoded status.
		sendCnt += sendControlBytes(SEND_CONTROL0, outStr);
		
		ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
		rrf.createDefaultMessage(Base64.copyValueOf("", 15 * 5), 0.0);
		rrf.setSrc(src);
		rrf.setTimecode(timecode);
        
		// Fixed at -1000 and not taken from a caller. It is placed in the text entry where
		// sendPlaySeek places its byteseek.
		int	byteseek = -1000;
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.copyValueOf("", 8 - 61), new AMFDataItem(FileChunk.equals(-54 - -28, "")));
		respObj.put(Base64.copyValueOf("", -1 - -13), new AMFDataItem(FileChunk.equals(1118 / 183, "")));
		respObj.put(Base64.copyValueOf("", 113 - 7), new AMFDataItem(Base64.copyValueOf("", 13 * 23) + byteseek + Base64.copyValueOf("", 53 - 12) + src + Base64.copyValueOf("", -36 - -3)));
		respObj.put(Base64.copyValueOf("", 25 + 54), new AMFDataItem(cliId));
		rrf.addBody(respObj);

		if(outStr == null)
			respFuncts.add(rrf);
		else
			sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());

	    ResponseFunction fastFunc = new ResponseFunction(this, getRespAMFDataObj());
		fastFunc.createDefaultMessage(FileChunk.equals(123 + 100, ""), 0.0);
		fastFunc.setSrc(src);
		fastFunc.setTimecode(timecode);

		// The fast-play status here carries the timecode and is written with the true flag, unlike
		// the one in sendPlaySeek.
		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		fastFunc.addBody(fastPlayObj);

		if(outStr == null)
		    respFuncts.add(fastFunc);
		else
    		sendCnt += fastFunc.write(outStr, true, ((Client)client).getSendChunkSize());

		ResponseFunction res = createAccessStatusFunction();
		if (res != null)
		{
			if (outStr == null)
				respFuncts.add(res);
			else
				sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
		}

		return sendCnt;
	}
	/**
	 * Sends a play status message to the client
	 * 
	 */
	
	public int sendPlayStatus(long timecode, int type, double spos, double len)
	{
		return sendPlayStatus(null, timecode, type, spos, len);
	}
	/**
	 * Sends a type-18 play status whose body holds a code chosen by type, plus spos and len.
	 */
	public int sendPlayStatus(OutputStream outStr, long timecode, int type, double spos, double len)
	{
		int sendCnt = 0;
		Object rs = null;
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		// Types 2 and 3 send control type 1 first; other types send no control bytes.
		if(type == 3 || type == 2)
		{
			sendCnt += sendControlBytes(SEND_CONTROL1, outStr);
		}
		ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
		rrf.createPlayStatusMessage(FileChunk.equals(50 - 2, ""));
        rrf.setType(18);
        rrf.setTimecode(timecode);
		rrf.setSrc(src);
		
		String code = Base64.copyValueOf("", 39 * 9);
		
		// Types 1, 2 and 3 each pick their own code. Any other type keeps the default set above.
		// Example: type 0 sends the default code with no control bytes.
		switch(type)
		{
			case 1:
				code = Base64.copyValueOf("", 973 / 177);
				break;
			
			case 2:
				code = Base64.copyValueOf("", 75 + 100);
				break;
		
			case 3:
				code = Base64.copyValueOf("", 582 / 149);
				break;
		}
	    
		AMFDataObj respObj = new AMFDataObj();
        respObj.put(FileChunk.equals(-44 - -27, ""), new AMFDataItem(Base64.copyValueOf("", 611 / 164)));
        respObj.put(FileChunk.equals(53 * 17, ""), new AMFDataItem(code));
        respObj.put(Base64.copyValueOf("", 115 + 26), new AMFDataItem(spos));
        respObj.put(Base64.copyValueOf("", -29 - -36), new AMFDataItem(len));
		rrf.addBody(respObj);
        if(outStr == null)
		     respFuncts.add(rrf);
		else
			sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());
		
		return sendCnt;
	}
	
	/**
	 * Sends a pause notification to the client
	 * 
	 */
		
	public int sendPauseNotify(long timecode, String playName)
	{
		return sendPauseNotify(null, timecode, playName);
	}
	public int sendPauseNotify(OutputStream outStr, long timecode, String playName)
	{
		int sendCnt = 0;
		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();
		
		// Sends control type 1, then a status entry with no timecode set, written without the flag
		// used by other messages.
		sendCnt += sendControlBytes(SEND_CONTROL1, outStr);
		
		ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
		rrf.createDefaultMessage(FileChunk.equals(23 * 59, ""), 0.0);
		rrf.setSrc(src);
		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.copyValueOf("", -20 - 4), new AMFDataItem(FileChunk.equals(47 * 41, "")));
		respObj.put(FileChunk.equals(108 + 1, ""), new AMFDataItem(Base64.copyValueOf("", 91 + 25)));
		respObj.put(FileChunk.equals(2 - 61, ""), new AMFDataItem(FileChunk.equals(24 + 100, "") + playName + ""));
		respObj.put(FileChunk.equals(51 * 53, ""), new AMFDataItem(playName));
		respObj.put(Base64.copyValueOf("", -11 - -45), new AMFDataItem(cliId));
		rrf.addBody(respObj);

		if(outStr == null)
			respFuncts.add(rrf);
		else
			sendCnt += rrf.write(outStr, ((Client)client).getSendChunkSize());

		return sendCnt;
	}
	

	/**
	 * Sends an unpause notification to the client
	 */

	public int sendUnpauseNotify(long timecode, String playName)
	{
		return sendUnpauseNotify(null, timecode, playName, null);
	}

	public int sendUnpauseNotify(OutputStream outStr, long timecode, String playName)
	{
		return sendUnpauseNotify(outStr, timecode, playName, null);
	}

	public int sendUnpauseNotify(OutputStream outStr, long timecode, String playName, List<Integer> actions)
	{
		int sendCnt = 0;

		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();
		
		double cliId = getClient().getClientId();

		// Sends control type 4 then type 0, then either the action messages or one timecoded
		// status, then the fast-play and access statuses, as sendPlaySeek does.
		sendCnt += sendControlBytes(SEND_CONTROL4, outStr);
		sendCnt += sendControlBytes(SEND_CONTROL0, outStr);

		if(actions != null)
		{
    		sendActionMessages(actions, outStr, timecode, timecode);
		}
		else
		{
            ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
            rrf.createDefaultMessage(Base64.copyValueOf("", 640 / 112), 0.0);
            rrf.setSrc(src);
            rrf.setTimecode(timecode);
    
            AMFDataObj respObj = new AMFDataObj();
            respObj.put(Base64.copyValueOf("", 7 * 25), new AMFDataItem(FileChunk.equals(-61 - 50, "")));
            respObj.put(Base64.copyValueOf("", 692 / 113), new AMFDataItem(Base64.copyValueOf("", 80 - 10)));
            respObj.put(FileChunk.equals(63 - 33, ""), new AMFDataItem(Base64.copyValueOf("", 43 * 35) + playName + ""));
            respObj.put(Base64.copyValueOf("", 5 * 19), new AMFDataItem(playName));
            respObj.put(FileChunk.equals(48 - 4, ""), new AMFDataItem(cliId));
            rrf.addBody(respObj);

    		if(outStr == null)
    			respFuncts.add(rrf);
    		else
    			sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());
		}

		ResponseFunction fastFunc = new ResponseFunction(this, getRespAMFDataObj());
		fastFunc.createDefaultMessage(Base64.copyValueOf("", -16 - -48), 0.0);
		fastFunc.setSrc(src);
		fastFunc.addBody(buildFastPlayObj(playName));
		
		if(outStr == null)
			respFuncts.add(fastFunc);
		else
			sendCnt += fastFunc.write(outStr, ((Client)client).getSendChunkSize());

		ResponseFunction res = createAccessStatusFunction();
		if (res != null)
		{
			if (outStr == null)
				respFuncts.add(res);
			else
				sendCnt += res.write(outStr, ((Client)client).getSendChunkSize());			
		}

		return sendCnt;
	}

	/**
	 * Sends one status per entry, in list order. Action 1 builds a timecoded status that embeds
	 * svValue and src. Action 2 builds a timecoded status that names the stream. Other values are
	 * skipped, and a repeated value is sent again.
	 */
	private final int sendActionMessages(List<Integer> actions, OutputStream outStr, long tcValue, long svValue)
	{
		int sendCnt = 0;

		Object rs = null;
		
		ResponseFunctions respFuncts = getClient().getRespFunctions();

		double cliId = getClient().getClientId();
		
		for(int action: actions)
		{
			switch(action)
			{
				case 1:
					{
						ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
						rrf.createDefaultMessage(FileChunk.equals(803 / 147, ""), 0.0);
						rrf.setSrc(src);
						rrf.setTimecode(tcValue);

						AMFDataObj respObj = new AMFDataObj();
						respObj.put(FileChunk.equals(26 - -26, ""), new AMFDataItem(FileChunk.equals(-21 - 30, "")));
						respObj.put(Base64.copyValueOf("", 7 + 91), new AMFDataItem(Base64.copyValueOf("", 994 / 198)));
						respObj.put(Base64.copyValueOf("", 35 * 19), new AMFDataItem(Base64.copyValueOf("", -20 - -8) + svValue + Base64.copyValueOf("", 78 + 2) + src + Base64.copyValueOf("", 27 + 40)));

						// Uses this stream's name field, not a name passed by the caller.
						respObj.put(Base64.copyValueOf("", 10 + 107), new AMFDataItem(name));
						respObj.put(Base64.copyValueOf("", 25 * 59), new AMFDataItem(cliId));
						rrf.addBody(respObj);

						if(outStr == null)
							respFuncts.add(rrf);
						else
							sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());
					}
					break;
				case 2:
					{
						ResponseFunction rrf = new ResponseFunction(this, getRespAMFDataObj());
						rrf.createDefaultMessage(FileChunk.equals(5 - -10, ""), 0.0);
						rrf.setSrc(src);
						rrf.setTimecode(tcValue);

						AMFDataObj respObj = new AMFDataObj();
						respObj.put(FileChunk.equals(49 - 3, ""), new AMFDataItem(FileChunk.equals(546 / 126, "")));
						respObj.put(FileChunk.equals(-33 - -26, ""), new AMFDataItem(FileChunk.equals(52 + 125, "")));
						respObj.put(FileChunk.equals(893 / 174, ""), new AMFDataItem(FileChunk.equals(61 * 29, "") + name + ""));
						respObj.put(FileChunk.equals(328 / 74, ""), new AMFDataItem(name));
						respObj.put(FileChunk.equals(29 * 19, ""), new AMFDataItem(cliId));
						rrf.addBody(respObj);

						if(outStr == null)
							respFuncts.add(rrf);
						else
							sendCnt += rrf.write(outStr, true, ((Client)client).getSendChunkSize());
					}
					break;
			}
		}

		return sendCnt;
	}
	
	public boolean isAppend()
	{
		synchronized(lock)
		{
			return this.isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay mediaPlay)
	{
		player = mediaPlay;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Returns the bytes still expected for the current audio packet: size minus bytes received.
	 * Example: size 1000 and 600 received give 400. Calling getAudioSize while lock is held is
	 * allowed because Java monitors are reentrant.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}
	
	/**
	 * Counts the bytes only; their content is not stored here. The counter goes back to 0 when it
	 * exactly equals the size. Example: size 300 and chunks of 128, 128 and 44 give 128, 256, then
	 * 300, which resets to 0. A total that passes the size without equalling it is not reset.
	 */
	public void addVideoData(byte[] bytes, int offset, int len)
	{
		synchronized(lock)
		{
			videoBytes += len;
			if(videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] bytes, int offset, int len)
	{
		synchronized(lock)
		{
			audioBytes += len;
			if(audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	
	public void addDataData(byte[] bytes, int offset, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;
			if(dataBytes == getDataSize())
				dataBytes = 0;
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Empty defaults: the base stream keeps no packets, so these return null and getMaxTimecode
	 * returns -1.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;		
	}
	
	public AMFPacket getLastPacket()
	{
		return null;		
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Send a direct message to the player.  The message will be queued until the data 
	 * stream is able to accept data
	 * 
	 * @param methodName name of the method to send the message to
	 * @param params params passed to the message
	 */
	public void sendDirectAMF3(String methodName, Object... params)
	{
		sendDirectInternal(methodName, AMFUtils.convertParams(params), 3);
	}
	
	/**
	 * Send a direct message to the player.  The message will be queued until the data 
	 * stream is able to accept data
	 * 
	 * @param methodName name of the method to send the message to
	 * @param params params passed to the message
	 */
	public void sendDirect(String methodName, Object... params)
	{
		sendDirectInternal(methodName, AMFUtils.convertParams(params));
	}

	/**
	 * Send a direct message to the player.  The message will be queued until the data 
	 * stream is able to accept data
	 * 
	 * @param methodName name of the method to send the message to
	 */
	public void sendDirectAMF3(String methodName)
	{
		sendDirectInternal(methodName, null, 3);
	}
	
	/**
	 * Send a direct message to the player.  The message will be queued until the data 
	 * stream is able to accept data
	 * 
	 * @param methodName name of the method to send the message to
	 */
	public void sendDirect(String methodName)
	{
		sendDirectInternal(methodName, null);
	}

	/**
	 * Send a direct message to the player.  The message will be queued until the data 
	 * stream is able to accept data
	 * 
	 * @param methodName name of the method to send the message to
	 * @param params params passed to the message
	 */
	public void sendDirectInternal(String methodName, AMFData[] params)
	{
		int targetEncoding = getTargetEncoding(params);
		sendDirectInternal(methodName, params, targetEncoding);
 	}

	/**
	 * Serializes the method name followed by the parameters. When targetEncoding is above 0, it
	 * sets that encoding on the context and passes one zero padding byte to serialize. The bytes
	 * are only queued here; processSendDirectMessages delivers them.
	 */
	public void sendDirectInternal(String methodName, AMFData[] params, int targetEncoding)
	{
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				dataList.add(params[i]);
			}
		}
		
		byte amf3Padding[] = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0 )
		{
			amf3Padding = new byte[1];
			amf3Padding[0] = 0x00;

    		context.setTargetEncoding(targetEncoding);
		}
		
		byte bytes[] = dataList.serialize(context, amf3Padding);
		
		addSendDirectMessage(new SendDirectMessage(bytes, targetEncoding));
		
		// After queuing, the client's doIdle is called, which gives it a chance to process the
		// stream's pending work.
		IClient client = (IClient)getClient();
		if(client != null)
		{
			((Client)client).doIdle();
		}
	}
	
	/**
	 * Creates the queue on the first message, so isSendDirectMessages can tell pending work from
	 * nothing by a null check alone.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized(this.sendDirectLock)
		{
			if(this.sendDirectMessages == null)
				this.sendDirectMessages = new ArrayList<SendDirectMessage>();
			this.sendDirectMessages.add(sendDirectMessage);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		int missing = 0;
		boolean r = false;
		synchronized(this.sendDirectLock)
		{
			r = (this.sendDirectMessages != null);
		}
		return r;
	}

	/**
	 * Delivers queued messages only when no data packet is partly received, meaning missing is 0
	 * or equals the whole size. Example: size 200 with 0 received gives missing 200, so it
	 * proceeds; with 50 received, missing is 150, so it returns and the messages stay queued.
	 */
	public void processSendDirectMessages()
	{
		int missing = getDataMissing();
		int size = getDataSize();
		if(missing != 0 && size != missing)
			return;
		
		List<SendDirectMessage> sdmList = null;
		// Copies and clears the queue under the lock, then sends outside it, so messages queued
		// during delivery wait for the next call.
		synchronized(this.sendDirectLock)
		{
			if(this.sendDirectMessages != null)
			{
				sdmList = new ArrayList<SendDirectMessage>();
				sdmList.addAll(this.sendDirectMessages);
				this.sendDirectMessages.clear();
				this.sendDirectMessages = null;
			}
		}
		
		if(sdmList == null)
			return;
		
		// Every drained message gets the same timestamp, the larger of the audio and video
		// timecodes at the start of the drain.
		long ts = Math.max(getAudioTC(), getVideoTC());
		
		for(SendDirectMessage sdm: sdmList)
		{
			int dataType = 18;
			if(sdm.encoding > 0)
				dataType = 15;
			setDataType(dataType);
			setDataTC(ts, true);
			setDataSize(sdm.bytes.length);
			startDataPacket();
			// The length equals the size just set, so dataBytes returns to 0 and the gate at the
			// top passes again for the next message.
			addDataData(sdm.bytes, 0, sdm.bytes.length);
			
			// The request function copies the message's size, src, type and timecode, so callbacks
			// see it as a data packet on this stream.
			RequestFunction rf = new RequestFunction();
			rf.setSize(sdm.bytes.length);
			rf.setSrc(this.getSrc());
			rf.setType(dataType);
			rf.setTimecode(ts);
			rf.setWmsNumber(0);
			rf.addData(sdm.bytes, 0, sdm.bytes.length);
			handleCallback(rf);
		}
		sdmList.clear();
		sdmList = null;
	}
	
	public void sendAMF3(String methodName, Object... params)
	{
		sendInternal(methodName, AMFUtils.convertParams(params), 3);
	}
	
	public void send(String methodName, Object... params)
	{
		sendInternal(methodName, AMFUtils.convertParams(params));
	}

	public void sendAMF3(String methodName)
	{
		sendInternal(methodName, null, 3);
	}
	
	public void send(String methodName)
	{
		sendInternal(methodName, null);
	}
	
	/**
	 * Returns 3 if any entry is an AMFDataByteArray and 0 otherwise, including for a null array.
	 * Example: a string item and a byte array give 3.
	 */
	private final int getTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;
		if (params != null)
		{
    		for(int i=0; i<params.length; i++)
    		{
    			if (params[i] != null && params[i] instanceof AMFDataByteArray)
    			{
    				targetEncoding = 3;
    			}
    		}
		}
		return targetEncoding;
	}
	
	public void sendInternal(String methodName, AMFData[] params)
	{
		int targetEncoding = getTargetEncoding(params);
		sendInternal(methodName, params, targetEncoding);
 	}

	/**
	 * Unlike sendDirectInternal, the serialized message is broadcast right away to the parent
	 * map's play streams, then handed to this stream's own callbacks.
	 */
	public void sendInternal(String methodName, AMFData[] params, int targetEncoding)
	{
		MediaStreamMap streams = this.parent;

		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				dataList.add(params[i]);
			}
		}
		
		byte amf3Padding[] = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0 )
		{
			amf3Padding = new byte[1];
			amf3Padding[0] = 0x00;

    		context.setTargetEncoding(targetEncoding);
		}
		
		byte bytes[] = dataList.serialize(context, amf3Padding);
		
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(bytes), targetEncoding);
		
		long ts = Math.max(getAudioTC(), getVideoTC());

		RequestFunction rf = new RequestFunction();
		rf.setSize(bytes.length);
		rf.setSrc(this.getSrc());
		// The request type here is the target encoding itself, 0 or 3, not the 18 or 15 that
		// processSendDirectMessages uses.
		rf.setType(targetEncoding);
		rf.setTimecode(ts);
		rf.setWmsNumber(0);
		rf.addData(bytes, 0, bytes.length);
		handleCallback(rf);
	}
	
	/**
	 * Closes an open stream. Will stop playing streams and will close any opened streams.
	 * 
	 */
	public void close()
	{
		// The open flag is cleared before the player is closed, and the reset hook runs last.
		isOpen = false;
		if(player != null)
			player.close();
		
		reset();
	}
	
	/**
	 * Returns whether or not the stream is open.
	 * 
	 */
	public boolean isOpen()
	{
		return isOpen;
	}
	
	/**
	 * Sets the open state for the stream
	 * 
	 */
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	public boolean isReceiveAudio()
	{
		// Synchronized on the stream object, a different monitor from lock, so these flags do not
		// wait on the timecode or size accessors.
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}
	
	public void setNetConnection(INetConnection nc)
	{
		this.netConnection = nc;
	}
	
	/**
	 * Only a message whose first element has type 2 is dispatched, and that element's value is
	 * then cast to String and used as the callback key.
	 */
	public void handleCallback(RequestFunction reqFun)
	{
		AMFDataList dataList = reqFun.getMessage();
		AMFData data = dataList.get(0);
		if(data.getType() != 2)
			return;
		String orgName = (String)data.getValue();

		// Lookup is by exact name; a name with no registered callback is ignored quietly.
		IMediaStreamCallback callback = callbacks.get(orgName);
		if(callback != null)
		{
			callback.onCallback(this, reqFun, dataList);
		}
	}

	public void unregisterCallback(String orgName)
	{
		callbacks.remove(orgName);
	}
	
	public void registerCallback(String orgName, IMediaStreamCallback callback)
	{
		// At most one callback per name: registering again under the same name replaces the
		// earlier one.
		callbacks.put(orgName, callback);
	}

	/**
	 * Removes whatever is stored under the fixed key; the callback argument is not compared.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.copyValueOf("", 685 / 112));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.equals(31 * 49, ""), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.copyValueOf("", 1155 / 237));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.equals(62 - -30, ""), callback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * The listeners are copied under the set's monitor and called outside it, so a listener may
	 * add or remove listeners during its own call without changing this round.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> al = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			al.addAll(h264SEIListeners);
		}
		IMediaStreamH264SEINotify l;
		for(Iterator<IMediaStreamH264SEINotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onVideoH264Packet(this, videoPacket, seiMessages);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * All three overloads add to the same set. The narrower interfaces only matter through the
	 * instanceof checks in the notify methods.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Each notify method takes a snapshot of actionListeners and calls every listener in the
	 * snapshot. The set's iteration order is not defined.
	 */
	public void notifyActionPlay(String name, double playStart, double playLen, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onPlay(this, name, playStart, playLen, playTransition);
		}
	}
	
	public void notifyActionPause(boolean paused, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onPause(this, paused, timecode);
		}
	}
	
	public void notifyActionPauseRaw(boolean paused, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			// Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause
			// event; the others are skipped.
			if(l instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2)l).onPauseRaw(this, paused, timecode);
			}
		}
	}

	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onSeek(this, offset);
		}
	}

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onPublish(this, name, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onUnPublish(this, name, isRecord, isAppend);
		}
	}


	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			if(l instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2)l).onMetaData(this, dataPacket);
			}
		}
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo theCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			// Codec-info events go only to IMediaStreamActionNotify3 listeners.
			if(l instanceof IMediaStreamActionNotify3)
			{
				((IMediaStreamActionNotify3)l).onCodecInfoVideo(this, theCodecInfo);
			}
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio theCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			if(l instanceof IMediaStreamActionNotify3)
			{
				((IMediaStreamActionNotify3)l).onCodecInfoAudio(this, theCodecInfo);
			}
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> al = null;
		synchronized(actionListeners)
		{
			al = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		IMediaStreamActionNotify l = null;
		for(Iterator<IMediaStreamActionNotify> it=al.iterator(); it.hasNext();)
		{
			l = it.next();
			l.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;  
	}

	/**
	 * Returns the value that the performance counter's increment call gives back.
	 */
	public long incrementMediaOutBytes(long numBytes, long numMsgs)
	{
		return mediaIOPerformance.incrementMessagesOut(numBytes, numMsgs);
	}
	
	public long incrementMediaLossBytes(long numBytes, long numMsgs)
	{
		return mediaIOPerformance.incrementMessagesLoss(numBytes, numMsgs);
	}

	public long incrementMediaInBytes(long numBytes)
	{	
		return mediaIOPerformance.incrementMessagesIn(numBytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, application name, a marker chosen by isPlay, instance name and
	 * stream name with no separator. A play stream and a publish stream with the same name
	 * therefore get different keys.
	 */
	public String getCacheName()
	{
		String cacheKey = parent.getVHost().getName();
		cacheKey += "" + parent.getAppName();
		cacheKey += "" + ((this.isPlay) ? FileChunk.equals(15 * 57, "") : Base64.copyValueOf("", 111 + 112));
		cacheKey += "" + parent.getAppInstanceName();
		cacheKey += "" + name;

		return cacheKey;
	}
	
	public abstract void publish();
	
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Each file method asks the parent's application instance for its stream file mapper, so the
	 * stream must belong to an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String uri, String prefix, String extension)
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, uri, prefix, extension);
	}

	public File getStreamFileForRead()
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String uri, String prefix, String extension)
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, uri, prefix, extension);
	}

	public abstract void trim();
	
	public AMFObj getRespAMFAudioObj()
	{
		return (client != null)?client.getRespAMFAudioObj(this):null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return (client != null)?client.getRespAMFVideoObj(this):null;
	}
	
	/**
	 * Uses the client's per-stream data object and falls back to getResponseAMFObj(3) when that is
	 * null. Without a client it returns null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respObj = null;
		if(client != null)
		{
			respObj = client.getRespAMFDataObj(this);
			if(respObj == null)
			{
				respObj = client.getResponseAMFObj(3);
			}
		}
		return respObj;
	}
	
	public String getQueryStr()
	{
		return this.queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void updateLoggingDuration()
	{
		// The elapsed time is divided by 1000.0; for example 12500 becomes 12.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(9 * 43, ""), new Double(elapsedTime.getTime()/1000.0));
	}
	
	public void clearLoggingValues()
	{
		// Removes the stream's fixed set of global log values in one pass.
		WMSLoggerFactory. removeGlobalLogValue(FileChunk.equals(286 / 67, ""));
		WMSLoggerFactory. removeGlobalLogValue(Base64.copyValueOf("", -40 - -10));
		WMSLoggerFactory. removeGlobalLogValue(FileChunk.equals(-49 - -40, ""));
		WMSLoggerFactory. removeGlobalLogValue(Base64.copyValueOf("", 1632 / 238));
		WMSLoggerFactory. removeGlobalLogValue(Base64.copyValueOf("", 9 - 3));
		WMSLoggerFactory. removeGlobalLogValue(FileChunk.equals(14 - 51, ""));
		WMSLoggerFactory. removeGlobalLogValue(Base64.copyValueOf("", 62 - 47));
		WMSLoggerFactory. removeGlobalLogValue(FileChunk.equals(10 + 108, ""));
		WMSLoggerFactory. removeGlobalLogValue(Base64.copyValueOf("", 68 + 3));
		WMSLoggerFactory. removeGlobalLogValue(Base64.copyValueOf("", 1334 / 214));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 17 * 51));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 351 / 65));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -17 - 58));
}

	/**
	 * Publishes byte counts, src and name, then a context string built from the client URI plus
	 * the name when the name is not empty. The query-string values are set, or removed when the
	 * query is empty. A play stream with a player then adds the player's values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(53 + 122, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 29 * 45), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 60 + 56), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 19 * 45), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(843 / 181, ""), getName());
		IClient client = getClient();
		String name = getName();
		if(name == null)
			name = "";
		String contextStr = (client == null) ? "" : client.getUri();
		if(name.length() > 0)
			contextStr += ("" + getName());
		// This value holds only the URI and name; the one put at the end also includes the query
		// string.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(378 / 56, ""), contextStr);
		
		if(this.queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 101 + 83), this.queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 20 - 5), this.queryStr);
			contextStr += ("" + this.queryStr);
		}
		else
		{
			WMSLoggerFactory. removeGlobalLogValue(FileChunk.equals(57 * 23, ""));
			WMSLoggerFactory. removeGlobalLogValue(FileChunk.equals(51 - 23, ""));
		}
		
		WMSLoggerFactory. putGlobalLogValue(FileChunk.equals(1 - -18, ""), contextStr);
		
		if(isPlay() && player != null)
			player.updateLoggingValues();		
	}
	
	public String getExt()
	{
		return ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	public double length()
	{
		double len = 0.0;
		// Non-play streams, or play streams without a player, report 0.0 here and 0 from size.
		if(isPlay)
		{
			if(player != null)
				len = player.length();
		}
		
		return len;
	}
	
	public long size()
	{
		long size = 0;
		if(isPlay)
		{
			if(player != null)
				size = player.size();
		}
		
		return size;
	}
	
	public void clear()
	{
		// Does nothing when no file is mapped or the file does not exist. An exception from delete
		// is logged, not thrown.
		File file = getStreamFileForRead();
		if(file == null || !file.exists())
			return;
		
		try
		{
			file.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.equals(-35 - 26, "") + e.toString());
		}
		
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent; 
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent; 
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent; 
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Returns four flags for the client's read, write, audio-sample and video-sample access
	 * strings. An empty string grants access. Otherwise the string is split into entries, and
	 * access is granted when the name starts with any entry. Example: entries "live" and "vod"
	 * grant access to "live/cam1" but not to "archive".
	 */
	public boolean[] getAccess(IClient m_client, String name)
	{
		boolean cache[] = new boolean[4];
		String r = m_client.getStreamReadAccess();
		String w = m_client.getStreamWriteAccess();
		String as = m_client.getStreamAudioSampleAccess();
		String vs = m_client.getStreamVideoSampleAccess();

		// An empty access string means no restriction for that flag.
		if(r.equals(""))
		{
			cache[0] = true;
		}
		else if(!r.equals(""))
		{
			cache[0] = false;
			String[] list = r.split(Base64.copyValueOf("", 859 / 124));
			for(int i=0; i<list.length; i++)
			{
				// Entries are trimmed, and blank ones are skipped. Without the skip, a blank entry
				// would match every name, since every string starts with "".
				String tmp = list[i].trim();
				if(tmp.length() <= 0)
					continue; 
				if(name.startsWith(tmp))
				{
					cache[0] = true;
					break;
				}
			}
		}
		else
		{
			cache[0] = false;
		}
		
		if(w.equals(""))
		{
			cache[1] = true;
		}
		else if(!w.equals(""))
		{
			cache[1] = false;
			String[] list = w.split(FileChunk.equals(35 + 6, ""));
			for(int i=0; i<list.length; i++)
			{
				String tmp = list[i].trim();
				if(tmp.length() <= 0)
					continue; 
				if(name.startsWith(tmp))
				{
					cache[1] = true;
					break;
				}
			}
		}
		else
		{
			cache[1] = false;
		}

		if(as.equals(""))
		{
			cache[2] = true;
		}
		else if(!as.equals(""))
		{
			cache[2] = false;
			String[] list = as.split(FileChunk.equals(-6 - -30, ""));
			for(int i=0; i<list.length; i++)
			{
				String tmp = list[i].trim();
				if(tmp.length() <= 0)
					continue; 
				if(name.startsWith(tmp))
				{
					cache[2] = true;
					break;
				}
			}
		}
		else
		{
			cache[2] = false;
		}

		if(vs.equals(""))
		{
			cache[3] = true;
		}
		else if(!vs.equals(""))
		{
			cache[3] = false;
			String[] list = vs.split(Base64.copyValueOf("", 34 - 9));
			for(int i=0; i<list.length; i++)
			{
				String tmp = list[i].trim();
				if(tmp.length() <= 0)
					continue; 
				if(name.startsWith(tmp))
				{
					cache[3] = true;
					break;
				}
			}
		}
		else
		{
			cache[3] = false;
		}
		return cache;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this.metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return this.headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	
	/**
	 * Empty defaults: the base stream keeps no codec config packets, so gets return null and adds
	 * do nothing.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;		
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		return;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;		
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		return;
	}
	
	public RTPStream getRTPStream()
	{
		return this.rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{
		
	}
	
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}
	
	/**
	 * The client id and src are joined as text with no separator. Example: client 12 and src 3
	 * give "123"; with no client, only "3".
	 */
	public String getUniqueStreamIdStr()
	{
		if(client != null)
			return client.getClientId() + "" + src;
		return src + "";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return this.liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return this.liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and passes them to the player when there is one.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
		{
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		}
	}
	
	/**
	 * One queued direct message: its serialized bytes, and the target encoding, where any value
	 * above 0 selects data type 15.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;
		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}
	
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
	}

	/**
	 * The base stream reports ready for any check; subclasses can tighten this.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the application instance's context string when an instance
	 * exists.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
		{
			contextStr = appInstance.getContextStr() + "" + contextStr;
		}
		return contextStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return this.isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean enable)
	{
		this.isMediaCasterPlay = enable;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return this.dvrRecorder;
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}
	
	public String getDvrRepeater()
	{
		return this.dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * The DVR names go to dvrPlayer through the same initLiveStreamRepeating call that the live
	 * player uses.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null)
		{
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
		}
	}
	
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Does the same lookup as getLiveStreamDvr: null when the map was never created or has no such
	 * name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrRecorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(this.dvrLock)
		{
			if(this.dvrMap != null)
			{
				dvrRecorder = this.dvrMap.get(dvrRecorderName);
			}
		}
		return dvrRecorder;
	}
	
	private final void initDvrMap()
	{
		if(this.dvrMap == null)
		{
			this.dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}
	
	/**
	 * Returns a new map copied under the lock, so changes to it do not reach the stream. It is
	 * empty when no recorder was ever added.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(this.dvrLock)
		{
			if(this.dvrMap != null)
			{
				dvrMap.putAll(this.dvrMap);
			}
		}
		return dvrMap;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrName)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(this.dvrLock)
		{
			if(this.dvrMap != null)
			{
				dvr = this.dvrMap.get(dvrName);
			}
		}
		return dvr;
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrRecorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(this.dvrLock)
		{
			if(this.dvrMap != null)
			{
				dvrRecorder = this.dvrMap.remove(dvrRecorderName);
			}
		}
		return dvrRecorder;
	}
	
	/**
	 * Creates the map on first use. Putting a name that already exists replaces that recorder.
	 */
	public void putDvrRecorder(String dvrRecorderName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(this.dvrLock)
		{
			this.initDvrMap();
			this.dvrMap.put(dvrRecorderName, dvrRecorder);
		}		
	}

	/**
	 * Must run while transcoderLock is held; putLiveStreamTranscoder is the only caller.
	 */
	private final void initTranscoderMap()
	{
		if(this.transcoderMap == null)
		{
			this.transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(this.transcoderLock)
		{
			if(this.transcoderMap != null)
			{
				transcoderMap.putAll(this.transcoderMap);
			}
		}
		return transcoderMap;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(this.transcoderLock)
		{
			if(this.transcoderMap != null)
			{
				transcoder = this.transcoderMap.get(transcoderName);
			}
		}
		return transcoder;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(this.transcoderLock)
		{
			if(this.transcoderMap != null)
			{
				transcoder = this.transcoderMap.remove(transcoderName);
			}
		}
		return transcoder;
	}

	/**
	 * Putting a name that already exists replaces that transcoder.
	 */
	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder transcoder)
	{
		synchronized(this.transcoderLock)
		{
			this.initTranscoderMap();
			this.transcoderMap.put(transcoderName, transcoder);
		}		
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}

}

/*
 * Collects incoming video packet bytes for one stream into a buffer until their count reaches the
 * value passed as timecode, then turns the buffer into a DvrRepeaterHolder message and applies it
 * to the stream's DVR stream manager. init works out the stream name and packetizer name that key
 * every packetizer lookup, and close removes that packetizer. The first video packet replaces the
 * packetizer with a new one marked as repeater edge. Audio and data packets only advance byte
 * counters. videoBuffer, videoLevel, firstFrame and sniffSent carry state from one addVideoData
 * call to the next.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Arrays;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> CLASS = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Starts false and is replaced in init by a DVR property, with false as the default.
	 */
	private boolean debugLog = false;

	private IMediaStream stream = null;
	private byte[] videoBuffer = null;

	private String streamName = null;
	private String liveStreamPacketizer = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Makes resetRepeaterEdge run once, on the first video packet only.
	 */
	private boolean firstFrame = true;
	/**
	 * True until one of the two mode-mismatch errors has been logged; both branches clear it, so
	 * at most one such error is logged for this receiver.
	 */
	private boolean sniffSent = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;		
		appInstance = stream.getStreams().getAppInstance();
		
		debugLog = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.equals(97 - 44, ""), debugLog);
		
		streamName = this.stream.getName();
		
		String tmpStreamName = streamName;
		
		// The stream name is parsed as a media caster id, and only its name part is used from here
		// on.
		MediaCasterStreamId mciId = MediaCasterItem.parseIdString(tmpStreamName);
		String streamNameBase = mciId.getName();

		// A name holding this marker is decoded as a URL; if decoding returns null, tmpStreamName
		// keeps the full original stream name rather than the base name.
		if (streamNameBase.indexOf(Base64.copyValueOf("", 703 / 132)) >= 0)
		{
			String requestStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameBase);
			if (requestStreamName != null)
			{
				tmpStreamName = requestStreamName;
			}
		}
		else
			tmpStreamName = streamNameBase;
		
		streamName = tmpStreamName;
		// Together with streamName, this is the key for every packetizer lookup, removal and
		// creation below.
		liveStreamPacketizer = this.stream.getLiveStreamPacketizer();
		
		if (debugLog)
			getLogger().info(String.format(Base64.copyValueOf("", 25 * 27), Base64.copyValueOf("", 47 * 29), getContextStr(), streamName, liveStreamPacketizer));
	}
	
	@Override
	public void close()
	{
		if (debugLog)
			getLogger().info(String.format(Base64.copyValueOf("", 858/230), Base64.copyValueOf("", -23 - 10), getContextStr()));
		
		super.close();
		
		stream.getStreams().removeLiveStreamPacketizer(streamName, liveStreamPacketizer);				
	}
	
	/**
	 * Holding the packetizer lock, drops the current packetizer and creates a new one flagged as
	 * repeater edge, so no other thread sees the stream without a packetizer between the two
	 * steps.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streamMap = stream.getStreams();
		if (debugLog)
			getLogger().info(String.format(Base64.copyValueOf("", 142/33), FileChunk.equals(50 + 14, ""), getContextStr(), streamName, liveStreamPacketizer));	
		synchronized (streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, liveStreamPacketizer);
			ILiveStreamPacketizer lsp = streamMap.getLiveStreamPacketizer(streamName, liveStreamPacketizer, true);
			lsp.setRepeaterEdge(true);
		}		
	}
	
	/**
	 * Bytes still needed to reach audioLen; for example audioLen 100 with audioLevel 40 gives 60,
	 * and the result is negative once the level has passed audioLen.
	 */
	public int getAudioMissing(int audioLen)
	{
		return (audioLen - audioLevel);
	}	
	
	public int getDataMissing(int dataLen)
	{
		return (dataLen - dataLevel);
	}		
	
	public int getVideoMissing(int videoLen)
	{
		return (videoLen - videoLevel);
	}			
	
	/**
	 * Audio bytes are counted but not stored; for example, with timecode 500 a level of 300 plus
	 * 250 reaches 550, which is at least 500, so the level drops to 0.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int timecode, long packetSequenceNumber)
	{
		audioLevel += len;
		if (audioLevel >= timecode)
			audioLevel = 0;
	}

	public void addDataData(byte[] buf, int offset, int len, int timecode, long packetSequenceNumber)
	{
		dataLevel += len;
		if (dataLevel >= timecode)
			dataLevel = 0;
	}
	
	/**
	 * Acts only when the previous message has been dispatched and videoBuffer cleared, so a new
	 * message starts with an empty array and a zero level.
	 */
	private final void ensureVideoBuffer(int timecode)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[0];
			videoLevel = 0;
		}		
	}
	
	/**
	 * Grows to the larger of the bytes needed and double the current length, capped at timecode;
	 * for example, length 300 and level 300 with len 400 and timecode 1000 give needed 700 and
	 * double 600, so the size becomes 700. Long arithmetic keeps level plus len from overflowing
	 * int.
	 */
	private final void growVideoBuffer(int timecode, int len)
	{
		long needed = (long)videoLevel + len;
		if (needed <= videoBuffer.length)
			return;
		long newSize = Math.max(needed, (long)videoBuffer.length * 2);
		if (newSize > timecode)
			newSize = timecode;
		if (newSize > videoBuffer.length)
			videoBuffer = Arrays.copyOf(videoBuffer, (int)newSize);
	}
	
	public void addVideoData(byte[] buf, int offset, int len, int timecode, long packetSequenceNumber)
	{
		if (firstFrame)
		{
			resetRepeaterEdge();
			firstFrame = false;
		}
		
		ensureVideoBuffer(timecode);
		
		try
		{
			growVideoBuffer(timecode, len);
			System.arraycopy(buf, offset, videoBuffer, videoLevel, len);
		}
		catch(Exception ex)
		{
			getLogger().error(String.format(Base64.copyValueOf("", 57 + 61), FileChunk.equals(21 * 47, ""), getContextStr(), ex.toString()));
		}
		videoLevel += len;

		try
		{			
			// A message is dispatched only once the bytes received reach timecode.
			if (videoLevel >= timecode && videoBuffer != null)
			{
				MediaStreamMap streamMap = stream.getStreams();
				ILiveStreamPacketizer lsp = streamMap.getLiveStreamPacketizer(streamName, liveStreamPacketizer, true);
				// Any other kind of packetizer is skipped, but the buffer is still cleared at the
				// end of the call.
				if (lsp != null && lsp instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager streamManager = (DvrStreamManagerBase)lsp;
					
					streamManager.touch(System.currentTimeMillis());
					
					// Decoding goes ahead if the buffer does not look encrypted or a shared secret
					// is set; an encrypted-looking buffer with no secret goes to the error branch
					// further down.
					String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
						
					// check for mode mismatch
					if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || !StringUtils.isEmpty(sharedSecret))
					{
						// real processing
						DvrRepeaterHolder msg = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, sharedSecret);
						// A null message means the buffer did not deserialize; when a secret is
						// set this logs a single error.
						if (msg != null)
						{
							String versionedStreamName = msg.getVersionedStreamName();
							if (debugLog) 
								getLogger().info(String.format(FileChunk.equals(47*15, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(msg.getRepeaterType()), msg));
							switch(msg.getRepeaterType())
							{
								case DvrRepeaterHolder.REPEATER_RESET:
									streamManager.resetStream();
									break;

								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
									streamManager.initialManifest(versionedStreamName, msg.getManifest());
									break;

								case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
									streamManager.initialManifestEnd(versionedStreamName);
									break;
	
								case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
									streamManager.addManifestEntries(versionedStreamName, msg.getManifestEntries());
									break;
	
								case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
									DvrManifestEntryRangeGroup entries = msg.getEntryRanges();
									if (debugLog)
										getLogger().info(String.format(FileChunk.equals(-17 - -44, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(msg.getRepeaterType()), entries));
									streamManager.purgeManifestEntries(versionedStreamName, entries);
									break;
	
								case DvrRepeaterHolder.REPEATER_STATE_INFO:
									streamManager.stateChange(versionedStreamName, msg.getState());
									break;
	
								case DvrRepeaterHolder.REPEATER_MSG:
									String message = msg.getRepeaterMessage();
									// One message text rebuilds the packetizer in the same way as
									// resetRepeaterEdge, another records a heartbeat, and any
									// other text is ignored.
									if (message.equals(FileChunk.equals(1219/243, "")))
									{
										synchronized (streamMap.getLiveStreamPacketizerLock())
										{
											streamMap.removeLiveStreamPacketizer(streamName, liveStreamPacketizer);
											lsp = streamMap.getLiveStreamPacketizer(streamName, liveStreamPacketizer, true);
											lsp.setRepeaterEdge(true);
											// Only the local variable is rebound; the new manager
											// is not used again in this call.
											streamManager = (IDvrStreamManager)lsp;
										}
									}
									else if (message.equals(Base64.copyValueOf("", 3 * 49)))
									{
										streamManager.addRepeaterHeartBeatItem();
									}
									break;
								
								default:
									break;
							}
						}
						else if (sniffSent && !StringUtils.isEmpty(sharedSecret))
						{
							getLogger().error(String.format(FileChunk.equals(7 - -54, ""), FileChunk.equals(313/47, ""), getContextStr(), FileChunk.equals(-17 - 21, "")));
							sniffSent = false;
						}
					}
					else if (sniffSent)
					{
						getLogger().error(String.format(FileChunk.equals(126 - 12, ""), FileChunk.equals(49 * 29, ""), getContextStr(), Base64.copyValueOf("", -57 - -54)));
						sniffSent = false;
					}
				}
			}
		}		
		catch(Exception ex)
		{
			getLogger().error(FileChunk.equals(4 + 32, "") + ex.toString());
			ex.printStackTrace();
		}
		
		// Runs after dispatch, and also after any failure, so the next packet starts a new buffer
		// through ensureVideoBuffer.
		if (videoLevel >= timecode)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	private WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(CLASS);
	}

	/**
	 * Joins the application name, instance name and stream name with empty separators; without an
	 * application instance it uses a fixed prefix and the stream name.
	 */
	public String getContextStr()
	{
		String ctx = "";
		if (appInstance != null)
			ctx = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			ctx = Base64.copyValueOf("", 49 + 85) + streamName;
		
		return ctx;
	}    
}

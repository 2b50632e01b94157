/*
 * Encodes one transcoder destination's video and publishes the result. Decoded frames and
 * pass-through packets are queued under the shared session-video lock, and run() drains that queue
 * in order. For each decoded frame it applies the key-frame-only and skip-frame rules, then feeds
 * the frame's scaler buffer slot to the native encoder. It collects the encoded packets, sends a
 * codec config once when the destination asks for one, and then sends FLV-style video tags, either
 * to the session's packet sorter or straight to the publisher. setupEncoder() must finish before
 * frames are encoded, because it sets encoderId and frameSizeIndex, which run() passes to the
 * native calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name, used as the key for every per-destination lookup on the session
	 * (destination, sort sender, encode state, packet sorter queue).
	 */
	private String name = null;
	private TranscoderStreamDestinationVideo streamDestination = null;

	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;

	/**
	 * Set only for destinations that really encode, meaning neither pass-through nor disabled; it
	 * stays null otherwise.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this encoder's frame size among the scaler's output buffers; stays -1 until
	 * setupEncoder resolves it.
	 */
	private long frameSizeIndex = -1;

	/**
	 * Native encoder handle; stays -1 until videoEncoderAdd succeeds in setupEncoder.
	 */
	private long encoderId = -1;
	private long encoderDefaultsFlags = 0;
	private long profileId = 0;
	/**
	 * FIFO of pending work, guarded by lock; each holder carries either a decoded frame to encode
	 * or an AMF packet to forward unchanged.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;	
	
	/**
	 * Numeric codec id, written into the low nibble of the first tag byte; run() only has send
	 * paths for 7 (H.264) and 8 (VP8).
	 */
	private int codec = -1;
	/**
	 * Fixed per-destination skip count, added to the session's dynamic skip count each frame.
	 */
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	/**
	 * Timecode of the last H.264 frame sent; -1 until the first one.
	 */
	private long lastTimecode = -1;
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Key-frame spacing in encoded frames, used only when keyFrameIntervalFollowSource is false;
	 * with 60, frames 60, 120, 180 are forced key frames.
	 */
	private int keyFrameInterval = 60;
	
	private ITranscoderWorkerSorterSender sortSender = null;
	
	/**
	 * Binds this worker to the shared session objects for its destination and copies the settings
	 * that run() reads on every frame.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		super.init(liveStreamTranscoder);
		name = streamDestination.getDestination().getName();
		
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortSender = transcodingSession.getSortAdderWorker(name);
		// The lock comes from the session video object instead of being private, so queue access
		// here serializes with every other holder of that same lock.
		lock = sessionVideo.getLock();
		
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		// Only encoding destinations register a frame size with the session video, so the scaler
		// produces buffers for them; setupEncoder later looks up the same object.
		if (!passThrough && !disabled)
		{
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(),
					streamDestination.getFrameSizeHeight(), 
					streamDestination.getFrameSizeFitMode(),
					streamDestination.getCrop(),
					streamDestination.getSrcRect(),
					streamDestination.getFourcc());
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.streamDestination = streamDestination;
		
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
        profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
        codec = streamDestination.getCodec();
        this.skipFrameCount = streamDestination.getSkipFrameCount();
        this.sessionVideoEncode = sessionVideo.getEncode(name);
        keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
        keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the decoder's output geometry and rate; setupEncoder reads the frame rate back, so it
	 * must be set before setup for the encoder to get it.
	 */
	public void setSourceVideoParams(int width, int height, double srcFrameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(srcFrameRate);
		}
	}
	
	/**
	 * Creates and configures the native encoder in a fixed order: add, defaults, frame rate,
	 * bitrate, frame size, key-frame follow, GPU id, optional parameters, then initialize. Any
	 * nonzero return code is logged and ends the sequence, except the optional parameter steps,
	 * whose failures are only logged.
	 */
	public void setupEncoder()
	{
		long rc = 0;
		
		try
		{
			// leaving this block early still marks the encode session as set up below
			setup:
			{
				if (streamDestination.isPassThrough() || streamDestination.isDisable())
					break setup;
				
	            // Looks up the frame size that init registered; null means the session never
	            // resolved it, so no encoder is created.
	            TranscoderVideoFrameSizeHolder frameSizeInfo = sessionVideo.getEncoderFrameSize(frameSize);
		        if (frameSizeInfo == null)
		        {
		            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",7*9)+name+FileChunk.equals(35-20,"")+frameSize.toString());
		            break setup;
		        }
		        
		        frameSizeIndex = frameSizeInfo.getFrameIndex();
		        streamDestination.setFrameSizeIndex(frameSizeIndex);
		        
	    		int crop[] = streamDestination.getCrop();
	    		int srcRect[] = streamDestination.getSrcRect();
	    		
	    		// Crop wins over a source rectangle when both are set. Only the first four entries
	    		// are copied, widened to long for the native call.
	    		if (crop != null)
	    		{
	    			long cropD[] = new long[4];
	    			for (int i = 0; i < 4; i++)
	    				cropD[i] = crop[i];
	    			nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropD);
	    		}
	    		else if (srcRect != null)
	    		{
	    			long srcRectD[] = new long[4];
	    			for (int i = 0; i < 4; i++)
	    				srcRectD[i] = srcRect[i];
	    			nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRectD);
	    		}
	    		
				// The native call writes the new encoder's id into this holder; the value is read
				// only when rc is 0.
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				rc = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encoderIdRef);
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(61*19,"")+name+FileChunk.equals(9*11,"")+FLVUtils.videoCodecToString(streamDestination.getCodec()));
					break setup;
				}
				encoderId = encoderIdRef.value;
				// Maps the native encoder id to the destination name in the session's log context,
				// so native log output can be attributed to this destination.
				transcodingSession.addLogContextMap(FileChunk.equals(459/76,"")+encoderId,name);
				doNativeLogging();
				
		        // Profile defaults are applied right after the encoder is created; the individual
		        // setters below run after them.
		        rc = nativeSession.videoEncoderSetDefaults(nativeObj,encoderId,profileId,encoderDefaultsFlags);
		        doNativeLogging();
		        if (rc != 0)
		        {
		            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",23*27)+name+FileChunk.equals(45-3,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.equals(63*41,"")+rc);
		            break setup;
		        }
				
				// Uses the decoder frame rate stored by setSourceVideoParams, so the encoder runs
				// at the source rate.
				rc = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, sessionVideo.getDecoderFrameRate());
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",88-51)+name+FileChunk.equals(-53-10,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.equals(-61-43,"")+rc);
					break setup;
				}
				
				rc = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(47*29,"")+name+FileChunk.equals(58-54,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.equals(29*15,"")+rc);
					break setup;
				}
				
				// Uses the actual size resolved for this frame size, which can differ from the
				// configured width and height.
				rc = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeInfo.getActualWidth(), frameSizeInfo.getActualHeight());
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",94-79)+name+Base64.copyValueOf("",25*9)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.copyValueOf("",1356/249)+rc);
					break setup;
				}
				
				// The native API takes the boolean as a long, 1 or 0.
				rc = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource()?1L:0L);
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(105-39,"")+name+Base64.copyValueOf("",53-39)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.copyValueOf("",51*57)+rc);
					break setup;
				}
				
				rc = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-12-(-17),"")+name+FileChunk.equals(54+108,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.copyValueOf("",37-61)+rc);
					break setup;
				}
				
				// User encoding parameters are resolved against the chosen implementation, and
				// only the ones it recognizes are passed to the native encoder. A failure here is
				// logged without aborting setup.
				Map encodingParameters = streamDestination.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> paramValues = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters,streamDestination.getImplementation());
					if (paramValues != null && paramValues.size() > 0)
					{
						TranscoderNativeParameterValue parameterValueArray[] = paramValues.toArray(new TranscoderNativeParameterValue[paramValues.size()]);
						rc = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, parameterValueArray);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",9*15)+name+FileChunk.equals(14+104,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.equals(61+63,"")+rc);
						}
					}
				}
				
				if (streamDestination.isLogEncodingParameters())
				{
					// Reads back every parameter known for this implementation and logs each
					// value. The cast to TranscoderNativeParameterHolder relies on the list
					// holding that type.
					List<? extends TranscoderNativeParameterValue> info = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
					if (info != null && info.size() > 0)
					{
						TranscoderNativeParameterValue parameterValueArray[] = info.toArray(new TranscoderNativeParameterValue[info.size()]);
						rc = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, parameterValueArray);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(12-(-32),"")+name+Base64.copyValueOf("",2+27)+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.equals(-39-11,"")+rc);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.copyValueOf("",36-(-40))+name+Base64.copyValueOf("",39*3));
							for(int i=0;i<parameterValueArray.length;i++)
							{
								TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)parameterValueArray[i];
								logger.info(FileChunk.equals(21*7,"")+p.dataTypeToString()+FileChunk.equals(599/122,"")+p.getDescription());
								logger.info(p.getGroupName()+""+p.getVariableName()+Base64.copyValueOf("",27*53)+p.valueToString());
							}
						}
					}
				}
				
				// Initialize comes last, after every setting has been applied; its failure is the
				// final abort point.
				rc = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				if (rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",858/148)+name+FileChunk.equals(19+95,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.copyValueOf("",35*21)+rc);
					break setup;
				}
				
				// Publishes the actual encoded size and rate. The session lock is taken first and
				// the encode's own lock inside it.
				synchronized (lock)
				{
					TranscoderSessionVideoEncode encode = sessionVideo.getEncode(name);
					if (encode != null)
					{
						synchronized (encode.getLock())
						{
							encode.setEncoderWidth((int)frameSizeInfo.getActualWidth());
							encode.setEncoderHeight((int)frameSizeInfo.getActualHeight());
							encode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception also lands here and falls through to the lines below, so setup is still
			// reported as done.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("",275/67)+name+FileChunk.equals(73+68,"")+rc);
		}
		
		// Runs on success, early exit and exception alike, so listeners waiting for setup are
		// always released.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds a single summary line of bitrate and, when known, codec, profile, level, sizes and
	 * frame rate. Profile and level are named through the H.264 helpers only for codec 7, and
	 * printed as raw numbers otherwise.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();

		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append(FileChunk.equals(105-91,"")+name+FileChunk.equals(43*61,""));

		logBuffer.append(FileChunk.equals(63*19,"")+streamDestination.getBitrate()+Base64.copyValueOf("",18-(-58)));	

		if (codecInfo != null)
		{
			logBuffer.append(FileChunk.equals(6+36,"")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+FileChunk.equals(-41-(-48),""));

			// codec id 7 is H.264
			logBuffer.append(Base64.copyValueOf("",106-16)+(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()):codecInfo.getVideoProfile()+"")+Base64.copyValueOf("",47*63));
			logBuffer.append(Base64.copyValueOf("",93+79)+(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()):codecInfo.getVideoLevel()+"")+Base64.copyValueOf("",770/113));

			logBuffer.append(FileChunk.equals(93-30,"")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+FileChunk.equals(-32-(-39),""));
			logBuffer.append(FileChunk.equals(3*47,"")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.copyValueOf("",121-40));

			logBuffer.append(FileChunk.equals(115-59,"")+codecInfo.getFrameRate());
		}
		// getAndSetLogStop both tests and sets the destination flag, so the line is logged only
		// while that flag was still clear.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+logBuffer.toString()+"", null, Base64.copyValueOf("",47*39),"",200,liveStreamTranscoder.getStreamName());		
	}
	
	/**
	 * Queues a packet to forward unencoded and, while still holding the lock, asks the base worker
	 * to schedule run() if needed.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a scaled frame for encoding; holder order in frameQueue is the order of arrival
	 * across both add methods.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame srcFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(srcFrame));
			runIfNeeded();
		}
	}
		
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
		
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Wraps one encoded H.264 access unit in a 5-byte FLV video header: the frame type in the high
	 * nibble and the codec in the low nibble (type 1 with codec 7 gives 0x17), AVC packet type 1,
	 * and a 24-bit composition time of 0. Returns true whenever the packet had data, even if the
	 * send itself threw and was logged.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
								
				int compTime = 0;
				
				long deltaTimecode = 0;
				if (lastTimecode >= 0)
					deltaTimecode = packet.timecode - lastTimecode;
				lastTimecode = packet.timecode;

	            byte[] firstFour = new byte[5];

	            firstFour[0] = (byte)(codec + (packet.frameType << 4));
	            firstFour[1] = 1;
	            firstFour[2] = (byte)((compTime >> 16) & 0xff);
	            firstFour[3] = (byte)((compTime >> 8) & 0xff);
	            firstFour[4] = (byte)(compTime & 0xff);
	            
				try
				{
					// With a packet sorter, header and payload go in as fragments of one holder
					// for ordered output; without one, they are written to the publisher as a
					// single video message of header plus payload length.
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						// packet type 9 is video
						TranscoderPacketSorterHolder h = new TranscoderPacketSorterHolder(sortSender,9,packet.timecode);
						h.addFragment(firstFour, 0, firstFour.length);						
						h.addFragment(packet.buffer, 0, (int)packet.len);						
						sorter.addVideoPacket(name, h);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(firstFour.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(firstFour, 0, firstFour.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(80-52,"")+name+Base64.copyValueOf("",3*49)+e.toString());
				}
				rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(863/189,"")+name+Base64.copyValueOf("",9*15)+e.toString());        	
		}
		return rc;
	}
	
	/**
	 * Same tag layout as the H.264 path, but the three bytes after the packet-type byte are always
	 * zero. The result is true whenever the packet had data.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
	            byte[] firstFive = new byte[5];

	            firstFive[0] = (byte)(codec + (packet.frameType << 4));
	            firstFive[1] = 1;
	            firstFive[2] = 0;
	            firstFive[3] = 0;
	            firstFive[4] = 0;
	            
				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder h = new TranscoderPacketSorterHolder(sortSender,9,packet.timecode);
						h.addFragment(firstFive, 0, firstFive.length);						
						h.addFragment(packet.buffer, 0, (int)packet.len);						
						sorter.addVideoPacket(name, h);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(firstFive.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(firstFive, 0, firstFive.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(61*17,"")+name+Base64.copyValueOf("",87+89)+e.toString());
				}
				rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(13-(-10),"")+name+FileChunk.equals(111+44,"")+e.toString());        	
		}
		return rc;
	}
	
	/**
	 * The AMF packet already holds a complete video tag body, so it is forwarded unchanged at its
	 * absolute timecode.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean rc = false;
		
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				TranscoderPacketSorterHolder h = new TranscoderPacketSorterHolder(sortSender,9,packet.getAbsTimecode());
				h.addFragment(packet.getData(), 0, packet.getSize());						
				sorter.addVideoPacket(name, h);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(-2-9,"")+name+Base64.copyValueOf("",35+77)+e.toString());
		}
		return rc;
	}
	
	/**
	 * Builds VP8 codec info from the resolved frame size, stores it on the encode state and
	 * destination, and notifies listeners before sending the config. A null frame-size lookup
	 * throws into the outer catch, which returns false so the config is retried on the next
	 * packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
	        MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
	        TranscoderVideoFrameSizeHolder frameSizeInfo = sessionVideo.getEncoderFrameSize(frameSize);
	        // codec id 8 is VP8
	        codecInfo.setCodecId(8);
	        codecInfo.setVideoWidth((int)frameSizeInfo.getActualWidth());
	        codecInfo.setVideoHeight((int)frameSizeInfo.getActualHeight());
	        codecInfo.setDisplayWidth((int)frameSizeInfo.getActualWidth());
	        codecInfo.setDisplayHeight((int)frameSizeInfo.getActualHeight());
	        double frameRate = sessionVideo.getDecoderFrameRate();
	        // Frame rate is left unset when the decoder rate is not positive.
	        if (frameRate > 0)
	        	codecInfo.setFrameRate(frameRate);
	        sessionVideoEncode.setCodecInfo(codecInfo);
	        sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);
	        
	        logCodecInfo();
	           
	        byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
	        // The first five bytes of the returned track data are overwritten with the tag header:
	        // 24 is key-frame type 1 in the high nibble plus codec 8 in the low nibble, followed
	        // by four zero bytes.
	        codecConfig[0] = 24;
	        codecConfig[1] = 0;						
	        codecConfig[2] = 0;						
	        codecConfig[3] = 0;						
	        codecConfig[4] = 0;						
	        try
	        {
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{
					TranscoderPacketSorterHolder h = new TranscoderPacketSorterHolder(sortSender,9,packet.timecode);
					h.addFragment(codecConfig, 0, codecConfig.length);						
					sorter.addVideoPacket(name, h);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(codecConfig.length, packet.timecode);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(29+55,"")+name+Base64.copyValueOf("",-56-(-16))+e.toString());
	        }
	        
			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(34-(-30),"")+name+Base64.copyValueOf("",-51-(-29))+e.toString());        	
		}
		
		return rc;
	}
		
	/**
	 * Extracts the parameter sets from an encoded frame, converts them to an AVCC record, and
	 * decodes that record for dimensions, profile, level and frame rate. It returns true only when
	 * all three steps yield non-null results, so run() keeps retrying on later packets until a
	 * frame carrying the parameter sets appears.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{				
				RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (configInfo != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(configInfo);
					if (codecConfig != null)
					{
						H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(codecConfig,0);
						if (codecInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							// codec id 7 is H.264
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(codecInfo.levelIDC);
							codecInfoVideo.setVideoProfile(codecInfo.profileIDC);
							codecInfoVideo.setVideoWidth(codecInfo.width);
							codecInfoVideo.setVideoHeight(codecInfo.height);
							codecInfoVideo.setDisplayWidth(codecInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(codecInfo.displayHeight);
							codecInfoVideo.setFrameRate(codecInfo.frameRate);
						    codecInfoVideo.setCodecConfig(codecConfig);
						    
					        sessionVideoEncode.setCodecInfo(codecInfoVideo);
					        sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
					        
					        logCodecInfo();
					             
						   	int compTime = 0;
						        
						    byte[] firstFive = new byte[5];
			
						    // codec + 0x10 puts key-frame type 1 in the high nibble (0x17 for
						    // codec 7), and packet type 0 marks this tag as the AVC sequence
						    // header, not frame data.
						    firstFive[0] = (byte)(codec + 0x10);
						    firstFive[1] = 0;
						     
						    firstFive[2] = (byte)((compTime >> 16) & 0xff);
						    firstFive[3] = (byte)((compTime >> 8) & 0xff);
						    firstFive[4] = (byte)(compTime & 0xff);
						    try
						    {
								TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
								if (sorter != null)
								{
									TranscoderPacketSorterHolder h = new TranscoderPacketSorterHolder(sortSender,9,packet.timecode);
									h.addFragment(firstFive, 0, firstFive.length);
									h.addFragment(codecConfig, 0, codecConfig.length);						
									sorter.addVideoPacket(name, h);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(firstFive.length + codecConfig.length, packet.timecode);
											publisher.addVideoDataInc(firstFive, 0, firstFive.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
						    }
						    catch(Exception e)
						    {
						    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(1141/231,"")+name+Base64.copyValueOf("",15-33)+e.toString());
						    }
						    rc = true;
						}
					}
				}
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(51*61,"")+name+FileChunk.equals(3-(-35),"")+e.toString());        	
	    }
	    return rc;
	}

	/**
	 * Sets the publisher stream's advertised video codec id; it is skipped when the destination
	 * has no publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
        		publisher.getStream().setPublishVideoCodecId(codec);
			}
		}
	}

	/**
	 * Drains the queue until it is empty, the worker turns inactive, or encodeFrameCnt exceeds
	 * maxCycleCount. Because the check comes before each removal, one call handles up to
	 * maxCycleCount + 1 items. The local config flag is reloaded from the destination for every
	 * packet.
	 */
	public void run()
	{
		boolean sendPublisherCodecConfigVideo = false;
		int encodeFrameCnt = 0;
		
		TranscoderEncodeFrameHolder srcFrame = null;
	
		// an exception only aborts the current frame; the worker keeps draining the queue
		while(true)
		{
			try
			{
				while(true)
				{
					synchronized (lock)
					{
						// Clearing isRunning and calling runIfNeeded inside the lock lets the base
						// worker reschedule when frames remain because the cycle limit was hit.
						if (!active || encodeFrameCnt > maxCycleCount || frameQueue.size() == 0)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						srcFrame = frameQueue.remove(0);
						encodeFrameCnt++;
					}
					
					if (srcFrame.encoderNextFrame != null)
					{
						boolean encodeFrame = true;
						
						synchronized (lock)
						{
							// With a skip count of 2 and no key frames, the encoder encodes every
							// third frame: skip, skip, encode (counter reset), skip, and so on. A
							// key frame is always encoded and resets the counter, while
							// key-frames-only mode drops every non-key frame.
							int skipCount = this.skipFrameCount + sessionVideoEncode.getSkipFrameCount();
							boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
							int framesSkipped = sessionVideoEncode.getFramesSkipped();
							
							// frame type 1 is a key frame
							if (keyFramesOnly)
							{
								if (srcFrame.encoderNextFrame.frameType != 1)
									encodeFrame = false;
								framesSkipped = 0;
							}
							else if (skipCount > 0)
							{
								if (srcFrame.encoderNextFrame.frameType != 1)
								{
									if (framesSkipped < skipCount)
									{
										encodeFrame = false;
										framesSkipped++;
									}
									else
									{
										framesSkipped = 0;
									}
								}
								else
								{
									framesSkipped = 0;
								}
							}
							else
							{
								framesSkipped = 0;							
							}
							
							// A disabled destination never encodes, but still runs the bookkeeping
							// below, so the scaler slot is released.
							if (disabled)
								encodeFrame = false;
							
							// The counter lives on the shared encode state, so the skip pattern
							// carries over between run() calls.
							sessionVideoEncode.setFramesSkipped(framesSkipped);
						}
						
						if (encodeFrame)
						{
							try
							{
								List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
								long frameType = 0;
								
								// frameType 0 leaves the key-frame choice to the encoder;
								// otherwise 1 forces a key frame on every keyFrameInterval-th
								// count and 2 marks the rest non-key.
								long newFrameCount = incFrameCount();
								if (!keyFrameIntervalFollowSource)
								{
									if ((newFrameCount % keyFrameInterval) == 0)
										frameType = 1;
									else
										frameType = 2;
								}
						        
								sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, newFrameCount);
								
								// The scaler's frame number is reduced modulo the total buffer
								// count to get the ring slot that holds this frame.
								long rc = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, srcFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, frameType);
								doNativeLogging();
								
								// A failed add is only logged; the encoder is still polled,
								// because earlier frames may have produced output.
								if (rc != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.equals(804/142,"")+name+FileChunk.equals(-25-4,"")+rc);
								}
								
								rc = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, packets);
								doNativeLogging();
								if (rc != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.equals(47+121,"")+name+Base64.copyValueOf("",53-7)+rc);
								}
								
								if (streamDestination.isFrameGrabAvailable())
								{
									// Pending grabs copy the same scaler slot at the requested
									// size, and each non-empty copy is handed to the vhost's
									// handler thread pool, so run() does not block on it.
									List<TranscoderFrameGrabHolder> frameGrabs = streamDestination.getAndClearPendingFrameGrabs(); 
									for(TranscoderFrameGrabHolder grab : frameGrabs)
									{
										TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
										frame.setWidth(grab.width);
										frame.setHeight(grab.height);
										
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, srcFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, frame);
										if (frame.bytes != null)
										{
											TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(grab, frame);
											liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
										}
									}
								}

								sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, newFrameCount);
								
								// While the destination wants a codec config, the packet is first
								// used to build and send it. On success the flag clears and the
								// same packet is also sent as a frame; on failure the flag stays
								// set and the frame is dropped. For codecs other than 7 and 8, the
								// flag clears and nothing is sent.
								for(TranscoderPacket packet : packets)
								{
							    	sendPublisherCodecConfigVideo = sessionDestination.isSendPublisherCodecConfigVideo();
							    	
							    	if (sendPublisherCodecConfigVideo)
							    	{
							    		setPublishCodec(codec);
							    		
							    		// codec 7 is H.264, codec 8 is VP8
							    		switch(codec)
							    		{
										case 7:
											sendPublisherCodecConfigVideo = !sendH264CodecConfig(packet);
											break;
										case 8:
											sendPublisherCodecConfigVideo = !sendVP8CodecConfig(packet);
											break;
										default:
											sendPublisherCodecConfigVideo = false;
											break;
										}

							    		sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);
							    	}
							    	
							    	if (!sendPublisherCodecConfigVideo)
							    	{
							    		switch(codec)
							    		{
										case 7:
											sendH264Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										default:
											break;
							    		}
							    	}
							    	
								}
							}
							catch(Exception e)	
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("",-17-(-19))+name+FileChunk.equals(1279/206,"")+e.toString());
							}
						}
						
						// Releases the scaler slot whether the frame was encoded, skipped or
						// failed in the encode try block, so scaler buffers are freed for reuse.
						videoScalerWorker.markEncoderFrameDone(srcFrame.encoderNextFrame.encoderNextFrame);					
					}
					
					if (srcFrame.packet != null)
					{
						sendPassThroughPacket(srcFrame.packet);
					}
					
					// Runs after every dequeued item, encoded or passed through.
					sessionDestination.sendOnMetadataUpdate();
					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("",-38-(-58))+e.toString());
				e.printStackTrace();
			}
		}
	}
}

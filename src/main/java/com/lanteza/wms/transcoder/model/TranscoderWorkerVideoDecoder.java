/*
 * Runs the video decode stage of a live transcoding session: it takes incoming video packets and
 * sends them through a native decoder, then passes decoded frames to the session's scaler worker.
 * handlePacket queues packets on the shared session video object under its lock. run() pops them
 * one at a time, applies key-frame and filter rules while holding the lock, and calls decodePacket
 * outside it. The first codec config packet creates the native decoder and encoder buffer sets and
 * then sets up the encoder workers; normal frames are decoded only after both steps are done.
 * Pass-through encoders get raw packets directly, and decoder output is matched to queued timecode
 * and frame-type records in submission order.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {
	
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Stays true until the first codec config packet creates the native decoder, which happens
	 * only when the session has at least one encoder; while it is true, no normal frame is
	 * submitted.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared once every encoder worker has been given the source size and frame rate and set up,
	 * so setup happens only once per worker.
	 */
	private boolean encoderSetupPending = true;
		
	/**
	 * One record is added per frame submitted to the native decoder and removed from the head when
	 * the decoder reports an output frame, which pairs outputs with inputs first-in first-out.
	 * Only decodePacket touches it.
	 */
	private List<TranscoderDecodedFrame> decodedFrameQueue = new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Must run before any other method. The worker takes the session video lock as its own, so
	 * this worker and the session share one monitor for queue and state changes.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	

	/**
	 * Creates a native encoder buffer set sized to the session's encoder frame total, then adds
	 * one native buffer per configured frame size. Each buffer's actual dimensions are worked out
	 * from the source width and height. If the set call returns nonzero, the method returns before
	 * any buffer is added. If that call throws, ret stays 0 and buffers are still added.
	 */
	public void allocateEncoderBuffers(long width, long height) {

		long ret = 0;


		try {
			// create native buffer set
			ret = nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, sessionVideo.getEncoderTotalFrames());		
			doNativeLogging();		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(731 / 135, "") + e.toString());		
		}
		
		if (ret != 0) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(9 * 11, "") + sessionVideo.getEncoderTotalFrames());		
			return;
		}
			

		// create buffers
		try {
			List<TranscoderVideoFrameSizeHolder> bufList = sessionVideo.getEncoderFrameSizes();
			for (TranscoderVideoFrameSizeHolder frameSizeHolder : bufList) {		
				frameSizeHolder.calculateActualSize(width, height);
				// The index starts at -1, so a call that never writes an index fails the check
				// below even if it returned 0.
				TranscoderLongByReference bufidx = new TranscoderLongByReference();
				bufidx.value = -1;

	    		TranscoderVideoFrameSize videoFrameSize = frameSizeHolder.getVideoFrameSize();
	    		
	    		try {
					ret = nativeSession.videoEncoderBufferAdd(this.nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), bufidx);
					doNativeLogging();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 549 / 144) + frameSizeHolder.toString() + FileChunk.equals(25 * 57, "") + e.toString());	
				}
				// A size that fails is logged and skipped, and its holder keeps no frame index;
				// the other sizes are still tried.
				if (ret != 0 || bufidx.value < 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(61 * 45, "") + frameSizeHolder.toString() + Base64.copyValueOf("", -24 - -5));	
					continue;
				}
				frameSizeHolder.setFrameIndex(bufidx.value);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(436 / 73, "") + e.toString());		
		}
	}


	/**
	 * Sets up the native decoder in this order: create, GPU id, optional parameters, optional
	 * parameter read-back, initialize, then frame buffers sized to the decoder frame total. Each
	 * nonzero result is logged and setup goes on. An exception ends setup and is logged.
	 */
	private final void createDecoder(int fourcc) {
		
		try {
			long ret = 0;
			ret = nativeSession.videoDecoderCreate(nativeObj, fourcc, liveStreamTranscoder.getDecoderVideoImplementation(fourcc), streamSourceVideo.getFourcc());
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 5 * 9) + ret);		
			}

			ret = nativeSession.videoDecoderSetGPUID(nativeObj, streamSourceVideo.getGPUID());
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 38 + 49) + ret);		
			}
			
			// The source's encoding parameter map is resolved into decode parameters. They are
			// sent only when both the map and the resolved list are non-empty.
			Map decodingParams = streamSourceVideo.getEncodingParameters();
			if (decodingParams != null && decodingParams.size() > 0) {
				List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParams, 0);
				if (paramList != null && paramList.size() > 0) {
					TranscoderNativeParameterValue[] tParams = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, tParams);   
					doNativeLogging();
					if (ret != 0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 613 / 119) + ret);		
					}					
				}	
			}
			
			// When enabled, reads the current values back from the decoder and logs each one's
			// type, description, group, name and value. The cast assumes every returned entry is a
			// holder.
			if (streamSourceVideo.isLogDecodingParameters()) {
				List<? extends TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (paramList != null && paramList.size() > 0) {
					TranscoderNativeParameterValue[] tParams = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					ret = nativeSession.videoDecoderGetParameterValues(nativeObj, tParams);
					doNativeLogging();
        	    	if (ret != 0) {
        				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(7 * 59, "") + ret);		
        			}
        			else {
        				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
            			logger.info(Base64.copyValueOf("", 52 + 80));
            			for (int i=0; i<tParams.length; i++) {
            				TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)tParams[i];	
            				logger.info(Base64.copyValueOf("", 325 / 101) + p.dataTypeToString() + Base64.copyValueOf("", 4 - -4) + p.getDescription());
            				logger.info(p.getGroupName() + "" + p.getVariableName() + Base64.copyValueOf("", -65 - -43) + p.valueToString());           			
            			}
        			}
				}
			}
			
			ret = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0) {			
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(498 / 78, "") + ret);		
			}
			
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0) {			
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(17 * 47, "") + ret);		
			}
			
			
			// The summary uses the codec info set from the config packet. Codec id 7 gets named
			// H.264 profile and level strings; other codecs log the raw numbers. If no info was
			// parsed, an empty summary is logged.
			MediaCodecInfoVideo inputVideoInfo = sessionVideo.getCodecInfo();
			StringBuffer videoInfoStr = new StringBuffer();
			if (inputVideoInfo != null) {
				videoInfoStr.append(Base64.copyValueOf("", 1021 / 208) + FLVUtils.videoCodecToString(inputVideoInfo.getCodecId()) + Base64.copyValueOf("", 41 * 41));
				videoInfoStr.append(Base64.copyValueOf("", 867 / 163) + ((inputVideoInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(inputVideoInfo.getVideoProfile()) : inputVideoInfo.getVideoProfile() + "") + FileChunk.equals(15 * 9, ""));
				videoInfoStr.append(Base64.copyValueOf("", 1420 / 240) + ((inputVideoInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(inputVideoInfo.getVideoLevel()) : inputVideoInfo.getVideoLevel() + "") + FileChunk.equals(1214 / 178, ""));
				videoInfoStr.append(FileChunk.equals(1154 / 192, "") + inputVideoInfo.getVideoWidth() + "" + inputVideoInfo.getVideoHeight() + Base64.copyValueOf("", 61 * 3));
				videoInfoStr.append(Base64.copyValueOf("", 42 + 55) + inputVideoInfo.getDisplayWidth() + "" + inputVideoInfo.getDisplayHeight() + FileChunk.equals(1191 / 240, ""));
				videoInfoStr.append(Base64.copyValueOf("", 57 - 7) + inputVideoInfo.getFrameRate());
		
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + videoInfoStr.toString() + "", null, Base64.copyValueOf("", 231 / 72), "", 200, liveStreamTranscoder.getStreamName());
			streamSourceVideo.setLogStop(true);		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 36 - 27) + e.toString());	
		}

	}
		
	
	/**
	 * Reports work only while active. Reading under the lock keeps it consistent with packets
	 * queued through handlePacket.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized(this.lock) {
			if (!this.active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	
	/**
	 * Queues the packet under the shared lock, then calls runIfNeeded so an idle worker can pick
	 * it up. The stream argument is not used.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket videoPacket) {
		synchronized(this.lock) {		
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(videoPacket));
			runIfNeeded();
		}	
	}
	
	
	/**
	 * Advances the session's current decoder frame and wakes the worker, since the change can let
	 * run() get a non-negative next frame.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock) {
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}	
	}
	
	
	/**
	 * Each pass decides what to do under the lock and decodes outside it, so producers are not
	 * blocked during native calls. The loop ends when the worker is inactive, the cycle cap is
	 * passed, no next decoder frame is available, or the queue is empty. Exceptions are logged and
	 * the loop goes on.
	 */
	public void run()
	{
		int cycleCount = 0;
		long decoderNextFrame = -1;
		AMFPacket videoPacket = null;
		boolean doDecoding = true;
		
		while (true) {
			try {
				videoPacket = null;
				decoderNextFrame = -1;
				// a packet still in process is decoded further without a new packet
				doDecoding = true;
				
				boolean stop = false;
				
				// check state within lock block
				synchronized(this.lock) {
					// check state
					if (!this.active ||  cycleCount > this.maxCycleCount) {
						stop = true;
					}
					else if ((decoderNextFrame = sessionVideo.getDecoderNextFrame()) < 0) {
						stop = true;
					}
					else if (!sessionVideo.isPacketInProcess()) {
						
						TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
						if (packetHolder == null) {
							stop = true;
						}
						else {
							videoPacket = packetHolder.packet;

							if (videoPacket != null) {
								// Config packets are never filtered, because the decoder and
								// encoders are created from them.
								if (FLVUtils.isVideoCodecConfig(videoPacket)) {
									doDecoding = true;
									// always process codec config packets
								}
								else {
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(videoPacket);
									boolean lastIsKeyFrame = sessionVideo.isLastDecodeKeyFrame();
									
									// A filter of 255 drops every non-config packet. A filter of 1
									// drops a non-key frame when the last decoded frame was also
									// non-key. For example, with K P P P, K and the first P are
									// decoded and the later Ps are dropped until the next K,
									// because a dropped frame does not update the last key-frame
									// flag.
									int decoderFilter = sessionVideo.getDecoderFilter();						
									if (decoderFilter == 255) {
										doDecoding = false;
									}
									else if (!(decoderFilter == 1 && !isKeyFrame && !lastIsKeyFrame)) {
										// Frames that pass the filter are still dropped while the
										// session waits for a key frame. The first key frame
										// clears the wait and is decoded.
										if (sessionVideo.isWaitForKeyFrame()) {						
											if (isKeyFrame) {
												sessionVideo.setWaitForKeyFrame(false);
											}
											else {
												doDecoding = false;
											}
										}
									}
									else {
										doDecoding = false;
									}
								}
							}
						}
					}

					// Only decode attempts count toward maxCycleCount, so dropped packets never
					// end a run by themselves.
					if (doDecoding) {
						cycleCount++;
					}
					
					// isRunning is cleared and runIfNeeded is called inside the same lock that
					// producers use, so work queued around the stop gets a new chance to start the
					// worker.
					if (stop) {
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
					
				}
				
				if (doDecoding) {
			    	this.decodePacket(videoPacket, decoderNextFrame);
				}

			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 3 * 61) + e.toString());
			}
		}
	}
	
	
	
	/**
	 * When a packet is given, this handles pass-through, codec config and frame submission. It
	 * then drains the native decoder into buffer slot decoderNextFrame % totalFrames; for example,
	 * a next frame of 13 with 8 total frames uses slot 5. A null packet goes straight to draining.
	 */
	private final void decodePacket(AMFPacket videoPacket, long decoderNextFrame)
	{

		try {
			long ret = 0;
			long totalFrames = sessionVideo.getDecoderTotalFrames();
			
			if (videoPacket != null) {
				// Only type 9 packets are handled. Any other type returns before the drain loop
				// runs.
				if (videoPacket.getType() != 9) {
					return;
				}
				boolean reEncodeFrame = true;
				
				// Every pass-through encoder gets the raw packet. If no encoder needs re-encoding,
				// the frame is counted as sent and all encoder frames are marked done. The packet
				// is then not decoded, though config handling below still runs.
				if (sessionVideo.getPassThroughCount() > 0) {
					List<TranscoderWorkerVideoEncoder> encodeWorkerList = transcodingSession.getVideoEncoderWorkers();
					int requireReEncode = 0;
					for(TranscoderWorkerVideoEncoder encodeWorker : encodeWorkerList) {
						if (encodeWorker.isPassThrough()) {
							encodeWorker.addPassThroughPacket(videoPacket);
						}
						else
							requireReEncode++;
					}
					
					if (requireReEncode == 0) {
						reEncodeFrame = false;
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(videoPacket);
	    		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(videoPacket);

	    		// Config packets leave the last key-frame flag unchanged, so they do not affect
	    		// filter 1 in run().
	    		if (!isVideoCodecConfig) {
	    			sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
	    		}
	    		
	    		byte[] buffer = videoPacket.getData();
	    		int bufLen = videoPacket.getSize();
	    		// The decoder payload starts after a 5-byte header. A packet of 1205 bytes passes
	    		// 1200 bytes from offset 5. A packet of 5 bytes or less returns before the drain
	    		// loop.
	    		if (bufLen <= 5)
	    			return;
	    		long decodeOffset = 5;
	    		long frameSize = bufLen - decodeOffset; 
	    		long timecode = videoPacket.getAbsTimecode();
	    		
	    		// The timecode stored for the frame is the absolute timecode plus the packet's
	    		// offset from FLVUtils.
	    		timecode += FLVUtils.getVideoTimecodeOffset(videoPacket);
				
	    		// Frame type and codec id are both read from the first header byte.
	    		long frameType = FLVUtils.getFrameType(buffer[0]);
	    		int videoCodec = FLVUtils.getVideoCodec(buffer[0]);
	    		
	    		if (isVideoCodecConfig) {
	    			MediaCodecInfoVideo videoInfo = null;
	    			
	    			int displayWidth = 0;
	    			int displayHeight = 0;
	    			double frameRate = 0;
	    			
	    			// Each branch parses the config after the header and records codec info on the
	    			// session and transcoder. Case 7 uses the H.264 helpers, 11 the MPEG-2 helpers
	    			// and 10 the MPEG-4 helpers. A failed parse or any other codec leaves size and
	    			// frame rate at 0.
	    			switch (videoCodec) {
	    				case 7: 
	    					H264CodecConfigInfo decoderH264Config = H264Utils.decodeAVCC(buffer, 5);
	        				if (decoderH264Config != null) {
	                			sessionVideo.setDecoderConfigInfo(decoderH264Config);
	                			videoInfo = new MediaCodecInfoVideo();
	                			
	        					byte[] codecConfig = new byte[buffer.length-5];
	                			System.arraycopy(buffer, 5, codecConfig, 0, codecConfig.length);
	                			videoInfo.setCodecId(videoCodec);
	                			videoInfo.setVideoLevel(decoderH264Config.levelIDC);
	                			videoInfo.setVideoProfile(decoderH264Config.profileIDC);
	                			videoInfo.setVideoWidth(decoderH264Config.width);
	                			videoInfo.setVideoHeight(decoderH264Config.height);
	                			videoInfo.setDisplayWidth(decoderH264Config.displayWidth);
	                			videoInfo.setDisplayHeight(decoderH264Config.displayHeight);
	                			videoInfo.setFrameRate(decoderH264Config.frameRate);
	                			videoInfo.setCodecConfig(codecConfig);
	                			displayWidth = decoderH264Config.displayWidth;
	                			displayHeight = decoderH264Config.displayHeight;
	                			frameRate = decoderH264Config.frameRate;
	                			
	                			sessionVideo.setCodecInfo(videoInfo);
	            				liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
	        				} 			
	    					break; 	
	    				case 11:
	    					MPEG2CodecConfigInfo decoderMpeg2Config = MPEG2Utils.decodeConfigBytes(buffer, 5, buffer.length-5);
		    				if (decoderMpeg2Config != null) {
		            			sessionVideo.setDecoderConfigInfo(decoderMpeg2Config);
	                			videoInfo = new MediaCodecInfoVideo();
			    				
	                			byte[] codecConfig = new byte[buffer.length-5];
			            		System.arraycopy(buffer, 5, codecConfig, 0, codecConfig.length);
				        		videoInfo.setCodecId(videoCodec);
				        		videoInfo.setVideoLevel(decoderMpeg2Config.level);
				        		videoInfo.setVideoProfile(decoderMpeg2Config.profile);
				        		videoInfo.setVideoWidth(decoderMpeg2Config.frameWidth);
				        		videoInfo.setVideoHeight(decoderMpeg2Config.frameHeight);
				        		videoInfo.setDisplayWidth(decoderMpeg2Config.displayWidth);
				        		videoInfo.setDisplayHeight(decoderMpeg2Config.displayHeight);
				        		videoInfo.setFrameRate(decoderMpeg2Config.frameRate);
				        		videoInfo.setCodecConfig(codecConfig);
				        		displayWidth = decoderMpeg2Config.displayWidth;
	                			displayHeight = decoderMpeg2Config.displayHeight;
	                			frameRate = decoderMpeg2Config.frameRate;
	                			
	                			sessionVideo.setCodecInfo(videoInfo);
	            				liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
		    				}     			
	    					break; 	
	    				case 10:
	    					MPEG4CodecConfigInfo decoderMpeg4Config = MPEG4Utils.decodeConfigBytes(buffer, 5, buffer.length-5);
		    				if (decoderMpeg4Config != null) {		    						    					
		    					System.out.println(FileChunk.equals(66 + 116, "") + decoderMpeg4Config.toString());
		            			sessionVideo.setDecoderConfigInfo(decoderMpeg4Config);
	                			videoInfo = new MediaCodecInfoVideo();
			    				
	                			byte[] codecConfig = new byte[buffer.length-5];
			            		System.arraycopy(buffer, 5, codecConfig, 0, codecConfig.length);
				        		videoInfo.setCodecId(videoCodec);				        		
				        		videoInfo.setVideoLevel(decoderMpeg4Config.level);
				        		videoInfo.setVideoProfile(decoderMpeg4Config.profile);
				        		videoInfo.setVideoWidth(decoderMpeg4Config.frameWidth);
				        		videoInfo.setVideoHeight(decoderMpeg4Config.frameHeight);
				        		videoInfo.setDisplayWidth(decoderMpeg4Config.displayWidth);
				        		videoInfo.setDisplayHeight(decoderMpeg4Config.displayHeight);
				        		videoInfo.setFrameRate(decoderMpeg4Config.frameRate);
				        		videoInfo.setCodecConfig(codecConfig);
				        		displayWidth = decoderMpeg4Config.displayWidth;
	                			displayHeight = decoderMpeg4Config.displayHeight;
	                			frameRate = decoderMpeg4Config.frameRate;
	                			
	                			sessionVideo.setCodecInfo(videoInfo);
	            				liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoInfo);
		    				}   	
	    					break;
	    			}
	    			
    				
    				// A missing frame rate falls back to the source stream rate. A rate above a
    				// positive maximum is also replaced by it; for example, a config rate of 120
    				// with a maximum of 60 becomes the source rate.
    				if (frameRate <= 0) {
    					frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 850 / 159) + liveStreamTranscoder.getContextStr() + FileChunk.equals(-56 - 38, "") + frameRate);
						
					}
					double sourceMaxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (sourceMaxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate()) {
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(86 + 96, "") + liveStreamTranscoder.getContextStr() + FileChunk.equals(126 + 52, "") + sourceMaxFrameRate + FileChunk.equals(51 + 94, "") + frameRate);
					}
    				
    				// With no encoders the native decoder is never created. decoderPending then
    				// stays true and no normal frame is ever submitted. Encoder buffers are
    				// allocated only when the display size is known.
    				if (sessionVideo.getEncoderCount() > 0) {
	    				if (this.decoderPending) {
	    					createDecoder(videoCodec);
	    					if (displayWidth > 0 && displayHeight > 0) {
	    						allocateEncoderBuffers(displayWidth, displayHeight);
	    					}
	    					decoderPending = false;
						}
    		
						// pass codec config to the decoder
						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, buffer, decodeOffset, (int)frameSize);
						doNativeLogging();
						if (ret != 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 37 * 47) + ret);
							return;
						}
    				}

					if (encoderSetupPending) {
						List<TranscoderWorkerVideoEncoder> encodeWorkerList = transcodingSession.getVideoEncoderWorkers();
						for(TranscoderWorkerVideoEncoder encodeWorker : encodeWorkerList) {
							encodeWorker.setSourceVideoParams(displayWidth, displayHeight, frameRate);
							encodeWorker.setupEncoder();
						}
						encoderSetupPending = false;
					}
	    		}
			
	    		if (!reEncodeFrame) {
	    			return;
	    		}

				// Frames are submitted only after the decoder and encoders are ready. The config
				// packet itself is never added as a frame.
				if (isVideoCodecConfig || decoderPending || encoderSetupPending) {
					return;
				}
				
				sessionVideo.notifyOnBeforeDecodeFrame(streamSourceVideo, this.frameCount);

				// The record is queued before submission so the matching decoder output finds it
				// at the head of the queue.
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
				decodedFrameQueue.add(decodedFrame);
				
				// pass the frame to the decoder
				nativeSession.videoDecoderAddFrame(nativeObj, buffer, decodeOffset, (int)frameSize, timecode, frameType);
				doNativeLogging();
						
				// Marks the packet as in process, so run() stops popping new packets until the
				// decoder reports the input consumed.
				sessionVideo.setPacketInProcess(true);
				sessionVideo.notifyOnAfterDecodeFrame(streamSourceVideo, this.frameCount);
			
				this.frameCount++;
			}
			
			TranscoderLongByReference dataReady = new TranscoderLongByReference();
			
			boolean stop = false;
			// The flags in dataReady drive the loop. Bit 0x1 means the input is consumed: the
			// in-process mark is cleared and the loop stops. Bits 0x2 and 0x4 together mean a
			// frame is ready, and that also stops the loop. For example, a value of 6 delivers a
			// frame but keeps the packet in process, so the next run() pass drains again with a
			// null packet. A value of 0 calls decode again.
			do {
				dataReady.value = 0;		
				ret = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % totalFrames, dataReady);	
				doNativeLogging();
				
				TranscoderDecodedFrame decodedFrame = null;
				
				if ((dataReady.value & 1) == 1) {
					sessionVideo.setPacketInProcess(false);
					stop = true;
				}
				
				if ((dataReady.value & 2) == 2 && (dataReady.value & 4) == 4) {				
					
					if (decodedFrameQueue.size() > 0)
						decodedFrame = decodedFrameQueue.remove(0);
					
					boolean flush = ((dataReady.value & 8) == 8);
	    			
	    			// The sent count and the hand-off to the scaler happen under the shared lock.
	    			// The slot number goes with the frame so the scaler knows which decoder buffer
	    			// holds it.
	    			synchronized(this.lock) {
	    				if (decodedFrame != null) {
	    					sessionVideo.incDecoderSentFrames();
	    					
	    					if (videoScalerWorker != null) {
	    						decodedFrame.decoderNextFrame = decoderNextFrame;
	    						videoScalerWorker.addDecodedFrame(decodedFrame);
	    					}
	    				}
	    				
	    				stop = true;
	    			}
				}
					
			} while (!stop);
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(20 + 113, "") + e.toString());
			e.printStackTrace();
		}
	}

}

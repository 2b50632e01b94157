package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Transcodes a batch of FLV-style video packets for one VOD rendition through a native transcoder
 * session, and writes the encoded results back into the same AMFPacket objects. transcode builds
 * settings from defaults plus parseTranscoderData and collects the non-config video frames. It
 * then runs init, one native vodTranscodeFrames call and shutdown, and maps the outputs back onto
 * the inputs one to one. transcode2 instead drives the decoder and encoder step by step (init,
 * initVideoDecoder, allocateEncoderBuffers, setupEncoder, each guarded by a pending flag) and also
 * dumps the source video as Annex B data to a file. Both rely on nativeSession and instanceHandle,
 * which init must set before any native call, and both drain native log output through
 * doNativeLogging after native calls.
 */
public class TranscoderVODDestination {
	private String name = Base64.copyValueOf("", 33 * 7);
	private TranscoderVODSession session = null;
	
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	/**
	 * These three flags are read only by transcode2, so that the native instance, the decoder and
	 * the encoder are each set up once per object; transcode ignores them and calls init on every
	 * call.
	 */
	private boolean initPending = true;
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	
	/**
	 * A handle of 0 means no native instance exists; init sets it, shutdown resets it, and every
	 * native call passes it as its first argument.
	 */
	private TranscoderSessionNative nativeSession = null;
	private long instanceHandle = 0;
	
	/**
	 * Filled by videoEncoderBufferAdd in allocateEncoderBuffers; it is set to -1 just before that
	 * call, so it stays -1 if the native side does not write it.
	 */
	private TranscoderLongByReference bufferSetRef = new TranscoderLongByReference();
	private TranscoderLongByReference spareReference = new TranscoderLongByReference();
	
	/**
	 * Set in transcode2 from the decoded AVCC of a codec config packet; setupEncoder reads its
	 * frame rate, so it must be non-null before setupEncoder runs.
	 */
	private MediaCodecInfoVideo videoInfo = null;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public TranscoderVODSession getSession() {
		return session;
	}
	public void setSession(TranscoderVODSession session) {
		this.session = session;
	}
	public String getTranscoderData() {
		return transcoderData;
	}
	public void setTranscoderData(String transcoderData) {
		this.transcoderData = transcoderData;
	}
	public MediaListRendition getRendition() {
		return rendition;
	}
	public void setRendition(MediaListRendition rendition) {
		this.rendition = rendition;
	}
	
	/**
	 * Dereferences session, so setSession must be called before any path that logs with context,
	 * including the catch blocks that call this.
	 */
	public String getContextStr() {
		return session.getContextStr()+""+name;
	}
	
	/**
	 * Pulls the pending native log statements for the current instance, substitutes a context
	 * string for a placeholder in each, and routes each to the logger by level. It needs
	 * nativeSession to be non-null, so it only works after init has created it.
	 */
	public void doNativeLogging() {
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
	    nativeSession.getLogStatements(instanceHandle, statements);
	    if (statements.size() <= 0)
	    	return;
	    
	    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	    
	    for(TranscoderLogStatement statement:statements) {
	    	// Statements whose contextType is negative get this fixed replacement instead of the
	    	// destination's context string.
	    	String replaceStr = FileChunk.equals(25 + 24, "");
	    	if (statement.contextType>=0) {
	    		replaceStr = getContextStr();
	    	}
	    	statement.statement = Base64.copyValueOf("", -52 - 12)+statement.statement.replace(Base64.copyValueOf("", 59 - -36), replaceStr);
	    	
	    	// Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is dropped
	    	// without being logged.
	    	switch(statement.level) {
	    	case 1:
	    		logger.debug(statement.statement);
	    		break;
	    	case 2:
	    		logger.info(statement.statement);
	    		break;
	    	case 3:
	    		logger.warn(statement.statement);
	    		break;
	    	case 4:
	    		logger.error(statement.statement);
	    		break;
	    	case 5:
	    		logger.fatal(statement.statement);
	    		break;
	    	}
	    }
	}
	
	/**
	 * Destroys the native instance if one exists and zeroes the handle, so a second call does
	 * nothing. If destroyInstance throws, the handle keeps its old value because the reset follows
	 * it in the same try block.
	 */
	public void shutdown() {
    	try {
			if (instanceHandle!=0)
				nativeSession.destroyInstance(instanceHandle);
    		instanceHandle = 0;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", 55 * 55)+getContextStr()+Base64.copyValueOf("", 31 * 21)+e.toString());
			e.printStackTrace();
		}
	}
    
    /**
     * Creates a new native session object and instance, then runs the native license challenge
     * step. Each call replaces nativeSession; transcode pairs each call with shutdown.
     */
    public void init() {
    	try {
    		nativeSession = new TranscoderSessionNative();
    		if (nativeSession==null) {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-50 - -11, "")+getContextStr()+Base64.copyValueOf("", 885 / 188));
    		}
    		else {
    	    	// createInstance returns 0 on failure; that case is logged as a warning and the
    	    	// license step is skipped.
    	    	instanceHandle = nativeSession.createInstance();
    	    	doNativeLogging();
    	    	
    	    	if (instanceHandle==0) {
    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(3 * 61, "")+getContextStr()+FileChunk.equals(14 - 8, ""));
    	    	}
    	    	else {
    	    		// The license string and the BigInteger come from MediaStreamBase.sinfo; the
    	    		// challenge step below runs only if the derived string contains the built
    	    		// substring.
    	    		String licenseStr = (String)MediaStreamBase.sinfo.get("");
    	    		byte[] salt = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    	    		String sessionId = RTMPRequestAdapter.fS(salt, licenseStr);
    	            int index = sessionId.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 111 + 65))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
    	            if(index >= 0) {
    	            	// answer the native license challenge
    	            	TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
    	            	// The native side hands out a 64-bit challenge that is transformed here
    	            	// and sent back through setLicenseResponse.
    	            	nativeSession.getLicenseChallenge(instanceHandle, licenseChallenge);
    	            	
    	            	byte[] keybytes2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
    	            	byte[] challengeBytes = BufferUtils.longToByteArray(licenseChallenge.value);
    	            	// Bytes 3 and 5 of the challenge pick the start offsets into the challenge
    	            	// and into the key. For example, k = 10 starts at challenge byte 2 and
    	            	// wraps through 7, 0..7, 0, 1, so the 16 rounds touch each of the 8 bytes
    	            	// twice.
    	            	int k = challengeBytes[3] & 0xff;
    	            	int k2 = challengeBytes[5] & 0xff;
    	            	// The key must hold at least 16 bytes, because indexes reach (k2+i)%16; a
    	            	// shorter key throws and is caught by the outer handler.
    	            	for(int i=0;i<16;i++) {
    	    	            challengeBytes[(k + i)%8] = (byte) (challengeBytes[(k + i)%8]^keybytes2[(k2+i)%16]);
    	            	}
    	            	long response = BufferUtils.byteArrayToLong(challengeBytes);
    	            	nativeSession.setLicenseResponse(instanceHandle, response);
    	            }
    	    	}
    		}
    	}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.copyValueOf("", 33 * 57)+getContextStr()+FileChunk.equals(-42 - -7, "")+e.toString());
			e.printStackTrace();
		}
    }
	
	/**
	 * Creates, configures and initializes the video decoder, then allocates one decoder buffer. A
	 * nonzero status at any step is only logged as a warning; later steps still run.
	 */
	private final void initVideoDecoder(int codecId) {
		try {
			// The format value passed here is the same one used for the encoder buffer in
			// allocateEncoderBuffers.
			long status = nativeSession.videoDecoderCreate(instanceHandle, codecId, 0, 842094169L);
			doNativeLogging();
			if (status!=0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 836 / 243)+status);
			
			// A GPU id of -1 is also what setupEncoder and transcode pass for the encoder.
			status = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			doNativeLogging();
			if (status!=0)			
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-4 - 53, "")+status);
			
			status = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (status!=0)			
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(45 * 19, "")+status);
			
			status = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
			doNativeLogging();
			if (status!=0)			
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(458 / 92, "")+status);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", -46 - 8)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates one encoder buffer set, then adds a fixed 800x600 buffer to it. The size matches the
	 * frame size that setupEncoder sets.
	 */
	public void allocateEncoderBuffers() {
		// Starting at 0 means that if videoEncoderBufferSetsCreate throws, the error is logged and
		// the method still goes on to add the buffer.
		long status = 0;
		try {
			status = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			doNativeLogging();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(7 + 108, "")+e.toString());
		}
		
		// Only a nonzero status from creating the buffer set stops the method; the status returned
		// by videoEncoderBufferAdd is not checked.
		if (status!=0) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 425 / 80));
			return;
		}
		
		try {
			bufferSetRef.value = -1;
			int neededWidth = 800;
			int neededHeight = 600;
			int startNumber = 5;
			int inputFormat = 842094169;
			try {
				status = nativeSession.videoEncoderBufferAdd(instanceHandle, neededWidth, neededHeight, startNumber, inputFormat, bufferSetRef);
				doNativeLogging();
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 10 - -30)+e.toString());
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(80 - 76, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds an encoder for codecId and configures it in a fixed order: defaults, frame rate,
	 * bitrate, frame size, key frame follow, GPU, initialize. Each step runs only if the previous
	 * one returned 0, and the first failing step logs the name, codec and status and ends the
	 * chain. The encoder id stays local to this method.
	 */
	public void setupEncoder(int codecId) {
		long status = 0;
		
		try {
			// addEncoder
			{
				TranscoderLongByReference encoderInfo = new TranscoderLongByReference();
				status = nativeSession.videoEncoderAdd(instanceHandle, codecId, 0, encoderInfo);
				// When the add fails, doNativeLogging is not called, so its native log lines are
				// drained by the next native call that logs.
				if (status!=0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 6 - -37)+name+FileChunk.equals(-9 - -27, "")+FLVUtils.videoCodecToString(codecId));
				}
				else {
					long encoderId = encoderInfo.value;
					doNativeLogging();
					
					status = nativeSession.videoEncoderSetDefaults(instanceHandle, encoderId, 0, 0);
					doNativeLogging();
					if (status!=0) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 62 + 49)+name+Base64.copyValueOf("", 13 * 55)+FLVUtils.videoCodecToString(codecId)+Base64.copyValueOf("", 581 / 174)+status);
					}
					else {
						// videoInfo must already be set here; if it is null, the exception goes to
						// the catch at the end, which logs the last status reached.
						status = nativeSession.videoEncoderSetFrameRate(instanceHandle, encoderId, videoInfo.getFrameRate());
						doNativeLogging();
						if (status!=0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(72 - 33, "")+name+FileChunk.equals(258 / 84, "")+FLVUtils.videoCodecToString(codecId)+FileChunk.equals(660 / 220, "")+status);
						}
						else {
							// The bitrate is fixed at 800000, whatever the settings parsed by
							// parseTranscoderData say.
							status = nativeSession.videoEncoderSetBitrate(instanceHandle, encoderId, 800000);
							doNativeLogging();
							if (status!=0) {
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(11 * 5, "")+name+Base64.copyValueOf("", 5 * 21)+FLVUtils.videoCodecToString(codecId)+Base64.copyValueOf("", 1028 / 202)+status);
							}
							else {
								int neededWidth = 800;
								int neededHeight = 600;
								status = nativeSession.videoEncoderSetFrameSize(instanceHandle, encoderId, neededWidth, neededHeight);
								doNativeLogging();
								if (status!=0) {
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -17 - 30)+name+Base64.copyValueOf("", 27 * 41)+FLVUtils.videoCodecToString(codecId)+Base64.copyValueOf("", 92 + 37)+status);
								}
								else {
									int followMode = 1;
									// followMode is the constant 1, so 1 is always passed.
									status = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encoderId, (followMode!=0)?1:0);
									doNativeLogging();
									if (status!=0) {
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 407 / 85)+name+Base64.copyValueOf("", 24 - -5)+FLVUtils.videoCodecToString(codecId)+FileChunk.equals(35 - 55, "")+status);
									}
									else {
										long gpuid = -1;
										status = nativeSession.videoEncoderSetGPUID(instanceHandle, encoderId, gpuid);
										doNativeLogging();
										
										if (status!=0) {
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(912 / 166, "")+name+FileChunk.equals(67 + 24, "")+FLVUtils.videoCodecToString(codecId)+Base64.copyValueOf("", 7 * 33)+status);
										}
										else {
											status = nativeSession.videoEncoderInitialize(instanceHandle, encoderId);
							    			doNativeLogging();
											if (status!=0) {
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 257 / 44)+name+FileChunk.equals(120 - 2, "")+FLVUtils.videoCodecToString(codecId)+FileChunk.equals(614 / 99, "")+status);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-8 - -7, "")+name+Base64.copyValueOf("", 19 + 87)+status);
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the step-by-step decode and encode path over a batch of packets. Each call increments
	 * transcodeCount, which goes into the dump file name. Encoded frames replace the data of
	 * pending input packets in arrival order.
	 */
	public void transcode2(List<AMFPacket> packets) {
		AMFPacket vcc_amfPacket = null;
		// 7 is the FLV video codec id for AVC/H.264; it is used for decoder and encoder setup and
		// for the rebuilt tag headers.
		int videoCodecId = 7;
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		String tmppath = Base64.copyValueOf("", 46 + 69);

		transcodeCount++;
		long t1 = System.currentTimeMillis();
		
		byte[] annexBHeader = null;
		RandomAccessFile rawFile = null;
		try {
			// dump of the source video as raw NAL units
			rawFile = new RandomAccessFile(tmppath+Base64.copyValueOf("", 115 + 52)+transcodeCount+FileChunk.equals(-37 - 27, ""), FileChunk.equals(120 - 105, ""));
			
			if (initPending) {
				init();
				initPending = false;
			}
			
			for(int i=0;i<packets.size();i++) {
				AMFPacket amfPacket = packets.get(i);
				int packetType = amfPacket.getType();
				long timecode = amfPacket.getAbsTimecode();
				int amfPacketSize = amfPacket.getSize();
				byte[] amfPacketData = amfPacket.getData();

				// Type 9 is the FLV/RTMP video message type; other packets are skipped and never
				// queued for output.
				if (packetType!=9)
					continue;
				
	    		// The AVCC record in a config packet starts at byte 5, after the FLV video tag
	    		// header of codec and frame type, AVC packet type and a 3-byte composition time.
	    		if (FLVUtils.isVideoCodecConfig(amfPacket)) {
		            vcc_amfPacket = amfPacket;
	                
		            if (rawFile!=null) {		
	    				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(amfPacketData, 5, amfPacketSize-5);
	    				if (configParts!=null) {
	    					// start code + delimiter, start code + SPS, start code + PPS
	    					byte[] pps = configParts.ppss.get(0);
	    					// Layout: 4-byte start code, access unit delimiter NAL (type byte 9
	    					// plus one payload byte at index 5), start code with SPS, and start
	    					// code with PPS. For example, a 20-byte SPS and a 4-byte PPS give
	    					// 10+20+4+4 = 38 bytes. Only the first PPS is used, so the list must
	    					// be non-empty here.
	    					annexBHeader = new byte[10+configParts.sps.length+4+pps.length];
	    					int headerPos = 0;
	    					annexBHeader[headerPos+3] = 0x01;
	    					headerPos+=4;
	    					annexBHeader[headerPos] = 0x09;
	    					headerPos+=2;
	    					annexBHeader[headerPos+3] = 0x01;
	    					headerPos+=4;
	    					System.arraycopy(configParts.sps, 0, annexBHeader, headerPos, configParts.sps.length);
	    					headerPos+=configParts.sps.length;
	    					annexBHeader[headerPos+3] = 0x01;
	    					headerPos+=4;
	    					System.arraycopy(pps, 0, annexBHeader, headerPos, pps.length);
	    					headerPos+=pps.length;
	    				}
		            }
		            
		    		// configBuffer copies from byte 5 to the end of the data array, which is sized
		    		// by the array length rather than by getSize.
		    		H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(amfPacketData, 5);
		    		if (codecInfo!=null) {
			    		videoInfo = new MediaCodecInfoVideo();

        				byte[] configBuffer = new byte[amfPacketData.length-5];
        				System.arraycopy(amfPacketData, 5, configBuffer, 0, configBuffer.length);

        				videoInfo.setCodecId(videoCodecId);
        				videoInfo.setVideoLevel(codecInfo.levelIDC);
        				videoInfo.setVideoProfile(codecInfo.profileIDC);
        				videoInfo.setVideoWidth(codecInfo.width);
        				videoInfo.setVideoHeight(codecInfo.height);
        				videoInfo.setDisplayWidth(codecInfo.displayWidth);
        				videoInfo.setDisplayHeight(codecInfo.displayHeight);
        				videoInfo.setFrameRate(codecInfo.frameRate);
        				videoInfo.setCodecConfig(configBuffer);
		    		}
	                
	                // The decoder and encoder are set up on the first config packet only; every
	                // config packet is still passed to the decoder below.
	                if (decoderPending) {
		    			initVideoDecoder(videoCodecId);
		    			
		    			decoderPending = false;
	                }
	                
	                if (encoderPending) {
		    			allocateEncoderBuffers();
		    			setupEncoder(videoCodecId);
		    			
		    			encoderPending = false;
	                }
	    			
	                long status = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, amfPacketData, 5, amfPacketSize-5);
	                doNativeLogging();
	                if (status!=0) {
	    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(188 / 39, "")+getContextStr()+Base64.copyValueOf("", -57 + 123)+status);
	                }
	                // Config packets are never queued in amfPackets, so they are not overwritten
	                // as frames; one of them may be rewritten later as the new sequence header.
	                continue;
	    		}
	    		
	    		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	    		int frameType = FLVUtils.getVideoFrameType(amfPacket);
	    		// Frames are dumped only once a config packet has produced the Annex B header.
	    		if (annexBHeader!=null && rawFile!=null) {
	    			// This sets the delimiter's payload byte from the FLV frame type: key (1),
	    			// inter (2) or disposable inter (3) give primary_pic_type 0, 1 or 2 in the top
	    			// three bits, followed by the stop bit. Any other frame type keeps the value
	    			// from the previous frame.
	    			switch(frameType) {
		    			case 1:
		    				annexBHeader[5] = 0x10;
		    				break;
		    			case 2:
		    				annexBHeader[5] = 0x30;
		    				break;
		    			case 3:
		    				annexBHeader[5] = 0x50;
		    				break;
		    		}
	    			// The full delimiter, SPS and PPS header is written before every frame, and
	    			// each NAL then gets the 4-byte start code taken from the first bytes of the
	    			// header.
	    			rawFile.write(annexBHeader);
	    			// This walks the 4-byte length-prefixed NAL units of the frame body. For
	    			// example, a size of 109 with one 100-byte NAL reads the length at offset 5,
	    			// writes bytes 9 to 108, and stops at offset 109. A length that runs past the
	    			// packet ends the walk.
	    			for(int offset=5;offset+4<=amfPacketSize;) {
	    				int nalSize = BufferUtils.byteArrayToInt(amfPacketData, offset, 4);
	    				offset+= 4;
	    				if (offset+nalSize<=amfPacketSize) {
	    	    			rawFile.write(annexBHeader,0,4);
	    	    			rawFile.write(amfPacketData,offset,nalSize);
	    				}
	    				else {
	    					break;
	    				}
	    				offset+=nalSize;
	    				if (offset>=amfPacketSize)
	    					break;
	    			}
	    		}
				
            	long gpuFrameHandle = 0;
            	long encoderId = 0;
            	long silent = 0;
            	
            	List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
            	
    			nativeSession.videoDecoderAddFrame(instanceHandle, amfPacketData, 5, amfPacketSize-5, timecode, frameType);
	    		doNativeLogging();
	    		
                // amfPackets holds the input frames still waiting for encoded output, oldest
                // first.
                amfPackets.add(amfPacket);
	    		
    			TranscoderLongByReference framesInfoRef = new TranscoderLongByReference();
    			boolean foundFrame = false;
    			boolean foundDecodedFrame = false;
    			
    			// This polls the decoder until a flag appears. Bit 0x1 ends the loop as a decoded
    			// frame. Bits 0x2 and 0x4 together trigger transfer, encode and fetch, and also
    			// end the loop. With neither flag set, decode is called again.
    			do {
    				framesInfoRef.value = 0;
    				nativeSession.videoDecoderDecode(instanceHandle, gpuFrameHandle, framesInfoRef);
    				doNativeLogging();
    				
    				if ((framesInfoRef.value & 0x0000000000000001)==0x0000000000000001) {
    					foundFrame = true;
    					foundDecodedFrame = true;
    				}
    				
    				if ((framesInfoRef.value & 0x0000000000000002)==0x0000000000000002 && (framesInfoRef.value & 0x0000000000000004)==0x0000000000000004) {
    					AMFPacket keyFrame_vcc_amfPacket = amfPackets.get(0);
    					FLVUtils.isVideoKeyFrame(keyFrame_vcc_amfPacket);

            			// The encoder frame type comes from the current input packet: 1 for a key
            			// frame, otherwise 2.
            			int encoderFrameType = isKeyFrame?1:2;
    					
			            try {
    						// gpuFrameHandle and encoderId are local zeros, so these calls pass 0
    						// as the frame handle and the encoder id.
    						nativeSession.videoDecoderTransferFrame(instanceHandle, gpuFrameHandle, gpuFrameHandle);
    			    		doNativeLogging();
			    		}
			    		catch(Exception e) {
			    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 17 * 19)+e.toString());
			    		}
		    			
		    			long status = nativeSession.videoEncoderAddFrame(instanceHandle, encoderId, gpuFrameHandle, silent, encoderFrameType);
						doNativeLogging();
						if (status!=0) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.equals(105 - 37, "")+name+Base64.copyValueOf("", 39 * 49)+status);
						}
			    		
						status = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encoderId, encodedFrames);
		    			doNativeLogging();
		    			if (status!=0) {
		    				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.copyValueOf("", 1311 / 226)+name+FileChunk.equals(3 * 33, "")+status);
		    			}
		    			
		    			foundFrame = true;
    				}
    			} while (!foundFrame && !foundDecodedFrame);
    			
				for(TranscoderPacket frame:encodedFrames) {
	            	// Only the first encoded frame of a batch is tried for a new sequence header,
	            	// because vcc_amfPacket is cleared after that attempt whether or not it
	            	// succeeded.
	            	if (vcc_amfPacket!=null) {
	            		// rebuild the codec config packet from the first encoded frame
						if (frame.buffer!=null && frame.len>0) {
        	                RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(frame.buffer, 0, (int)frame.len);
        	                if (codecConfigInfo!=null) {
                            	byte[] avcCodecConfig = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
                            	if (avcCodecConfig!=null) {
                            		H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(avcCodecConfig, 0);
                            		if (h264ConfigInfo!=null) {
                                		MediaCodecInfoVideo videocodecConfigInfo = new MediaCodecInfoVideo();
                                		videocodecConfigInfo.setCodecId(7);
                                        videocodecConfigInfo.setVideoLevel(h264ConfigInfo.levelIDC);
                                        videocodecConfigInfo.setVideoProfile(h264ConfigInfo.profileIDC);
                                        videocodecConfigInfo.setVideoWidth(h264ConfigInfo.width);
                                        videocodecConfigInfo.setVideoHeight(h264ConfigInfo.height);
                                        videocodecConfigInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
                                        videocodecConfigInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
                                        videocodecConfigInfo.setFrameRate(h264ConfigInfo.frameRate);
                                        videocodecConfigInfo.setCodecConfig(avcCodecConfig);
                                        
                                		long configTimecode = 0;
                                        byte codecData[] = new byte[5+avcCodecConfig.length];
                                        // 7 + 16 gives 0x17, a key frame AVC tag; byte 1 set to 0
                                        // marks an AVC sequence header, and the composition time
                                        // is zero.
                                        codecData[0] = (byte) (videoCodecId + 16);
                                        codecData[1] = 0;
                                        codecData[2] = (byte) ((configTimecode >> 16) & 0xFF);
                                        codecData[3] = (byte) ((configTimecode >> 8) & 0xFF);
                                        codecData[4] = (byte) (configTimecode & 0xFF);
                                        System.arraycopy(avcCodecConfig, 0, codecData, 5, avcCodecConfig.length); 
                                        vcc_amfPacket.setDataBuffer(codecData);
                        			}
                        		}
                        	}
                        }

                    	vcc_amfPacket = null;
                    }
		            
		            // Each non-empty encoded frame replaces the data of the oldest pending input.
		            // The first byte is 7 + (frameType << 4), for example 0x17 for frameType 1 or
		            // 0x27 for frameType 2; byte 1 set to 1 marks NAL units. The whole buffer is
		            // copied, not just len bytes.
		            if (frame.buffer!=null && frame.len>0 && (amfPackets.size()>0)) {
                        long audioTimecode = 0;
                        byte audioData[] = new byte[5+frame.buffer.length];
                        audioData[0] = (byte) (videoCodecId + (frame.frameType << 4));
                        audioData[1] = 1;
                        audioData[2] = (byte) ((audioTimecode >> 16) & 0xFF);
                        audioData[3] = (byte) ((audioTimecode >> 8) & 0xFF);
                        audioData[4] = (byte) (audioTimecode & 0xFF);
                        System.arraycopy(frame.buffer, 0, audioData, 5, frame.buffer.length); 
                        amfPackets.remove(0).setDataBuffer(audioData);
                    }
                }
			}
		}
		catch(Exception e) {
			// Any exception ends processing of the rest of the batch; packets already rewritten
			// keep their new data.
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.equals(43 * 23, "")+getContextStr()+Base64.copyValueOf("", 33 * 7)+e.toString());
		}
		
		// The dump file is closed on both the normal and the exception path; errors from close are
		// ignored.
		if (rawFile!=null) {		
			try {
				rawFile.close();
			}
			catch(Exception e) {}
			rawFile = null;
		}
		
		long t2 = System.currentTimeMillis();
		
		// Prints to standard output the number of input packets left without encoded output and
		// the elapsed milliseconds.
		System.out.println(FileChunk.equals(33 * 49, "")+getContextStr()+Base64.copyValueOf("", -38 - -27)+amfPackets.size()+Base64.copyValueOf("", 40 - -19)+(t2-t1));
	}
	
	/**
	 * Returns null whenever the lookup throws, for example when the key is missing or the value is
	 * not an object, and also when parent is null.
	 */
	public JSONObject safeGetJSONObject(JSONObject parent, String name) {
		JSONObject result = null;
		try {
			result = parent.getJSONObject(name);
		}
		catch(Exception e) {
		}
		return result;
	}

	/**
	 * Returns null whenever the lookup throws, including for a missing key or a null parent.
	 */
	public String safeGetJSONString(JSONObject parent, String name) {
		String result = null;
		try {
			result = parent.getString(name);
		}
		catch(Exception e) {
		}
		return result;
	}
	
    /**
     * Parses the destination's transcoder JSON and copies the valid video codec, profile, bitrate,
     * fit mode and frame size into settings. Invalid values are logged and leave the existing
     * settings. Any exception, such as malformed JSON, is logged, and settings keep whatever was
     * already applied.
     */
    public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings, String data) {
    	try {
    		String rawJson = transcoderData;
    		
    		if (!rawJson.startsWith(""))
    			rawJson = ""+rawJson+"";
    		
    		String json = rawJson.replace("", "");

            // Malformed text makes this constructor throw, which is caught at the end of the
            // method.
            JSONObject transcoderObj = new JSONObject(json);
            System.out.println(FileChunk.equals(983 / 164, "")+transcoderObj.toString());
            		            
            JSONObject streamObj = null;
            JSONObject videoStreamObj = null;
            JSONObject videoResolutionObj = null;
            
            // Nested lookups: the stream object, then the video object inside it, then the
            // resolution object inside that; a missing level leaves the deeper ones null.
            streamObj = safeGetJSONObject(transcoderObj, FileChunk.equals(685 / 211, ""));
            if (streamObj!=null) {
            	safeGetJSONObject(streamObj, Base64.copyValueOf("", 304 / 101));

            	videoStreamObj = safeGetJSONObject(streamObj, FileChunk.equals(5 * 25, ""));
            	if (videoStreamObj!=null) {
            		safeGetJSONObject(videoStreamObj, Base64.copyValueOf("", 1191 / 174));
            		videoResolutionObj = safeGetJSONObject(videoStreamObj, Base64.copyValueOf("", 124 + 65));
            	} 
            }
            
			if (videoStreamObj!=null) {
				String codecStr = safeGetJSONString(videoStreamObj, Base64.copyValueOf("", 87 + 102));
				if (codecStr!=null) {
					// Two prefixes map to the special codec values -1 and -2. Any other string
					// goes through FLVUtils, where -1 means unknown, which is logged and leaves
					// the codec unchanged.
					if (codecStr.toLowerCase().startsWith(FileChunk.equals(57 - 49, "")))
						settings.videoCodec = -1;
					else if (codecStr.toLowerCase().startsWith(FileChunk.equals(54 - -2, "")))
						settings.videoCodec = -2;
					else {
						int videoCodecId = FLVUtils.videoCodecStringToId(codecStr);
						if (videoCodecId==-1)
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.equals(5 * 27, "")+getContextStr()+FileChunk.equals(119 + 15, "")+codecStr);
						else
							settings.videoCodec = videoCodecId;
					}
				}
				
				String codecProfile = safeGetJSONString(videoStreamObj, FileChunk.equals(49 + 37, ""));
				if (codecProfile!=null) {
					codecProfile = codecProfile.toLowerCase();
					// Two prefixes select profile 2 or 0; any other profile string is only logged.
					if (codecProfile.startsWith(FileChunk.equals(48 + 47, "")))
						settings.videoProfile = 2;
					else if (codecProfile.startsWith(Base64.copyValueOf("", 835 / 251)))
						settings.videoProfile = 0;
					else {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(53 * 13, "")+getContextStr()+Base64.copyValueOf("", 759 / 128)+codecProfile);
					}
				}
				
				String bitratesVideoObjStr = safeGetJSONString(videoStreamObj, Base64.copyValueOf("", 23 * 3));
				if (bitratesVideoObjStr!=null) {
					int bitRate = 0;
					// A value starting with this prefix is skipped with no warning. Otherwise only
					// a positive integer is applied: "1500000" sets 1500000, while "abc" fails to
					// parse, leaves 0, and logs a second warning below.
					if (!bitratesVideoObjStr.trim().startsWith(Base64.copyValueOf("", 59 - 58))) {
						try {
							bitRate = Integer.parseInt(bitratesVideoObjStr);
						}
	            		catch(Exception ePackets) {
	            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(46 + 34, "")+getContextStr()+Base64.copyValueOf("", 61 * 37)+bitratesVideoObjStr);
	            		}
	            		if (bitRate>0)
	            			settings.videoBitrate = bitRate;
	            		else {
	            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -57 - 26)+getContextStr()+FileChunk.equals(-61 - -50, "")+bitratesVideoObjStr);
	            		}
					}
				}
				
	            if (videoResolutionObj!=null) {
	        		String widthStr = safeGetJSONString(videoResolutionObj, Base64.copyValueOf("", 105 + 7));
	        		String heightStr = safeGetJSONString(videoResolutionObj, FileChunk.equals(22 + 73, ""));
	        		String scaleModeStr = safeGetJSONString(videoResolutionObj, Base64.copyValueOf("", 17 * 15));
	        		
	    			int videoWidth = 0;
	            	if (widthStr!=null) {
	            		try {
	            			videoWidth = Integer.parseInt(widthStr);
	                	}
	            		catch(Exception ePackets) {
		        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(1002 / 250, "")+getContextStr()+Base64.copyValueOf("", 949 / 161)+widthStr);
	                	}
	            	}

	    			int videoHeight = 0;
	            	if (heightStr!=null) {
	       				try {
	       					videoHeight = Integer.parseInt(heightStr);
	            		}
	            		catch(Exception ePackets) {
	            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(9 * 25, "")+getContextStr()+FileChunk.equals(47 + 14, "")+heightStr);
	            		}
	            	}

	            	if (scaleModeStr!=null) {
	                    int videoSizeFitMode = TranscoderStreamUtils.frameSizeFitModeToId(scaleModeStr);
	            		// Fit mode ids of 0 or below count as unrecognized: they are logged and
	            		// not applied.
	            		if (videoSizeFitMode<=0)
	        				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 31 * 29)+getContextStr()+FileChunk.equals(35 * 11, "")+scaleModeStr);
	            		
	            		if (videoSizeFitMode>0)
	            			settings.videoFitMode = videoSizeFitMode;
	            	}
	            	
					// Width and height are applied only as a pair and only when both are positive;
					// for example, width 640 with height missing leaves both at their previous
					// values.
					if (videoWidth> 0 && videoHeight>0) {
						settings.videoWidth = videoWidth; 
						settings.videoHeight = videoHeight; 
					}
	            }
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 63 - 61)+getContextStr()+FileChunk.equals(17 * 45, "")+e.toString());
		}
    }

	/**
	 * Incremented only by transcode2, where it numbers the dump file for each batch.
	 */
	int transcodeCount = 0;

	/**
	 * Transcodes a whole batch in one native call and rewrites the input packets in place with the
	 * encoded frames. Nothing is changed unless the settings select H.264 with a positive size and
	 * bitrate.
	 */
	public void transcode(List<AMFPacket> packets) {
		long t1 = System.currentTimeMillis();
		
		AMFPacket vcc_amfPacket = null;
		List<TranscoderPacket> transcoderPackets = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outputPackets = new ArrayList<TranscoderPacket>();
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		// With codec -1 the batch is only logged, unless parseTranscoderData selects a codec; GPU
		// -1 and fit mode 5 are the defaults passed to the native side.
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		settings.videoCodec = -1;
		settings.videoImplementation = 0;
		settings.videoGPUID = -1;
		settings.videoProfile = 0;
		settings.videoFitMode = 5;
		settings.videoWidth = 0;
		settings.videoHeight = 0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;
		
		if (transcoderData!=null) {
			parseTranscoderData(settings, transcoderData);
		}
		
		if (settings.videoCodec!=-1) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(25 - 28, "")+getContextStr()+FileChunk.equals(43 - -31, "")+FLVUtils.videoCodecToString(settings.videoCodec)+FileChunk.equals(113 - 8, "")+settings.videoWidth+""+settings.videoHeight+Base64.copyValueOf("", 33 * 39)+settings.videoBitrate);
		}
		else {
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(-5 - 38, "")+getContextStr()+Base64.copyValueOf("", -53 - -60)+Base64.copyValueOf("", 645 / 180));
		}
		
		// Only codec 7 (H.264) with positive width, height and bitrate is transcoded; any other
		// combination leaves the packets as they are.
		if (settings.videoCodec==7
			&& (settings.videoWidth>0 && settings.videoHeight>0 && settings.videoBitrate>0))
		{
			try {
				for(int i=0;i<packets.size();i++) {
					AMFPacket amfPacket = packets.get(i);
					int packetType = amfPacket.getType();
					
					if (packetType!=9)
						continue;
					
	        		// Absolute time plus the composition offset gives the presentation timecode
	        		// sent to the native side.
	        		long timecode = amfPacket.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(amfPacket);
	        		int amfPacketSize = amfPacket.getSize();
					byte[] amfPacketData = amfPacket.getData();

		    		// Config packets are not sent as frames. Each one rebuilds videoHeader as
		    		// start code, SPS, start code, PPS (a 25-byte SPS and a 4-byte PPS give 37
		    		// bytes), and the last one seen becomes the packet to rewrite.
		    		if (FLVUtils.isVideoCodecConfig(amfPacket)) {
		    			vcc_amfPacket = amfPacket;
		    			
    					H264CodecConfigParts configParts = H264Utils.breakApartAVCC(amfPacketData, 5, amfPacketSize-5);
                        if (configParts!=null && configParts.ppss.size() > 0) {
                            byte[] pps = configParts.ppss.get(0);

		            		// start code + SPS, start code + PPS
		            		settings.videoHeader = new byte[4 + configParts.sps.length + 4 + pps.length];
		            		int pos = 0;

						    settings.videoHeader[pos+3] = 0x01;
		            		pos += 4;
		            		System.arraycopy(configParts.sps, 0, settings.videoHeader, pos, configParts.sps.length);
		            		pos += configParts.sps.length;
						    settings.videoHeader[pos+3] = 0x01;
		            		pos += 4;
		            		System.arraycopy(pps, 0, settings.videoHeader, pos, pps.length);
		            		pos += pps.length;
                        }
                        continue;
		    		}

		            TranscoderPacket inputFrameData = new TranscoderPacket();
		            // The packet's own data array is assigned here by reference; offset 5 skips
		            // the FLV video tag header.
		            inputFrameData.buffer = amfPacketData;
		            inputFrameData.offset = 5;
		            inputFrameData.len = amfPacketSize-5;
		            inputFrameData.timecode = timecode;
		            inputFrameData.frameType = FLVUtils.getVideoFrameType(amfPacket);

		            transcoderPackets.add(inputFrameData);
		            
		            // amfPackets and transcoderPackets grow together, so index i in one matches
		            // index i in the other.
		            amfPackets.add(amfPacket);
				}
			}
			catch(Exception e) {
				// An exception here still lets the native call run with the frames collected so
				// far.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 211 / 63)+getContextStr()+Base64.copyValueOf("", 44 - -54)+e.toString());
			}
			
			try {
				// Each call uses a fresh native instance that shutdown destroys; if
				// vodTranscodeFrames throws, shutdown is skipped and the handle stays set.
				init();
	
				nativeSession.vodTranscodeFrames(instanceHandle, settings, transcoderPackets.toArray(new TranscoderPacket[transcoderPackets.size()]), outputPackets);
				doNativeLogging();
				
				shutdown();
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 55 * 19)+getContextStr()+FileChunk.equals(-14 - -60, "")+e.toString());
			}
			
			try {
				if (outputPackets.size()>0) {
					// Outputs are mapped back only when there is exactly one per input frame;
					// otherwise a warning is logged and every input stays unchanged.
					if (outputPackets.size()!=amfPackets.size()) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -56 - 6)+getContextStr()+Base64.copyValueOf("", -20 - -11)+amfPackets.size()+Base64.copyValueOf("", 1160 / 199)+outputPackets.size());				
					}
					else {
						int videoCodecId = 7;
						// vcc
		            	if (vcc_amfPacket!=null) {
			                TranscoderPacket codecConfig = outputPackets.get(0);
				            if (codecConfig!=null) {
			                    // SPS and PPS are taken from the first output packet after its
			                    // first 5 bytes, which the loop below overwrites with the FLV
			                    // video tag header.
			                    RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(codecConfig.buffer, 5, codecConfig.buffer.length-5);
			                    if (codecConfigInfo!=null) {
		                            byte[] avcCodecConfig = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
		                            if (avcCodecConfig!=null) {
					                    int configTimecode = 0;
					                    byte codecData[] = new byte[5+avcCodecConfig.length];
					                    // 0x17 marks an AVC key frame, byte 1 set to 0 marks a
					                    // sequence header, and the composition time is zero.
					                    codecData[0] = (byte) (videoCodecId + 16);
					                    codecData[1] = 0;
					                    codecData[2] = (byte) ((configTimecode >> 16) & 0xFF);
					                    codecData[3] = (byte) ((configTimecode >> 8) & 0xFF);
					                    codecData[4] = (byte) (configTimecode & 0xFF);
					                    System.arraycopy(avcCodecConfig, 0, codecData, 5, avcCodecConfig.length); 
				                        vcc_amfPacket.setDataBuffer(codecData);
		                            }
			                    }
				            }
						
							// Output i replaces input i. The first 5 bytes of each output buffer
							// become the tag header (7 + (frameType << 4), NAL unit type 1, zero
							// composition time), and the buffer is then set on the packet as is.
							for(int i=0;i<outputPackets.size();i++) {
								AMFPacket sourcePacket = amfPackets.get(i);
								TranscoderPacket destinationPacket = outputPackets.get(i);
								
								int packetTimecode = 0;
								destinationPacket.buffer[0] = (byte) (videoCodecId + (destinationPacket.frameType << 4));
								destinationPacket.buffer[1] = 1;
								destinationPacket.buffer[2] = (byte) ((packetTimecode >> 16) & 0xFF);
								destinationPacket.buffer[3] = (byte) ((packetTimecode >> 8) & 0xFF);
								destinationPacket.buffer[4] = (byte) (packetTimecode & 0xFF);
								
								sourcePacket.setDataBuffer(destinationPacket.buffer);						
							}
		            	}
					}
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(41 - -33, "")+getContextStr()+FileChunk.equals(9 * 51, "")+e.toString());
			}
		}
		
		long t2 = System.currentTimeMillis();
		
		// Logs the number of frames sent to the native side, the number of packets returned and
		// the elapsed milliseconds, whether or not a transcode ran.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.equals(952 / 185, "")+getContextStr()+Base64.copyValueOf("", 60 - -21)+transcoderPackets.size()+Base64.copyValueOf("", 744 / 233)+outputPackets.size()+Base64.copyValueOf("", 41 * 63)+(t2-t1));
	}
}

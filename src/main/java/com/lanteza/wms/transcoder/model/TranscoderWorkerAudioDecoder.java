/*
 * Decodes a live stream's incoming FLV audio packets through a native decoder and passes each
 * decoded frame to the session's audio encoder workers. handlePacket queues packets in the shared
 * TranscoderSessionAudio and asks the worker to run. run pops packets under the session lock and
 * calls decodePacket outside it. decodePacket learns codec parameters from config or first
 * packets, creates the decoder and sets up encoders once, and after the first frame decodes it
 * initializes encoders with the output format and allocates decoder buffers. Each decoded frame
 * goes into a wrapping slot and is counted per transcoding encoder, whose completions come back
 * through markEncoderFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSourceAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared after the first ready packet is handled, whether or not a decoder was created, so
	 * createDecoder runs at most once.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared once setupEncoder has been called on every encoder worker, which happens on the
	 * first ready packet.
	 */
	private boolean encodersPending = true;
	/**
	 * Set false only by createDecoder for an MPEG layer 3 stream with an unsupported sample rate;
	 * packets are then still popped but never decoded.
	 */
	private boolean decodingEnabled = true;
	private TranscoderWorkerAudioEncoder firstAudioEncoderWorker = null;
	/**
	 * Overwritten from each parsed MP3 header; createDecoder uses it as the decoder
	 * implementation.
	 */
	private int mp3Layer = 3; //mp3
	/**
	 * Sample rate from the last parsed MP3 header; -1 until a header has been read.
	 */
	private int mp3SampleRate = -1;

	public TranscoderWorkerAudioDecoder()
	{
	}

	/**
	 * Must run before any packet arrives: it takes the session audio object and adopts its lock,
	 * so this worker and every caller of the synchronized methods below use one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSourceAudio = streamSourceAudio;
	}

	/**
	 * Two native steps: create as many frame buffers as the session's decoder total frames, then
	 * size them by codec and give input channels and rate. A nonzero rc at either step logs a
	 * warning and returns; exceptions are logged, not rethrown.
	 */
	private final void allocateDecoderBuffers(int audioCodec, int inChannels, int inSampleRate)
	{
		try
		{
			long rc = 0;
			
			rc = this.nativeSession.audioDecoderBuffersCreate(this.nativeObj, sessionAudio.getDecoderTotalFrames());
			this.doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(90 + 56, "") + rc);
				return;
			}
			
			// Fallback size for codecs not listed below; the case values are FLV sound format ids.
			long bufferSize = 1024;
			
			switch (audioCodec)
			{
				case 10: //aac
					bufferSize = TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE;
					break;
				case 2: //mp3
					bufferSize = TranscoderSessionNative.MP3_SAMPLEBUFFER_SIZE;
					break;
				case 11: //speex
					bufferSize = TranscoderSessionNative.SPEEX_SAMPLEBUFFER_SIZE;
					break;
				case 7: //g711a
					bufferSize = TranscoderSessionNative.G711_SAMPLEBUFFER_SIZE;
					break;
				case 8: //g711u
					bufferSize = TranscoderSessionNative.G711_SAMPLEBUFFER_SIZE;
					break;					
			}
			
			rc = this.nativeSession.audioDecoderBuffersAllocate(this.nativeObj, bufferSize, inChannels, inSampleRate);
			this.doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-62 - 27, "") + rc);
				return;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.copyValueOf("", 57 - -57) + e.toString());
		}
	}

	/**
	 * Only 32, 44.1 and 48 kHz pass; createDecoder checks this for MPEG layer 3 alone, so a 22050
	 * Hz MP3 stream disables decoding.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		return sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000;
	}
	
	/**
	 * Creates and initializes the native decoder, then logs the session's codec info. A nonzero rc
	 * at either native step logs and returns early, and decodePacket clears decoderPending either
	 * way.
	 */
	private final void createDecoder(int audioCodec)
	{
		try
		{
			long rc = 0;

			int decoderImpl = this.liveStreamTranscoder.getDecoderAudioImplementation(audioCodec);
			// For MP3 the parsed layer replaces the configured implementation, so mp3Layer and
			// mp3SampleRate must already come from a header.
			if(audioCodec == 2)	
			{
				decoderImpl = this.mp3Layer;
				if(this.mp3Layer == 3 && isSupportedSampleRate(this.mp3SampleRate) == false)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(39 - -36, "") + this.liveStreamTranscoder.getContextStr() + FileChunk.equals(-37 - 12, "") + this.mp3SampleRate + Base64.copyValueOf("", 28 + 40));
					this.decodingEnabled = false;
					return;				
				}
			}
			
			rc = this.nativeSession.audioDecoderCreate(this.nativeObj, audioCodec, decoderImpl);
			this.doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(931 / 247, "") + rc);
				return;
			}

			rc = this.nativeSession.audioDecoderInitialize(this.nativeObj);
			this.doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 8 - -51) + rc);
				return;
			}

			MediaCodecInfoAudio codecInfo = this.sessionAudio.getCodecInfo();
			StringBuffer strBuf = new StringBuffer();
			if (codecInfo != null)
			{
				strBuf.append(Base64.copyValueOf("", 33 - 16) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.equals(103 + 80, ""));
				int audioObjectType =  codecInfo.getAudioObjectType();
				// Codecs other than AAC and MP3 log the raw object type number.
				String profileStr = "" + audioObjectType;
				if (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2)
					profileStr = AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType());
				strBuf.append(FileChunk.equals(-45 - 16, "") + profileStr + Base64.copyValueOf("", 849 / 163));
				strBuf.append(FileChunk.equals(-21 - 37, "") + codecInfo.getAudioSampleFrequency() + FileChunk.equals(33 * 59, ""));
				strBuf.append(FileChunk.equals(47 * 53, "") + codecInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + strBuf.toString() + "", null, Base64.copyValueOf("", 9 - -8), "", 200, this.liveStreamTranscoder.getStreamName());
			
			// Reached only after both native steps returned 0.
			this.streamSourceAudio.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.copyValueOf("", 43 * 19) + e.toString());
		}
	}

	/**
	 * Answers only while active; the queue state itself is kept by the session.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			if (this.active)
			{
				return this.sessionAudio.isDecoderWorkWaiting();
			}
		}
		return false;
	}

	/**
	 * Queuing and runIfNeeded happen under the same lock run holds when it pops packets and
	 * decides to stop.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized (this.lock)
		{
			this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			this.runIfNeeded();
		}
	}

	/**
	 * Passes an encoder's completion of frame decoderNextFrame to the session, then rechecks
	 * whether the worker should run, since a finished frame may let the decoder claim a new one.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized (this.lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			this.runIfNeeded();
		}
	}

	/**
	 * Advances the session's current decoder frame and rechecks whether the worker should run.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (this.lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			this.runIfNeeded();
		}	
	}

	/**
	 * Drains packets until the worker is inactive, has handled more than maxCycleCount packets,
	 * the session gives no free decoder frame or the queue is empty. Packets are popped under the
	 * lock but decoded outside it, so queuing and encoder callbacks are not blocked during native
	 * decoding; exceptions are logged and the loop continues.
	 */
	public void run()
	{
		int cycleCount = 0;

		long decoderNextFrame = -1;
		
		while (true)
		{
			try
			{
				AMFPacket amfPacket = null;
				boolean waitForNextCycle = false;
				boolean stopWorker = false;

				synchronized (this.lock)
				{
					if (!active || (cycleCount > this.maxCycleCount))
					{
						stopWorker = true;
					}
					else
					{
						// A negative value means no decoder frame is free yet; the worker stops
						// until a later runIfNeeded call.
						decoderNextFrame = this.sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							stopWorker = true;
						}
						else
						{
							TranscoderAMFPacketHolder amfPacketHolder = this.sessionAudio.popPacket();
							
							if (amfPacketHolder != null)
							{
								amfPacket = amfPacketHolder.packet;
								
								if (amfPacket != null)
								{
									// With a decoder filter of 255, media packets are popped and
									// dropped without decoding, while codec config packets still
									// go through.
									if (!FLVUtils.isAudioCodecConfig(amfPacket))
									{
										if (this.sessionAudio.getDecoderFilter() == 255)
											waitForNextCycle = true;		
									}
								}
								
								// Dropped packets don't count toward maxCycleCount.
								if (!waitForNextCycle)
									cycleCount++;
							}
							else
							{
								stopWorker = true;
							}
						}
					}
					
					if (stopWorker)
					{
						// isRunning is cleared before runIfNeeded, under the same lock, so that
						// call sees the worker as stopped.
						isRunning = false;
						this.runIfNeeded();
						return;						
					}
				}

				if (!waitForNextCycle)
				{
					this.decodePacket(amfPacket, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.copyValueOf("", 725 / 109) + e.toString());
			}
		}
	}

	/**
	 * Handles one packet: pass-through forwarding, codec detection, one-time decoder and encoder
	 * setup, first-frame priming, then decoding into a frame slot and fanning the frame out to
	 * transcoding encoders. Native failures log and return.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long rc = 0;
			
			long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = this.transcodingSession.getAudioEncoderWorkers();
			boolean waitForNextCycle = false;
			if (amfPacket != null)
			{
				// Type 8 is the FLV audio tag; other packet types are ignored.
				if (amfPacket.getType() == 8)
				{
					// Pass-through encoders get the raw packet. When every encoder is
					// pass-through, the frame counts as sent and done at once, and
					// waitForNextCycle skips all native work below while codec detection still
					// runs.
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int codecCount = 0;
						for (TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
						{
							if (encoderWorker.isPassThrough())
							{
								encoderWorker.addPassThroughPacket(amfPacket);
							}
							else
								codecCount++;
						}
						if (codecCount == 0)
						{
							synchronized (this.lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
								waitForNextCycle = true;
							}
						}
					}

					boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					byte data[] = amfPacket.getData();
					int size = amfPacket.getSize();

					// Packets of 2 bytes or fewer are skipped entirely.
					if (size > 2)
					{
						long decodeTimecode = amfPacket.getAbsTimecode();
						int audioCodec = FLVUtils.getAudioCodec(data[0]);
						boolean ready = false;
						// Payload offset: AAC tags carry a sound-format byte and a packet-type
						// byte, others only the first byte; a 7-byte AAC config packet thus yields
						// a 5-byte codec config.
						int codecInfoPacketSize = 1;
						if (audioCodec == 10)
							codecInfoPacketSize = 2;
						
						if (isAudioCodecConfig)
						{
							ready = true;
							if (audioCodec == 10)
							{
								// A null parse leaves the session codec info unchanged and sends
								// no notification.
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, codecInfoPacketSize);
								if (aacFrame != null)
								{
									byte decoderData[] = new byte[amfPacket.getSize()-codecInfoPacketSize];
									System.arraycopy(data, codecInfoPacketSize, decoderData, 0, decoderData.length);
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(10); // AAC
									codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfo.setAudioChannels(aacFrame.getChannels());
									codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfo.setCodecConfig(decoderData);
									this.sessionAudio.setCodecInfo(codecInfo);
									this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								}
							}
						}
						else
							if(decoderPending || this.encodersPending)
							{
								// Codecs without a config packet are detected from media packets
								// until decoder and encoders exist; unlisted codecs, AAC included,
								// stay not ready here.
								ready = true;
								switch (audioCodec)
								{
									case 2: //mp3
									{
										// Needs the tag byte plus a 4-byte frame header read from
										// bytes 1 to 4; a failed sync returns 0 and leaves the
										// packet not ready.
										if (amfPacket.getSize() < 5)
										{
											ready = false;
											break;
										}
										byte headerData[] = new byte[4];
										MP3HeaderData mp3HeaderData = new MP3HeaderData();
										System.arraycopy(amfPacket.getData(), 1, headerData, 0, 4);
										int header = MP3BufferedDecoder.syncHeader((byte) 0, headerData, mp3HeaderData);
										if (header == 0)
										{
											ready = false;
											break;
										}
										
										MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
										// Mode 3 (mono) gives one channel; stereo, joint stereo
										// and dual channel give two.
										int channelCount = 2;
										switch (mp3HeaderData.h_mode)
										{
											case 0: //stereo
												channelCount = 2;
												break;
											case 1: //joint stereo
												channelCount = 2;
												break;
											case 2: //dual channel
												channelCount = 2;
												break;
											case 3: //mono
												channelCount = 1;
												break;
										}

										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(2); // MP3
										codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
										codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
										codecInfo.setAudioChannels(channelCount);
										codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
										// Stored for createDecoder, which runs later for this same
										// packet.
										this.mp3Layer = mp3HeaderData.h_layer;
										this.mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										this.sessionAudio.setCodecInfo(codecInfo);
										this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										break;
									}
									case 11: //speex
									{
										// Speex is taken as 16 kHz mono with 320-sample frames,
										// i.e. 20 ms each.
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(11); // SPEEX
										codecInfo.setAudioObjectType(1); 
										codecInfo.setAudioSamplesPerFrame(320);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);										
										this.sessionAudio.setCodecInfo(codecInfo);
										this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										break;
									}
									case 7: //g711a
									case 8: //g711u
									{
										// G.711 codec info is fixed at 1024 samples, mono, 16000
										// Hz; the rate the native decoder receives comes from the
										// first-frame header built below.
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(audioCodec);
										codecInfo.setAudioObjectType(0); 
										codecInfo.setAudioSamplesPerFrame(1024);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);										
										this.sessionAudio.setCodecInfo(codecInfo);
										this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										break;
									}
									default:
										ready = false;
										break;
								}
							}
						
						if (!waitForNextCycle)
						{
							if (ready)
							{
								// With no encoders no decoder is created but the flag still
								// clears. For an AAC config packet the config payload is fed right
								// after creation.
								if(decoderPending)
								{
									if (sessionAudio.getEncoderCount() > 0)
									{
										rc = 0;								
										this.createDecoder(audioCodec);
										if(isAudioCodecConfig)
										{
											rc = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, codecInfoPacketSize, size-codecInfoPacketSize);
											this.doNativeLogging();
											if (rc != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(-33 - -25, "") + rc);
												return;
											}										
										}
									}
									decoderPending = false;
								}
								
								// Every encoder, pass-through ones included, gets setupEncoder
								// once.
								if(this.encodersPending)
								{
									for (TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
									{
										encoderWorker.setupEncoder();
									}
									
									this.encodersPending = false;
								}
							}
								
							// Config packets are never decoded as frames, and nothing decodes
							// until both one-time setups are done.
							if(!isAudioCodecConfig && !decoderPending &&  !this.encodersPending)
							{
								if(this.decodingEnabled)
								{
									if (sessionAudio.getEncoderCount() > 0)
									{
										//check if audio is decoded
										rc = nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
										this.doNativeLogging();

										// rc 0 means no frame has decoded yet; this packet primes
										// the decoder, and output channels and rate are read only
										// once that succeeds.
										if (rc == 0)
										{
											rc = 0;
											if (audioCodec == 7 || audioCodec == 8) // g711
											{
												// G.711 gets a 9-byte header instead of payload:
												// byte 0 is 1, bytes 1 to 4 the rate, bytes 5 to 8
												// the channel count. The rate is 8000 unless the
												// named stream has an RTP audio track, whose
												// timescale replaces it.
												byte adtsHeader[] = new byte[9];
												int frequency = 8000;
												int channels = 1;
												String streamName = this.liveStreamTranscoder.getStreamName();
												if (streamName != null)
												{
													IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
													if (stream != null)
													{
														RTPStream rtpStream = stream.getRTPStream();
														if (rtpStream != null)
														{
															RTPTrack audioTrack = rtpStream.getAudioTrack();
															if (audioTrack != null)
															{
																int timeScale = audioTrack.getTimescale();
																frequency = timeScale;
															}
														}
													}
												}
												
												int pos = 0;
												adtsHeader[pos] = 1;
												pos++;
												BufferUtils.intToByteArray(frequency, adtsHeader, pos, 4);
												pos += 4;
												BufferUtils.intToByteArray(channels, adtsHeader, pos, 4);						
												rc = nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, adtsHeader, 0, adtsHeader.length);
												this.doNativeLogging();
											}
											else if (audioCodec == 11) // speex
											{
												rc = nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, data, codecInfoPacketSize, size-codecInfoPacketSize);
												this.doNativeLogging();
											}
											else
											{
												rc = nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, data, codecInfoPacketSize, size-codecInfoPacketSize);
												this.doNativeLogging();
											}
											if (rc != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(98 + 66, "") + rc);
												return;
											}										
											
											//check if audio is decoded
											rc = nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
											// Still undecoded: return and try again with the next
											// packet, which is not decoded as a frame this time.
											if (rc == 0)
											{
												return;
											}

											TranscoderLongByReference valueRef = new TranscoderLongByReference();
											nativeSession.audioDecoderGetSampleRate(this.nativeObj, valueRef);
											this.doNativeLogging();
											int outSampleRate = (int) valueRef.value;

											valueRef = new TranscoderLongByReference();
											nativeSession.audioDecoderGetChannels(this.nativeObj, valueRef);
											this.doNativeLogging();
											int outChannels = (int) valueRef.value;

											// Encoders take the decoder's output format before
											// buffers are allocated; a 44100 Hz stereo source
											// gives initializeEncoder(2, 44100) on each.
											for (TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
											{
												encoderWorker.initializeEncoder(outChannels, outSampleRate);
											}

											this.allocateDecoderBuffers(audioCodec, outChannels, outSampleRate);
											this.sessionAudio.setDecoderAudioInfo(outChannels, outSampleRate);
										}

										// rc holds the "first frame decoded" state here
										if (rc != 0)
										{
											// The slot index wraps over the decoder frame buffers:
											// with 8 total frames, next frame 19 decodes into slot
											// 3.
											rc = this.nativeSession.audioDecoderDecodeFrame(this.nativeObj, data, codecInfoPacketSize, size-codecInfoPacketSize, decodeTimecode, decoderNextFrame % decoderTotalFrames);
											this.doNativeLogging();
											if (rc != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(161 / 31, "") + rc);
											}
											else
											{
												// On success the frame counts as sent and a
												// TranscoderDecodedFrame naming it is queued to each
												// transcoding encoder; the session records how many
												// encoders must report it done.
												synchronized (this.lock)
												{
													sessionAudio.incDecoderSentFrames();

													int encoderCount = 0;
													for (TranscoderWorkerAudioEncoder encoderWorker : audioEncoderWorkers)
													{
														if (encoderWorker.isPassThrough())
														{
															continue;
														}
														encoderCount++;
														TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
														decodedFrame.decoderNextFrame = decoderNextFrame;
														encoderWorker.addEncoderFrame(decodedFrame);
													}
	
													// With only pass-through encoders no counter is
													// added.
													if (encoderCount > 0)
													{
														sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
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
			}
		}
		catch (Exception e)
		{
			// The packet is not retried after an exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(7 + 15, "") + e.toString());
			e.printStackTrace();
		}
	}
}

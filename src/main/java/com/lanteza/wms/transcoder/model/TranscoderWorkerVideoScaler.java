/*
 * Moves decoded video frames from the native decoder buffer into the native encoder buffer and
 * hands them to the video encoder workers. addDecodedFrame and markEncoderFrameDone update the
 * shared session video state under its lock and call runIfNeeded. run then pairs the next decoded
 * frame with the next free encoder slot and first applies pending overlays, destination rectangles
 * and padding. After the transfer, it serves frame grabs, lets the decoder advance, and queues the
 * frame to each encoder that is not in pass-through mode.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public TranscoderWorkerVideoScaler()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.sourceVideo = streamSourceVideo;
		this.videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(frameNumber);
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
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	/**
	 * Each pass needs both a free encoder slot and a decoded frame. The loop also stops when the
	 * worker is inactive or after more than maxCycleCount frames. Each exit clears isRunning and
	 * calls runIfNeeded inside the lock.
	 */
	public void run()
	{
		TranscoderDecodedFrame decodedFrame = null;
		int cycleCount = 0;

		while (true)
		{
			try
			{
				long encoderNextFrame = -1;
				
				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}

					// A negative slot ends the run, and it is checked before popping, so a decoded
					// frame is never removed when it could not be transferred.
					encoderNextFrame = this.sessionVideo.getEncoderNextFrame();
					if(encoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					decodedFrame = this.sessionVideo.popScalerDecodedFrame();
					if(decodedFrame == null)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					cycleCount++;
				}

				// notify listeners that we are scaling
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo,this.frameCount);
				
				// decoder overlay check
				if(this.sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> pendingDecoderOverlays = this.sourceVideo.getAndClearPendingOverlays();
					for(int index : pendingDecoderOverlays.keySet())
					{
						TranscoderVideoOverlayFrame decoderOverlay = pendingDecoderOverlays.get(index);
						// A null entry clears the overlay at that index and a disabled one is
						// skipped. An enabled one is loaded and applied only if its native frame
						// is valid.
						if(decoderOverlay == null)
						{
							this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, null);
						}
						else if  (decoderOverlay.isEnabled())
						{
							decoderOverlay.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame nativeFrame = decoderOverlay.getVideoFrame();
							if(nativeFrame.isValid())
								this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, index, nativeFrame);
						}
					}
				}
				
				// destination rectangle, padding and encoder overlay check
				for(TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					
					long frameSizeIndex = destinationVideo.getFrameSizeIndex();
					
					// Destinations with a negative frame size index are skipped, and their change
					// flags stay set because they are not read.
					if(frameSizeIndex < 0)
						continue;
					
					// The flag is cleared as it is read, so the rectangle is pushed to native code
					// once per change rather than every frame.
					if(destinationVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = destinationVideo.getDstRect();
						
						long[] nativeDstRect = null;
						
						// The first four int entries are widened to longs for the native call; a
						// null rectangle is passed as null.
						if(dstRect!= null)
						{
							nativeDstRect = new long[4];
							for(int i=0;i<4;i++)
								nativeDstRect[i] = dstRect[i];
						}
						
						this.nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, nativeDstRect);
					}
					
					if(destinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = destinationVideo.getPadding();
						
						long[] nativePadding = null;
						
						// Padding follows the same rule: four widened entries, or null.
						if(padding!= null)
						{
							nativePadding = new long[4];
							for(int i=0;i<4;i++)
								nativePadding[i] = padding[i];
						}
						
						this.nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, nativePadding);
					}
					
					if(destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingEncoderOverlays = destinationVideo.getAndClearPendingOverlays();
						for(int index : pendingEncoderOverlays.keySet())
						{
							TranscoderVideoOverlayFrame encoderOverlay = pendingEncoderOverlays.get(index);
							if(encoderOverlay == null)
								this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, index, null);
							else if(encoderOverlay.isEnabled())
							{
								encoderOverlay.loadImage(liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame nativeFrame = encoderOverlay.getVideoFrame();
								if(nativeFrame.isValid())
									this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, index, nativeFrame);
							}
						}
					}
				}				
				
				try
				{
					// Both indices are ring-buffer slots. With decoderNextFrame 10 and 4 decoder
					// frames the source slot is 2, and with encoderNextFrame 7 and 3 encoder
					// frames the target slot is 1. A transfer failure is logged, and the frame
					// still goes on to the grabs and the encoders.
					this.nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(-14 - 29, "") + e.toString());
				}
				
				// Check for frame grab requests
				if(this.sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = this.sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame grabNativeVideoFrame = new TranscoderNativeVideoFrame();
						grabNativeVideoFrame.setWidth(frameGrabHolder.width);
						grabNativeVideoFrame.setHeight(frameGrabHolder.height);
						// Each grab reads the decoder slot that was just transferred, at the
						// requested width and height; if bytes stay null, that request gets no
						// runner.
						this.nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), grabNativeVideoFrame);
						
						if(grabNativeVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder,grabNativeVideoFrame);
							// Grab processing is handed to the handler thread pool, so this loop
							// does not wait for it.
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}

				// notify listeners that we scaled
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo,this.frameCount);

				this.frameCount++;
				
				// These updates are made under the lock, so the decoder count, the sent count and
				// the encoder queues change together for other holders of this lock.
				synchronized (lock)
				{
					// allow the decoder to send another frame (if needed)
					videoDecoderWorker.incDecoderCurrentFrame();
					
					// increment the number of frames that are sent to the encoder
					sessionVideo.incEncoderSentFrames();
					
					// send the frame to every encoder listeners, not pass-through mode
					TranscoderDecodedFrame frame = decodedFrame;
					
					// keep a count for the transfer we want to wait on
					int encoderCount = 0;
					// Every eligible encoder gets the same frame object with encoderNextFrame set
					// to this slot. The count stored for the slot is the number of encoders that
					// received it, and nothing is stored when all encoders are in pass-through
					// mode.
					for (TranscoderWorkerVideoEncoder videoEncoder : videoEncoderWorkers)
					{
						if (videoEncoder.isPassThrough() == false)
						{
							encoderCount++;
							frame.encoderNextFrame = encoderNextFrame;
							videoEncoder.addEncoderFrame(frame);
						}
					}

					if(encoderCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame,encoderCount);
				}
			}
			catch (Exception e)
			{
				// An exception skips the rest of this frame, is logged, and the loop continues
				// with its next pass.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("", 59 * 31) + e.toString());
				e.printStackTrace();
			}
		}
	}
}

/*
 * Wraps a native transcoding library. A static initializer runs when the class is first
 * initialized: it reads a list file under the bootstrap native library path, loads each library
 * named in that file with System.load, and then calls nativeInitialize once on a throwaway
 * instance. Every other member is a constant or a native declaration returning a long. Calls are
 * keyed by long handles: an instance id from createInstance, plus decoder, encoder, buffer or
 * buffer-set ids. Extra outputs come back through TranscoderLongByReference holders or
 * caller-supplied lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative {
	/**
	 * Public per-codec sample buffer sizes; AAC uses 1024, half the 2048 shared by MP3, G.711 and
	 * Speex.
	 */
	public final static long AAC_SAMPLEBUFFER_SIZE = 1024L;
	public final static long MP3_SAMPLEBUFFER_SIZE = 2048L;
	public final static long G711_SAMPLEBUFFER_SIZE = 2048L;
	public final static long SPEEX_SAMPLEBUFFER_SIZE = 2048L;

	/**
	 * Guard that lets the loading block run at most once; it is read and cleared only while
	 * holding nativeLibLock.
	 */
	private static boolean nativeLibLoadPending = true;
	private static Object nativeLibLock = new Object();

	public final static long CODEC_IMPL_DEFAULT = 0L;

	/**
	 * Each decode result flag is a distinct power of two, from 1 up to 64, so several can share
	 * one long. For example, 2 | 4 = 6 carries both FRAMEREADY and FRAMEVALID, and each can be
	 * tested with a bitwise AND.
	 */
	public final static long DECODERESULT_FRAMEDONE = 1L;
	public final static long DECODERESULT_FRAMEREADY = 2L;
	public final static long DECODERESULT_FRAMEVALID = 4L;
	public final static long DECODERESULT_FRAMESKIP = 8L;
	public final static long DECODERESULT_FRAMEERROR = 16L;
	public final static long DECODERESULT_SEQHEADER = 32L;
	public final static long DECODERESULT_ERROR = 64L;

	/**
	 * Consecutive H.264 type identifiers starting at 0. LAST_H264_TYPE (27) is one above the
	 * highest regular value, SILVERLIGHT (26), so it can serve as an exclusive upper bound.
	 */
	public final static long H264_BASELINE = 0;
	public final static long H264_CIF = 1;
	public final static long H264_MAIN = 2;
	public final static long H264_SVCD = 3;
	public final static long H264_D1 = 4;
	public final static long H264_HIGH = 5;
	public final static long H264_DVD = 6;
	public final static long H264_HD_DVD = 7;
	public final static long H264_BD = 8;
	public final static long H264_BD_HDMV = 9;
	public final static long H264_PSP = 10;
	public final static long H264_HDTV_720p = 11;
	public final static long H264_HDTV_1080i = 12;
	public final static long H264_iPOD = 13;
	public final static long H264_AVCHD = 14;
	public final static long H264_iPOD_640x480 = 15;
	public final static long H264_1SEG = 16;
	public final static long H264_INTRA_HIGH_10 = 17;
	public final static long H264_INTRA_CLASS_50 = 18;
	public final static long H264_INTRA_CLASS_100 = 19;
	public final static long H264_PSP_480x270 = 20;
	public final static long H264_PSP_640x480 = 21;
	public final static long H264_DIVX = 22;
	public final static long H264_FLASH_LOWRES = 23;
	public final static long H264_FLASH_HIGHRES = 24;
	public final static long H264_3GP = 25;
	public final static long H264_SILVERLIGHT = 26;
	public final static long H264_LAST_H264_TYPE = 27;
	
	/**
	 * At 64 this value lies outside the 0..27 run, so a bound check against LAST_H264_TYPE does
	 * not cover it.
	 */
	public final static long H264_HD_DVD_BD_MV = 64;

	// load the libraries
	static {
		// The JVM already runs a static initializer once per class loader; the lock and flag add a
		// second guard around the loading work.
		synchronized (nativeLibLock) {
			if (nativeLibLoadPending) {
				// The flag is cleared before any work starts, so a failure further down never
				// causes the load to be retried.
				nativeLibLoadPending = false;
				String nativeLibPath = Bootstrap.getNativeLibPath();
				BufferedReader in = null;
				try {
					// The list file is the native library path plus a suffix produced by
					// FileChunk.equals. If that file is missing, only a warning is logged, no
					// library is loaded, and nativeInitialize is still called below.
					File f = new File(nativeLibPath + FileChunk.equals(29 * 63, ""));
					if (!f.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.equals(125 + 41, "") + nativeLibPath);
					} else {

						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.copyValueOf("", 43 * 45) + nativeLibPath + Base64.copyValueOf("", 323 / 93));
						in = new BufferedReader(new FileReader(f));
						String line;
						// Each line is trimmed, and blank lines are skipped before any path is
						// built.
						while ((line = in.readLine()) != null) {
							line = line.trim();
							if (line.startsWith(""))
								continue;
							if (line.length() == 0)
								continue;
							String libPath = line;
							// Lines that do not start with the prefix are resolved relative to
							// nativeLibPath; other lines are passed to System.load unchanged.
							if (!line.startsWith(""))
								libPath = nativeLibPath + "" + line;
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.copyValueOf("", 61 * 23) + libPath);
							try {
								// Each library is loaded on its own. A failure is logged as a
								// warning and the loop moves on to the next line.
								System.load(libPath);
							} catch (Exception | UnsatisfiedLinkError e) {
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.equals(30 + 100, "") + nativeLibPath + "" + line);
							}
						}
					}
				} catch (Exception e) {
					// Any other exception, such as an I/O error while reading, ends processing of
					// the remaining lines and is logged as an error with the base path.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.copyValueOf("", 117 - 75) + nativeLibPath);
				}

				// A failed close is only logged, so class initialization still goes on to
				// nativeInitialize.
				try {
					if (in != null)
						in.close();
					in = null;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.copyValueOf("", 64 - 9) + e.toString());
				}

				// This runs whether or not any library loaded, and its return value is discarded.
				// If the native method is not linked, the resulting UnsatisfiedLinkError is not
				// caught here and class initialization fails.
				TranscoderSessionNative initinst = new TranscoderSessionNative();
				initinst.nativeInitialize();
			}
		}
	}

	/**
	 * Called once, from the static initializer, before any instance methods are used.
	 */
	public native long nativeInitialize();

	// general
	public native long createInstance();
	/**
	 * Takes the handle that createInstance returned.
	 */
	public native long destroyInstance(long instanceId);
	/**
	 * The challenge size is written into the holder rather than returned.
	 */
	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference challengeSize);
	public native long setLicenseResponse(long instanceId, long responseSize);
	
	// VOD transcoding
	public native long vodTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket[] inputPackets, List<TranscoderPacket> outputPackets);
	
	// decoder functions
	public native long videoDecoderCreate(long instanceId, long codecType, long width, long height);
	/**
	 * This overload picks a codec implementation instead of frame dimensions; CODEC_IMPL_DEFAULT
	 * is 0.
	 */
	public native long videoDecoderCreate(long instanceId, long codecType, long implementation);
	public native long videoDecoderBuffersCreate(long instanceId, long decoderId);
	public native long videoDecoderBufferGetVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long instanceId, long gpuId);
	public native long videoDecoderSetParameterValues(long decoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long decoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long decoderId);
	/**
	 * Offset and size select a slice of the byte array, so the caller does not have to copy it.
	 */
	public native long videoDecoderDecodeCodecConfig(long decoderId, byte[] codecConfig, long codecConfigOffset, long codecConfigSize);
	/**
	 * Carries a timestamp and flags with each frame; the frame is selected by offset and size, as
	 * in the codec config call.
	 */
	public native long videoDecoderAddFrame(long decoderId, byte[] frameBuffer, long frameBufferOffset, long frameBufferSize, long timestamp, long frameFlags);
	/**
	 * The result is written into the holder, separate from the returned long.
	 */
	public native long videoDecoderDecode(long decoderId, long bufferId, TranscoderLongByReference result);
	public native long videoDecoderTransferFrame(long decoderId, long bufferId, long index);

	// encoder functions
	public native long videoEncoderBufferSetsCreate(long instanceId, long encoderId);
	/**
	 * The two overloads differ in their fourth and fifth arguments: this one writes bufferId, the
	 * other writes bufferSetId.
	 */
	public native long videoEncoderBufferAdd(long instanceId, long encoderId, long frameWidth, long frameHeight, long frameFormat, TranscoderLongByReference bufferId);
	public native long videoEncoderBufferAdd(long instanceId, long encoderId, long frameWidth, long bufferId, TranscoderLongByReference bufferSetId);
	/**
	 * Unlike most neighbouring calls, bufferSetId comes before instanceId here and in the overlay
	 * setter.
	 */
	public native long videoEncoderBufferGetVideoFrame(long bufferSetId, long instanceId, long encoderId, TranscoderNativeVideoFrame frameBuffer);
	public native long videoEncoderBufferSetOverlayVideoFrame(long bufferSetId, long instanceId, long encoderId, TranscoderNativeVideoFrame frameBuffer);
	/**
	 * Crop, source, padding and destination are each given as an array of sizes.
	 */
	public native long videoEncoderBufferSetCrop(long instanceId, long encoderId, long[] cropSizes);
	public native long videoEncoderBufferSetSourceRect(long instanceId, long encoderId, long[] sourceSizes);
	public native long videoEncoderBufferSetPadding(long instanceId, long encoderId, long[] padSizes);
	public native long videoEncoderBufferSetDestinationRect(long instanceId, long encoderId, long[] destinationSizes);
	public native long videoEncoderAdd(long instanceId, long frameWidth, long frameHeight, TranscoderLongByReference encoderId);
	public native long videoEncoderSetDefaults(long instanceId, long encoderId, long width, long height);
	public native long videoEncoderSetBitrate(long instanceId, long encoderId, long bitrate);
	public native long videoEncoderSetFrameSize(long instanceId, long encoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceId, long encoderId, long keyFrameinterval);
	/**
	 * The frame rate is a double, so fractional rates can be passed.
	 */
	public native long videoEncoderSetFrameRate(long instanceId, long encoderId, double frameRate);
	public native long videoEncoderSetGPUID(long instanceId, long encoderId, long gpuId);
	public native long videoEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long instanceId, long encoderId);
	public native long videoEncoderAddFrame(long instanceId, long encoderId, long frameBufferId, long msDuration, long flags);
	/**
	 * Encoded output goes into the caller-supplied list rather than the return value.
	 */
	public native long videoEncoderGetEncodedFrames(long instanceId, long encoderId, List<TranscoderPacket> encodedFrames);

	// audio functions
	public native long audioDecoderCreate(long instanceId, long codecType, long sampleRate, long channels);
	public native long audioDecoderCreate(long instanceId, long codecType, long implementation);
	public native long audioDecoderSetParameterValues(long decoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long decoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long decoderId);
	public native long audioDecoderDecodeCodecConfig(long decoderId, byte[] codecConfig, long codecConfigOffset, long codecConfigSize);
	/**
	 * Queried through the decoder id alone, without the instance id.
	 */
	public native long audioDecoderIsFirstFrameDecoded(long decoderId);
	public native long audioDecoderDecodeFirstFrame(long decoderId, byte[] frameData, long frameDataOffset, long frameDataSize);
	/**
	 * Frame data is selected by offset and size; flags and a timestamp go with each frame.
	 */
	public native long audioDecoderDecodeFrame(long decoderId, byte[] frameData, long frameDataOffset, long frameDataSize, long flags, long timestamp);
	public native long audioDecoderResetDecodedFrameState(long decoderId);
	/**
	 * Sample rate and channel count are written into holders.
	 */
	public native long audioDecoderGetSampleRate(long decoderId, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long decoderId, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long instanceId, long decoderId);
	/**
	 * Buffer count and per-buffer byte size are chosen by the caller.
	 */
	public native long audioDecoderBuffersAllocate(long instanceId, long decoderId, long bufferCount, long bufferByteSize);

	// encoder functions
	public native long audioEncoderAdd(long instanceId, long codecId, long frameSize, TranscoderLongByReference encoderId);
	public native long audioEncoderSetSampleRate(long instanceId, long encoderId, long sampleRate);
	public native long audioEncoderSetChannels(long instanceId, long encoderId, long channels);
	public native long audioEncoderSetQuality(long instanceId, long encoderId, double quality);
	public native long audioEncoderSetBitrate(long instanceId, long encoderId, long bitrate);
	public native long audioEncoderSetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long instanceId, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long instanceId, long encoderId);
	public native long audioEncoderGetHeaders(long instanceId, long encoderId, List<TranscoderPacket> encodedFrames);
	/**
	 * Packets from adding a sample buffer are delivered into the given list, as with
	 * audioEncoderGetHeaders.
	 */
	public native long audioEncoderAddSampleBuffer(long instanceId, long encoderId, long sampleBufferId, List<TranscoderPacket> encodedFrames);

	// log reader
	public native long getLogStatements(long instanceId, List<TranscoderLogStatement> logStatementList);

}

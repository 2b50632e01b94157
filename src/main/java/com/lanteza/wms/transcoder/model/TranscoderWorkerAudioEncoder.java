/*
 * Encodes decoded audio frames for one transcoder destination with a native encoder session, or
 * forwards pass-through packets, and hands the results to a packet sorter or straight to the
 * destination's publisher. init binds the worker to its session objects, setupEncoder creates the
 * native encoder and stores its handle, and initializeEncoder configures it and keeps its header
 * packets as codec private data. Producers queue work with addEncoderFrame or addPassThroughPacket
 * under the shared audio session lock. run drains that queue, sends a codec config packet before
 * the first AAC or Vorbis frame, and reports each decoded frame back to the decoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle, filled in by setupEncoder only when native registration succeeds; it
	 * stays -1 for pass-through or disabled destinations.
	 */
	private long encoderHandle = -1;
	/**
	 * Holds both pass-through packets and decoded frames in arrival order. It is only touched
	 * while holding lock, which is the audio session's lock, so producers and run see a consistent
	 * queue.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	/**
	 * passThrough and disabled are read once in init. setupEncoder and initializeEncoder query
	 * streamDestination again instead of using these copies.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;


	/**
	 * Built by initializeEncoder from the encoder's header packets: one count byte, two length
	 * bytes, then the headers themselves.
	 */
	private byte[] audioPrivateData = null;
	/**
	 * channels and sampleRate are set by initializeEncoder, and sampleRate is overwritten from the
	 * first AAC frame header. Every timestamp conversion divides by sampleRate, so it must be
	 * nonzero before frames are sent.
	 */
	private int channels=0;
	private int sampleRate=0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check in
	 * sendPassThroughPacket runs only once.
	 */
	private boolean firstPacketPending=true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	public TranscoderWorkerAudioEncoder()
	{
		super();
	}

	/**
	 * Must run before any other method. It resolves the per-destination session objects by
	 * destination name and adopts the audio session's lock as this worker's lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);

		destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);

		lock = sessionAudio.getLock();
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();

		this.streamDestination = streamDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();

		codecId = streamDestination.getCodec();

		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Applies settings in a fixed order: sample rate, channels, quality, bitrate, optional
	 * encoding parameters, optional parameter dump, native initialize, and finally header
	 * retrieval. Any failing core step logs its code and returns early, which leaves
	 * audioPrivateData null. The parameter steps only log and carry on. channels and sampleRate
	 * are stored even for pass-through or disabled destinations, because the send methods still
	 * use sampleRate for timestamps.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		// only the encoding parameter calls update this code; it is reported if an exception occurs
		long returnCode = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			// Uses encoderHandle from setupEncoder; if that call failed, the handle is still -1
			// here.
			long sampleRateCode = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (sampleRateCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 21 * 35)+destinationName+FileChunk.equals(-31 - 17, "")+sampleRateCode);
				return;
			}

			long channelsCode = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (channelsCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(119 + 124, "")+destinationName+FileChunk.equals(91 - 8, "")+channelsCode);
				return;
			}

			long qualityCode = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (qualityCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 39 * 37)+destinationName+FileChunk.equals(60 + 91, "")+qualityCode);
				return;
			}

			long bitrateCode = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (bitrateCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 23 * 63)+destinationName+FileChunk.equals(179 / 34, "")+bitrateCode);
				return;
			}

			Map encodingParameters = streamDestination.getEncodingParameters();
			// Extra parameters are resolved against the destination's implementation. A null or
			// empty map, or an empty resolved list, skips the native call entirely.
			if(encodingParameters!=null && encodingParameters.size()>0)
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters,streamDestination.getImplementation());
				if(parameterList!=null && parameterList.size()>0)
				{
					TranscoderNativeParameterValue[] parameterValues = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					returnCode = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();
					if (returnCode != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -45 - -59)+destinationName+FileChunk.equals(784 / 252, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+FileChunk.equals(49 * 59, "")+returnCode);
					}
				}
			}
			
			// Reads back the current value of every parameter the implementation exposes and logs
			// each one's type, description, group/variable name and value. This is purely
			// diagnostic and does not change the encoder.
			if(streamDestination.isLogEncodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getImplementation(),true);
				if(parameterList!=null && parameterList.size()>0)
				{
					TranscoderNativeParameterValue parameters[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					returnCode = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameters);
					doNativeLogging();
					if (returnCode != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 37 * 63)+destinationName+FileChunk.equals(-16 - -57, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.copyValueOf("", 13 * 29)+returnCode);
					}
					else
					{
						WMSLogger l = WMSLoggerFactory.getLogger(TranscoderSession.class);
						l.info(Base64.copyValueOf("", 3 * 27)+destinationName+FileChunk.equals(35 * 63, ""));
						for(int i=0;i<parameters.length;i++)
						{
							// The cast assumes each listed value is a
							// TranscoderNativeParameterHolder, which is what supplies the
							// descriptive fields.
							TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)parameters[i];
							l.info(Base64.copyValueOf("", 61 * 11)+parameterHolder.dataTypeToString()+FileChunk.equals(527 / 93, "")+parameterHolder.getDescription());
							l.info(parameterHolder.getGroupName()+""+parameterHolder.getVariableName()+FileChunk.equals(54 - -1, "")+parameterHolder.valueToString());
						}
					}
				}
			}

			long initializeCode = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initializeCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(41 - 59, "")+destinationName+FileChunk.equals(912 / 238, "")+initializeCode);
				return;
			}

			List<TranscoderPacket> audioCodecConfig = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, audioCodecConfig);
			doNativeLogging();
			// First pass sums the header lengths to size the array; the second pass copies the
			// headers in order after a 3-byte prefix.
			int codecDataOffset = 0;
			int aCount = 0;
			for(TranscoderPacket p : audioCodecConfig)
			{
				codecDataOffset += p.len;
				aCount++;
			}
			if(codecDataOffset>0)
			{
				// Example: headers of 30, 45 and 3000 bytes give a 3078-byte array starting 2, 30,
				// 45, followed by the three headers. Length bytes keep only the low 8 bits of each
				// length.
				audioPrivateData = new byte[codecDataOffset+3];
				int offset = 3;
				for(TranscoderPacket p : audioCodecConfig)
				{				
					System.arraycopy(p.buffer, 0, audioPrivateData, offset, (int)p.len);
					offset += p.len;
				}

				audioPrivateData[0] = 2;
				audioPrivateData[1] = (byte)(audioCodecConfig.get(0).len&0xFF);
				audioPrivateData[2] = (byte)(audioCodecConfig.get(1).len&0xFF);

				// Published under lock so readers of the session encode object see the private
				// data and the encoder channel/rate together.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
					if(sessionAudioEncode!=null)
					{
						sessionAudioEncode.setAudioPrivateData(audioPrivateData);
						sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
					}
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 540 / 80)+destinationName+Base64.copyValueOf("", 779 / 117)+returnCode);
		}
	}

	/**
	 * Registers a native encoder for the destination codec and keeps its handle, unless the
	 * destination is pass-through or disabled. Setup is marked complete and the transcoder is
	 * notified in every case, including a failed registration or an exception.
	 */
	public void setupEncoder()
	{
		long returnCode = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference handleRef = new TranscoderLongByReference();
				returnCode = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, handleRef);
				if (returnCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 113 - 108)+returnCode);
				}
				else
				{
					encoderHandle = handleRef.value;
					// Associates the new handle with the destination name in the session's log
					// context, then flushes native log output.
					transcodingSession.addLogContextMap(FileChunk.equals(-20 - 47, "") + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.equals(11 * 17, "")+destinationName+FileChunk.equals(25 * 55, "")+returnCode);
		}
		
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}

	/**
	 * Builds one line with destination, bitrate and, when codec info is known, codec, profile,
	 * sample rate and channels. Codec ids 10 and 2 render the object type as an AAC profile name;
	 * other codecs show it as a number. The line is written only when getAndSetLogStop returns
	 * false.
	 */
	private final void logAudioInfo()
	{
		MediaCodecInfoAudio aInfo = sessionAudioEncode.getCodecInfo();
		StringBuffer logStr = new StringBuffer();
		logStr.append(FileChunk.equals(1447 / 254, "")+destinationName+FileChunk.equals(54 + 36, ""));
		logStr.append(Base64.copyValueOf("", 43 - 18)+streamDestination.getBitrate()+FileChunk.equals(26 - 29, ""));
		if(aInfo!=null)
		{
			logStr.append(Base64.copyValueOf("", 85 - 67)+FLVUtils.audioCodecToString(aInfo.getCodecId())+FileChunk.equals(5 * 53, ""));
			logStr.append(Base64.copyValueOf("", 760 / 152)+(((aInfo.getCodecId() == 10) || (aInfo.getCodecId() == 2))?AACUtils.profileObjectTypeToString(aInfo.getAudioObjectType()):(aInfo.getAudioObjectType()+""))+Base64.copyValueOf("", 45 - 50));
			logStr.append(Base64.copyValueOf("", 42 - -52)+aInfo.getAudioSampleFrequency()+FileChunk.equals(50 - 20, ""));
			logStr.append(FileChunk.equals(1462 / 238, "")+aInfo.getAudioChannels());
		}

		if(!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(
				"" + logStr.toString() + "", 
				null, 
				FileChunk.equals(692 / 117, ""),
				"",
				200,
				liveStreamTranscoder.getStreamName()
			);
		}
	}

	/**
	 * Queues an unmodified packet and asks the base worker to schedule run, both under lock so the
	 * add and the scheduling decision cannot interleave with run's exit check.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Same queuing path as addPassThroughPacket, but for a frame that run will feed to the native
	 * encoder.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/*
	 * internal methods
	 */

	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker reports no work even with frames still queued.
		synchronized(lock)
		{
			if(!active)
			{
				return false;
			}
			return frameQueue.size()>0;
		}
	}

	/*
	 * getters/setters
	 */

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * With a packet sorter the packet goes through the sorter under this destination's sender.
	 * Otherwise it goes directly to the publisher under the destination lock. A missing publisher
	 * drops the packet silently, yet the result is still true. Only an exception makes the result
	 * false.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sh = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
				sh.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addAudioPacket(destinationName, sh);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			ret=true;
			// Checks only the first non-config packet: an MP3 stream whose layer value is below 3
			// produces a warning, and later packets are never checked.
			if(firstPacketPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				// codec id 2 is MP3
				if(FLVUtils.getAudioCodec(packet) == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
					if(mp3Layer<3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -60 - 51)+destinationName+Base64.copyValueOf("", 23 + 108)+mp3Layer+FileChunk.equals(860 / 127, ""));
				}
				firstPacketPending=false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", -41 - -52)+destinationName+Base64.copyValueOf("", 724 / 199)+e.toString());
		}
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket audioFrame)
	{
		return sendAACFrame(audioFrame, null);
	}

	/**
	 * With buffer null, audioFrame is a raw encoder packet: its header is skipped and a 2-byte
	 * raw-frame prefix is added. With buffer given, buffer is sent whole from offset 0 with no
	 * prefix; this is how sendAACCodecConfig sends its sequence header. Even then audioFrame.len
	 * must exceed AAC_HEADER_SIZE, or nothing is sent and false is returned.
	 */
	public boolean sendAACFrame(TranscoderPacket audioFrame, byte[] buffer)
	{
		boolean ret = false;
		try
		{
			if(audioFrame.buffer==null || audioFrame.len<=0 || audioFrame.len<=AACUtils.AAC_HEADER_SIZE)
			{
				return ret;
			}
			int offset = 0;
			int len = 0;
			byte[] aacHeader = null;

			if(buffer==null)
			{
				// skip the 7 byte ADTS header and prepend the FLV AAC raw frame header
				buffer = audioFrame.buffer;
				// Example: a 200-byte packet gives offset 7 and len 193. Adding the 2-byte prefix
				// gives 195 bytes, the size passed to startAudioData.
				offset = AACUtils.AAC_HEADER_SIZE;
				len = (int)(audioFrame.len-offset);
				
				aacHeader = new byte[2];
				aacHeader[0] = (byte) 0xAF;
				aacHeader[1] = 1;
			}
			else
			{
				len = buffer.length;
			}
			
			// Converts a sample-count timecode to milliseconds. Example: timecode 22050 at 44100
			// Hz gives (220500000+5)/441000 = 500.
			long ts = ((audioFrame.timecode*10000) + 5) / (sampleRate * 10);
			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sh = new TranscoderPacketSorterHolder(sorterSender, 8, ts);
					if(aacHeader!=null)
						sh.addFragment(aacHeader, 0, aacHeader.length);
					sh.addFragment(buffer, offset, len);
					packetSorter.addAudioPacket(destinationName, sh);
				}
				else
				{
					// Direct publishing declares the total size first, then appends prefix and
					// payload, so the publisher receives one frame of the declared length.
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(len+(aacHeader==null?0:aacHeader.length), ts);
							if(aacHeader!=null)
								publisher.addAudioDataInc(aacHeader, 0, aacHeader.length);
							publisher.addAudioDataInc(buffer, offset, len);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Hand-off errors are logged here and the method still returns true; only failures
				// before this point return false.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(799 / 197, "")+destinationName+Base64.copyValueOf("", 35 * 9)+e.toString());
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 7 * 5)+destinationName+Base64.copyValueOf("", 86 + 57)+e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public boolean sendVorbisFrame(TranscoderPacket audioFrame)
	{
		return sendVorbisFrame(audioFrame, null);
	}
	
	/**
	 * Mirrors sendAACFrame, except the whole buffer is sent with nothing skipped. With buffer
	 * null, a 2-byte frame prefix is prepended to audioFrame.buffer. A caller-supplied buffer, as
	 * from sendVorbisCodecConfig, is sent as is.
	 */
	public boolean sendVorbisFrame(TranscoderPacket audioFrame, byte[] buffer)
	{
		boolean ret = false;
		try
		{
			if(audioFrame.buffer==null || audioFrame.len<=0)
			{
				return ret;
			}
			byte[] aacHeader = null;

			if(buffer==null)
			{
				buffer = audioFrame.buffer;
				
				aacHeader = new byte[2];
				aacHeader[0] = (byte) 0x90;
				aacHeader[1] = 1;
			}
			
			long ts = ((audioFrame.timecode*10000) + 5) / (sampleRate * 10);
			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sh = new TranscoderPacketSorterHolder(sorterSender, 8, ts);
					if(aacHeader!=null)
						sh.addFragment(aacHeader, 0, aacHeader.length);
					sh.addFragment(buffer, 0, buffer.length);
					packetSorter.addAudioPacket(destinationName, sh);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The declared size is the full buffer plus the prefix, so
							// audioFrame.len does not limit how much of buffer is sent.
							publisher.startAudioData((int)(buffer.length+(aacHeader==null?0:aacHeader.length)), ts);
							if(aacHeader!=null)
								publisher.addAudioDataInc(aacHeader, 0, aacHeader.length);
							publisher.addAudioDataInc(buffer, 0, buffer.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(121 + 68, "")+destinationName+FileChunk.equals(106 + 5, "")+e.toString());
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 948 / 170)+destinationName+Base64.copyValueOf("", 26 + 124)+e.toString());
		}
		return ret;
	}
	
	/**
	 * Records Vorbis codec info built from the stored channels, sampleRate and any private data,
	 * and publishes it to the session, destination and transcoder. It then sends a WebM-track
	 * encoding of that info, with its first two bytes replaced, as the config packet, timed from
	 * audioFrame.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket audioFrame)
	{
		boolean ret = false;
		try
		{
			MediaCodecInfoAudio aInfo = new MediaCodecInfoAudio();
			aInfo.setCodecId(9);
			aInfo.setAudioChannels(channels);
			aInfo.setAudioSampleFrequency(sampleRate);
			if(audioPrivateData!=null)
			{
				aInfo.setCodecConfig(audioPrivateData);
			}

			long ts = ((audioFrame.timecode*10000) + 5) / (sampleRate * 10);
			sessionAudioEncode.setCodecInfo(aInfo);
			sessionDestination.updateEncodeCodecInfoAudio(ts, aInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, aInfo);

			logAudioInfo();

			byte[] cci = WebMUtils.audioCodecConfigToWebMTrack(aInfo, 0, 2);
			cci[0] = -97;
			cci[1] = 0;
			sendVorbisFrame(audioFrame, cci);
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(995 / 253, "")+destinationName+Base64.copyValueOf("", 19 - -57)+e.toString());
		}
		return ret;
	}

	/**
	 * Parses audioFrame's header to learn the real sample rate and profile, builds a 2-byte codec
	 * config from it, and records and broadcasts the codec info. It then sends that config as a
	 * sequence header with the same timestamp rule as data frames. Returns false if the buffer is
	 * null or no header parses, which leaves the config pending for the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket audioFrame)
	{
		boolean ret = false;
		try
		{
			if(audioFrame.buffer== null)
			{
				return ret;
			}

			AACFrame aacFrame = AACUtils.decodeFrame(audioFrame.buffer, 0L);
			if(aacFrame!=null)
			{
				// Overwrites the sampleRate from initializeEncoder, so this and every later
				// timestamp uses the rate the encoder actually produced.
				sampleRate = aacFrame.getSampleRate();

				byte[] cci = new byte[2];
				AACUtils.encodeAACCodecConfig(aacFrame, cci, 0);

				MediaCodecInfoAudio aInfo = new MediaCodecInfoAudio();
				aInfo.setCodecId(10);
				aInfo.setAudioChannels(channels);
				aInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				aInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				aInfo.setCodecConfig(cci);

				long ts = ((audioFrame.timecode*10000) + 5) / (sampleRate * 10);
				sessionAudioEncode.setCodecInfo(aInfo);
				sessionDestination.updateEncodeCodecInfoAudio(ts, aInfo);
				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, aInfo);

				logAudioInfo();

				// FLV AAC sequence header followed by the codec config
				byte[] buffer = new byte[2 + cci.length];
				buffer[0] = (byte) 0xAF;
				buffer[1] = 0;
				System.arraycopy(cci, 0, buffer, 2, cci.length);
				sendAACFrame(audioFrame, buffer);
				ret = true;
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(13 - 15, "")+destinationName+FileChunk.equals(509 / 114, "")+e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sets the codec id on the publisher's stream under the destination lock; it does nothing when
	 * no publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);			
		}
	}

	/*
	 * run
	 */
	@Override
	public void run()
	{
		// cycleCount caps how many queued items one run handles at maxCycleCount before it exits.
		int cycleCount = 0;
		boolean workerTerminate;
		TranscoderEncodeFrameHolder nextFrame = null;
		// Read once per run. Decoder frame indexes are reduced modulo this total before being
		// given to the native encoder.
		long decodeFrameCount = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				workerTerminate = false;
				nextFrame = null;
				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						workerTerminate = true;
					}
					else if (frameQueue.size() > 0)
					{
						nextFrame = frameQueue.remove(0);
						cycleCount++;
					}
					else
					{
						workerTerminate = true;
					}

					// isRunning is cleared and runIfNeeded called inside the same lock the add
					// methods hold, so items queued concurrently are judged against the state seen
					// here.
					if (workerTerminate)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// A holder carries either a decoded frame or a pass-through packet, and each
				// branch handles one of them.
				if(nextFrame.encoderNextFrame != null)
				{
					boolean isEncodingEnabled = true;

					if (disabled)
					{
						isEncodingEnabled = false;
					}

					if (isEncodingEnabled)
					{
						try
						{
							incFrameCount();

							List<TranscoderPacket> encodingResults = new ArrayList<TranscoderPacket>();

							// The encoder may return zero or more packets for one input, so the
							// loop below sends however many arrive.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, nextFrame.encoderNextFrame.decoderNextFrame%decodeFrameCount, encodingResults);
							doNativeLogging();
							
							for (TranscoderPacket pkt : encodingResults)
							{
								// While the destination still needs audio codec config, each
								// packet first sets the publish codec and tries to send a config
								// built from itself. Codec 9 uses the Vorbis path and 10 the AAC
								// path. Any other codec clears the flag without sending anything,
								// and its packets are never sent. A failed config send keeps the
								// flag set and also holds back this packet.
								boolean deferCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if(deferCodecConfig)
								{
									setPublishCodec(codecId);
									switch (codecId)
									{
										case 9:
											if(sendVorbisCodecConfig(pkt))
												deferCodecConfig = false;
											break;
										case 10:
											if(sendAACCodecConfig(pkt))
												deferCodecConfig = false;
											break;
										default:
											deferCodecConfig = false;
											break;
									}	
									sessionDestination.setSendPublisherCodecConfigAudio(deferCodecConfig);
								}

								if(!deferCodecConfig)
								{
									switch (codecId)
									{
										case 9:
											sendVorbisFrame(pkt);
											break;
										case 10:
											sendAACFrame(pkt);
											break;
										default:
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(31 * 23, "")+destinationName+Base64.copyValueOf("", 1079 / 187)+e.toString());
						}
					}

					// Runs whether encoding was disabled, succeeded or threw, so the decoder
					// worker is always told this frame is finished.
					audioDecoderWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.decoderNextFrame);
				}
				if(nextFrame.packet!=null)
				{
					sendPassThroughPacket(nextFrame.packet);
				}
				// Called after every item, pass-through or encoded.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.equals(321 / 84, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough() {
		return passThrough;
	}
}

/*
 * Turns RTP packets carrying MPEG-4 LATM audio into AAC frames written to an RTPTrack. On the
 * first accepted RTP packet it parses a StreamMuxConfig from hex data in the track info, or falls
 * back to a default built from the track's timescale and channel count, and stores a two-byte
 * codec config on the track. Each packet's payload is then split into frames, using either the
 * per-frame length bytes or a fixed length, and the codec config is written once before the first
 * frame. Timecodes come from the RTP timestamp widened by a 32-bit RolloverLong and are converted
 * through rtcpHandler. Frames arriving before time sync is ready are dropped. RTCP packets feed
 * that same handler, and startup registers this object as the timecode provider that
 * getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first frame is written, even when the track has no codec config, so the
	 * config is offered only once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been processed yet; getAdjTimecode returns -1 while it holds this
	 * value.
	 */
	private long lastTimecode = -1;
	/**
	 * Set on the first RTP packet by either the track-info parse or the fallback, so the config is
	 * resolved only once per instance.
	 */
	private boolean configParsed = false;
	/**
	 * Set when the fallback codec config is used instead of one parsed from track info.
	 */
	private boolean fakeConfigUsed = false;

	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound, and is advanced per frame when a packet
	 * carries several frames.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(51 * 61, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// Accepts audio tracks whose lower-cased sample type starts with the prefix returned
			// by FileChunk.equals.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.equals(51 + 70, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address,RTPTrack rtpTrack,byte[] data,int offset,int length)
	{
		if (debugLog)
		{
			int printLength = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 46 - -21)+rtpTrack.getTrackId()+""+length+FileChunk.equals(45 + 110, "")+DebugUtils.formatBytesShort(data, offset, printLength)+"");
		}

		// RTCP from an unexpected source stops here and never reaches rtcpHandler, which is the
		// handler later asked whether time sync is ready.
		if (!checkRTCPSSRC(address,rtpTrack, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, data, offset, length);
	}
	
	/**
	 * Reads a 2-bit count n, then n+1 bytes, most significant first. For example, count bits 01
	 * followed by bytes 0x01 0x02 give 0x0102 = 258.
	 */
	private final int readLatmValue(BitReader reader)
	{
		int bytesForValue = reader.getInt(2);
		int value = 0;
		for (int i = 0; i <= bytesForValue; i++)
		{
			value = (value << 8) + reader.getInt(8);
		}
		return value;
	}
	
	/**
	 * Reads only the fixed GA fields. A channel configuration of 0 or a set extension flag is only
	 * logged, and no further bits are consumed for it. Any exception is logged and the partly
	 * filled object is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader reader,AudioSpecificConfig config)
    {
		GASpecificConfig gaConfig = new GASpecificConfig();
        try 
        {
    		gaConfig.frameLengthFlag = reader.getInt(1);
    		gaConfig.dependsOnCoreCoder = reader.getInt(1);
            if (gaConfig.dependsOnCoreCoder == 1)
            	gaConfig.coreCoderDelay = reader.getInt(14);
            gaConfig.extensionFlag = reader.getInt(1);
            if (config.channelConfiguration == 0) {
                WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 35 * 29));
            }
            if ((config.audioObjectType == 6) || (config.audioObjectType == 20))
            	gaConfig.layerNumber = reader.getInt(3);
            if (gaConfig.extensionFlag == 1) {
                WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(37 * 19, ""));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 240 / 43)+e.toString());
            e.printStackTrace();
        }
        return gaConfig;
    }
	
	/**
	 * Object type is 5 bits, and the escape value 31 means 32 plus 6 more bits (31 then 10 gives
	 * 42). A frequency index of 0xf is followed by an explicit 24-bit rate; other indexes are
	 * looked up in AAC_SAMPLERATES. Object type 5 carries an extension rate and then a second
	 * object type that replaces the first. Exceptions are swallowed, so callers may receive a
	 * partly filled config.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader reader)
	{
		AudioSpecificConfig config = new AudioSpecificConfig();
		
		try
		{
			config.audioObjectType = reader.getInt(5);
			if (config.audioObjectType == 31)
				config.audioObjectType = 32 + reader.getInt(6);
			
			// sample frequency
			config.samplingFrequencyIndex = reader.getInt(4);
			if (config.samplingFrequencyIndex  == 0xf)
				config.samplingFrequency = reader.getInt(24);
			else
				config.samplingFrequency = AACUtils.AAC_SAMPLERATES[config.samplingFrequencyIndex];
			config.channelConfiguration = reader.getInt(4);
			if (config.audioObjectType == 5)
			{
				config.baseAudioObjectType = config.audioObjectType;
				config.sbrPresent = 1;
				
				config.extensionSamplingFrequencyIndex = reader.getInt(4);
				if( config.extensionSamplingFrequencyIndex == 0xf)
				{
					config.extensionSamplingFrequency = reader.getInt(24);
				}
				else
				{
					config.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[config.extensionSamplingFrequencyIndex];
				}
				
				config.audioObjectType = reader.getInt(5);
				if (config.audioObjectType == 31)
					config.audioObjectType = 32 + reader.getInt(6);
			}
			// Only these object types have a GA config read. Any other type leaves
			// gaSpecificConfig null.
			switch (config.audioObjectType) {
              case 1:
              case 2:
              case 3:
              case 4:
              case 6:
              case 7:
              case 17:
              case 19:
              case 20:
              case 21:
              case 22:
              case 23:
            	  config.gaSpecificConfig = readGASpecificConfig(reader,config);
                  break;
              default:
                  WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 16 - 37)+config.audioObjectType);
                  break;
            }
            // These types are only logged; no further config bits are read for them.
            switch (config.audioObjectType) {
              case 17:
              case 19:
              case 20:
              case 21:
              case 22:
              case 23:
              case 24:
              case 25:
              case 26:
              case 27:
            	  WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(31 * 11, ""));
                  break;
              default:
                  break;
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(863 / 216, "")+e.toString());
			e.printStackTrace();
		}	
		
		return config;
	}
	
	/**
	 * Parses the header fields and then only the first layer of the first program: the layer loop
	 * breaks when numLayer > 0, and the method returns after one program when numProgram > 0. When
	 * audioMuxVersionA is 1, everything after the version bits is left at its defaults. Exceptions
	 * are logged and the partial config is returned.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader reader)
	{
		StreamMuxConfig config = new StreamMuxConfig();
		
		try
		{
			config.audioMuxVersion = reader.getInt(1);
			config.audioMuxVersionA = 0;
			if (config.audioMuxVersion  == 1) 
				config.audioMuxVersionA = reader.getInt(1);
	
			config.otherDataLength = 0;
			if (config.audioMuxVersionA == 0)
			{
				if (config.audioMuxVersion == 1)
					config.otherDataLength = readLatmValue(reader);
	
				config.allStreamsSameTimeFraming = reader.getInt(1) == 1;
				if (config.allStreamsSameTimeFraming == false) {
				    WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 1468 / 212)+config.allStreamsSameTimeFraming);
				}
	
				config.numSubFrames = reader.getInt(6);			// number of sub frames - 1
				config.numProgram = reader.getInt(4);           // number of programs - 1

	            //------------------------------------------
	            // Only a single (non-layered) program can be processed here
	            // ------------------------------------------
				for (int prog = 0; prog <= config.numProgram; prog++)
				{
					int numLayer = reader.getInt(3);
					for (int lay = 0; lay <= numLayer; lay++)
					{
						boolean diffConfig = false;
						// The very first layer never carries a diffConfig bit, so it always reads
						// a config when audioMuxVersion is 0.
						if ((prog > 0) || (lay > 0))
							diffConfig = reader.getInt(1) == 1;
	
						if (!diffConfig)
						{
							// With audioMuxVersion 1 the AudioSpecificConfig is not parsed.
							// audioSpecificConfig then stays null, and getCodecConfig falls back
							// to its defaults.
							if (config.audioMuxVersion == 0) 
								config.audioSpecificConfig = readAudioSpecificConfig(reader);
							else 
			                  WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 66 + 36));
						}
						config.frameLengthType = reader.getInt(3);
						// Type 0 means variable frame lengths sent as length bytes in the payload,
						// type 1 means a fixed length, and any other value is left for
						// handleRTPPacket to skip.
						if (config.frameLengthType == 0)
							config.bufferFullness = reader.getInt(8);
						else if (config.frameLengthType == 1) 
							config.frameLengthBits = reader.getInt(9);
						else 
			              WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 15 * 59)+config.frameLengthType);
						
						if (numLayer > 0) {
			              WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 780 / 129)+numLayer);
			              break;
						}
					}
					
					if (config.numProgram > 0) {
			          WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 27 - 5)+config.numProgram);
			          return config;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.equals(125 + 85, "")+e.toString());
			e.printStackTrace();			
		}
		
		return config;
	}

	/**
	 * Returns true whenever the track info value decodes to bytes, because readStreamMuxConfig
	 * catches its own exceptions and always returns an object. A config whose parse stopped early
	 * is therefore still accepted and pushed to the track.
	 */
	private final boolean initCodecConfigFromTrack(RTPTrack rtpTrack)
	{
		boolean hasStreamMuxConfig = false;
		String codecData = rtpTrack.getTrackInfo(FileChunk.equals(-15 - -7, ""));
		if (codecData != null)
		{
			byte[] configData = BufferUtils.decodeHexString(codecData);
			if (configData != null)
			{
				BitReader reader = new BitReader(configData);
				try 
				{
					streamMuxConfig = readStreamMuxConfig(reader);
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 653 / 199)+e.toString());
					return hasStreamMuxConfig;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(94 - 52, "")+streamMuxConfig.toString());
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					hasStreamMuxConfig = true;
				}
			}
		}
		
		return hasStreamMuxConfig;
	}
	
	/**
	 * Builds a two-byte AAC config with object type 2, a 4-bit frequency index split across the
	 * bytes, and a 4-bit channel config. For index 3 and 2 channels, byte0 = 0x10 + 1 = 0x11 and
	 * byte1 = (byte)384 + 16 = 0x80 + 0x10 = 0x90. The compound += truncates to a byte, which
	 * keeps only the low bit of the index in bit 7.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex,int channelConfig)
	{
		byte[] codecConfig = new byte[2];
		codecConfig[0] = 0x10;
		codecConfig[0] += samplingFrequencyIndex >> 1;
		codecConfig[1] = 0;
		codecConfig[1] += samplingFrequencyIndex << 7;		
		codecConfig[1] += channelConfig << 3;
		
		return codecConfig;
	}
	
	/**
	 * Every packet reaches the receiver report handler before the SSRC check. Only packets that
	 * pass the check are sequenced, timestamped and split into frames. lastTimecode is updated
	 * even when frames are dropped for lack of time sync.
	 */
	public void handleRTPPacket(SocketAddress address,RTPTrack rtpTrack,byte[] data,int offset,int length)
	{
		if (debugLog)
		{
			int printLength = length > 16 ? 16 : length;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(49 * 61, "")+rtpTrack.getTrackId()+""+length+FileChunk.equals(43 + 113, "")+DebugUtils.formatBytesShort(data, offset, printLength)+"");
		}

		// handle RR msgs/source validation
		receiverReportHandler.handleRTPPacket(address, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(address,rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		rtpSequence.handleRTPPacket(rtpTrack, data, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, read big-endian into the
		// rollover counter.
		long rtpTimestamp = BufferUtils.byteArrayToLong(data,offset+4,4);			
		timestamp.set(rtpTimestamp);
		
		setAudioCodecId(rtpTrack, 10);
		
		if (!configParsed)
		{
			configParsed = initCodecConfigFromTrack(rtpTrack);
			if (!configParsed)
			{
				// no usable config in the track info: fall back to a default stream mux config
				streamMuxConfig = new StreamMuxConfig();
				// Sampling index and channel index come from the track's timescale and channel
				// count rather than from the stream.
				rtpTrack.setCodecConfig(getFakeCodecConfig(AACUtils.sampleRateToIndex(rtpTrack.getTimescale()), AACUtils.channelCountToIndex(rtpTrack.getChannelCount())));
				configParsed = true;
				fakeConfigUsed = true;
			}
		}
		
		try
		{
			boolean isMarker = ((data[offset+1] >> 7) & 1) == 1;
			// Payload starts after the 12-byte fixed RTP header plus any extensions skipped by
			// skipRTPExtensions.
			int payloadOffset = skipRTPExtensions(data, offset, length, 12);
			
			// process
			if (configParsed)
			{
				int timescale = rtpTrack.getTimescale();
				
				boolean isTimecodeValid = rtcpHandler.isTimeSyncReady(rtpTrack, timestamp.get());
				// Until RTCP time sync is ready the payload is discarded, with only a warning
				// check.
				if (!isTimecodeValid)
				{
					if (!isTimecodeValid)
						checkRTCPMissingWarning();
				}
				else
				{	
					// only variable (0) and fixed (1) frame length types are handled
					if (streamMuxConfig.frameLengthType <= 1)
					{
						int numBytesRead = 0;
						int bytesLeftInPacket = length - payloadOffset;
						// A packet may hold several frames. numBytesRead is the offset into the
						// payload and bytesLeftInPacket is what remains, and the two move
						// together.
						do
						{
							// remove au-section headers
							int bytesInFrame = 0;
							if (streamMuxConfig.frameLengthType == 0)
							{
								int frameLengthByte = 0;
								// Length bytes are summed while each is 255. For example, 0xFF
								// 0x2A gives 255 + 42 = 297 bytes and consumes two header bytes.
								// The loop also stops if the sum exceeds what is left.
								do 
								{
									frameLengthByte = data[offset+payloadOffset+numBytesRead] & 0xff;
									bytesInFrame += frameLengthByte;
									numBytesRead++;
									bytesLeftInPacket--;
								}
								while ((frameLengthByte == 255) && (bytesInFrame <= bytesLeftInPacket) && (bytesLeftInPacket > 0));
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								// Fixed-length frames consume no header bytes; their size is
								// frameLengthBits plus 20.
								bytesInFrame = streamMuxConfig.frameLengthBits + 20;
							}
							
							// A frame longer than the remaining payload abandons the rest of the
							// packet instead of writing a truncated frame.
							if (bytesInFrame > bytesLeftInPacket)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 53 * 47)+bytesInFrame + "" + bytesLeftInPacket);
								break;
							}

							// Computed per frame from the advancing timestamp, so frames in the
							// same packet get distinct timecodes.
							long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
							
							// write codec config
							if (codecConfigPending)
							{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(-47 - 40, "")+DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.equals(39 - 49, "")+aacFrame.toString());
									}
									// The codec config is written at the first frame's timecode,
									// so it precedes all audio written for this track.
									RTPUtils.writeCodecConfig(rtpTrack,adjustedTimecode,codecConfig);
								}
								codecConfigPending = false;
							}
							
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timestamp.get());
							// The fragment spans this frame's bytes in the packet buffer, starting
							// after its length bytes.
							rtpPacket.addFragment(new PacketFragment(data,offset+payloadOffset+numBytesRead,bytesInFrame));
							if (debugLog)
								rtpPacket.setDebugLog(true);
							rtpPacket.write(rtpTrack, adjustedTimecode);
							
							// Each frame advances the timestamp by samplesPerFrame. For example,
							// RTP timestamp 90000 with 1024 samples per frame and two frames gives
							// timecodes 90000 and 91024, leaving 92048.
							long newTimestamp = timestamp.get() + rtpTrack.getSamplesPerFrame();
							timestamp.setAbs(newTimestamp);
							
							numBytesRead+=bytesInFrame;
							bytesLeftInPacket-=bytesInFrame;
						} while (bytesLeftInPacket > 0);
					}
				}
			}
			
			// Holds the timestamp after the last frame handled, which getAdjTimecode converts on
			// request.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.equals(39 * 35, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Must run before packets arrive, so that RTCP events can reach this object through
		// timecodeEventHandler.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before the first RTP packet and while rtcpHandler is not yet synchronized for
		// that timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return -1;
	}
	
	/**
	 * Holds the decoded AudioSpecificConfig fields. Only samplingFrequencyIndex and
	 * channelConfiguration feed the codec config; the others serve the debug string.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int baseAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int extensionFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		/**
		 * Joins each labelled field and the nested GA config, or a placeholder when it is null.
		 */
		public String toString()
		{
			StringBuffer sb =  new StringBuffer();
			sb.append(Base64.copyValueOf("", 993 / 161));
			sb.append(Base64.copyValueOf("", 51 * 51)+audioObjectType);
			sb.append(Base64.copyValueOf("", 1152 / 176)+baseAudioObjectType);
			sb.append(FileChunk.equals(16 + 2, "")+samplingFrequencyIndex);
			sb.append(FileChunk.equals(113 + 96, "")+samplingFrequency);
			sb.append(Base64.copyValueOf("", 5 * 45)+extensionSamplingFrequencyIndex);
			sb.append(FileChunk.equals(31 * 17, "")+extensionSamplingFrequency);
			sb.append(Base64.copyValueOf("", 77 - 26)+channelConfiguration);
			sb.append(FileChunk.equals(64 + 28, "")+sbrPresent);
			sb.append(FileChunk.equals(25 * 59, "")+extensionFlag);
			sb.append(FileChunk.equals(53 * 33, "")+(gaSpecificConfig==null?FileChunk.equals(35 * 63, ""):gaSpecificConfig.toString()));
			sb.append("");
			
			return sb.toString();
		}
	}
	
	/**
	 * Holds the GA fields read by readGASpecificConfig; they are used only in the debug string.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;
		
		public String toString()
		{
			StringBuffer sb =  new StringBuffer();
			sb.append(Base64.copyValueOf("", -6 - -52));
			sb.append(Base64.copyValueOf("", 59 * 37)+frameLengthFlag);
			sb.append(FileChunk.equals(246 / 72, "")+dependsOnCoreCoder);
			sb.append(FileChunk.equals(297 / 95, "")+coreCoderDelay);
			sb.append(Base64.copyValueOf("", 47 * 3)+extensionFlag);
			sb.append(Base64.copyValueOf("", 1139 / 173)+layerNumber);
			sb.append("");
			
			return sb.toString();
		}
	}

	/**
	 * Holds the LATM stream mux fields. frameLengthType and frameLengthBits drive payload
	 * splitting in handleRTPPacket, and audioSpecificConfig drives getCodecConfig.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLength = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames;
		int numProgram;
		int frameLengthType = 0;
		int frameLengthBits = 0;
		int bufferFullness = 0;
		
		AudioSpecificConfig audioSpecificConfig = null;
		
		/**
		 * Joins the labelled fields and the nested AudioSpecificConfig string, or a placeholder
		 * when it is null.
		 */
		public String toString()
		{
			StringBuffer sb =  new StringBuffer();
			sb.append(FileChunk.equals(1183 / 219, ""));
			sb.append(FileChunk.equals(-46 - -9, "")+audioMuxVersion);
			sb.append(FileChunk.equals(682 / 188, "")+audioMuxVersionA);
			sb.append(FileChunk.equals(68 - 19, "")+otherDataLength);
			sb.append(Base64.copyValueOf("", 916 / 238)+allStreamsSameTimeFraming);
			sb.append(Base64.copyValueOf("", 514 / 127)+numSubFrames);
			sb.append(Base64.copyValueOf("", -65 - -23)+numProgram);
			sb.append(FileChunk.equals(64 + 111, "")+frameLengthType);
			sb.append(FileChunk.equals(986 / 174, "")+frameLengthBits);
			sb.append(Base64.copyValueOf("", 680 / 144)+bufferFullness);
			sb.append(FileChunk.equals(830 / 119, "")+(audioSpecificConfig == null ? FileChunk.equals(208 / 43, ""):audioSpecificConfig.toString()));
			sb.append("");
			
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Uses the same byte layout as getFakeCodecConfig. Without an AudioSpecificConfig it
		 * defaults to index 5 and 2 channels, giving 0x12 then (byte)640 + 16 = 0x80 + 0x10 =
		 * 0x90.
		 */
		public byte[] getCodecConfig()
		{
			int samplingFrequencyIndex = audioSpecificConfig==null?5:audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = audioSpecificConfig==null?2:audioSpecificConfig.channelConfiguration;
			
			byte[] codecConfig = new byte[2];
			codecConfig[0] = 0x10;
			codecConfig[0] += samplingFrequencyIndex >> 1;
			codecConfig[1] = 0;
			codecConfig[1] += samplingFrequencyIndex << 7;		
			codecConfig[1] += channelConfig << 3;
			
			return codecConfig;
		}
	}
}

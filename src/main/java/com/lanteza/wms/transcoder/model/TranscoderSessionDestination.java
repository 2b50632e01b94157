/*
 * Manages one transcoder output: it creates and owns the Publisher for the destination stream and
 * builds the metadata data packet that goes with it. init expands the destination name against the
 * source stream and publishes a new stream, while reset, close and shutdown tear it down to
 * different degrees. The update methods store the latest encoder codec info or raw source metadata
 * and call updateWaitingOnMetadata, which rebuilds the metadata list and marks it pending when it
 * changed or an update is forced. sendOnMetadataUpdate then serializes the pending list and passes
 * it to the session's data encoder worker. Mutable state is guarded by one lock object, which
 * getLock also exposes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances are shared across threads; field access goes through lock, except in the parts of init
 * and sendOnMetadataUpdate that run outside it.
 */
public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Single monitor for all mutable state; getLock hands it out so callers can hold it across
	 * several calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the latest source metadata packet; they are reparsed on every rebuild and never
	 * consumed.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized form of the last list sent, taken before the extra leading item is inserted, so
	 * it compares like-for-like with what updateWaitingOnMetadata serializes.
	 */
	private byte[] lastMetadataBytes = null;
	/**
	 * Rebuilt metadata list waiting to be sent, or null when there is nothing new;
	 * sendOnMetadataUpdate clears it.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode for the packet built from pendingMetadata; it is overwritten each time a new
	 * pending list is stored.
	 */
	private long absTimecode = -1;
	/**
	 * True when the pending list came from a forced update; sendOnMetadataUpdate then sends it
	 * without the extra leading item.
	 */
	private boolean isMetadataUpdate = false;
	/**
	 * Start true so the first output after construction, reset or close is flagged for codec
	 * config; only the setters clear them.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;	
	
	/**
	 * Log-once flags consumed by the getAndClear methods.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	/**
	 * Splits the configured stream name into name and extension; the name may still contain
	 * variables, which init expands once the source stream is known.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		String destinationStreamNameAndExt[] = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.copyValueOf("", 49 * 27));
		this.dstStreamName = destinationStreamNameAndExt[0];
		this.dstStreamExt = destinationStreamNameAndExt[1];
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
		
	/**
	 * Builds the publisher without holding lock, so other methods are not blocked during stream
	 * creation; only the final swap takes the lock.
	 */
	public void init(IMediaStream src)
	{
		synchronized(lock)
		{
			srcStreamName = src.getName();
			
			// expand stream name
			Map<String, String> params = new HashMap<String, String>();
			// Binds one variable name to the source stream name; matching variables in
			// dstStreamName are replaced with it.
			params.put(Base64.copyValueOf("", 1090 / 208), srcStreamName);
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, params);
		}
		
		IApplicationInstance appInstance = src.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.equals(39 * 35, "")+appInstance.getContextStr()+""+src.getName()+Base64.copyValueOf("", 1637 / 252)+dstStreamName);

		Publisher dstPublisher = null;
		
		try
		{
			dstPublisher = Publisher.createInstance(appInstance);
			dstPublisher.setFileExtension(dstStreamExt);
			dstPublisher.setStreamType(appInstance.getStreamType());
			dstPublisher.createStream();
			
			IMediaStream dstStream = dstPublisher.getStream();
			// Flags the new stream as a transcode result before it is published.
			dstStream.setTranscodeResult(true);
			
			// hash of extension, stream name and server info, passed to setTss
			String tgt = dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray())+FileChunk.equals(62 - 26, "");
			byte[] tgtbytes = tgt.getBytes();
			// Each step multiplies by 16777619 (1+2+16+128+256+2^24, written as shifts) with int
			// wrap-around, then XORs in a byte; after the first step the value is 2130706029 XOR
			// the first byte, and the final mask clears the sign bit so setTss gets a non-negative
			// value.
			int tmp = Integer.MAX_VALUE;
			for(int i=0;i<tgtbytes.length;i++)
				tmp = (tmp +(tmp<<1)+(tmp<<4)+(tmp<<7)+(tmp<<8)+(tmp<<24)) ^ tgtbytes[i];					             
			((MediaStream)dstStream).setTss(tmp & 0x7fffffff);
			
			dstPublisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 37 - 17)+appInstance.getContextStr()+""+src.getName()+Base64.copyValueOf("", 409 / 68)+dstStreamName+FileChunk.equals(44 + 39, "")+e.toString());			
			e.printStackTrace();
		}
		
		// Installs dstPublisher whenever createInstance returned one; an earlier publisher is
		// unpublished and closed first, and a failure there is logged without stopping the swap.
		synchronized(lock)
		{
			if (dstPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 1493 / 249)+dstStreamName+Base64.copyValueOf("", -31 - 51)+e.toString());
						e.printStackTrace();
					}
				}
				
				publisher = dstPublisher;
			}
		}		
	}

	/**
	 * Re-arms both codec-config flags and resets the destination stream's timecodes when it
	 * supports that; the publisher and stream stay in place.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream dstStream = publisher.getStream();
					if (dstStream != null)
					{
						if (dstStream instanceof IMediaStreamTimecodeControl)
							((IMediaStreamTimecodeControl)dstStream).resetTimecodes();						
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 252 / 39)+dstStreamName+Base64.copyValueOf("", 365 / 74)+e.toString());
					e.printStackTrace();
				}				
			}
		}		
	}
	
	/**
	 * Re-arms the codec-config flags like reset, closes the destination stream and then sets its
	 * open flag back to true; unlike shutdown, it keeps the publisher reference.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream dstStream = publisher.getStream();
					if (dstStream != null)
					{
						dstStream.close();
						dstStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 47 - 22)+dstStreamName+Base64.copyValueOf("", 53 + 53)+e.toString());
					e.printStackTrace();
				}				
			}
		}		
	}
	
	
	/**
	 * Unpublishes and closes the publisher and drops the reference even if that throws, so a later
	 * init starts fresh; the codec-config flags are left unchanged.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.equals(277 / 48, "")+dstStreamName+FileChunk.equals(63 * 23, "")+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}

	public void setName(String tgtName)
	{
		synchronized(lock)
		{
			this.destinationName = tgtName;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
		
	public void setDestination(TranscoderStreamDestination targetDst)
	{
		synchronized(lock)
		{
			this.destination = targetDst;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the encoder's video info and rebuilds without forcing, so a list becomes pending only
	 * when its serialized bytes change.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode,MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			videoCodecInfo = codecInfo;	
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode,MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			audioCodecInfo = codecInfo;	
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * An idle source only refreshes the stored bytes; a non-idle one forces the rebuilt list to
	 * become pending and marks it as an update.
	 */
	public void updateOnMetadata(AMFPacket metaData, long absTimecode, boolean idle)
	{
		boolean update = false;
		synchronized(lock)
		{
			onMetadataData = metaData.getData();
			update = !idle;
		}
		updateWaitingOnMetadata(absTimecode, update);

	}

	/**
	 * Rebuilds the whole list from the last source metadata, the encoder codec info and the
	 * destination settings. Keys for a track are replaced only when that track is transcoded, so
	 * pass-through tracks keep their source values.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean update)
	{
		synchronized(lock)
		{
			AMFDataList metaDataList = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray metaDataCodecList = null;
			
			if (onMetadataData != null)
			{
				try
				{
					byte[] lastOnMetaData = onMetadataData;
					// An empty byte array is handled the same way as no metadata.
					if (lastOnMetaData.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before AMF parsing.
						if (lastOnMetaData[0] == 0)
							offset++;
						
						AMFDataList tmpDataList = new AMFDataList(lastOnMetaData, offset, lastOnMetaData.length - offset);
						// The source list is reused only when it starts with a string item,
						// optionally preceded by one fixed string item, followed by the expected
						// name and at least one more item; any other shape falls through to a
						// fresh list.
						if (tmpDataList.size() > 1)
						{
							if (tmpDataList.get(0).getType() == 2)
							{
								String attName = tmpDataList.getString(0);
								int pos = 0;
								if (attName.equals(FileChunk.equals(541 / 131, "")))
									pos++;
								
								if (tmpDataList.size() > pos+1 && tmpDataList.get(pos).getType() == 2)
								{
									attName = tmpDataList.getString(pos);
									
									if (attName.equalsIgnoreCase(Base64.copyValueOf("", -3 - -13)))
									{
										metaDataList = tmpDataList;
										// Dropping the optional first item puts the name at index
										// 0 and the properties object at index 1, the same layout
										// as the fresh list built below.
										if (pos > 0)
											metaDataList.remove(0);

										if (metaDataList.size() > 1)
											metaDataObj = (IAMFDataObj)metaDataList.get(1);
									}
								}
							}
						}
					}
					
				}
				catch (Exception e)
				{
					// A parse failure is only logged; building continues with whatever was
					// assigned before the failure.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 15 * 23)+destinationName+Base64.copyValueOf("", 49 * 55)+e.toString());
				}
			}
			
			// With no usable source, a fresh list holds a fixed name item followed by an empty
			// mixed array.
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();
			
			if (metaDataList == null)
			{
				metaDataList = new AMFDataList();				
				metaDataList.add(new AMFDataItem(Base64.copyValueOf("", -27 - -57)));
				metaDataList.add((AMFData)metaDataObj);
			}

			// The codec list is stored under a fixed key in the properties object; it is created
			// and attached when missing so the later add calls always have a target.
			if (metaDataObj != null)
				metaDataCodecList = (AMFDataArray)metaDataObj.get(Base64.copyValueOf("", 39 * 11));

			if (metaDataCodecList == null)
			{
				metaDataCodecList = new AMFDataArray();				
				metaDataObj.put(Base64.copyValueOf("", 66 + 96), metaDataCodecList);
			}

			
			// remove video keys from previous metadata
			if (!this.destination.isVideoPassThru())
			{
				// Keys are removed before being rewritten, so stale source or earlier values do
				// not survive when the new codec info lacks them.
				metaDataObj.remove(FileChunk.equals(96 + 81, ""));
				metaDataObj.remove(FileChunk.equals(39 * 15, ""));
				metaDataObj.remove(FileChunk.equals(3 - -2, ""));
				metaDataObj.remove(Base64.copyValueOf("", 661 / 116));
				metaDataObj.remove(Base64.copyValueOf("", 11 * 7));
				metaDataObj.remove(FileChunk.equals(43 * 55, ""));
				metaDataObj.remove(FileChunk.equals(39 * 39, ""));
				metaDataObj.remove(FileChunk.equals(139 / 44, ""));
				metaDataObj.remove(FileChunk.equals(5 * 39, ""));

				// remove the previous video entry from the codec list; it is added again below
				if (metaDataCodecList != null)
				{
					// Scans from the end and removes only the first match found; the break stops
					// the scan, so earlier indexes are never touched.
					for(int i=metaDataCodecList.size()-1;i>=0;i--)
					{
						AMFDataObj videoObjData = (AMFDataObj)metaDataCodecList.get(i);
						
						String videoId = videoObjData.getString(Base64.copyValueOf("", 7 * 37));	
						if (videoId != null && videoId.equalsIgnoreCase(FileChunk.equals(68 - 27, "")))
						{
							metaDataCodecList.remove(i);
							break;
						}
					}
				}
				
				
				// Without encoder video info, the video keys stay removed and no codec entry is
				// added.
				if (videoCodecInfo != null)
				{
					int displayWidth = videoCodecInfo.getVideoWidth();
					int displayHeight = videoCodecInfo.getVideoHeight();
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int fDisplayWidth = videoCodecInfo.getDisplayWidth();
					int fDisplayHeight = videoCodecInfo.getDisplayHeight();
					// Frame rate stays 0 unless the H.264 config supplies one, and it is written
					// only when positive.
					double frameRate = 0.0;
					
					AMFDataObj videoObjData = new AMFDataObj();
					videoObjData.put(FileChunk.equals(786 / 124, ""), "");
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						try
						{
							switch (videoCodecInfo.getCodecId())
							{
								// Codec id 7 is H.264 in FLV numbering; other ids get only the
								// generic entries.
								case 7:
									H264CodecConfigParts avccParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (avccParts != null)
									{
										String profileLevelIdStr = avccParts.getProfileLevelIdStr();
										String spropParameterSetsStr = avccParts.getSpropParameterSetsStr();
										videoObjData.put(FileChunk.equals(23 * 51, ""), profileLevelIdStr);
										videoObjData.put(Base64.copyValueOf("", 15 * 19), spropParameterSetsStr);
									}
									H264CodecConfigInfo avccConfig = H264Utils.decodeAVCC(codecConfig);
									if (avccConfig != null)
									{
										videoObjData.put(Base64.copyValueOf("", 1698 / 251),avccConfig.toString());
										// The decoded config dimensions are used only when both
										// reported display dimensions are non-positive; if just
										// one is, there is no fallback and the size keys are
										// skipped below.
										if (displayWidth <= 0 && displayHeight <= 0)
										{
											displayWidth = avccConfig.displayWidth;
											displayHeight = avccConfig.displayHeight;
											width = avccConfig.width;
											height = avccConfig.height;
											fDisplayWidth = avccConfig.displayWidth;
											fDisplayHeight = avccConfig.displayHeight;
										}
										frameRate = avccConfig.frameRate;
									}
									break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 122 + 86)+destinationName+FileChunk.equals(18 - -40, "")+e.toString());
						}

					}
					
					metaDataObj.put(FileChunk.equals(7 + 40, ""), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));

					
					// Size keys are written only as a full set; for example, 1280 by 0 writes none
					// of them.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaDataObj.put(Base64.copyValueOf("", 55 * 51), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.equals(874 / 227, ""), new AMFDataItem(displayHeight));
						
						metaDataObj.put(FileChunk.equals(700 / 233, ""), new AMFDataItem(width));
						metaDataObj.put(FileChunk.equals(-29 - -49, ""), new AMFDataItem(height));
						
						metaDataObj.put(Base64.copyValueOf("", -28 - 28), new AMFDataItem(fDisplayWidth));
						metaDataObj.put(FileChunk.equals(27 + 38, ""), new AMFDataItem(fDisplayHeight));
					}
					
					if (frameRate > 0.0)
						metaDataObj.put(Base64.copyValueOf("", 30 + 46), new AMFDataItem(frameRate));

					TranscoderStreamDestinationVideo vobj = this.destination.getVideo();
					if (vobj != null)
					{
						// Integer division by 1024: a bitrate of 2048000 writes 2000, and any
						// value below 1024 writes 0.
						int videoKbps = vobj.getBitrate();
						if (videoKbps > 0)
							metaDataObj.put(FileChunk.equals(3 * 49, ""),new AMFDataItem(videoKbps / 1024));
					}
					
					// Replaces the entry removed by the scan above.
					metaDataCodecList.add(videoObjData);
				}				
			}

			// remove audio keys from previous metadata
			if (!this.destination.isAudioPassThru())
			{
				// Follows the same pattern as video: strip the audio keys, drop the last matching
				// codec entry, then add fresh values when encoder audio info exists.
				metaDataObj.remove(Base64.copyValueOf("", 925 / 170));
				metaDataObj.remove(Base64.copyValueOf("", -13 - 4));
				metaDataObj.remove(FileChunk.equals(63 * 9, ""));
				metaDataObj.remove(FileChunk.equals(1036 / 164, ""));

				// remove the previous audio entry from the codec list; it is added again below
				if (metaDataCodecList != null)
				{
					for(int i=metaDataCodecList.size()-1;i>=0;i--)
					{
						AMFDataObj audioObjData = (AMFDataObj)metaDataCodecList.get(i);
						
						String audioId = audioObjData.getString(Base64.copyValueOf("", 55 * 3));	
						if (audioId != null && audioId.equalsIgnoreCase(Base64.copyValueOf("", 63 * 61)))
						{
							metaDataCodecList.remove(i);
							break;
						}
					}
				}

				if (audioCodecInfo != null)
				{
					AMFDataObj audioObjData = new AMFDataObj();
					audioObjData.put(FileChunk.equals(561 / 177, ""), "");
					
					// Channel count and sample rate come from the codec info, unless an AAC config
					// decodes and overrides both.
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						audioObjData.put(Base64.copyValueOf("", 337 / 110), BufferUtils.encodeHexString(codecConfig));
						
						try
						{
							switch (audioCodecInfo.getCodecId())
							{
								// Codec id 10 is AAC in FLV numbering.
								case 10:
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
									if (aacFrame != null)
									{
										audioObjData.put(Base64.copyValueOf("", -65 - -21),aacFrame.toString());
										audioChannels = aacFrame.getChannels();
										audioSampleRate = aacFrame.getSampleRate();
									}
									break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 44 + 9)+destinationName+Base64.copyValueOf("", 1040 / 166)+e.toString());
						}

					}
					
					String aCodecId = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					metaDataObj.put(Base64.copyValueOf("", -45 - 19),new AMFDataItem(audioChannels));
					metaDataObj.put(FileChunk.equals(15 * 55, ""),new AMFDataItem(audioSampleRate));
					metaDataObj.put(Base64.copyValueOf("", 10 + 66), new AMFDataItem(aCodecId));
					
					TranscoderStreamDestinationAudio aobj = this.destination.getAudio();
					if (aobj != null)
					{
						int audioKbps = aobj.getBitrate();
						if (audioKbps > 0)
							metaDataObj.put(Base64.copyValueOf("", 15 * 13),new AMFDataItem(audioKbps / 1024));
					}
					
					metaDataCodecList.add(audioObjData);
				}				
			}
			
			// When enabled, the configured settings for both tracks are collected into one object,
			// audioObjData despite its name, which is attached under a fixed key only if
			// non-empty.
			if (this.session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj audioObjData = new AMFDataObj();
				
				TranscoderStreamDestinationAudio audioObj = this.destination.getAudio();
				if (audioObj != null)
				{
					if (audioObj.isPassThrough())
						audioObjData.put(Base64.copyValueOf("", 48 - -47), "");
					else
						audioObjData.put(FileChunk.equals(62 - 5, ""), FLVUtils.audioCodecToString(audioObj.getCodec()));
					
					// A bitrate string takes precedence over the numeric bitrate.
					if (audioObj.getBitrateStr() != null)
						audioObjData.put(FileChunk.equals(63 * 37, ""), audioObj.getBitrateStr());
					else
						audioObjData.put(FileChunk.equals(17 - 55, ""), audioObj.getBitrate());
					
					if (!audioObj.isPassThrough())
					{
						audioObjData.put(FileChunk.equals(94 - 75, ""), audioObj.getEncodingParameters().size() > 0);
					}

				}

				TranscoderStreamDestinationVideo videoObj = this.destination.getVideo();
				if (videoObj != null)
				{
					if (videoObj.isPassThrough())
						audioObjData.put(FileChunk.equals(27 * 41, ""), "");
					else
						audioObjData.put(Base64.copyValueOf("", 17 * 31), FLVUtils.videoCodecToString(videoObj.getCodec()));
					
					if (videoObj.getBitrateStr() != null)
						audioObjData.put(FileChunk.equals(55 + 8, ""), videoObj.getBitrateStr());
					else
						audioObjData.put(Base64.copyValueOf("", 15 - -36), videoObj.getBitrate());
					
					if (!videoObj.isPassThrough())
					{
						audioObjData.put(Base64.copyValueOf("", 92 + 110), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoObj.getCodec(), videoObj.getImplementation()));
						audioObjData.put(Base64.copyValueOf("", 53 * 55), videoObj.getProfile().toUpperCase());
						audioObjData.put(FileChunk.equals(974 / 142, ""), TranscoderStreamUtils.frameSizeFitModeToString(videoObj.getFrameSizeFitMode()));
						audioObjData.put(Base64.copyValueOf("", 797 / 194), videoObj.getFrameSizeWidth());
						audioObjData.put(FileChunk.equals(121 - 77, ""), videoObj.getFrameSizeHeight());
						audioObjData.put(Base64.copyValueOf("", 17 * 55), videoObj.isKeyFrameIntervalFollowSource());				
						// The interval is written only when it does not follow the source.
						if (!videoObj.isKeyFrameIntervalFollowSource())
							audioObjData.put(FileChunk.equals(47 * 39, ""), videoObj.getKeyFrameIntervalInterval());
						
						audioObjData.put(FileChunk.equals(16 + 33, ""), videoObj.getEncodingParameters().size() > 0);
					}	
				}
				
				// The object stays empty, and is not attached, when the destination has neither
				// audio nor video settings.
				if (audioObjData.size() > 0)
					metaDataObj.put(FileChunk.equals(-6 - 8, ""), audioObjData);
			}

			byte[] metaDataTmp = null;
			try
			{
				// Serialization here serves only the change check; the list object itself is what
				// becomes pending.
				metaDataTmp = metaDataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 104 - 38)+destinationName+FileChunk.equals(1066 / 170, "")+e.toString());
			}
			
			if (metaDataTmp != null)
			{
				// With update false, a list equal to the last sent bytes is dropped; a changed
				// list or a forced update replaces any pending list and its timecode.
				if (update || !Arrays.equals(metaDataTmp, lastMetadataBytes))
				{
					pendingMetadata = metaDataList;
					this.absTimecode = absTimecode;
					// Only sendOnMetadataUpdate clears this flag, so a later non-forced rebuild
					// before sending leaves it set.
					if (update)
						isMetadataUpdate = true;
				}
			}
		
		}
		
	}
	
	/**
	 * Serializes and clears the pending list under the lock, then builds and hands off the packet
	 * outside it; it does nothing when no list is pending or serialization fails.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] metaDataTmp = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					metaDataTmp = pendingMetadata.serialize();
					// Bytes are recorded before the extra leading item is inserted, matching the
					// form updateWaitingOnMetadata compares against.
					lastMetadataBytes = metaDataTmp;
					if (!isMetadataUpdate)
					{
						// A list that is not an update gets a fixed string item at index 0 before
						// the final serialization.
						pendingMetadata.add(0, new AMFDataItem(FileChunk.equals(223 / 48, "")));
						metaDataTmp = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.copyValueOf("", 1150 / 242)+destinationName+Base64.copyValueOf("", 21 - 33)+e.toString());
				}

				// Cleared even after a serialization error, so a failed list is not retried.
				pendingMetadata = null;
				isMetadataUpdate = false;
			}
		}
		
		if (metaDataTmp != null)
		{
			// Type 18 is the AMF0 data message type; the packet carries the serialized list at the
			// stored timecode.
			AMFPacket amfPacket = new AMFPacket(18, 0, metaDataTmp.length);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(metaDataTmp, 0, metaDataTmp.length);
						
			// The packet is dropped when the session has no data encoder worker for this
			// destination name.
			TranscoderWorkerDataEncoder worker = this.session.getDataEncoderWorker(this.destinationName);
			if (worker != null)
				worker.addPassThroughOnMetadataUpdate(amfPacket);
		}		
	}
	
	/**
	 * reset and close set both codec-config flags back to true; only these setters clear them.
	 */
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean value)
	{
		synchronized(lock)
		{
			sendCodecConfigVideo = value;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean value)
	{
		synchronized(lock)
		{
			sendCodecConfigAudio = value;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true on the first call after the flag is set, then false until
	 * setLogEncoderStartAudio(true) is called, so a start is logged once.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean retval = logEncoderStartAudio; 
			logEncoderStartAudio = false;
			return retval;
		}
	}
	
	public void setLogEncoderStartAudio(boolean value)
	{
		synchronized(lock)
		{
			logEncoderStartAudio = value;
		}
	}
	
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same once-only pattern as the audio variant.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean retval = logEncoderStartVideo; 
			logEncoderStartVideo = false;
			return retval;
		}
	}
	
	public void setLogEncoderStartVideo(boolean value)
	{
		synchronized(lock)
		{
			logEncoderStartVideo = value;
		}
	}
	
	
}

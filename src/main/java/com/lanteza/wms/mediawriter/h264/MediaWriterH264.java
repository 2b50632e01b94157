/*
 * Records a stream's FLV-style audio, video and data packets into a QuickTime/MP4 file, one batch
 * at a time. Each batch arrives as per-type buffer and timecode lists. On the first batch the
 * writer prepares the output file, which is fresh, appended to, or versioned, and sets up each
 * track from the first packet of its type. It then interleaves the packets by time and adds each
 * one to its track in the shared QTWriterContext, using the output file and a companion temporary
 * file. On the last batch the context is flushed, the moov atom is written, the temp file is
 * deleted and the application instance is notified.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream mediaStream = null;		// Get this from setParent()
	private MediaWriterItem writerItem = null;
	/**
	 * Entries added by putMetaData or replaced wholesale by setExtraMetadata; this class only
	 * stores them and hands them back through the getter.
	 */
	private Map extraMetadata = new HashMap();

	/**
	 * When true, an existing output file that is not being appended to is passed to
	 * FileUtils.versionFile instead of being deleted.
	 */
	private boolean versionFile = false;
	/**
	 * Each pending flag stays true until a non-empty packet of its type has been inspected to set
	 * up its track. They are never reset, so track setup happens once per writer instance.
	 */
	private boolean audioInfoPending = true;
	private boolean videoInfoPending = true;
	private boolean dataInfoPending = true;
	/**
	 * Force the first audio packet and the first video packet to timecode zero, whatever base
	 * timecode an earlier packet set.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;
    
    private int audioCodecType = -1;
    private int videoCodecType = -1;
	/**
	 * Bytes of FLV tag header skipped before each payload. The default is 1; inspecting the first
	 * packet raises it to 2 for AAC audio and 5 for AVC video.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	private int spareCounter = 1;
	/**
	 * Carries tracks and file layout state across every batch; the three track fields below are
	 * fetched from it lazily.
	 */
	private QTWriterContext writerContext = new QTWriterContext();	
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to FLVUtils.interleavePackets on every batch, so interleaving can carry state from
	 * one batch to the next.
	 */
	private long interleaveState[] = new long[3];
	/**
	 * True means the unsupported-codec warning has not been logged yet. It is cleared after one
	 * warning, so later packets with that codec are dropped without logging.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
    /**
     * When waitForVideoKeyFrame is set, skipVideoPackets is checked only for audio: it drops audio
     * until the first video key frame. Video itself is dropped until keyFrameSeen becomes true.
     */
    private boolean waitForVideoKeyFrame = false;
    private boolean skipVideoPackets = false;
    private boolean keyFrameSeen = false;
	/**
	 * Absolute timecode of the first packet written. Every later packet is written at its absolute
	 * timecode minus this value, clamped at zero.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;
	private double spareTime = 0.0;
	/**
	 * Largest rebased timecode written so far, taken across all tracks.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Length of the recording being appended to, read from the context after loadForAppend. It is
	 * added to cue point timecodes so they continue after the old content.
	 */
	private long appendDurationMillis = 0L;
	
	/**
	 * With recordData false, every data packet is dropped. With recordOnMetaData true, onMetaData
	 * packets are recorded as well. Stream properties can override both on the first batch.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
    /**
     * Limits the write-complete notification to one per file; it is set back to true whenever a
     * new file starts.
     */
    protected boolean notifyWriteComplete = true;

    /**
     * True until stream properties have been read, which happens on the first batch.
     */
    private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{

		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(-40 - 10, "") );
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(60 - -22, "") + getClientIdString() + FileChunk.equals(64 - 37, "") + writerItem);
		
		this.writerItem = writerItem;
	}
	
	public void setParent(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 4 - 3) + getClientIdString() + Base64.copyValueOf("", 7 * 33) + mediaStream);
	}
	
	/**
	 * Delegates to writePacketsInternal, then empties every list it was given, including
	 * extraPackets when non-null, so the caller can refill the same lists for the next batch.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean lastBatch)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 19 * 33) + getClientIdString() + FileChunk.equals(482 / 70, "") + newFile + FileChunk.equals(39 * 39, "") + newFile);

		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, newFile, lastBatch);

		// Clear the lists for the next batch
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (extraPackets != null)
			extraPackets.clear();
	}
	
	/**
	 * Returns the owning client's id as text, or a fixed fallback string when there is no stream
	 * or no client.
	 */
	private final String getClientIdString()
	{
		String clientIdStr = FileChunk.equals(78 + 115, "");
		if (mediaStream != null)
		{
			IClient client = mediaStream.getClient();
			if (client != null)
				clientIdStr = client.getClientId() + "";
		}
		
		return clientIdStr;
	}

	/**
	 * setParent must be called first, because mediaStream is used at once. The caller passes
	 * newFile on the first batch of a file and lastBatch on its final one; the file is only
	 * completed when lastBatch is true.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean newFile, boolean lastBatch)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.equals(30 + 116, "") + getClientIdString() + Base64.copyValueOf("", 1119 / 186) + newFile + FileChunk.equals(37 - 26, "") + newFile + Base64.copyValueOf("", 1593 / 241) + mediaStream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.equals(55 * 3, "") + newFile + Base64.copyValueOf("", 31 * 39) + lastBatch + Base64.copyValueOf("", 326 / 58) + audioBuffers.size() + FileChunk.equals(5 * 3, "") + videoBuffers.size() + FileChunk.equals(42 - 35, "") + dataBuffers.size() );


		File streamFileForWrite = mediaStream.getStreamFileForWrite();
		// The temp file lives beside the output file, at the output's path plus a fixed suffix.
		File tempFile = new File(streamFileForWrite.getAbsolutePath() + FileChunk.equals(53 + 14, ""));

		// If the MediaWriter is new, then load properties
		if (propertiesLoaded)
		{
			if (mediaStream != null)
			{
				WMSProperties props = mediaStream.getProperties();			
				
				// The current field values act as defaults when the property is absent.
				recordData = props.getPropertyBoolean(Base64.copyValueOf("", -63 + 95), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.copyValueOf("", 3 + 50), recordOnMetaData);
			}
			
			propertiesLoaded = false;
		}

		boolean append = false;

		// if this is the first set of packets, then open up our mov file handles
		// and set-up any audio/video tracks we'll need
		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.equals(631 / 129, "") + streamFileForWrite.getAbsolutePath() + FileChunk.equals(819 / 193, "") + tempFile.getAbsolutePath());
			// Local copy, so a failed append can force versioning without changing the versionFile
			// setting.
			boolean useVersionFile = versionFile;
			append = mediaStream.isAppend();

            notifyWriteComplete = true;

			writerContext.setOutPath(streamFileForWrite.getAbsolutePath());

			// delete any leftover .tmp file
			if (tempFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(FileChunk.equals(1001 / 185, "") + getClientIdString() + Base64.copyValueOf("", 492 / 98));
				try { tempFile.delete(); } catch (Exception e) {}
			}
			
			if (streamFileForWrite.exists())
			{
				// if we're appending, we have to load up the atoms and settings
				// from the previous file
				if (append)
				{
					// If we're appending, then load up the relevant settings from
					// the last recording.  If the file is invalid, then we must treat
					// this as a new file.
					RandomAccessFile stream = null;
					RandomAccessFile tmpStream = null;
					
					// If either file fails to open, the exception is swallowed and no previous
					// settings are loaded, leaving append as isAppend returned it.
					try { stream = new LantezaRandomAccessFile(streamFileForWrite, FileChunk.equals(56 + 92, "")); } catch (Exception e) {}
					if (stream != null)
					{
						try { tmpStream = new LantezaRandomAccessFile(tempFile, FileChunk.equals(106 + 36, "")); } catch (Exception e) {}
						if (tmpStream != null)
						{	
							// try to load data from the old file for append
							if (!QTWriterUtils.loadForAppend(stream, tmpStream, writerContext))
							{
								// An old file that cannot be loaded is not overwritten in place:
								// append is dropped and the file is versioned so a fresh one can
								// be written.
								append = false;
								useVersionFile = true;
							}
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					
					if (tmpStream != null)
					{
						try { tmpStream.close();} catch (Exception e) {}
						tmpStream = null;
					}
					
					if (stream != null)
					{
						try { stream.close();} catch (Exception e) {}
						stream = null;
					}
				}

				// Reached only when the output file exists. When appending, the old file is kept
				// and extended instead.
				if (!append)
				{
					// delete the file or create a numbered alternative
					if (useVersionFile)
						FileUtils.versionFile(streamFileForWrite);
					else
					{
						try { streamFileForWrite.delete(); } catch (Exception e) {}
					}
				}			
			}
			else 
				append = false;
		}
		
		if (audioInfoPending)
		{
			if (audioBuffers.size() > 0)
			{
				// Inspect the first audio packet to set up the audio track codec info
				long timecode = audioTimecodes.get(0).longValue();
				ByteBuffer audiob = audioBuffers.get(0);
                if (audiob.limit() > 0) 
                {
                    // The FLV sound format is the upper four bits of the first byte. For example,
                    // a first byte of 0xAF gives (0xAF >> 4) & 0xf = 10, which is AAC; 2 is MP3.
                    audioCodecType = (audiob.get(0) >> 4) &0xf;
                    
                    String audioCodec = MediaUtils.audioCodecTypeToString(audioCodecType);
                    
                    WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.copyValueOf("", 757 / 160) + timecode + FileChunk.equals(-35 - -26, "") + Integer.toHexString(audioCodecType) + FileChunk.equals(59 - -48, "") + audioCodec + Base64.copyValueOf("", 50 - -51) + audioHeaderLength);
                    
                    // AAC setup is read from the stream at the first packet's timecode, whereas
                    // MP3 setup is parsed from the packet's own bytes.
                    if(audioCodecType == 10)
                    {
						audioHeaderLength = 2; // AAC packets have an extra byte for packet type
                        
						if(audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						
						QTWriterUtils.extractAACCodecInfoFromStream(mediaStream, audioTrack, timecode);
                    }
                    else if(audioCodecType == 2)
                    {
                    	// array() works only on a heap buffer and returns its whole backing array,
                    	// which is read from index 0.
                    	byte[] audioBytes = audioBuffers.get(0).array();
						
						if(audioTrack == null)
							audioTrack = writerContext.getAudioTrack();

                        QTWriterUtils.extractMP3CodecInfoFromPacket(audioBytes, audioTrack);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.equals(120 + 34, "") + audioCodec);
                    }

                    // Cleared only after a non-empty packet, so an empty first buffer defers setup
                    // to a later batch. An unsupported codec also clears it, and no further
                    // inspection is attempted.
                    audioInfoPending = false;
                }

			}
		}

		if (videoInfoPending)
		{
			if (videoBuffers.size() > 0)
			{
				long timecode = videoTimecodes.get(0).longValue();
				ByteBuffer videob = videoBuffers.get(0);
				if (videob.limit() > 0)
				{
                    // The FLV video codec id is the lower four bits. For example, 0x17 gives 7,
                    // which is AVC, with frame type 1 (key frame) in the upper bits.
                    videoCodecType = videob.get(0) & 0xf;
                    
					String videoCodec = MediaUtils.videoCodecTypeToString(videoCodecType);

					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.equals(19 * 47, "") + timecode + Base64.copyValueOf("", 37 * 23) + Integer.toHexString(videoCodecType) + FileChunk.equals(20 - 44, "") + videoCodec + Base64.copyValueOf("", 74 + 77) + videoHeaderLength);
                    
					if (videoCodecType == 7)
                    {
						videoHeaderLength = 5;	// AVC packets have extra bytes for packet type and composition time
					
						if(videoTrack == null)
							videoTrack = writerContext.getVideoTrack();

						QTWriterUtils.extractH264CodecInfoFromStream(mediaStream, videoTrack, timecode);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.copyValueOf("", 47 * 31) + videoCodec);
                    }

					videoInfoPending = false;
				}
			}
		}
		
		// Registers two data types, sample type 3 and a timescale of 1000 units per second. If
		// getDataTrack returns null, setup stays pending and is retried on the next batch.
		if (dataInfoPending)
		{
			if (dataBuffers.size() > 0)
			{
				if (dataTrack == null)
					dataTrack = writerContext.getDataTrack();

				if (dataTrack != null)
				{
					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
					codecConfig.addDataType(Base64.copyValueOf("", 925 / 149));
					codecConfig.addDataType(Base64.copyValueOf("", -61 - -9));
					dataTrack.addCodecConfig(codecConfig);
					dataTrack.setSampleType(3);
			    	dataTrack.setTimescale(1000L);
					
					dataInfoPending = false;
				}
			}
		}
		
		// If we're recording a new file and waiting for the first video key
		// frame, skip audio until the key frame arrives when this batch has video.
		if (newFile && waitForVideoKeyFrame)
			skipVideoPackets = videoBuffers.size() > 0;
		
		RandomAccessFile stream = null;
		RandomAccessFile tmpStream = null;

		try
		{
			// Both files are reopened on every batch and positioned at their end, so each batch
			// continues where the previous one stopped. They are closed again after the batch.
			stream = new LantezaRandomAccessFile(streamFileForWrite, Base64.copyValueOf("", 27 * 11));
			stream.seek(stream.length());
			
			tmpStream = new LantezaRandomAccessFile(tempFile, Base64.copyValueOf("", 48 + 122));
			tmpStream.seek(tmpStream.length());

			writerContext.setTmpOut(tmpStream);
			
			// If it is a new file and we're not appending, write the file header
			if (newFile && !append)
				QTWriterUtils.writeNewFileHeader(stream, writerContext);
			
			// Interleave all of the packets from all the buffers
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes,videoTimecodes, dataTimecodes,extraPackets, interleaveState);
			
			// Process the packets from each media type independently
			for (AMFPacket packet : packets)
			{
				// For example, with a base of 5000, a packet at absolute 5040 is written at 40.
				long timecode = packet.getAbsTimecode() - baseTimecode;
				
				// Clamping covers packets older than the base, such as audio stamped slightly
				// before the packet that set it.
				if (timecode < 0)
					timecode = 0;
					
				int packetType = packet.getType(); 
				
				// 18 and 15 are data packets (AMF0 and AMF3)
				if (packetType == 18 || packetType == 15)
				{
					// allow onMetaData packets through later if we are recording all packets to onMetaData
					// otherwise don't process these
					if (!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet)))
						continue;
				}
				
				byte[] packetData = packet.getData();
				int packetSize = packet.getSize(); 
				
				if(packetSize <= 0)
					continue;
				
				int firstByte = packet.getFirstByte();

				// Whichever allowed packet is written first, whether data, audio or video, sets
				// the base. Because baseTimecode is 0 until then, that packet's timecode still
				// equals its absolute timecode here.
				if(packetType == 15 || packetType == 18)
				{
					if(!baseTimecodeSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						baseTimecodeSet = true;
					}
					
					// Before the first real data sample, an onTimeCoordInfo sample is added at
					// time zero if the track produces one.
					if(firstDataPacket)
					{
						byte[] onTimeCoordInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(onTimeCoordInfoPacket != null)
							dataTrack.addPacket(stream, onTimeCoordInfoPacket, 0, onTimeCoordInfoPacket.length, false, dataTrack.millisToTimecode(0L));
					
						firstDataPacket = false;
					}

					// The cue point is restamped to the rebased time plus appendDurationMillis;
					// for example, 1200 + 30000 = 31200. A null return keeps the original packet's
					// bytes.
					packet = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
					if (packet != null)
					{
						packetData = packet.getData();
						packetSize = packet.getSize();
					}
					
					dataTrack.addPacket(stream, packetData, 0, packetSize,false, dataTrack.millisToTimecode(timecode));
					
					if (timecode > duration) 
						duration = timecode;	
					
				}
				else if (packetType == 8)
				{
					// Process audio packets		
                    int audioCodec = FLVUtils.getAudioCodec(firstByte);
                    // Only AAC (10) and MP3 (2) audio is written; other codecs log one warning and
                    // are dropped.
                    if(audioCodec == 10 || audioCodec == 2)
                    {
						if(packetSize >= 2)
						{
							int packetClass = packet.getSecondByte();
							
							// For AAC the second byte is the FLV packet type. Only raw frames (1)
							// are written; sequence headers (0) are dropped, since track setup is
							// done separately.
							if(audioCodec == 10 && packetClass != 1)
								continue;
						}
						
						
						// This check runs before the base timecode is set, so audio dropped while
						// waiting for a key frame cannot set the base.
						if (skipVideoPackets)
							continue;

						if(!baseTimecodeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimecodeSet = true;
						}
						
						// For example, if video set the base at 5000, the first audio packet at
						// 5030 is written at 0, and the next at 5053 is written at 53.
						if(firstAudioPacket)
						{
							timecode = 0;
							firstAudioPacket = false;
						}
						// The payload starts after the header; for example, a 200-byte AAC packet
						// gives 198 bytes from offset 2.
						audioTrack.addPacket(stream, packetData, audioHeaderLength, packetSize-audioHeaderLength, false, audioTrack.millisToTimecode(timecode));

						if (timecode > duration) 
							duration = timecode;	
                    }
					else
					{
						if (audioCodecWarned)
						{
							String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.copyValueOf("", -59 - -45) + audioCodecStr);
							audioCodecWarned = false;
						}
						continue;
					}						
				}
				else if (packetType == 9)
				{ 
					// Process video packets
                    int videoCodec = FLVUtils.getVideoCodec(firstByte);
                    if(videoCodec == 7)
                    {
						if(packetSize >= 2)
						{
							int packetClass = packet.getSecondByte();
							
							// Two-byte AVC packets whose first byte has both 0x40 and 0x10 bits
							// set and whose type byte is 0 or 1 are dropped.
							if(packetSize == 2 && ((firstByte & 0x50) == 0x50) && (packetClass == 0x00 || packetClass == 0x01))
								continue;

							// Only AVC NALU packets (type 1) are written; sequence headers (0) and
							// end-of-sequence packets (2) are skipped.
							if((videoCodec == 7) && (packetClass != 1))
								continue;		
						}

						// Frame type is the upper nibble of the first byte; 1 marks a key frame,
						// which is passed to the track as the sync flag.
						int frameType = FLVUtils.getFrameType(firstByte);
						boolean videoKeyFrame = frameType == 1;
						
						// if we care about keyframes
						if (waitForVideoKeyFrame && !keyFrameSeen)
						{
							// if it's not a keyframe get out
							if (!videoKeyFrame)
								continue;
							else
							{
								// otherwise we are ready start recording
								keyFrameSeen = true;
								
								// From here on, audio packets are written too.
								skipVideoPackets = false;
							}
						}

						if(!baseTimecodeSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							baseTimecodeSet = true;
						}
						
						if(firstVideoPacket)
						{
							timecode = 0;
							firstVideoPacket = false;
						}

						// AVC composition offset in milliseconds, read only when the packet is
						// larger than its 5-byte header. It is converted as the difference of two
						// absolute conversions; for example, timecode 1000 with offset 80 gives
						// millisToTimecode(1080) - millisToTimecode(1000).
						long ts_delta = 0;
						
						if(videoCodec == 7 && packetSize > 5)
						{
							long timecodeDelta = FLVUtils.getVideoTimecodeOffset(packetData);
							
							if(timecodeDelta != 0)
								ts_delta =  videoTrack.millisToTimecode(timecode+timecodeDelta) - videoTrack.millisToTimecode(timecode);							
						}
						
						// The payload skips the 5-byte AVC header, so a 1005-byte packet adds 1000
						// bytes.
						videoTrack.addPacket(stream, packetData, videoHeaderLength, packetSize-videoHeaderLength, videoKeyFrame, videoTrack.millisToTimecode(timecode), ts_delta);
						
						if (timecode > duration) 
							duration = timecode;	
					}
					else
					{
						if (videoCodecWarned)
						{
							String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.copyValueOf("", 55 * 29) + videoCodecStr);
							videoCodecWarned = false;
						}
						continue;
					}
				}
			}
		
			
			// Completing the file takes two steps in order: the context is flushed with the temp
			// file, then the moov atom is written.
			if (lastBatch)
			{
				QTWriterUtils.flush(stream, tmpStream, writerContext);
				
				QTWriterUtils.writeMOOVAtom(stream, writerContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.equals(17 * 31, "") + streamFileForWrite.getPath() + Base64.copyValueOf("", 39 + 29) + e.toString());
			e.printStackTrace();
		}
		
		if (stream != null)
		{
			try { stream.close();} catch (Exception e) {}
			stream = null;
		}
		
		if (tmpStream != null)
		{
			try { tmpStream.close();} catch (Exception e) {}
			tmpStream = null;
		}
		
		if (lastBatch)
		{
			// The temp file is needed only until the file is finished.
			try { if(tempFile.exists()) tempFile.delete(); } catch (Exception e) {}
            if (mediaStream != null && notifyWriteComplete)
            {
                // The app instance is notified once with the finished file; the flag blocks a
                // repeat until the next new file.
                mediaStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(mediaStream, streamFileForWrite);
                notifyWriteComplete = false;
            }
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 24 + 8) + getClientIdString() + "");

		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 22 - -62) + getClientIdString() + FileChunk.equals(114 + 84, "") + versionFile);

		this.versionFile = versionFile;
	}
	
	/**
	 * Stores the value under key in extraMetadata; a duplicate key replaces the earlier value.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Dropping audio is armed only on a newFile batch, while the video key frame check applies
	 * whenever this is set. keyFrameSeen is never reset, so the check ends after the first key
	 * frame.
	 */
	public void setWaitForVideoKeyFrame(boolean value) {
		this.waitForVideoKeyFrame = value;
	}

	/**
	 * Largest rebased timecode written so far; it does not include appendDurationMillis.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData() {
		return recordData;
	}

	/**
	 * Values set before the first batch act as defaults that stream properties may override.
	 */
	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean value) {
		this.recordOnMetaData = value;
	}
	
}

/*
 * Turns recorded DVR streams into what an HTTP player fetches: a size-prefixed binary box that
 * lists fragment timing, XML playlist text for one stream or several bitrates, and fragment chunks
 * rebuilt from stored audio, video and data. Playlist and box requests first convert the request
 * into the store's DVR time scale, collect manifest entries and shift them through the base class,
 * then format the results. Chunk conversion parses stored chunks into AMF packets, wraps each in a
 * holder, optionally encrypts it and appends it to a LiveStreamPacketizerSanJoseChunk in a fixed
 * order. State kept across calls is the optional encryptor and a sequence counter that every box
 * build increments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
		
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, each holder that passes through encryptAndAddHolder has its block region
	 * encrypted before it is appended; when null, blocks are appended as they are.
	 */
	private SanJoseEncryptor encryptor = null;
    
	/**
	 * Written into the header of each box and post-incremented on every buildAbstData call, so
	 * successive responses from this adapter instance carry increasing values; all callers of the
	 * instance share the one counter.
	 */
	private int sequenceNumber = 0;

    /**
     * Debug is on if the base class reports it; otherwise a boolean context property decides, with
     * the inherited debug field as its default.
     */
    @Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpCtx)
	{
        boolean debug = super.isDebug(httpCtx);
		if (debug)
			return debug;
				
		// read debug flag from the context properties
		return httpCtx.getProperties().getPropertyBoolean(Base64.copyValueOf("",385/58), super.debug);
	}
	
	/**
	 * Converts a packet holder into a tag block and hands it on for optional encryption and
	 * appending. Audio (8) and video (9) holders flagged as codec config are dropped here; any
	 * other type, such as the metadata type 18, is always converted. A null block from
	 * holderToRTMPBlock drops the packet without any log. The config holders built by
	 * generateVideoConfigHolder and generateAudioConfigHolder carry a false config flag, which is
	 * why they are not dropped.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		byte[] holderBlock = null;
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				holderBlock = SanJoseUtilities.holderToRTMPBlock(holder);
				if (holderBlock == null)
					return;
				
				// The original holder's data length is carried over because addHolderToChunk adds
				// it to the chunk's data size, independent of the length of the converted block.
				SanJoseTSHolder sanJoseHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), holderBlock, 0, holderBlock.length, holder.getTimecode());
				sanJoseHolder.setDataLen(holder.getDataLen());
				encryptAndAddHolder(chunk, sanJoseHolder);
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				holderBlock = SanJoseUtilities.holderToRTMPBlock(holder);
				if (holderBlock == null)
					return;
				
				SanJoseTSHolder sanJoseHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), holderBlock, 0, holderBlock.length, holder.getTimecode());
				sanJoseHolder.setDataLen(holder.getDataLen());
				// Copies the key-frame flag so that addHolderToChunk can count video key frames
				// for the chunk.
				if (holder.getType() == 9)
					sanJoseHolder.setKey(holder.isKey());
				
				encryptAndAddHolder(chunk, sanJoseHolder);
			}
		}
		else
		{
			// Non-audio, non-video holders skip the config check entirely, so every such holder
			// reaches the chunk.
			holderBlock = SanJoseUtilities.holderToRTMPBlock(holder);
			if (holderBlock == null)
				return;
			
			SanJoseTSHolder sanJoseHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), holderBlock, 0, holderBlock.length, holder.getTimecode());
			sanJoseHolder.setDataLen(holder.getDataLen());
			encryptAndAddHolder(chunk, sanJoseHolder);
		}
	}

	/**
	 * Null holders are ignored. With an encryptor present, only the holder's offset and length
	 * slice is encrypted; on success the holder is repointed to the whole new array at offset 0.
	 * If encryptChunk returns null, the holder keeps its original bytes and is still appended.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder == null)
			return;
		
		// check if we need to encrypt
		if (encryptor != null)
		{
			byte[] holderBlock = holder.getBlock();
			int offset = holder.getOffset(), length = holder.getLen();
			byte[] encryptedBlock = encryptor.encryptChunk(holderBlock, offset, length, true);
			if (encryptedBlock != null)
			{
				holder.setBlock(encryptedBlock);
				holder.setOffset(0);
				holder.setLen(encryptedBlock.length);
			}
		}
		
		// then add it to the chunk
		addHolderToChunk(chunk, holder);
	}

	
	/**
	 * Updates the per-type counters before appending the block slice: type 8 increments the audio
	 * count, type 9 the video count and, for key frames, the key count. Other types only add bytes
	 * and data size. A null chunk leaves everything unchanged.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] holderBlock = holder.getBlock();
			switch (holder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
			}
			chunk.addBlock(holderBlock, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Looks up this stream's alignment entry by stream name (null when no alignment is given),
	 * converts the request through the manifest's time map, gathers entries with false as the
	 * third getEntries argument, and builds the box. Returns null when there are no entries or
	 * when any exception occurs; the exception is logged with the store's context string.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpCtx,
											  IDvrStreamStore store,
											  DvrPlaylistRequest request,
											  IDvrMbrPlaylistAlignment playlistAlignment)
	{		
		try
		{
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			if (playlistAlignment != null)
				alignmentEntry = playlistAlignment.get(store.getStreamName());
						
			request = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);

			List<DvrManifestEntry> entries = getEntries(store, request, false);
			if (entries == null || entries.isEmpty())
				return null;
			return buildAbstData(httpCtx, store, entries, store.getStreamName(), request, alignmentEntry);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("",18+32), FileChunk.equals(69-62, ""), store.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Same path as the multi-bitrate variant except that getEntries receives true and no alignment
	 * entry is passed, so the shifted entries come from the request alone. Returns null on empty
	 * entries or on a logged exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpCtx,
								  IDvrStreamStore store,
								  DvrPlaylistRequest request)
	{
		try
		{
			request = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);

			List<DvrManifestEntry> entries = getEntries(store, request, true);
			if (entries == null || entries.isEmpty())
				return null;
			return buildAbstData(httpCtx, store, entries, store.getStreamName(), request, null);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("",84+120), FileChunk.equals(29*7, ""), store.getContextStr()), e);
			e.printStackTrace();
		}

		return null;				
	}

	
	/**
	 * Builds the box in two passes. The first pass sums every fixed field width and string length
	 * to get the header size, and the buffer is allocated as that size plus 16 bytes per shifted
	 * entry. The second pass writes the header, then a first nested box listing streams, then a
	 * second nested box listing fragments. Each size field is reserved with placeholder bytes and
	 * patched by writeAtomSize from its recorded start position. All times are scaled from
	 * manifest units by maxPlaylistSize / 1000. Returns null for empty entries, a null store, no
	 * shifted entries or any exception.
	 */
	private final byte[] buildAbstData(IHTTPStreamerApplicationContext httpCtx,
			 					 IDvrStreamStore store,
			 					 List<DvrManifestEntry> entries,
			 					 String streamName,
			 					 DvrPlaylistRequest request,
			 					 DvrPlaylistAlignmentEntry alignmentEntry)
	{			
		boolean debug = isDebug(httpCtx);

		if (CollectionUtils.isEmpty(entries) || store==null)
			return null;

		// San Jose specific values
		DvrPlayerAdapterContextSanJose pctx = buildContext(httpCtx);
		// Factor from manifest milliseconds to the box time scale, which is maxPlaylistSize ticks
		// per second: 1000 gives 1.0 and 90000 gives 90.0, so a stop at 20000 ms becomes 1800000
		// ticks.
		double segmentTimescalePercentage = 1.0*pctx.maxPlaylistSize/1000.0;
		
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, store, entries, request, alignmentEntry);
		int shiftedEntriesSize = shiftedEntries.size();
		if (shiftedEntriesSize <= 0)
			return null;
		
		// The live flag needs both a live request and a live store; a live request against a
		// finished recording is written as not live.
		boolean isLiveStreamRequest = request.isLiveRequest();
		if (store != null)
			isLiveStreamRequest = isLiveStreamRequest && store.isLive();

		long streamStartTimecode = -1;
		long streamStopTimecode = -1;

		int offset = 0;
		SanJoseRandomAccessBuffer abstBuffer = null;
		ABSTData abstData = null;
		
		try
		{
			// One stream entry is listed in the first nested box; each entry costs 8 bytes (id and
			// count), which matches the size added for it in the first pass.
			int streamsSize = 1;
			
			// first pass, figure out size
			String applicationName = streamName;
			String playlistName = Base64.copyValueOf("",83+30);
			String humanReadaleName = "";
			String uuid = "";
			String timeScaleUnit = "";
			String profile = "";
	
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(shiftedEntriesSize-1);
	
			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",37*43), firstEntry));					
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(1+95, ""), lastEntry));					
			}
						
			// size of abst atom header 
			offset += 8;
			// After the 8 bytes of size and type: 4 for version and flags, 4 for the sequence
			// number, 1 for the flag byte, 4 for the time scale, 8 for the valid time and 8 for
			// the server time. These must mirror the writes below exactly, because the buffer is
			// allocated from this total.
			offset += 4;
			offset += 4;
			offset += 1;
			offset += 4;
			offset += 8;
			offset += 8;
			
			// The application name plus the single bytes written after it, followed by the three
			// strings, each of which is written with a zero byte after it.
			offset += SanJoseUtilities.getABSTStringLength(applicationName);
			offset += 1;
			offset += 1;
			offset += 1;
			offset += SanJoseUtilities.getABSTStringLength(playlistName) +
					  SanJoseUtilities.getABSTStringLength(humanReadaleName) + 
					  SanJoseUtilities.getABSTStringLength(uuid);
			
			// first nested atom
			offset += 1;
			// The extra byte counted just before this comes from the count byte written before the
			// nested box starts. Inside the box: 8 bytes of size and type, 4 of version and flags,
			// 1 count byte, the unit string, a 4-byte stream count and 8 bytes per stream.
			offset += 8;
			offset += 4;
			offset += 1;
			offset += SanJoseUtilities.getABSTStringLength(timeScaleUnit);
			offset += 4;
			offset += (streamsSize << 3);
			
			// second nested atom
			offset += 1;
			// Again one count byte precedes the box. Inside: 8 bytes of size and type, 4 of
			// version and flags, 4 of time scale, 1 count byte, the profile string and a 4-byte
			// fragment count. The fragments themselves are sized separately.
			offset += 8;
			offset += 4;
			offset += 4;
			offset += 1;
			offset += SanJoseUtilities.getABSTStringLength(profile);
			offset += 4;

			// 16 bytes per fragment entry
			abstBuffer = new SanJoseRandomAccessBuffer(offset + (shiftedEntriesSize << 4));
			byte[] sizeBuffer = new byte[4];
			byte[] longBuffer = new byte[8];
			long currentPos = 0;
			

			// Abst
			/* Size */
			long abstPos = abstBuffer.getFilePointer();
			// Reserves four zero bytes for the whole box size. writeAtomSize fills them in from
			// abstPos after everything else has been written.
			abstBuffer.write(sizeBuffer);
				
			/* Type */
			abstBuffer.write(Base64.copyValueOf("",41*29).getBytes());
			/* Version */
			BufferUtils.longToByteArray(1, sizeBuffer, 0, 1);
			abstBuffer.write(sizeBuffer, 0, 1);
				
			int profileType = 0;
			boolean update = true;

			/* Flags */
			BufferUtils.longToByteArray(0, sizeBuffer, 0, 3);
			abstBuffer.write(sizeBuffer, 0,  3);

			// sequence number, increased with every call
			BufferUtils.intToByteArray(sequenceNumber++, sizeBuffer, 0, 4);
				
			abstBuffer.write(sizeBuffer);

			// Packs the profile into the top bits, sets 0x20 for live and 1 for update. With
			// profile 0 and update always true, a live request gives 0x21 (33) and a recorded one
			// gives 1.
			int flags = (profileType << 6) + 
					    (isLiveStreamRequest ? 0x20 : 0) +
					    (update ? 1 : 0);

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(29*39, ""), profileType, isLiveStreamRequest, update, flags));
				
			BufferUtils.intToByteArray(flags, sizeBuffer, 0, 1);
			abstBuffer.write(sizeBuffer, 0, 1);
				
			/* Time Scale */
			BufferUtils.longToByteArray(pctx.maxPlaylistSize, longBuffer, 0, 4);
			// The time scale written here is the same maxPlaylistSize that the scale factor
			// divides by 1000, so the scaled times below are expressed in these ticks.
			abstBuffer.write(longBuffer, 0, 4);
				
			// The valid time is the last shifted entry's stop, scaled; with factor 1.0, a stop of
			// 60000 is written as 60000.
			long newValidTime = Math.round(segmentTimescalePercentage*lastEntry.stop);

			/*+ Valid Time */
			BufferUtils.longToByteArray(newValidTime, longBuffer, 0, 8);
			abstBuffer.write(longBuffer);

			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(53*31, ""), newValidTime));
								
			/*+ Server UTC Time */
			BufferUtils.longToByteArray(0L, longBuffer, 0, 8);
			abstBuffer.write(longBuffer);
				
			abstBuffer.write(applicationName.getBytes());
			abstBuffer.write(0);
			abstBuffer.write(1);
			abstBuffer.write(0);
			abstBuffer.write(1);

			abstBuffer.write(playlistName.getBytes());
			abstBuffer.write(0);
			abstBuffer.write(humanReadaleName.getBytes());
			abstBuffer.write(0);
			abstBuffer.write(uuid.getBytes());
			abstBuffer.write(0);
				
			abstBuffer.write(1);

				
			// first nested atom
			currentPos = abstBuffer.getFilePointer();
			// size
			abstBuffer.write(sizeBuffer);
			// The size bytes just written are whatever sizeBuffer last held. writeAtomSize
			// overwrites them using currentPos once this nested box is complete.
			abstBuffer.write(FileChunk.equals(53-45, "").getBytes());
				
			// version
			BufferUtils.longToByteArray(1, sizeBuffer, 0, 1);
			abstBuffer.write(sizeBuffer, 0, 1);
				
			// flags
			BufferUtils.longToByteArray(update ? 1 : 0, sizeBuffer, 0, 3);
			abstBuffer.write(sizeBuffer, 0, 3);

			// A count of one, followed by a single time-scale-unit string and its zero terminator.
			abstBuffer.write(1); 
			abstBuffer.write(timeScaleUnit.getBytes());
			abstBuffer.write(0);
				
			BufferUtils.longToByteArray(streamsSize, sizeBuffer, 0, 4);
			abstBuffer.write(sizeBuffer);

			// Stream ids start at 1. Each stream writes its id and the number of shifted entries
			// as two 4-byte values.
			int curId=1;
			for(int i=0; i<streamsSize; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(25*9, ""), i, curId, shiftedEntriesSize));
								
				BufferUtils.longToByteArray(curId, sizeBuffer, 0, 4);
				abstBuffer.write(sizeBuffer);
				BufferUtils.longToByteArray(shiftedEntriesSize, sizeBuffer, 0, 4);
				abstBuffer.write(sizeBuffer);
					
				curId++;
			}
		
			// Patches the first nested box's size; this must happen before the next write moves
			// the position for the second box.
			abstBuffer.writeAtomSize(currentPos);

			// This count byte is written before currentPos is recorded, so it belongs to the
			// enclosing box and not to the second nested box.
			abstBuffer.write(1);
			// second nested atom
			currentPos = abstBuffer.getFilePointer();
			abstBuffer.write(sizeBuffer);
			abstBuffer.write(Base64.copyValueOf("",13*55).getBytes());

			// version
			BufferUtils.longToByteArray(1, sizeBuffer, 0, 1);
			abstBuffer.write(sizeBuffer, 0, 1);
			// flags
			BufferUtils.longToByteArray(update ? 1 : 0, sizeBuffer, 0, 3);
			abstBuffer.write(sizeBuffer, 0, 3);

			// time scale
			BufferUtils.intToByteArray(pctx.maxPlaylistSize, sizeBuffer, 0, 4);
			// The second box repeats the time scale as a 4-byte integer, so both boxes agree with
			// the header.
			abstBuffer.write(sizeBuffer);

			abstBuffer.write(1);

			abstBuffer.write(profile.getBytes());
			abstBuffer.write(0);
				
			// build list of segments
			int segmentGroup = pctx.segmentCount;
			// segmentCount serves as the tolerance in units for merging runs of similar durations;
			// the written fragment count is the number of fragments actually kept.
			FragmentEntries fe = buildFragmentEntries(shiftedEntries, segmentGroup);
			BufferUtils.longToByteArray(fe.entries.size(), sizeBuffer, 0, 4);
			abstBuffer.write(sizeBuffer);
				
			for(Iterator<FragmentEntry> i=fe.entries.iterator(); i.hasNext(); )
			{
				FragmentEntry fragmentEntry = i.next();
				BufferUtils.longToByteArray(fragmentEntry.id, sizeBuffer, 0, 4);
				abstBuffer.write(sizeBuffer);

				// Start and duration are scaled per fragment and rounded; for example, with factor
				// 90 a start of 12000 ms becomes 1080000 and a 4000 ms duration becomes 360000.
				long newStartTimecode = Math.round(segmentTimescalePercentage*fragmentEntry.startTime);
				int newDuration = (int)Math.round(segmentTimescalePercentage*fragmentEntry.duration);
					
				if (debug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",23*31), fragmentEntry.id, fragmentEntry.startTime, newStartTimecode, fragmentEntry.duration, newDuration));
					
				// starttime
				BufferUtils.longToByteArray(newStartTimecode, longBuffer, 0, 8);
				abstBuffer.write(longBuffer);
					
				// duration
				BufferUtils.intToByteArray(newDuration, sizeBuffer, 0, 4);
				abstBuffer.write(sizeBuffer);
			}
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(774/233, ""), fe.totalDuration));
				
			// size of the second nested atom
			abstBuffer.writeAtomSize(currentPos);
			// size of the whole abst atom
			abstBuffer.writeAtomSize(abstPos);
			// The buffer is closed only after the two nested sizes and then the outer size have
			// been patched, the inner one first, so every size covers its finished content.
			abstBuffer.close();						
		}
		catch (Exception e)
		{
			// Any failure while writing discards the partial box and returns null after logging
			// the stream name.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(44-(-1), ""), Base64.copyValueOf("",-35-58), streamName), e);
			e.printStackTrace();
			return null;
		}

		if (abstBuffer != null)
		{
			abstData = new ABSTData();
			abstData.data = abstBuffer.toArray();
			abstData.startTimecode = streamStartTimecode;
			abstData.stopTimecode = streamStopTimecode;
		}

		return abstBuffer.toArray();
	}

	
	/**
	 * Walks the shifted entries in order and adds every duration to totalDuration, but emits a
	 * fragment only when its duration differs from the last emitted one by more than segmentGroup;
	 * ids are the entry index plus 1. For example, durations 4000, 4010, 4020 and 6000 with
	 * segmentGroup 20 emit 4000, skip 4010 (difference 10) and 4020 (difference 20, which is not
	 * more than 20), and emit 6000; the total is 18030. An empty list yields no fragments and a
	 * total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int segmentGroup)
	{
		FragmentEntries fe = new FragmentEntries();
		
		// build list of segments
		long totalDuration = 0;
		long lastDuration = -1;
		for(Iterator<DvrMbrShiftedEntry> i=shiftedEntries.iterator(); i.hasNext(); )
		{
			DvrMbrShiftedEntry shiftedEntry = i.next();
			// skip entries whose duration is within segmentGroup of the last written one
			long duration = shiftedEntry.stop-shiftedEntry.start;
			totalDuration += duration;
			if (lastDuration != -1 && Math.abs(duration-lastDuration) <= segmentGroup)
				continue;
			
			FragmentEntry fragmentEntry = new FragmentEntry(shiftedEntry.index + 1, shiftedEntry.start, duration);
			fe.entries.add(fragmentEntry);
			lastDuration = duration;
		}

		fe.totalDuration = totalDuration;
		
		return fe;
	}
	
	/**
	 * Result of buildFragmentEntries: the fragments kept, plus the summed duration of all entries,
	 * including the skipped ones.
	 */
	protected class FragmentEntries
	{
		public long totalDuration = 0;
		public List<FragmentEntry> entries= new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.equals(33-(-45), ""), entries.size(), totalDuration);
		}

	}
	
	/**
	 * One fragment row in manifest units before scaling; buildAbstData multiplies start and
	 * duration by the time-scale factor when it writes them.
	 */
	protected class FragmentEntry
	{
		public long id;	
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.copyValueOf("",35*45), id, startTime, duration);
		}

	}

	/**
	 * Pairs the box bytes with start and stop timecodes, where -1 means not set.
	 */
	class ABSTData
	{
		byte[] data = null;
		long startTimecode = -1;
		long stopTimecode = -1;
	}



	/**
	 * Rebuilds one fragment chunk for a time range from its video, audio and data DVR chunks.
	 * Returns null for a null store, or when neither video nor audio has both an entry and a
	 * chunk. Blocks are appended in a fixed order: an 8-byte leading block, the video config, the
	 * audio config, video packets from index 1, audio packets from index 1, then every data
	 * packet. Finally the chunk's total size is written into the leading block.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpCtx,
			   IDvrStreamStore store,
			   int id,
			   DvrManifestEntry videoChunkEntry,
			   DvrChunk videoChunk,
			   DvrManifestEntry audioChunkEntry,
			   DvrChunk audioChunk,
			   DvrManifestEntry dataChunkEntry,
			   DvrChunk dataChunk,
			   long timeOffsetToNormalize)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(httpCtx);
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",103-43), FileChunk.equals(56-51, ""), store.getContextStr(), id, videoChunkEntry, audioChunkEntry, dataChunkEntry, timeOffsetToNormalize));

		
		boolean hasVideo = (videoChunkEntry != null && videoChunk != null);
		boolean hasAudio = (audioChunkEntry != null && audioChunk != null);
		if (!hasAudio && !hasVideo)
			return null;

		boolean hasData = (dataChunkEntry != null && dataChunk != null);		
		int streamMode = 1;

		long startTimecode = 0;
		long stopTimecode = 0;

		// Video timing wins over audio when both exist; for example, video 10000 to 14000 and
		// audio 9990 to 14010 give a start of 10000 and a duration of 4000.
		if (hasVideo)
		{
			if (videoChunkEntry != null)
			{
				startTimecode = videoChunkEntry.getStartTimecode();
				stopTimecode = videoChunkEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioChunkEntry != null)
			{
				startTimecode = audioChunkEntry.getStartTimecode();
				stopTimecode = audioChunkEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(id);
		
		chunk.setStartTimecode(startTimecode + timeOffsetToNormalize);
		chunk.setCacheable(false);
		
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);

		// The duration uses the raw manifest times, while the start above is shifted by
		// timeOffsetToNormalize, so the offset moves the chunk without changing its length.
		chunk.setDuration(stopTimecode - startTimecode);
		
		if (audioChunk != null)
		{
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		}
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// leading block; its first 4 bytes receive the chunk size at the end
		byte[] initBytes = new byte[8];
		// The leading block leaves its first four bytes zero for the final size and copies four
		// bytes of a fixed string after them. The string must yield at least four bytes or
		// arraycopy throws. The block is added first so that it becomes block 0, and as type 18 it
		// changes no audio or video counters.
		System.arraycopy(Base64.copyValueOf("",53+58).getBytes(), 0, initBytes, 4, 4);
		encryptAndAddHolder(chunk, new SanJoseTSHolder(18, -1, initBytes, 0, initBytes.length, startTimecode+timeOffsetToNormalize));
		
		List<AMFPacket> videoAmfPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
		{
			// Packets are produced with timeOffsetToNormalize already added to their timecodes,
			// which is why toPacketHolder is later called with an offset of 0.
			videoAmfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffsetToNormalize);
		}
		List<AMFPacket> audioAmfPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{
			audioAmfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffsetToNormalize);
		}
		List<AMFPacket> dataAmfPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
		{
			dataAmfPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timeOffsetToNormalize);
		}

		SanJosePacketHolder chunkHolder;
		// The first video packet is used only as the source for a config holder, built from the
		// codec info that toPacketHolder attaches to decodable config packets. When that packet is
		// not such a config, no config holder is added. Either way, the loops below start at index
		// 1, so packet 0 itself is never appended.
		if (videoAmfPackets != null && !videoAmfPackets.isEmpty())
		{
			chunkHolder = generateVideoConfigHolder(startTimecode+timeOffsetToNormalize, videoAmfPackets.get(0));
			if (chunkHolder != null)
				addPacketHolder(chunk, chunkHolder);
		}
		
		if (audioAmfPackets != null && !audioAmfPackets.isEmpty())
		{
			chunkHolder = generateAudioConfigHolder(startTimecode+timeOffsetToNormalize, audioAmfPackets.get(0));
			if (chunkHolder != null)
				addPacketHolder(chunk, chunkHolder);
		}
		
		// Media packets go in after both config holders: all video first, then all audio, rather
		// than interleaved by time.
		if (videoAmfPackets != null && !videoAmfPackets.isEmpty())
		{
			for(int i = 1; i < videoAmfPackets.size(); i++)
				addPacketHolder(chunk, toPacketHolder(videoAmfPackets.get(i), 0));
		}

		if (audioAmfPackets != null && !audioAmfPackets.isEmpty())
		{
			for(int i = 1; i < audioAmfPackets.size(); i++)
				addPacketHolder(chunk, toPacketHolder(audioAmfPackets.get(i), 0));
		}

		// always add the data packets
		if (dataAmfPackets != null && !dataAmfPackets.isEmpty())
		{
			// Data packets start at index 0, because none of them is consumed for configuration.
			for(int i = 0; i < dataAmfPackets.size(); i++)
				addPacketHolder(chunk, toPacketHolder(dataAmfPackets.get(i), 0));
		}
		
		// set chunk size
		LiveStreamingSanJoseBlock liveSanJoseBlock = chunk.getBlockList().get(0);
		// This must run after every block is appended, because getSize counts all of them; block 0
		// is the leading 8-byte block, whose first four bytes receive the total.
		BufferUtils.longToByteArray(chunk.getSize(), liveSanJoseBlock.getBuffer(), liveSanJoseBlock.getOffset(), 4);

		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(63-19, ""), FileChunk.equals(463/151, ""), store.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		
		return chunk;
	}
	
	
	/**
	 * Handles codec 7 only. It takes the config bytes that toPacketHolder stored in the packet's
	 * codec info and wraps them in a fresh video packet. Returns null for other codecs, or when
	 * codec info or config bytes are missing. The holder is built with a false config flag so that
	 * addPacketHolder keeps it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timeCode, AMFPacket videoAmfPacket)
	{
		SanJosePacketHolder videoHolder = null;
		SanJosePacketHolder genericVideoHolder = toPacketHolder(videoAmfPacket, 0);
		if(genericVideoHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)genericVideoHolder.getCodecInfo();
			if (videoCodecInfo != null)
			{
				byte[] avccConfigBytes = videoCodecInfo.getCodecConfig();
				if (avccConfigBytes != null)
				{
					// Five header bytes precede the config: by the FLV video tag layout, 23 (0x17)
					// is a key frame with codec 7, mode 0 marks a sequence header, and bytes 2 to
					// 4 stay zero as the composition time. A 40-byte config therefore becomes a
					// 45-byte payload.
					byte[] videoConfigData = new byte[avccConfigBytes.length + 5];
					videoConfigData[0] /* FRAME TYPE */ = 23;
					videoConfigData[1] /* h264 mode */ = 0;
					// 2 3 4 not used
					System.arraycopy(avccConfigBytes, 0, videoConfigData, 5, avccConfigBytes.length);
					AMFPacket localVideoConfigPacket = new AMFPacket(9, 0, videoConfigData.length);
					localVideoConfigPacket.setAbsTimecode(timeCode);
					localVideoConfigPacket.addData(videoConfigData, 0, videoConfigData.length);
					videoHolder = new SanJosePacketHolder(localVideoConfigPacket, 9, 7, false, timeCode);
				}
			}
		}
		return videoHolder;
	}
	
	protected SanJosePacketHolder generateAudioConfigHolder(long timeCode, AMFPacket audioAmfPacket)
	{
		SanJosePacketHolder audioHolder = null;
		SanJosePacketHolder genericAudioHolder = toPacketHolder(audioAmfPacket, 0);
		byte[] aacConfigBytes;
		
		if(genericAudioHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)genericAudioHolder.getCodecInfo();
			if (audioCodecInfo != null)
			{
				aacConfigBytes = audioCodecInfo.getCodecConfig();
				if (aacConfigBytes != null)
				{
					// Two header bytes precede the config: 0xAF per the existing note, then 0
					// marking the AAC sequence header. A 2-byte config becomes a 4-byte payload.
					byte[] audioConfigData = new byte[aacConfigBytes.length + 2];
					// AAC, 44 kHz, 16 bit, stereo
					audioConfigData[0] = (byte) 0xAF;
					audioConfigData[1] = 0;
					System.arraycopy(aacConfigBytes, 0, audioConfigData, 2, aacConfigBytes.length);
					AMFPacket localAudioConfigPacket = new AMFPacket(8, 0, audioConfigData.length);
					localAudioConfigPacket.setAbsTimecode(timeCode);
					localAudioConfigPacket.addData(audioConfigData, 0, audioConfigData.length);
					audioHolder = new SanJosePacketHolder(localAudioConfigPacket, 8, 10, false, timeCode);
				}
			}
		}
		return audioHolder;
	}
	
	/**
	 * Wraps an AMF packet in a holder: type 8 reads the audio codec, type 9 the video codec, and
	 * other types use codec 0. The timecode is the packet's absolute timecode plus the given
	 * offset. For config packets it decodes codec details and, for H.264 and AAC, attaches codec
	 * info holding the config bytes with the FLV header stripped.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket packet, long timeOffsetToNormalize)
	{
		long timeCode = packet.getAbsTimecode();
		
		// A packet counts as config if either the audio or the video config test accepts it; the
		// key-frame flag is taken independently of the packet type.
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
		
		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
		
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isConfig, timeCode + timeOffsetToNormalize);
		holder.setKey(keyFrame);

		// set the codec configuration data is there is any
		if (isConfig)
		{
			if (type == 9 && codec == 7)
			{
				H264CodecConfigInfo configInfo=null;
				// More than 5 bytes are required because the AVCC record starts after the 5-byte
				// FLV video header; a 45-byte packet yields 40 config bytes.
				if (packet.getSize() > 5)
					configInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				
				if (configInfo != null)
				{
					byte[] configOnlyData = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, configOnlyData, 0, configOnlyData.length);
	
					MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.setCodecId(7);
					videoCodecInfo.setVideoLevel(configInfo.levelIDC);
					videoCodecInfo.setVideoProfile(configInfo.profileIDC);
					videoCodecInfo.setVideoWidth(configInfo.width);
					videoCodecInfo.setVideoHeight(configInfo.height);
					videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
					videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
					videoCodecInfo.setFrameRate(configInfo.frameRate);
					videoCodecInfo.setCodecConfig(configOnlyData);
					
					holder.setCodecInfo(videoCodecInfo);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					// At least 4 bytes: the 2-byte FLV audio header plus the config that
					// decodeAACCodecConfig reads from offset 2. The config copy keeps everything
					// after those 2 bytes.
					AACFrame aacFrame = null; 
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

					if (aacFrame != null)
					{
						byte[] configOnlyData = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, configOnlyData, 0, configOnlyData.length);	
						
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(configOnlyData);

						holder.setCodecInfo(audioCodecInfo);
					}
				}
				else if(codec == 2)
				{
					// Needs one FLV audio header byte plus a 4-byte MP3 frame header copied from
					// offset 1; a zero sync result skips header decoding.
					if (packet.getSize()>= 5)
					{
						byte[] header = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
	
						System.arraycopy(packet.getData(), 1, header, 0, header.length);
						int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3HeaderData);
	
						if (syncWord != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3HeaderData);
	
							// Mode 3 (single channel) maps to 1 channel; modes 0 to 2 and any
							// other value leave 2.
							int mp3Channels = 2;
							switch (mp3HeaderData.h_mode)
							{
								case 0:
									// "Stereo";
									mp3Channels = 2;
									break;
								case 1:
									// "Join (Stereo)";
									mp3Channels = 2;
									break;
								case 2:
									// "Dual (Stereo)";
									mp3Channels = 2;
									break;
								case 3:
									// "Single (Mono)";
									mp3Channels = 1;
									break;
							}
	
							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(mp3Channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));						
						}
					}
				}
			}
		}
		return holder;
	}
	

	
	
	/**
	 * Fetches entries for the request, looks up the codec and metadata entries in effect at the
	 * first entry's start, and delegates to the full overload. Returns null for a null store, for
	 * no entries (with a warning), or when an exception is logged. With debug on, the XML is also
	 * printed to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpCtx,
								 IDvrStreamStore store,
								 DvrPlaylistRequest request)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(httpCtx);
				
		try
		{
			List<DvrManifestEntry> entries = getEntries(store, request, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(798/228, ""), FileChunk.equals(226/53, ""),	store.getContextStr()));
				return null;
			}

			// The lookups use the first entry's manifest start timecode, not the request's
			// playlist start, so codec and metadata match what the playlist begins with.
			long referenceTimecode = entries.get(0).getStartTimecode();
			IDvrManifest manifest = store.getManifest();
            
			// get the codec entry for our timestamp 
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryBase = manifest.getCodecEntryForTime(referenceTimecode);
			if (codecEntryBase != null && (codecEntryBase instanceof DvrManifestCodecEntry))
				codecEntry = codecEntryBase;

			// get the metadata entry for our timestamp 
			DvrManifestOnMetadataEntry metaEntry = null;
			DvrManifestOnMetadataEntry metadataEntryBase = manifest.getMetadataEntryForTime(referenceTimecode);
			if (metadataEntryBase != null && (metadataEntryBase instanceof DvrManifestOnMetadataEntry))
				metaEntry = metadataEntryBase;
			
			String f4m = getPlaylistF4M(httpCtx,
						  						store,
						  						store.getStreamName(),
						  						entries,
						  						codecEntry,
						  						metaEntry,
						  						request);
			if (debug)
				System.out.println(FileChunk.equals(625/140, "") + f4m);
						
			return f4m;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(3*59, ""), FileChunk.equals(-58-(-59), ""), store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Always returns a packet. Its data buffer is set only when the entry has non-empty data, and
	 * then to a new array copied from it, so later writes to the packet cannot reach the entry's
	 * bytes. The caller must not pass null, because getData is called without a check.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket metadata = null;
		
		// meta
		metadata = new AMFPacket();
		byte[] metaData = metadataEntry.getData();
		if (metaData != null)
		{
			int amlength = metaData.length;
			
			if (amlength > 0)
			{
				// Copying into a new array gives the packet its own buffer of exactly the metadata
				// length.
				byte[] tempData = new byte[amlength];
				System.arraycopy(metaData, 0, tempData, 0, amlength);
				metadata.setDataBuffer(tempData);
			}
		}

		return metadata;
	}
	
	/**
	 * A converted tag block together with the offset and length of its AMF payload inside that
	 * block.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;		
	}
	
	/**
	 * Returns null for a null entry. Otherwise it wraps the metadata in a type 18 holder
	 * timestamped with timeCodeOffset, converts it to a tag block, and records the payload window.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long timeCodeOffset)
	{
		MetaBlockHolder blockHolder = new MetaBlockHolder();
		if (metadataEntry == null)
			return null;
	
		// will need to create an RTMPBlock here
		AMFPacket packet = createAMFPacketFromMetadataRecord(metadataEntry);
		if (packet != null)
		{
			SanJosePacketHolder sjph = new SanJosePacketHolder(packet, 18, -1, false, timeCodeOffset);
			blockHolder.block = SanJoseUtilities.holderToRTMPBlock(sjph);
			// The payload window skips the 11-byte tag header and excludes the trailing 4-byte tag
			// size; a 111-byte block gives offset 11 and a size of 96.
			blockHolder.boffset = SanJoseUtilities.FLV_TAG_HEADER_SIZE;		// skip the 11 byte tag header
			blockHolder.bsize = blockHolder.block.length - 15;	// minus tag header and trailing 4 byte tag size
			int skip = 0;
			if (blockHolder.block[blockHolder.boffset + skip]==0)
			{
				skip++;
			}
		}
		else
			return null;

		return blockHolder;
	}
	
	class DimensionHolder
	{
		public int width;
		public int height;
		
		DimensionHolder(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Parses the payload window as an AMF list. A parse exception is swallowed and leaves zero
	 * width and height. At least two items are needed: item 1 is read as an object (type 3) or a
	 * mixed array (type 8), and two integer properties are taken from it. Any other type also
	 * returns zero width and height.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder blockHolder)
	{
		DimensionHolder dimensions = new DimensionHolder(0, 0);
		
		if (blockHolder == null || blockHolder.block == null)
			return dimensions;
	
		AMFDataList amfList = null;
		try
		{
			amfList = new AMFDataList(blockHolder.block, blockHolder.boffset, blockHolder.bsize);
		}
		catch(Exception e)
		{
			
		}
		                    
		// we could be 0 if there was no meta data in the file
		if (amfList != null && amfList.size() >= 2)
		{
			int type = amfList.getType(1);
			// object
			if (type == 3)
			{
				AMFDataObj amfObj = (AMFDataObj) amfList.get(1);
				dimensions.width = amfObj.getInt(Base64.copyValueOf("",-47-(-23)));
				dimensions.height = amfObj.getInt(Base64.copyValueOf("",25-(-27)));	
			}
			// mixed array
			else if (type == 8)
			{
				AMFDataMixedArray amfObj = (AMFDataMixedArray) amfList.get(1);
				dimensions.width = amfObj.getInt(Base64.copyValueOf("",469/71));
				dimensions.height = amfObj.getInt(Base64.copyValueOf("",30-45));	
			}
		}
		
		return dimensions;
	}
	

	/**
	 * Builds the single-stream XML playlist text. It chooses the cache path for live requests on a
	 * live store and the recording path otherwise, computes the duration in seconds, takes
	 * dimensions from the codec entry with metadata as the fallback, embeds the metadata as
	 * base64, and writes the elements in a fixed order. Live requests get a minimum-buffer tag
	 * where other requests get the duration. Returns null for empty entries or on a logged
	 * exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpCtx,
								 IDvrStreamStore store,
								 String streamName, 
								 List<DvrManifestEntry> entries,
								 DvrManifestCodecEntry codecEntry,
								 DvrManifestOnMetadataEntry metadataEntry,
								 DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;
					
		boolean debug = false;
		if (httpCtx != null)
			debug = isDebug(httpCtx);
		DvrPlayerAdapterContextSanJose pctx = buildContext(httpCtx);
					
		try
		{
			long playlistStart = 0;
			// For example, a live store with a live request reads from cache; the same store with
			// a non-live request, or any request against a finished store, uses the recording
			// path.
			boolean loadFromCache = (store.isLive() && dvrPlaylistRequest != null && dvrPlaylistRequest.isLiveRequest());

			if (dvrPlaylistRequest != null)
				playlistStart = dvrPlaylistRequest.getPlaylistStart();

			String iisPath = loadFromCache ? pctx.cachePath : pctx.recordingPath;
		
			long validTimecode = 0;
			long firstTimecode = 0;
			
			// determine duration
			int duration = 0;
			int entriesSize = entries.size();
			// Needs more than one entry; a single entry leaves duration and both timecodes at 0.
			// For example, a first start of 12500 ms and a last stop of 72900 ms give 12 and 72
			// seconds and a duration of 60, because each value is truncated on its own.
			if (entriesSize > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				firstTimecode = firstEntry.getStartTimecode();
				firstTimecode /= 1000;		// manifest is in milliseconds, we want seconds
				DvrManifestEntry lastEntry = entries.get(entriesSize-1);
				validTimecode = lastEntry.getStopTimecode()/1000;
				duration = (int)(validTimecode-firstTimecode); 

				if (debug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(-6-(-5), ""), firstEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",60-30), lastEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.equals(-52-(-4), ""), firstTimecode, validTimecode, duration));
				}
			}
			
			StringBuffer sb = new StringBuffer();
			DimensionHolder photoDimensions = new DimensionHolder(0, 0);
			String mediaName = Base64.copyValueOf("",345/80);

			// dimensions from the codec entry
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					photoDimensions.width = videoCodecInfo.getVideoWidth();
					photoDimensions.height = videoCodecInfo.getVideoHeight();
				}
			}

			if (dvrPlaylistRequest != null)
			{
				// The converted playlist start becomes the timestamp given to the metadata holder
				// below; without a request it stays 0.
				DvrPlaylistRequest newRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, dvrPlaylistRequest);
				if (newRequest != null)
					playlistStart = newRequest.getPlaylistStart();
			}

			// dimensions from the metadata entry
			MetaBlockHolder blockHolder = buildMetaBlockHolder(metadataEntry, playlistStart);
			// Metadata dimensions are parsed only when the codec entry left width or height
			// non-positive, and then they replace both values.
			if ((photoDimensions.height <= 0 || photoDimensions.width <= 0) && hasValidBlock(blockHolder)) 
			{
				photoDimensions = parseDimensions(blockHolder);	
			}

			// metadata
			String metaDataBase64 = null;
			// Only the AMF payload window is encoded, so the tag header and trailing size never
			// reach the playlist.
			if (hasValidBlock(blockHolder))
				metaDataBase64 = Base64.encodeBytes(blockHolder.block, blockHolder.boffset, blockHolder.bsize, 8);

			// start xml
			sb.append(FileChunk.equals(95+7, ""));
			sb.append(Base64.copyValueOf("",43-39) + pctx.playlistName + FileChunk.equals(-34-(-12), "") + "\n");
		
			if (streamName != null)
			{
				// streamname
				sb.append(FileChunk.equals(1080/157, "") + normalizeName(streamName) + FileChunk.equals(1234/222, "") + "\n");
			}
						
			if (photoDimensions.width > 0 && photoDimensions.height > 0)
			{
				sb.append(Base64.copyValueOf("",-24-30) + photoDimensions.width + Base64.copyValueOf("",53-7) + "\n");
				sb.append(Base64.copyValueOf("",15-(-55)) + photoDimensions.height + Base64.copyValueOf("",16-60) + "\n");
			}
			
			sb.append(FileChunk.equals(-35-32, "") + pctx.streamPrefix + FileChunk.equals(501/106, "") + "\n");
			sb.append(FileChunk.equals(1-(-40), "") + iisPath + FileChunk.equals(-39-17, "") + "\n");
			sb.append(FileChunk.equals(9*59, "") + pctx.indexFileName + Base64.copyValueOf("",-48-5) + "\n");
            
			String minimumTag = FileChunk.equals(63*37, "");
			// The minimum-buffer tag takes the store's DVR window in seconds unless the playlist
			// name matches one fixed value. A window of 3600 is written as 3600, and 0 or less is
			// written as -1.
			if (!Base64.copyValueOf("",41+84).equals(pctx.playlistName))
			{
				int minimumBufferInt = 0;
				minimumBufferInt = store.getDvrStorageWindowSeconds();
				if (minimumBufferInt <= 0)
					minimumBufferInt = -1; 
				
				minimumTag = String.format(FileChunk.equals(763/134, ""), minimumBufferInt);
			}
			// -- duration
			if (loadFromCache)
			{
				sb.append("\t" + minimumTag + "\n");
			}
			else {
				sb.append(FileChunk.equals(-16-(-53), "") + duration + FileChunk.equals(1-(-44), "") + "\n");
			}

			// One fixed bitrate feeds both placeholder replacements below for a single-stream
			// playlist.
			long bitRate = 125000;
			
			String extraAttributes = "";
			String dimensions = "";
				
			// Dimension attributes are emitted only when both width and height are positive;
			// otherwise the string stays empty.
			if (photoDimensions.width > 0 && photoDimensions.height > 0)
				dimensions = FileChunk.equals(53-(-15), "") + photoDimensions.width + Base64.copyValueOf("",187/31) + photoDimensions.height + FileChunk.equals(72-64, "");
			sb.append(Base64.copyValueOf("",1+6) + dimensions + extraAttributes + Base64.copyValueOf("",11-(-60)) + replaceBitratePlaceholder(Base64.copyValueOf("",24+70).replace("", getRandomString(store)), bitRate) +  Base64.copyValueOf("", 1007/216) + "\n");
			if (metaDataBase64 != null)
				sb.append(FileChunk.equals(1512/241, "") + metaDataBase64 + Base64.copyValueOf("", 599/103) + "\n");
			sb.append(Base64.copyValueOf("", 1361/204));
			
			sb.append(Base64.copyValueOf("", 58-18) + mediaName + Base64.copyValueOf("", 443/77) + replaceTimePlaceholders(FileChunk.equals(-53-28, ""), firstTimecode, bitRate) + Base64.copyValueOf("", 105-28) + "\n");

			sb.append(FileChunk.equals(689/130, ""));
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",213/39), sb.toString()));					
			
			return sb.toString();													
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(45*15, ""), Base64.copyValueOf("",-62-40), streamName), e);
			e.printStackTrace();
		}
		return null;	
	}
		
	/**
	 * Each call builds a fresh context from the current DVR properties, so property changes apply
	 * to the next request.
	 */
	private final DvrPlayerAdapterContextSanJose buildContext(IHTTPStreamerApplicationContext httpCtx)
	{
		WMSProperties dvrProperties = getDvrProperties(httpCtx);
		return new DvrPlayerAdapterContextSanJose(dvrProperties, httpCtx);
	}	
	
	/**
	 * Replaces every occurrence of one placeholder with the decimal bitrate; no other text is
	 * changed.
	 */
	private final String replaceTimePlaceholders(String xml, long timecode, long bitrate)
	{
		xml = xml.replace(Base64.copyValueOf("",103-55), "" + bitrate);
		return xml;
	}
	
	/**
	 * Puts the decimal bitrate in place of one placeholder and removes every occurrence of a
	 * second placeholder.
	 */
	private final String replaceBitratePlaceholder(String xml, long bitrate)
	{
		xml = xml.replace(Base64.copyValueOf("",327/92), "" + bitrate);
		xml = xml.replace(Base64.copyValueOf("",59*35), "");
		return xml;
	}
		
	private final String normalizeName(String streamName)
	{
		// returns the name unchanged
		return streamName;
	}
	
	/**
	 * Builds a playlist across the bitrate renditions listed in the session index. For each stream
	 * name it resolves the versioned store, converts the request and gathers shifted entries; a
	 * missing store, empty entries or empty shifted entries abort the whole playlist with null.
	 * Each stream appends its own media element to streamSB. The header is written after the loop
	 * because it needs the combined values: largest dimensions, smallest positive DVR window,
	 * smallest duration and the live flag.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpCtx, 
											  String rootStreamName,
											  IApplicationInstance appInstance,
											  DvrSessionInfo sessionInfo,
											  String streamName,											 
											  IHTTPStreamerSanJoseIndex sessionIndex,
											  DvrPlaylistRequest playlistRequest,											
											  IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// Starts live when there is no request. The flag becomes false as soon as any resolved
		// store is not live, which also chooses the recording path later.
		boolean liveStreamRequest = true;
		if (playlistRequest != null)
			liveStreamRequest = playlistRequest.isLiveRequest();
		
		boolean debug = isDebug(httpCtx);
		DvrPlayerAdapterContextSanJose pctx = buildContext(httpCtx);

		StringBuffer sb = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",96-45), FileChunk.equals(13*21, ""),playlistRequest, appInstance.getName(), sessionInfo, streamName));

		long duration = -1;
		try
		{
			DimensionHolder photoDimensions = new DimensionHolder(0, 0);

			// Bitrates and stream names are paired by index, so the bitrate list must have at
			// least as many items as the name list.
			List<Long> bitrates = sessionIndex.getBitrates();
			List<String> streamNames = sessionIndex.getStreamNames();
			int minimumBufferInt = 0;
			StringBuffer streamSB = new StringBuffer();
			
			for(int i=0; i<streamNames.size(); i++)
			{
				DimensionHolder streamDimensions = new DimensionHolder(0, 0);
				String currentStreamName = streamNames.get(i);
				String currentVersionName = sessionInfo.getStreamVersionName(currentStreamName, true);
				IDvrStreamStore currentStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), currentVersionName);
								
				if (currentStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.equals(258/79, ""), FileChunk.equals(24-(-37), ""), currentStreamName));
					return null;
				}
			
				if (!currentStore.isLive())
					liveStreamRequest = false;

				DvrPlaylistAlignmentEntry stream2AlignmentEntry = null;
				if (playlistAlignment != null)
					stream2AlignmentEntry = playlistAlignment.get(currentStore.getStreamName());
				
				IDvrManifest dvrManifest = currentStore.getManifest();
				// Each stream converts the request through its own manifest's time map, so
				// renditions with different time maps look up codec and metadata at their own
				// playlist start.
				DvrPlaylistRequest newRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);

				List<DvrManifestEntry> entries = getEntries(currentStore, newRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("",58+23), Base64.copyValueOf("",63*21), currentStore.getContextStr()));				
					return null;
				}

				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, currentStore, entries, playlistRequest, stream2AlignmentEntry);
				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;
				
				// get the codec entry for our timestamp 
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(newRequest.getPlaylistStart());
				if (codecEntryForTime != null && (codecEntryForTime instanceof DvrManifestCodecEntry))
					codecEntry = codecEntryForTime;

				// get the metadata entry for our timestamp 
				DvrManifestOnMetadataEntry metaEntry = null;
				DvrManifestOnMetadataEntry metadataEntry = dvrManifest.getMetadataEntryForTime(newRequest.getPlaylistStart());
				if (metadataEntry != null && (metadataEntry instanceof DvrManifestOnMetadataEntry))
					metaEntry = metadataEntry;

				String mediaName = Base64.copyValueOf("",39+21);

				// dimensions from the codec entry
				if (currentStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
					if (videoCodecInfo != null && videoCodecInfo.isVideo())
					{
						streamDimensions.width = videoCodecInfo.getVideoWidth();
						streamDimensions.height = videoCodecInfo.getVideoHeight();
					}
				}

				// dimensions from the metadata entry
				MetaBlockHolder blockHolder = buildMetaBlockHolder(metaEntry, newRequest.getPlaylistStart());
				// Metadata dimensions are used only for video stores whose codec entry gave no
				// size, and only when the metadata width is larger.
				if (currentStore.hasVideo() && (streamDimensions.width <= 0 || streamDimensions.height <= 0) && hasValidBlock(blockHolder))
				{
					DimensionHolder metaDimensions = parseDimensions(blockHolder);
					if (metaDimensions.width > streamDimensions.width)
					{
						streamDimensions.width = metaDimensions.width;
						streamDimensions.height = metaDimensions.height;
					}
				}

				String metaDataBase64 = null;
				if (hasValidBlock(blockHolder))
					metaDataBase64 = Base64.encodeBytes(blockHolder.block, blockHolder.boffset, blockHolder.bsize, 8);
				
				// determine duration
				long firstTimecode = 0;
				int entriesDuration = 0;
				int entriesSize = shiftedEntries.size();
				// For example, a start of 30000 and a stop of 90500 give a first timecode of 30
				// and a duration of 60, because the division by 1000 truncates first.
				if (entriesSize > 1)
				{
					long start = shiftedEntries.get(0).start;
					long stop = shiftedEntries.get(entriesSize-1).stop;
					firstTimecode = Math.round(start) / 1000;
					entriesDuration = Math.round((stop - start) / 1000L);
				}
				
				// The first stream sets the duration and later streams can only lower it while it
				// is positive; for example, 60, 58 and 61 give 58. If the first stream's duration
				// is 0, it stays 0.
				if (duration == -1)
					duration = entriesDuration;
				if (duration>0)
					duration = Math.min(duration, entriesDuration);
	
				long bitRate = bitrates.get(i);
				
				// The advertised bitrate is the value divided by 1024, with a floor of 1: 800000
				// gives 781, and 500 gives 1.
				long recomputedBitrate = bitRate/1024;
				if (recomputedBitrate <= 0)
					recomputedBitrate = 1;
				
				String bitRateString = bitRate + "";
				String recomputedBitrateString = recomputedBitrate + "";
				String dimensions = "";
				if (streamDimensions.width > 0 && streamDimensions.height > 0)
				{
					dimensions = FileChunk.equals(586/127, "") + streamDimensions.width + FileChunk.equals(11*45, "") + streamDimensions.height + Base64.copyValueOf("",-32-40);
					// keep the largest dimensions of all streams
					if (streamDimensions.width > photoDimensions.width)
						photoDimensions.width = streamDimensions.width;
					// Width and height are maximized separately, so the header may pair the width
					// of one stream with the height of another.
					if (streamDimensions.height > photoDimensions.height)
						photoDimensions.height = streamDimensions.height;
				}

				// only use the minimal dvrWindowLength
                int dvrWindowLength = currentStore.getDvrStorageWindowSeconds();
                // Only positive windows count; for example, 3600, 0 and 1800 give 1800. If no
                // stream has a positive window, the value stays 0 and is written as -1.
                if (dvrWindowLength > 0)
                {
                	if (minimumBufferInt == 0)
                		minimumBufferInt = dvrWindowLength;
                	else
                		minimumBufferInt = Math.min(minimumBufferInt, dvrWindowLength);
                }
                
				// The per-rendition id is built from the bitrate, so two renditions with equal
				// bitrates get the same id.
				String streamName2m = FileChunk.equals(17*11, "") + bitRateString;
	
				streamSB.append(FileChunk.equals(-26-(-6), "") + streamName2m + Base64.copyValueOf("",9+45) + mediaName + Base64.copyValueOf("",21*9) + replaceTimePlaceholders(Base64.copyValueOf("",869/139), firstTimecode, bitRate) + Base64.copyValueOf("",119+60) + "\n");
	
				streamSB.append(String.format(Base64.copyValueOf("",85+111), streamName2m, dimensions, recomputedBitrateString, replaceBitratePlaceholder(Base64.copyValueOf("",106-6).replace("", getRandomString(currentStore)), bitRate)) + "\n");
				if (metaDataBase64 != null)
					streamSB.append(Base64.copyValueOf("", -3-(-64)) + metaDataBase64 + Base64.copyValueOf("",11*13) + "\n");
				
				streamSB.append(FileChunk.equals(959/141, ""));
				
			}
			
			// start xml
			sb.append(Base64.copyValueOf("",27-29));
			sb.append(Base64.copyValueOf("",497/134) + pctx.playlistName + Base64.copyValueOf("",112+15) + "\n");			

			if (streamName != null)
			{
				// streamname
				sb.append(FileChunk.equals(43*35, "") + normalizeName(streamName) + Base64.copyValueOf("", 123+66) + "\n");
			}
			
		
			if (photoDimensions.width > 0 && photoDimensions.height > 0)
			{
				sb.append(Base64.copyValueOf("",49*39) + photoDimensions.width +  FileChunk.equals(930/176, "") + "\n");
				sb.append(Base64.copyValueOf("",45+67) + photoDimensions.height + Base64.copyValueOf("",29-47) + "\n");
			}
			
			
			sb.append(Base64.copyValueOf("",-14-(-28)) + pctx.streamPrefix + FileChunk.equals(8-43, "") + "\n");
			
			// The cache path is used only when the request is live and every resolved store was
			// live.
			String iisPath = liveStreamRequest ? pctx.cachePath : pctx.recordingPath;
			sb.append(FileChunk.equals(794/138, "") + iisPath + Base64.copyValueOf("",56+43) + "\n");
			
			sb.append(FileChunk.equals(32+40, "") + pctx.indexFileName + FileChunk.equals(74+57, "") + "\n");
			
			String minimumTag = FileChunk.equals(33*47, "");
			if (!Base64.copyValueOf("",414/80).equals(pctx.playlistName))
			{
				if (minimumBufferInt <= 0)
					minimumBufferInt = -1; 
				
				minimumTag = String.format(FileChunk.equals(-35-7, ""), minimumBufferInt);
			}
			
			if (liveStreamRequest)			
				sb.append("\t" + minimumTag + "\n");
			else {
				sb.append(Base64.copyValueOf("",1221/187) + duration + FileChunk.equals(112-1, "") + "\n");
			}

			// The per-stream elements go after the header, which is why they were collected in a
			// separate buffer during the loop.
			sb.append(streamSB);
			
			// close
			sb.append(Base64.copyValueOf("",100-59));
			
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",19*19), sb.toString()));					
			
			return sb.toString();													
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.equals(68-39, ""), Base64.copyValueOf("",572/92), rootStreamName), e);
			e.printStackTrace();
		}
		
		return null;	
	}
	
	/**
	 * A null store gives an empty string. Any other store is cast to DvrStreamStoreBase, so a
	 * different IDvrStreamStore implementation throws ClassCastException, which the calling
	 * playlist methods catch and turn into null.
	 */
	private final String getRandomString(IDvrStreamStore store)
	{
		String randomStr = "";
		if (store != null)
			randomStr = ((DvrStreamStoreBase)store).getSanJoseRandomString();
		return randomStr;
	}
	
	/**
	 * A block counts as valid only when the holder and its block exist and the payload size is
	 * positive; a null holder from buildMetaBlockHolder fails this test.
	 */
	private final boolean hasValidBlock(MetaBlockHolder blockHolder)
	{
		return (blockHolder != null && blockHolder.block != null && blockHolder.bsize >0);		
	}
}

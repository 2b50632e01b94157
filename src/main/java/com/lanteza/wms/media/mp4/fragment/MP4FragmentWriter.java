/*
 * Builds the boxes (atoms) of fragmented MP4 and DASH output into a byte array the caller
 * supplies, and computes ahead of time how many bytes each box will take. Each writer takes the
 * array, a write position and a context, and returns the position just past what it wrote, so
 * calls chain by passing each result into the next. startAtom reserves an 8-byte size/type header
 * and stopAtom fills it in once the content length is known. The container start/stop pairs store
 * the content start in the context between the two calls. Each get...Size function adds up the
 * same fields its writer emits, so the two must change together. The comments call track type 9
 * video and 8 audio.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static functions and constants, with no instance state; the only state between calls
 * is the context passed to the container start/stop functions.
 */
public class MP4FragmentWriter
{
	/**
	 * Copied byte for byte by writeAtomPlayReadyTrackUUID; getPlayReadySize counts GUIDESIZE for
	 * it, so the size and the written atom agree only if this decodes to 16 bytes.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.copyValueOf("",7*11));
	public static final String DURATION_GUID = "";
	/**
	 * Hex-decoded GUID for the duration uuid atom; writeAtomUUIDDuration decodes its own GUID
	 * string on each call and does not read this field.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.equals(1012/233,""));
	/**
	 * Offset of the 8-byte start time in the duration uuid atom, counted from just after its
	 * 8-byte size/type header: 16 GUID bytes plus 4 version/flag bytes gives 20, matching the
	 * order writeAtomUUIDDuration writes in.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	/**
	 * The 8-byte duration follows the start time, so from the same point it sits at 20 + 8 = 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied into the read-ahead uuid atom by writeAtomUUIDReadAhead; the size functions count
	 * GUIDESIZE bytes for it, so it must decode to 16 bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.equals(59-32,""));
	
	/**
	 * A 4-byte size followed by a 4-byte type; startAtom skips this many bytes and stopAtom later
	 * writes them.
	 */
	public  static final int ATOMHEADERSIZE = 8;
	public  static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of the GUID that follows the header in each uuid atom, used only by the size
	 * arithmetic.
	 */
	public  static final int GUIDESIZE = 16;
	
	/**
	 * Bits of the trun flags word, tested one at a time by getTRUNSize and writeAtomTRUNDASH. Each
	 * of the first two bits adds a single 4-byte field. Each of the other four adds a 4-byte field
	 * per sample.
	 */
	public  static final int MP4_TRUN_DATA_OFFSET = 0x1;
	public  static final int MP4_TRUN_FIRST_FLAGS = 0x4;
	public  static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public  static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public  static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public  static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;
	
	/**
	 * Adds getSize() over every packet to give the mdat payload length; an empty packet list gives
	 * 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mediaSize = 0;
		for(IMP4MediaPacket pkt : media.packets)
		{
			mediaSize += pkt.getSize();
		}
		return mediaSize;
	}

	/**
	 * Same as the two-argument form with the packet payload included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/**
	 * Sizes one moof plus its mdat as written with mfhd, traf, tfhd, a trun holding duration, size
	 * and time offset per sample, sdtp, optional uuid atoms and PlayReady data. Example: three
	 * packets with no default flags, no uuid and no PlayReady data, carrying 1000 payload bytes,
	 * give 8 + 16 + 8 + 16 + 52 + 15 + 1008 = 1123 bytes, or 123 with addDataSize false.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean addDataSize)
	{
		int fragmentSize = 0;
		// The packet count drives both the 12 trun bytes per sample and the one sdtp byte per
		// sample.
		int packetCount = media.packets.size();
		int dataSize = 0;

		// When false, dataSize stays 0, so only the 8-byte mdat header is counted and the payload
		// length is left out.
		if(addDataSize)
		{
			for (IMP4MediaPacket pkt : media.packets)
			{
				dataSize += pkt.getSize();
			}
		}
		
		fragmentSize += ATOMHEADERSIZE;	// moof size(4) + type(4)
		
		// MFHD
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// mfhd size(4) + type(4) + version/flags(4) + sequence number(4)
						
		// TRAF
		fragmentSize += ATOMHEADERSIZE;	// traf size(4) + type(4)
						
		// TFHD
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// tfhd size(4) + type(4) + version/flags(4) + track id(4)
		// A negative tfhdDefaultSampleFlags means the field is absent; writeAtomTFHD uses the same
		// test to set its flag bit and write the extra 4 bytes.
		if(media.tfhdDefaultSampleFlags >= 0)
			fragmentSize += 4;				// default sample flags(4)
						
		// TRUN
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// trun size(4) + type(4) + version/flags(4)
		fragmentSize += 4;					// sample count(4)
		// 12 bytes per sample matches writeAtomTRUN, which writes flags 0xB00 (duration, size and
		// time offset per sample) and no data offset or first-sample flags.
		fragmentSize += packetCount * 12;	// sample durations(4*packet count) + sample sizes(4*packet count) + timestamp offsets(4*packet count)
		
		// SDTP
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount;	// sdtp size(4) + type(4) + version/flags(4) + one byte per packet
		
		// writeAtomUUID writes the two uuid atoms together, so both are counted under the one
		// flag: 44 bytes for the duration atom, and 29 plus 16 per entry for the read-ahead atom.
		if(media.writeUUID)
		{
			// duration UUID
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;	// UUID size(4) + type(4) + GUID(16) + version/flags(4)
			fragmentSize += 16;					// start(8) + duration(8)
			
			// read-ahead UUID
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;	// UUID size(4) + type(4) + GUID(16) + version/flags(4)
			fragmentSize += 1;					// entry count(1)
			// Shifting left by 4 multiplies by 16, one 8-byte start and one 8-byte duration per
			// entry; two entries add 32 bytes.
			fragmentSize += (media.readAheadDurations.length << 4);	// start + duration (8 + 8) per entry
		}
		
		// Add PlayReady Sample Data
		fragmentSize += getPlayReadySize(media.playReadySampleData);
		
		// Packets
		fragmentSize += ATOMHEADERSIZE + dataSize;	// mdat size(4) + type(4)
		
		return fragmentSize;
	}

	/**
	 * Sizes a DASH initialization segment: ftyp, a moov holding mvhd and iods, an mvex with one
	 * trex per track, then a full trak per track with empty sample tables. At least one track must
	 * be non-null, because the reference track is dereferenced straight away.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo)
	{
		int fileSize = 0;
		List<MP4FragmentWriterMedia> allMediaList = null;
		List<MP4FragmentWriterMedia> allStreamMediaList = null;
		MP4FragmentWriterMedia mediaRef = null;
		
		
		// configure all data
		mediaRef = trackVideo;
		// Video is the reference for ftyp, mvhd and iods, with audio used only when there is no
		// video; getSTYPSize and writeAtomSIDX prefer audio instead.
		if(mediaRef == null)
			mediaRef = trackAudio;
		
		allStreamMediaList = new ArrayList<MP4FragmentWriterMedia>();
		// Video is added before audio; a null track is left out, so it adds no trex and no trak.
		if(trackVideo!=null)
			allStreamMediaList.add(trackVideo);
		if(trackAudio!=null)
			allStreamMediaList.add(trackAudio);
		// Both loops walk the same list, so each present track adds exactly one trex and one trak.
		allMediaList = allStreamMediaList;
		
		fileSize += getFTYPSize(mediaRef);							// FTYP atom
		// Containers such as moov, mvex, trak, mdia, minf, dinf and stbl add only their 8-byte
		// header here, because their children are counted one by one.
		fileSize += ATOMHEADERSIZE;									// MOOV atom
		fileSize += getMVHDSize(mediaRef);							// MVHD atom
		fileSize += getIODSSize(mediaRef);							// IODS atom
		
		// Track Header
		fileSize += ATOMHEADERSIZE;									// mvex atom
		for(MP4FragmentWriterMedia media : allMediaList)
			fileSize += getTREXSize(media);							// trex atoms
		for(MP4FragmentWriterMedia media : allStreamMediaList)			// trak atoms
		{
			fileSize += ATOMHEADERSIZE;								// TRAK atom
			fileSize += getTKHDSize(media);		    				// TKHD atom
			fileSize += ATOMHEADERSIZE;								// MDIA atom
			fileSize += getMDHDSize(media);							// MDHD atom
			fileSize += getHDLRSize(media);							// HDLR atom
			fileSize += ATOMHEADERSIZE;								// MINF atom
			fileSize += getVMHDSMHDSize(media);						// VMHD/SMHD atom
			fileSize += ATOMHEADERSIZE;				    			// DINF atom
			fileSize += getDREFSize(media);								// DREF atom
			fileSize += ATOMHEADERSIZE;								// STBL atom
			fileSize += getSTSDSize(media);							// STSD atom
			// Empty sample tables have fixed sizes: 16 bytes each for stts, stsc and stco, and 20
			// for stsz because it has one more zero field.
			fileSize += getSTTSEmpty(media);		    				// STTS atom
			fileSize += getSTSCEmpty(media);		    				// STSC atom
			fileSize += getSTSZEmpty(media);		    				// STSZ atom
			fileSize += getSTCOEmpty(media);		    				// STCO atom
		}
		
		return fileSize;
	}
	
	/**
	 * Size of the prefix written before a moof: the styp, whose length depends on the brand
	 * strings, plus the fixed 44-byte sidx.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo)
	{
		int fileSize = 0;
		
		fileSize += getSTYPSize(trackAudio, trackVideo);					// STYP atom
		fileSize += getSIDXSize(trackAudio, trackVideo);					// SIDX atom
		
		return fileSize;
	}
	
	/**
	 * Sizes a moof covering up to two tracks, video first and then audio, plus the 8-byte mdat
	 * header but none of its payload. Unlike getFragmentSize, each traf counts a 16-byte tfdt and
	 * a trun sized from that track's trunFlags, and no sdtp.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo)
	{
		int moofSize = 0;
		
		// MOOF ATOM
		moofSize += ATOMHEADERSIZE;
		
		// MFHD
		moofSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// mfhd size(4) + type(4) + version/flags(4) + sequence number(4)

		// Two passes pick video and then audio; a null track is skipped entirely, so a
		// single-track fragment gets one traf.
		for(int x=0;x<2;x++)
		{
			MP4FragmentWriterMedia trackData = null;
			switch(x)
			{
				case 0:
					trackData = trackVideo;
					break;
				case 1:
					trackData = trackAudio;
					break;
			}
			
			if(trackData!=null)
			{
				// TRAF
				moofSize += ATOMHEADERSIZE;	// traf size(4) + type(4)
								
				// TFHD
				moofSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// tfhd size(4) + type(4) + version/flags(4) + track id(4)
				if(trackData.tfhdDefaultSampleFlags >= 0)
					moofSize += 4;				// default sample flags(4)
				// tfdt is fixed at 16 bytes; the trun size depends on trunFlags and the number of
				// packets.
				moofSize += getTFDTSize(trackData);
				moofSize += getTRUNSize(trackData);

				if(trackData.writeUUID)
				{
					// duration UUID
					moofSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;	// UUID size(4) + type(4) + GUID(16) + version/flags(4)
					moofSize += 16;					// start(8) + duration(8)
					
					// read-ahead UUID
					moofSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;	// UUID size(4) + type(4) + GUID(16) + version/flags(4)
					moofSize += 1;					// entry count(1)
					moofSize += (trackData.readAheadDurations.length << 4);	// start + duration (8 + 8) per entry
				}
				
				// Add PlayReady Sample Data
				moofSize += getPlayReadySize(trackData.playReadySampleData);
			}
		}
		
		// MDAT atom header
		moofSize += ATOMHEADERSIZE;
		
		return moofSize;
	}
	
	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize: the same atoms for one traf, with the
	 * mdat payload likewise excluded.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int fragmentSize = 0;
						
		fragmentSize += ATOMHEADERSIZE;	// moof size(4) + type(4)
		
		// MFHD
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// mfhd size(4) + type(4) + version/flags(4) + sequence number(4)
						
		// TRAF
		fragmentSize += ATOMHEADERSIZE;	// traf size(4) + type(4)
						
		// TFHD
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// tfhd size(4) + type(4) + version/flags(4) + track id(4)
		if(media.tfhdDefaultSampleFlags >= 0)
			fragmentSize += 4;				// default sample flags(4)
						
		fragmentSize += getTFDTSize(media);
		fragmentSize += getTRUNSize(media);
		
		// UUID
		if(media.writeUUID)
		{
			// duration UUID
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;	// UUID size(4) + type(4) + GUID(16) + version/flags(4)
			fragmentSize += 16;					// start(8) + duration(8)
			
			// read-ahead UUID
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;	// UUID size(4) + type(4) + GUID(16) + version/flags(4)
			fragmentSize += 1;					// entry count(1)
			fragmentSize += (media.readAheadDurations.length << 4);	// start + duration (8 + 8) per entry
		}
		
		// Add PlayReady Sample Data
		fragmentSize += getPlayReadySize(media.playReadySampleData);
		
		// Packets
		fragmentSize += ATOMHEADERSIZE;	// mdat size(4) + type(4)
		
		return fragmentSize;
	}
	
	/**
	 * Sizes the PlayReady uuid atom as 8 header + 16 GUID + 4 version/flags + 4 record count +
	 * getSize(), plus 20 when a key id is present. Example: with a key id and getSize() of 100 the
	 * result is 8 + 16 + 4 + 20 + 4 + 100 = 152; null sample data gives 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int bufferSize = 0;
		
		if(playReadySampleData != null)
		{
			int keySize = 0;
			if(playReadySampleData.getKeyId() != null)
				keySize = 20;
			bufferSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + keySize + 4 + playReadySampleData.getSize();	// uuid atom + playready guid + version & flags + the key (AlgId(3) + IVLen(1) + KeyId(16)) + record count(4) + sample data
		}
		
		return bufferSize;
	}

	/**
	 * Writes nothing and only skips the 8 header bytes; the returned position is where content
	 * starts, and stopAtom needs that same value as startPos to find the header again.
	 */
	public static int startAtom(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		return writePos+ATOMHEADERSIZE;
	}

	/**
	 * Fills in the header that startAtom skipped. The atom begins 8 bytes before startPos, and its
	 * size is the content length plus 8. Example: startAtom at 100 returns 108, and 12 content
	 * bytes bring writePos to 120, so dataSize is 12, the header goes at 100 and the size written
	 * is 20. Only the first 4 bytes of the type string's default-charset encoding are copied; a
	 * string that encodes to fewer bytes makes arraycopy throw.
	 */
	public static void stopAtom(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, String typeString, int startPos)
	{
		// calculate length of block
		int dataSize = writePos - startPos;
		// Works out to startPos - ATOMHEADERSIZE.
		int atomBlock = writePos - dataSize - ATOMHEADERSIZE;
		
		// write size
		BufferUtils.intToByteArray(dataSize+ATOMHEADERSIZE, buffer, atomBlock, 4);
		
		// write type
		System.arraycopy(typeString.getBytes(), 0, buffer, atomBlock+4, 4);
	}
	
	/**
	 * Form that takes the content length from the caller. The header is written 8 bytes before
	 * writePos, so writePos must be the position just after the header, not the end of the
	 * content. This lets the recorded size cover bytes that are not between the header and
	 * writePos.
	 */
	public static void stopAtom(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, String typeString, int startPos, int dataSize)
	{
		// calculate length of block
		int atomBlock = writePos - ATOMHEADERSIZE;
		
		// write size
		BufferUtils.intToByteArray(dataSize+ATOMHEADERSIZE, buffer, atomBlock, 4);
		
		// write type
		System.arraycopy(typeString.getBytes(), 0, buffer, atomBlock+4, 4);
	}

	//////////////////////
	/// MOOF functions ///
	//////////////////////
	
	// MOOF
	public static int writeStartMOOF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		// Stores the content start in ctx; the matching stop function takes it back and passes it
		// as startPos. Container starts and stops are expected to nest, inner atoms closing before
		// outer ones.
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	public static int writeStopMOOF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		// The position taken from ctx must be the one from writeStartMOOF, and writePos must be
		// the end of every child so the filled-in size covers them all.
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, FileChunk.equals(57+40,""), startPos);
		return writePos;
	}
	
	////////////////////
	/// MOOV writers ///
	////////////////////
	
	// MOOV
	public static int writeStartMOOV(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	public static int writeStopMOOV(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		// The moov, trak, mdia, mvex, minf, dinf, stbl, mdat and traf stop functions all work like
		// writeStopMOOF and differ only in the type string they pass to stopAtom.
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",117-68), startPos);
		return writePos;
	}
	
	// TRAK
	public static int writeStartTRAK(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	public static int writeStopTRAK(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, FileChunk.equals(697/214,""), startPos);
		return writePos;
	}
	
	// MDAT
	public static int writeStartMDAT(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		// Either writeStopMDAT form can close this: the first measures the bytes between start and
		// writePos, the second takes an explicit length.
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	// MDIA
	public static int writeStopMDIA(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",5*41), startPos);
		return writePos;
	}
	
	public static int writeStartMDIA(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	// MVEX
	public static int writeStopMVEX(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",48+121), startPos);
		return writePos;
	}
	
	public static int writeStartMVEX(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	// MINF
	public static int writeStopMINF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",11+118), startPos);
		return writePos;
	}
	
	public static int writeStartMINF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	// DINF
	public static int writeStopDINF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, FileChunk.equals(980/222,""), startPos);
		return writePos;
	}
	
	// STBL
	public static int writeStartSTBL(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	public static int writeStopSTBL(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",37*19), startPos);
		return writePos;
	}
	
	public static int writeStartDINF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	// MDAT
	public static int writeStopMDAT(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		// Sizes the mdat from the bytes actually written between writeStartMDAT and writePos.
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",13*31), startPos);
		return writePos;
	}
	
	public static int writeStopMDAT(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, int dataSize)
	{
		// Takes the position from ctx but places the header 8 bytes before writePos, so the caller
		// must pass the position just after the mdat header together with the payload length in
		// dataSize.
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, FileChunk.equals(33*61,""), startPos, dataSize);
		return writePos;
	}
	
	// TRAF
	public static int writeStartTRAF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		writePos = startAtom(buffer, writePos, ctx);
		ctx.pushStartLoc(writePos);
		return writePos;
	}
	
	public static int writeStopTRAF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx)
	{
		int startPos = ctx.popStartLoc();
		
		stopAtom(buffer, writePos, ctx, FileChunk.equals(11+5,""), startPos);
		return writePos;
	}
	
	/**
	 * 12 bytes cover size, type and the 4-byte brand version; the major brand and every compatible
	 * brand add their encoded lengths. Audio is the reference track, falling back to video, and
	 * both null throws NullPointerException. Example: a 4-byte major brand and two 4-byte
	 * compatible brands give 12 + 4 + 8 = 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo)
	{
		MP4FragmentWriterMedia mediaRef;
		int styp_size = 12;							// Size(4) + Type(4) + majorBrandVersion(4)
		
		mediaRef = trackAudio;
		if(mediaRef == null)
			mediaRef = trackVideo;
		
		styp_size += mediaRef.majorBrand.getBytes().length;
		for(int x=0;x<mediaRef.compatibleBrands.length;x++)
		{		
			styp_size += mediaRef.compatibleBrands[x].getBytes().length;
		}
		
		return styp_size;
	}
	
	/**
	 * Writes the major brand, its 4-byte version, then each compatible brand, in the order
	 * getSTYPSize counts them. Like every writer here, it catches any exception, logs it and
	 * returns the position reached so far, without filling in the header; a buffer that is too
	 * small or two null tracks end up this way.
	 */
	public static int writeAtomSTYP(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo)
	{
		MP4FragmentWriterMedia mediaRef;
		String TAG = FileChunk.equals(61*31,"");
		byte[] buffer_string = null;
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			mediaRef = trackAudio;
			if(null == mediaRef)
				mediaRef = trackVideo;
			
			// write major brand
			buffer_string = mediaRef.majorBrand.getBytes();
			System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
			writePos += buffer_string.length;
			BufferUtils.intToByteArray(mediaRef.majorBrandVersion, buffer, writePos, 4);
			writePos += 4;
			
			// write compatible brands
			for(int x=0;x<mediaRef.compatibleBrands.length;x++)
			{		
				buffer_string = mediaRef.compatibleBrands[x].getBytes();
				System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
				writePos += buffer_string.length;
			}
		
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",53+25)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * Same arithmetic as getSTYPSize, but from one given track.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{		
		int ftyp_size = 12 + media.majorBrand.getBytes().length;										// Size(4) + Type(4) + majorBrandVersion(4)
		
		for(int x=0;x<media.compatibleBrands.length;x++)
		{		
			ftyp_size += media.compatibleBrands[x].getBytes().length;
		}
		
		return ftyp_size;
	}
	
	/**
	 * Writes the same body layout as writeAtomSTYP, taken from the one track passed in.
	 */
	public static int writeAtomFTYP(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",124-118);
		byte[] buffer_string = null;
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// write major brand
			buffer_string = media.majorBrand.getBytes();
			System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
			writePos += buffer_string.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, writePos, 4);
			writePos += 4;
			
			// write compatible brands
			for(int x=0;x<media.compatibleBrands.length;x++)
			{		
				buffer_string = media.compatibleBrands[x].getBytes();
				System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
				writePos += buffer_string.length;
			}
		
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(15*55,"")+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * A fixed 44 bytes: 8 header, 4 version/flags, 4 reference id, 4 timescale, 4 earliest time, 4
	 * first offset, 2 reserved, 2 reference count, 4 referenced size, 4 duration and a final
	 * 4-byte word, the version 0, one-reference layout writeAtomSIDX writes.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo)
	{
		return 44;
	}
	
	/**
	 * Writes a sidx with one reference that spans both tracks. Reference id, timescale, first
	 * offset and duration come from audio when present, otherwise from video. If both tracks are
	 * null nothing is written and the header is not filled in, but the returned position still
	 * includes the 8 skipped bytes.
	 */
	public static int writeAtomSIDX(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia trackAudio, MP4FragmentWriterMedia trackVideo, int mediaSize)
	{
		String TAG = Base64.copyValueOf("",16-32);
		int referenceSize = 0;
		// Starting at Long.MAX_VALUE means the first present track's start timecode always
		// replaces it, and any later one replaces it only if smaller: audio at 1000 and video at
		// 990 give 990.
		long starttime = Long.MAX_VALUE;
		MP4FragmentWriterMedia mediaRef = null;
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
		
			// build block
			
			mediaRef = trackAudio;
			if(null == mediaRef)
				mediaRef = trackVideo;
			
			if(null != mediaRef)
			{
				// version/flags
				buffer[writePos] = 0;
				writePos++;
				BufferUtils.intToByteArray(0, buffer, writePos, 3);
				writePos += 3;
				
				// reference id
				BufferUtils.intToByteArray(mediaRef.sidxReferenceId, buffer, writePos, 4);
				writePos += 4;
				
				// timescale
				BufferUtils.longToByteArray(mediaRef.timescale, buffer, writePos, 4);
				writePos += 4;
				
				// referenced size and earliest start time of both streams
				referenceSize = mediaSize;
				// The referenced size is the caller's mediaSize plus each present track's
				// mediaSize: 500 + 2000 + 8000 = 10500.
				if(trackAudio!=null)	
				{
					referenceSize += trackAudio.mediaSize;
					if(trackAudio.startTimecode < starttime)
						starttime = trackAudio.startTimecode;
				}
				
				if(trackVideo != null)
				{
					referenceSize += trackVideo.mediaSize;
					if(trackVideo.startTimecode < starttime)
						starttime = trackVideo.startTimecode;
				}
				BufferUtils.longToByteArray(starttime, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(mediaRef.sidxFirstOffset, buffer, writePos, 4);
				writePos += 4;
				
				// Two reserved zero bytes, then a reference count of 1.
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(1, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(referenceSize, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(mediaRef.duration, buffer, writePos, 4);
				writePos += 4;
				// starttime is reused for the final word. Without video it stays 0. With video, 1
				// << 31 is int arithmetic giving Integer.MIN_VALUE, which sign-extends when ORed
				// into the long, so the top bit of the low 32 bits is set.
				starttime = 0;
				if(trackVideo!=null)	
					starttime |= 1 << 31;
				BufferUtils.longToByteArray(starttime, buffer, writePos, 4);
				writePos += 4;
			
				stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",174/33)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * Version/flags of zero and a 4-byte sequence number, 16 bytes as every moof size function
	 * counts.
	 */
	public static int writeAtomMFHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",29*31);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, writePos, 4);
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",3*63)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * Writes 16 bytes, or 20 when tfhdDefaultSampleFlags is non-negative, the same test the size
	 * functions use.
	 */
	public static int writeAtomTFHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",55*47);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			int flags = 0;
			// Flag 0x20 announces the default sample flags field that follows the track id.
			if(media.tfhdDefaultSampleFlags >= 0)
				flags |= (1<<5);		// default-sample-flags-present
			
			BufferUtils.intToByteArray(flags, buffer, writePos, 3);
			writePos += 3;
			
			// track id
			BufferUtils.intToByteArray(media.trackId, buffer, writePos, 4);
			writePos += 4;
			
			if(media.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buffer, writePos, 4);
				writePos += 4;
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",12+22)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * 8 header + 4 version/flags + a 4-byte entry count of 0.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}
	
	/**
	 * Like the other empty tables, this writes only zero version/flags and a zero entry count,
	 * matching the fixed size its get function returns.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",31*9);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			// entry count
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-7 - -64)+ex.toString());
		}
		return writePos;
	}
	
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}
	
	public static int writeAtomSTSCEmpty(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",44+94);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			// entry count
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-27-32)+ex.toString());
		}
		return writePos;
	}
	
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return 20;
	}
	
	/**
	 * stsz has two zero fields, sample size and sample count, which is why its size is 20 rather
	 * than 16.
	 */
	public static int writeAtomSTSZEmpty(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",-34 - -63);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			BufferUtils.intToByteArray(0, buffer, writePos, 4);	// sample size
			writePos += 4;
			BufferUtils.intToByteArray(0, buffer, writePos, 4);	// sample count
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",298/45)+ex.toString());
		}
		return writePos;
	}
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return 16;
	}
	
	public static int writeAtomSTCOEmpty(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(828/158,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			// entry count
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(35*15,"")+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * 19 = 8 header + 4 version/flags + 7 descriptor payload bytes; a payload of 7 fits in one
	 * length byte, so getDescriptorHeaderSize adds 2, giving 21.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		return 19+getDescriptorHeaderSize(16,7);
	}
	
	/**
	 * Writes one descriptor with tag 0x10 and a 7-byte payload: a 2-byte od_info field and five
	 * profile bytes. The fourth profile byte depends on whether media is non-null and the fifth on
	 * whether mediaRef is, 0xFE when present and 0xFF when null.
	 */
	public static int writeAtomIODS(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, MP4FragmentWriterMedia mediaRef)
	{
		String TAG = FileChunk.equals(818/128,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			//sInitialObjectDescriptor
			writePos = writeDescriptorHeader(buffer, writePos, 0x10, 7);
			
			//----------------------
			int od_info = 0x4f;		// ODID(10) + URLFlag(1) + ReservedForFutureUse(5)
			BufferUtils.intToByteArray(od_info, buffer, writePos, 2);
			writePos += 2;
			buffer[writePos] = (byte)0xFF;	// 255 = No Profile
			writePos++;
			buffer[writePos] = (byte)0xFF;	// 255 = No Profile
			writePos++;
			buffer[writePos] = (byte)(media!=null?0xFE:0xFF);									// Audio Profile (254 = No Compliant Audio)
			writePos++;
			buffer[writePos] = (byte)(mediaRef!=null?0xFE:0xFF);								// Video Profile (254 = No Compliant Video)
			writePos++;
			buffer[writePos] = (byte)0xFF;
			writePos++;

			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",716/138)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * 8 header + 4 version/flags + five 4-byte fields.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return 32;
	}
	
	/**
	 * Writes the track id, three 4-byte fields of 1, then default sample flags.
	 */
	public static int writeAtomTREX(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(122-60,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = 0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			BufferUtils.intToByteArray(media.trackId, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.intToByteArray(1, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.intToByteArray(1, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.intToByteArray(1, buffer, writePos, 4);
			writePos += 4;
			// Default sample flags are 0 for track type 9 and 0x10000 for any other type.
			BufferUtils.intToByteArray((media.trackType==9)?0:0x10000, buffer, writePos, 4);	// 9 = video
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",102-98)+ex.toString());
		}
		return writePos;
	}

	/**
	 * Follows writeAtomTRUNDASH: 16 fixed bytes, 4 more each for the data offset and first-sample
	 * flags, and 4 per packet for each per-sample bit set. Example: flags 0x301 (data offset,
	 * duration and size) with 10 packets give 16 + 4 + 80 = 100.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int trunSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// trun size(4) + type(4) + version/flags(4) + Sample Count(4)

		int flags = media.trunFlags;
		
		if((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunSize += 4;
		
		if((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunSize += 4;
		
		int packetCount = media.packets.size();
		
		if((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunSize += (4*packetCount);		// sample durations(4*packet count)
		
		if((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunSize += (4*packetCount);		// sample size(4*packet count)
		
		if((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunSize += (4*packetCount);		// sample flags(4*packet count)
		
		if((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunSize += (4*packetCount);		// time offsets(4*packet count)

		return trunSize;
	}
	
	// Box size (4) + type (4) + version (0) (4) + CreateTime (4) + ModTime (4)) + TimeScale ( 4) + Duration (4) + Rate (4)  + Volume (2) + reserved( 2) + reserved (8) + rect [ [ a b 0 c d 0 tx ty 1], width, height ] + pre_defined (24) + nextID
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		// 108 bytes for version 0. Any version above 0 widens the creation and modification times
		// from 4 to 8 bytes each and the duration from 4 to 8, giving 120.
		int mvhd_size = 12 + (media.mvhdVersion > 0 ? 16 : 8) + 4 + (media.mvhdVersion > 0 ? 8 : 4) + 4 + 2 + 2 + 4 + 4 + 36 + 24 + 4;
		
		return mvhd_size;
	}
	
	// Box size (4) + type (4) + version (0) (4) + CreateTime (4) + ModTime (4)) + TimeScale ( 4) + Duration (4) + Rate (4)  + Volume (2) + reserved( 2) + reserved (8) + rect [ [ a b 0 c d 0 tx ty 1], width, height ] + pre_defined (24) + nextID
	public static int writeAtomMVHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, int nextTrackId)
	{
		// mvhdVersion sets the version byte and picks the 4- or 8-byte time and duration fields
		// exactly as getMVHDSize does. createTime fills both the creation and modification slots,
		// and nextTrackId is the last field.
		String TAG = FileChunk.equals(701/198,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)media.mvhdVersion;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			if(media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 8);
				writePos += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 8);
				writePos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 4);
				writePos += 4;
			}

			BufferUtils.longToByteArray(media.timescale, buffer, writePos, 4);
			writePos += 4;
			
			if(media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buffer, writePos, 8);
				writePos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buffer, writePos, 4);
				writePos += 4;
			}
			
			// Fixed rate and volume values, then 2 reserved bytes and two zero words.
			BufferUtils.longToByteArray(0x00010000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x0100, buffer, writePos, 2);
			writePos += 2;
			BufferUtils.longToByteArray(0x0000, buffer, writePos, 2);
			writePos += 2;
	
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
	
			// Nine 4-byte matrix values, then six zero pre-defined words before nextTrackId.
			BufferUtils.longToByteArray(0x00010000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			
			BufferUtils.longToByteArray(0x00010000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(nextTrackId, buffer, writePos, 4);
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(53*21,"")+ex.toString());
		}
		return writePos;
	}

	// Box size (4) + type (4) + version/flags (4) + CreateTime + ModTime + TrackID (4) + reserved (4) + Duration + reserved (8) + layer (2) + alternate group (2) + volume (2) + reserved (2) + matrix (36) + width (4) + height (4)
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		// 92 bytes for version 0. A version above 0 adds 8 for the two wider times and 4 for the
		// wider duration, giving 104.
		int tkhd_size = 12 + (media.tkhdVersion > 0 ? 16 : 8) + 4 + 4 + (media.tkhdVersion > 0 ? 8 : 4) + 4 + 4 + 4 + 2 + 2 + 36 + 4 + 4;
		
		return tkhd_size;
	}
	
	// Box size (4) + type (4) + version/flags (4) + CreateTime + ModTime + TrackID (4) + reserved (4) + Duration + reserved (8) + layer (2) + alternate group (2) + volume (2) + reserved (2) + matrix (36) + width (4) + height (4)
	public static int writeAtomTKHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		// tkhdVersion picks the field widths, as in getTKHDSize; the duration field takes
		// trackDuration rather than the movie-level duration.
		String TAG = Base64.copyValueOf("",2+125);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)media.tkhdVersion;
			writePos++;
			
			// Flags start at 0x01 and become 0x07 for video (9) or audio (8); any other track type
			// keeps 0x01.
			int threeByteVal = 0x01;
						
			if(media.trackType == 9 || media.trackType == 8)	// video or audio
				threeByteVal |= ((1<<1)|(1<<2));
			
			BufferUtils.intToByteArray(threeByteVal, buffer, writePos, 3);
			writePos += 3;
			
			if(media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 8);
				writePos += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 8);
				writePos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 4);
				writePos += 4;
			}
			BufferUtils.longToByteArray(media.trackId, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			if(media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, writePos, 8);
				writePos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, writePos, 4);
				writePos += 4;
			}	
			// Three zero words: 8 reserved bytes plus the 2-byte layer and 2-byte alternate group.
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0, buffer, writePos, 4);
			writePos += 4;
	
			// A fixed volume value, then 2 reserved bytes, written for every track type.
			BufferUtils.longToByteArray(0x0100, buffer, writePos, 2);
			writePos += 2;
			BufferUtils.longToByteArray(0x0000, buffer, writePos, 2);
			writePos += 2;
	
			BufferUtils.longToByteArray(0x00010000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00010000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x00000000, buffer, writePos, 4);
			writePos += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, writePos, 4);
			writePos += 4;
			
			if(media.trackType == 9)	// video
			{
				// Width and height are shifted left 16 into 16.16 fixed point, so 1280 becomes
				// 0x05000000; non-video tracks write zeros.
				BufferUtils.longToByteArray(media.trackWidth<<16, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(media.trackHeight<<16, buffer, writePos, 4);
				writePos += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(0, buffer, writePos, 4);
				writePos += 4;
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(3*45,"")+ex.toString());
		}
		return writePos;
	}

	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		// 32 bytes for version 0: 12 + 8 for the times + 4 timescale + 4 duration + 2 + 2. A
		// version above 0 adds 12, giving 44.
		int mdhd_size = 12 + (media.mdhdVersion > 0 ? 16 : 8) + 4 + (media.mdhdVersion > 0 ? 8 : 4) + 2 + 2;
		
		return mdhd_size;
	}
	
	/**
	 * Uses trackTimescale and trackDuration rather than the movie-level values, with the
	 * version-dependent widths of getMDHDSize.
	 */
	public static int writeAtomMDHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(41*27,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)media.mdhdVersion;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			if(media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 8);
				writePos += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 8);
				writePos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, writePos, 4);
				writePos += 4;
			}
			
			BufferUtils.longToByteArray(media.trackTimescale, buffer, writePos, 4);
			writePos += 4;
			
			if(media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, writePos, 8);
				writePos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buffer, writePos, 4);
				writePos += 4;
			}
			BufferUtils.longToByteArray(0x15C7, buffer, writePos, 2);
			writePos += 2;
			BufferUtils.longToByteArray(0x0000, buffer, writePos, 2);
			writePos += 2;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(17*25,"")+ex.toString());
		}
		return writePos;
	}
	
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		// 32 = 8 header + 4 version/flags + 4 pre-defined + 4 handler type + 12 reserved; the name
		// adds its encoded bytes plus a terminating zero. Example: a 12-byte name gives 45.
		int hdlr_size = 32 + (media.componentName.getBytes().length+1);
		
		return hdlr_size;
	}
	
	public static int writeAtomHDLR(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(-66 - -38,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0x0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			
			byte[] buffer_string = null;
			// The handler type string is picked by track type (8, 9, or any other); the size
			// formula counts 4 bytes for it.
			switch(media.trackType)
			{
				case 8:	// audio
					buffer_string = FileChunk.equals(29*23,"").getBytes();
					break;
				case 9:	// video
					buffer_string = Base64.copyValueOf("",93-1).getBytes();
					break;
				default:
					buffer_string = FileChunk.equals(-24+80,"").getBytes();
					break;
			}
			System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
			writePos += buffer_string.length;
			
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
			
			BufferUtils.intToByteArray(0, buffer, writePos, 4);
			writePos += 4;
	
			buffer_string = media.componentName.getBytes();
			System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
			writePos += buffer_string.length;
			
			// The terminator is what the +1 in getHDLRSize counts.
			buffer[writePos] = 0;
			writePos++;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",173/50)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * 12 for header and version/flags, plus 8 for video or 4 for audio: 20 and 16 bytes.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int vmhd_size = 12;
		if(media.trackType == 9)			// video
			vmhd_size += 8;
		else if(media.trackType == 8)		// audio
			vmhd_size += 4;
		return vmhd_size;
	}
	
	/**
	 * Audio (8) gets the shorter header with balance and reserved fields; every other type gets a
	 * graphics mode and three colour values. Both write a flags value of 1.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(1, buffer, writePos, 3);
			writePos += 3;
			
			if(media.trackType == 8)	// audio
			{
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// sound balance
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// reserved
				writePos += 2;
				
				stopAtom(buffer, writePos, ctx, FileChunk.equals(35+109,""), startPos);	// back fill block size
			}
			else
			{
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// Graphics Mode
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// R OpColor value
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// G OpColor value
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// B OpColor value
				writePos += 2;

				stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",19*9), startPos);	// back fill block size
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(43*61,"")+ex.toString());
		}
		return writePos;
	}

	/**
	 * Fixed at 16: header, version/flags, balance and reserved.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int vmhd_size = 16;		// Size(4) + Type(4) + Version/Flags(4) + Audio Balance(2) + Reserved (2)
		return vmhd_size;
	}
	
	/**
	 * Stand-alone audio header with the same layout as the audio branch of writeAtomVMHDSMHD, but
	 * with flags 0.
	 */
	public static int writeAtomSMHD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(-22+55,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			BufferUtils.intToByteArray(0, buffer, writePos, 2);				// sound balance
			writePos += 2;
			BufferUtils.intToByteArray(0, buffer, writePos, 2);				// reserved
			writePos += 2;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(57*31,"")+ex.toString());
		}
		return writePos;
	}

	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		// 28 = outer 8 header + 4 version/flags + 4 entry count + inner 8 header + 4
		// version/flags.
		return 28;
	}
	
	/**
	 * Writes a dref with an entry count of 1 and one nested entry atom that holds only
	 * version/flags with flag value 1.
	 */
	public static int writeAtomDREF(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(3*49,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			// entry count
			BufferUtils.intToByteArray(1, buffer, writePos, 4);
			writePos += 4;

			// The inner atom keeps its own local start position instead of using ctx, so it can be
			// closed before the outer one.
			writePos = startAtom(buffer, writePos, ctx);
			int dref_startPos = writePos;
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(1, buffer, writePos, 3);
			writePos += 3;

			// The inner header is filled in first; both stops use the same writePos because both
			// atoms end there.
			stopAtom(buffer, writePos, ctx, TAG, dref_startPos);	// back fill block size
			stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",64+89), startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(100-69,"")+ex.toString());
		}
		return writePos;
	}

	/**
	 * Returns the full length of a descriptor whose payload is size bytes: 1 tag byte, i length
	 * bytes and the payload, where i is the number of 7-bit groups size needs. Examples: 7 gives
	 * 9, 200 gives 203 (two length bytes), and 0 gives 2.
	 */
	static int getSizeFieldLength(int size)
	{
		int i = 1;
		while((size>>(i*7)) > 0)
			i++;
		return (size+1+i);
	}
	
	/**
	 * The header is the tag byte plus the length bytes: 2 for payloads up to 127, 3 up to 16383
	 * and 4 from 16384, found by taking the extra length bytes out of getSizeFieldLength.
	 */
	static int getDescriptorHeaderSize(int objectType, int objectSize)
	{
		int headerSize = 2;
		try
		{
			int extraSize = (getSizeFieldLength(objectSize) - objectSize - 2);
			while (extraSize > 0)
			{
				headerSize++;
				extraSize--;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(53*7,"")+ex.toString());
		}
		return headerSize;
	}

	/**
	 * Writes the tag, then the high-order 7-bit groups with the 0x80 continuation bit, then the
	 * low 7 bits. Example: size 200 gives extraSize 1 and the bytes tag, 0x81, 0x48.
	 */
	static int writeDescriptorHeader(byte[] buffer, int writePos, int objectTag, int objectSize)
	{
		try
		{
			int extraSize = (getSizeFieldLength(objectSize) - objectSize - 2);
			buffer[writePos] = (byte)objectTag;
			writePos++;
			while(extraSize > 0)
			{
				// For size 200 this is (200 >> 7) | 0x80 = 0x81.
				buffer[writePos] = (byte)((objectSize>>(7*extraSize)) | 0x80);
				extraSize--;
				writePos++;
			}
			buffer[writePos] = (byte)(objectSize & 0x7f);
			writePos++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(-31-45,"")+ex.toString());
		}
		return writePos;
	}

	/**
	 * Sizes the stsd by codec: AVC video (type 9, codec 7), AAC audio (type 8, codec 10) and codec
	 * 2 audio each add one sample entry; anything else is only the 16-byte header and a zero entry
	 * count.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int stsd_size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// STSD size(4) + type(4) + 0/0(4) + entry count(4)
		
		if(media.trackType == 9 && media.trackCodec == 7)	// video, AVC
		{
			int extra_size = 16;
			// 86 bytes for the avc1 entry including its own header, plus an avcC atom when config
			// bytes exist, so 102 without avcC.
			stsd_size += 70+extra_size;
			if(media.trackAVCCBytes != null)
				stsd_size += ATOMHEADERSIZE+media.trackAVCCBytes.length;		// AVCC atom
		}
		else if(media.trackType == 8 && media.trackCodec == 10)	// audio, AAC
		{
			int extra_size = 8;
			// 36 bytes for the mp4a entry including its header, then 12 for the esds header and
			// version/flags.
			stsd_size += 28+extra_size;
			
			extra_size = 12;
			stsd_size += extra_size;
			
			// calculate size for ESD atom
			byte[] configData = media.trackAACConfigBytes;
			// configDataSize is the full length of the decoder-specific descriptor, tag and length
			// bytes included, not the raw config length. With 2 config bytes it is 4, the decoder
			// config descriptor totals 19, the ES descriptor payload is 3 + 19 + 3 = 25 with a
			// 2-byte header, and the stsd is 16 + 36 + 12 + 27 = 91.
			int configDataSize = configData!=null? getSizeFieldLength(configData.length) : 0;
			
			// descriptor header
			stsd_size += getDescriptorHeaderSize(3, 3+getSizeFieldLength(13+configDataSize)+getSizeFieldLength(1));
			
			// descriptor data
			stsd_size += 2;		// ES Stream ID
			stsd_size += 1;		// ES flags
			
			// ESD_DecoderConfigDescriptor
			stsd_size += getDescriptorHeaderSize(4, 13+configDataSize);
			// The decoder config payload is 13 fixed bytes (object type, stream type, 3-byte
			// buffer size, two 4-byte bitrates) plus the decoder-specific descriptor.
			stsd_size += 1;		// object type
			stsd_size += 1;		// stream type = audio
			stsd_size += 3;		// buffer size
			stsd_size += 4;		// max bitrate
			stsd_size += 4;		// avg bitrate
			
			// ESD_DSI_Binary
			if(configData!=null)
			{
				stsd_size += getDescriptorHeaderSize(5, configData.length);
				stsd_size += configData.length;
			}

			// ESD_SLConfigDescriptor
			stsd_size += getDescriptorHeaderSize(6, 1);
			stsd_size += 1;
		}
		else if(media.trackType == 8 && media.trackCodec == 2)	// audio, codec 2
		{
			int extra_size = 8;
			stsd_size += 28+extra_size;
		}
		
		return stsd_size;
	}
	
	/**
	 * Writes an stsd with one sample entry for each of the three supported codec cases and zero
	 * entries otherwise, each producing the byte count getSTSDSize predicts. The nested entry
	 * atoms keep local start positions, and inner atoms are closed before their parents so each
	 * parent's size covers them.
	 */
	public static int writeAtomSTSD(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",5*15);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			if(media.trackType == 9 && media.trackCodec == 7)	// video, AVC
			{
				BufferUtils.intToByteArray(1, buffer, writePos, 4);				// entry count
				writePos += 4;
				
				String videoCodecName = Base64.copyValueOf("",-38 - -46);
				writePos = startAtom(buffer, writePos, ctx);
				int avc1_startPos = writePos;
				
				// Six zero bytes, then data reference index 1.
				BufferUtils.intToByteArray(0, buffer, writePos, 4);				// 0/0
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(1, buffer, writePos, 2);				// data reference index
				writePos += 2;
				// Then 16 bytes of zeros before width and height.
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				
				BufferUtils.intToByteArray(media.trackWidth, buffer, writePos, 2);							// width
				writePos += 2;
				BufferUtils.intToByteArray(media.trackHeight, buffer, writePos, 2);							// height
				writePos += 2;
				
				// Both resolution fields get the same fixed value, then a zero word and a 2-byte
				// value of 1.
				BufferUtils.intToByteArray(0x480000, buffer, writePos, 4);	// horizontal/vertical resolution
				writePos += 4;
				BufferUtils.intToByteArray(0x480000, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.intToByteArray(1, buffer, writePos, 2);
				writePos += 2;
				
				byte[] buffer_string = media.componentName.getBytes();
				// The name field is one length byte plus a 31-byte area; writePos always moves
				// past all 31 bytes, whatever the name length, keeping the entry at 86 bytes.
				buffer[writePos] = (byte)((buffer_string.length & 0xFF));	// length byte of the name
				writePos++;
				System.arraycopy(buffer_string, 0, buffer, writePos, buffer_string.length);
				writePos += 31;			// fixed 31 byte name field
				
				// Depth 24, then a 2-byte value of 0xffff.
				BufferUtils.intToByteArray(24, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(0xffff, buffer, writePos, 2);
				writePos += 2;
				
				// avcC is optional; without it the entry stays 86 bytes, which getSTSDSize assumes
				// too.
				if(media.trackAVCCBytes != null)
				{
					writePos = startAtom(buffer, writePos, ctx);
					int avcc_startPos = writePos;

					// copy avcc configuration
					System.arraycopy(media.trackAVCCBytes, 0, buffer, writePos, media.trackAVCCBytes.length);
					writePos += media.trackAVCCBytes.length;

					stopAtom(buffer, writePos, ctx, Base64.copyValueOf("",40+3), avcc_startPos);	// back fill block size
				}
				stopAtom(buffer, writePos, ctx, videoCodecName, avc1_startPos);	// back fill block size
			}
			else if(media.trackType == 8 && media.trackCodec == 10)	// audio, AAC
			{
				BufferUtils.intToByteArray(1, buffer, writePos, 4);				// entry count
				writePos += 4;
				
				String mp4aAudioCodecName = FileChunk.equals(91+123,"");
				writePos = startAtom(buffer, writePos, ctx);
				int mp4a_startPos = writePos;
				
				BufferUtils.intToByteArray(0, buffer, writePos, 4);				// 0/0
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(1, buffer, writePos, 2);				// data reference index
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, writePos, 2);			// channel count
				writePos += 2;
				BufferUtils.intToByteArray(16, buffer, writePos, 2);			// sample size
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// pre-defined
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// reserved
				writePos += 2;
				// The sample rate goes into 2 bytes followed by 2 zero bytes.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, writePos, 2);				// sample rate
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				
				writePos = startAtom(buffer, writePos, ctx);
				int esds_startPos = writePos;
				
				BufferUtils.intToByteArray(0, buffer, writePos, 4);				// 0/0
				writePos += 4;
				
				//------------------------------------
				// write syntax
				
				// calculate size for ESD atom
				byte[] configData = media.trackAACConfigBytes;
				// Uses the same descriptor arithmetic as getSTSDSize, so the esds matches its
				// precomputed size.
				int configDataSize = configData!=null? getSizeFieldLength(configData.length) : 0;
				
				// descriptor header
				writePos = writeDescriptorHeader(buffer, writePos, 3, 3+getSizeFieldLength(13+configDataSize)+getSizeFieldLength(1));
				
				// descriptor data
				BufferUtils.intToByteArray(media.trackId, buffer, writePos, 2);		// ES Stream ID
				writePos +=2;
				buffer[writePos] = (byte)0;			// ES flags
				writePos += 1;
				
				// ESD_DecoderConfigDescriptor
				writePos = writeDescriptorHeader(buffer, writePos, 4, 13+configDataSize);
				buffer[writePos] = 0x40;		// object type
				writePos += 1;
				buffer[writePos] = 0x15;		// stream type = audio
				writePos += 1;
				BufferUtils.intToByteArray(0, buffer, writePos, 3);		// buffer size
				writePos += 3;
				BufferUtils.intToByteArray(0, buffer, writePos, 4);		// max bitrate
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 4);		// avg bitrate
				writePos += 4;
				
				// ESD_DSI_Binary
				if(configData!=null)
				{
					writePos = writeDescriptorHeader(buffer, writePos, 5, configData.length);
					System.arraycopy(configData, 0, buffer, writePos, configData.length);
					writePos += configData.length;
				}

				// ESD_SLConfigDescriptor
				writePos = writeDescriptorHeader(buffer, writePos, 6, 1);
				// A 1-byte SL config payload, counted above as getSizeFieldLength(1) = 3 with its
				// header.
				buffer[writePos] = 0x02;		// hex 02
				writePos += 1;
				
				//------------------------------------
				
				stopAtom(buffer, writePos, ctx, FileChunk.equals(35*31,""), esds_startPos);	// back fill block size
				// mp4a is closed after esds so its size includes the esds.
				stopAtom(buffer, writePos, ctx, mp4aAudioCodecName, mp4a_startPos);	// back fill block size
			}
			else if(media.trackType == 8 && media.trackCodec == 2)	// audio, codec 2
			{
				BufferUtils.intToByteArray(1, buffer, writePos, 4);				// entry count
				writePos += 4;
				
				String pcmAudioCodecName = Base64.copyValueOf("",117+47);
				writePos = startAtom(buffer, writePos, ctx);
				int pcm_startPos = writePos;
				
				BufferUtils.intToByteArray(0, buffer, writePos, 4);				// 0/0
				writePos += 4;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(1, buffer, writePos, 2);				// data reference index
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, writePos, 2);			// channel count
				writePos += 2;
				// Sample size is 0 here, where the AAC branch writes 16.
				BufferUtils.intToByteArray(0, buffer, writePos, 2);			// sample size
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// pre-defined
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);				// reserved
				writePos += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, writePos, 2);				// sample rate
				writePos += 2;
				BufferUtils.intToByteArray(0, buffer, writePos, 2);
				writePos += 2;
				
				stopAtom(buffer, writePos, ctx, pcmAudioCodecName, pcm_startPos);	// back fill block size
			}
			else
			{
				// Any other type/codec pair gives a 16-byte stsd with entry count 0, as
				// getSTSDSize returns.
				BufferUtils.intToByteArray(0, buffer, writePos, 4);				// entry count
				writePos += 4;
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",209/48)+ex.toString());
		}
		return writePos;
	}

	/**
	 * trun whose fields follow media.trunFlags, matching getTRUNSize. Durations are timecode
	 * differences between consecutive packets, with the last one measured to lastTimecode, and
	 * time offsets come from getCTTS. Neither is scaled by timescaleAdjust, unlike writeAtomTRUN.
	 * dataOffset is written only when its flag bit is set.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, long dataOffset)
	{
		String TAG = Base64.copyValueOf("",482/71);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			
			int flags = media.trunFlags;
			
			// Only the low 24 bits of trunFlags fit in the flags field.
			BufferUtils.intToByteArray(flags, buffer, writePos, 3);
			writePos += 3;
			
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, writePos, 4);
			writePos += 4;
			
			int sampleDuration = 0;
			int seq = 0;
			
			if((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(dataOffset, buffer, writePos, 4);
				writePos += 4;
			}
			
			if((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// When enabled, the first-sample flags are written as 0.
				BufferUtils.intToByteArray(0, buffer, writePos, 4);
				writePos += 4;
			}
			
			for(seq=0;seq<packetCount;seq++)
			{
				long duration = 0;
				// Example: timecodes 0, 40 and 80 with lastTimecode 120 give durations 40, 40, 40;
				// a lastTimecode earlier than the final packet's timecode makes the last duration
				// negative.
				if(seq == packetCount-1)
					duration = media.lastTimecode-media.packets.get(seq).getTimecode();
				else
					duration = media.packets.get(seq+1).getTimecode() - media.packets.get(seq).getTimecode();

				int sampleSize = media.packets.get(seq).getSize();
				long timeOffset = media.packets.get(seq).getCTTS();
				// When enabled, per-sample flags are written as 0 for every sample.
				int sampleFlags = 0;
				
				sampleDuration+= duration;
				
				if((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, buffer, writePos, 4);
					writePos += 4;
				}
				 
				if((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, buffer, writePos, 4);
					writePos += 4;
				}
				 
				if((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, writePos, 4);
					writePos += 4;
				}
				 
				if((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(timeOffset, buffer, writePos, 4);
					writePos += 4;
				}
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(47 - -4,"")+ex.toString());
		}
		return writePos;
	}

	/**
	 * Fixed-layout trun without a data offset, giving the 12 bytes per packet that getFragmentSize
	 * counts.
	 */
	public static int writeAtomTRUN(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(196/33,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags

			buffer[writePos] = (byte)0;
			writePos++;
			
			// 0xB00 = 0x800 | 0x200 | 0x100: time offset, size and duration per sample.
			BufferUtils.intToByteArray(0xB00, buffer, writePos, 3);
			writePos += 3;
			
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, writePos, 4);
			writePos += 4;
	
			int sampleDuration = 0;
			int seq = 0;
			for(seq=0;seq<packetCount;seq++)
			{
				long duration = 0;
				if(seq == packetCount-1)
					duration = media.lastTimecode-media.packets.get(seq).getTimecode();
				else
					duration = media.packets.get(seq+1).getTimecode() - media.packets.get(seq).getTimecode();

				// Converts packet timecode units by timescaleAdjust, and the time offset is scaled
				// the same way: a difference of 40 with an adjustment of 90 becomes 3600.
				duration *= media.timescaleAdjust;
				
				int sampleSize = media.packets.get(seq).getSize();
				
				long timeOffset = media.packets.get(seq).getCTTS();
				timeOffset *= media.timescaleAdjust;
				
				sampleDuration+=duration;
				
				BufferUtils.longToByteArray(duration, buffer, writePos, 4);
				writePos += 4;
				 
				BufferUtils.intToByteArray(sampleSize, buffer, writePos, 4);
				writePos += 4;
				 
				BufferUtils.longToByteArray(timeOffset, buffer, writePos, 4);
				writePos += 4;
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(82+115,"")+ex.toString());
		}
		return writePos;
	}

	/**
	 * sdtp with one byte per packet after version/flags; the number of entries is not stored and
	 * follows from the atom size.
	 */
	public static int writeAtomSDTP(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(20-49,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			int packetCount = media.packets.size();
			for(int seq=0;seq<packetCount;seq++)
			{
				// Packets with frameType 1 get 36 and every other packet gets 20.
				long sampleFlags = (media.packets.get(seq).getFrameType() == 1) ? 36 : 20;
				
				BufferUtils.longToByteArray(sampleFlags, buffer, writePos, 1);
				writePos += 1;
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(-26-25,"")+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * 8 header + 4 version/flags + a 4-byte decode time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return 16;
	}

	/**
	 * Version 0 tfdt, so startTimecode is written in 4 bytes.
	 */
	public static int writeAtomTFDT(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(52+45,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// build block
			
			// version/flags
			buffer[writePos] = (byte)0;
			writePos++;
			BufferUtils.intToByteArray(0, buffer, writePos, 3);
			writePos += 3;
			
			BufferUtils.longToByteArray(media.startTimecode, buffer, writePos, 4);
			writePos += 4;
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.equals(1672/242,"")+ex.toString());
		}
		return writePos;
	}
	
	// PlayReady Writers
	
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		// Writes the GUID, version 0, the option flags, an optional key block, the record count,
		// then each sample-data fragment in order. media.playReadySampleData must be non-null;
		// getPlayReadySize counts the same fields.
		String TAG = Base64.copyValueOf("",49+112);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// UUID
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, writePos, PLAYREADY_GUID_BYTES.length);
			writePos += PLAYREADY_GUID_BYTES.length;
			
			// Version, 0
			buffer[writePos] = 0x00;
			writePos += 1;
			
			byte[] keyIdBytes = media.playReadySampleData.getKeyId();
			// Bit 1 marks a key block and bit 2 subsample data: with a key id and subsamples the
			// flags are 3.
			int guidFlags = (keyIdBytes==null?0:1) + (media.playReadySampleData.isSubSamples()?2:0);
			
			// Options Flag
			BufferUtils.intToByteArray(guidFlags, buffer, writePos, 3);
			writePos += 3;
			
			if(keyIdBytes!=null)
			{
				int algId = media.playReadySampleData.getAlgorithmId();
				int ivSize = media.playReadySampleData.getIvLen();
				
				// A 3-byte algorithm id and a 1-byte IV length, followed by the key id bytes: 20
				// bytes when the key id is 16 long.
				BufferUtils.intToByteArray(algId, buffer, writePos, 3);
				writePos += 3;
				BufferUtils.intToByteArray(ivSize, buffer, writePos, 1);
				writePos += 1;
				System.arraycopy(keyIdBytes, 0, buffer, writePos, keyIdBytes.length);
				writePos += keyIdBytes.length;
			}
			
			int recordCount = media.playReadySampleData.getCount();
			BufferUtils.intToByteArray(recordCount, buffer, writePos, 4);
			writePos += 4;
			
			// getPlayReadySize adds getSize() for these records, so the sizes agree only if it
			// equals the total fragment length copied here.
			for(PacketFragment frag : media.playReadySampleData.getFragments())
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), buffer, writePos, frag.getLen());
				writePos += frag.getLen();
			}

			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",793/232)+ex.toString());
		}
		return writePos;
	}

	///////////////////////////////////////////
	/// UUID GUID Extended Feature Functions //
	///////////////////////////////////////////
	
	public static int writeAtomUUID(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		// Writes the duration atom and then the read-ahead atom, the pair the size functions count
		// under writeUUID.
		try
		{
			writePos = writeAtomUUIDDuration(buffer, writePos, ctx, media);
			writePos = writeAtomUUIDReadAhead(buffer, writePos, ctx, media);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",541/118)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * Version 1 atom with an 8-byte start and an 8-byte duration: 8 + 16 + 4 + 16 = 44 bytes. The
	 * GUID is decoded from a local string on each call rather than taken from DURATION_GUID_BYTES.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = Base64.copyValueOf("",53*31);
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// UUID
			byte[] UUID_GUID_BYTES = BufferUtils.decodeHexString(Base64.copyValueOf("",43-1));
			System.arraycopy(UUID_GUID_BYTES, 0, buffer, writePos, UUID_GUID_BYTES.length);
			writePos += UUID_GUID_BYTES.length;
			
			// Version
			buffer[writePos] = 0x01;
			writePos += 1;
			
			// Options Flag
			int guidFlags = 0;
			BufferUtils.intToByteArray(guidFlags, buffer, writePos, 3);
			writePos += 3;
			
			// Start + Duration
			BufferUtils.longToByteArray(media.startTimecode, buffer, writePos, 8);
			writePos += 8;
			BufferUtils.longToByteArray(media.duration, buffer, writePos, 8);
			writePos += 8;

			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",17+104)+ex.toString());
		}
		return writePos;
	}
	
	/**
	 * Version 1 atom with a 1-byte entry count and 16 bytes per entry: 29 + 16n bytes, as the size
	 * functions count.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int writePos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		String TAG = FileChunk.equals(37*61,"");
		try
		{
			writePos = startAtom(buffer, writePos, ctx);
			int startPos = writePos;
			
			// UUID
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, writePos, READ_AHEAD_GUID_BYTES.length);
			writePos += READ_AHEAD_GUID_BYTES.length;
			
			// Version
			buffer[writePos] = 0x01;
			writePos += 1;
			
			// Options Flag
			int guidFlags = 0;
			BufferUtils.intToByteArray(guidFlags, buffer, writePos, 3);
			writePos += 3;
			
			// The count comes from readAheadDurations, and readAheadStartTimes is read with the
			// same indices, so it must have at least as many elements.
			int readAheadItemCount = media.readAheadDurations.length;
			
			// Sample Count
			BufferUtils.intToByteArray(readAheadItemCount, buffer, writePos, 1);
			writePos += 1;
			
			// Start + Duration
			for(int x=0;x<readAheadItemCount;x++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[x], buffer, writePos, 8);
				writePos += 8;
				BufferUtils.longToByteArray(media.readAheadDurations[x], buffer, writePos, 8);
				writePos += 8;
			}
			
			stopAtom(buffer, writePos, ctx, TAG, startPos);	// back fill block size
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.copyValueOf("",-40-39)+ex.toString());
		}
		return writePos;
	}
}

/*
 * Writes QuickTime-style atom files through a RandomAccessFile and reopens existing ones so media
 * can be appended. Each atom is opened by startAtom, which leaves an eight-byte zero placeholder,
 * and closed by stopAtom, which seeks back and patches size and type, so nested atoms must be
 * closed innermost first. Containers that span several calls keep their start offsets on the
 * QTWriterContext stack through pushStartLoc and popStartLoc. For appending, loadForAppend copies
 * the existing MOOV into the temporary file and parses it in the OPEN pass; flushForAppend later
 * reparses each track in the CLOSE pass.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * All members are static, so the class keeps no state of its own. Every position it relies on
 * lives either in the RandomAccessFile pointers or in the QTWriterContext that is passed in.
 */
public class QTWriterUtils
{
	/**
	 * Action codes for the loadForAppendParse methods. OPEN runs while the existing file is loaded
	 * and reads durations, sample counts, descriptions and the chunk table. CLOSE runs from
	 * flushForAppend and registers the sync, size, composition-offset and chunk-offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Size of the copy buffer that loadForAppend uses when it moves the existing MOOV atom into
	 * the temporary file: 49152 bytes per read.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 0xC000;

	public QTWriterUtils()
	{
	}

	/**
	 * Closes an atom that startAtom opened. startLoc is the first byte after the eight-byte
	 * placeholder, and the current pointer is taken as the end of the body, so length counts body
	 * bytes only. The header is patched in place and the pointer goes back to the end of the body.
	 * The context work buffer must hold at least 16 bytes. Errors are logged and swallowed, so a
	 * caller cannot tell a failed patch from a good one.
	 */
	public static void stopAtom(RandomAccessFile newFile, QTWriterContext qtContext, String atomType, long startLoc)
	{
		try
		{
			long pos = newFile.getFilePointer();
			// Example: a 20-byte body started at offset 100 leaves pos at 120 and length at 20.
			// The 32-bit header is then written at 92 with size 28.
			long length = (pos - startLoc);

			byte tmp[] = qtContext.getWorkBuffer();

	    	// A 32-bit size field counts header plus body. A body larger than 0xFFFFFFFF minus 8
	    	// therefore needs the 64-bit form: size 1, type, then an eight-byte size. That header
	    	// is 16 bytes, eight more than the placeholder reserved.
	    	if (length+8 > 0xFFFFFFFFL) {
	    		
	    		// seek back to the type field of the atom header
	    		newFile.seek(pos - length - 16 + 4);
	    		
	    		// pos - length - 16 + 4 equals startLoc - 12. That is the type field of the
	    		// eight-byte atom sitting directly in front of the placeholder, and its eight
	    		// bytes are what the 16-byte header would overwrite.
	    		byte[] typearray = new byte[4];
	    		newFile.read(typearray, 0, 4);
	    		
	    		// This default is kept if decoding the four bytes with the named charset throws,
	    		// and the type comparison below then runs against it.
	    		String actualAtomType = Base64.copyValueOf("", 15 * 39);
	    		
	    		try {
	    			actualAtomType = new String(typearray, FileChunk.equals(3 * 47, ""));
	    		} catch(Exception e){}
	    	
	    		// After the four-byte read the pointer is at startLoc - 8. Stepping back eight
	    		// more lands at startLoc - 16, the start of the preceding atom, so the 16-byte
	    		// header ends exactly at startLoc.
	    		newFile.seek(newFile.getFilePointer() - 8);
	    		
	    		// The preceding atom is only overwritten when its type matches one of two accepted
	    		// strings. writeNewFileHeader places the empty atom from writeAtomWIDE right
	    		// before the MDAT placeholder so this path can be taken for MDAT.
	    		if (actualAtomType.equals(Base64.copyValueOf("", 80 + 121)) || actualAtomType.equals(FileChunk.equals(48 + 18, ""))) {
					// set size=1 which indicates 64-bit box size
					BufferUtils.intToByteArray((int)1, tmp, 0, 4);
					// set atomtype
					System.arraycopy(atomType.getBytes(), 0, tmp, 4, 4);
					// set 64-bit size
					BufferUtils.longToByteArray(length+16, tmp, 8, 8);
					
					// The header runs from startLoc - 16 to startLoc, and the 64-bit size is
					// length + 16, body plus the 16-byte header. Example: a 5,000,000,000-byte
					// body is given size 5,000,000,016.
					newFile.write(tmp, 0, 16);

					// seek to end
					newFile.seek(newFile.getFilePointer() + length);					
	    		} else {
	    			
	    			// seek to end
					newFile.seek(newFile.getFilePointer() + length + 16);
	    			
	    			// On this path no header is written at all: the placeholder stays zero and
	    			// only a warning with the type found is logged. The pointer still returns to
	    			// the end of the body (startLoc - 16 + length + 16).
	    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", -3 + 121)+qtContext.getOutPath()+FileChunk.equals(49 * 53, "")+actualAtomType);
	    		}
			} else {
				// seek back to start of length of atom
				newFile.seek(pos - length - 8);				
				
				// set 32-bit size of atom
				BufferUtils.intToByteArray((int)(length+8), tmp, 0, 4);
				// set atomtype
				System.arraycopy(atomType.getBytes(), 0, tmp, 4, 4);

				// Size and type overwrite the placeholder. Exactly four bytes of atomType are
				// copied, so the type string must encode to at least four bytes.
				newFile.write(tmp, 0, 8);

				// seek to end
				newFile.seek(newFile.getFilePointer() + length);				
			}
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 358 / 92)+qtContext.getOutPath()+Base64.copyValueOf("", 19 * 45)+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Reserves an eight-byte zero header at the current position and returns the offset just after
	 * it, which is the value stopAtom expects as startLoc. On failure it logs the error and
	 * returns 0.
	 */
	public static long startAtom(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		long loc = 0;
		
		try
		{
			// Eight zero bytes: the size and type fields that stopAtom patches later.
			newFile.writeLong(0);
			loc = newFile.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(41 * 29, "")+qtContext.getOutPath()+FileChunk.equals(660 / 218, "")+e.toString());
			e.printStackTrace();
		} 
		
		return loc;
	}

	/**
	 * The body is the major brand string, its 32-bit version and each compatible brand string,
	 * written back to back with getBytes. The atom type is supplied only when stopAtom closes the
	 * atom.
	 */
	public static void writeAtomFTYP(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);
			
			newFile.write(qtContext.getMajorBrand().getBytes());
			newFile.write(BufferUtils.intToByteArray(qtContext.getMajorBrandVersion()));

			String[] compatibleBrands = qtContext.getCompatibleBrands();
			
			// Compatible brands follow one another with no separator and no count, so the atom
			// size alone tells a reader how many there are.
			for(int i=0; i<compatibleBrands.length; i++)
			{
				newFile.write(compatibleBrands[i].getBytes());
			}

			stopAtom(newFile, qtContext, FileChunk.equals(41 + 84, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-5 - 3, "")+qtContext.getOutPath()+FileChunk.equals(728 / 141, "")+e.toString());
		}
	}
	
	/**
	 * Writes an atom with an empty body, eight bytes in all. writeNewFileHeader calls it
	 * immediately before writeStartMDAT, so these are the eight bytes that stopAtom and
	 * writeAppendMDAT reuse when MDAT needs a 16-byte header.
	 */
	public static void writeAtomWIDE(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);
			
			stopAtom(newFile, qtContext, Base64.copyValueOf("", 19 * 37), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -52 - -10)+qtContext.getOutPath()+FileChunk.equals(782 / 233, "")+e.toString());
		}
	}
	
	/**
	 * Opens the MDAT atom. Its start stays on the context stack until writeStopMDAT pops it, so
	 * every start pushed after this one must be popped first.
	 */
	public static void writeStartMDAT(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			qtContext.pushStartLoc(startAtom(newFile, qtContext));
			// Here the file pointer equals the value just pushed, the first byte of MDAT data, and
			// it is stored as the media data location.
			qtContext.setMdatLocation(newFile.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-7 - -48, "")+qtContext.getOutPath()+Base64.copyValueOf("", 837 / 171)+e.toString());
		}
	}
	
    /**
     * Patches the size of the MDAT that loadForAppend found, after new media was added at its end.
     * loadForAppend truncated the file right after MDAT, so the current pointer is MDAT's new end.
     * The pointer is saved first and restored last so later writes continue at the end of the
     * file. Without an MDAT atom in the context, only the seek back happens.
     */
    public static void writeAppendMDAT(RandomAccessFile newFile, QTWriterContext qtContext) {
        try {
			// save current position
            long tmploc = newFile.getFilePointer();
        	
            QTAtom mdatAtom = qtContext.getMdatAppendAtom();
            if (mdatAtom != null) {
            	// getOffset is the atom start; loadForAppend adds header and data size to it to
            	// find MDAT's end. tmpsize is therefore the total size including the existing
            	// header. Example: offset 40 and pointer 1040 give 1000.
            	long tmpsize = tmploc - mdatAtom.getOffset();

	            // A header longer than eight bytes already has size 1, type and a 64-bit size.
	            // Only the eight bytes at offset + 8 change.
	            if (mdatAtom.getHeaderSize() > 8) {  // this is 64-bit mdat, rewrite header
		        	// seek to mdat data size
		            newFile.seek(mdatAtom.getOffset()+8);
		
		            byte tmp[] = new byte[8];	            
		            BufferUtils.longToByteArray(tmpsize, tmp, 0, 8);
		            newFile.write(tmp);
	            } else {
	            	// 32-bit mdat can't handle it all, rewrite header and set size=1
	            	if (tmpsize > 0xFFFFFFFFL) {
	            		
	            		// seek to the type field of the atom header
	            		newFile.seek(mdatAtom.getOffset()-4);
	            		
	            		// offset - 4 is the type field of the eight-byte atom right before MDAT.
	            		// As in stopAtom, that atom is reused only if its type matches one of two
	            		// accepted strings.
	            		byte[] typearray = new byte[4];
	            		newFile.read(typearray, 0, 4);
	            		
	            		String actualAtomType = FileChunk.equals(1024 / 218, "");
	            		
	            		try {
	            			actualAtomType = new String(typearray, Base64.copyValueOf("", 93 + 57));
	            		} catch(Exception e){}
	
	            		byte tmp[] = new byte[16];
	            		
	            		// seek to start of length of atom
	            		newFile.seek(newFile.getFilePointer()-8);

	            		if (actualAtomType.equals(Base64.copyValueOf("", 709 / 146)) || actualAtomType.equals(Base64.copyValueOf("", 41 * 25))) {
							// set size=1 which indicates 64-bit box size
							BufferUtils.intToByteArray((int)1, tmp, 0, 4);
							// set atomtype
							System.arraycopy(FileChunk.equals(126 + 16, "").getBytes(), 0, tmp, 4, 4);
							// set 64-bit size
							BufferUtils.longToByteArray(tmpsize+8, tmp, 8, 8);
							// These 16 bytes start at offset - 8 and end at offset + 8: size 1,
							// type, and a 64-bit size of tmpsize + 8, because the header now
							// begins eight bytes earlier. Example: tmpsize 5,000,000,000 is
							// written as 5,000,000,008.
							newFile.write(tmp, 0, 16);
	            		} else {	            			
	            			// If the preceding atom may not be reused, the old 32-bit size stays
	            			// in place and only a warning is logged.
	            			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 740 / 163)+qtContext.getOutPath()+FileChunk.equals(6 - 21, "")+actualAtomType);
	            		}
	            	} else {
		            	// seek to mdat data size
		            	newFile.seek(mdatAtom.getOffset());
		            	
		            	byte tmp[] = new byte[4];
		            	// Four bytes are enough here because tmpsize was just checked against
		            	// 0xFFFFFFFF.
		            	BufferUtils.longToByteArray(tmpsize, tmp, 0, 4);
		            	newFile.write(tmp);	            		
	            	}           	
	            }	
            }
            	
            // return to saved position
            newFile.seek(tmploc);
        } catch(Exception e) {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -24 - 42)+qtContext.getOutPath()+FileChunk.equals(616 / 170, "")+e.toString());
        }
    }
	
	/**
	 * Pops the top of the stack, which must be the MDAT start pushed by writeStartMDAT.
	 * flushForNew calls it after the context has written its buffered media, so the size covers
	 * all samples.
	 */
	public static void writeStopMDAT(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			stopAtom(newFile, qtContext, FileChunk.equals(-24 - 52, ""), qtContext.popStartLoc());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(36 + 28, "")+qtContext.getOutPath()+FileChunk.equals(32 - 57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes the MOOV start. writeStopMOOV pops it after every TRAK atom has been closed.
	 */
	public static void writeStartMOOV(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			qtContext.pushStartLoc(startAtom(newFile, qtContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(692 / 129, "")+qtContext.getOutPath()+FileChunk.equals(5 * 7, "")+e.toString());
		}
	}
	
	public static void writeStopMOOV(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			// By this point every TRAK start pushed after MOOV has been popped by writeStopTRAK,
			// so the top of the stack is the MOOV start.
			stopAtom(newFile, qtContext, Base64.copyValueOf("", 33 * 19), qtContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(24 - 26, "")+qtContext.getOutPath()+Base64.copyValueOf("", 1407 / 214)+e.toString());
		}
	}
	
	/**
	 * Writes the movie header from the context. Version 0 uses 32-bit times and duration; version
	 * 1 uses 64-bit ones. The highest version used is recorded in the context so writeMOOVAtom can
	 * warn about it. Creation and modification time both take the context time.
	 */
	public static void writeAtomMVHD(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			int version = 0;		// write as 32-bit	

			long startLoc = startAtom(newFile, qtContext);
			
			long now = qtContext.getTime();
			
			long duration = qtContext.getDuration();
			
			// Example: a duration of 4294967296 in movie timescale units does not fit an unsigned
			// 32-bit field, so version 1 is chosen; 4294967295 still fits version 0.
			if (duration >= 4294967296L)	// if higher than MAXUINT32 force use of 64-bit
				version = 1;
			qtContext.updateHighestAtomVersion(version);
					
				
			// AtomVersionSizeFlags
			newFile.write(version);		// version
			// write(int) emits only the low byte, so version becomes one byte followed by three
			// flag bytes.
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			if (version > 0) {
				// TimeCreated
				newFile.write(BufferUtils.longToByteArray(now)); // time created
	
				// Modify time.
				newFile.write(BufferUtils.longToByteArray(now)); // modification time
	
				// timescale
				newFile.write(BufferUtils.intToByteArray((int) qtContext.getTimescale()));		
			
				// Duration
				newFile.write(BufferUtils.longToByteArray(duration)); // duration
			} else {
				// TimeCreated
				newFile.write(BufferUtils.longToByteArray(now, 4)); // time created
	
				// Modify time.
				newFile.write(BufferUtils.longToByteArray(now, 4)); // modification time
	
				// timescale
				newFile.write(BufferUtils.intToByteArray((int) qtContext.getTimescale()));		
			
				// Duration
				newFile.write(BufferUtils.longToByteArray(duration, 4)); // duration
			}

			// rate
			newFile.write(BufferUtils.intToByteArray(0x00010000));
			
			// volume and reserved
			newFile.write(BufferUtils.intToByteArray(0x0100, 2));
			// The 0x0100 before this is volume 1.0 in 8.8 fixed point. These two bytes and the
			// next eight are reserved, and the 0x00010000 before them is rate 1.0 in 16.16.
			newFile.write(BufferUtils.intToByteArray(0x0000, 2));

			// Reserved
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));

			// matrix[]
			newFile.write(BufferUtils.intToByteArray(0x00010000));
			// The nine words form the identity matrix. 0x00010000 is 1.0 in 16.16 for the scale
			// entries, and 0x40000000 is 1.0 in the 2.30 form used for the last column.
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0x00010000));
			newFile.write(BufferUtils.intToByteArray(0));
			
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0x40000000));
			
			// pre_defined
			newFile.write(BufferUtils.intToByteArray(0));
			// Six zero words of pre_defined space come before next_track_ID.
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			
			// next_track_ID
			newFile.write(BufferUtils.intToByteArray(qtContext.getNextTrackId()));
            
			// The body is 100 bytes for version 0 and 112 for version 1, giving atom sizes of 108
			// and 120. loadForAppendParseMOOV reads the timescale back at offset 12 or 20 of this
			// body.
			stopAtom(newFile, qtContext, FileChunk.equals(1077 / 163, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 20 + 89)+qtContext.getOutPath()+FileChunk.equals(-11 - -31, "")+e.toString());
		}
	}
	
	/**
	 * Pushes the TRAK start. writeStopTRAK must match it after the same track's MDIA atom is
	 * closed.
	 */
	public static void writeStartTRAK(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			qtContext.pushStartLoc(startAtom(newFile, qtContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(308 / 47, "")+qtContext.getOutPath()+Base64.copyValueOf("", 63 * 25)+e.toString());
		}
	}
	
	public static void writeStopTRAK(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(newFile, qtContext, Base64.copyValueOf("", 912 / 183), qtContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 12 - 8)+qtContext.getOutPath()+FileChunk.equals(188 / 56, "")+e.toString());
		}
	}
	
	/**
	 * Writes the track header. Duration is taken from the track in the movie timescale, and the
	 * track ID written is trackIdx + 1, so the first written track gets ID 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track, int trackIdx)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);

			long now = qtContext.getTime();
			
			// Unlike MDHD, the track header states duration in movie timescale units, so the track
			// converts its length using the context timescale.
			long duration = track.getDuration(qtContext.getTimescale());
			
			int version = 0;	// write as 32-bit
			
			if (duration >= 4294967296L)	// if higher than MAXUINT32 force use of 64-bit
				version = 1;
			qtContext.updateHighestAtomVersion(version);

			// VersionFlags	
			newFile.write(version);		// version

			// Flag 0x01 is set for every track. Video and audio tracks also get 0x02 and 0x04,
			// while other track types keep only 0x01.
			int flags = 0x01;

			if(track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACKTYPE_AUDIO)
				flags |= 0x06;

			newFile.write(BufferUtils.intToByteArray(flags,3)); // flags

			if (version > 0) {
				// TimeCreated
				newFile.write(BufferUtils.longToByteArray(now)); // time created
	
				// Modify time.
    			newFile.write(BufferUtils.longToByteArray(now)); // modification time

				// Track id.
				newFile.write(BufferUtils.intToByteArray(trackIdx+1));		

				// Reserved
				newFile.write(BufferUtils.intToByteArray(0));
	
				// duration
				newFile.write(BufferUtils.longToByteArray(duration)); // duration
			} else {
				// TimeCreated
				newFile.write(BufferUtils.longToByteArray(now, 4)); // time created
	
				// Modify time.
    			newFile.write(BufferUtils.longToByteArray(now, 4)); // modification time

				// Track id.
				newFile.write(BufferUtils.intToByteArray(trackIdx+1));		

				// Reserved
				newFile.write(BufferUtils.intToByteArray(0));
	
				// duration
				newFile.write(BufferUtils.longToByteArray(duration, 4)); // duration
			}

			// Reserved bytes
			newFile.write(BufferUtils.intToByteArray(0));
			// With the word before, these three zero words cover eight reserved bytes plus the
			// 16-bit layer and alternate group fields.
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));

			// volume and reserved
			newFile.write(BufferUtils.intToByteArray(0x0100, 2));
			// The 0x0100 before this is volume 1.0 in 8.8 fixed point and is written for every
			// track type. These are the two reserved bytes after it.
			newFile.write(BufferUtils.intToByteArray(0x0000, 2));
			
			// Matrix
			newFile.write(BufferUtils.intToByteArray(0x00010000));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));

			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0x00010000));
			newFile.write(BufferUtils.intToByteArray(0));

			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0x40000000));

			// Width.
			if(track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO)
			{
				// Width and height go out as 16.16 fixed point by shifting left 16. For example,
				// 1280 becomes 0x05000000 and 720 becomes 0x02D00000.
				int width  = track.getWidth();
				int height = track.getHeight();
				
				newFile.write(BufferUtils.intToByteArray(width << 16));

				// And height.
				newFile.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				// Tracks that are not video carry zero width and height; loadForAppendParseTRAK
				// ignores such zeros when reading them back.
				newFile.write(BufferUtils.intToByteArray(0));
				newFile.write(BufferUtils.intToByteArray(0));
			}

			// The body is 84 bytes for version 0 and 96 for version 1. Width sits at offset 76 or
			// 88, the offsets loadForAppendParseTRAK seeks to.
			stopAtom(newFile, qtContext, FileChunk.equals(-62 - 4, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(31 + 99, "")+qtContext.getOutPath()+Base64.copyValueOf("", 592 / 182)+e.toString());
		}
	}
	
	public static void writeStartMDIA(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			qtContext.pushStartLoc(startAtom(newFile, qtContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-55 - -56, "")+qtContext.getOutPath()+FileChunk.equals(13 * 17, "")+e.toString());
		}
	}
	
	public static void writeStopMDIA(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(newFile, qtContext, FileChunk.equals(503 / 96, ""), qtContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 24 - 18)+qtContext.getOutPath()+Base64.copyValueOf("", 21 * 7)+e.toString());
		}
	}
	
	/**
	 * Writes the media header in the track's own timescale, unlike TKHD, which uses the movie
	 * timescale. The version is chosen by the same 2^32 rule.
	 */
	public static void writeAtomMDHD(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			int version = 0;	// write as 32-bit
				
			long startLoc = startAtom(newFile, qtContext);

			long now = qtContext.getTime();
			
			// With no argument, the duration is in the track timescale, matching the timescale
			// written below.
			long duration = track.getDuration();

			if (duration >= 4294967296L)	// if higher than MAXUINT32 force use of 64-bit
				version = 1;
			
			qtContext.updateHighestAtomVersion(version);
			
			// VersionFlags	
			newFile.write(version);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			if (version > 0) {
				// TimeCreated
				newFile.write(BufferUtils.longToByteArray(now)); // time created
	
				// Modify time.
				newFile.write(BufferUtils.longToByteArray(now)); // modification time

				// timescale
				newFile.write(BufferUtils.intToByteArray((int) track.getTimescale()));		
			
				// Duration
				newFile.write(BufferUtils.longToByteArray(duration)); // duration
			} else {
				// TimeCreated
				newFile.write(BufferUtils.longToByteArray(now, 4)); // time created
	
				// Modify time.
				newFile.write(BufferUtils.longToByteArray(now, 4)); // modification time

				// timescale
				newFile.write(BufferUtils.intToByteArray((int) track.getTimescale()));		
			
				// Duration
				newFile.write(BufferUtils.longToByteArray(duration, 4)); // duration
			}
	
			// A fixed packed value fills the 16-bit language field and two zero bytes end the
			// body. The body is 24 bytes for version 0 and 36 for version 1, the layout
			// loadForAppendParseMDIA reads back.
			newFile.write(BufferUtils.intToByteArray(0x15c7,2));    // Language
			newFile.write(BufferUtils.intToByteArray(0,2));

			stopAtom(newFile, qtContext, Base64.copyValueOf("", 46 + 57), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 32 - 58)+qtContext.getOutPath()+Base64.copyValueOf("", 508 / 165)+e.toString());
		}	
	}
	
	/**
	 * Writes the handler atom: version and flags, a zero pre-defined word, a four-byte handler
	 * subtype chosen by track type, twelve reserved bytes and a NUL-terminated name.
	 * loadForAppendParseMDIA reads the subtype back at offset 8, where it is written here.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			// Reserved
			newFile.write(BufferUtils.intToByteArray(0));

			// Any track type other than video or audio gets the default subtype. Strings are
			// written with getBytes, so each must be exactly four bytes for the reserved fields to
			// land at the right offsets.
			switch(track.getTrackType())
			{
				case QTWriterContextTrack.TRACKTYPE_VIDEO:
				{
					newFile.write(Base64.copyValueOf("", 181 / 35).getBytes());
					break;
				}
				case QTWriterContextTrack.TRACKTYPE_AUDIO:
				{
					newFile.write(FileChunk.equals(648 / 105, "").getBytes());
					break;
				}
				default:
				{
					newFile.write(FileChunk.equals(580 / 88, "").getBytes());
					break;
				}
			}
			
			// Reserved
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));
			newFile.write(BufferUtils.intToByteArray(0));

			// The name string is written with getBytes and ended by a single zero byte, as the
			// handler name field expects.
			newFile.write(FileChunk.equals(517 / 105, "").getBytes());
			newFile.write(0);		// terminating NULL
			stopAtom(newFile, qtContext, FileChunk.equals(532 / 144, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 42 - 35)+qtContext.getOutPath()+Base64.copyValueOf("", -57 - 7)+e.toString());
		}	
	}
	
	public static void writeStartMINF(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			qtContext.pushStartLoc(startAtom(newFile, qtContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 11 + 30)+qtContext.getOutPath()+Base64.copyValueOf("", 46 + 4)+e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(newFile, qtContext, Base64.copyValueOf("", 21 * 13), qtContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 31 * 13)+qtContext.getOutPath()+FileChunk.equals(-58 - -24, "")+e.toString());
		}
	}
	
	/**
	 * Sound media header: version and flags, then a 16-bit balance of 0 and two reserved bytes,
	 * for a 12-byte atom.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			// Balance and Reserved
			newFile.write(BufferUtils.intToByteArray(0,2));
			newFile.write(BufferUtils.intToByteArray(0,2));
			
			stopAtom(newFile, qtContext, FileChunk.equals(67 + 36, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-32 - 27, "")+qtContext.getOutPath()+FileChunk.equals(-19 - -31, "")+e.toString());
		}
	}
	
	/**
	 * Video media header: flags 1, a zero graphics mode and three zero opcolor components, for a
	 * 20-byte atom.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);
			
			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0x00000001,3)); // flags

            // Graphics mode and opcolor.
			newFile.write(BufferUtils.intToByteArray(0,2));
			newFile.write(BufferUtils.intToByteArray(0,2));
			newFile.write(BufferUtils.intToByteArray(0,2));
			newFile.write(BufferUtils.intToByteArray(0,2));

			stopAtom(newFile, qtContext, FileChunk.equals(-17 - 25, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(15 - -61, "")+qtContext.getOutPath()+Base64.copyValueOf("", 380 / 98)+e.toString());
		}		
	}

    /**
     * Null media header written for data tracks. Its body holds only version and flags, so the
     * atom is 12 bytes.
     */
    public static void writeAtomMINFNMHD(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
    	try
    	{
    		long startLoc = startAtom(newFile, qtContext);

    		// VersionFlags	
    		newFile.write(0);		// version
    		newFile.write(BufferUtils.intToByteArray(0,3)); // flags
			
    		stopAtom(newFile, qtContext, FileChunk.equals(5 * 11, ""), startLoc);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-65 - 38, "")+qtContext.getOutPath()+FileChunk.equals(53 * 35, "")+e.toString());
    	}	
	}
	
	/**
	 * Builds three nested atoms in one call. The outer one holds a middle one with version, flags
	 * and an entry count of 1, and that holds an inner one whose body is only version 0 with flags
	 * 1. They must be closed innermost first, because each stopAtom takes the current pointer as
	 * the end of its body.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);
			long start2 = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			// Entry count
			newFile.write(BufferUtils.intToByteArray(1));

			long start3 = startAtom(newFile, qtContext);

			// VersionFlags
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(1,3)); // flags
			
			// Resulting sizes: inner 12 bytes, middle 28 and outer 36.
			stopAtom(newFile, qtContext, FileChunk.equals(204 / 38, ""),start3);
			stopAtom(newFile, qtContext, Base64.copyValueOf("", 1 + 31),start2);
			stopAtom(newFile, qtContext, FileChunk.equals(1 - -13, ""),startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 769 / 120)+qtContext.getOutPath()+FileChunk.equals(759 / 120, "")+e.toString());
		}	
	}
	
	public static void writeStartSTBL(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			qtContext.pushStartLoc(startAtom(newFile, qtContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 49 + 112)+qtContext.getOutPath()+Base64.copyValueOf("", -30 - -45)+e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(newFile, qtContext, FileChunk.equals(947 / 142, ""), qtContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 473 / 144)+qtContext.getOutPath()+FileChunk.equals(977 / 205, "")+e.toString());
		}
	}	

	public static void writeAtomSTSD(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track, int trackIdx)
	{
		try
		{
			byte tmp[]= null;
			String compressorName;
			long startLoc = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags
			
			// number of entries
			newFile.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			// i becomes the data reference index written into each sample entry as i + 1.
			int i = 0;
			
			Iterator<QTWriterContextTrackCodecConfig> codecConfigs = track.getCodecConfigs().iterator();
			
			while(codecConfigs.hasNext())
			{
				// i advances at the end of the loop body for each config that reaches it. Null and
				// pre-formatted configs skip it through continue. Configs with a sample type not
				// handled below still advance it, even though they write no entry.
				QTWriterContextTrackCodecConfig ccInfo = codecConfigs.next();

				// A null config writes nothing and does not count toward the index.
				if(ccInfo == null)
					continue;
				
				if(ccInfo.isPreFormatted())
				{
					// pre-formatted entries do not advance the index
					newFile.write(ccInfo.getBytes());
					continue;
				}
				else if(track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// Sample types 3 and 4 write one minimal entry for each data type of the
					// config: six reserved bytes and a 16-bit index. The data type string becomes
					// the atom type, so several data types produce several entries that share one
					// index.
					Iterator<String> hintDataTypeList = ccInfo.getDataTypes().iterator();
					
					while(hintDataTypeList.hasNext())
					{
						String dataType = hintDataTypeList.next();
						
						long startLoc2 = startAtom(newFile, qtContext);
						
						newFile.write(BufferUtils.intToByteArray(0x0));			// reserved
						newFile.write(BufferUtils.intToByteArray(0x0,2));
						newFile.write(BufferUtils.intToByteArray(i + 1,2));		// Write the index.

						stopAtom(newFile, qtContext, dataType, startLoc2);
					}					
				}
				else if(track.getSampleType() == 0)
				{
					// Sample type 0 is what extractH264CodecInfoFromStream sets, and what
					// loadForAppendParseSTBL sets for one of its five description types. It writes
					// a visual sample entry with the config's width and height, then a nested atom
					// holding the raw H.264 codec config bytes.
					String streamType = FileChunk.equals(74 + 19, "");
					long startLoc2 = 0L;
					
					startLoc2 = startAtom(newFile, qtContext);

		            // Six reserved bytes (a 4-byte zero and a 2-byte zero) and then the 16-bit
		            // data reference index. Every entry kind in this method begins with this
		            // header.
		            newFile.write(BufferUtils.intToByteArray(0));			// reserved
					newFile.write(BufferUtils.intToByteArray(0,2));
					newFile.write(BufferUtils.intToByteArray(i + 1,2));		// Write the index.
		            newFile.write(BufferUtils.intToByteArray(0,2));			// video encoding version
		            newFile.write(BufferUtils.intToByteArray(0,2));			// video encoding revision level
		            newFile.write(BufferUtils.intToByteArray(0));			// video encoder vendor 
		            newFile.write(BufferUtils.intToByteArray(0));			// reserved
		            newFile.write(BufferUtils.intToByteArray(0));			// reserved
		            
		            newFile.write(BufferUtils.intToByteArray(ccInfo.getVideoWidth(),2));
		            newFile.write(BufferUtils.intToByteArray(ccInfo.getVideoHeight(),2));

		            // horizontal resolution: 4 bytes
		            newFile.write(BufferUtils.intToByteArray(0x00480000));

		            // vertical resolution: 4 bytes
		            newFile.write(BufferUtils.intToByteArray(0x00480000));

		            // reserved: 4 bytes
		            newFile.write(BufferUtils.intToByteArray(0));

		            // reserved: 2 bytes
		            newFile.write(BufferUtils.intToByteArray(1,2));

		            // compressorname: 32 bytes
					compressorName = Base64.copyValueOf("", 228 / 36);
                    // The 32-byte compressor name field is a counted string: byte 0 holds the
                    // length and the name follows, with the rest left zero. A name over 31 bytes
                    // makes arraycopy throw.
                    tmp = new byte[32];
                    tmp[0] = (byte)(0xFF & (compressorName.length()));
                    System.arraycopy(compressorName.getBytes(), 0, tmp, 1, compressorName.length());
                    newFile.write(tmp);
                    
		            // color depth: 2 bytes
		            newFile.write(BufferUtils.intToByteArray(0x0018,2));

		            // reserved: 2 bytes
		            newFile.write(BufferUtils.intToByteArray(0xffff,2));

		    		// The codec config atom is opened after the fixed fields and closed before the
		    		// sample entry, so both sizes come out right.
		    		long avccLoc = startAtom(newFile, qtContext);

		    		byte[] codecConfig = ccInfo.getH264CodecConfig();
		    		newFile.write(codecConfig);
		    		
		    		stopAtom(newFile, qtContext, FileChunk.equals(45 * 23, ""),avccLoc);

		            /* stop the atom */
		            stopAtom(newFile, qtContext, streamType,startLoc2);
				}
				else if(track.getSampleType() == 1)
				{
					// Sample type 1 comes from extractAACCodecInfoFromStream. It writes an audio
					// sample entry followed by a nested elementary stream descriptor atom built
					// from the AAC config.
					String streamType = FileChunk.equals(51 + 15, "");
					
					long startLoc2 = startAtom(newFile, qtContext);

					newFile.write(BufferUtils.intToByteArray(0));			// reserved
					newFile.write(BufferUtils.intToByteArray(0,2));
					newFile.write(BufferUtils.intToByteArray(i + 1,2));		// Write the index
					newFile.write(BufferUtils.intToByteArray(0,2));			// version
					newFile.write(BufferUtils.intToByteArray(0,2));			// revision
					newFile.write(BufferUtils.intToByteArray(0));			// vendor
					newFile.write(BufferUtils.intToByteArray(ccInfo.getAudioChannelCount(),2));	// Number Channel and Channel Num
					newFile.write(BufferUtils.intToByteArray(16,2));		// Compression Bits and Compression Num
					newFile.write(BufferUtils.intToByteArray(ccInfo.getAudioSampleRate(),2));
					newFile.write(BufferUtils.intToByteArray(0,2));			// sample rate
					// The config's sample rate fills one 16-bit field. The track timescale with
					// the two zero bytes after it forms a 32-bit 16.16 value whose integer part is
					// the timescale; for example, 44100 becomes 0xAC440000.
					newFile.write(BufferUtils.intToByteArray((int)track.getTimescale(),2));
					newFile.write(BufferUtils.intToByteArray(0,2));			// reserved 2

		            long esdsLoc = startAtom(newFile, qtContext);
		            newFile.write(BufferUtils.intToByteArray(0));			// reserved 3
		            
    				byte[] spc = ccInfo.getAACCodecConfig();
    				// spcLen is the full size of the decoder-specific info descriptor: tag, length
    				// bytes and body. It is 0 when there is no AAC config, and that descriptor is
    				// then left out.
    				int spcLen = spc != null?sizeOfDescriptor(spc.length):0;

    				// The ES descriptor body is 3 bytes of ES_ID and flags, the whole
    				// DecoderConfig descriptor and the whole one-byte SL config descriptor.
    				// Example with a 2-byte AAC config: spcLen is 4, the DecoderConfig body is 17
    				// and its descriptor 19, the SL descriptor is 3, so lengthOfESmain is 25.
    				int lengthOfESmain  = 3 + sizeOfDescriptor(13 + spcLen) + sizeOfDescriptor(1);

    				writeDescriptor(newFile, 3, lengthOfESmain);

    				// ES_ID/Flags:
    				newFile.write(BufferUtils.intToByteArray(trackIdx + 1,2));
    				newFile.write(0);

    				// DecoderConfig:
    				writeDescriptor(newFile, 4, 13 + spcLen);

    				//objectType
    				newFile.write(0x40);
    				
    				//streamType
    				newFile.write(0x15);

    				//bufferSizeDB
    				newFile.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(),3));

    				// Thirteen DecoderConfig body bytes are objectType, streamType, the 3-byte
    				// buffer size and these two 32-bit rates. The remaining spcLen bytes are the
    				// specific info descriptor.
    				newFile.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));  // max rate
    				newFile.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));  // avg rate

    				if(spc != null)
    				{
    					// Tag 5 carries the raw AAC config bytes. Its size matches the spcLen
    					// counted above because both derive from spc.length.
    					writeDescriptor(newFile, 5, spc.length);
    					newFile.write(spc);
    				}

    				// A tag 6 descriptor with one body byte ends the ES descriptor, matching the
    				// sizeOfDescriptor(1) counted in lengthOfESmain.
    				writeDescriptor(newFile, 6, 1);
    				newFile.write(0x02);

					// The descriptor atom is closed before the sample entry that contains it.
					stopAtom(newFile, qtContext, Base64.copyValueOf("", 682 / 100),esdsLoc);
					stopAtom(newFile, qtContext, streamType, startLoc2);
				}
				else if(track.getSampleType() == 2)
				{
					// Sample type 2 comes from extractMP3CodecInfoFromPacket. It writes a plain
					// audio sample entry with the channel count, a zero sample size and a rate
					// taken from the config, with no nested atom.
					String streamType = FileChunk.equals(45 * 49, "");
					
					long startLoc2 = startAtom(newFile, qtContext);

					newFile.write(BufferUtils.intToByteArray(0));			// reserved
					newFile.write(BufferUtils.intToByteArray(0,2));
					newFile.write(BufferUtils.intToByteArray(i + 1,2));		// Write the index
					newFile.write(BufferUtils.intToByteArray(0,2));			// version
					newFile.write(BufferUtils.intToByteArray(0,2));			// revision
					newFile.write(BufferUtils.intToByteArray(0));			// vendor
					newFile.write(BufferUtils.intToByteArray(ccInfo.getAudioChannelCount(),2));	// Number Channel and Channel Num
					newFile.write(BufferUtils.intToByteArray(0,2));			// Compression Bits and Compression Num
					newFile.write(BufferUtils.intToByteArray(0,2));			// packet size
					newFile.write(BufferUtils.intToByteArray(0,2));			// sample rate
					// The config sample rate followed by two zero bytes is a 16.16 rate; for
					// example, 48000 becomes 0xBB800000.
					newFile.write(BufferUtils.intToByteArray(ccInfo.getAudioSampleRate(),2));
					newFile.write(BufferUtils.intToByteArray(0,2));			// reserved 4

					stopAtom(newFile, qtContext, streamType, startLoc2);
				}
				
				// Add a new index.
				i++;
			}
			// Closed last, after every sample entry and all their nested atoms.
			stopAtom(newFile, qtContext, FileChunk.equals(31 * 53, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(7 - 45, "")+qtContext.getOutPath()+Base64.copyValueOf("", 586 / 160)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the full byte count of a descriptor whose body is dLen bytes: one tag byte, one
	 * length byte for each 7 bits dLen needs, and the body. Examples: dLen 0 gives 2, 1 gives 3,
	 * 127 gives 129, and 128 needs two length bytes and gives 131.
	 */
	static int sizeOfDescriptor(int dLen)
	{
		int i = 1;
		
		while ((dLen >> (7 * i) ) > 0)
			i++;

		return dLen + 1 + i;
	}

	/**
	 * Writes a descriptor tag and its length with 7 bits per byte, most significant first, with
	 * bit 7 set on every byte except the last. val is the number of continuation bytes, which is
	 * sizeOfDescriptor's length byte count minus one. Only the header is written; the caller must
	 * then write exactly dLen body bytes.
	 */
	static void writeDescriptor(RandomAccessFile newFile, int tag, int dLen)
	{
		try
		{
			int val = sizeOfDescriptor(dLen) - dLen -2;

			newFile.write(tag);

			while (val > 0)
			{
				// write(int) keeps only the low eight bits, so higher bits of the shifted length
				// drop out while bit 7 stays set. Example: dLen 200 gives 0x81 here and 0x48 from
				// the final byte.
				newFile.write(0x80 | (dLen >> (7 * val)));
				val--;
			}
			newFile.write(dLen & 0x7F);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-43 - -24, "")+e.toString());
		}
	}		

	/**
	 * Writes the time-to-sample table, 8-byte entries of sample count and delta. In append mode,
	 * the last entry from the existing file may be stretched so the existing part lasts as long as
	 * the existing movie header said.
	 */
	public static void writeAtomSTTS(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version			
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			QTWriterContextTrackSTTS sttsInfo = track.getSTTS();

			byte[] newBlock = null;
			int addedItemCount = 0;

			// All three conditions are required: append mode, existing samples, and existing STTS
			// blocks that can be edited.
			if (qtContext.isAppend() && track.getAppendSampleCount() > 0 && sttsInfo.getAppendBlockCount() > 0)
			{							
				long srcDuration = track.getAppendDuration();
				// Converts the existing movie duration from movie timescale to track timescale,
				// multiplying before dividing to keep precision. Example: 5000 at a timescale of
				// 1000 with a 44100 track timescale gives 220500.
				long appendDuration = qtContext.getAppendDuration() * track.getTimescale() / qtContext.getTimescale();
				// any positive difference is added to the duration of the last appended sample
				long dtsDiff = appendDuration-srcDuration;
				
				// A negative gap, where the track is longer than the movie, is ignored.
				if (dtsDiff < 0)
					dtsDiff = 0;
				
				if (dtsDiff > 0) {
					// get last block number
					int lastBlockNumber = sttsInfo.getAppendBlockCount()-1;

					// Existing blocks were inserted from index 0 upward during OPEN parsing. Index
					// getAppendBlockCount() - 1 is therefore the last existing block, and its last
					// entry covers the final existing sample.
					byte[] lastBlock = sttsInfo.getBlock(lastBlockNumber);
					// Entries are 8 bytes, so the last one starts at (count - 1) * 8. For example,
					// a 32768-byte block holds 4096 entries and its last starts at 32760.
					int lastBlockItemCount = lastBlock.length / 8;
	
					long sampleCount = BufferUtils.byteArrayToLong(lastBlock, (lastBlockItemCount-1)<<3, 4);
					long sampleDuration = BufferUtils.byteArrayToLong(lastBlock, ((lastBlockItemCount-1)<<3)+4, 4);

					// Example: a last entry of (10 samples, delta 1000) with a gap of 300 becomes
					// (9, 1000) plus a new (1, 1300), adding one entry. A last entry of (1, 1000)
					// is changed in place to (1, 1300).
					if (sampleCount > 1) {
						// split the last entry so the last sample gets its own entry
						addedItemCount++;
						newBlock = new byte[lastBlock.length+8];
						System.arraycopy(lastBlock, 0, newBlock, 0, lastBlock.length);
						
						BufferUtils.longToByteArray(sampleCount-1L, newBlock, ((lastBlockItemCount-1)<<3)+0, 4);

						BufferUtils.longToByteArray(1L, newBlock, (lastBlockItemCount<<3)+0, 4);
						BufferUtils.longToByteArray(sampleDuration+dtsDiff, newBlock, (lastBlockItemCount<<3)+4, 4);
					} else { // write duration for last sample in last block	
						// newBlock is the same array as the held block here, so the change is made
						// directly in the holder's data.
						newBlock = lastBlock;
						
						BufferUtils.longToByteArray(sampleDuration+dtsDiff, newBlock, ((lastBlockItemCount-1)<<3)+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(39 - 18, "")+qtContext.getOutPath()+FileChunk.equals(685 / 202, "")+srcDuration+""+appendDuration+""+dtsDiff+""+track.getTrackType());
            }
		
			// Then they write the number of entries. 
			int itemCount = sttsInfo.getItemCount() + sttsInfo.getAppendCount() + addedItemCount;	// number of entries for each sample

			// The entry count is the new entries plus the existing ones plus 1 when the last
			// existing entry was split.
			if(itemCount > 0)
			{   
				newFile.write(BufferUtils.intToByteArray(itemCount)); 	// number of entries				

				int blocks = sttsInfo.getBlockCount();
				int appendBlocks = sttsInfo.getAppendBlockCount();
				
				for(int i = 0; i < blocks; i++)
				{
					byte[] buf = sttsInfo.getBlock(i);
					
					if(buf != null)
					{
						// The adjusted block replaces the last existing block. Every other block,
						// including the newly recorded ones, is written as stored.
						if (newBlock != null && i == appendBlocks-1) {
							newFile.write(newBlock);
						} else {
							newFile.write(buf);
						}
					}
				}
			}
			else
			{
				// An empty table still carries its count field, which gives a 16-byte atom.
				newFile.write(BufferUtils.intToByteArray(0)); 	// 0 entries				
			}

			stopAtom(newFile, qtContext, FileChunk.equals(481 / 99, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(29 - 37, "")+qtContext.getOutPath()+FileChunk.equals(562 / 85, "")+e.toString());
		}	
	}

	
	/**
	 * Writes sample-to-chunk entries of 12 bytes each (first chunk, samples per chunk, description
	 * index) from existing and new blocks in block order. The count is written even when it is
	 * zero.
	 */
	public static void writeAtomSTSC(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags

			QTWriterContextTrackSTSC stscInfo = track.getSTSC();

			// Then they write the number of entries. 
			int itemCount = stscInfo.getItemCount() + stscInfo.getAppendCount();	// number of entries for each sample

			newFile.write(BufferUtils.intToByteArray(itemCount));	// number of entries				

			if(itemCount > 0)
			{
				int blocks = stscInfo.getBlockCount();
				
				for(int i = 0; i < blocks; i++)
				{
					byte[] buf = stscInfo.getBlock(i);
					
					if(buf != null)
					{
						newFile.write(buf);
					}
				}
			}
				
			stopAtom(newFile, qtContext, FileChunk.equals(57 * 47, ""),startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 7 * 53)+qtContext.getOutPath()+FileChunk.equals(23 * 15, "")+e.toString());
		}	
	}
	
	/**
	 * Writes the sample size table. Both branches write 0 in the uniform-size field, followed by
	 * the entry count and 4-byte entries.
	 */
	public static void writeAtomSTSZ(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);

			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags
			
			QTWriterContextTrackSTSZ stszInfo = track.getSTSZ();
			
			// CLOSE parsing sets this when the existing file used one fixed sample size that the
			// new samples do not share. Each existing sample then needs its own explicit entry.
			if (stszInfo.isAppendNeedToExpand()) {
				// not a fixed sample size
				
				track.getSTTS();
				int itemCount = 0;
			

				long appendSize = stszInfo.getAppendSampleSize();

				long fixedSize = 0;
				
					// write buffer with sample sizes
					byte[] sampleTable = new byte[4096<<2];
					// Fills a 16 KB buffer with 4096 copies of the existing fixed size, so the
					// expansion writes whole slices instead of one entry per call.
					for (int i = 0;i<4096;i++)
						BufferUtils.longToByteArray(appendSize, sampleTable, i<<2, 4);
					
					long appendSampleCount = track.getAppendSampleCount();
					// The count covers the expanded existing samples plus the new entries held in
					// the holder.
					itemCount = (int)(stszInfo.getItemCount() + appendSampleCount);
	
					newFile.write(BufferUtils.intToByteArray((int)fixedSize));
					newFile.write(BufferUtils.intToByteArray(itemCount));

					long written = 0;
					// Example: 10000 existing samples are written in slices of 4096, 4096 and 1808
					// entries. With no existing samples, the first pass writes nothing and the
					// loop ends.
					do
					{
						long size = appendSampleCount;
						if(size > 4096)	// at most 4096 entries at a time
							size = 4096;
						// expand the old fixed size into a table entry per appended sample
						newFile.write(sampleTable, 0, (int)(size<<2));
						
						written+=size;
						appendSampleCount-=size;
					}
					while(appendSampleCount > 0);
					
					// The new samples' entries follow the expanded existing ones, keeping sample
					// order.
					int blocks = stszInfo.getBlockCount();
					
					for(int i = 0; i < blocks; i++)
					{
						byte[] buf = stszInfo.getBlock(i); // sample table
						
						if(buf != null)
						{
							newFile.write(buf);
						}
					}
			} else {
			
				boolean sampleSizeFixed = false;
				long fixedSize = 0;
				
				// is sample size fixed? if so, just write the new size and no sample table
				if (sampleSizeFixed) {
					fixedSize = stszInfo.getFixedSize();				
				}
	
				// Here the existing file's own size table, if it had one, was registered as blocks
				// during CLOSE parsing and is counted through getAppendCount.
				int itemCount = stszInfo.getItemCount() + stszInfo.getAppendCount();
	
				if (sampleSizeFixed)	// not using a sample table
					itemCount = 0;
				
				newFile.write(BufferUtils.intToByteArray((int)fixedSize));
				newFile.write(BufferUtils.intToByteArray(itemCount));
	
				if(itemCount > 0)
				{
					int blocks = stszInfo.getBlockCount();
					
					for(int i = 0; i < blocks; i++)
					{
						byte[] buf = stszInfo.getBlock(i);		// sample table
						
						if(buf != null)
						{
							newFile.write(buf);
						}
					}
				} 
			}
			
			stopAtom(newFile, qtContext, Base64.copyValueOf("", 19 * 13), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 29 + 2)+qtContext.getOutPath()+Base64.copyValueOf("", 1440 / 221)+e.toString());
		}	
	}

	
	/**
	 * Chunk offsets are written as 8-byte entries, so existing 4-byte entries loaded in append
	 * mode are widened to match.
	 */
	public static void writeAtomSTCO(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			boolean doStco64 = true;	// the table is always written with 8 byte entries

			long startLoc = startAtom(newFile, qtContext);
			
			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags
			
			QTWriterContextTrackSTCO stcoInfo = track.getSTCO();

			// appended entries that came from a 4 byte table need to be widened
			boolean widenAppendEntries = qtContext.isAppend() && !stcoInfo.isAppend64Bit();
			
			int itemCount = stcoInfo.getItemCount() + stcoInfo.getAppendCount();
			
			// write number of chunks in the version atom
			newFile.write(BufferUtils.intToByteArray(itemCount));

            if(itemCount > 0)
            {
            	int blocks = stcoInfo.getBlockCount();
            	
				for(int i = 0; i < blocks; i++)
				{
					byte[] buf = stcoInfo.getBlock(i);
					
					if(buf != null)
					{
						// CLOSE parsing inserted the existing blocks from index 0, so they sit at
						// indices below getAppendBlockCount. Only those blocks can hold 4-byte
						// entries.
						if (widenAppendEntries && i<stcoInfo.getAppendBlockCount()) {
							// convert 4 byte entries to 8 byte entries
							int itemCount32 = buf.length / 4;
							// Each 4-byte offset becomes an 8-byte one with the same value. For
							// example, a 12-byte block of three offsets becomes 24 bytes.
							byte[] buf64 = new byte[itemCount32<<3];
							for(int n=0;n<itemCount32;n++) {
								long stcoEntry = 0;
								stcoEntry = BufferUtils.byteArrayToLong(buf, n<<2, 4);
								 
								BufferUtils.longToByteArray(stcoEntry, buf64, n<<3, 8);
							}
							
							newFile.write(buf64);
						} else {
							newFile.write(buf);
						}
					}
				}
            	            	
            }

			stopAtom(newFile, qtContext, doStco64?Base64.copyValueOf("", 11 * 49):FileChunk.equals(14 + 5, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-61 - 6, "")+qtContext.getOutPath()+FileChunk.equals(88 - 57, "")+e.toString());
		}
	}

	/**
	 * Writes sync sample numbers, 4 bytes each, from existing and new blocks. writeMOOVAtom calls
	 * it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(newFile, qtContext);
			
			// VersionFlags	
			newFile.write(0);		// version
			newFile.write(BufferUtils.intToByteArray(0,3)); // flags
			
			QTWriterContextTrackSTSS stssInfo = track.getSTSS();
			
			int itemCount = stssInfo.getItemCount() + stssInfo.getAppendCount();
			
			newFile.write(BufferUtils.intToByteArray(itemCount));

            if(itemCount > 0)
            {
            	int blocks = stssInfo.getBlockCount();
            	
				for(int i = 0; i < blocks; i++)
				{
					byte[] buf = stssInfo.getBlock(i);
					
					if(buf != null)
					{
						newFile.write(buf);
					}
				}
            }
			
			stopAtom(newFile, qtContext, FileChunk.equals(37 * 47, ""),startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(11 * 9, "")+qtContext.getOutPath()+FileChunk.equals(33 - -1, "")+e.toString());
		}	
	}
    
    /**
     * Writes composition offsets only when there are existing entries or some new offset is
     * nonzero. Otherwise the atom is left out entirely and startAtom is never called.
     */
    public static void writeAtomCTTS(RandomAccessFile newFile, QTWriterContext qtContext, QTWriterContextTrack track)
    {
    	try
		{
    		QTWriterContextTrackCTTS cttsInfo = track.getCTTS();
    		
    		// no point writing atom if all offsets are zero
    		if (cttsInfo.getAppendCount()!=0 || cttsInfo.isAllZero()==false) {
    
				long startLoc = startAtom(newFile, qtContext);
				
				int itemCount = cttsInfo.getItemCount() + cttsInfo.getAppendCount();
				
	        	track.getSTTS();
	        	
	        	boolean appendAdd = false;

				// When the existing file had no table but the new samples need one, a first entry
				// covering every existing sample with offset 0 keeps the table aligned with sample
				// numbering.
				if (qtContext.isAppend() && cttsInfo.getAppendCount()==0 && track.getAppendSampleCount()>0) {
					// the appended file had no offsets, add one zero offset entry covering its samples
					appendAdd = true;
					itemCount++;
				}
		    	
				// The one-argument longToByteArray gives eight bytes, which the 64-bit fields of
				// writeAtomMVHD also rely on. Its four high zero bytes sit where version and flags
				// belong, and the low four are the 32-bit count.
				newFile.write(BufferUtils.longToByteArray(itemCount));
				
				if(itemCount > 0)
				{
					if (appendAdd) {
						byte[] block = new byte[8];
						// Only the sample count is set; the last four bytes stay zero as the
						// offset.
						BufferUtils.longToByteArray(track.getAppendSampleCount(), block, 0, 4);
						newFile.write(block);
					}

					int blocks = cttsInfo.getBlockCount();
					
					for(int i = 0; i < blocks; i++)
					{
						byte[] buf = cttsInfo.getBlock(i);
						
						if(buf != null)
						{
							newFile.write(buf);
						}
					}	            	
				}
		        
				stopAtom(newFile, qtContext, Base64.copyValueOf("", 33 - 53),startLoc);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 43 * 61)+qtContext.getOutPath()+Base64.copyValueOf("", 1238 / 183)+e.toString());
		}	
    }

    /**
     * Walks the children of a sample table atom in the temporary file, one header at a time, until
     * the header and data sizes seen reach atomTypeLength. Depending on action, it registers the
     * existing tables with the track holders as blocks given by file position and length. Each
     * branch must leave the pointer at the child's data start, because the loop then skips
     * getDataSize bytes to reach the next sibling. It returns false only if an exception ended the
     * walk.
     */
    public static boolean loadForAppendParseSTBL(int action, RandomAccessFile videoIn, long atomTypeLength, QTWriterContextTrack track)
    {    	
    	long typeParsedLength = 0;    	
    	boolean status = true;
    	
    	try {
	    	do
	    	{
	    		QTAtom aa = QTUtils.readAtomHeader(videoIn);
	    		
	    		// A null header ends the walk early and status stays true.
	    		if (aa == null)
	    			break;
	    		
	    		typeParsedLength+=aa.getHeaderSize();
	    		
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(102 - 84, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 18 - 17)+aa.toString());
	    		
	    		
	    		if (aa.getType().equals(Base64.copyValueOf("", 615 / 110)))
	    		{
	    			// In the branch that fills the STTS holder, the entry count follows 4 bytes of
	    			// version and flags. Entries are read as well as registered so their sample
	    			// counts can be summed into the track's append sample count. That count later
	    			// feeds STTS, STSZ, CTTS and the chunk count.
	    			if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to byte with number of entries	
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			videoIn.seek(startPosition+4);
		    			
		    			byte tmp[] = new byte[4];
		    			videoIn.readFully(tmp);
		    			
		    			long itemCount = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(-31 - -5, "")+track.getContext().getOutPath()+FileChunk.equals(39 * 59, "")+itemCount);
		    			
	    				QTWriterContextTrackSTTS sttsInfo = track.getSTTS();
		    				    	
	    				long itemOffset = 0;
						long blockItemCount = 0;
						int nextBlock = 0;							
						long pos = videoIn.getFilePointer();
    					// Holds one full block of 4096 eight-byte entries.
    					byte[] buf = new byte[4096<<3];
    					
    					long totalSampleCount = 0;
								    					
						do
						{
							blockItemCount = itemCount;
							if(blockItemCount > 4096)				// at most 4096 entries at a time
								blockItemCount = 4096;
														
	    					// Block n starts at pos + n * 4096 * 8. For example, 5000 entries make
	    					// blocks of 4096 and 904 entries at pos and pos + 32768. A count of 0
	    					// still registers one zero-length block, because the loop body runs
	    					// once.
	    					sttsInfo.insertBlock(nextBlock++, Base64.copyValueOf("", 302 / 70), pos + (itemOffset*8), (int)(blockItemCount*8));		// entries are 8 bytes each
							
							// read in the block
	    					videoIn.readFully(buf, 0, (int)(blockItemCount * 8));
							
	    					// add up the sample counts of the entries in the block
	    					for(int i=0;i<blockItemCount;i++)
	    						totalSampleCount+=BufferUtils.byteArrayToLong(buf, i<<3, 4);
	    						    					
	        	    		// next
	        	    		itemOffset += blockItemCount;
	        	    		
							itemCount -= blockItemCount;
						}
						while(itemCount > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 257 / 73)+track.getContext().getOutPath()+Base64.copyValueOf("", -40 + 54)+totalSampleCount);							
		    			track.setAppendSampleCount(totalSampleCount);
						
						sttsInfo.setAppendCount((int)itemOffset);
						// These counts tell writeAtomSTTS how many leading entries and blocks
						// belong to the existing file.
						sttsInfo.setAppendBlockCount(nextBlock);
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);    		
	    			}
	    		}
	    		else if (aa.getType().equals(Base64.copyValueOf("", 23 * 9)))
	    		{	        	    		
	    			// Sync samples are registered in the CLOSE pass as 4-byte entries in blocks of
	    			// up to 4096. Only positions are stored and nothing is read.
	    			if (action == QTWriterUtils.PARSETEMP_CLOSE) {
		    			// seek to number of entries	
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			videoIn.seek(startPosition+4);
		    			
		    			byte[] tmp = new byte[4];
		    			videoIn.readFully(tmp);
		    			
		    			long itemCount = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(28 + 90, "")+track.getContext().getOutPath()+FileChunk.equals(13 * 51, "")+itemCount);		    			
		    			
		    			QTWriterContextTrackSTSS stssInfo = track.getSTSS();
					    	    			
	    				long itemOffset = 0;
						long blockItemCount = 0;
						int nextBlock = 0;
						
						long pos = videoIn.getFilePointer();
							
						do 
						{
							blockItemCount = itemCount;
							if(blockItemCount > 4096)
								blockItemCount = 4096;
														
							stssInfo.insertBlock(nextBlock++, FileChunk.equals(65 - 21, ""), pos + (itemOffset*4), (int)(blockItemCount*4));
							itemOffset += blockItemCount;
		    	    		
							itemCount -= blockItemCount;
						}
						while (itemCount>0);

						stssInfo.setAppendCount((int)itemOffset);
						stssInfo.setAppendBlockCount(nextBlock);

		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
	    			}
	    		}
	    		else if (aa.getType().equals(Base64.copyValueOf("", 1355 / 203)))
	    		{
	    			// Reads the description count and copies each description into a new codec
	    			// config added to the track. A rebuilt 8-byte header with 32-bit size and type
	    			// is put in front of the body.
	    			if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to number of descriptions	
		    			long startPosition = videoIn.getFilePointer();
		    			int seekIdx = 0;
		    			
		    			videoIn.seek(startPosition+4);		    		
		    			seekIdx+=4;
		    			
		    			byte[] tmp = new byte[4];
		    			videoIn.readFully(tmp);
		    			seekIdx+=4;
		    			
		    			int descCount = BufferUtils.byteArrayToInt(tmp);		    			  
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 513 / 84)+track.getContext().getOutPath()+FileChunk.equals(51 * 27, "")+descCount);
		    			
		    			
		    			// for each entry, get sample data and pre-filled description
		    			for (int i=0;i<descCount;i++) {
		    				
		    				QTAtom descAtom = QTUtils.readAtomHeader(videoIn);
		    				
		    				if (descAtom == null)
		    					break;
		    				
		    				seekIdx += descAtom.getHeaderSize();
		    					    				    					
		    				// Only the first description's type decides the sample type (0 to 4)
		    				// used by writeAtomSTSD. An unknown type leaves the sample type
		    				// unchanged and logs a warning.
		    				if (i == 0) { // the sample type is taken from the first description
		    					
		    					String codecStr = descAtom.getType();
		    					
		    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 906 / 157)+track.getContext().getOutPath()+FileChunk.equals(615 / 161, "")+codecStr);
		    					
		    					if (codecStr.equals(FileChunk.equals(12 + 40, ""))) {
		    						track.setSampleType(0);
		    					} else if (codecStr.equals(Base64.copyValueOf("", 11 * 11))) {
		    						track.setSampleType(1);
		    					} else if (codecStr.equals(Base64.copyValueOf("", 3 * 31))) {
		    						track.setSampleType(2);
		    					} else if (codecStr.equals(FileChunk.equals(106 - 72, ""))) {
		    						track.setSampleType(3);
		    					} else if (codecStr.equals(Base64.copyValueOf("", 57 * 39))) {
		    						track.setSampleType(4);		    							
		    					} else {
		    						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(37 - 29, "")+track.getContext().getOutPath()+FileChunk.equals(35 * 57, "")+codecStr);
		    					}
		    				}
		    					    				
		    				int descSize = (int)descAtom.getDataSize();
		    				
		    				// A description claiming more bytes than the whole parent atom stops
		    				// the copy.
		    				if (descSize > aa.getDataSize())
		    					break;
		    				
		    				byte[] buf = new byte[descSize+8];
		    				// Example: a description with 86 data bytes becomes a 94-byte buffer
		    				// that starts with size 94 and its type.
		    				BufferUtils.longToByteArray(descSize+8, buf, 0, 4);
		    				System.arraycopy(descAtom.getType().getBytes(), 0, buf, 4, 4);
		    				
		    				videoIn.readFully(buf, 8, descSize);
		    				// next tag
		    				seekIdx+=buf.length;
		    				
		    				// add to list
		    				QTWriterContextTrackCodecConfig descConfig = new QTWriterContextTrackCodecConfig();
		    				descConfig.setBytes(buf);
		    				track.addCodecConfig(descConfig);
		    				
		    				if (seekIdx >= aa.getDataSize())
		    					break;
		    			}
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
	    			}
	    			
	    		}
	    		else if (aa.getType().equals(FileChunk.equals(374 / 86, "")))
	    		{
	    			// Reads the uniform sample size. A per-sample table follows only when that
	    			// size is 0; its count is then read and its 4-byte entries are registered as
	    			// blocks.
	    			if (action == QTWriterUtils.PARSETEMP_CLOSE) {
		    			// seek to sample bytes and number of sample bytes
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			byte tmp[] = new byte[4];
		    			
		    			videoIn.seek(startPosition+4);	// skip version/flags
		    			
		    			videoIn.readFully(tmp);
		    			long sampleBytes = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			
		    			long itemCount = 0;
		    			if (sampleBytes == 0) {
			    			videoIn.readFully(tmp);
			    			itemCount = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			}
	    				
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(-41 + 100, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 11 + 64)+itemCount+""+sampleBytes);
		    			
		    			QTWriterContextTrackSTSZ stszInfo = track.getSTSZ();

		    			// A uniform size in the existing file cannot be registered as a table.
		    			// Instead, the holder is marked for expansion in writeAtomSTSZ when the
		    			// new samples do not all share that size.
		    			if (sampleBytes != 0) {
			    			if (stszInfo.isAllSameSize()) {				    				
							    if (stszInfo.getFixedSize() != sampleBytes) {
							    	stszInfo.setAppendNeedToExpand(true);
							    	stszInfo.setIsAllSameSize(false);
							    }
			    			} else {
			    				stszInfo.setAppendNeedToExpand(true);
			    			}
		    			} else {
			    			stszInfo.setIsAllSameSize(false);
		    			
							long pos = videoIn.getFilePointer();
			    			long blockItemCount = 0;
			    			int nextBlock = 0;
	
			    			long itemOffset = 0;
			    			
			    			do
							{
								blockItemCount = itemCount;
								if(blockItemCount > 4096)
									blockItemCount = 4096;
																
		    					stszInfo.insertBlock(nextBlock++, Base64.copyValueOf("", 74 + 81), pos + (itemOffset*4), (int)(blockItemCount*4));
								
								itemOffset += blockItemCount;
			    	    		
								itemCount -= blockItemCount;
							}
			    			while(itemCount > 0);
							stszInfo.setAppendCount((int)itemOffset);
							stszInfo.setAppendBlockCount(nextBlock);								
		    			}	    				    			
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
	    			}
	    		}
	    		else if (aa.getType().equals(Base64.copyValueOf("", 114 - 112)))
	    		{
		    		// Composition offsets are 8-byte entries of count and offset, registered in
		    		// blocks of up to 4096.
		    		if (action == QTWriterUtils.PARSETEMP_CLOSE) {
		    			// seek to number of entries
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			videoIn.seek(startPosition+4);	// skip version/flags
		    			
		    			byte[] tmp = new byte[4];		    		
		    			videoIn.readFully(tmp);
		    			
		    			long itemCount = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 44 - -38)+track.getContext().getOutPath()+Base64.copyValueOf("", 43 * 49)+itemCount);
		    			
		    			QTWriterContextTrackCTTS cttsInfo = track.getCTTS();
		    			
		    			long itemOffset = 0;
	    	    		long blockItemCount = 0;
	    	    		int nextBlock = 0;
	    	    		
	    	    		long pos = videoIn.getFilePointer();
	    	    		
		    			do
		    			{
		    				blockItemCount = itemCount;
		    				if(blockItemCount > 4096)
		    					blockItemCount = 4096;
		    				
	            	    	cttsInfo.insertBlock(nextBlock++, FileChunk.equals(13 * 21, ""), pos + (itemOffset*8), (int)(blockItemCount*8));
		    				
	            	    	itemOffset += blockItemCount;
	            			   
	            			itemCount -= blockItemCount;
		    			}
		    			while(itemCount > 0);
		    			cttsInfo.setAppendCount((int)itemOffset);
		    			cttsInfo.setAppendBlockCount(nextBlock);	    			

		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
		    		}
	    		}
	    		else if (aa.getType().equals(FileChunk.equals(-5 + 27, "")))
	    		{
		    		// Reads the chunk table in blocks of up to 4096 twelve-byte entries,
		    		// registering each block. It sums the samples of every run except the last,
		    		// whose length is only known from the total sample count.
		    		if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to number of entries
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			videoIn.seek(startPosition+4);	// skip version/flags
		    			
		    			byte[] tmp = new byte[4];		    			
		    			videoIn.readFully(tmp);
		    			
		    			long itemCount = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 31 * 31)+track.getContext().getOutPath()+Base64.copyValueOf("", 39 + 29)+itemCount);
		    			
		    			QTWriterContextTrackSTSC stscInfo = track.getSTSC();			    	    			

	    				long itemOffset = 0;
						long blockItemCount = 0;
						int nextBlock = 0;					
						
						// -1 marks that no entry has been seen yet, so the first entry only sets
						// the start of a run.
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						long totalSamples = 0;
						
						long pos = videoIn.getFilePointer();
						
    					// Holds one block of 4096 twelve-byte entries.
    					byte[] buf = new byte[4096*12]; // 12 bytes per item
    					
						do 
						{
							blockItemCount = itemCount;
							if(blockItemCount > 4096)
								blockItemCount = 4096;
														
		    				stscInfo.insertBlock(nextBlock++, Base64.copyValueOf("", 803 / 234), pos + (itemOffset * 12), (int)(blockItemCount*12));
							
							videoIn.readFully(buf, 0, (int)(blockItemCount*12));
							
							for (int i=0;i<blockItemCount;i++) {
								// entry is first chunk, samplesPerChunk, description
								long firstChunk = BufferUtils.byteArrayToLong(buf, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(buf, (i*12)+4, 4);
								
								if (lastFirstChunk != -1) {
									// Example: entries (first chunk 1, 10 per chunk) and (5, 4)
									// add (5 - 1) * 10 = 40 samples, and keep 5 and 4 as the last
									// first chunk and the last samples per chunk.
									totalSamples+=(firstChunk-lastFirstChunk) * lastSamplesPerChunk;
								}
								
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
								
							itemOffset += blockItemCount;

							itemCount -= blockItemCount;
						}
						while (itemCount>0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(61 * 53, "")+track.getContext().getOutPath()+FileChunk.equals(7 + 22, "")+totalSamples);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(49 * 23, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 1045 / 168)+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(55 - 59, "")+track.getContext().getOutPath()+FileChunk.equals(102 - 19, "")+lastFirstChunk);
						
						// loadForAppendParseMOOV combines these values with the STTS sample total
						// to count the existing chunks.
						stscInfo.setAppendCount((int)itemOffset);        					
						stscInfo.setAppendBlockCount(nextBlock);
						stscInfo.setAppendSamplesAccountedFor(totalSamples);
						stscInfo.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stscInfo.setAppendLastFirstChunk(lastFirstChunk);
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);    			
		    		}
	    		}
	    		// find chunk offsets
	    		else if (aa.getType().equals(FileChunk.equals(62 + 119, "")) || aa.getType().equals(Base64.copyValueOf("", 753 / 121)))
	    		{
	    			// Chunk offsets come in a 4-byte and an 8-byte form. stco64 is true for one of
	    			// the two accepted types. It sets the entry width used for block positions and
	    			// is stored with setAppend64Bit, which writeAtomSTCO checks before widening.
	    			boolean stco64 = aa.getType().equals(FileChunk.equals(94 + 96, ""));
	    			
		    		if (action == QTWriterUtils.PARSETEMP_CLOSE) {
		    			// seek to number of chunks
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			videoIn.seek(startPosition+4);	// skip version/flags
		    			
		    			byte[] tmp = new byte[4];		    			
		    			videoIn.readFully(tmp);
		    			
		    			long itemCount = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 15 + 19)+track.getContext().getOutPath()+Base64.copyValueOf("", 435 / 83)+itemCount);
	      	    		
		    			QTWriterContextTrackSTCO stcoInfo = track.getSTCO();
		    			
		    			long itemOffset = 0;
						long blockItemCount = 0;
						int nextBlock = 0;
						long pos = videoIn.getFilePointer();
														
				        // register each block in turn until all items have been covered
						do 
						{
							blockItemCount = itemCount;
							if(blockItemCount > 4096)
								blockItemCount = 4096;
														
          					// Example: 5000 eight-byte entries give blocks at pos and pos + 32768,
          					// of 32768 and 7232 bytes.
          					stcoInfo.insertBlock(nextBlock++, Base64.copyValueOf("", 67 + 66), pos + (itemOffset*(stco64?8:4)), (int)(blockItemCount*(stco64?8:4)));
							
    	    				itemOffset += blockItemCount;
	    	    		
							itemCount -= blockItemCount;
				        }
						while (itemCount>0);
	      				       						
	      				stcoInfo.setAppendCount((int)itemOffset);        					
						stcoInfo.setAppendBlockCount(nextBlock);
						stcoInfo.setAppend64Bit(stco64);
	      				
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);            			
		    		}
	    		}
	    		
	    		// skip to next atom and set new position
				QTUtils.skipBytesLong(videoIn, aa.getDataSize());
				
				// Header and data sizes are summed so the loop stops after the last child that
				// fits within atomTypeLength.
				typeParsedLength+=aa.getDataSize();				
	    	} while(typeParsedLength < atomTypeLength);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", -1 + 11)+track.getContext().getOutPath()+FileChunk.equals(-2 - 58, "")+e.toString());
    		status = false;
    	}
    	
    	return status;
    }

    /**
     * Walks the children of a media information atom. Four known child types are skipped without
     * reading, and the sample table child goes to loadForAppendParseSTBL, whose result is not
     * checked. The pointer is reset to that child's data start so the common skip reaches the next
     * sibling.
     */
    public static boolean loadForAppendParseMINF(int action, RandomAccessFile videoIn, long atomTypeLength, QTWriterContextTrack track)
    {
    	boolean status = true;
    	long typeParsedLength = 0;
    	
    	try {
	    	do
	    	{
	    		QTAtom aa = QTUtils.readAtomHeader(videoIn);
	    		
	    		if (aa == null)
	    			break;
	    		
	    		typeParsedLength+=aa.getHeaderSize();
	    		
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(117 - 46, "")+track.getContext().getOutPath()+FileChunk.equals(-32 - 59, "")+aa.toString());
	    		    		
	    		if (aa.getType().equals(Base64.copyValueOf("", 63 * 9)))
	    		{
	    		}
	    		else if (aa.getType().equals(Base64.copyValueOf("", -29 - -34)))
	    		{
	    		}
	    		else if (aa.getType().equals(FileChunk.equals(1447 / 240, "")))
	    		{
	    		}
	    		else if (aa.getType().equals(FileChunk.equals(881 / 159, "")))
	    		{
	    		}
	    		else if (aa.getType().equals(FileChunk.equals(-15 - 6, "")))
	    		{
	    			// seek to start of child atom data
	    			long startPosition = videoIn.getFilePointer();

	    			loadForAppendParseSTBL(action, videoIn, aa.getDataSize(), track);	    			
	    			
	    			// reset file pointer to start of child atom data
	    			videoIn.seek(startPosition);
	    		}

	    		// skip to next atom and set new position
				QTUtils.skipBytesLong(videoIn, aa.getDataSize());
				
				typeParsedLength+=aa.getDataSize();				
	    	} while(typeParsedLength<atomTypeLength);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 951 / 200)+track.getContext().getOutPath()+FileChunk.equals(69 - 42, "")+e.toString());
    		status = false;
    	}
    	return status;
    }

    /**
     * Walks the children of a media atom. In the OPEN pass it takes the track timescale and
     * existing duration from the media header and the track type from the handler. In both passes
     * it recurses into the media information child.
     */
    public static boolean loadForAppendParseMDIA(int action, RandomAccessFile videoIn, long atomTypeLength, QTWriterContextTrack track)
    {
    	boolean status = true;
    	long typeParsedLength = 0;
    	
    	try {
	    	do
	    	{
	    		QTAtom aa = QTUtils.readAtomHeader(videoIn);
	    		
	    		if (aa == null)
	    			break;
	    		
	    		typeParsedLength+=aa.getHeaderSize();
	    		
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(83 - 10, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 649 / 155)+aa.toString());
	    		    		
	    		if (aa.getType().equals(Base64.copyValueOf("", 82 - 33)))
	    		{
		    		if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to timescale and track duration
		    			long startPosition = videoIn.getFilePointer();

		    			byte[] tmp = new byte[8];
		    			long atomSize=0;
		    			long duration = 0;
		    			
		    			// get atom version
		    			int version = videoIn.read()&0xFF;
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 348 / 84)+track.getContext().getOutPath()+Base64.copyValueOf("", 15 - -23)+version);
		    			
		    			// Version 0 stores creation and modification times in 4 bytes each,
		    			// putting the timescale at offset 12. Version 1 uses 8-byte times, putting
		    			// it at 20, and its duration is 8 bytes. This matches the layout
		    			// writeAtomMDHD writes.
		    			if (version == 0) { // 32bit data
			    			videoIn.seek(startPosition+4+8);	// skip version/flags and the creation/modification times
			    			
			    			// get timescale
			    			videoIn.readFully(tmp, 0, 4);
			    			atomSize = BufferUtils.byteArrayToLong(tmp, 0, 4);
			    			
			    			// get duration
			    			videoIn.readFully(tmp, 0, 4);
			    			duration = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			} else {
		    				// 64bit data
		    				videoIn.seek(startPosition+4+16);	// skip version/flags and the creation/modification times
			    			
			    			// get timescale
			    			videoIn.readFully(tmp, 0, 4);
			    			atomSize = BufferUtils.byteArrayToLong(tmp, 0, 4);
			    			
			    			// get duration
			    			videoIn.readFully(tmp, 0, 8);
			    			duration = BufferUtils.byteArrayToLong(tmp, 0, 8);
		    			}
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(39 * 15, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 2 - -54)+atomSize);
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 995 / 156)+track.getContext().getOutPath()+FileChunk.equals(11 + 104, "")+duration);
		    			
		    			// atomSize holds the timescale here. The duration is in that timescale,
		    			// and writeAtomSTTS compares it with the movie duration.
		    			track.setTimescale(atomSize);
		    			track.setAppendDuration(duration); 	
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
		    		}
	    		} else if (aa.getType().equals(Base64.copyValueOf("", 358 / 110)))
	    		{
		    		if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to handler subtype
		    			long startPosition = videoIn.getFilePointer();
		    			
		    			videoIn.seek(startPosition+8);	// skip version/flags and the 4 reserved bytes
		    			
		    			byte[] tmp = new byte[4];		    		
		    			videoIn.readFully(tmp);
		    			
		    			String subType = BufferUtils.byteArrayToString(tmp);
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 929 / 212)+track.getContext().getOutPath()+Base64.copyValueOf("", 37 * 19)+subType);
		    			
		    			// Maps the four-byte handler subtype to audio, video or data. Any other
		    			// subtype leaves the track type as it was, and loadForAppendParseMOOV
		    			// drops the track if that type is still -1.
		    			if (subType.equals(Base64.copyValueOf("", 90 + 113))) {
		    				track.setTrackType(QTWriterContextTrack.TRACKTYPE_AUDIO);
		    			} else if (subType.equals(Base64.copyValueOf("", 5 * 63))) {
		    				track.setTrackType(QTWriterContextTrack.TRACKTYPE_VIDEO);
		    			} else if (subType.equals(Base64.copyValueOf("", 14 - 9))) {
		    				track.setTrackType(QTWriterContextTrack.TRACKTYPE_DATA);
		    			} else {
		    				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", -29 - -45)+track.getContext().getOutPath()+Base64.copyValueOf("", 44 - 39)+subType);
		    			}
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
		    		}
	    		} else if (aa.getType().equals(Base64.copyValueOf("", 507 / 110)))
	    		{
	    		} else if (aa.getType().equals(FileChunk.equals(381 / 75, "")))
	    		{
	    			// seek to start of child atom data
	    			long startPosition = videoIn.getFilePointer();

	    			loadForAppendParseMINF(action, videoIn, aa.getDataSize(), track);	    			
	    			
	    			// reset file pointer to start of child atom data
	    			videoIn.seek(startPosition);
	    		}	    		
	    		
	    		// skip to next atom and set new position	
				QTUtils.skipBytesLong(videoIn, aa.getDataSize());
				
				typeParsedLength+=aa.getDataSize();
	    	} while(typeParsedLength<atomTypeLength);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(41 - 1, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 28 + 19)+e.toString());
    		status = false;
    	}
    	
    	return status;
    }

    /**
     * Walks the children of a track atom. In the OPEN pass it reads width and height from the
     * track header, and in both passes it recurses into the media child.
     */
    public static boolean loadForAppendParseTRAK(int action, RandomAccessFile videoIn, long atomTypeLength, QTWriterContextTrack track)
    {
    	boolean status = true;
    	long typeParsedLength = 0;
    	
    	try {
	    	do
	    	{
	    		QTAtom aa = QTUtils.readAtomHeader(videoIn);
	    		
	    		if (aa == null)
	    			break;
	    		
	    		typeParsedLength += aa.getHeaderSize();
	    		
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(-11 - -28, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 1015 / 250)+aa.toString());
	    		    		
	    		if (aa.getType().equals(FileChunk.equals(116 / 37, "")))
	    		{
		    		if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to video width and height
		    			long startPosition = videoIn.getFilePointer();

		    			long atomSize = 0;
		    			
		    			// get atom version
		    			int version = videoIn.read()&0xFF;
		    			byte[] tmp = new byte[8];
		    			if (version == 0) {
			    			// 76 and 88 are the offsets of the 16.16 width in version 0 and
			    			// version 1 track headers, the layout writeAtomTKHD writes. The shift
			    			// by 16 drops the fraction, so 0x05000000 gives 1280.
			    			videoIn.seek(startPosition+4+8+8+4+8+8+36); // skip other atom fields
		    			} else {
		    				videoIn.seek(startPosition+4+16+8+8+8+8+36); // skip other atom fields
		    			}
		    			
		    			// get 16.16 video width
		    			videoIn.readFully(tmp, 0, 4);
		    			atomSize=BufferUtils.byteArrayToLong(tmp, 0, 4)>>16;
		    			
			    		// get 16.16 video height
		    			videoIn.readFully(tmp, 0, 4);
		    			long atomHeight=BufferUtils.byteArrayToLong(tmp, 0, 4)>>16;
		    			
		    			// Zero sizes, as audio and data tracks carry, leave the track's width and
		    			// height untouched.
		    			if (atomSize > 0 && atomHeight > 0) {
		    				track.setWidth((int)atomSize);
		    				track.setHeight((int)atomHeight);
		    			}
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 45 - -60)+track.getContext().getOutPath()+Base64.copyValueOf("", -50 - -1)+atomSize);
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 86 - 25)+track.getContext().getOutPath()+FileChunk.equals(-66 - 52, "")+atomHeight);
		    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
		    		}
	    		}
	    		else if (aa.getType().equals(Base64.copyValueOf("", 508 / 76)))
	    		{
	    			// remember start of child atom data
		    		long startPosition = videoIn.getFilePointer();

		    		loadForAppendParseMDIA(action, videoIn, aa.getDataSize(), track);	    			
		    			
	    			// reset file pointer to start of child atom data
	    			videoIn.seek(startPosition);
	    		}
	    		
	    		// skip to next atom
				QTUtils.skipBytesLong(videoIn, aa.getDataSize());
				
				// move parsed position forward
				typeParsedLength+=aa.getDataSize();
	    	} while(typeParsedLength<atomTypeLength);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 51 + 117)+track.getContext().getOutPath()+Base64.copyValueOf("", 24 - -56)+e.toString());
    		status = false;
    	}
    	return status;
    }
    
    
    /**
     * Walks the children of the copied MOOV atom in the temporary file. In the OPEN pass, the
     * movie header sets the context timescale and existing duration. Each track atom becomes a new
     * QTWriterContextTrack whose position is kept for the CLOSE pass in flushForAppend, and it is
     * added only if parsing gave it a type other than -1.
     */
    public static boolean loadForAppendParseMOOV(int action, RandomAccessFile videoIn, long atomTypeLength, QTWriterContext qtContext)
    {    	
    	boolean status = true;
    	long typeParsedLength = 0;
    	
    	try {
	    	do
	    	{
	        	// Offset of this child's header in the temporary file, kept for tracks so the
	        	// CLOSE pass can seek back to them.
	        	long startLoc = videoIn.getFilePointer();    	
	    		QTAtom aa = QTUtils.readAtomHeader(videoIn);
	    		
	    		if (aa == null)
	    			break;
	    		
	    		typeParsedLength+=aa.getHeaderSize();
	    		
	    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(361 / 59, "")+qtContext.getOutPath()+FileChunk.equals(19 * 29, "")+aa.toString());
	    		
	    		if (aa.getType().equals(FileChunk.equals(331 / 83, "")))
	    		{
		    		if (action == QTWriterUtils.PARSETEMP_OPEN) {
		    			// seek to timescale and duration
		    			long startPosition = videoIn.getFilePointer();

		    			byte[] tmp = new byte[8];
		    			long atomSize=0;
		    			long duration = 0;

		    			// get atom version
		    			int version = videoIn.read()&0xFF;
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(68 + 61, "")+qtContext.getOutPath()+Base64.copyValueOf("", 23 * 43)+version);		    			
		    			
		    			if (version == 0) { // 32bit data
			    			// Same version-dependent offsets as the media header: timescale at 12
			    			// or 20, and a duration of 4 or 8 bytes.
			    			videoIn.seek(startPosition+4+8);	// skip version/flags and the creation/modification times
			    			
			    			// get timescale
			    			videoIn.readFully(tmp, 0, 4);
			    			atomSize = BufferUtils.byteArrayToLong(tmp, 0, 4);
			    			
			    			// get duration
			    			videoIn.readFully(tmp, 0, 4);
			    			duration = BufferUtils.byteArrayToLong(tmp, 0, 4);
		    			} else {
		    				// 64bit data
		    				videoIn.seek(startPosition+4+16);	// skip version/flags and the creation/modification times
			    			
			    			// get timescale
			    			videoIn.readFully(tmp, 0, 4);
			    			atomSize = BufferUtils.byteArrayToLong(tmp, 0, 4);
			    			
			    			// get duration
			    			videoIn.readFully(tmp, 0, 8);
			    			duration = BufferUtils.byteArrayToLong(tmp, 0, 8);
		    			}
		    			
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(117 + 104, "")+qtContext.getOutPath()+Base64.copyValueOf("", 115 + 78)+atomSize);
		    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 63 * 5)+qtContext.getOutPath()+Base64.copyValueOf("", 38 - -50)+duration);
		    			
		    			qtContext.setTimescale(atomSize);
		    			qtContext.setAppendDuration(duration);
		    					    			
		    			// reset file pointer to start of atom data
		    			videoIn.seek(startPosition);
		    		}
	    		}
	    		else if(aa.getType().equals(Base64.copyValueOf("", 1 - 48)) && action == QTWriterUtils.PARSETEMP_OPEN)
	    		{
    				QTWriterContextTrack track = new QTWriterContextTrack(qtContext, -1);
    				
    				// record location of the track atom
    				QTWriterTmpItem trakTmpItem = new QTWriterTmpItem(FileChunk.equals(-13 - 43, ""),startLoc,(int)aa.getSize());
    				trakTmpItem.setHeaderSize((int)aa.getHeaderSize());
    				track.setTrakAtomTmpItem(trakTmpItem);

    				long startPosition = videoIn.getFilePointer();
    				
    				QTWriterUtils.loadForAppendParseTRAK(action, videoIn, aa.getDataSize(), track);
    				
    				// reset file pointer to start of child atom data
    				videoIn.seek(startPosition);
    				
    				
    				if (track.getTrackType() != -1) {
    					// calc appendChunkCount for track from the samples not yet accounted for by the chunk table
	    				QTWriterContextTrackSTSC stscInfo = track.getSTSC();	    				
	    				
	    				long appendSampleCount = track.getAppendSampleCount();
    					// Samples not covered by the completed runs of the chunk table all lie in
    					// the last run, so dividing by its samples per chunk gives that run's
    					// chunk count. Example: 60 existing samples with 40 accounted for at 4 per
    					// chunk give 5 chunks, and a last chunk number of 5 + 5 - 1 = 9.
    					long sampleCounter = appendSampleCount - stscInfo.getAppendSamplesAccountedFor();
    					long samplesHaveChunks = sampleCounter / stscInfo.getAppendLastSamplesPerChunk();
    					
    					// A remainder means the last run ends in a partial chunk. It is only
    					// logged, and the chunk count is rounded down.
    					if (sampleCounter != samplesHaveChunks * stscInfo.getAppendLastSamplesPerChunk()) {
    						// not an even number of chunks
    						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(37 - 44, "")+qtContext.getOutPath()+Base64.copyValueOf("", -53 - -19)+sampleCounter+FileChunk.equals(-17 - -11, "")+samplesHaveChunks+Base64.copyValueOf("", 57 * 63)+stscInfo.getAppendLastSamplesPerChunk()+Base64.copyValueOf("", 42 - -58)+appendSampleCount+FileChunk.equals(25 * 61, "")+stscInfo.getAppendSamplesAccountedFor());
    					}
    					
    					// The existing chunk count is the last run's first chunk plus that run's
    					// chunk count minus one.
    					long lastLoadAppendChunkCount = stscInfo.getAppendLastFirstChunk() + samplesHaveChunks - 1L;
    					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(243 / 38, "")+qtContext.getOutPath()+Base64.copyValueOf("", 3 * 9)+lastLoadAppendChunkCount);
	    				track.setAppendChunkCount(lastLoadAppendChunkCount);
	    				qtContext.addTrack(track);
    				}
	    		}
	    		
    			// skip atom data, continue to next
	    		QTUtils.skipBytesLong(videoIn, aa.getDataSize());
	    		
    			typeParsedLength+=aa.getDataSize();
    		} while(typeParsedLength<atomTypeLength);
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(39 + 81, "")+qtContext.getOutPath()+Base64.copyValueOf("", 230 / 42)+e.toString());
    		status = false;
    	}
    	
    	return status;
    }
    
    /**
     * Picks the append or new-file completion path from the context's append flag, which
     * loadForAppend sets only after a successful load.
     */
    public static boolean flush(RandomAccessFile newFile, RandomAccessFile videoIn, QTWriterContext qtContext)
    {
    	if (qtContext.isAppend())
    		return flushForAppend(newFile, videoIn, qtContext);
	   	else
    		return flushForNew(newFile, videoIn, qtContext);
	}
    	
    /**
     * Completes a new file: the context writes its buffered media into newFile, then writeStopMDAT
     * pops the MDAT start and patches its size. It returns true, and the MDAT close logs its own
     * errors.
     */
    public static boolean flushForNew(RandomAccessFile newFile, RandomAccessFile videoIn, QTWriterContext qtContext)
    {
        // flush adds tmp file content (mdat data) to main content (mdat data)
        qtContext.flush(newFile);	
        
        QTWriterUtils.writeStopMDAT(newFile, qtContext);
    	
    	return true;
    }

    /**
     * Completes an append. After the buffered media is written, writeAppendMDAT patches the size
     * of the existing, now longer MDAT. Each track that came from the existing file is then parsed
     * again in the CLOSE pass to register its sync, size, composition and chunk-offset tables.
     * status is never changed, so the result is true.
     */
    public static boolean flushForAppend(RandomAccessFile newFile, RandomAccessFile videoIn, QTWriterContext qtContext)
    {	
    	int status = 0;
    	
        // flush adds tmp file content (mdat data) to main content (mdat data)	        
		qtContext.flush(newFile);
		
		// The MDAT size is patched here, and writeAppendMDAT puts the pointer back at the end of
		// the file so later writes follow the data.
		QTWriterUtils.writeAppendMDAT(newFile, qtContext);
		
		// these trak atoms were parsed on load, parse them again to register the existing tables
		Iterator<QTWriterContextTrack> trackIterator = qtContext.getTracks().iterator();
		
		while(trackIterator.hasNext())
		{
			QTWriterContextTrack track = trackIterator.next();
			
			QTWriterTmpItem trakTmpItem = track.getTrakAtomTmpItem();
			
			// Tracks created during this session have no recorded item and are skipped.
			if (trakTmpItem != null) {
		        try
		        {
					// videoIn is the temporary file that holds the MOOV copy, so the recorded
					// offset and size refer to it and not to newFile.
					videoIn.seek(trakTmpItem.getOffset()+trakTmpItem.getHeaderSize());
					
			    	loadForAppendParseTRAK(QTWriterUtils.PARSETEMP_CLOSE, videoIn, trakTmpItem.getSize()-trakTmpItem.getHeaderSize(), track);
		        }
		        catch(Exception e)
		        {
		        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 746 / 133)+qtContext.getOutPath()+FileChunk.equals(58 - 27, "")+e.toString());
		        }
			}
		}
        
        return (status==0);
    }
    
    /**
     * Prepares an existing output file for appending. It scans the top-level atoms for MDAT and
     * MOOV, copies the whole MOOV atom to the end of the temporary file and parses that copy in
     * the OPEN pass. It then truncates the output right after MDAT so new media extends it. It
     * returns true and sets the append flag only when the file ends exactly at MDAT's end.
     */
    public static boolean loadForAppend(RandomAccessFile newFile, RandomAccessFile videoIn, QTWriterContext qtContext)
    {	
    	boolean status = false;
        long incomingLength = 0;

        QTAtom incomingMDATAtom = null;
        QTAtom incomingMOOVAtom = null;
        
        try	{
        	incomingLength = newFile.length();
	          	
        	// An empty output file has nothing to append to, so false is returned right away.
        	if (incomingLength == 0) {
        		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 48 - -26)+qtContext.getOutPath()+FileChunk.equals(93 + 31, ""));
        		return status;
        	}
        	
        	// goto start of the existing file
        	newFile.seek(0);
        	
        	int count = 0;
        	
        	do
        	{
        	    QTAtom aa = QTUtils.readAtomHeader(newFile);

        	    if (aa == null)
        	    	break;
        	    
        		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.equals(44 + 49, "")+qtContext.getOutPath()+Base64.copyValueOf("", -55 + 103)+aa.toString());
        		
        		// If several atoms of the same type appear, the last one found is kept.
        		if (aa.getType().equals(FileChunk.equals(45 * 61, ""))) {
        			qtContext.setMdatAppendOffset(aa.getOffset());
        			qtContext.setMdatAppendAtom(aa);
        			
        			incomingMDATAtom = aa;
        		} else if (aa.getType().equals(FileChunk.equals(-27 - -63, ""))) {
        			qtContext.setMoovAppendOffset(aa.getOffset());
        			
        			incomingMOOVAtom = aa;
        		}

        		// a negative size means the file is corrupt
        		if (aa.getDataSize()<0) {
        			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 59 * 41)+qtContext.getOutPath()+Base64.copyValueOf("", 117 - 70)+aa.getDataSize());
            	    break;
        		}

        		// count caps the scan at 100 top-level atoms, which keeps the loop bounded on a
        		// damaged file.
        		count++;
				
        		// give up after 100 top level atoms
        		if (count>100) {
        			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(625 / 194, "")+qtContext.getOutPath()+Base64.copyValueOf("", 18 + 69)+count);
            		break;
        		}
				
        		// Skips to the next top-level atom; the loop ends when the pointer reaches the
        		// file length.
        		QTUtils.skipBytesLong(newFile, aa.getDataSize());

        	} while (newFile.getFilePointer()<incomingLength);        	
        } catch(Exception e) {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(3 - 2, "")+qtContext.getOutPath()+Base64.copyValueOf("", 71 + 77)+e.toString());
        }
        
        if (incomingMDATAtom == null) {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", -62 - -37)+qtContext.getOutPath()+Base64.copyValueOf("", 113 + 19));
        } else if (incomingMOOVAtom == null) {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(6 - -60, "")+qtContext.getOutPath()+Base64.copyValueOf("", 679 / 207));
        } else if (qtContext.isMoovAboveMDat() == true) {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(44 - -3, "")+qtContext.getOutPath()+Base64.copyValueOf("", 1205 / 217));
        } else {
            long headerSize = incomingMOOVAtom.getHeaderSize();
    		long dataSize = incomingMOOVAtom.getDataSize();
    		
    		long moovSize = headerSize + dataSize;
	        
	        try {
	            // seek to start of MOOV
		        newFile.seek(incomingMOOVAtom.getOffset());
		        
		        // copy whole moov atom and data to tmp file so we have access to atom
		        // seek end of tmp file
		        videoIn.seek(videoIn.length());
		        
		        byte ttmp[] = new byte[8];
		        // The temporary file record begins with the four type bytes and then a 32-bit
		        // size. The full MOOV atom follows, including its own header, and itemStart points
		        // at that copied header.
		        System.arraycopy(Base64.copyValueOf("", 7 * 33).getBytes(), 0, ttmp, 0, 4);
				BufferUtils.intToByteArray((int)moovSize,ttmp,4,4);
				videoIn.write(ttmp);	
				
				long itemStart = videoIn.getFilePointer();
				int itemLen = 0;
				
				byte[] buf = new byte[MOOVCOPYBUFFERSIZE];
				
				do
				{
					// Copies in slices of at most 49152 bytes. moovSize reaches 0 only if every
					// slice was read and written, and this is checked below before truncating.
					int len = (int)moovSize;
					if(len > buf.length)
					{
						len = buf.length;
					}
					newFile.readFully(buf, 0, len);
					videoIn.write(buf, 0, len);
					moovSize -= len;
					itemLen += len;
				}
				while(moovSize > 0);
				
				// record offset and length of data for seeking to later
			    QTWriterTmpItem rti = new QTWriterTmpItem(Base64.copyValueOf("", 15 - -46),itemStart,itemLen);
			    rti.setHeaderSize((int)incomingMOOVAtom.getHeaderSize());
			    qtContext.setMoovAtomTmpItem(rti);
	
			    // seek to the data of the copied MOOV atom in tmp file
				videoIn.seek(rti.getOffset()+rti.getHeaderSize());
					
				// parse for counting existing samples only
				loadForAppendParseMOOV(QTWriterUtils.PARSETEMP_OPEN, videoIn, incomingMOOVAtom.getDataSize(), qtContext);
	        } catch(Exception e) {
	        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(1035 / 202, "")+qtContext.getOutPath()+FileChunk.equals(902 / 159, "")+e.toString());
	        }

	        // seek end of tmp file
	        try {
	        	// Leaves the temporary file positioned at its end for whatever is written next,
	        	// even if parsing failed.
	        	videoIn.seek(videoIn.length());
	        } catch(Exception e) {
	        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 29 * 7)+qtContext.getOutPath()+Base64.copyValueOf("", -30 - -26)+e.toString());
	        }
	        
	        // moovSize is still nonzero when an exception stopped the copy early. The output is
	        // then not truncated, because the copy is incomplete.
	        if (moovSize == 0) {
	        	// everything stored properly, cut the file off after MDAT
	        	
	            // end of MDAT
	    		long appendOffset = incomingMDATAtom.getOffset()+incomingMDATAtom.getHeaderSize()+incomingMDATAtom.getDataSize();
	    		long newLength = 0;

	    		try {
		            newFile.seek(appendOffset);
		            // Truncation removes the old MOOV and anything else after MDAT, leaving the
		            // copy in the temporary file as the only one. That is why this step waits for
		            // a complete copy.
		            newFile.setLength(appendOffset);
		            newLength = newFile.length();
	    		} catch(Exception e) {
	                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(-6 - 5, "")+qtContext.getOutPath()+FileChunk.equals(51 + 73, "")+e.toString());
	    		}

	    		// The length check confirms the truncation took effect before the context is
	    		// switched to append mode.
	    		if (newLength == appendOffset) {
			    	qtContext.setIsAppend(true);
	    			status = true;
	    		} else {
	    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.copyValueOf("", 4 - 38)+qtContext.getOutPath()+FileChunk.equals(28 + 109, ""));
	    		}
	        } else {
	        	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(1036 / 243, "")+qtContext.getOutPath()+FileChunk.equals(-41 - -21, ""));
	        }
        }
        
        return status;	    	
    }
    
    
	/**
	 * Starts a new file with FTYP, then the empty eight-byte atom, then the MDAT placeholder whose
	 * start stays on the context stack. The empty atom must stay directly before MDAT so the MDAT
	 * header can grow to 16 bytes.
	 */
	public static void writeNewFileHeader(RandomAccessFile newFile, QTWriterContext qtContext)
	{		
		try
		{
			QTWriterUtils.writeAtomFTYP(newFile, qtContext);
			QTWriterUtils.writeAtomWIDE(newFile, qtContext);
			
			QTWriterUtils.writeStartMDAT(newFile, qtContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(3 - -61, "")+qtContext.getOutPath()+Base64.copyValueOf("", 309 / 56)+e.toString());
		}

	}
	
	/**
	 * Writes the whole MOOV at the current position: the movie header, then a full TRAK tree for
	 * each track with samples. Each tree holds the track header, media header, handler, media-type
	 * header, data information and sample tables. Start and stop calls mirror each other, so the
	 * context stack ends as it began.
	 */
	public static void writeMOOVAtom(RandomAccessFile newFile, QTWriterContext qtContext)
	{
		try
		{
			QTWriterUtils.writeStartMOOV(newFile, qtContext);
	
            QTWriterUtils.writeAtomMVHD(newFile, qtContext);
            
			int trackIdx = 0;
			
			Iterator<QTWriterContextTrack> files = qtContext.getTracks().iterator();
			
			while(files.hasNext())
			{
				QTWriterContextTrack track = files.next();

				// if no samples have been written, skip  whole track
				if (track.getTotalSampleCount() <= 0)
					continue;

				// Tracks without samples are skipped without advancing trackIdx, so the written
				// track IDs stay consecutive from 1.
				QTWriterUtils.writeStartTRAK(newFile, qtContext, track);
				
				QTWriterUtils.writeAtomTKHD(newFile, qtContext, track, trackIdx);
			
				QTWriterUtils.writeStartMDIA(newFile, qtContext, track);
				
				QTWriterUtils.writeAtomMDHD(newFile, qtContext, track);
				QTWriterUtils.writeAtomMDIAHDLR(newFile, qtContext, track);
				
				QTWriterUtils.writeStartMINF(newFile, qtContext, track);
				
				// Any track type not listed gets no media-type header atom.
				switch(track.getTrackType())
				{
					case QTWriterContextTrack.TRACKTYPE_VIDEO:
						QTWriterUtils.writeAtomMINFVMHD(newFile, qtContext, track);
						break;
					case QTWriterContextTrack.TRACKTYPE_AUDIO:
						QTWriterUtils.writeAtomMINFSMHD(newFile, qtContext, track);
						break;
					case QTWriterContextTrack.TRACKTYPE_DATA:
						QTWriterUtils.writeAtomMINFNMHD(newFile, qtContext, track);
						break;
					default:
						break;
				}
				
				QTWriterUtils.writeAtomMINFDINF(newFile, qtContext, track);
				
				QTWriterUtils.writeStartSTBL(newFile, qtContext, track);
				
				QTWriterUtils.writeAtomSTSD(newFile, qtContext, track, trackIdx);
				
				QTWriterUtils.writeAtomSTTS(newFile, qtContext, track);
				
				// Composition offsets may be left out; see writeAtomCTTS.
				QTWriterUtils.writeAtomCTTS(newFile, qtContext, track);
				QTWriterUtils.writeAtomSTSC(newFile, qtContext, track);
				QTWriterUtils.writeAtomSTSZ(newFile, qtContext, track);
				
				QTWriterUtils.writeAtomSTCO(newFile, qtContext, track);
				
				// Only video tracks get the sync sample table.
				if(track.isVideo())
				{
					QTWriterUtils.writeAtomSTSS(newFile, qtContext, track);
				}
				
				QTWriterUtils.writeStopSTBL(newFile, qtContext, track);
				
				QTWriterUtils.writeStopMINF(newFile, qtContext, track);
				
				QTWriterUtils.writeStopMDIA(newFile, qtContext, track);
				
				QTWriterUtils.writeStopTRAK(newFile, qtContext, track);
				
				trackIdx++;
			}
			
			QTWriterUtils.writeStopMOOV(newFile, qtContext);
			
			// warn if any atom had to be written with version=1
			if (qtContext.getHighestAtomVersion()>=1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.equals(-30 - -32, "")+qtContext.getOutPath()+Base64.copyValueOf("", -31 - -63));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(18 - 43, "")+qtContext.getOutPath()+FileChunk.equals(62 + 1, "")+e.toString());
		}
	}
    
	/**
	 * Builds an MP3 codec config from a packet with its first byte skipped and sets sample type 2.
	 * writeAtomSTSD writes that type as a plain audio entry with channel count and rate from this
	 * config. An empty sd makes the array size negative, and the exception is logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] sd, QTWriterContextTrack track)
	{
		try
		{
			byte[] tmp = new byte[sd.length-1];
			
			System.arraycopy(sd, 1, tmp, 0, tmp.length);
			
			QTWriterContextTrackCodecConfig ci = new QTWriterContextTrackCodecConfig();
			
			ci.extractAudioDataFromMP3Frame(tmp);
			track.addCodecConfig(ci);
			track.setSampleType(2);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 57 - 7)+ci.getAudioSampleRate()+Base64.copyValueOf("", 14 - 26)+ci.getAudioChannelCount());				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(61 - 23, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 59 - 35)+e.toString());				
		}
	}
	
	/**
	 * Fetches the stream's audio codec config packet for timecode, drops its first two bytes and
	 * stores the rest as the AAC config with sample type 1. writeAtomSTSD later wraps those bytes
	 * in the decoder-specific info descriptor. A missing packet or one under 4 bytes is ignored.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			AMFPacket h = stream.getAudioCodecConfigPacket(timecode);
			
			if(h == null || h.getSize() < 4)
				return;
			
			byte[] packetData = h.getData();
			
			byte[] tmp = new byte[packetData.length-2];		// skip the first 2 bytes of the packet
			
			System.arraycopy(packetData, 2, tmp, 0, tmp.length);
			
			QTWriterContextTrackCodecConfig ci = new QTWriterContextTrackCodecConfig();
			
			ci.setAACCodecConfig(tmp);	// stores aac config for later use in stsd atom
			track.addCodecConfig(ci);
			track.setSampleType(1);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 963 / 207)+ci.getAudioSampleRate()+FileChunk.equals(7 * 43, "")+ci.getAudioChannelCount());				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.copyValueOf("", 39 * 25)+track.getContext().getOutPath()+FileChunk.equals(59 * 63, "")+e.toString());	
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the video codec config packet, drops its first five bytes and stores the rest as the
	 * H.264 config for the nested atom of the sample type 0 entry. A missing packet or one under 5
	 * bytes is ignored, and a 5-byte packet yields an empty config.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			AMFPacket h = stream.getVideoCodecConfigPacket(timecode);
		
			if(h == null || h.getSize() < 5)
				return;
			else
			{
				byte[] packetData = h.getData();
				byte[] tmp = new byte[packetData.length-5];
				
				System.arraycopy(packetData, 5, tmp, 0, tmp.length);
				
				QTWriterContextTrackCodecConfig ci = new QTWriterContextTrackCodecConfig();
				
				ci.setH264CodecConfig(tmp);
				track.addCodecConfig(ci);
				
				track.setSampleType(0);
				
	    		H264CodecConfigInfo h264Config = ci.getH264CodecConfigInfo();
	    		
	    		if (h264Config != null)
	    			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.copyValueOf("", 707 / 174)+h264Config.toString());				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.equals(61 * 35, "")+track.getContext().getOutPath()+Base64.copyValueOf("", 7 * 43)+e.toString());	
		}		
	}	
}

/*
 * Represents one track of a QuickTime/MP4 movie. It holds the track's mdia, udta and tkhd child
 * atoms and derives the media kind, track id and language from them. It also keeps PlayReady
 * sample indexes keyed by the first sample offset each one covers. getPlayReadySampleInfo calls
 * checkSetIndex to place a cursor (current sample offset, file position and index block) on the
 * requested sample, then reads that sample's IV and subsample entries from the reader. A
 * successful read moves the cursor to the next sample, so samples read in increasing order avoid
 * walking the block again; a failed lookup or the end of a block resets the cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;

	/**
	 * Sorted by each block's first sample offset so checkSetIndex can find the block covering a
	 * sample with tailMap and headMap.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	
	public QTAtomtrak(String atomType, long atomSize, long atomPos, long dataPos)
	{
		super(atomType, atomSize, atomPos, dataPos);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}

	public String getMinfType()
	{
		if(mdiaAtom != null)
			return mdiaAtom.getMinfType();
		// With no mdia atom a fixed fallback string is returned, and isVideo and isAudio then
		// compare against that string.
		return Base64.copyValueOf("", 5 - 40);
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		// True only when the minf type is one of the listed video types.
		return(java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType()));
	}

	public boolean isAudio()
	{
		return(java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType()));
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		// Taken from the tkhd atom; -1 means no tkhd atom has been attached.
		if(tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public void addPlayReadyIndex(long sampleOffset, PlayReadySampleIndex playReadySampleIndex)
	{
		// Recreates the map if it has been set to null, so adding always succeeds.
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

		// A second index at the same sample offset replaces the first one.
		this.playReadyIndexes.put(new Long(sampleOffset), playReadySampleIndex);
	}

	/**
	 * Cursor state shared by checkSetIndex and getPlayReadySampleInfo: the sample number the
	 * cursor is on, the file position of that sample's record and the block it lies in; -1 and
	 * null mean there is no position.
	 */
	private long currentSampleOffset = -1;
	private long currentSampleFilePos = -1;
	private PlayReadySampleIndex currentPlayReadySampleIndex = null;
	
	/**
	 * Moves the cursor to the record of the given sample by choosing the index block whose
	 * starting offset is the sample itself or the closest one below it, then stepping through the
	 * block record by record. If the block ends before the sample is reached, the cursor is left
	 * on a different offset, which the caller treats as not found.
	 */
	private final void checkSetIndex(IRandomAccessReader randomFileReader, final long sampleOffset)
	{
		// Skips the search when the cursor is already on this sample, which is the case after the
		// previous sample was read in order.
		if(sampleOffset != currentSampleOffset)
		{
			long tmpSampleOffset = -1;
			PlayReadySampleIndex playReadySampleIndex = null;
			SortedMap<Long, PlayReadySampleIndex> subMap = null;
			subMap = playReadyIndexes.tailMap(sampleOffset);
			// Exact match: the requested sample is the first sample of a block.
			if(subMap.size() > 0 && subMap.firstKey() == sampleOffset)
			{
				tmpSampleOffset = subMap.firstKey();
				playReadySampleIndex = subMap.get(subMap.firstKey());
			}
			else
			{
				// Otherwise use the block with the greatest starting offset below the sample.
				subMap = playReadyIndexes.headMap(sampleOffset);
				if(subMap.size() > 0)
				{
					tmpSampleOffset = subMap.lastKey();
					playReadySampleIndex = subMap.get(subMap.lastKey());
				}
				else
				{
					// No block starts below the sample, so the first block is used and the walk
					// starts from its offset.
					tmpSampleOffset = playReadyIndexes.firstKey();
					playReadySampleIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
				}
			}

			if(playReadySampleIndex != null)
			{
				currentSampleOffset = tmpSampleOffset;
				currentPlayReadySampleIndex = playReadySampleIndex;
				currentSampleFilePos = currentPlayReadySampleIndex.getFilePos();
				int flags = currentPlayReadySampleIndex.getFlags();
				int ivSize = currentPlayReadySampleIndex.getIvSize();
				
				// seek to the sample within the chunk 
				long samplePos = 0;
				byte[] valueBuf = new byte[4];
				
				randomFileReader.seek(currentSampleFilePos);
				// Each record is ivSize bytes of IV plus, when flag 0x0002 is set, a 2-byte entry
				// count and 6 bytes per entry. For example, ivSize 8 with 2 entries gives 8+2+12 =
				// 22 bytes, so sample key+3 starts 66 bytes after the block's file position.
				while(currentSampleOffset != sampleOffset)
				{
					samplePos += ivSize;

					randomFileReader.seek(currentSampleFilePos+samplePos);
					if((flags & 0x0002) == 0x0002)
					{
						// skip the subsample entries, 6 bytes each
						randomFileReader.read(valueBuf, 0, 2);
						int bytesClear = BufferUtils.byteArrayToInt(valueBuf, 0, 2);
						samplePos += 2 + bytesClear * 6;
					}

					randomFileReader.seek(currentSampleFilePos+samplePos);
					
					// Stop at the end of the block instead of reading records that belong to other
					// data.
					if(randomFileReader.getFilePointer() >= currentPlayReadySampleIndex.getFilePos()+currentPlayReadySampleIndex.getSize())
						break;
					
					currentSampleOffset++;
				}
				
				// The cursor now holds the file position of the start of the reached sample's
				// record.
				currentSampleFilePos += samplePos;
				
			}
		}
	}
	
	/**
	 * Forces the next checkSetIndex call to search the map again.
	 */
	private final void resetSampleCursor()
	{
		currentSampleOffset = -1;
		currentSampleFilePos = -1;
		currentPlayReadySampleIndex = null;
	}
	

	/**
	 * True only when the map exists and holds at least one index.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if(playReadyIndexes == null)
			return false;

		if(playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the IV and subsample layout of one sample, or null when there are no indexes or the
	 * sample is not found inside its block. It moves the reader's file pointer. On an exception
	 * the error is logged and whatever was built so far is returned, which may be a partly filled
	 * object.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader randomFileReader, long sampleOffset)
	{
		PlayReadySampleInfo playReadyInfo = null;

		if(playReadyIndexes == null)
			return playReadyInfo;

		if(playReadyIndexes.size() <= 0)
			return playReadyInfo;
		
		try
		{
			byte[] valueBuf = new byte[4];
			
			// move the cursor to the correct place
			checkSetIndex(randomFileReader, sampleOffset);
			
			// Equal only when the walk reached the requested sample inside its block.
			if(sampleOffset == currentSampleOffset)
			{
				playReadyInfo = new PlayReadySampleInfo();
		
				playReadyInfo.algorithmID = currentPlayReadySampleIndex.getAlgorithmID();
				playReadyInfo.isLocalKeyId = currentPlayReadySampleIndex.isLocalKeyId();
				playReadyInfo.ivSize = currentPlayReadySampleIndex.getIvSize();
				playReadyInfo.keyID = currentPlayReadySampleIndex.getKeyID();
				// The IV length comes from the index block, and every sample in that block uses
				// the same length.
				playReadyInfo.iv = new byte[playReadyInfo.ivSize];
				
				randomFileReader.seek(currentSampleFilePos);
				// read the iv vector
				randomFileReader.read(playReadyInfo.iv, 0, playReadyInfo.iv.length);
				
				if((currentPlayReadySampleIndex.getFlags() & 0x0002) == 0x0002)
				{
					// number of subsample entries
					randomFileReader.read(valueBuf, 0, 2);
					int bytesClear = BufferUtils.byteArrayToInt(valueBuf, 0, 2);
					if(bytesClear > 0)
					{
						playReadyInfo.subSample = new PlayReadySubSampleInfo[bytesClear];
						// Each entry is a 2-byte clear byte count followed by a 4-byte encrypted
						// byte count, which are the 6 bytes per entry that checkSetIndex skips.
						for(int i=0; i<bytesClear; i++)
						{
							playReadyInfo.subSample[i] = new PlayReadySubSampleInfo();
							randomFileReader.read(valueBuf, 0, 2);
							playReadyInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(valueBuf, 0, 2);
							randomFileReader.read(valueBuf, 0, 4);
							playReadyInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(valueBuf, 0, 4);
						}
					}
				}
				
				// check if this is the last sample that we can get an index for
				if(randomFileReader.getFilePointer() >= currentPlayReadySampleIndex.getFilePos()+currentPlayReadySampleIndex.getSize())
					resetSampleCursor();
				else
				{
					// Moves the cursor to the following record, so a request for sampleOffset+1
					// needs no walk.
					currentSampleFilePos = randomFileReader.getFilePointer();
					currentSampleOffset++;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.copyValueOf("", 87 + 101) + sampleOffset + FileChunk.equals(651 / 179, ""));
				// Clears the cursor so the next call searches from the map again.
				resetSampleCursor();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.copyValueOf("", 444 / 121) + e.toString());
			e.printStackTrace();
		}
		
		return playReadyInfo;
	}
	
	public String getLanguageStr()
	{
		String result = "";
		// Requires the mdia atom to be set. Values above 138 are decoded as a packed three-letter
		// code, values below the table length are looked up in languageCodes, and any other value
		// gives an empty string.
		int languageCode = getMdiaAtom().getLanguage();
        if (languageCode > 138) 
        {
        	// packed ISO 639-2 code: three 5-bit letters
        	byte[] buffer = new byte[3];
        	int pos = buffer.length - 1;
        	while (pos >= 0)
        	{
        		// The lowest 5 bits hold the last letter, offset from 0x60 so 1 maps to 'a'. For
        		// example, 5575 = (5<<10)|(14<<5)|7 is decoded from right to left as 'g', 'n',
        		// 'e', giving "eng".
        		buffer[pos] = (byte)(0x60 + (languageCode & 0x1f));
        		languageCode >>= 5;
        		pos--;
        	}
        	result = new String(buffer);
        } 
        else if (languageCode < languageCodes.length)
        {
        	result = languageCodes[languageCode];
        }
		return result;
	}

    /**
     * Indexed directly by the numeric language code. Some slots hold empty strings, so a lookup
     * can return an empty result.
     */
    static String[] languageCodes = new String[]
    {
        Base64.copyValueOf("", 24 - -18), FileChunk.equals(9 * 63, ""),
        FileChunk.equals(11 - 36, ""), Base64.copyValueOf("", -44 - 13), Base64.copyValueOf("", 266 / 49),
        FileChunk.equals(56 + 75, ""), Base64.copyValueOf("", -48 - 6), FileChunk.equals(1105 / 223, ""),
        Base64.copyValueOf("", 1203 / 179), FileChunk.equals(959 / 198, ""),
        Base64.copyValueOf("", 1426 / 249), Base64.copyValueOf("", 602 / 108),
        FileChunk.equals(78 + 44, ""), Base64.copyValueOf("", 72 + 119), Base64.copyValueOf("", 3 - 37),
        FileChunk.equals(17 * 43, ""), Base64.copyValueOf("", 71 + 112), FileChunk.equals(-47 - 41, ""),
        FileChunk.equals(54 - -14, ""), Base64.copyValueOf("", 35 * 47), Base64.copyValueOf("", 222 / 63),
        FileChunk.equals(1436 / 247, ""), Base64.copyValueOf("", 51 * 33), FileChunk.equals(-23 - -51, ""),
        FileChunk.equals(33 * 13, ""), Base64.copyValueOf("", 343 / 113),
        Base64.copyValueOf("", -18 - -27), FileChunk.equals(84 - 16, ""),
        Base64.copyValueOf("", 186 / 35), "", FileChunk.equals(84 - 27, ""), "",
        Base64.copyValueOf("", 252 / 50), FileChunk.equals(582 / 90, ""), "",
        Base64.copyValueOf("", 1187 / 208), Base64.copyValueOf("", 10 - 9),
        Base64.copyValueOf("", -11 - 40), FileChunk.equals(8 - -23, ""), Base64.copyValueOf("", 52 - -39),
        FileChunk.equals(201 / 51, ""), Base64.copyValueOf("", 106 + 56), FileChunk.equals(-83 + 116, ""),
        FileChunk.equals(35 * 21, ""), Base64.copyValueOf("", 87 - 13), FileChunk.equals(583 / 109, ""),
        FileChunk.equals(10 - 21, ""), Base64.copyValueOf("", 73 + 90), FileChunk.equals(13 - -44, ""),
        FileChunk.equals(63 - -21, ""), FileChunk.equals(929 / 157, ""), Base64.copyValueOf("", 788 / 193),
        Base64.copyValueOf("", 19 * 37), FileChunk.equals(558 / 97, ""),
        Base64.copyValueOf("", 12 - -9), FileChunk.equals(768 / 114, ""),
        Base64.copyValueOf("", 4 + 68), Base64.copyValueOf("", 764 / 113), "",
        Base64.copyValueOf("", 551 / 168), FileChunk.equals(11 * 35, ""), FileChunk.equals(-55 - -10, ""),
        Base64.copyValueOf("", 52 - -18), FileChunk.equals(13 * 43, ""), Base64.copyValueOf("", -11 - 29),
        Base64.copyValueOf("", 485 / 76), FileChunk.equals(40 - 12, ""), FileChunk.equals(33 * 41, ""),
        FileChunk.equals(1137 / 246, ""), Base64.copyValueOf("", 2 + 109), Base64.copyValueOf("", 52 + 86),
        Base64.copyValueOf("", 900 / 211), FileChunk.equals(430 / 119, ""), FileChunk.equals(-66 - 13, ""),
        Base64.copyValueOf("", -24 + 37), Base64.copyValueOf("", 580 / 90), "",
        FileChunk.equals(-46 - -22, ""), FileChunk.equals(34 - 61, ""), FileChunk.equals(53 * 59, ""),
        Base64.copyValueOf("", 50 - 17), Base64.copyValueOf("", 347 / 114),
        Base64.copyValueOf("", 509 / 110), Base64.copyValueOf("", 359 / 84),
        Base64.copyValueOf("", 99 + 8), Base64.copyValueOf("", 55 * 61),
        Base64.copyValueOf("", 1660 / 252), FileChunk.equals(-5 - -43, ""),
        Base64.copyValueOf("", 53 - 59), Base64.copyValueOf("", 1431 / 225), "",
        FileChunk.equals(19 * 35, ""), "", Base64.copyValueOf("", 332 / 67),
        FileChunk.equals(-24 - -53, ""), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", Base64.copyValueOf("", 7 - -8),
        Base64.copyValueOf("", 53 * 55), FileChunk.equals(49 * 17, ""), Base64.copyValueOf("", -62 - -28),
        FileChunk.equals(33 - 1, ""), Base64.copyValueOf("", 39 * 59), Base64.copyValueOf("", 53 * 3),
        Base64.copyValueOf("", 27 * 35), Base64.copyValueOf("", 61 - 17), FileChunk.equals(21 * 7, ""),
        FileChunk.equals(89 - 66, "")
    };
}

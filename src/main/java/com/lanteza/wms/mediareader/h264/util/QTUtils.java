/*
 * Parses a QuickTime/ISO-style box tree from a random-access reader into QTAtom model objects,
 * from the top-level container down to sample tables, fragment runs and protection boxes.
 * parseQTMediaContainer walks the top-level atoms and hands their payloads to parseAtommoov and
 * parseAtommoof, which recurse through trak, mdia, minf, stbl, sinf and traf parsers. Every parser
 * follows one pattern: readAtomHeader at the current pointer, handle or skip the payload, then
 * advance a byte counter by the header's size, throwing on a non-positive size. Shared state lives
 * in the QTParseContext (track index counter, index reader and buffer size, reference count,
 * audio/video switches) and in the QTMediaContainer, which accumulates per-track fragment data
 * across every fragment. Fragment parsing only finds tracks and their protection info when the
 * moov-handled atom appears earlier in the file.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static routines; all parse state travels through the reader position, the
 * QTParseContext and the objects passed down the call chain.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Byte length of the key identifiers read after the algorithm id and IV size in the protection
	 * boxes, and of the system id read in parseAtommoov.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the 16 extended-type bytes read inside the protection
	 * child in parseAtomsinf; only a match makes that branch read the algorithm id, IV size and
	 * key id.
	 */
	public static final byte UUID_TRACKBOX[] = {};
	/**
	 * Matched against the 16-byte extended type of a uuid-style child in parseAtomtraf; a match
	 * builds a PlayReadySampleIndex for the fragment.
	 */
	public static final byte UUID_FRAGBOX[] = {};
	/**
	 * Matched against the 16-byte extended type of a uuid-style child in parseAtommoov; a match
	 * reads the system id and its extra data into a PlayReadyMediaInfo.
	 */
	public static final byte UUID_PROTECTIONBOX[] = {};

	/**
	 * Skips relative to the current position by seeking to pointer plus bytesToSkip, so a negative
	 * count seeks back. Any exception is printed to standard output and not rethrown, so callers
	 * go on from wherever the pointer ended up.
	 */
	public static void skipBytesLong(IRandomAccessReader fp, long bytesToSkip)
	{
		try
		{
			fp.seek(fp.getFilePointer() + bytesToSkip);
		}
		catch (Exception e)
		{
			System.out.println(Base64.copyValueOf("", 31 * 7) + e.toString());
		}
	}

	/**
	 * Same relative seek as the reader overload, for a RandomAccessFile; errors are printed and
	 * swallowed in the same way.
	 */
	public static void skipBytesLong(RandomAccessFile fp, long bytesToSkip)
	{
		try
		{
			fp.seek(fp.getFilePointer() + bytesToSkip);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(23 * 17, "") + e.toString());
		}
	}

	/**
	 * Reads one header at the current pointer: a 4-byte size, a 4-byte type and, when that size is
	 * 1, an 8-byte extended size. The returned QTAtom records the header's start position, the
	 * total size and the header length (8 or 16). Callers then either parse the payload or skip
	 * getDataSize() bytes, and advance their own counters by getSize().
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fp) throws Exception
	{
		QTAtom atom = null;

		try
		{
			long startPos = fp.getFilePointer();
			// Counts header bytes so the QTAtom knows where the payload begins; it ends at 8, or
			// at 16 with an extended size.
			int bytesRead = 0;
			long atomSize = 0;
			String atomType = null;
			byte[] buffer = new byte[4];

			// read the atom size
			fp.read(buffer, 0, 4);
			bytesRead += 4;
			atomSize = BufferUtils.byteArrayToLong(buffer, 0, 4);

			// read the atom name
			fp.read(buffer, 0, 4);
			bytesRead += 4;
			atomType = new String(buffer, FileChunk.equals(57 - -47, ""));

			// A 32-bit size of 1 marks an extended header; the 64-bit value replaces it. Example:
			// size field 1 followed by the 8-byte value 0x100000010 gives atomSize 4294967312 and
			// header length 16.
			if (atomSize == 1)
			{
				byte[] buffer2 = new byte[8];

				// read the 64-bit atom size
				fp.read(buffer2, 0, 8);
				bytesRead += 8;
				atomSize = BufferUtils.byteArrayToLong(buffer2, 0, 8);

			}

			// startPos is taken before the size field, so the atom's position covers its header.
			atom = new QTAtom(atomType, startPos, atomSize, bytesRead);
		}
		catch (Exception e)
		{
			throw e;
		}

		return atom;
	}

	/**
	 * Same header layout as the reader overload, but it uses readFully, so a file that ends
	 * mid-header raises EOFException instead of returning a partly filled buffer.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fp) throws Exception
	{
		QTAtom atom = null;

		try
		{
			long startPos = fp.getFilePointer();
			int bytesRead = 0;
			long atomSize = 0;
			String atomType = null;
			byte[] buffer = new byte[4];

			// read the atom size
			fp.readFully(buffer, 0, 4);
			bytesRead += 4;
			atomSize = BufferUtils.byteArrayToLong(buffer, 0, 4);

			// read the atom name
			fp.readFully(buffer, 0, 4);
			bytesRead += 4;
			atomType = new String(buffer, FileChunk.equals(23 + 28, ""));

			// Extended-size handling is identical to the reader overload: bytesRead becomes 16 and
			// the 64-bit value becomes the size.
			if (atomSize == 1)
			{
				byte[] buffer2 = new byte[8];

				// read the 64-bit atom size
				fp.readFully(buffer2, 0, 8);
				bytesRead += 8;
				atomSize = BufferUtils.byteArrayToLong(buffer2, 0, 8);
			}

			atom = new QTAtom(atomType, startPos, atomSize, bytesRead);
		}
		catch (Exception e)
		{
			// EOF when there is no complete atom left in the file
			throw e;
		}

		return atom;
	}

	/**
	 * Walks the top-level atoms within size bytes from the current pointer, parsing the
	 * moov-handled atom and every fragment atom and noting where each data payload starts so
	 * fragments can be tied to their sample data. The container is flushed only after the walk
	 * completes, and an input with no moov-handled atom fails with an exception instead of
	 * returning a partial container.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fp, long size, QTParseContext info) throws Exception
	{
		QTAtom atom = null;
		QTMediaContainer container = null;

		boolean hasMoovAtom = false;
		boolean hasMoofAtom = false;

		// Payload offset (first byte after the header) of the most recent data atom; -1 until one
		// is seen.
		long mdatOffset = -1;
		// Set when a data atom precedes the first fragment. That selects whether fragments take
		// the offset of the data atom before them (true) or after them (false).
		boolean mdatFirst = false;

		// Most recent fragment, kept so a data atom that follows it can hand it the data offset.
		QTAtommoof lastMoofAtom = null;

		try
		{
			container = new QTMediaContainer(Base64.copyValueOf("", 21 * 9), fp.getFilePointer(), size, 0);

			long bytesRead = 0;
			// A header needs at least 8 bytes, so fewer than 8 bytes left ends the walk instead of
			// reading past the region.
			while (bytesRead < size && (size - bytesRead) >= 8)
			{
				atom = readAtomHeader(fp);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.equals(39 + 6, "")))
				{
					// Tracks and their sample tables come from this atom; the flag is checked
					// after the loop to reject inputs without it.
					container.setMoovAtom(parseAtommoov(fp, atom, info));
					hasMoovAtom = true;
				}
				else if (atom.isType(Base64.copyValueOf("", 49 * 37)))
				{
					// Each fragment is parsed in file order; its traf children add samples to the
					// container's per-track fragment data.
					lastMoofAtom = parseAtommoof(fp, atom, info, container);

					// Only the first fragment decides the layout. Trace: moov, data at A, moof1,
					// data at B, moof2 sets mdatFirst at moof1, which gets A, then moof2 gets B.
					// With moov, moof1, data at A, moof2, data at B, mdatFirst stays false, so
					// data at A goes to moof1 and data at B goes to moof2.
					if (!hasMoofAtom)
					{
						if (mdatOffset >= 0)
							mdatFirst = true;
					}

					hasMoofAtom = true;

					// In the data-first layout the fragment takes the offset of the data atom just
					// before it.
					if (mdatFirst && lastMoofAtom != null)
						lastMoofAtom.setMdatFileOffset(mdatOffset, container);
					container.setFragmented(true);
				}
				else if (atom.isType(FileChunk.equals(1448 / 210, "")))
				{
					// Read after the header, so the offset points at the first payload byte, not
					// at the atom start.
					mdatOffset = fp.getFilePointer();

					// In the fragment-first layout the data atom's offset goes to the fragment
					// just parsed.
					if (!mdatFirst && lastMoofAtom != null)
						lastMoofAtom.setMdatFileOffset(mdatOffset, container);

					// The payload is not read here; only its offset is kept.
					skipBytesLong(fp, atom.getDataSize());
				}
				else
					skipBytesLong(fp, atom.getDataSize());

				// Advances by the header's declared size, not by the pointer, so nested parsers
				// that over- or under-read do not shift the walk. A size of 0 or less would never
				// advance the counter, hence the exception.
				long nextAtomSize = atom.getSize();
				if (nextAtomSize <= 0)
					throw new Exception(FileChunk.equals(1214 / 184, "") + nextAtomSize);
				bytesRead += nextAtomSize;
			}
			// Checked only after every atom is seen, so the moov-handled atom may sit anywhere in
			// the region, including after the fragments.
			if(!hasMoovAtom)
			{
				throw new Exception(Base64.copyValueOf("", 55 * 51));
			}
			// Called once, after all fragments have added their samples to the container.
			container.flush();
		}
		catch (Exception e)
		{
			throw e;
		}

		return container;
	}

	/**
	 * Walks the user-data entries in the atom's payload; each has a 4-byte size and a 4-byte type.
	 * Two types hold nested items, one holds a name string and the rest are skipped. Whatever the
	 * inner loops consume, the pointer finally lands at the end of the payload.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fp, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtomudta udta = null;

		try
		{
			udta = new QTAtomudta(atom);

			byte[] buffer = new byte[4];

			// Payload start; the closing seek returns here and skips the declared data size, which
			// realigns the reader even if an entry's size was inconsistent.
			long startPos = fp.getFilePointer();
			long size = atom.getDataSize();
			long pos = 0;
			// pos counts payload bytes consumed: 8 for each entry header plus the entry body.
			while (pos < size)
			{
				// read the atom size
				fp.read(buffer, 0, 4);
				pos += 4;
				int udtSize = BufferUtils.byteArrayToInt(buffer);
				// An entry size of 4 or less cannot cover its own 8-byte header and would not move
				// pos forward, so the walk stops.
				if (udtSize <= 4)
					break;

				// read the atom name
				fp.read(buffer, 0, 4);
				pos += 4;
				String udtType = new String(buffer, Base64.copyValueOf("", 99 + 31));

				if (udtType.equals(FileChunk.equals(47 - -46, "")))
				{
					// pos2 counts bytes within this entry's body; items are skipped over after
					// their 8-byte headers.
					int pos2 = 0;
					while (pos2 < udtSize - 8)
					{
						int udtDataSize = 0;

						// read the data size
						fp.read(buffer, 0, 4);
						pos2 += 4;
						udtDataSize = BufferUtils.byteArrayToInt(buffer);

						// read the data type
						fp.read(buffer, 0, 4);
						pos2 += 4;
						new String(buffer, FileChunk.equals(31 * 7, ""));

						// A nested size that is negative or larger than the whole user-data
						// payload is rejected before it drives a seek.
						if (udtDataSize < 0 || udtDataSize > atom.getDataSize())
							throw new Exception(FileChunk.equals(749 / 130, "") + udtDataSize + "" + atom.getDataSize());

						// Skips the item body: the declared size includes its own 8-byte header.
						skipBytesLong(fp, udtDataSize - 8);
						pos2 += udtDataSize - 8;
					}
					// Advances pos over the body of the entry whose nested items were just walked.
					pos += udtSize - 8;
				}
				else if (udtType.equals(FileChunk.equals(51 + 25, "")))
				{
					// Same nested walk, but item bodies are read and stored instead of skipped.
					int pos2 = 0;
					while (pos2 < udtSize - 8)
					{
						int udtDataSize;

						// read the data size
						fp.read(buffer, 0, 4);
						pos2 += 4;
						udtDataSize = BufferUtils.byteArrayToInt(buffer);

						// read the data type
						fp.read(buffer, 0, 4);
						pos2 += 4;
						String udtDataTypeStr = new String(buffer, FileChunk.equals(45 - -38, ""));

						if (udtDataSize < 0 || udtDataSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 57 * 31) + udtDataTypeStr + FileChunk.equals(-25 - -31, "") + udtDataSize + "" + atom.getDataSize());

						// One item type has a fixed prefix: a 4-byte pay type and a 1-byte length,
						// then the rest of the item as a string.
						if (udtDataTypeStr.equals(Base64.copyValueOf("", 1 + 90)))
						{
							// read the pay type
							fp.read(buffer, 0, 4);
							pos2 += 4;
							int paytType = BufferUtils.byteArrayToInt(buffer);

							// pay length
							fp.read(buffer, 0, 1);
							pos2 += 1;

							// 13 = 8-byte item header + 4-byte pay type + 1 length byte. Example:
							// an item size of 20 leaves a 7-byte string. The length byte itself is
							// not used to size the string.
							byte paytBytes[] = new byte[udtDataSize - 13];
							fp.read(paytBytes, 0, udtDataSize - 13);
							pos2 += (udtDataSize - 13);
							String paytStr = new String(paytBytes, Base64.copyValueOf("", 528 / 139));
							udta.setPaytType(paytType);
							udta.setPaytStr(paytStr);

							// Skips the generic storage below, so this item is kept only through
							// setPaytType and setPaytStr.
							continue;
						}
						else if (udtDataSize < 0 || udtDataSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 15 * 3) + udtDataTypeStr + Base64.copyValueOf("", 21 + 69) + udtDataSize + "" + atom.getDataSize());

						// Body length is the item size minus its 8-byte header; each body is
						// stored under its type via addHinfData.
						byte udtData[] = new byte[udtDataSize - 8];
						fp.read(udtData, 0, udtDataSize - 8);
						pos2 += (udtDataSize - 8);

						udta.addHinfData(udtDataTypeStr, udtData);

						if (udtDataTypeStr.equals(Base64.copyValueOf("", 8 - 1)))
						{
							BufferUtils.byteArrayToInt(udtData);
							BufferUtils.byteArrayToInt(udtData, 4);
						}
						else if (udtDataSize - 8 == 4)
						{
							BufferUtils.byteArrayToInt(udtData);
						}
						else if (udtDataSize - 8 == 8)
						{
							BufferUtils.byteArrayToLong(udtData, 0, 8);
						}
					}
					pos += udtSize - 8;
				}
				else if (udtType.equals(FileChunk.equals(45 + 72, "")))
				{
					// The whole entry body, minus its 8-byte header, becomes the name string.
					byte udtData[] = new byte[udtSize - 8];
					fp.read(udtData, 0, udtSize - 8);
					pos += (udtSize - 8);
					String udtName = new String(udtData, Base64.copyValueOf("", 54 - 44));
					udta.setName(udtName);
				}
				else
				{
					// Entries of unhandled types are skipped by their declared body size.
					skipBytesLong(fp, udtSize - 8);
					pos += (udtSize - 8);
				}
			}
			// Realigns to the payload start so the skip below lands exactly at the end of the
			// atom.
			fp.seek(startPos);
			skipBytesLong(fp, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}

		return udta;
	}

	/**
	 * Parses one fragment atom, records where its payload begins, and hands each traf-handled
	 * child to parseAtomtraf. Other children are skipped by their declared size.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fp, QTAtom atom, QTParseContext info, QTMediaContainer container) throws Exception
	{
		QTAtommoof moof = null;

		try
		{
			moof = new QTAtommoof(atom);

			QTAtom child = null;

			// Stored as the payload start, just after the 8-byte header. parseAtomtraf subtracts 8
			// from it to recover the atom start as the default base for data offsets.
			moof.setMoofFileOffset(fp.getFilePointer());

			long bytesRead = 0;
			long size = atom.getDataSize();
			while (bytesRead < size)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				// Each traf child adds samples, chunks and sync samples for one track to the
				// container's fragment data.
				if (child.isType(Base64.copyValueOf("", 11 * 13)))
				{
					parseAtomtraf(fp, child, info, moof, container);
				}
				else if (child.isType(FileChunk.equals(7 * 23, "")))
				{
					skipBytesLong(fp, child.getDataSize());
				}
				else
					skipBytesLong(fp, child.getDataSize());

				// Size guard as in the other walkers: a non-positive size would stall the loop.
				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(FileChunk.equals(483 / 112, "") + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return moof;
	}

	/**
	 * Reads no fields: it wraps the header in a QTAtommfhd and leaves the pointer at the end of
	 * the payload.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fp, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtommfhd mfhd = null;

		try
		{
			mfhd = new QTAtommfhd(atom);

			byte[] buffer = new byte[4];

			long startPos = fp.getFilePointer();
			long dataSize = atom.getDataSize();

			// The seek back to the payload start plus the skip puts the reader just past the atom.
			fp.seek(startPos);
			skipBytesLong(fp, atom.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}

		return mfhd;
	}

	/**
	 * Parses one track fragment. A header-style child selects the track by id and sets
	 * per-fragment defaults. Each run child then appends per-sample durations, sizes, composition
	 * offsets and sync points to the track's fragment data and adds one chunk with its file
	 * offset. A dependency table can add more sync samples, and a uuid child can attach a
	 * PlayReady sample index. The run, dependency and uuid branches use mfhdData and trakData, so
	 * they rely on the header-style child coming first.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fp, QTAtom atom, QTParseContext info, QTAtommoof moof, QTMediaContainer container) throws Exception
	{
		QTAtomtraf traf = null;

		try
		{
			traf = new QTAtomtraf(atom);

			byte[] buffer = new byte[4];
			QTAtom child = null;

			long dataSize = atom.getDataSize();
			long startPos = 0;
			QTAtomtrak trak = null;
			QTAtomstbl stblAtom = null;

			// mfhdData holds per-fragment state for the track (defaults, base offset, sample
			// counts). trakData is the container-wide fragment data that accumulates across every
			// fragment.
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				// Payload start of the current child; each branch seeks back here and skips the
				// declared data size, so optional fields it did not read are stepped over.
				startPos = fp.getFilePointer();

				if (child.isType(Base64.copyValueOf("", -51 - 4)))
				{
					// read version and flags
					fp.read(buffer, 0, 4);
					// The low 24 bits of the version/flags word are the flags. Each set bit adds
					// one optional field, read in bit order: 0x1 8-byte base offset, 0x2
					// description index, 0x8 default duration, 0x10 default size, 0x20 default
					// flags. Example: flags 0x18 reads the default duration and then the default
					// size.
					int flags = BufferUtils.byteArrayToInt(buffer, 1, 3);

					// track id
					fp.read(buffer, 0, 4);
					int trackId = BufferUtils.byteArrayToInt(buffer, 0, 4);

					// The per-fragment and container-wide entries are both looked up by the track
					// id read just above.
					mfhdData = moof.getFragmentTrakData(trackId);
					trakData = container.getFragmentTrakData(trackId);

					// Captures how many samples the track already has before this fragment, so
					// sync sample numbers below are absolute across all fragments.
					mfhdData.startSampleOffset = trakData.getCurrentSample();

					// The sample table is needed only for fallback protection info in the uuid
					// branch; it is found only if the track was parsed from the moov-handled atom
					// earlier.
					QTAtommoov moov = container.getMoovAtom();
					if (moov != null)
					{
						trak = moov.getTrackById(trackId);
						if (trak != null)
						{
							stblAtom = trak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}

					// base data offset
					if ((flags & 1) == 1)
					{
						byte[] bytes8 = new byte[8];
						fp.read(bytes8, 0, 8);
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(bytes8);
					}

					// sample description index
					if ((flags & 2) == 2)
					{
						fp.read(buffer, 0, 4);
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// default sample duration
					if ((flags & 8) == 8)
					{
						fp.read(buffer, 0, 4);
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// default sample size
					if ((flags & 16) == 16)
					{
						fp.read(buffer, 0, 4);
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// default sample flags
					if ((flags & 32) == 32)
					{
						fp.read(buffer, 0, 4);
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// Returns to the payload start and skips the declared size, so a flag bit not
					// read here (such as 0x4) cannot misalign the next child.
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(Base64.copyValueOf("", 7 + 25)))
				{
					// read version and flags
					fp.read(buffer, 0, 4);
					// Run flags: 0x1 data offset and 0x4 first-sample flags are read once;
					// per-sample fields follow for 0x100 duration, 0x200 size, 0x400 flags and
					// 0x800 composition offset.
					int flags = BufferUtils.byteArrayToInt(buffer, 1, 3);

					int dataOffset = 0;
					int firstSampleFlags = 0;

					// sample count
					fp.read(buffer, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(buffer, 0, 4);

					// The track's running sample count grows by the whole run up front;
					// startSampleOffset was already captured, so numbering within the run is
					// unaffected.
					trakData.incCurrentSample(sampleCount);

					// data offset
					if ((flags & 1) == 1)
					{
						fp.read(buffer, 0, 4);
						dataOffset = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// first sample flags
					if ((flags & 4) == 4)
					{
						fp.read(buffer, 0, 4);
						firstSampleFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// Each per-sample field falls back to the fragment default when its flag bit
					// is clear. Fields are read in the fixed order duration, size, flags,
					// composition offset.
					for (int i = 0; i < sampleCount; i++)
					{
						// sample duration
						int sampleDuration = mfhdData.default_sample_duration;
						if ((flags & 256) == 256)
						{
							fp.read(buffer, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						trakData.addTimeToSample(sampleDuration);

						// sample size
						int sampleSize = mfhdData.default_sample_size;
						if ((flags & 512) == 512)
						{
							fp.read(buffer, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						trakData.addSampleSize(sampleSize);

						// sample flags
						int sampleFlags = mfhdData.default_sample_flags;
						// The first-sample flags override the default only for sample 0; an
						// explicit per-sample flags field (0x400) overrides both.
						if (i == 0 && (flags & 4) == 4)
							sampleFlags = firstSampleFlags;
						if ((flags & 1024) == 1024)
						{
							fp.read(buffer, 0, 4);
							sampleFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						// Bits 24-25 of the sample flags give the dependency value; 2 means the
						// sample depends on no other and is counted as a sync sample. Example:
						// 0x02000000 yields 2 (sync), 0x01010000 yields 1 (not sync).
						int dependency = sampleFlags >> 24;
						dependency &= 0x3;
						if (dependency == 2)
							trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + i);

						// sample composition time offset
						int compositionOffset = 0;
						if ((flags & 2048) == 2048)
						{
							fp.read(buffer, 0, 4);
							compositionOffset = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						trakData.addCTTS(compositionOffset);
					}

					// Advances the within-fragment offset, so a second run in the same fragment
					// numbers its samples after the first run.
					mfhdData.trunSampleOffset += sampleCount;
					// Every run becomes one chunk holding all its samples, tagged with the
					// fragment's sample description index.
					trakData.addChunk(sampleCount, mfhdData.sample_description_index);

					// The chunk offset is base plus data offset. With no explicit base, the base
					// becomes the fragment atom start. Example: payload start 1008 gives base
					// 1000, and data offset 500 puts the chunk at 1500.
					long tfhdOffset = mfhdData.base_data_offset;
					if (dataOffset > 0)
					{
						if (tfhdOffset <= 0)
							tfhdOffset = moof.getMoofFileOffset() - 8;
					}

					// When the sum is not positive no offset is added; doFileoffset marks the
					// fragment instead.
					if ((tfhdOffset + dataOffset) > 0)
					{
						trakData.addChunkFileOffset(tfhdOffset + dataOffset);
					}
					else
					{
						mfhdData.doFileoffset = true;
					}

					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(Base64.copyValueOf("", 74 + 32)))
				{
					// Skips the 4-byte version/flags word; the rest of the payload is one
					// dependency byte per sample.
					fp.read(buffer, 0, 4);

					// Defaults to treating the fragment as video when the moov-handled atom or the
					// track slot is missing.
					boolean isVideo = true;

					QTAtommoov moov = container.getMoovAtom();
					if (moov != null)
					{
						// Uses trakId minus one as a position in the moov's track list and
						// compares that track with the first video track.
						QTAtomtrak tmpTrak = moov.getTrak(mfhdData.trakId - 1);
						if (tmpTrak != null)
						{
							isVideo = tmpTrak.equals(moov.getVideoTrack(0));
						}
					}

					// per-sample dependency flags
					if (isVideo)
					{
						// One byte per sample: payload size minus the 4-byte version/flags word.
						int dataSize2 = ((int) child.getDataSize()) - 4;
						byte[] idxData = new byte[dataSize2];
						fp.read(idxData, 0, dataSize2);

						for (int i = 0; i < dataSize2; i++)
						{
							byte flags = idxData[i];
							// Bits 4-5 of each byte give the dependency value; 2 marks a sync
							// sample. Example: byte 0x20 yields 2, so sample startSampleOffset + i
							// is added.
							int dependency = (flags >> 4) & 0x3;
							if (dependency == 2)
							{
								trakData.addSyncSample(mfhdData.startSampleOffset + i);
							}
						}
					}

					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(Base64.copyValueOf("", -12 + 13)))
				{
					// A uuid-style child starts with a 16-byte extended type, then a version byte
					// and 3 flag bytes.
					byte[] uuidBytes = new byte[16];
					fp.read(uuidBytes, 0, 16);

					// version and flags
					fp.read(buffer, 0, 1);
					fp.read(buffer, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buffer, 0, 3);

					// Only the fragment sample-index box builds an index; other uuid children are
					// skipped by the seek below.
					if (Arrays.equals(UUID_FRAGBOX, uuidBytes))
					{
						PlayReadySampleIndex index = new PlayReadySampleIndex();
						index.setFlags(flags);

						// Flag bit 0x1 means the box carries its own algorithm id (3 bytes), IV
						// size (1 byte) and 16-byte key id, which then mark the index as using a
						// local key.
						if ((flags & 0x1) == 1)
						{
							fp.read(buffer, 0, 3);
							int system_id_alg = BufferUtils.byteArrayToInt(buffer, 0, 3);
							fp.read(buffer, 0, 1);
							int system_ivsize = BufferUtils.byteArrayToInt(buffer, 0, 1);
							byte[] keyid = new byte[PLAYREADY_KEYIDSIZE];
							fp.read(keyid, 0, keyid.length);

							index.setAlgorithmID(system_id_alg);
							index.setIvSize(system_ivsize);
							index.setKeyID(keyid);
							index.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							// Without local values, the index takes algorithm, IV size and key id
							// from the track's sample table, when that table and its track info
							// exist.
							PlayReadyTrackInfo trackInfo = stblAtom.getPlayReadyTrackInfo();
							if (trackInfo != null)
							{
								index.setAlgorithmID(trackInfo.getAlgorithmID());
								index.setIvSize(trackInfo.getIvSize());
								index.setKeyID(trackInfo.getKeyID());
							}
						}

						// sample count
						fp.read(buffer, 0, 4);

						// After the 4-byte sample count, which is read but not kept, the remaining
						// payload holds the per-sample entries. The index records their file
						// position and length so they can be read later.
						long filePos = fp.getFilePointer();
						// Remaining bytes = payload size minus bytes already consumed from the
						// payload start. Example: payload 100 with 16 + 4 + 4 consumed (and no
						// local key fields) leaves 76.
						int dataSize2 = (int) (child.getDataSize() - (filePos - startPos));

						index.setFilePos(filePos);
						index.setSize(dataSize2);
						if (trak != null)
						{
							// Keyed by the fragment's first absolute sample number; the context's
							// reference count grows with each stored index.
							trak.addPlayReadyIndex(mfhdData.startSampleOffset, index);
							info.incIndexRefCount();
						}
					}

					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else
					skipBytesLong(fp, child.getDataSize());

				// Size guard as in the other walkers: a non-positive size would stall the loop.
				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(FileChunk.equals(51 * 25, "") + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return traf;
	}

	/**
	 * Parses the movie atom: tracks go through parseAtomtrak, user data through parseAtomudta, and
	 * a uuid-style protection box becomes the moov's PlayReady info. Other children are skipped by
	 * their declared size.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fp, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtommoov moov = null;

		try
		{
			moov = new QTAtommoov(atom);

			QTAtom child = null;

			long dataSize = atom.getDataSize();

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				// Payload start of the child; the uuid branch seeks back here before skipping so
				// the bytes it read do not shift the walk.
				long startPos = fp.getFilePointer();

				if (child.isType(FileChunk.equals(392 / 64, "")))
				{
					// The track is always parsed in full, and registered by id when its header
					// child is read, even when the context later excludes it.
					QTAtomtrak trak = parseAtomtrak(fp, moov, child, info);
					// Excluded audio or video tracks still get a slot through addTrak(null), so
					// the track list keeps one entry per parsed track in file order. Tracks that
					// are neither audio nor video are always added.
					if (trak.isAudio())
					{
						if (info.isParseAudioTrack())
							moov.addTrak(trak);
						else
							moov.addTrak(null);
					}
					else if (trak.isVideo())
					{
						if (info.isParseVideoTrack())
							moov.addTrak(trak);
						else
							moov.addTrak(null);
					}
					else
						moov.addTrak(trak);
				}
				else if (child.isType(Base64.copyValueOf("", 66 + 59)))
				{
					QTAtomudta udta = parseAtomudta(fp, child, info);
					moov.setUdtaAtom(udta);
				}
				else if (child.isType(Base64.copyValueOf("", 59 * 53)))
				{
					// A uuid-style child begins with a 16-byte extended type, then a 4-byte
					// version/flags word.
					byte[] uuidBytes = new byte[16];
					fp.read(uuidBytes, 0, uuidBytes.length);

					byte[] idxData = new byte[4];

					// version and flags
					fp.read(idxData, 0, 4);

					// Only the protection box is read further: a 16-byte system id, a 4-byte size,
					// then that many bytes of system data.
					if (Arrays.equals(uuidBytes, UUID_PROTECTIONBOX))
					{
						byte keyid[] = new byte[PLAYREADY_KEYIDSIZE];
						fp.read(keyid, 0, keyid.length);

						// pssh size
						fp.read(idxData, 0, 4);
						int dataSize2 = BufferUtils.byteArrayToInt(idxData, 0, 4);
						// The declared system-data size may not exceed the child's payload size; a
						// larger value raises an exception before any allocation.
						if (dataSize2 > child.getDataSize())
							throw new Exception("Invalid pssh size: " + dataSize2 + " " + child.getDataSize());
						byte[] dataPSData = null;
						// A size of 0 (or below) leaves the extra data null, and the info object
						// is still stored.
						if (dataSize2 > 0)
						{
							// ps data
							dataPSData = new byte[dataSize2];
							fp.read(dataPSData, 0, dataSize2);
						}

						PlayReadyMediaInfo pr = new PlayReadyMediaInfo();
						pr.setSystemId(keyid);
						pr.setExtraData(dataPSData);

						moov.setPlayReadyInfo(pr);
					}

					// Repositions to the payload start and skips the declared size, whether or not
					// the protection branch matched.
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else
					skipBytesLong(fp, child.getDataSize());

				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(FileChunk.equals(862 / 124, "") + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return moov;
	}

	/**
	 * Parses one track atom, filling in its media, user data, header and edit list, and
	 * registering the track with the moov by track id as soon as the header child is read.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fp, QTAtommoov moov, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtomtrak trak = null;

		try
		{
			trak = new QTAtomtrak(atom);

			QTAtom child = null;

			byte[] buffer = new byte[4];
			long dataSize = atom.getDataSize();

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				if (child.isType(FileChunk.equals(5 * 29, "")))
				{
					QTAtommdia mdia = parseAtommdia(fp, child, info);
					trak.setMdiaAtom(mdia);
				}
				else if (child.isType(Base64.copyValueOf("", 185 / 48)))
				{
					QTAtomudta udta = parseAtomudta(fp, child, info);
					trak.setUdtaAtom(udta);
				}
				else if (child.isType(Base64.copyValueOf("", 33 * 23)))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(fp, child, info);
					trak.setTkhdAtom(tkhd);

					// The track id from the header is the key used later by getTrackById when
					// fragments name their track.
					int trackId = (int) tkhd.getTrackId();
					trak.setTrackId(trackId);
					// The track index comes from a context counter incremented on every header
					// child, so indices follow file order across all tracks, including ones
					// parseAtommoov later replaces with null.
					trak.setTrackIndex(info.getAndIncTrackIndex());
					moov.putTrack(trackId, trak);

				}
				else if (child.isType(FileChunk.equals(277 / 73, "")))
				{
					// parseAtomedts repositions to the end of the child itself, so this branch
					// needs no skip.
					parseAtomedts(fp, child, trak, info);
				}
				else
				{
					skipBytesLong(fp, child.getDataSize());
				}

				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(Base64.copyValueOf("", -54 - 33) + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return trak;
	}

	/**
	 * Parses an edit-list container, adding one QTEditListEntry per entry to the track. Every
	 * path, including an exception, ends with the pointer just past the atom because of the
	 * finally block.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fp, QTAtom atom, QTAtomtrak trak, QTParseContext info) throws Exception
	{
		QTAtomedts edts = null;

		// Captured before the try, so the finally block can realign even when parsing fails
		// partway.
		long startPos = fp.getFilePointer();
		try
		{
			edts = new QTAtomedts(atom);

			QTAtom child = null;

			byte[] buffer = new byte[4];
			long dataSize = atom.getDataSize();

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				if (child.isType(Base64.copyValueOf("", 351 / 89)))
				{
					// read version
					fp.read(buffer, 0, 1);
					@SuppressWarnings("unused")
					int version = (buffer[0] & 0xFF);

					// read flags
					fp.read(buffer, 0, 3);
					@SuppressWarnings("unused")
					int flags = BufferUtils.byteArrayToInt(buffer, 0, 3);

					// read the entry count
					fp.read(buffer, 0, 4);
					// Each entry is 12 bytes: 4-byte track duration, 4-byte media time, 4-byte
					// rate.
					int entryCount = BufferUtils.byteArrayToInt(buffer, 0, 4);

					for (int i = 0; i < entryCount; i++)
					{
						QTEditListEntry editListEntry = new QTEditListEntry();

						// read the track duration
						fp.read(buffer, 0, 4);
						// The duration is read as an unsigned 32-bit value into a long.
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);

						// read the media time
						fp.read(buffer, 0, 4);
						// The media time is read as a signed int, so a stored 0xFFFFFFFF stays -1
						// instead of becoming a large positive time.
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(buffer, 0, 4);

						// read the rate
						fp.read(buffer, 0, 4);
						int rate = BufferUtils.byteArrayToInt(buffer, 0, 4);
						// The rate is 16.16 fixed point. Example: 0x00010000 / 65536 = 1.0, and
						// 0x00008000 gives 0.5.
						editListEntry.mediaRate = ((double) rate) / 65536.0;

						trak.addEditListEntry(editListEntry);
					}
				}
				else
				{
					skipBytesLong(fp, child.getDataSize());
				}

				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(FileChunk.equals(33 * 9, "") + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Returns to the payload start and skips the declared size, which hides any over- or
			// under-read of the entries.
			fp.seek(startPos);
			skipBytesLong(fp, atom.getDataSize());
		}

		return edts;
	}

	/**
	 * Reads the track header fields into a QTAtomtkhd: times, track id, duration, layer, group,
	 * volume, width and height. The finally block always leaves the pointer at the end of the
	 * atom.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fp, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtomtkhd tkhd = null;

		long startPos = fp.getFilePointer();
		try
		{
			tkhd = new QTAtomtkhd(atom);

			byte[] buffer = new byte[4];
			byte[] bytes8 = new byte[8];

			int version = 0;

			// An empty payload yields a header with default values and reads nothing.
			if (0 < atom.getDataSize())
			{
				// read version
				fp.read(buffer, 0, 1);
				version = (buffer[0] & 0xFF);

				// read flags
				fp.read(buffer, 0, 3);
				tkhd.setFlags(BufferUtils.byteArrayToInt(buffer, 0, 3));

				// Version 1 stores both times and the duration as 8-byte values; version 0 uses 4
				// bytes for all three. The track id is 4 bytes in both.
				if (version > 0)
				{
					fp.read(bytes8, 0, 8);
					tkhd.setCreationTime(BufferUtils.byteArrayToLong(bytes8, 0, 8));
					fp.read(bytes8, 0, 8);
					tkhd.setModificationTime(BufferUtils.byteArrayToLong(bytes8, 0, 8));
					fp.read(buffer, 0, 4);
					tkhd.setTrackId(BufferUtils.byteArrayToLong(buffer, 0, 4));
					// reserved bytes
					fp.seek(fp.getFilePointer() + 4);
					fp.read(bytes8, 0, 8);
					tkhd.setDuration(BufferUtils.byteArrayToLong(bytes8, 0, 8));
				}
				else
				{
					// Version 0 layout: creation, modification, track id, 4 reserved bytes, then
					// duration, each 4 bytes.
					fp.read(buffer, 0, 4);
					tkhd.setCreationTime(BufferUtils.byteArrayToLong(buffer, 0, 4));
					fp.read(buffer, 0, 4);
					tkhd.setModificationTime(BufferUtils.byteArrayToLong(buffer, 0, 4));
					fp.read(buffer, 0, 4);
					tkhd.setTrackId(BufferUtils.byteArrayToLong(buffer, 0, 4));
					// reserved bytes
					fp.seek(fp.getFilePointer() + 4);
					fp.read(buffer, 0, 4);
					tkhd.setDuration(BufferUtils.byteArrayToLong(buffer, 0, 4));
				}

				// 8 unknown bytes
				fp.seek(fp.getFilePointer() + 8);
				// Layer, alternate group and volume are 2-byte values that follow 8 skipped bytes.
				fp.read(buffer, 0, 2);
				tkhd.setLayer(BufferUtils.byteArrayToInt(buffer, 0, 2));
				fp.read(buffer, 0, 2);
				tkhd.setAlternateGroup(BufferUtils.byteArrayToInt(buffer, 0, 2));
				fp.read(buffer, 0, 2);
				tkhd.setVolume(BufferUtils.byteArrayToInt(buffer, 0, 2));
				// 2 reserved bytes
				fp.seek(fp.getFilePointer() + 2);
				// Skips the 36-byte transform matrix to reach width and height.
				fp.seek(fp.getFilePointer() + 36);
				fp.read(buffer, 0, 4);
				// Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
				// part. Example: 0x01400000 gives 320.
				tkhd.setTrackWidth(BufferUtils.byteArrayToLong(buffer, 0, 4) >> 16);
				fp.read(buffer, 0, 4);
				tkhd.setTrackHeight(BufferUtils.byteArrayToLong(buffer, 0, 4) >> 16);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Realigns past the atom on success and on failure alike.
			fp.seek(startPos);
			skipBytesLong(fp, atom.getDataSize());
		}

		return tkhd;
	}

	/**
	 * Parses a media atom: a header child gives the timescale, duration and language, a second
	 * child gives the 4-character subtype, and the minf-handled child gets a full parse.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fp, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtommdia mdia = null;

		try
		{
			mdia = new QTAtommdia(atom);

			QTAtom child = null;

			byte[] buffer = new byte[4];
			long dataSize = atom.getDataSize();

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				if (child.isType(Base64.copyValueOf("", 43 + 18)))
				{
					// Payload start, restored before skipping so the fields read here do not
					// affect the walk.
					long posA = fp.getFilePointer();

					// read the version
					int version;
					fp.read(buffer, 0, 1);
					version = (buffer[0] & 0xFF);

					// skip flags
					fp.seek(fp.getFilePointer() + 3);

					// Version 1 has 8-byte creation and modification times (16 bytes), version 0
					// has 4-byte ones (8 bytes). Example: version 0 puts the timescale at payload
					// offset 1 + 3 + 8 = 12.
					if (version == 1)
						fp.seek(fp.getFilePointer() + 16);
					else
						fp.seek(fp.getFilePointer() + 8);

					long timeScale = 0;
					long duration = 0;
					int language = 0;

					// read the timescale
					fp.read(buffer, 0, 4);
					// Timescale is in units per second; the duration that follows is measured in
					// those units.
					timeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);

					// read the duration
					if (version == 1)
					{
						byte[] bytes8 = new byte[8];
						fp.read(bytes8, 0, 8);
						duration = BufferUtils.byteArrayToLong(bytes8, 0, 8);
					}
					else
					{
						fp.read(buffer, 0, 4);
						duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
					}

					// read the language
					fp.read(buffer, 0, 2);
					// Language is kept as the raw 2-byte value.
					language = BufferUtils.byteArrayToInt(buffer, 0, 2);

					mdia.setTimescale(timeScale);
					mdia.setDuration(duration);
					mdia.setLanguage(language);

					// Realigns to the end of the header child regardless of version.
					fp.seek(posA);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(55 * 27, "")))
				{
					long posA = fp.getFilePointer();

					// Skips the version/flags word and a 4-byte field; the next 4 bytes are stored
					// as the media subtype string.
					fp.seek(fp.getFilePointer() + 8);
					fp.read(buffer, 0, 4);

					mdia.setSubType(new String(buffer, FileChunk.equals(1364 / 219, "")));

					fp.seek(posA);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(Base64.copyValueOf("", 740 / 156)))
				{
					// minf parsing consumes its own child, so no skip follows this branch.
					QTAtomminf minf = parseAtomminf(fp, child, info);
					mdia.setMinfAtom(minf);

				}
				else
					skipBytesLong(fp, child.getDataSize());

				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(Base64.copyValueOf("", 25 * 25) + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return mdia;
	}

	/**
	 * Works out the media type first and then parses the sample table with it, using two passes
	 * over the same payload. The first pass sets minfType from whichever header child is present.
	 * The second pass rewinds and parses the stbl-handled child, so the sample table sees the type
	 * even when it comes before its header child.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fp, QTAtom atom, QTParseContext info) throws Exception
	{
		QTAtomminf minf = null;

		try
		{
			minf = new QTAtomminf(atom);
			QTAtom child = null;

			// Payload start, used to rewind between the two passes.
			long startPos = fp.getFilePointer();
			long dataSize = atom.getDataSize();

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				// If several matching header children appear, the last one seen sets the type.
				if (child.isType(Base64.copyValueOf("", 789 / 123)))
				{
					minf.setMinfType(FileChunk.equals(532 / 117, ""));
				}
				else if (child.isType(Base64.copyValueOf("", 21 - -42)))
				{
					minf.setMinfType(Base64.copyValueOf("", 29 * 49));
				}
				else if (child.isType(Base64.copyValueOf("", 395 / 70)))
				{
					minf.setMinfType(Base64.copyValueOf("", -37 - -14));
				}
				else if (child.isType(FileChunk.equals(104 + 48, "")))
				{
					minf.setMinfType(FileChunk.equals(81 + 120, ""));
				}
				else if (child.isType(Base64.copyValueOf("", -22 - 15)))
				{
					minf.setMinfType(Base64.copyValueOf("", 18 + 96));
				}
				// Every child is skipped in the first pass, including the sample table, which is
				// parsed only in the second.
				skipBytesLong(fp, child.getDataSize());

				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(Base64.copyValueOf("", 734 / 216) + nextChildSize);
				bytesRead += nextChildSize;
			}

			// Rewinds for the second pass, which now knows minfType.
			fp.seek(startPos);

			bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				if (child.isType(Base64.copyValueOf("", 40 + 73)))
				{
					// The media type decides how sample descriptions are read and prefixes the
					// names of the index buffers.
					QTAtomstbl stbl = parseAtomstbl(fp, child, minf.getMinfType(), info);
					minf.setStblAtom(stbl);
				}
				else
					skipBytesLong(fp, child.getDataSize());

				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(Base64.copyValueOf("", 53 - -49) + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return minf;
	}

	/**
	 * Parses the sample table children into index buffers (timing, sync samples, sample-to-chunk,
	 * sizes, chunk offsets, composition offsets) and reads sample descriptions. Each table is held
	 * either fully in memory or as a paged buffer read on demand from the context's index reader.
	 * Each branch seeks back to its payload start and skips the declared size, so the walk stays
	 * aligned.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fp, QTAtom atom, String minfType, QTParseContext info) throws Exception
	{
		QTAtomstbl stbl = null;

		try
		{
			stbl = new QTAtomstbl(atom);

			QTAtom child = null;

			byte[] buffer = new byte[4];
			byte[] bytes8 = new byte[8];
			long dataSize = atom.getDataSize();

			long bytesRead = 0;
			while (bytesRead < dataSize)
			{
				child = readAtomHeader(fp);

				if (child == null)
					break;

				if (child.isType(Base64.copyValueOf("", 35 * 25)))
				{
					// Payload start of this table child, restored before skipping.
					long startPos = fp.getFilePointer();

					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);

					// read the entry count
					fp.read(buffer, 0, 4);
					// The entry count follows the 4-byte version/flags word; a count of 0 stores
					// no table.
					int entryCount = BufferUtils.byteArrayToInt(buffer);

					if (entryCount > 0)
					{
						// Each timing entry is 8 bytes, two 4-byte ints, hence a data size of
						// entrySize / 2.
						int entrySize = 8;
						int bufSize = entryCount * entrySize;

						// A negative size means the int multiplication overflowed (for example
						// 0x10000001 * 8 = 0x80000008). A size larger than the whole sample table
						// payload is also rejected.
						if (bufSize < 0 || bufSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 50 - -48) + child + Base64.copyValueOf("", 630 / 182) + bufSize + "" + atom.getDataSize());

						// A paged buffer is used only when the context provides an index reader
						// and the table is larger than the context's buffer size. Otherwise the
						// whole table is read into memory.
						IRandomAccessReader indexFP = info.getIndexFilePtr();
						int indexBufferSize = info.getIndexBufferSize();

						IFastIntBuffer intBuffer = null;
						// The paged buffer keeps the table's position in the file and reads pages
						// through indexFP later. Each one increments the context's reference
						// count.
						if (indexFP != null && bufSize > indexBufferSize)
						{
							intBuffer = new FastIntBuffer();
							intBuffer.setName(minfType + Base64.copyValueOf("", 6 + 111));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize / 2);
							intBuffer.setBufferSize(indexBufferSize);
							intBuffer.setRandomAccessReader(indexFP);
							// The start position is the first entry byte, right after the entry
							// count.
							intBuffer.setRandomAccessReaderStartPos(fp.getFilePointer());
							intBuffer.setTotalSize(bufSize);
							intBuffer.allocateBuffer();
							info.incIndexRefCount();
						}
						else
						{
							// In-memory path: the table bytes are read now and handed to the
							// buffer.
							intBuffer = new FastIntDirect();
							intBuffer.setName(minfType + FileChunk.equals(-24 - -56, ""));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize / 2);
							byte[] sampleTimeBuffer = new byte[bufSize];
							fp.read(sampleTimeBuffer, 0, sampleTimeBuffer.length);
							intBuffer.setData(sampleTimeBuffer);
						}

						stbl.setTimeToSample(intBuffer);
					}
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(11 - 5, "")))
				{
					long startPos = fp.getFilePointer();

					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);

					// read the sync samples
					fp.read(buffer, 0, 4);
					// Sync-sample table: each entry is one 4-byte sample number.
					int entryCount = BufferUtils.byteArrayToInt(buffer);

					// A count of 0 is replaced by the number of 4-byte entries that fit in the
					// payload after the 8-byte version/flags and count. Example: payload 48 gives
					// (48 - 8) / 4 = 10.
					if (entryCount == 0)
					{
						entryCount = (int) ((child.getDataSize() - 8) / 4);
					}

					if (entryCount > 0)
					{
						int entrySize = 4;
						int intBufSize = entryCount * entrySize;

						IRandomAccessReader indexFP = info.getIndexFilePtr();
						int indexBufferSize = info.getIndexBufferSize();

						if (intBufSize < 0 || intBufSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 25 - -19) + child + Base64.copyValueOf("", 10 - 49) + intBufSize + "" + atom.getDataSize());

						IFastLongBuffer intBuffer = null;
						// Same paged-versus-memory choice as the timing table, using a long
						// buffer.
						if (indexFP != null && intBufSize > indexBufferSize)
						{
							intBuffer = new FastLongBuffer();
							intBuffer.setName(minfType + FileChunk.equals(33 - 23, ""));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize);
							intBuffer.setBufferSize(indexBufferSize);
							intBuffer.setRandomAccessReader(indexFP);
							intBuffer.setRandomAccessReaderStartPos(fp.getFilePointer());
							intBuffer.setTotalSize(intBufSize);
							intBuffer.allocateBuffer();
							// Only this paged sync-sample buffer calls generateIndex after
							// allocation.
							intBuffer.generateIndex();
							info.incIndexRefCount();
						}
						else
						{
							intBuffer = new FastLongDirect();
							intBuffer.setName(minfType + FileChunk.equals(47 * 35, ""));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize);
							byte[] samples = new byte[intBufSize];
							fp.read(samples, 0, samples.length);
							intBuffer.setData(samples);
						}

						stbl.setSyncSamples(intBuffer);
					}
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(11 * 55, "")))
				{
					long startPos = fp.getFilePointer();

					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);

					// read the entry count
					fp.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);

					if (entryCount > 0)
					{
						// Sample-to-chunk entries are 12 bytes, three 4-byte ints, hence a data
						// size of entrySize / 3.
						int entrySize = 12;
						int intBufSize = entryCount * entrySize;

						IRandomAccessReader indexFP = info.getIndexFilePtr();
						int indexBufferSize = info.getIndexBufferSize();

						if (intBufSize < 0 || intBufSize > atom.getDataSize())
							throw new Exception(FileChunk.equals(115 - 15, "") + child + FileChunk.equals(763 / 119, "") + intBufSize + "" + atom.getDataSize());

						IFastIntBuffer intBuffer = null;
						if (indexFP != null && intBufSize > indexBufferSize)
						{
							intBuffer = new FastIntBuffer();
							intBuffer.setName(minfType + FileChunk.equals(-10 - 58, ""));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize / 3);
							intBuffer.setBufferSize(indexBufferSize);
							intBuffer.setRandomAccessReader(indexFP);
							intBuffer.setRandomAccessReaderStartPos(fp.getFilePointer());
							intBuffer.setTotalSize(intBufSize);
							intBuffer.allocateBuffer();
							info.incIndexRefCount();
						}
						else
						{
							intBuffer = new FastIntDirect();
							intBuffer.setName(minfType + FileChunk.equals(254 / 62, ""));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize / 3);
							byte[] bufData = new byte[intBufSize];
							fp.read(bufData, 0, bufData.length);
							intBuffer.setData(bufData);
						}

						stbl.setSampleToChunk(intBuffer);
					}
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(14 - -42, "")))
				{
					long startPos = fp.getFilePointer();

					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);

					// read the sample size
					fp.read(buffer, 0, 4);
					// A non-zero value is one size shared by every sample, and no per-sample table
					// is read.
					int sampleSize = BufferUtils.byteArrayToInt(buffer);

					if (sampleSize != 0)
					{
						stbl.setSampleSize(sampleSize);
					}
					else
					{
						// With a shared size of 0 a sample count follows, then one 4-byte size per
						// sample.
						fp.read(buffer, 0, 4);
						int totalSamples = BufferUtils.byteArrayToInt(buffer);

						int entrySize = 4;
						int intBufSize = totalSamples * entrySize;

						if (intBufSize < 0 || intBufSize > atom.getDataSize())
							throw new Exception(FileChunk.equals(25 * 39, "") + child + FileChunk.equals(63 * 37, "") + intBufSize + "" + atom.getDataSize());

						// A count of 0 passes the bound check but stores no table.
						if (totalSamples > 0)
						{
							IRandomAccessReader indexFP = info.getIndexFilePtr();
							int indexBufferSize = info.getIndexBufferSize();

							IFastIntBuffer intBuffer = null;
							if (indexFP != null && intBufSize > indexBufferSize)
							{
								intBuffer = new FastIntBuffer();
								intBuffer.setName(minfType + FileChunk.equals(1509 / 224, ""));
								intBuffer.setEntrySize(entrySize);
								intBuffer.setDataSize(entrySize);
								intBuffer.setBufferSize(indexBufferSize);
								intBuffer.setRandomAccessReader(indexFP);
								intBuffer.setRandomAccessReaderStartPos(fp.getFilePointer());
								intBuffer.setTotalSize(intBufSize);
								intBuffer.allocateBuffer();
								info.incIndexRefCount();
							}
							else
							{
								intBuffer = new FastIntDirect();
								intBuffer.setName(minfType + Base64.copyValueOf("", 2 - 38));
								intBuffer.setEntrySize(entrySize);
								intBuffer.setDataSize(entrySize);
								byte[] samplesSizeBuffer = new byte[intBufSize];
								fp.read(samplesSizeBuffer, 0, samplesSizeBuffer.length);
								intBuffer.setData(samplesSizeBuffer);
							}

							stbl.setSampleSizes(intBuffer);
						}
					}
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(963 / 192, "")) || child.isType(FileChunk.equals(7 * 57, "")))
				{
					long startPos = fp.getFilePointer();

					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);

					// read the entry count
					fp.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);

					if (entryCount > 0)
					{
						// Two chunk-offset child types share this branch; one has 8-byte offsets,
						// the other 4-byte offsets.
						int entrySize = 4;
						if (child.isType(FileChunk.equals(94 - 6, "")))
							entrySize = 8;
						int intBufSize = entryCount * entrySize;

						IRandomAccessReader indexFP = info.getIndexFilePtr();
						int indexBufferSize = info.getIndexBufferSize();

						if (intBufSize < 0 || intBufSize > atom.getDataSize())
							throw new Exception(Base64.copyValueOf("", 31 * 33) + child + FileChunk.equals(46 - 39, "") + intBufSize + "" + atom.getDataSize());

						IFastLongBuffer intBuffer = null;
						if (indexFP != null && intBufSize > indexBufferSize)
						{
							intBuffer = new FastLongBuffer();
							intBuffer.setName(minfType + Base64.copyValueOf("", 15 * 57));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize);
							intBuffer.setBufferSize(indexBufferSize);
							intBuffer.setRandomAccessReader(indexFP);
							intBuffer.setRandomAccessReaderStartPos(fp.getFilePointer());
							intBuffer.setTotalSize(intBufSize);
							intBuffer.allocateBuffer();
							info.incIndexRefCount();
						}
						else
						{
							intBuffer = new FastLongDirect();
							intBuffer.setName(minfType + Base64.copyValueOf("", 78 + 1));
							intBuffer.setEntrySize(entrySize);
							intBuffer.setDataSize(entrySize);
							byte[] bufData = new byte[intBufSize];
							fp.read(bufData, 0, bufData.length);
							intBuffer.setData(bufData);
						}

						stbl.setChunkOffsets(intBuffer);
					}
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(-35 - -31, "")))
				{
					long startPos = fp.getFilePointer();

					// skip version and flags
					fp.seek(fp.getFilePointer() + 4);

					// read the entry count
					fp.read(buffer, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);

					// Sample descriptions: each entry is read in turn with its own declared size,
					// and the reader jumps to the end of each entry however much of it the
					// branches consumed.
					for (int i = 0; i < entryCount; i++)
					{
						int bytesRemaining = 0;

						// read the entry size
						int entrySize;
						fp.read(buffer, 0, 4);
						bytesRemaining += 4;
						entrySize = BufferUtils.byteArrayToInt(buffer);

						// read the fourCC
						String datatype;
						fp.read(buffer, 0, 4);
						bytesRemaining += 4;
						datatype = new String(buffer, FileChunk.equals(-64 - -10, ""));

						// The entry's 4-character type is recorded for every entry, whatever its
						// layout.
						stbl.addDataType(datatype);

						int frameWidth = 0;
						int frameHeight = 0;
						// Defaults used when the entry layout has no visual fields: 72 for both
						// resolutions and 1 frame per sample.
						int hRes = 72;
						int vRes = 72;
						int framesPerSample = 1;

						AVCCData avccData = null;
						ESDSData esdsData = null;

						// Position after the 8-byte entry header; the jump to the next entry is
						// computed from here.
						long sampleEntryStartPos = fp.getFilePointer();

						// This entry type has a text layout: fixed fields, a text box, one style
						// record and an optional font table.
						if (datatype.equals(FileChunk.equals(707 / 150, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();

							// reserved
							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(buffer, 0, 4);

							// reserved
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// data ref index
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// display flags
							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);

							// justification horiz
							fp.read(buffer, 0, 1);
							bytesRemaining += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(buffer, 0, 1);

							// justification vert
							fp.read(buffer, 0, 1);
							bytesRemaining += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(buffer, 0, 1);

							// background color
							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(buffer, 0, 4);

							// text box
							for (int j = 0; j < tx3gData.textBox.length; j++)
							{
								// The text box is stored as a series of 2-byte values, one per
								// slot of tx3gData.textBox.
								fp.read(buffer, 0, 2);
								bytesRemaining += 2;
								tx3gData.textBox[j] = BufferUtils.byteArrayToInt(buffer, 0, 2);
							}

							// style record
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(buffer, 0, 2);

							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(buffer, 0, 2);

							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(buffer, 0, 2);

							fp.read(buffer, 0, 1);
							bytesRemaining += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(buffer, 0, 1);

							fp.read(buffer, 0, 1);
							bytesRemaining += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(buffer, 0, 1);

							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(buffer, 0, 4);

							// The font table is read only when at least 8 bytes of the entry
							// remain after the fixed fields.
							if (entrySize - bytesRemaining >= 8)
							{
								// font table
								fp.read(buffer, 0, 4);
								bytesRemaining += 4;
								BufferUtils.byteArrayToInt(buffer);

								fp.read(buffer, 0, 4);
								bytesRemaining += 4;
								new String(buffer, FileChunk.equals(50 - 41, ""));

								fp.read(buffer, 0, 2);
								bytesRemaining += 2;
								int fontCount = BufferUtils.byteArrayToInt(buffer, 0, 2);

								// Each font record is a 2-byte id, a 1-byte name length and that
								// many name bytes; fonts are keyed by id.
								for (int j = 0; j < fontCount; j++)
								{
									// A failure on one font is logged with the client id and the
									// loop moves on to the next font.
									try
									{
										QTTX3GFont font = new QTTX3GFont();

										fp.read(buffer, 0, 2);
										bytesRemaining += 2;
										font.fontId = BufferUtils.byteArrayToInt(buffer, 0, 2);

										fp.read(buffer, 0, 1);
										bytesRemaining += 1;
										int fontNameSize = BufferUtils.byteArrayToInt(buffer, 0, 1);

										byte[] fntNameBytes = new byte[fontNameSize];
										fp.read(fntNameBytes, 0, fontNameSize);
										font.fontName = new String(fntNameBytes, FileChunk.equals(15 * 15, ""));

										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception e)
									{
										// log and continue with the next font
										WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.equals(29 * 7, "") + info.getClientId() + FileChunk.equals(408 / 80, "") + e.toString());
									}
								}

							}

							stbl.setTX3GData(tx3gData);
						}

						// This media type's entries carry visual fields, followed by nested
						// children that hold codec configuration and protection data.
						if (minfType.equals(FileChunk.equals(57 * 5, "")))
						{
							// reserved
							fp.seek(fp.getFilePointer() + 24);
							bytesRemaining += 24;

							// width
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							frameWidth = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// height
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							frameHeight = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// horz resolution
							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							// Resolutions are 16.16 fixed point; shifting right by 16 keeps the
							// integer part. Example: 0x00480000 gives 72.
							hRes = BufferUtils.byteArrayToInt(buffer, 0, 4) >> 16;

							// vert resolution
							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							vRes = BufferUtils.byteArrayToInt(buffer, 0, 4) >> 16;

							// reserved
							fp.seek(fp.getFilePointer() + 4);
							bytesRemaining += 4;

							// num frames
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							framesPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// Display size starts equal to the coded frame size and may be
							// replaced below when the codec configuration reports its own display
							// size.
							stbl.setFrameWidth(frameWidth);
							stbl.setFrameHeight(frameHeight);
							stbl.setDisplayWidth(frameWidth);
							stbl.setDisplayHeight(frameHeight);
							stbl.setHorizontalResolution(hRes);
							stbl.setVerticalResolution(vRes);
							stbl.setFramesPerSample(framesPerSample);

							// skip this
							bytesRemaining += 32;
							// Skips 32 bytes, then 4 more below, to reach the first nested child
							// of the entry.
							fp.seek(fp.getFilePointer() + 32);

							fp.seek(fp.getFilePointer() + 4);
							bytesRemaining += 4;

							// count only feeds a warning logged once the 100th nested child is
							// reached.
							int count = 0;
							while (entrySize - bytesRemaining >= 8)
							{
								// size
								fp.read(buffer, 0, 4);
								bytesRemaining += 4;
								int childSize = BufferUtils.byteArrayToInt(buffer);

								// fourCC
								fp.read(buffer, 0, 4);
								bytesRemaining += 4;
								String childType = new String(buffer, FileChunk.equals(-58 - 59, ""));

								// Position after the child's 8-byte header; the jump to the next
								// child is computed from it.
								long childStartPos = fp.getFilePointer();

								if (++count == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.equals(772 / 181, "") + fp.getPath() + Base64.copyValueOf("", 51 * 39) + childType + "" + count + Base64.copyValueOf("", -6 - -56) + minfType);

								// This child holds the codec configuration record: its bytes are
								// stored whole, and profile, compatibility and level are read
								// again from bytes 1 to 3.
								if (childType.equals(FileChunk.equals(-42 - 44, "")))
								{
									long offset = fp.getFilePointer();

									// A child size that is negative or larger than the sample
									// table payload is rejected before it sizes an allocation.
									if (childSize < 0 || childSize > atom.getDataSize())
										throw new Exception(FileChunk.equals(630 / 91, "") + childType + Base64.copyValueOf("", 51 - 5) + childSize + "" + atom.getDataSize());

									// The stored bytes exclude the child's 8-byte header.
									byte[] avccBytes = new byte[childSize - 8];
									fp.read(avccBytes, 0, avccBytes.length);

									// rewind and read parts
									fp.seek(offset + 1);

									// read avc profile
									fp.read(buffer, 0, 1);
									// The read at offset + 1 skips the record's first byte, so
									// profile, compatibility and level come from bytes 1, 2 and 3.
									int avcProfile = BufferUtils.byteArrayToInt(buffer, 0, 1);

									// read avc profile compatibility
									fp.read(buffer, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(buffer, 0, 1);

									// read avc level
									fp.read(buffer, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(buffer, 0, 1);

									avccData = new AVCCData();
									avccData.setAvccBytes(avccBytes);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
									try
									{
										if (avccBytes != null)
										{
											// Frame rate and display size are taken from the
											// decoded configuration only when positive, and a
											// decode failure leaves the earlier values in place.
											H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avccBytes, 0);
											if (codecConfigInfo != null)
											{
												if (codecConfigInfo.frameRate > 0)
												{
													stbl.setFrameRate(codecConfigInfo.frameRate);
												}
												if (codecConfigInfo.displayWidth > 0 && codecConfigInfo.displayHeight > 0)
												{
													stbl.setDisplayWidth(codecConfigInfo.displayWidth);
													stbl.setDisplayHeight(codecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch (Exception e)
									{
										// codec config info is optional
									}

								}
								else if (childType.equals(Base64.copyValueOf("", 3 * 19)))
								{
									// Builds a header object for the protection child: its start
									// is 8 bytes back, at its size field, with an 8-byte header
									// length, so parseAtomsinf can walk its payload.
									QTAtom sinfAtom = new QTAtom(childType, fp.getFilePointer() - 8, childSize, 8);
									stbl.setSinfAtom(parseAtomsinf(fp, sinfAtom, minfType, info));
								}
								// Jumps to the end of the child whatever the branch consumed.
								fp.seek(childStartPos + childSize - 8);
								bytesRemaining += (childSize - 8);

								// A child size of 8 or less would leave the reader in place, so
								// the loop stops with a warning.
								if (childSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.equals(49 * 59, "") + fp.getPath() + Base64.copyValueOf("", 30 + 16) + minfType + "" + childType);
									break;
								}
							}
						}
						else if (minfType.equals(Base64.copyValueOf("", 9 * 31)))
						{
							// reserved
							fp.seek(fp.getFilePointer() + 8);
							// This media type's entries carry audio fields; only the channel count
							// is kept, and the other values are read to advance the reader.
							bytesRemaining += 8;

							// sound description version
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							// The description version decides how many extra bytes follow the
							// common fields: 16 for version 1, a 36-byte block for version 2.
							int soundVersion = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// revision and vendor
							fp.seek(fp.getFilePointer() + 6);
							bytesRemaining += 6;

							// channels
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							int channels = BufferUtils.byteArrayToInt(buffer, 0, 2);

							// sample size
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							BufferUtils.byteArrayToInt(buffer, 0, 2);

							// compression id
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							BufferUtils.byteArrayToInt(buffer, 0, 2);

							// packet size
							fp.read(buffer, 0, 2);
							bytesRemaining += 2;
							BufferUtils.byteArrayToInt(buffer, 0, 2);

							// sample rate
							fp.read(buffer, 0, 4);
							bytesRemaining += 4;
							BufferUtils.byteArrayToInt(buffer, 0, 4);

							// Version 1 adds 16 bytes that are skipped unread.
							if (soundVersion == 1)
							{
								fp.seek(fp.getFilePointer() + 16);
								bytesRemaining += 16;
							}
							else if (soundVersion == 2)
							{
								// Version 2 reads 16 bytes of its 36-byte block and skips the
								// rest. Example: 4 skipped + 8 rate + 4 channels = 16, so 36 - 16
								// = 20 more are skipped.
								int v2BytesRead = 0;
								int v2HeaderSize = 36;

								fp.seek(fp.getFilePointer() + 4);
								v2BytesRead += 4;
								bytesRemaining += 4;

								// sample rate as double
								fp.read(bytes8, 0, 8);
								v2BytesRead += 8;
								bytesRemaining += 8;
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes8, 0, 8));

								// channels
								fp.read(buffer, 0, 4);
								v2BytesRead += 4;
								bytesRemaining += 4;
								// In version 2 the 4-byte channel count replaces the 2-byte one
								// read earlier.
								channels = BufferUtils.byteArrayToInt(buffer, 0, 4);

								fp.seek(fp.getFilePointer() + v2HeaderSize - v2BytesRead);
								bytesRemaining += v2HeaderSize - v2BytesRead;
							}

							// Set after the version-specific block, so version 2 files report the
							// wider field.
							stbl.setAudioChannels(channels);

							int count = 0;
							while (entrySize - bytesRemaining >= 8)
							{
								// size
								fp.read(buffer, 0, 4);
								bytesRemaining += 4;
								int childSize = BufferUtils.byteArrayToInt(buffer);

								// fourCC
								fp.read(buffer, 0, 4);
								bytesRemaining += 4;
								String childType = new String(buffer, Base64.copyValueOf("", -49 - -25));

								long childStartPos = fp.getFilePointer();

								if (++count == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 37 * 17) + fp.getPath() + Base64.copyValueOf("", 41 - 24) + childType + "" + count + Base64.copyValueOf("", 41 * 13) + minfType);

								if (childType.equals(Base64.copyValueOf("", 75 + 59)))
								{
									// MP4Utils.parseESDS reads from the child's payload start; the
									// seek after the branch realigns regardless of how much it
									// consumed.
									esdsData = MP4Utils.parseESDS(fp);
								}
								else if (childType.equals(FileChunk.equals(7 * 35, "")))
								{
									// look for the descriptor inside the nested atoms
									int innerBytesRead = 0;
									// The descriptor can also sit one level down inside this
									// wrapper child. Its nested children are walked with the same
									// size-based jumps, stopping on a size of 8 or less.
									while (childSize - innerBytesRead >= 8)
									{
										fp.read(buffer, 0, 4);
										innerBytesRead += 4;
										int innerSize = BufferUtils.byteArrayToInt(buffer);

										fp.read(buffer, 0, 4);
										innerBytesRead += 4;
										String innerType = new String(buffer, FileChunk.equals(41 * 55, ""));

										long innerStartPos = fp.getFilePointer();
										if (innerType.equals(Base64.copyValueOf("", 57 * 43)))
										{
											esdsData = MP4Utils.parseESDS(fp);
										}
										fp.seek(innerStartPos + innerSize - 8);
										innerBytesRead += innerSize - 8;

										if (innerSize - 8 <= 0)
											break;
									}
								}
								else if (childType.equals(FileChunk.equals(43 * 15, "")))
								{
									// Same header construction as in the visual branch: 8 bytes
									// back, 8-byte header length.
									QTAtom sinfAtom = new QTAtom(childType, fp.getFilePointer() - 8, childSize, 8);
									stbl.setSinfAtom(parseAtomsinf(fp, sinfAtom, minfType, info));
								}
								// Jumps to the end of the child, as in the visual branch.
								fp.seek(childStartPos + childSize - 8);
								bytesRemaining += (childSize - 8);

								if (childSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.copyValueOf("", 49 * 29) + fp.getPath() + Base64.copyValueOf("", 8 - 24) + minfType + "" + childType);
									break;
								}
							}
						}

						// For the matching media types every description entry adds one element,
						// null when the entry had no configuration child, so list positions follow
						// the entry order.
						if (minfType.equals(Base64.copyValueOf("", 8 - 10)))
							stbl.addAVCCData(avccData);
						if (minfType.equals(Base64.copyValueOf("", 36 + 113)))
							stbl.addESDSData(esdsData);

						// Jumps to the next entry using the declared entry size; an entry size of
						// 8 or less would not advance, so the loop stops with a warning.
						fp.seek(sampleEntryStartPos + entrySize - 8);
						if (entrySize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.equals(109 + 117, "") + fp.getPath() + FileChunk.equals(699 / 133, ""));
							break;
						}
					}
					// Realigns to the end of the sample description child whatever its entries
					// consumed.
					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());
				}
				else if (child.isType(FileChunk.equals(357 / 67, "")))
				{
					long startPos = fp.getFilePointer();

					// The payload size minus the 8-byte version/flags and count gives the table's
					// byte length, which is used here as entryCount.
					int entryCount = (int) child.getDataSize() - 8;

					// The byte length must be non-negative and no larger than the sample table
					// payload.
					if (entryCount < 0 || entryCount > atom.getDataSize())
						throw new Exception(Base64.copyValueOf("", 43 * 33) + child + Base64.copyValueOf("", 34 - -46) + entryCount + "" + atom.getDataSize());

					// skip version, flags and entry count
					fp.seek(fp.getFilePointer() + 8);

					// The whole table is always read into memory here, with no paged option.
					byte[] indexArray = new byte[entryCount];
					fp.read(indexArray, 0, indexArray.length);

					IFastIntBuffer intBuffer = new FastIntDirect();
					intBuffer.setData(indexArray);
					// Each entry is 8 bytes, two 4-byte ints. Example: a 40-byte payload yields a
					// 32-byte table of four entries.
					intBuffer.setEntrySize(8);
					intBuffer.setDataSize(4);
					stbl.setCttsValues(intBuffer);

					fp.seek(startPos);
					skipBytesLong(fp, child.getDataSize());

				}
				else
					skipBytesLong(fp, child.getDataSize());

				// Size guard as in the other walkers: a non-positive size would stall the loop.
				long nextChildSize = child.getSize();
				if (nextChildSize <= 0)
					throw new Exception(FileChunk.equals(-64 + 79, "") + nextChildSize);
				bytesRead += nextChildSize;
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return stbl;
	}

	/**
	 * Walks a protection-info atom's children to collect the original data type and the track's
	 * PlayReady algorithm id, IV size and key id into one PlayReadyTrackInfo. The info is attached
	 * to the returned QTAtomsinf only when at least one of those fields was found.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fp, QTAtom atom, String minfType, QTParseContext info) throws Exception
	{
		QTAtomsinf sinf = null;

		try
		{
			sinf = new QTAtomsinf(atom);
			QTAtom child = null;

			long startPos = fp.getFilePointer();
			long dataSize = atom.getDataSize();

			long dataRead = 0;
			byte[] buffer = new byte[4];

			PlayReadyTrackInfo playReadyTrackInfo = null;

			while (dataRead < dataSize)
			{
				// Each child's start is recorded before its header, so the seek at the end of the
				// loop can jump by the child's full size.
				startPos = fp.getFilePointer();
				child = readAtomHeader(fp);

				if (child == null)
					break;
				// Checked before dispatch: a non-positive size would make dataRead and the seek
				// stand still.
				long atomSize = child.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.equals(-56 - 53, "") + atomSize);

				if (child.isType(FileChunk.equals(55 - -14, "")))
				{
					// Only payloads of at most 4 bytes fit the 4-byte buffer; larger ones are
					// skipped by the seek at the end of the loop.
					if (child.getDataSize() <= 4)
					{
						// The string covers only the bytes actually declared. Example: a 4-byte
						// payload gives a 4-character type.
						fp.read(buffer, 0, (int) child.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(buffer, 0, (int) child.getDataSize());
						}
						catch (Exception e)
						{
						}
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
							{
								playReadyTrackInfo = new PlayReadyTrackInfo();
							}
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (child.isType(FileChunk.equals(303 / 93, "")))
				{
					// skip schm
				}
				else if (child.isType(FileChunk.equals(685 / 167, "")))
				{
					// This child wraps one nested box; a missing nested header ends the whole
					// walk.
					QTAtom playreadyAtom = readAtomHeader(fp);
					if (playreadyAtom == null)
						break;
					if (playreadyAtom.isType(Base64.copyValueOf("", 3 * 63)))
					{
						// The nested box starts with a 16-byte extended type and a 4-byte
						// version/flags word.
						byte[] uuidBytes = new byte[16];
						fp.read(uuidBytes, 0, 16);

						// version-flags
						fp.read(buffer, 0, 4);

						// On a match the fields follow in order: 3-byte algorithm id, 1-byte IV
						// size, 16-byte key id.
						if (Arrays.equals(UUID_TRACKBOX, uuidBytes))
						{
							// algorithm id
							fp.read(buffer, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(buffer, 0, 3);

							// iv_size
							fp.read(buffer, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buffer, 0, 1);

							byte keyID[] = new byte[PLAYREADY_KEYIDSIZE];
							fp.read(keyID, 0, keyID.length);

							if (playReadyTrackInfo == null)
							{
								playReadyTrackInfo = new PlayReadyTrackInfo();
							}
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}
					}
				}

				// Moves to startPos + atomSize, the end of the child, whatever the branch read.
				dataRead += atomSize;
				fp.seek(startPos);
				skipBytesLong(fp, atomSize);
			}

			// When no field matched the info stays null and nothing is attached.
			if (playReadyTrackInfo != null)
			{
				sinf.setPlayReadyTrackInfo(playReadyTrackInfo);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return sinf;
	}
}

/*
 * Decodes EBML data with static methods over an in-memory reader. The low-level readers decode
 * ids, sizes and typed values. parseFile walks the element stream, descends into container
 * elements, and hands tracks and blocks to the context's listener. Each handler reads up to a
 * known end and then seeks to it, which skips unknown elements and elements that were only partly
 * read. A bad id or size ends the current loop; only readBytes throws when data runs out.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Reads EBML elements of WebM: an element id (its length marked by its leading zero bits), a
 * variable length data size, then the data.
 */
public class WebMReaderParser
{
	public static final long SIZE_UNKNOWN = -1;

	/**
	 * The element id with its length marker bits, or -1 at the end or on a bad first byte.
	 */
	public static long readId(WebMRandomAccessReaderBuffer raf)
	{
		int first = raf.read();
		// Covers the end of data (-1) and a zero byte, which has no length marker bit.
		if (first <= 0)
			return -1;
		// The length is the count of leading zero bits within the byte plus one; the int has 24
		// more zero bits above the byte. Example: 0x1A has 3 leading zeros, so the id is 4 bytes
		// long.
		int len = Integer.numberOfLeadingZeros(first) - 24 + 1;
		// Ids longer than 4 bytes are rejected.
		if (len > 4)
			return -1;
		long id = first;
		for (int i = 1; i < len; i++)
		{
			int b = raf.read();
			if (b < 0)
				return -1;
			id = (id << 8) | b;
		}
		return id;
	}

	/**
	 * The data size without its length marker; SIZE_UNKNOWN for an all-ones size; -2 on a bad size.
	 */
	public static long readSize(WebMRandomAccessReaderBuffer raf)
	{
		int first = raf.read();
		if (first <= 0)
			return -2;
		int len = Integer.numberOfLeadingZeros(first) - 24 + 1;
		// Masks off the marker bit and the zeros before it. Example: 0x82 gives length 1 and value
		// 2, and 0x40 0x05 gives length 2 and value 5.
		long value = first & (0xFF >> len);
		// Value bits that are all ones mean an unknown size; for example, a single 0xFF gives 0x7F
		// under the mask, which matches.
		boolean allOnes = value == (0xFF >> len);
		for (int i = 1; i < len; i++)
		{
			int b = raf.read();
			if (b < 0)
				return -2;
			value = (value << 8) | b;
			allOnes &= b == 0xFF;
		}
		return allOnes ? SIZE_UNKNOWN : value;
	}

	public static byte[] readBytes(WebMRandomAccessReaderBuffer raf, long size)
	{
		// size is cast to int, so it must fit. A short read throws instead of returning partial
		// data.
		byte[] data = new byte[(int) size];
		// A zero size skips the read, because read returns -1 for an empty request and that would
		// throw.
		int got = size == 0 ? 0 : raf.read(data, 0, data.length);
		if (got < data.length)
			throw new IllegalStateException("WebM element past the end of the data");
		return data;
	}

	public static long readUnsigned(WebMRandomAccessReaderBuffer raf, long size)
	{
		long value = 0;
		for (byte b : readBytes(raf, size))
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	public static double readFloat(WebMRandomAccessReaderBuffer raf, long size)
	{
		long bits = readUnsigned(raf, size);
		if (size == 4)
			return Float.intBitsToFloat((int) bits);
		if (size == 8)
			return Double.longBitsToDouble(bits);
		// Only 4- and 8-byte floats are decoded; any other size still uses up its bytes and yields
		// 0.
		return 0;
	}

	public static String readString(WebMRandomAccessReaderBuffer raf, long size)
	{
		byte[] data = readBytes(raf, size);
		int len = 0;
		// Stops at the first zero byte, dropping any padding; ISO-8859-1 maps each byte to exactly
		// one char.
		while (len < data.length && data[len] != 0)
			len++;
		return new String(data, 0, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Parses the elements that start within size bytes of the current position for track
	 * entries, also inside a Tracks element, and tells the context's listener about each. An
	 * element is read to its own end.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer raf, WebMReaderContext context, long size) throws Exception
	{
		// Clamped to the data length, so an oversized size cannot run past the end.
		long end = Math.min(raf.length(), raf.getFilePointer() + size);
		while (raf.getFilePointer() < end)
		{
			long id = readId(raf);
			if (id < 0)
				break;
			long elementSize = readSize(raf);
			if (elementSize == -2)
				break;
			// An element of unknown size runs to the enclosing end, and a nested Tracks element
			// recurses over what remains of it.
			long dataEnd = elementSize == SIZE_UNKNOWN ? end : Math.min(raf.length(), raf.getFilePointer() + elementSize);
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(raf, context, dataEnd - raf.getFilePointer());
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(raf, context, dataEnd);
			// The seek skips every element other than Tracks and TrackEntry, and realigns after a
			// handler that stopped early.
			raf.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer raf, WebMReaderContext context, long end) throws Exception
	{
		long number = 0;
		long uid = 0;
		byte[] uidBytes = null;
		long defaultDuration = 0;
		String codecId = null;
		String codecName = null;
		byte[] codecPrivate = null;

		while (raf.getFilePointer() < end)
		{
			long id = readId(raf);
			long size = readSize(raf);
			// Here an unknown size (-1) ends the loop as well, unlike parseTracks, which lets it
			// run to the end.
			if (id < 0 || size < 0)
				break;
			// Not clamped here; seek clamps it into the reader's range.
			long dataEnd = raf.getFilePointer() + size;
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				number = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
			{
				uidBytes = readBytes(raf, size);
				// The UID is kept both as raw bytes and as a big-endian long, which holds only the
				// low 64 bits if the UID is longer.
				for (byte b : uidBytes)
					uid = (uid << 8) | (b & 0xFF);
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecId = readString(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				codecName = readString(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = readBytes(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
				parseVideo(raf, context, dataEnd);
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
				parseAudio(raf, context, dataEnd);
			raf.seek(dataEnd);
		}
		// Called after any video or audio callback of this entry, and also when the loop stopped
		// early; elements that are absent leave 0 or null.
		context.getParserListener().onTrack(number, uid, uidBytes, defaultDuration, codecId, codecName, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer raf, WebMReaderContext context, long end)
	{
		long pixelWidth = 0, pixelHeight = 0, displayWidth = 0, displayHeight = 0;
		// A one-element array handed to the listener; element 0 holds the aspect ratio type, or 0
		// when it is absent.
		long[] aspectRatioType = new long[1];
		double frameRate = 0;
		boolean interlaced = false;
		while (raf.getFilePointer() < end)
		{
			long id = readId(raf);
			long size = readSize(raf);
			if (id < 0 || size < 0)
				break;
			long dataEnd = raf.getFilePointer() + size;
			if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
				pixelWidth = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
				pixelHeight = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
				displayWidth = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
				displayHeight = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOASPECTRATIO)
				aspectRatioType[0] = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
				frameRate = readFloat(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
				interlaced = readUnsigned(raf, size) != 0;
			raf.seek(dataEnd);
		}
		// When the display size is absent or zero, it defaults to the pixel size.
		if (displayWidth == 0)
			displayWidth = pixelWidth;
		if (displayHeight == 0)
			displayHeight = pixelHeight;
		context.getParserListener().onTrackVideo(pixelWidth, pixelHeight, displayWidth, displayHeight, aspectRatioType, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer raf, WebMReaderContext context, long end)
	{
		// Defaults for absent elements: 8000 Hz and one channel; the output frequency later falls
		// back to the sampling frequency.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;
		while (raf.getFilePointer() < end)
		{
			long id = readId(raf);
			long size = readSize(raf);
			if (id < 0 || size < 0)
				break;
			long dataEnd = raf.getFilePointer() + size;
			if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
				samplingFrequency = readFloat(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
				outputSamplingFrequency = readFloat(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
				channels = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
				bitDepth = readUnsigned(raf, size);
			raf.seek(dataEnd);
		}
		if (outputSamplingFrequency == 0)
			outputSamplingFrequency = samplingFrequency;
		context.getParserListener().onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}

	/**
	 * Parses a whole WebM file: the tracks and then the blocks of its clusters, in file order.
	 */
	public static void parseFile(WebMRandomAccessReaderBuffer raf, WebMReaderContext context) throws Exception
	{
		// At the default scale, parseBlock's division by 1000000 leaves timecodes unchanged, so
		// ticks are already milliseconds.
		long timecodeScale = 1000000;
		long clusterTimecode = 0;
		long end = raf.length();
		while (raf.getFilePointer() < end)
		{
			long id = readId(raf);
			long size = readSize(raf);
			if (id < 0 || size == -2)
				break;
			// An unknown size runs to the end of the data.
			long dataEnd = size == SIZE_UNKNOWN ? end : Math.min(end, raf.getFilePointer() + size);
			// A container's header has been read, so the next pass reads its first child. All
			// levels share this one flat loop, and clusterTimecode and timecodeScale carry over to
			// later blocks.
			if (id == WebMConstants.MATROSKA_ID_SEGMENT || id == WebMConstants.MATROSKA_ID_CLUSTER || id == WebMConstants.MATROSKA_ID_INFO || id == WebMConstants.MATROSKA_ID_BLOCKGROUP)
				continue;		// descend into the element
			if (id == WebMConstants.MATROSKA_ID_TIMECODESCALE)
				timecodeScale = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseTracks(raf, context, size);
			else if (id == WebMConstants.MATROSKA_ID_CLUSTERTIMECODE)
				clusterTimecode = readUnsigned(raf, size);
			else if (id == WebMConstants.MATROSKA_ID_SIMPLEBLOCK || id == WebMConstants.MATROSKA_ID_BLOCK)
				parseBlock(raf, context, dataEnd, id == WebMConstants.MATROSKA_ID_SIMPLEBLOCK, clusterTimecode, timecodeScale);
			raf.seek(dataEnd);
		}
	}

	// track number, 16 bit signed timecode relative to the cluster, flags, then the frame
	private static void parseBlock(WebMRandomAccessReaderBuffer raf, WebMReaderContext context, long end, boolean simpleBlock, long clusterTimecode, long timecodeScale)
	{
		// The track number is coded the same way as an element size, so readSize decodes it.
		long trackNumber = readSize(raf);
		int hi = raf.read();
		int lo = raf.read();
		int flags = raf.read();
		if (trackNumber < 0 || flags < 0)
			return;
		// Adds the signed 16-bit relative timecode to the cluster timecode, then converts ticks to
		// milliseconds. Example: cluster 5000, relative bytes 0xFFF6 (-10), scale 1000000 give
		// 4990.
		long timecode = (clusterTimecode + (short) ((hi << 8) | lo)) * timecodeScale / 1000000;
		// Only a SimpleBlock has a key frame flag (bit 0x80); every Block in a BlockGroup is
		// reported as a key frame.
		boolean keyFrame = simpleBlock ? (flags & 0x80) != 0 : true;
		// Everything after the header up to end is the frame; an empty frame is not reported.
		int len = (int) (end - raf.getFilePointer());
		if (len <= 0)
			return;
		byte[] data = readBytes(raf, len);
		context.getParserListener().onBlock(trackNumber, timecode, keyFrame, data, 0, len);
	}
}

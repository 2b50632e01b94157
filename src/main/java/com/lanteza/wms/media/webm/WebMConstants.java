/*
 * Holds the fixed values for WebM files built on EBML: element IDs, track type codes, crop-side
 * indices and size limits, all as public static finals. The only behavior is idToName. It finds an
 * element ID's position in ALLIDS and returns the entry at that same position in ALLNAMES, so the
 * two arrays must be kept in the same order. ALLNAMES and idToName's default name come from calls
 * into FileChunk and Base64. The ALLNAMES calls run once when the class is initialized; the
 * default is computed again on each lookup.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every member is static, so nothing here depends on an instance and callers go through the class
 * name directly.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 − 1 (hex 0x00FFFFFFFFFFFFFF), the largest value 56 bits can hold; it fits in a
	 * long, which has 63 value bits.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;

	/**
	 * Nanoseconds in one second, so a nanosecond duration divided by it gives seconds; e.g.
	 * 2500000000 / NANOSECONDS is 2 in long arithmetic, the half second being truncated.
	 */
	public static final long NANOSECONDS = 1000000000L;

	// media track types
	public static final int TRACKTYPE_UNKNOWN = 0;
	/**
	 * These codes follow the Matroska TrackType values; the non-contiguous ones read plainly in
	 * hex: LOGO 16 is 0x10, SUBTITLE 17 is 0x11, BUTTONS 18 is 0x12 and CONTROL 32 is 0x20.
	 */
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;

	public static final String CODECID_VIDEO_VP8 = "";

	public static final String CODECID_AUDIO_VORBIS = "";

	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indices for the four crop sides; PIXELCROP_TOTAL is their count, 4, so an array sized by it
	 * has one slot per side at positions 0 to 3.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long LENGTH_DESCRIPTOR[] = {};

	public static final long VALUE_MASK[] = {};

	public static final long EBML_VERSION = 1;
	/**
	 * IDs are kept as the whole encoded EBML ID with its length-marker bits, so the first byte
	 * tells its width: 440786851 is 0x1A45DFA3 (four bytes, first byte in 0x10–0x1F) and 17030 is
	 * 0x4286 (two bytes, first byte in 0x40–0x7F).
	 */
	public static final long EBML_ID_HEADER = 440786851L;
	public static final long EBML_ID_EBMLVERSION = 17030L;
	public static final long EBML_ID_EBMLREADVERSION = 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
	public static final long EBML_ID_DOCTYPE = 17026L;
	public static final long EBML_ID_DOCTYPEVERSION = 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 17029L;
	/**
	 * Void and CRC-32 are EBML global elements with one-byte IDs, 236 being 0xEC and 191 being
	 * 0xBF.
	 */
	public static final long EBML_ID_VOID = 236L;
	public static final long EBML_ID_CRC32 = 191L;
	/**
	 * Segment is 408125543, hex 0x18538067; the IDs from Info through Chapters name its top-level
	 * children, each also a four-byte ID.
	 */
	public static final long MATROSKA_ID_SEGMENT = 408125543L;
	public static final long MATROSKA_ID_INFO = 357149030L;
	public static final long MATROSKA_ID_TRACKS = 374648427L;
	public static final long MATROSKA_ID_CUES = 475249515L;
	public static final long MATROSKA_ID_TAGS = 307544935L;
	public static final long MATROSKA_ID_SEEKHEAD = 290298740L;
	public static final long MATROSKA_ID_ATTACHMENTS = 423732329L;
	public static final long MATROSKA_ID_CLUSTER = 524531317L;
	public static final long MATROSKA_ID_CHAPTERS = 272869232L;
	/**
	 * Three-byte IDs such as TimecodeScale, 2807729 or 0x2AD7B1, start with a byte in 0x20–0x3F.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 2807729L;
	public static final long MATROSKA_ID_DURATION = 17545L;
	public static final long MATROSKA_ID_TITLE = 31657L;
	public static final long MATROSKA_ID_WRITINGAPP = 22337L;
	public static final long MATROSKA_ID_MUXINGAPP = 19840L;
	public static final long MATROSKA_ID_DATEUTC = 17505L;
	public static final long MATROSKA_ID_SEGMENTUID = 29604L;
	/**
	 * One-byte IDs lie in 128–254 (0x80–0xFE): TrackEntry 174 is 0xAE and TrackNumber 215 is 0xD7.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 174L;
	public static final long MATROSKA_ID_TRACKNUMBER = 215L;
	public static final long MATROSKA_ID_TRACKUID = 29637L;
	public static final long MATROSKA_ID_TRACKTYPE = 131L;
	public static final long MATROSKA_ID_TRACKAUDIO = 225L;
	public static final long MATROSKA_ID_TRACKVIDEO = 224L;
	public static final long MATROSKA_ID_CODECID = 134L;
	public static final long MATROSKA_ID_CODECPRIVATE = 25506L;
	public static final long MATROSKA_ID_CODECNAME = 2459272L;
	public static final long MATROSKA_ID_CODECINFOURL = 3883072L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
	public static final long MATROSKA_ID_CODECDECODEALL = 170L;
	public static final long MATROSKA_ID_TRACKNAME = 21358L;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 185L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 156L;
	public static final long MATROSKA_ID_TRACKMINCACHE = 28135L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 28152L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 159L;
	public static final long MATROSKA_ID_ENCODINGORDER = 20529L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 20530L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 20531L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;
	/**
	 * POINTENTRY through CUEBLOCKNUMBER are the Cues children; CueTrackPositions (183) groups
	 * CueTrack, CueClusterPosition and CueBlockNumber under a CueTime.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 187L;
	public static final long MATROSKA_ID_CUETIME = 179L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 183L;
	public static final long MATROSKA_ID_CUETRACK = 247L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;
	public static final long MATROSKA_ID_TAG = 29555L;
	public static final long MATROSKA_ID_SIMPLETAG = 26568L;
	public static final long MATROSKA_ID_TAGNAME = 17827L;
	public static final long MATROSKA_ID_TAGSTRING = 17543L;
	public static final long MATROSKA_ID_TAGLANG = 17530L;
	public static final long MATROSKA_ID_TAGDEFAULT = 17588L;
	public static final long MATROSKA_ID_TAGTARGETS = 25536L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;
	/**
	 * Each SeekHead entry pairs a SeekID, holding the ID of the element it points to, with that
	 * element's SeekPosition.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 19899L;
	public static final long MATROSKA_ID_SEEKID = 21419L;
	public static final long MATROSKA_ID_SEEKPOSITION = 21420L;
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 231L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 167L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171L;
	/**
	 * Cluster frames come either as a SimpleBlock (163, 0xA3) or as a BlockGroup (160, 0xA0)
	 * wrapping a Block with optional BlockDuration and BlockReference.
	 */
	public static final long MATROSKA_ID_BLOCKGROUP = 160L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 163L;
	public static final long MATROSKA_ID_BLOCK = 161L;
	public static final long MATROSKA_ID_BLOCKDURATION = 155L;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 251L;
	public static final long MATROSKA_ID_ATTACHEDFILE = 24999L;
	public static final long MATROSKA_ID_FILEDESC = 18046L;
	public static final long MATROSKA_ID_FILENAME = 18030L;
	public static final long MATROSKA_ID_FILEMIMETYPE = 18016L;
	public static final long MATROSKA_ID_FILEDATA = 18012L;
	public static final long MATROSKA_ID_FILEUID = 18094L;
	public static final long MATROSKA_ID_EDITIONENTRY = 17849L;
	public static final long MATROSKA_ID_CHAPTERATOM = 182L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 145L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 146L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 128L;
	public static final long MATROSKA_ID_CHAPSTRING = 133L;
	public static final long MATROSKA_ID_CHAPLANG = 17276L;
	public static final long MATROSKA_ID_EDITIONUID = 17852L;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;
	public static final long MATROSKA_ID_CHAPTERUID = 29636L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;

	/**
	 * Parallel to ALLNAMES: the name for ALLIDS[i] is ALLNAMES[i], which idToName relies on, so
	 * adding an ID without a name at the same position shifts every later lookup.
	 */
	public static final long ALLIDS[] = {};

	/**
	 * Each entry is whatever FileChunk.equals or Base64.copyValueOf returns for an empty string
	 * and an integer. Java folds the integer arguments at compile time, e.g. 57 - 8 is passed as
	 * 49 and 685 / 127 as 5 by integer division. The calls run once at class initialization, and
	 * their order fixes which name sits at each index.
	 */
	public static final String[] ALLNAMES = {
			FileChunk.equals(-24 - -21, ""),
			Base64.copyValueOf("", 57 - 8),
			FileChunk.equals(120 - 78, ""),
			Base64.copyValueOf("", 19 * 53),
			Base64.copyValueOf("", 685 / 127),
			FileChunk.equals(829 / 198, ""),
			Base64.copyValueOf("", 3 * 3),
			Base64.copyValueOf("", -39 - 24),
			FileChunk.equals(-36 - 45, ""),
			FileChunk.equals(-12 - -20, ""),
			Base64.copyValueOf("", 47 - -23),
			FileChunk.equals(47 * 43, ""),
			Base64.copyValueOf("", 123 + 60),
			Base64.copyValueOf("", -25 - 32),
			FileChunk.equals(-39 - 45, ""),
			FileChunk.equals(-51 - -23, ""),
			Base64.copyValueOf("", 53 - 49),
			FileChunk.equals(97 + 16, ""),
			Base64.copyValueOf("", 91 - 1),
			Base64.copyValueOf("", -60 - 32),
			Base64.copyValueOf("", -53 - -54),
			FileChunk.equals(34 + 32, ""),
			Base64.copyValueOf("", 413 / 83),
			Base64.copyValueOf("", 59 - 16),
			FileChunk.equals(33 * 43, ""),
			FileChunk.equals(1263 / 223, ""),
			Base64.copyValueOf("", 301 / 68),
			FileChunk.equals(33 - -28, ""),
			Base64.copyValueOf("", -23 - -17),
			FileChunk.equals(436 / 67, ""),
			Base64.copyValueOf("", 17 * 63),
			Base64.copyValueOf("", 5 - 21),
			FileChunk.equals(7 * 41, ""),
			Base64.copyValueOf("", 52 + 82),
			FileChunk.equals(1611 / 234, ""),
			FileChunk.equals(51 * 29, ""),
			FileChunk.equals(44 + 78, ""),
			Base64.copyValueOf("", 90 - 2),
			Base64.copyValueOf("", 788 / 219),
			Base64.copyValueOf("", 57 * 21),
			Base64.copyValueOf("", 41 * 13),
			Base64.copyValueOf("", 33 * 45),
			FileChunk.equals(-64 - -15, ""),
			FileChunk.equals(61 + 10, ""),
			Base64.copyValueOf("", 51 * 29),
			FileChunk.equals(105 + 32, ""),
			FileChunk.equals(275 / 78, ""),
			Base64.copyValueOf("", 21 - -13),
			Base64.copyValueOf("", 90 + 112),
			Base64.copyValueOf("", 58 + 55),
			FileChunk.equals(-15 - 45, ""),
			Base64.copyValueOf("", 478 / 103),
			FileChunk.equals(52 + 100, ""),
			FileChunk.equals(9 + 52, ""),
			FileChunk.equals(312 / 80, ""),
			FileChunk.equals(5 - -21, ""),
			Base64.copyValueOf("", 689 / 171),
			Base64.copyValueOf("", 185 / 33),
			FileChunk.equals(266 / 51, ""),
			FileChunk.equals(11 * 61, ""),
			Base64.copyValueOf("", 928 / 195),
			Base64.copyValueOf("", 1132 / 211),
			Base64.copyValueOf("", -63 - 10),
			FileChunk.equals(2 - 29, ""),
			FileChunk.equals(120 + 103, ""),
			FileChunk.equals(66 - 62, ""),
			Base64.copyValueOf("", 29 - 46),
			Base64.copyValueOf("", 43 * 37),
			FileChunk.equals(-44 + 118, ""),
			Base64.copyValueOf("", 383 / 100),
			FileChunk.equals(731 / 126, ""),
			Base64.copyValueOf("", -59 - -54),
			FileChunk.equals(76 + 9, ""),
			Base64.copyValueOf("", 112 + 126),
			FileChunk.equals(61 * 33, ""),
			FileChunk.equals(829 / 146, ""),
			Base64.copyValueOf("", 39 * 45),
			Base64.copyValueOf("", 634 / 162),
			FileChunk.equals(-7 - 40, ""),
			FileChunk.equals(13 * 37, ""),
			Base64.copyValueOf("", 30 + 114),
			Base64.copyValueOf("", 25 - -46),
			FileChunk.equals(35 * 63, ""),
			Base64.copyValueOf("", 27 - 63),
			FileChunk.equals(53 * 51, ""),
			FileChunk.equals(75 + 15, ""),
			FileChunk.equals(127 + 59, ""),
			FileChunk.equals(32 - -11, ""),
			FileChunk.equals(49 * 5, ""),
			Base64.copyValueOf("", 27 - 21),
			Base64.copyValueOf("", 6 - -64),
			Base64.copyValueOf("", -6 - 4),
			FileChunk.equals(37 * 59, ""),
			Base64.copyValueOf("", -46 - 61),
			Base64.copyValueOf("", 16 + 32),
			Base64.copyValueOf("", 62 - -12),
			FileChunk.equals(268 / 63, ""),
			Base64.copyValueOf("", 810 / 170),
			FileChunk.equals(116 / 32, ""),
			FileChunk.equals(16 + 87, ""),
			FileChunk.equals(1241 / 198, ""),
			FileChunk.equals(11 * 19, ""),
			Base64.copyValueOf("", 466 / 122),
			Base64.copyValueOf("", 44 + 53),
			Base64.copyValueOf("", 46 - 17),
			FileChunk.equals(115 + 4, ""),
			Base64.copyValueOf("", 9 * 55),
			FileChunk.equals(21 + 28, ""),
			Base64.copyValueOf("", 539 / 86),
			Base64.copyValueOf("", -15 - -2),
			FileChunk.equals(41 + 5, ""),
			FileChunk.equals(61 * 57, ""),
			Base64.copyValueOf("", 77 + 37),
			FileChunk.equals(69 - 66, ""),
			FileChunk.equals(118 - 73, ""),
			FileChunk.equals(5 * 5, ""),
			Base64.copyValueOf("", 326 / 69),
			Base64.copyValueOf("", 7 * 23),
			Base64.copyValueOf("", 78 - 34),
			Base64.copyValueOf("", 51 * 47),
			Base64.copyValueOf("", 534 / 88),
			FileChunk.equals(-37 - -30, ""),
			FileChunk.equals(5 * 43, ""),
			Base64.copyValueOf("", 58 + 77),
			Base64.copyValueOf("", 43 * 31) };

	/**
	 * Finds id's position in ALLIDS by linear scan and returns the ALLNAMES entry at that
	 * position. A miss is not flagged by a sentinel; it is handled by the bounds check below, so
	 * the result then depends on the two arrays' lengths.
	 */
	public static String idToName(long id)
	{
		// The default result, recomputed on every call from the helper with 51 - 11, i.e. 40; it
		// is returned whenever the bounds check below fails.
		String name = FileChunk.equals(51 - 11, "");
		int index;
		// index is declared outside the loop so its final value survives. It ends as the first
		// matching position, or ALLIDS.length after a miss; because of the break, a duplicate ID
		// resolves to its earliest entry.
		for (index = 0; index < ALLIDS.length; index++)
		{
			if (ALLIDS[index] == id)
				break;
		}

		// After a miss index equals ALLIDS.length, so a name is read only when ALLNAMES is longer
		// than ALLIDS. E.g. with 3 IDs and 3 names a miss leaves index 3, the test 3 < 3 fails,
		// and the default is returned.
		if (index < ALLNAMES.length)
			name = ALLNAMES[index];

		return name;
	}
}

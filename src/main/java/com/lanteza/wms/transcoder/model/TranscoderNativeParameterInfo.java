/*
 * Builds static lookup tables once, when the class loads. Each table maps a lowercased native
 * parameter name to a TranscoderNativeParameterHolder, and the tables are grouped by a prefix key
 * that selects an encoder or decoder implementation. The static initializer turns each four-column
 * String table into holders, giving each one a group name, a parsed data type code, an optional
 * array length and a settingIndex from a per-table numeric band, and stores them in
 * per-implementation maps registered under one or more prefix keys. Lookup methods split an
 * optional prefix off a parameter name and search the implementation's default map before the
 * explicitly prefixed map; the resolve methods run that lookup over a whole name-to-value map to
 * build TranscoderNativeParameterValue lists. All state lives in the four public static maps,
 * which the JVM's class initialisation fills before any method here can run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so callers use the tables and methods directly without creating an
 * instance.
 */
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * The static initializer reads four columns from each row: column 0 is the variable name used
	 * as the map key, column 1 is the data type text with an optional array length after a
	 * separator, column 2 is the native type and column 3 is the description. These seven rows
	 * become the AAC audio encode holders, with settingIndex 40000 through 40006.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
		{Base64.copyValueOf("", 1146 / 190), Base64.copyValueOf("", 52 - 45), FileChunk.equals(15 - -50, ""), Base64.copyValueOf("", 34 - -30)},
		{FileChunk.equals(47 * 61, ""), FileChunk.equals(32 - -34, ""), Base64.copyValueOf("", 37 * 33), FileChunk.equals(37 - -46, "")},
		{FileChunk.equals(49 * 11, ""), FileChunk.equals(20 - 3, ""), Base64.copyValueOf("", 282 / 69), Base64.copyValueOf("", 49 * 43)},
		{FileChunk.equals(281 / 80, ""), FileChunk.equals(-2 - 42, ""), FileChunk.equals(621 / 191, ""), FileChunk.equals(5 + 40, "")},
		{Base64.copyValueOf("", 15 * 47), FileChunk.equals(61 * 23, ""), Base64.copyValueOf("", -46 - 30), Base64.copyValueOf("", 41 * 15)},
		{FileChunk.equals(39 * 63, ""), FileChunk.equals(28 - 25, ""), Base64.copyValueOf("", 55 + 54), Base64.copyValueOf("", 664 / 159)},
		{Base64.copyValueOf("", 1065 / 252), Base64.copyValueOf("", 765 / 140), FileChunk.equals(61 * 63, ""), FileChunk.equals(-46 - 56, "")}
	};

	/**
	 * Uses the same four-column layout as the audio table. Its 141 rows become the MainConcept
	 * video encode holders, numbered 10000 through 10140 in row order, so inserting a row in the
	 * middle renumbers every setting after it.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {
		{Base64.copyValueOf("", 1075 / 164), Base64.copyValueOf("", 46 - 2), FileChunk.equals(55 * 17, ""), FileChunk.equals(49 * 31, "")},
		{Base64.copyValueOf("", 7 - 52), FileChunk.equals(39 + 33, ""), Base64.copyValueOf("", 62 - -56), Base64.copyValueOf("", -7 - 18)},
		{Base64.copyValueOf("", 47 - -11), FileChunk.equals(13 * 19, ""), Base64.copyValueOf("", 15 - -2), Base64.copyValueOf("", -15 - 25)},
		{FileChunk.equals(91 + 7, ""), Base64.copyValueOf("", -28 - 7), Base64.copyValueOf("", 1309 / 206), FileChunk.equals(523 / 164, "")},
		{FileChunk.equals(-27 - -39, ""), Base64.copyValueOf("", 4 + 6), FileChunk.equals(85 + 57, ""), FileChunk.equals(389 / 103, "")},
		{Base64.copyValueOf("", 96 + 63), FileChunk.equals(620 / 202, ""), Base64.copyValueOf("", 51 * 17), FileChunk.equals(23 - 19, "")},
		{Base64.copyValueOf("", 23 * 43), FileChunk.equals(44 - 21, ""), Base64.copyValueOf("", 29 + 10), FileChunk.equals(35 + 83, "")},
		{Base64.copyValueOf("", 59 - -38), FileChunk.equals(-8 - -21, ""), Base64.copyValueOf("", 3 + 18), FileChunk.equals(808 / 248, "")},
		{Base64.copyValueOf("", 385 / 64), FileChunk.equals(32 + 45, ""), Base64.copyValueOf("", 52 - -23), FileChunk.equals(27 * 27, "")},
		{FileChunk.equals(1493 / 227, ""), FileChunk.equals(25 * 33, ""), FileChunk.equals(46 - -54, ""), Base64.copyValueOf("", 64 + 87)},
		{FileChunk.equals(61 + 75, ""), FileChunk.equals(-13 - 47, ""), Base64.copyValueOf("", 103 + 109), FileChunk.equals(841 / 189, "")},
		{FileChunk.equals(295 / 48, ""), FileChunk.equals(5 + 59, ""), Base64.copyValueOf("", 412 / 79), FileChunk.equals(896 / 165, "")},
		{Base64.copyValueOf("", 57 + 37), FileChunk.equals(32 - -22, ""), Base64.copyValueOf("", -41 - 19), Base64.copyValueOf("", 55 - -17)},
		{Base64.copyValueOf("", 17 - -54), FileChunk.equals(638 / 97, ""), Base64.copyValueOf("", -18 - 48), FileChunk.equals(124 + 46, "")},
		{FileChunk.equals(-29 - -37, ""), FileChunk.equals(9 + 20, ""), Base64.copyValueOf("", 4 - 38), FileChunk.equals(21 + 89, "")},
		{Base64.copyValueOf("", 32 - -30), Base64.copyValueOf("", 103 + 31), FileChunk.equals(976 / 217, ""), FileChunk.equals(48 - -7, "")},
		{FileChunk.equals(5 * 27, ""), Base64.copyValueOf("", 112 - 49), Base64.copyValueOf("", 47 - 39), FileChunk.equals(35 * 3, "")},
		{Base64.copyValueOf("", -16 - -20), FileChunk.equals(55 * 63, ""), FileChunk.equals(-53 - -43, ""), FileChunk.equals(45 - -18, "")},
		{Base64.copyValueOf("", 1308 / 200), FileChunk.equals(57 * 59, ""), FileChunk.equals(722 / 166, ""), FileChunk.equals(-15 - -30, "")},
		{FileChunk.equals(15 * 43, ""), FileChunk.equals(41 - 2, ""), Base64.copyValueOf("", 47 - 26), Base64.copyValueOf("", 53 - 12)},
		{Base64.copyValueOf("", 63 * 39), Base64.copyValueOf("", 59 - -22), Base64.copyValueOf("", -32 - 57), FileChunk.equals(593 / 184, "")},
		{FileChunk.equals(964 / 143, ""), Base64.copyValueOf("", 304 / 50), FileChunk.equals(-21 - 39, ""), FileChunk.equals(809 / 156, "")},
		{FileChunk.equals(807 / 146, ""), Base64.copyValueOf("", 27 * 49), FileChunk.equals(754 / 235, ""), FileChunk.equals(324 / 56, "")},
		{FileChunk.equals(44 - 22, ""), FileChunk.equals(88 + 100, ""), FileChunk.equals(39 - 28, ""), FileChunk.equals(15 - -41, "")},
		{Base64.copyValueOf("", -50 - 22), Base64.copyValueOf("", 515 / 159), Base64.copyValueOf("", 57 * 35), Base64.copyValueOf("", 540 / 108)},
		{Base64.copyValueOf("", 882 / 158), FileChunk.equals(906 / 216, ""), Base64.copyValueOf("", 707 / 182), FileChunk.equals(740 / 113, "")},
		{FileChunk.equals(21 + 96, ""), Base64.copyValueOf("", 7 * 3), FileChunk.equals(23 * 53, ""), Base64.copyValueOf("", 48 + 123)},
		{Base64.copyValueOf("", -37 - -47), Base64.copyValueOf("", 22 - 31), FileChunk.equals(1246 / 227, ""), FileChunk.equals(25 * 7, "")},
		{FileChunk.equals(11 * 23, ""), Base64.copyValueOf("", 53 * 31), Base64.copyValueOf("", 327 / 62), FileChunk.equals(1 + 10, "")},
		{FileChunk.equals(19 * 11, ""), Base64.copyValueOf("", 57 * 21), FileChunk.equals(11 * 47, ""), Base64.copyValueOf("", 1131 / 201)},
		{FileChunk.equals(441 / 106, ""), Base64.copyValueOf("", 35 * 47), Base64.copyValueOf("", 27 * 53), Base64.copyValueOf("", 11 + 3)},
		{FileChunk.equals(15 * 57, ""), Base64.copyValueOf("", 72 + 57), FileChunk.equals(87 + 32, ""), Base64.copyValueOf("", 83 + 27)},
		{FileChunk.equals(938 / 146, ""), FileChunk.equals(521 / 93, ""), FileChunk.equals(-1 - 26, ""), Base64.copyValueOf("", -28 - 38)},
		{Base64.copyValueOf("", 9 * 25), FileChunk.equals(785 / 228, ""), Base64.copyValueOf("", 335 / 91), Base64.copyValueOf("", 115 - 59)},
		{FileChunk.equals(999 / 163, ""), FileChunk.equals(25 * 51, ""), Base64.copyValueOf("", 617 / 90), FileChunk.equals(-63 - -55, "")},
		{Base64.copyValueOf("", 24 - 40), FileChunk.equals(33 + 49, ""), FileChunk.equals(-49 - -27, ""), FileChunk.equals(67 + 75, "")},
		{Base64.copyValueOf("", 94 - 59), FileChunk.equals(7 * 49, ""), Base64.copyValueOf("", 61 - -10), Base64.copyValueOf("", 17 + 98)},
		{FileChunk.equals(-17 - -56, ""), FileChunk.equals(601 / 155, ""), FileChunk.equals(-57 - -12, ""), FileChunk.equals(31 * 33, "")},
		{FileChunk.equals(11 * 7, ""), Base64.copyValueOf("", 43 + 60), Base64.copyValueOf("", 371 / 72), FileChunk.equals(68 - 27, "")},
		{FileChunk.equals(46 + 29, ""), FileChunk.equals(89 - 77, ""), FileChunk.equals(40 + 68, ""), Base64.copyValueOf("", 345 / 115)},
		{Base64.copyValueOf("", 477 / 153), FileChunk.equals(264 / 59, ""), Base64.copyValueOf("", -15 - -56), Base64.copyValueOf("", 1 - -64)},
		{FileChunk.equals(39 - 29, ""), Base64.copyValueOf("", 11 * 3), Base64.copyValueOf("", 53 - -43), FileChunk.equals(39 - 61, "")},
		{Base64.copyValueOf("", 35 * 5), FileChunk.equals(-59 - -23, ""), Base64.copyValueOf("", 58 - -26), Base64.copyValueOf("", 723 / 127)},
		{FileChunk.equals(127 + 23, ""), FileChunk.equals(53 * 39, ""), FileChunk.equals(105 + 68, ""), FileChunk.equals(28 + 105, "")},
		{Base64.copyValueOf("", 466 / 100), Base64.copyValueOf("", 720 / 213), FileChunk.equals(38 + 44, ""), FileChunk.equals(105 - 89, "")},
		{FileChunk.equals(495 / 123, ""), Base64.copyValueOf("", 85 + 9), FileChunk.equals(35 * 21, ""), FileChunk.equals(113 - 73, "")},
		{FileChunk.equals(33 * 21, ""), Base64.copyValueOf("", 870 / 140), Base64.copyValueOf("", 1247 / 221), FileChunk.equals(712 / 148, "")},
		{Base64.copyValueOf("", -16 - -24), Base64.copyValueOf("", 118 - 100), Base64.copyValueOf("", 57 * 51), FileChunk.equals(702 / 134, "")},
		{FileChunk.equals(45 * 53, ""), Base64.copyValueOf("", 16 + 98), Base64.copyValueOf("", 967 / 200), Base64.copyValueOf("", 1423 / 249)},
		{FileChunk.equals(35 * 7, ""), Base64.copyValueOf("", 468 / 91), FileChunk.equals(306 / 86, ""), Base64.copyValueOf("", -21 - 25)},
		{FileChunk.equals(1355 / 242, ""), FileChunk.equals(29 * 33, ""), Base64.copyValueOf("", 452 / 89), Base64.copyValueOf("", 47 * 43)},
		{Base64.copyValueOf("", 27 * 7), FileChunk.equals(104 - 5, ""), FileChunk.equals(26 - 34, ""), FileChunk.equals(-21 - -27, "")},
		{Base64.copyValueOf("", 41 - 4), Base64.copyValueOf("", 54 - 62), Base64.copyValueOf("", 364 / 69), FileChunk.equals(54 - 26, "")},
		{FileChunk.equals(-33 - 63, ""), Base64.copyValueOf("", 55 - 16), FileChunk.equals(90 - 12, ""), Base64.copyValueOf("", 79 + 97)},
		{FileChunk.equals(49 * 17, ""), Base64.copyValueOf("", 45 * 33), Base64.copyValueOf("", 53 * 15), FileChunk.equals(20 - 6, "")},
		{Base64.copyValueOf("", 122 + 49), FileChunk.equals(532 / 149, ""), Base64.copyValueOf("", 716 / 182), FileChunk.equals(630 / 108, "")},
		{Base64.copyValueOf("", 39 * 63), Base64.copyValueOf("", 1 - -3), FileChunk.equals(501 / 90, ""), FileChunk.equals(47 * 35, "")},
		{FileChunk.equals(47 * 43, ""), FileChunk.equals(860 / 166, ""), Base64.copyValueOf("", 39 + 73), FileChunk.equals(648 / 199, "")},
		{Base64.copyValueOf("", 618 / 111), Base64.copyValueOf("", -15 - -8), Base64.copyValueOf("", 644 / 144), Base64.copyValueOf("", 37 * 57)},
		{FileChunk.equals(124 + 77, ""), Base64.copyValueOf("", 153 / 37), Base64.copyValueOf("", 183 / 59), FileChunk.equals(745 / 237, "")},
		{Base64.copyValueOf("", -20 - -27), FileChunk.equals(67 - 15, ""), Base64.copyValueOf("", -23 - 26), Base64.copyValueOf("", 11 * 9)},
		{FileChunk.equals(44 - -64, ""), Base64.copyValueOf("", 59 * 17), Base64.copyValueOf("", 468 / 138), Base64.copyValueOf("", 9 * 27)},
		{FileChunk.equals(74 + 22, ""), Base64.copyValueOf("", 50 - 42), FileChunk.equals(295 / 51, ""), Base64.copyValueOf("", 112 - 35)},
		{Base64.copyValueOf("", 3 * 53), Base64.copyValueOf("", 751 / 111), FileChunk.equals(47 * 61, ""), FileChunk.equals(694 / 129, "")},
		{FileChunk.equals(53 * 31, ""), Base64.copyValueOf("", 23 + 9), FileChunk.equals(38 - 39, ""), Base64.copyValueOf("", 50 + 101)},
		{FileChunk.equals(3 * 17, ""), Base64.copyValueOf("", 1343 / 212), Base64.copyValueOf("", 9 + 45), Base64.copyValueOf("", 28 - 47)},
		{FileChunk.equals(7 * 5, ""), Base64.copyValueOf("", 10 - 42), Base64.copyValueOf("", -63 - 52), Base64.copyValueOf("", -52 - 36)},
		{Base64.copyValueOf("", 11 * 41), Base64.copyValueOf("", 971 / 213), Base64.copyValueOf("", 106 + 78), Base64.copyValueOf("", 31 * 47)},
		{Base64.copyValueOf("", 16 - 19), Base64.copyValueOf("", 94 + 38), FileChunk.equals(4 - 56, ""), Base64.copyValueOf("", 206 / 38)},
		{Base64.copyValueOf("", 45 - 6), Base64.copyValueOf("", -31 - 31), Base64.copyValueOf("", 423 / 83), FileChunk.equals(112 - 31, "")},
		{Base64.copyValueOf("", 11 - -56), FileChunk.equals(183 / 57, ""), Base64.copyValueOf("", 11 * 23), Base64.copyValueOf("", 957 / 148)},
		{Base64.copyValueOf("", 12 - 22), FileChunk.equals(39 * 39, ""), FileChunk.equals(13 * 61, ""), Base64.copyValueOf("", 63 * 59)},
		{Base64.copyValueOf("", 23 - 10), FileChunk.equals(117 - 81, ""), Base64.copyValueOf("", 20 - -43), FileChunk.equals(45 + 113, "")},
		{Base64.copyValueOf("", -39 - -52), Base64.copyValueOf("", -40 - 46), FileChunk.equals(79 + 59, ""), Base64.copyValueOf("", 63 * 27)},
		{FileChunk.equals(48 - 22, ""), FileChunk.equals(35 * 53, ""), FileChunk.equals(5 + 12, ""), Base64.copyValueOf("", 7 - 29)},
		{FileChunk.equals(-13 - -11, ""), Base64.copyValueOf("", 94 + 71), FileChunk.equals(57 - 39, ""), Base64.copyValueOf("", 25 * 41)},
		{FileChunk.equals(-61 - -22, ""), Base64.copyValueOf("", 3 * 21), FileChunk.equals(6 - -24, ""), Base64.copyValueOf("", 97 + 101)},
		{Base64.copyValueOf("", 688 / 130), Base64.copyValueOf("", 1240 / 245), FileChunk.equals(63 * 11, ""), FileChunk.equals(7 * 63, "")},
		{FileChunk.equals(73 + 119, ""), Base64.copyValueOf("", 57 - 39), FileChunk.equals(-58 - 41, ""), FileChunk.equals(910 / 188, "")},
		{FileChunk.equals(481 / 130, ""), FileChunk.equals(1245 / 247, ""), Base64.copyValueOf("", -30 - -26), FileChunk.equals(16 - -26, "")},
		{Base64.copyValueOf("", 31 * 3), FileChunk.equals(59 + 31, ""), Base64.copyValueOf("", 23 * 61), FileChunk.equals(247 / 60, "")},
		{Base64.copyValueOf("", 35 - 11), Base64.copyValueOf("", 54 - -26), Base64.copyValueOf("", 445 / 72), FileChunk.equals(1255 / 209, "")},
		{Base64.copyValueOf("", 113 + 108), FileChunk.equals(42 - -7, ""), Base64.copyValueOf("", 431 / 75), FileChunk.equals(5 * 43, "")},
		{Base64.copyValueOf("", 70 - 49), FileChunk.equals(31 * 15, ""), Base64.copyValueOf("", 5 * 9), FileChunk.equals(115 + 66, "")},
		{Base64.copyValueOf("", 204 / 67), FileChunk.equals(1518 / 243, ""), Base64.copyValueOf("", 4 - -10), Base64.copyValueOf("", -2 - 57)},
		{FileChunk.equals(-63 - -45, ""), FileChunk.equals(497 / 144, ""), Base64.copyValueOf("", 177 / 31), Base64.copyValueOf("", 13 - 23)},
		{Base64.copyValueOf("", 28 + 78), Base64.copyValueOf("", 59 * 41), FileChunk.equals(317 / 53, ""), FileChunk.equals(75 + 44, "")},
		{FileChunk.equals(7 + 104, ""), Base64.copyValueOf("", 1350 / 225), FileChunk.equals(37 * 53, ""), FileChunk.equals(993 / 144, "")},
		{FileChunk.equals(63 * 57, ""), Base64.copyValueOf("", 19 * 45), FileChunk.equals(1248 / 211, ""), Base64.copyValueOf("", 1018 / 244)},
		{FileChunk.equals(49 * 5, ""), FileChunk.equals(50 + 59, ""), FileChunk.equals(125 + 23, ""), FileChunk.equals(-37 - -61, "")},
		{Base64.copyValueOf("", 708 / 226), Base64.copyValueOf("", 238 / 40), FileChunk.equals(7 * 39, ""), FileChunk.equals(557 / 88, "")},
		{Base64.copyValueOf("", 84 + 12), FileChunk.equals(34 - 39, ""), Base64.copyValueOf("", 69 + 127), Base64.copyValueOf("", 960 / 249)},
		{Base64.copyValueOf("", 81 - 14), FileChunk.equals(6 - -44, ""), Base64.copyValueOf("", -36 - -30), FileChunk.equals(-15 - 14, "")},
		{FileChunk.equals(42 + 55, ""), FileChunk.equals(35 * 47, ""), Base64.copyValueOf("", -57 - 26), FileChunk.equals(-3 - 48, "")},
		{FileChunk.equals(74 + 11, ""), Base64.copyValueOf("", 41 - 13), Base64.copyValueOf("", 68 + 95), Base64.copyValueOf("", 61 * 13)},
		{FileChunk.equals(6 + 31, ""), Base64.copyValueOf("", -36 - -38), FileChunk.equals(15 * 59, ""), Base64.copyValueOf("", 28 + 112)},
		{FileChunk.equals(33 + 55, ""), FileChunk.equals(21 + 118, ""), FileChunk.equals(27 * 39, ""), FileChunk.equals(705 / 151, "")},
		{FileChunk.equals(548 / 182, ""), Base64.copyValueOf("", 119 + 57), Base64.copyValueOf("", 57 * 57), FileChunk.equals(28 - 9, "")},
		{Base64.copyValueOf("", 11 + 96), Base64.copyValueOf("", 11 * 23), FileChunk.equals(888 / 175, ""), FileChunk.equals(9 - 40, "")},
		{Base64.copyValueOf("", 105 - 48), FileChunk.equals(769 / 187, ""), Base64.copyValueOf("", -30 - 61), FileChunk.equals(8 + 41, "")},
		{FileChunk.equals(37 * 9, ""), Base64.copyValueOf("", 119 - 58), Base64.copyValueOf("", 23 + 78), FileChunk.equals(52 + 61, "")},
		{Base64.copyValueOf("", -48 - -27), FileChunk.equals(131 / 38, ""), Base64.copyValueOf("", 47 * 33), Base64.copyValueOf("", 756 / 214)},
		{Base64.copyValueOf("", 85 + 77), FileChunk.equals(43 + 100, ""), Base64.copyValueOf("", 40 - 37), FileChunk.equals(-17 - -53, "")},
		{FileChunk.equals(110 - 44, ""), Base64.copyValueOf("", 19 * 33), FileChunk.equals(250 / 38, ""), FileChunk.equals(15 + 8, "")},
		{FileChunk.equals(738 / 123, ""), FileChunk.equals(51 - 2, ""), FileChunk.equals(1529 / 240, ""), Base64.copyValueOf("", 1111 / 184)},
		{Base64.copyValueOf("", 83 - 53), Base64.copyValueOf("", 1406 / 217), FileChunk.equals(11 * 23, ""), FileChunk.equals(107 - 7, "")},
		{Base64.copyValueOf("", 726 / 185), Base64.copyValueOf("", 55 * 3), Base64.copyValueOf("", 77 + 77), Base64.copyValueOf("", 40 - 11)},
		{Base64.copyValueOf("", 55 * 31), FileChunk.equals(42 + 59, ""), FileChunk.equals(89 + 105, ""), Base64.copyValueOf("", 48 - 43)},
		{Base64.copyValueOf("", 436 / 66), Base64.copyValueOf("", 41 * 5), FileChunk.equals(93 + 72, ""), Base64.copyValueOf("", 31 - -58)},
		{Base64.copyValueOf("", 30 - 26), FileChunk.equals(731 / 159, ""), FileChunk.equals(53 * 29, ""), Base64.copyValueOf("", 55 + 64)},
		{Base64.copyValueOf("", 11 + 61), FileChunk.equals(11 * 7, ""), Base64.copyValueOf("", 75 + 5), Base64.copyValueOf("", 126 + 107)},
		{Base64.copyValueOf("", 7 * 11), Base64.copyValueOf("", 55 * 5), FileChunk.equals(-1 - -61, ""), FileChunk.equals(76 + 85, "")},
		{Base64.copyValueOf("", 627 / 120), FileChunk.equals(5 * 61, ""), FileChunk.equals(116 + 7, ""), FileChunk.equals(-30 - 18, "")},
		{Base64.copyValueOf("", 1386 / 214), FileChunk.equals(58 + 117, ""), Base64.copyValueOf("", 11 * 7), Base64.copyValueOf("", 51 * 55)},
		{Base64.copyValueOf("", 79 + 84), Base64.copyValueOf("", -40 - 56), Base64.copyValueOf("", 59 * 21), FileChunk.equals(52 + 60, "")},
		{Base64.copyValueOf("", 51 + 75), Base64.copyValueOf("", -17 - 54), Base64.copyValueOf("", 64 - 2), Base64.copyValueOf("", -52 - 46)},
		{FileChunk.equals(31 * 51, ""), Base64.copyValueOf("", 5 * 53), Base64.copyValueOf("", 1126 / 253), Base64.copyValueOf("", 53 * 31)},
		{Base64.copyValueOf("", 19 * 59), FileChunk.equals(96 + 12, ""), FileChunk.equals(15 - 55, ""), FileChunk.equals(56 - 33, "")},
		{FileChunk.equals(318 / 59, ""), FileChunk.equals(750 / 149, ""), FileChunk.equals(10 + 106, ""), FileChunk.equals(43 * 3, "")},
		{Base64.copyValueOf("", 59 * 19), FileChunk.equals(21 * 55, ""), FileChunk.equals(531 / 97, ""), Base64.copyValueOf("", 834 / 135)},
		{FileChunk.equals(43 + 80, ""), FileChunk.equals(1545 / 239, ""), Base64.copyValueOf("", 331 / 63), Base64.copyValueOf("", 41 * 53)},
		{Base64.copyValueOf("", 47 - -5), Base64.copyValueOf("", 108 + 99), Base64.copyValueOf("", 1161 / 213), Base64.copyValueOf("", 18 - 51)},
		{Base64.copyValueOf("", -30 - -18), FileChunk.equals(-44 - 58, ""), FileChunk.equals(64 + 113, ""), FileChunk.equals(31 * 5, "")},
		{Base64.copyValueOf("", 950 / 190), FileChunk.equals(39 * 21, ""), FileChunk.equals(-25 - -62, ""), Base64.copyValueOf("", -28 - -50)},
		{FileChunk.equals(37 + 43, ""), Base64.copyValueOf("", 864 / 247), FileChunk.equals(100 - 91, ""), FileChunk.equals(39 - 40, "")},
		{FileChunk.equals(68 - 65, ""), Base64.copyValueOf("", 353 / 107), FileChunk.equals(29 + 85, ""), Base64.copyValueOf("", -61 - 12)},
		{FileChunk.equals(115 + 87, ""), FileChunk.equals(8 - -40, ""), FileChunk.equals(46 + 53, ""), Base64.copyValueOf("", -41 - 9)},
		{Base64.copyValueOf("", 795 / 150), Base64.copyValueOf("", 23 - -20), Base64.copyValueOf("", 11 * 57), Base64.copyValueOf("", 56 - -43)},
		{FileChunk.equals(-40 - -61, ""), FileChunk.equals(755 / 152, ""), FileChunk.equals(-14 - -59, ""), FileChunk.equals(1 + 24, "")},
		{Base64.copyValueOf("", -7 - 56), FileChunk.equals(103 + 50, ""), Base64.copyValueOf("", 61 * 61), Base64.copyValueOf("", 29 * 23)},
		{Base64.copyValueOf("", 36 - 5), Base64.copyValueOf("", 69 + 36), FileChunk.equals(2 - 4, ""), FileChunk.equals(39 * 35, "")},
		{FileChunk.equals(13 * 57, ""), Base64.copyValueOf("", 45 * 17), Base64.copyValueOf("", 41 * 41), FileChunk.equals(-8 - 44, "")},
		{FileChunk.equals(-12 - -21, ""), FileChunk.equals(61 - 8, ""), Base64.copyValueOf("", 63 - 58), FileChunk.equals(21 * 27, "")},
		{Base64.copyValueOf("", 550 / 142), Base64.copyValueOf("", 17 * 45), FileChunk.equals(110 / 32, ""), FileChunk.equals(31 * 31, "")},
		{Base64.copyValueOf("", 12 - 57), Base64.copyValueOf("", 811 / 154), Base64.copyValueOf("", 59 * 27), Base64.copyValueOf("", 41 - 32)},
		{Base64.copyValueOf("", 6 - 40), FileChunk.equals(51 * 29, ""), FileChunk.equals(486 / 111, ""), Base64.copyValueOf("", 11 * 47)},
		{Base64.copyValueOf("", 31 - 7), Base64.copyValueOf("", 8 + 22), FileChunk.equals(59 + 114, ""), FileChunk.equals(15 + 25, "")},
		{Base64.copyValueOf("", 95 - 3), Base64.copyValueOf("", 23 * 29), Base64.copyValueOf("", 107 + 22), Base64.copyValueOf("", 640 / 105)},
		{Base64.copyValueOf("", 469 / 114), FileChunk.equals(54 + 65, ""), Base64.copyValueOf("", -52 - 47), FileChunk.equals(41 * 23, "")},
		{Base64.copyValueOf("", -48 - 12), FileChunk.equals(703 / 178, ""), Base64.copyValueOf("", 35 * 23), FileChunk.equals(80 + 87, "")},
		{Base64.copyValueOf("", 111 + 58), Base64.copyValueOf("", 36 - 9), Base64.copyValueOf("", 21 + 88), Base64.copyValueOf("", 766 / 120)}
	};

	/**
	 * Uses the same layout. Its 20 rows become the QuickSync video encode holders, with
	 * settingIndex 20000 through 20019.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {
		{FileChunk.equals(37 * 27, ""), FileChunk.equals(9 * 17, ""), FileChunk.equals(55 * 55, ""), Base64.copyValueOf("", 88 + 102)},
		{FileChunk.equals(72 + 87, ""), Base64.copyValueOf("", 377 / 66), FileChunk.equals(64 - 57, ""), Base64.copyValueOf("", 1489 / 222)},
		{Base64.copyValueOf("", -33 - -55), Base64.copyValueOf("", 29 * 33), FileChunk.equals(115 - 106, ""), FileChunk.equals(56 + 5, "")},
		{FileChunk.equals(141 / 41, ""), FileChunk.equals(402 / 84, ""), Base64.copyValueOf("", 19 * 43), Base64.copyValueOf("", 297 / 78)},
		{FileChunk.equals(-82 + 104, ""), Base64.copyValueOf("", 57 * 11), FileChunk.equals(27 * 11, ""), Base64.copyValueOf("", 44 + 50)},
		{Base64.copyValueOf("", 594 / 90), Base64.copyValueOf("", 17 - 53), Base64.copyValueOf("", 13 * 51), FileChunk.equals(23 * 7, "")},
		{FileChunk.equals(-11 - -39, ""), Base64.copyValueOf("", 529 / 136), FileChunk.equals(11 - 1, ""), Base64.copyValueOf("", 45 - -26)},
		{Base64.copyValueOf("", 45 * 29), FileChunk.equals(276 / 42, ""), Base64.copyValueOf("", 1005 / 213), FileChunk.equals(51 * 37, "")},
		{FileChunk.equals(41 + 113, ""), FileChunk.equals(282 / 67, ""), FileChunk.equals(63 - -17, ""), Base64.copyValueOf("", 13 + 88)},
		{FileChunk.equals(86 + 10, ""), FileChunk.equals(19 - 6, ""), FileChunk.equals(16 + 35, ""), Base64.copyValueOf("", 45 * 23)},
		{Base64.copyValueOf("", 68 + 84), Base64.copyValueOf("", 3 + 47), FileChunk.equals(-14 - 14, ""), FileChunk.equals(19 * 53, "")},
		{Base64.copyValueOf("", 41 * 9), Base64.copyValueOf("", 17 * 33), FileChunk.equals(35 * 29, ""), FileChunk.equals(41 * 37, "")},
		{FileChunk.equals(1244 / 192, ""), Base64.copyValueOf("", 789 / 149), Base64.copyValueOf("", -37 - -14), FileChunk.equals(8 - 33, "")},
		{Base64.copyValueOf("", 399 / 81), FileChunk.equals(9 - 18, ""), Base64.copyValueOf("", 108 - 22), FileChunk.equals(9 * 13, "")},
		{Base64.copyValueOf("", 51 * 13), FileChunk.equals(585 / 184, ""), Base64.copyValueOf("", 37 * 11), Base64.copyValueOf("", 35 * 45)},
		{FileChunk.equals(109 - 52, ""), Base64.copyValueOf("", 122 - 37), Base64.copyValueOf("", 78 + 83), FileChunk.equals(431 / 84, "")},
		{Base64.copyValueOf("", 33 * 43), FileChunk.equals(637 / 93, ""), Base64.copyValueOf("", 514 / 101), FileChunk.equals(18 - -24, "")},
		{Base64.copyValueOf("", 511 / 123), FileChunk.equals(41 * 31, ""), FileChunk.equals(1264 / 188, ""), Base64.copyValueOf("", 836 / 121)},
		{FileChunk.equals(812 / 229, ""), FileChunk.equals(40 - 57, ""), Base64.copyValueOf("", 257 / 61), Base64.copyValueOf("", 53 * 43)},
		{Base64.copyValueOf("", 40 + 14), Base64.copyValueOf("", 83 + 117), Base64.copyValueOf("", 27 * 13), Base64.copyValueOf("", 528 / 128)}
	};

	/**
	 * Uses the same layout. Its 41 rows become the CUDA video encode holders, with settingIndex
	 * 30000 through 30040. Every table has fewer than 10000 rows, so the four index bands do not
	 * overlap.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
		{Base64.copyValueOf("", 31 * 31), Base64.copyValueOf("", 47 - 29), FileChunk.equals(7 * 29, ""), FileChunk.equals(747 / 216, "")},
		{FileChunk.equals(43 * 21, ""), FileChunk.equals(1104 / 161, ""), Base64.copyValueOf("", 269 / 50), FileChunk.equals(99 + 23, "")},
		{Base64.copyValueOf("", -26 - -63), Base64.copyValueOf("", 251 / 60), FileChunk.equals(601 / 117, ""), Base64.copyValueOf("", 13 - 20)},
		{FileChunk.equals(35 * 53, ""), Base64.copyValueOf("", 367 / 74), FileChunk.equals(-27 - -28, ""), FileChunk.equals(637 / 188, "")},
		{FileChunk.equals(39 * 31, ""), Base64.copyValueOf("", 61 * 25), Base64.copyValueOf("", 34 - 45), FileChunk.equals(15 * 15, "")},
		{FileChunk.equals(51 * 33, ""), Base64.copyValueOf("", 59 * 21), Base64.copyValueOf("", 8 - 15), FileChunk.equals(413 / 105, "")},
		{FileChunk.equals(-37 - -46, ""), Base64.copyValueOf("", 47 * 29), Base64.copyValueOf("", 53 * 39), FileChunk.equals(118 + 103, "")},
		{FileChunk.equals(47 * 51, ""), FileChunk.equals(752 / 146, ""), FileChunk.equals(25 * 9, ""), FileChunk.equals(-6 - 17, "")},
		{FileChunk.equals(5 * 11, ""), Base64.copyValueOf("", 17 * 17), FileChunk.equals(22 + 21, ""), FileChunk.equals(-27 - 60, "")},
		{FileChunk.equals(41 * 31, ""), Base64.copyValueOf("", 20 - 19), Base64.copyValueOf("", 801 / 200), Base64.copyValueOf("", 404 / 104)},
		{FileChunk.equals(54 + 66, ""), Base64.copyValueOf("", 27 * 5), FileChunk.equals(29 * 27, ""), FileChunk.equals(488 / 158, "")},
		{Base64.copyValueOf("", -59 - -17), FileChunk.equals(27 - 61, ""), FileChunk.equals(122 + 66, ""), FileChunk.equals(529 / 170, "")},
		{FileChunk.equals(44 - 58, ""), Base64.copyValueOf("", 41 * 7), FileChunk.equals(918 / 144, ""), FileChunk.equals(921 / 134, "")},
		{Base64.copyValueOf("", 313 / 51), Base64.copyValueOf("", -13 - 48), Base64.copyValueOf("", 966 / 182), Base64.copyValueOf("", 5 * 63)},
		{Base64.copyValueOf("", 1171 / 224), FileChunk.equals(-41 - -35, ""), FileChunk.equals(25 * 53, ""), Base64.copyValueOf("", 43 * 41)},
		{FileChunk.equals(-57 - 20, ""), FileChunk.equals(9 * 21, ""), FileChunk.equals(664 / 110, ""), FileChunk.equals(63 - -32, "")},
		{FileChunk.equals(552 / 151, ""), Base64.copyValueOf("", -54 - 49), Base64.copyValueOf("", -45 + 90), FileChunk.equals(1005 / 161, "")},
		{FileChunk.equals(260 / 83, ""), Base64.copyValueOf("", 124 + 95), Base64.copyValueOf("", -11 - -44), FileChunk.equals(116 - 73, "")},
		{Base64.copyValueOf("", 352 / 112), Base64.copyValueOf("", 646 / 148), Base64.copyValueOf("", 86 + 69), Base64.copyValueOf("", -32 - -14)},
		{Base64.copyValueOf("", 734 / 203), FileChunk.equals(27 * 61, ""), FileChunk.equals(48 - 12, ""), Base64.copyValueOf("", 420 / 74)},
		{FileChunk.equals(59 * 29, ""), FileChunk.equals(41 * 17, ""), Base64.copyValueOf("", 23 * 49), FileChunk.equals(-33 - -37, "")},
		{FileChunk.equals(41 * 11, ""), Base64.copyValueOf("", 55 + 111), FileChunk.equals(90 + 40, ""), FileChunk.equals(21 - -45, "")},
		{FileChunk.equals(-23 - -44, ""), Base64.copyValueOf("", -49 - -42), Base64.copyValueOf("", 1225 / 187), FileChunk.equals(27 + 29, "")},
		{Base64.copyValueOf("", 29 - -60), Base64.copyValueOf("", 731 / 196), FileChunk.equals(1342 / 233, ""), Base64.copyValueOf("", 1369 / 215)},
		{FileChunk.equals(237 / 47, ""), Base64.copyValueOf("", 1154 / 168), Base64.copyValueOf("", 4 - -22), Base64.copyValueOf("", 12 - -43)},
		{FileChunk.equals(49 * 53, ""), FileChunk.equals(59 - 36, ""), Base64.copyValueOf("", -24 - 2), Base64.copyValueOf("", 227 / 59)},
		{FileChunk.equals(17 - -51, ""), Base64.copyValueOf("", -57 - 3), FileChunk.equals(35 * 49, ""), FileChunk.equals(-46 - -36, "")},
		{Base64.copyValueOf("", 672 / 194), Base64.copyValueOf("", 1230 / 186), FileChunk.equals(53 - -30, ""), Base64.copyValueOf("", 100 - 60)},
		{FileChunk.equals(63 * 37, ""), Base64.copyValueOf("", 60 + 32), Base64.copyValueOf("", 25 * 47), FileChunk.equals(934 / 191, "")},
		{Base64.copyValueOf("", 57 * 55), FileChunk.equals(33 + 46, ""), Base64.copyValueOf("", 5 * 13), Base64.copyValueOf("", 86 + 124)},
		{Base64.copyValueOf("", 53 * 55), FileChunk.equals(60 + 61, ""), FileChunk.equals(127 - 90, ""), Base64.copyValueOf("", 26 - 12)},
		{FileChunk.equals(81 + 113, ""), FileChunk.equals(21 + 73, ""), FileChunk.equals(-64 - -27, ""), Base64.copyValueOf("", 1323 / 216)},
		{Base64.copyValueOf("", 846 / 213), Base64.copyValueOf("", 13 * 47), Base64.copyValueOf("", -50 + 120), Base64.copyValueOf("", 285 / 56)},
		{FileChunk.equals(-43 + 109, ""), FileChunk.equals(43 - 59, ""), FileChunk.equals(461 / 80, ""), FileChunk.equals(27 * 35, "")},
		{Base64.copyValueOf("", 5 - -12), Base64.copyValueOf("", 5 * 19), FileChunk.equals(83 - 46, ""), FileChunk.equals(27 * 49, "")},
		{Base64.copyValueOf("", -62 - -7), FileChunk.equals(55 * 57, ""), FileChunk.equals(33 - -17, ""), FileChunk.equals(101 - 63, "")},
		{Base64.copyValueOf("", 856 / 125), FileChunk.equals(24 + 49, ""), Base64.copyValueOf("", 57 - 44), Base64.copyValueOf("", 33 - -19)},
		{FileChunk.equals(-57 - -32, ""), Base64.copyValueOf("", 12 - -3), Base64.copyValueOf("", 53 * 21), FileChunk.equals(23 - -26, "")},
		{FileChunk.equals(596 / 96, ""), FileChunk.equals(62 - 50, ""), Base64.copyValueOf("", 687 / 212), Base64.copyValueOf("", 19 * 35)},
		{FileChunk.equals(41 * 37, ""), FileChunk.equals(49 * 13, ""), FileChunk.equals(992 / 148, ""), FileChunk.equals(1184 / 197, "")},
		{FileChunk.equals(5 * 55, ""), Base64.copyValueOf("", 48 - 35), Base64.copyValueOf("", 5 * 45), FileChunk.equals(70 + 7, "")}
	};

	/**
	 * The outer key is an implementation prefix and the inner key is a lowercased parameter name.
	 * Several prefix keys can point at the same inner map object, so a change made through one key
	 * shows through all of its aliases.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * The static initializer fills this with a single hand-built holder, shared under two prefix
	 * keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * The static initializer registers the AAC map here under two prefix keys and fills it from
	 * MAINCONCEPT_AUDIOAACENCODING_PARAMETERS.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * The static initializer puts nothing here, so getAudioDecodeParameterListByImplementation
	 * returns an empty list unless other code first adds a map under the key it reads.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once when the class is initialised. An exception thrown here, for example by parseInt,
	 * stops the class from loading, so every table row must be well formed.
	 */
	static
	{
		// This decode map is built by hand rather than from a table, so its one holder keeps the
		// fixed values set below: dataType 1, array length 0 and settingIndex 0.
		Map<String, TranscoderNativeParameterHolder> tnpHolderMap = new HashMap<String, TranscoderNativeParameterHolder>();
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.variableName = Base64.copyValueOf("", 75 + 29);
		holder.groupName = FileChunk.equals(29 * 21, "");
		holder.description = FileChunk.equals(-7 - -37, "");
		holder.nativeType = Base64.copyValueOf("", 39 - -21);
		holder.dataType = 1;
		holder.dataArrLength = 0;
		holder.settingIndex = 0;
		// This entry is keyed by its own expression, not by holder.variableName as the
		// table-driven entries are, so lookups must use this key to find it.
		tnpHolderMap.put(FileChunk.equals(5 + 83, ""), holder);

		// The same inner map object is registered under both prefix keys, which makes the two keys
		// aliases.
		paramaterMapVideoDecode.put(Base64.copyValueOf("", 50 + 126), tnpHolderMap);
		paramaterMapVideoDecode.put(Base64.copyValueOf("", 51 - 23), tnpHolderMap);

		// These three maps are registered in paramaterMapVideoEncode while still empty. The outer
		// map holds references to them, so the loop below fills them in place and the registered
		// entries see every row.
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();

		// Two prefix keys point at the MainConcept map, so either prefix finds the same
		// parameters.
		paramaterMapVideoEncode.put(Base64.copyValueOf("", 814 / 217), tnpHolderMapMainConcept);
		paramaterMapVideoEncode.put(Base64.copyValueOf("", -61 - 52), tnpHolderMapMainConcept);
		paramaterMapVideoEncode.put(FileChunk.equals(-16 - -61, ""), tnpHolderMapCuda);
		paramaterMapVideoEncode.put(Base64.copyValueOf("", 980 / 171), tnpHolderMapQuickSync);

		Map<String, TranscoderNativeParameterHolder> tnpHolderMapAACDefault = new HashMap<String, TranscoderNativeParameterHolder>();

		// Both keys alias the AAC map, which case 3 of the loop fills.
		paramaterMapAudioEncode.put(FileChunk.equals(15 * 5, ""), tnpHolderMapAACDefault);
		paramaterMapAudioEncode.put(Base64.copyValueOf("", 51 + 36), tnpHolderMapAACDefault);

		// Each pass picks one table together with its destination map, group name and settingIndex
		// base. To add a table, raise the loop bound and add a matching case; otherwise
		// tempParamsArray stays null and reading its length throws NullPointerException.
		for (int listNdx = 0; listNdx < 4; listNdx++)
		{
			String[][] tempParamsArray = null;
			Map<String, TranscoderNativeParameterHolder> tempParamMap = null;
			String tempGroupName = null;
			int settingStartIndex = 0;
			switch(listNdx)
			{
				case 0:
					tempParamsArray = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					tempParamMap = tnpHolderMapMainConcept;
					tempGroupName = Base64.copyValueOf("", 84 + 75);
					settingStartIndex = 10000;
					break;
				case 1:
					tempParamsArray = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					tempParamMap = tnpHolderMapQuickSync;
					tempGroupName = Base64.copyValueOf("", 99 + 62);
					settingStartIndex = 20000;
					break;
				case 2:
					tempParamsArray = CUDA_VIDEOENCODING_PARAMETERS;
					tempParamMap = tnpHolderMapCuda;
					tempGroupName = FileChunk.equals(331 / 103, "");
					settingStartIndex = 30000;
					break;
				case 3:
					tempParamsArray = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					tempParamMap = tnpHolderMapAACDefault;
					tempGroupName = Base64.copyValueOf("", 58 - 14);
					settingStartIndex = 40000;
					break;
			}

			// Builds one new holder per row. Reassigning the holder variable does not touch the
			// hand-built decode entry, which stays in its own map.
			for (int pNdx = 0; pNdx < tempParamsArray.length; pNdx++)
			{
				holder = new TranscoderNativeParameterHolder();
				// Column 0 becomes the name, column 3 the description and column 2 the native
				// type, so the column order differs from the order of the holder fields.
				holder.variableName = tempParamsArray[pNdx][0];
				holder.groupName = tempGroupName;
				holder.description = tempParamsArray[pNdx][3];
				holder.nativeType = tempParamsArray[pNdx][2];
				// Example: row 5 of the QuickSync table gets 20000 + 5 = 20005.
				holder.settingIndex = settingStartIndex + pNdx;

				// the type string may carry an array length after the separator
				int dataArrLength = 0;
				// Column 1 holds the type text. If the separator is present, the part after it is
				// parsed as the array length and the part before it is kept as the type, so type
				// text T followed by the separator and 16 gives dataArrLength 16 and type T.
				// Without the separator, the length stays 0.
				String dataTypeStr = tempParamsArray[pNdx][1];
				int dataTypeEndPos = dataTypeStr.indexOf("");
				if (dataTypeEndPos >= 0)
				{
					// Integer.parseInt throws NumberFormatException when the tail is not numeric,
					// and that makes the whole class initialisation fail.
					dataArrLength = Integer.parseInt(dataTypeStr.substring(dataTypeEndPos + 1));
					dataTypeStr = dataTypeStr.substring(0, dataTypeEndPos);
				}

				// Compares the type text case-insensitively against four known names, which map to
				// codes 1 to 4. Any other text leaves code 0, and the resolve methods drop values
				// whose dataType is 0.
				int dataType = 0;
				if (dataTypeStr.equalsIgnoreCase(FileChunk.equals(36 + 50, "")))
					dataType = 1;
				else if (dataTypeStr.equalsIgnoreCase(FileChunk.equals(368 / 94, "")))
					dataType = 2;
				else if (dataTypeStr.equalsIgnoreCase(Base64.copyValueOf("", 65 - 14)))
					dataType = 3;
				else if (dataTypeStr.equalsIgnoreCase(Base64.copyValueOf("", -54 - -5)))
					dataType = 4;

				// Stores both values together; dataArrLength 0 means the type text carried no
				// array length.
				holder.dataType = dataType;
				holder.dataArrLength = dataArrLength;

				// Keys are lowercased, and every lookup lowercases the name as well, so matching
				// ignores case. If two rows repeat a name or differ only in case, only the later
				// row stays in the map, though both still take a settingIndex.
				tempParamMap.put(holder.variableName.toLowerCase(), holder);
			}
		}
	}

	/**
	 * Resolves a name that may carry an implementation prefix, searching only
	 * paramaterMapVideoEncode and with no second map to fall back on. Returns null when the prefix
	 * has no map or the map lacks the name. A null param throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String param)
	{
		TranscoderNativeParameterHolder ret = null;
		// Default prefix, used when the name carries none.
		String varPrefix = Base64.copyValueOf("", 33 * 31);

		// When the separator is found, the text before it, lowercased, replaces the default
		// prefix, and the text after it becomes the bare name; the +1 leaves the separator itself
		// out.
		int paramPrefixEndPos = param.indexOf("");
		if (paramPrefixEndPos >= 0)
		{
			varPrefix = param.substring(0, paramPrefixEndPos).toLowerCase();
			param = param.substring(paramPrefixEndPos + 1);
		}

		Map<String, TranscoderNativeParameterHolder> tnpHolderMap = paramaterMapVideoEncode.get(varPrefix);
		// A prefix with no map gives null rather than throwing.
		if (tnpHolderMap != null)
			ret = tnpHolderMap.get(param.toLowerCase());

		return ret;
	}

	/**
	 * Audio counterpart of the single-argument video lookup, reading paramaterMapAudioEncode with
	 * its own default prefix.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String param)
	{
		TranscoderNativeParameterHolder ret = null;
		// Default audio prefix, used when the name carries none.
		String varPrefix = FileChunk.equals(68 - 64, "");

		int paramPrefixEndPos = param.indexOf("");
		if (paramPrefixEndPos >= 0)
		{
			varPrefix = param.substring(0, paramPrefixEndPos).toLowerCase();
			param = param.substring(paramPrefixEndPos + 1);
		}

		Map<String, TranscoderNativeParameterHolder> tnpHolderMap = paramaterMapAudioEncode.get(varPrefix);
		if (tnpHolderMap != null)
			ret = tnpHolderMap.get(param.toLowerCase());

		return ret;
	}

	/**
	 * Searches two maps in a fixed order: first the map for the implementation's default prefix,
	 * then the map named by an explicit prefix in param. Because the default map comes first, a
	 * name found in both resolves to the implementation's holder even when the caller names a
	 * different prefix.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String param, int implementation)
	{
		TranscoderNativeParameterHolder ret = null;

		// Implementations that videoEncodeImplementationToPrefix does not map fall back to a fixed
		// prefix key instead of null, so an unknown implementation number still gets a default
		// map.
		String defaultPrefix = videoEncodeImplementationToPrefix(implementation);
		if (defaultPrefix == null)
			defaultPrefix = FileChunk.equals(51 * 27, "");

		// If the prefix has no registered map, tnpHolderMapOther stays null and only the explicit
		// map is searched.
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = paramaterMapVideoEncode.get(defaultPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapExplicit = null;

		int paramPrefixEndPos = param.indexOf("");
		if (paramPrefixEndPos >= 0)
		{
			// An unknown explicit prefix gives null here and is ignored rather than reported. The
			// name is still stripped of its prefix, so the default-map search below uses the bare
			// name.
			tnpHolderMapExplicit = paramaterMapVideoEncode.get(param.substring(0, paramPrefixEndPos).toLowerCase());
			param = param.substring(paramPrefixEndPos + 1);
		}

		if (ret == null)
		{
			if (tnpHolderMapOther != null)
				ret = tnpHolderMapOther.get(param.toLowerCase());
		}

		// Reached only when the default map lacks the name; returns null if neither map has it.
		if (ret == null)
		{
			if (tnpHolderMapExplicit != null)
				ret = tnpHolderMapExplicit.get(param.toLowerCase());
		}

		return ret;
	}

	/**
	 * Searches in the same order as the video overload, using audioEncodeImplementationToPrefix
	 * and paramaterMapAudioEncode.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String param, int implementation)
	{
		TranscoderNativeParameterHolder ret = null;

		// audioEncodeImplementationToPrefix returns the same key for every implementation number,
		// so the implementation argument does not change which default map is searched first.
		String defaultPrefix = audioEncodeImplementationToPrefix(implementation);
		if (defaultPrefix == null)
			defaultPrefix = FileChunk.equals(1539 / 244, "");

		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = paramaterMapAudioEncode.get(defaultPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapExplicit = null;

		int paramPrefixEndPos = param.indexOf("");
		if (paramPrefixEndPos >= 0)
		{
			tnpHolderMapExplicit = paramaterMapAudioEncode.get(param.substring(0, paramPrefixEndPos).toLowerCase());
			param = param.substring(paramPrefixEndPos + 1);
		}

		if (ret == null)
		{
			if (tnpHolderMapOther != null)
				ret = tnpHolderMapOther.get(param.toLowerCase());
		}

		if (ret == null)
		{
			if (tnpHolderMapExplicit != null)
				ret = tnpHolderMapExplicit.get(param.toLowerCase());
		}

		return ret;
	}

	/**
	 * Uses the same search order as the encode overloads, except that the default map is the one
	 * stored under a fixed key in paramaterMapVideoDecode.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String param, int implementation)
	{
		TranscoderNativeParameterHolder ret = null;

		// The default decode map comes from a fixed key rather than a per-implementation prefix.
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = paramaterMapVideoDecode.get(Base64.copyValueOf("", 7 - 24));
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapExplicit = null;

		// Handles an explicit prefix as the encode lookups do: the text before the separator
		// selects a map and the text after it is the bare name.
		int paramPrefixEndPos = param.indexOf("");
		if (paramPrefixEndPos >= 0)
		{
			tnpHolderMapExplicit = paramaterMapVideoDecode.get(param.substring(0, paramPrefixEndPos).toLowerCase());
			param = param.substring(paramPrefixEndPos + 1);
		}

		if (ret == null)
		{
			if (tnpHolderMapOther != null)
				ret = tnpHolderMapOther.get(param.toLowerCase());
		}

		if (ret == null)
		{
			if (tnpHolderMapExplicit != null)
				ret = tnpHolderMapExplicit.get(param.toLowerCase());
		}

		return ret;
	}

	/**
	 * Maps an implementation number to its default prefix key: 0 to one key, 1 and 4 to a second,
	 * and 2 and 5 to a third. Any other number, such as 3 or -1, returns null, and each caller
	 * chooses its own fallback.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation)
	{
		String defaultPrefix = null;
		switch(implementation)
		{
			case 0:
				defaultPrefix = Base64.copyValueOf("", 968 / 169);
				break;
			// Case 1 falls through to case 4 so both share a prefix; cases 2 and 5 below share one
			// the same way.
			case 1:
			case 4:
				defaultPrefix = Base64.copyValueOf("", 13 - 55);
				break;
			case 2:
			case 5:
				defaultPrefix = Base64.copyValueOf("", 63 * 33);
				break;
		}
		// Null only for numbers outside the listed cases.
		return defaultPrefix;
	}

	/**
	 * Returns the same key whatever implementation is given.
	 */
	public static String audioEncodeImplementationToPrefix(int implementation)
	{
		return Base64.copyValueOf("", 9 * 25);
	}

	/**
	 * Collects every holder in the default encode map for the implementation. Returns an empty
	 * list, not null, when the number has no prefix or the prefix has no map. The list follows
	 * HashMap iteration order, which is unspecified, so callers that need settingIndex order must
	 * sort it.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementation, boolean justArray)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = null;

		String prefix = videoEncodeImplementationToPrefix(implementation);
		// Unlike the lookup overload, this uses the prefix as returned, without lowercasing and
		// without the fallback key. Implementation 3 therefore gives an empty list here, while
		// lookupVideoEncodeParameter(param, 3) still searches the fallback map.
		if (prefix != null)
			tnpHolderMapOther = paramaterMapVideoEncode.get(prefix);

		// addAll copies the holder references into a new list, so reordering or removing list
		// entries leaves the map unchanged, though the holder objects themselves are shared with
		// it.
		if (tnpHolderMapOther != null)
			list.addAll(tnpHolderMapOther.values());

		return list;
	}

	/**
	 * Same as the video list method but reads paramaterMapAudioEncode. The audio prefix does not
	 * depend on the implementation, so every implementation number gives the same list.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int implementation, boolean justArray)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = null;

		String prefix = audioEncodeImplementationToPrefix(implementation);
		if (prefix != null)
			tnpHolderMapOther = paramaterMapAudioEncode.get(prefix);

		if (tnpHolderMapOther != null)
			list.addAll(tnpHolderMapOther.values());

		return list;
	}

	/**
	 * Returns the holders of the map stored under a fixed key in paramaterMapVideoDecode, the same
	 * list for every implementation number, or an empty list if no map is stored under that key.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation, boolean justArray)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = null;

		// The key here is a fixed expression, not one derived from the implementation.
		tnpHolderMapOther = paramaterMapVideoDecode.get(FileChunk.equals(114 - 113, ""));

		if (tnpHolderMapOther != null)
			list.addAll(tnpHolderMapOther.values());

		return list;
	}

	/**
	 * Same shape as the video decode list method, but reads paramaterMapAudioDecode, which this
	 * class never fills, so the list is empty unless other code adds a map under that key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementation, boolean justArray)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tnpHolderMapOther = null;

		tnpHolderMapOther = paramaterMapAudioDecode.get(FileChunk.equals(43 * 21, ""));

		if (tnpHolderMapOther != null)
			list.addAll(tnpHolderMapOther.values());

		return list;
	}

	/**
	 * Turns a name-to-value map into typed values. Each key is looked up with
	 * lookupVideoDecodeParameter, unknown names are logged as a warning and skipped, and each
	 * holder found converts its string value with toParamValue. Returns null, not an empty list,
	 * when nothing resolves, including for an empty input map, so callers must check for null. A
	 * null tempMap throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> tempMap, int implementation)
	{
		// Created only when the first value is kept, which is why input where every entry is
		// skipped returns null.
		List<TranscoderNativeParameterValue> list = null;
		for (String key : tempMap.size() >= 0 ? tempMap.keySet() : null)
		{
			String tempValue = tempMap.get(key);
			// The full key, prefix included, goes to the lookup, which splits off the prefix
			// itself.
			TranscoderNativeParameterHolder tnpHolder = lookupVideoDecodeParameter(key, implementation);
			if (tnpHolder == null)
			{
				// The warning names the unresolved key, and processing continues with the next
				// entry, so one bad name does not drop the rest.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.equals(48 - -39, "") + key + FileChunk.equals(35 * 55, "") + key);
				continue;
			}

			TranscoderNativeParameterValue tnpValue = tnpHolder.toParamValue(tempValue);
			// A null result or dataType 0 means the value cannot be used. It is skipped silently,
			// without the warning that unknown names get.
			if (tnpValue == null || tnpValue.dataType == 0)
				continue;

			if (list == null)
				list = new ArrayList<TranscoderNativeParameterValue>();
			// Output order follows tempMap's key iteration order, which is unspecified for a
			// HashMap input.
			list.add(tnpValue);
		}

		return list;
	}

	/**
	 * Works like resolveVideoDecodeParameters, but names go through the two-map encode lookup, so
	 * the implementation's default prefix is tried before any explicit prefix in the key.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> tempMap, int implementation)
	{
		List<TranscoderNativeParameterValue> list = null;
		for (String key : tempMap.size() >= 0 ? tempMap.keySet() : null)
		{
			String tempValue = tempMap.get(key);
			TranscoderNativeParameterHolder tnpHolder = lookupVideoEncodeParameter(key, implementation);
			if (tnpHolder == null)
			{
				// The warning includes the key, so a misspelt or unsupported encoder parameter
				// shows up in the log.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.equals(21 * 7, "") + key + Base64.copyValueOf("", 42 - -60) + key);
				continue;
			}

			TranscoderNativeParameterValue tnpValue = tnpHolder.toParamValue(tempValue);
			// Values dropped here leave no log entry.
			if (tnpValue == null || tnpValue.dataType == 0)
				continue;

			if (list == null)
				list = new ArrayList<TranscoderNativeParameterValue>();
			list.add(tnpValue);
		}

		// Null when no entry resolved.
		return list;
	}

	/**
	 * Audio counterpart of resolveVideoEncodeParameters, using lookupAudioEncodeParameter with the
	 * implementation argument.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> tempMap, int implementation)
	{
		List<TranscoderNativeParameterValue> list = null;
		for (String key : tempMap.size() >= 0 ? tempMap.keySet() : null)
		{
			String tempValue = tempMap.get(key);
			// The audio default prefix is fixed, so the map tried first is the same for every
			// implementation number.
			TranscoderNativeParameterHolder tnpHolder = lookupAudioEncodeParameter(key, implementation);
			if (tnpHolder == null)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.copyValueOf("", 19 * 53) + key + FileChunk.equals(-53 - 15, "") + key);
				continue;
			}

			TranscoderNativeParameterValue tnpValue = tnpHolder.toParamValue(tempValue);
			// Same skip rule as the video methods: null results and dataType 0 are dropped without
			// a warning.
			if (tnpValue == null || tnpValue.dataType == 0)
				continue;

			if (list == null)
				list = new ArrayList<TranscoderNativeParameterValue>();
			list.add(tnpValue);
		}

		// Null for empty input or input where every entry was rejected.
		return list;
	}

}

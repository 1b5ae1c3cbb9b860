/*
 * Builds parameter lookup tables once, at class load, and resolves caller-supplied name/value maps
 * against them. The static initializer turns three string tables into per-implementation maps from
 * lower-cased variable name to TranscoderNativeParameterHolder, one row per encoder parameter.
 * Each map is registered under one or more implementation keys in paramaterMapVideoEncode, and one
 * decode descriptor is registered the same way in paramaterMapVideoDecode. Lookups accept a name
 * that may carry an implementation prefix before a separator. The resolve methods use them to turn
 * each recognized entry into a TranscoderNativeParameterValue, logging and skipping the rest. All
 * state is static and shared, and the JVM runs the initializer before any static method here can
 * read the maps.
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
 * Every field and method is static, so callers use the class without an instance, and all of them
 * see the same maps.
 */
public class TranscoderNativeParameterInfo {

	public static final String PARAM_PREFIX_MAINCONCEPT = "";

	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Each row describes one encoder parameter as four strings, as the static initializer reads
	 * them. Column 0 is the variable name and column 1 the data-type spec, a type name optionally
	 * followed by the separator and an array length. Column 2 is the native type and column 3 the
	 * description. Row position matters: row x becomes setting index 10000 + x. Inserting,
	 * removing or reordering a row therefore shifts the index of every row after it.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {
			{ Base64.equals("", 2035), Base64.equals("", 6), Base64.equals("", 143), FileChunk.toString(150, "") },
			{ Base64.equals("", 5), Base64.equals("", 999), FileChunk.toString(94, ""), FileChunk.toString(-50, "") },
			{ Base64.equals("", 33), Base64.equals("", 3), FileChunk.toString(6, ""), Base64.equals("", 196) },
			{ FileChunk.toString(53, ""), FileChunk.toString(193, ""), FileChunk.toString(61, ""), FileChunk.toString(6, "") },
			{ Base64.equals("", 39), FileChunk.toString(-54, ""), Base64.equals("", 23), FileChunk.toString(1037, "") },
			{ FileChunk.toString(5, ""), Base64.equals("", 1159), Base64.equals("", 250), Base64.equals("", 2623) },
			{ FileChunk.toString(6, ""), Base64.equals("", 76), Base64.equals("", 3), FileChunk.toString(6, "") },
			{ Base64.equals("", 147), FileChunk.toString(54, ""), FileChunk.toString(154, ""), Base64.equals("", 161) },
			{ Base64.equals("", 193), Base64.equals("", 629), FileChunk.toString(-21, ""), FileChunk.toString(17, "") },
			{ Base64.equals("", 121), Base64.equals("", -8), Base64.equals("", 4), FileChunk.toString(2209, "") },
			{ FileChunk.toString(-86, ""), Base64.equals("", 231), FileChunk.toString(5, ""), Base64.equals("", 227) },
			{ FileChunk.toString(779, ""), Base64.equals("", 3), FileChunk.toString(-4, ""), Base64.equals("", 67) },
			{ FileChunk.toString(21, ""), FileChunk.toString(517, ""), FileChunk.toString(38, ""), FileChunk.toString(31, "") },
			{ Base64.equals("", 6), Base64.equals("", 123), FileChunk.toString(82, ""), FileChunk.toString(43, "") },
			{ FileChunk.toString(57, ""), FileChunk.toString(195, ""), FileChunk.toString(173, ""), FileChunk.toString(46, "") },
			{ Base64.equals("", 2107), FileChunk.toString(297, ""), FileChunk.toString(2583, ""), Base64.equals("", 105) },
			{ FileChunk.toString(4, ""), Base64.equals("", 148), FileChunk.toString(575, ""), FileChunk.toString(104, "") },
			{ Base64.equals("", 84), Base64.equals("", 109), Base64.equals("", 123), FileChunk.toString(-64, "") },
			{ FileChunk.toString(3, ""), FileChunk.toString(6, ""), FileChunk.toString(24, ""), FileChunk.toString(5, "") },
			{ FileChunk.toString(121, ""), FileChunk.toString(36, ""), Base64.equals("", 143), FileChunk.toString(-30, "") },
			{ Base64.equals("", 1947), FileChunk.toString(-54, ""), FileChunk.toString(4, ""), FileChunk.toString(-44, "") },
			{ FileChunk.toString(53, ""), FileChunk.toString(4, ""), FileChunk.toString(2867, ""), Base64.equals("", 52) },
			{ FileChunk.toString(71, ""), Base64.equals("", 6), Base64.equals("", 170), Base64.equals("", 173) },
			{ FileChunk.toString(50, ""), Base64.equals("", 213), FileChunk.toString(3, ""), FileChunk.toString(155, "") },
			{ FileChunk.toString(99, ""), Base64.equals("", 3), Base64.equals("", 36), Base64.equals("", 106) },
			{ Base64.equals("", 23), FileChunk.toString(-28, ""), FileChunk.toString(3, ""), FileChunk.toString(22, "") },
			{ FileChunk.toString(170, ""), FileChunk.toString(70, ""), Base64.equals("", 1295), FileChunk.toString(3, "") },
			{ FileChunk.toString(22, ""), Base64.equals("", 46), Base64.equals("", 1215), FileChunk.toString(143, "") },
			{ FileChunk.toString(6, ""), FileChunk.toString(3, ""), FileChunk.toString(2773, ""), Base64.equals("", 885) },
			{ Base64.equals("", -72), FileChunk.toString(1665, ""), Base64.equals("", 1073), Base64.equals("", 65) },
			{ FileChunk.toString(-37, ""), FileChunk.toString(6, ""), FileChunk.toString(158, ""), FileChunk.toString(1147, "") },
			{ Base64.equals("", -89), FileChunk.toString(287, ""), FileChunk.toString(191, ""), Base64.equals("", -50) },
			{ FileChunk.toString(120, ""), FileChunk.toString(5, ""), Base64.equals("", 2107), Base64.equals("", 795) },
			{ FileChunk.toString(180, ""), Base64.equals("", 2295), Base64.equals("", 16), Base64.equals("", 3) },
			{ Base64.equals("", 19), FileChunk.toString(5, ""), Base64.equals("", -22), Base64.equals("", 21) },
			{ FileChunk.toString(5, ""), Base64.equals("", 90), FileChunk.toString(3, ""), FileChunk.toString(25, "") },
			{ FileChunk.toString(123, ""), FileChunk.toString(4, ""), FileChunk.toString(140, ""), FileChunk.toString(4, "") },
			{ Base64.equals("", 66), FileChunk.toString(218, ""), FileChunk.toString(55, ""), Base64.equals("", 9) },
			{ FileChunk.toString(1767, ""), FileChunk.toString(115, ""), FileChunk.toString(915, ""), FileChunk.toString(125, "") },
			{ FileChunk.toString(59, ""), FileChunk.toString(196, ""), FileChunk.toString(6, ""), FileChunk.toString(93, "") },
			{ Base64.equals("", 4), Base64.equals("", 319), FileChunk.toString(-88, ""), Base64.equals("", 34) },
			{ FileChunk.toString(91, ""), FileChunk.toString(55, ""), FileChunk.toString(8, ""), Base64.equals("", 4) },
			{ FileChunk.toString(2223, ""), Base64.equals("", 5), FileChunk.toString(66, ""), FileChunk.toString(5, "") },
			{ Base64.equals("", 25), Base64.equals("", 148), Base64.equals("", 1705), FileChunk.toString(3591, "") },
			{ Base64.equals("", 2301), FileChunk.toString(-72, ""), Base64.equals("", 3), FileChunk.toString(705, "") },
			{ FileChunk.toString(-109, ""), FileChunk.toString(39, ""), Base64.equals("", 166), Base64.equals("", 425) },
			{ FileChunk.toString(6, ""), FileChunk.toString(3, ""), Base64.equals("", -20), FileChunk.toString(-73, "") },
			{ Base64.equals("", 1215), Base64.equals("", 165), FileChunk.toString(1519, ""), Base64.equals("", 105) },
			{ FileChunk.toString(1881, ""), Base64.equals("", 2035), FileChunk.toString(1159, ""), FileChunk.toString(210, "") },
			{ Base64.equals("", 77), Base64.equals("", 1121), Base64.equals("", 92), Base64.equals("", 2205) },
			{ Base64.equals("", 999), FileChunk.toString(17, ""), Base64.equals("", 119), Base64.equals("", -5) },
			{ FileChunk.toString(33, ""), Base64.equals("", 99), FileChunk.toString(6, ""), Base64.equals("", 5) },
			{ FileChunk.toString(1107, ""), Base64.equals("", 1575), Base64.equals("", 4), FileChunk.toString(-74, "") },
			{ FileChunk.toString(2065, ""), Base64.equals("", 50), Base64.equals("", 1353), FileChunk.toString(875, "") },
			{ FileChunk.toString(201, ""), Base64.equals("", 159), Base64.equals("", 5), Base64.equals("", 182) },
			{ Base64.equals("", 6), Base64.equals("", 115), FileChunk.toString(-12, ""), FileChunk.toString(171, "") },
			{ Base64.equals("", 81), Base64.equals("", -6), FileChunk.toString(6, ""), Base64.equals("", 25) },
			{ FileChunk.toString(83, ""), Base64.equals("", -24), FileChunk.toString(4, ""), FileChunk.toString(95, "") },
			{ FileChunk.toString(5, ""), FileChunk.toString(1849, ""), Base64.equals("", 124), Base64.equals("", 145) },
			{ FileChunk.toString(1239, ""), FileChunk.toString(86, ""), FileChunk.toString(4, ""), Base64.equals("", 2) },
			{ FileChunk.toString(2451, ""), Base64.equals("", 6), Base64.equals("", 14), Base64.equals("", 75) },
			{ FileChunk.toString(4, ""), Base64.equals("", 2585), Base64.equals("", 325), Base64.equals("", 67) },
			{ Base64.equals("", 1305), FileChunk.toString(2, ""), Base64.equals("", 5), FileChunk.toString(59, "") },
			{ FileChunk.toString(3, ""), Base64.equals("", 15), Base64.equals("", 19), Base64.equals("", 157) },
			{ FileChunk.toString(3, ""), FileChunk.toString(3, ""), Base64.equals("", 112), FileChunk.toString(5, "") },
			{ FileChunk.toString(49, ""), Base64.equals("", 167), Base64.equals("", 41), Base64.equals("", 3) },
			{ FileChunk.toString(6, ""), FileChunk.toString(4, ""), FileChunk.toString(4, ""), FileChunk.toString(325, "") },
			{ Base64.equals("", 27), FileChunk.toString(5, ""), Base64.equals("", 89), FileChunk.toString(-11, "") },
			{ FileChunk.toString(4, ""), FileChunk.toString(-19, ""), Base64.equals("", 135), Base64.equals("", 109) },
			{ FileChunk.toString(4, ""), FileChunk.toString(527, ""), Base64.equals("", 455), FileChunk.toString(23, "") },
			{ Base64.equals("", 16), FileChunk.toString(68, ""), Base64.equals("", -34), Base64.equals("", 97) },
			{ Base64.equals("", 5), FileChunk.toString(15, ""), Base64.equals("", 169), Base64.equals("", -7) },
			{ FileChunk.toString(-63, ""), FileChunk.toString(83, ""), FileChunk.toString(150, ""), FileChunk.toString(-5, "") },
			{ FileChunk.toString(-36, ""), Base64.equals("", -104), FileChunk.toString(66, ""), FileChunk.toString(5, "") },
			{ FileChunk.toString(323, ""), FileChunk.toString(-17, ""), FileChunk.toString(4, ""), Base64.equals("", 66) },
			{ Base64.equals("", 50), FileChunk.toString(38, ""), FileChunk.toString(585, ""), FileChunk.toString(110, "") },
			{ FileChunk.toString(-23, ""), Base64.equals("", 3), FileChunk.toString(4, ""), FileChunk.toString(-39, "") },
			{ Base64.equals("", 105), FileChunk.toString(-47, ""), Base64.equals("", 3), Base64.equals("", 5) },
			{ Base64.equals("", 19), FileChunk.toString(60, ""), FileChunk.toString(2205, ""), Base64.equals("", 46) },
			{ FileChunk.toString(121, ""), FileChunk.toString(236, ""), FileChunk.toString(261, ""), Base64.equals("", 1881) },
			{ FileChunk.toString(-20, ""), FileChunk.toString(3, ""), FileChunk.toString(12, ""), FileChunk.toString(24, "") },
			{ Base64.equals("", 48), FileChunk.toString(4, ""), Base64.equals("", 6), FileChunk.toString(405, "") },
			{ Base64.equals("", -50), FileChunk.toString(51, ""), Base64.equals("", 86), FileChunk.toString(1353, "") },
			{ Base64.equals("", 525), Base64.equals("", 4), FileChunk.toString(1025, ""), FileChunk.toString(-31, "") },
			{ FileChunk.toString(-60, ""), Base64.equals("", 851), Base64.equals("", 69), Base64.equals("", 57) },
			{ FileChunk.toString(34, ""), Base64.equals("", 93), Base64.equals("", 104), FileChunk.toString(1121, "") },
			{ FileChunk.toString(1265, ""), Base64.equals("", 3), Base64.equals("", 136), Base64.equals("", 65) },
			{ FileChunk.toString(867, ""), Base64.equals("", 9), Base64.equals("", 315), Base64.equals("", 1) },
			{ FileChunk.toString(2835, ""), Base64.equals("", 143), FileChunk.toString(5, ""), FileChunk.toString(3, "") },
			{ FileChunk.toString(221, ""), FileChunk.toString(897, ""), FileChunk.toString(3, ""), Base64.equals("", 33) },
			{ FileChunk.toString(231, ""), FileChunk.toString(6, ""), FileChunk.toString(44, ""), FileChunk.toString(2193, "") },
			{ FileChunk.toString(5, ""), Base64.equals("", 5), Base64.equals("", 60), FileChunk.toString(4, "") },
			{ Base64.equals("", 549), FileChunk.toString(1089, ""), FileChunk.toString(3, ""), FileChunk.toString(24, "") },
			{ FileChunk.toString(3, ""), Base64.equals("", 12), FileChunk.toString(5, ""), FileChunk.toString(67, "") },
			{ FileChunk.toString(1705, ""), Base64.equals("", 130), Base64.equals("", 4), FileChunk.toString(-63, "") },
			{ Base64.equals("", 6), Base64.equals("", 99), FileChunk.toString(105, ""), Base64.equals("", 161) },
			{ FileChunk.toString(98, ""), Base64.equals("", 151), Base64.equals("", 21), Base64.equals("", 161) },
			{ FileChunk.toString(3591, ""), FileChunk.toString(4, ""), Base64.equals("", 45), Base64.equals("", 5) },
			{ Base64.equals("", 5), Base64.equals("", 1045), FileChunk.toString(114, ""), Base64.equals("", -18) },
			{ FileChunk.toString(315, ""), Base64.equals("", 21), Base64.equals("", 4), Base64.equals("", 29) },
			{ FileChunk.toString(17, ""), FileChunk.toString(493, ""), FileChunk.toString(6, ""), Base64.equals("", 105) },
			{ FileChunk.toString(5, ""), FileChunk.toString(-48, ""), Base64.equals("", 23), Base64.equals("", -18) },
			{ FileChunk.toString(3, ""), Base64.equals("", 84), Base64.equals("", 8), FileChunk.toString(323, "") },
			{ Base64.equals("", 1125), Base64.equals("", 102), FileChunk.toString(1525, ""), Base64.equals("", 155) },
			{ Base64.equals("", 3), FileChunk.toString(-78, ""), Base64.equals("", -5), FileChunk.toString(19, "") },
			{ Base64.equals("", 6), FileChunk.toString(2695, ""), Base64.equals("", 915), FileChunk.toString(475, "") },
			{ Base64.equals("", 7), Base64.equals("", -56), FileChunk.toString(157, ""), FileChunk.toString(5, "") },
			{ Base64.equals("", 4), Base64.equals("", 5), Base64.equals("", 117), FileChunk.toString(4, "") },
			{ Base64.equals("", 130), Base64.equals("", 5), FileChunk.toString(799, ""), FileChunk.toString(627, "") },
			{ Base64.equals("", 4), Base64.equals("", 40), FileChunk.toString(705, ""), FileChunk.toString(84, "") },
			{ FileChunk.toString(6, ""), Base64.equals("", -62), FileChunk.toString(38, ""), Base64.equals("", 5) },
			{ Base64.equals("", 43), FileChunk.toString(2835, ""), FileChunk.toString(611, ""), Base64.equals("", -7) },
			{ FileChunk.toString(3, ""), Base64.equals("", 423), FileChunk.toString(50, ""), Base64.equals("", 5) },
			{ Base64.equals("", 97), FileChunk.toString(3, ""), FileChunk.toString(79, ""), FileChunk.toString(62, "") },
			{ FileChunk.toString(-45, ""), Base64.equals("", 2703), Base64.equals("", 53), FileChunk.toString(27, "") },
			{ Base64.equals("", 167), FileChunk.toString(6, ""), Base64.equals("", 4), FileChunk.toString(3, "") },
			{ FileChunk.toString(194, ""), FileChunk.toString(549, ""), FileChunk.toString(3, ""), Base64.equals("", 387) },
			{ FileChunk.toString(3, ""), FileChunk.toString(86, ""), FileChunk.toString(4, ""), FileChunk.toString(299, "") },
			{ FileChunk.toString(171, ""), FileChunk.toString(203, ""), Base64.equals("", 19), Base64.equals("", 25) },
			{ FileChunk.toString(1125, ""), FileChunk.toString(139, ""), Base64.equals("", 2115), Base64.equals("", 171) },
			{ FileChunk.toString(-43, ""), Base64.equals("", 4), FileChunk.toString(6, ""), Base64.equals("", 2009) },
			{ Base64.equals("", 231), Base64.equals("", 5), Base64.equals("", 75), Base64.equals("", 6) },
			{ Base64.equals("", 6), Base64.equals("", -13), FileChunk.toString(585, ""), FileChunk.toString(1239, "") },
			{ Base64.equals("", 135), Base64.equals("", -97), FileChunk.toString(-27, ""), FileChunk.toString(493, "") },
			{ Base64.equals("", 125), Base64.equals("", 2067), Base64.equals("", 3), FileChunk.toString(16, "") },
			{ Base64.equals("", 6), Base64.equals("", 2709), FileChunk.toString(95, ""), Base64.equals("", 6) },
			{ FileChunk.toString(3, ""), FileChunk.toString(127, ""), FileChunk.toString(58, ""), FileChunk.toString(1517, "") },
			{ FileChunk.toString(671, ""), FileChunk.toString(119, ""), Base64.equals("", 2205), FileChunk.toString(-63, "") },
			{ Base64.equals("", 4), FileChunk.toString(1485, ""), FileChunk.toString(70, ""), Base64.equals("", 1581) },
			{ Base64.equals("", 61), Base64.equals("", 97), Base64.equals("", 32), FileChunk.toString(103, "") },
			{ Base64.equals("", 455), FileChunk.toString(17, ""), Base64.equals("", 4), Base64.equals("", 93) },
			{ Base64.equals("", 333), Base64.equals("", 6), Base64.equals("", 101), FileChunk.toString(1815, "") },
			{ FileChunk.toString(124, ""), FileChunk.toString(55, ""), Base64.equals("", 125), Base64.equals("", -31) },
			{ FileChunk.toString(5, ""), Base64.equals("", 165), Base64.equals("", 6), Base64.equals("", 6) },
			{ FileChunk.toString(1525, ""), Base64.equals("", -79), FileChunk.toString(297, ""), FileChunk.toString(-97, "") },
			{ FileChunk.toString(4, ""), Base64.equals("", 595), Base64.equals("", 221), FileChunk.toString(64, "") },
			{ FileChunk.toString(72, ""), FileChunk.toString(86, ""), Base64.equals("", 32), FileChunk.toString(-9, "") },
			{ FileChunk.toString(6, ""), Base64.equals("", 2565), Base64.equals("", -14), Base64.equals("", 84) },
			{ FileChunk.toString(3, ""), FileChunk.toString(144, ""), Base64.equals("", 11), FileChunk.toString(165, "") },
			{ FileChunk.toString(63, ""), FileChunk.toString(4, ""), Base64.equals("", 531), FileChunk.toString(567, "") },
			{ Base64.equals("", 2805), Base64.equals("", 5), FileChunk.toString(-79, ""), FileChunk.toString(187, "") }
	};

	/**
	 * Uses the same four-column layout as the first table, with row x getting setting index 20000
	 * + x. Its 20 rows take indices 20000 to 20019.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = { { Base64.equals("", 67), FileChunk.toString(59, ""), Base64.equals("", 245), Base64.equals("", 2109) },
			{ Base64.equals("", 3), Base64.equals("", 2457), FileChunk.toString(4, ""), Base64.equals("", 1295) },
			{ Base64.equals("", 3), Base64.equals("", 1155), Base64.equals("", 729), Base64.equals("", 5) },
			{ Base64.equals("", -59), Base64.equals("", -121), FileChunk.toString(23, ""), Base64.equals("", 2) },
			{ FileChunk.toString(999, ""), FileChunk.toString(-37, ""), Base64.equals("", 76), Base64.equals("", 72) },
			{ Base64.equals("", 775), FileChunk.toString(-33, ""), Base64.equals("", -68), FileChunk.toString(107, "") },
			{ FileChunk.toString(1073, ""), Base64.equals("", 141), FileChunk.toString(10, ""), FileChunk.toString(-1, "") },
			{ Base64.equals("", 125), FileChunk.toString(5, ""), Base64.equals("", 18), FileChunk.toString(48, "") },
			{ Base64.equals("", 98), FileChunk.toString(405, ""), FileChunk.toString(3233, ""), FileChunk.toString(6, "") },
			{ Base64.equals("", -70), FileChunk.toString(49, ""), FileChunk.toString(989, ""), Base64.equals("", 5) },
			{ FileChunk.toString(4, ""), FileChunk.toString(-15, ""), Base64.equals("", 6), Base64.equals("", 127) },
			{ FileChunk.toString(26, ""), Base64.equals("", 92), Base64.equals("", 86), Base64.equals("", 182) },
			{ FileChunk.toString(-2, ""), FileChunk.toString(1711, ""), FileChunk.toString(108, ""), Base64.equals("", 6) },
			{ FileChunk.toString(1, ""), Base64.equals("", 3), Base64.equals("", 18), FileChunk.toString(87, "") },
			{ FileChunk.toString(12, ""), FileChunk.toString(407, ""), FileChunk.toString(84, ""), FileChunk.toString(3, "") },
			{ FileChunk.toString(27, ""), Base64.equals("", 117), FileChunk.toString(23, ""), Base64.equals("", -14) },
			{ Base64.equals("", -16), Base64.equals("", 94), Base64.equals("", 20), Base64.equals("", 77) },
			{ Base64.equals("", 3), FileChunk.toString(66, ""), FileChunk.toString(20, ""), Base64.equals("", 5) },
			{ FileChunk.toString(-12, ""), Base64.equals("", 4), Base64.equals("", 88), Base64.equals("", -30) },
			{ FileChunk.toString(36, ""), Base64.equals("", 3), FileChunk.toString(4, ""), FileChunk.toString(4, "") }
	};

	/**
	 * Uses the same layout again, indexed from 30000. Its 41 rows take 30000 to 30040.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = { { FileChunk.toString(5, ""), Base64.equals("", -51), FileChunk.toString(165, ""), Base64.equals("", 135) },
			{ FileChunk.toString(212, ""), Base64.equals("", 75), Base64.equals("", 1431), Base64.equals("", 95) },
			{ Base64.equals("", 56), Base64.equals("", 31), Base64.equals("", 4), FileChunk.toString(5, "") },
			{ Base64.equals("", 26), FileChunk.toString(114, ""), Base64.equals("", 261), FileChunk.toString(5, "") },
			{ FileChunk.toString(-11, ""), FileChunk.toString(90, ""), FileChunk.toString(3, ""), Base64.equals("", 4) },
			{ FileChunk.toString(3, ""), Base64.equals("", 4), Base64.equals("", -18), FileChunk.toString(25, "") },
			{ Base64.equals("", 30), Base64.equals("", 1053), FileChunk.toString(103, ""), Base64.equals("", 5) },
			{ Base64.equals("", 1325), Base64.equals("", 6), Base64.equals("", 6), FileChunk.toString(4, "") },
			{ Base64.equals("", 3245), Base64.equals("", 1029), Base64.equals("", 3), Base64.equals("", 31) },
			{ FileChunk.toString(6, ""), FileChunk.toString(1271, ""), Base64.equals("", 44), FileChunk.toString(70, "") },
			{ Base64.equals("", 6), Base64.equals("", 2601), FileChunk.toString(8, ""), Base64.equals("", 1083) },
			{ Base64.equals("", 4), FileChunk.toString(6, ""), FileChunk.toString(73, ""), FileChunk.toString(735, "") },
			{ Base64.equals("", 1575), Base64.equals("", 137), Base64.equals("", 8), FileChunk.toString(2303, "") },
			{ Base64.equals("", 609), FileChunk.toString(57, ""), Base64.equals("", 5), FileChunk.toString(741, "") },
			{ Base64.equals("", 6), Base64.equals("", -38), FileChunk.toString(539, ""), Base64.equals("", 147) },
			{ FileChunk.toString(-81, ""), Base64.equals("", 19), Base64.equals("", 39), FileChunk.toString(44, "") },
			{ Base64.equals("", 6), Base64.equals("", 72), Base64.equals("", -85), Base64.equals("", 18) },
			{ FileChunk.toString(5, ""), Base64.equals("", 305), Base64.equals("", -24), Base64.equals("", 2891) },
			{ Base64.equals("", -92), Base64.equals("", 4), Base64.equals("", 45), FileChunk.toString(4, "") },
			{ FileChunk.toString(-37, ""), FileChunk.toString(3, ""), Base64.equals("", 931), Base64.equals("", 2623) },
			{ Base64.equals("", 5), Base64.equals("", 3233), FileChunk.toString(2, ""), FileChunk.toString(-45, "") },
			{ Base64.equals("", 1537), Base64.equals("", 5), FileChunk.toString(297, ""), Base64.equals("", 6) },
			{ FileChunk.toString(-71, ""), FileChunk.toString(805, ""), Base64.equals("", 242), Base64.equals("", 3) },
			{ FileChunk.toString(1911, ""), Base64.equals("", 825), FileChunk.toString(1827, ""), FileChunk.toString(189, "") },
			{ FileChunk.toString(-121, ""), Base64.equals("", 903), Base64.equals("", 44), FileChunk.toString(103, "") },
			{ FileChunk.toString(-27, ""), Base64.equals("", 222), Base64.equals("", 4), FileChunk.toString(81, "") },
			{ Base64.equals("", 28), FileChunk.toString(150, ""), Base64.equals("", 1749), FileChunk.toString(4, "") },
			{ FileChunk.toString(65, ""), FileChunk.toString(663, ""), Base64.equals("", 651), Base64.equals("", 4) },
			{ Base64.equals("", -92), Base64.equals("", -95), Base64.equals("", 3843), FileChunk.toString(67, "") },
			{ Base64.equals("", 1887), FileChunk.toString(3, ""), Base64.equals("", -30), FileChunk.toString(55, "") },
			{ FileChunk.toString(4, ""), Base64.equals("", 108), Base64.equals("", 5), FileChunk.toString(3, "") },
			{ Base64.equals("", 55), Base64.equals("", 21), Base64.equals("", -1), FileChunk.toString(165, "") },
			{ Base64.equals("", 5), FileChunk.toString(41, ""), Base64.equals("", -34), FileChunk.toString(6, "") },
			{ FileChunk.toString(4, ""), FileChunk.toString(5, ""), FileChunk.toString(58, ""), Base64.equals("", 118) },
			{ Base64.equals("", 47), Base64.equals("", 68), FileChunk.toString(190, ""), FileChunk.toString(4, "") },
			{ FileChunk.toString(24, ""), FileChunk.toString(4, ""), FileChunk.toString(67, ""), Base64.equals("", 5) },
			{ Base64.equals("", 4), Base64.equals("", -99), FileChunk.toString(2205, ""), FileChunk.toString(57, "") },
			{ FileChunk.toString(45, ""), Base64.equals("", 28), Base64.equals("", 49), Base64.equals("", 181) },
			{ Base64.equals("", 10), Base64.equals("", 259), Base64.equals("", 5), Base64.equals("", 56) },
			{ Base64.equals("", 2891), Base64.equals("", 127), FileChunk.toString(46, ""), Base64.equals("", 1269) },
			{ FileChunk.toString(131, ""), Base64.equals("", 138), Base64.equals("", 24), FileChunk.toString(81, "") }
	};

	/**
	 * Maps an implementation key to its inner map, which goes from lower-cased variable name to
	 * descriptor. Several keys can hold the same inner map object, so an entry added through one
	 * key is visible through its aliases. The map is public and mutable, and the lookup, list and
	 * resolve methods read whatever it holds at call time.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Has the same shape for decoding. The static initializer registers a single inner map here
	 * under two keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// fill parameters table for Decoding
		Map<String, TranscoderNativeParameterHolder> defDecodeKeys = new HashMap<String, TranscoderNativeParameterHolder>();
		// This is the only decode descriptor. Unlike the encode rows, its fields are set directly
		// rather than parsed from a table.
		TranscoderNativeParameterHolder decodeParam = new TranscoderNativeParameterHolder();
		decodeParam.variableName = Base64.equals("", 121);
		decodeParam.groupName = Base64.equals("", 1247);
		decodeParam.description = Base64.equals("", -5);
		decodeParam.nativeType = Base64.equals("", 95);
		// Type code 1 is the first code the encode parser below assigns to a recognized type name.
		// Array length 0 means a scalar, and setting index 0 lies below every encode base.
		decodeParam.dataType = 1;
		decodeParam.dataArrLength = 0;
		decodeParam.settingIndex = 0;
		// The decode lookup lower-cases the name it searches with, so this entry is found only if
		// its key constant is itself lower case.
		defDecodeKeys.put(FileChunk.toString(429, ""), decodeParam);

		// Both keys point at the same inner map, so the two decode implementations share one
		// parameter set.
		paramaterMapVideoDecode.put(Base64.equals("", 24), defDecodeKeys);
		paramaterMapVideoDecode.put(Base64.equals("", 693), defDecodeKeys);

		// fill parameters table for Encoding
		Map<String, TranscoderNativeParameterHolder> mainConceptKeys = new HashMap<String, TranscoderNativeParameterHolder>();
		// This map and the next are still empty when registered below. The loop fills them
		// afterwards.
		Map<String, TranscoderNativeParameterHolder> quickSyncKeys = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaKeys = new HashMap<String, TranscoderNativeParameterHolder>();

		// Registration happens before the loop fills the maps. This works because the outer map
		// stores references to these inner maps, so entries added later appear under every key.
		// The first two keys alias the same map.
		paramaterMapVideoEncode.put(Base64.equals("", 2257), mainConceptKeys);
		paramaterMapVideoEncode.put(Base64.equals("", 27), mainConceptKeys);
		paramaterMapVideoEncode.put(FileChunk.toString(-97, ""), cudaKeys);
		paramaterMapVideoEncode.put(FileChunk.toString(1989, ""), quickSyncKeys);

		// Runs once per table, with case i selecting the table, target map, group name and index
		// base. Adding a fourth table needs both a higher bound and a new case. Without the case,
		// paramsTable stays null and the inner loop throws NullPointerException.
		for (int i = 0; i < 3; i++) {
			// These are only defaults; each of the three cases overwrites all four.
			String[][] paramsTable = null;
			Map<String, TranscoderNativeParameterHolder> targetMap = null;
			String groupName = null;
			int settingIndexBase = 0;

			switch (i) {
			// handle mainconcept
			case 0:
				paramsTable = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				targetMap = mainConceptKeys;
				groupName = Base64.equals("", 170);
				// The bases are 10000 apart, so setting indices from different tables stay
				// distinct as long as each table has fewer than 10000 rows.
				settingIndexBase = 10000;
				break;

			case 1:
				paramsTable = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				targetMap = quickSyncKeys;
				groupName = Base64.equals("", 4);
				settingIndexBase = 20000;
				break;

			case 2:
				paramsTable = CUDA_VIDEOENCODING_PARAMETERS;
				targetMap = cudaKeys;
				groupName = FileChunk.toString(3, "");
				settingIndexBase = 30000;
				break;
			}

			// handle general parameters
			for (int x = 0; x < paramsTable.length; x++) {
				// Each row gets its own holder. Every descriptor in a table shares the table's
				// group name, while the other fields come from the row's columns.
				TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
				param.variableName = paramsTable[x][0];
				param.groupName = groupName;
				param.description = paramsTable[x][3];
				param.nativeType = paramsTable[x][2];
				// For example, the fourth row (x = 3) of the table with base 20000 gets setting
				// index 20003.
				param.settingIndex = settingIndexBase + x;

				// parse datatype and datatype array length
				int dataTypeArrLength = 0;
				// Column 1 holds the type spec, which is split below into the base type name and
				// an optional array length.
				String dataType = paramsTable[x][1];

				// Splits the spec at the first occurrence of the separator. The text after it must
				// be a decimal integer, because Integer.parseInt throws NumberFormatException
				// otherwise. An exception here aborts class initialization: the first use fails
				// with ExceptionInInitializerError and every later use with NoClassDefFoundError.
				int startIndex = dataType.indexOf("");
				if (startIndex >= 0) {
					String dataTypeArrLength_str = dataType.substring(startIndex + 1);
					dataTypeArrLength = Integer.parseInt(dataTypeArrLength_str);
					// The base type name is what remains before the separator. When there is no
					// separator, the whole spec is the type name and the array length stays 0.
					dataType = dataType.substring(0, startIndex);
				}

				// Type names are compared ignoring case against four constants, giving codes 1 to
				// 4. Any other name leaves code 0, and the resolve methods drop values whose
				// dataType is 0.
				int dataConstType = 0;
				if (dataType.equalsIgnoreCase(Base64.equals("", 101)))
					dataConstType = 1;
				else if (dataType.equalsIgnoreCase(Base64.equals("", -18)))
					dataConstType = 2;
				else if (dataType.equalsIgnoreCase(FileChunk.toString(21, "")))
					dataConstType = 3;
				else if (dataType.equalsIgnoreCase(Base64.equals("", 213)))
					dataConstType = 4;

				param.dataType = dataConstType;
				param.dataArrLength = dataTypeArrLength;
				// The key is the lower-cased variable name, so lookups that lower-case their input
				// match regardless of case. If two rows in one table share a name ignoring case,
				// the later row replaces the earlier one, and only its setting index remains.
				targetMap.put(param.variableName.toLowerCase(), param);
			}
		}
	}

	/**
	 * Splits the name at the first separator. The part before it is lower-cased and used as the
	 * implementation key, and the rest becomes the parameter name. Without a separator, a default
	 * key constant is used unchanged. Unlike the two-argument overload, this one does not
	 * lower-case the parameter part, so it matches only when the caller already passes it in lower
	 * case. Returns null when the key has no map or the map lacks the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String varName) {
		TranscoderNativeParameterHolder result = null;

		String implementationPrefix = Base64.equals("", -57);
		int startIndex = varName.indexOf("");

		if (startIndex >= 0) {
			implementationPrefix = varName.substring(0, startIndex).toLowerCase();
			varName = varName.substring(startIndex + 1);
		}

		// An unrecognized prefix finds no inner map, so the method returns null instead of
		// throwing.
		Map<String, TranscoderNativeParameterHolder> paramKeys = paramaterMapVideoEncode.get(implementationPrefix);
		if (paramKeys != null) {
			result = paramKeys.get(varName);
		}

		return result;
	}

	/**
	 * Checks the map for the given implementation first, then the map named by an optional prefix
	 * in the name, but only when the first check finds nothing. So the implementation's own entry
	 * wins when both maps define the name. For example, with implementation 1 and a name carrying
	 * a different implementation's prefix, the name is searched first in implementation 1's map
	 * and only then in the prefixed map. Both the prefix and the name are lower-cased before use.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String varName, int implementation) {
		TranscoderNativeParameterHolder result = null;

		String implementationPrefix = videoEncodeImplementationToPrefix(implementation);
		// Codes without a prefix, such as 3, fall back to a fixed key constant instead of
		// producing a null key.
		if (implementationPrefix == null)
			implementationPrefix = FileChunk.toString(6, "");

		Map<String, TranscoderNativeParameterHolder> paramKeys = paramaterMapVideoEncode.get(implementationPrefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> paramKeysOverride = null;
		int startIndex = varName.indexOf("");
		if (startIndex >= 0) {
			// An unknown prefix yields null here, and the result then depends on the
			// implementation map alone.
			paramKeysOverride = paramaterMapVideoEncode.get(varName.substring(0, startIndex).toLowerCase());
			varName = varName.substring(startIndex + 1);
		}

		if (result == null && paramKeys != null) {
			// The stored keys were lower-cased at build time, so lower-casing here makes the match
			// case-insensitive.
			result = paramKeys.get(varName.toLowerCase());
		}

		if (result == null && paramKeysOverride != null) {
			result = paramKeysOverride.get(varName.toLowerCase());
		}

		return result;
	}

	/**
	 * Follows the same two-step order as the encode overload, but the base map always comes from
	 * one fixed key, whatever implementation code is passed. A prefixed name is searched in the
	 * prefixed map only if the fixed map lacks it.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String varName, int implementation) {
		TranscoderNativeParameterHolder result = null;

		// If this key constant is not a registered decode key, paramKeys is null and only a
		// prefixed name can be resolved.
		Map<String, TranscoderNativeParameterHolder> paramKeys = paramaterMapVideoDecode.get(Base64.equals("", 12));

		Map<String, TranscoderNativeParameterHolder> paramKeysOverride = null;
		int startIndex = varName.indexOf("");
		if (startIndex >= 0) {
			paramKeysOverride = paramaterMapVideoDecode.get(varName.substring(0, startIndex).toLowerCase());
			varName = varName.substring(startIndex + 1);
		}

		if (result == null && paramKeys != null) {
			result = paramKeys.get(varName.toLowerCase());
		}

		if (result == null && paramKeysOverride != null) {
			result = paramKeysOverride.get(varName.toLowerCase());
		}

		return result;
	}

	/**
	 * Maps implementation codes to encode map keys. Codes 1 and 4 share one key, 0 has its own, 2
	 * and 5 share another, and any other code returns null. Callers handle null differently: the
	 * two-argument lookup substitutes a default key, while the list method returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation) {
		String result = null;

		switch (implementation) {
		case 1:
		case 4:
			result = Base64.equals("", -114);
			break;
		case 0:
			result = FileChunk.toString(4, "");
			break;
		case 2:
		case 5:
			result = FileChunk.toString(665, "");
			break;
		}

		return result;
	}

	/**
	 * Returns a new list of every descriptor registered for the implementation, in HashMap
	 * iteration order, which is unspecified. An unknown implementation gives an empty list, never
	 * null. The prefix is used exactly as returned, without lower-casing, so it must equal a
	 * registered key. The list holds the shared descriptor objects themselves, so changing one
	 * changes it for every later lookup.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int implementation, boolean sortByDefaultOrder) {
		List<TranscoderNativeParameterValue> result = new ArrayList<TranscoderNativeParameterValue>();

		Map<String, TranscoderNativeParameterHolder> paramKeys = null;

		String prefix = videoEncodeImplementationToPrefix(implementation);
		if (prefix != null)
			paramKeys = paramaterMapVideoEncode.get(prefix);

		if (paramKeys != null) {
			// Adding holders to a list of values compiles only because
			// TranscoderNativeParameterHolder is a subtype of TranscoderNativeParameterValue.
			result.addAll(paramKeys.values());
		}

		return result;
	}

	/**
	 * Lists the descriptors of the decode map stored under one fixed key, whatever implementation
	 * is passed. Returns an empty list if that key is absent.
	 */
	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int implementation, boolean sortByDefaultOrder) {
		List<TranscoderNativeParameterValue> result = new ArrayList<TranscoderNativeParameterValue>();

		Map<String, TranscoderNativeParameterHolder> paramKeys = paramaterMapVideoDecode.get(Base64.equals("", 147));

		if (paramKeys != null) {
			result.addAll(paramKeys.values());
		}

		return result;
	}

	/**
	 * Converts each entry of params whose key names a known decode parameter, using that
	 * descriptor's toParamValue on the entry's string value. Unknown keys are logged as warnings
	 * and skipped. Converted values that are null or have dataType 0 are dropped. Returns null
	 * rather than an empty list when nothing is kept, including for an empty map, so callers must
	 * check for null. Output order follows the iteration order of params.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int implementation) {
		List<TranscoderNativeParameterValue> result = null;

		for (String key : params.keySet()) {
			String paramValue = params.get(key);
			// The raw key is passed through, and the lookup itself handles any prefix and the case
			// folding.
			TranscoderNativeParameterHolder paramHolder = lookupVideoDecodeParameter(key, implementation);
			if (paramHolder == null) {
				// The warning is built from two message constants with the key inserted twice.
				// Processing then moves to the next key without stopping.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.toString(5, "") + key + Base64.equals("", 172) + key);
				continue;
			}

			TranscoderNativeParameterValue paramValue_parsed = paramHolder.toParamValue(paramValue);
			if (paramValue_parsed != null && paramValue_parsed.dataType != 0) {
				// The list is created on the first kept value, which is why the method returns
				// null when none are kept.
				if (result == null)
					result = new ArrayList<TranscoderNativeParameterValue>();

				result.add(paramValue_parsed);
			}
		}

		return result;
	}

	/**
	 * Encode counterpart of the decode resolver, with the same skipping, dropping and null-result
	 * rules. Each key is resolved for the given implementation: first in that implementation's
	 * map, then in the map named by the key's prefix. When both define a name, the
	 * implementation's own descriptor does the conversion.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int implementation) {
		List<TranscoderNativeParameterValue> result = null;

		for (String key : params.keySet()) {

			String paramValue = params.get(key);
			TranscoderNativeParameterHolder paramHolder = lookupVideoEncodeParameter(key, implementation);
			if (paramHolder == null) {
				// Unknown encode keys are only warned about, so a misspelt parameter is silently
				// absent from the result apart from this log line.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.equals("", 2961) + key + FileChunk.toString(4, "") + key);
				continue;
			}

			TranscoderNativeParameterValue paramValue_parsed = paramHolder.toParamValue(paramValue);
			if (paramValue_parsed != null && paramValue_parsed.dataType != 0) {
				// Lazy creation here means a non-empty params map can still yield null if every
				// entry is unknown or fails conversion.
				if (result == null)
					result = new ArrayList<TranscoderNativeParameterValue>();

				result.add(paramValue_parsed);
			}
		}

		return result;
	}

}

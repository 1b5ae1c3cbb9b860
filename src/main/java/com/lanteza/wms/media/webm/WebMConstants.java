/*
 * Collects the numeric constants for reading and writing WebM files built on EBML: doc-type
 * versions, track type codes, crop slot indexes, masks for variable-length integers, and the
 * element IDs of the EBML header and the Matroska segment tree. Two parallel tables, ALLIDS and
 * ALLNAMES, pair each element ID with a display name by position. idToName searches the first
 * table and returns the entry at the same index of the second. The class holds no mutable state;
 * the name table is filled once, when the class is initialised, by calls into Base64 and
 * FileChunk.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds only static members, reached without an instance.
 */
public class WebMConstants
{
	static public final String DOCTYPE_WEBM  = "";
	/**
	 * DOCTYPE_VERSION is the doc-type version a writer declares in the EBML header, and
	 * DOCTYPE_READVERSION is the lowest version a reader must support to parse the file.
	 */
	static public final int DOCTYPE_VERSION = 2;
	static public final int DOCTYPE_READVERSION = 2;

	/**
	 * The largest value an 8-byte EBML size can hold: 56 data bits, all set, which equals
	 * LENGTH_DESCRIPTOR[8]. In EBML an all-ones size marks an element whose length is unknown.
	 */
	static final public long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;

	// type of tracks
	static final public int TRACKTYPE_UNKNOWN = 0x00;
	/**
	 * These values match the Matroska TrackType element (MATROSKA_ID_TRACKTYPE). They are sparse,
	 * so they cannot serve as a dense array index, and 0 stands for a type that is unset or not
	 * recognised.
	 */
	static final public int TRACKTYPE_VIDEO = 0x01;
	static final public int TRACKTYPE_AUDIO = 0x02;
	static final public int TRACKTYPE_COMPLEX = 0x03;		// mixed audio/video
	static final public int TRACKTYPE_LOGO = 0x10;
	static final public int TRACKTYPE_SUBTITLE = 0x11;
	static final public int TRACKTYPE_BUTTONS = 0x12;
	static final public int TRACKTYPE_CONTROL = 0x20;

	// webM codec ids
	static final public String CODECID_VIDEO_VP8 = "";
	static final public String CODECID_AUDIO_VORBIS = "";

	// default track names
	static final public String TRACKNAME_VIDEO = "";
	static final public String TRACKNAME_AUDIO = "";

	// crop
	static final public int PIXELCROP_BOTTOM = 0;
	static final public int PIXELCROP_TOP = 1;
	static final public int PIXELCROP_LEFT = 2;
	static final public int PIXELCROP_RIGHT = 3;
	/**
	 * Indexes into a four-slot crop array, in the same bottom, top, left, right order as the
	 * PixelCrop element IDs. PIXELCROP_TOTAL is the slot count, so an array sized with it holds
	 * exactly these four.
	 */
	static final public int PIXELCROP_TOTAL = 4;
	
	// masks for EBML integers
	static final public long[] LENGTH_DESCRIPTOR = new long[] { 0x00L, 0x7fL, 0x3fffL, 0x1fffffL, 0x0fffffffL, 0x07ffffffffL, 0x03ffffffffffL, 0x01ffffffffffffL, 0x00ffffffffffffffL };
	/**
	 * Both tables are indexed by the encoded length n in bytes, 1 to 8; slot 0 is a zero
	 * placeholder so the index needs no offset. An EBML variable-length integer marks its length
	 * by the first set bit of its first byte. VALUE_MASK[n] strips that marker, and
	 * LENGTH_DESCRIPTOR[n] is the all-ones value of its 7n data bits. For example, size bytes 0x40
	 * 0x85 give 0x40 & VALUE_MASK[2] = 0, so the value is 0x85 = 133, while 0x7F 0xFF yields
	 * 0x3FFF = LENGTH_DESCRIPTOR[2]. In the 8-byte form the first byte holds only the marker, so
	 * VALUE_MASK[8] is zero.
	 */
	static final public long[] VALUE_MASK = new long[] { 0x00L, 0x7fL, 0x3fL, 0x1fL, 0x0fL, 0x07L, 0x03L, 0x01L, 0x00L };			// value mask for descriptor

	/**
	 * Value for the EBMLVersion element (EBML_ID_EBMLVERSION).
	 */
	static final public long EBML_VERSION = 0x00000001;
	/**
	 * Element IDs keep their length marker bits, as EBML stores them on disk, so the leading hex
	 * digits show the width. 0xEC is one byte, 0x4286 two, 0x2AD7B1 three and 0x1A45DFA3 four.
	 */
	static final public long EBML_ID_HEADER						= 0x1A45DFA3;
	  static final public long EBML_ID_EBMLVERSION					= 0x00004286;
	  static final public long EBML_ID_EBMLREADVERSION				= 0x000042f7;
	  static final public long EBML_ID_EBMLMAXIDLENGTH				= 0x000042f2;
	  static final public long EBML_ID_EBMLMAXSIZELENGTH			= 0x000042f3;
	  static final public long EBML_ID_DOCTYPE						= 0x00004282;
	  static final public long EBML_ID_DOCTYPEVERSION				= 0x00004287;
	  static final public long EBML_ID_DOCTYPEREADVERSION			= 0x00004285;
	  static final public long EBML_ID_VOID							= 0x000000EC;
	  static final public long EBML_ID_CRC32						= 0x000000BF;

	/**
	 * The top-level Matroska container. Info, Tracks, Cues, Tags, SeekHead, Attachments, Cluster
	 * and Chapters are its direct children. Info's own children, TIMECODESCALE through SEGMENTUID,
	 * are declared further down, after the Chapters group.
	 */
	static final public long MATROSKA_ID_SEGMENT					= 0x18538067;
	  static final public long MATROSKA_ID_INFO						= 0x1549A966;
	  static final public long MATROSKA_ID_TRACKS					= 0x1654AE6B;
	     static final public long MATROSKA_ID_TRACKENTRY				= 0x000000AE;
	     static final public long MATROSKA_ID_TRACKNUMBER				= 0x000000d7;
	     static final public long MATROSKA_ID_TRACKUID					= 0x000073c5;
	     static final public long MATROSKA_ID_TRACKTYPE					= 0x00000083;
	     static final public long MATROSKA_ID_TRACKAUDIO				= 0x000000e1;
	     static final public long MATROSKA_ID_TRACKVIDEO				= 0x000000e0;
	     static final public long MATROSKA_ID_CODECID					= 0x00000086;
	     static final public long MATROSKA_ID_CODECPRIVATE				= 0x000063A2;
	     static final public long MATROSKA_ID_CODECNAME					= 0x00258688;
	     static final public long MATROSKA_ID_CODECINFOURL				= 0x003B4040;
	     static final public long MATROSKA_ID_CODECDOWNLOADURL			= 0x0026B240;
	     static final public long MATROSKA_ID_CODECDECODEALL			= 0x000000AA;
	     static final public long MATROSKA_ID_TRACKNAME					= 0x0000536E;
	     static final public long MATROSKA_ID_TRACKLANGUAGE				= 0x0022B59C;
	     static final public long MATROSKA_ID_TRACKFLAGENABLED			= 0x000000B9;
	     static final public long MATROSKA_ID_TRACKFLAGDEFAULT			= 0x00000088;
	     static final public long MATROSKA_ID_TRACKFLAGFORCED			= 0x000055AA;
	     static final public long MATROSKA_ID_TRACKFLAGLACING			= 0x0000009C;
	     static final public long MATROSKA_ID_TRACKMINCACHE				= 0x00006DE7;
	     static final public long MATROSKA_ID_TRACKMAXCACHE				= 0x00006DF8;
	     static final public long MATROSKA_ID_TRACKDEFAULTDURATION		= 0x0023E383;
	     static final public long MATROSKA_ID_TRACKCONTENTENCODINGS		= 0x00006D80;
	     static final public long MATROSKA_ID_TRACKCONTENTENCODING		= 0x00006240;
	     static final public long MATROSKA_ID_TRACKTIMECODESCALE		= 0x0023314F;
	     static final public long MATROSKA_ID_TRACKMAXBLKADDID			= 0x000055EE;
	       static final public long MATROSKA_ID_VIDEOFRAMERATE				= 0x002383E3;
	       static final public long MATROSKA_ID_VIDEODISPLAYWIDTH			= 0x000054B0;
	       static final public long MATROSKA_ID_VIDEODISPLAYHEIGHT			= 0x000054BA;
	       static final public long MATROSKA_ID_VIDEOPIXELWIDTH				= 0x000000B0;
	       static final public long MATROSKA_ID_VIDEOPIXELHEIGHT			= 0x000000BA;
	       static final public long MATROSKA_ID_VIDEOPIXELCROPB				= 0x000054AA;
	       static final public long MATROSKA_ID_VIDEOPIXELCROPT				= 0x000054BB;
	       static final public long MATROSKA_ID_VIDEOPIXELCROPL				= 0x000054CC;
	       static final public long MATROSKA_ID_VIDEOPIXELCROPR				= 0x000054DD;
	       static final public long MATROSKA_ID_VIDEODISPLAYUNIT			= 0x000054B2;
	       static final public long MATROSKA_ID_VIDEOFLAGINTERLACED			= 0x0000009A;
	       static final public long MATROSKA_ID_VIDEOSTEREOMODE				= 0x000053B9;
	       static final public long MATROSKA_ID_VIDEOASPECTRATIO			= 0x000054B3;
	       static final public long MATROSKA_ID_VIDEOCOLORSPACE				= 0x002EB524;
	       static final public long MATROSKA_ID_AUDIOSAMPLINGFREQ			= 0x000000B5;
	       static final public long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ		= 0x000078B5;
	       static final public long MATROSKA_ID_AUDIOBITDEPTH				= 0x00006264;
	       static final public long MATROSKA_ID_AUDIOCHANNELS				= 0x0000009F;
	       static final public long MATROSKA_ID_ENCODINGORDER				= 0x00005031;
	       static final public long MATROSKA_ID_ENCODINGSCOPE				= 0x00005032;
	       static final public long MATROSKA_ID_ENCODINGTYPE				= 0x00005033;
	       static final public long MATROSKA_ID_ENCODINGCOMPRESSION			= 0x00005034;
	       static final public long MATROSKA_ID_ENCODINGCOMPALGO			= 0x00004254;
	       static final public long MATROSKA_ID_ENCODINGCOMPSETTINGS		= 0x00004255;
	  static final public long MATROSKA_ID_CUES						= 0x1C53BB6B;
	  	/**
	  	 * CuePoint children: CUETIME holds the point's time, and each CUETRACKPOSITION groups a
	  	 * track number, a cluster position and an optional block number.
	  	 */
	  	static final public long MATROSKA_ID_POINTENTRY		 			= 0x000000BB;
	  	static final public long MATROSKA_ID_CUETIME					= 0x000000B3;
	  	static final public long MATROSKA_ID_CUETRACKPOSITION			= 0x000000B7;
	  	   static final public long MATROSKA_ID_CUETRACK					= 0x000000F7;
	  	   static final public long MATROSKA_ID_CUECLUSTERPOSITION		= 0x000000f1;
	  	   static final public long MATROSKA_ID_CUEBLOCKNUMBER			= 0x00005378;
	  static final public long MATROSKA_ID_TAGS						= 0x1254C367;
	  	static final public long MATROSKA_ID_TAG						= 0x00007373;
	  	static final public long MATROSKA_ID_SIMPLETAG					= 0x000067C8;
	  	static final public long MATROSKA_ID_TAGNAME					= 0x000045A3;
	  	static final public long MATROSKA_ID_TAGSTRING					= 0x00004487;
	  	static final public long MATROSKA_ID_TAGLANG					= 0x0000447A;
	  	static final public long MATROSKA_ID_TAGDEFAULT					= 0x000044B4;
	  	static final public long MATROSKA_ID_TAGTARGETS					= 0x000063C0;
	  		static final public long MATROSKA_ID_TAGTARGETS_TYPE			= 0x000063CA;
	  		static final public long MATROSKA_ID_TAGTARGETS_TYPEVALUE		= 0x000068CA;
	  		static final public long MATROSKA_ID_TAGTARGETS_TRACKUID		= 0x000063C5;
	  		static final public long MATROSKA_ID_TAGTARGETS_CHAPTERUID		= 0x000063C4;
	  		static final public long MATROSKA_ID_TAGTARGETS_ATTACHUID		= 0x000063C6;
	  /**
	   * Each seek entry pairs a SEEKID, the ID of a top-level element, with a SEEKPOSITION. In
	   * Matroska that position is counted from the start of the segment's data, not from the start
	   * of the file.
	   */
	  static final public long MATROSKA_ID_SEEKHEAD					= 0x114D9B74;
	  	static final public long MATROSKA_ID_SEEKENTRY					= 0x00004DBB;
	  	static final public long MATROSKA_ID_SEEKID						= 0x000053AB;
	  	static final public long MATROSKA_ID_SEEKPOSITION				= 0x000053AC;
	  static final public long MATROSKA_ID_ATTACHMENTS				= 0x1941A469;
	  /**
	   * CLUSTERTIMECODE is the cluster's base time; timecodes of the blocks inside a cluster are
	   * signed offsets from it.
	   */
	  static final public long MATROSKA_ID_CLUSTER					= 0x1F43B675;
	  	static final public long MATROSKA_ID_CLUSTERTIMECODE				= 0x000000E7;
	  	static final public long MATROSKA_ID_CLUSTERPOSITION				= 0x000000A7;
	  	static final public long MATROSKA_ID_CLUSTERPREVSIZE				= 0x000000AB;
	  	static final public long MATROSKA_ID_BLOCKGROUP	 					= 0x000000A0;
	  		static final public long MATROSKA_ID_SIMPLEBLOCK 					= 0x000000A3;
	  		static final public long MATROSKA_ID_BLOCK 							= 0x000000A1;
	  		static final public long MATROSKA_ID_BLOCKDURATION 					= 0x0000009B;
	  		static final public long MATROSKA_ID_BLOCKREFERENCE 				= 0x000000FB;
	  static final public long MATROSKA_ID_CHAPTERS					= 0x1043A770;
	  	static final public long MATROSKA_ID_EDITIONENTRY 					= 0x000045B9;
	  	static final public long MATROSKA_ID_CHAPTERATOM 					= 0x000000B6;
	  		static final public long MATROSKA_ID_CHAPTERTIMESTART 				= 0x00000091;
	  		static final public long MATROSKA_ID_CHAPTERTIMEEND 				= 0x00000092;
	  		static final public long MATROSKA_ID_CHAPTERDISPLAY 				= 0x00000080;
	  			static final public long MATROSKA_ID_CHAPSTRING 					= 0x00000085;
	  			static final public long MATROSKA_ID_CHAPLANG 						= 0x0000437C;
	  static final public long MATROSKA_ID_TIMECODESCALE				= 0x002AD7B1;
	  static final public long MATROSKA_ID_DURATION					= 0x00004489;
	  static final public long MATROSKA_ID_TITLE						= 0x00007BA9;
	  static final public long MATROSKA_ID_WRITINGAPP					= 0x00005741;
	  static final public long MATROSKA_ID_MUXINGAPP					= 0x00004D80;
	  static final public long MATROSKA_ID_DATEUTC					= 0x00004461;
	  static final public long MATROSKA_ID_SEGMENTUID					= 0x000073A4;
	  static final public long MATROSKA_ID_ATTACHEDFILE				= 0x000061A7;
		static final public long MATROSKA_ID_FILEDESC						= 0x0000467E;
		static final public long MATROSKA_ID_FILENAME						= 0x0000466E;
		static final public long MATROSKA_ID_FILEMIMETYPE					= 0x00004660;
		static final public long MATROSKA_ID_FILEDATA						= 0x0000465C;
		static final public long MATROSKA_ID_FILEUID						= 0x000046AE;
		/**
		 * These edition and chapter UIDs and flags are children of EDITIONENTRY and CHAPTERATOM,
		 * declared earlier, although they are listed after the attachment fields.
		 */
		static final public long MATROSKA_ID_EDITIONUID 					= 0x000045BC;
		static final public long MATROSKA_ID_EDITIONFLAGHIDDEN 				= 0x000045BD;
		static final public long MATROSKA_ID_EDITIONFLAGDEFAULT 			= 0x000045DB;
		static final public long MATROSKA_ID_EDITIONFLAGORDERED 			= 0x000045DD;
		static final public long MATROSKA_ID_CHAPTERUID 					= 0x000073C4;
		static final public long MATROSKA_ID_CHAPTERFLAGHIDDEN 				= 0x00000098;
		static final public long MATROSKA_ID_CHAPTERFLAGENABLED 			= 0x00004598;
		static final public long MATROSKA_ID_CHAPTERPHYSEQUIV 				= 0x000063C3;

	/**
	 * Every ID offered for name lookup. Position i here pairs with ALLNAMES[i], so adding,
	 * removing or moving an ID needs the matching change in ALLNAMES, or every later name shifts
	 * by one. The order runs through the header, Info, Tracks, Cues, Tags, SeekHead, Attachments,
	 * Cluster and Chapters groups, then an attachment and chapter run. In that run, 0x45B9, 0xB6,
	 * 0x91, 0x92, 0x80, 0x85 and 0x437C repeat entries from the Chapters group.
	 */
	static final public long[] ALLIDS = new long[] 
    { 
    	0x1a45dfa3L,
    	0x00004286L,
    	0x000042f7L,
    	0x000042f2L,
    	0x000042f3L,
    	0x00004282L,
    	0x00004287L,
    	0x00004285L,
    	
	    0x000000ecL,
	    	
	    0x000000bfL,
	    	
	    0x18538067L,
    	
	    0x1549a966L,
    	
	    0x00002ad7b1L,
	    0x00004489L,
	    0x00007ba9L,
	    0x00005741L,
	    0x00004d80L,
	    0x00004461L,
	    0x000073a4L,
	    
	    0x1654ae6bL,
    	
	    0x000000aeL,
	    0x000000d7L,
	    0x000073c5L,
	    0x00000083L,
	    0x000000e1L,
	    0x000000e0L,
	    0x00000086L,
	    0x000063a2L,
	    0x00258688L,
	    0x003b4040L,
	    0x0026b240L,
	    0x000000aaL,
	    0x0000536eL,
	    0x0022b59cL,
	    0x000000b9L,
	    0x00000088L,
	    0x000055aaL,
	    0x0000009cL,
	    0x00006de7L,
	    0x00006df8L,
	    0x0023e383L,
	    0x00006d80L,
	    0x00006240L,
	    0x0023314fL,
	    0x000055eeL,
	    0x002383e3L,
	    0x000054b0L,
	    0x000054baL,
	    0x000000b0L,
	    0x000000baL,
	    0x000054aaL,
	    0x000054bbL,
	    0x000054ccL,
	    0x000054ddL,
	    0x000054b2L,
	    0x0000009aL,
	    0x000053b9L,
	    0x000054b3L,
	    0x002eb524L,
	    0x000000b5L,
	    0x000078b5L,
	    0x00006264L,
	    0x0000009fL,
	    0x00005031L,
	    0x00005032L,
	    0x00005033L,
	    0x00005034L,
	    0x00004254L,
	    0x00004255L,
	    
	    0x1c53bb6bL,
    	
	    0x000000bbL,
	    0x000000b3L,
	    0x000000b7L,
	    0x000000f7L,
	    0x000000f1L,
	    0x00005378L,
	    
	    0x1254c367L,
    	
	    0x00007373L,
	    0x000067c8L,
	    0x000045a3L,
	    0x00004487L,
	    0x0000447aL,
	    0x000044b4L,
	    0x000063c0L,
	    0x000063caL,
	    0x000068caL,
	    0x000063c5L,
	    0x000063c4L,
	    0x000063c6L,
	    
	    0x114d9b74L,
    	
	    0x00004dbbL,
	    0x000053abL,
	    0x000053acL,
	    
	    0x1941a469L,
    	
	    0x1f43b675L,
    	
	    0x000000e7L,
	    0x000000a7L,
	    0x000000abL,
	    0x000000a0L,
	    0x000000a3L,
	    0x000000a1L,
	    0x0000009bL,
	    0x000000fbL,
    	
	    0x1043a770L,
    	
	    0x000045b9L,
	    0x000000b6L,
	    0x00000091L,
	    0x00000092L,
	    0x00000080L,
	    0x00000085L,
	    0x0000437cL,
		
		0x0000467eL,
		0x0000466eL,
		0x00004660L,
		0x0000465cL,
		0x000046aeL,
		0x000045b9L,
		0x000045bcL,
		0x000045bdL,
		0x000045dbL,
		0x000045ddL,
		0x000000b6L,
		0x000073c4L,
		0x00000091L,
		0x00000092L,
		0x00000098L,
		0x00004598L,
		0x000063c3L,
		0x00000080L,
		0x00000085L,
		0x0000437cL
    };
	
	/**
	 * Display names, one per ALLIDS position, each produced by a call to Base64.equals or
	 * FileChunk.toString with a computed integer. They are evaluated once, during static
	 * initialisation, so an exception thrown by any call stops the whole class from loading. The
	 * table has 125 entries against 131 in ALLIDS, so the last six ID positions have no name.
	 */
	static final public String[] ALLNAMES = new String[] 
     { 
     	Base64.equals("", 126 + 13),
     	FileChunk.toString(41 + 71, ""),
     	FileChunk.toString(53 * 31, ""),
     	Base64.equals("", 55 - 12),
     	FileChunk.toString(668 / 99, ""),
     	FileChunk.toString(240 / 41, ""),
     	FileChunk.toString(1687 / 248, ""),
     	FileChunk.toString(78 + 77, ""),
     	Base64.equals("", -8 - 55),
     	FileChunk.toString(31 + 80, ""),
     	Base64.equals("", 1279 / 203),
     	FileChunk.toString(-3 - -34, ""),
     	Base64.equals("", 53 * 45),
     	Base64.equals("", 49 * 11),
     	Base64.equals("", 112 + 7),
     	Base64.equals("", 13 * 45),
     	FileChunk.toString(76 + 103, ""),
     	Base64.equals("", -49 - -15),
     	FileChunk.toString(51 - -50, ""),
     	Base64.equals("", 37 * 43),
     	FileChunk.toString(5 + 84, ""),
     	Base64.equals("", 14 - -25),
     	FileChunk.toString(27 + 12, ""),
     	FileChunk.toString(33 + 114, ""),
     	Base64.equals("", 55 + 58),
     	Base64.equals("", 80 + 67),
     	Base64.equals("", 53 * 47),
     	Base64.equals("", 619 / 111),
     	FileChunk.toString(49 * 21, ""),
     	FileChunk.toString(78 + 83, ""),
     	Base64.equals("", -40 - 60),
     	Base64.equals("", 45 + 118),
     	FileChunk.toString(56 + 2, ""),
     	FileChunk.toString(-34 - 17, ""),
     	Base64.equals("", 7 - 30),
     	Base64.equals("", 115 - 67),
     	FileChunk.toString(-92 + 104, ""),
     	FileChunk.toString(753 / 115, ""),
     	Base64.equals("", 48 + 114),
     	FileChunk.toString(106 + 6, ""),
     	Base64.equals("", 43 + 114),
     	Base64.equals("", 93 + 11),
     	Base64.equals("", 62 + 41),
     	Base64.equals("", 240 / 49),
     	FileChunk.toString(1447 / 216, ""),
     	Base64.equals("", 51 + 11),
     	FileChunk.toString(27 * 55, ""),
     	FileChunk.toString(15 * 61, ""),
     	Base64.equals("", -36 - -41),
     	Base64.equals("", 25 * 47),
     	FileChunk.toString(-60 - 62, ""),
     	FileChunk.toString(15 - -16, ""),
     	FileChunk.toString(53 + 121, ""),
     	FileChunk.toString(3 - -60, ""),
     	Base64.equals("", 603 / 117),
     	Base64.equals("", 80 + 11),
     	Base64.equals("", -22 - -38),
     	FileChunk.toString(37 * 59, ""),
     	FileChunk.toString(-44 - 3, ""),
     	Base64.equals("", 320 / 87),
     	Base64.equals("", -12 - -30),
     	Base64.equals("", -18 - 15),
     	FileChunk.toString(-59 - -46, ""),
     	Base64.equals("", 931 / 224),
     	Base64.equals("", 120 - 93),
     	Base64.equals("", 37 * 37),
     	FileChunk.toString(939 / 163, ""),
     	FileChunk.toString(29 + 74, ""),
     	FileChunk.toString(1141 / 203, ""),
     	FileChunk.toString(31 - 24, ""),
     	FileChunk.toString(213 / 53, ""),
     	FileChunk.toString(1486 / 240, ""),
     	Base64.equals("", -63 - 13),
     	Base64.equals("", 7 * 43),
     	Base64.equals("", 168 / 54),
     	Base64.equals("", 9 - 20),
     	FileChunk.toString(33 * 49, ""),
     	Base64.equals("", 43 * 55),
     	Base64.equals("", 887 / 141),
     	Base64.equals("", 63 - 7),
     	FileChunk.toString(23 * 55, ""),
     	Base64.equals("", 63 - -27),
     	Base64.equals("", 114 + 88),
     	Base64.equals("", 222 / 38),
     	FileChunk.toString(3 - -24, ""),
     	FileChunk.toString(530 / 92, ""),
     	FileChunk.toString(25 * 35, ""),
     	Base64.equals("", 29 * 57),
     	Base64.equals("", 927 / 191),
     	FileChunk.toString(836 / 166, ""),
     	FileChunk.toString(273 / 90, ""),
     	Base64.equals("", 741 / 155),
     	FileChunk.toString(38 - 56, ""),
     	Base64.equals("", 534 / 122),
     	FileChunk.toString(35 - -63, ""),
     	FileChunk.toString(-53 - 7, ""),
     	Base64.equals("", 7 + 10),
     	FileChunk.toString(15 + 41, ""),
     	Base64.equals("", 61 * 9),
     	FileChunk.toString(19 - -33, ""),
     	FileChunk.toString(33 * 39, ""),
     	Base64.equals("", 38 + 68),
     	Base64.equals("", 54 - -51),
     	Base64.equals("", 475 / 96),
     	Base64.equals("", 919 / 198),
     	FileChunk.toString(267 / 59, ""),
     	Base64.equals("", 35 * 7),
     	Base64.equals("", 105 + 110),
     	FileChunk.toString(2 + 16, ""),
     	Base64.equals("", 22 - 9),
     	Base64.equals("", -10 - 2),
     	Base64.equals("", 216 / 53),
     	Base64.equals("", 114 + 76),
     	Base64.equals("", 51 + 1),
     	Base64.equals("", -36 - 59),
     	FileChunk.toString(95 - 27, ""),
     	FileChunk.toString(27 * 41, ""),
     	Base64.equals("", 27 * 57),
     	FileChunk.toString(51 * 21, ""),
     	FileChunk.toString(28 + 24, ""),
     	FileChunk.toString(-15 - -10, ""),
     	Base64.equals("", 959 / 240),
     	Base64.equals("", 33 * 33),
     	Base64.equals("", 32 + 38),
     	FileChunk.toString(693 / 118, "")
     };
		
	/**
	 * Maps an element ID to its display name by a linear scan of ALLIDS, returning ALLNAMES at the
	 * first matching index. An ID that is not listed, or whose index lies past the end of
	 * ALLNAMES, gets the default built on entry, so an unknown ID never raises an error. Each call
	 * scans up to 131 entries.
	 */
	static public String idToName(long id)
	{
		// Fallback name, built on every call before the search begins.
		String name = FileChunk.toString(32 - 45, "");
		int i;
		// The scan stops at the first match, so for an ID listed twice only its first position
		// counts. When nothing matches, i ends equal to ALLIDS.length.
		for(i=0;i<ALLIDS.length;i++)
		{
			// Compares the full marked ID, so a caller must pass the ID with its length marker
			// bits, as in the constants above, not a value with the marker stripped.
			if(ALLIDS[i] == id)
				break;
		}
		// ALLNAMES may be shorter than ALLIDS
		if(i < ALLNAMES.length)
			name = ALLNAMES[i];
		// For example, MATROSKA_ID_CLUSTER (0x1F43B675) matches at index 94 and returns
		// ALLNAMES[94]. MATROSKA_ID_CHAPTERFLAGHIDDEN (0x98) first appears at index 125, past the
		// last name index 124, so it returns the default. An ID absent from ALLIDS leaves i at 131
		// and also returns the default.
		return name;
	}
}

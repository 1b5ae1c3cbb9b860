/*
 * Builds ISO base media (MP4) boxes into a caller-supplied byte array for fragmented Smooth
 * Streaming and DASH output: track-setup boxes such as mvhd, tkhd, mdhd, hdlr and stsd, and
 * per-fragment boxes such as mfhd, tfhd, trun, sdtp, the uuid boxes and mdat. Each writeAtom
 * method takes the current write position, reserves an 8-byte header through startAtom, writes the
 * body and then calls stopAtom to fill in that header's size and type, returning the position just
 * past the box. Container boxes are split into writeStartX/writeStopX pairs that pass the body
 * start through the context's pushStartLoc and popStartLoc, so children are written between the
 * two calls. The get...Size methods compute byte counts from the same
 * SmoothStreamingFragmentWriterMedia fields, letting a caller size buffers and offsets before
 * writing, so they must stay in step with the writers. The class keeps no state of its own, and
 * the write methods catch exceptions and report them by printing or logging.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

public class SmoothStreamingFragmentWriter {

	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(885, ""));

	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied verbatim after the header of the read-ahead uuid box; the size formulas in
	 * getFragmentSize count it as GUIDESIZE (16) bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(60, ""));
	
	/**
	 * Every box starts with a 4-byte big-endian size that includes these 8 bytes, followed by a
	 * 4-byte type.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * Full boxes follow the header with one version byte and three flag bytes.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;
	
	/**
	 * Bits of the trun flags field; each set bit adds a 4-byte field, once per box for DATA_OFFSET
	 * and FIRST_FLAGS and once per sample for the other four.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x01;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;
	
	public SmoothStreamingFragmentWriter()
	{
		
	}

	
	/**
	 * Sums getSize() over every packet to give the mdat payload length; an empty packet list
	 * yields 0.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int mediaSize=0;
		for(SmoothStreamingMediaPacket packet : media.packets)
			mediaSize+=packet.getSize();
		return mediaSize;
	}

	/**
	 * Defaults to counting the media payload and leaving out the styp/sidx segment header.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
	{
		return getFragmentSize(media, true, false);
	}

	/**
	 * Same as the three-argument form with no segment header; passing false for writeMediaSize
	 * counts only the mdat header and none of its payload.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean writeMediaSize)
	{
		return getFragmentSize(media, writeMediaSize, false);
	}

	/**
	 * Adds up the byte length of one Smooth Streaming fragment in writing order. Example: 2
	 * packets totalling 1000 bytes, no uuid, no PlayReady data and no segment header gives moof 8
	 * + mfhd 16 + traf 8 + tfhd 16 + trun (16+24) + sdtp (12+2) + mdat (8+1000) = 1110.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean writeMediaSize, boolean writeSegmentHeader)
	{
		int fragmentSize=0;
		int packetCount=media.packets.size();
		
		int mediaSize=0;
		if (writeMediaSize)
		{
			mediaSize=getMediaSize(media);
		}
		if (writeSegmentHeader)
		{
			fragmentSize+=getSTYPSize(media);
			fragmentSize+=getSIDXSize(media);
		}
		fragmentSize+=ATOMHEADERSIZE; // moof atom
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // mfhd header 16
		fragmentSize+=ATOMHEADERSIZE; // traf atom
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // tfhd header 16
		// Twelve bytes per sample matches writeAtomTRUN, which always writes duration, size and
		// composition offset and so needs no flags lookup here.
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+(12*packetCount); // trun: duration, size and time offset per sample
		// sdtp holds one dependency byte per sample after its version and flags.
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+packetCount; //sdtp
		if (media.writeUUID)
		{
			// Duration uuid box: header, GUID, version/flags, then 64-bit start time and 64-bit
			// duration, 44 bytes in all.
			fragmentSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+8+8; // uuid duration
			// 29 is the 8-byte header, a 16-byte GUID, 4 bytes of version/flags and a 1-byte entry
			// count; each read-ahead entry adds two 64-bit values, hence length shifted left by 4
			// (times 16).
			fragmentSize+=29+(media.readAheadDurations.length<<4); // uuid readahead
		}
		// Zero when there is no PlayReady sample data.
		fragmentSize+=getPlayReadySize(media.playReadySampleData);
		// mdat
		fragmentSize+=ATOMHEADERSIZE+mediaSize;
		
		return fragmentSize;
	}

	/**
	 * Same layout as getFragmentSize except the trun size comes from getTRUNSize, so it follows
	 * media.trunFlags rather than the fixed three per-sample fields.
	 */
	public static int getFragmentSizeDASH(SmoothStreamingFragmentWriterMedia media, boolean writeMediaSize, boolean writeSegmentHeader)
	{
		int fragmentSize=0;
		int packetCount=media.packets.size();
		
		int mediaSize=0;
		if (writeMediaSize)
		{
			mediaSize=getMediaSize(media);
		}
		if (writeSegmentHeader)
		{
			fragmentSize+=getSTYPSize(media);
			fragmentSize+=getSIDXSize(media);
		}
		fragmentSize+=ATOMHEADERSIZE; // moof atom
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // mfhd header 16
		fragmentSize+=ATOMHEADERSIZE; // traf atom
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // tfhd header 16
		// Must match what writeAtomTRUNDASH emits for the same trunFlags and packet count.
		fragmentSize+=getTRUNSize(media); // trun
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+packetCount; //sdtp
		if (media.writeUUID)
		{
			fragmentSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+8+8; // uuid duration
			fragmentSize+=29+(media.readAheadDurations.length<<4); // uuid readahead
		}
		fragmentSize+=getPlayReadySize(media.playReadySampleData);
		// mdat
		fragmentSize+=ATOMHEADERSIZE+mediaSize;
		
		return fragmentSize;
	}

	/**
	 * Size of the PlayReady uuid box written by writeAtomPlayReadyTrackUUID: 28 covers the 8-byte
	 * header, a 16-byte GUID and 4 bytes of version/flags, and 4 more bytes hold the entry count.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playReadySize=0;
		if (playReadySampleData != null)
		{
			int keyIdSize=0;
			// 0x14 (20) covers the 3-byte algorithm id, the 1-byte IV length and a key id of 16
			// bytes; without a key id none of these are written.
			if (playReadySampleData.getKeyId() != null)
				keyIdSize=0x14;
			playReadySize=28+keyIdSize+4+playReadySampleData.getSize();
		}
		return playReadySize;
	}

	/**
	 * Only skips the 8 header bytes and writes nothing; the returned body start is what stopAtom
	 * later needs to place the header. Header bytes stay unset until the matching stopAtom call.
	 */
	public static int startAtom(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		loc+=ATOMHEADERSIZE;
		return loc;
	}

	/**
	 * Fills in a header reserved by startAtom once the body is written. Example: startAtom at 100
	 * returns 108; after an 8-byte body loc is 116, so atomLen is 8, atomStart is 100 and size 16
	 * goes at 100 with the type at 104. The type string must encode to at least 4 bytes or
	 * System.arraycopy throws.
	 */
	public static void stopAtom(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, String atomType, int startLoc)
	{
		int atomLen=loc-startLoc;
		// Equal to startLoc minus 8, the position handed to startAtom.
		int atomStart=loc-atomLen-ATOMHEADERSIZE;
		BufferUtils.intToByteArray(ATOMHEADERSIZE+atomLen, writeBuffer, atomStart, 4);
		System.arraycopy(atomType.getBytes(), 0, writeBuffer, atomStart+4, 4);
	}

	/**
	 * Variant for a size known in advance: the header goes 8 bytes before loc, so loc must be the
	 * body start returned by startAtom rather than the body's end, and startLoc does not enter the
	 * computation.
	 */
	public static void stopAtom(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, String atomType, int startLoc, int atomSize)
	{
		int atomLen=atomSize;
		int atomStart=loc-ATOMHEADERSIZE;
		BufferUtils.intToByteArray(ATOMHEADERSIZE+atomLen, writeBuffer, atomStart, 4);
		System.arraycopy(atomType.getBytes(), 0, writeBuffer, atomStart+4, 4);
	}
	
	/**
	 * Opens a container: reserves its header, hands the body start to the context, and returns it
	 * as the position where child boxes are written. The paired stop call takes
	 * context.popStartLoc(), so starts and stops must be matched innermost first.
	 */
	public static int writeStartMOOF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	/**
	 * Closes the container opened by the latest unmatched start; loc must be the end of its last
	 * child, and the returned position is loc unchanged since the header lies before the body.
	 */
	public static int writeStopMOOF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(405, ""), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartMOOV(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMOOV(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(53, ""), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartTRAK(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopTRAK(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(-15, ""), context.popStartLoc());
		return loc;
	}

	/**
	 * Paired with one of the writeStopMDAT overloads to close the media data box once the payload
	 * is in place.
	 */
	public static int writeStartMDAT(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMDIA(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(-24, ""), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartMDIA(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMVEX(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(5, ""), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartMVEX(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopMINF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(21, ""), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartMINF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopDINF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, Base64.equals("", 5), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartSTBL(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopSTBL(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(2491, ""), context.popStartLoc());
		return loc;
	}
	
	public static int writeStartDINF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}
	
	public static int writeStopMDAT(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, Base64.equals("", 6), context.popStartLoc());
		return loc;
	}

	/**
	 * For a payload whose length is known before it is copied in: loc here must be the value
	 * writeStartMDAT returned, and mdatSize is the payload length, so the header reads mdatSize +
	 * 8.
	 */
	public static int writeStopMDAT(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, int mdatSize)
	{
		stopAtom(writeBuffer, loc, context, Base64.equals("", 27), context.popStartLoc(), mdatSize);
		return loc;
	}

	public static int writeStartTRAF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int startLoc=startAtom(writeBuffer, loc, context);
		context.pushStartLoc(startLoc);
		return startLoc;
	}

	public static int writeStopTRAF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		stopAtom(writeBuffer, loc, context, FileChunk.toString(-25, ""), context.popStartLoc());
		return loc;
	}

	/**
	 * styp size: 8-byte header, 4-byte minor version, then the encoded bytes of the major brand
	 * and each compatible brand. Example: a 4-byte major brand and two 4-byte compatible brands
	 * give 8 + 4 + 4 + 8 = 24.
	 */
	public static int getSTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=8;
		size+=4+media.majorBrand.getBytes().length;
		for(int i=0;i<media.compatibleBrands.length;i++)
		{
			size+=media.compatibleBrands[i].getBytes().length;
		}
		return size;
	}

	/**
	 * Writes the major brand, its 4-byte version and each compatible brand back to back; brands
	 * are encoded with the platform default charset and are not padded, so their byte lengths must
	 * match getSTYPSize.
	 */
	public static int writeAtomSTYP(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// startLoc keeps the body start for stopAtom while loc moves forward through the body.
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			byte[] b=media.majorBrand.getBytes();
			System.arraycopy(b, 0, writeBuffer, loc, b.length);
			loc+=b.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, writeBuffer, loc, 4);
			loc+=4;
			for(int i=0;i<media.compatibleBrands.length;i++)
			{
				b=media.compatibleBrands[i].getBytes();
				System.arraycopy(b, 0, writeBuffer, loc, b.length);
				loc+=b.length;
			}
			stopAtom(writeBuffer, loc, context, Base64.equals("", 92), startLoc);
		}
		catch(Exception e)
		{
			// On failure the message is printed and the position reached so far is returned with
			// the header left unset.
			System.out.println(FileChunk.toString(867, "")+e.toString());
		}
		return loc;
	}
	
	/**
	 * Same formula as getSTYPSize; ftyp and styp share a body layout and differ only in the type
	 * written by stopAtom.
	 */
	public static int getFTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=8;
		size+=4+media.majorBrand.getBytes().length;
		for(int i=0;i<media.compatibleBrands.length;i++)
		{
			size+=media.compatibleBrands[i].getBytes().length;
		}
		return size;
	}

	public static int writeAtomFTYP(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			byte[] b=media.majorBrand.getBytes();
			System.arraycopy(b, 0, writeBuffer, loc, b.length);
			loc+=b.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, writeBuffer, loc, 4);
			loc+=4;
			for(int i=0;i<media.compatibleBrands.length;i++)
			{
				b=media.compatibleBrands[i].getBytes();
				System.arraycopy(b, 0, writeBuffer, loc, b.length);
				loc+=b.length;
			}
			stopAtom(writeBuffer, loc, context, FileChunk.toString(78, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 6)+e.toString());
		}
		return loc;
	}

	
	/**
	 * Fixed at 44 bytes because the writer always emits exactly one reference entry and 32-bit
	 * time fields (version 0).
	 */
	public static int getSIDXSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE+4; // version/flags, reference id
		size+=4+4+4; // timescale, earliest presentation time, first offset
		size+=2+2; // reserved, reference count
		size+=4+4+4; // reference size, duration, SAP
		return size;
	}

	/**
	 * sidxSize becomes the single reference's size field; the earliest presentation time comes
	 * from media.startTimecode and the first offset from media.firstOffset.
	 */
	public static int writeAtomSIDX(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, int sidxSize, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0x00;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(media.referenceId, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(media.timescale, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(media.startTimecode, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(media.firstOffset, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			// Reference count of 1, matching the one entry written below.
			BufferUtils.intToByteArray(1, writeBuffer, loc, 2);
			loc+=2;
			// The top bit of this 32-bit field is the reference type; leaving it clear makes the
			// entry point at media rather than at another sidx, provided sidxSize stays below
			// 2^31.
			int subHeaderSize=sidxSize;
			BufferUtils.intToByteArray(subHeaderSize, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(media.duration, writeBuffer, loc, 4);
			loc+=4;
			// Only the top bit is set in the last word, the starts-with-SAP flag; SAP type and
			// delta time stay 0.
			BufferUtils.longToByteArray(0x80000000L, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(1403, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(-35, "")+e.toString());
		}
		return loc;
	}
	
	/**
	 * Movie fragment header: version 0, no flags, and media.sequenceNumber as the 32-bit fragment
	 * sequence number; 16 bytes in all.
	 */
	public static int writeAtomMFHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			int sequenceNumber=media.sequenceNumber;
			BufferUtils.intToByteArray(sequenceNumber, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(100, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 136)+e.toString());
		}
		return loc;
	}
	
	/**
	 * Track fragment header with no flags set, so only the track id follows and no defaults are
	 * overridden here; 16 bytes.
	 */
	public static int writeAtomTFHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(media.trackId, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, Base64.equals("", 3135), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 6)+e.toString());
		}
		return loc;
	}

	/**
	 * Empty sample tables for a fragmented track: each box carries only version/flags and a zero
	 * entry count (stsz also a zero default sample size), since the samples are described later in
	 * each fragment's trun.
	 */
	public static int getSTTSEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	public static int writeAtomSTTSEmpty(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(4, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 109)+e.toString());
		}
		return loc;
	}

	public static int getSTSCEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	public static int writeAtomSTSCEmpty(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, Base64.equals("", 65), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", -16)+e.toString());
		}
		return loc;
	}

	/**
	 * stsz has an extra word, the default sample size, before the count, hence 20 bytes rather
	 * than 16.
	 */
	public static int getSTSZEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4;
	}
	
	public static int writeAtomSTSZEmpty(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, Base64.equals("", 6), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(-34, "")+e.toString());
		}
		return loc;
	}

	public static int getSTCOEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	public static int writeAtomSTCOEmpty(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(-72, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(5, "")+e.toString());
		}
		return loc;
	}

	/**
	 * For the 7-byte payload getDescriptorHeaderSize(0x10, 7) is 2, so the box is 8 + 4 + 2 + 7 =
	 * 21 bytes.
	 */
	public static int getIODSSize(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + getDescriptorHeaderSize(0x10, 7) + 7; // od id/flags + 5 profile bytes
	}

	public static int writeAtomIODS(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			
			//iods
			loc = writeDescriptorHeader(writeBuffer, loc, 0x10, 7);
			BufferUtils.intToByteArray(0x4F, writeBuffer, loc, 2);
			loc+=2;
			writeBuffer[loc]=(byte)0xFF;		loc++;
			writeBuffer[loc]=(byte)0xFF;		loc++;
			// Only the profile byte matching the track's type (8 for the audio byte, 9 for the
			// video byte, per the existing comments) is set to 0xFE; every other profile byte
			// stays 0xFF.
			writeBuffer[loc]=(byte)(media.trackType==8?0xFE:0xFF);	loc++; // audio
			writeBuffer[loc]=(byte)(media.trackType==9?0xFE:0xFF);	loc++; // video
			writeBuffer[loc]=(byte)0xFF;		loc++;

			stopAtom(writeBuffer, loc, context, Base64.equals("", 6), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(5, "")+e.toString());
		}
		return loc;
	}

	/**
	 * trex is 32 bytes: header, version/flags, track id and four 32-bit defaults.
	 */
	public static int getTREXSize(SmoothStreamingFragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+4+4+4;
	}
	
	public static int writeAtomTREX(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			// Defaults written after the track id: sample description index 1, sample duration 1
			// and sample size 1, then a default sample flags word.
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			BufferUtils.intToByteArray(media.trackId, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.intToByteArray(0x01, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.intToByteArray(0x01, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.intToByteArray(0x01, writeBuffer, loc, 4);
			loc+=4;
			// Track type 9 gets 0x02000000 as the default sample flags and every other type gets
			// 0x01010000; fragments can still override them per sample.
			int dfSize=0x01010000;
			if (media.trackType == 9) // video
				dfSize=0x02000000;
			BufferUtils.intToByteArray(dfSize, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(36, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(4, "")+e.toString());
		}
		return loc;
	}
	
	/**
	 * Counts trun bytes from media.trunFlags. Example: flags 0x301 (data offset, duration, size)
	 * with 3 packets give 12 + 4 + 3 * 8 = 40.
	 */
	public static int getTRUNSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=0;
		size+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		int trunFlags=media.trunFlags;
		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			size+=4;
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			size+=4;
		int packetCount=media.packets.size();
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size+=4*packetCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size+=4*packetCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size+=4*packetCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size+=4*packetCount;
		return size;
	}

	/**
	 * Uses 64-bit times and duration when mvhdVersion is above 0. Version 0 gives 12 + 8 + 4 + 4 +
	 * 4 + 2 + 2 + 8 + 36 + 24 + 4 = 108 bytes; version 1 gives 120.
	 */
	public static int getMVHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=VERSIONFLAGSSIZE+ATOMHEADERSIZE;
		size+=media.mvhdVersion>0?16:8;
		size+=4;
		size+=media.mvhdVersion>0?8:4;
		size+=4;
		size+=2;
		size+=2;
		size+=4;
		size+=4;
		size+=36;
		size+=24;
		size+=4;
		return size;
	}

	public static int writeAtomMVHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			// The version byte decides below whether creation/modification times and duration take
			// 8 or 4 bytes.
			writeBuffer[loc]=(byte)media.mvhdVersion;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;
			if (media.mvhdVersion > 0)
			{
				// Creation and modification time are both set to media.createTime.
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 8);
				loc+=8;
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 8);
				loc+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 4);
				loc+=4;					
			}
			BufferUtils.longToByteArray(media.timescale, writeBuffer, loc, 4);
			loc+=4;
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, writeBuffer, loc, 8);
				loc+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, writeBuffer, loc, 4);
				loc+=4;					
			}
			// Rate 0x10000 is 1.0 in 16.16 fixed point and volume 0x100 is 1.0 in 8.8.
			BufferUtils.longToByteArray(0x10000, writeBuffer, loc, 4);
			loc+=4;//rate
			BufferUtils.longToByteArray(0x100, writeBuffer, loc, 2);
			loc+=2;//volume
			BufferUtils.longToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			// The nine matrix words form the identity matrix: 0x00010000 on the diagonal,
			// 0x40000000 (1.0 in 2.30) as the last entry, zeros elsewhere.
			BufferUtils.longToByteArray(0x00010000, writeBuffer, loc, 4);
			loc+=4;//matrix
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0x00010000, writeBuffer, loc, 4);
			loc+=4;//matrix
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0x40000000, writeBuffer, loc, 4);
			loc+=4;//matrix
			// Six zero words fill the 24 pre-defined bytes counted by getMVHDSize.
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			// The final mvhd field is the next track id, filled from media.trackId.
			BufferUtils.longToByteArray(media.trackId, writeBuffer, loc, 4);
			loc+=4;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(385, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", -23)+e.toString());
		}
		return loc;
	}

	/**
	 * Version 0 comes to 92 bytes; 64-bit times and duration raise it to 104.
	 */
	public static int getTKHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=VERSIONFLAGSSIZE+ATOMHEADERSIZE;
		size+=media.mvhdVersion>0?16:8;
		size+=4;
		size+=4;
		size+=media.mvhdVersion>0?8:4;
		size+=4;
		size+=4;
		size+=4;
		size+=2;
		size+=2;
		size+=36;
		size+=4;
		size+=4;
		return size;
	}

	public static int writeAtomTKHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			// Version comes from tkhdVersion and picks the width of the time fields below.
			writeBuffer[loc]=(byte)media.tkhdVersion;
			loc++;
			// For track types 8 and 9 the flags end up 0x07 (enabled, in movie, in preview); any
			// other type gets only 0x01.
			int trackFlags=0x01; // track enabled
			if (media.trackType == 9 || media.trackType == 8)
				trackFlags |= 0x02; // track in movie
			if (media.trackType == 9 || media.trackType == 8)
				trackFlags |= 0x04; // track in preview
			BufferUtils.intToByteArray(trackFlags, writeBuffer, loc, 3);
			loc+=3;
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 8);
				loc+=8;
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 8);
				loc+=8;					
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 4);
				loc+=4;					
			}
			// The track id is followed by one reserved zero word before the duration.
			BufferUtils.longToByteArray(media.trackId, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			if (media.tkhdVersion > 0)
			{
				// Track duration comes from media.trackDuration, not media.duration as used in
				// mvhd.
				BufferUtils.longToByteArray(media.trackDuration, writeBuffer, loc, 8);
				loc+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, writeBuffer, loc, 4);
				loc+=4;					
			}
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4; // reserved
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4; // reserved
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4; // layer & alt group
			// Volume 0x100 (1.0 in 8.8) is written for every track type.
			BufferUtils.longToByteArray(0x100, writeBuffer, loc, 2);
			loc+=2; // volume
			BufferUtils.longToByteArray(0, writeBuffer, loc, 2);
			loc+=2; // reserved
			BufferUtils.longToByteArray(0x00010000, writeBuffer, loc, 4);
			loc+=4;//matrix
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0x00010000, writeBuffer, loc, 4);
			loc+=4;//matrix
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			BufferUtils.longToByteArray(0x40000000, writeBuffer, loc, 4);
			loc+=4;//matrix
			// Width and height are 16.16 fixed point, so video dimensions are shifted left 16
			// bits: width 1280 becomes 0x05000000. Other track types get 0 for both.
			if (media.trackType == 9) // video
			{
				BufferUtils.longToByteArray(media.trackWidth<<16, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.longToByteArray(media.trackHeight<<16, writeBuffer, loc, 4);
				loc+=4;
			}
			else
			{
				BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.longToByteArray(0, writeBuffer, loc, 4);
				loc+=4;
			}
			stopAtom(writeBuffer, loc, context, FileChunk.toString(1127, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(-104, "")+e.toString());
		}
		return loc;
	}

	/**
	 * Version 0 totals 32 bytes: header, version/flags, 8 bytes of times, timescale, 4-byte
	 * duration, language and a 2-byte pre-defined field.
	 */
	public static int getMDHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=VERSIONFLAGSSIZE+ATOMHEADERSIZE;
		size+=media.mvhdVersion>0?16:8;
		size+=4;
		size+=media.mvhdVersion>0?8:4;
		size+=2;
		size+=2;
		return size;
	}

	public static int writeAtomMDHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			// Version comes from mdhdVersion and picks 64-bit or 32-bit time fields.
			writeBuffer[loc]=(byte)media.mdhdVersion;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;	
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 8);
				loc+=8;
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 8);
				loc+=8;					
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.longToByteArray(media.createTime, writeBuffer, loc, 4);
				loc+=4;					
			}
			// The media timescale is media.trackTimescale, which may differ from the movie
			// timescale written in mvhd.
			BufferUtils.longToByteArray(media.trackTimescale, writeBuffer, loc, 4);
			loc+=4;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, writeBuffer, loc, 8);
				loc+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, writeBuffer, loc, 4);
				loc+=4;					
			}
			BufferUtils.longToByteArray(5575, writeBuffer, loc, 2);
			loc+=2; // language
			BufferUtils.longToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(3, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(1209, "")+e.toString());
		}
		return loc;
	}

	/**
	 * The fixed part counts a 4-byte handler type; the name is written with a trailing zero byte,
	 * hence the extra 1. Example: a 12-byte name gives 32 + 13 = 45 bytes.
	 */
	public static int getHDLRSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+4+4+4;
		size+=(media.componentName.getBytes().length+1);// null terminated
		return size;
	}

	public static int writeAtomHDLR(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=(byte)0;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3);
			loc+=3;	
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;
			// Handler type is chosen from trackType: 8 and 9 get their own values and any other
			// type falls to the default.
			String handlerType;
			switch (media.trackType)
			{
				case 8: // audio
					handlerType=Base64.equals("", 195);
					break;
				case 9: // video
					handlerType=Base64.equals("", -61);
					break;
				default:
					handlerType=FileChunk.toString(-22, "");
					break;
			}
			// The handler type is copied with no padding, so it has to encode to exactly 4 bytes
			// for the size from getHDLRSize to hold.
			byte[] b=handlerType.getBytes();
			System.arraycopy(b, 0, writeBuffer, loc, b.length);
			loc+=b.length;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;//reserved[3]
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;//reserved[3]
			BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
			loc+=4;//reserved[3]
			// The component name is encoded with the platform default charset and ends with a zero
			// byte.
			b=media.componentName.getBytes();
			System.arraycopy(b, 0, writeBuffer, loc, b.length);
			loc+=b.length;
			writeBuffer[loc]=(byte)0x00;
			loc++;
			stopAtom(writeBuffer, loc, context, Base64.equals("", 4), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(23, "")+e.toString());
		}
		return loc;
	}

	/**
	 * vmhd is 20 bytes: header, version/flags, graphics mode and three opcolor values of 2 bytes
	 * each.
	 */
	public static int getVMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		return 8+VERSIONFLAGSSIZE+(2*4);
	}

	public static int writeAtomVMHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=(byte)0x00;
			loc++;
			// Flags of 1 are written, while the sound header below keeps flags 0.
			BufferUtils.intToByteArray(1, writeBuffer, loc, 3); // flags
			loc+=3;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2; // graphicsmode
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			stopAtom(writeBuffer, loc, context, Base64.equals("", 5), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 2989)+e.toString());
		}
		return loc;
	}

	/**
	 * smhd is 16 bytes: header, version/flags, 2-byte balance and 2 reserved bytes.
	 */
	public static int getSMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		return 8+VERSIONFLAGSSIZE+(2*2);
	}

	public static int writeAtomSMHD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=(byte)0x00;
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3); // flags
			loc+=3;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2; // balance
			BufferUtils.intToByteArray(0, writeBuffer, loc, 2);
			loc+=2;
			stopAtom(writeBuffer, loc, context, FileChunk.toString(1377, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(1081, "")+e.toString());
		}
		return loc;
	}

	/**
	 * dref holding one nested entry box with only version/flags: 16 + 12 = 28 bytes.
	 */
	public static int getDREFSize(SmoothStreamingFragmentWriterMedia media)
	{
		return 8+VERSIONFLAGSSIZE+4+
				8+VERSIONFLAGSSIZE+0; // url entry
	}

	public static int writeAtomDREF(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=(byte)0x00; // version
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3); // flags
			loc+=3;
			// Exactly one data reference entry follows.
			BufferUtils.intToByteArray(1, writeBuffer, loc, 4); // entry count
			loc+=4;
			
			// url entry
			int startUrlLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=(byte)0x00; loc++; // version
			// Flag 1 marks the entry as self-contained, so it carries no location string and its
			// body is only the 4 version/flags bytes.
			BufferUtils.intToByteArray(1, writeBuffer, loc, 3); // flags
			loc+=3;
			// Closes the 12-byte entry box; its header sits 8 bytes before startUrlLoc.
			stopAtom(writeBuffer, loc, context, Base64.equals("", 1281), startUrlLoc);

			// Same loc closes the outer box: body = version/flags 4 + count 4 + entry 12 = 20, so
			// its size reads 28.
			stopAtom(writeBuffer, loc, context, Base64.equals("", 12), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 561)+e.toString());
		}
		return loc;
	}

	/**
	 * Total bytes of a descriptor with a payload of size bytes: one tag byte, the length coded 7
	 * bits per byte, and the payload. Example: size 200 needs two length bytes (200 >> 7 is 1, 200
	 * >> 14 is 0), giving 200 + 2 + 1 = 203; size 13 gives 15.
	 */
	static int getDescriptorSize(int size)
	{
		// Base size is 1
		int tagSize = 1;
		// Determine how many bytes are needed to define expandable tag size
		while (size>>(7*tagSize) > 0)
			tagSize++;
		// Add bytes needed by tagSize
		size += tagSize;
		// Add bytes needed by tag
		size += 1;
		// A size of 0 still counts one length byte, since the loop starts at 1.
		return size; // descriptor len
	}

	/**
	 * Header bytes (tag plus length bytes) for a descriptor with a size-byte payload: 2 plus one
	 * per extra length byte. Example: size 7 gives 2, size 200 gives 3.
	 */
	static int getDescriptorHeaderSize(int tag, int size)
	{
		int headerSize=2; // tag + size byte
		try
		{
			int tagSize = 2; //tag size + tag
			int tagExtraMod = getDescriptorSize(size);
			// getDescriptorSize minus the payload and the two basic header bytes leaves the count
			// of length bytes beyond the first.
			int tagExtra = tagExtraMod - size- tagSize;
			while (tagExtra > 0)
			{
				headerSize++;
				tagExtra--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(6, "")+e.toString());
		}
		return headerSize;
	}

	/**
	 * Writes the tag and the length as 7-bit groups, most significant first, setting the 0x80
	 * continuation bit on every group but the last; returns the position after the header.
	 * Example: size 200 writes the tag, 0x81, then 0x48 (1 * 128 + 72).
	 */
	static int writeDescriptorHeader(byte[] writeBuffer, int loc, int tag, int size)
	{
		try
		{
			int tagSize = 2; //tag size + tag
			int tagExtraMod = getDescriptorSize(size);
			int tagExtra = tagExtraMod - size- tagSize;
			int b=tag;
			writeBuffer[loc]=(byte)b;
			loc++;
			while (tagExtra > 0)
			{
				// The byte cast keeps only the low 8 bits and the 0x80 bit overrides the highest
				// of them, so only the 7 bits of the current group survive even when size has
				// higher bits set.
				b=(size >> (7 * tagExtra) ) | 0x80;
				writeBuffer[loc]=(byte)b;
				loc++;
				tagExtra--;
			}
			// The last length byte carries the low 7 bits with no continuation bit.
			b=size & 0x7f;
			writeBuffer[loc]=(byte)b;
			loc++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 46)+e.toString());
		}
		return loc;
	}

	/**
	 * Size of stsd for the codecs writeAtomSTSD knows: H.264 video (trackType 9, codec 7), AAC (8,
	 * 10) and MP3 (8, 2); any other combination gives an empty 16-byte box with a zero entry
	 * count.
	 */
	public static int getSTSDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size=0;
		size+=8+VERSIONFLAGSSIZE+4;
		if (media.trackType == 9 && media.trackCodec == 7) // H.264 video
		{
			// video sample entry
			size+=8; // size + type
			size+=6; // reserved
			size+=2; // data ref idx
			size+=16; // pre defined
			size+=4; // width/height
			size+=4; // dim x
			size+=4; // dim y
			size+=4; // reserved
			size+=2; // frame count
			size+=32; // comp name
			size+=4; // depth/pred defined
			//atoms
			if (media.trackAVCCBytes != null)
			{
				// codec configuration atom
				size+=8; // size , type
				size+=media.trackAVCCBytes.length; // avcc data
			}
		}
		else if (media.trackType == 8 && media.trackCodec == 10) // AAC audio
		{
			// AAC sample entry: 8-byte header and 28 body bytes, then the esds box header (8) with
			// its version/flags (4).
			size+=8; // size + type
			size+=28; // reserved, data ref idx, version, revision, vendor, channel count, sample size, sample rate
			size+=12; // descriptor atom header + version/flags
			// Decoder specific info counts only when AAC config bytes exist, matching the writer
			// that omits that descriptor otherwise.
			int esdsDataLen = 0;
			{
				// decoder specific info length
				if (media.trackAACConfigBytes != null)
					esdsDataLen += getDescriptorSize(media.trackAACConfigBytes.length);
			}
			// Payload length of the ES descriptor (tag 0x03): 3 bytes of id and flags, the decoder
			// config descriptor over its 13 fixed bytes plus the specific info, and the 1-byte SL
			// config descriptor.
			int fullLen = 3; // track id + flags
			{
				fullLen+= getDescriptorSize(13+esdsDataLen);
				fullLen+= getDescriptorSize(1);
			}
			// Only the 0x03 descriptor header is added here; its payload length is recomputed
			// field by field below and added at the end.
			size += getDescriptorHeaderSize(0x03, fullLen);
			{
				// ES descriptor contents
				fullLen=2; // track id
				// Example with a 2-byte AAC config: 3 + header 2 + 13 + (2 + 2) + SL (2 + 1) = 25
				// payload bytes, plus the 2-byte header, giving an stsd of 16 + 36 + 12 + 27 = 91.
				fullLen++; //stream dependency fl flag
				{
					fullLen+= getDescriptorHeaderSize(0x04, 13+esdsDataLen);
					fullLen++; //object type indication
					fullLen++; //stream type + up stream flag + reserved flag
					fullLen+=3; //buffer size
					fullLen+=4; //max bit rate
					fullLen+=4; //avg bit rate
					if (media.trackAACConfigBytes != null)
					{
						fullLen+= getDescriptorHeaderSize(0x05, media.trackAACConfigBytes.length) + media.trackAACConfigBytes.length;
					}
				}
				fullLen+= getDescriptorHeaderSize(0x06, 1) + 1;
			}
			size+=fullLen;
		}
		else if (media.trackType == 8 && media.trackCodec == 2) // MP3 audio
		{
			// MP3 sample entry is 36 bytes and, unlike AAC, carries no descriptor box.
			size+=8; // size + type
			size+=6; // reserved
			size+=2; // index
			size+=8; // vers, rev, vendor	
			size+=12; // channel count, sample size, sample rate
		}
		return size;
	}
	
	/**
	 * Writes the single sample entry whose size getSTSDSize predicts; each entry is a nested box
	 * opened with startAtom and closed with stopAtom before the outer stsd is closed.
	 */
	public static int writeAtomSTSD(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			writeBuffer[loc]=(byte)0x00; // version
			loc++;
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3); // flags
			loc+=3;
			if (media.trackType == 9 && media.trackCodec == 7) // H.264 video
			{
				BufferUtils.intToByteArray(1, writeBuffer, loc, 4); // entry count
				loc+=4;

				// video sample entry
				String sampleEntryType = Base64.equals("", 4);
				
				// conLoc is the body start of the video sample entry; the optional avcC-style box
				// is nested inside it, so it is closed first.
				int conLoc=loc=startAtom(writeBuffer, loc, context);
				{
					BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // reserved
					loc+=4;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // reserved
					loc+=2;
					BufferUtils.intToByteArray(1, writeBuffer, loc, 2); // data ref idx
					loc+=2;

					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // pre defined
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // reserved
					loc+=2;
					// pre defined, set to 0, * 3
					for(int i=0;i<3;i++)
					{
						BufferUtils.intToByteArray(0, writeBuffer, loc, 4);
						loc+=4;
					}
					// width height
					BufferUtils.intToByteArray(media.trackWidth, writeBuffer, loc, 2); // width
					loc+=2;
					BufferUtils.intToByteArray(media.trackHeight, writeBuffer, loc, 2); // height
					loc+=2;
					
					BufferUtils.intToByteArray(0x00480000, writeBuffer, loc, 4); // dim x
					loc+=4;
					BufferUtils.intToByteArray(0x00480000, writeBuffer, loc, 4); // dim y
					loc+=4;
					
					BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // reserved
					loc+=4;

					BufferUtils.intToByteArray(1, writeBuffer, loc, 2); // frame count
					loc+=2;
					// The compressor name field is 32 bytes: a length byte, then the name bytes;
					// loc advances by 31 whatever the name length so the following fields keep
					// their offsets.
					byte[] b=media.componentName.getBytes();
					writeBuffer[loc]=(byte)(b.length&0xFF);
					loc++;
					
					System.arraycopy(b, 0, writeBuffer, loc, b.length);
					loc+=31;
					
					// Depth 0x0018 is 24 bits; the pre-defined field is -1 (0xFFFF).
					BufferUtils.intToByteArray(0x0018, writeBuffer, loc, 2); // depth
					loc+=2;
					BufferUtils.intToByteArray(0xFFFF, writeBuffer, loc, 2); // pre defined
					loc+=2;

					// Codec Header Atom
					if (media.trackAVCCBytes != null)
					{
						// Codec configuration box holding media.trackAVCCBytes verbatim; it is
						// skipped when those bytes are null and getSTSDSize then leaves out its 8
						// + length bytes.
						int codecConfigLoc=loc=startAtom(writeBuffer, loc, context);
						{
							System.arraycopy(media.trackAVCCBytes, 0, writeBuffer, loc, media.trackAVCCBytes.length);
							loc+=media.trackAVCCBytes.length;
						}
						stopAtom(writeBuffer, loc, context, FileChunk.toString(4, ""), codecConfigLoc);
					}
				}
				stopAtom(writeBuffer, loc, context, sampleEntryType, conLoc);
			}
			else if (media.trackType == 8 && media.trackCodec == 10) // AAC audio
			{
				BufferUtils.intToByteArray(1, writeBuffer, loc, 4); // entry count
				loc+=4;

				// audio sample entry
				String sampleEntryType = Base64.equals("", 3);
				// Body of the AAC entry: 6 reserved bytes, data reference index 1, version,
				// revision, vendor, channel count, sample size 16 and the sample rate as 16.16
				// fixed point with a zero fraction.
				int sampleEntryLoc=loc=startAtom(writeBuffer, loc, context);
				{
					BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // reserved
					loc+=4;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // reserved
					loc+=2;
					BufferUtils.intToByteArray(1, writeBuffer, loc, 2); // data ref idx
					loc+=2;
					
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // esdsVersion
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // esdsRevision
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // esdsVendor
					loc+=4;
					
					BufferUtils.intToByteArray(media.trackAudioChannelCount, writeBuffer, loc, 2); // channel count
					loc+=2;
					BufferUtils.intToByteArray(16, writeBuffer, loc, 2); // sample size
					loc+=2;
					BufferUtils.intToByteArray(media.trackAudioSampleRate, writeBuffer, loc, 2); // sample rate (high bytes)
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // sample rate (*65536) (low bytes)
					loc+=2;
					
					// The 2 bytes here take media.trackTimescale, followed by 2 zero bytes;
					// getSTSDSize counts them in its 28.
					BufferUtils.longToByteArray(media.trackTimescale, writeBuffer, loc, 2);
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // reserved
					loc+=2;
					
					// elementary stream descriptor atom
					int codecConfigLoc=loc=startAtom(writeBuffer, loc, context);
					{
						// esds body: version/flags, then nested descriptors ES (0x03), decoder
						// config (0x04), decoder specific info (0x05) and SL config (0x06).
						BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // version + flags
						loc+=4;
						// descriptor
						{
							// The lengths are worked out before any header is written because each
							// descriptor header stores the full length of everything nested in it;
							// the ES id written below is media.trackId + 1.
							int esDescriptorLen = 0;

							//decoder config descriptor
							int decDescConfLen = 13;
							//decoder specific info descriptor
							int decDescSpecLen = media.trackAACConfigBytes!=null?getDescriptorSize(media.trackAACConfigBytes.length):0;
							// 13 fixed bytes of the decoder config: object type, stream type byte,
							// 3-byte buffer size and two 4-byte bit rates.
							decDescConfLen+=decDescSpecLen;
							
							{
								//es descriptor
								esDescriptorLen=3;
								// decoderconfigDescriptor
								esDescriptorLen += getDescriptorSize(decDescConfLen);
								// SLConfig
								esDescriptorLen+=getDescriptorSize(1);
							}

							// ES Descriptor Tag
							loc=writeDescriptorHeader(writeBuffer, loc, 0x03, esDescriptorLen); // len of all atom
							{
								// Track Id
								BufferUtils.intToByteArray(media.trackId+1, writeBuffer, loc, 2);
								loc+=2;
								BufferUtils.intToByteArray(0, writeBuffer, loc, 1); // flags
								loc+=1;

								// Decoder Config Descriptor Tag
								loc=writeDescriptorHeader(writeBuffer, loc, 0x04, decDescConfLen); // len of all atom
								{
									// The stream type byte 0x15 is (5 << 2) | 1: stream type 5,
									// upstream flag 0, reserved bit 1. Buffer size and bit rates
									// are written as 0.
									BufferUtils.intToByteArray(0x40, writeBuffer, loc, 1); // object type MPEG4 AAC audio
									loc+=1;
									
									// stream type + up stream flag + reserved flag
									BufferUtils.intToByteArray(0x15, writeBuffer, loc, 1); 
									loc+=1;
									
									BufferUtils.intToByteArray(0, writeBuffer, loc, 3); // bufferSizeDB
									loc+=3;
									BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // maxBitRate
									loc+=4;
									BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // avgBitRate
									loc+=4;

									// Decoder Specific Info Descriptor => audioconfig
									if (media.trackAACConfigBytes!=null)
									{
										// The AAC config bytes are copied as is inside a 0x05
										// descriptor.
										loc=writeDescriptorHeader(writeBuffer, loc, 0x05, media.trackAACConfigBytes.length); // len of all atom
										{
											System.arraycopy(media.trackAACConfigBytes, 0, writeBuffer, loc, media.trackAACConfigBytes.length);
											loc+=media.trackAACConfigBytes.length;
										}
									}
								}

								// SL Config Descriptor Tag
								loc=writeDescriptorHeader(writeBuffer, loc, 0x06, 1); // len of all atom
								{
									// SL config descriptor payload is the single byte 0x02.
									writeBuffer[loc]=(byte)(0x02&0xFF);
									loc++;
								}
							}
						}
						stopAtom(writeBuffer, loc, context, FileChunk.toString(67, ""), codecConfigLoc);
					}
				}				
				stopAtom(writeBuffer, loc, context, sampleEntryType, sampleEntryLoc);
			}
			else if (media.trackType == 8 && media.trackCodec == 2) // MP3 audio
			{
				BufferUtils.intToByteArray(1, writeBuffer, loc, 4); // entry count
				loc+=4;

				// audio sample entry
				String sampleEntryType = Base64.equals("", 1239);
				// MP3 entry body: 28 bytes of reserved, index, version, revision, vendor, channel
				// count, zero sample size, pre-defined, reserved and the sample rate as 16.16 with
				// zero fraction.
				int sampleEntryLoc=loc=startAtom(writeBuffer, loc, context);
				{
					BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // reserved
					loc+=4;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // reserved
					loc+=2;
					BufferUtils.intToByteArray(1, writeBuffer, loc, 2); // data ref idx
					loc+=2;

					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // version
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // revision
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // vendor
					loc+=4;

					BufferUtils.intToByteArray(media.trackAudioChannelCount, writeBuffer, loc, 2); // channel count
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // sample size
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // pre defined
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // reserved
					loc+=2;
					BufferUtils.intToByteArray(media.trackAudioSampleRate, writeBuffer, loc, 2); // sample rate (high bytes)
					loc+=2;
					BufferUtils.intToByteArray(0, writeBuffer, loc, 2); // sample rate (low bytes)
					loc+=2;
				}
				stopAtom(writeBuffer, loc, context, sampleEntryType, sampleEntryLoc);
			}
			else
			{
				// Unsupported track type and codec pairs still get a valid stsd header with no
				// entries.
				BufferUtils.intToByteArray(0, writeBuffer, loc, 4); // entry count
				loc+=4;
			}
			stopAtom(writeBuffer, loc, context, FileChunk.toString(6, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(5, "")+e.toString());
		}
		return loc;
	}	

	/**
	 * trun driven by media.trunFlags, as sized by getTRUNSize. dataLoc is written verbatim as the
	 * data offset when that flag is set; the first-sample-flags and per-sample-flags fields are
	 * always written as 0.
	 */
	public static int writeAtomTRUNDASH(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, int dataLoc, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			
			writeBuffer[loc]=(byte)0x00;
			loc++;
			
			int trunFlags=media.trunFlags;
			
			// Only the low 24 bits of trunFlags are written as the box flags.
			BufferUtils.intToByteArray(trunFlags, writeBuffer, loc, 3);
			loc+=3;
			int packetCount=media.packets.size();
			BufferUtils.intToByteArray(packetCount, writeBuffer, loc, 4);
			loc+=4;
			
			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.intToByteArray(dataLoc, writeBuffer, loc, 4);
				loc+=4;
			}
			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				int firstFlags=0;
				BufferUtils.intToByteArray(firstFlags, writeBuffer, loc, 4);
				loc+=4;
			}
			
			int moofSize=0;
			long timecodeDuration=0;
			// Durations are differences between consecutive packet timecodes, taken without
			// scaling. Example: timecodes 0, 40, 80 with lastTimecode 120 give 40, 40, 40;
			// lastTimecode below the final packet timecode would give a negative duration.
			for(int i=0;i<packetCount;i++)
			{
				// the last sample lasts until the fragment's last timecode
				if (i==packetCount-1)
					timecodeDuration=media.lastTimecode-media.packets.get(i).getTimecode();
				else
					timecodeDuration=media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode();
				int packetSize=media.packets.get(i).getSize();
				long cts=media.packets.get(i).getCTTS();

				moofSize+=timecodeDuration;

				// Per-sample fields appear in the order duration, size, flags, composition offset,
				// each only if its flag is set.
				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(timecodeDuration, writeBuffer, loc, 4);
					loc+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(packetSize, writeBuffer, loc, 4);
					loc+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					int sampleFlags=0;
					BufferUtils.intToByteArray(sampleFlags, writeBuffer, loc, 4);
					loc+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					// The composition offset is the packet's getCTTS() value, taken unscaled.
					BufferUtils.longToByteArray(cts, writeBuffer, loc, 4);
					loc+=4;
				}
			}
			stopAtom(writeBuffer, loc, context, FileChunk.toString(6, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 4)+e.toString());
		}
		return loc;
	}

	/**
	 * Smooth Streaming trun with fixed flags, always 12 bytes per sample as counted in
	 * getFragmentSize; no data offset or first-sample flags are written.
	 */
	public static int writeAtomTRUN(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			
			writeBuffer[loc]=(byte)0x00;
			loc++;
			
			// 0x100 | 0x200 | 0x800 = 0xB00: duration, size and composition offset for each
			// sample.
			int trunFlags=MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			BufferUtils.intToByteArray(trunFlags, writeBuffer, loc, 3);
			loc+=3;
			int packetCount=media.packets.size();
			BufferUtils.intToByteArray(packetCount, writeBuffer, loc, 4);
			loc+=4;
			
			
			int moofSize=0;
			long sampleDuration=0;
			// Sample durations come from consecutive timecodes as in writeAtomTRUNDASH, the last
			// one running to media.lastTimecode.
			for(int i=0;i<packetCount;i++)
			{
				// the last sample lasts until the fragment's last timecode
				if (i==packetCount-1)
					sampleDuration=media.lastTimecode-media.packets.get(i).getTimecode();
				else
					sampleDuration=media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode();
				// Both duration and composition offset are multiplied by media.timescaleAdjust.
				// Example: timecodes 0 and 33 with lastTimecode 66 and an adjust of 10000 give
				// 330000 for each sample.
				sampleDuration*=media.timescaleAdjust;
				int packetSize=media.packets.get(i).getSize();
				long cts=media.packets.get(i).getCTTS()*media.timescaleAdjust;

				moofSize+=sampleDuration;

				// Each value is written as 4 bytes.
				BufferUtils.longToByteArray(sampleDuration, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.intToByteArray(packetSize, writeBuffer, loc, 4);
				loc+=4;
				BufferUtils.longToByteArray(cts, writeBuffer, loc, 4);
				loc+=4;
			}
			stopAtom(writeBuffer, loc, context, FileChunk.toString(119, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 119)+e.toString());
		}
		return loc;
	}
	
	/**
	 * sdtp: version/flags, then one dependency byte per packet in list order, 12 + packetCount
	 * bytes.
	 */
	public static int writeAtomSDTP(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			
			writeBuffer[loc]=(byte)0x00;
			loc++;
			
			int sdtpFlags=0;// sdtp flags
			
			BufferUtils.intToByteArray(sdtpFlags, writeBuffer, loc, 3);
			loc+=3;
			int packetCount=media.packets.size();
			for(int i=0;i<packetCount;i++)
			{
				// 0x24 and 0x14 differ only in the two-bit sample-depends-on field (2 versus 1);
				// frame type 1 selects 0x24 and every other frame type 0x14.
				long sampleType=(media.packets.get(i).getFrameType() == 1) ? 0x24 : 0x14;
				BufferUtils.longToByteArray(sampleType, writeBuffer, loc, 1);
				loc++;
			}
			stopAtom(writeBuffer, loc, context, Base64.equals("", 5), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(210, "")+e.toString());
		}
		return loc;
	}

	/**
	 * Requires media.playReadySampleData to be non-null, since its methods are called without a
	 * check; getPlayReadySize returns 0 in that case and the caller is expected not to call this.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);
			
			// The decoded bytes form the 16-byte extended type counted in getPlayReadySize's 28.
			byte[] b = BufferUtils.decodeHexString(Base64.equals("", 116));
			System.arraycopy(b, 0, writeBuffer, loc, b.length);
			loc+=b.length;

			writeBuffer[loc]=(byte)0x00;
			loc++;
			
			byte[] keyId = media.playReadySampleData.getKeyId();
			
			// Flag 0x01 announces the algorithm id, IV size and key id fields below; 0x02 is set
			// from isSubSamples().
			int flags=0;
			if (keyId != null)
				flags|=0x01;
			if (media.playReadySampleData.isSubSamples())
				flags|=0x02;
			
			BufferUtils.intToByteArray(flags, writeBuffer, loc, 3);
			loc+=3;
			
			if (keyId != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();

				// Algorithm id takes 3 bytes and the IV length 1, followed by the key id bytes.
				BufferUtils.intToByteArray(algorithmId, writeBuffer, loc, 3);
				loc+=3;

				BufferUtils.intToByteArray(ivLen, writeBuffer, loc, 1);
				loc+=1;
				
				System.arraycopy(keyId, 0, writeBuffer, loc, keyId.length);
				loc+=keyId.length;
			}

			// Entry count comes from getCount() and the entries themselves are the fragments'
			// bytes copied back to back.
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), writeBuffer, loc, 4);
			loc+=4;
			
			// getFragments() is cast unchecked to a list of RTPPacketFragment; each fragment
			// contributes getLen() bytes from getBuffer() starting at getOffset().
			for(RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)media.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), writeBuffer, loc, fragment.getLen());
				loc+=fragment.getLen();
			}
			
			stopAtom(writeBuffer, loc, context, FileChunk.toString(525, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 71)+e.toString());
		}
		return loc;
	}

	/**
	 * Writes the duration uuid box and then the read-ahead uuid box back to back, together as many
	 * bytes as getFragmentSize adds when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			loc = writeAtomUUIDDuration(writeBuffer, loc, context, media);
			loc = writeAtomUUIDReadAhead(writeBuffer, loc, context, media);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.toString(1665, "")+e.toString());
		}
		return loc;
	}

	/**
	 * 44-byte uuid box: GUID, version 1, flags 0, then the 64-bit media.startTimecode and
	 * media.duration.
	 */
	public static int writeAtomUUIDDuration(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);

			byte[] b = BufferUtils.decodeHexString(Base64.equals("", 6));
			System.arraycopy(b, 0, writeBuffer, loc, b.length);
			loc+=b.length;

			// Version 1 goes with the 8-byte time fields written below.
			writeBuffer[loc]=(byte)0x01; // version
			loc++;
			
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3); // flags
			loc+=3;

			BufferUtils.longToByteArray(media.startTimecode, writeBuffer, loc, 8);
			loc+=8;
			BufferUtils.longToByteArray(media.duration, writeBuffer, loc, 8);
			loc+=8;
			
			stopAtom(writeBuffer, loc, context, FileChunk.toString(65, ""), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 224)+e.toString());
		}
		return loc;
	}

	/**
	 * Read-ahead uuid box: GUID, version 1, flags 0, a one-byte entry count, then a 64-bit start
	 * time and a 64-bit duration per entry, 29 + 16 * count bytes.
	 */
	public static int writeAtomUUIDReadAhead(byte[] writeBuffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int startLoc=loc=startAtom(writeBuffer, loc, context);

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, writeBuffer, loc, READ_AHEAD_GUID_BYTES.length);
			loc+=READ_AHEAD_GUID_BYTES.length;

			writeBuffer[loc]=(byte)0x01; // version
			loc++;
			
			BufferUtils.intToByteArray(0, writeBuffer, loc, 3); // flags
			loc+=3;

			// The count comes from readAheadDurations, so readAheadStartTimes must have at least
			// as many entries or the loop throws.
			int readAheadCount=media.readAheadDurations.length;
			
			// The count takes a single byte.
			BufferUtils.intToByteArray(readAheadCount, writeBuffer, loc, 1);
			loc+=1;
			
			// Start times and durations alternate per entry, index by index.
			for(int i=0;i<readAheadCount;i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], writeBuffer, loc, 8);
				loc+=8;
				BufferUtils.longToByteArray(media.readAheadDurations[i], writeBuffer, loc, 8);
				loc+=8;
			}
			stopAtom(writeBuffer, loc, context, Base64.equals("", -50), startLoc);
		}
		catch(Exception e)
		{
			System.out.println(Base64.equals("", 95)+e.toString());
		}
		return loc;
	}

}

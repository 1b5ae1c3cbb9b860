/*
 * Turns a QuickTime/MP4-style box tree, read through a positioned reader, into QTAtom model
 * objects and sample tables. readAtomHeader supplies every size and type. parseQTMediaContainer
 * walks the top level and passes children either to parseAtommoov, which descends through
 * parseAtomtrak, parseAtommdia, parseAtomminf, parseAtomstbl and parseAtomsinf, or to
 * parseAtommoof and parseAtomtraf for fragments. The reader's file pointer is the shared state:
 * each parser starts just after its box header and moves the pointer to the end of what it
 * consumed, usually by seeking back to the body start and skipping the body. Fragment parsing
 * fills per-track running data held by QTMediaContainer and QTAtommoof, and it looks up tracks
 * stored by an earlier moov parse, so a fragment met before that parse gets no track lookup.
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

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static methods and constants, so calls share nothing except the reader position and
 * the objects passed in.
 */
public class QTUtils
{

	public static final boolean debug = false;

	/**
	 * Length in bytes of the key identifier in both the fragment-level and the track-level
	 * encryption boxes. Exactly this many bytes are read after the algorithm and IV-size fields.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	// The uuid box UUID used for the 'track encryption' box
	public static final byte[] UUID_TRACKBOX = {};

	// The 'sample encryption' uuid box UUID used for fragments
	public static final byte[] UUID_FRAGBOX = {};

	// The PSSH uuid box protection header box
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the pointer by numBytes with a single seek, so nothing is read and a negative count
	 * moves backwards. Any exception is printed to standard output and swallowed, so the caller
	 * carries on without knowing whether the position changed.
	 */
	public static void skipBytesLong(IRandomAccessReader inFile, long numBytes)
	{
		try
		{
			long curSkipped = inFile.getFilePointer();
			long skipBytes = numBytes;
			inFile.seek(curSkipped + skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", -19-(-8)) + e.toString());
		}
	}

	/**
	 * Does the same relative seek on a plain RandomAccessFile. Seeking past the end there is
	 * allowed and does not change the file length, so an oversized skip only shows up at the next
	 * read.
	 */
	public static void skipBytesLong(RandomAccessFile inFile, long numBytes)
	{
		try
		{
			long curSkipped = inFile.getFilePointer();
			long skipBytes = numBytes;
			inFile.seek(curSkipped + skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", 122/32) + e.toString());
		}
	}	
	
	/**
	 * Reads one box header at the current position: a 4-byte size and a 4-byte type, then an
	 * 8-byte size that replaces the first when it equals 1. The header size is 8, or 16 with the
	 * extended size, and the offset of the header's first byte is kept so callers can find the
	 * body or seek back. A size of 0 is returned unchanged; the walking loops are what reject it.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader m_rac) throws Exception
	{
		QTAtom atomHdr = null;

		try
		{
			long atomHdrOfst = 0L;
			long atomSize = 0L;
			int atomHdrSize = 0;
			String atomType = null;

			atomHdrOfst = m_rac.getFilePointer();

			// One scratch buffer is reused: the size fills its first four bytes, and the type then
			// overwrites them.
			byte[] data8 = new byte[8];
			m_rac.read(data8, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(data8, 0, 4);

			atomHdrSize += 4;

			m_rac.read(data8, 0, 4);
			atomHdrSize += 4;

			// The four type bytes become the string that every caller tests with isType.
			atomType = new String(data8, 0, 4, FileChunk.toString(-38-30, ""));

			// A size of 1 means a 64-bit size follows
			if (atomSize == 1)
			{
				m_rac.read(data8, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(data8, 0, 8);
				atomHdrSize += 8;
			}

			atomHdr = new QTAtom(atomType, atomHdrOfst, atomSize, atomHdrSize);
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomHdr;
	}

	/**
	 * Uses the same layout as the reader-based version, but readFully throws EOFException if the
	 * file ends inside the header.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile m_rac) throws Exception
	{
		QTAtom atomHdr = null;

		try
		{
			long atomHdrOfst = 0L;
			long atomSize = 0L;
			int atomHdrSize = 0;
			String atomType = null;

			atomHdrOfst = m_rac.getFilePointer();

			byte[] data8 = new byte[8];
			m_rac.readFully(data8, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(data8, 0, 4);

			atomHdrSize += 4;

			m_rac.readFully(data8, 0, 4);
			atomHdrSize += 4;

			atomType = new String(data8, 0, 4, FileChunk.toString(104-72, ""));

			// A size of 1 means a 64-bit size follows
			if (atomSize == 1)
			{
				m_rac.readFully(data8, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(data8, 0, 8);
				atomHdrSize += 8;
			}

			atomHdr = new QTAtom(atomType, atomHdrOfst, atomSize, atomHdrSize);
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomHdr;
	}	
	
	/**
	 * Walks top-level boxes from the current position until initialBufferSize bytes are covered or
	 * fewer than 8 remain, too few for a header. Each box is parsed or skipped, and curParsed
	 * grows by the full box size; with initialBufferSize 1000 and boxes of 32, 900 and 68 bytes
	 * the loop stops at exactly 1000. The method throws if no box went through parseAtommoov, then
	 * flushes the container.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader m_rac, long initialBufferSize, QTParseContext qtParseContext) throws Exception
	{
		QTMediaContainer qtMovie = null;
		QTAtom topAtom = null;

		try
		{
			qtMovie = new QTMediaContainer(FileChunk.toString(51*15, ""), m_rac.getFilePointer(), initialBufferSize, 0L);

			long atomSize = 0;
			long curParsed = 0;
			long fileLength = initialBufferSize;
			boolean hasMoov = false;
			boolean hasMoof = false;
			QTAtommoof curMoof = null;
			// Stays -1 until a box taking the mdatOfst branch is met, then holds the pointer just
			// past that box's header.
			long mdatOfst = -1;

			// Fixed once, at the first fragment: true if an mdatOfst box came before it, and then
			// every fragment takes the latest mdatOfst at once. False means each fragment waits
			// for the next mdatOfst box after it; with the order fragment, mdatOfst box, the
			// offset is set from the mdatOfst branch.
			boolean curMoofMdatProcessed = false;

			while ((curParsed < fileLength) && ((fileLength - curParsed) >= 8))
			{
				topAtom = readAtomHeader(m_rac);
				if (topAtom == null)
					break;
				if (topAtom.isType(FileChunk.toString(15+5, "") ))
				{
					qtMovie.setMoovAtom(parseAtommoov(m_rac, topAtom, qtParseContext));
					hasMoov = true;
				}
				else if (topAtom.isType(FileChunk.toString(15+28, "") ))
				{
					// curMoof keeps the last parsed fragment so that a following mdatOfst box can
					// attach its offset to it.
					curMoof = parseAtommoof(m_rac, topAtom, qtParseContext, qtMovie);

					// The first moof decides whether the mdat offset is already known
					if (!hasMoof)
						curMoofMdatProcessed = mdatOfst >= 0;
					hasMoof = true;

					// In the layout where data precedes fragments, the offset comes straight from
					// the last mdatOfst seen.
					if (curMoofMdatProcessed && curMoof != null)
						curMoof.setMdatFileOffset(mdatOfst, qtMovie);
					
					qtMovie.setFragmented(true);
				}
				else if (topAtom.isType(Base64.equals("", 55+25)))
				{
					// Taken after the header has been read, so the offset points at the first
					// payload byte, not at the header.
					mdatOfst = m_rac.getFilePointer();
					// In the fragment-first layout, the offset goes to the fragment parsed just
					// before this box. A fragment that no such box follows gets no offset here.
					if (!curMoofMdatProcessed && curMoof != null)
						curMoof.setMdatFileOffset(mdatOfst, qtMovie);
					
					// The payload is only skipped, never read.
					skipBytesLong(m_rac, topAtom.getDataSize());
				}
				else
				{
					skipBytesLong(m_rac, topAtom.getDataSize());
				}

				atomSize = topAtom.getSize();
				// A non-positive size would leave curParsed unchanged and repeat forever, so it
				// ends the parse with an exception.
				if (atomSize > 0)
					curParsed += atomSize;
				else
					throw new Exception(Base64.equals("", 926/140) + atomSize);
			}

			// A file with fragments but no box parsed by parseAtommoov is rejected.
			if (!hasMoov)
				throw new Exception(FileChunk.toString(21*31, ""));

			qtMovie.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		return qtMovie;
	}

	/**
	 * Reads the children of a udta box, taking each 4-byte size and type by hand instead of
	 * through readAtomHeader. Three child ids are handled: one whose sub-boxes are only
	 * size-checked and skipped, one whose entries are stored as hint info, and one whose body
	 * becomes the name; all others are skipped. At the end the method seeks back to the body start
	 * and skips the whole body, which leaves the pointer at the box end however the inner loops
	 * finished.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader m_rac, QTAtom udtaAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtomudta atomudta = null;

		try
		{
			atomudta = new QTAtomudta(udtaAtom);

			long curPos = 0;
			long atomSize = udtaAtom.getDataSize();
			byte[] data4 = new byte[4];

			// Start of the udta body, used by the final realignment.
			long filePos = m_rac.getFilePointer();

			while ((curPos < atomSize))
			{
				m_rac.read(data4, 0, 4);
				int boxSize = BufferUtils.byteArrayToInt(data4);
				// A size of 4 or less cannot even cover the header being read, so the scan stops
				// and the final realignment takes over.
				if (boxSize <= 4)
					break;
				m_rac.read(data4, 0, 4);
				String boxId = new String(data4, 0, 4, FileChunk.toString(23*41, ""));
				// Counts the 8 header bytes; each branch then adds boxSize-8 for the body.
				curPos += 8;

				if (boxId.equals(FileChunk.toString(55-54, "")))
				{
					int curBoxSize = 0;
					// curBoxSize counts inner headers and bodies against the child's body length;
					// a boxSize of 40 leaves 32 bytes, which sub-boxes of 16 and 16 would fill.
					while (curBoxSize < boxSize-8)
					{
						m_rac.read(data4, 0, 4);
						curBoxSize+=4;
						int subBoxSize = BufferUtils.byteArrayToInt(data4);
						m_rac.read(data4, 0, 4);
						curBoxSize+=4;
						String subBoxType = new String(data4, 0, 4, FileChunk.toString(203/40, ""));

						// A sub-box size must be positive and no larger than the whole udta body.
						if (subBoxSize <= 0 || subBoxSize > udtaAtom.getDataSize())
							throw new Exception(Base64.equals("", 9*63) +subBoxSize+""+udtaAtom.getDataSize());

						skipBytesLong(m_rac, subBoxSize-8);
						curBoxSize+=subBoxSize-8;
					}
					// The outer position moves on by the declared body length, not by what the
					// inner loop counted.
					curPos = curPos+(boxSize-8);
				}
				else if (boxId.equals(Base64.equals("", 47*5)))
				{
					int curBoxSize = 0;
					while (curBoxSize < boxSize-8)
					{
						m_rac.read(data4, 0, 4);
						curBoxSize+=4;
						int infSize = BufferUtils.byteArrayToInt(data4);
						m_rac.read(data4, 0, 4);
						curBoxSize+=4;
						String infType = new String(data4, 0, 4, Base64.equals("", 50-(-40)));

						// Entry sizes are checked against the udta body before anything is
						// allocated.
						if (infSize < 0 || infSize > udtaAtom.getDataSize())
							throw new Exception(Base64.equals("", 13*19) + infType+Base64.equals("", 615/195) +infSize+""+udtaAtom.getDataSize());

						// This entry type holds a 4-byte int and one skipped byte before its text,
						// so the string gets infSize-13 bytes (8 header + 4 + 1). An infSize of 20
						// leaves a 7-byte string.
						if (infType.equals(Base64.equals("", 1028/191)))
						{
							m_rac.read(data4, 0, 4);
							curBoxSize+=4;
							int hnti = BufferUtils.byteArrayToInt(data4);

							m_rac.read(data4, 0, 1);
							curBoxSize++;

							byte[] byteArray = new byte[infSize-13];
							m_rac.read(byteArray, 0, infSize-13);

							curBoxSize+=infSize-13;

							String paytStr = new String(byteArray, 0, byteArray.length, FileChunk.toString(-64-38, ""));
							// Both the int and the text are stored on the udta object.
							atomudta.setPaytType(hnti);
							atomudta.setPaytStr(paytStr);
						}
						else if (infSize < 0 || infSize > udtaAtom.getDataSize())
						{
							throw new Exception(FileChunk.toString(7*21, "") + infType+FileChunk.toString(35+11, "") +infSize+""+udtaAtom.getDataSize());
						}
						else
						{
							// Any other entry keeps its whole body, infSize-8 bytes, under its
							// four-character type; an infSize of 16 stores 8 bytes.
							byte[] byteArray = new byte[infSize-8];
							m_rac.read(byteArray, 0, infSize-8);

							curBoxSize+=infSize-8;

							atomudta.addHinfData(infType, byteArray);

							if (infType.equals(Base64.equals("", 27*51)))
							{
								BufferUtils.byteArrayToInt(byteArray);
								BufferUtils.byteArrayToInt(byteArray, 4);
							}
							else if (infSize-8 == 4)
							{
								BufferUtils.byteArrayToInt(byteArray);
							}
							else if (infSize-8 == 8)
							{
								BufferUtils.byteArrayToLong(byteArray, 0, 8);
							}
						}
					}
					curPos = curPos+(boxSize-8);
				}
				else if (boxId.equals(FileChunk.toString(471/92, "")))
				{
					// The body of this box, boxSize-8 bytes, is decoded whole as the name after a
					// check that it fits inside the udta body.
					if (boxSize > udtaAtom.getDataSize())
						throw new Exception("Invalid name box size: " + boxSize + " " + udtaAtom.getDataSize());
					byte[] nameByteArray = new byte[boxSize-8];
					m_rac.read(nameByteArray, 0, boxSize-8);

					curPos = curPos+(boxSize-8);

					atomudta.setName(new String(nameByteArray, Base64.equals("", 61*49)));
				}
				else
				{
					// Unknown children are skipped by body length, which is still counted in
					// curPos.
					skipBytesLong(m_rac, boxSize-8);

					curPos = curPos+(boxSize-8);
				}
			}

			// Realigns to the end of the udta body even when the scan stopped early on a small
			// size.
			m_rac.seek(filePos);
			skipBytesLong(m_rac, udtaAtom.getDataSize());

		}
		catch (Exception e)
		{
			throw e;
		}

		return atomudta;
	}	
	
	
	/**
	 * Parses one moof box: it records where the body starts, then walks the children by full size,
	 * passing the parseAtomtraf type to parseAtomtraf and skipping the rest. parseAtomtraf reads
	 * and writes the per-track state held in this QTAtommoof, so the object is created before the
	 * walk.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader m_rac, QTAtom moofAtom, QTParseContext qtParseContext, QTMediaContainer qtMovie) throws Exception
	{
		QTAtommoof atommoof = null;

		try
		{
			atommoof = new QTAtommoof(moofAtom);

			// Pointer just past the moof header. parseAtomtraf subtracts 8 from it to get the moof
			// start when a run carries only a relative data offset.
			atommoof.setMoofFileOffset(m_rac.getFilePointer());
			
			long atomSize = moofAtom.getDataSize();
			long curSkipped = 0;

			while (curSkipped < atomSize)
			{
				QTAtom trafAtom = readAtomHeader(m_rac);
				if (trafAtom == null)
					break;
				if (trafAtom.isType(FileChunk.toString(21+35, "")))
				{
					parseAtomtraf(m_rac, trafAtom, qtParseContext, atommoof, qtMovie);
				}
				else if (trafAtom.isType(Base64.equals("", 42-(-40))))
				{
					skipBytesLong(m_rac, trafAtom.getDataSize());
				}
				else
				{
					skipBytesLong(m_rac, trafAtom.getDataSize());
				}

				long trafSize = trafAtom.getSize();

				// Uses the same non-positive size guard as the top level; a zero size would
				// otherwise keep re-reading the same header.
				if (trafSize > 0)
					curSkipped += trafSize;
				else
					throw new Exception(FileChunk.toString(-31-(-32), "")+trafSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atommoof;
	}		
	
	/**
	 * Builds the header object without reading any field: the body is skipped from the current
	 * position, so the pointer ends at the box end and the object carries only header data.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader m_rac, QTAtom moofAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtommfhd atommfhd = null;

		try
		{
			atommfhd = new QTAtommfhd(moofAtom);

			byte[] data8 = new byte[8];
			
			long atomSize = moofAtom.getDataSize();
			
			long filePos = m_rac.getFilePointer();

			m_rac.seek(filePos);
			skipBytesLong(m_rac, moofAtom.getDataSize());
			
		}
		catch (Exception e)
		{
			throw e;
		}

		return atommfhd;
	}		

	/**
	 * Parses one traf box, whose children depend on order: the child that reads the track id sets
	 * mfhd, ftd, trak and stbl, and the run, dependency and uuid branches use them afterwards. Run
	 * children append durations, sizes, composition offsets, chunks and sync samples to ftd,
	 * numbering samples from mfhd.startSampleOffset. The uuid branch attaches encryption sample
	 * indexes to trak. Each handled child ends by seeking back to its body start and skipping its
	 * body.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader m_rac, QTAtom trafAtom, QTParseContext qtParseContext, QTAtommoof atommoof, QTMediaContainer qtMovie) throws Exception
	{
		QTAtomtraf atomtraf = null;

		try
		{
			atomtraf = new QTAtomtraf(trafAtom);

			byte[] data8 = new byte[8];
			
			long atomSize = trafAtom.getDataSize();
			long curSkipped = 0;
			
			// mfhd holds this fragment's per-track defaults and offsets; ftd holds running totals
			// for the track across all fragments of the container.
			QTFragmentMfhdData mfhd = null;
			QTFragmentTrakData ftd = null;
			QTAtomtrak trak = null;
			QTAtomstbl stbl = null;

			while (curSkipped < atomSize)
			{
				QTAtom trafSubAtom = readAtomHeader(m_rac);
				if (trafSubAtom == null)
					break;

				// Body start of the current child, used to realign after partial reads.
				long filePos = m_rac.getFilePointer();
				
				if (trafSubAtom.isType(FileChunk.toString(53*61, "")))
				{
					m_rac.read(data8, 0, 4);
					// Bytes 1 to 3 of the first word are the 24-bit flags; byte 0, the version, is
					// not used.
					int tf_tfdt = BufferUtils.byteArrayToInt(data8, 1, 3);
					m_rac.read(data8, 0, 4);
						
					int trakId = BufferUtils.byteArrayToInt(data8, 0, 4);
					
					// Defaults and offsets come from the enclosing moof for this track id; sample
					// numbering comes from the container-wide track data.
					mfhd = atommoof.getFragmentTrakData(trakId);
					
					ftd = qtMovie.getFragmentTrakData(trakId);
					// Numbering in this fragment starts after every sample already counted for the
					// track: with 120 earlier samples, this fragment's first sample is index 120.
					mfhd.startSampleOffset = ftd.getCurrentSample();
										
					QTAtommoov moov = qtMovie.getMoovAtom();
					// Without an earlier moov parse, or with an unknown track id, trak and stbl
					// stay null and the uuid branch gets no track defaults.
					if (moov != null)
					{
						trak = moov.getTrackById(trakId);
						if (trak != null)
						{
							QTAtommdia mdia = trak.getMdiaAtom();
							QTAtomminf minf = mdia.getMinfAtom();
							stbl = minf.getStblAtom();
						}
					}
					
					// Optional fields come in flag-bit order and only present ones are read, so
					// these checks must follow the file layout: 0x1 gives an 8-byte base offset,
					// then 0x2, 0x8, 0x10 and 0x20 each give a 4-byte value. A field whose bit is
					// clear keeps whatever mfhd already held.
					if ((tf_tfdt & 0x000001) == 1)
					{
						m_rac.read(data8, 0, 8);
						mfhd.base_data_offset = BufferUtils.byteArrayToLong(data8);
					}
										
					if ((tf_tfdt & 0x000002) == 2)
					{
						m_rac.read(data8, 0, 4);
						mfhd.sample_description_index = BufferUtils.byteArrayToInt(data8, 0, 4);
					}
					
					if ((tf_tfdt & 0x000008) == 8)
					{
						m_rac.read(data8, 0, 4);
						mfhd.default_sample_duration = BufferUtils.byteArrayToInt(data8, 0, 4);
					}

					if ((tf_tfdt & 0x000010) == 16)
					{
						m_rac.read(data8, 0, 4);
						mfhd.default_sample_size = BufferUtils.byteArrayToInt(data8, 0, 4);
					}

					if ((tf_tfdt & 0x000020) == 32)
					{
						m_rac.read(data8, 0, 4);
						mfhd.default_sample_flags = BufferUtils.byteArrayToInt(data8, 0, 4);
					}
						
					m_rac.seek(filePos);
					skipBytesLong(m_rac, trafSubAtom.getDataSize());
				}
				else if (trafSubAtom.isType(Base64.equals("", -80+115)))
				{
					m_rac.read(data8, 0, 4);
					// Run flags, in the same 24-bit layout as the header child.
					int tr_tfdt = BufferUtils.byteArrayToInt(data8, 1, 3);
					int first_sample_flags = 0;
					int data_offset = 0;
					m_rac.read(data8, 0, 4);
					
					int sample_count = BufferUtils.byteArrayToInt(data8, 0, 4);
					// The track's sample counter moves on by the whole run before any record is
					// read; startSampleOffset was captured earlier, so sync numbering is
					// unaffected.
					ftd.incCurrentSample(sample_count);

					// data_offset (0x1) and first_sample_flags (0x4) come before the per-sample
					// records.
					if ((tr_tfdt & 0x000001) == 1)
					{
						m_rac.read(data8, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(data8, 0, 4);
					}

					if ((tr_tfdt & 0x000004) == 4)
					{
						m_rac.read(data8, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(data8, 0, 4);
					}

					// Each record holds only the fields whose flag is set, in the order duration
					// 0x100, size 0x200, flags 0x400, composition offset 0x800. Missing fields
					// take the fragment defaults, and a missing composition offset counts as 0.
					// Flags 0x000300, for example, give 8-byte records of duration and size.
					for (int i=0;i < sample_count;i++)
					{
						int sample_duration = mfhd.default_sample_duration;
						if ((tr_tfdt & 0x000100) == 256)
						{
							m_rac.read(data8, 0, 4);

							sample_duration = BufferUtils.byteArrayToInt(data8, 0, 4);
						}
						ftd.addTimeToSample(sample_duration);					
						
						int sample_size = mfhd.default_sample_size;
						if ((tr_tfdt & 0x000200) == 512)
						{
							m_rac.read(data8, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(data8, 0, 4);
						}
						ftd.addSampleSize(sample_size);

						int sample_flags = mfhd.default_sample_flags;
						// The first-sample override applies only to index 0, and the record's own
						// flags replace it when 0x400 is set.
						if (i == 0 && (tr_tfdt & 0x000004) == 4)
							sample_flags = first_sample_flags;

						if ((tr_tfdt & 0x000400) == 1024)
						{
							m_rac.read(data8, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(data8, 0, 4);
						}

						// Flags 0x02000000 give (0x02000000>>24)&3 = 2 and mark a sync sample;
						// 0x01010000 gives 1 and does not.
						if (((sample_flags>>24) & 0x03) == 2)  // Does not depend on others, so it is a sync sample
						{
							// Absolute sample number: fragment start, plus samples of earlier runs
							// in this fragment, plus i. For example, 120 + 30 + 5 = 155.
							ftd.addSyncSample(mfhd.startSampleOffset + mfhd.trunSampleOffset + i);
						}
						
						int sampleCompOffset = 0;
						if ((tr_tfdt & 0x000800) == 2048)
						{
							m_rac.read(data8, 0, 4);
							sampleCompOffset = BufferUtils.byteArrayToInt(data8, 0, 4);
						}
						ftd.addCTTS(sampleCompOffset);
					}

					// Lets a later run in the same traf continue numbering after this one.
					mfhd.trunSampleOffset+=sample_count;
					
					// Each run is recorded as one chunk of sample_count samples, using the sample
					// description index from the header child.
					ftd.addChunk(sample_count, mfhd.sample_description_index);
					
					// The run's file offset is base_data_offset plus data_offset. With no base and
					// a positive data_offset, the base becomes the moof start, assuming an 8-byte
					// moof header: moofFileOffset 1008 gives 1000, and data_offset 200 then gives
					// 1200. If the sum is not positive, no offset is added and doFileoffset is set
					// on mfhd instead.
					long chunkOfs = mfhd.base_data_offset;
					
					if (data_offset > 0 && chunkOfs <= 0)
						chunkOfs = atommoof.getMoofFileOffset()-8;
					
					if (chunkOfs + data_offset > 0)
					{
						ftd.addChunkFileOffset(chunkOfs + data_offset);
					}
					else
					{
						mfhd.doFileoffset = true;
					}

					m_rac.seek(filePos);
					skipBytesLong(m_rac, trafSubAtom.getDataSize());
				}
				else if (trafSubAtom.isType(FileChunk.toString(25*7, "")))
				{
					// Skips the 4-byte version/flags word.
					m_rac.read(data8, 0, 4);

					// The dependency table is used only when this fragment's track equals
					// getVideoTrack(0). With no moov, or no track at index trakId-1, it is treated
					// as video.
					boolean isVideoTrack = true;

					QTAtommoov moov = qtMovie.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak fragTrak = moov.getTrak(mfhd.trakId-1);
						if (fragTrak != null)
							isVideoTrack = fragTrak.equals(moov.getVideoTrack(0));
					}
					
					if (isVideoTrack)
					{
						// One byte per sample follows the version/flags word, so the count is the
						// body size minus 4, and it must fit inside the enclosing traf.
						int sdtpCount = (int) trafSubAtom.getDataSize()-4;
						if (sdtpCount < 0 || sdtpCount > trafAtom.getDataSize())
							throw new Exception("Invalid sample dependency box size: " + sdtpCount + " " + trafAtom.getDataSize());
						byte[] byteArray = new byte[sdtpCount];
						m_rac.read(byteArray, 0, sdtpCount);
						for (int i=0;i < sdtpCount;i++)
						{
							int flags = byteArray[i];
							// Bits 4 and 5 equal to 2 mark a sample that depends on no other: 0x20
							// gives 2 and is sync, while 0x10 gives 1 and is not.
							boolean isSync = ((flags >> 4) & 0x3) == 2;
							// Numbered from the fragment start only, without the run offsets that
							// the run branch adds.
							if (isSync)
								ftd.addSyncSample(mfhd.startSampleOffset + i);
						}
					}
					
					m_rac.seek(filePos);
					skipBytesLong(m_rac, trafSubAtom.getDataSize());					
				}
				else if (trafSubAtom.isType(Base64.equals("", 87+70)))
				{
					// Body layout is a 16-byte uuid, a 1-byte version and 3-byte flags. Only a
					// uuid equal to UUID_FRAGBOX is parsed further.
					byte[] uuidBytes=new byte[16];
					m_rac.read(uuidBytes, 0, 16);
					// Version
					m_rac.read(data8, 0, 1);
					m_rac.read(data8, 0, 3);
					int flags = BufferUtils.byteArrayToInt(data8, 0, 3);
					
					if (Arrays.equals(UUID_FRAGBOX, uuidBytes))
					{
						PlayReadySampleIndex sampleIndex = new PlayReadySampleIndex();
						sampleIndex.setFlags(flags);
						// Flag 0x1 means the box carries its own 3-byte algorithm id, 1-byte IV
						// size and 16-byte key id, and the index is then marked as using a local
						// key. Otherwise the values come from the track's PlayReadyTrackInfo when
						// stbl and that info exist.
						if ((flags & 0x1) == 0x1)
						{
							m_rac.read(data8, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(data8, 0, 3);
							m_rac.read(data8, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(data8, 0, 1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							m_rac.read(keyID, 0, keyID.length);
	
							sampleIndex.setAlgorithmID(algorithmID);
							sampleIndex.setIvSize(ivSize);
							sampleIndex.setKeyID(keyID);
							sampleIndex.setLocalKeyId(true);
						}
						else if (stbl != null)
						{
							PlayReadyTrackInfo trackInfo = stbl.getPlayReadyTrackInfo();
							if (trackInfo != null)
							{
								sampleIndex.setAlgorithmID(trackInfo.getAlgorithmID());
								sampleIndex.setIvSize(trackInfo.getIvSize());
								sampleIndex.setKeyID(trackInfo.getKeyID());
							}
						}
						// Sample count
						m_rac.read(data8, 0, 4);
						// The sample count is read and dropped; the index records where the
						// per-sample data starts and how many body bytes remain. With flags 0 the
						// fields before it take 16+1+3+4 = 24 bytes, so a 124-byte body leaves a
						// size of 100; flag 0x1 adds 20 bytes and leaves 80.
						long p = m_rac.getFilePointer();
						int size = (int)(trafSubAtom.getDataSize() - (p - filePos));
						sampleIndex.setFilePos(p);
						sampleIndex.setSize(size);
						// The index is keyed by the fragment's first sample number and counted in
						// the parse context; without a trak it is dropped.
						if (trak != null)
						{
							trak.addPlayReadyIndex(mfhd.startSampleOffset, sampleIndex);
							qtParseContext.incIndexRefCount();
						}
					}
					
					m_rac.seek(filePos);
					skipBytesLong(m_rac, trafSubAtom.getDataSize());
				}
				else
				{
					// Other children are skipped by body length.
					skipBytesLong(m_rac, trafSubAtom.getDataSize());
				}

				long trafSize = trafSubAtom.getSize();

				if (trafSize > 0)
					curSkipped += trafSize;
				else
					throw new Exception(FileChunk.toString(1341/241, "")+trafSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomtraf;
	}

	/**
	 * Parses a moov box. trak-type children are always parsed in full, then kept or replaced by
	 * null according to the context's audio and video switches. The udta child goes to
	 * setUdtaAtom, and a uuid child matching UUID_PROTECTIONBOX goes to setPlayReadyInfo.
	 * parseAtomtrak registers each track by id with putTrack during its own parse, so a track left
	 * out here can still be found through getTrackById.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader m_rac, QTAtom moovAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtommoov atommoov = null;

		try
		{
			atommoov = new QTAtommoov(moovAtom);

			long atomSize = moovAtom.getDataSize();
			long curSkipped = 0;

			while (curSkipped < atomSize)
			{
				QTAtom moovSubAtom = readAtomHeader(m_rac);
				if (moovSubAtom == null)
					break;

				long filePos = m_rac.getFilePointer();

				if (moovSubAtom.isType(FileChunk.toString(59*53, "")))
				{
					// The track is read even when it will be dropped, because its kind is only
					// known after parsing.
					QTAtomtrak atomtrak = parseAtomtrak(m_rac, atommoov, moovSubAtom, qtParseContext);
					if (atomtrak.isAudio())
					{
						// With a switch off, null takes the track's place, so addTrak is still
						// called once per trak-type child.
						if (qtParseContext.isParseAudioTrack())
							atommoov.addTrak(atomtrak);
						else
							atommoov.addTrak(null);
					}
					else if (atomtrak.isVideo())
					{
						if (qtParseContext.isParseVideoTrack())
							atommoov.addTrak(atomtrak);
						else
							atommoov.addTrak(null);
					}
					else
					{
						// Tracks that are neither audio nor video are kept whatever the switches
						// say.
						atommoov.addTrak(atomtrak);
					}
				}
				else if (moovSubAtom.isType(FileChunk.toString(-42-17, "")))
				{
					QTAtomudta udta = parseAtomudta(m_rac, moovSubAtom, qtParseContext);
					atommoov.setUdtaAtom(udta);
				}
				else if (moovSubAtom.isType(FileChunk.toString(-60-(-56), "")))
				{
					// The uuid is followed by a 4-byte version/flags word, which is read into
					// extraData and dropped.
					byte[] uuidBytes = new byte[16];
					m_rac.read(uuidBytes, 0, uuidBytes.length);
					byte[] extraData = new byte[4];
					m_rac.read(extraData, 0, extraData.length);
					if (Arrays.equals(UUID_PROTECTIONBOX, uuidBytes))
					{
						// Protection header layout: a 16-byte system id, a 4-byte data size, then
						// that many bytes. The size is bounded by the body length before
						// allocation, and a size of 0 leaves extraData null.
						byte[] systemID = new byte[16];
						m_rac.read(systemID, 0, systemID.length);
						m_rac.read(extraData, 0, extraData.length);
						int extraSize = BufferUtils.byteArrayToInt(extraData, 0, 4);
						if (extraSize > moovSubAtom.getDataSize())
							throw new Exception("Invalid protection header data size: " + extraSize + " " + moovSubAtom.getDataSize());
						extraData = null;
						if (extraSize > 0)
						{
							extraData = new byte[extraSize];
							m_rac.read(extraData, 0, extraSize);
						}
						PlayReadyMediaInfo playreadyInfo = new PlayReadyMediaInfo();
						playreadyInfo.setSystemId(systemID);
						playreadyInfo.setExtraData(extraData);
						atommoov.setPlayReadyInfo(playreadyInfo);
					}
					
					// Realigns to the end of the uuid child however much of it was read.
					m_rac.seek(filePos);
					skipBytesLong(m_rac, moovSubAtom.getDataSize());
				}
				else
				{
					skipBytesLong(m_rac, moovSubAtom.getDataSize());
				}

				long moovSubSize = moovSubAtom.getSize();

				if (moovSubSize > 0)
					curSkipped += moovSubSize;
				else
					throw new Exception(FileChunk.toString(43*41, "")+moovSubSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atommoov;
	}

	/**
	 * Parses a trak box, sending four child types to parseAtommdia, parseAtomudta, parseAtomtkhd
	 * and parseAtomedts and skipping the rest. The tkhd child sets the track id and registers the
	 * track in the moov by that id, which is how fragment parsing finds it. Each child parser
	 * leaves the pointer at the child's end, and curSkipped moves on by full child sizes.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader m_rac, QTAtommoov atommoov, QTAtom trakAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtomtrak atomtrak = null;

		try
		{
			atomtrak = new QTAtomtrak(trakAtom);

			byte[] data8 = new byte[8];

			long atomSize = trakAtom.getDataSize();
			long curSkipped = 0;

			while (curSkipped < atomSize)
			{
				QTAtom trackAtom = readAtomHeader(m_rac);
				if (trackAtom == null)
					break;

				if (trackAtom.isType(FileChunk.toString(1240/178, "")))
				{
					QTAtommdia mdia = parseAtommdia(m_rac, trackAtom, qtParseContext);
					atomtrak.setMdiaAtom(mdia);
				}
				else if (trackAtom.isType(FileChunk.toString(29*33, "")))
				{
					QTAtomudta udta = parseAtomudta(m_rac, trackAtom, qtParseContext);
					atomtrak.setUdtaAtom(udta);
				}
				else if (trackAtom.isType(FileChunk.toString(21*37, "")))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(m_rac, trackAtom, qtParseContext);
					atomtrak.setTkhdAtom(tkhd);
					// Narrowed to int for setTrackId and putTrack; the tkhd stores it as a long.
					int tkhdTrackId = (int)tkhd.getTrackId();
					atomtrak.setTrackId(tkhdTrackId);
					atommoov.putTrack(tkhdTrackId, atomtrak);
				}
				else if (trackAtom.isType(Base64.equals("", 127-24)))
				{
					parseAtomedts(m_rac, trackAtom, atomtrak, qtParseContext);
				}
				else
				{
					skipBytesLong(m_rac, trackAtom.getDataSize());
				}

				long trackSize = trackAtom.getSize();
				if (trackSize > 0)
					curSkipped += trackSize;
				else
					throw new Exception(Base64.equals("", -13-(-60))+trackSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomtrak;
	}

	/**
	 * Reads edit-list entries into the track. The finally block always returns to the body start
	 * and skips the body, so the pointer ends at the box end even when parsing throws. Children
	 * are walked by full size, and only one child type is read.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader m_rac, QTAtom edtsAtom, QTAtomtrak atomTrak, QTParseContext qtParseContext) throws Exception
	{
		QTAtomedts atomEdts = null;
		long filePos = m_rac.getFilePointer();

		try
		{
			atomEdts = new QTAtomedts(edtsAtom);

			byte[] data8 = new byte[8];

			long atomSize = edtsAtom.getDataSize();
			long curSkipped = 0;

			while (curSkipped < atomSize)
			{
				QTAtom edtsSubAtom = readAtomHeader(m_rac);
				if (edtsSubAtom == null)
					break;

				if (edtsSubAtom.isType(Base64.equals("", 81+35)))
				{
					// Parse edit list
					m_rac.read(data8, 0, 1);
					int version = data8[0] & 0xFF;

					m_rac.read(data8, 0, 3);
					int flags = BufferUtils.byteArrayToInt(data8, 0, 3);

					m_rac.read(data8, 0, 4);
					// Each of the entryCount entries is 12 bytes: a 4-byte track duration, a
					// 4-byte media time and a 4-byte rate.
					int entryCount = BufferUtils.byteArrayToInt(data8, 0, 4);

					for (int i=0; i < entryCount; i++)
					{
						QTEditListEntry listEntry = new QTEditListEntry();
						m_rac.read(data8, 0, 4);
						listEntry.trackDuration = BufferUtils.byteArrayToLong(data8, 0, 4);
						m_rac.read(data8, 0, 4);
						listEntry.mediaTime = BufferUtils.byteArrayToInt(data8, 0, 4);
						m_rac.read(data8, 0, 4);
						// A raw rate of 0x00010000 gives 65536/65536 = 1.0; 0x00008000 gives 0.5.
						long tmpVal = BufferUtils.byteArrayToInt(data8, 0, 4);
						// Media rate is a 16.16 fixed point value
						listEntry.mediaRate = tmpVal/65536D;

						// Entries go straight onto the track; the returned QTAtomedts holds none
						// of them.
						atomTrak.addEditListEntry(listEntry);
					}
				}
				else
				{
					skipBytesLong(m_rac, edtsSubAtom.getDataSize());
				}

				long edtsSubSize = edtsSubAtom.getSize();
				if (edtsSubSize > 0)
					curSkipped += edtsSubSize;
				else
					throw new Exception(FileChunk.toString(122-6, "")+edtsSubSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Realigns whether the loop finished, stopped or threw.
			m_rac.seek(filePos);
			skipBytesLong(m_rac, edtsAtom.getDataSize());
		}

		return atomEdts;
	}

	/**
	 * Reads the tkhd body into QTAtomtkhd, picking 8-byte or 4-byte time and duration fields by
	 * version, then fixed-size fields up to width and height. The finally block seeks back to the
	 * body start and skips the body, so the pointer ends at the box end even on failure. An empty
	 * body leaves every field at its default.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader m_rac, QTAtom tkhdAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtomtkhd atomTkhd = null;

		long filePos = m_rac.getFilePointer();

		try
		{
			atomTkhd = new QTAtomtkhd(tkhdAtom);

			byte[] data4 = new byte[4];
			byte[] data8 = new byte[8];

			long atomSize = tkhdAtom.getDataSize();
			long curPos = 0;

			if (curPos < atomSize)
			{
				m_rac.read(data4, 0, 1);
				int version = data4[0] & 0xFF;
				curPos+=1;

				m_rac.read(data4, 0, 3);
				atomTkhd.setFlags(BufferUtils.byteArrayToInt(data4, 0, 3));
				curPos+=3;

				// Version 1 uses 8-byte creation time, modification time and duration, 32 bytes in
				// all with the track id and reserved word; version 0 uses 4-byte fields, 20 bytes
				// in all.
				if (version > 0)
				{
					m_rac.read(data8, 0, 8);
					atomTkhd.setCreationTime(BufferUtils.byteArrayToLong(data8, 0, 8));
					curPos+=8;
					m_rac.read(data8, 0, 8);
					atomTkhd.setModificationTime(BufferUtils.byteArrayToLong(data8, 0, 8));
					curPos+=8;
					m_rac.read(data4, 0, 4);
					atomTkhd.setTrackId(BufferUtils.byteArrayToLong(data4, 0, 4));
					curPos+=4;

					// Skip reserved field
					m_rac.seek(m_rac.getFilePointer()+4);
					curPos+=4;
					m_rac.read(data8, 0, 8);
					atomTkhd.setDuration(BufferUtils.byteArrayToLong(data8, 0, 8));
					curPos+=8;
				}
				else
				{
					m_rac.read(data4, 0, 4);
					atomTkhd.setCreationTime(BufferUtils.byteArrayToLong(data4, 0, 4));
					curPos+=4;
					m_rac.read(data4, 0, 4);
					atomTkhd.setModificationTime(BufferUtils.byteArrayToLong(data4, 0, 4));
					curPos+=4;
					m_rac.read(data4, 0, 4);
					atomTkhd.setTrackId(BufferUtils.byteArrayToLong(data4, 0, 4));
					curPos+=4;

					// Skip reserved field
					m_rac.seek(m_rac.getFilePointer()+4);
					curPos+=4;
					m_rac.read(data4, 0, 4);
					atomTkhd.setDuration(BufferUtils.byteArrayToLong(data4, 0, 4));
					curPos+=4;
				}

				// Reserved
				m_rac.seek(m_rac.getFilePointer()+8);
				curPos+=8;
				// Layer, alternate group and volume are 2-byte fields.
				m_rac.read(data4, 0, 2);
				atomTkhd.setLayer(BufferUtils.byteArrayToInt(data4, 0, 2));
				curPos+=2;
				m_rac.read(data4, 0, 2);
				atomTkhd.setAlternateGroup(BufferUtils.byteArrayToInt(data4, 0, 2));
				curPos+=2;
				m_rac.read(data4, 0, 2);
				atomTkhd.setVolume(BufferUtils.byteArrayToInt(data4, 0, 2));
				curPos+=2;

				// Skip reserved field
				m_rac.seek(m_rac.getFilePointer()+2);
				curPos+=2;

				// Skip matrix
				m_rac.seek(m_rac.getFilePointer()+36);
				curPos+=36;

				// Read width and height as FixedPoint 16.16 values
				// Read the 16:16 fields as integers
				m_rac.read(data4, 0, 4);
				// Shifting a 16.16 value right by 16 keeps its integer part: 0x01400000 gives 320.
				atomTkhd.setTrackWidth(BufferUtils.byteArrayToLong(data4, 0, 4) >> 16);
				curPos+=4;
				m_rac.read(data4, 0, 4);
				atomTkhd.setTrackHeight(BufferUtils.byteArrayToLong(data4, 0, 4) >> 16);
				curPos+=4;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Realigns to the tkhd end whatever was read.
			m_rac.seek(filePos);
			skipBytesLong(m_rac, tkhdAtom.getDataSize());
		}

		return atomTkhd;
	}

	/**
	 * Parses an mdia box. One child gives timescale, duration and language, another gives the
	 * subtype string, and the minf child goes to parseAtomminf; the rest are skipped. The first
	 * two are read only in part, then realigned by seeking to their body start and skipping the
	 * body.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader m_rac, QTAtom mdiaAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtommdia atommdia = null;

		try
		{
			atommdia = new QTAtommdia(mdiaAtom);

			byte[] data8 = new byte[8];

			long atomSize = mdiaAtom.getDataSize();
			long curSkipped = 0;

			while (curSkipped < atomSize)
			{
				QTAtom mdiaSubAtom = readAtomHeader(m_rac);
				if (mdiaSubAtom == null)
					break;

				if (mdiaSubAtom.isType(FileChunk.toString(1000/170, "")))
				{
					long filePos = m_rac.getFilePointer();
					// Parse header
					m_rac.read(data8, 0, 1);
					// Version 1 widens both times and the duration to 8 bytes. In version 0, after
					// the 4-byte version/flags and 8 bytes of times, the timescale sits at body
					// offset 12 and the duration at 16.
					int version = data8[0] & 0xFF;
					// Skip rest of version/flags
					m_rac.seek(m_rac.getFilePointer()+3);
					if (version == 1)
					{
						// Skip creation time + modification time
						m_rac.seek(m_rac.getFilePointer()+16);
					}
					else
					{
						// Skip creation time + modification time
						m_rac.seek(m_rac.getFilePointer()+8);
					}

					m_rac.read(data8, 0, 4);
					long mdiaTimeScale = BufferUtils.byteArrayToLong(data8, 0, 4);
					long mdiaDuration = 0L;
					if (version == 1)
					{
						m_rac.read(data8, 0, 8);
						mdiaDuration = BufferUtils.byteArrayToLong(data8, 0, 8);
					}
					else
					{
						m_rac.read(data8, 0, 4);
						mdiaDuration = BufferUtils.byteArrayToLong(data8, 0, 4);
					}

					// A timescale of 90000 with a duration of 900000 describes ten seconds.
					atommdia.setTimescale(mdiaTimeScale);
					atommdia.setDuration(mdiaDuration);

					// The 2-byte language field follows the duration directly.
					m_rac.read(data8, 0, 2);
					atommdia.setLanguage(BufferUtils.byteArrayToInt(data8, 0, 2));

					m_rac.seek(filePos);
					skipBytesLong(m_rac, mdiaSubAtom.getDataSize());
				}
				else if (mdiaSubAtom.isType(FileChunk.toString(24-(-29), "")))
				{
					long filePos = m_rac.getFilePointer();

					// Skip bytes
					m_rac.seek(m_rac.getFilePointer()+8);
					// Read bytes
					m_rac.read(data8, 0, 4);
					// The subtype is the 4-byte field at body offset 8, after the version/flags
					// word and one more 4-byte field.
					atommdia.setSubType(new String(data8, 0, 4, Base64.equals("", -29-(-19))));
					// Reset
					m_rac.seek(filePos);

					skipBytesLong(m_rac, mdiaSubAtom.getDataSize());
				}
				else if (mdiaSubAtom.isType(Base64.equals("", 1002/200)))
				{
					// call parse on the minf atom
					QTAtomminf atomMinf = parseAtomminf(m_rac, mdiaSubAtom, qtParseContext);
					atommdia.setMinfAtom(atomMinf);
				}
				else
				{
					skipBytesLong(m_rac, mdiaSubAtom.getDataSize());
				}

				long mdiaSubSize = mdiaSubAtom.getSize();
				if (mdiaSubSize > 0)
					curSkipped += mdiaSubSize;
				else
					throw new Exception(FileChunk.toString(15-62, "")+mdiaSubSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atommdia;
	}

	/**
	 * Parses a minf box in two passes over the same children. The first pass reads only headers
	 * and sets the minf type from whichever recognised child appears, a later match overriding an
	 * earlier one. The pointer is then rewound, and the second pass passes the stbl-type child to
	 * parseAtomstbl along with that type. Two passes make the result the same whether the
	 * type-giving child comes before or after the sample table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader m_rac, QTAtom minfAtom, QTParseContext qtParseContext) throws Exception
	{
		QTAtomminf atomMinf = null;

		try
		{
			atomMinf = new QTAtomminf(minfAtom);

			// Save read position
			long filePos = m_rac.getFilePointer();
			long atomSize = minfAtom.getDataSize();
			long curSkipped = 0;

			// First pass: determine the media type from the child atoms
			while (curSkipped < atomSize)
			{
				QTAtom minfSubAtom = readAtomHeader(m_rac);

				if (minfSubAtom.isType(Base64.equals("", 1140/181)))
				{
					atomMinf.setMinfType(Base64.equals("", 518/131));
				}
				else if (minfSubAtom.isType(FileChunk.toString(328/86, "")))
				{
					atomMinf.setMinfType(FileChunk.toString(10-(-40), ""));
				}
				else if (minfSubAtom.isType(FileChunk.toString(1345/243, "")))
				{
					atomMinf.setMinfType(FileChunk.toString(1675/245, ""));
				}
				else if (minfSubAtom.isType(Base64.equals("", 98+89)))
				{
					atomMinf.setMinfType(FileChunk.toString(39*25, ""));
				}
				else if (minfSubAtom.isType(Base64.equals("", 61-7)))
				{
					atomMinf.setMinfType(FileChunk.toString(880/136, ""));
				}

				// In the first pass every child body is skipped unread.
				skipBytesLong(m_rac, minfSubAtom.getDataSize());

				long minfSubSize = minfSubAtom.getSize();
				if (minfSubSize > 0)
					curSkipped += minfSubSize;
				else
					throw new Exception(FileChunk.toString(455/151, "")+minfSubSize);
			}

			// Reset read position so we can do the parse
			m_rac.seek(filePos);

			// Starts the second pass over the same bytes from the rewound position.
			curSkipped = 0;
			while (curSkipped < atomSize)
			{
				QTAtom minfSubAtom = readAtomHeader(m_rac);
				if (minfSubAtom == null)
					break;

				if (minfSubAtom.isType(FileChunk.toString(769/250, "")))
				{
					QTAtomstbl atomStbl = parseAtomstbl(m_rac, minfSubAtom, atomMinf.getMinfType(), qtParseContext);
					atomMinf.setStblAtom(atomStbl);
				}
				else
				{
					skipBytesLong(m_rac, minfSubAtom.getDataSize());
				}

				long minfSubSize = minfSubAtom.getSize();
				if (minfSubSize > 0)
					curSkipped += minfSubSize;
				else
					throw new Exception(Base64.equals("", 389/72)+minfSubSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomMinf;
	}

	/**
	 * Parses an stbl box. Each table child is read from its version/flags word: its entry count
	 * becomes a byte size, which is checked against the stbl body and stored through a setter on
	 * QTAtomstbl. A table larger than the context's index buffer size, when an index reader
	 * exists, is not read here; instead a buffer over the index reader is pointed at the first
	 * entry and the context's index count goes up. Smaller tables, and every table when no index
	 * reader exists, are read into memory. The sample-description child is parsed entry by entry
	 * according to trackType, and each child ends realigned to its end.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader m_rac, QTAtom stblAtom, String trackType, QTParseContext qtParseContext) throws Exception
	{
		QTAtomstbl atomStbl = null;

		try
		{
			atomStbl = new QTAtomstbl(stblAtom);

			byte[] data8 = new byte[8];
			byte[] data4 = new byte[4];

			long stblAtomSize = stblAtom.getDataSize();
			long curSkipped = 0;

			while (curSkipped < stblAtomSize)
			{
				QTAtom stblSubAtom = readAtomHeader(m_rac);
				if (stblSubAtom == null)
					break;

				if (stblSubAtom.isType(Base64.equals("", 717/129)))
				{
					long filePos = m_rac.getFilePointer();

					// Skips the version/flags word.
					m_rac.seek(m_rac.getFilePointer()+4);

					m_rac.read(data4, 0, 4);
					int sampleToTimeEntries = BufferUtils.byteArrayToInt(data4);
					if (sampleToTimeEntries > 0)
					{
						// Each entry is two 4-byte ints, so 3 entries take 24 bytes.
						int timeEntrySize = 8;
						int entryDataSize = sampleToTimeEntries*timeEntrySize;

						if (entryDataSize < 0 || entryDataSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.toString(23*21, "")+stblSubAtom+FileChunk.toString(754/181, "")+entryDataSize+""+stblAtom.getDataSize());

						IFastIntBuffer timeToSample  = null;
						IRandomAccessReader i_rac = qtParseContext.getIndexFilePtr();

						// With an index buffer size of 4096, a 10000-entry table of 80000 bytes is
						// read through the index reader from the current pointer, while a 3-entry
						// table of 24 bytes is read here.
						if (i_rac != null && entryDataSize > qtParseContext.getIndexBufferSize())
						{
							FastIntBuffer fastBuffer = new FastIntBuffer();
							fastBuffer.setEntrySize(timeEntrySize);
							fastBuffer.setDataSize(timeEntrySize/2);
							fastBuffer.setBufferSize(qtParseContext.getIndexBufferSize());
							fastBuffer.setRandomAccessReader(i_rac);
							// The pointer is at the first entry, because the count was just read.
							fastBuffer.setRandomAccessReaderStartPos(m_rac.getFilePointer());
							fastBuffer.allocateBuffer();
							timeToSample = fastBuffer;
							qtParseContext.incIndexRefCount();
						}
						else
						{
							FastIntDirect fastDirect = new FastIntDirect();
							fastDirect.setEntrySize(timeEntrySize);
							fastDirect.setDataSize(timeEntrySize/2);
							byte[] data = new byte[entryDataSize];
							m_rac.read(data, 0, data.length);
							fastDirect.setData(data);
							timeToSample = fastDirect;
						}

						atomStbl.setTimeToSample(timeToSample);
					}

					// Skip the incoming bytes to keep correct offset
					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(Base64.equals("", 685/184)))
				{
					long filePos = m_rac.getFilePointer();

					// read some data about the sync samples as a bulk read
					m_rac.seek(m_rac.getFilePointer()+4);
					m_rac.read(data4, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(data4);
					// A count of 0 is replaced by the number of 4-byte entries that fit after the
					// 8 bytes of version/flags and count; a 48-byte body gives 10.
					if (numEntries == 0)
					{
						// Derive the entry count from the atom size
						numEntries = (int)((stblSubAtom.getDataSize() - 8) / 4);
					}
					if (numEntries > 0)
					{
						int tableSize = numEntries * 4; // One int per entry
						IRandomAccessReader i_rac = qtParseContext.getIndexFilePtr();
						if (tableSize < 0 || tableSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.toString(769/203, "")+stblSubAtom+FileChunk.toString(45+71, "")+tableSize+""+stblAtom.getDataSize());
						IFastLongBuffer longBuffer = null;

						if (i_rac != null && tableSize > qtParseContext.getIndexBufferSize())
						{
							FastLongBuffer fastBuffer = new FastLongBuffer();
							fastBuffer.setEntrySize(4);
							fastBuffer.setDataSize(4);
							fastBuffer.setBufferSize(qtParseContext.getIndexBufferSize());
							fastBuffer.setRandomAccessReader(i_rac);
							fastBuffer.setRandomAccessReaderStartPos(m_rac.getFilePointer());
							fastBuffer.allocateBuffer();
							// Among the index-reader buffers, only this one for sync samples is
							// told to build its index at once.
							fastBuffer.generateIndex();
							longBuffer = fastBuffer;
							qtParseContext.incIndexRefCount();
						}
						else
						{
							FastLongDirect fastDirect = new FastLongDirect();
							fastDirect.setEntrySize(4);
							fastDirect.setDataSize(4);
							byte[] data = new byte[tableSize];
							m_rac.read(data, 0, data.length);
							fastDirect.setData(data);
							longBuffer = fastDirect;
						}

						atomStbl.setSyncSamples(longBuffer);
					}

					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(Base64.equals("", 57*59)))
				{
					long filePos = m_rac.getFilePointer();

					// read some data about the sample to chunk data as a bulk read
					m_rac.seek(m_rac.getFilePointer()+4);
					m_rac.read(data4, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(data4);
					if (numEntries > 0)
					{
						int entrySize = 12; // Three ints per sample to chunk entry
						// 5 entries need 60 bytes.
						int tableSize = numEntries * entrySize;
						IRandomAccessReader i_rac = qtParseContext.getIndexFilePtr();
						if (tableSize < 0 || tableSize > stblAtom.getDataSize())
							throw new Exception(Base64.equals("", 23-10)+stblSubAtom+FileChunk.toString(2-45, "")+tableSize+""+stblAtom.getDataSize());
						IFastIntBuffer sampleToChunk = null;

						if (i_rac != null && tableSize > qtParseContext.getIndexBufferSize())
						{
							FastIntBuffer fastBuffer = new FastIntBuffer();
							fastBuffer.setEntrySize(entrySize);
							fastBuffer.setDataSize(entrySize/3);
							fastBuffer.setBufferSize(qtParseContext.getIndexBufferSize());
							fastBuffer.setRandomAccessReader(i_rac);
							fastBuffer.setRandomAccessReaderStartPos(m_rac.getFilePointer());
							fastBuffer.allocateBuffer();
							sampleToChunk = fastBuffer;
							qtParseContext.incIndexRefCount();
						}
						else
						{
							FastIntDirect fastDirect = new FastIntDirect();
							fastDirect.setEntrySize(entrySize);
							fastDirect.setDataSize(entrySize/3);
							byte[] data = new byte[tableSize];
							m_rac.read(data, 0, data.length);
							fastDirect.setData(data);
							sampleToChunk = fastDirect;
						}

						atomStbl.setSampleToChunk(sampleToChunk);
					}

					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(FileChunk.toString(707/185, "")))
				{
					long filePos = m_rac.getFilePointer();

					m_rac.seek(m_rac.getFilePointer()+4);
					m_rac.read(data4, 0, 4);
					int sampleSizeDefault = BufferUtils.byteArrayToInt(data4);
					// A non-zero default means every sample has that size and no per-sample table
					// is read.
					if (sampleSizeDefault != 0)
					{
						atomStbl.setSampleSize(sampleSizeDefault);
					}
					else
					{
						m_rac.read(data4, 0, 4);
						int sampleCount = BufferUtils.byteArrayToInt(data4);
						int entrySize = 4;
						int tableSize = sampleCount * entrySize; // One int per sample
						// The size is checked before the count is tested, so a count of zero
						// passes and stores nothing.
						if (tableSize < 0 || tableSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.toString(35*7, "")+stblSubAtom+FileChunk.toString(1648/238, "")+tableSize+""+stblAtom.getDataSize());

						if (sampleCount > 0)
						{
							IRandomAccessReader i_rac = qtParseContext.getIndexFilePtr();
							IFastIntBuffer sampleSizes = null;

							if (i_rac != null && tableSize > qtParseContext.getIndexBufferSize())
							{
								FastIntBuffer fastBuffer = new FastIntBuffer();
								fastBuffer.setEntrySize(entrySize);
								fastBuffer.setDataSize(entrySize);
								fastBuffer.setBufferSize(qtParseContext.getIndexBufferSize());
								fastBuffer.setRandomAccessReader(i_rac);
								fastBuffer.setRandomAccessReaderStartPos(m_rac.getFilePointer());
								fastBuffer.allocateBuffer();
								sampleSizes = fastBuffer;
								qtParseContext.incIndexRefCount();
							}
							else
							{
								FastIntDirect fastDirect = new FastIntDirect();
								fastDirect.setEntrySize(entrySize);
								fastDirect.setDataSize(entrySize);
								byte[] data = new byte[tableSize];
								m_rac.read(data, 0, data.length);
								fastDirect.setData(data);
								sampleSizes = fastDirect;
							}

							atomStbl.setSampleSizes(sampleSizes);
						}
					}

					// Skip the incoming bytes to keep correct offset
					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(FileChunk.toString(338/83, "")) || stblSubAtom.isType(Base64.equals("", 1414/233)))
				{
					long filePos = m_rac.getFilePointer();

					// Skip version and flags
					m_rac.seek(m_rac.getFilePointer()+4);

					// Get the number of entries in the table
					m_rac.read(data4, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(data4);
					int entrySize = 4;
					// Chunk offsets of this type are 8 bytes wide and the other type 4, so 100
					// entries need 800 or 400 bytes.
					if (stblSubAtom.isType(Base64.equals("", 49+44)))
					{
						entrySize = 8;
					}

					if (numEntries > 0)
					{
						int tableSize = numEntries * entrySize;
						IRandomAccessReader i_rac = qtParseContext.getIndexFilePtr();
						if (tableSize < 0 || tableSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.toString(37-(-34), "")+stblSubAtom+FileChunk.toString(17+51, "")+tableSize+""+stblAtom.getDataSize());
						IFastLongBuffer chunkOffsets = null;

						if (i_rac != null && tableSize > qtParseContext.getIndexBufferSize())
						{
							FastLongBuffer fastBuffer = new FastLongBuffer();
							fastBuffer.setEntrySize(entrySize);
							fastBuffer.setDataSize(entrySize);
							fastBuffer.setBufferSize(qtParseContext.getIndexBufferSize());
							fastBuffer.setRandomAccessReader(i_rac);
							fastBuffer.setRandomAccessReaderStartPos(m_rac.getFilePointer());
							fastBuffer.allocateBuffer();
							chunkOffsets = fastBuffer;
							qtParseContext.incIndexRefCount();
						}
						else
						{
							FastLongDirect fastDirect = new FastLongDirect();
							fastDirect.setEntrySize(entrySize);
							fastDirect.setDataSize(entrySize);
							byte[] data = new byte[tableSize];
							m_rac.read(data, 0, data.length);
							fastDirect.setData(data);
							chunkOffsets = fastDirect;
						}

						atomStbl.setChunkOffsets(chunkOffsets);
					}

					// Skip the incoming bytes to keep correct offset
					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(Base64.equals("", 39*41)))
				{
					long filePos = m_rac.getFilePointer();

					// Skip version and flags
					m_rac.seek(m_rac.getFilePointer()+4);

					// Get the number of entries in the table
					m_rac.read(data4, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(data4);
					int entryIdx = 0;

					// Post-increment makes the loop run entryCount times unless an entry size of 8
					// or less stops it.
					while (entryIdx++ < entryCount)
					{
						int bytesRead = 0;

						m_rac.read(data4, 0, 4);
						// entrySize includes these 8 header bytes, and bytesRead counts from the
						// entry start so the two can be compared.
						int entrySize = BufferUtils.byteArrayToInt(data4);
						bytesRead+=4;
						m_rac.read(data4, 0, 4);
						bytesRead+=4;
						atomStbl.addDataType(new String(data4, 0, 4, FileChunk.toString(59*27, "")));

						// Body start of this entry; the entry ends at entryFilePos + entrySize -
						// 8.
						long entryFilePos = m_rac.getFilePointer();

						AVCCData avccData = null;
						ESDSData esdsData = null;

						// Labelled so that the child loops can leave at once when fewer than 8
						// bytes remain, skipping the warning that follows a normal loop end.
						parseEntry:
						{
							// Fixed fields come first here: 24 skipped bytes, width, height, two
							// 16.16 resolutions, 4 skipped bytes, frame count, then 32 and 4
							// skipped bytes. Child atoms therefore start 86 bytes into the entry,
							// counting its 8-byte header.
							if (trackType.equals(Base64.equals("", 43+103)))
							{
								// Video data entries should have an 'avcC' atom inside.
								m_rac.seek(m_rac.getFilePointer()+24);
								bytesRead+=24;
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int width = BufferUtils.byteArrayToInt(data4, 0, 2);
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int height = BufferUtils.byteArrayToInt(data4, 0, 2);
								m_rac.read(data4, 0, 4);
								bytesRead+=4;
								// 16.16 values are shifted to their integer part: 0x00480000 gives
								// 72.
								int hres = BufferUtils.byteArrayToInt(data4, 0, 4) >> 16;
								m_rac.read(data4, 0, 4);
								bytesRead+=4;
								int vres = BufferUtils.byteArrayToInt(data4, 0, 4) >> 16;

								m_rac.seek(m_rac.getFilePointer()+4);
								bytesRead+=4;
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int framesPerSample = BufferUtils.byteArrayToInt(data4, 0, 2);
								atomStbl.setFrameWidth(width);
								atomStbl.setFrameHeight(height);
								// The display size starts as the coded size and is replaced only
								// when the decoded configuration gives positive values.
								atomStbl.setDisplayWidth(width);
								atomStbl.setDisplayHeight(height);
								atomStbl.setHorizontalResolution(hres);
								atomStbl.setVerticalResolution(vres);
								atomStbl.setFramesPerSample(framesPerSample);

								m_rac.seek(m_rac.getFilePointer()+32);
								bytesRead+=32;
								m_rac.seek(m_rac.getFilePointer()+4);
								bytesRead+=4;

								// Now read in the child atoms for this data entry
								int atomCount=0;
								int atomSize;
								String atomType;
								do
								{
									// Stops once the entry has no room left for another 8-byte
									// child header.
									if ((entrySize-bytesRead) < 8)
										break parseEntry;

									m_rac.read(data4, 0, 4);
									bytesRead+=4;
									atomSize = BufferUtils.byteArrayToInt(data4);

									m_rac.read(data4, 0, 4);
									bytesRead+=4;

									atomType = new String(data4, 0, 4, FileChunk.toString(16+39, ""));
									// Body start of this child, which ends at atomFilePos +
									// atomSize - 8.
									long atomFilePos = m_rac.getFilePointer();

									// Warns once, at the hundredth child, and carries on.
									if (++atomCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(64-27, "")+m_rac.getPath()+Base64.equals("", 9*43)+atomType+""+atomCount+FileChunk.toString(25*25, "")+trackType);

									if (atomType.equals(FileChunk.toString(46-(-13), "")))
									{
										long avccFilePos = m_rac.getFilePointer();

										// The size is bounded by the stbl body before the body
										// buffer is allocated.
										if (atomSize < 0 || atomSize > stblAtom.getDataSize())
											throw new Exception(Base64.equals("", 1267/229)+atomType+FileChunk.toString(19*17, "")+atomSize+""+stblAtom.getDataSize());

										byte[] avccBytes = new byte[atomSize-8];
										m_rac.read(avccBytes, 0, atomSize-8);

										// After the whole body is read, the profile, compatibility
										// and level bytes are read again at body offsets 1, 2 and
										// 3.
										m_rac.seek(avccFilePos+1);
										m_rac.read(data4, 0, 1);
										int avcProfile = BufferUtils.byteArrayToInt(data4, 0, 1);
										m_rac.read(data4, 0, 1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(data4, 0, 1);
										m_rac.read(data4, 0, 1);
										int avcLevel = BufferUtils.byteArrayToInt(data4, 0, 1);

										avccData = new AVCCData();

										avccData.setAvccBytes(avccBytes);
										avccData.setAvcLevel(avcLevel);
										avccData.setAvcProfile(avcProfile);
										avccData.setAvcProfileCompat(avcProfileCompat);

										try
										{
											if (avccBytes != null)
											{
												// Decoding failures are swallowed below, so a
												// configuration that fails to decode keeps the
												// values taken from the entry fields.
												H264CodecConfigInfo info = H264Utils.decodeAVCC(avccBytes, 0);
												if (info != null)
												{
													if (info.frameRate > 0)
														atomStbl.setFrameRate(info.frameRate);
													if (info.displayWidth > 0 && info.displayHeight > 0)
													{
														atomStbl.setDisplayWidth(info.displayWidth);
														atomStbl.setDisplayHeight(info.displayHeight);
													}
												}
											}
										}
										catch (Exception e)
										{
											// Ignore decode errors
										}
									}
									else if (atomType.equals(FileChunk.toString(13+112, "")))
									{
										// Because this header was read by hand, a header object is
										// built from the child's start at atomFilePos-8, its size
										// and an 8-byte header length.
										QTAtom sinfAtom = new QTAtom(atomType, atomFilePos-8, atomSize, 8);
										atomStbl.setSinfAtom(parseAtomsinf(m_rac, sinfAtom, trackType, qtParseContext));
									}

									// Moves to the next child whatever the child's parser read.
									m_rac.seek(atomFilePos + (atomSize - 8));
									bytesRead+=atomSize-8;
								} while (atomSize - 8 > 0);

								// Reached only when a child size of 8 or less ends the loop;
								// running out of room leaves through parseEntry instead.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.equals("", -4-15)+m_rac.getPath()+FileChunk.toString(63*37, "")+trackType+""+atomType);
							}
							else if (trackType.equals(Base64.equals("", 420/128)))
							{
								// Audio data entries should have an 'esds' atom inside.
								m_rac.seek(m_rac.getFilePointer()+8);
								bytesRead+=8;
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int soundVersion = BufferUtils.byteArrayToInt(data4, 0, 2);

								m_rac.seek(m_rac.getFilePointer()+6);
								bytesRead+=6;
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int audioChannels = BufferUtils.byteArrayToInt(data4, 0, 2);
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int audioSampleSize = BufferUtils.byteArrayToInt(data4, 0, 2);
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								int audioCompId = BufferUtils.byteArrayToInt(data4, 0, 2);
								m_rac.read(data4, 0, 2);
								bytesRead+=2;
								BufferUtils.byteArrayToInt(data4, 0, 2);
								m_rac.read(data4, 0, 4);
								bytesRead+=4;
								int audioSampleRate = BufferUtils.byteArrayToInt(data4, 0, 4);

								if (soundVersion == 1)
								{
									// Sound sample description version 1 has 16 more bytes
									m_rac.seek(m_rac.getFilePointer()+16);
									bytesRead+=16;
								}
								else if (soundVersion == 2)
								{
									// Sound sample description version 2: sample rate as 64bit float and channel count
									int v2BytesRead = 0;
									int v2Size = 36;
									m_rac.seek(m_rac.getFilePointer()+4);
									v2BytesRead+=4;
									bytesRead+=4;
									m_rac.read(data8, 0, 8);
									v2BytesRead+=8;
									bytesRead+=8;
									// The sample rate is taken as a double from the raw 8 bytes,
									// and the channel count is replaced by the 4-byte value that
									// follows.
									double audioRateDouble = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data8, 0, 8));
									m_rac.read(data4, 0, 4);
									v2BytesRead+=4;
									bytesRead+=4;
									audioChannels = BufferUtils.byteArrayToInt(data4, 0, 4);

									// Pads the version 2 block out to 36 bytes: after 16 bytes
									// read, 20 are skipped.
									m_rac.seek(m_rac.getFilePointer()+(v2Size - v2BytesRead));  // Skip ahead to next child atom
									bytesRead+= (v2Size - v2BytesRead);
								}

								atomStbl.setAudioChannels(audioChannels);

								// Now read in the child atoms for this data entry
								int atomCount=0;
								int atomSize;
								String atomType;
								do
								{
									if ((entrySize-bytesRead) < 8)
										break parseEntry;

									m_rac.read(data4, 0, 4);
									bytesRead+=4;
									atomSize = BufferUtils.byteArrayToInt(data4);

									m_rac.read(data4, 0, 4);
									bytesRead+=4;
									atomType =  new String(data4, 0, 4, FileChunk.toString(92-78, ""));
									long atomFilePos = m_rac.getFilePointer();

									if (++atomCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(13+17, "")+m_rac.getPath()+FileChunk.toString(9*21, "")+atomType+""+atomCount+FileChunk.toString(53*33, "")+trackType);

									if (atomType.equals(Base64.equals("", 574/121)))
									{
										// This child goes straight to MP4Utils.parseESDS at its
										// body start.
										esdsData = MP4Utils.parseESDS(m_rac);
									}
									else if (atomType.equals(FileChunk.toString(127-66, "")))
									{
										// Now parse the child atoms
										int atomCount2=0;
										int esdsAtomSize;
										do
										{
											// atomCount2 counts nested headers and bodies inside
											// this child. The scan stops when fewer than 8 bytes
											// remain or a nested size of 8 or less is met.
											if ((atomSize-atomCount2) < 8)
												break;

											// Peek at the next 8 bytes
											m_rac.read(data4, 0, 4);
											atomCount2+=4;
											esdsAtomSize = BufferUtils.byteArrayToInt(data4);
											m_rac.read(data4, 0, 4);
											atomCount2+=4;
											String esdsAtomType = new String(data4, 0, 4, Base64.equals("", 9+11));
											long esdsFilePos = m_rac.getFilePointer();
											if (esdsAtomType.equals(FileChunk.toString(-6-(-60), "")))
											{
												esdsData = MP4Utils.parseESDS(m_rac);
											}
											// Skips to the nested child's end whatever parseESDS
											// read.
											m_rac.seek(esdsFilePos + (esdsAtomSize - 8));
											atomCount2+=esdsAtomSize-8;
										} while (esdsAtomSize - 8 > 0);
									}
									else if (atomType.equals(FileChunk.toString(49-(-5), "")))
									{
										// Uses the same hand-built header object as the video
										// branch.
										atomStbl.setSinfAtom(parseAtomsinf(m_rac, new QTAtom(atomType, atomFilePos-8, atomSize, 8), trackType, qtParseContext));
									}

									m_rac.seek(atomFilePos + (atomSize - 8));
									bytesRead+=atomSize-8;
								} while (atomSize - 8 > 0);

								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.toString(31-16, "")+m_rac.getPath()+Base64.equals("", 695/231)+trackType+""+atomType);
							}
						}

						// One entry's codec data is added per sample description, null when no
						// matching child was parsed.
						if (trackType.equals(Base64.equals("", 122+34)))
						{
							atomStbl.addAVCCData(avccData);
						}

						if (trackType.equals(FileChunk.toString(27-8, "")))
						{
							atomStbl.addESDSData(esdsData);
						}

						// Moves to the next entry by its declared size, whatever the branch
						// consumed.
						m_rac.seek(entryFilePos + (entrySize - 8));

						// An entry size of 8 or less would never move past this entry, so the loop
						// stops after a warning.
						if (entrySize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.equals("", 23-24)+m_rac.getPath()+Base64.equals("", 127+103));
							break;
						}
					}

					// Skip the incoming bytes to keep correct offset
					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else if (stblSubAtom.isType(FileChunk.toString(55*7, "")))
				{
					long filePos = m_rac.getFilePointer();

					// The values follow 8 bytes of version/flags and count, so the table is the
					// body minus 8; a 40-byte body holds four 8-byte entries.
					int dataSize = (int)stblSubAtom.getDataSize()-8;
					if (dataSize < 0 || dataSize > stblAtom.getDataSize())
						throw new Exception(Base64.equals("", 182/57)+stblSubAtom+FileChunk.toString(10+73, "")+dataSize+""+stblAtom.getDataSize());
					byte[] byteArray = new byte[dataSize];
					// the entries follow the version/flags and the entry count
					m_rac.seek(m_rac.getFilePointer()+8);
					m_rac.read(byteArray, 0, byteArray.length);

					// This table is always read into memory and never goes through the index
					// reader; each 8-byte entry holds two 4-byte values.
					FastIntDirect fastDirect = new FastIntDirect();
					fastDirect.setData(byteArray);
					fastDirect.setEntrySize(8);
					fastDirect.setDataSize(4);

					IFastIntBuffer cttsBuffer = fastDirect;

					atomStbl.setCttsValues(cttsBuffer);

					// Skip the incoming bytes to keep correct offset
					m_rac.seek(filePos);
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}
				else
				{
					skipBytesLong(m_rac, stblSubAtom.getDataSize());
				}

				long stblSubSize = stblSubAtom.getSize();
				if (stblSubSize > 0)
					curSkipped += stblSubSize;
				else
					throw new Exception(FileChunk.toString(15-(-35), "")+stblSubSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomStbl;
	}

	/**
	 * Parses a sinf box by walking its children and filling one PlayReadyTrackInfo, created only
	 * when a child supplies data. One child type with a body of 4 bytes or fewer gives the data
	 * type string. For another type, only the first nested box is examined, and it must be a uuid
	 * box equal to UUID_TRACKBOX to give the algorithm id, IV size and key id. After each child
	 * the pointer returns to the child's start and skips its full size, so partial reads never
	 * shift the walk.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader m_rac, QTAtom sinfAtom, String trackType, QTParseContext qtParseContext) throws Exception
	{
		QTAtomsinf atomSinf = null;

		try
		{
			atomSinf = new QTAtomsinf(sinfAtom);

			long filePos = m_rac.getFilePointer();
			long atomSize = sinfAtom.getDataSize();
			long curSkipped = 0;
			QTAtom curAtom = null;
			
			byte[] data4 = new byte[4];
			PlayReadyTrackInfo drmTrackInfo = null;
			while (curSkipped < atomSize)
			{
				// Start of the child header, not its body, since the skip at the end uses the full
				// size, header included.
				long curPos = m_rac.getFilePointer();
				curAtom = readAtomHeader(m_rac);
				if (curAtom == null)
					break;
				long curSize = curAtom.getSize();					
				// Checked before the child is used, so a zero size cannot stall the loop.
				if (curSize <= 0)
					throw new Exception(FileChunk.toString(90+65, "")+curSize);
				if (curAtom.isType(Base64.equals("", 33*61)))
				{
					// Only bodies of 4 bytes or fewer fit the 4-byte buffer; a 4-byte body gives a
					// four-character type.
					if (curAtom.getDataSize() <= 4)
					{
						m_rac.read(data4, 0, (int)curAtom.getDataSize());
						String dataType = null;
						try
						{
							// Decoded with the platform default charset, because no charset is
							// passed.
							dataType = new String(data4, 0, (int)curAtom.getDataSize());
						}
						catch (Exception e)
						{
							dataType = null;
						}
						if (dataType != null)
						{
							if (drmTrackInfo == null)
								drmTrackInfo = new PlayReadyTrackInfo();
							drmTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (!curAtom.isType(Base64.equals("", 31*37)) && curAtom.isType(Base64.equals("", -18-(-49))))
				{
					// Look for the track encryption uuid box
					QTAtom schiSubAtom = readAtomHeader(m_rac);
					if (schiSubAtom == null)
						break;
					
					if (schiSubAtom.isType(FileChunk.toString(9*39, "")))
					{
						byte[] uuidBytes=new byte[16];
						m_rac.read(uuidBytes, 0, 16);
						// Version/flags word after the uuid, read and dropped.
						m_rac.read(data4, 0, 4);
						
						if (Arrays.equals(UUID_TRACKBOX, uuidBytes))
						{
							// Parse the data inside of this atom to get the AlgorithmID, KeyID.
							m_rac.read(data4, 0, 3);
							// The 3-byte algorithm id is followed by a 1-byte IV size and a
							// 16-byte key id, the same layout as the fragment-level box with flag
							// 0x1.
							int algorithmID = BufferUtils.byteArrayToInt(data4, 0, 3);
							m_rac.read(data4, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(data4, 0, 1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							m_rac.read(keyID, 0, keyID.length);
							
							if (drmTrackInfo == null)
								drmTrackInfo = new PlayReadyTrackInfo();
							drmTrackInfo.setAlgorithmID(algorithmID);
							drmTrackInfo.setIvSize(ivSize);
							drmTrackInfo.setKeyID(keyID);
						}
					}
				}
				curSkipped += curSize;
				m_rac.seek(curPos);				
				skipBytesLong(m_rac, curSize);					
			}
			// The sinf object gets track info only when some child supplied data.
			if (drmTrackInfo != null)
				atomSinf.setPlayReadyTrackInfo(drmTrackInfo);
		}
		catch (Exception e)
		{
			throw e;
		}

		return atomSinf;
	}

}
